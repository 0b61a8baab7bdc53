package com.velronia.sradef.servlet.helper;

import config.Environment;
import config.OAuthConfig;
import config.Settings;

import com.velronia.sradef.util.SiteProfileManager;

import com.velronia.commons.util.database.ConnectionPool;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.handler.GenericError;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.SQLException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import util.IpBlocklist;
import util.RandomUtil;
import util.RequestDescriber;
import util.TrustedHosts;

/**
 * Resolves the operation for each request, checks the handler's authorization level against the
 * user's bit mask, and routes anonymous users to OAuth or the login page before running the
 * handler.
 */
public class AdminWorker extends Worker 
{
	//---------------------------------------------------------
	// Constants
	//---------------------------------------------------------
	public final static String REQ_VAR_CUSTOM_OPERATION = "change.2.custom.operation";
	private final static String LOG_STR = "SradefAdminWorker";
	public final static String ORIGINAL_OPERATOR = "originalOperator";
	public final static int AL_NOT_LOGGED_IN = -1;
	private final static String SESSION_TRACKER = "SessionRequestTracker";
	

	//---------------------------------------------------------
	// Enum that specifies the two factor authentication state
	//---------------------------------------------------------
	public enum TwoFactorAuthState {
		tfaDisabled,
		tfaAuthRequired,
		tfaPass,
		tfaFail
	}

	//---------------------------------------------------------
	// Class variables
	//---------------------------------------------------------
	private int authorizationLevel;
	private String currentUserName;
	private TwoFactorAuthState tfaState = TwoFactorAuthState.tfaDisabled; 
	
	//---------------------------------------------------------
	// Constructor
	//---------------------------------------------------------
	public AdminWorker(HttpServlet servlet) {
		super(servlet);
		authorizationLevel = AL_NOT_LOGGED_IN;
	}	
	
	//---------------------------------------------------------
	// Sets the 'enablePageEditing' variable if the logged in
	// user has permissions to edit JSPs.
	//---------------------------------------------------------
	@Override
	protected void dispatchToJSP (String targetJSP, HttpServletRequest request, HttpServletResponse response) {
		if( Environment.getInstance().usesSitePaths() ) {
			// With site paths, theme pages need bit 0x10 to be editable and all other pages need
			// bit 2.
			if (authorizationLevel > 0) {
                if (SiteProfileManager.getInstance().isThemePath(request) && 
                		(authorizationLevel & 0x10) > 0) {
                	request.setAttribute("enablePageEditing", "true");
                }
                if (!SiteProfileManager.getInstance().isThemePath(request) &&
                		(authorizationLevel & 2) > 0) {
                	request.setAttribute("enablePageEditing", "true");
                }
			}
		} else if( Environment.getInstance().isPageEditingAllowed() ) {
			int theAuthForPageEditing = RandomUtil.parseInt( System.getProperty("the.auth.level.4.editing", "1") );
			// Every bit of the configured level must be present, not just any one. Example: with 3
			// configured, user level 1 fails and user level 7 passes.
			if (authorizationLevel > 0 &&
					(authorizationLevel & theAuthForPageEditing) == theAuthForPageEditing) {
				request.setAttribute("enablePageEditing", "true");
			}
		}
		
		// Save the original page request
		request.setAttribute("originalURI", request.getRequestURI());
		
		// if the target JSP file begins with a slash then remove it
		if( Environment.getInstance().usesSitePaths() ) {
			
			if (targetJSP.startsWith("/")) {
				targetJSP = targetJSP.substring(1);
			}
			
			// The leading slash was stripped above so that a non-empty site path is joined
			// directly to the JSP name. An empty or blank path gives "/name".
			String path = SiteProfileManager.getInstance().getSitePath(request);
			if (path.trim().length() == 0) {
				targetJSP = "/" + targetJSP;
			} else {
				targetJSP = path + targetJSP;
			}
			
			// Make sure the path begins with a slash
			if( !targetJSP.startsWith("/") ) {	
				targetJSP = "/" + targetJSP;
			}
		}
		
		super.dispatchToJSP(targetJSP, request, response);
	}
		
