package com.velronia.syncrify.cache;

import java.io.File;
import java.io.FilenameFilter;

/**
 * This class defines a file filter for the backup path based on the extensions that we should allow.
 */
final class ConfigFileFilter implements FilenameFilter{

	@Override
	public final boolean accept( File dir, String name ) {
		// Matching is case-sensitive, so ".DAT" or ".Xml" names are not included.
		if ( name.endsWith( ".dat" ) ) return true;		
		if ( name.endsWith( ".xml" ) ) return true;		
		if ( name.endsWith( ".txt" ) ) return true;		
		return false;
	}

}
