/*
 * Client-side asynchronous mirror of FileManService, which GWT pairs with it by matching method
 * names. Each method returns void and takes the same arguments followed by an AsyncCallback. The
 * result the synchronous method would return is delivered later to the callback's onSuccess, and
 * any failure goes to onFailure, so callers must continue their work inside the callback instead
 * of after the call.
 */
package com.velronia.ajaxfe.client;

import com.google.gwt.user.client.rpc.AsyncCallback;

/**
 * The async counterpart of <code>FileManService</code>.
 */
public interface FileManServiceAsync {
  /**
   * The raw AsyncCallback type is not parameterized, so callers cast the result, for example to
   * FileHolder[] for getFiles.
   */
  void getFiles(String folderToList, String criteria, String sessionId, AsyncCallback async);
  void getFolders(String folderToList, String sessionId, AsyncCallback async);
  void deleteFile(String folder, String sessionId, String[] files, AsyncCallback async);
  void unzipFiles(String folder, String sessionId, String fileToUnzip, AsyncCallback async);
  void zipFiles(String folder, String sessionId, String zippedFileName, String[] filesToZip, AsyncCallback async);
  /**
   * Takes no session id or folder; the only argument is the callback that receives an
   * UploadingFileStatus.
   */
  void getUploadingFileStatus(AsyncCallback async);
  void downloadPreReqQuestion(String mountPoint, String sessionId, String[] fileNames, AsyncCallback async);
  void downloadPreReqAnswer(String password, AsyncCallback async);
  void cutOrCopy(boolean isCut, String sourceFolder, String sessionId, String[] fileNamesToMove, AsyncCallback async);
  void paste(String targetFolder, String sessionId, PasteOptions pasteOptions, AsyncCallback async);
  void abortUploads(String folderName, String userName, String sessionId, AsyncCallback async);
  void getMountingPoints(AsyncCallback async);
  /**
   * The arguments are sent in the order they are declared here, so callers must pass them in that
   * order.
   */
  void rename(String folder, String fileName, String newName, String sessionId, AsyncCallback async);
  void setFileNote(String fileName, String note, String folder, String sessionId, AsyncCallback async);
  void newFolder(String folder, String folderName, String sessionId, AsyncCallback async);
  void verifyPath(String folder, String sessionId, AsyncCallback async);
  void fetchFileNote(String fileName, String mountingPoint, String sessionId, boolean onlyHtml, AsyncCallback async);
  void getConfigParameters(AsyncCallback async);
  /**
   * The callback is the last parameter, after notifyUploadCompletion, as GWT requires.
   */
  void generatePublicLink(String mountingPoint, String sessionId, String[] fileNames, boolean isUploadType,
		  int expiryIndex, 
		  boolean isLocalNetwork,
		  String endUserName, 
		  String endUserEmail, 
		  String ccEmail, 
		  String subject, 
		  String password,
		  String comments,
		  boolean notifyUploadCompletion,  
		  AsyncCallback async);
}
