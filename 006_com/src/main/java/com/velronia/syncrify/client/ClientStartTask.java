package com.velronia.syncrify.client;

/**
 * A task to start the client in a thread
 */
final class ClientStartTask implements Runnable {
	/**
	 * Reference to the client that needs to be started
	 */
	private SyncrifyClient parent;
	private final boolean initialLaunch;
	private final long endTime;
	private final int numberOfRuns;

	/**
	 * @param parent
	 * @param initialLaunch
	 * @param endTime 
	 * @param numberOfRuns 
	 */
	ClientStartTask(SyncrifyClient parent, boolean initialLaunch, long endTime, int numberOfRuns) {
		this.parent = parent;
		this.initialLaunch = initialLaunch;
		this.endTime = endTime;
		this.numberOfRuns = numberOfRuns;
	}

	/**
	 * Starts the client and then calls turnOffClockTimer(false).
	 */
	public final void run() {
		// Runs on its own thread; the clock timer is turned off only after startClient2 returns.
		parent.startClient2(initialLaunch, endTime, numberOfRuns);
		parent.turnOffClockTimer(false);
	}

}
