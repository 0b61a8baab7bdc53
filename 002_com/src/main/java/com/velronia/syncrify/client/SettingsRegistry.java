/*
 * Holds one process-wide table of string settings, created lazily by the first getInstance call.
 * getSettings hands out that live table, so every caller shares its changes.
 */
package com.velronia.syncrify.client;

import java.util.Hashtable;

public final class SettingsRegistry {
	private static SettingsRegistry instance = null;
	private Hashtable<String, String> settings;
	
	private SettingsRegistry () {
		settings = new Hashtable<String, String> ();
	}
	
	public static SettingsRegistry getInstance () {
		if (instance == null)
			instance = new SettingsRegistry ();
		return instance;
	}
	
	public final Hashtable<String,String> getSettings () {
		return settings;
	}
}
