/*
 * Loads the SyncrifyBundle resource bundle once, lazily, for a locale chosen from the client
 * branding, and returns its strings by key with back ticks turned into single quotes. Lookups
 * never throw for a missing key or bundle; they return the key followed by " ResourceNotFound"
 * instead.
 */
package com.velronia.syncrify.client;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.syncrify.core.ClientBranding;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * A singleton used to read the resource bundle "SyncrifyBundle"<br>
 * 
 */
public final class ResourceMessages {
	private static ResourceMessages instance = null;
	private ResourceBundle bundle;
	private Locale locale;
	

	public static ResourceMessages getInstance() {
		if (instance == null) {
			instance = new ResourceMessages(); 
		}
		return instance;
	}

	
	private ResourceMessages() {

		String countryCode2 = ClientBranding.getInstance().getCountry2();
		String languageCode2 = ClientBranding.getInstance().getLanguage2();
		// A branded locale is used only when both the country and language codes are non-empty;
		// otherwise the JVM default locale applies.
		if ( countryCode2!= null && countryCode2.length() > 0 &&  languageCode2 != null  && languageCode2.length() > 0) {
			locale = new Locale (languageCode2, countryCode2);
		} else
			locale = Locale.getDefault();

		try {
			bundle = ResourceBundle.getBundle("SyncrifyBundle", locale);			
		} catch (MissingResourceException e) { 
			// The bundle stays null, which lookupString checks first, so every later call returns
			// the not-found text without touching the bundle.
			LoggingFW.log(LoggingFW.ERROR, this, "Unable to locate resource bundle" );
		}
		
	}
			
	public String getString(String key) {
		return lookupString(key, true);
	}


	private String lookupString(String key, boolean useReplaceFixChars) {
		try {
			if (bundle == null) return key + " ResourceNotFound";
			String val = bundle.getString(key);
			val = org.apache.commons.lang.g.a(val);
			if (useReplaceFixChars) val = fixQuotes(val);
			return val;
		} catch (MissingResourceException e) {
			LoggingFW.log( LoggingFW.ERROR, this, "Unable to find " + key + " in resource bundle");
			return key + " ResourceNotFound";
		}
	}
	
	/**
	 * This code is required because of significance of single quote (') in 
	 * ResourceBundle. This method converts every back tick (`) into a
	 * single quote ('). 
	 */ 	
	private static String fixQuotes(String str) {
		return str.replace('`','\'');
	}

}
