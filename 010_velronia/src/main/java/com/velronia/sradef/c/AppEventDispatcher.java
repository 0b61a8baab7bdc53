/*
 * Lazily created singleton holding a list of listeners, with a before-event and an after-event
 * method that each walk that list by index. Both event methods take the same arguments: a session
 * ID, an insert flag, a database connection and the request.
 */
package com.velronia.sradef.c;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

public final class AppEventDispatcher {
	private List listeners = new ArrayList(5);
	private static AppEventDispatcher instance = null;


	private AppEventDispatcher() {
	}

	/** Return reference to singleton */
	public static AppEventDispatcher getInstance() {
		if (instance == null)
			instance = new AppEventDispatcher();
		return instance;
	}

	public final void fireBeforeEvent(String sessionID, boolean insert, Connection conn, HttpServletRequest request) {
		for (int i = 0; i < listeners.size(); i++)
			listeners.get(i);
	}

	public final void fireAfterEvent(String sessionID, boolean insert, Connection conn, HttpServletRequest request) {
		for (int i = 0; i < listeners.size(); i++)
			listeners.get(i);
	}


}
