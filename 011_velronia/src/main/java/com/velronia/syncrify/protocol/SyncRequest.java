package com.velronia.syncrify.protocol;

import com.velronia.common.exceptions.ProtocolException;
import com.velronia.crypto.FileUtils;
import com.velronia.syncrify.cache.JobRegistry;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Synchronization request.  The fields are written in this order:
 * server host, server path, path, user, password, start time,
 * end time and options.
 */
public final class SyncRequest extends SyncMessage {

	/**
	  Creates the request with the given client code and timestamp.
	 */
	public SyncRequest(int clientCode, long timestamp) {
		// Sets the inherited fields directly instead of going through a constructor with
		// arguments.
		code = clientCode;
		this.timestamp = timestamp;
	}
  
	protected final String getPrefix() {
		return "";
	}
  
	public final int getType() {
		return 2;
	}

	protected final void readFields(final InputStream is) throws ProtocolException, IOException {
		// Order and widths must match writeFields: five strings, two 8-byte longs, then options.
		serverHost = readString(is);
		serverPath = readString(is);
		path = readString(is);
		user = readString(is);
		password = readString(is);
		startTime = readLong(is);
		endTime = readLong(is);
		
		options = readString(is);
		
		// Convert the separators if necessary
		String clientSeparator = JobRegistry.getInstance().getSeparator(code);
		// Only path is converted; serverPath and the other strings are kept as received.
		if (!FileUtils.separator.equals(clientSeparator)) {
			path = convertSeparators(path, 1); // Convert Client separators to Server separators
		}
	}

	/**
	  Write all the fields.
	 */
	public final void writeFields(OutputStream os) throws IOException {
		
		// Basic structure of the packet
		writeString (os, this.serverHost);
		// Nothing is converted on write; path goes out as currently held.
		writeString (os, this.serverPath);
		writeString (os, this.path);
		writeString (os, this.user);
		writeString (os, this.password);
		writeLong (os, this.startTime);
		writeLong (os, this.endTime);
		writeString (os, this.options);
		return;
	}

}
