/*
 * Serializable bean for one file version: its number, plus the last-modified value and the size,
 * both kept as strings.
 */
package com.velronia.ajaxfe.client;

import java.io.Serializable;

public class VersionedFile implements Serializable {

	private int versionNumber;

	private String lastModified;

	private String size;

	public VersionedFile() {
		// Zero is also the int default. This constructor gives serializers a way to create an
		// empty instance that the setters then fill.
		versionNumber = 0;
	}

	public VersionedFile(int versionNumber, String lastModified, String size) {
		super();
		this.lastModified = lastModified;
		this.size = size;
		this.versionNumber = versionNumber;
	}

	public String getLastModified() {
		return lastModified;
	}

	public String getSize() {
		return size;
	}

	public int getVersionNumber() {
		return versionNumber;
	}

	public void setLastModified(String lastModified) {
		this.lastModified = lastModified;
	}

	public void setSize(String size) {
		this.size = size;
	}

	public void setVersionNumber(int versionNumber) {
		this.versionNumber = versionNumber;
	}

}
