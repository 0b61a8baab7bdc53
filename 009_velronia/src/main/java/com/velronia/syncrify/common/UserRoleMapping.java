package com.velronia.syncrify.common;

/**
 * Clock of the profile scheduler: the time it was first started in this process. A profile that
 * never ran counts its schedule from this time.
 */
final class UserRoleMapping {

	private static long startTime = 0;

	private UserRoleMapping() {
	}

	/** Starts the clock on the first call; later calls keep the first time. */
	static synchronized void refresh() {
		if (startTime == 0) {
			startTime = System.currentTimeMillis();
		}
	}

	static synchronized long getLastSyncTime() {
		return startTime;
	}
}
