/*
 * Another inert ConfigStore. Each query answers false or null, and write and remove do nothing,
 * matching NoOpTaskScheduler member for member.
 */
package com.velronia.syncrify.client;

public final class NullTaskScheduler implements ConfigStore {


	@Override
	public boolean isValidProfile(String name) {
		return(false);
	}

	@Override
	public boolean isConnected() {
		return(false);
	}

	@Override
	public String readValue(String name) {
		return(null);
	}

	@Override
	public void write(String name) {
	}

	@Override
	public boolean hasProperty(String name) {
		return(false);
	}

	@Override
	public void remove(String name) {
		
	}


}
