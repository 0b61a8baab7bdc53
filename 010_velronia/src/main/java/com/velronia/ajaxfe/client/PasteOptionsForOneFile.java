/*
 * Pairs a file name with the action chosen for it, using the ACTION_ codes below. The action
 * starts at ACTION_INITIAL_STATE until it is set.
 */
package com.velronia.ajaxfe.client;

import java.io.Serializable;

@SuppressWarnings("serial")

public class PasteOptionsForOneFile implements Serializable {
	
	/**
	 * These are plain int codes, and setAction does not check that a value is one of them.
	 */
	public static final int ACTION_INITIAL_STATE = 0;
	public static final int ACTION_IGNORE = 1;
	public static final int ACTION_REPLACE = 2;
	public static final int ACTION_MAKE_COPY = 3;
	public static final int ACTION_COPIED = 4;
	private String fileName;
	private int action = ACTION_INITIAL_STATE;
	
	public int getAction() {
		return action;
	}
	public String getFileName() {
		return fileName;
	}
	public void setAction(int action) {
		this.action = action;
	}
	public void setFileName(String fileName) {
		this.fileName = fileName;
	}
}
