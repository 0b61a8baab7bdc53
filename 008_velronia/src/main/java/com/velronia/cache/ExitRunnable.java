package com.velronia.cache;

/**
 * Exit thread
 */
final class  ExitRunnable implements Runnable {
	
	ExitRunnable(ApplicationExiter caller) {
	}

	/**
	 * Exit thread body
	 */
	public final void run() {
		// Always ends the process with status 0, whatever caused the exit.
		System.exit(0); 
	}
	
}
