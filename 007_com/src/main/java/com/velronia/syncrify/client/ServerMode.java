package com.velronia.syncrify.client;

/**
 * Set when the client classes run inside the server rather than in a client program.
 */
public final class ServerMode {

	public static volatile boolean enabled = false;

	private ServerMode() {
	}
}
