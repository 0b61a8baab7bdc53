package com.velronia.ajaxfe.client;

import com.google.gwt.user.client.rpc.RemoteService;
import com.google.gwt.user.client.rpc.RemoteServiceRelativePath;

/**
 * Every method here needs a method of the same name in FileManServiceAsync with the same
 * parameters plus a trailing AsyncCallback; GWT rejects a mismatch when generating the proxy. All
 * parameter and return types must be GWT-serializable.
 */
@RemoteServiceRelativePath("fileman")
public interface FileManService extends RemoteService {
	
	/**
	 * Returns void, so the async callback receives null on success.
	 */
	void abortUploads(String sessionId, String mountingPoint, String fileName);

	/**
	 * Take the list of file names and store them to be used for the next paste operation
	 */
	String cutOrCopy(boolean isCutOperation, String sessionId, String mountingPoint, String[] fileNames);

	/**
	 * Deletes files and folders.
	 */
	String deleteFile(String sessionId, String mountingPoint, String[] fileNames);
	
	/**
	 * Sends the answer to a download pre-requisite question
	 */
	String downloadPreReqAnswer(String sessionId, int answer);
	
	/**
	 * Questions asked for downloading
	 */
	String downloadPreReqQuestion(String sessionId, String mountingPoint, String[] fileNames);
	
	
	/**
	 * FileNoteHolder travels over RPC, so it must be GWT-serializable.
	 */
	FileNoteHolder fetchFileNote(String sessionId, String mountingPoint, String fileName, boolean getLabel);
	
	
	/**
	 * FileVersionDialog reads fileName, totalFiles, files and encrypted from this result.
	 */
	FileVersionHolder fetchFileVersions(String sessionId, String mountingPoint, String fileName);

	/**
	 * Generate a public link based on all the selected files and folders.
	 */
	String generatePublicLink(String sessionId, String mountingPoint, String[] files, boolean downloadPasswdProtected, int pubLinkExpIdx, 
			boolean notifyByEmail, String password, String recipientsName, String recipientsEmails, 
			String subject, String message, String senderEmail, boolean sendSenderCopy);
	
	/**
	 * Obtains the configuration information
	 */
	ConfigParamHolder getConfigParameters();

	/**
	 * Given a folder, it returns the list of files in this folder.
	 */
	FileHolder[] getFiles(String sessionId, String mountingPoint, String folder);

	/**
	 * Returns the folders of the given mounting point
	 */
	FolderHolder[] getFolders(String sessionId, String mountingPoint);
	
	/**
	 * Used to get the name of mounting points and also the folders.
	 */
	MountingPoint[] getMountingPoints();
	
	/**
	 * Returns the status of the upload in progress.
	 */
	UploadingFileStatus getUploadingFileStatus();
	
	/**
	 * Paste the files cut or copied earlier to the destination file name
	 */
	PasteOptions paste(String sessionId, String mountingPoint, PasteOptions pasteOptions);

	
	/**
	 * Create a sub-folder in the current folder.
	 */
	String newFolder(String sessionId, String mountingPoint, String folderName);
	
	/**
	 * Rename a file or a folder
	 */
	String rename(String sessionId, String mountingPoint, String fromFile, String toFile);
	
	/**
	 * set a label to a file
	 */
	String setFileNote(String sessionId, String mountingPoint, String fileName, String note);
	
	/**
	 * Unzip the given files
	 */
	String unzipFiles(String sessionId, String mountingPoint, String temp);

	/**
	 *  Verify that the password for the encrypted file is correct or not.
	 */
	Boolean verifyEncryptionPassword(String sessionId, String mountingPoint, String fileName, String password);
	
	/**
	 * Given the space separated files or folders it returns the full path of the first file/folder
	 */
	String verifyPath(String sessionId, String fileName);
	
	/**
	 * Zip the given files and folders into a file with user specified name
	 */
	String zipFiles(String sessionId, String mountingPoint, String targetZipFile, String[] listOfFiles);

}
