/*
 * Finds the stored versions of a file. It escapes regex metacharacters in the file's name and
 * appends the version suffix pattern to build a filename filter. It lists the matching siblings,
 * parses each into a VersionFile stamped with its modification time, and returns them with the
 * highest version first.
 */
package com.velronia.syncrify.support2;

import com.velronia.a.error.ConfigException;
import com.velronia.commons.util.FileNameFilter;
import com.velronia.logging.ActivityLog;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class VersionFileLister {

	public static FilenameFilter buildVersionFilter(String prefix) {
		// Escape the regex special characters found in the prefix
		String escapedPrefix;
		if (prefix == null) {
			escapedPrefix = null;
		} else if (prefix.length() != 0) {
			StringBuffer sb = new StringBuffer(prefix.length() + 20);
			char[] chars = prefix.toCharArray();
			for (int i = 0; i < chars.length; i++) {
				switch (chars[i]) {
					case '$':
					case '(':
					case ')':
					case '+':
					case '.':
					case '?':
					case '[':
					case ']':
					case '{':
					case '|':
					case '}':
						// For example, "a+b.txt" becomes "a\+b\.txt", so the name matches
						// literally.
						sb.append('\\').append(chars[i]);
						break;
					default:
						sb.append(chars[i]);
						break;
				}
			}
			escapedPrefix = sb.toString();
		} else {
			escapedPrefix = "";
		}
		FileNameFilter filter = new FileNameFilter();
		filter.setRegex(true);
		filter.setFileType(3);
		filter.addInclude(escapedPrefix + VersionFile.getVersionFileRegex());
		return filter;
	}

	public final List listVersionFiles(File backedFile) {
		if (!backedFile.exists()) {
			// Returns null, not an empty list, when the file is missing or its directory cannot be
			// listed.
			return null;
		}
		final List versionFiles = new ArrayList(); // List of VersionFile objects

		File dummyFiles[] = backedFile.getParentFile().listFiles(buildVersionFilter(backedFile.getName()));
		if (dummyFiles == null) {
			return null;
		}

		for (int i = 0; i < dummyFiles.length; i++) {
			try {
				VersionFile vf = new VersionFile(dummyFiles[i].getName());
				vf.setTimestamp(dummyFiles[i].lastModified());
				versionFiles.add(vf);
			} catch (ConfigException e) {
				// A name that passes the filter but fails parsing is logged and skipped.
				ActivityLog.log(ActivityLog.ERROR, this, e.getMessage());
			}
		}

		Collections.sort(versionFiles);
		return versionFiles;
	}
}
