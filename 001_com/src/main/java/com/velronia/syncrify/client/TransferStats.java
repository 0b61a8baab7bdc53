package com.velronia.syncrify.client;

/**
 * Counters of one backup or restore job, read and bumped by the job and its log entries.
 */
public final class TransferStats {

	/** When the job's counters were started */
	long startTime = System.currentTimeMillis();

	/** Files and bytes sent to the server by a backup */
	int fileCount;
	long byteCount;

	/** Files processed and bytes received by a restore */
	int filesProcessed;
	long bytesTransferred;

	/** Bytes of the files handed to the server in batches */
	long totalBytes;

	/** Log entries of type 6 (error) written during the job */
	int errorCount;
}
