package com.velronia.crypto;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;

import com.velronia.syncrify.client.SplitEntry;

/**
 * <b>Synopsis:</b> This class provides wildcard filtering for filenames.
 * <p>
 * It is used to filter and select files based on a Filename Filter 
 */
public final class WildcardFilenameFilter implements FilenameFilter {
	private final static int FILES_ONLY = 1;
	private final static int FOLDERS_ONLY = 2;
	private final static int FILES_AND_DIRS = 3;
	private int mode = FILES_ONLY;
	private ArrayList includes = new ArrayList(10);
	private ArrayList excludes = new ArrayList(10);
	/**
	 * Indicates whether or not to use regular expression
	 */
	private boolean useRegex = false;
	
	public WildcardFilenameFilter() {
		this.useRegex = false;
	}
	
	public WildcardFilenameFilter(boolean useRegex) {
		// The argument selects whether regex matching is turned on.
		this.useRegex = useRegex;
	}

	/**
	 * Attaches an include mask to the filename filter.
	 * 
	 * @param include
	 */
	public void addInclude(String include) {
		if (include != null)
			includes.add(include);
	}

	/**
	 * The mask of the files to be excluded from the selection
	 * 
	 * @param exclude
	 */
	public void addExclude(String exclude) {
		if (exclude != null)
			excludes.add(exclude);
	}

	/* (non-Javadoc)
	 * @see java.io.FilenameFilter#accept(java.io.File, java.lang.String)
	 */
	public boolean accept(File dir, String name) {
		// Check the mode first
		File file = new File(dir.getAbsolutePath() + FileUtils.fileSeparator + name);
		if (file.isDirectory() && mode == FILES_ONLY)
			return false;
		if (!file.isDirectory() && mode == FOLDERS_ONLY)
			return false;

		// Search the exclude masks
		for (int i=0; i<excludes.size(); i++) {
			String exclude_mask = (String)excludes.get(i);
			if (useRegex) {
				if (SplitEntry.matchesRegex(name, exclude_mask)) {
					return false;
				}
			} else {
				if (name.endsWith(exclude_mask)) {
					return false;
				}
			}
		}
		// Search the file name against the include mask
		for (int i=0; i<includes.size(); i++) {
			String include_mask = (String)includes.get(i);
			if (useRegex) {
				if (SplitEntry.matchesRegex(name, include_mask))
					return true;
			} else {
				if (name.endsWith(include_mask))
					return true;
			}
		}
		// A filter with no includes accepts nothing.
		return false;
	}

	/**
	 * <b>Synopsis:</b> Converts a mask that uses the wild card (asterisk *) notation
	 * to filter out based on a file name, to a regular expression pattern. 
	 * 
	 * <b>Example:</b> a mask like *.txt would be converted to .*\.txt    
	 * 
	 * @param thisMask
	 * @return Regular expression form of the mask
	 */
	public static String convertWildcardToRegex(String thisMask) {
		// Asterisk * becomes dot star .*
		StringBuffer retval = new StringBuffer(thisMask.length() + 10);
		char source_chars[] = thisMask.toCharArray();
		for (int i=0; i<source_chars.length; i++) {
			// Only '*', '?' and '.' are handled. Other regex metacharacters such as '+', '(' or
			// '[' pass through unescaped.
			switch(source_chars[i]) {
			case '*':
				retval.append(".*");
				break;
			case '?':
				retval.append(".");
				break;
			case '.':
				retval.append("\\.");
				break;
			default: 
				retval.append(source_chars[i]);
				break;
			}
		}
		return retval.toString();
	}
	
	/**
	 * Sets the mode of the filename filter, which has a default setting of files only.
	 * The mode may be files only, folders only, or both files and folders.
	 *
	 * @param mode The filter mode
	 */
	public void setMode(int mode) {
		this.mode = mode;
	}
	
	/**
	 * Enables or disables regular expression matching, as given by the
	 * argument.
	 * 
	 * @param tf
	 */
	public void enableRegex(boolean tf) {
		this.useRegex = tf;
	}
}
