package com.velronia.syncrify.handler;

import b.ProgressListener;
import com.velronia.syncrify.cache.JobDataHolder;
import com.velronia.syncrify.cache.JobRegistry;

import java.io.File;

final class MergeProgressListener implements ProgressListener {

	private final JobDataHolder reporter;
	private long lastReport;
	private final File file;
	private final int jobId;
	
	/**
	 * A progress tracker for merging files
	 */
	MergeProgressListener(FileSplitterHandler fsh, 
			final JobDataHolder job, final File file, final int jobId ) {
		super();
		reporter = job;
		this.file = file;
		this.jobId = jobId;
		lastReport = System.currentTimeMillis();
	}
	
	@Override
	public final void progressChanged(long alreadyMerged, long totalFiles ) {
		// Throttles status updates to one every 30 seconds; with no job, progress is silently
		// ignored.
		if (reporter != null && lastReport < System.currentTimeMillis() - 30000) {
			reporter.setLastStatus("Merging " + file.getName() + " file.");
			// Touches the job by the id given at construction, keeping it marked active during
			// long merges.
			JobRegistry.getInstance().touchJob(jobId);
			lastReport = System.currentTimeMillis();
		}
	}
}
