package com.velronia.sradef.servlet.base;

import javax.servlet.http.HttpServletRequest;

/**
 * This class helps identify if an HTTP client is a synchronization client.
 */
public class SyncClientDetector {

    /**
     * Returns true if, and only if, the HTTP client identified by the request
     * parameter is a synchronization client.
     * 
     * @param req the HTTP request that contains the user-agent in its own header
     * @return true if, and only if, the HTTP client identified by the request
     * parameter is a synchronization client.
     */
    public boolean isSyncClient( HttpServletRequest req )
    {
        // Check the request to see if the user client is a sync client or not.
        String userAgent = req.getHeader( "user-agent" );

        // see if the client is a Syncrify client or not
        if ( userAgent != null )
        {
            // Case-sensitive prefix match; any client sending the default "Java/" user agent
            // counts as a sync client.
            return userAgent.startsWith("SyncrifyClient") || userAgent.startsWith("Java/");
        }
        return false;
    }
    
    /** 
     * Constructs an object of this class and set this object as client detector
     * in the SyncSessionManager
     */
    public SyncClientDetector()
    {
        // Registration happens in the constructor, so the most recently built detector replaces
        // any earlier one.
        SyncSessionManager.getInstance().setClientDetector( this );
    }
}
