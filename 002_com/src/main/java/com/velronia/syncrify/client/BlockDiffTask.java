/*
 * Waits one second and then compares the file at the given tree path with its server copy, showing
 * the result through the given dialog.
 */
package com.velronia.syncrify.client;

import javax.swing.tree.TreePath;

final class BlockDiffTask implements Runnable {
	private SyncrifyClient client;
	private final TreePath path;
	private final BlockDiffDialog dialog;

	BlockDiffTask(SyncrifyClient client, TreePath path, BlockDiffDialog dialog) {
		this.client = client;
		this.path = path;
		this.dialog = dialog;
	}

	@Override
	public final void run() {

		try {
			// An interrupt only ends the wait early, and the comparison still runs.
			Thread.sleep(1000);
		} catch (InterruptedException ex) {
		}
		SyncrifyClient.compareWithServerCopy(client, path, dialog);
	}
}
