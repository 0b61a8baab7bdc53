package com.velronia.syncrify.protocol;

import com.velronia.common.exceptions.ProtocolException;
import com.velronia.build.BuildInfo;
import com.velronia.crypto.FileUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.TimeZone;

/**
 Session information message.  The fields are written in this order:
 user name, host name, separator, time zone id, time zone offset,
 protocol version and a trailing version string.
 */
public final class SessionInfo extends Message {
	private int protocolVersion;
	/**
	 * These defaults describe the local JVM; readFields replaces them with the peer's values.
	 */
	private String separator = FileUtils.separator;
	/**
	 * Milliseconds at construction time, daylight saving included; one hour ahead gives 3600000.
	 */
	private int timeZoneOffset = TimeZone.getDefault().getOffset(System.currentTimeMillis()); 
	private String userName;
	private String hostName;
	private String timeZoneId = TimeZone.getDefault().getID();

	public SessionInfo() {
		super();
	}

	protected final String getPrefix() {
		return "";
	}

	public final int getType() {
		return 11;
	}

	/**
	  Overwrites the parent's method by reading additional information
	  Host name, separator and the time zone.
	 */
	protected final void readFields(InputStream is)
		throws ProtocolException, IOException {

		userName = readString(is);
		hostName = readString(is);
		separator = readString(is);
		timeZoneId = readString(is);
		timeZoneOffset = readInt(is);
		// The read order must match writeFields, including the trailing string read after this.
		protocolVersion = readInt(is);
		
		// The trailing version string is read and discarded
		readString(is);
	}
	
	public final void setHostName (String name) {
		hostName = name;
	}
	
	public final void setProtocolVersion(int version) {
		this.protocolVersion = version;
	}
	
	public final void setUserName (String name) {
		userName = name;
	}
	
	/**
	  Overwrites the parent's method by writing additional information
	  Host name, separator and the time zone.
	  @throws IOException
	 */
	protected final void writeFields(OutputStream os) throws IOException {
		
		writeString(os, userName);
		writeString(os, hostName);
		writeString(os, separator);
		writeString(os, timeZoneId);
		writeInt(os, timeZoneOffset);
		// The build version string goes last; readFields reads it and drops it.
		writeInt(os, protocolVersion);
		
		// Append the version string
		writeString(os, BuildInfo.getInstance().getVersionString());
	}

}
