package com.velronia.syncrify.client;

public interface ConfigStore {

	boolean hasProperty(String pString);

	void write(String pString);

	String readValue(String pString);

	boolean isConnected();

	void remove(String pString);

	boolean isValidProfile(String pString);
}
