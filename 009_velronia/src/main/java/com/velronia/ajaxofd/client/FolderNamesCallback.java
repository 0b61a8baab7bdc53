/*
 * Receives the sub-folder names the server returns for one folder path and adds each,
 * HTML-escaped, as a folder item under dlg.selectedItem, or at the top of folderTree when nothing
 * is selected. When showFiles is set, it then asks the server for that path's file names, whose
 * callback adds them under the selected item as file items.
 */
package com.velronia.ajaxofd.client;

import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.TreeItem;

final class FolderNamesCallback implements AsyncCallback {

	private AjaxOpenFileDlg dlg;
	/**
	 * Kept so the file request uses the exact path the folders were fetched for, without
	 * rebuilding it from the current selection.
	 */
	private final String folderPath;
	
	FolderNamesCallback(AjaxOpenFileDlg parent, String path) {
		this.dlg = parent;
		this.folderPath = path;
	}

	public final void onFailure(Throwable caught) {
		dlg.showLoadingMessage("");
		String msg = caught.getMessage();
		System.out.println(msg);
		Window.alert(msg);
	}
	
	public final void onSuccess(Object response) {
		String[] results = (String[]) response;
		if (results != null) {
			for (int i = 0; i < results.length; i++) {
				String folderName = results[i];
				TreeItem parent   = dlg.selectedItem;
				BrowserTreeItem newItem;
				
				/* 
				 * Add an item representing a folder under the selected folder
				 */
				String html = "<span class='folderNode'>" + SafeHtmlUtils.htmlEscape(folderName) + "</span>"; 
				newItem = new BrowserTreeItem(html);
				newItem.setFile(false);
				if (parent == null) {
					dlg.folderTree.addItem(newItem);
				} else {
					parent.addItem(newItem);
				}
			}
		} else {
			// A null result stands for no permission or a missing folder, so the loading popup is
			// hidden before returning.
			Window.alert("Either specified path is invalid or you do not have permission to view this folder");
			dlg.showLoadingMessage("");
			return;
		}

		/* 		
		 * Initiate a call to fetch the file names of the folder only if showFiles was set to true
		 */
		if (dlg.showFiles) {
			dlg.service.getFileNames(folderPath, dlg.fileFilter, new FileNamesCallback(dlg));
		} 
		dlg.showLoadingMessage("");
	}
}
