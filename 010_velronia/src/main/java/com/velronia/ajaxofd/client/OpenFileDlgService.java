/*
 * Synchronous RPC interface served at the relative path "ofd". Its methods return names for the
 * tree or the path separator; the client calls the async twin.
 */
package com.velronia.ajaxofd.client;

import com.google.gwt.user.client.rpc.RemoteService;
import com.google.gwt.user.client.rpc.RemoteServiceRelativePath;

/**
 * The client side stub for the RPC service.
 */
@RemoteServiceRelativePath("ofd")
public interface OpenFileDlgService extends RemoteService {
    /**
     * The callbacks read a null return as an invalid path or missing permission.
     */
    String[] getFolderNames(String folderName);
    String[] getRootNames();
    String[] getFileNames(String folderName, String filter);
    String getFileSeparator();
}
