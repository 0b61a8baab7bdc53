package com.velronia.syncrify.protocol;

import com.velronia.commons.exception.VelroniaException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Message type 12: a message about the session - its type, the bytes transferred, the user name
 * and the profile name. It carries no timestamp.
 */
public final class SessionRequest extends ProtocolHeader {

	private int messageType;

	private long bytesTransferred = 0;

	private String userName;

	private String profileName;

	public SessionRequest(int sessionId) {
		super(sessionId, 0);
	}

	public final void setMessageType(int messageType) {
		this.messageType = messageType;
	}

	public final void setBytesTransferred(long bytesTransferred) {
		this.bytesTransferred = bytesTransferred;
	}

	public final void setUserName(String userName) {
		this.userName = userName;
	}

	public final void setProfileName(String profileName) {
		this.profileName = profileName;
	}

	@Override
	protected final String getExtraData() {
		return "";
	}

	@Override
	public final int getType() {
		return 12;
	}

	@Override
	protected final void readBody(InputStream inputStream) throws VelroniaException, IOException {
		this.messageType = readInt(inputStream);
		this.bytesTransferred = readLong(inputStream);
		this.userName = readString(inputStream);
		this.profileName = readString(inputStream);
	}

	@Override
	protected final void writeBody(OutputStream outputStream) throws IOException {
		writeInt(outputStream, this.messageType);
		writeLong(outputStream, this.bytesTransferred);
		writeString(outputStream, this.userName);
		writeString(outputStream, this.profileName);
	}
}
