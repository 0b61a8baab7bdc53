package com.velronia.syncrify.client.syncribox;

/**
 * What the user last entered in the Send/Receive dialog (recipient, expiration and what to do
 * with the public link), kept while the program runs so the next dialog starts with it.
 */
final class LinkSettings {

	private static final LinkSettings instance = new LinkSettings();

	private String email;
	private String expiration;
	private String name;
	private boolean openBrowser;
	private boolean copyToClipboard;

	static LinkSettings getInstance() {
		return instance;
	}

	private LinkSettings() {
	}

	String getEmail() {
		return email;
	}

	void setEmail(String email) {
		this.email = email;
	}

	String getExpiration() {
		return expiration;
	}

	void setExpiration(String expiration) {
		this.expiration = expiration;
	}

	String getName() {
		return name;
	}

	void setName(String name) {
		this.name = name;
	}

	boolean isOpenBrowser() {
		return openBrowser;
	}

	void setOpenBrowser(boolean openBrowser) {
		this.openBrowser = openBrowser;
	}

	boolean isCopyToClipboard() {
		return copyToClipboard;
	}

	void setCopyToClipboard(boolean copyToClipboard) {
		this.copyToClipboard = copyToClipboard;
	}
}
