package com.velronia.ajaxofd.server;

import com.google.gwt.user.server.rpc.RemoteServiceServlet;
import com.google.gwt.user.server.rpc.SerializationPolicy;
import com.velronia.ajaxofd.client.OpenFileDlgService;

import javax.servlet.http.HttpServletRequest;

/**
 * This is the implementation of the remote file browser.
 */
public class OpenFileDlgImpl extends RemoteServiceServlet implements OpenFileDlgService {

	
	/**
	 * Returns the serialization policy for the specified module.
	 * 
	 * @param request the HttpServletRequest associated with this service method call
	 * @param moduleBaseURL the module base URL sent with the incoming request
	 * @param strongName the strong name sent from the client with the incoming request
	 * @return a SerializationPolicy for the given module base URL and strong name, or
	 *         <code>null</code>
	 */
	  @Override
	  protected SerializationPolicy doGetSerializationPolicy(
			  HttpServletRequest request, String moduleBaseURL, String strongName) {

		  // Unless disabled by a system property, the policy is loaded relative to the
		  // request URL when that URL does not start with the module base URL.
	    
	    String requestURL  = request.getRequestURL().toString();
	    	    
	    // Only the exact value "true" skips the rewrite below; any other value, or none, keeps it.
	    boolean skipModification = System.getProperty("velronia.skipSerialPolicyModification", "false").equals("true")? true: false;
	    if (skipModification) {
	    	return super.doGetSerializationPolicy(request, moduleBaseURL, strongName);
	    } else if (requestURL.toLowerCase().startsWith(moduleBaseURL) ) {
	    	return super.doGetSerializationPolicy(request, moduleBaseURL, strongName);
	    } else {
	    	
	    	// Keeps everything up to and including the last slash: ".../app/svc" becomes
	    	// ".../app/", which then serves as the base for finding the policy.
	    	int index = requestURL.lastIndexOf('/');
	    	if (index < requestURL.length()) {
	    		requestURL = requestURL.substring(0, index + 1); 
	    	}
	    	
		    return super.doGetSerializationPolicy(request, requestURL, strongName);
	    	
	    }

	  }

	@Override
	public String[] getFileNames (String path, String extension) {
		// The current call's request is passed on so the permission manager can judge each
		// request.
		return FolderManager.getInstance().getFileNames(this.getThreadLocalRequest(), path, extension);
	}

	@Override
	public String getFileSeparator() {
		// The client needs this to join folder names into paths this file system accepts.
		return System.getProperty("file.separator");
	}

	@Override
	public String[] getFolderNames(String path) {
		return FolderManager.getInstance().getFolderNames(this.getThreadLocalRequest(), path);
	}

	@Override
	public String[] getRootNames() {
		return FolderManager.getInstance().getRootNames(this.getThreadLocalRequest());
	}

}
