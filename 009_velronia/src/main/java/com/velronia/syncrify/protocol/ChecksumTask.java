/*
 * Lets FirstSyncRequest compute a large file's MD5 and checksum blocks on a separate thread, after
 * it has answered the client with a polling response; the shared FileSyncState's merged flag is
 * cleared when the work ends.
 */
package com.velronia.syncrify.protocol;

import com.velronia.syncrify.cache.FileSyncState;
import com.velronia.syncrify.cache.JobDataHolder;

import java.io.File;

final class ChecksumTask implements Runnable {

	private FirstSyncRequest owner;
	private final File localFile;
	private final JobDataHolder job;
	private final SyncResponse response;
	private final FileSyncState fileSyncState;

	ChecksumTask(FirstSyncRequest owner, File localFile, JobDataHolder job, SyncResponse response, FileSyncState fileSyncState) {
		this.owner = owner;
		this.localFile = localFile;
		this.job = job;
		this.response = response;
		this.fileSyncState = fileSyncState;
	}
	
	@Override
	public final void run() {
		// Goes through the static method because checkFileSignature is private to FirstSyncRequest
		// and cannot be called from this class.
		FirstSyncRequest.calculateChecksums(owner, localFile, job, response, fileSyncState);
	}
	
}
