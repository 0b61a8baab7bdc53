package com.velronia.syncrify.core;

import java.io.File;

public final class DevMode {

	private DevMode() {
		// Only the existence of the file is tested, once when the singleton is created; its
		// contents are not read.
		File macFile = new File("devmac.txt");
    	this.devMode = macFile.exists();
	}
	
	
	public final static DevMode getInstance() {
		if (instance == null) {
			instance = new DevMode();
		}
		return instance;
	}
	
		
	/**
	 * @param feature
	 * @return whether the feature is enabled; currently always <code>false</code>
	 */
	public final boolean isFeatureEnabled(int feature) {
		
		// If we are not in "dev" mode, then the feature simply must return false
		if (devMode == false) {
			return false;
		} 
		
		// No feature is currently enabled, even in dev mode
		if (feature == 2) {
			return false;
		}
		if (feature == 1) {
			return false;
		}
		if (feature == 3) {
			return false;
		}
		if (feature == 4) {
			return false;
		}
		return false;
	}
	
	// ---------------------------
	// Instance Data Member(s)
	// ---------------------------
	private boolean devMode = false;
	private static DevMode instance = null;
}
