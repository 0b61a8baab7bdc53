package com.velronia.commons.util.regex;

import java.util.ArrayList;
import java.util.List;

/**
 * One match of a regular expression in a document: where it starts and ends, the text matched
 * and the text of each group.
 */
public final class RegexMatch {

	private final int start;
	private final int end;
	private final String text;
	private final List<String> groups = new ArrayList<String>();

	public RegexMatch(int start, int end, String text) {
		this.start = start;
		this.end = end;
		this.text = text;
	}

	public final void addGroup(String group) {
		groups.add(group);
	}

	/**
	 * @param index	0 based index of the group
	 */
	public final String getGroup(int index) {
		return groups.get(index);
	}

	public final int getGroupCount() {
		return groups.size();
	}

	public final int getStart() {
		return start;
	}

	/** Same as {@link #getStart()}. */
	public final int getPosition() {
		return start;
	}

	public final int getEnd() {
		return end;
	}

	public final String getText() {
		return text;
	}

	/** Same as {@link #getText()}. */
	public final String getMatchedText() {
		return text;
	}
}
