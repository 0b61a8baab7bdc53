package com.velronia.ajaxfe.client;

import com.google.gwt.user.client.rpc.RemoteService;

/**
 * The client side stub for the RPC service.
 */
public interface FileManService extends RemoteService
{
	/**
	 * Each method here must match, in name and parameter order, a method in FileManServiceAsync
	 * that takes an added callback.
	 */
	public String	 			cutOrCopy 		(boolean isCut, String folderToCreate, String sessionId, String[] filesToCopy);

	public String	 			deleteFile 		(String fileToDel, String sessionId, String[] filesToCopy);

	/**
	 * Validating the answer submitted by the user for the pre-requisites
	 * @param base64EncodedAnswer the answer submitted by the user
	 */
	public String				downloadPreReqAnswer 	(String base64EncodedAnswer);

	/**
	 * Prepares the question to ask for download confirmation. This method is for files contained in a folder
	 * @param fileNameInFolder the name of the file within the folder
	 * @param sessionID The session ID
	 */
	public String				downloadPreReqQuestion (String fileNameInFolder, String sessionID, String[] files);
	
	public FileNoteHolder		fetchFileNote	 		(String documentRoot, String path, String sessionId, boolean isHtml);
	
	public String				generatePublicLink 	(String fileNameInFolder, String sessionID, String[] files, boolean allowUpload, int durationDays, boolean notifyByEmail, String subject, String bodyOfEmail, String destinationEmail, String from, String shortName, boolean isFolder);
	
	public ConfigParamHolder	getConfigParameters	();
	
	public FileHolder[]			getFiles 			(String documentRoot, String path, String sessionId);
	
	public FolderHolder[]		getFolders 			(String documentRoot, String sessionId);
	
	public MountingPoint[]		getMountingPoints 	();
	
	public UploadingFileStatus	getUploadingFileStatus ();
	
	/**
	 * The list argument holds several entries in one string, separated by '|' characters.
	 */
	public void					abortUploads 		(String docRoot, String sessionId, String listSeparatedByPerpendicularBar);
	
	/**
	 * Returns the options so the client can ask which existing files to replace and then call
	 * again.
	 */
	public PasteOptions			paste 				(String fileToPaste, String sessionId, PasteOptions options);
	
	public String				newFolder 			(String folderToCreate, String sessionId, String rootDir);
	
	/**
	 * Renames a file or folder.
	 * @param filePath Full file path that needs to be renamed
	 * @param newName new name for the file or folder without the folder path
	 * @param sessionId session ID
	 */
	public String				rename 				(String filePath, String newName, String sessionId, String rootDir);
	
	public String				setFileNote	 		(String filePath, String note, String sessionId, String fileName);
	
	/**
	 * Returns a String, not a boolean; the meaning of the result is set by the server
	 * implementation.
	 */
	public String				verifyPath 			(String path, String documentRoot);
	
	public String				unzipFiles 			(String filePath, String zipFileQualifiedName, String sessionId);
	
	public String				zipFiles 			(String filePath, String zipFileQualifiedName, String sessionId, String[] fileList);
}
