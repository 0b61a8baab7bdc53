/*
 * Pauses for about one second, then asks the client to build the tree for the captured path,
 * passing the report dialog along as the callback.
 */
package com.velronia.syncrify.client;

import javax.swing.tree.TreePath;

final class DelayedTreeTask implements Runnable {

	private SyncrifyClient client = null;
	private final TreePath path;
	private final TransferReportDialog callback;
	
	DelayedTreeTask(SyncrifyClient client, TreePath path, TransferReportDialog callback) {
		this.client = client;
		this.path = path;
		this.callback = callback;
	}
	
	public void run() {
		/*
		 * Short pause before building the tree
		 */
		try {
			// An interrupt only cuts the pause short, and the tree is built anyway.
			Thread.sleep(1000);
		} catch (InterruptedException e) {
			// Ignore
		}
		client.buildTree(this.path, this.callback);
	}
}
