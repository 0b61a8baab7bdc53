package com.velronia.syncrify.client;

import com.velronia.common.util.log.ErrorLogger;

/**
 * Wraps the native Windows Task Scheduler library
 */
public class WindowsTaskScheduler {

	/**
	 * These fields are filled by the native getTaskInfo call; read them only after it returns
	 * true.
	 */
	protected  String logonAs;
	protected  String creatorName;
	protected  String status;
	protected  String lastRanAt;
	protected  String nextRunAt;
	protected  String comments;

	/**
	 * Text of the most recent native failure, read after addTask or deleteTask returns false.
	 */
	protected  String lastError;

	private static boolean libraryLoaded = false;

	private static WindowsTaskScheduler instance = null;

	static {
		String str;
		try {
			// Loaded once per class load; on failure the class still works and isValid reports
			// false.
			System.loadLibrary("SyncW32");
			libraryLoaded = true;
		} catch(UnsatisfiedLinkError e) {
			str = "Unable to locate " + "SyncW32" + ".dll - " + e.getMessage();
			ErrorLogger.logError(40000, "WindowsScheduler", str);
			libraryLoaded = false;
		}
	}

	public static WindowsTaskScheduler getInstance(){
		// Lazily created and not synchronized.
		if (instance == null)
			instance = new WindowsTaskScheduler();
		return(instance);
	}

	private WindowsTaskScheduler(){
	}

	/**
	 * Tells whether the native library was loaded
	 * @return true if the native library was loaded correctly
	 */
	public boolean isValid() {
		return(libraryLoaded);
	}

	public native String sayHello(String s);

	public native boolean execute(String s);
	
	public native boolean taskExists(String taskName);
	
	public native boolean deleteTask(String s);

	/**
	 * Creates a new task
	 * @param taskName name of the task
	 * @param programToRun Name of the program to run
	 * @param parameters Any parameters that should be passed to the above program, such as name of the profile
	 * @param workingDir The working directory for the newly created task 
	 * @return true if the task is added
	 */
	public native boolean addTask(String taskName, String programToRun, String parameters, String workingDir);

	/**
	 * Edits an existing task
	 * @param s name of the task
	 */
	public native String editTask(String s);

	/**
	 * Gathers information about a task and fills up its attributes. To read
	 * the values, use their respective getter functions
	 * @param taskName name of the task
	 * @return true if the information about the task is read correctly
	 */
	public native boolean getTaskInfo(String taskName);

	public  String getComments() {
		return comments;
	}

	public  String getCreatorName() {
		return creatorName;
	}

	public  String getLastError() {
		return lastError;
	}

	public  String getLastRanAt() {
		return lastRanAt;
	}

	public  String getLogonAs() {
		return logonAs;
	}

	public  String getNextRunAt() {
		return nextRunAt;
	}

	public  String getStatus() {
		return status;
	}

	
}
