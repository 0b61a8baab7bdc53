/*
 * Mutable holder of five backup settings, with plain getters and setters and no checks on any
 * value. A new instance starts with level 1 and type 0; retries and interval start at 0 and
 * enabled starts false, which are the Java field defaults.
 */
package com.velronia.syncrify.client;

public final class BackupOptions {

	private int level = 1;
	private int type = 0;
	private int retries;
	private int interval;
	private boolean enabled;
	
	
	public final int getLevel() {
		return level;
	}
	public final int getType() {
		return type;
	}
	public final int getRetries() {
		return retries;
	}
	public final int getInterval() {
		return interval;
	}
	public final boolean isEnabled() {
		return enabled;
	}
	public final void setLevel(int level) {
		this.level = level;
	}
	public final void setType(int type) {
		this.type = type;
	}
	public final void setRetries(int retries) {
		this.retries = retries;
	}
	public final void setInterval(int interval) {
		this.interval = interval;
	}
	public final void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
	
}
