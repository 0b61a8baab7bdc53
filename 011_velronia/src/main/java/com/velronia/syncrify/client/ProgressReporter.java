/*
 * Turns progress counts into percentage log lines on a SyncClient while it is verbose. For
 * example, 3 of 8 logs the prefix plus 37% complete. Zero counts log nothing.
 */
package com.velronia.syncrify.client;

import com.velronia.commons.b.ProgressCallback;

final class ProgressReporter implements ProgressCallback {
	private SyncClient sc;
	private final String prefix;
	
	ProgressReporter(SyncClient pClient, String pMessage) {
		sc = pClient;
		prefix = pMessage;
	}
	
	@Override
	public final void onProgress(int total, int done) {
		if (total > 0 && done > 0) {
			if (sc.verbose) {
				sc.log(1, prefix + (done * 100 / total) + "% complete");
			}
		}
	}

}
