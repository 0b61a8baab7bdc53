/*
 * Fills the new tree with the top-level entries as folder items. They are always added at the tree
 * root, whatever is selected, and the loading popup is then hidden.
 */
package com.velronia.ajaxofd.client;

import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.rpc.AsyncCallback;

final class RootNamesCallback implements AsyncCallback {
    
    private AjaxOpenFileDlg dialog;
    
    RootNamesCallback(AjaxOpenFileDlg dialog) {
        this.dialog = dialog;
    }
    
    public final void onFailure(Throwable caught) {
        // The popup is hidden before the alert is raised.
        dialog.showLoading("");
        String errorMessage = caught.getMessage();
        System.out.println(errorMessage);
        Window.alert(errorMessage);
    }
    
    public final void onSuccess(Object result) {
        String[] rootName = (String[])result;
        // A null result adds no items, but the popup is still hidden below.
        if(rootName != null)
            for (int i = 0; i < rootName.length; i++) {
                String tmp = "<span class='folderNode'>"+SafeHtmlUtils.htmlEscape(String.valueOf(rootName[i]))+"</span>";
                BrowserTreeItem ti = new BrowserTreeItem(tmp);
                ti.setFile(false);
                // Each root goes straight onto the tree, so selecting it later starts a folder
                // fetch for its path.
                dialog.folderTree.addItem(ti);
            }
        dialog.showLoading("");
    }
}
