package com.velronia.syncrify.client;

import com.velronia.archive.DigestUtils;
import com.velronia.commons.exception.VelroniaException;
import errors.SyncException;
import com.velronia.archive.CommonUtils;
import com.velronia.logging.ActivityLog;
import java.io.File;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Makes HTTP requests to the server, such as fetching the list of files stored there.
 */
public final class ServerRequestClient {
	
	/**
	 * Parses each line of the server's response into a FileStatus object.
	 * @param dataFromServer
	 * @return
	 */
	public final List parseLines( String dataFromServer) {
		List list = new ArrayList();
		LineNumberReader reader = new LineNumberReader( new StringReader( dataFromServer));
		String line;
		
		// After a failure is logged, reading resumes with the next line
		while( true) {
			try {
				// Every line must parse as a FileStatus; an empty response gives an empty list.
				while ((line = reader.readLine()) != null) {
					list.add( new FileStatus( line));				
				}
				return list;
			}
			catch( IOException e) {
				ActivityLog.log( ActivityLog.ERROR, this, e.getMessage() + " dataFromServer: " + dataFromServer);
			} 
			catch( SyncException e) {
				ActivityLog.log( ActivityLog.ERROR, this, e.getMessage() + " - dataFromServer: " + dataFromServer);
			}
		}
	}

	/**
	 * Builds a VersionClient for the given profile and file.
	 * @param profile
	 * @param topLevelFolder
	 * @param file
	 * @return
	 */
	public static VersionClient createFileInfo( ClientProfile profile, String topLevelFolder, File file) {
		VersionClient fi = new VersionClient();
		fi.setPassword( profile.getWorkingPassword());
		fi.setUid( profile.getUserEmail());
		fi.setServerUrl( profile.getServerUrlForHost( -1));
		fi.setProfileName( profile.getProfileName());
		
		// A null match disables the returned client, and the file name, folder and version id are
		// left unset.
		BackupJob fe = profile.findIncludedByLocalPath( topLevelFolder);
		if( fe != null) {
			fi.setServerPath( fe.getServerPath());
			fi.setTopLevelFolder( fe.getPath());
			fi.setValid( true);
			fi.setRelativePath( ClientProfile.relativePathFor( fi.getTopLevelFolder(), fi.getServerPath(), file));
		}
		else {
			fi.setValid( false);
		}
		return fi;
	}
	
	/**
	 * Checks if given file is up to date on the server
	 * @param serverUrl
	 * @param folder
	 * @param baseName
	 * @param userName
	 * @param password
	 * @param encryptionKey
	 * @param file
	 * @param versionId
	 * @param md5
	 * @return
	 * @throws IOException 
	 */
	public final boolean isUpToDate( String serverUrl, String folder, String baseName, 
			String userName, String password, String encryptionKey, File file, String versionId, String md5) throws IOException {

		String filePath = ClientProfile.relativePathFor( folder, versionId, file);
		
		ServerRequestClient srf = new ServerRequestClient();
		RemoteFileStatus rfi = srf.fetchRawFileInfo( serverUrl, baseName, userName, password, encryptionKey, filePath);
		if ( rfi == null) {
			return false;
		}
		
		boolean ret;			
		// Time check is one-sided: a local file older than the server copy by any amount passes, a
		// newer one passes only if under 4000 ms ahead.
		ret = (file.length() == rfi.getSize()) && (file.lastModified() - rfi.getLastModified() < Math.abs( 4000));
		if ( !ret) {
			return false;
		}

		String serverFileStatus = rfi.getStatus();
		String clientFileStatus;
		try {
			// A null or blank md5 means the hash is computed from the file, which reads the whole
			// file.
			if ((md5 == null) || (md5.trim().length() == 0)) {
				clientFileStatus = DigestUtils.computeMd5( file);
			} else {
				clientFileStatus = md5;
			}
		} 
		catch( VelroniaException e) {
			ActivityLog.log( ActivityLog.ERROR, this, e.getMessage(), e);
			return false;
		}
		
		// Reached only when size and time match; the server status string must equal the lower hex
		// hash exactly.
		return serverFileStatus.equals( clientFileStatus);
	}
		
	public final FileStatus fetchFileInfo( String serverUrl, String backupName, String userName, 
			String password, String encryptionKey, String versionId) throws IOException {
		
		String listing = fetchFileList( serverUrl, backupName, userName, password, encryptionKey, versionId, false, false);
		LineNumberReader reader = new LineNumberReader( new StringReader( listing));
		// Only the first line of the listing is used; an empty listing means the file is not on
		// the server.
		String line = reader.readLine();
		if ( line == null) {
			return null;
		}
		try {
			return new FileStatus( line);
		} 
		catch ( SyncException e) {
			ActivityLog.log( ActivityLog.ERROR, this, "Unable to parse server response when reading file info. " + line);
			return null;
		}
	}
	
	private RemoteFileStatus fetchRawFileInfo( String serverUrl, String baseName, String userName, 
			String password, String encryptionKey, String versionId) throws IOException {
		// fullOutput asks the server to include the md5 so isUpToDate can compare hashes.
		String listing = fetchFileListWithLimit( serverUrl, baseName, userName, password, encryptionKey, versionId, false, false, -1, true);
		LineNumberReader reader = new LineNumberReader( new StringReader( listing));
		String line = reader.readLine();
		if ( line == null) {
			return null;
		}
		try {
			return new RemoteFileStatus( line);
		} 
		catch ( SyncException e) {
			ActivityLog.log( ActivityLog.ERROR, this, "Unable to parse server response when reading file info. " + line);
			return null;
		}
	}

