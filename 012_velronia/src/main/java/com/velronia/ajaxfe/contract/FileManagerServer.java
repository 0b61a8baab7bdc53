/*
 * Declares the backend operations of the file manager, each taking the current HTTP request
 * followed by the path, folder or selection arguments sent by the browser client. FileManager
 * holds one implementation and forwards every call to it unchanged, and FileManServiceImpl reaches
 * it only through FileManager. An implementation swapped in by FileManager.setServer therefore
 * serves all later RPC calls.
 */
package com.velronia.ajaxfe.contract;

import com.velronia.ajaxfe.client.ConfigParamHolder;
import com.velronia.ajaxfe.client.FileHolder;
import com.velronia.ajaxfe.client.FileNoteHolder;
import com.velronia.ajaxfe.client.FileVersionHolder;
import com.velronia.ajaxfe.client.FolderHolder;
import com.velronia.ajaxfe.client.MountingPoint;
import com.velronia.ajaxfe.client.PasteOptions;
import com.velronia.ajaxfe.client.UploadingFileStatus;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface FileManagerServer{

	/**
	 * FileManServiceImpl.abortUploads passes its path argument as destination here; nothing is
	 * returned, so the client gets no result string.
	 */
	public void abortUpload( HttpServletRequest request, String foldersOrFiles, String jobid, String destination );
	
	public String cutOrCopy( boolean isCut, HttpServletRequest request, String source, String destination, String[] uploadIDs ); 

	/**
	 * FileManager.setServer calls this on the outgoing implementation just before its field
	 * switches to the new one, and skips it when that field is null.
	 */
	public void decommission();
	
	public String deleteFile( HttpServletRequest request, String path, String folder, String [] filesFolders );

	public String downloadPreReqAnswer( HttpServletRequest request, String folder, int answer );
	
	public String downloadPreReqQuestion( HttpServletRequest request, String folder, String path, String[] selectedItems );

	public FileNoteHolder fetchFileNote( HttpServletRequest request, String path, String folder, String fileName, boolean getHistory );
	
	public FileVersionHolder fetchFileVersions( HttpServletRequest request, String upload_id, String upload_dir, String orig_remote_file );
	
	public String generatePublicLink(HttpServletRequest request, String destPath, String destFile, String [] uploadIDs, boolean shortLink, int linkValidity, boolean linkAccess, String linkPassword, String sendTo, String subject, String mailContents, String mailFrom, String mailReplyEmail, boolean mailReproduceFiles );
	
	/**
	 * This is the only operation that also receives the HTTP response, which the RPC service takes
	 * from the servlet's thread-local response.
	 */
	public ConfigParamHolder getConfigParameters( HttpServletRequest request, HttpServletResponse response );
	
	public FileHolder[] getFiles( HttpServletRequest request, String uploadDir, String orderBy, String expandZip );
	
	public FolderHolder[] getFolders( HttpServletRequest req, String rootName, String path );

	public MountingPoint[] getMountingPoints( HttpServletRequest req );
	
	public UploadingFileStatus getUploadingFileStatus( HttpServletRequest request );

	public String newFolder( HttpServletRequest request, String destPath, String destFile, String folder );

	/**
	 * Takes the client's PasteOptions and returns a PasteOptions, which passes back through
	 * FileManager to the RPC caller unchanged.
	 */
	public PasteOptions paste( HttpServletRequest request, String path, String folder, PasteOptions pasteOptions );
	
	public String rename( HttpServletRequest req, String uploadDir, String sourceName, String destinationPath, String action  );

	public String setFileNote( HttpServletRequest request, String path, String folder, String fileName, String note );	
	
	public String unzipFiles( HttpServletRequest request, String path, String folder, String destFolder );

	public String verifyPath( HttpServletRequest request, String path, String folder );

	public String zipFiles( HttpServletRequest request, String path, String folder, String uploadIDs, String [] filesFolders );
	
	/**
	 * Returns a primitive boolean, which FileManager boxes into a Boolean for the RPC service.
	 */
	public boolean verifyEncryptionPassword( HttpServletRequest request, String destPath, String destFile, String objName, String password );
}
