package com.velronia.syncrify.client;

import javax.swing.tree.DefaultTreeModel;

/**
 * The file tree of the Swing client's window together with its model, as the window creates it.
 */
final class TreeHandler {

	private final DefaultTreeModel model;
	private final SyncrifyClient client;

	TreeHandler(DefaultTreeModel model, SyncrifyClient client) {
		this.model = model;
		this.client = client;
	}
}
