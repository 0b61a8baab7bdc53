package com.velronia.commons.util.net;

import java.util.Comparator;

/** 
 * Used for sorting the MX records using their priority from lowest priority to highest priority 
 */

final class MxPriorityComparator implements Comparator {
    
	// Compares the numeric priorities found before the first space of each record.
	private static int comparePriorities(String s1, String s2) {
		try {
			int i1 = Integer.parseInt(s1.substring(0, s1.indexOf(" ")));
			int i2 = Integer.parseInt(s2.substring(0, s2.indexOf(" ")));
			// MX priorities fit in 16 bits, so the difference cannot overflow.
			return i1-i2;
		} catch (Exception e) {
			// Strings without a leading number, such as "ERROR" or "NOTFOUND", compare equal to
			// anything.
			return 0;
		}
	}

	public int compare(Object o1, Object o2) {
		return MxPriorityComparator.comparePriorities((String) o1, (String) o2);
	}
	
}
