/*
 * Answers login and lookup questions about users, creating a fresh UserManager for each call.
 * checkLogin returns 1 for an accepted login and -1 in three cases: unknown credentials, an
 * inactive account, or a client IP outside the user's allowed list. An empty allowed list lets in
 * any IP. The two lookup methods fetch the user by name alone and pass a null password.
 */
package com.velronia.sradef.access;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.SecurityManager;
import com.velronia.syncrify.users.DefaultUserHolder;
import com.velronia.syncrify.users.UserManager;
import com.velronia.syncrify.users.UserManagerFactory;

public class UserAuthenticator
{
    public int checkLogin(String j_username, String j_password, String clientIP)
    {
        UserManager userManager = UserManagerFactory.getInstance().createUserManager();
        DefaultUserHolder holder = userManager.fetchUserHolder(j_username, j_password);
        if (holder == null)
            return -1;
        if (!holder.isActive())
        {
            LoggingFW.log(LoggingFW.WARN, this, "An inactive user (" +holder.getLogin() +")" +"tried to connect to the web interface. ");
            return -1;
        }
    	else
        {
            String allowedIPs = holder.getAllowedIPAddresses();
            // A null or blank allowed-IP setting means no restriction, so the login succeeds
            // whatever clientIP is.
            if (allowedIPs == null || allowedIPs.trim().length() <= 0)
                return 1;
            else
            {
                if (SecurityManager.searchForAllowedIP(allowedIPs, clientIP))
	                return 1;
                else
	                return -1;
            }
        }
    }
    
    public String getAllowedIPs(String j_username)
    {
        UserManager userManager = UserManagerFactory.getInstance().createUserManager();
        // Returns an empty string for an unknown user, but for a known user returns whatever the
        // holder stores, which may be null.
        DefaultUserHolder holder = userManager.fetchUserHolder(j_username, null);
        if (holder == null)
            return "";
        return holder.getAllowedIPAddresses();
    }
    
    public String getUserPassword(String j_username)
    {
        UserManager userManager = UserManagerFactory.getInstance().createUserManager();
        DefaultUserHolder holder = userManager.fetchUserHolder(j_username, null);
        if (holder == null)
            return null;
        return holder.getPassword();
    }
    
}
