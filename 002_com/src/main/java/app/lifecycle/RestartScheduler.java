package app.lifecycle;

import com.velronia.sradef.config.AppConfig;

import com.velronia.sradef.BootLoader;

/**
 * Restarts the application from a background thread: it waits briefly, stops the
 * web server, waits again (plus the configured SleepTimeBetweenRestarts) and then
 * exits the JVM.
 *
 */
public final class RestartScheduler {

	private static RestartScheduler instance = null;
	
	/**
	 * Not synchronized; concurrent first calls could create separate instances.
	 */
	public static RestartScheduler getInstance() {
		if ( instance == null) {
			instance = new RestartScheduler();
		}
		return instance;
	}

	private RestartScheduler() {
		System.currentTimeMillis();
	}
	
	/**
	 * 
	 * @param requesterIP -- The IP from which the restart request was received
	 */
	public final void scheduleRestart(final String requesterIP) {
		final int sleepTime;
		
		// How much to wait before restarting
		sleepTime = AppConfig.getInstance().getIntValue("SleepTimeBetweenRestarts", 0);		
		
		new Thread( new Runnable() {
			@Override
			public final void run() {
				try {
					// Half a second lets the current request finish before the server stops.
					Thread.sleep(500);
				} catch (InterruptedException e) {
					// Not supposed to happen
				}	
				
				System.out.println("Stopping web server...");
				BootLoader.getInstance().stopWebServer();
				try {
					Thread.sleep(5000);
				} catch (InterruptedException e) {
					// Not supposed to happen
				}	
				
				// Optional extra delay before exiting
				if ( sleepTime > 0) {
					try {
						Thread.sleep(sleepTime);
					} catch (InterruptedException e) {
						// Not supposed to happen
					}
				}
				
				// Exits with status 0 even if a sleep was interrupted, since interruptions are
				// ignored.
				System.exit(0);
			}
			
		}).start();
		
	}
	

}
