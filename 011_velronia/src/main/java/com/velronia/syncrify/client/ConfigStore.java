package com.velronia.syncrify.client;

public interface ConfigStore {

	boolean hasProperty(String pString);

	void writeValue(String pString);

	String readValue(String pString);

	boolean isConnected();

	void deleteValue(String pString);

	boolean accepts(String pString);
}
