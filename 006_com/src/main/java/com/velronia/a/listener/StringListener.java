package com.velronia.a.listener;

/**
 * Told of each progress message of a transfer.
 */
public interface StringListener {
	void onMessage(String msg);
}
