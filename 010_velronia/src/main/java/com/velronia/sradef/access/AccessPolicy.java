package com.velronia.sradef.access;

import javax.servlet.http.HttpServletRequest;

/**
 * Used for determining if an incoming request should be allowed to be processed or not.
 * 
 *      
 */
public interface AccessPolicy
{
    /**
     * @param request - The request that came from the user.
     */
    boolean checkAccess(HttpServletRequest request, String reqStr, int type);
    /**
     * Records the outcome of a check, so it is meant to be called with the result of checkAccess.
     */
    void recordAccess(HttpServletRequest request, String reqStr, boolean access, int type);
}
