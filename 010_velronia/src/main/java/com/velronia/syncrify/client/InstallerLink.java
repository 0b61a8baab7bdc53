package com.velronia.syncrify.client;

/**
 * One file that a client installer fetches from the server: where to get it, the name to save
 * it under and the folder to put it in. Its text form is a single line of these three values,
 * separated by spaces.
 */
public class InstallerLink {

	private final String url;
	private final String fileName;
	private final String installDir;

	public InstallerLink(String url, String fileName, String installDir) {
		this.url = url;
		this.fileName = fileName;
		this.installDir = installDir;
	}

	@Override
	public String toString() {
		return url + " " + fileName + " " + installDir;
	}
}
