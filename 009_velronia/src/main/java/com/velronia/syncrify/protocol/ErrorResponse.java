package com.velronia.syncrify.protocol;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.GenericUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.servlet.http.HttpServletRequest;

/**
 * An error message is either plain text or a status code followed by '-' and the text,
 * for example: 2-Unable to process the request.
 * Only the codes 2 and 3 are recognized; anything else is reported with status 1.
 */
public final class ErrorResponse extends ProtocolMessage {
	
	private String message;
	/**
	 * 0 means not yet parsed. parseStatus fills the value once, and later calls reuse it.
	 */
	private int status=0;	// 0 not known, 1- General Message
	
	public ErrorResponse(final int jobNumber, final long syncToken) {
		super(jobNumber, syncToken);
	}

	/**
	 * Only a single-digit code can be recognized, because position 1 must be '-'. For example,
	 * "2-Disk full" yields 2 and "Disk full". "12-x" and "5-x" both yield 1 and keep their text
	 * unchanged.
	 */
	private int parseStatus() {
		
		if (status > 0) {
			return status;
		}
		
		if (message == null || message.length() < 2 || message.charAt(1) != '-') {
			status = 1;
		} else {
			try {
				int tempStatus = GenericUtils.parseLeadingInt(message);
				if (tempStatus == 3 || tempStatus == 2) {
					status = tempStatus;
					message = message.substring(2);	// Skip the code digit and the '-'
				} else {
					status = 1;
				}
			} catch (final VelroniaException ex) {
				status = 1;
			}
		}
		return status;
	}
	
	public final String getMessage() {
		if (status == 0) {
			parseStatus();
		}
		
		return message;
	}

	@Override
	protected final String getExtraInfo() {
		return "";
	}
	
	public final int getStatus() {
		return status == 0 ? parseStatus() : status;
	}
	
	@Override
	public final int getOperationCode() {
		return 1;
	}

	@Override
	public final void writeStatus(OutputStream os, int chunkerNumber, String identifier) {
		throw new RuntimeException("This class does not expect partial data");
	}

	@Override
	public final void process(final HttpServletRequest hsr, final InputStream is, final OutputStream os) {
		// Nothing to process here
	}

	@Override
	protected final void readPayload(InputStream request) throws VelroniaException, IOException {
		// The read is capped at 1024<<10 = 1,048,576.
		message = readString(request, 1024<<10);
	}

	@Override
	protected final void setPayload(String payload) {
		// Do nothing
	}
	
	@Override
	protected final void writePayload(final OutputStream os) throws IOException {
		writeString(os, message);
	}
	
	public final void setCodeAndMessage(final int code, final String errorMessage) {
		// A code of 10 or more is not recognized when the message is parsed back.
		this.message = code + "-" + errorMessage;
	}
}
