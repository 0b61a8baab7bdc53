/*
 * Captures a start index, end index, timestamp and output buffer when it is built, and passes all
 * four to client.updateStatus each time it is run.
 */
package com.velronia.syncrify.client;

final class ClientIndexedTask implements Runnable {
	private final int startIndex;
	private final int endIndex;
	private final long timestamp;
	/**
	 * Held by reference, so updateStatus receives the caller's own buffer rather than a copy.
	 */
	private final StringBuffer output;
	private SyncrifyClient client;

	
	
	ClientIndexedTask(SyncrifyClient client, int startIndex, int endIndex, long timestamp, StringBuffer output) {
		this.client = client;
		this.startIndex = startIndex;
		this.endIndex = endIndex;
		this.timestamp = timestamp;
		this.output = output;
	}

	@Override
	public void run() {
		client.updateStatus(startIndex, endIndex, timestamp, output);
	}
}
