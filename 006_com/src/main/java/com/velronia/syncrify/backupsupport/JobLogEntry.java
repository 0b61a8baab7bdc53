/*
 * Parses an underscore-separated line into the inherited number, length and base fields, so
 * "3_2048_5000" gives 3, 2048 and 5000.
 */
package com.velronia.syncrify.backupsupport;

import com.velronia.a.error.ConfigException;
import com.velronia.archive.DigestUtils;

public final class JobLogEntry extends VersionFile {

	public JobLogEntry(String line) throws ConfigException {
		super();

		if (line == null || line.trim().length() == 0) {
			throw new ConfigException("Invalid line encountered.");
		}

		DigestUtils tokens = new DigestUtils(line, "_");
		try {
			number = Integer.parseInt(tokens.getToken(0));
			length = Long.parseLong(tokens.getToken(1));
			base = Long.parseLong(tokens.getToken(2));

		} catch (Exception e) {
			// A missing token or a non-numeric value also ends here.
			throw new ConfigException("Server did not return data as expected.");
		}
	}
}
