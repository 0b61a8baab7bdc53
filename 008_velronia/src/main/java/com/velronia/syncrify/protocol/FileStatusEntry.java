package com.velronia.syncrify.protocol;

import com.velronia.commons.exception.VelroniaException;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import com.velronia.logging.ActivityLog;
import com.velronia.archive.TokenList;

/**
 * Path of a file together with its sync status.
 */
public final class FileStatusEntry implements Comparable {

	/**
	 * File path
	 */
	private String path;
	private int status;

	static {
		// The value is parsed only so that a non-integer property fails class initialisation with
		// NumberFormatException. The result itself is not kept.
		Integer.parseInt(System.getProperty("syncrify.fileDateCompPadding", "4000"));
	}

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof FileStatusEntry) {
			// Equality and ordering use only the path. Entries that differ only in status are
			// equal.
			return this.path.equals(((FileStatusEntry) obj).path);
		} else {
			return false;
		}
	}

	public int getStatus() {
		return this.status;
	}

	public String getStatusText() {
		if (this.status == 1) {
			return "No change";
		} else if (this.status == 2) {
			return "Modified on client";
		} else if (this.status == 3) {
			return "Not on server";
		} else if (this.status == 4) {
			return "Delete from server";
		} else if (this.status == 5) {
			return "Restore to client";
		} else {
			return "Invalid";
		}
	}

	public String getPath() {
		return this.path;
	}

	/**
	 * Returns true, if the status is neither unset nor "no change"
	 */
	public boolean isChanged() {
		// Status 0 is what readFrom leaves after a read error, so a failed read never counts as a
		// change.
		return this.status != 0 && this.status != 1;
	}

	/**
	 * Reads the status and path from the stream. On error the status is set
	 * to 0.
	 */
	public void readFrom(InputStream inputStream) {

		try {
			// The wire order is status then path, the same as writeTo.
			this.status = ProtocolMessage.readInt(inputStream);
			this.path = ProtocolMessage.readString(inputStream);

		} catch (VelroniaException ioex) {
			ActivityLog.logger.log(ActivityLog.ERROR, this, ioex.getMessage(), ioex);
			this.status = 0;

		} catch (IOException ioex) {
			this.status = 0;
			ActivityLog.logger.log(ActivityLog.ERROR, this, ioex.getMessage(), ioex);
		}
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public void setPath(String path) {
		this.path = path;
	}

	@Override
	public String toString() {
		return this.path + " - " + getStatusText();
	}

	/**
	 * Writes this entry as a "status|path" line
	 */
	public void writeUtfTo(DataOutputStream dataOutputStream) {
		try {
			dataOutputStream.writeUTF(this.status + "|" + this.path);

		} catch (IOException ioex) {
			ActivityLog.logger.log(ActivityLog.ERROR, this, ioex.getMessage());
		}
	}

	/**
	 * Reads the status and path from a "status|path" line
	 * 
	 * @param line
	 */
	public void parseLine(String line) {
		TokenList tokenList = new TokenList(line, "|");
		this.status = Integer.parseInt(tokenList.getValue(0));
		this.path = tokenList.joinFrom(0);
	}

	/**
	 * Writes the status and path onto the stream. If truncateNames is true,
	 * the path is truncated before it is written.
	 */
	public boolean writeTo(OutputStream os, boolean truncateNames) {
		try {
			// Returns false on an IOException. In that case the status may already have been
			// written without its path.
			ProtocolMessage.writeInt(os, this.status);

			if (truncateNames) {
				ProtocolMessage.writeString(os, ProtocolMessage.convertPathSeparators(this.path, 2));
			} else {
				ProtocolMessage.writeString(os, this.path);
			}
			return true;

		} catch (IOException ioex) {
			ActivityLog.logger.log(ActivityLog.ERROR, this, ioex.getMessage(), ioex);
			return false;
		}
	}

	@Override
	public int compareTo(Object o) {
		FileStatusEntry fileStatusEntry = (FileStatusEntry) o;
		return this.path.compareTo(fileStatusEntry.path);
	}

}
