/*
 * Callback interface that receives one File per call.
 */
package com.velronia.syncrify.client;

import java.io.File;

public interface FileHandler {
	public void handleFile(File f);
}
