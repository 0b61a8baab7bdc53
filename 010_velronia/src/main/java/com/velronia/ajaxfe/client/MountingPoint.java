/*
 * Serializable value that holds a mount's display name and path plus separate read and write
 * permission flags. Every field is reachable only through plain getters and setters, with no
 * checks.
 */
package com.velronia.ajaxfe.client;

import java.io.Serializable;

@SuppressWarnings("serial")

public class MountingPoint implements Serializable {
	private String friendlyName;
	private String path;
	private boolean readAllowed;
	private boolean writeAllowed;
	
	/**
	 * Default constructor.
	 */
	public MountingPoint() {
		
	}
	
	/**
	 * Sets all four fields at once. The no-argument constructor instead leaves both strings null
	 * and both flags false.
	 */
	public MountingPoint(String friendlyName, String path, boolean readAllowed, boolean writeAllowed) {
		super();
		this.friendlyName = friendlyName;
		this.path = path;
		this.readAllowed = readAllowed;
		this.writeAllowed = writeAllowed;
	}
	public String getFriendlyName() {
		return friendlyName;
	}
	public void setFriendlyName(String friendlyName) {
		this.friendlyName = friendlyName;
	}
	public String getPath() {
		return path;
	}
	public void setPath(String path) {
		this.path = path;
	}
	public void setReadAllowed(boolean readAllowed) {
		this.readAllowed = readAllowed;
	}
	public boolean isReadAllowed() {
		return readAllowed;
	}
	public void setWriteAllowed(boolean writeAllowed) {
		this.writeAllowed = writeAllowed;
	}
	public boolean isWriteAllowed() {
		return writeAllowed;
	}
}
