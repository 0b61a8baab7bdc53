package com.velronia.syncrify.core;

/**
 * Holds the mode the server runs in: 0 before it has started, 1 once Ignition has run; transfers
 * name their threads in detail from mode 2 up.
 */
public final class ServerState {

	private static final ServerState instance = new ServerState();

	private volatile int mode;

	private ServerState() {
	}

	public static ServerState getInstance() {
		return instance;
	}

	public int getMode() {
		return mode;
	}

	public void setMode(int mode) {
		this.mode = mode;
	}
}
