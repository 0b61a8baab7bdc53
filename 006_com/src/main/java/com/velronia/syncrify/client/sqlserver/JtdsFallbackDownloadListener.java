package com.velronia.syncrify.client.sqlserver;

import com.velronia.a.listener.ProgressListener;

final class JtdsFallbackDownloadListener implements ProgressListener {
	
	JtdsFallbackDownloadListener(SqlServerPlugin sqlServerPlugin) {
	}

	public void onProgress(long current, long outOf) {
	}

}
