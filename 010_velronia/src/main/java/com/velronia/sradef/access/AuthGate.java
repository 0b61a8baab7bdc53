package com.velronia.sradef.access;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.velronia.sradef.servlet.auth.RequestAuthenticator;

public class AuthGate
{
    /**
     * A session is started only after the authenticator accepts the request; on failure nothing is
     * started and false is returned.
     */
    public boolean authenticate(RequestAuthenticator authenticator, HttpServletRequest httpRequest, HttpServletResponse httpResponse)
    {
        if (authenticator.isAuthenticated(httpRequest))
        {
            authenticator.startSession("mdh", httpRequest, httpResponse);
            return true;
        }
        return false;
    }
}
