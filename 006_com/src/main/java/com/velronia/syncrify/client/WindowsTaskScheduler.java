package com.velronia.syncrify.client;

import com.velronia.logging.Logger2;

/**
 * Client interface to the Windows Task Scheduler
 */
public class WindowsTaskScheduler {
	
	private static boolean loaded = false;
	static {
		String arch = System.getProperty("os.arch").toLowerCase();
		boolean is32Bit = arch.equals("x86");

        try {
        	if ( is32Bit ) {
        		System.loadLibrary("SyncW32");
        	} else {
        		System.loadLibrary("SyncW64");
        	}
        	loaded=true;
        }
        catch (UnsatisfiedLinkError e) {
        	// The message names SyncW32 even when the 64-bit library is the one that failed.
        	Logger2.log( Logger2.ERROR, "WindowsScheduler", "Unable to locate SyncW32.dll - " + e.getMessage() );
        	loaded=false;
        }
	}

	/**
	 * Lazy singleton without synchronization; concurrent first calls can each create an instance.
	 */
	public static WindowsTaskScheduler getInstance() {
		if ( instance == null ) {
			instance = new WindowsTaskScheduler();
		}
		return instance;
	}
	private static WindowsTaskScheduler instance = null;
	private WindowsTaskScheduler() {
		// Leave empty
	}

	public boolean isValid() { return loaded; }

	public native String sayHello( String s );
	
	/**
	 * @param taskName Task name to check the existence for
	 * @return true if task exhists, false if it does not
	 */
	public native boolean taskExists( String taskName);
	
	/**
	 * @param taskName Task name to add
	 * @param cmdLine Command line
	 * @param runAs Username the task runs as
	 * @param workingDir Working directory for executing the command
	 */
	public native boolean addTask( String taskName, String cmdLine, String runAs, String workingDir );
	
	/**
	 * Deletes the task
	 * 
	 * @param taskName Task name to delete.
	 */
	public native boolean deleteTask( String taskName);
	
	/**
	 * Executes the windows scheduler task
	 * @param taskName Task name to execute.
	 */
	public native boolean execute(String taskName);
	
	/**
	 * @param taskName Task name to show properies for.
	 */
	public native String editTask(String taskName);
	

	/**
	 * The native getTaskInfo fills these fields; until it is called they are null, and they keep
	 * the values from the last task queried.
	 */
	protected String logonAs;
	protected String creatorName;
	protected String status;
	protected String lastRanAt;
	protected String nextRunAt;
	protected String comments;
	protected String lastError;
	
	
	/**
	 * Fills up the internal variables related to the task. Call the getXX() methods to retrive the results.
	 * 
	 * @param taskName Task to get info for. 
	 */
	public native boolean getTaskInfo( String taskName);
	
	// ===================================================
    // ===== Methods for getting the task information
	// ===================================================
    public String getComments() {
		return comments;
	}

	public String getCreatorName() {
		return creatorName;
	}

	public String getLastError() {
		return lastError;
	}

	public String getLastRanAt() {
		return lastRanAt;
	}

	public String getLogonAs() {
		return logonAs;
	}

	public String getNextRunAt() {
		return nextRunAt;
	}

	public String getStatus() {
		return status;
	}
	
	
}
