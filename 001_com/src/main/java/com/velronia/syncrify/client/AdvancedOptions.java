package com.velronia.syncrify.client;

/**
 * The advanced options of the loaded profile: the scripts run before and after a backup, their
 * timeout and whether they run after an error, the thread count and the bandwidth limit.
 */
public final class AdvancedOptions {
	private String preScript;
	private String postScript;
	private int scriptTimeout;
	private int threadCount;
	private boolean runScriptOnError;
	private int bandwidthLimit;

	public final void setPreScript(String preScript) {
		this.preScript = preScript;
	}

	public final void setPostScript(String postScript) {
		this.postScript = postScript;
	}

	public final void setScriptTimeout(int scriptTimeout) {
		this.scriptTimeout = scriptTimeout;
	}

	public final void setThreadCount(int threadCount) {
		this.threadCount = threadCount;
	}

	public final void setRunScriptOnError(boolean runScriptOnError) {
		this.runScriptOnError = runScriptOnError;
	}

	public final void setBandwidthLimit(int bandwidthLimit) {
		this.bandwidthLimit = bandwidthLimit;
	}
}
