/*
 * Counts HTTP sessions and passes each create or destroy event on to every listener in
 * SessionListenerRegistry. When the SessionTracker debug category is enabled, it then logs the
 * session's start or its lifetime.
 */
package com.velronia.sradef.util;

import com.velronia.commons.util.logging.LoggingFW;

import java.util.List;

import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

public class DefaultSessionListener implements HttpSessionListener {

	/**
	 * Sessions created minus sessions destroyed. totalSessions only ever increases.
	 */
	private static int activeSessions = 0;
	private static int totalSessions = 0;
	/**
	 * One static lock object guards both counters across the create and destroy callbacks.
	 */
	private static String mutex = "Mutex";
	
    public void sessionCreated(HttpSessionEvent se) {

		synchronized (mutex) {
			totalSessions++;
			activeSessions ++;
		}
		
		// Notify all the listeners
		List listeners = SessionListenerRegistry.getInstance().getListeners();
		// The registry's list is read fresh on every event, so listeners added later receive the
		// next event. They are called in list order after the counters change.
		for ( int i = 0; i < listeners.size(); i++){
			HttpSessionListener httpSessionListener = (HttpSessionListener) listeners.get(i);
			httpSessionListener.sessionCreated(se);
		}
		
		trackSession(se, true);
		
    }

    public void sessionDestroyed(HttpSessionEvent se) {

  		synchronized (mutex) {
			activeSessions --;
		}
		
		// Notify all the listeners
		List listeners = SessionListenerRegistry.getInstance().getListeners();
		for ( int i = 0; i < listeners.size(); i++){
			HttpSessionListener httpSessionListener = (HttpSessionListener) listeners.get(i);
			httpSessionListener.sessionDestroyed(se);
		}
		
  		trackSession(se, false);
  	}
    
    static public int getActiveSessions(){
    	return activeSessions;
    }
    
    static public int getTotalSessions(){
    	return totalSessions;
    }

    
    private static void trackSession(HttpSessionEvent se, boolean isSessionStarted){
    	// Returns before touching the session when debug is off, so this costs nothing in normal
    	// operation.
    	if (!LoggingFW.isDebugEnabled("SessionTracker")) return;
    	HttpSession session = se.getSession();
    	if (session == null) return;

    	if (isSessionStarted)
    		LoggingFW.log(10000, "SessionTracker", String.valueOf(session.getId()) + " - Started" );
    	else{
    		// Example: created at 1,000 ms, last accessed at 61,000 and destroyed at 601,000 gives
    		// LivedFor 600000 and LastAccessInterval 60000.
    		long lifeInterval = System.currentTimeMillis() - session.getCreationTime();
    		long lastAccessInterval = session.getLastAccessedTime() - session.getCreationTime();
    		LoggingFW.log(10000, "SessionTracker", String.valueOf(session.getId()) + " - Ended   - LivedFor: " + lifeInterval + ", LastAccessInterval: " + lastAccessInterval );
    	}

    }

 }
