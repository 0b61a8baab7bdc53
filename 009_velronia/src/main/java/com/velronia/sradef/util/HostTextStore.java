/*
 * Looks up host text parameter holders kept in the HTTP session and writes per-host text files
 * under the data folder. The two resolve methods fetch the session's holder table, creating it if
 * needed, and return an empty string when the key has no holder. writeHostText builds a path from
 * the host and parameter names and writes only when the canonical path stays inside the HostText
 * folder.
 */
package com.velronia.sradef.util;

import com.velronia.commons.util.GenericUtils;
import com.velronia.sradef.config.StaticConfig;

import java.io.File;
import java.io.IOException;
import java.util.Hashtable;

import javax.servlet.http.HttpServletRequest;

public final class HostTextStore {
	
	private static HostTextStore instance = null;

	public static HostTextStore getInstance() {
		if( instance == null ) {
			instance = new HostTextStore();
		}
		return instance;
	}
	
	private HostTextStore() {
		
	}
	
	public final String resolveParam( HttpServletRequest req, String key ) {
		Hashtable holderTable = getHolders( req );
		Object itemHolder = holderTable.get( key );
		if( itemHolder != null ) {
			// TODO: resolve the value from the holder
			return null;
		}
		return "";
	}
	
	public final String resolveParamValue( HttpServletRequest req, String key ) {
		Hashtable holderTable = getHolders( req );
		Object itemHolder = holderTable.get( key );
		if( itemHolder != null ) {
			// TODO: resolve the value from the holder
			return null;
		}
		return "";
	}
	
	/**
	 * The first call in a session creates the table and stores it, so later calls in that session
	 * share one instance.
	 */
	private static Hashtable getHolders( HttpServletRequest httpRequest ) {
		Hashtable holders = (Hashtable)httpRequest.getSession().getAttribute("HostTextParamHolders");
		if( holders == null ) {
			holders = new Hashtable(23);
			httpRequest.getSession().setAttribute("HostTextParamHolders", holders);
		}
		return holders;
	}

	public final void writeHostText(String hostName, String paramName, String text) {
		if( hostName == null || hostName.isEmpty() ) hostName = "RootDir";
		File baseDir = new File( StaticConfig.getInstance().getDataFolder() + "HostText/" );
		File textFile = new File( StaticConfig.getInstance().getDataFolder() + "HostText/" + hostName + GenericUtils.FILE_SEPARATOR + paramName + ".txt");
		// Host or parameter names containing .. or separators could resolve outside HostText; such
		// writes are skipped without any error.
		if( !isWithin( baseDir, textFile ) ) {
			return;
		}
		if( !textFile.getParentFile().exists() ) {
			// The path does not exists so create it ...
			textFile.getParentFile().mkdirs();
		}
		GenericUtils.writeString(textFile, text);
	}

	private static boolean isWithin( File baseDir, File file ) {
		try {
			// The trailing separator keeps a sibling such as HostTextOther from passing the prefix
			// check.
			String basePath = baseDir.getCanonicalPath() + File.separator;
			return file.getCanonicalPath().startsWith( basePath );
		} catch (IOException e) {
			return false;
		}
	}
	
}
