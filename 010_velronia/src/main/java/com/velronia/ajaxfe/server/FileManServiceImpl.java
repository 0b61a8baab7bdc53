/*
 * Serves the file manager's GWT remote calls. Each client call is forwarded to the shared
 * FileManager singleton together with the HTTP request of the current call, which the servlet
 * fetches per thread, so the client never has to send it. Results go back to the client unchanged.
 * The one override with logic of its own chooses where the serialization policy file is loaded
 * from when the request URL does not start with the module base URL.
 */
package com.velronia.ajaxfe.server;

import com.google.gwt.user.server.rpc.RemoteServiceServlet;
import com.google.gwt.user.server.rpc.SerializationPolicy;
import com.velronia.ajaxfe.client.ConfigParamHolder;
import com.velronia.ajaxfe.client.FileHolder;
import com.velronia.ajaxfe.client.FileManService;
import com.velronia.ajaxfe.client.FileNoteHolder;
import com.velronia.ajaxfe.client.FolderHolder;
import com.velronia.ajaxfe.client.MountingPoint;
import com.velronia.ajaxfe.client.PasteOptions;
import com.velronia.ajaxfe.client.UploadingFileStatus;
import com.velronia.commons.util.logging.LoggingFW;

import javax.servlet.http.HttpServletRequest;

public class FileManServiceImpl extends RemoteServiceServlet implements FileManService {

	/**
	 * The client-side name abortUploads maps onto FileManager.abortUpload; nothing is returned to
	 * the caller.
	 */
	public void abortUploads(String desiredSafeRoot, String path, String uploadId) {
		FileManager.getInstance().abortUpload(getThreadLocalRequest(), desiredSafeRoot, path, uploadId);
	}

	public String cutOrCopy(boolean forCopy, String desiredSafeRoot, String path, String[] fileNames) {
		// getThreadLocalRequest yields the request of the RPC call being served on this thread, so
		// it is only meaningful inside a call handler.
		return FileManager.getInstance().cutOrCopy(forCopy, getThreadLocalRequest(), desiredSafeRoot, path, fileNames);
	}

	@Override
	public String deleteFile(String desiredSafeRoot, String path, String[] fileName) {
		return FileManager.getInstance().deleteFile(getThreadLocalRequest(), desiredSafeRoot, path, fileName);
	}

	/**
	 * Loads the serialization policy from beside the request URL when the request did not arrive
	 * under the module base URL, for example when the app is reached through a different host or
	 * path. Setting the system property velronia.skipSerialPolicyModification to "true" turns
	 * this off and keeps the default behaviour.
	 */
	protected SerializationPolicy doGetSerializationPolicy(HttpServletRequest request, String moduleBaseURL, String strongName) {

	    // Full request URL without its query string; it serves both for the prefix test and as the
	    // source of the replacement base.
	    String url = request.getRequestURL().toString();  
	    String base = url;  
	    // An unset property, or any value other than exactly "true", leaves the rewrite on.
	    boolean debugMode = System.getProperty("velronia.skipSerialPolicyModification", "false").equals("true");
	    // When the request URL does not match the module base URL, load the policy relative to the request URL instead
	    if (!debugMode && !url.toLowerCase().startsWith(moduleBaseURL)) {
	    	int lastIndex = -1;
	    	if( (lastIndex=url.lastIndexOf('/')) < url.length())
	    		base = url.substring(0, lastIndex + 1);
	    	
	        // The parent looks up the policy named by strongName relative to the adjusted base
	        // instead of the module base URL.
	        SerializationPolicy sp = super.doGetSerializationPolicy(request, base, strongName);
            // Logs the original base, the derived base and the request URL so each rewrite can be
            // traced.
            LoggingFW.log(10000, this, "Original base URL = " +  moduleBaseURL + ", modified URL = " + base +
            		", Request: " + request.getRequestURL().toString());
            
	        return sp;
	    }
	    
	    // Reached when the request URL already starts with the module base URL, or when the
	    // rewrite is switched off: the default lookup applies.
	    return super.doGetSerializationPolicy(request, moduleBaseURL, strongName);
	}
	
