package com.velronia.syncrify.client;

/**
 * Connection and transfer settings of the profile being edited: the proxy host, port, user and
 * password with its auth and enabled flags, and the retry, thread, bandwidth and block values
 * that apply writes into the profile.
 */
public final class ProfileSettings {
	private String host = "";
	private String user = "";
	private String password = "";
	private String port = "";
	private boolean authRequired;
	private boolean enabled;
	private int retryCount;
	private int retryDelay;
	private int threadCount;
	private int bandwidthLimit;
	private int blockSize;

	public final String getHost() {
		return this.host;
	}

	public final void setHost(String host) {
		this.host = host;
	}

	public final String getUser() {
		return this.user;
	}

	public final void setUser(String user) {
		this.user = user;
	}

	public final String getPassword() {
		return this.password;
	}

	public final void setPassword(String password) {
		this.password = password;
	}

	public final String getPort() {
		return this.port;
	}

	public final void setPort(String port) {
		this.port = port;
	}

	public final boolean isAuthRequired() {
		return this.authRequired;
	}

	public final void setAuthRequired(boolean authRequired) {
		this.authRequired = authRequired;
	}

	public final boolean isEnabled() {
		return this.enabled;
	}

	public final void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public final int getRetryCount() {
		return this.retryCount;
	}

	public final int getRetryDelay() {
		return this.retryDelay;
	}

	public final int getThreadCount() {
		return this.threadCount;
	}

	public final int getBandwidthLimit() {
		return this.bandwidthLimit;
	}

	public final int getBlockSize() {
		return this.blockSize;
	}
}
