package com.velronia.syncrify.client;

import java.io.DataOutputStream;
import java.io.IOException;

import com.velronia.archive.DigestUtils;
import com.velronia.logging.Logger2;

/**
 * Line in the log file. It's basically a wrapper for the String that is stored
 * in the log file.
 */
public final class ReportLine {
	/**
	 * All writers share this one lock object, so lines written by different threads to the same
	 * stream never interleave mid-record.
	 */
	private static String logLock = "logMutex";
	/**
	 * Path of the resource
	 */
	private String path;
	/**
	 * Status of the resource
	 */
	private int status = 0;
	/**
	 * Size of the resource
	 */
	private long size = 0;

	public ReportLine() {
	}

	public ReportLine(String path, int status, long size) {
		this.path = path;
		this.status = status;
		this.size = size;
	}

	public final String getPath() {
		return path;
	}

	public final int getStatus() {
		return status;
	}

	/**
	 * Maps the numeric status to a localized label; 5 and 8 both read as restored, and any
	 * unlisted code yields "Invalid".
	 */
	public final String getStatusText() {
		if (status == 1) {
			return Messages.getInstance().getString("LOG_ENTIRE_FILE");
		} else if (status == 2) {
			return Messages.getInstance().getString("LOG_NO_CHANGE");
		} else if (status == 3) {
			return Messages.getInstance().getString("LOG_PARTIAL_FILE");
		} else if (status == 4) {
			return Messages.getInstance().getString("LOG_DELETED");
		} else if (status == 5) {
			return Messages.getInstance().getString("LOG_RESTORED");
		} else if (status == 8) {
			return Messages.getInstance().getString("LOG_RESTORED");
		} else if (status == 6) {
			return Messages.getInstance().getString("LOG_ERROR");
		} else if (status == 7) {
			return Messages.getInstance().getString("LOG_WARNING");
		} else {
			return "Invalid";
		}
	}

	public final long getSize() {
		return size;
	}

	/**
	 * Parse a line in the format Size|Status|Path and store the values in
	 * this object. Returns false if the line has fewer than three tokens.
	 */
	public final boolean parseLine(String line) {
		// Splits on "|"; a path that itself contains "|" would be cut at the third token.
		DigestUtils st = new DigestUtils(line, "|");
		if (st.size() < 3)
			return false;

		// A bad number is only logged: the method still returns true, leaving any fields parsed
		// before the failure set and the rest unchanged.
		try {
			size = Long.parseLong(st.getToken(0));
			status = Integer.parseInt(st.getToken(1));
			path = st.getToken(2);
		} catch (Exception e) {
			Logger2.log(Logger2.ERROR, this, "Unable to parse report line: " + line + " [ERROR: " + e.getMessage() + "]", e);
		}

		return true;
	}

	public final void setPath(String path) {
		this.path = path;
	}

	public final void setStatus(int status) {
		this.status = status;
	}

	public final void setSize(long size) {
		this.size = size;
	}

	@Override
	public final String toString() {
		return path + " - " + getStatusText() + " " + size + " bytes"; //$NON-NLS-1$
	}

	/**
	 * Writes one record as Size|Status|Path, e.g. 1024|6|docs/a.txt, and bumps counts.index when
	 * the status is 6 (error). A null stream writes and counts nothing.
	 */
	public final void writeTo(DataOutputStream out, CacheCounts counts) {
		if (out == null)
			return;

		// Count the lines with error status
		if (counts != null) {
			if (status == 6) {
				counts.index++;
			}
		}

		// Size|Status|Path
		String line = size + "|" + //$NON-NLS-1$
				status + "|" + //$NON-NLS-1$
				path;
		try {
			synchronized (logLock) {
				// writeUTF prefixes a two-byte length, so LogConverter must read records back with
				// readUTF.
				out.writeUTF(line);
			}
		} catch (IOException e) {
			Logger2.log(Logger2.ERROR, this, e.getMessage(), e);
		}
	}
}