	protected boolean doesUserHaveAccess(WorkerHandler handler) {
		
		// A user who is not logged in cannot access any handler that
		//   requires an authorization level
		if (authorizationLevel == AL_NOT_LOGGED_IN && handler.getAuthorizationLevel() > 0) {
			return false;
		}
		
		// Handler has "no auth required" authorization level associated with it and
		//    that's the responsibility of the handler to deny access for further 
		//    granular level access
		int l = handler.getAuthorizationLevel();
		if (l == 0) {
			return true;
		}
		
		// Handler "needs authorization" authorization level and the user is not logged in 
		//   and will not be able to access it
		if (authorizationLevel == AL_NOT_LOGGED_IN) {
			return false;
		}
		
		// Handler "needs authorization" authorization level and the use is logged in
		//   Now users authorization level and the handler authorization level rules
		boolean bAccessGranted = (l & authorizationLevel) > 0;
		return bAccessGranted;
	}
	
	public int getAuthorizationLevel () {
		return authorizationLevel;
	}
	
	public String getCurrentOperation () {
		return operation;
	}
	
	public String getCurrentUserName() {
		return currentUserName;
	}
	
	/**
	 * Loaded by reflection, so a missing OAuthStarter is only logged and null is returned. A
	 * non-String return value also yields null. Runtime exceptions are not caught here and
	 * propagate to the caller.
	 */
	private String getRedirectionUrlFromOAuth (HttpServletRequest request, String nextUrl) {
		
		// This function tries to get the redirection URL from extension com.velronia.sradef.servlet.helper.OAuthStarter
        // Reflection is used so that this class does not depend directly on OAuthStarter
		
        String oAuthClassName = "com.velronia.sradef.servlet.helper.OAuthStarter";
        Object obj;

        try {
            Class<?> oAuthClass = Class.forName(oAuthClassName);
            obj = oAuthClass.newInstance();
            String methodName = "startOAuth";
            
            @SuppressWarnings("rawtypes")
			Class[] paramTypes = { HttpServletRequest.class, String.class };
            Method mtd = obj.getClass().getMethod(methodName, paramTypes);
            Object retVal = mtd.invoke(obj, request, nextUrl);
            if( retVal instanceof String ) {
            	return (String) retVal;
            } else {
            	return null;
            }
        } catch( ClassNotFoundException e ) {
        	LoggingFW.log(40000, this, "Unable to find OAuthStarter class. " + e.getMessage() );
        } catch( IllegalAccessException ice ) {
        	LoggingFW.log(40000, this, "Unable to launch OAuthStarter due to IllegalAccessException: " + ice.getMessage() );
        } catch( InstantiationException ie ) {
        	LoggingFW.log(40000, this, "Unable to launch OAuthStarter due to InstantiationException: " + ie.getMessage() );
        } catch( NoSuchMethodException nme ) {
        	LoggingFW.log(40000, this, "Unable to launch OAuthStarter due to NoSuchMethodException: " + nme.getMessage() );
        } catch( InvocationTargetException ite ) {
        	LoggingFW.log(40000, this, "Unable to launch OAuthStarter due to InvocationTargetException: " + ite.getMessage() );
        }
    	return null;
	}
	
	public TwoFactorAuthState getTfaState() {
		return tfaState;
	}
	
	/**
	 * Return true or false depending upon whether the current request is
	 * from a mobile device.
	 */
	public boolean isClientFromMobileDevice (HttpServletRequest request) {
		
		// MobileClientEnabled set to 0 disables mobile detection entirely, including the
		// forceMobile overrides below.
		if( Settings.getInstance().getInt("MobileClientEnabled", 1) == 0 ) {
			return false;
		}
		
		// Allow forcing mobile view through "forceMobile" request parameter
		if( request.getParameter("forceMobile") != null 
				&& request.getParameter("forceMobile").equals("1") ) {
			// Stored in the session so later requests stay in mobile view without the parameter.
			// No code here ever clears it.
			request.getSession().setAttribute("forceMobile", "true");
			return true;
		}
		
		// Allow forcing mobile view through "forceMobile" session variable
		if( request.getSession().getAttribute("forceMobile") != null 
				&& request.getSession().getAttribute("forceMobile").equals("true") ) {
			return true;
		}
    	
		String userAgent = request.getHeader("user-agent");
		if( userAgent == null ) {
			return false;
		}
		
		return isUserAgentForMobileDevice(userAgent);
	}

