package com.velronia.commons.b;

/**
 * Byte counts are int, so totals above Integer.MAX_VALUE cannot be reported.
 */
public interface ProgressCallback {

  /**
   * This method is called to provide progress information.
   * 
   * @param downloadedBytes - The number of bytes downloaded so far.
   * @param totalBytes - The total number of bytes to be downloaded
   */
  public void onProgress(int downloadedBytes, int totalBytes);
  
}
