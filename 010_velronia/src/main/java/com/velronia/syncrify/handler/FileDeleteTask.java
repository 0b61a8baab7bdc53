/*
 * Deletes the file given at construction through FileUtils.delete when the task is run.
 */
package com.velronia.syncrify.handler;

import com.velronia.crypto.FileUtils;

import java.io.File;

final class FileDeleteTask implements Runnable {

	private final File file;
	
	FileDeleteTask(ClientUtils clu, File file1) {
		file = file1;
	}
	
	@Override
	public final void run() {
		FileUtils.delete(file);
	}
}
