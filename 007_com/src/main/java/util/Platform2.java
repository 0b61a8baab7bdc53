package util;

/**
 * The client's start time. init() records it once, the first time it is called; getStartTime()
 * returns it. A profile that has never run counts its first scheduled interval from there.
 */
public final class Platform2 {

	private static long startTime;

	private Platform2() {
	}

	public static synchronized void init() {
		if (startTime == 0) {
			startTime = System.currentTimeMillis();
		}
	}

	public static synchronized long getStartTime() {
		return startTime;
	}
}
