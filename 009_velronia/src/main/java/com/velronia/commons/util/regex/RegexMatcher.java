package com.velronia.commons.util.regex;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Regular expression searches; an instance keeps where the last extraction matched.
 */
public final class RegexMatcher {
	private int start = -1;
	private int end = -1;

	/**
	 * Adds a RegexMatch for each match of the pattern to the list; returns the number of matches.
	 */
	public static int findAll(String document, String pattern, List matches) {
		Matcher m = Pattern.compile(pattern).matcher(document);
		int count = 0;
		while (m.find()) {
			matches.add(new RegexMatch(m.start(), m.end(), m.group()));
			count++;
		}
		return count;
	}

	/**
	 * The text of the first match, or null.
	 */
	public static String findFirst(String document, String pattern) {
		Matcher m = Pattern.compile(pattern).matcher(document);
		return m.find() ? m.group() : null;
	}

	public void setStart(int start) {
		this.start = start;
	}

	public void setEnd(int end) {
		this.end = end;
	}

	/**
	 * Start of the last match, -1 when nothing matched.
	 */
	public int getMatchIndex() {
		return start;
	}
}
