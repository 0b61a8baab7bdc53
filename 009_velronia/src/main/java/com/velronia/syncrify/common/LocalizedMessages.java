/*
 * Looks up user-facing text by key in the SyncrifyBundle resource bundle, using a locale taken
 * from the client branding settings. A single lazily created instance loads the bundle once. A
 * missing bundle or key is logged and answered with the key plus " ResourceNotFound" instead of an
 * exception.
 */
package com.velronia.syncrify.common;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.syncrify.cache.ClientBranding;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public final class LocalizedMessages {
	
	private ResourceBundle bundle;
	private Locale locale;

	private static LocalizedMessages instance = null;
	
	public static LocalizedMessages getInstance(){
		if(instance == null){
			instance = new LocalizedMessages();
		}
		return instance;
	}
	
	private LocalizedMessages(){

		final String country = ClientBranding.getInstance().getCountry2();
		final String language = ClientBranding.getInstance().getLanguage2();
		// Both two-letter codes must be non-empty. For example, language de with an empty country
		// falls back to the JVM default locale.
		if( country != null && country.length() > 0 && language != null && language.length() > 0){
			locale = new Locale( language, country);
		} else {
			locale = Locale.getDefault();
		}		
		try{
			bundle = ResourceBundle.getBundle( "SyncrifyBundle", locale);
		}catch( MissingResourceException mre){
			LoggingFW.log( LoggingFW.ERROR, this, "Unable to locate resource bundle");
		}
	}
	
	public final String getMessage( String key){
		return formatMessage( key, true );  
	}
		
	/**
	 * Example: a missing key greeting yields "greeting ResourceNotFound". When replaceTick is
	 * true, every backtick in the found text becomes an apostrophe, so don`t reads don't.
	 */
	private String formatMessage( String raw, boolean replaceTick ){
		try{
			if( bundle == null){
				return raw + " ResourceNotFound";
			}
			String str = bundle.getString( raw );
			if( replaceTick){
				str = replaceBackticks( org.apache.commons.lang.g.a( str ));
			} else {
				str = org.apache.commons.lang.g.a( str );
			}
			return str;
		} catch ( MissingResourceException mre){				
			LoggingFW.log( LoggingFW.ERROR, this, "Unable to find " + raw + " in resource bundle");
			return raw + " ResourceNotFound";
		}
	}
		
	private static String replaceBackticks( String raw){
		return raw.replace( '`', '\'');
	}
}
