package com.velronia.syncrify.protocol;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.archive.CommonUtils;
import com.velronia.logging.ActivityLog;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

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
	protected final void readPayload ( InputStream in ) throws VelroniaException, IOException {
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
		if ( CommonUtils.isRootDirectory ( rootFolder ) == true )
			offSet = rootFolder.getAbsolutePath ().length () - 1;
		else
			offSet = rootFolder.getAbsolutePath ().length ();

		// Process each folder under root folder
		writeFiles ( offSet, out, rootFolder );
		
		// Write sentinel
		FileStatInfo file = new FileStatInfo ();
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
		ActivityLog.log ( 10000, "SeedingRequest", "Handing " + folder.getAbsolutePath () );

		File[] files = folder.listFiles ();
		
		if ( files == null ) {
			ActivityLog.log ( 20000, this, "Ignore files/folders in " + folder.getAbsolutePath() );
			return;
		}
		for ( int i = 0; i < files.length; i++ ) {
			// Do we need to excldue this file?
			if ( exclusions.contains ( files[i].getAbsolutePath() ) == true ) {
				ActivityLog.log ( 10000, "SeedingRequest", "Excluding " + files[i].getAbsolutePath ()  );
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
