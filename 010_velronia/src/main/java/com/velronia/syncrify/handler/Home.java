/*
 * Routes the home request by the worker's access level. Level 1 goes to the explore view.
 * Administrators see the news page, or a reminder page once per session. Any other level goes to a
 * separate forward target.
 */
package com.velronia.syncrify.handler;

import com.velronia.commons.util.GenericUtils;
import com.velronia.sradef.config.AppConfig;
import com.velronia.syncrify.cache.LicenseChecker;
import com.velronia.syncrify.cache.UpdateChecker;
import com.velronia.syncrify.core.TrialPeriod;

public class Home 
extends SyncrifyHandler {

    @Override
    public void dealWithIt () {
        new TrialPeriod();
        
        if (worker.getAccessLevel() == 1) {
            worker.forward("explore", request, response);
        }
        else if (worker.getAccessLevel() == ADMIN_LEVEL){
            // The session flag limits the reminder to one showing per HTTP session; after it is
            // set, administrators go straight to news.
            boolean isAlredindRem = request.getSession().getAttribute("userHasBeenRemindedAboutSCR") != null;
            if (!isAlredindRem) {
            	boolean remind = false;
            	LicenseChecker lc = new LicenseChecker();
            	int level = lc.getStatus();
            	if (((! AppConfig.getInstance().getBooleanValue("doNotReminderForSE")) && (level >= 2))) {
            		// An expiry date that has already passed gives no reminder; otherwise the
            		// update checker decides. This is only reached when reminders are not turned
            		// off in config and the license status is 2 or higher.
            		remind = !lc.getExpiryDate().after(new java.util.Date()) ? false : UpdateChecker.getInstance().isExpiryNear(true);
            	}
	            if (remind) {
	                worker.forward("suppr", request, response);
	                request.getSession().setAttribute("userHasBeenRemindedAboutSCR", "true");
	                return;
	            }
            }
            worker.forward("news", request, response);
        }
        else {
            worker.forward(GenericUtils.decode("stna`"), request, response);
        }
    }
}
