package com.velronia.ajaxfe.client;

import java.io.Serializable;

@SuppressWarnings("serial")

public class PasteOptions implements Serializable {

	/**
	 * Values for fileState; it starts at STAT_INITIAL_STATE.
	 */
	public static final int STAT_INITIAL_STATE = 0;
	public static final int STAT_EVERYTHING_OK = 1;
	public static final int STAT_ASK_USER = 2;
	public static final int STAT_ERROR = 3;

	// What to do with these files
	private PasteOptionsForOneFile[] files;

	// State
	private int fileState = STAT_INITIAL_STATE;
	
	// Message for the user, if any
	private String messageFromServer;
	
	
	public PasteOptions() {
		// The message starts empty rather than null, so the first append adds a leading "\r\n".
		messageFromServer = "";
	}
	
	/**
	 * Appends the messages from server one after another with \r\n as the 
	 * separator
	 * @param msg
	 */
	public void appendMessageFromServer(String msg) {
		
		// Only after setMessageFromServer(null) does the next message start without a separator.
		if  (messageFromServer == null) {
			messageFromServer = msg;
		} else {
			messageFromServer += "\r\n" + msg;
		}
	}
	
	public PasteOptionsForOneFile[] getFiles() {
		return files;
	}

	public PasteOptionsForOneFile getFile(String fileName) {
		// Throws if files was never set; the first match by exact, case-sensitive name wins, and
		// null means no match.
		for (int i=0; i<files.length; i++) {
			if (files[i].getFileName().equals(fileName)) {
				return files[i];
			}
		}
		return null;
	}
	
	public int getFileState() {
		return fileState;
	}

	public String getMessageFromServer() {
		return messageFromServer;
	}

	public void setFiles(PasteOptionsForOneFile[] files) {
		this.files = files;
	}

	public void setFileState(int fileState) {
		this.fileState = fileState;
	}

	public void setMessageFromServer(String messageFromServer) {
		this.messageFromServer = messageFromServer;
	}
}
