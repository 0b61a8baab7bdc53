package com.velronia.sradef.servlet.base;

import com.velronia.commons.util.database.ConnectionPool;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.sradef.util.SiteProfileManager;

import java.sql.Connection;
import java.sql.SQLException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * RequestWorker handles the requests of one session. It checks the access level
 * of the user before running the handler of an operation.
 */
public final class RequestWorker extends ServletResponder
{
    /**
     * -1 means not logged in. Any other value is a bit mask, ANDed with each handler's
     * authorization level.
     */
    private int accessLevel = -1;
    private String category;
    private String userName;
    
    public RequestWorker( HttpServlet servlet ) 
    { 
        super( servlet ); 
    }
    
    @Override
    protected final void dispatchToJSP( String jspForForward, HttpServletRequest request, HttpServletResponse response )
    {
        // In host-based mode, bit 16 enables editing on image sites and bit 2 on other sites. In
        // dynamic-pages mode any positive level enables editing.
        if ( StaticConfig.getInstance().isHostBased() )
        {
        	if ( accessLevel > 0 )
        	{
                if ( SiteProfileManager.getInstance().isImageSite( request ) && (accessLevel & 16) > 0 )
                    request.setAttribute( "enablePageEditing", "true" );
                if ( !SiteProfileManager.getInstance().isImageSite( request ) && (accessLevel & 2) > 0 )
                    request.setAttribute( "enablePageEditing", "true" );
        	}
        }
        else if ( StaticConfig.getInstance().isDynamicPages() )
        {
        	if ( accessLevel > 0 )
                request.setAttribute( "enablePageEditing", "true" );
        }
        // Saved before the forward, because a forwarded request reports the target path as its
        // URI.
        request.setAttribute( "originalURI", request.getRequestURI() );
        
        if ( StaticConfig.getInstance().isHostBased() )
        {
            // The profile path is joined without a separator. Example: "/Login.jsp" with profile
            // "/site1/" gives "/site1/Login.jsp"; an empty profile gives "/Login.jsp".
            if ( jspForForward.startsWith( "/" ) )
                jspForForward = jspForForward.substring( 1 );
            
            String profilePath = SiteProfileManager.getInstance().getProfilePath( request );
            if ( profilePath.trim().length() == 0 )
                jspForForward = "/"+jspForForward;
            else
                jspForForward = profilePath + jspForForward;
            
            // Adds the leading slash when the profile path is relative.
            if ( !jspForForward.startsWith( "/" ) )
                jspForForward = "/"+jspForForward;
        }
        super.dispatchToJSP( jspForForward, request, response );
    }
    
    public final int getAccessLevel() { return accessLevel; }
    public final String getOperation() { return operation; }
    public final String getCategory() { return category; }
    public final String getUserName() { return userName; }
    
    public final boolean isMobileClient( HttpServletRequest req )
    {
        // MobileClientEnabled 0 turns off every check below, including forceMobile.
        int mobileClientEnabled = AppConfig.getInstance().getIntValue( "MobileClientEnabled", 1 );
        if ( mobileClientEnabled == 0 ) return false;
        
        // forceMobile=1 lasts for the rest of the session; no parameter value here clears it.
        if ( req.getParameter( "forceMobile" ) != null && req.getParameter( "forceMobile" ).equals( "1" ))
        {
            req.getSession().setAttribute( "forceMobile", "true" );
            return true;
        }
        if ( req.getSession().getAttribute( "forceMobile" ) != null 
                && req.getSession().getAttribute( "forceMobile" ).equals( "true" )) return true;
        
        String userAgent = req.getHeader( "user-agent" );
        if ( userAgent == null ) return false;
        else userAgent = userAgent.toLowerCase();
        
        return userAgent.indexOf( "iphone" ) >= 0 
            || userAgent.indexOf( "ipad" ) >= 0
            || userAgent.indexOf( "ipod" ) >= 0
            || userAgent.indexOf( "android" ) >= 0
            || userAgent.indexOf( "playbook" ) >= 0
            || userAgent.indexOf( "blackberry" ) >= 0
            || userAgent.indexOf( "windows ce" ) >= 0
            || userAgent.indexOf( "windows phone" ) >= 0
            || userAgent.indexOf( "iemobile" ) >= 0
            || userAgent.indexOf( "kindle" ) >= 0;
    }
    
