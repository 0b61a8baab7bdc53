package com.velronia.a.listener;

import com.velronia.archive.ProgressTask;

/**
 * Runs each task handed to a ThreadPoolThrottle.
 */
public interface ResultListener {
	void onResult(ProgressTask task);
}
