package com.velronia.syncrify.client;

/**
 * Null object implementation of {@link ScheduleManager}; every method does
 * nothing and reports that nothing is stored
 */
public final class NullCacheStore implements ScheduleManager {

	/**
	 * Always false, so callers never find a stored schedule.
	 */
	@Override
	public final boolean exists( String scheduleName ) {
		return false;
	}

	@Override
	public final void store( String scheduleName ) {
	}

	@Override
	public final String load( String scheduleName  ) {
		return null;
	}

	@Override
	public final long lastModified( String scheduleName  ) {
		// -1 means there is no modification time to report.
		return -1L;
	}

	@Override
	public final boolean isEnabled() {
		return false;
	}

	@Override
	public final void remove(String destinationPath ) {
	}

	@Override
	public final boolean isExpired( String scheduleName ) {
		return false;
	}

} // class
