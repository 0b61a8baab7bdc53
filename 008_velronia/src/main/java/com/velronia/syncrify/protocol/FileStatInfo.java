package com.velronia.syncrify.protocol;

import com.velronia.commons.exception.VelroniaException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import com.velronia.logging.ActivityLog;

/**
 * Date, size and name of a file as exchanged over the protocol.
 */
public final class FileStatInfo {

	private String name;
	private long lastModified;
	private long size;

	public long getLastModified() {
		return this.lastModified;
	}

	public long getSize() {
		return this.size;
	}

	/**
	 * Reads the date, size and name from the stream. On error the date is set
	 * to -1 and the size to 0.
	 */
	public void readFrom(InputStream inputStream, boolean truncateNames) {
		try {
			// The field order (date, size, name) must match writeTo.
			this.lastModified = ProtocolMessage.readLong(inputStream);
			this.size = ProtocolMessage.readLong(inputStream);
			this.name = ProtocolMessage.readString(inputStream);

		} catch (VelroniaException ioex) {
			ActivityLog.logger.log(ActivityLog.ERROR, this, ioex.getMessage(), ioex);
			// On a read error the name keeps whatever value it had before.
			this.lastModified = -1L;
			this.size = 0;

		} catch (IOException ioex) {
			ActivityLog.logger.log(ActivityLog.ERROR, this, ioex.getMessage(), ioex);
			this.lastModified = -1L;
			this.size = 0;
		}
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setLastModified(long lastModified) {
		this.lastModified = lastModified;
	}

	public void setSize(long size) {
		this.size = size;
	}

	/**
	 * Writes the date, size and name onto the stream.
	 */
	public void writeTo(OutputStream outputStream) {
		try {
			ProtocolMessage.writeLong(outputStream, this.lastModified);
			ProtocolMessage.writeLong(outputStream, this.size);
			ProtocolMessage.writeString(outputStream, this.name);

		} catch (IOException ioex) {
			ActivityLog.logger.log(ActivityLog.ERROR, this, ioex.getMessage(), ioex);
		}
	}
}
