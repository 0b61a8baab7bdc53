/*
 * Lazily created singleton that records when it was first requested. restart and shutdown each
 * hand their work to a new thread, so the caller returns at once.
 */
package com.velronia.sradef.util;

import com.velronia.sradef.config.AppConfig;

/**
 * This class is responsible for some server level operations such as
 * shutting down or restarting.
 * 
 */
public final class ServerController {

	private static ServerController instance = 	null;
	private long startTime;

	// Singleton 
	public static ServerController getInstance(){
		if (instance == null)
			instance = new ServerController();
		return instance;
	}

	private ServerController(){
		// Start time is the moment of the first getInstance call, not when the JVM started.
		startTime = System.currentTimeMillis();
	}

	public final long getStartTime() {
		return startTime;
	}


	public final void restart(String reason){
		// A missing SleepTimeBetweenRestarts setting gives 0, which means no extra wait before
		// exit.
		int startDelay = AppConfig.getInstance().getIntValue("SleepTimeBetweenRestarts", 0);
		Runnable runnable = new RestartTask(this, startDelay);
		// The flag is set before the thread starts, so it is already visible by the time the
		// server begins stopping.
		AntBuildListener.restarting = true;
		new Thread(runnable).start();
	}

	public final void shutdown(String reason) {
		Runnable runnable = new ShutdownTask(this);
		new Thread(runnable).start();
	}

}
