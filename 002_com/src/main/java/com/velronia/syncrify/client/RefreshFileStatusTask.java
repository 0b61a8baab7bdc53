/*
 * Runs SyncrifyClient.addChildrenWithoutListener for one tree node with the captured file, list
 * and progress callback, so that adding the node's children can be scheduled as a Runnable. All
 * arguments are fixed at construction.
 */
package com.velronia.syncrify.client;

import java.io.File;
import java.util.List;

import com.velronia.commons.b.ProgressCallback;

final class RefreshFileStatusTask implements Runnable {
	private SyncrifyClient client;
	private final FileTreeNode syncNode;
	private final File file;
	private final List list;
	private final ProgressCallback callback;

	RefreshFileStatusTask(SyncrifyClient client, FileTreeNode syncNode, File file, List list, ProgressCallback callback) {
		this.client = client;
		this.syncNode = syncNode;
		this.file = file;
		this.list = list;
		this.callback = callback;
	}

	@Override
	public final void run() {

		SyncrifyClient.addChildrenWithoutListener(client, syncNode, file, list, callback);
	}
}
