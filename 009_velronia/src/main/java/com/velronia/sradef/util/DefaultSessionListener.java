/*
 * Counts HTTP sessions, forwards each create and destroy event to the listeners in
 * SessionListenerRegistry, and logs session start and end under the SessionTracker debug category.
 * totalSessions only grows, while activeSessions rises on creation and falls on destruction. Both
 * counters are changed only inside a block locked on counterLock.
 */
package com.velronia.sradef.util;

import com.velronia.commons.util.logging.LoggingFW;

import java.util.List;

import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

public class DefaultSessionListener  implements HttpSessionListener {
    
    private static int activeSessions = 0;
    private static int totalSessions = 0;
    /**
     * Serves only as the monitor that guards both counters.
     */
    private static String counterLock = "Mutex";
    
    /** Creates a new instance of DefaultSessionListener */
    public DefaultSessionListener() {
    }
    
    public void sessionCreated( HttpSessionEvent event) {
        
        synchronized(counterLock){
            totalSessions++;
            activeSessions++;
        }
        
        // Listeners run in list order on the container's thread; an exception from one skips the
        // rest and the logging step.
        List listeners = SessionListenerRegistry.getInstance().getListeners();
        for (int i=0; i<listeners.size(); i++) {
        	((HttpSessionListener)listeners.get(i)).sessionCreated(event);
        }

        logSessionEvent(event, true );
    }
    
    public void sessionDestroyed( HttpSessionEvent event) {
        
        // Decrements only the active count, so the total keeps every session ever created.
        synchronized(counterLock){
            activeSessions--;
        }

        List listeners = SessionListenerRegistry.getInstance().getListeners();
        for (int i=0; i<listeners.size(); i++) {
        	((HttpSessionListener)listeners.get(i)).sessionDestroyed(event);
        }

        logSessionEvent(event,false);
    }
    
    public static int getActiveSessions(){
        return activeSessions;
    }
    
    public static int getTotalSessions(){
        return totalSessions;
    }
    
    /**
     * Returns early unless debug is enabled for SessionTracker or when the event has no session.
     */
    private static void logSessionEvent( HttpSessionEvent event, boolean create ){
    	
    	// 1. Do we need to track this?
    	if ( !LoggingFW.isDebugEnabled("SessionTracker") ) return;
    	
    	// 2. Log the start or end of the session
    	HttpSession session = event.getSession();
    	if ( session == null ) return;
    	
    	if ( create ) LoggingFW.log(LoggingFW.DEBUG, "SessionTracker", session.getId() + " - Started" );
    	else {

    		// Both values are in milliseconds; for a session created at 1000 and last accessed at
    		// 61000, lastAccess is 60000, while livedFor runs up to the current time.
    		long livedFor = System.currentTimeMillis() - session.getCreationTime();
    		long lastAccess = session.getLastAccessedTime() - session.getCreationTime();
    		LoggingFW.log(LoggingFW.DEBUG, "SessionTracker", session.getId() + " - Ended   - LivedFor: " + livedFor + ", LastAccessInterval: " + lastAccess );
    	}
    }
}
