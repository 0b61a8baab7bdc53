/*
 * Runs a delta merge on a thread of its own so that DeltaMergeRequest can reply to the client
 * before the merge ends. run marks the job busy and has the owner apply the stored delta into the
 * temp file through mergeDelta. It then passes the returned client modification time to
 * finishMerge, which checks the result and installs it. Failures are only logged, and the busy
 * flag is cleared in finally whatever happens.
 */
package com.velronia.syncrify.transfer;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.syncrify.core.ChunkTransfer;
import com.velronia.syncrify.core.Job;

import java.io.File;
import java.io.IOException;

/**
 * This class performs merging of server's and client's file in a separate thread.
 */
final class AsyncMergeTask implements Runnable {
	
	private DeltaMergeRequest owner;
	
	private final Job job;
	private final ChunkTransfer activeFile;
	private final File tempFile;
	private final int noOfSteps;
	private final String syncToken;

	AsyncMergeTask(DeltaMergeRequest owner, Job job, ChunkTransfer activeFile, File tempFile, int noOfSteps, String syncToken) {
		this.owner = owner;		

		this.job = job;
		this.activeFile = activeFile;
		this.tempFile = tempFile;
		this.noOfSteps = noOfSteps;	
		this.syncToken = syncToken;
	}
	
	@Override
	public final void run() {
		try {
			job.setBusy(true);
			// mergeDelta must come first: it fills tempFile and returns the timestamp that
			// finishMerge later stamps on the target.
			long timeModified = owner.mergeDelta(activeFile, job, tempFile);
			
			LoggingFW.log(10000, "DeltaFromClientToServer", "Delta has been merged to a temp file - " + tempFile.getAbsolutePath());
			owner.finishMerge(noOfSteps, activeFile, job, tempFile, timeModified, syncToken);
			
			LoggingFW.log(10000, "DeltaFromClientToServer", "Async merging completed for " + this.activeFile.getTargetFile().getAbsolutePath());
			job.addMessage("Merging completed for: " + this.activeFile.getTargetFile().getAbsolutePath());
			
		} catch (VelroniaException e) {			
			LoggingFW.log(40000, this, "Could not merge " + activeFile.getTargetFile().getName() + "  on the server. " + e.getMessage());
		} catch (IOException e) {
			LoggingFW.log(40000, this, "Could not merge " + activeFile.getTargetFile().getName() + "  on the server due to an IO exception. " + e.getMessage());
		} finally {
			job.setBusy(false);
		}
	}
}
