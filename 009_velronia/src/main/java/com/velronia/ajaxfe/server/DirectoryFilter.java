/*
 * Passes only entries for which File.isDirectory is true, for use with File.listFiles; the server
 * argument is ignored.
 */
package com.velronia.ajaxfe.server;

import java.io.File;
import java.io.FileFilter;

/**
 * Accepts folders only.
 */
final class DirectoryFilter implements FileFilter {
	  DirectoryFilter(DefaultFileManagerServer server) {
	  }

	  public final boolean accept(File file) {
	    if (file.isDirectory()) {
	      return true;
	    }
	    return false;
	  }
	}
