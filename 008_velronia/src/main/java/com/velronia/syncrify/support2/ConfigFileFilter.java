/*
 * Accepts a name that ends in ".syncrify" or ".xml" exactly; the match is case-sensitive, so
 * "a.XML" is rejected, and the folder is ignored.
 */
package com.velronia.syncrify.support2;

import java.io.File;
import java.io.FilenameFilter;

/** Accepts .syncrify and .xml files */
final class ConfigFileFilter implements FilenameFilter {
	
	@Override
	public final boolean accept(File dir, String name) {
		if (name.endsWith( ".syncrify" ) ) {
			return true;
		} else if ( name.endsWith(".xml")) {
			return true;
		} else {
			return false;
		}
	}	
}
