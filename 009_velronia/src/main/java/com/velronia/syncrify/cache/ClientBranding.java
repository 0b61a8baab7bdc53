/*
 * Loads branding defaults into one Properties object on the first getInstance call, and answers
 * country and language lookups from it. The constructor reads defaults.dat from the working
 * directory if it exists. Otherwise it reads the bundled /resources/defaults.dat, unless the
 * skip.defaults.dat system property is "true". If the loaded texp.tareekh value is positive and
 * already in the past, every loaded value is dropped except that timestamp. Lookups fall back to
 * system properties and then to the JVM locale.
 */
package com.velronia.syncrify.cache;

import com.velronia.commons.util.logging.LoggingFW;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Locale;
import java.util.Properties;

/**
 * Reads branding defaults from defaults.dat, either from the working directory
 * or from the bundled resources.
 */
public final class ClientBranding {
	private Properties defaults = null;
	private static ClientBranding instance = null;

	public static ClientBranding getInstance() {
		if (instance == null)
			instance = new ClientBranding();
		return instance;
	}

	private ClientBranding() {
		final File df = new File("defaults.dat");
		InputStream is = null;
		defaults = new Properties();
		if (!df.exists()) {
			URL url = null;
			if (!System.getProperty("skip.defaults.dat", "false").equals("true")) {
				try {					
					LoggingFW.log(LoggingFW.DEBUG, "ClientBranding", "Class name: " + getClass().getName());
					url = getClass().getResource("/resources/defaults.dat");
				} catch (Throwable e) {
					LoggingFW.log(LoggingFW.ERROR, this, e.getMessage(), e);
				}
				if (url == null) {
					LoggingFW.log(LoggingFW.DEBUG, "ClientBranding", "No defaults.dat found.");
				} else {
					LoggingFW.log(LoggingFW.DEBUG, "ClientBranding", "Defaults.dat found");
					
					try {
						is = url.openStream();
						defaults.load(is);
						is.close();
						LoggingFW.log(LoggingFW.INFO, this, "Inflating default values from resources.");
					} catch (final IOException e) {
						LoggingFW.log(LoggingFW.ERROR, this, "Unable to read defaults.");
					}
				}
			}
		} else {
			try {
				is = new FileInputStream(df);
				defaults.load(is);
				is.close();
				LoggingFW.log(LoggingFW.INFO, this, "Inflating default values.");
			} catch (final IOException e) {
				LoggingFW.log(LoggingFW.ERROR, this, "Unable to read defaults.");
			}
		}
		// Set the expiry time if there was a value in there....
		long ets = 0;
		// getExpiryTime yields 0 for a missing or non-numeric texp.tareekh, so such defaults never
		// expire; a value such as 1000 is long past and clears them.
		if (defaults != null && (ets = getExpiryTime()) > 0) {
			if (ets < System.currentTimeMillis()) {
				// Defaults file already expired.
				defaults = new Properties();
				// Keeping only the timestamp leaves size() at 1, so getCountry2 takes its else
				// branch and returns the locale value without reading syncrify.country.
				defaults.put("texp.tareekh", String.valueOf(ets));
			}
		}
	}

	public final String getCountry2() {
		String def = Locale.getDefault().getCountry();
		if (def == null || def.trim().length() == 0)
			def = "US";

		// The system property is consulted only when nothing at all was loaded.
		if (defaults == null || defaults.size() == 0) {
			def = System.getProperty("syncrify.country", def);
		} else {
			def = defaults.getProperty("client.branding.country", def);
		}

		return def;
	}

	public final String getLanguage2() {
		String def = Locale.getDefault().getLanguage();
		if (def == null || def.trim().length() == 0)
			def = "en";

		if (defaults == null || defaults.size() == 0) {
			// Let's try if the system property was set.
			def = System.getProperty("syncrify.default.language", def);
		} else {
			// The NOTFOUND sentinel tells a missing key from a present one, so a missing language
			// still falls through to the system property.
			final String str = defaults.getProperty("client.branding.language", "NOTFOUND");
			if (!str.equals("NOTFOUND")) {
				def = defaults.getProperty("client.branding.language", def);
			} else {
				// Let's try if the system property was set.
				def = System.getProperty("syncrify.default.language", def);
			}
		}
		return def;
	}

	private long getExpiryTime() {
		if (defaults == null)
			return -1;
		try {
			// A missing key parses as 0 and a non-numeric value is caught and returned as 0; both
			// mean no expiry.
			return Long.parseLong(defaults.getProperty("texp.tareekh", "0"));
		} catch (Exception e) {
			return 0;
		}
	}

}
