/*
 * Carries a restore dialog's outcome back to its caller: whether Restore was chosen, which older
 * FileVersion was picked, and the local staging folder.
 */
package com.velronia.syncrify.client.plugin;

import config.FileVersion;

import java.io.File;

public final class RestoreResult {

	/**
	 * Null when no older version was picked. getResults leaves it null for index 0 or an empty
	 * version list.
	 */
	private FileVersion selectedVersion = null;
	/**
	 * Defaults to false, the same as Cancel, until a handler sets it.
	 */
	private boolean okPressed;
	private File stagingFolder;
	
	
	public final FileVersion getSelectedVersion() {
		return this.selectedVersion;
	}
	
	
	public final boolean isOkPressed() {
		return this.okPressed;
	}
	
	
	public final void setOkPressed(final boolean pressed) {
		this.okPressed = pressed;
	}
	

	public final void setSelectedVersion(final FileVersion version) {
		this.selectedVersion = version;
	}

	public final File getStagingFolder() {
		return this.stagingFolder;
	}


	public final void setStagingFolder(File stagingFolder) {
		this.stagingFolder = stagingFolder;
	}
	
}
