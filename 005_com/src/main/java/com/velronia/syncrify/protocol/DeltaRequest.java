/*
 * Requests a delta for one file: it carries the identity and metadata fields of a file entry plus
 * a patch index, written and read in the same fixed order. On receipt the relative path is
 * converted when the client's file separator differs from the local one. computeChunks writes the
 * block signatures of an existing file to a stream through DeltaSync and hands them back to the
 * caller.
 */
package com.velronia.syncrify.protocol;

import com.velronia.circular.BlockSignature;
import com.velronia.sync.delta.DeltaSync;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.crypto.FileUtils;
import logging.Logger;
import com.velronia.syncrify.syncstate.JobRegistry;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class DeltaRequest extends AbstractFileEntry {

	private int patchIndex;

	public DeltaRequest( final int sessionId, final long timestamp) {
		super();
		// AbstractFileEntry only has a no-argument constructor, so the session and timestamp are
		// set directly.
		this.sessionId = sessionId;
		this.timestamp = timestamp;
	}


	@Override
	protected final String getExtraData() {
		return "";
	}

	@Override
	protected final void readBody( final InputStream dis) throws VelroniaException, IOException {
		this.userId = readString( dis);
		this.password = readString( dis);
		this.relativePath = readString( dis);
		this.fileKey = readString( dis);
		this.profileName = readString( dis);
		this.lastModified = readLong( dis);
		this.size = readLong( dis);
		this.checksum = readString( dis);
		this.patchIndex = readInt( dis);
		
		// The separator is looked up per session; the path is only converted when it differs from
		// the local one, for example a client using backslashes talking to a host using forward
		// slashes.
		String clientSeparator = JobRegistry.getInstance().getFileSeparator( this.sessionId );
		if( !FileUtils.fileSeparator.equals( clientSeparator ) ) {
			this.relativePath = convertSeparators( this.relativePath, 1 );
		}		
    }


	/** 
	 * @param dos
	 * @param existingFile The file for which signature is being computed
	 * @param blocks
	 * @return the written signatures, or null when writing failed
	 */
	public final BlockSignature[] computeChunks( final OutputStream dos, final File existingFile, final DeltaSync deltaSyncAbsoluteDrop, final int blocks) {
		BlockSignature blockSignatures[] = null;
		try {
			// An IOException is logged and null is returned, so callers must treat a null result
			// as a failed write.
			blockSignatures = deltaSyncAbsoluteDrop.writeSignatures( dos, existingFile, blocks);

		} catch( IOException e) {
			Logger.log( Logger.ERROR, this, e.getMessage());
		}
		return blockSignatures;
	}


	/**
	 * @param patchIndex The patchIndex to set.
	 */
	public final void setPatchIndex( final int patchIndex) {
		this.patchIndex = patchIndex;
	}


	@Override
	protected final void writeBody(final OutputStream dos) throws IOException {
		// Must mirror readBody field by field; changing the order on one side only would shift
		// every later field.
		writeString( dos, this.userId);
		writeString( dos, this.password);
		writeString( dos, this.relativePath);
		writeString( dos, this.fileKey);
		writeString( dos, this.profileName);
		writeLong( dos, this.lastModified);
		writeLong( dos, this.size);
		writeString( dos, this.checksum);
		writeInt( dos, this.patchIndex);
	}

	@Override
	public final int getType() {
		return 13;
	}
}
