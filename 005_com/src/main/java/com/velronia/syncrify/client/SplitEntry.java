package com.velronia.syncrify.client;

import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import logging.Logger;

/**
 * Matching of a file name against a regular expression, as the file filters use it.
 */
public final class SplitEntry {

	private SplitEntry() {
	}

	/**
	 * Searches the name for the pattern, ignoring case; an invalid pattern is logged and matches
	 * nothing.
	 */
	public static boolean matchesRegex(String name, String regex) {
		try {
			return Pattern.compile(regex, Pattern.CASE_INSENSITIVE).matcher(name).find();
		} catch (PatternSyntaxException e) {
			Logger.log(Logger.WARN, "SplitEntry", "'" + regex + "' is not a valid regular expression");
			return false;
		}
	}
}
