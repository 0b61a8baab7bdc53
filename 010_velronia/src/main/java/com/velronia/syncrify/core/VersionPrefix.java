package com.velronia.syncrify.core;

import com.velronia.commons.util.GenericUtils;

/**
 * Formats the version tags used in file names.
 */
public final class VersionPrefix extends VersionFile {

	/**
	 * Replaces "###" in "ver###_", so version 7 gives "ver7_".
	 */
	public static String formatVersionTag(int version) { 
		
		return GenericUtils.replace("ver###_", "###", String.valueOf(version));
	}
}
