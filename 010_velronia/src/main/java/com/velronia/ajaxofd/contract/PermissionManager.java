package com.velronia.ajaxofd.contract;

import javax.servlet.http.HttpServletRequest;

/**
 * This interface brokers access to the server resources.
 */
public interface PermissionManager
{
    /**
     * Returning false makes FolderManager answer null instead of listing the path.
     */
    public boolean isHalaal(HttpServletRequest req, String path);
}
