/*
 * Forwards each split percentage to the shared SplitProgressTracker under file name, profile and
 * index. At most once every 30 seconds it also updates the job's status text and touches the job
 * in ActiveFileHolders.
 */
package com.velronia.syncrify.handler;

import com.velronia.commons.cache.SizeListener;
import com.velronia.syncrify.core.ActiveFileHolders;
import com.velronia.syncrify.core.Job;
import com.velronia.syncrify.core.SplitProgressTracker;

final class SplitProgressListener implements SizeListener {

	private final String fileName;
	private final String profileName;
	private final int index;
	private final Job reporter;
	private long lastReport;
	
	SplitProgressListener(FileSplitterHandler fsh, 
			final String st, final String st1, final int originalId, final Job job) {
		super();
		fileName = st;
		profileName = st1;
		index = originalId;
		reporter = job;
		lastReport = System.currentTimeMillis();
	}
	
	@Override
	public final void onSizeChanged(int totalNoOfSplits, int percentDone ) {
		SplitProgressTracker.getInstance().update(fileName, profileName, index, percentDone);
		// lastReport starts at construction, so the first status update comes only after 30
		// seconds; a null job skips the status part, but tracking still happens.
		if (reporter != null && lastReport < System.currentTimeMillis() - 30000) {
			reporter.setStatusMessage("Splitting " + fileName + " - " + percentDone + "% complete.");
			// The job is touched with the stored index.
			ActiveFileHolders.getInstance().touchJob(index);
			lastReport = System.currentTimeMillis();
		}
	}
}
