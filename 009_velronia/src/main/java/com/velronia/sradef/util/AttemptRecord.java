package com.velronia.sradef.util;

/**
 * Just a data structure that captures the attempts made by an
 * IP address. 
 */
final class AttemptRecord {
	/**
	 * Sole constructor of the class. 
	 * @param outer the tracker that owns this record
	 * @param inpIpAddress the IP address making this attempt
	 */
	AttemptRecord(LoginAttemptTracker outer, String inpIpAddress){
		// lastTime starts at creation, and recordAttempt overwrites it right after creating the
		// record.
		address = inpIpAddress;
		lastTime = System.currentTimeMillis();
		long time = System.currentTimeMillis();
		// Starts at zero; every record the tracker stores is incremented straight away, so a
		// stored count is at least 1.
		count = 0;
	}
	
	/**
	 * The IP address where the login originates from
	 */
	String address;

	/**
	 * The time of the last failed attempt. Old records are discarded periodically. 
	 */
	long lastTime;
	
	/**
	 * Number of attempts made to log in. 
	 */
	int count;

	/**
	 * To String override for debugging purposes. Returns string representation of the IP address
	 */
	@Override
	public final String toString(){ return address; }

}
