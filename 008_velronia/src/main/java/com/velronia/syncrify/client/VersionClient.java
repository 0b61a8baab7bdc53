package com.velronia.syncrify.client;

import java.io.IOException;
import java.io.LineNumberReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.velronia.a.error.ConfigException;
import com.velronia.logging.ActivityLog;
import com.velronia.syncrify.support2.ServerVersionFile;

/**
 * <code>VersionClient</code> interacts with the server to list and run operations on the versions of a file.
 */
public final class VersionClient {

	private String serverUrl;
	private String versionId;
	private String baseName;
	private boolean enabled;
	private String fileName;
	private String folder;
	private String userName;
	private String password;
	
	
	/**
	 * Run the cleanup operation on the server for the given version number
	 */
	public final boolean cleanupVersions( int startingObjectNumber ) throws IOException {
		return runVersionOp( "cleanup", startingObjectNumber );
	}
	
	/**
	 * Find the version file that occurs before or at specific time from a given list of versions. The list of versions 
	 * is NOT assumed to be in any particular order
	 */
	public static ServerVersionFile findVersionAtOrBefore( long at, List versions, int versionType ) {
		ServerVersionFile found = null;
		for (int i = 0; i < versions.size(); i++) {
			// Keeps the latest time that is at or before the given time. Returns null if the list
			// is empty or no entry qualifies.
			if ( found == null && ((ServerVersionFile) versions.get( i )).getTime( versionType ) <= at ) found = (ServerVersionFile) versions.get( i ); 
			else if ( found != null && ((ServerVersionFile) versions.get( i )).getTime( versionType ) <= at && ((ServerVersionFile) versions.get( i )).getTime( versionType ) > found.getTime( versionType )) found = (ServerVersionFile) versions.get( i ); 
		}
		return found;
	}
	
	/**
	 * List versions for the given base name
	 * @param includeMissing If <code>true</code> then versions whose revision is -1 are also included in the return list
	 * @return List of ServerVersionFile objects, or <code>null</code> if disabled or the server returned nothing
	 * @throws IOException when it cannot communicate with the server
	 */
	public final List listVersions( boolean includeMissing ) throws IOException {
		
		if ( ! enabled ) return null;

		Map<String, String> params = new HashMap<String, String>();
		params.put( "fn", fileKey());
		params.put( "uid", userName );
		params.put( "pwd", password );

		String baseUrl = new ServerRequestClient().buildOperationUrl( serverUrl, "over" );
		
		String response = new SyncrifyHttpClient().postForString( baseUrl, params );
		
		if ( response == null ) {
			ActivityLog.log( 40000, this, "A null was returned when trying to fetch versions" );
			return null;
		}

		response = response.trim();
		
		List<ServerVersionFile> versions = new ArrayList<ServerVersionFile>();
		// This sentinel gives an empty list, unlike null, which signals being disabled or
		// receiving no response.
		if ( response.equals( "NO_VERSION_AVAILABLE" ) ) return versions;
		
		LineNumberReader lnr = new LineNumberReader( new StringReader( response ));
		ServerVersionFile vf;
		String line;
		try {
			while (( line = lnr.readLine()) != null ) {
				vf = new ServerVersionFile( line );
				// Revision -1 marks a missing version, which is kept only when includeMissing is
				// true.
				if ( vf.getRevision() != -1 ) versions.add( vf );
				else if ( includeMissing ) versions.add( vf );
			}
		} catch ( IOException ioe ) {
			// Ignore - we have enough information to return a list of files
		} catch ( ConfigException ce ) {
			ActivityLog.log( 40000, this, "Server returned an invalid reponse for operation 'over'. Data = " + response );
		}

		return versions;
	}

	
	/**
	 * Base name + version id identifies a unique file on the server
	 */
	private String fileKey() {
		// For example, base name "doc" with version id "7" gives the key "doc$7".
		return baseName + "$" + versionId;
	}


	public final String getVersionId() { return versionId; }
	public final String getFileName() { return fileName; }
	public final String getFolder() { return folder; }

	
	/**
	 * Run the "dn" operation on the server for the given version number.
	 * @param num - version number
	 * @return <code>true</code> if it succeeds.
	 * @throws IOException if it cannot communicate with the server
	 */
	public final boolean markVersion( int num ) throws IOException {
		return runVersionOp( "dn", num );
	}

	
	/**
	 * Run an operation on the version file
	 */
	private boolean runVersionOp( String operation, int versionNumber ) throws IOException {

		Map<String, String> params = new HashMap<String, String>();
		params.put( "fn", fileKey());
		params.put( "uid", userName );
		params.put( "pwd", password );
		params.put( "vn", String.valueOf( versionNumber ));
		// Both list and run operations post to the same "over" endpoint, and "st" tells them
		// apart.
		params.put( "st", operation ); // Operation to run

		String baseUrl = new ServerRequestClient().buildOperationUrl( serverUrl, "over" );
		
		String response = new SyncrifyHttpClient().postForString( baseUrl, params );
		
		if ( response == null ) {
			ActivityLog.log( 40000, this, "A null returned by PostURLAsAstring. URL = " + baseUrl );
			return false;
		}
		response = response.trim();
		
		// The reply is trimmed and matched case-insensitively; any other reply is logged and gives
		// false.
		if ( response.equalsIgnoreCase( "ok" )) return true;
		else ActivityLog.log( 40000, this, "Unable to rebuild file on the server. Error: " + response );
		
		return false;
	}

	public final void setBaseName( String baseName ) { this.baseName = baseName; }
	public final void setPassword( String password ) { this.password = password; }
	public final void setVersionId( String versionId ) { this.versionId = versionId; }
	public final void setFileName( String fileName ) { this.fileName = fileName; }
	public final void setServerUrl( String serverUrl ) { this.serverUrl = serverUrl; }
	public final void setFolder( String folder ) { this.folder = folder; }
	public final void setUserName( String userName ) { this.userName = userName; }
	public final void setEnabled( boolean enabled ) { this.enabled = enabled; }
}
