/*
 * Holds one report entry made of a byte count, a numeric status and a label. parseLine fills it
 * from a pipe-separated line, markError, setLabel and resetBytes adjust it, and toString renders
 * it with a localized status text.
 */
package com.velronia.syncrify.common;

import com.velronia.commons.util.TokenList;
import com.velronia.commons.util.logging.LoggingFW;

public final class ReportLine {

	private String label = null;
	private int status = 0;
	private long bytes = 0;

	public final String getLabel() {
		return label;
	}

	public final int getStatus() {
		return status;
	}

	public final long getBytes() {
		return bytes;
	}

	/**
	 * Expected format is bytes|status|label. For example, "2048|3|docs/a.txt" gives bytes 2048,
	 * status 3 and label "docs/a.txt"; extra tokens are ignored. The result is false only when
	 * there are fewer than three tokens, and then no field changes.
	 */
	public final boolean parseLine(String line) {
		TokenList tokens = new TokenList(line, "|");
		if (tokens.size() < 3) {
			return false;
		}
		try {
			// Fields are assigned in order, so if the status fails to parse, the bytes have
			// already been updated.
			bytes = Long.parseLong(tokens.getToken(0));
			status = Integer.parseInt(tokens.getToken(1));
			label = tokens.getToken(2);
		} catch (Throwable t) {
			LoggingFW.log(LoggingFW.ERROR, this, "Unable to parse report line: " + line + " [ERROR: " + t.getMessage() + "]", t);
		}
		return true;
	}

	public final void setLabel(String text) {
		this.label = text;
	}

	public final void markError(int errorCode) {
		// Status 6 is rendered by toString as the LOG_ERROR message.
		this.status = 6;
	}

	public final void resetBytes(long l) {
		this.bytes = 0;
	}

	@Override
	public final String toString() {
		// Statuses 5 and 8 both show LOG_RESTORED; 0 (the default) and any other code outside 1–8
		// show "Invalid". For example, status 3 with 2048 bytes renders as "label -
		// <LOG_PARTIAL_FILE text> 2048 bytes".
		return label + " - " + (status == 1 ? LocalizedMessages.getInstance().getMessage("LOG_ENTIRE_FILE") : status == 2 ? LocalizedMessages.getInstance().getMessage("LOG_NO_CHANGE") : status == 3 ? LocalizedMessages.getInstance().getMessage("LOG_PARTIAL_FILE") : status == 4 ? LocalizedMessages.getInstance().getMessage("LOG_DELETED") : status == 5 ? LocalizedMessages.getInstance().getMessage("LOG_RESTORED") : status == 8 ? LocalizedMessages.getInstance().getMessage("LOG_RESTORED") : status == 6 ? LocalizedMessages.getInstance().getMessage("LOG_ERROR") : status == 7 ? LocalizedMessages.getInstance().getMessage("LOG_WARNING") : "Invalid") + " " + this.bytes + " bytes";
	}
}
