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

	private String machineId;

	private String userName;

	private String password;

	private int platform;

	private int serverTimeOffset;

	private int protocolFlag;

	private int timeZoneOffset;

	private String timeZoneId;

	private String clientName;

	/**
	 * One character per feature, '0' or '1'; setFeature works on positions 0 to 15.
	 */
	private String featureBits = "0000000000000000"; // 16 characters

	public InitialJobRequest() {
		super();

		// clientName starts as the file separator; readFields overwrites it with the value read
		// from the stream.
		clientName = CommonUtils.FILE_SEPARATOR;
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
		return "" + serverTimeOffset;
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
		clientName = readString(in);
		timeZoneId = readString(in);
		timeZoneOffset = readInt(in);
		clientVersion = readInt(in);
		platform = readInt(in);
		readString(in);
		featureBits = readString(in);
		machineId = readString(in);
		protocolFlag = readInt(in);

		if (ActivityLog.isLogEnabled("InitialJobRequestFromClient")) {
			ActivityLog
					.log(ActivityLog.DEBUG, "InitialJobRequestFromClient",
							"Timezone on server in readData: "
									+ this.timeZoneOffset);
		}
	}

	public final void setServerTimeOffset(int serverTimeOffset) {
		this.serverTimeOffset = serverTimeOffset;
	}

	public final void setPlatform(int platform) {
		this.platform = platform;
	}

	@Override
	protected final void setPayload(String s) {
		// A null string also reaches parseInt and falls through to the default; an empty string
		// goes straight to the default.
		if (s == null || s.length() > 0) {
			try {
				this.serverTimeOffset = Integer.parseInt(s);
				return;
			} catch (NumberFormatException e) {
				ActivityLog
						.log(ActivityLog.ERROR, this,
								"Future data returned from client, but it is not a valid integer. Data: "
										+ s);
			}
		}
		// Default value when no valid number is passed
		serverTimeOffset = 423;
	}

	public final void setProtocolFlag(int protocolFlag) {
		this.protocolFlag = protocolFlag;
	}

	public final void setPassword(String password) {
		this.password = password;
	}

	public final void setMachineId(String machineId) {
		this.machineId = machineId;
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

		// Inform server about the name of the client machine
		writeString(out, clientName);

		// Inform server about the time zone on client side
		writeString(out, timeZoneId);

		// Inform server about the offset between client time and UTC in
		// milliseconds
		writeInt(out, timeZoneOffset);

		// Sends the current client version to the server
		writeInt(out, clientVersion);

		// Send information about the client's platform
		writeInt(out, platform);

		// Send information about the MAC Client's host name
		writeString(out, ClientProfile.getInstance().getHostName());

		// Send feature bits
		writeString(out, featureBits);

		// Send machine id
		writeString(out, machineId);

		// The protocol flag is the last field, after the machine id.
		writeInt(out, protocolFlag);

		if (ActivityLog.isLogEnabled("InitialJobRequestFromClient")) {
			ActivityLog
					.log(ActivityLog.DEBUG, "InitialJobRequestFromClient",
							"Timezone on client after writing: "
									+ this.timeZoneOffset);
		}

	}

}
