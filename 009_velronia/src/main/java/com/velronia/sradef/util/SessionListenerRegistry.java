/*
 * Lazily created singleton holding the list of HttpSessionListener objects that
 * DefaultSessionListener calls; entries must be that type or its cast fails.
 */
package com.velronia.sradef.util;

import java.util.ArrayList;
import java.util.List;

public final class SessionListenerRegistry {

	private static SessionListenerRegistry instance = null;
	private List listeners = new ArrayList();
	
	private SessionListenerRegistry(){}
	
	public static SessionListenerRegistry getInstance(){
		if ( instance == null ) instance = new SessionListenerRegistry();
		return instance;
	}

	public List getListeners() {
		return listeners;
	}
}
