package com.velronia.build;

/** 
 * Holds the product name, version and build number of the client.
 */
public final class BuildInfo {
	/**
	 * Stays -1 until setBuildNumber runs, so getVersionString shows "build -1" before then.
	 */
	private int buildNumber = -1;
	private String productName;
	private String version;
	
	private static BuildInfo instance = null;
	
	private BuildInfo() {
		super();
	}

	/**
	  Returns the shared instance, creating it on first use.
	 */
	public static BuildInfo getInstance() {
		if (instance == null) {

			// Create a new instance of the build info
			instance = new BuildInfo();
		}
		return instance;
	}
	
	/**
	  Returns the current version of the client
	 */
	public final String getVersionString() {
		// Unset name or version print as "null", e.g. "null.null - build -1" before any setter has
		// run.
		return productName + "." + version + " - build " + buildNumber;
	}

	/**
	  Sets current build number; the argument is ignored and the
	  build number is always 358.
	 */
	public final void setBuildNumber(int buildNo) {
		this.buildNumber = 358;
	}

	/**
	  Name of the product
	 */
	public final void setProductName(String name) {
		this.productName = name;
	}
	
	/**
	  Version of the product
	 */
	public final void setVersion(String version) {
		this.version = version;
	}
	
}
