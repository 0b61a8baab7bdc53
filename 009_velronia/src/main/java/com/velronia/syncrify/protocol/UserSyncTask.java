/*
 * Runs after a meta save to update the user's metadata file. It fetches the user holder for the
 * request's login and, when one is found, has DiskUsageCalculator update that profile's meta file.
 */
package com.velronia.syncrify.protocol;

import com.velronia.syncrify.cache.DiskUsageCalculator;
import com.velronia.syncrify.users.DefaultUserHolder;
import com.velronia.syncrify.users.UserManager;
import com.velronia.syncrify.users.UserManagerFactory;

final class UserSyncTask implements Runnable {

	private MetaSaveRequest msReq = null;
	UserSyncTask(MetaSaveRequest _msReq) {		
		msReq = _msReq;
	}
	
	@Override
	public final void run() {
		DiskUsageCalculator usageCalculator = new DiskUsageCalculator();
		UserManager manager = UserManagerFactory.getInstance().createUserManager();
		DefaultUserHolder uh = manager.fetchUserHolder(msReq.login, null);
		if (uh != null) usageCalculator.updateMetaFile(uh, msReq.profileName, true, false);
	}	
}
