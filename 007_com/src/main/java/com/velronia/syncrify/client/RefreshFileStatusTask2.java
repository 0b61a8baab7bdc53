/*
 * Carries a tree node, a file, a list and a name filter, and on run passes them unchanged to
 * SyncrifyClient.addChildrenWithoutListener for the client, so the work happens wherever this
 * Runnable is executed.
 */
package com.velronia.syncrify.client;

import java.io.File;
import java.util.List;

import com.velronia.commons.util.FileNameFilter;

final class RefreshFileStatusTask2 implements Runnable {

	private SyncrifyClient client;
	private final FileTreeNode node;
	private final File file;
	private final List list;
	private final FileNameFilter filter;

	RefreshFileStatusTask2(SyncrifyClient client,
			FileTreeNode node, File file, List list, FileNameFilter filter) {
		super();
		this.client = client;
		this.node = node;
		this.file = file;
		this.list = list;
		this.filter = filter;
	}

	@Override
	public final void run() {
		SyncrifyClient.addChildrenWithoutListener(client, this.node, this.file, this.list, this.filter);
	}
}
