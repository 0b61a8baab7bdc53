package com.velronia.ajaxofd.client;

import com.google.gwt.event.logical.shared.SelectionEvent;
import com.google.gwt.event.logical.shared.SelectionHandler;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.ui.TreeItem;

final class TreeSelectionHandler implements SelectionHandler {

	private AjaxOpenFileDlg dlg;
	
	TreeSelectionHandler(AjaxOpenFileDlg parent) {
		this.dlg = parent;
	}

	public final void onSelection(SelectionEvent event) {
		TreeItem ti = (TreeItem) event.getSelectedItem();
		// A repeat selection of the same item sends no request. Selecting another item and coming
		// back does send one.
		if (ti == dlg.selectedItem) {
			/**
			 * The node is already selected and its contents were already requested. No need to do it again.
			 */
		} else {
			
			/**
			 * If the user has clicked on a 'file', it is selected but nothing is fetched for it
			 */
			dlg.selectedItem = (TreeItem) event.getSelectedItem();
			BrowserTreeItem bti;
			
			// A file still becomes selectedItem, so OK returns its path, but it is never expanded.
			if (dlg.selectedItem instanceof BrowserTreeItem
				&& (bti = (BrowserTreeItem) dlg.selectedItem).isFile()) {
				return;											// Files cannot be expanded
			}
				/* 
				 * Sanity check. If there is no node selected, return an alert
				 */
				if (dlg.selectedItem == null) {
					Window.alert("No tree node is selected.");
					return;
				} 
				
				/* 
				 * Start the loading message while the folder names are added below
				 */
				dlg.showLoadingMessage("Fetch folders. Please wait...");
				
				/**
				 * Build full path for the specified folder and get all folders for the item.
				 * @see {@link AjaxOpenFileDlg#getItemPath(TreeItem)}
				 */
				final String path = dlg.getItemPath(dlg.selectedItem);
				// The path uses whatever separator is known at this moment. It is passed to the
				// callback so the file listing uses the same path.
				dlg.service.getFolderNames(path, new FolderNamesCallback(dlg, path));
		}
	}
}
