package com.velronia.commons.util;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 checksum of a file, as 32 lower case hex digits.
 */
public final class Md5Util {

	private Md5Util() {
	}

	/**
	 * @return	The checksum, or null when the file cannot be read
	 */
	public static String computeMd5(File file) {
		try (InputStream in = new BufferedInputStream(new FileInputStream(file))) {
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] buf = new byte[65536];
			int n;
			while ((n = in.read(buf)) > 0) {
				md.update(buf, 0, n);
			}
			StringBuilder sb = new StringBuilder(32);
			for (byte b : md.digest()) {
				sb.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
			}
			return sb.toString();
		} catch (IOException | NoSuchAlgorithmException e) {
			return null;
		}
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