	public String downloadPreReqAnswer(String answer) {
		return FileManager.getInstance().downloadPreReqAnswer(getThreadLocalRequest(), answer);
	}

	public String downloadPreReqQuestion(String desiredSafeRoot, String path, String fileName[]) {
		return FileManager.getInstance().downloadPreReqQuestion(getThreadLocalRequest(), desiredSafeRoot, path, fileName);
	}
	
	@Override
	public FileNoteHolder fetchFileNote(String desiredSafeRoot, String path, String fileName, boolean forFile) {
		return FileManager.getInstance().fetchFileNote(getThreadLocalRequest(), desiredSafeRoot, path, fileName, forFile);
	}

	@Override
	public String generatePublicLink(String desiredSafeRoot, String path, String[] fileName, boolean hasPassword,
			int hours, boolean saveEmail, String password, String toEmail,
			String subject, String fromName, String fromEmail,
			boolean emailIt) {
		// All twelve client arguments are passed on in their original order, with the request
		// inserted first.
		return FileManager.getInstance().generatePublicLink(getThreadLocalRequest(), desiredSafeRoot, path, fileName, hasPassword, hours, saveEmail, password, toEmail, subject, fromName, fromEmail, emailIt);
	}

	public ConfigParamHolder getConfigParameters() {
		return FileManager.getInstance().getConfigParameters(getThreadLocalRequest());
	}

	public FileHolder[] getFiles(String desiredSafeRoot, String path, String fileNameStartsWith) {
		// fileNameStartsWith is passed through untouched; how it narrows the listing is up to the
		// backend.
		return FileManager.getInstance().getFiles(getThreadLocalRequest(), desiredSafeRoot, path, fileNameStartsWith);
	}

	@Override
	public FolderHolder[] getFolders(String desiredSafeRoot, String path) {
		return FileManager.getInstance().getFolders(getThreadLocalRequest(), desiredSafeRoot, path);
	}

	public MountingPoint[] getMountingPoints() {
		return FileManager.getInstance().getMountingPoints(getThreadLocalRequest());
	}

	@Override
	public UploadingFileStatus getUploadingFileStatus() {
		return FileManager.getInstance().getUploadingFileStatus(getThreadLocalRequest());
	}

	public String newFolder(String desiredSafeRoot, String path, String safeName) {
		return FileManager.getInstance().newFolder(getThreadLocalRequest(), desiredSafeRoot, path, safeName);
	}

	public PasteOptions paste(String desiredSafeRoot, String path, PasteOptions options) {
		return FileManager.getInstance().paste(getThreadLocalRequest(), desiredSafeRoot, path, options);
	}

	public String rename(String desiredSafeRoot, String path, String origFName, String newFName) {
		return FileManager.getInstance().rename(getThreadLocalRequest(), desiredSafeRoot, path, origFName, newFName);
	}

	@Override
	public String setFileNote(String desiredSafeRoot, String path, String fileName, String text) {
		return FileManager.getInstance().setFileNote(getThreadLocalRequest(), desiredSafeRoot, path, fileName, text);
	}

	public String unzipFiles(String desiredSafeRoot, String path, String fileName) {
		return FileManager.getInstance().unzipFiles(getThreadLocalRequest(), desiredSafeRoot, path, fileName);
	}

	public String verifyPath(String desiredSafeRoot, String path) {
		return FileManager.getInstance().verifyPath(getThreadLocalRequest(), desiredSafeRoot, path);
	}

	public String zipFiles(String desiredSafeRoot, String path, String newFileName, String[] fileName) {
		return FileManager.getInstance().zipFiles(getThreadLocalRequest(), desiredSafeRoot, path, newFileName, fileName);
	}
}
