package com.velronia.syncrify.protocol;

import com.velronia.ajaxfe.netutil.RegexUtil;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.GenericUtils;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.archive.CommonUtils;
import com.velronia.logging.ActivityLog;
import com.velronia.syncrify.cache.JobDataHolder;
import com.velronia.syncrify.cache.JobRegistry;
import com.velronia.syncrify.contract.SyncManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

/**
 * Suppresses warnings for the raw List of exclusions.
 */
@SuppressWarnings("unchecked")
/**
 * Requests the server to load seeding information
 */
public final class SeedingRequest extends ProtocolMessage {

	/**
	 * Constructor for sending data from Syncrify client to the server
	 * 
	 * @param jobId The job ID
	 */
	public SeedingRequest ( int jobId ) {
		super ( jobId, 0L );
	}

	/**
	 * A null or empty container name falls back to the display name of the root folder.
	 */
	public final void setFolder ( File rootFolder, String containerFolder ) {
		if ( containerFolder == null || containerFolder.length () == 0 )
			this.folderName = getDisplayName ( null, rootFolder ); // Use same name as the folder being searched
		else
			this.folderName = containerFolder;
	}

	/**
	 * Name of the request in verbose form
	 * 
	 * @return The name of the request
	 */
	@Override
	protected final String getExtraInfo () {
		return "";
	}

	@Override
	public final int getOperationCode () {
		return 15;
	}

	@Override
	public final void writeStatus ( OutputStream outputStream, int statusType, String statusMessage ) {
		// Not being used.
	}

	/**
	 * Handles a file seeding request on the server: a file that already exists on the server with
	 * the size the client sent gets the client's timestamp. Reports the number of updated files
	 * to the client.
	 */
	@Override
	public final void process ( HttpServletRequest request, InputStream inputStream, OutputStream outputStream ) throws IOException {
		// Without a registered job there is nothing to seed into, so the client gets error
		// code 3 and no file entries are read from the stream.
		JobDataHolder jdh = JobRegistry.getInstance ().getJob ( jobNumber );
		if ( jdh == null ) {
			ErrorResponse response = new ErrorResponse ( jobNumber, 0 );
			response.setCodeAndMessage ( 3, "Invalid Job ID" );
			response.send ( outputStream );
			return;
		}

		StringResponse response = new StringResponse ( jobNumber, 0 );
		// Path separators are converted only when the client's file separator differs from the server's.
		boolean convertSeparators = !GenericUtils.FILE_SEPARATOR.equals ( jdh.getClientFileSeparator () );
		// This runs once per request, before any file entry is read.
		jdh.incrementTopLevelFolders ();

		long fileCount = 0;
		// One SyncManager serves every entry in this request.
		SyncManager sm = RegexUtil.createSyncManager ();
		while ( true ) {
			FileEntry fe = new FileEntry ();
			fe.readFrom ( inputStream, convertSeparators );
			// The sentinel written by writePayload reads as size -1 and timestamp 0.
			if ( fe.getSize () == -1 && fe.getLastModified () == 0 )
				break;

			// A fresh buffer per entry keeps one entry's errors out of the next entry's log line.
			StringBuffer errors = new StringBuffer ();
			// Rejected entries are skipped, but the loop keeps reading so the stream stays aligned.
			if ( !sm.isAcceptable ( userId, password, profileName, folderName, fe.getPath (), errors ) ) {
				LoggingFW.log ( LoggingFW.WARN, "SeedingRequest", "Skipping " + fe.getPath () + ": " + errors.toString () );
				continue;
			}
			File toBeUpdated = sm.getAbsoluteFile ( userId, profileName, folderName, fe.getPath () );
			// Only files that already exist with exactly the client's size are touched.
			if ( toBeUpdated != null && toBeUpdated.exists () && toBeUpdated.length () == fe.getSize () ) {
				// The client's timestamp passes through adjustByTimeZoneOffset before it is
				// applied to the server file.
				long adjustedLmd = adjustByTimeZoneOffset ( fe.getLastModified (), 1 );
				if ( LoggingFW.isDebugEnabled ( "SeedingRequest" ) ) {
					LoggingFW.log ( LoggingFW.DEBUG, "SeedingRequest", "Changing LMD for: " + toBeUpdated.getName ()
							+ " from " + GenericUtils.formatDateTime ( toBeUpdated.lastModified () )
							+ " to " + GenericUtils.formatDateTime ( adjustedLmd ) );
				}
				toBeUpdated.setLastModified ( adjustedLmd );
				// Only timestamps actually changed are counted, not entries read or skipped.
				fileCount++;
			}
		}

		response.setMessage ( fileCount + " file(s) were updated." );
		response.send ( outputStream );
	}

