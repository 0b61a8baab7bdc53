/*
 * Authenticates an administrator login from the "uid" and "pwd" parameters. On an image site
 * SecurityManager is asked for an access level first. If no level comes back, or the site is not
 * an image site, ExSITEADMIN checks the credentials against the site directory and is stored in
 * the session. On success the level and user name go to the worker and the session, the attempt is
 * recorded, and the browser is redirected to a stored "nextLink", else a local "nl" target, else
 * the default operation.
 */
package com.velronia.sradef.handler;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.config.SecurityManager;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.sradef.db.ExSITEADMIN;
import com.velronia.sradef.servlet.base.AbstractPageHandler;
import com.velronia.sradef.util.LoginAttemptTracker;
import com.velronia.sradef.util.SiteProfileManager;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

public class MultiHostLoginHandler extends AbstractPageHandler {

	@Override
	public boolean handle() {
		ExSITEADMIN      siteAdmin       = null;
		String           userName        = request.getParameter("uid");
		String           password        = request.getParameter("pwd");
		String           nextOperation   = null;
		String           url             = StaticConfig.getInstance().getControllerPath();
    	// -1 means no level has been determined yet, which sends the login to the database check.
    	int				 authorizationLevel = -1;

		// The user name must contain a non-blank character, while the password is only checked for
		// null; this path returns to HomePage.jsp without recording an attempt.
		if ((userName == null) || (password == null) || userName.trim().length() == 0) {
			request.setAttribute("errorMessage", "Invalid user id or password. Please try again...");
			this.dispatchToJsp ("HomePage.jsp");
			return true;
		}
		    	    		   
		// Initialize the security module
		SecurityManager.getInstance().initializeSecurity ("admin", "YOUR_ADMIN_PASSWORD", false);
		
		if (SiteProfileManager.getInstance().isImageSite (request)) {
			 authorizationLevel = SecurityManager.getInstance().checkUser (userName, password, request);
		}
		
		
		// If the site specific structure could not determine the level
		if (authorizationLevel == -1) {		
			siteAdmin        = new ExSITEADMIN (dbConnection);
	    	
			// A failed check logs the remote address, records a failed attempt and shows
			// Login.jsp.
			if (!siteAdmin.authenticate (userName, password, SiteProfileManager.getInstance().getSiteDirectory (request))) {
		    	LoggingFW.log  (LoggingFW.ERROR, this, "An unsuccessful login attempt was made from " + request.getRemoteAddr() + ", uid = " + userName);			
		    	request.setAttribute("errorMessage", "Invalid user id or password. Please try again...");
		    	LoginAttemptTracker.getInstance().recordAttempt (request, userName, userName, false);
                dispatchToJsp("Login.jsp");
                return true;
				
		    }
			siteAdmin.detach();

			// The record is detached before being stored in the session as "AdminUser".
			request.getSession().setAttribute("AdminUser", siteAdmin);
			authorizationLevel = siteAdmin.getAccesslevel();
    	}
			       
    	// Set the user name and authorization level in the worker
		worker.setAccessLevel (authorizationLevel);
	    worker.setUserName (userName);
	    
		LoginAttemptTracker.getInstance().recordAttempt (request, userName, userName, true);

	    // The level is stored as a string, for example "3".
	    request.getSession().setAttribute ("authLevel", String.valueOf (authorizationLevel));
	    request.getSession().setAttribute ("userName" , userName);
	  
	    // A "nextLink" already in the session is used as stored; only the "nl" parameter goes
	    // through isLocalTarget, and a rejected value falls back to the default operation.
	    nextOperation = (String)request.getSession().getAttribute("nextLink");
	    if (nextOperation == null) {
	    	nextOperation = request.getParameter("nl");
	    	if (nextOperation != null && !isLocalTarget (nextOperation)) {
	    		nextOperation = null;
	    	}
	    }
	    
	    if (nextOperation == null) {
	    	// Falls back to operation "0" when AppConfig has no "defaultOperation".
	    	nextOperation = url + "?operation=" + AppConfig.getInstance().getStringValue ("defaultOperation", "0");
	    }
	    
	    try {
			this.response.sendRedirect(nextOperation);
		} catch (IOException ex) {
			LoggingFW.log (LoggingFW.WARN, this, ex.getMessage());
		}
		return true;
	}

	/**
	 * Accepts relative targets with no scheme and no authority, such as "/admin?op=3" or
	 * "page.jsp", and absolute http or https URLs whose host equals the request's server name,
	 * ignoring case and port. It rejects anything containing a backslash, anything starting with
	 * "//", other schemes and unparseable URIs.
	 */
	private boolean isLocalTarget (String target) {
		if (target.indexOf('\\') != -1 || target.startsWith("//")) {
			return false;
		}
		try {
			URI uri = new URI (target);
			if (uri.getScheme() == null && uri.getRawAuthority() == null) {
				return true;
			}
			String scheme = uri.getScheme();
			return scheme != null && (scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https"))
					&& uri.getHost() != null && uri.getHost().equalsIgnoreCase(request.getServerName());
		} catch (URISyntaxException ex) {
			return false;
		}
	}
}
