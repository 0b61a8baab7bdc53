/*
 * Singleton that records its creation time and starts shutdown work on a new thread so the caller
 * returns at once. The graceful path sets AppLauncher.shuttingDown and runs GracefulShutdownTask;
 * the immediate path runs ImmediateShutdownTask.
 */
package com.velronia.sradef.util;

public final class ShutdownManager {

    private static ShutdownManager instance = null;
    
    private long startTime;

    private ShutdownManager(){
    	// Taken when getInstance first creates the instance, not when the JVM starts.
    	this.startTime = System.currentTimeMillis();
    }

	public static ShutdownManager getInstance() {
		if ( instance == null ) instance = new ShutdownManager();
		return instance;
	}
	
	/**
	 * @return the startTime
	 */
	public final long getStartTime() {
		return startTime;
	}
	
	public final void scheduleGracefulShutdown(String message ){
		final GracefulShutdownTask ostask = new GracefulShutdownTask(this);
		AppLauncher.shuttingDown = true;
		new Thread(ostask).start();
    }
    
    public final void scheduleImmediateShutdown(String message ){
		final ImmediateShutdownTask ostask = new ImmediateShutdownTask(this);
		new Thread(ostask).start();
    }
}
