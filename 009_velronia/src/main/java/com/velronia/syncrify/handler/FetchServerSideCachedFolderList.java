/*
 * Answers a client's request about folders cached on the server for one user profile, replying
 * with plain-text status lines. Checks run in a fixed order: server caching is enabled, the login
 * is not blocked, a profile name is present, and the credentials are valid. A positive "lat"
 * parameter only records an access time in ServerSideFolderCache. Otherwise the cached folder
 * names are read into a buffer and returned after a status line and a "LAT:" line carrying the
 * server's current time.
 */
package com.velronia.syncrify.handler;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.util.LoginAttemptTracker;
import com.velronia.syncrify.cache.ServerSideFolderCache;
import com.velronia.syncrify.users.DefaultUserHolder;
import com.velronia.syncrify.users.UserManager;
import com.velronia.syncrify.users.UserManagerFactory;
import com.velronia.ajaxfe.netutil.ActivityLogger;

/**
 * This handler is called by Syncrify's client to retrieve list of folders that
 * have been modified on the server side.
 */
public class FetchServerSideCachedFolderList extends SyncrifyHandler {

	/** Normal Constructor */
	public FetchServerSideCachedFolderList() {
	}

	@Override
	protected void dealWithIt() {
		String profileName = request.getParameter("pn");
		String accessTime = request.getParameter("tlf");
		String userName = request.getParameter("uid");
		String password = request.getParameter("pwd"); 
		String clientId = request.getParameter("cid");		
		// A missing lat becomes 0, which selects the read path below; a non-numeric value makes
		// Long.parseLong throw before any check runs.
		long lat = (request.getParameter("lat")==null)?0:Long.parseLong(request.getParameter("lat")); 
		
		boolean isCachingEnabledOnServer = 	AppConfig.getInstance().getBooleanValue("ssCacheEnabled");

		if (!isCachingEnabledOnServer) {
			displayText("NO_CACHING");
			return;
		}
		
		// The block check comes before the profile and credential checks, so a blocked user gets
		// ACCESS_DENIED even for an incomplete request.
		if (LoginAttemptTracker.getInstance().isBlocked(this.request, userName, password)) {
			LoggingFW.log(LoggingFW.WARN, this,"User: " + userName	+ " is blocked from fetching FList. Too many incorrect login attempts.");
			displayText("ACCESS_DENIED");
			return;
		}
		
		if (profileName == null || profileName.trim().length() == 0) {
			displayText("INCOMPLETE_REQUEST");
			return;
		}
		UserManager um = UserManagerFactory.getInstance().createUserManager();	
		DefaultUserHolder uh = um.fetchUserHolder(userName, password);        
		if (uh == null) { // User name and password is wrong
			ActivityLogger.getInstance().logAction(request, 14 , "FSSCFL request received from an unauthroized user. User name " + userName + ", profile name = " + profileName); 
			// Only failures are recorded here, and isBlocked consults these records on later
			// requests.
			LoginAttemptTracker.getInstance().recordAttempt(request, userName, password, false);
			displayText("ERROR: Not authorized. Ensure user id and/or password is correct."); 
			return;
		}
		
		// A positive lat only reports the client's access time, tagged with the "LAT_" prefix, and
		// nothing is read from the cache.
		if (lat > 0 ) {  
			ServerSideFolderCache.getInstance().recordAccess(userName, profileName,	accessTime, clientId, lat, "LAT_");
			displayText("OK");
		} else {
			// This timestamp is taken before the cache is read, so the time sent back precedes the
			// read.
			long latFromServer = System.currentTimeMillis();
			StringBuffer names = new StringBuffer();
	
			// readCachedPaths fills names and returns a code: 0 means nothing was modified, -1
			// tells the client to ignore the cache, and a positive value is logged as the folder
			// count.
			int fetchResult= ServerSideFolderCache.getInstance().readCachedPaths(userName, profileName, accessTime, clientId, names);				
			if (fetchResult==0) { // No modified folder, retuning nothing.
				// The header ends with a blank line (two CRLFs), and any folder names follow it.
				String finalResp = "NOTHING_TO_SEND\r\nLAT: " + latFromServer + "\r\n\r\n";
				if (LoggingFW.isDebugEnabled("FetchSSCFL")) {
					LoggingFW.log(LoggingFW.DEBUG,	"FetchSSCFL","Nothing to send for SSC. User: " + userName + ", profile: " + profileName + ", TLF: " +	accessTime + ", clientID: " + clientId);
				}
				displayText(finalResp);				
			} else if (fetchResult==-1 ||fetchResult==0  ) {
				// Tell the client to ignore the server-side cache
				String finalResp = "IGNORE_PLEASE\r\nLAT: " + latFromServer + "\r\n\r\n" + names.toString();
				displayText(finalResp);
				if (LoggingFW.isDebugEnabled("FetchSSCFL")) {
					LoggingFW.log(LoggingFW.DEBUG, "FetchSSCFL","Ignore SSCache. User: " + userName	+ ", profile: " + profileName	+ ", TLF: "	+ accessTime + ", clientID: " + clientId);
				}
			} else if (fetchResult>0) {
				String finalResp = "SUCCESS\r\nLAT: " + latFromServer + "\r\n\r\n" + names.toString();
				displayText(finalResp);
				if (LoggingFW.isDebugEnabled("FetchSSCFL")) {
					LoggingFW.log(LoggingFW.DEBUG, "FetchSSCFL","SSCache folder count: "	+ fetchResult + ". User: " + userName	+ ", profile: " + profileName	+ ", TLF: "	+ accessTime + ", clientID: " + clientId);
				}
				
			} else {
				LoggingFW.log(LoggingFW.ERROR, this,"ServerSideFolderCacheManager.fetchModifiedFolderNames returned an invalid code: " + fetchResult);	
			}
		}
	}
}
