package com.velronia.commons.cache;

/**
 * Provides a callback mechanism to inform client code about the progress of an 
 * operation.
 */
public interface ProgressCallback
{
    // ---------------------------------------------------------------
    public void onProgress(long done, long total);
    // ---------------------------------------------------------------
}
