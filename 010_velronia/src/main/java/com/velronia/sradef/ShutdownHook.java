package com.velronia.sradef;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.sradef.util.AntBuildListener;

import java.util.List;

/**
 * Implements the Runnable interface. This is used when the application has to be
 * shutdown or restarted. If any code needs to be executed at restart or shutdown,
 * they can be added in a separate Runnable object to this collection.
 */ 
final class ShutdownHook implements Runnable {
		
	
	/**
	 * Constructor
	 */
	ShutdownHook(BootLoader parent) {
			
	}
	
	/**
	 * Cleanup objects run in config order before logging is terminated, so they can still log. An
	 * exception in one stops the rest. A restart is launched only after logging stops.
	 */
	public final void run() {
		
		
		List cleanupItems = StaticConfig.getInstance().getAllCleanupObjects();
		for (int i=0; i<cleanupItems.size(); i++ ) {
			Runnable trb = (Runnable) cleanupItems.get(i);
			trb.run();
		}
		
		LoggingFW.terminate();
		
		// Launch the application again if a restart was requested
		if (AntBuildListener.restarting) {
			AntBuildListener.launchApplication();
		}
	}
}
