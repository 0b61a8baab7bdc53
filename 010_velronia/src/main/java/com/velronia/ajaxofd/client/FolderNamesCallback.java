/*
 * Adds the subfolder names returned for a selected folder as folder items under the selected item,
 * or at the root. If showFiles is set, it then requests the file names for the same path and hides
 * the popup.
 */
package com.velronia.ajaxofd.client;

import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.rpc.AsyncCallback;

final class FolderNamesCallback implements AsyncCallback {
    
    private AjaxOpenFileDlg dialog;
    
    /**
     * The path that was requested, built by getItemPath when the selection was made. It is reused
     * for the file request.
     */
    private final String folderName;
    
    FolderNamesCallback(AjaxOpenFileDlg dialog, String folderName) {
        this.dialog = dialog;
        this.folderName = folderName;
    }
    
    public final void onFailure(Throwable caught) {
        String errorMessage = caught.getMessage();
        System.out.println(errorMessage);
        Window.alert(errorMessage);
        // Hides the modal popup so that it does not stay over the page after an error.
        dialog.showLoading("");
    }

    public final void onSuccess(Object result) {
        String[] folderNames = (String[]) result;

        // A null result means an invalid path or no permission; the node gets no children.
        if (folderNames == null) {
            Window.alert("Either specified path is invalid or you do not have permission to view this folder");
            dialog.showLoading("");
            return;            
        }

        // Each name becomes a child item; an empty array adds nothing.
        for (int i = 0; i < folderNames.length; i++) {
            String tmp = "<span class='folderNode'>"+SafeHtmlUtils.htmlEscape(String.valueOf(folderNames[i]))+"</span>";
            BrowserTreeItem ti = new BrowserTreeItem(tmp);
            ti.setFile(false);

            // If no node is yet selected, add to root
            if (dialog.selectedItem == null)
                dialog.folderTree.addItem(ti);

            // Add to the selected tree node
            else
                dialog.selectedItem.addItem(ti);
        }
        
        // Now get the file names if required
        if(dialog.showFiles)
            dialog.serviceAsync.getFileNames(folderName, dialog.lastPath, new FileNamesCallback(dialog));

        // Runs even while the file request is still pending, so the popup can close before the
        // files appear.
        dialog.showLoading("");
    }
}
