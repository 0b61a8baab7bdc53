/*
 * Carries a profile-file request made of path, user ID, password, profile name, destination,
 * source name and alias, written and read as strings in that order. A timestamp follows only when
 * the client version is 779 or higher. The same check guards both readPayload and writePayload, so
 * both sides must agree on clientVersion for the stream to stay aligned. The message is sent with
 * sync token 0.
 */
package com.velronia.syncrify.protocol;

import com.velronia.commons.exception.VelroniaException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;


/**
 * Requests a profile file.
 */
public final class ProfileFileRequest extends ProtocolMessage {

	private String path;
	private String userId;
	private String password;
	private String profileName;
	private String destination;
	private String sourceName;
	private String alias;

	/**
	 * Stays 0 unless set, or unless it is read from a client of version 779 or later.
	 */
	private long timestamp;

	public ProfileFileRequest(int jobId) {
		super(jobId, 0);//no sync token for this message
	}

	@Override
	protected final String getExtraInfo() {
		return "";
	}

	@Override
	public final int getOperationCode() {
		return 27;
	}

	@Override
	protected final void readPayload(InputStream inputStream) throws VelroniaException, IOException {
		this.path = readString(inputStream);
		this.userId = readString(inputStream);
		this.password = readString(inputStream);
		this.profileName = readString(inputStream);
		this.destination = readString(inputStream);
		this.sourceName = readString(inputStream);
		this.alias = readString(inputStream);

		// Older clients send no timestamp. Reading one anyway would consume bytes belonging to
		// whatever follows on the stream.
		if (this.clientVersion >= 779) {
			this.timestamp = readLong(inputStream);
		}
	}

	@Override
	protected final void setPayload(String source) {
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public void setDestination(String destination) {
		this.destination = destination;
	}

	public void setProfileName(String profileName) {
		this.profileName = profileName;
	}

	public void setSourceName(String sourceName) {
		this.sourceName = sourceName;
	}

	public void setPath(String path) {
		this.path = path;
	}

	@Override
	protected final void writePayload(OutputStream outputStream) throws IOException {
		// The write order mirrors readPayload field for field.
		writeString(outputStream, this.path);
		writeString(outputStream, this.userId);
		writeString(outputStream, this.password);
		writeString(outputStream, this.profileName);
		writeString(outputStream, this.destination);
		writeString(outputStream, this.sourceName);
		writeString(outputStream, this.alias);

		// Uses the same version threshold as readPayload, so the timestamp is written only for
		// clients that expect it.
		if (this.clientVersion >= 779) {
			writeLong(outputStream, this.timestamp);
		}
	}
}
