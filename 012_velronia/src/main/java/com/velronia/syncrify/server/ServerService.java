/*
 * Starts the application through BootLoader, then keeps the calling thread alive by polling a stop
 * flag every 20 seconds. ServerServiceInstaller names this class as both start and stop class, so
 * start and stop are the entry points the installed service calls.
 */
package com.velronia.syncrify.server;

import com.velronia.commons.util.FormatUtil;
import com.velronia.sradef.BootLoader;

public class ServerService {
	
	private static boolean stopRequested = false;

	/***********************************************************************************
	 * Prevents programmatic creation of this class
	 ***********************************************************************************/
	private ServerService() {
	}

	public static void start(String[] args) {
		System.out.println("Starting service...");
		main(args);
	}

	public static void main(String[] args) {

		BootLoader.main(args);
		System.out.println("Current directory: " + System.getProperty("user.dir"));
		while (!stopRequested) {
			FormatUtil.sleep(20 * 1000);
			System.out.println("Slept");
		}
	}

	public static void stop(String[] args) {
		System.out.println("Stopping service...");
		stopRequested = true;
		// System.exit ends the JVM at once, so the main loop never reaches its next poll to see
		// the flag.
		System.exit(0);
	}
}
