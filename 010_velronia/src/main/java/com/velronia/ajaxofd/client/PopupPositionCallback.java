/*
 * Centres the loading popup in the browser window once the popup's size is known.
 */
package com.velronia.ajaxofd.client;

import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.ui.PopupPanel;

final class PopupPositionCallback implements PopupPanel.PositionCallback {
    private AjaxOpenFileDlg dialog;
    
    PopupPositionCallback(AjaxOpenFileDlg dialog){
        this.dialog = dialog;
    }
    
    public final void setPosition(int offsetWidth, int offsetHeight) {
        // For example, a window 1000 wide and a popup 200 wide give left 400. A popup wider than
        // the window gives a negative value.
        int left = (Window.getClientWidth() - offsetWidth) / 2;
        int top = (Window.getClientHeight() - offsetHeight) / 2;
        dialog.loadingPopup.setPopupPosition(left, top);
    }
}
