/*
 * Server-side contract for the file manager's GWT RPC calls: listing files and folders, deleting,
 * renaming, zipping, cut/copy/paste, file notes, upload status and public links. Most operations
 * take the folder or mounting point together with a session id passed in explicitly by the client.
 * Each method here must have a counterpart with the same name in FileManServiceAsync for GWT to
 * generate the client proxy.
 */
package com.velronia.ajaxfe.client;

import com.google.gwt.user.client.rpc.RemoteService;

/**
 * Defines the interface of the service
 */
public interface FileManService extends RemoteService {
  /**
   * Returns arrays of holder objects, so FileHolder and FolderHolder must be serializable for RPC.
   */
  FileHolder[] getFiles(String folderToList, String criteria, String sessionId);
  FolderHolder[] getFolders(String folderToList, String sessionId);
  /**
   * Takes an array so that several files in one folder are deleted in a single call.
   */
  String deleteFile(String mountingPoint, String sessionId, String[] filesToDelete);
  String unzipFiles(String mountingPoint, String sessionId, String fileToUnzip);
  String zipFiles(String mountingPoint, String sessionId, String zippedFileNameIfAny, String[] filesToZip);
  UploadingFileStatus getUploadingFileStatus();
  String downloadPreReqQuestion(String mountPoint, String sessionId, String[] fileNames);
  String downloadPreReqAnswer(String enteredPassword);
  String cutOrCopy(boolean isCut, String sourceFolder, String sessionId, String[] fileNamesToMove);
  /**
   * Takes a PasteOptions and returns one, so the result is carried back in the same type.
   */
  PasteOptions paste(String targetFolder, String sessionId, PasteOptions options);
  /**
   * The file names to abort arrive as a single String, not as an array.
   */
  void abortUploads(String folderName, String fileNamesToAbort, String sessionId);
  MountingPoint[] getMountingPoints();
  String rename(String fileName, String newFileName, String mountingPoint, String sessionId);
  String setFileNote(String fileName, String note, String mountingPoint, String sessionId);
  String newFolder(String folder, String folderName, String sessionId);
  String verifyPath(String folder, String sessionId);
  FileNoteHolder fetchFileNote(String fileName, String mountingPoint, String sessionId, boolean onlyHtml);
  ConfigParamHolder getConfigParameters();
  /**
   * Takes the same option values that PublicLinkDialogHandler.publicLinkDialogClosed receives,
   * with the mounting point, session id and selected file names added in front.
   */
  String generatePublicLink(String mountingPoint, String sessionId, String[] fileNames, boolean isUploadType,
		  int expiryIndex, 
		  boolean isLocalNetwork,
		  String endUserName,	// end-user's name
		  String endUserEmail, // end-user's email
		  String ccEmail, // CC to 
		  String subject,
		  String password,
		  String comments, // comments to put in the email message
		  boolean notifyUploadCompletion); 
  
}
