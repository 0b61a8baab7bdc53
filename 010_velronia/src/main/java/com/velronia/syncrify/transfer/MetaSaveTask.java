package com.velronia.syncrify.transfer;

import com.velronia.syncrify.cache.DiskUsageCalculator;
import com.velronia.syncrify.users.DefaultUserHolder;
import com.velronia.syncrify.users.UserManager;
import com.velronia.syncrify.users.UserManagerFactory;

/**
 * This is the task to save the meta data for a given user. 
 */
final class MetaSaveTask implements Runnable {
	/**
	 * userName and userKey are read from the parent when run executes, not when the task is built.
	 */
	private MetaSaveCommand parent;
	
	/**
	 * Accepts the parent "MetaSave" command and keeps it
	 * @param parent
	 */
	MetaSaveTask (MetaSaveCommand parent){
		super();
		this.parent = parent;
	}

	/**
	 * Saves the metadata for the user defined by the parent command
	 */
	@Override
	public final void run (){

			//*******************************************************************************************************
			// update the user's data, if the user exists
			DiskUsageCalculator duc = new DiskUsageCalculator();
			UserManager manager = UserManagerFactory.getInstance().createUserManager();
			// A name with no holder is skipped without logging or an error.
			DefaultUserHolder holder = manager.fetchUserHolder(parent.userName, null);
			if (holder != null) {
				duc.updateMetaFile (
						holder,
						parent.userKey,
						true,
						false);
			}
	}
}
