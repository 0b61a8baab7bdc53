/*
 * Name filter for directory listings that drops the "." and ".." entries and accepts every other
 * name, including null.
 */
package com.velronia.ajaxfe.server;

import java.io.File;
import java.io.FilenameFilter;

final class NonDotFilenameFilter implements FilenameFilter {
	NonDotFilenameFilter(DefaultFileManagerServer s) {
	}
	public final boolean accept(File file, String name) {
		if( (name != null) && ((name.equals(".")) || (name.equals(".."))))
			return false;
		return true;
	}
}
