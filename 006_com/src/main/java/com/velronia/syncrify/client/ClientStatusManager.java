package com.velronia.syncrify.client;

import com.velronia.logging.Logger2;

/**
 * Holds the status and the progress of the running client
 */
public final class ClientStatusManager {
	private static ClientStatusManager instance = null;
	
	private boolean stopped=false;
	private boolean connected=false;
	private int serverVersion = 0;  // progress is reported only from server version 564 on
	
	private String message="";
	private int processedCount=0;
	private int pendingCount=0;
	
	private String currentFolder= "";
	
	private boolean aborted = false;
	
	/** Holds the index of the current folder being processed */
	private int currentTopLevelIndex = 0;
	/** The path to the top level folder being processed */
	private String topLevelPath = "";
	
	private long startTime = System.currentTimeMillis();

	/**
	 * Return the single instance of this manager
	 */
	public static ClientStatusManager getInstance() {
		// The single instance is created on the first call.
		if ( instance == null ) {
			instance = new ClientStatusManager();
		}
		return instance;
	}
	
	/**
	 * private constructor
	 */
	private ClientStatusManager() {
		super();
	}
	
	public final String getMessage() {
		return message;
	}
	public final String getCurrentFolder() {
		return currentFolder;
	}
	public final int getFolderCount() {
		return folderCount;
	}
	/**
	 * Return the index of the top level folder being processed
	 */
	public final int getCurrentTopLevelIndex() {
		return currentTopLevelIndex;
	}
	/**
	 * Return the path to the top level folder that is currently being processed
	 */
	public final String getTopLevelPath() {
		return topLevelPath;
	}
	
	/**
	 * Return the current progress in percentage (0 to 100)
	 */
	public final int getProgressPercent() {
		// Returns -1 when the server is older than 564 or not connected.
		if ( this.serverVersion >= 564 && this.connected ) {
			// Calculate percent within a folder
			double folderProgress = ((double) filesProcessed / (double)totalFiles) * 100.0;
			int percent = (int) folderProgress;
			
			// Add the percent done by previous completed top level folders (this.currentTopLevelIndex - 1 )
			// to the current folder's share of all top level folders
			return (int) ((double) (this.currentTopLevelIndex - 1 ) * 100.0 / totalTopLevelFolderCount
					+ (double) percent / totalTopLevelFolderCount);
		}
		return -1;
	}
	
	public final long getStartTime() {
		return this.startTime;
	}
	
	// The following fields are used when reporting percent complete
	private String currentTopLevelFolder = "";
	private int topLevelFolderCount = 0;
	private int totalFiles = 0;
	private int filesProcessed = 0;
	private int totalTopLevelFolderCount = 0;
	private int folderCount=0;

	public final String getCurrentTopLevelFolder() {
		return currentTopLevelFolder;
	}
	public final int getTopLevelFolderCount() {
		return topLevelFolderCount;
	}
	public final int getTotalFiles() {
		return totalFiles;
	}
	public final int getFilesProcessed() {
		return filesProcessed;
	}
	public final int getTotalTopLevelFolderCount() {
		return totalTopLevelFolderCount;
	}

	public final void queueFolder() {
		// pendingCount is the number of queued folders minus completed ones.
		pendingCount++;
	}
	public final void completeFolder() {
		pendingCount--;
	}
	
	/**
	 * Used when calculating percent of work completed
	 */
	public final void incrementFilesProcessed() {
		addFilesProcessed(1);
	}
	/**
	 * Used when calculating percent of work completed.
	 */
	public final void addFilesProcessed(int by) {
		filesProcessed += by;
		// The total is raised so processed never exceeds it and the folder percent stays at most
		// 100.
		if ( filesProcessed > totalFiles ) {
			totalFiles = filesProcessed;
		Logger2.log(Logger2.DEBUG, "ClientStatusManager",  "Incrementing totalFilesInCurrentTopLevelFolder to " + filesProcessed );
		}		
	}
	
	public final int getProcessedCount() {
		return processedCount;
	}

	public final int getPendingCount() {
		return pendingCount;
	}

	public final boolean isStopped() {
		return stopped;
	}

	public final boolean isConnected() {
		return connected;
	}
	
	public final boolean isAborted() {
		return this.aborted;
	}

	/**
	 * Call this method to start tracking the progress of a new top level folder
	 */
	public final void startTopLevelFolder(int currentTopLevelIndex, String path) {
		// Resets the per-folder counters. setCurrentFolder("") also zeroes folderCount.
		this.currentTopLevelIndex = currentTopLevelIndex;
		this.topLevelPath = path;
		this.message = "";
		this.filesProcessed = 0;
		this.aborted = false;
		this.topLevelFolderCount = 1;
		this.totalFiles = 0;
		setCurrentFolder("");
	}
	
	public final void markProcessed() {
		this.processedCount++;
	}
	public final void markStopped(boolean success) {
		this.stopped = true;
	}
	public final void setConnected(boolean connected) {
		// Setting the connection state clears any earlier stop.
		this.stopped=false;
		this.connected = connected;
	}
	public final void setAborted(boolean aborted) {
		this.aborted = aborted;
	}
	public final void setServerVersion(int version) {
		this.serverVersion = version;
	}
	public final void setMessage(String message) {
		this.message = message;
	}
	public final void setCurrentFolder(String currentFolder) {
		this.currentFolder = currentFolder;		
		// A non-empty folder is counted and clears the message. Null or empty resets the count to
		// 0.
		if ( currentFolder != null && !currentFolder.equals("")) {
			this.folderCount++;
			message = "";
		} else {			
			this.folderCount = 0;
		}		
	}
	public final void setCurrentTopLevelFolder(String currentTopLevelFolder) {
		this.currentTopLevelFolder = currentTopLevelFolder;
	}
	public final void setTotalTopLevelFolders(int totalTopLevelFolderCount) {
		this.totalTopLevelFolderCount = totalTopLevelFolderCount;
	}

	public final void addTopLevelFolder() {
		topLevelFolderCount++;
	}
	public final void incrementTotalFiles() {
		totalFiles++;
	}
	public final void addTotalFiles(int totalFiles) {
		this.totalFiles += totalFiles;
	}
	
}
