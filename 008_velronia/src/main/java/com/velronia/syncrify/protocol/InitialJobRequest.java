package com.velronia.syncrify.protocol;

import com.velronia.syncrify.common.ClientProfile;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.archive.CommonUtils;
import com.velronia.logging.ActivityLog;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.TimeZone;

/**
 * Sent from client to server when a job starts. Carries the user, client,
 * time zone and version information.
 */
public final class InitialJobRequest extends ProtocolMessage {

	static {
		// Called once when the class loads; the result is not used.
		CommonUtils.randomInRange(200, 40000);
	}

	private String profileName;

	private String userName;

	private String password;

	private int encryptionKeyHash;

	private int clientBuild;

	private int versionsToKeep;

	private int timeZoneOffset;

	private String timeZoneId;

	private String fileSeparator;

	/**
	 * One character per feature, '0' or '1'; setFeature works on positions 0 to 15.
	 */
	private String featureBits = "0000000000000000"; // 16 characters

	public InitialJobRequest() {
		super();

		// fileSeparator starts as the local file separator; readPayload overwrites it with the value
		// read from the stream.
		fileSeparator = CommonUtils.FILE_SEPARATOR;
		// Offset of the default time zone from UTC in milliseconds at the current instant, so it
		// includes daylight saving time.
		timeZoneOffset = TimeZone.getDefault().getOffset(
				System.currentTimeMillis());

		if (ActivityLog.isLogEnabled("InitialJobRequestFromClient")) {
			ActivityLog.log(ActivityLog.DEBUG, "InitialJobRequestFromClient",
					"Timezone in InitialJobRequestFromClient's constructor: "
							+ this.timeZoneOffset);
		}

		timeZoneId = TimeZone.getDefault().getID();
	}

	/**
	 * Sets the feature bit at the given position.
	 */
	public final void setFeature(int position) {
		char[] bits = featureBits.toCharArray();
		// A position outside 0 to 15 throws ArrayIndexOutOfBoundsException.
		bits[position] = '1';
		featureBits = new String(bits);
	}

	public final String getFeatureBits() {
		return featureBits;
	}

	/**
	 * @see com.velronia.syncrify.protocol.ProtocolMessage#getHeaderText()
	 */
	@Override
	protected final String getExtraInfo() {
		return "" + clientBuild;
	}

	@Override
	public final int getOperationCode() {
		return 11;
	}

	/**
	 * Fields must be read in the same order writeFields writes them; the unnamed string is the
	 * host name value and is dropped.
	 */
	@Override
	protected final void readPayload(InputStream in) throws VelroniaException,
			IOException {
		userName = readString(in);
		password = readString(in);
		fileSeparator = readString(in);
		timeZoneId = readString(in);
		timeZoneOffset = readInt(in);
		clientVersion = readInt(in);
		encryptionKeyHash = readInt(in);
		readString(in);
		featureBits = readString(in);
		profileName = readString(in);
		versionsToKeep = readInt(in);

		if (ActivityLog.isLogEnabled("InitialJobRequestFromClient")) {
			ActivityLog
					.log(ActivityLog.DEBUG, "InitialJobRequestFromClient",
							"Timezone on server in readData: "
									+ this.timeZoneOffset);
		}
	}

	public final void setClientBuild(int clientBuild) {
		this.clientBuild = clientBuild;
	}

	public final void setEncryptionKeyHash(int encryptionKeyHash) {
		this.encryptionKeyHash = encryptionKeyHash;
	}

	@Override
	protected final void setPayload(String s) {
		// A null string also reaches parseInt and falls through to the default; an empty string
		// goes straight to the default.
		if (s == null || s.length() > 0) {
			try {
				this.clientBuild = Integer.parseInt(s);
				return;
			} catch (NumberFormatException e) {
				ActivityLog
						.log(ActivityLog.ERROR, this,
								"Future data returned from client, but it is not a valid integer. Data: "
										+ s);
			}
		}
		// Default value when no valid number is passed
		clientBuild = 423;
	}

	public final void setVersionsToKeep(int versionsToKeep) {
		this.versionsToKeep = versionsToKeep;
	}

	public final void setPassword(String password) {
		this.password = password;
	}

	public final void setProfileName(String profileName) {
		this.profileName = profileName;
	}

	/**
	 * Sets the time zone offset of the client.
	 * 
	 * @param timeZoneOffset
	 *            offset in milliseconds
	 */
	public final void setTimeZoneOffset(int timeZoneOffset) {
		this.timeZoneOffset = timeZoneOffset;
	}

	public final void setUserName(String userName) {
		this.userName = userName;
	}

	@Override
	protected final void writePayload(OutputStream out) throws IOException {

		writeString(out, userName);

		writeString(out, password);

		// Inform server about the file separator of the client
		writeString(out, fileSeparator);

		// Inform server about the time zone on client side
		writeString(out, timeZoneId);

		// Inform server about the offset between client time and UTC in
		// milliseconds
		writeInt(out, timeZoneOffset);

		// Sends the folder count, kept in the client version field
		writeInt(out, clientVersion);

		// Send the hash of the encryption key
		writeInt(out, encryptionKeyHash);

		// Send information about the MAC Client's host name
		writeString(out, ClientProfile.getInstance().getHostName());

		// Send feature bits
		writeString(out, featureBits);

		// Send profile name
		writeString(out, profileName);

		// The versions to keep are the last field, after the profile name.
		writeInt(out, versionsToKeep);

		if (ActivityLog.isLogEnabled("InitialJobRequestFromClient")) {
			ActivityLog
					.log(ActivityLog.DEBUG, "InitialJobRequestFromClient",
							"Timezone on client after writing: "
									+ this.timeZoneOffset);
		}

	}

}
