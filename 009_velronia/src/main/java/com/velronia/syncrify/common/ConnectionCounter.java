package com.velronia.syncrify.common;

/**
 * Counts the HTTP connections that VersionProbe has handed out since the process started.
 */
public final class ConnectionCounter {

	private static ConnectionCounter instance = null;

	private long count = 0;

	private ConnectionCounter() {
	}

	public static synchronized ConnectionCounter getInstance() {
		if (instance == null) {
			instance = new ConnectionCounter();
		}
		return instance;
	}

	public final synchronized void increment() {
		count++;
	}
}
