package com.velronia.syncrify.client.service;

import com.velronia.syncrify.common.ClientProfile;
import com.velronia.logging.ActivityLog;
import com.velronia.syncrify.client.ClientHome;
import com.velronia.syncrify.client.SyncrifyClient;

import java.io.File;

/**
 * Every minute, checks the patches folder for a new client jar and restarts the service if one is found.
 * Otherwise it runs pending profiles, checks the server for a client update and pings the server.
 *
 */
final class PatchRestarter implements Runnable {
	
	/** The service helper */ 
	private ServiceHelper helper;
	
	/**
	 * @param helper 
	 */
	PatchRestarter(ServiceHelper helper) {
		this.helper = helper; 
	}
	
	/** Runs the one minute cycle until asked to stop */
	@Override
	public final void run() {

		// The sleep comes first, so the first cycle runs one minute after the thread starts.
		do { 
			// Sleep for one minute
			try { Thread.sleep(60000); } catch (InterruptedException ie) {}
			
			// We are asked to stop
			if (this.helper.stopRequested) return;
			// An interrupt only cuts one sleep short; the stop flag is the only way out of the
			// loop.
			ActivityLog.log(ActivityLog.DEBUG, ServiceHelper.logTag, "One minute sleeper woke up");
			
			// Catching Throwable below keeps one failed cycle from ending the loop.
			try {

				// Resets the Singleton
				ClientProfile.getInstance().reset();
				
				// Check and handle patches
				String homeDir = ClientHome.getInstance().getHomeDir();		
				boolean restartedFromPatches = false;			
				File patches = new File (homeDir, "patches");
				File patchedJar = new File (patches, ServiceLauncherImpl.CLIENT_JAR_NAME);
				if (patchedJar.exists()) {
					ActivityLog.log(ActivityLog.DEBUG, helper, "New " + patchedJar.getName() + " found in patches folder.");					
					// The restart happens only when isFileStale reports true for the client jar.
					// Otherwise the jar stays in patches and is checked again next minute.
					boolean canRestart = ClientHome.getInstance().isFileStale(ServiceLauncher.CLIENT_JAR_NAME);
					if (canRestart) {
						helper.restartBackupService();
						restartedFromPatches = true;
					} else {
						ActivityLog.log(ActivityLog.INFO, helper, "Waiting for client to exit before service restarts");
					}
				} else {
					ActivityLog.log(ActivityLog.DEBUG, ServiceHelper.logTag, patchedJar.getAbsolutePath() + " does not exist.");										
				}
				
				// In a cycle that restarts the service, profiles, the update check and the ping
				// are all skipped.
				if (!restartedFromPatches) {
					// Run all pending profiles first
					helper.runPendingProfiles();
					
					// Check if the client is out of date at most once every 10 minutes.
					// If so, then download the updated client binary.
					String clientBinary = ServiceLauncher.CLIENT_JAR_NAME;
					// lastUpdateCheck starts at 0, so the first cycle always checks. After that a
					// check starts once 600000 ms, ten minutes, have passed.
					if ((System.currentTimeMillis() - helper.lastUpdateCheck) >= 600000L) {
						ClientUpdater updater = new ClientUpdater (helper, clientBinary);
						Thread t = new Thread (updater);
						t.start();
					}


					// Server pinging
					if (ClientProfile.getInstance().getRemoteControlEnabled() != ClientProfile.REMOTE_CONTROL_OFF) {
						// Skip if a ping is already in progress
						if (helper.pinging) {
							// Only one ping runs at a time; the pinger clears the flag when it
							// finishes.
							ActivityLog.log(ActivityLog.DEBUG, ServiceHelper.logTag, "A ping is progress. Skipping a one.");
						} else {
							ServerPinger pinger = new ServerPinger(helper);
							Thread t = new Thread (pinger);
							t.start();
						}
					}
				}
				// Counts only cycles that did not throw.
				helper.updateCount ++;
			} catch (Throwable t) {
				ActivityLog.log(ActivityLog.ERROR, this, t.getMessage());
			}
		
		// We don't exit until asked to stop
		} while (true);
	}
}
