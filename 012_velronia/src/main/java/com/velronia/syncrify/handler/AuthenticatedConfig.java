/*
 * Checks the uid and pwd parameters and, if the account is neither blocked nor rejected, answers
 * with a small UTF-8 XML document built in a StringBuffer. A blocked account gets a 401 and is not
 * checked further. A failed lookup gets a 401, an activity log entry and a failed attempt recorded
 * with the tracker. On success the document holds the encoded encryption key or an empty value,
 * whether versioning is on for the user, and the configured folder name.
 */
package com.velronia.syncrify.handler;

import com.velronia.ajaxfe.netutil.ActivityLogger;
import com.velronia.commons.util.FormatUtil;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.servlet.base.AbstractPageHandler;
import com.velronia.sradef.util.LoginAttemptTracker;
import com.velronia.syncrify.cache.EncryptionKeyManager;
import com.velronia.syncrify.users.DefaultUserHolder;
import com.velronia.syncrify.users.UserManagerFactory;

/**
 * Authenticate a user and return a few configuration options.
 */
public class AuthenticatedConfig extends AbstractPageHandler {

	public boolean handle() {
		String userID      = request.getParameter("uid");  
    	String userPassword= request.getParameter("pwd");
    	
    	// -------------------------------------------------------------------------------------------------------/
    	// Was this account blocked?
    	// -------------------------------------------------------------------------------------------------------/
		if (LoginAttemptTracker.getInstance().isBlocked(request, userID, userPassword)) {
			LoggingFW.log(LoggingFW.WARN, this, "User: " + userID + " is blocked from doing anything. Too many incorrect login attempts.");
			send401();
			return true;
		}
    	// -------------------------------------------------------------------------------------------------------/
    	
    	DefaultUserHolder userHolder; 
    	// A null holder is the only sign of failed authentication here. The tracker records the
    	// failure so later isBlocked checks can refuse this user.
    	if ((userHolder  = UserManagerFactory.getInstance().createUserManager().fetchUserHolder(userID, userPassword)) == null) {
    		ActivityLogger.getInstance().logAction(request, 14, "Request received to fetch configuration from an unauthorized user " + userID);
    		send401();
    		LoginAttemptTracker.getInstance().recordAttempt(request, userID, userPassword, false);
    		return true;
    		
    	}

    	StringBuffer dataBuffer = new StringBuffer();
		dataBuffer.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n");
		dataBuffer.append("<AuthConfig>\r\n");
		String encPass = null;
		// The key is sent only when SyncriBoxUseEncryption is true and the key manager reports a
		// loaded key; otherwise EncPass stays empty.
		encPass = AppConfig.getInstance().getBooleanValue("SyncriBoxUseEncryption") && EncryptionKeyManager.getInstance().isLoaded() ? FormatUtil.encodeSecret(encPass = EncryptionKeyManager.getInstance().getEncryptionKey()) : "";
		dataBuffer.append("<EncPass>").append(encPass).append("</EncPass>\r\n");
		// Versioning counts as enabled for any positive number of versions to keep, so 0 gives
		// false and 3 gives true.
		dataBuffer.append("<VersioningEnabled>").append(userHolder.getNumVersionsToKeep() > 0).append("</VersioningEnabled>\r\n");
		dataBuffer.append("<AppFolderName>").append(AppConfig.getInstance().getStringValue("SyncriBoxFolderName")).append("</AppFolderName>\r\n");
		
		dataBuffer.append("</AuthConfig>\r\n");
		displayXML(dataBuffer.toString(), "UTF-8");

    	
    	return true;
	}

}
