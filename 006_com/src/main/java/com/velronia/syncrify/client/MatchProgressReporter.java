/*
 * Progress callback that turns block-matching progress into a formatted percentage message for one
 * file and hands it to a DiffReportCallback. Unlike MatchProgressListener, it reports without any
 * verbose check.
 */
package com.velronia.syncrify.client;

import com.velronia.a.listener.StringListener;
import com.velronia.circular.ProgressListener;

final class MatchProgressReporter implements ProgressListener {
	private final DiffReportCallback reporter;
	private final String fileName;

	MatchProgressReporter(StringListener dummy, String fileName , DiffReportCallback reporter) {
		this.fileName = fileName;
		this.reporter = reporter;
	}
	/**
	 * 
	 * @see com.velronia.circular.ProgressListener#onProgress(int, int)
	 */
	public final void onProgress(int max, int offset) {
		// Integer division truncates, so max 3 with offset 2 gives 66, not 67; a zero max is
		// filtered out here.
		if(max>0 && offset > 0){
			String action = Messages.getInstance().getFormatted("STS_MATCHING_BLOCKS_FOR", fileName   , (offset * 100) /max);
			reporter.setStatus(action);
		}
	}
}
