/*
 * Builds form requests to the server's app endpoint and interprets the replies. requestFile posts
 * a fetchfl operation for one path under a folder and returns the reply decoded as UTF-8.
 * fetchFileInfo calls it without recursion and parses only the first reply line into a
 * FileSyncEntry. fetchBuildNumber sends a separate gbn query and turns the reply into an int.
 */
package com.velronia.syncrify.client;

import java.io.IOException;
import java.io.LineNumberReader;
import java.io.StringReader;
import java.util.HashMap;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.archive.CommonUtils;
import com.velronia.logging.Logger2;
import com.velronia.sync.FileSyncEntry;

/**
 * Utility class to retrieve various information from the server
 */
public final class ServerFetcher {

	public final FileSyncEntry fetchFileInfo( String serverURL, String folderPath,
			String sourceID, String sourcePassword, String encPass, String relativeFilePath)
			throws IOException {
		String response = requestFile(serverURL, folderPath, sourceID, sourcePassword,
				encPass, relativeFilePath, false);
		
		// Only the first line of the response describes the file
		LineNumberReader reader = new LineNumberReader( new StringReader( response ));
		String fileInfo = reader.readLine();
		// An empty response gives null, and so does a first line that FileSyncEntry cannot parse,
		// which is also logged; an IOException from the request passes to the caller.
		if (fileInfo == null) {
			return null;
		}

		try {
			return new FileSyncEntry( fileInfo );
		} catch (VelroniaException e) {
			Logger2.log(Logger2.ERROR, this, "Unable to parse server response when reading file info. " + fileInfo );			
		}
		
		return null;
	}

	/**
	 * Requests the specified file / path from the server
	 */
	public final String requestFile( String serverURL, String folderPath,
			String sourceID, String sourcePassword, String encPass, String relativeFilePath,
			boolean performRecursive) throws IOException {
		String appURL = ( serverURL.endsWith( "/app" ) ? serverURL : ( serverURL.endsWith( "/" ) ? serverURL + "app" : serverURL + "/app" ));
		
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("operation", "fetchfl");
		params.put("fn", folderPath + "$" + relativeFilePath );
		params.put("uid", sourceID);
		params.put("pwd", sourcePassword);
		if (!performRecursive) {
			params.put("norecurse", "true");
		}
		
		// Set the encryption hash flag if encryption password is set
		if (encPass != null && encPass.length() > 0) {
			char[] pchar = new char[encPass.length()];
			encPass.getChars(0, encPass.length(), pchar, 0);
			String encHashPwd = new String(pchar);
			params.put( "enchash", "" + encHashPwd.hashCode() );
		}
		
		ServerConnection sCon = new ServerConnection();
		byte[] rawResponse = sCon.postFormBytes(appURL, params);
		String response = new String( rawResponse, "UTF-8");

		Logger2.log(Logger2.DEBUG, "ClientUtilities", response);
		return response;
	}

	/**
	 * Connects to the server and fetches the build number
	 */
	public final int fetchBuildNumber( String serverURL ) {
		String appURL = ( serverURL.endsWith( "/" ) ? serverURL + "app" : serverURL + "/app" );
		String requestURL = appURL + "?operation=gbn";
		
		ServerConnection sCon = new ServerConnection();
		try {
			String response = sCon.fetchText( requestURL );
			// Returns 0 when no reply arrives or the request throws, 1 when the trimmed reply is
			// not an integer, and otherwise the parsed value, so " 512 " gives 512.
			if (response == null) {
				Logger2.log( Logger2.ERROR, this, "Unable to connect to server to fetch the build number." );
				return 0;
			}
			
			if (!CommonUtils.isInteger( response.trim())) {
				return 1;
			}
			return Integer.parseInt( response.trim());
		} catch (IOException ioe) {
			Logger2.log( Logger2.ERROR, this, ioe.getMessage());
		}
		return 0;
	}


}
