package com.velronia.syncrify.protocol;

import com.velronia.commons.exception.VelroniaException;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * One entry of a file list: the action to take and the file name it applies to.
 */
public final class FileActionEntry {

	private int action;

	private String fileName;

	public final int getAction() {
		return this.action;
	}

	public final String getName() {
		return this.fileName;
	}

	public final void setAction(int action) {
		this.action = action;
	}

	public final void setFileName(String fileName) {
		this.fileName = fileName;
	}

	/** Reads the action followed by the file name, as writeTo sends them. */
	public final void readFrom(InputStream in) throws IOException {
		this.action = ProtocolHeader.readInt(in);
		try {
			this.fileName = ProtocolHeader.readString(in);
		} catch (VelroniaException e) {
			throw new IOException(e.getMessage());
		}
	}

	/** Keeps the entry in a temporary file, as one line: the action, '|' and the file name. */
	public final void saveTo(DataOutputStream out) throws IOException {
		out.writeUTF(this.action + "|" + this.fileName);
	}

	/** Reads a line that saveTo wrote. */
	public final void parse(String line) {
		int sep = line.indexOf('|');
		this.action = Integer.parseInt(line.substring(0, sep));
		this.fileName = line.substring(sep + 1);
	}

	/**
	 * Sends the action followed by the file name; when the other side uses the other separator,
	 * the name is sent with it.
	 */
	public final void writeTo(OutputStream out, boolean toLocalSeparator) throws IOException {
		ProtocolHeader.writeInt(out, this.action);
		ProtocolHeader.writeString(out, toLocalSeparator ? ProtocolHeader.convertSeparators(this.fileName, 0) : this.fileName);
	}
}
