package com.velronia.syncrify.client;

/**
 * ConfigStore implementation that does nothing. Every check returns false, readValue returns null,
 * and write and remove have no effect.
 */
public final class NoOpTaskScheduler implements com.velronia.syncrify.client.ConfigStore {
	
	/**
	 * @param name Name of the profile
	 */
	@Override
	public boolean isValidProfile(String name) {
		return false;
	}

	@Override
	public boolean isConnected() {
		return false;
	}

	@Override
	public String readValue(String name) {
		return null;
	}

	@Override
	public void write(String name) {
	}

	@Override
	public void remove(String name) {
		
	}

	@Override
	public boolean hasProperty(String name) {
		return false;
	}
}
