package com.velronia.syncrify.protocol;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.circular.RsyncEngine;
import com.velronia.circular.BlockSignature;
import com.velronia.crypto.FileUtils;
import com.velronia.logging.ActivityLog;
import com.velronia.syncrify.support2.ActiveJobs;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Describes a single file entry exchanged between the client and the server.
 */
public final class FileEntryRequest extends AbstractFileEntry {

	/**
	 * Constructor
	 * 
	 * @param jobId
	 */
	public FileEntryRequest ( int sessionId, long timestamp ) {
		// The session ID is used later to look up the job's file separator when a body is read.
		this.sessionId = sessionId;
		this.timestamp = timestamp;
	}

	/**
	 * Used for logging purposes
	 */
	@Override
	protected final String getExtraData () {
		return "";
	}

	@Override
	public final int getType () {
		return 13;
	}

	@Override
	protected final void readBody ( InputStream in ) throws VelroniaException, IOException {
		// The nine fields are read in the same order writeBody writes them; changing one side
		// alone misaligns the stream.
		userId = readString ( in );
		password = readString ( in );
		relativePath = readString ( in );
		fileKey = readString ( in );
		profileName = readString ( in );
		lastModified = readLong ( in );
		size = readLong ( in );
		checksum = readString ( in );
		sequence = readInt ( in );
		
		// Convert the file name when the job uses a different file separator
		String fs = ActiveJobs.getInstance ().getFileSeparator ( sessionId );
		// Separators are converted only when the job's separator differs from the local one.
		if ( FileUtils.fileSeparator.equals ( fs ) == false )
			relativePath = convertSeparators ( relativePath, 1 );

	}

	/**
	 * Sends a file through the given transfer.
	 * 
	 * @return The transferred parts, or null if an error occurred
	 */
	public final BlockSignature[] transferParts ( OutputStream out, File sourceFile, RsyncEngine methodCallback, int logLevel ) {
		// On an I/O error this logs and returns null, so callers must check for null.
		BlockSignature[] results = null;
		try {
			results = methodCallback.writeChecksums ( out, sourceFile, logLevel );
		} catch (IOException e) {
			ActivityLog.log ( ActivityLog.ERROR, this, e.getMessage () );
			return null;
		}
		
		return results;
	}

	/**
	 * Sets the sequence number of this entry
	 * 
	 * @param seq
	 *            The sequence no
	 */
	public final void setSequence ( int seq ) {
		this.sequence = seq;
	}

	
	protected final void setPayload ( String source ) {
		// No implementation
	}
	
	@Override
	protected final void writeBody ( OutputStream out ) throws IOException {
		writeString ( out, userId );
		writeString ( out, password );
		writeString ( out, relativePath );
		writeString ( out, fileKey );
		writeString ( out, profileName );
		writeLong ( out, lastModified );
		writeLong ( out, size );
		writeString ( out, checksum );
		writeInt ( out, sequence );
	}

	// Sequence number of this entry
	private int sequence;

}
