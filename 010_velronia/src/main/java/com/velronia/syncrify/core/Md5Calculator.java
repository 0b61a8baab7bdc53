package com.velronia.syncrify.core;

import com.velronia.commons.util.Md5Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * Works out the MD5 checksum of a file on the server. When the signature cache is on, the
 * checksum is kept beside the file, in the cache folder, with the file's size and date, and read
 * from there again while the file is unchanged.
 */
public final class Md5Calculator {

	/** Set at start: keep the checksums in the signature cache. */
	public static boolean useSignatureCache = false;

	/** Name of the cache folder made in each folder that holds files. */
	public static String signatureCacheFolder = "sigCache";

	/**
	 * @return	The checksum, or null when the file cannot be read
	 */
	public final String calculate(File file) {
		if (useSignatureCache) {
			Properties p = readCache(file);
			if (p != null && String.valueOf(file.length()).equals(p.getProperty("size"))
					&& String.valueOf(file.lastModified()).equals(p.getProperty("modified"))) {
				String md5 = p.getProperty("md5");
				if (md5 != null)
					return md5;
			}
		}
		String md5 = Md5Util.computeMd5(file);
		if (md5 != null)
			storeMd5(file, md5);
		return md5;
	}

	/**
	 * Puts the checksum of the file, as it is now, in the signature cache. Does nothing when the
	 * cache is off.
	 */
	public final void storeMd5(File file, String md5) {
		if (!useSignatureCache || md5 == null)
			return;
		File cache = cacheFile(file);
		cache.getParentFile().mkdirs();
		Properties p = new Properties();
		p.setProperty("md5", md5);
		p.setProperty("size", String.valueOf(file.length()));
		p.setProperty("modified", String.valueOf(file.lastModified()));
		try (OutputStream out = new FileOutputStream(cache)) {
			p.store(out, null);
		} catch (IOException e) {
			cache.delete();
		}
	}

	private static Properties readCache(File file) {
		File cache = cacheFile(file);
		if (!cache.isFile())
			return null;
		Properties p = new Properties();
		try (InputStream in = new FileInputStream(cache)) {
			p.load(in);
			return p;
		} catch (IOException e) {
			return null;
		}
	}

	private static File cacheFile(File file) {
		return new File(new File(file.getAbsoluteFile().getParentFile(), signatureCacheFolder), file.getName() + ".md5");
	}
}
