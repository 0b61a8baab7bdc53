package com.velronia.syncrify.client;

import com.velronia.circular.ProgressListener;

/**
 * Shows how far block matching of a file has got, as a percent of the server's blocks.
 */
final class MatchStatusUpdater implements ProgressListener {
	private final BackupClient client;
	private final String taskName;

	MatchStatusUpdater(BackupClient client, String taskName) {
		this.client = client;
		this.taskName = taskName;
	}

	public final void onProgress(int totalBlocks, int blocksCreatedSoFar) {
		// Nothing is shown until both counts are positive, which also avoids dividing by zero.
		if (totalBlocks > 0 && blocksCreatedSoFar > 0) {
			client.setMessage(2, Messages.getInstance().getFormatted("STS_MATCHING_BLOCKS_FOR", taskName,
					Integer.valueOf(blocksCreatedSoFar * 100 / totalBlocks)));
		}
	}
}
