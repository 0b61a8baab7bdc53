/*
 * Forwards download progress for one named file to the shared DownloadProgressManager, keeping a
 * running byte count and the expected total.
 */
package com.velronia.commons.ant.task;

final class ProgressReporter implements EnhancedGet.DownloadProgress {
  private String fileName;
  private int downloaded = 0;
  private int total;

  public ProgressReporter(EnhancedGet enhancedGet, String fileName, int total) {
    this.fileName = fileName;
    this.total = total;
  }

  
  public void beginDownload(int totalDownloadSize) {
    downloaded = 0;
    // A size of zero or less leaves the total given to the constructor in place.
    if (totalDownloadSize > 0) {
      total = totalDownloadSize;
    }
  }

  public void onTick(int downloadSize) {
    // Each tick adds to the count, so the manager receives the running total and not the
    // increment.
    downloaded += downloadSize;
    DownloadProgressManager.getInstance().addProgress(fileName, downloaded, total);
  }

  public void endDownload() {
    DownloadProgressManager.getInstance().downloadCompleted(fileName);
  }
}
