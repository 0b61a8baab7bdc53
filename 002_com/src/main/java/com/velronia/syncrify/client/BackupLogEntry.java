/*
 * Holds one backup-log record (byte count, outcome type code and absolute file path) and converts
 * it to and from a pipe-separated text line. writeTo appends the record to a shared
 * DataOutputStream and counts errors in TransferStats. parseLine reads a line back in the same
 * field order, and getTypeDescription maps the type code to a localized label through Messages.
 */
package com.velronia.syncrify.client;

import util.Tokenizer;
import com.velronia.logging.Logger2;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Represents one line from the backup log.
 * The fields of a line are separated by <code>|</code>.
 */

public final class BackupLogEntry {
	/**
	 * A string literal is interned, so every instance locks the same object and writes from
	 * different threads do not interleave within the stream.
	 */
	private static String LOG_MUTEX = "logMutex";
	private String absFileName;
	private int backupType = 0;	// 1=Entire File, 2=No change, 3=Partial, 4=Deleted, 5/8=Restored, 6=Error, 7=Warning
	private long transferredByteCount = 0;

	public BackupLogEntry () {}

	public BackupLogEntry (String _absFileName, int type, long bytes) {
		this.absFileName = _absFileName;
		this.backupType = type;
		this.transferredByteCount = bytes;
	}

	public final String getAbsFileName() {
		return absFileName;
	}

	public final int getBackupType() {
		return backupType;
	}

	public final String getTypeDescription() {
		if ( backupType == 1 ) return Messages.getInstance().getString("LOG_ENTIRE_FILE");
		if ( backupType == 2 ) return Messages.getInstance().getString("LOG_NO_CHANGE");
		if ( backupType == 3 ) return Messages.getInstance().getString("LOG_PARTIAL_FILE");
		if ( backupType == 4 ) return Messages.getInstance().getString("LOG_DELETED");
		if ( backupType == 5 ) return Messages.getInstance().getString("LOG_RESTORED");
		if ( backupType == 8 ) return Messages.getInstance().getString("LOG_RESTORED");
		if ( backupType == 6 ) return Messages.getInstance().getString("LOG_ERROR");
		if ( backupType == 7 ) return Messages.getInstance().getString("LOG_WARNING");
		return "Invalid";
	}
	
	/** Returns the transferred byte count **/
	public final long getTransferredByteCount() {
		return transferredByteCount;
	}

	/**
	 * Returns false only when the line has fewer than three tokens. If a number fails to parse,
	 * the error is logged and true is still returned. Fields before the failing one keep their new
	 * values and the rest keep their old ones, so with "abc|1|/x" nothing changes.
	 */
	public final boolean parseLine(String line) {
		Tokenizer st = new Tokenizer(line,"|");
		if ( st.countTokens() < 3 ) return false;
		
		try {
			transferredByteCount = Long.parseLong (st.getToken(0));
			backupType = Integer.parseInt (st.getToken(1));
			absFileName = st.getToken(2);
		}catch(Throwable t) {
			Logger2.log (Logger2.ERROR, this, "Unable to parse report line: " + line + " [ERROR: " + t.getMessage() +"]", t);
		}
		return true;
	}

	public final void setAbsFileName(String absFileName) {
		this.absFileName = absFileName;
	}

	public final void setBackupType(int backupType) {
		this.backupType = backupType;
	}

	public final void setTransferredByteCount(long transferredByteCount) {
		this.transferredByteCount = transferredByteCount;
	}

	public final String toString () {
		return absFileName + " - " + getTypeDescription() + " " + transferredByteCount + " bytes";
	}

	/**
	 * Writes this object to the output stream in the following format.
	 * 
	 *  <nobr>[byte count] | [type] | [Absolute file name]</nobr>
	 *  
	 * @param out DataOutputStream object
	 */
	public final void writeTo(DataOutputStream out, TransferStats stats) {
		if ( out == null ) return;
		
		// Errors are counted only when a stream is given, since a null stream returns before this
		// point.
		if ( stats != null && backupType == 6 ) stats.errorCount ++;
		
		// The field order here must match the token order parseLine expects (bytes, type, path),
		// e.g. 2048|3|/data/a.txt.
		String s = transferredByteCount + "|" + backupType + "|" + absFileName;
		try {
			synchronized(LOG_MUTEX) {
				out.writeUTF(s);
			}
		}catch(IOException ioe) {
			Logger2.log(Logger2.ERROR, this, ioe.getMessage(), ioe);
		}		
	}
}