	private boolean isUserAgentForMobileDevice(String userAgent) {
		
    	userAgent = userAgent.toLowerCase();
    	// Substring match on the lower-cased user agent, so "ipad" inside a longer token also
    	// counts as mobile.
    	if( userAgent.indexOf("iphone") < 0 && 
    		userAgent.indexOf("ipad") < 0 && 
    		userAgent.indexOf("ipod") < 0 && 
    		userAgent.indexOf("android") < 0 && 
    		userAgent.indexOf("playbook") < 0 && 
    		userAgent.indexOf("blackberry") < 0 && 
    		userAgent.indexOf("windows ce") < 0 && 
    		userAgent.indexOf("windows phone") < 0 && 
    		userAgent.indexOf("iemobile") < 0 && 
    		userAgent.indexOf("kindle") < 0     ) {

    		return false;
    	} else {
        	return true;
    	}
	}
	
	@Override
	public void processRequest (HttpServletRequest request, HttpServletResponse response) {
		
		super.processRequest(request, response);
		
		String controllerPath = Environment.getInstance().getControllerPath();

		if( LoggingFW.isDebugEnabled(SESSION_TRACKER) ) {
			LoggingFW.log(10000, SESSION_TRACKER, 
					request.getSession().getId() + " - " +
					RequestDescriber.describe(request) + " - " +
					request.getQueryString()
					);
		}
		// An explicit operation always wins. Otherwise a servlet path other than the controller's
		// own names the operation ("/x" becomes "x"), then the defaultOperation setting applies. A
		// custom-operation request attribute overrides both.
		if (operation == null || operation.length() == 0) {

			// Check if there is a servlet path being set up
			String servletPath = request.getServletPath();
			if (servletPath != null && ! servletPath.equals("/" + controllerPath)) {
				operation = servletPath.substring(1);
			} else {
				// Get operation from the properties file
				operation = Settings.getInstance().getString("defaultOperation", "0");
			}
			if( request.getAttribute(REQ_VAR_CUSTOM_OPERATION) != null ) {
				operation = (String)request.getAttribute(REQ_VAR_CUSTOM_OPERATION);
			}
		} 
		
		// When invalid operations are blocked, reject requests coming from
		// blocked addresses
		if( WorkerFactory.getInstance().blockInvalidOperations() ) {	
			// The blocklist is consulted only when invalid operations are blocked, and it answers
			// with a 403 before any handler is created.
			if( IpBlocklist.getInstance().isBlocked( request.getRemoteAddr() ) ) {
				try {
					response.sendError(HttpServletResponse.SC_FORBIDDEN);
				} catch (IOException e) {
					LoggingFW.log(20000, this, "Unable to send a 403 to " + request.getRemoteAddr() + ". Error: " + e.getMessage());
				}
				return;
			}
		}
			
		WorkerHandler handler = WorkerFactory.getInstance().createHandler(this, operation, request, response);
		LoggingFW.log(10000, LOG_STR, 
			handler.getAuthorizationLevel() + ", my level = " + authorizationLevel + ", handler class: " + handler.getClass().getName() );
		
		if( handler instanceof GenericError ) {
			GenericError gError = (GenericError) handler;
			LoggingFW.log(10000, LOG_STR, "Worker error message: " + gError.getMessage() );
		}
		boolean userHasAccessToThisResource = doesUserHaveAccess(handler);
		// This request attribute overrides the level check completely, so any code that sets it
		// grants access to the handler regardless of who is logged in.
		if( request.getAttribute("allowHigherLevelOperations") != null ) {
			userHasAccessToThisResource = true;
		}
		// Reached only when access is denied to an anonymous user. With skoa absent and OAuth
		// enabled, a redirect URL from OAuthStarter ends the request. Otherwise a session holding
		// sv_OAuthUser gets the login handler in place of the requested one.
		if (! userHasAccessToThisResource && authorizationLevel == AL_NOT_LOGGED_IN ) {
			
			// The incoming request may indicate that it wants to skip OAuth
			boolean processOAuth = request.getParameter("skoa") == null;
			
			// Skipping SSO is allowed from trusted hosts only, unless it is
			// allowed from every host through a system property
			boolean openSkipping = System.getProperty("allow.bypassing.sso.from.every.host", "false").equalsIgnoreCase("true");
			if( request.getParameter("skipSSO") != null && request.getParameter("skipSSO").equals("1") ) {
				if( openSkipping || TrustedHosts.isTrusted(request.getRemoteAddr()) ) {
					processOAuth = false;
				}
			}
			if( processOAuth && OAuthConfig.getInstance().isEnabled() ) {
				
				// This block tries to use OAuth for authentication
				
				try {
					String redirectTo = getRedirectionUrlFromOAuth(request, "");
					if( redirectTo != null ) {
						response.sendRedirect(redirectTo);
						return;
					}
				} catch (Throwable t) {
					LoggingFW.log(40000, this, "Unable to invoke OAuth due to " + t.getClass().getName() + ". Error: " + t.getMessage());
				}
				if (request.getSession().getAttribute("sv_OAuthUser") == null) {
					LoggingFW.log(30000, this, "Wanted to authorize with an AUTH server but session variable not found.");
					promptForLogin(request, response, controllerPath);
					return;
				} else {
					handler = WorkerFactory.getInstance().createHandler(this, "login", request, response);
				}
			} else {

				// Not logged yet. Will have to prompt for login
				promptForLogin(request, response, controllerPath);
				return;
			}
		} else if (! userHasAccessToThisResource && authorizationLevel > AL_NOT_LOGGED_IN) {
			// Already logged in. Was not authorized to run the operation.
			displayError("You are not authorized to access this resource.", request, response);
			return;
		}
		
		Connection dbConn = null;
		try { 
			// When the database is disabled or blocked for handlers, the handler receives a null
			// connection.
			if( Environment.getInstance().isDatabaseEnabled() && (! Settings.getInstance().getBoolean("blockRDBMSToHandlers")) ) {
				dbConn = ConnectionPool.getInstance().getConnection();		// Released in finally block
			}
			handler.setDbConnection( dbConn );
		} catch (SQLException ex1) {
			// A failed connection does not stop the request. The handler runs with a null
			// connection.
			handler.setDbConnection( null );
			LoggingFW.log(30000, this, "Unable to get a database connection. " + ex1.getMessage() );
		}
		try {
			handler.handle();
			
			// Terminate the incoming session if necessary
			SessionTerminatorManager.getInstance().terminateSessionIfNecessary(request);
			
		} catch( Exception ex ) {
			LoggingFW.log(40000, this, ex.getMessage(), ex );
		} finally {
			// Tests the handler's connection but releases the local dbConn. If the handler
			// replaces its connection during handle(), the two no longer refer to the same object.
			if (handler.getDbConnection() != null ) {
				ConnectionPool.getInstance().releaseConnection(dbConn);
			}
		}
		return;
	}

