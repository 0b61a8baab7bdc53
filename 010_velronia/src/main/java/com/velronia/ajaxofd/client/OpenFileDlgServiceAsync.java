/*
 * Same methods as the service, but each result goes to the callback instead of being returned.
 * This is what GWT.create proxies.
 */
package com.velronia.ajaxofd.client;

import com.google.gwt.user.client.rpc.AsyncCallback;

/**
 * The async counterpart of <code>OpenFileDlgService</code>.
 */
public interface OpenFileDlgServiceAsync {
    
    void getFolderNames(String folderName, AsyncCallback callback);
    
    void getRootNames(AsyncCallback callback);
    
    /**
     * The result reaches FileNamesCallback.onSuccess as a String array.
     */
    void getFileNames(String folderName, String filter, AsyncCallback callback);
    
    void getFileSeparator(AsyncCallback callback);
}
