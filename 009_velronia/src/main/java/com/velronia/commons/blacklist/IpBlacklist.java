package com.velronia.commons.blacklist;

import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.util.LoginAttemptTracker;

import java.util.List;

/**
 * The IP addresses currently blocked from logging in: those whose failed login attempts within
 * the lockout time reached maxAuthErrorsAllowed (5 unless set), as SecurityAlerter blocks them.
 */
public final class IpBlacklist {

	private static IpBlacklist instance = null;

	private IpBlacklist() {
	}

	public static synchronized IpBlacklist getInstance() {
		if (instance == null) {
			instance = new IpBlacklist();
		}
		return instance;
	}

	/**
	 * @return the blocked addresses (String)
	 */
	public final List getBlacklistedIps() {
		int max = (int) AppConfig.getInstance().getLongValue("maxAuthErrorsAllowed", 5);
		return LoginAttemptTracker.getInstance().getBlockedAddresses(max);
	}
}
