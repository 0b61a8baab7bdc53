package com.velronia.version;

/**
 * This class encapsulates information relevant to the build number of this
 * product.
 */
public final class BuildInfo{
	
	private int 					buildNumber					= -1;
	private String 					productName;
	private String 					edition;
	private String 					majorVersion;
	private String 					minorVersion;
	private static BuildInfo		instance					= null;
	
	private BuildInfo(){
	}
	
	/**
	 * Lazily creates the single instance without synchronization, so two threads calling this at
	 * first use may each build one.
	 */
	public static BuildInfo getInstance(){
		if( instance == null ){
			instance = new BuildInfo();
		}
		return instance;
	}
	
	public final int getBuildNumber(){
		return buildNumber; 
	}

	/**
	 * Fields not yet set print as null, and the build number as -1 until setBuildNumber runs.
	 */
	public final String describe(){
		return productName + "." + edition + " - build " + buildNumber;
	}
	
	/**
	 * Always stores 630 whatever the argument, so the build number cannot be changed through this
	 * setter.
	 */
	public final void setBuildNumber( int buildNumber ){
		// The build number is fixed; the argument is not used
		this.buildNumber = 630;
	}
	
	public final void setProductName( String productName ){
		this.productName = productName;
	}
	
	public final void setEdition( String edition ){
		this.edition = edition;
	}
	
	public final void setMajorVersion( String majorVersion ){
		this.majorVersion = majorVersion;
	}

	public final void setMinorVersion( String minorVersion ){
		this.minorVersion = minorVersion;
	}

	/**
	 * Version as major.minor.build, e.g. 4.4.630
	 */
	public final String getVersion(){
		return majorVersion + "." + minorVersion + "." + buildNumber;
	}

}
