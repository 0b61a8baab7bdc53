/*
 * Callback invoked with one File at a time.
 */
package com.velronia.syncrify.client;

import java.io.File;

public interface FileHandler {
	void onFile(File pFile);
}
