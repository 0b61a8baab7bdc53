package com.velronia.commons.util.regex;

/**
 * Holds the Start and End indexes of a particular match.
 */
public final class RegexMatchBounds {
	/**
	 * The start location of the match in a given String
	 */
	private int start = -1;
	
	/**
	 * The end location of the match in a given String
	 */
	private int end = -1;
	
	/**                                                               
	 * Returns the start location of the match in a given String   
	 */
	public final int getStart () {
		return start;
	}
	
	/**
	 * Sets the start location of the match in a given String 
	 */
	public final void setStart(int i) {
		// Stored as given, with no check against end.
		start = i;
	}

	/**
	 * Sets the end location of the match in a given String
	 */
	public final void setEnd (int i) {
		end = i;
	}
	
	/**
	 * Both bounds stay -1 until set, so an unset bound prints as -1.
	 */
	public final String toString () {
		StringBuilder sb = new StringBuilder();
		sb.append("Start: ");
		sb.append(start);
		sb.append(", End: ");
		sb.append(end);
		return sb.toString();
	}
	
}
