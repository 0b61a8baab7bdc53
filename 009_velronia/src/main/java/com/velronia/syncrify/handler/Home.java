/*
 * Picks the page for the home request from the worker's role. Role 1 goes to "explore". Role 2
 * goes through a disaster-recovery screen, a license reminder or "news". Any other role goes to a
 * fixed target. Session attributes make the disaster-recovery screen and the reminder appear only
 * once per session.
 */
package com.velronia.syncrify.handler;

import com.velronia.commons.util.GenericUtils;
import com.velronia.sradef.config.AppConfig;
import com.velronia.syncrify.cache.LicenseChecker;
import com.velronia.syncrify.cache.TimestampGuard;
import com.velronia.syncrify.cache.VersionChecker;
import com.velronia.syncrify.dr.DrBackupManager;

/**
 * Depending on the user's role and other configuration parameters, this class
 * directs the request to the appropriate page.
 */
public class Home extends SyncrifyHandler {

	/** Normal Constructor */
	public Home() {
	}

	@Override
	public void dealWithIt() {
		TimestampGuard tg = new TimestampGuard();

		if (worker.getRole() == 1) {
			worker.forwardTo("explore", request, response);
		} else if (worker.getRole() == 2) {

			boolean alreadyReminded = (request.getSession().getAttribute(
							"userHasBeenRemindedAboutSCR") != null);

			DrBackupManager drbm = DrBackupManager.getInstance();
			// Only disaster-recovery type 1 takes this branch. The first visit in a session shows
			// "drsc" and sets a flag, and later visits go to a fixed target.
			boolean isDR = DrBackupManager.getDrType()==1;
			if (isDR) {
				String displayed = (String)request.getSession().getAttribute("drscAlreadyDisplayed");
				if (displayed==null) {
					worker.forwardTo("drsc", request, response);
					request.getSession().setAttribute("drscAlreadyDisplayed","yes");
				} else {
					worker.forwardTo(GenericUtils.shiftCharsForward("fhemnb"), request, response);
				}
			} else if (!alreadyReminded) {
				LicenseChecker licChkr = new LicenseChecker();
				int status = licChkr.getStatus();
				boolean isExpiryNear = false;				
				if (! AppConfig.getInstance().getBooleanValue("doNotReminderForSE")) {
					// The reminder needs a license status of at least 2, no active trial and a
					// near expiry, and it is skipped entirely when doNotReminderForSE is set.
					boolean showReminder = (status >= 2);
					if (showReminder) {
						if (licChkr.isTrialActive()) {
							showReminder = false;
						} else {
							isExpiryNear = VersionChecker.getInstance().isExpiryNear(true);
							showReminder = isExpiryNear;
						}
					}
					if (showReminder) {
						worker.forwardTo("suppr", request, response);
						request.getSession().setAttribute(
								"userHasBeenRemindedAboutSCR", "true");
						// Returning here prevents a second forward to "news" in the same request.
						return;
					}
				}
				worker.forwardTo("news", request, response);
			} else {
				worker.forwardTo("news", request, response);
			}
		} else {
			worker.forwardTo(GenericUtils.shiftCharsForward("stna`"), request, response);
		}
	}
}
