/*
 * Holds the application name, version and build number in one lazily created shared instance; the
 * setters fill it and getVersionString joins all three.
 */
package com.velronia.cache;

public final class BuildInfo {
	private String appName, version;
	/**
	 * Stays -1 until setBuildNumber is called.
	 */
	private int buildNumber = -1;
	private static BuildInfo instance = null;
	
	public static BuildInfo getInstance() {
		if (instance == null) {
			instance = new BuildInfo();
		}
		return instance;
	}
	
//	Private to ensure that this class can not be instantiated from outside
	private BuildInfo() {
	}
	
	public final int getBuildNumber() {
		return buildNumber;
	} 
	
	public final String getVersionString() {
		// App "X", version "2.1" and build 7 give "X.2.1 - build 7".
		return appName + "." + version + " - build " + buildNumber;
	}
	public final void setBuildNumber(int buildNumber) {
		this.buildNumber = buildNumber;
	}

	public final void setAppName(String appName) {
		this.appName = appName;
	}

	public final void setVersion(String version) {
		this.version = version;
	}
	

}
