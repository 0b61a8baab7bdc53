/*
 * Process-wide holder for a product name, version name and build number that getDescription joins.
 * For example, product Sync, version 2.1 and build 57 give "Sync.2.1 - build 57".
 */
package com.velronia.syncrify.version;

public final class ProductVersion {
	private String versionName;
	private String productName;
	/**
	 * Stays -1 until setBuildNumber is called; names not yet set print as "null" in
	 * getDescription.
	 */
	private int buildNumber = -1;
	private static ProductVersion instance = null;

	private ProductVersion() {
	}

	public static ProductVersion getInstance() {
		if (instance == null) {
			instance = new ProductVersion();
		}
		return instance;
	}

	public final void setBuildNumber(int buildNumber) {
		this.buildNumber = buildNumber;
	}

	public final void setProductName(String productName) {
		this.productName = productName;
	}

	public final void setVersionName(String versionName) {
		this.versionName = versionName;
	}

	public final String getDescription() {
		return this.productName + "." + this.versionName + " - build "
				+ this.buildNumber;
	}
}
