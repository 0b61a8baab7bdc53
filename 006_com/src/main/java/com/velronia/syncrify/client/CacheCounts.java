/*
 * Plain mutable holder of a count, a timestamp and an index.
 */
package com.velronia.syncrify.client;

public final class CacheCounts {
	
	int count = 0;
	long timestamp = 0;
	int index=0;

}
