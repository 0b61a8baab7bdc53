/*
 * Stores the separator string returned by the server on the shared dialog object. The request is
 * sent from onModuleLoad.
 */
package com.velronia.ajaxofd.client;

import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.rpc.AsyncCallback;

/**
 * Called when RPC for file separator returns
 *
 */
final class FileSeparatorCallback implements AsyncCallback {
    
    private AjaxOpenFileDlg dialog;
    
    FileSeparatorCallback(AjaxOpenFileDlg dialog) {
        this.dialog = dialog;
    }
    
    /**
     * On failure the message is logged and alerted, and the stored separator keeps its current
     * value.
     */
    public final void onFailure(Throwable caught) {
        String errorMessage = caught.getMessage();
        System.out.println(errorMessage);
        Window.alert(errorMessage);
    }

    public final void onSuccess(Object result) {
        String fileSeparator = (String) result;
        // A null result keeps the value that was there before.
        if (fileSeparator != null)
            dialog.separator = fileSeparator;
    }
}
