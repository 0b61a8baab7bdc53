package com.velronia.commons.util;

import com.velronia.commons.exception.VelroniaException;

import java.io.File;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;

import sysutil.HashUtils;

/**
 * The MD5 signature of a file, as 32 lower-case hex digits ({@link HashUtils}).
 */
public final class FileDigest {

	private FileDigest() {
	}

	public static String computeMd5(File f) throws VelroniaException {
		try {
			return HashUtils.md5(f, Long.MAX_VALUE);
		} catch (IOException | NoSuchAlgorithmException e) {
			throw new VelroniaException("Unable to compute the MD5 signature of " + f.getAbsolutePath() + ": " + e.getMessage(), e);
		}
	}

	public static String digest(File f) throws VelroniaException {
		return computeMd5(f);
	}
}
