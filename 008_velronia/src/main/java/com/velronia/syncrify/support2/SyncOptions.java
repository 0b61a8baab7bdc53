package com.velronia.syncrify.support2;

/**
 * Holds the mode and the compression and encryption flags for a sync. The defaults are 0 and
 * false.
 */
public final class SyncOptions {

	private int mode;
	private boolean compressionEnabled;
	private boolean encryptionEnabled;

	/**
	 * @return Returns the mode.
	 */
	public final int getMode() {
		return mode;
	}
	/**
	 * @return Returns the compressionEnabled.
	 */
	public final boolean isCompressionEnabled() {
		return compressionEnabled;
	}
	/**
	 * @return Returns the encryptionEnabled.
	 */
	public final boolean isEncryptionEnabled() {
		return encryptionEnabled;
	}
	/**
	 * @param mode The mode to set.
	 */
	public final void setMode(int mode) {
		this.mode = mode;
	}
	/**
	 * @param compressionEnabled The compressionEnabled to set.
	 */
	public final void setCompressionEnabled(boolean compressionEnabled) {
		this.compressionEnabled = compressionEnabled;
	}
	/**
	 * @param encryptionEnabled The encryptionEnabled to set.
	 */
	public final void setEncryptionEnabled(boolean encryptionEnabled) {
		this.encryptionEnabled = encryptionEnabled;
	}

}
