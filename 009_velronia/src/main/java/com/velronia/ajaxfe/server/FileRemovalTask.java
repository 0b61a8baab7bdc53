package com.velronia.ajaxfe.server;

import java.io.File;

/**
 * Waits three seconds and then removes the temporary uploaded files for the given file.
 */
final class FileRemovalTask implements Runnable {
  private DefaultFileManagerServer server;
  private final File file;

  FileRemovalTask(DefaultFileManagerServer server, File file) {
    this.server = server;
    this.file = file;
  }
  
  public final void run() {
    try {
      // The three-second delay runs on the executing thread before removal. An interrupt only cuts
      // the wait short, and removal still happens.
      Thread.sleep(3000);
    } catch (InterruptedException e) {}
    // This is called even when the sleep was interrupted.
    server.removeTemporaryUploadedFiles(file);
  }
}
