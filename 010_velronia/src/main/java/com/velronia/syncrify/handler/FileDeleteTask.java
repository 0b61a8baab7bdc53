package com.velronia.syncrify.handler;

import com.velronia.common.util.FileUtil;

import java.io.File;

/**
 * Deletes one file on its own thread; the ClientUtils argument is not kept.
 */
final class FileDeleteTask implements Runnable {

	private final File file;
	
	FileDeleteTask(ClientUtils clu, File file1) {
		file = file1;
	}
	
	@Override
	public final void run() {
		FileUtil.delete(file);
	}
}
