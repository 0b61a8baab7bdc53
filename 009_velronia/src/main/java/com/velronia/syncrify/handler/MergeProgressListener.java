/*
 * Progress callback for merging a file that throttles status reporting to the job holder. With a
 * null holder every callback is ignored, and the byte counts are never read.
 */
package com.velronia.syncrify.handler;

import b.ProgressListener;
import com.velronia.syncrify.cache.JobDataHolder;
import com.velronia.syncrify.cache.JobRegistry;

import java.io.File;

final class MergeProgressListener implements ProgressListener {

	private final JobDataHolder statusSink;
	private long lastReportTime;
	private final File target;
	private final int mergeIndex;

	MergeProgressListener(final FileSplitterHandler i_,
			final JobDataHolder statusSink,
			final File target, final int mergeIndex) {
		this.statusSink = statusSink;
		this.target = target;
		this.mergeIndex = mergeIndex;
		this.lastReportTime = System.currentTimeMillis();
	}

	@Override
	public final void onProgress(final long bytesDone, final long bytesTotal) {
		if (statusSink == null) {
			return;
		}
		// Update status every 30 seconds
		if (lastReportTime < System.currentTimeMillis() - 30000) {
			statusSink.setLastStatus(new StringBuilder("Merging ").append(
					target.getName()).append(" file.").toString());
			JobRegistry.getInstance().markActive(mergeIndex);
			lastReportTime = System.currentTimeMillis();
		}
	}
}
