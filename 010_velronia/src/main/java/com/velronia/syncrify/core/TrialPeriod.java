package com.velronia.syncrify.core;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.util.TrialExpiry;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.AppConfig;

import java.util.prefs.Preferences;

/**
 * Tracks the first run time of this installation and sets the trial expiry
 * time from it.
 */
public final class TrialPeriod {

	
	/**
	 * Aligns the cd config value and the first-run time kept in user preferences, then sets the
	 * trial expiry from the preferences time.
	 */
	public TrialPeriod() {

		// (1) Find out when was this application installed
		// the cd=-1 holds no value indicating that the install tareekh (date) 
		// has not been computed.
		long serverConfigCD = -1;
		long tareekh = -1;
		try {
			serverConfigCD = Long.parseLong(AppConfig.getInstance().getStringValue("cd", "-1"));

			// (2) Load the First Install Time if there is one
			tareekh = loadFirstRunTime();

			// (3) If no cd value is configured yet, store the current time
			if (serverConfigCD == -1) {
				// When setConfigValue reports failure, the value is added as a new entry instead.
				if (AppConfig.getInstance().setConfigValue("cd", System.currentTimeMillis() + "") == false) {
					AppConfig.getInstance().addConfigValue("cd", System.currentTimeMillis() + "", (short) 2);
				}
				AppConfig.getInstance().saveConfig();
			}

			// (4) If there is a tareekh (date), make sure it does not get "more" than the one in the past (tareekh)
			if (serverConfigCD > tareekh) {
				if (AppConfig.getInstance().setConfigValue("cd", tareekh + "") == false) {
					AppConfig.getInstance().addConfigValue("cd", tareekh + "", (short) 2);
				}
				AppConfig.getInstance().saveConfig();
			}

			// 86,400,000 ms per day times 90 gives 7,776,000,000 ms; the long cast keeps the
			// product from overflowing an int.
			TrialExpiry.expiryTime = tareekh + (long)86400000 * 90; // expires 90 days after the first run.
		} catch (InvalidInputException e) {
			LoggingFW.log(LoggingFW.ERROR, this, "Unable to set cd value.");
		}
	}	
	
	
	private static long loadFirstRunTime() {
		Preferences prefs = Preferences.userRoot();

		String tareekh_str = prefs.get("org.http.cd", "0");
		String t = System.currentTimeMillis() + "";
		long retVal = -1;

		try {
			// Handle corner cases
			if (tareekh_str == null || tareekh_str.equals("0")) {
				prefs.put("org.http.cd", t);
				retVal = Long.parseLong(t);
			} else {
				retVal = Long.parseLong(tareekh_str);
			}
		} catch (Exception e) {
			retVal = System.currentTimeMillis();
		}

		return retVal;
	}
}