	/**
	 * Fetch list of file names from server
	 * @param serverUrl http or https url of server
	 * @param baseName
	 * @param userName
	 * @param password
	 * @param encryptionKey
	 * @param folder
	 * @param recursive
	 * @param folderAlso
	 * @return
	 * @throws IOException
	 */
	public final String fetchFileList( String serverUrl, String baseName, String userName, 
			String password, String encryptionKey, String folder, boolean recursive, boolean folderAlso) throws IOException {
		return fetchFileListWithLimit( serverUrl, baseName, userName, password, encryptionKey, folder, recursive, folderAlso, -1, false);
	}
	
	public final String fetchFileListWithLimit( String serverUrl, String baseName, String userName, 
			String password, String encryptionKey, String folder, boolean recursive, boolean folderAlso, int maxFiles, boolean fullOutput) throws IOException {

		// Any positive limit forces folders into the listing as well.
		if( maxFiles > 0) folderAlso = true;
		
		String url = appendAppPath( serverUrl);
		Map p = new HashMap();
		p.put( "operation", "fetchfl");
		p.put( "fn", baseName + "$" + folder);
		p.put( "uid", userName);
		p.put( "pwd", password);
		
		if( fullOutput) {
			p.put( "md5", "true");
		}
		
		if( maxFiles > 0) {
			p.put( "maxFiles", String.valueOf( maxFiles));
		}

		if( !recursive) {
			p.put( "norecurse", "true");
		}

		// "2" asks for folders in the listing and "1" leaves them out.
		if( folderAlso) {
			p.put( "includeDir", "2");
		}
		else {
			p.put( "includeDir", "1");
		}
		
		// Only the String hash of the key is sent, never the key; a null or empty key sends no
		// hash.
		if (encryptionKey != null && (encryptionKey.length() > 0)) {
			String hashableKey = new String( encryptionKey);
			p.put( "enchash", String.valueOf( hashableKey.hashCode()));
		}

		SyncrifyHttpClient http = new SyncrifyHttpClient();
		byte[] result = http.postFormBytes( url, p, 60000);

		// The raw listing is logged in full before it is trimmed.
		String output = new String( result, "UTF-8");
		ActivityLog.log( ActivityLog.DEBUG, "ClientUtilities", output);

		return output.trim();
	}
		
	private static String appendAppPath( String serverUrl) {
		if( serverUrl.endsWith( "/app")) return serverUrl;
		if( serverUrl.endsWith( "/")) return serverUrl + "app";
		
		return serverUrl + "/app";
	}
		
	/**
	 * Send request to the server to retrieve the build number so we can compare client version to
	 * server version.
	 * @param serverURL
	 * @return
	 */
	public final int fetchBuildNumber( String serverURL) {		
		// builds the url to fetch the build numbers
		if ( serverURL.endsWith( "/")){
			serverURL = serverURL + "app" + "?operation=gbn";
		}else{
			serverURL = serverURL + "/app" + "?operation=gbn";
		}

		String url = serverURL; // Constructs connection string for server

		//	 Create and initialize the http client so we can make http connection
		SyncrifyHttpClient http = new SyncrifyHttpClient();
		String response;
		try {
			response = http.fetchString( url);
			// null means the server could not be reached
			if ( response == null) {
				ActivityLog.log( ActivityLog.ERROR, this, "Unable to connect to server to fetch the build number.");
				// 0 means the server could not be reached, and 1 means it answered with something
				// that is not a number.
				return 0;
			}

			if ( CommonUtils.isInteger( response.trim())) {
				return Integer.parseInt( response.trim());
			}
			else {
				return 1; // Response is not a number
			}
		}
		catch(IOException e) {
			ActivityLog.log( ActivityLog.DEBUG, this, e.getMessage());
			return 0;
		}
	}

	/**
	 * Convenience method to build a server url for making a http post request
	 * @param baseURL base url of the server
	 * @param operation name of the operation
	 * @return
	 */
	public static String buildOperationUrl( String baseURL, String operation) {
		if ( baseURL.endsWith( "/")){
			return baseURL + "app" + "?operation=" + operation;
		} else {
			return baseURL + "/app" + "?operation=" + operation;
		}
	}
	
	/**
	 * Send the next backup run information to the server 
	 * @param serverUrl is the URL of the server
	 * @param emailAddress is the user name (email address) of identifying the user
	 * @param profileName is the backup name being run
	 * @param tsLastRun is the time stamp when last backup was run
	 * @param nextRun is the time stamp when next backup will run
	 * @return
	 * @throws IOException if there is connection problem, invalid serverUrl
	 */
	public final boolean sendNextRunInfo( String serverUrl, String emailAddress, String profileName, long tsLastRun, long nextRun) throws IOException {
		String url = appendAppPath( serverUrl);
		Map<String,String> p = new HashMap<String,String>();
		p.put( "operation", "nri"); // NRI == NextRunInfo
		p.put( "hn", com.velronia.syncrify.common.ClientProfile.getInstance().getHostName());
		p.put( "u", emailAddress);
		p.put( "pn", profileName);
		
		p.put( "lret", String.valueOf( tsLastRun));
		p.put( "nr", String.valueOf( nextRun));
		
		// Our response from the server is a byte array, which we will print in String so we can examine it
		SyncrifyHttpClient http = new SyncrifyHttpClient();
		byte[] response = http.postFormBytes( url, p, 60000/*1 minute*/);
		String output = new String( response, "UTF-8");
		ActivityLog.log( ActivityLog.DEBUG, "ClientUtilities", "Result for NRI: " + output);
		// Only a reply of "ok", ignoring case and surrounding blanks, counts as success.
		if ( output.trim().equalsIgnoreCase( "ok")) {
			return true;
		}
		ActivityLog.log( ActivityLog.DEBUG, "ClientUtilities", "Unable to send NextRunInfo request to server. " + output.trim());
		return false;
	}

}
