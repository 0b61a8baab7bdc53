package com.velronia.syncrify.cache;

import com.velronia.commons.util.GenericUtils;

public final class VersionNames extends VersionFile {

	/**
	 * Given a version number, this method will return the file suffix without a DOT at the beginning
	 * If versionNumber = 12, this will return ver12_
	 * 
	 * @param versionNumber
	 * @return
	 */
	public static String versionNameFor(int versionNumber) {
		// For 12 this yields "ver12_".
		return GenericUtils.replaceAll2("ver###_", "###", versionNumber + "");
	}

}
