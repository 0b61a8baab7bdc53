package com.velronia.circular;

/**
 * Progress callback for block matching.
 */
public interface ProgressListener{
  /**
   * Receives the whole-block count and the blocks scanned so far.
   */
  public void onProgress(int totalBlocks, int blocksCreatedSoFar);
}//end of interface
