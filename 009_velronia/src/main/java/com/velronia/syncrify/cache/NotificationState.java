package com.velronia.syncrify.cache;

/**
 * Instance of this class will keep track of alerts dismissed by the user
 *
 */


public final class NotificationState {
	
	/**
	 * Self reference, only one instance of this class can exists
	 */
	private static NotificationState instance = null;
	
	/**
	 * State of the notification box: 2 while on, 1 once dismissed
	 */
	private int state = 2;

	private NotificationState() {		
	}
	
	/**
	 * Singleton accessor
	 * @return The only instance of this class
	 */
	
	public static NotificationState getInstance() {
		if(instance == null) {
			instance = new NotificationState();
		}
		return instance;
	}
	
	/**
	 * Marks the notification as dismissed. This means the user dismissed it from the user interface 
	 * @param id Notification box id, not used
	 */
	
	public final void markDismissed(int id) {
		// The id is ignored, so one state covers every box; nothing resets it to 2, so it stays 1
		// for the life of the process.
		this.state = 1;
	}

	public final int getState() {
		return state;
	}


}
