/*
 * Reply that describes how a file is to be transferred: a mode, flags, a size and a label, and in
 * mode 3 also a list of block signatures read through DeltaSync. Reading and writing are not
 * symmetric, since writeBody sends the four scalar fields but never the signatures.
 */
package com.velronia.syncrify.protocol;

import com.velronia.circular.BlockSignature;
import com.velronia.sync.delta.DeltaSync;
import com.velronia.commons.exception.VelroniaException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class FileListReply extends ProtocolHeader {
	private BlockSignature entries[];
	/**
	 * mode starts at 0 and label at an empty string, so the getters return those values until
	 * readBody runs.
	 */
	private int flags, mode = 0;// Default
	private long size;
	private String label = "";


	public FileListReply( final int jobNumber, final long timestamp) {
		super(jobNumber, timestamp);
	}


	public final BlockSignature[] getEntries() {
		return this.entries;
	}


	public final int getFlags() {
		return this.flags;
	}


	public final long getSize() {
		return this.size;
	}


	@Override
	protected final String getExtraData() {
		return "";
	}


	public final String getLabel() {
		return this.label;
	}


	@Override
	public final int getType() {
		return 3;
	}


	public final int getMode() {
		return this.mode;
	}


	@Override
	public final long getTimestamp() {
		return this.timestamp;
	}


	@Override
	protected final void readBody( final InputStream dis) throws VelroniaException, IOException {
		this.mode = readInt( dis);
		this.flags = readInt( dis);
		this.size = readLong( dis);
		this.label = readString( dis);
		
		// Only mode 3 is followed by signatures on the stream; for any other mode entries stays
		// null.
		if( this.mode == 3) {
			this.entries = new DeltaSync().readSignatures( dis);// Reads a series of block signatures
		}
	}


	@Override
	public final void setTimestamp( final long timestamp) {
		this.timestamp = timestamp;
	}


	@Override
	protected final void writeBody( final OutputStream dos) throws IOException {
		writeInt( dos, this.mode);
		writeInt( dos, this.flags);
		writeLong( dos, this.size);
		writeString( dos, this.label);
	}

}
