package com.velronia.a.listener;

/**
 * Told how far a long task has come (a count or a percentage).
 */
public interface CountListener {
	void onCount(int count);
}
