/*
 * Takes the file names for the folder just expanded. Each one is added as a file-flagged item
 * under the selected item, or at the tree root when nothing is selected. The request comes from
 * FolderNamesCallback only when showFiles is set, so files are added after the subfolders.
 */
package com.velronia.ajaxofd.client;

import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.rpc.AsyncCallback;

final class FileNamesCallback implements AsyncCallback {
    
    private AjaxOpenFileDlg dialog;
    
    FileNamesCallback(AjaxOpenFileDlg dialog) {
        this.dialog = dialog;
    }
    
    /**
     * Logs the message and shows it in an alert.
     */
    public final void onFailure(Throwable caught) {
        String errorMessage = caught.getMessage();
        System.out.println(errorMessage);
        Window.alert(errorMessage);
    }

    public final void onSuccess(Object result) {
        String[] fileName = (String[]) result;
        // A null array is treated as a bad path or missing permission, and no items are added.
        if (fileName == null) {
            Window.alert("Either specified path is invalid or you do not have permission to view this folder");
            dialog.showLoading("");
            return;            
        }

        for (int i = 0; i < fileName.length; i++) {
            // Escaping makes a name such as a<b> appear as literal text inside the span, not as
            // markup.
            String tmp = "<span class='fileNode'>"+SafeHtmlUtils.htmlEscape(String.valueOf(fileName[i]))+"</span>";
            BrowserTreeItem ti = new BrowserTreeItem(tmp);
            ti.setFile(true);

            // If no node is yet selected, add to root
            if (dialog.selectedItem == null)
                dialog.folderTree.addItem(ti);

            // Add to the selected tree node
            else
                dialog.selectedItem.addItem(ti);
        }
        // Hides the popup again; FolderNamesCallback may already have hidden it.
        dialog.showLoading("");
    }
}
