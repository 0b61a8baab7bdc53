/*
 * Version entry parsed from a server line of the form version_length_timestamp, the layout
 * VersionFile.toString produces. A null or blank line, or a non-numeric field, raises
 * ConfigException.
 */
package com.velronia.syncrify.support2;

import com.velronia.a.error.ConfigException;
import com.velronia.archive.CommonUtils;
import com.velronia.archive.TokenList;

public final class ServerVersionFile extends VersionFile {

	public static String buildVersionLabel(int version) {
		// For example, 7 gives "ver7_".
		return CommonUtils.replaceAll("ver###_", "###", String.valueOf(version));
	}
	public ServerVersionFile(String line) throws ConfigException {
		if (line == null || line.trim().length() == 0) {
			throw new ConfigException("Invalid line encountered.");
		}
		TokenList t = new TokenList(line, "_");
		try {
			// The build stays -1, as set by the implicit VersionFile constructor.
			version = Integer.parseInt(t.getValue(0));
			length = Long.parseLong(t.getValue(1));
			timestamp = Long.parseLong(t.getValue(2));
		} catch(Exception e) {
			throw new ConfigException("Server did not return data as expected.");
		}
	}
}
