package com.velronia.commons.util;

import java.io.File;

import sysutil.HashUtils;

/**
 * MD5 checksum of a file, as 32 lower case hex digits: {@link HashUtils#computeMd5(File)}.
 */
public final class Md5Util {

	private Md5Util() {
	}

	/**
	 * @return	The checksum, or null when the file cannot be read
	 */
	public static String computeMd5(File file) {
		return HashUtils.computeMd5(file);
	}

	/** Same as {@link #computeMd5(File)}. */
	public static String getChecksum(File file) {
		return computeMd5(file);
	}

	/** Same as {@link #computeMd5(File)}. */
	public static String md5(File file) {
		return computeMd5(file);
	}
}
