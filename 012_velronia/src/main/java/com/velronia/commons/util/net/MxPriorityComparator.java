package com.velronia.commons.util.net;

import java.util.Comparator;

/**
 * Compares two MX rows of the form "[priority] [target]" by their priority.
 * 
 * 
 *    
 */
final class MxPriorityComparator implements Comparator {

	/**
	 * Compares the numeric priorities at the start of both rows; returns 0 if either cannot be parsed.
	 * 
	 * @param r1
	 * @param r2
	 * 
	 * @return int
	 */
	private static final int comparePriority(String r1, String r2) {
		try {
			// Subtraction is safe from overflow only for MX priorities, which fit in 16 bits.
			return Integer.parseInt(r1.substring(0, r1.indexOf(" "))) - Integer.parseInt(r2.substring(0, r2.indexOf(" ")));
		} catch (Exception e) {
			// Unparsable rows compare as equal to everything, which breaks the transitivity that
			// sorting expects.
			return 0;
		}
	}

	/**
	 * The higher the MX Priority value, the lower the priority. An MX Priority value of 10
	 * has a higher priority as compared to a value of 15.
	 * 
	 * 
	 * @param obj1
	 * @param obj2
	 */
	public int compare(Object obj1, Object obj2) {

		return comparePriority((String) obj1, (String) obj2);
	}
}
