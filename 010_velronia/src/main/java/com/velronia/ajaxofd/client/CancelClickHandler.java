/*
 * Closes the browse dialog and leaves the path box unchanged. The constructor's dialog argument is
 * not kept.
 */
package com.velronia.ajaxofd.client;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.ui.DialogBox;

/**
 * Responds to cancel button
 */
final class CancelClickHandler implements ClickHandler {
    
    final private DialogBox dialogBox;
    
    CancelClickHandler(AjaxOpenFileDlg dialog, DialogBox dialogBox) {
        this.dialogBox = dialogBox;
    }
    
    public final void onClick(ClickEvent event) {
        // Hiding leaves the tree and selectedItem as they are.
        dialogBox.hide();
    }
}
