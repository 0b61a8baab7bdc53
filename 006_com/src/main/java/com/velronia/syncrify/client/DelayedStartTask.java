package com.velronia.syncrify.client;

/**
 * A task to start the client in a thread
 */
final class DelayedStartTask implements Runnable {
	/**
	 * Reference to the client that needs a delayed start
	 */
	private SyncrifyClient parent;

	/**
	 * @param parent
	 */
	DelayedStartTask(SyncrifyClient parent) {
		this.parent = parent;
	}

	/**
	 * Start the client after pausing for 2 seconds
	 */
	public final void run() {
		try {
			// Waits 2000 ms before starting; an interrupt during the wait cancels the start
			// entirely.
			Thread.sleep(2000);
			parent.startClient();
		} catch (InterruptedException e) {
			// Ignore the exception
		}
	}

}
