/*
 * Runnable that asks the DrBackupManager singleton to back up custom clients; its constructor
 * ignores its argument.
 */
package com.velronia.syncrify.handler;

import com.velronia.syncrify.dr.DrBackupManager;

/**
 * Backs up the custom clients
 */
final class BrandStartupTask implements Runnable {

	BrandStartupTask(final CBrand i_oSCBrand) {
	}

	@Override
	public final void run() {
		DrBackupManager.getInstance().backupCustomClients();
	}
}
