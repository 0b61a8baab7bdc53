package com.velronia.syncrify.core;

import com.velronia.commons.util.logging.LoggingFW;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Locale;
import java.util.Properties;

/**
 * Holds branding values read once, with defaults.dat in the working directory taking precedence
 * over the copy bundled at /resources/defaults.dat.
 */
public final class ClientBranding {

	public static ClientBranding getInstance() {
		if (instance == null) {
			instance = new ClientBranding();
		}
		return instance;
	}
	
	private static ClientBranding instance;
	
	
	private ClientBranding() {
		// (1) Load the properties file from the disk
		File defaultFile = new File("defaults.dat");
		properties = new Properties();
		
		// If neither source exists or loading fails, properties stays empty and the getters fall
		// back to the locale and system properties.
		if (defaultFile.exists() == false) {
			// Try to read the data stored in the Jar
			URL resPath = this.getClass().getResource("/resources/defaults.dat");
			if (resPath == null) {
				LoggingFW.log(LoggingFW.DEBUG, "ClientBranding", "No defaults.dat found.");
			} else {
				// Try to load properties
				LoggingFW.log(LoggingFW.DEBUG, "ClientBranding", "Defaults.dat found");
				try {
					InputStream in = resPath.openStream();
					properties.load(in);
					in.close();
					LoggingFW.log(LoggingFW.INFO, this, "Inflating default values from resources.");
				} catch (IOException e) {
					LoggingFW.log(LoggingFW.ERROR, this, "Unable to read defaults.");
				}
			}
		} else {
			try {
				InputStream in = new FileInputStream(defaultFile);
				properties.load(in);
				in.close();
				LoggingFW.log(LoggingFW.INFO, this, "Inflating default values.");
			} catch (IOException e) {
				LoggingFW.log(LoggingFW.ERROR, this, "Unable to read defaults.");
			}
			
		}
		
		// (2) If we are supposed to expire, make sure it is not expired
		// an empty properties object is given that will carry a single value of
		// 'texp.tareekh', indicating no more counting of the days would be required.
		long expDate = getExpiryTime();
		// An expiry time in the past replaces every loaded value with a set holding only
		// texp.tareekh, so country and language no longer come from the file.
		if (properties != null && expDate > 0 && expDate < System.currentTimeMillis()) {
			properties = new Properties();
			properties.put("texp.tareekh", expDate + "");
		}		
	}
	
	
	public final String getCountry2() {
		
		// The locale country is the fallback; an empty value, such as the root locale gives,
		// becomes "US".
		String country2 = Locale.getDefault().getCountry();
		if (country2 == null || country2.trim().length() == 0) {
			country2 = "US";
		}

		// Prefer the branding properties, then the system property
		if (properties == null || properties.size() == 0) {
			return System.getProperty("syncrify.country", country2);
		} else {
			return properties.getProperty("client.branding.country", country2);
		}
	}
	

	public final String getLanguage2() {
		String lang = Locale.getDefault().getLanguage();
		if (lang == null || lang.trim().length() == 0) {
			lang = "en";
		}
		
		// Language falls back to the system property whenever the branding key is absent, even if
		// other branding values were loaded; country uses the locale in that case instead.
		if (properties == null || properties.size() == 0 || properties.getProperty("client.branding.language", "NOTFOUND").equals("NOTFOUND")) {
			return System.getProperty("syncrify.default.language", lang);
		} else {
			return properties.getProperty("client.branding.language", lang);
		}
	}

	
	/**
	 * Returns -1 only when properties is null; a missing or unparsable texp.tareekh gives 0, which
	 * the constructor treats as no expiry.
	 */
	private long getExpiryTime() {
		if (properties == null) {
			return -1;
		} else {
			long retVal;
			try {
				retVal = Long.parseLong(properties.getProperty("texp.tareekh", "0"));
			} catch (Exception e) {
				retVal = 0;
			}
			return retVal;
		}
	}
	
	
	// ---------------------
	// Data Member(s)
	// ---------------------	
	private Properties properties = null;
}
