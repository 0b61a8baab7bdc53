package com.velronia.sradef.access;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.velronia.sradef.services.AuthorizationHandler;
import com.velronia.sradef.servlet.base.RequestWorker;

public class AuthGate implements AuthorizationHandler
{
    /**
     * A request from a mobile client is handed on to the mobile pages ("mdh") after login; for any
     * other client nothing is done and false is returned.
     */
    public boolean authorize(RequestWorker worker, HttpServletRequest httpRequest, HttpServletResponse httpResponse)
    {
        if (worker.isMobileClient(httpRequest))
        {
            worker.forwardOperation("mdh", httpRequest, httpResponse);
            return true;
        }
        return false;
    }
}
