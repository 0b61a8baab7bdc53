/*
 * Hands the captured tree node to the client's static inspectFileNode routine, so the inspection
 * can run wherever this Runnable is scheduled.
 */
package com.velronia.syncrify.client;

final class CheckWritePermissionTask implements Runnable {
	private SyncrifyClient client;
	private final FileTreeNode syncNode;

	CheckWritePermissionTask(SyncrifyClient client, FileTreeNode syncNode) {
		this.client = client;
		this.syncNode = syncNode;
	}

	@Override
	public final void run() {

		SyncrifyClient.inspectFileNode(client, syncNode);
	}
}
