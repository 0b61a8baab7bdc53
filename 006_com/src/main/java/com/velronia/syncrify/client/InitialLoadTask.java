package com.velronia.syncrify.client;

final class InitialLoadTask implements Runnable {
	private RestoreDialog parent;

	/**
	 * @param parent
	 */
	InitialLoadTask(RestoreDialog parent) {
		this.parent = parent;
	}

	/**
	 * Executes the initial load of the file listings.
	 */
	public final void run() {
		// Runs the load on the thread that executes this task.
		parent.loadFileListings();
	}
}
