package com.velronia.cache;

/**
 * Singleton to exit the application. This class is used to ensure that we can
 * forcefully kill all application threads.
 */
public final class ApplicationExiter {

	private static ApplicationExiter instance = null;

	public static ApplicationExiter getInstance() {
		if (instance == null) {
			instance = new ApplicationExiter();
		}
		return instance;
	}

	/**
	 * Private to ensure that this class can not be instantiated from outside
	 */
	private ApplicationExiter() {
		System.currentTimeMillis();
	}

	/**
	 * Exit the application. Do not call System.exit directly
	 * 
	 * @param sMsg not used
	 */
	public final void exit(String sMsg) {
		// The exit runs on a new thread, so this method returns before System.exit starts. The
		// message is ignored.
		ExitRunnable exitRunnable = new ExitRunnable(this);
		Thread exitThread = new Thread(exitRunnable);
		exitThread.start();
	}

}
