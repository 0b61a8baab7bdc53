/*
 * Runs the asynchronous half of a delta upload started by DeltaUploadHandler.writeStatus. It
 * merges the stored delta into the temp file through mergeDelta, then installs the result with
 * finalizeMerge on the same handler, so any error is recorded in that handler's fields. The job
 * holder is unpaused for the run and paused again in finally, whether the merge succeeded or
 * failed. Exceptions are only logged, because the client has already received its polling
 * response.
 */
package com.velronia.syncrify.protocol;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.syncrify.cache.FileSyncState;
import com.velronia.syncrify.cache.JobDataHolder;

import java.io.File;
import java.io.IOException;

final class MergeTask implements Runnable {

	private final FileSyncState activeFile;
	private final File tempFile;
	private final int chunkerNumber;
	private final String syncCheckId;
	
	private final JobDataHolder mp;
	private DeltaUploadHandler duh;

	MergeTask(final DeltaUploadHandler duh, final JobDataHolder mp, final FileSyncState activeFile, final File tempFile, final int chunkerNumber, final String syncCheckId) {
		this.duh = duh;
		this.mp = mp;
		this.activeFile = activeFile;
		this.tempFile = tempFile;
		this.chunkerNumber = chunkerNumber;
		this.syncCheckId = syncCheckId;
	}

	@Override
	public final void run() {
		
		try {
			LoggingFW.log(LoggingFW.DEBUG, "DeltaFromClientToServer", "Starting a new thread to merge delta");
			// mp is used without a null check; writeStatus takes the asynchronous branch only when
			// its job holder is non-null.
			mp.setPaused(false);
			
			final long lastModified = duh.mergeDelta(activeFile, mp, tempFile);

			LoggingFW.log(LoggingFW.DEBUG, "DeltaFromClientToServer", "Delta has been merged to a temp file - " + tempFile.getAbsolutePath());
			// The boolean result is ignored; the outcome shows up only in the log, the job status
			// and the handler's error fields.
			duh.finalizeMerge(chunkerNumber, activeFile, mp, tempFile, lastModified, syncCheckId);
			LoggingFW.log(LoggingFW.DEBUG, "DeltaFromClientToServer", "Async merging completed for "+activeFile.getFile().getAbsolutePath());
			mp.setLastStatus("Merging completed for: " + activeFile.getFile().getAbsolutePath());
			
		} catch (final VelroniaException e) {
			LoggingFW.log(LoggingFW.ERROR, this, "Could not merge " + this.activeFile.getFile().getName()+"  on the server. " + e.getMessage());
		} catch (final IOException e) {
			LoggingFW.log(LoggingFW.ERROR, this, "Could not merge " + this.activeFile.getFile().getName()+"  on the server due to an IO exception. " + e.getMessage());
		} finally {
			mp.setPaused(true);
		}
	}

}
