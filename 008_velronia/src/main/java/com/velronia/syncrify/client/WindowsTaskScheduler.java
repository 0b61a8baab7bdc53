package com.velronia.syncrify.client;

import com.velronia.logging.ActivityLog;

/**
 * This class communicates with a native DLL that has various methods to
 * do the job. A single shared instance is used.
 */
public class WindowsTaskScheduler {
	
	/**
	 * These fields are never set by the Java code shown. They are presumably filled by the native
	 * getTaskInfo.
	 */
	protected String logonAs;
	protected String creatorName;
	protected String status;
	protected String lastRanAt;
	protected String nextRunAt;
	protected String comments;
	protected String lastError;
	
	// Whether the native DLL could be loaded
	private static boolean loaded = false;
	private static WindowsTaskScheduler instance = null;
	
	static {
		// For loading native DLL
		boolean is32bit = System.getProperty("os.arch").toLowerCase().equals("x86");
		try {
			if (is32bit) System.loadLibrary("SyncW32");
			else System.loadLibrary("SyncW64");
			loaded = true;
		} catch (UnsatisfiedLinkError ex) {
			ActivityLog.log(40000, "WindowsScheduler", "Unable to locate SyncW32.dll - " + ex.getMessage());
			loaded = false;
		}
	}
	
	// Methods implemented in the native DLL
	public native String sayHello(String name);	
	public native boolean addTask(String taskName, String exeName, String xmlFile, String userName);
	public native boolean deleteTask(String taskName);
	public native boolean taskExists(String taskName);
	public native boolean execute(String taskName);
	public native boolean getTaskInfo(String taskName);
	public native String editTask(String taskName);
	
	public static WindowsTaskScheduler getInstance() {
		if (instance == null) instance = new WindowsTaskScheduler();
		return instance;
	}
		
	private WindowsTaskScheduler() {
	}
	
	public String getComments() {return comments;}
	public String getCreatorName() {return creatorName;}
	public String getLastError() {return lastError;}
	public String getLastRanAt() {return lastRanAt;}
	public String getLogonAs() {return logonAs;}
	public String getNextRunAt() {return nextRunAt;}
	public String getStatus() {return status;}
	/**
	 * True only if the static block loaded the native library.
	 */
	public boolean isValid() {return loaded;} 
}
