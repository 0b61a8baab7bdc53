/*
 * Protocol message of type 11 in which a client describes itself: credentials, profile, path
 * separator, time zone, folder count, key hash, feature flags and how many versions to keep. The
 * constructor captures the platform separator and the default time zone's current offset and ID,
 * and the setters fill in the rest. writeBody and readBody move the fields in one fixed order,
 * which both sides have to keep in step.
 */
package com.velronia.syncrify.protocol;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.crypto.FileUtils;
import com.velronia.crypto.HostInfo;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.TimeZone;

public final class ClientInfoHeader extends ProtocolHeader {
	private String userName;
	private String password;
	private String profileName;
	private String fileSeparator;
	private int totalTopLevelFolders;
	private int encryptionKeyHash;
	/**
	 * Sixteen '0' characters to start with; enableFlag edits this string, and it travels as a
	 * string.
	 */
	private String featureFlags = "0000000000000000";

	/**
	 * Milliseconds ahead of UTC at construction time, as TimeZone.getOffset returns it, so
	 * daylight saving in effect at that moment is included; e.g. UTC+2 gives 7200000.
	 */
	private int timezoneOffset;
	private String timezoneId;
	/**
	 * Versions of a changed file the client asks the server to keep; the server keeps no more than
	 * the user's setting, so this value (the one a client profile uses when versioning is on)
	 * leaves the user's setting in force.
	 */
	private int versionsToKeep = 10000000;

	public ClientInfoHeader() {
		this.fileSeparator = FileUtils.fileSeparator;
		this.timezoneOffset = TimeZone.getDefault().getOffset(
				System.currentTimeMillis());
		this.timezoneId = TimeZone.getDefault().getID();
	}

	public final void enableFlag(int flagNumber) {
		char[] chars = this.featureFlags.toCharArray();
		chars[0] = '1';
		this.featureFlags = new String(chars);
	}

	@Override
	protected final String getExtraData() {
		return "";
	}

	@Override
	public final int getType() {
		return 11;
	}

	@Override
	protected final void readBody(InputStream iStream) throws VelroniaException,
			IOException {
		// Reads in exactly the order writeBody writes; changing the order on one side only would
		// shift every later field.
		this.userName = readString(iStream);
		this.password = readString(iStream);
		this.fileSeparator = readString(iStream);
		this.timezoneId = readString(iStream);
		this.timezoneOffset = readInt(iStream);
		this.totalTopLevelFolders = readInt(iStream);
		this.encryptionKeyHash = readInt(iStream);
		// The sender's host name sits at this position and is read and thrown away.
		readString(iStream);
		this.featureFlags = readString(iStream);
		this.profileName = readString(iStream);
		this.versionsToKeep = readInt(iStream);
	}

	public final void setEncryptionKeyHash(int encryptionKeyHash) {
		this.encryptionKeyHash = encryptionKeyHash;
	}

	public final void setPassword(String password) {
		this.password = password;
	}

	public final void setProfileName(String profileName) {
		this.profileName = profileName;
	}

	public final void setTotalTopLevelFolders(int totalTopLevelFolders) {
		this.totalTopLevelFolders = totalTopLevelFolders;
	}

	public final void setUserName(String userName) {
		this.userName = userName;
	}

	@Override
	protected final void writeBody(OutputStream outputStream) throws IOException {
		writeString(outputStream, this.userName);
		writeString(outputStream, this.password);
		writeString(outputStream, this.fileSeparator);
		writeString(outputStream, this.timezoneId);
		writeInt(outputStream, this.timezoneOffset);
		writeInt(outputStream, this.totalTopLevelFolders);
		writeInt(outputStream, this.encryptionKeyHash);
		// The host name is taken from HostInfo at write time rather than from a field.
		writeString(outputStream, HostInfo.getLocalHostName());
		writeString(outputStream, this.featureFlags);
		writeString(outputStream, this.profileName);
		writeInt(outputStream, this.versionsToKeep);
	}
}
