package com.velronia.syncrify.client;

/**
 * NullStore is an implementation that stores nothing
 */
public final class NullStore implements ScheduleHandler {
	
	/**
	 * Does not exist
	 */
	public final boolean validateSchedule( String fileName ) { return false; }

	/**
	 * Never fails
	 */
	public final void removeSchedule( String fileName ) {}
	
	/**
	 * Returns null
	 */
	public final String getSchedule( String fileName ) { return null; }

	/**
	 * Always 1
	 */
	public final long length( String fileName ) { return 1; }

	/**
	 * Never enabled
	 */
	public final boolean isScheduleEnabled() { return false; }

	/**
	 * Without storage, write is not supported
	 */
	public final void setSchedule( String fileName ) {}

	/**
	 * Without storage, nothing runs
	 */
	public final boolean isScheduleRunning( String fileName ) { return false; }

	/**
	 * Nothing is scheduled
	 */
	public final long getScheduleTime( String fileName ) { return -1; }


}
