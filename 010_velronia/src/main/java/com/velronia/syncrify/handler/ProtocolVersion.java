package com.velronia.syncrify.handler;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.util.LoginThrottle;
import com.velronia.sradef.util.VersionManager;
import com.velronia.sradef.servlet.base.TextRequestHandler;
import com.velronia.syncrify.core.DiskUsageCalculator;
import com.velronia.syncrify.users.DefaultUserHolder;
import com.velronia.syncrify.users.UserManager;
import com.velronia.syncrify.users.UserManagerFactory;

/**
 * Request: st=info, or User Id (uid) and Password (pwd)
 * Reply: Text
 * 
 * st=info											Response will be buildNumber|forceClientToUseFolderCache|saveClientBackupLog|disableServerToClient
 * 		Each flag is 1 or 0
 * Login Name or Password missing					Response will be 6
 * Blocked user or wrong Login Name and Password	Response will be 6|0|-1|-1|
 * Valid Login Name and Password 					Response will be 6|1|diskUsage|diskQuota|selFilter
 * 
 */
public class ProtocolVersion extends TextRequestHandler {
	@Override
	public boolean handle() {
		String mode = request.getParameter("st");
		
		if (mode != null && mode.equals("info")) {
			// Despite its name, this holds a pipe. For example, build 512 with only
			// saveClientBackupLog set replies "512|0|1|0".
			final String COMMA = "|";
			String base = "";
    		base = VersionManager.getInstance().getBuildNumber() + COMMA;
    		
    		base += (AppConfig.getInstance().getBooleanValue("forceClientToUseFolderCache") ? "1" : "0") + COMMA;
    		base += (AppConfig.getInstance().getBooleanValue("saveClientBackupLog") ? "1" : "0") + COMMA;
    		// The last field gets no trailing separator, unlike the failure reply "6|0|-1|-1|".
    		base += AppConfig.getInstance().getBooleanValue("disableServerToClient") ? "1" : "0";
    		displayText(base);
    		return true;
		}
		
		String emailAddress = request.getParameter("uid");
		String password = request.getParameter("pwd");
		
		String result = "";
		// Only null is checked here, so empty strings still go through to the lookup.
		if (emailAddress != null && password != null) {
			result = "6|";	// That is what the client expects to have first
		} else {
			displayText("6");
			return true;
		}
		
		// The password is converted before it is checked
		password = org.apache.commons.lang.g.a(password);
		
		// Are there are too many incorrect login attempts for this user?
		if (LoginThrottle.getInstance().isBlocked(request, emailAddress, password)) {
			LoggingFW.log(30000, this, "User: "+emailAddress+" is blocked. Too many incorrect login attempts were made.");
			// A blocked caller gets the same reply as a wrong password.
			result += 0+"|-1|-1|";
		} else {					
			// The email address and password are checked against the saved user info. 
			UserManager um = UserManagerFactory.getInstance().createUserManager();
			DefaultUserHolder userHolder = um.fetchUserHolder(emailAddress, password);
			if (userHolder == null) {
				result += 0+"|-1|-1|";
				// Record the failed attempt.
				LoginThrottle.getInstance().recordAttempt(request, emailAddress, password, false);			
			} else {			
				DiskUsageCalculator calc = new DiskUsageCalculator();
				long used = calc.calculateUsage(userHolder);
				
				// The field order is fixed for the client, e.g. "6|1|1048576|" followed by the
				// quota and the filter.
				result += "1|"+used+"|"+userHolder.getDiskQuotaAsFileSize()+"|"+userHolder.getSelFilterWithGlobalValue(true) ;
			}
		}
		
		displayText(result);
		return true;
	}
	
	
}
