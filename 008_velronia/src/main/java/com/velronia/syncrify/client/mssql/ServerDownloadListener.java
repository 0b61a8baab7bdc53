/*
 * Progress listener for the first driver-library download, from the given server URL. It logs each
 * percentage at level 10000 and discards errors.
 */
package com.velronia.syncrify.client.mssql;

import com.velronia.common.transfer.DigestUtil;
import com.velronia.logging.ActivityLog;

final class ServerDownloadListener implements DigestUtil {
	
	ServerDownloadListener(SqlServerBackupPlugin plugin) {		
	}

	public final void reportError(int progress, Exception e) {
	}

	public final void reportProgress(int progress) {
		ActivityLog.log(10000, "ServerDownloadListener", "Downloaded " + progress + "% from server");
	}

}
