/*
 * Progress callback whose onProgress ignores both values, so passing it turns progress reporting
 * off.
 */
package com.velronia.syncrify.handler;

import com.velronia.commons.cache.ProgressCallback;

final class NoOpProgressListener implements ProgressCallback {

	NoOpProgressListener(Database db) {
	}
	
	// do not give progress update
	@Override
	public final void onProgress(long l, long l1) {
	}
}
