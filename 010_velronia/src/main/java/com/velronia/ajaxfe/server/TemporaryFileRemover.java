/*
 * Runnable that waits three seconds, then asks the server to remove temporary uploaded files for
 * its file; an interrupted wait still goes on to the removal.
 */
package com.velronia.ajaxfe.server;

import java.io.File;

final class TemporaryFileRemover implements Runnable {
	private final File file;
	private DefaultFileManagerServer server;
	TemporaryFileRemover(DefaultFileManagerServer server, File file) {
		this.server = server;
		this.file = file;
	}
	public final void run() {
		try {
			Thread.sleep(3000L);
		} catch (InterruptedException ex) {}
		this.server.removeTemporaryUploadedFiles(this.file);
	}
}
