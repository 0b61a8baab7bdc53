/*
 * Progress listener whose callback ignores every report; its Database constructor argument is not
 * kept.
 */
package com.velronia.syncrify.handler;

import b.ProgressListener;

/**
 * This does absolutely nothing.
 */
final class NoOpProgressListener implements ProgressListener {

	NoOpProgressListener(final Database i_oDatabase) {
	}

	@Override
	public final void onProgress(final long i_lProcessedBytes,
			final long i_lTotalBytes) {
	}
}
