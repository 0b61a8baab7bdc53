/*
 * After a two-second pause, this copies everything from the DR patches directory into a "patches"
 * directory relative to the working directory. It then deletes the source and schedules a graceful
 * shutdown. If copying throws, the failure is only logged, and the source is kept with no shutdown
 * scheduled.
 */
package com.velronia.syncrify.protocol;

import com.velronia.commons.util.FileCipher;
import com.velronia.commons.util.GenericUtils;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.util.ShutdownManager;
import com.velronia.syncrify.dr.DrBackupManager;

import java.io.File;
import java.io.IOException;

final class DrPatchRunner implements Runnable {

	private DrFileCopyRequest owner;
	
	DrPatchRunner(DrFileCopyRequest owner) {
		this.owner = owner;
	}
	
	@Override
	public void run() {
		// Wait for 2 seconds
		GenericUtils.sleep(2000);
		
		File from = DrBackupManager.getInstance().getDrPatchesDir();
		File to = new File("patches");
		int count;
		// Progress reports go through a listener bound to the request that started this run.
		PatchProgressListener patchProgressListener = new PatchProgressListener(owner);
		try {
			count = GenericUtils.copyFiles(from, to, patchProgressListener, false);
			LoggingFW.log(LoggingFW.INFO, owner, "Total files copied from patchesDR " + count);
			FileCipher.deleteRecursively(from);
			LoggingFW.log(LoggingFW.INFO, owner, "Restart Syncrify slave after applying a new patch");
			ShutdownManager.getInstance().scheduleGracefulShutdown("");
		} catch (IOException e) {
			LoggingFW.log(LoggingFW.ERROR, owner, "Unable to copy files from patchesDR to patches. " + e.getMessage());
		}		
	}
}
