package com.velronia.ajaxofd.client;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.DialogBox;
import com.google.gwt.user.client.ui.DockPanel;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.ScrollPanel;
import com.google.gwt.user.client.ui.Tree;

/**
 * Opens the remote browser dialog. Each click replaces dlg.folderTree with a fresh tree, so items
 * loaded earlier are dropped.
 */
final class BrowseClickHandler implements ClickHandler {
	
	private AjaxOpenFileDlg dlg;
	
	BrowseClickHandler(AjaxOpenFileDlg parent) {
		this.dlg = parent;
	}

	public final void onClick(ClickEvent event) {
		event.preventDefault();
		// Not auto-hidden and modal, so it closes only through its buttons.
		final DialogBox dialogBox = new DialogBox(false, true);
		final DockPanel dp = new DockPanel();												// Holds 2 panels inside a dialog panel
		final ScrollPanel treeHolder = new ScrollPanel();									// Holds tree inside a scrollable panel
		final FlowPanel buttonHolder = new FlowPanel();										// Holds the two buttons
		final Button okButton 		 = new Button("Ok");
		final Button cancelButton	 = new Button("Cancel");
		
		// The tree must exist before getRootNames is sent, because RootNamesCallback adds its
		// items to dlg.folderTree.
		dlg.folderTree = new Tree();
		dlg.folderTree.addStyleName("ofdFolders");
		dlg.folderTree.addSelectionHandler(new TreeSelectionHandler(dlg));

		/*
		 * Get the root names from server
		 */
		dlg.showLoadingMessage("Fetch folders. Please wait...");
		// Asynchronous. The dialog is built and shown below without waiting for the reply.
		dlg.service.getRootNames(new RootNamesCallback(dlg));
		
		dlg.folderTree = dlg.folderTree;

		
		dialogBox.setStyleName("ofdMainDialog");
		treeHolder.setStyleName("ofdFolderScroll");
		okButton.setStyleName("dialogButton");
		cancelButton.setStyleName("dialogButton");
		buttonHolder.setStyleName("ofdButtonHolder");

		treeHolder.add(dlg.folderTree);
		buttonHolder.add(okButton);
		buttonHolder.add(cancelButton);

		dp.add(treeHolder, DockPanel.NORTH);											// Top panel is the tree on scroller
		dp.add(buttonHolder, DockPanel.SOUTH);											// Bottom panel is the buttons

		dialogBox.setText("Remote Browser");								
		dialogBox.setWidget(dp);
		
		okButton.addClickHandler(new OkClickHandler(dlg, dialogBox));

		cancelButton.addClickHandler(new CancelClickHandler(dlg, dialogBox));

		/*
		 * Show the dialog relative to the calling button
		 */
		dialogBox.showRelativeTo(dlg.browseButton);
	}
}
