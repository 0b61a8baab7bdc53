package sysutil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 checksums of files, as 32 lower case hex digits.
 */
public final class HashUtils {

	private HashUtils() {
	}

	/**
	 * @return	The checksum of the whole file, or null when it cannot be read
	 */
	public static String computeMd5(File file) {
		return hashFilePrefix(file, Long.MAX_VALUE);
	}

	/** Same as {@link #computeMd5(File)}. */
	public static String hashFile(File file) {
		return computeMd5(file);
	}

	/**
	 * @param length	How many bytes from the start of the file to take
	 * @return			The checksum of the first <code>length</code> bytes, or null when the
	 * 					file cannot be read
	 */
	public static String hashFilePrefix(File file, long length) {
		try {
			return md5(file, length);
		} catch (IOException | NoSuchAlgorithmException e) {
			return null;
		}
	}

	/**
	 * As {@link #hashFilePrefix(File, long)}, throwing what reading the file throws.
	 */
	public static String md5(File file, long length) throws IOException, NoSuchAlgorithmException {
		try (InputStream in = new BufferedInputStream(new FileInputStream(file))) {
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] buf = new byte[65536];
			long left = length;
			int n;
			while (left > 0 && (n = in.read(buf, 0, (int) Math.min(buf.length, left))) > 0) {
				md.update(buf, 0, n);
				left -= n;
			}
			StringBuilder sb = new StringBuilder(32);
			for (byte b : md.digest()) {
				sb.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
			}
			return sb.toString();
		}
	}
}
