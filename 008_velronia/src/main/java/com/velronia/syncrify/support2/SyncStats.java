package com.velronia.syncrify.support2;

/**
 * Keeps counters of the files that were uploaded, downloaded, deleted, skipped, renamed and in conflict during a
 * synchronization, along with a message.
 */
public final class SyncStats {

	/** Number of files uploaded */
	private int uploadCount;
	/** Number of files downloaded */
	private int downloadCount;
	/** Number of files deleted */
	private int deleteCount;
	/** Number of files that were skipped */
	private int skipCount;
	/** Number of files that were renamed */
	private int renameCount;
	/** Number of conflicts detected */
	private int conflictCount;
	/** Message text */
	private String message;
	
	public final int getTotalCount() {
		// Skipped files are counted separately and left out of the total.
		return uploadCount + downloadCount + deleteCount + renameCount + conflictCount;
	}

	/**
	 * @return Total number of successfully uploaded files
	 */
	public final int getUploadCount() {
		return uploadCount;
	}

	/**
	 * @return Total number of successfully downloaded files
	 */
	public final int getDownloadCount() {
		return downloadCount;
	}

	/**
	 * @return Total number of successfully deleted files
	 */
	public final int getDeleteCount() {
		return deleteCount;
	}

	/**
	 * @return Total number of successfully detected conflicts
	 */
	public final int getConflictCount() {
		return conflictCount;
	}

	/**
	 * @return Total number of renamed files
	 */
	public final int getRenameCount() {
		return renameCount;
	}

	public final void incrementUploadCount() {
		uploadCount++;
	}

	public final void incrementDownloadCount() {
		downloadCount++;
	}

	public final void incrementDeleteCount() {
		deleteCount++;
	}

	public final void incrementConflictCount() {
		conflictCount++;
	}

	
	public final void incrementRenameCount() {
		renameCount++;
	}
	
	public final void incrementSkipCount() {
		skipCount++;
	}
	
	public final void setMessage( String message ) {
		this.message = message;
	}
	
	/** Returns the message */
	public final String getMessage() {
		return message;		
	}
	
}
