package com.velronia.commons.util;

import com.velronia.commons.exception.VelroniaException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The MD5 signature of a file, as 32 lower-case hex digits.
 */
public final class FileDigest {

	private FileDigest() {
	}

	public static String computeMd5(File f) throws VelroniaException {
		try (InputStream in = new FileInputStream(f)) {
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
			throw new VelroniaException("Unable to compute the MD5 signature of " + f.getAbsolutePath() + ": " + e.getMessage(), e);
		}
	}

	public static String digest(File f) throws VelroniaException {
		return computeMd5(f);
	}
}
