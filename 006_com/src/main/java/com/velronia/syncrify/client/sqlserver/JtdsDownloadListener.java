/*
 * Keeps no state: drops its constructor argument and ignores every progress report.
 */
package com.velronia.syncrify.client.sqlserver;

import b.ProgressListener;

final class JtdsDownloadListener implements ProgressListener {
	
	JtdsDownloadListener(SqlServerPlugin sqlServerPlugin) {
	}

	public void onProgress(long current, long outOf) {
	}

}
