/*
 * Background task that asks DrBackupManager to back up the repository of the saving request's
 * login and profile.
 */
package com.velronia.syncrify.protocol;

import com.velronia.syncrify.dr.DrBackupManager;

final class MetaSaveNotifier implements Runnable {

	private MetaSaveRequest msReq = null;
	MetaSaveNotifier(MetaSaveRequest _msReq) {		
		msReq = _msReq;
	}
	
	@Override
	public final void run() {
		DrBackupManager.getInstance().backupRepository(msReq.login, msReq.profileName);		
	}	
}
