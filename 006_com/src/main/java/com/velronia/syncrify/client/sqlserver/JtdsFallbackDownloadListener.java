/*
 * Same empty behaviour: stores nothing from its constructor and ignores every progress report it
 * receives.
 */
package com.velronia.syncrify.client.sqlserver;

import b.ProgressListener;

final class JtdsFallbackDownloadListener implements ProgressListener {
	
	JtdsFallbackDownloadListener(SqlServerPlugin sqlServerPlugin) {
	}

	public void onProgress(long current, long outOf) {
	}

}
