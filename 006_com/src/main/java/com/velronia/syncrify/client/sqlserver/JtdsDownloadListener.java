package com.velronia.syncrify.client.sqlserver;

import com.velronia.a.listener.ProgressListener;

final class JtdsDownloadListener implements ProgressListener {
	
	JtdsDownloadListener(SqlServerPlugin sqlServerPlugin) {
	}

	public void onProgress(long current, long outOf) {
	}

}
