/*
 * Restart thread body: it waits half a second, stops the web server through BootLoader, waits five
 * seconds plus any configured delay in milliseconds, then ends the JVM with status 0.
 */
package com.velronia.sradef.util;

import com.velronia.sradef.BootLoader;

final class RestartTask implements Runnable{

	private final int restartDelay;
	
	RestartTask(ServerController controller, int restartDelay){
		this.restartDelay = restartDelay;
	}
	
	public final void run() {
		
		// Interrupts are swallowed, so a wait may end early but the steps still run in order.
		try { Thread.sleep(500); } catch (InterruptedException e) { }
		
		System.out.println("Stopping web server...");
	    BootLoader.getInstance().stopServer();

		try { Thread.sleep(5 * 1000); } catch (InterruptedException e) { } 
		
		// Optional extra delay before exiting
		if(restartDelay > 0)
			try { Thread.sleep(restartDelay); } catch (InterruptedException e) { } 
		
	    // Jump out now
	    System.exit(0);

	}

}
