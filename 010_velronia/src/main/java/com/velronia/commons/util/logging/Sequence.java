/*
 * Keeps named counters in a static table, and either method creates a name's holder on its first
 * use.
 */
package com.velronia.commons.util.logging;

import java.util.Hashtable;

public class Sequence {
	
	private static Hashtable sequences = new Hashtable();
	
	public static long getNextVal(String name){
		LogTimestampHolder lth = null;
		if( (lth= (LogTimestampHolder)sequences.get( name)) == null ) {
			lth = new LogTimestampHolder();
			sequences.put(name, lth);
		}
		// The pre-increment means getNextVal returns the bumped value, and getCurVal afterwards
		// returns that same value.
		return ++lth.timestamp;
	}
	
	public static long getCurVal(String name){
		LogTimestampHolder lth = null;
		if( (lth= (LogTimestampHolder)sequences.get( name)) == null ) {
			lth = new LogTimestampHolder();
			sequences.put(name, lth);
		}
		return lth.timestamp;
	}
}
