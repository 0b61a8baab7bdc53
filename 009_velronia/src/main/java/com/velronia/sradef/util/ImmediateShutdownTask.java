package com.velronia.sradef.util;

/**
 * This is a runnable class that exits the JVM immediately
 */
final class ImmediateShutdownTask implements Runnable{

	ImmediateShutdownTask(ShutdownManager owner){
		
	}
	
	/**
	 * Exits with status 0 without stopping the web server first.
	 */
	public final void run(){
		// 1. Shut down the system immediately
		System.exit(0);
    }
}
