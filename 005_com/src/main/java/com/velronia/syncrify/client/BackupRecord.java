/*
 * Holds one backup log entry (file name, numeric change type and byte size) and converts it to and
 * from a line laid out as size|type|name. writeTo stores that line as one modified-UTF record on a
 * data stream, and parseLine reads the same layout back, so the field order in both methods must
 * stay matched.
 */
package com.velronia.syncrify.client;

import java.io.DataOutputStream;
import java.io.IOException;

import logging.Logger;
import util.Tokenizer;

public final class BackupRecord {
	private String name;
	private int type=0;
	private long size=0;

	public BackupRecord() {}

	public BackupRecord(String fileName, int changeType, long fileSize) {
		this.name = fileName;
		this.type = changeType;
		this.size = fileSize;
	}

	public final String getName() {
		return name;
	}

	public final int getType() {
		return type;
	}

	/**
	 * Maps type codes 1 to 6 to labels; the report builder treats 2 as an unchanged file and 6 as
	 * an error entry, and any other code reads as Invalid.
	 */
	public final String describeType() {
		if (type == 1) {
			return "Entire file";
		} else if (type == 2) {
		    return "No change";
		} else if (type == 3) {
			return "Partial file";
		} else if (type == 4) {
			return "Deleted";
		} else if (type == 5) {
			return "Restored";
		} else if (type == 6) {
			return "Error";
		} else {
			return "Invalid";
		}
	}

	public final long getSize() {
		return size;
	}

	/**
	 * Reads the size|type|name layout that writeTo produces, in that order; a line with fewer than
	 * three fields is rejected with false before any field changes.
	 */
	public final boolean parseLine(String line) {
		Tokenizer df = new Tokenizer(line,"|");
		if (df.size() < 3) {
			return false;
		}

		try {
			// Fields are assigned in order, so a number that fails to parse stops the assignments
			// there and the error is logged instead of thrown.
			size = Long.parseLong(df.get(0));
			type = Integer.parseInt(df.get(1));
			name = df.get(2);
		} catch (Exception e) {
			Logger.logException (Logger.ERROR, this, e.getMessage (), e);
		}

		return true;
	}

	public final void setName(String name) {
		this.name = name;
	}

	public final void setType(int type) {
		this.type = type;
	}

	public final void setSize(long size) {
		this.size = size;
	}

	@Override
	public final String toString() {
		return new StringBuilder()
			.append(name).append(" - ")
			.append(describeType()).append(" ")
			.append(size).append(" bytes")
			.toString();
	}

	/**
	 * A null stream is ignored, so records can be written even when no log is open; a write
	 * failure is logged, not thrown.
	 */
	public final void writeTo(DataOutputStream log) {
		if (log == null) {
			return;
		}
		String line = new StringBuilder()
			.append(size)
			.append("|").append(type)
			.append("|").append(name)
			.toString();
		try { log.writeUTF(line);
		} catch (IOException e) {
			Logger.logException (Logger.ERROR, this, e.getMessage (), e);
		}
	}

}
