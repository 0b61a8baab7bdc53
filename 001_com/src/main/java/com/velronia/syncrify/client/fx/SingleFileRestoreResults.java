package com.velronia.syncrify.client.fx;

/**
 * The choices made in the single file restore window: whether to restore at all, and whether the
 * file goes back over the original or into the folder at restorePath.
 */
public class SingleFileRestoreResults {
	boolean restoreRequested;
	boolean replaceOriginal;
	String restorePath;
}
