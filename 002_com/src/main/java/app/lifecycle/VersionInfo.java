/*
 * Holds the build number and major and minor version strings in one lazily created instance that
 * callers fill through the setters.
 */
package app.lifecycle;

/**
 * Responsible for storing application version info
 *
 */
public final class VersionInfo {

	private int buildNumber=-1;
	private String majorVersion;
	private String minorVersion;
	
	private static VersionInfo instance=null;
	
	private VersionInfo() {		
	}

	public static VersionInfo getInstance() {
		if (instance == null) {
			instance = new VersionInfo();
		}
		return instance;
	}
	public final int getBuildNumber() {
		return buildNumber;
	}
	/**
	 * Before any setter is called this gives "null.null - build -1".
	 */
	public final String getVersionString() {
		return (majorVersion + "." + minorVersion + " - build " + buildNumber);
	}

	public final void setBuildNumber(int buildNumber) {
		this.buildNumber = buildNumber;
	}

	public final void setMajorVersion(String majorVersion) {
		this.majorVersion = majorVersion;
	}

	public final void setMinorVersion(String minorVersion) {
		this.minorVersion = minorVersion;
	}
		
}
