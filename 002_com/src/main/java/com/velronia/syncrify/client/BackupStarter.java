package com.velronia.syncrify.client;

import java.io.File;

import com.velronia.logging.Logger2;

/**
 * Triggers backup in a separate thread.
 */
final class BackupStarter implements Runnable {

	private BackupProgressFrame frame;
	
	BackupStarter(BackupProgressFrame frame) {
		
		this.frame = frame;
	}
	
	@Override
	public final void run() {
		
		BackupRunner backupRunner;
		// -1 marks the backup as not started for backupCompleted.
		final int FAILURE_COUNT = -1;
		// Passed as the elapsed milliseconds.
		final int SEVERAL_MINUTES = 20;
		BackupProgressFrame frame = this.frame;
		
		try {
			frame.currentBackupIndex = -1;
			
			String profileName = frame.getProfileBaseName();
			frame.profile = new ClientProfile(profileName);
	
			// Check if loaded profile
			if (!frame.profile.isValid()) {
		
				// Unable to read the profile. So quit
				frame.logBuffer.append(Messages.getInstance().getString("ERROR_UNABLE_TO_READ_PROFILE"));
				frame.backupCompleted(FAILURE_COUNT, SEVERAL_MINUTES, -1, 0, "");
			} else {
				
				// Set total items using the profile
				frame.totalItems = frame.profile.getIncludedObjects().size();
				
				backupRunner = new BackupRunner(frame);
				backupRunner.quietMode = true;
				
				// Check if previous backup is pending
				if (frame.profile.acquireLock(false)) {
						
					File sourceFile = null;
					File targetFile = null;
					
					// Read from command line
					for (int i = 0; i < frame.commandLineArgs.length; i++) {
						
						// -sF and -tF each consume the next argument. A flag that is the last
						// argument is ignored.
						if ((frame.commandLineArgs[i].equals("-sF")) && (i+1 < frame.commandLineArgs.length)) {
							
							sourceFile = new File(frame.commandLineArgs[++i]);
						} else if ((frame.commandLineArgs[i].equals("-tF")) && (i+1 < frame.commandLineArgs.length)) {
							
							targetFile = new File(frame.commandLineArgs[++i]);
						}
					}
					
					// Proceed only if both source and target are specified, or neither
					if ((targetFile == null && sourceFile != null) || 
						(targetFile != null && sourceFile == null)) {
						
						Logger2.log(40000, frame, "-sF and -tF command line arguments must be used together.");
						frame.profile.releaseLock();
					} else {
						
						// Continue backup
						try {
	
							// The lock is released after the run even when runBackup throws.
							backupRunner.runBackup(frame.profile, 
									sourceFile,			// null if no file specified
									targetFile, 		// null if no file specified
									true);
						} catch (Throwable thr) {
						
							Logger2.log(40000, frame, thr.getMessage(), thr);
						}
						
						if (!frame.profile.releaseLock()) {
							
							Logger2.log(40000, frame, "Unable to release profile lock for: " + frame.profile.getProfileName());
						}
					} // End backup
				} else {
					// The profile could not be locked, so the backup is not run.

					Logger2.log(40000, frame, "Unable to lock profile " + frame.profile.getProfileName());
			
					frame.backupCompleted(FAILURE_COUNT, SEVERAL_MINUTES, -1, frame.profile.getEmailFlag(), "");
				}
			}
		} catch (Throwable thr) {
			System.err.println(thr.getMessage());
		}
		
		// The JVM always exits with status 0 here, even after errors.
		System.exit(0);		
	}	
}
