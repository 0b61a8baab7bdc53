/*
 * Holds one file tree node and, on run, passes it to the client's static inspectFileNode, so the
 * inspection happens wherever this Runnable is executed.
 */
package com.velronia.syncrify.client;

final class CheckWritePermissionTask2 implements Runnable {
	
	private SyncrifyClient client;
	private final FileTreeNode node;

	CheckWritePermissionTask2(SyncrifyClient client,
			FileTreeNode node) {
		super();
		this.client = client;
		this.node = node;
	}

	@Override
	public final void run() {
		SyncrifyClient.inspectFileNode(this.client, this.node);
	}
}
