package com.velronia.syncrify.core;

import com.velronia.syncrify.cache.NotificationState;

/**
 * Holds the mode the server runs in: 0 before it has started, 1 once Ignition has run; transfers
 * name their threads in detail from mode 2 up. The mode is NotificationState's state, which the
 * protocol messages read: Ignition calls setMode(1), so that an active file is found by the
 * client's key, not by the name of the server thread that happens to serve a request.
 */
public final class ServerState {

	private static final ServerState instance = new ServerState();

	private ServerState() {
	}

	public static ServerState getInstance() {
		return instance;
	}

	public int getMode() {
		return NotificationState.getInstance().getState();
	}

	public void setMode(int mode) {
		NotificationState.getInstance().markDismissed(mode);
	}
}
