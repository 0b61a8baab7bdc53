/*
 * Answers client queries selected by the st parameter. info gives build and setting flags, dr
 * gives disaster-recovery settings, and rhdr echoes the request headers. Any other st value is a
 * credentialed check that replies with the protocol version followed by account details. Each
 * reply is one pipe-separated line of text.
 */
package com.velronia.syncrify.handler;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.servlet.base.AbstractPageHandler;
import com.velronia.sradef.util.LoginAttemptTracker;
import com.velronia.sradef.util.VersionManager;
import com.velronia.syncrify.cache.DiskUsageCalculator;
import com.velronia.syncrify.cache.UpdateChecker;
import com.velronia.syncrify.dr.DrBackupManager;
import com.velronia.syncrify.users.DefaultUserHolder;
import com.velronia.syncrify.users.UserManager;
import com.velronia.syncrify.users.UserManagerFactory;

import java.util.TimeZone;

/**
 * Reports the protocol version and server information to clients.
 *
 */
public class ProtocolVersion extends AbstractPageHandler {

	public boolean handle() {

		String p = request.getParameter("st");
		if ( p!= null && p.equals("info")) {
			
			long expiry = UpdateChecker.getInstance().getExpiryTime();
			int latestBuild = UpdateChecker.getInstance().getLatestBuild();
			// Example: build 512 with only saveClientBackupLog enabled gives
			// "512|0|1|0|expiry|latestBuild". The three flags are always "1" or "0".
			displayText(
					VersionManager.getInstance().getBuildNumber() + "|"
					+ (AppConfig.getInstance().getBooleanValue("forceClientToUseFolderCache") ? "1" : "0") + "|"
					+ (AppConfig.getInstance().getBooleanValue("saveClientBackupLog") ? "1" : "0") + "|"
					+ (AppConfig.getInstance().getBooleanValue("disableServerToClient") ? "1" : "0") + "|" + expiry 
					+ "|" + latestBuild
					);
		}
		
		// Returns 1|drType|serverType|tzOffsetMillis
		else if ( p!= null && p.equals("dr")) { 
			// drType falls back to 0 when the key is not configured.
			int drType = AppConfig.getInstance().getIntValue("drType", 0);
			displayText(
					"1|" + drType + "|" + DrBackupManager.getInstance().getServerType() + "|" + TimeZone.getDefault().getOffset(System.currentTimeMillis()));

		}
		
		else if ( p!= null && p.equals("rhdr")) {
			displayText(
					getAllRequestHeaders());

		}
		
		/* Request comes from client. Send information back to client. */
		else {
			
			String u = request.getParameter("uid");
			String pass = request.getParameter("pwd");
			// Without credentials only the protocol version is returned
			if ( u == null || pass == null ) { 
				// Without credentials, the bare version "6" lets a client check compatibility
				// before it logs in.
				displayText("6");
				return true;
			}
			// Possible result codes / content: "6|0|-1|-1|", "6|1|$usedSpace|$diskQuota|$sel"
			StringBuilder sb = new StringBuilder("6|");
			// The block check and the user lookup both receive the result of this call, not the
			// raw pwd parameter.
			String hash = org.apache.commons.lang.g.a(pass);
			if (LoginAttemptTracker.getInstance().isBlocked(request, u, hash)) {
				
				LoggingFW.log(LoggingFW.WARN, this, "User: " + u + " is blocked. Too many incorrect login attempts were made.");
				// A blocked user gets the same "0|-1|-1|" as a failed login, so the two cases look
				// the same to the client.
				sb.append("0|-1|-1|");
				displayText(sb.toString());
				return true;
			}

			UserManager usm = UserManagerFactory.getInstance().createUserManager();
			DefaultUserHolder h  = usm.fetchUserHolder(u,hash);
			if ( h == null ) {
				sb.append("0|-1|-1|");
				// Only failed lookups are recorded here. A successful one records no attempt.
				LoginAttemptTracker.getInstance().recordAttempt(request, u, hash, false);
				
			} else {
				DiskUsageCalculator duc = new DiskUsageCalculator ();
				long du = duc.computeDiskUsage(h); 
				// Success reply: 1, used disk space, quota, then the selection filter including
				// the global value.
				sb.append("1|").append(du).append("|").append(h.getDiskQuotaAsFileSize()).append("|").append(h.getSelFilterWithGlobalValue(true));
			}
			
			displayText(sb.toString());
		}

		return true;
	}
}
