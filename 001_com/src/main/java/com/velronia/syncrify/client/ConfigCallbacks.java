package com.velronia.syncrify.client;

/**
 * Whether the client answers monitoring callbacks; turned on at start-up when monitoring is
 * allowed, before the status server is started.
 */
final class ConfigCallbacks {

	private static final ConfigCallbacks instance = new ConfigCallbacks();

	private volatile boolean enabled;

	private ConfigCallbacks() {
	}

	static ConfigCallbacks getInstance() {
		return instance;
	}

	final void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
}
