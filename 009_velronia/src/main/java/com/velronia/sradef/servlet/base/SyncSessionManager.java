package com.velronia.sradef.servlet.base;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * Invalidates the session of a synchronization client after one of its requests
 * has been handled, so the client has to get a new session.
 */
public final class SyncSessionManager {

    private static SyncSessionManager instance = null;
    private SyncClientDetector clientDetector = null;
    
    private SyncSessionManager()
    { 
    }
    
    /**
     * Returns the singleton object of the this class
     * @return the singleton object of the this class
     */
    public static SyncSessionManager getInstance()
    {
        // Created on the first call and shared from then on.
        if ( instance == null ) instance = new SyncSessionManager();
        return instance;
    }
    
    /**
     * Invalidates the current session (if any) if, and only if, the request
     * is from a synchronization client.
     * @param request
     * @return false if unable to invalidate the session. A failure may also be 
     *         because no client detector has been set.
     */
    public final boolean invalidateSyncSession( HttpServletRequest request )
    {
        // Nothing is invalidated until a SyncClientDetector has been constructed.
        if ( clientDetector == null ) return false;
        // false avoids creating a session only to invalidate it.
        HttpSession session = request.getSession( false );
        if ( clientDetector.isSyncClient( request ) && session != null ) 
        {
            // The client's next request gets a new session, and with it a new worker at access
            // level -1.
            session.invalidate();
            return true;                    
        }
        return false;
    }
    
    /**
     * Sets the client detector object on this object. This detector is then used
     * by other functions in this class.
     * @param detector
     */
    public final void setClientDetector( SyncClientDetector detector )
    {
        clientDetector = detector;  // can be null. See invalidateSyncSession
    }
}
