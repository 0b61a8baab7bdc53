package com.velronia.common.util;

import com.velronia.build.BuildInfo;
import com.velronia.common.exceptions.ProtocolException;
import com.velronia.crypto.HostInfo;

/**
 * Who this client is (host, default profile, version), and one file of a server's file list
 * ("lastModified|size|path", as the fetchfl operation answers).
 */
public final class ClientIdentity {

	private long lastModified;
	private String path;

	public ClientIdentity(String line) throws ProtocolException {
		int first = line.indexOf('|');
		int second = first < 0 ? -1 : line.indexOf('|', first + 1);
		if (second < 0) {
			throw new ProtocolException("Invalid file list entry: " + line);
		}
		try {
			this.lastModified = Long.parseLong(line.substring(0, first));
		} catch (NumberFormatException e) {
			throw new ProtocolException("Invalid file date in: " + line);
		}
		this.path = line.substring(second + 1);
	}

	public String getPath() {
		return path;
	}

	public long getLastModified() {
		return lastModified;
	}

	public static String getHostName() {
		return HostInfo.getLocalHostName();
	}

	/**
	 * The default profile of a machine is named after the host.
	 */
	public static String getDefaultProfile() {
		return getHostName();
	}

	public static String getVersion() {
		return BuildInfo.getInstance().getVersionString();
	}
}