	/**
	 * Records the requested operator and the current one as request attributes, then runs the
	 * normal flow.
	 */
	public void processRequest (String operation, HttpServletRequest request, HttpServletResponse response) {
		
		request.setAttribute("overwriteOperator", operation);
		request.setAttribute(ORIGINAL_OPERATOR, this.operation);		
		processRequest(request, response);
	}

	private void promptForLogin(HttpServletRequest request, HttpServletResponse response, String controllerPath) {
		
		// Remember the requested URL in the session so that the user can be redirected
		// to it after logging in. The operation is also passed in the nextLink request
		// attribute.
		
		String queryString = request.getRequestURI();
		if( request.getQueryString() != null ) {
			queryString += "?" + request.getQueryString();
		}
		request.getSession().setAttribute("nextLink", queryString);
		request.setAttribute( "nextLink", controllerPath + "?operation=" + operation );
		
		if (Settings.getInstance().getString("allowUsersToRetrieveLostPwd", "true").equals("false")) {
			request.setAttribute("hidePwdForgot", "true");
		}
		
		// Show the mobile login page to mobile devices
		
		if( isClientFromMobileDevice(request) ) {
			dispatchToJSP("/ipLogin.jsp", request, response);
		} else {
			dispatchToJSP("/Login.jsp", request, response);
		}
	}

	public void setAuthorizationLevel(int authorizationLevel) {
		this.authorizationLevel = authorizationLevel;
	}
	
	public void setCurrentUserName(String currentUserName) {
		this.currentUserName = currentUserName;
	}
	
	public void setTfaState(TwoFactorAuthState tfaState) {
		this.tfaState = tfaState;
	}
}
