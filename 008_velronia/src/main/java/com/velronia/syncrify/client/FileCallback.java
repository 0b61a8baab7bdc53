package com.velronia.syncrify.client;

import java.io.File;

/**
 * Callback invoked for a file. 
 */
public interface FileCallback {
	/**
	 * The status buffer is filled in by the callee.
	 */
	public boolean restoreSelection( File file, StringBuffer status, BackupJob fileEntry );
}
