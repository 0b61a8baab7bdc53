/*
 * Called for each processed block during a delta merge. Each call touches the owner's job in
 * ActiveFileHolders to keep it marked active, and the job, when present, gets a progress message.
 */
package com.velronia.syncrify.transfer;

import b.ProgressListener;
import com.velronia.syncrify.core.ActiveFileHolders;
import com.velronia.syncrify.core.ChunkTransfer;
import com.velronia.syncrify.core.Job;

/**
 * Keeps the job alive while merging and reports the progress to the job.
 */
final class MergeProgressListener implements ProgressListener {
	
	private DeltaMergeRequest owner;
	
	private final Job job;
	private final ChunkTransfer activeFile;

	MergeProgressListener(DeltaMergeRequest owner, Job job, ChunkTransfer activeFile) {
		this.owner = owner;
		this.job = job;
		this.activeFile = activeFile;
	}	
	
	@Override
	public final void onBlockProcessed(int blockNumber) {
		ActiveFileHolders.getInstance().touchJob(owner.jobNumber);
		// Messages go out only for blocks 0, 10, 20 and so on, to limit their number.
		if (blockNumber % 10 == 0 && job != null) {
			job.addMessage("Merging " + activeFile.getTargetFile().getName() + " with delta. Processing block number: " + blockNumber);
		}
	}

}
