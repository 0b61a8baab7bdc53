package com.velronia.commons.util.regex;

import java.util.ArrayList;
import java.util.List;

/**
 * This class is similar to MatchResult. It is meant to hold data
 * about a single match.
 * 
 */
public final class RegexMatchResult {
	
	private int start, end;
	private String text; // This is the whole segment that matched the search
	
	
	
	
	
	/**
	 * The List item has type String.
	 */
	private List groups;
	
	/**
	 * Constructor.  
	 */
	public RegexMatchResult (int start, int end, String text) {
		// Bounds and text are stored as given, with no check that start <= end or that they match
		// the text's length.
		this.start = start;
		this.end = end;
		this.text = text;
		// Starts with no groups. Five is only the initial capacity, and more groups may be added.
		groups = new ArrayList(5);
	}
	
	/** 
	 * Adds another group to the this object.
	 * 
	 * @param String group  The content of the given group
	 * @return int  Number of Groups that have been added so far
	 */
	public final int addGroup (String group) {
		// Groups keep the order they were added in. The count returned is this group's index plus
		// one, so the first add returns 1.
		groups.add(group);
		return groups.size();
	}
	
	/**
	 * Returns the content of the group whose index is passed inside.
	 * You should strictly follow zero-based indexing convention. In other
	 * words, if there are two groups and you are trying to get at the content
	 * of 3rd group: it will not be found. Hence, an empty string will be returned.
	 * 
	 * @param int index
	 */
	public final String getGroup (int index) {
		// An index at or past the group count returns "" instead of throwing.
		if (index >= groups.size() ) return "";
		return (String) groups.get(index);
	}
	
	/**
	 * Returns the number of groups that have been added.
	 */
	public final int getGroupCount () {
		return groups.size();
	}
	
	/**
	  * Returns the end index of the content that matched with the regular
	  * expression
	 */
	public final int getEnd () {
		return end;
	}
	
	/**
	 * Returns the whole segment of content that matched with the regular
	 * expression.
	 * 
	 * @return the content that matched regular expression
	 */
	public final String getText () {
		return text;
	}
	
	/**
	 * Returns the start index of the content that matched with the regular
	 * expression
	 */
	public final int getStart () {
		return start;
	}

	/**
	 * @return a String representation of this object
	 */
	public final String toString () {
		StringBuilder sb = new StringBuilder();
		sb.append("Start = ");
		sb.append(start);
		sb.append(", End = ");
		sb.append(end);
		sb.append(", String = ");
		sb.append(this.text);
		return sb.toString();
	}
	
}
