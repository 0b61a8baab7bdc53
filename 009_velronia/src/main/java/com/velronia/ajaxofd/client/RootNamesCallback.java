package com.velronia.ajaxofd.client;

import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.rpc.AsyncCallback;

final class RootNamesCallback implements AsyncCallback {
	
	private AjaxOpenFileDlg dlg;
	
	RootNamesCallback(AjaxOpenFileDlg parent) {
		this.dlg = parent;
	}

	public final void onFailure(Throwable caught) {
		dlg.showLoadingMessage("");
		String msg = caught.getMessage();
		System.out.println(msg);
		Window.alert(msg);
	}
		
	/**
	 * Roots become top-level folder items. Their children are fetched only on selection. A null
	 * reply adds nothing but still hides the popup.
	 */
	public final void onSuccess(Object response) {
		String[] results = (String[]) response;
		if (results != null) {
			
			/* 
			 * Root names found. Sub-folder names are fetched only when a root is selected
			 */
			for (int i = 0; i < results.length; i++) {
				String folderName = results[i];
				BrowserTreeItem newItem;
				
				/* 
				 * Root names are added as folder items at the top of the tree
				 */
				String html = "<span class='folderNode'>" + SafeHtmlUtils.htmlEscape(folderName) + "</span>"; 
				newItem = new BrowserTreeItem(html);
				newItem.setFile(false);
				dlg.folderTree.addItem(newItem);
			}
		}
		
		dlg.showLoadingMessage("");
	}
}
