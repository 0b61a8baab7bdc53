/*
 * Asynchronous counterpart of FileManService for GWT RPC. Each method keeps the synchronous
 * method's name and parameter types in the same order, adds a trailing AsyncCallback and returns
 * void. The synchronous return value or failure arrives later through that callback. Parameter
 * names may differ, as in unzipFiles and zipFiles, but order and types must match.
 */
package com.velronia.ajaxfe.client;

import com.google.gwt.user.client.rpc.AsyncCallback;

public interface FileManServiceAsync {

	/**
	 * The callback is the raw AsyncCallback type, so results arrive as Object and callers cast
	 * them, for example to FileVersionHolder for fetchFileVersions.
	 */
	void abortUploads(String sessionId, String mountingPoint, String fileName, AsyncCallback callback);

	void cutOrCopy(boolean isCutOperation,  String sessionId, String mountingPoint, String[] fileNames, AsyncCallback callback);

	void deleteFile(String sessionId, String mountingPoint, String[] fileNames, AsyncCallback callback);

	void downloadPreReqAnswer(String sessionId, int answer, AsyncCallback callback);

	void downloadPreReqQuestion(String sessionId, String mountingPoint, String[] fileNames, AsyncCallback callback);

	void fetchFileNote(String sessionId, String mountingPoint, String fileName, boolean getLabel, AsyncCallback callback);

	void fetchFileVersions(String sessionId, String mountingPoint, String fileName, AsyncCallback callback);

	/**
	 * Thirteen arguments precede the callback; reordering any of them here without the same change
	 * in FileManService breaks the pairing.
	 */
	void generatePublicLink(String sessionId, String mountingPoint, String[] files, boolean downloadPasswdProtected, int pubLinkExpIdx, 
			boolean notifyByEmail, String password, String recipientsName, String recipientsEmails, 
			String subject, String message, String senderEmail, boolean sendSenderCopy, AsyncCallback callback);

	/**
	 * Delivers a ConfigParamHolder to the callback.
	 */
	void getConfigParameters(AsyncCallback callback);

	void getFiles(String sessionId, String mountingPoint, String folder, AsyncCallback callback);

	void getFolders(String sessionId, String mountingPoint, AsyncCallback callback);

	void getMountingPoints(AsyncCallback callback);

	void getUploadingFileStatus(AsyncCallback callback);

	void newFolder(String sessionId, String mountingPoint, String folderName,	AsyncCallback callback);

	void paste(String sessionId, String mountingPoint, PasteOptions pasteOptions, AsyncCallback callback);

	void rename(String sessionId, String mountingPoint, String fromFile, String toFile, AsyncCallback callback);

	void setFileNote(String sessionId, String mountingPoint, String fileName, String note, AsyncCallback callback);

	void unzipFiles(String sessionId, String mountingPoint, String files, AsyncCallback callback);

	/**
	 * Delivers a Boolean, which FileVersionDialog hands to a FileVersionPasswordCallback together
	 * with the clicked row.
	 */
	void verifyEncryptionPassword(String sessionId, String mountingPoint, String fileName, String password, AsyncCallback callback);

	void verifyPath(String sessionId, String fileName, AsyncCallback callback);

	void zipFiles(String sessionId, String mountingPoint, String targetZipFileName, String[] fileNames, AsyncCallback callback);

}
