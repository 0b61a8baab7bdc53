/*
 * Contract for a named-entry store: test, write, read and remove entries, report connection state,
 * validate profile names.
 */
package com.velronia.syncrify.client;

public interface ConfigStore {

	boolean hasProperty(String name);

	void write(String name);

	String readValue(String name);

	boolean isConnected();

	void remove(String name);

	boolean isValidProfile(String name);
}