    /**
     * Reads the operation of the request, checks whether the user may run it
     * and then runs its handler.
     * @param request to read the values for the operation passed as parameters
     * @param response where the reply for this operation is to be send
     */
    @Override
    public final void readOperation( HttpServletRequest request, HttpServletResponse response )
    {
        super.readOperation( request, response );
        String controllerPath = StaticConfig.getInstance().getControllerPath();
        
        if ( LoggingFW.isDebugEnabled( "SessionRequestTracker" ) )
        {
        	LoggingFW.log( LoggingFW.DEBUG, "SessionRequestTracker", request.getSession().getId() + " - " +request.getRemoteAddr() + " - " +request.getQueryString() );
        }
        String servletUrl = null;
        // With no operation given, a servlet path other than the controller path names the
        // operation; "/editorCss" gives "editorCss". Otherwise defaultOperation is used, or "0" if
        // it is unset.
        if ( operation == null || operation.length() == 0 )
        {
            servletUrl = request.getServletPath();
            if ( servletUrl != null && !servletUrl.equals("/"+controllerPath) )
                operation = servletUrl.substring(1);
            else 
                operation = AppConfig.getInstance().getStringValue( "defaultOperation", "0" );
        }

        AbstractPageHandler handler = WorkerFactory.getInstance().createWorker( this, operation, request, response );
        
        // Check if the current user is allowed to perform the operation. If not then
        // we should throw up a login\password screen.
        boolean isAllowed = false;
        LoggingFW.log( LoggingFW.DEBUG, this, 
        			handler.getAuthorizationLevel() +", my level = " + accessLevel);
        
        // Level 0 is open to all, and users who are not logged in are denied everything else.
        // Otherwise a shared bit is needed: handler 2 with user 3 is allowed, handler 4 with user
        // 3 is denied.
        if ( accessLevel == -1 && handler.getAuthorizationLevel() > 0 )
            // User is not logged into the system yet
            isAllowed = false;
        else if ( handler.getAuthorizationLevel() == 0 )
            // This operation does not need any specific authorization
            isAllowed = true;
        else if ( accessLevel == -1 )
            // User is not logged into the system yet
            isAllowed = false;
        else
            isAllowed = ( handler.getAuthorizationLevel() & accessLevel ) > 0;
        
        // See if static flag is set to indicate that an operation with a higher authorization
        // level may be invoked if user is already logged on.
        if ( request.getAttribute( "allowHigherLevelOperations" ) != null && accessLevel >= 0 )
            isAllowed = true;
        
        if ( !isAllowed && accessLevel == -1 )
        {
            // User hasn't logged in yet.
            String uri = request.getRequestURI();
            if ( request.getQueryString() != null )
                uri += "?"+request.getQueryString();

            // The session keeps the full requested URI for after login. The request attribute
            // gives the login page the controller form of the same operation.
            request.getSession().setAttribute( "nextLink", uri );
            request.setAttribute( "nextLink", controllerPath+"?operation=" + operation );
            
            // Check if we should display "Forget Password" link in the Login.jsp or not. 
            if ( AppConfig.getInstance().getStringValue( "allowUsersToRetrieveLostPwd", "true" ).equals( "false" ) )
            	request.setAttribute( "hidePwdForgot", "true" );
            
            if ( isMobileClient( request ) )
           	     dispatchToJSP( "/ipLogin.jsp", request, response );
            else
            	dispatchToJSP( "/Login.jsp", request, response );
            // Returns before a connection is taken or the handler runs.
            return;
        }
        else if ( !isAllowed && accessLevel >= 0 )
        {
            // Unauthorized access even though the user has logged in before
            sendError( "You are not authorized to access this resource.", request, response );
            return;
        }
        
        // Get a database connection that's used by the handler for this request.
        Connection dbConnection = null;
        try 
        {
        	// A connection is taken only when RDBMS is enabled and not blocked for handlers;
        	// otherwise the handler gets null.
        	if ( StaticConfig.getInstance().isRdbmsEnabled() && !AppConfig.getInstance().getBooleanValue( "blockRDBMSToHandlers" ) )
        		dbConnection = ConnectionPool.getInstance().getConnection();
            handler.setDbConnection( dbConnection );
        }
        catch (SQLException e)
        {
            // The handler still runs, with a null connection.
            handler.setDbConnection( null );
        	LoggingFW.log( LoggingFW.WARN, this, "Unable to get a database connection. " + e.getMessage() );
        }

        try
        {
	        handler.handle();
	        // If the client is a sync client then invalidate its session.
	        SyncSessionManager.getInstance().invalidateSyncSession( request );
        }
        catch ( Exception e )
        {
        	LoggingFW.log( LoggingFW.ERROR, this, e.getMessage(), e );
        }
        finally
        {
	        // Released in finally so a failing handler does not hold a pool connection.
	        if ( handler.getDbConnection() != null )
	            ConnectionPool.getInstance().releaseConnection( dbConnection );
        }
    }

    /**
     * This method is called to redirect the current operation to another operation
     * @param operator new operator to forward to
     * @param request from the client, directed to this operation
     * @param response with reference to the client
     */
    public final void forwardOperation(String operator, HttpServletRequest request, HttpServletResponse response)
    {
    	request.setAttribute( "overwriteOperator", operator );
    	// Keep the original operator so the forwarded operation can still see it.
    	request.setAttribute( "originalOperator", operation );
    	readOperation(request, response);
    }

    
    /**
     * Runs the handler of another operation for this request, as forwardOperation does.
     */
    public final void forward(String operator, HttpServletRequest request, HttpServletResponse response)
    {
    	// Same as forwardOperation, as is forwardTo.
    	forwardOperation(operator, request, response);
    }

    public final void forwardTo(String operator, HttpServletRequest request, HttpServletResponse response)
    {
    	forwardOperation(operator, request, response);
    }

    public final void setAccessLevel( int level ) { accessLevel = level; }
    public final void setCategory( String cat ) { category = cat; }    
    public final void setUserName( String name ) { userName = name; }
 }
