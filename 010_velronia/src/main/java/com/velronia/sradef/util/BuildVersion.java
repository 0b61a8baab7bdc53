package com.velronia.sradef.util;

import com.velronia.commons.util.DelimitedString;

/**
 * Ordering uses only the build number, the third dot-separated part, so "7.2.9" and "8.0.9"
 * compare as equal.
 */
public final class BuildVersion implements Comparable {
	
	private long buildNumber;
	
	public BuildVersion() {}
	
	/**
	 * This constructor will parse the given string to form internal data
	 * structure. The input string may look like 7.2.9 or 7.2.09
	 */
	public BuildVersion( String buliderFromString) {
		// Build number will be the last part in the version. Major and minor version numbers will be first two parts
		DelimitedString verBreakUp = new DelimitedString( buliderFromString, ".");
		String version = verBreakUp.getToken(0) + "." + verBreakUp.getToken(1);
		verBreakUp = new DelimitedString( buliderFromString, ".");
		// A leading zero is lost in parsing, so "7.2.09" gives 9 and equals "7.2.9".
		buildNumber = new Long( verBreakUp.getToken(2)).longValue();
	}

	@Override
	public int compareTo(Object compareWith) {
		BuildVersion bv = (BuildVersion)compareWith;
		if ( this.buildNumber == bv.buildNumber) return 0;
		// A higher build number sorts first, so a sorted list runs from newest to oldest.
		if ( this.buildNumber > bv.buildNumber) return -1;
		return 1;
	}
}
