/*
 * Runnable that shows a restore outcome by passing its counts, elapsed time and collected output
 * to SyncrifyClient.showRestoreResult. The constructor takes the total before the completed count,
 * the same order that call uses.
 */
package com.velronia.syncrify.client;

final class SummaryWriter implements Runnable {

	private SyncrifyClient client;
	private final int completedCount;
	private final int totalCount;
	private final long elapsedMillis;
	private final StringBuffer output;

	SummaryWriter(SyncrifyClient client, int totalCount, int completedCount, long elapsedMillis, final StringBuffer output) {
		this.client = client;
		this.totalCount = totalCount;
		this.completedCount = completedCount;
		this.elapsedMillis = elapsedMillis;
		this.output = output;
	}

	public void run() {
			SyncrifyClient.showRestoreResult(client, totalCount, completedCount, elapsedMillis, output);
	}
}
