/*
 * Plain holder for one tracked visit: address, user and time in milliseconds.
 */
package com.velronia.sradef.util;

public final class SessionEntry{
    
	public String address;
	public long timestamp;
	public String user;

	public SessionEntry(WhoIsOnTracker tracker){}
	
}
