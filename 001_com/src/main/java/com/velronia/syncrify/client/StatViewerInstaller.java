/*
 * Installs the stat viewer as a launchd agent from its own template, always under the user's
 * LaunchAgents folder, even as root.
 */
package com.velronia.syncrify.client;

public final class StatViewerInstaller extends MacServiceInstaller {

	@Override
	protected final String getLabel() {
		return "com.velronia.syncrify.statviewer";
	}
	
	@Override
	protected final String getTemplateResource() {
		return "/resources/macStatViewer.plist";
	}
	
	@Override
	protected final boolean isRunningAsRoot() {
		return false;
	}
}
