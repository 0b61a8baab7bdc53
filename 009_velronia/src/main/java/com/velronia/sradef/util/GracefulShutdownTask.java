package com.velronia.sradef.util;

import com.velronia.sradef.BootLoader;

/**
 * This is a runnable class that stops the web server and then exits the JVM
 */
final class GracefulShutdownTask implements Runnable{
	
	GracefulShutdownTask(ShutdownManager owner){
		 
	}

	/**
	 * Waits 0.5 s, stops the web server, waits 5 s more, then exits with status 0. An interrupt
	 * only shortens a wait.
	 */
	public final void run(){

		// 1. Short pause before stopping
        try {Thread.sleep(500);}
        catch (InterruptedException e1) {}

        // 2. Shutdown the web server
        System.out.println("Stopping web server...");
        BootLoader.getInstance().stopWebServer();
		
		// 3. Wait for 5 seconds, then exit
        try {Thread.sleep(5000);}
        catch (InterruptedException e1) {}
		System.exit(0);
    }
}
