package com.velronia.syncrify.protocol;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.archive.transfer.FileTransfer;
import com.velronia.archive.transfer.TransferPart;
import com.velronia.archive.CommonUtils;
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
	public FileEntryRequest ( int jobId, long syncToken ) {
		this.jobId = jobId;
		this.syncToken = syncToken;
	}

	/**
	 * Used for logging purposes
	 */
	@Override
	protected final String getExtraInfo () {
		return "";
	}

	@Override
	public final int getOperationCode () {
		return 13;
	}

	@Override
	protected final void readPayload ( InputStream in ) throws VelroniaException, IOException {
		userId = readString ( in );
		password = readString ( in );
		fileName = readString ( in );
		filePath = readString ( in );
		profileName = readString ( in );
		fileDate = readLong ( in );
		fileSize = readLong ( in );
		md5Signature = readString ( in );
		sequence = readInt ( in );
		
		// Convert the file name when the job uses a different file separator
		String fs = ActiveJobs.getInstance ().getFileSeparator ( jobId );
		if ( CommonUtils.FILE_SEPARATOR.equals ( fs ) == false )
			fileName = transformField ( fileName, 1 );

	}

	/**
	 * Sends a file through the given transfer.
	 * 
	 * @return The transferred parts, or null if an error occurred
	 */
	public final TransferPart[] transferParts ( OutputStream out, File sourceFile, FileTransfer methodCallback, int logLevel ) {
		TransferPart[] results = null;
		try {
			results = methodCallback.send ( out, sourceFile, logLevel );
		} catch (IOException e) {
			ActivityLog.log ( 40000, this, e.getMessage () );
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

	@Override
	protected final void setPayload ( String source ) {
		// No implementation
	}
	
	@Override
	protected final void writePayload ( OutputStream out ) throws IOException {
		writeString ( out, userId );
		writeString ( out, password );
		writeString ( out, fileName );
		writeString ( out, filePath );
		writeString ( out, profileName );
		writeLong ( out, fileDate );
		writeLong ( out, fileSize );
		writeString ( out, md5Signature );
		writeInt ( out, sequence );
	}

	// Sequence number of this entry
	private int sequence;

}
