package com.velronia.syncrify.client;

import com.velronia.archive.CommonUtils;
import java.io.File;

final class PidMonitor implements Runnable {
	private ClientHome home;
	
	PidMonitor (ClientHome home) {
		this.home = home;
	}
	
	/**
     * Runs continuously and renews PID files every 30 seconds by updating their 
     * modified time.
     */
	@Override
	public final void run() {
		Thread.currentThread().setName ( "PID-Monitor");
	
		while (true) {
            // Half of the 60 second stale window in ClientHome.isStale, so a live file is
            // refreshed before it is seen as stale.
            CommonUtils.sleepQuietly(30*1000);
            
            // Refresh the modified time of every locked file
            for (int i=0; i<home.lockedFiles.size (); i++)
                ((File)home.lockedFiles.get (i)).setLastModified ( System.currentTimeMillis ());
		}
	}
}
