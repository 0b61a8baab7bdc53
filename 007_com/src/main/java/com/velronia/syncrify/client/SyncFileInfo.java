package com.velronia.syncrify.client;

import com.velronia.commons.exception.VelroniaException;

/**
 * One row of the server's file list asked for with its MD5 signature:
 * "md5|lastModified|size|path".
 */
public final class SyncFileInfo {

	private final String md5;
	private final long lastModified;
	private final long size;
	private final String path;

	public SyncFileInfo(String line) throws VelroniaException {
		String[] parts = line.split("\\|", 4);
		if (parts.length < 4) {
			throw new VelroniaException("Invalid file info: " + line);
		}
		try {
			md5 = parts[0];
			lastModified = Long.parseLong(parts[1].trim());
			size = Long.parseLong(parts[2].trim());
			path = parts[3];
		} catch (NumberFormatException e) {
			throw new VelroniaException("Invalid file info: " + line, e);
		}
	}

	public String getMd5() {
		return md5;
	}

	public long getLastModified() {
		return lastModified;
	}

	public long getSize() {
		return size;
	}

	public String getPath() {
		return path;
	}
}
