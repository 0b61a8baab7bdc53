package com.velronia.syncrify.dr;

import com.velronia.commons.util.FileCipher;

import java.util.List;

/** 
 * Backup patches in the PatchesDR folder with all the slave
 * servers
 */
final class SlaveSyncTask implements Runnable {

	private DrBackupManager owner = null;
	
	SlaveSyncTask(DrBackupManager owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
				
		// Get a list of all slave items
		List slaves = DrBackupManager.getSlaveServers();
		if(slaves == null) {
			return;
		}
		
		// Backup the patches to each of the slave, one at a time
		for(int i=0; i<slaves.size(); i++) {
			owner.backupPatchesDr((String)slaves.get(i));
		}
		
		// Delete the patchesDR folder
		FileCipher.deleteRecursively(DrBackupManager.getDrPatchesDir());
	}
}
