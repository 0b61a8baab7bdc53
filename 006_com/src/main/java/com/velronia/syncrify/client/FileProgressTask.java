/*
 * Carries one transfer progress snapshot and hands it to the client's updateTransferStatus when
 * run: matched blocks, total blocks, byte total and current file.
 */
package com.velronia.syncrify.client;

import java.io.File;

final class FileProgressTask implements Runnable {

	private SyncrifyClient client = null;

	private final int matchedBlocks;
	private final int totalBlocks;
	private final long totBytes;
	private final File file;

	/**
	 * hSynchBlocks is stored as the matched count and hSizeBlock as the total count, and they are
	 * passed on in that order.
	 */
	FileProgressTask(SyncrifyClient client, int hSynchBlocks, int hSizeBlock, long totBytes, File currentFile) {
		this.client = client;

		this.matchedBlocks = hSynchBlocks;
		this.totalBlocks = hSizeBlock;
		this.totBytes = totBytes;
		this.file = currentFile;
	}

	public void run() {
		client.updateTransferStatus(this.matchedBlocks, this.totalBlocks, this.totBytes, this.file);
	}
}
