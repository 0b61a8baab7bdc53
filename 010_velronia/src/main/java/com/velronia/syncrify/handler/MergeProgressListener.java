package com.velronia.syncrify.handler;

import com.velronia.commons.cache.ProgressCallback;
import com.velronia.syncrify.core.ActiveFileHolders;
import com.velronia.syncrify.core.Job;

import java.io.File;

final class MergeProgressListener implements ProgressCallback {

	private final Job reporter;
	private long lastReport;
	private final File file;
	private final int index;
	
	/**
	 * A progress tracker for merging files
	 */
	MergeProgressListener(FileSplitterHandler fsh, 
			final Job job, final File originalLabel, final int originalId ) {
		super();
		reporter = job;
		file = originalLabel;
		index = originalId;
		lastReport = System.currentTimeMillis();
	}
	
	@Override
	public final void onProgress(long alreadyMerged, long totalFiles ) {
		// Throttles status updates to one every 30 seconds; with no job, progress is silently
		// ignored.
		if (reporter != null && lastReport < System.currentTimeMillis() - 30000) {
			reporter.setStatusMessage("Merging " + file.getName() + " file.");
			// Touches the job by the index given at construction, keeping it marked active during
			// long merges.
			ActiveFileHolders.getInstance().touchJob(index);
			lastReport = System.currentTimeMillis();
		}
	}
}
