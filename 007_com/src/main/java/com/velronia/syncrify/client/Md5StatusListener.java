package com.velronia.syncrify.client;

import com.velronia.a.listener.StringListener;

/**
 * Receives the progress messages of the MD5 calculation of a file and shows them as status of the backup.
 * @see BackupRunner
 */
final class Md5StatusListener implements StringListener {
	private BackupRunner owner;

	/**
	 * Creates a listener
	 * @param owner Backup runner for a single profile
	 */
	Md5StatusListener(BackupRunner owner){
		this.owner = owner;
	}
	/**
	 * Called while calculating the MD5 of the file.
	 * @param msg Message to be printed
	 */
	@Override
	public final void onMessage(String msg) {
		// Prefixed so MD5 progress can be told apart from other status text in the owner's listener.
		owner.statusListener.displayStatus("MD5: " + msg);
	}
}
