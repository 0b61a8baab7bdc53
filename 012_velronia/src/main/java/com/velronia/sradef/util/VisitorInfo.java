/*
 * Mutable record of one visitor: address, group and time seen in milliseconds.
 */
package com.velronia.sradef.util;

final public class VisitorInfo {

	public String address, group;
	public long timestamp;
	
	public VisitorInfo(WhoIsOnTracker whoIsOnTracker) {
	}

}
