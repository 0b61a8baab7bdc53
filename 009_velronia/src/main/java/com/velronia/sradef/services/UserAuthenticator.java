/*
 * Decides whether a login may use the web interface and looks up per-user data through a
 * UserManager created by UserManagerFactory on each call. authenticate returns 1 to allow and -1
 * to refuse. In order, it checks the userLoginDisabled flag against the remote address, then the
 * credentials, then the account's active state, then the user's allowed IP list.
 */
package com.velronia.sradef.services;

import com.velronia.ajaxfe.netutil.RegexUtil;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.AppConfig;
import com.velronia.syncrify.users.DefaultUserHolder;
import com.velronia.syncrify.users.UserManager;
import com.velronia.syncrify.users.UserManagerFactory;

//	----------------------------------------------------
//	UserAuthenticator
//	----------------------------------------------------
public class UserAuthenticator {

	public int authenticate(String login, String password, String remoteIP)
	{
        UserManager			userManager;
        DefaultUserHolder 	userHolder;
        String				allowedIPs;
        boolean				anyIPAllowed;

        // When this flag is true, only requests from a local address pass on to the credential
        // check; every other address gets -1.
        anyIPAllowed 	= AppConfig.getInstance().getBooleanValue("userLoginDisabled");

        if (anyIPAllowed && !RegexUtil.isLocalAddress(remoteIP)) {
            return -1;
        }

        userManager = UserManagerFactory.getInstance().createUserManager();
        // A null holder from the user manager for this login and password means refusal.
        if ((userHolder = userManager.fetchUserHolder(login, password)) == null) {
            return -1;
        }
        if (!userHolder.isActive()) {
            LoggingFW.log(LoggingFW.WARN, this, "An inactive user (" +
                    userHolder.getLogin() + ")tried to connect to the web interface. ");
            return -1;
        }
        allowedIPs = userHolder.getAllowedIPAddresses();
        // A null, empty or all-blank list places no IP restriction, so a valid active user is
        // accepted from anywhere.
        if (allowedIPs == null || allowedIPs.trim().length() <= 0) {
            return 1;													// No IP has been restricted; allowed to access
        } else {

            // Now look for an allowed access from this IP Address
            if (com.velronia.sradef.config.SecurityManager.searchForAllowedIP(allowedIPs, remoteIP)) {
                return 1;
            }
            return -1;	// IP Address is not in the user's allowed list
        }

	}

	/**
	 * Returns "" for an unknown login, but a known user with no list yields whatever the holder
	 * returns, which may be null.
	 */
	public String getAllowedIPAddresses(String login)
	{
        UserManager			userManager;
        DefaultUserHolder 	userHolder;

        userManager = UserManagerFactory.getInstance().createUserManager();
        if ( (userHolder=userManager.fetchUserHolder(login, null)) == null)
            return "";
        return userHolder.getAllowedIPAddresses();
	}

	public String getPassword(String login)
	{
        UserManager			userManager;
        DefaultUserHolder 	userHolder;

        userManager = UserManagerFactory.getInstance().createUserManager();
        if ( (userHolder=userManager.fetchUserHolder(login, null)) == null)
            return null;
        return userHolder.getPassword();
	}
}
