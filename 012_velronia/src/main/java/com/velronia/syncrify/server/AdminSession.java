package com.velronia.syncrify.server;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.AppConfig;
import com.velronia.syncrify.admin.RemoteAdminRegistry;
import com.velronia.syncrify.bean.ActiveClientBean;
import com.velronia.syncrify.bean.PingDataForProfile;
import com.velronia.syncrify.cache.PasswordCache;
import com.velronia.syncrify.record.ClientRecord;

import java.util.ListIterator;

/************************************************************************
 * Client record of a session that may be administered remotely.
 ************************************************************************/
public final class AdminSession extends ClientRecord {

	public static long instanceCount = 0;

	private Thread handlerThread;

	// URL the client used to connect
	private String connectingUrl;

	public AdminSession() {
		super();
		// This is a rough live-object counter: it goes up here and down in finalize. It is not
		// synchronized and depends on when the garbage collector runs.
		instanceCount++;
	}

	@Override
	public final ActiveClientBean getActiveClientBean() {
		ActiveClientBean srg = super.getActiveClientBean();
		
		// The Active Client Record made for the admin client for monitoring
		// purposes, contains the URL with which the admin connected to
		// the Syncrify server.
		srg.setConnectingUrlOnClient(this.connectingUrl);
		return srg;
	}

	/**************************************************************************
	 * 
	 * @see java.lang.Object#finalize()
	 **************************************************************************/
	@Override
	public final void finalize() {
		instanceCount--;
	}

	public final Thread getHandlerThread() {
		return handlerThread;
	}

	/*************************************************************************
	 * Queues a command telling the client to update its local copy of the
	 * password. This request does NOT update the password itself.
	 * 
	 * The client's profiles are searched (only those whose host matches
	 * serverHost, if "MatchHostNameWhenUpdPwd" is set) for the first uid
	 * that has a password stored for uid1 + "_" + the client name.
	 *************************************************************************/
	public final void sendPasswordUpdate(String serverHost, String uid1) {

		// Nothing is queued unless the record state is 1.
		if (super.getState() != 1) {
			return;
		}
		
		String newPassword = null;
		String uid2 = null;

		// Locate the ID profile for this location
		int updatePreference = 0;
		String matchString = uid1 + "_" + clientName;

		// Check if ID host name or IP address in the profile has to match the
		// serverHost
		boolean partnerHasToMatch = AppConfig.getInstance().getBooleanValue("MatchHostNameWhenUpdPwd");
		if (partnerHasToMatch) {
			updatePreference = 1;
		} else {
			updatePreference = 0;
		}
		// The first profile whose uid has a cached password wins, so later matching profiles are
		// ignored.
		for (ListIterator li = profiles.listIterator(); li.hasNext();) {

			PingDataForProfile profileBean = (PingDataForProfile) li.next();

			// When host matching is on, profiles are compared to serverHost by host name, ignoring
			// letter case.
			if (partnerHasToMatch && profileBean.getServerHost().equalsIgnoreCase(serverHost) == false) {
				continue;
			}

			uid2 = profileBean.getUid();

			newPassword = PasswordCache.getInstance().getPassword(matchString, uid2);
			if (newPassword != null) {
				break;
			}

		}

		if (newPassword == null) {
			return;
		}

		// Format of the string should be
		// updPasswordPreference|isPartnerIdentifierImportant|uid2|newPassword|host
		String data = "1" + "|" + updatePreference + "|" + uid2 + "|" + newPassword + "|"
				+ serverHost;

		// Specify the action and add the data
		super.setAction(5);
		super.setPayload(data);
	}

	/*********************************************************************************
	 * Runs the session for administration
	 *********************************************************************************/
	public final void runAdminSession(AdminSession adminSession) {
		// The handler thread is stored so other code can interrupt this sleep. It is cleared at
		// the end so a finished session cannot be interrupted.
		handlerThread = Thread.currentThread();

		if (adminSession.isRemoteAdminAllowed()) {
			LoggingFW.log(10000, this, "Remote admin is allowed.");

			if (RemoteAdminRegistry.getInstance().isAdminWaiting(adminSession.getClientKey(), false)) {

				if (managedData != null && managedData.trim().length() > 0) {
					LoggingFW.log(10000, this, "Managed data returned from client: " + managedData);
				}
				RemoteAdminRegistry.getInstance().storeManagedData(getClientKey(), managedData);
				// Sleep for a long time
				long startTime = System.currentTimeMillis();
				// pingSleepTime is in minutes; the default of 10 gives 600000 ms.
				long sleepTime = 60000L * AppConfig.getInstance().getIntValue("pingSleepTime", 10);
				try {
					Thread.sleep(sleepTime);
					// If the full sleep passes without interruption, the session gets action
					// 100000 and an empty payload.
					adminSession.payload = "";
					adminSession.action = 100000;
				} catch (InterruptedException e1) {
					// Interrupted: hand the pending action and payload over
					adminSession.payload = payload;
					adminSession.action = action;
					action = 1;
					payload = "";
				}
				long endTime = System.currentTimeMillis();
				LoggingFW.log(10000, this, "Woke up from sleep after " + (endTime - startTime) + " ms. - " + adminSession.action + ", payload: "
						+ adminSession.payload);
			} else {
				LoggingFW.log(10000, this, "No one wants to administer this client");
			}

		}
		handlerThread = null;		
	}

	public final void setConnectingUrl(String connectingUrl) {
		this.connectingUrl = connectingUrl;
	}

}
