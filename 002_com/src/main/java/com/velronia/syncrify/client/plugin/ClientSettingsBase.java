package com.velronia.syncrify.client.plugin;

/**
 * Settings that every plug-in has: the name it is shown and stored under, and whether it runs.
 */
public abstract class ClientSettingsBase {

	private String friendlyName;

	private boolean enabled = true;

	public final String getFriendlyName() {
		return friendlyName;
	}

	public final void setFriendlyName(String friendlyName) {
		this.friendlyName = friendlyName;
	}

	public final boolean isEnabled() {
		return enabled;
	}

	public final void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
}
