package com.velronia.ajaxofd.server;

import com.google.gwt.user.server.rpc.RemoteServiceServlet;
import com.google.gwt.user.server.rpc.SerializationPolicy;
import com.velronia.ajaxofd.client.OpenFileDlgService;

import javax.servlet.http.HttpServletRequest;

/**
 * This is an RPC implementation class.
 * 
 */
public class OpenFileDlgImpl extends RemoteServiceServlet implements OpenFileDlgService
{

    /**
     * When the request URL does not start with the module base URL, the
     * serialization policy is looked up relative to the request URL instead.
     * Setting the system property velronia.skipSerialPolicyModification to
     * "true" turns this off.
     */
    @Override
    protected SerializationPolicy doGetSerializationPolicy(HttpServletRequest request, String moduleBaseURL, String strongName)
    {
        String u = request.getRequestURL().toString();
        // Only the exact string "true" turns the rewrite off; any other value keeps it on.
        boolean doNotModify = System.getProperty("velronia.skipSerialPolicyModification", "false").equals("true");
        // The request URL is lowercased but moduleBaseURL is not, so a base URL containing
        // uppercase letters never matches and takes this branch.
        if (!doNotModify && !u.toLowerCase().startsWith(moduleBaseURL))
        {
            
            int i = u.lastIndexOf('/');
            if (i < u.length())
            {
                u = u.substring(0,i + 1);
            }   
            SerializationPolicy sp = super.doGetSerializationPolicy(request, u, strongName);

            return sp;
        }
        else
            return super.doGetSerializationPolicy(request, moduleBaseURL, strongName);
    }

    public String[] getFileNames(String parentDir, String fileFilter) 
    {
        // getThreadLocalRequest gives the request of the current RPC call, which the permission
        // manager receives.
        return FolderManager.getInstance().getFileNames(getThreadLocalRequest(), parentDir, fileFilter);
    }

    public String getFileSeparator() 
    {
        // The server's separator, not the browser's: "\" on Windows, "/" elsewhere.
        return System.getProperty("file.separator");
    }

    public String[] getFolderNames(String parentDir) 
    {
        return FolderManager.getInstance().getFolderNames(getThreadLocalRequest(), parentDir);
    }

    public String[] getRootNames() 
    {
        return FolderManager.getInstance().getRootNames(getThreadLocalRequest());
    }

}
