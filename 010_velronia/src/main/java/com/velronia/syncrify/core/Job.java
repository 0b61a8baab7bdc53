package com.velronia.syncrify.core;

import java.io.File;
import java.util.Hashtable;

/**
 * One backup job that runs on the server: who runs it, for which profile, the files being
 * transferred by each client thread, and its progress. ActiveFileHolders keeps one per job number.
 */
public final class Job {

	private long startTime;
	private long lastActivity;
	private String user;
	private String profile;
	private int type;
	private String machineDesc;
	private int chunkTxSize;
	private int timeZoneOffset;
	private int versionsToKeep;
	private long fileSizeThreshold;
	private long fileCountThreshold;
	private boolean retainDeletedFiles;
	private int serverBuild;
	private String clientFileSeparator;
	private int serverForThreads;
	private int maxRetries;
	private String csvFileName;

	private String clientIp;
	private String clientHost;
	private int clientBuild;
	private String backupType;
	private int syncMode;
	private String tempFilePath;
	private String clientPath;
	private String storageHomePath;
	private File fullRepositoryPath;
	private long quota;
	private long usedSpace;
	private int bandwidthLimit;
	private int retention;
	private int overwriteMode;
	private boolean preserveDates;
	private long nextRunInterval;

	private String statusMessage;
	private int fileCount;
	private int directoryCount;
	private int filesAdded;
	private int filesProcessed;
	private int totalErrors;
	private long totalSize;
	private long bytesTransferred;
	private boolean ended;

	/** The file each client thread is transferring, by thread name. */
	private final Hashtable<String, ChunkTransfer> activeFiles = new Hashtable<String, ChunkTransfer>();

	// ------------------------------------------------------------------ active files

	public void setActiveFile(ChunkTransfer file, String threadName) {
		activeFiles.put(threadName, file);
	}

	public ChunkTransfer getActiveFile(String threadName) {
		return activeFiles.get(threadName);
	}

	public void removeActiveFile(String threadName) {
		activeFiles.remove(threadName);
	}

	/** Drops the transfer that writes the file. */
	public void removeActiveFile(File file) {
		activeFiles.values().removeIf(chunk -> file.equals(chunk.getTargetFile()));
	}

	/** The number of files being transferred right now. */
	public int getActiveFiles() {
		return activeFiles.size();
	}

	public void fileAdded() {
		filesAdded++;
	}

	// ------------------------------------------------------------------ progress and messages

	public void setStatusMessage(String message) {
		statusMessage = message;
	}

	public void setStatus(String message) {
		setStatusMessage(message);
	}

	public String getStatusMessage() {
		return statusMessage;
	}

	public void addBytesTransferred(long bytes) {
		bytesTransferred += bytes;
	}

	public long getLastActivityTime() {
		return lastActivity;
	}

	/** Per cent of the job's files done, or -1 while the number of files is not known. */
	public int getPercentDone() {
		int total = getTotalFiles();
		return total <= 0 ? -1 : (int) Math.min(100, filesProcessed * 100L / total);
	}

	public int getTotalCompleted() {
		return filesProcessed;
	}

	public long getBytesTransferred() {
		return bytesTransferred;
	}

	public void setLastActivity(long time) {
		lastActivity = time;
	}

	/** Ended, or idle for the given number of hours. */
	public boolean isStale(int hours) {
		return ended || System.currentTimeMillis() - lastActivity > hours * 3600000L;
	}

	public boolean isEnded() {
		return ended;
	}

	// ------------------------------------------------------------------ plain values

	public long getStartTime() { return startTime; }
	public void setStartTime(long startTime) { this.startTime = startTime; }

	public String getUser() { return user; }
	public void setUser(String user) { this.user = user; }
	public String getLogin() { return user; }
	public String getUserName() { return user; }

	public String getProfile() { return profile; }
	public void setProfile(String profile) { this.profile = profile; }
	public String getProfileName() { return profile; }

	public void setType(int type) { this.type = type; }
	public void setMachineDesc(String machineDesc) { this.machineDesc = machineDesc; }
	public void setChunkTxSize(int chunkTxSize) { this.chunkTxSize = chunkTxSize; }

	public int getTimeZoneOffset() { return timeZoneOffset; }
	public void setTimeZoneOffset(int offset) { this.timeZoneOffset = offset; }
	public int getTimeOffset() { return timeZoneOffset; }

	public int getVersionsToKeep() { return versionsToKeep; }
	public void setVersionsToKeep(int versionsToKeep) { this.versionsToKeep = versionsToKeep; }

	public void setFileSizeThreshold(long threshold) { this.fileSizeThreshold = threshold; }
	public void setFileCountThreshold(long threshold) { this.fileCountThreshold = threshold; }
	public void setRetainDeletedFiles(boolean retain) { this.retainDeletedFiles = retain; }
	public void setServerBuild(int serverBuild) { this.serverBuild = serverBuild; }

	public String getClientFileSeparator() { return clientFileSeparator; }
	public void setClientFileSeparator(String separator) { this.clientFileSeparator = separator; }

	public void setServerForThreads(int serverForThreads) { this.serverForThreads = serverForThreads; }
	public void setMaxRetries(int maxRetries) { this.maxRetries = maxRetries; }

	public String getCsvFileName() { return csvFileName; }
	public void setCsvFileName(String csvFileName) { this.csvFileName = csvFileName; }

	public String getClientIp() { return clientIp; }
	public String getClientHost() { return clientHost; }
	public int getClientBuild() { return clientBuild; }
	public int getClientVersion() { return clientBuild; }
	public int getVersion() { return clientBuild; }
	public String getBackupType() { return backupType; }

	public int getSyncMode() { return syncMode; }
	public void setSyncMode(int syncMode) { this.syncMode = syncMode; }

	public String getTempFilePath() { return tempFilePath; }
	public void setTempFilePath(String path) { this.tempFilePath = path; }

	public String getClientPath() { return clientPath; }
	public String getTopLevelFolder() { return clientPath; }
	public String getStorageHomePath() { return storageHomePath; }
	public File getFullRepositoryPath() { return fullRepositoryPath; }

	public long getQuota() { return quota; }
	public long getUsedSpace() { return usedSpace; }
	public long getTotalSize() { return totalSize; }

	public int getBandwidthLimit() { return bandwidthLimit; }
	public int getRequiredKbps() { return bandwidthLimit; }

	public int getRetention() { return retention; }
	public int isOverwriteEnabled() { return overwriteMode; }
	public boolean isPreserveDates() { return preserveDates; }
	public long getNextRunInterval() { return nextRunInterval; }

	public int getTotalFiles() { return fileCount > 0 ? fileCount : filesAdded; }
	public void setFileCount(int fileCount) { this.fileCount = fileCount; }
	public void setDirectoryCount(int directoryCount) { this.directoryCount = directoryCount; }

	public int getTotalErrors() { return totalErrors; }
	public void setTotalErrors(int totalErrors) { this.totalErrors = totalErrors; }

	@Override
	public String toString() {
		return "User: " + user + ", profile: " + profile + ", type: " + type + ", machine: " + machineDesc
				+ ", started: " + new java.util.Date(startTime) + ", last activity: " + new java.util.Date(lastActivity)
				+ ", files: " + getTotalFiles() + ", directories: " + directoryCount + ", processed: " + filesProcessed
				+ ", bytes: " + bytesTransferred + ", errors: " + totalErrors + ", active files: " + activeFiles.size()
				+ ", status: " + statusMessage;
	}
}
