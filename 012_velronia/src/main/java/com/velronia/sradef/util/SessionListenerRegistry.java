package com.velronia.sradef.util;

import java.util.ArrayList;
import java.util.List;

public final class SessionListenerRegistry  {

	private static SessionListenerRegistry instance = null;
	private List listeners = new ArrayList();

	// Do not allow any one to instantiate this class
	private SessionListenerRegistry(){}
	
	// Singleton
	public static SessionListenerRegistry getInstance(){
		if(instance == null)
			instance = new SessionListenerRegistry();
		return instance;
	}


	/**
	 * Returns the live list. Adding to it registers a listener with DefaultSessionListener, which
	 * casts every entry to HttpSessionListener.
	 */
	final public List getListeners() {
		return listeners;
	}
	
}
