/*
 * Finds the saved copies of a client log by turning its file name into a regex filter with a
 * version suffix. It then parses each match into a VersionFile and returns them sorted.
 */
package com.velronia.syncrify.backupsupport;

import com.velronia.a.error.ConfigException;
import com.velronia.archive.PatternFilenameFilter;
import com.velronia.logging.Logger2;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class ClientLogFiles {
	public static FilenameFilter buildPattern(String savedClientLog) {
		String savedClientLog2 = null;

		if (savedClientLog == null) {
			savedClientLog2 = null;
		} else if (savedClientLog.length() == 0) {
			// An empty name stays empty, so the filter includes only the version pattern.
			savedClientLog2 = "";
		} else {
			// Escapes regex metacharacters one by one, so "backup.log" becomes "backup\.log"
			// before VersionFile's version pattern is appended to it.
			StringBuffer escaped = new StringBuffer(savedClientLog.length() + 20);
			char[] chars = savedClientLog.toCharArray();

			// Now examine each individual character to add escape character where needed
			for (int i = 0; i < chars.length; i++) {
				switch (chars[i]) {
				case '$':
				case '.':
				case '[':
				case ']':
				case '|':
				case '(':
				case ')':
				case '?':
				case '+':
				case '{':
				case '}':
					// Add escape
					escaped.append('\\').append(chars[i]);
					break;

				default:
					escaped.append(chars[i]);
				}
			}
			savedClientLog2 = escaped.toString();
		}

		PatternFilenameFilter filter = new PatternFilenameFilter();
		filter.setUseRegex(true);
		filter.setMode(3);
		filter.addInclude(savedClientLog2 + VersionFile.getVersionPattern());
		return filter;
	}

	/**
	 * Returns a list of available client logs
	 * @param savedClientLog - the saved log
	 * @return List instance or null if nothing is found
	 */
	@SuppressWarnings("unchecked")
	public final List listClientLogs(File savedClientLog) {
		// A missing log, or a parent listing that fails and yields null, gives null rather than an
		// empty list.
		if (!savedClientLog.exists()) {
			return null;
		}

		List logs = new ArrayList();

		File[] files = savedClientLog.getParentFile().listFiles(buildPattern(savedClientLog.getName()));
		if (files == null) {
			return null;
		}
		for (int i = 0; i < files.length; i++) {
			try {
				VersionFile versionFile = new VersionFile(files[i].getName());
				versionFile.setBase(files[i].lastModified());
				logs.add(versionFile);
			} catch (ConfigException e) {
				Logger2.log(Logger2.ERROR, this, e.getMessage());
			}
		}

		// Uses VersionFile's natural ordering.
		Collections.sort(logs);

		return logs;
	}
}
