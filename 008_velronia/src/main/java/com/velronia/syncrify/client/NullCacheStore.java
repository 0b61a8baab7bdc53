package com.velronia.syncrify.client;

/**
 * Null object implementation of {@link ScheduleHandler}; every method does
 * nothing and reports that nothing is stored
 */
public final class NullCacheStore implements ScheduleHandler {

	/**
	 * Always false, so callers never find a stored schedule.
	 */
	@Override
	public final boolean validateSchedule( String scheduleName ) {
		return false;
	}

	@Override
	public final void setSchedule( String scheduleName ) {
	}

	@Override
	public final String getSchedule( String scheduleName  ) {
		return null;
	}

	@Override
	public final long lastModified( String scheduleName  ) {
		// -1 means there is no modification time to report.
		return -1L;
	}

	@Override
	public final boolean isScheduleEnabled() {
		return false;
	}

	@Override
	public final void removeSchedule(String destinationPath ) {
	}

	@Override
	public final boolean isScheduleRunning( String scheduleName ) {
		return false;
	}

} // class
