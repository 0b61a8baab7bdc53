/*
 * Progress callback for mergeDelta. Each call keeps the job alive in JobRegistry, and when the
 * count is a multiple of ten it updates the job's status text, provided a job holder exists.
 */
package com.velronia.syncrify.protocol;

import b.ProgressListener;
import com.velronia.syncrify.cache.FileSyncState;
import com.velronia.syncrify.cache.JobDataHolder;
import com.velronia.syncrify.cache.JobRegistry;

final class MergeProgressListener implements ProgressListener {

	private final JobDataHolder mp;
	private final FileSyncState activeFile;
	private DeltaUploadHandler duh;

	MergeProgressListener(final DeltaUploadHandler duh, final JobDataHolder mp, final FileSyncState activeFile) {
		this.duh = duh;
		this.mp = mp;
		this.activeFile = activeFile;
	}

	@Override
	public final void onProgress(final int pendingBlocks) {
		JobRegistry.getInstance().touchJob(duh.jobNumber);
		// Counts of 10, 20 and 30 update the status, and 0 does too, since 0 % 10 == 0.
		if (pendingBlocks % 10 == 0) {
			if (mp != null) {
				mp.setLastStatus("Merging " + activeFile.getFile().getName() + " with delta. Processing block number: " + pendingBlocks);
			}
		}
	}
}
