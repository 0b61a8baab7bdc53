/*
 * On Ok, writes the full path of the selected tree item into the page's path box and closes the
 * dialog. With nothing selected it shows an alert and keeps the dialog open.
 */
package com.velronia.ajaxofd.client;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.ui.DialogBox;

/**
 * Responds to ok button click
 *
 */
final class OkClickHandler implements ClickHandler {
    
    private AjaxOpenFileDlg dialog;     // Referring to outer this
    
    final private DialogBox dialogBox;
    
    OkClickHandler(AjaxOpenFileDlg dialog, DialogBox dialogBox) {
        this.dialog = dialog;
        this.dialogBox = dialogBox;
    }
    
    public final void onClick(ClickEvent event) {
        if (dialog.selectedItem == null) {
            Window.alert("Please select a folder before clicking ok");
            return;
        }
        
        // getItemPath walks up through the parents. For example, root "/", child "home" and
        // grandchild "docs" give "/home/docs", because a separator at the end of the parent is not
        // doubled. A selected file gives a file path.
        dialog.pathBox.setText(dialog.getItemPath(dialog.selectedItem));
        dialogBox.hide();
    }
}
