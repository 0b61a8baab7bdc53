/*
 * Serves the browser's GWT RPC calls. Each method takes the client's arguments, adds the request
 * bound to the current thread by RemoteServiceServlet, and forwards them to the shared FileManager
 * instance, which hands them to its current FileManagerServer. Return values come back through the
 * same chain untouched. The one method with logic of its own chooses where the GWT serialization
 * policy is loaded from, so that RPC calls still resolve when the servlet is reached under a URL
 * other than the module base URL.
 */
package com.velronia.ajaxfe.server;

import com.google.gwt.user.server.rpc.RemoteServiceServlet;
import com.google.gwt.user.server.rpc.SerializationPolicy;
import com.velronia.ajaxfe.client.ConfigParamHolder;
import com.velronia.ajaxfe.client.FileHolder;
import com.velronia.ajaxfe.client.FileManService;
import com.velronia.ajaxfe.client.FileNoteHolder;
import com.velronia.ajaxfe.client.FileVersionHolder;
import com.velronia.ajaxfe.client.FolderHolder;
import com.velronia.ajaxfe.client.MountingPoint;
import com.velronia.ajaxfe.client.PasteOptions;
import com.velronia.ajaxfe.client.UploadingFileStatus;
import com.velronia.commons.util.logging.LoggingFW;

import javax.servlet.http.HttpServletRequest;

/**
 * The server side implementation of the RPC service.
 */
public class FileManServiceImpl extends RemoteServiceServlet implements FileManService {

	public void abortUploads( String foldersOrFiles, String jobid, String path ){
		// The RPC's path argument becomes the destination argument of FileManager.abortUpload.
		FileManager.getInstance().abortUpload( getThreadLocalRequest(), foldersOrFiles, jobid, path );
	}
	
	/**
	 * Like every forwarding method here, this must run inside an RPC call, because
	 * getThreadLocalRequest returns the request of the call being served on the current thread.
	 */
	public String cutOrCopy( boolean isCut, String source, String destination, String[] uploadIDs ){
		return FileManager.getInstance().cutOrCopy( isCut, getThreadLocalRequest(), source, destination, uploadIDs );
	}

	public String deleteFile( String path, String folder, String [] filesFolders ){
		return FileManager.getInstance().deleteFile( getThreadLocalRequest(), path, folder, filesFolders );
	}

	// When the request URL does not start with the module base URL, the directory of the
	// request URL is used as the base URL for loading the serialization policy instead.
	@Override
	protected SerializationPolicy doGetSerializationPolicy( HttpServletRequest request, String moduleBaseURL, String strongName ){

		// Kept for both the prefix test and the rewrite; the log line below reads the request URL
		// again, so it shows the unmodified value.
		String requestUrl = request.getRequestURL().toString();
		// Setting the system property velronia.skipSerialPolicyModification to exactly "true"
		// restores the default lookup for every request. Any other value keeps the rewrite below.
		boolean skipModify = System.getProperty( "velronia.skipSerialPolicyModification", "false" ).equals( "true" );

		// Only the request URL is lowercased before the prefix test, so a module base URL
		// containing uppercase letters never matches and the directory rewrite below is used
		// instead.
		if( skipModify || requestUrl.toLowerCase().startsWith( moduleBaseURL ) )
			return super.doGetSerializationPolicy( request, moduleBaseURL, strongName );

		// Cutting after the last slash keeps the request's directory; for example, a request URL
		// ending in /app/rpc/files becomes one ending in /app/rpc/, which is used as the base URL.
		int pos = requestUrl.lastIndexOf( '/' );
		if( pos < requestUrl.length() )
			requestUrl = requestUrl.substring( 0, pos + 1 );

		// The superclass resolves the policy for strongName against whatever base URL it is given,
		// here the request's directory instead of moduleBaseURL.
		SerializationPolicy serializationPolicy = super.doGetSerializationPolicy( request, requestUrl, strongName );
		// Logged only on the rewrite path, recording both base URLs and the request so a failed
		// policy lookup can be traced.
		LoggingFW.log( 10000, this, "Original base URL = " + moduleBaseURL + ", modified URL = " + requestUrl + ", Request: " + request.getRequestURL().toString() );

		return serializationPolicy;
	}

