package com.velronia.syncrify.cache;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.util.LicenseChecker;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.AppConfig;

import java.util.prefs.Preferences;

/**
 * The first-run timestamp (cd) is stored in two places: the user's Java
 * Preferences and the application configuration. This class keeps both in
 * step and sets the expiry time from them.
 */
public final class TimestampGuard {

	public TimestampGuard() {
		try {
			final String stringValue = AppConfig.getInstance().getStringValue("cd", "-1");
			// A missing "cd" parses as -1. A non-numeric value throws NumberFormatException, which
			// this catch does not handle.
			Long cd = Long.parseLong(stringValue);
				
			// Reading the preference also stores the current time on the first run. The expiry
			// below uses only this value.
			final long today = loadOrInitTimestamp();
			
			// A first run writes the current time to cd, which may differ by a few milliseconds
			// from the preference value.
			if (cd == -1) {
				final boolean success = AppConfig.getInstance().setConfigValue("cd", "" + System.currentTimeMillis());
				if (!success) {
					AppConfig.getInstance().addConfigValue("cd", "" + System.currentTimeMillis(), (short) 2);
				}
				AppConfig.getInstance().saveConfig();
			}
			// cd is pulled down to the preference value when it is later. The expiry below is 90 *
			// 86,400,000 = 7,776,000,000 ms after the preference value.
			if (cd > today) {
				final boolean success = AppConfig.getInstance().setConfigValue("cd", "" + today);
				if (!success) {
					AppConfig.getInstance().addConfigValue("cd", "" + today, (short) 2);
				}
				AppConfig.getInstance().saveConfig();
			}
			
			// Expiry is 90 days after the stored first-run time.
			LicenseChecker.expiryTime = today + (90L * 24 * 60 * 60 * 1000);
			
		} catch (InvalidInputException e) {
			LoggingFW.log(LoggingFW.ERROR, this, "Unable to set cd value.");
		}
	}
	
	private static long loadOrInitTimestamp() {
	    Preferences prefs = Preferences.userRoot();    
	    // The key sits in the user root, so it is shared by every Java program of the same OS
	    // user.
	    String initial = "org.http.cd";
	    String todays =  "" + System.currentTimeMillis();
	    String str = prefs.get(initial, "0");
	    try {
		    // A missing key reads as "0" and is initialised. An unparseable value gives the
		    // current time without being rewritten.
		    if (str == null || str.equals("0")) {
		    	//First time running the app.
		    	prefs.put(initial, todays);
		    	return Long.parseLong(todays);
		    }
			return Long.parseLong(str);
			
		} catch (Exception e) {
			return System.currentTimeMillis();
		}
	}
	
	/**
	 * Moves the stored first-run timestamp back by the given number of days, in
	 * the preferences and in the configuration.
	 */
	public final void backdateTimestamp(final int days) {
		final long today = System.currentTimeMillis();
		// For 3 days the value moves back 259,200,000 ms. The 24L keeps the product in long.
		final long backdated = today - (days * 24L * 60 * 60 * 1000);
		Preferences prefs = Preferences.userRoot();
		
		// The expiry is computed only in the constructor, so the new value takes effect when a
		// TimestampGuard is next created.
		prefs.put("org.http.cd", "" + backdated);
	    
		try {
			final boolean success = AppConfig.getInstance().setConfigValue("cd", "" + backdated);
			if (!success) {
				AppConfig.getInstance().addConfigValue("cd", "" + backdated, (short) 2);
			}
			AppConfig.getInstance().saveConfig();
		} catch (Exception e) {
			LoggingFW.log(LoggingFW.ERROR, this, "Unable to set cd value.");
		}
	}
}
