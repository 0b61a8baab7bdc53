package com.velronia.commons.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.LinkedList;
import java.util.List;

/**
 * Reads the lines of a log file, such as a user's access.log, in the order they were written.
 */
public final class AccessLogReader {

	private final File file;

	public AccessLogReader(String fileName) {
		file = new File(fileName);
	}

	/**
	 * Adds at most max lines that contain filter ("" for all) to lines: the last ones of the file
	 * when fromEnd is true, else the first ones. A missing or unreadable file adds none.
	 */
	public void readLines(long max, String filter, boolean fromEnd, List lines) {
		if (!file.exists()) {
			return;
		}
		LinkedList<String> found = new LinkedList<String>();
		try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
			String line;
			while ((line = in.readLine()) != null) {
				if (line.length() == 0 || (filter != null && filter.length() > 0 && line.indexOf(filter) < 0)) {
					continue;
				}
				found.add(line);
				if (found.size() > max) {
					if (!fromEnd) {
						found.removeLast();
						break;
					}
					found.removeFirst();
				}
			}
		} catch (IOException e) {
			return;
		}
		lines.addAll(found);
	}
}