	public String downloadPreReqAnswer( String folder, int answer ) {
		return FileManager.getInstance().downloadPreReqAnswer( getThreadLocalRequest(), folder, answer );
	}

	public String downloadPreReqQuestion( String folder, String path, String[] selectedItems ) {
		return FileManager.getInstance().downloadPreReqQuestion( getThreadLocalRequest(), folder, path, selectedItems );
	}

	public FileNoteHolder fetchFileNote( String path, String folder, String fileName, boolean getHistory ) {
		return FileManager.getInstance().fetchFileNote( getThreadLocalRequest(), path, folder, fileName, getHistory );
	}

	public FileVersionHolder fetchFileVersions( String upload_id, String upload_dir, String orig_remote_file ){
		return FileManager.getInstance().fetchFileVersions( getThreadLocalRequest(), upload_id, upload_dir, orig_remote_file );
	}

	public String generatePublicLink(String destPath, String destFile, String [] uploadIDs, boolean shortLink, int linkValidity, boolean linkAccess, String linkPassword, String sendTo, String subject, String mailContents, String mailFrom, String mailReplyEmail, boolean mailReproduceFiles ) {
		return FileManager.getInstance().generatePublicLink( getThreadLocalRequest(), destPath, destFile, uploadIDs, shortLink, linkValidity, linkAccess, linkPassword, sendTo, subject, mailContents, mailFrom, mailReplyEmail, mailReproduceFiles );
	}

	/**
	 * Also forwards the thread-local response, letting the backend act on the HTTP response of
	 * this same RPC call.
	 */
	public ConfigParamHolder getConfigParameters() {
		return FileManager.getInstance().getConfigParameters( getThreadLocalRequest(), getThreadLocalResponse() );
	}

	public FileHolder[] getFiles( String uploadDir, String orderBy, String expandZip ){
		return FileManager.getInstance().getFiles( getThreadLocalRequest(), uploadDir, orderBy, expandZip );
	}

	public FolderHolder[] getFolders( String rootName, String path ) {
		return FileManager.getInstance().getFolders( getThreadLocalRequest(), rootName, path );
	}
	
	public MountingPoint[] getMountingPoints() {
		return FileManager.getInstance().getMountingPoints( getThreadLocalRequest() );
	}
	
	public UploadingFileStatus getUploadingFileStatus() {
		return FileManager.getInstance().getUploadingFileStatus( getThreadLocalRequest() );
	}

	public String newFolder( String destPath, String destFile, String folder ) {
		return FileManager.getInstance().newFolder( getThreadLocalRequest(), destPath, destFile, folder );
	}

	public PasteOptions paste( String path, String folder, PasteOptions pasteOptions ) {
		return FileManager.getInstance().paste( getThreadLocalRequest(), path, folder, pasteOptions );
	}
	public String rename( String uploadDir, String sourceName, String destinationPath, String action ) {
		return FileManager.getInstance().rename( getThreadLocalRequest(), uploadDir, sourceName, destinationPath, action );
	}
	
	public String setFileNote( String path, String folder, String fileName, String note ) {
		return FileManager.getInstance().setFileNote( getThreadLocalRequest(), path, folder, fileName, note );
	}	

	public String unzipFiles( String path, String folder, String destFolder ) {
		return FileManager.getInstance().unzipFiles( getThreadLocalRequest(), path, folder, destFolder );
	}

	public String verifyPath( String path, String folder ) {
		return FileManager.getInstance().verifyPath( getThreadLocalRequest(), path, folder );
	}

	public String zipFiles( String path, String folder, String zipFile, String[] filesFolders ) {
		return FileManager.getInstance().zipFiles( getThreadLocalRequest(), path, folder, zipFile, filesFolders );
	}

	/**
	 * FileManager's result is the contract's primitive boolean boxed into a Boolean. The four
	 * arguments map in order to the contract's destPath, destFile, objName and password.
	 */
	public Boolean verifyEncryptionPassword(String zipFile, String fileName, String directory, String password) {
		return FileManager.getInstance().verifyEncryptionPassword(
				getThreadLocalRequest(), zipFile, fileName, directory, password
			);
	}

}
