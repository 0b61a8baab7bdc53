package com.velronia.syncrify.client;

/**
 * NullStore is an implementation that stores nothing
 */
public final class NullStore implements ScheduleManager {
	
	/**
	 * Does not exist
	 */
	public final boolean exists( String fileName ) { return false; }

	/**
	 * Never fails
	 */
	public final void remove( String fileName ) {}
	
	/**
	 * Returns null
	 */
	public final String read( String fileName ) { return null; }

	/**
	 * Always 1
	 */
	public final long length( String fileName ) { return 1; }

	/**
	 * Never enabled
	 */
	public final boolean isEnabled() { return false; }

	/**
	 * Without storage, write is not supported
	 */
	public final void write( String fileName ) {}

	/**
	 * Without storage, there is nothing to delete
	 */
	public final boolean delete( String fileName ) { return false; }


}
