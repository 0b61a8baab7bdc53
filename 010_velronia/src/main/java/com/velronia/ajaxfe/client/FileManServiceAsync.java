/*
 * Mirrors FileManService for client calls. Each method takes the same arguments plus an
 * AsyncCallback and returns nothing; the result reaches the callback's onSuccess, or a failure
 * reaches onFailure. The callbacks are raw AsyncCallback, so the handler receives an Object and
 * must cast it to the service method's return type.
 */
package com.velronia.ajaxfe.client;

import com.google.gwt.user.client.rpc.AsyncCallback;

/**
 * The async counterpart of <code>FileManService</code>.
 */
public interface FileManServiceAsync
{
	void 	cutOrCopy 		(boolean isCut, String folderToCreate, String sessionId, String[] filesToCopy,	AsyncCallback callback);
	
	void 	deleteFile 		(String fileToDel, String sessionId, String[] filesToDel, AsyncCallback callback);

	void	downloadPreReqAnswer(String answer, AsyncCallback callback);
	
	void	downloadPreReqQuestion(String fileNameInFolder, String sessionID, String[] files, AsyncCallback callback);
	
	void	fetchFileNote	(String documentRoot, String path, String sessionId, boolean isHtml, AsyncCallback callback);
	
	void	generatePublicLink(String fileNameInFolder, String sessionID, String[] files, boolean allowUpload, int durationDays, boolean notifyByEmail, String subject, String bodyOfEmail, String destinationEmail, String from, String shortName, boolean isFolder, AsyncCallback callback);

	/**
	 * The callback gets the ConfigParamHolder built on the server.
	 */
	void 	getConfigParameters(AsyncCallback callback);
	
	/**
	 * The callback gets a FileHolder array, while getFolders below yields FolderHolder instead.
	 */
	void 	getFiles 		(String documentRoot, String path, String sessionId, AsyncCallback callback);
	
	void 	getFolders 		(String documentRoot, String sessionId, AsyncCallback callback);

	void 	getMountingPoints(AsyncCallback callback);
	
	void 	getUploadingFileStatus (AsyncCallback callback);
	
	/**
	 * The service method returns void, so onSuccess is called with null.
	 */
	void 	abortUploads 	(String docRoot, String sessionId, String listSeparatedByPerpendicularBar, AsyncCallback callback);
	
	/**
	 * The callback receives a PasteOptions object, the type FileReplaceDialog reads to list files
	 * still awaiting a decision.
	 */
	void 	paste 			(String fileToPaste, String sessionId, PasteOptions options, AsyncCallback callback); 
	 
	void	newFolder 		(String folderToCreate, String sessionId, String rootDir, AsyncCallback callback);

	void	rename 			(String filePath, String newName, String sessionId, String rootDir, AsyncCallback callback);

	void	setFileNote		(String filePath, String note, String sessionId, String fileName, AsyncCallback callback);
	
	void 	verifyPath 		(String path, String documentRoot, AsyncCallback callback);

	void 	unzipFiles 		(String fileNameInFolder, String documentRoot, String sessionId, AsyncCallback callback);
	
	void	zipFiles	 	(String zipFileQualifiedName, String documentRoot, String sessionId, String[] fileList, AsyncCallback callback);
}
