package com.velronia.syncrify.client.plugin.exchange;

import java.io.File;

import com.velronia.syncrify.client.ClientEnvironment;

/**
 * Where the Exchange plug-in exports the mailboxes to (a shared folder, by name and path), where
 * Exchange is installed, and the folder holding the export and restore scripts.
 */
public final class ExchangeSettings {

	private String sharedFolderName;
	private String sharedFolderPath;
	private String exchangePath;
	private String scriptFolder = new File(ClientEnvironment.getInstance().getConfigFolder(), "ExchangeScripts").getAbsolutePath();

	/**
	 * Makes ready the script folder, so that scripts can be downloaded into it.
	 */
	public final void load() {
		File folder = new File(scriptFolder);
		if (!folder.exists()) folder.mkdirs();
	}

	public final String getSharedFolderName() {
		return sharedFolderName;
	}

	public final void setSharedFolderName(String sharedFolderName) {
		this.sharedFolderName = sharedFolderName;
	}

	public final String getSharedFolderPath() {
		return sharedFolderPath;
	}

	public final void setSharedFolderPath(String sharedFolderPath) {
		this.sharedFolderPath = sharedFolderPath;
	}

	public final String getExchangePath() {
		return exchangePath;
	}

	public final void setExchangePath(String exchangePath) {
		this.exchangePath = exchangePath;
	}

	public final String getScriptFolder() {
		return scriptFolder;
	}
}
