package com.velronia.syncrify.client;

import java.io.File;

/**
 * Callback invoked for a file. 
 */
public interface FileCallback {
	/**
	 * The status buffer is filled in by the callee.
	 */
	public boolean process( File file, StringBuffer status, FileEntry fileEntry );
}
