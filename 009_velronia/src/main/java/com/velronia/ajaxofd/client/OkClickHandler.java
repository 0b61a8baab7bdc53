/*
 * On Ok, writes the full path of the selected tree item, joined from it and its ancestors by
 * getItemPath, into the page's path box and closes the dialog; without a selection it only alerts,
 * leaving the dialog open.
 */
package com.velronia.ajaxofd.client;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.ui.DialogBox;

final class OkClickHandler implements ClickHandler {
	
	private AjaxOpenFileDlg dlg;
	private final DialogBox dialogBox;
	
	OkClickHandler(AjaxOpenFileDlg parent, DialogBox dbox) {
		this.dlg = parent;
		this.dialogBox = dbox;
	}

	public final void onClick(ClickEvent event) {
		if (dlg.selectedItem == null) {
			Window.alert("Please select a folder before clicking ok");
		} else {
			dlg.pathBox.setText(dlg.getItemPath(dlg.selectedItem));
			dialogBox.hide();
		}
	}
}
