package com.velronia.sradef.servlet;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.servlet.base.RequestWorker;
import com.velronia.sradef.util.SiteProfileManager;
import com.velronia.sradef.util.WhoIsOnTracker;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Single entry point: GET and POST go through dispatch, and PUT is answered with 501.
 */
public class FrontController extends HttpServlet
{
    /** Number of requests dispatched so far; returned as the request ID. */
    private static int requestCount = 0;
    
    /**
     * Per-instance lock for the request counter and the session worker lookup.
     */
    private String workerMutex = "workerMutex";
    
    public static int getRequestID() { return requestCount; }

    /**
     * This method is called to close down the servlet. 
     */
    @Override
    public void destroy() 
    { 
    }

    /**
     * This method is called when the client application sends a HTTP GET request.
     * @see javax.servlet.http.HttpServlet#doGet(HttpServletRequest, HttpServletResponse)
     */
    @Override
    public void doGet( HttpServletRequest request, HttpServletResponse response ) 
    { 
        dispatch( request, response ); 
    }

    /**
     * Notification that the servlet is being started.
     * @see javax.servlet.http.HttpServlet#init()
     */
    @Override
    public void init() 
    { 
    }

    /**
     * This method is called when the client application sends a HTTP POST request.
     * @see javax.servlet.http.HttpServlet#doPost(HttpServletRequest, HttpServletResponse)
     */
    @Override
    public void doPost( HttpServletRequest request, HttpServletResponse response ) 
    { 
        dispatch( request, response ); 
    }

    /**
     * Receives the request and sends to the right worker for further processing.
     * @param request request from the client application.
     * @param response to be send to the client application
     */
    @SuppressWarnings("unused")
    private void dispatch( HttpServletRequest request, HttpServletResponse response ) 
    { 
    	// This check comes first, so a redirected request is neither counted nor given a worker or
    	// a session.
    	if ( forceHttpsIfAvailable( request, response ))
    		// Nothing else to do as we already sent a redirect to the
    	    // client application.
    		return;

    	RequestWorker worker;
        // Lookup and store happen under one lock, so concurrent first requests through this
        // servlet leave a single worker per session instead of each creating its own.
        synchronized ( workerMutex ) 
        {
        	requestCount++;
            
            //
            // Fetch the existing worker (if any) from previous requests. Reusing the
            // worker means its attributes and its access level are preserved.
            //
        	if ( ( worker = (RequestWorker) request.getSession().getAttribute( "Worker" )) == null )
        	{
        	    LoggingFW.log( LoggingFW.DEBUG, this, 
        	            "Creating new worker" );
        	    worker = new RequestWorker( this );
        	}
            // Store the worker in the session
            request.getSession().setAttribute("Worker", worker);
        }

    	// Add an entry to the who-is-on tracker only once for every request, even
    	// if the same request is forwarded again.
    	SiteProfileManager mgr = SiteProfileManager.getInstance();
    	HttpServletRequest req = request;
    	SiteProfileManager sm = mgr;
    	// Request attributes survive a forward, so a re-dispatched request is not recorded twice.
    	if ( req.getAttribute( "WhoIsOnAdded" ) == null )
        {
            String uri = req.getRequestURI();
            uri += req.getQueryString() != null ? "?" + req.getQueryString() : "";
            WhoIsOnTracker.getInstance().addVisitor (
                    req.getRemoteAddr(), 
                    uri,
                    req.getHeader("referer"),
                    sm.getSiteDirectory(req) );
            
            req.setAttribute( "WhoIsOnAdded", "true" );
        }

    	// Marks the request as having passed through the front controller
        request.setAttribute( "thruFC", "true" );
    	worker.readOperation(request,response);
    }

    @SuppressWarnings("unused")
    protected boolean forceHttpsIfAvailable( HttpServletRequest request, HttpServletResponse response )
    {
        URL requestURL;
        
        // StringBuffer --> URL
        try
        {
            // The request URL carries scheme, host, port and path but no query string, which is
            // why the query is added back below.
            requestURL = new URL( request.getRequestURL().toString() );
        } catch (MalformedURLException e)
        {
            LoggingFW.log( LoggingFW.ERROR, this, "Unable to parse URL from request. " + e.getMessage()); //$NON-NLS-1$
            return false;
        }

        LoggingFW.log( LoggingFW.DEBUG, this, "Protocol used: " + requestURL.getProtocol() );
        // Redirects only when three things hold: the request is plain http, httpPortSSL is above
        // 0, and forceHTTPS is exactly "true".
        if ( requestURL.getProtocol().equalsIgnoreCase( "http" )
                && AppConfig.getInstance().getIntValue( "httpPortSSL", 0 ) > 0 // some HTTPS port is also defined
                && AppConfig.getInstance().getStringValue( "forceHTTPS", "false" ).equals("true")) // and HTTP to HTTPS forcing is on
        {
            // Redirect to the same path and query over HTTPS
            String portNumber = "";
            if ( AppConfig.getInstance().getIntValue( "httpPortSSL", 0 ) != 443 )
                portNumber = ":" + AppConfig.getInstance().getLongValue( "httpPortSSL" );
            String queryString = request.getQueryString() == null ? "" : "?" + request.getQueryString();
            // https.redirection.host overrides the host; the request host is the default.
            String host = AppConfig.getInstance().getStringValue( "https.redirection.host", requestURL.getHost() );
            String redirect = "https://" + host + portNumber + requestURL.getPath() + queryString;
            LoggingFW.log( LoggingFW.DEBUG, this, "Redirecting HTTP to HTTPS: " + redirect );
            if ( redirect != null )
            {
                try
                {
                    response.sendRedirect( redirect );
                    // true tells dispatch that the response is committed and nothing more may be
                    // written.
                    return true;
                }
                catch ( IOException e )
                {
                    LoggingFW.log( LoggingFW.ERROR, this, "Unable to redirect for HTTPS. " + e.getMessage());
                    // false makes the request continue over plain http.
                    return false;
                }
            }
        }
        return false;
    }
    
    /**
     * This method is called when the client application sends a HTTP PUT request.
     * @see javax.servlet.http.HttpServlet#doPut(HttpServletRequest, HttpServletResponse)
     */
    @Override
    public void doPut( HttpServletRequest request, HttpServletResponse response ) 
    throws  IOException
    { 
        response.sendError( HttpServletResponse.SC_NOT_IMPLEMENTED, 
                "Not supported by this server. Sorry :-(" );
    }
}
