/*
 * Reads the config folder's CustomHttpHeaders.txt, splitting each non-comment line at ":" into a
 * header, and adds those headers to every response passed to applyHeaders. Each call checks the
 * file's modification time and reloads the list when the file is newer than the last load.
 */
package com.velronia.sradef.servlet.helper;

import com.velronia.sradef.config.StaticConfig;

import com.velronia.commons.util.logging.LoggingFW;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.servlet.http.HttpServletResponse;

import http.CustomHeader;

import com.velronia.commons.util.GenericUtils;

public class CustomResponseHeaders {

	private static CustomResponseHeaders singleton = null;
	/**
	 * Stays 0 when the file is missing or unreadable, so any existing file is reloaded on the next
	 * applyHeaders call.
	 */
	private long lastLoadedOn = 0;
	
	private List<CustomHeader> headers = new ArrayList<CustomHeader>();

	private CustomResponseHeaders() {
		loadHeaders();
	}

	private File getCustomHeadersFile() {
		return new File (  StaticConfig.getInstance().getConfigFolder(), "CustomHttpHeaders.txt"  );
	}
		
	private void loadHeaders () {
		
		File customHeaderFile = getCustomHeadersFile();
		if( customHeaderFile.exists() ) {
			try {
				List<String> fileEntries = Arrays.asList(GenericUtils.splitLines(GenericUtils.readFile(customHeaderFile)));
				for(String oneLine : fileEntries ) {
					if (oneLine != null && !oneLine.isEmpty() && !oneLine.trim().startsWith("#")) {
						CustomHeader oneHeader = new CustomHeader();
						// Lines that parse rejects are dropped without logging.
						if (oneHeader.parse( oneLine, ":")) {
							headers.add(oneHeader);
						}
					}
				}
				lastLoadedOn = System.currentTimeMillis();
			} catch (IOException e) {
				LoggingFW.log(LoggingFW.ERROR, this, "Unable to load data from CustomHttpHeaders.txt - " + e.getMessage() );
			}
		}
	}
	
	public static CustomResponseHeaders getInstance() {
		if (singleton == null) {
			singleton = new CustomResponseHeaders();
		}
		return singleton;
	}
	
	public synchronized void applyHeaders (HttpServletResponse response) {
	
		// Check if the file has changed since the last load operation
		// If yes, then reload the data
		File theFile = getCustomHeadersFile();
		// If the file is deleted, the last loaded headers keep being applied.
		if( theFile.exists() &&  theFile.lastModified() > lastLoadedOn ) {
			// Needed because loadHeaders appends; without clearing, every reload would duplicate
			// the headers.
			headers.clear();
			loadHeaders();
		}
		for( CustomHeader oneHeader : headers ) {
			response.addHeader(oneHeader.getName(), oneHeader.getValue());
		}
	}
	
}
