package com.velronia.syncrify.client;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import com.velronia.logging.ActivityLog;
import com.velronia.syncrify.support2.Branding;

public final class Messages  {

	private static Messages instance 	= null;
	private ResourceBundle bundle;
	private Locale locale;

	/**
	 * Lazy creation is not synchronized; concurrent first calls can each build an instance.
	 */
	public static Messages getInstance() {
		if ( instance == null ) {
			instance = new Messages();
		}
		return instance;
	}

	/**
	 * Returns the resource key of the error message for the given error code
	 */
	public static String getErrorKey( int code ) {
		if ( code == 1 ) 
			return "ERROR_TRIAL_PROF_LIMIT";
		
		if ( code == 2 ) 
			return "ERROR_NO_REG_YET";

		if ( code == 3 ) 
			return "ERROR_RAN_OUT_LIC";

		if ( code == 4 ) 
			return "ERROR_TRIAL_FEATURE_NA";
		
		// Unknown codes give an empty key.
		return "";
	}
	
	private Messages() {
		String country  = Branding.getInstance().getCountry2();
		String language = Branding.getInstance().getLanguage2();
		// If either of country or language is not provided, go with default locale
		if ( country==null || country.length() <= 0 || language==null || language.length() <= 0 ) {
			this.locale = Locale.getDefault();
		}
		else {
			this.locale = new Locale( language, country );
		}
		try {
			bundle = ResourceBundle.getBundle( "SyncrifyBundle", locale);
		} 
		catch (MissingResourceException e) {
			ActivityLog.log( ActivityLog.ERROR, this, "Unable to locate resource bundle");
		}
	}

	/**
	 * Returns locale suffix in the form _xy e.g. _en 
	 */
	public final String getLocaleSuffix( boolean suffixWithTilde ) {
		if ( locale == null ) {
			return "";
		}
		// Only the language is used, e.g. "_en"; the suffixWithTilde argument has no effect.
		return "_" + locale.getLanguage();
	}
	
	public final String getString( String key ) {
		return lookup( key, true );
	}

	private String lookup( String key, boolean replaceBackTickWithQuote ) {
		
		try {
			if ( bundle == null ) {
				return key + " ResourceNotFound"; 
			}
			String text = a.a.a.a.g.b( bundle.getString( key ));
			if ( replaceBackTickWithQuote ) {
				text = Messages.fixQuotes( text );
			}
			return text;
		} 
		catch (MissingResourceException e) {
			ActivityLog.log( ActivityLog.ERROR, this, "Unable to find " + key + " in resource bundle");
			return key + " ResourceNotFound"; 
		}
	}
	
	/**
	 * Formats the resource for the given key with the given arguments. Single
	 * quotes are written as "`" in the bundle, e.g. "Don`t", and translated
	 * to ' after formatting 
	 */
	public final String getFormatted( String key, Object ... arguments ) {
		MessageFormat formatter = new MessageFormat ("");
		formatter.setLocale( locale );
		// Backticks are left in place during formatting so MessageFormat does not treat them as
		// quotes; they are turned into apostrophes afterwards.
		formatter.applyPattern( lookup( key, false ));
		return Messages.fixQuotes( formatter.format( arguments ));
	}

	// The same lookups under the names the client's callers use
	public final String get( String key ) {
		return getString( key );
	}

	public final String get( String key, Object ... arguments ) {
		return getFormatted( key, arguments );
	}

	public final String getText( String key ) {
		return getString( key );
	}

	public final String getText( String key, Object ... arguments ) {
		return getFormatted( key, arguments );
	}

	public final String getMessage( String key ) {
		return getString( key );
	}

	public final String getMessage( String key, Object ... arguments ) {
		return getFormatted( key, arguments );
	}

	public final String getString( String key, Object ... arguments ) {
		return getFormatted( key, arguments );
	}

	public final String format( String key, Object ... arguments ) {
		return getFormatted( key, arguments );
	}

	/**
	 * Translates "`" to '
	 */
	private static String fixQuotes( String input ) {
		return input.replace( '`', '\'' );
	}

} // class
