/*
 * Carries one file's description as a status code, a size, a name and a path. readPayload and
 * writePayload handle these four fields in the same order, so a message written by one side is
 * read back field for field by the other.
 */
package com.velronia.syncrify.protocol;

import com.velronia.commons.exception.VelroniaException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class FileInfoMessage extends ProtocolMessage {

	private int code;
	private String path;
	private String name;
	private long size;
	
	/**
	 * The timestamp passed to the base class is always 0, and size starts at 0 until setSize is
	 * called.
	 */
	public FileInfoMessage(int jobNumber) {
		super(jobNumber, 0);
		this.size = 0;
	}

	@Override
	protected final String getExtraInfo() {
		return "";
	}

	public final int getOperationCode() {
		return 12;
	}

	@Override
	protected final void readPayload(InputStream is) throws VelroniaException, IOException {
		code = readInt(is);
		size = readLong(is);
		name = readString(is);
		path = readString(is);
	}

	@Override
	protected final void setPayload(String opts) {
	}

	public final void setCode(int code) {
		this.code = code;
	}

	public final void setPath(String path) {
		this.path = path;
	}

	public final void setSize(long size) {
		this.size = size;
	}

	public final void setName(String name) {
		this.name = name;
	}
	
	@Override
	protected final void writePayload(OutputStream os) throws IOException {
		writeInt(os, code);
		writeLong(os, size);
		writeString(os, name);
		writeString(os, path);
	}


}
