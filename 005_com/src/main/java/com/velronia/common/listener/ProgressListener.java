/*
 * Callback through which a running task reports its progress as a single integer.
 */
package com.velronia.common.listener;

public interface ProgressListener {
  public abstract void onProgress(int progress);
}