	@Override
	protected final void readPayload ( InputStream in ) throws VelroniaException, IOException {
		// These four fields mirror the first four writes in writePayload. The file entries that
		// follow are read in process, not here.
		userId = readString ( in );
		password = readString ( in );
		profileName = readString ( in );
		folderName = readString ( in );
	}

	@Override
	protected final void setPayload ( String source ) {
		// No implementation
	}

	/**
	 * User ID to be passed to the server
	 * 
	 * @param userId
	 */
	public final void setUserId ( String userId ) {
		this.userId = userId;
	}

	/**
	 * Password of the user encrypted
	 * 
	 * @param password
	 */
	public final void setPassword ( String password ) {
		this.password = password;
	}

	/**
	 * Name of the profile associated with the backup
	 * 
	 * @param profileName
	 */
	public final void setProfileName ( String profileName ) {
		this.profileName = profileName;
	}

	/**
	 * Set the root folder (folder to be backed up) so that we send out the data
	 * to the server
	 * 
	 * @param rootFolder
	 */
	public final void setRootFolder ( File rootFolder ) {
		this.rootFolder = rootFolder;
	}
	
	@Override
	protected final void writePayload ( OutputStream out ) throws IOException {
		writeString ( out, userId );
		writeString ( out, password );
		writeString ( out, profileName );
		writeString ( out, folderName );

		// Determine if we need to strip off last part of the file name
		int offSet;
		// The offset strips the root prefix and separator. For root "/home/u/docs" (length 12),
		// "/home/u/docs/a.txt" yields "a.txt" from index 13. For "/" the offset is 0, so only the
		// leading separator is cut.
		if ( CommonUtils.isRootDirectory ( rootFolder ) == true )
			offSet = rootFolder.getAbsolutePath ().length () - 1;
		else
			offSet = rootFolder.getAbsolutePath ().length ();

		// Process each folder under root folder
		writeFiles ( offSet, out, rootFolder );
		
		// Write sentinel
		FileStatInfo file = new FileStatInfo ();
		// This entry ends the list, and its values must stay in step with the end check in
		// process.
		file.setName ( "" );
		file.setLastModified ( -1 );
		file.setSize ( 0 );
		file.writeTo ( out );
	}	
	
	/**
	 * Recursively writes an entry for every file under the folder
	 * 
	 * @param offSet
	 * @param out
	 * @param folder
	 */
	private void writeFiles ( int offSet, OutputStream out, File folder ) {
		ActivityLog.log ( ActivityLog.DEBUG, "SeedingRequest", "Handing " + folder.getAbsolutePath () );

		// listFiles returns null when the folder cannot be read; such a folder is logged and
		// skipped, not treated as an error.
		File[] files = folder.listFiles ();
		
		if ( files == null ) {
			ActivityLog.log ( ActivityLog.INFO, this, "Ignore files/folders in " + folder.getAbsolutePath() );
			return;
		}
		for ( int i = 0; i < files.length; i++ ) {
			// Do we need to excldue this file?
			if ( exclusions.contains ( files[i].getAbsolutePath() ) == true ) {
				ActivityLog.log ( ActivityLog.DEBUG, "SeedingRequest", "Excluding " + files[i].getAbsolutePath ()  );
				continue;
			}

			// Is this a folder?
			if ( files[i].isDirectory () == true ) {
				// Recurse into this folder
				writeFiles ( offSet, out, files[i] );	
			} else {
				// Add file to the entry to the data stream
				String filePath = files[i].getAbsolutePath();

				FileStatInfo file = new FileStatInfo ();
				// The name is relative to the root folder, with no leading separator.
				file.setName ( filePath.substring ( offSet + 1 ) );
				file.setLastModified ( files[i].length () ) ;
				file.setSize ( files[i].lastModified () );
				file.writeTo ( out );
			}
		}
	}
	
	private String userId;
	private String password;
	private String profileName;
	private String folderName;
	private File rootFolder;
	private List exclusions = new ArrayList ();
}
