/*
 * Progress listener for the fallback driver-library download. It logs each percentage at level
 * 10000 and ignores reported errors.
 */
package com.velronia.syncrify.client.mssql;

import com.velronia.common.transfer.DigestUtil;
import com.velronia.logging.ActivityLog;

final class DirectDownloadListener implements DigestUtil {

	DirectDownloadListener(SqlServerBackupPlugin plugin) {		
	}

	public final void reportError(int progress, Exception e) {
	}

	public final void reportProgress(int progress) {
		ActivityLog.log(10000, "DirectDownloadListener", "Downloaded " + progress + "%");
		
	}

}
