package com.velronia.ui;

import java.io.File;

/**
 * Receives the files dropped over a FileDropTree.
 */ 
public interface FileDropListener {

	/**
	 * Called once for each dropped file, on the thread that delivers the drop event.
	 */
	public abstract void handleFile( File file );
	
}
