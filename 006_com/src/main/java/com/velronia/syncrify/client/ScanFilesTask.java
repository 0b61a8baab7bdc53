/*
 * Defers the client's buildFileTree for one tree node and file, passing along the list and the
 * pattern filter stored as monitor.
 */
package com.velronia.syncrify.client;

import java.io.File;
import java.util.List;

import com.velronia.archive.PatternFilenameFilter;

final class ScanFilesTask implements Runnable {

	private SyncrifyClient client = null;

	private final StateTreeNode node;
	private final File file;
	/**
	 * A raw list handed through unchanged, so what it holds is up to buildFileTree.
	 */
	private final List list;
	private final PatternFilenameFilter monitor;

	ScanFilesTask(SyncrifyClient client, StateTreeNode node, File file, List list, PatternFilenameFilter ffm) {
		this.client = client;
		this.node = node;
		this.file = file;
		this.list = list;
		this.monitor = ffm;
	}

	public void run() {
		client.buildFileTree(node, file, this.list, monitor);
	}
}
