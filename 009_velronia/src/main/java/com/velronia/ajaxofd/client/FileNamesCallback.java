package com.velronia.ajaxofd.client;

import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.TreeItem;

/**
 * Call back for Open File Service. This is the call back for a call to fetch the
 * file names of the selected folder
 */
final class FileNamesCallback implements AsyncCallback {
	
	private AjaxOpenFileDlg dlg;
	
	FileNamesCallback(AjaxOpenFileDlg parent) {
		this.dlg = parent;
	}

	/**
	 * The call to server failed, e.g. because of a permission or security issue
	 */
	public final void onFailure(Throwable caught) {
		String msg = caught.getMessage();
		System.out.println(msg);
		Window.alert(msg);
	}
		
	/**
	 * New items go under dlg.selectedItem as it is when this reply arrives. With no selection they
	 * go to the top level of the tree.
	 */
	public final void onSuccess(Object response) {
		String[] results = (String[]) response;
		if (results != null) {
			for (int i = 0; i < results.length; i++) {
				String folderName = results[i];
				TreeItem parent   = dlg.selectedItem;
				BrowserTreeItem newItem;
				
				/* 
				 * We are finding file names. Add them as file items under the selected folder.
				 */
				String html = "<span class='fileNode'>" + SafeHtmlUtils.htmlEscape(folderName) + "</span>"; 
				// Names are HTML-escaped before being wrapped in the span, so a file name cannot
				// add markup to the tree.
				newItem = new BrowserTreeItem(html);
				newItem.setFile(true);
				if (parent == null) {
					dlg.folderTree.addItem(newItem);
				} else {
					parent.addItem(newItem);
				}
			}
		} else {
			// A null reply means the server refused access or the folder does not exist.
			Window.alert("Either specified path is invalid or you do not have permission to view this folder");
			dlg.showLoadingMessage("");
			return;
		}
		dlg.showLoadingMessage("");
	}
}
