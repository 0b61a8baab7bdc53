package com.velronia.commons.util;

/**
 * A line of text split at a delimiter, such as a "|" separated log line. Empty fields are kept,
 * so that each field stays at its position; tokens are numbered from 0.
 */
public final class DelimitedString {

	private final String[] tokens;

	public DelimitedString(String text, String delimiter) {
		if (text == null || text.length() == 0) {
			tokens = new String[0];
		} else {
			tokens = text.split(java.util.regex.Pattern.quote(delimiter), -1);
		}
	}

	public int countTokens() {
		return tokens.length;
	}

	public int getCount() {
		return tokens.length;
	}

	public int getTokenCount() {
		return tokens.length;
	}

	public String getToken(int index) {
		return tokens[index];
	}

	public String getPart(int index) {
		return tokens[index];
	}

	public String[] getTokens() {
		return tokens.clone();
	}
}
