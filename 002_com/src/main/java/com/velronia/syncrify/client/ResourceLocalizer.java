package com.velronia.syncrify.client;

import java.net.URL;

/**
 * Resolves resource file names to their localized variants when such a resource exists
 */
public final class ResourceLocalizer {
	/**
	 * For example, "help.htm" with suffix "_de" becomes "help_de.htm" when that resource exists
	 * next to this class. Otherwise, or when the name has no dot, the name comes back unchanged.
	 */
	public String localize( String file ) {
		String localizationString = Messages.getInstance().getLocaleSuffix( false);
		if ( localizationString == null || localizationString.trim().length() == 0 ) return file;

		final String ext;
		int i = file.lastIndexOf('.');
		if ( i == -1 ) {
			return file;
		}

		// Concatenate localization string to file name, and ensure the file exists
		ext = file.substring(0,i) + localizationString + file.substring(i);
		final URL url = getClass().getResource( ext );
		if ( url == null ) return file;
		
		return ext;
	}
}
