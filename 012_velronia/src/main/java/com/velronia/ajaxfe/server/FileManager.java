/*
 * Keeps one process-wide FileManager that forwards every file operation to a pluggable
 * FileManagerServer, starting with a DefaultFileManagerServer. FileManServiceImpl reaches it
 * through getInstance. Each method passes its arguments straight to the current server and returns
 * the server's result unchanged. setServer swaps the backend for all later calls after
 * decommissioning the old one. Besides the singleton reference, the server field is the only
 * shared state: every forwarding call reads it and only setServer writes it.
 */
package com.velronia.ajaxfe.server;

import com.velronia.ajaxfe.client.ConfigParamHolder;
import com.velronia.ajaxfe.client.FileHolder;
import com.velronia.ajaxfe.client.FileNoteHolder;
import com.velronia.ajaxfe.client.FileVersionHolder;
import com.velronia.ajaxfe.client.FolderHolder;
import com.velronia.ajaxfe.client.MountingPoint;
import com.velronia.ajaxfe.client.PasteOptions;
import com.velronia.ajaxfe.client.UploadingFileStatus;
import com.velronia.ajaxfe.contract.FileManagerServer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class FileManager{
	/**
	 * Stays null until the first getInstance call creates the instance; it is guarded by the
	 * synchronized getInstance.
	 */
	private static FileManager instance = null;
	/**
	 * Starts as the default backend and changes only through setServer; every forwarding method
	 * reads it on each call without locking.
	 */
	private FileManagerServer server = new DefaultFileManagerServer();
	
	/**
	 * Creates the instance on the first call; synchronized so that concurrent callers share one
	 * instance. All later calls return that same object.
	 */
	public static synchronized FileManager getInstance() {
		if( instance == null ){
			instance = new FileManager();
		}
		return instance;
	}
	
	/**
	 * Private, so getInstance is the only way to obtain a FileManager.
	 */
	private FileManager(){
	}
	
	public void abortUpload( final HttpServletRequest request, final String foldersOrFiles, final String jobid, final String destination ) {
		server.abortUpload( request, foldersOrFiles, jobid, destination );
	}
	
	/**
	 * The contract names the last parameter uploadIDs; here it holds the selected items and is
	 * passed on unchanged.
	 */
	public String cutOrCopy( final boolean isCut, final HttpServletRequest request, final String source, final String destination, final String[] selectedItems ){
		return server.cutOrCopy( isCut, request, source, destination, selectedItems );
	}
	
	public String deleteFile( final HttpServletRequest request, final String path, final String folder, final String [] filesFolders ){
		return server.deleteFile( request, path, folder, filesFolders );
	}
	
	public String downloadPreReqAnswer( final HttpServletRequest request, final String answer ) {
		return server.downloadPreReqAnswer( request, answer );
	}

	public String downloadPreReqAnswer( final HttpServletRequest request, final String folder, final int answer ) {
		return server.downloadPreReqAnswer( request, folder, answer );
	}
	
	public String downloadPreReqQuestion( final HttpServletRequest request, final String folder, final String path, final String[] selectedItems ) {
		return server.downloadPreReqQuestion( request, folder, path, selectedItems );
	}
	
	public FileNoteHolder fetchFileNote( final HttpServletRequest request, final String path, final String folder, final String fileName, final boolean getHistory ) {
		return server.fetchFileNote( request, path, folder, fileName, getHistory );
	}
	
	public FileVersionHolder fetchFileVersions( final HttpServletRequest request, final String upload_id, final String upload_dir, final String orig_remote_file ){
		return server.fetchFileVersions( request, upload_id, upload_dir, orig_remote_file );
	}
	
	public String generatePublicLink(final HttpServletRequest request, String destPath, String destFile, String [] uploadIDs, boolean shortLink, int linkValidity, boolean linkAccess, String linkPassword, String sendTo, String subject, String mailContents, String mailFrom, String mailReplyEmail, boolean mailReproduceFiles ){
		return server.generatePublicLink( request, destPath, destFile, uploadIDs, shortLink, linkValidity, linkAccess, linkPassword, sendTo, subject, mailContents, mailFrom, mailReplyEmail, mailReproduceFiles );
	}
	
	public ConfigParamHolder getConfigParameters( final HttpServletRequest request, final HttpServletResponse response ) {
		return server.getConfigParameters( request, response );
	}
	
	public FileHolder[] getFiles( final HttpServletRequest request, final String uploadDir, final String orderBy, final String expandZip ){
		return server.getFiles( request, uploadDir, orderBy, expandZip );
	}
	
	public FolderHolder[] getFolders( final HttpServletRequest req, final String rootName, final String path ){
		return server.getFolders( req, rootName, path );
	}
	
	public MountingPoint[] getMountingPoints( final HttpServletRequest req ) {
		return server.getMountingPoints( req );
	}
	
	public UploadingFileStatus getUploadingFileStatus( final HttpServletRequest request ) {
		return server.getUploadingFileStatus( request );
	}
	
	public String newFolder( final HttpServletRequest request, String destPath, String destFile, final String folder ) {
		return server.newFolder( request, destPath, destFile, folder );
	}

	public PasteOptions paste( final HttpServletRequest request, final String path, final String folder, final PasteOptions pasteOptions ) {
		return server.paste( request, path, folder, pasteOptions );
	}

	/**
	 * These parameters map by position onto the contract's uploadDir, sourceName, destinationPath
	 * and action.
	 */
	public String rename( final HttpServletRequest request, String destPath, String destFile, String destName, String resolution ) {
		return server.rename( request, destPath, destFile, destName, resolution );
	}
	
	public String setFileNote( final HttpServletRequest request, final String path, final String folder, final String fileName, final String note ) {
		return server.setFileNote( request, path, folder, fileName, note );
	}
	
	/**
	 * Not synchronized with the forwarding methods, so a call that read the field earlier can
	 * still be executing on the old server while decommission runs.
	 */
	public void setServer( final FileManagerServer newServer ){
		
		// The old server is decommissioned before the field changes. Passing null leaves the field
		// null, after which every forwarding method throws NullPointerException and the next
		// setServer skips decommission.
		if( this.server != null ){
			this.server.decommission();
		}
		this.server = newServer;
	}
	
	public String unzipFiles( final HttpServletRequest request, final String path, final String folder, final String destFolder ) {
		return server.unzipFiles( request, path, folder, destFolder );
	}

	public String verifyPath( final HttpServletRequest request, final String path, final String folder ) {
		return server.verifyPath( request, path, folder );
	}
	
	public String zipFiles( final HttpServletRequest request, final String path, final String folder, final String zipFile, final String[] filesFolders ) {
		return server.zipFiles( request, path, folder, zipFile, filesFolders );
	}

	/**
	 * The contract's primitive boolean is autoboxed to Boolean to match the RPC service's result
	 * type, so the returned value is never null.
	 */
	public Boolean verifyEncryptionPassword( final HttpServletRequest request, final String zipFile, final String fileName, final String directory, final String password ) {
		return server.verifyEncryptionPassword( request, zipFile, fileName, directory, password );
	}
}
