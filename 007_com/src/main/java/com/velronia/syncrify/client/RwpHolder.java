package com.velronia.syncrify.client;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Ransomware protection (RWP) data of a profile: the bait file the server hands out (name, size,
 * time and md5) and the state of the protection. A profile keeps the file data as one line,
 * "name|size|lastModified|md5". During a backup run it also counts the top-level folders that
 * were checked for the bait file and those it was placed in.
 */
public final class RwpHolder {

	/**
	 * ACTIVE: the bait file is in every top-level folder; REMOVED: the server no longer has the
	 * bait file that was placed; COMPROMISED: a placed bait file is missing.
	 */
	public enum RwpState { INACTIVE, ACTIVE, REMOVED, COMPROMISED }

	public RwpState state = RwpState.INACTIVE;
	public String name = "";
	public long size = -3;
	public long lastModified = -3;
	public String md5 = "";
	public int checkCount;
	public int placedCount;

	public RwpHolder() {
	}

	/** Reads the file data stored in a profile; a blank or short value leaves the defaults. */
	public RwpHolder(String meta) {
		if (meta == null) {
			return;
		}
		String[] parts = meta.split("\\|", -1);
		if (parts.length < 4) {
			return;
		}
		name = parts[0];
		try {
			size = Long.parseLong(parts[1]);
			lastModified = Long.parseLong(parts[2]);
		} catch (NumberFormatException e) {
			size = -3;
			lastModified = -3;
		}
		md5 = parts[3];
	}

	/** The file data as a profile keeps it, the form the constructor reads. */
	public String serialize() {
		return name + "|" + size + "|" + lastModified + "|" + md5;
	}

	/** State as stored in a profile: 1 is active, anything else inactive. */
	public void setState(int stateCode) {
		state = stateCode == 1 ? RwpState.ACTIVE : RwpState.INACTIVE;
	}

	/** Name of the bait file placed in each top-level folder. */
	public String getFolderName() {
		return name;
	}

	/**
	 * Downloads the bait file from the given server into a temporary file.
	 * @return the file, or null when the server has none or can't be reached
	 */
	public File getBaitFile(String serverUrl) {
		Map<String, String> args = new HashMap<String, String>();
		args.put("operation", "rw");
		try {
			byte[] data = new HttpProbe().postForBytes(FileListFetcher.toAppUrl(serverUrl), args, 60000);
			if (data == null || data.length == 0) {
				return null;
			}
			File f = File.createTempFile("rwp", ".tmp");
			f.deleteOnExit();
			OutputStream out = new FileOutputStream(f);
			try {
				out.write(data);
			} finally {
				out.close();
			}
			return f;
		} catch (IOException e) {
			return null;
		}
	}
}
