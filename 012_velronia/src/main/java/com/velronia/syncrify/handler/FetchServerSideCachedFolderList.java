package com.velronia.syncrify.handler;

import com.velronia.ajaxfe.netutil.ActivityLogger;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.util.LoginAttemptTracker;
import com.velronia.syncrify.profile.PingRecord;
import com.velronia.syncrify.cache.SsCacheManager;
import com.velronia.syncrify.users.DefaultUserHolder;
import com.velronia.syncrify.users.UserManager;
import com.velronia.syncrify.users.UserManagerFactory;

/**
 * This handler fetches the folder names for which the server side cache was 
 * found to be invalid by SSCM.<br>
 */
public class FetchServerSideCachedFolderList extends SyncrifyHandler {
		
	@Override
	protected void dealWithIt( ) {
		
		String profileName = request.getParameter( "pn" );
		String transLogFile = request.getParameter( "tlf" );
		String userId =   request.getParameter( "uid" );
		String password = request.getParameter( "pwd" );
		String profileType = request.getParameter( "pType" );
		String clientId = request.getParameter( "cid" );
		// A non-numeric lat throws here, before any login check.
		long clientLatency = request.getParameter("lat") == null ? 0 : Long.parseLong( request.getParameter("lat") );
				
		if ( profileType == null ) {
			// Defaulting to profile
			profileType = PingRecord.TYPE_DEFAULT;
		}

		// The cache switch is checked before authentication, so "NO_CACHING" is returned even to
		// unknown or blocked callers.
		if ( AppConfig.getInstance().getBooleanValue( "ssCacheEnabled" ) == false || profileType.equals( PingRecord.TYPE_OTHER ) ) {
			// Server side cache is either turned off or not used for this profile type.
			// Either way, the caller should stop inquiring.
			displayText( "NO_CACHING" );
			return;
		}
		
		if ( LoginAttemptTracker.getInstance().isBlocked(request, userId,  password ) ) {
			LoggingFW.log ( 30000, this, "User: " + userId + " is blocked from fetching FList. Too many incorrect login attempts." );
			displayText( "ACCESS_DENIED" );
			return;
		}
		
		
		if ( profileName == null || profileName.trim().length() == 0 ) {
			// The profile name is required
			displayText( "INCOMPLETE_REQUEST" );
			return;
		}
		
		
		DefaultUserHolder uh = null;
		
		UserManager url = UserManagerFactory.getInstance().createUserManager();
		if ( ( uh = url.fetchUserHolder( userId, password ) ) == null ) {
			// User does not exist...
			ActivityLogger.getInstance().log( request, 14, "FSSCFL request received from an unauthroized user. User name " + userId + ", profile name = " + profileName );
			LoginAttemptTracker.getInstance().recordAttempt( request, userId, password, false );
			displayText( "ERROR: Not authorized. Ensure user id and/or password is correct." );
			return;
		}
		
		// If this request only reports the latency, record it and stop here
		if ( clientLatency > 0 ) {
			SsCacheManager.getInstance().updateLatency( userId, profileName, transLogFile, clientId, clientLatency, "LAT_" );
			displayText( "OK" );
			return;
		}
		
		// This server time is sent back on the LAT line so the client can work out its latency for
		// the next report call.
		long aLat = System.currentTimeMillis() ;
		StringBuffer result = new StringBuffer();
		// The return code decides the reply: 0 nothing to send, -1 ignore the cache, a positive
		// value is the count of folder names written into result.
		int rc = SsCacheManager.getInstance().fetchModifiedFolderNames( userId, profileName, transLogFile, clientId, result);
		
		if ( rc == 0 ) {
			// Nothing to send for this one.
			String txt = "NOTHING_TO_SEND\r\nLAT: " + aLat + "\r\n\r\n";
			if ( LoggingFW.isDebugEnabled( "FetchSSCFL" ) ) {
				LoggingFW.log(10000, "FetchSSCFL", "Nothing to send for SSC. User: " + userId + ", profile: " + profileName + ", TLF: " + transLogFile + ", clientID: " + clientId );
			}
			displayText( txt );
		} else if ( rc == -1 ) {
			String s = "IGNORE_PLEASE\r\nLAT: " + aLat + "\r\n\r\n";
			displayText( s + result.toString() );
			if ( LoggingFW.isDebugEnabled( "FetchSSCFL" ) ) {
				LoggingFW.log(10000, "FetchSSCFL", "Ignore SSCache. User: " + userId + ", profile: " + profileName + ", TLF: " + transLogFile + ", clientID: " + clientId );
			}
		} else if ( rc > 0 ) {
			// .. > 0 means that there are some folder names to be displayed
			String s = "SUCCESS\r\nLAT: " + aLat + "\r\n\r\n";
			
			displayText( s + result.toString() );
			if ( LoggingFW.isDebugEnabled( "FetchSSCFL" )  ) {
				LoggingFW.log(10000, "FetchSSCFL", "SSCache folder count: " + rc + ". User: " + userId + ", profile: " + profileName + ", TLF: " + transLogFile + ", clientID: " + clientId);
			}
		} else {
			// Unexpected return code
			LoggingFW.log( 40000, this, "ServerSideFolderCacheManager.fetchModifiedFolderNames returned an invalid code: " + rc );
		}
	}
}
