package com.velronia.commons.util;

import com.velronia.ajaxfe.netutil.RegexUtil;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;

/**
 * A class that can be used for filtering files based on their extension. It can
 * be repeatedly used with different lists each time
 */
public final class FileNameFilter implements FilenameFilter {
	private ArrayList includePatterns;
	private ArrayList excludePatterns;
	/** Specifies whether the include/exclude files are regular expressions or not. */
	private boolean regex = false;
	private static boolean caseInsensitive = OsDetector.isWindows() || OsDetector.isMacOs();

	/** Use 1 for files only and 2 for directories only */
	private int fileType;
	private long minModified;
	private boolean includeDirectories;
	private boolean acceptAll;
	public FileNameFilter() {
		this(false);
		this.regex = false;
	}

	/**
	 * Constructor that accepts regular expressions as include list and exclude list
	 * of this object. In the case of creating a includeList from string of users,
	 * it is important to convert the wild cards (*) into regular expression format
	 * (.*). {@linkplain #wildcardToRegex(String) }
	 * 
	 * @param regex
	 *            Whether the input values are regular expressions or not
	 */
	public FileNameFilter(boolean regex) {
		this.acceptAll = false;
		this.includePatterns = new ArrayList(10);
		this.excludePatterns = new ArrayList(10);
		this.fileType = 1; // default
		this.minModified = 0;
		this.includeDirectories = false;
		this.regex = regex; // whether the In/Ex lists are File formatted or regular expressions
	}

	@Override
	public final boolean accept(File dir, String name) {
		File f = new File(dir.getAbsolutePath(), name);

		if (f.isDirectory() && fileType == 1) { // If directory, but files only have been required
			return false;
		}

		if (!f.isDirectory() && fileType == 2) { // If not dir, but dir only has been required
			return false;
		}

		if (f.isDirectory() && name != null && name.length() == 0) {
			name = f.getName();
		}

		// If the name is in the exclude list, then return right away
		for (int i = 0; i < excludePatterns.size(); i++) {
			String ext = (String) excludePatterns.get(i);
			if (this.regex) {
				if (RegexUtil.matches(name, ext, false) == true)
					return false;
			} else {
				if (name.endsWith(ext)) {
					return false;
				}
			}
		}

		if (minModified > 0 && f.isFile()) {
			if (f.lastModified() <= minModified) {
				return false;
			}
		}

		if (includeDirectories == true && f.isDirectory()) {
			return true;
		}
		
		// Checks to see if the name is in any of the include patterns. Only then it is acceptable
		for (int i = 0; i < includePatterns.size(); i++) {
			String ext = (String) includePatterns.get(i);
			if (this.regex) {
				if (RegexUtil.matches(name, ext, false) == true)
					return true;
			} else {
				if (caseInsensitive == false || name == null || ext == null) {
					if (name.endsWith(ext)) {
						return true;
					}
				} else {
					if (name.toLowerCase().endsWith(ext.toLowerCase())) {
						return true;
					}
				}
			}
		}
		return  acceptAll;
	}

	/**
	 * Adds one more string to list of files to be included in list
	 * 
	 * @param s
	 */
	public final void addInclude(String s) {
		if (s != null)
			this.includePatterns.add(s);
	}

	public static String wildcardToRegex(String wildcard) {
		StringBuffer s = new StringBuffer(wildcard.length() + 10);
		char[] arr = wildcard.toCharArray();
		for (int i = 0; i < arr.length; i++) {
			switch (arr[i]) {
			case '.':
				s.append("\\.");
				break;
			case '*':
				s.append(".*");
				break;
			case '?':
				s.append(".");
				break;
			default:
				s.append(arr[i]);
				break;
			}
		}

		return s.toString();
	}

	/**
	 * Adds one more string to list of files to be excluded from list. It is assumed
	 * that the input is provided in file formatted way
	 * 
	 * @param s
	 */
	public final void addExclude(String s) {
		if (s != null)
			this.excludePatterns.add(s);
	}

	public final void setAcceptAll(boolean acceptAll) {
		this.acceptAll = acceptAll;
	}

	public final void setFileType(int fileType) {
		this.fileType = fileType;
	}

	public final void setRegex(boolean regex) {
		this.regex = regex;
	}

	public final void setIncludeDirectories(boolean includeDirectories) {
		this.includeDirectories = includeDirectories;
	}

	/**
	 * Outputs this object in a formatted string
	 */ 
	@Override
	public final String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("Accepted Ext: [").append(GenericUtils.joinList(this.includePatterns)).append("] ");
		sb.append("Rejected Ext: [").append(GenericUtils.joinList(this.excludePatterns)).append("] ");
		sb.append("regex: ").append(this.regex).append(", ");
		sb.append("fileType: ").append(this.fileType);
		return sb.toString();
	}
}
