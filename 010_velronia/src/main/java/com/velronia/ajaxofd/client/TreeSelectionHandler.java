package com.velronia.ajaxofd.client;

import com.google.gwt.event.logical.shared.SelectionEvent;
import com.google.gwt.event.logical.shared.SelectionHandler;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.ui.TreeItem;

/**
 * Handles clicks of folder tree
 *
 */
final class TreeSelectionHandler implements SelectionHandler {
    
    private AjaxOpenFileDlg dialog;
    
    TreeSelectionHandler(AjaxOpenFileDlg dialog) {
        this.dialog = dialog;
    }
    
    public final void onSelection(SelectionEvent event) {
        TreeItem tmpTreeItem = (TreeItem) event.getSelectedItem();
        // Reselecting the current item is ignored, so a repeated click fetches nothing and adds no
        // duplicate children.
        if( tmpTreeItem == dialog.selectedItem){
            // Do not do anything since tree item was clicked twice
        } else {
            // selectedItem is set before the file check, so a selected file is still what Ok
            // returns.
            dialog.selectedItem = (TreeItem) event.getSelectedItem();
            
            // Do not make file call for files
            if (dialog.selectedItem instanceof BrowserTreeItem) {
                BrowserTreeItem bti = (BrowserTreeItem)dialog.selectedItem;
                // Files are leaves, so no folder fetch is made for them.
                if (bti.isFile())        // If this is a file
                    return;              // Do not create the children of the file
            }
            
            if (dialog.selectedItem == null) {
                Window.alert("No tree node is selected.");
                return;
            }
    
            dialog.showLoading("Fetch folders. Please wait...");
            
            String itemPath = dialog.getItemPath(dialog.selectedItem);
    
            // The path is captured now so the later file listing uses this folder even if the
            // selection changes meanwhile.
            dialog.serviceAsync.getFolderNames(itemPath, new FolderNamesCallback(dialog, itemPath));
        }
    }
}
