package com.velronia.syncrify.client;

/**
 * The state of the running backup, kept for the status client (the monitor session that prints it)
 * and for the parts of the client that report their progress here: the backup runner, the thread
 * manager that lists and matches the folders, and the HTTP poster.
 */
public final class BackupStatus {

	private static final BackupStatus instance = new BackupStatus();

	private final long startTime = System.currentTimeMillis();
	private long lastServerContact;
	private int processedHttpRequests;
	private int pendingHttpRequests;

	private boolean backupRunning;
	private boolean abortRequested;
	private boolean aborted;
	private boolean monitored;
	private int jobNumber;
	private String profileName;
	private int serverBuild;

	private String topLevelFolder;
	private int topLevelFolderNumber;
	private int topLevelFolderCount;

	private int totalFolders;
	private int totalFiles;
	private boolean scanComplete;
	private String processingFolder;
	private int processingFolderNumber;
	private String processingFile;
	private int processingFileNumber;
	private long progress;
	private long unchangedFiles;
	private long lastPulse;

	private int workerThreadCount;
	private String logFileName;
	private String statusMessage;

	private BackupStatus() {
	}

	public static BackupStatus getInstance() {
		return instance;
	}

	public final long getStartTime() {
		return startTime;
	}

	/** Called for each connection opened to the server. */
	public final synchronized void updateLastServerContact() {
		lastServerContact = System.currentTimeMillis();
		processedHttpRequests++;
	}

	public final int getProcessedHttpRequests() {
		return processedHttpRequests;
	}

	public final int getPendingHttpRequests() {
		return pendingHttpRequests;
	}

	public final boolean isBackupRunning() {
		return backupRunning;
	}

	/** A new run starts with its counts at zero. */
	public final synchronized void setRunning(boolean running) {
		backupRunning = running;
		if (running) {
			abortRequested = false;
			aborted = false;
			totalFolders = 0;
			totalFiles = 0;
			scanComplete = false;
			processingFolderNumber = 0;
			processingFileNumber = 0;
			progress = 0;
			unchangedFiles = 0;
		}
	}

	public final boolean isAbortRequested() {
		return abortRequested;
	}

	public final void setAbortRequested(boolean abortRequested) {
		this.abortRequested = abortRequested;
	}

	public final void setAborted(boolean aborted) {
		this.aborted = aborted;
	}

	public final void setMonitored(boolean monitored, int jobNumber, String profileName) {
		this.monitored = monitored;
		this.jobNumber = jobNumber;
		this.profileName = profileName;
	}

	/** True while the job monitor knows of the running job. */
	public final boolean isMonitored() {
		return monitored;
	}

	public final void setServerBuild(int serverBuild) {
		this.serverBuild = serverBuild;
	}

	public final String getTopLevelFolder() {
		return topLevelFolder;
	}

	public final int getTopLevelFolderNumber() {
		return topLevelFolderNumber;
	}

	public final int getTopLevelFolderCount() {
		return topLevelFolderCount;
	}

	public final void setFolderCount(int topLevelFolderCount) {
		this.topLevelFolderCount = topLevelFolderCount;
	}

	/** The top level folder being backed up and its number, counted from 1. */
	public final void setCurrentFolder(int topLevelFolderNumber, String topLevelFolder) {
		this.topLevelFolderNumber = topLevelFolderNumber;
		this.topLevelFolder = topLevelFolder;
	}

	/** The folder being processed inside the top level folder. */
	public final synchronized void setCurrentFolder(String folder) {
		processingFolder = folder;
		processingFolderNumber++;
	}

	public final String getProcessingFolder() {
		return processingFolder;
	}

	public final int getProcessingFolderNumber() {
		return processingFolderNumber;
	}

	public final synchronized void setCurrentFile(String file) {
		processingFile = file;
		processingFileNumber++;
	}

	public final String getProcessingFile() {
		return processingFile;
	}

	public final int getProcessingFileNumber() {
		return processingFileNumber;
	}

	public final synchronized void folderListed() {
		totalFolders++;
	}

	public final synchronized void fileListed() {
		totalFiles++;
	}

	/** A folder that did not change since the last run is not listed further. */
	public final synchronized void folderSkipped() {
		processingFolderNumber++;
	}

	public final int getTotalFolders() {
		return totalFolders;
	}

	public final int getTotalFiles() {
		return totalFiles;
	}

	public final boolean isScanComplete() {
		return scanComplete;
	}

	public final void setScanComplete(boolean scanComplete) {
		this.scanComplete = scanComplete;
	}

	public final synchronized void addUnchangedFiles(int count) {
		unchangedFiles += count;
	}

	/** Adds files that are done, matched or unchanged, to the progress. */
	public final synchronized void addProgress(int count) {
		progress += count;
	}

	public final synchronized int getPercentDone() {
		return totalFiles == 0 ? 0 : (int) Math.min(100, progress * 100 / totalFiles);
	}

	/** Marks that the run is still alive while a long step goes on. */
	public final void pulse() {
		lastPulse = System.currentTimeMillis();
	}

	public final int getWorkerThreadCount() {
		return workerThreadCount;
	}

	/** A worker thread starts on the run. */
	public final synchronized void notifyWorkStarted() {
		workerThreadCount++;
	}

	/** A worker thread is done with the run. */
	public final synchronized void shutdown() {
		if (workerThreadCount > 0) workerThreadCount--;
	}

	public final String getLogFileName() {
		return logFileName;
	}

	public final void setLogFileName(String logFileName) {
		this.logFileName = logFileName;
	}

	public final String getStatusMessage() {
		return statusMessage;
	}

	public final void setStatus(String statusMessage) {
		this.statusMessage = statusMessage;
	}
}
