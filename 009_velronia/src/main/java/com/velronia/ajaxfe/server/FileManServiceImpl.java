/*
 * Serves the file manager's GWT RPC calls. Each method takes the HTTP request bound to the current
 * call through getThreadLocalRequest and forwards it, with the client's arguments, to the
 * FileManager singleton, returning that result unchanged. The servlet keeps no state of its own,
 * so whichever FileManagerServer FileManager currently holds does the work. It also changes how
 * the serialization policy is located when the request URL differs from the base URL the client
 * reports.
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
 * This is the server side implementation of the "File Manager service". Every call is forwarded to {@link FileManager}.
 */
public class FileManServiceImpl extends RemoteServiceServlet implements FileManService {
  
  /* (non-Javadoc)
   * @see com.velronia.ajaxfe.client.FileManService#abortUploads(java.lang.String, java.lang.String, java.lang.String)
   */
  public void abortUploads(String virtualDir, String folder, String uploadUUID) {
    // getThreadLocalRequest is only valid while an RPC call is being handled on this thread, so
    // every method fetches it inline rather than storing it.
    FileManager.getInstance().abortUpload(getThreadLocalRequest(), virtualDir, folder, uploadUUID);
  }

  /* (non-Javadoc)
   * @see com.velronia.ajaxfe.client.FileManService#cutOrCopy(boolean, java.lang.String, java.lang.String, java.lang.String[])
   */
  public String cutOrCopy(boolean cut, String virtualDir, String folder, String[] files) {
    // The cut flag stays first, ahead of the request, matching the order FileManager expects.
    return FileManager.getInstance().cutOrCopy(cut, getThreadLocalRequest(), virtualDir, folder, files);
  }

  /* (non-Javadoc)
   * @see com.velronia.ajaxfe.client.FileManService#deleteFile(java.lang.String, java.lang.String, java.lang.String[])
   */
  public String deleteFile(String virtualDir, String folder, String[] files) {
    return FileManager.getInstance().deleteFile(getThreadLocalRequest(), virtualDir, folder, files);
  }
  
  /*
   * Unless disabled by a system property, a module base URL that does not match the request URL is replaced by the
   * request URL up to its last slash before the serialization policy is loaded.
   */
  @Override
  protected SerializationPolicy doGetSerializationPolicy(final HttpServletRequest req, final String moduleBaseURL, final String strongName) {
    // getRequestURL omits the query string, so only scheme, host and path take part in the
    // comparison.
    final String requestUrl = req.getRequestURL().toString();
    // The property is read on every call, so setting it to exactly "true" at runtime turns the
    // rewrite off; any other value, or none, leaves it on.
    final boolean skipModification = System.getProperty("velronia.skipSerialPolicyModification", "false").equals("true");
    // The superclass path is used unchanged when the rewrite is off or the request URL already
    // begins with the module base URL the client sent.
    if (skipModification || requestUrl.toLowerCase().startsWith(moduleBaseURL)) {
      return super.doGetSerializationPolicy(req, moduleBaseURL, strongName);
    } else {
      String checkingUrl = requestUrl;
      // For example, a request path ending in /app/svc gives lastSlash at the slash before svc,
      // and the substring keeps everything through that slash, so the result ends in /app/.
      final int lastSlash = checkingUrl.lastIndexOf('/');
      if (lastSlash < checkingUrl.length()) {
        checkingUrl = checkingUrl.substring(0, lastSlash + 1);
      }
      // Only the base URL changes; the client's strong name is passed on unchanged.
      final SerializationPolicy policy = super.doGetSerializationPolicy(req, checkingUrl, strongName);
      // Logged after loading, with both URLs and the request URL, so a difference between client
      // and server paths can be traced at debug level.
      LoggingFW.log(LoggingFW.DEBUG, this, "Original base URL = " + moduleBaseURL + ", modified URL = " + checkingUrl + ", Request: " + req.getRequestURL().toString());
      return policy;
    }
  }

  /* (non-Javadoc)
   * @see com.velronia.ajaxfe.client.FileManService#downloadPreReqAnswer(java.lang.String)
   */
  public String downloadPreReqAnswer(String id) {
    // The single-string form sends an id naming a completed download pre-requisite activity.
    return FileManager.getInstance().downloadPreReqAnswer(getThreadLocalRequest(), id);
  }

  /**
   * Overload taking a folder and an integer answer; GWT RPC tells the two forms apart by their
   * parameter types.
   */
  public String downloadPreReqAnswer( String folder, int answer ) {
    return FileManager.getInstance().downloadPreReqAnswer( getThreadLocalRequest(), folder, answer );
  }

  /* (non-Javadoc)
   * @see com.velronia.ajaxfe.client.FileManService#downloadPreReqQuestion(java.lang.String, java.lang.String, java.lang.String[])
   */
  public String downloadPreReqQuestion(String uri, String folder, String[] files) {
    // The first argument, named uri here, goes into the slot FileManager calls id and the server
    // contract calls virtualDir.
    return FileManager.getInstance().downloadPreReqQuestion(getThreadLocalRequest(), uri, folder, files);
  }
  
  /* (non-Javadoc)
   * @see com.velronia.ajaxfe.client.FileManService#fetchFileNote(java.lang.String, java.lang.String, java.lang.String, boolean)
   */
  public FileNoteHolder fetchFileNote(String virtualDir, String folder, String file, boolean forceRead) {
    // forceRead is passed through; per the contract it makes the note be read whatever its size.
    return FileManager.getInstance().fetchFileNote(getThreadLocalRequest(), virtualDir, folder, file, forceRead);
  }

  public FileVersionHolder fetchFileVersions( String upload_id, String upload_dir, String orig_remote_file ){
    return FileManager.getInstance().fetchFileVersions( getThreadLocalRequest(), upload_id, upload_dir, orig_remote_file );
  }

  /* (non-Javadoc)
   * @see com.velronia.ajaxfe.client.FileManService#generatePublicLink(java.lang.String, java.lang.String, java.lang.String[], boolean, int, boolean, java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String, boolean)
   */
  public String generatePublicLink(String virtualDir, String folder, String[] files, 
      boolean upgradeRequested, int expireDays, boolean requestedByOwner, 
      String endUserName, String endUserEmail, String endUserCCEmail, 
      String endUserSubjectLine, String endUserMessage, String endUserPassword,
      boolean emailRequested) {
    // All thirteen client arguments keep their order behind the request, including the flags
    // upgradeRequested, requestedByOwner and emailRequested.
    return FileManager.getInstance().generatePublicLink(
        getThreadLocalRequest(), virtualDir, folder, files, upgradeRequested, 
        expireDays, requestedByOwner, endUserName, endUserEmail, endUserCCEmail, 
        endUserSubjectLine, endUserMessage, endUserPassword, emailRequested);
  }
  
  /* (non-Javadoc)
   * @see com.velronia.ajaxfe.client.FileManService#getConfigParameters()
   */
  public ConfigParamHolder getConfigParameters() {
    // The only forwarding call here that also passes getThreadLocalResponse, giving the server the
    // response object for this call.
    return FileManager.getInstance().getConfigParameters(getThreadLocalRequest(), getThreadLocalResponse());
  }
  
  /**
   * The client's filter string becomes the pattern argument that file names are matched against.
   */
  public FileHolder[] getFiles(String virtualDir, String folder, String filter) {
    return FileManager.getInstance().getFiles(getThreadLocalRequest(), virtualDir, folder, filter);
  }
  
  /**
   * Returns FolderHolder entries for the children of the given folder.
   */
  public FolderHolder[] getFolders(String virtualDir, String folder) {
    return FileManager.getInstance().getFolders(getThreadLocalRequest(), virtualDir, folder);
  }
  
  /* (non-Javadoc)
   * @see com.velronia.ajaxfe.client.FileManService#getMountingPoints()
   */
  public MountingPoint[] getMountingPoints() {
    // Takes no client arguments; only the request is passed on.
    return FileManager.getInstance().getMountingPoints(getThreadLocalRequest());
  }
  
  /* (non-Javadoc)
   * @see com.velronia.ajaxfe.client.FileManService#getUploadingFileStatus()
   */
  public UploadingFileStatus getUploadingFileStatus() {
    // Likewise only the request is passed, so the server alone determines which upload is
    // reported.
    return FileManager.getInstance().getUploadingFileStatus(getThreadLocalRequest());
  }
  
  /* (non-Javadoc)
   * @see com.velronia.ajaxfe.client.FileManService#newFolder(java.lang.String, java.lang.String, java.lang.String)
   */
  public String newFolder(String virtualDir, String folder, String name) {
    return FileManager.getInstance().newFolder(getThreadLocalRequest(), virtualDir, folder, name);
  }

  /* (non-Javadoc)
   * @see com.velronia.ajaxfe.client.FileManService#paste(java.lang.String, java.lang.String, com.velronia.ajaxfe.client.PasteOptions)
   */
  public PasteOptions paste(String virtualDir, String folder, PasteOptions options) {
    // The PasteOptions object the server returns goes back to the client as the call's result.
    return FileManager.getInstance().paste(getThreadLocalRequest(), virtualDir, folder, options);
  }
  
  /* (non-Javadoc)
   * @see com.velronia.ajaxfe.client.FileManService#rename(java.lang.String, java.lang.String, java.lang.String, java.lang.String)
   */
  public String rename(String virtualDir, String folder, String oldName, String newName) {
    return FileManager.getInstance().rename(getThreadLocalRequest(), virtualDir, folder, oldName, newName);
  }
  
  /* (non-Javadoc)
   * @see com.velronia.ajaxfe.client.FileManService#setFileNote(java.lang.String, java.lang.String, java.lang.String, java.lang.String)
   */
  public String setFileNote(String virtualDir, String folder, String file, String note) {
    return FileManager.getInstance().setFileNote(getThreadLocalRequest(), virtualDir, folder, file, note);
  }

  /* (non-Javadoc)
   * @see com.velronia.ajaxfe.client.FileManService#unzipFiles(java.lang.String, java.lang.String, java.lang.String)
   */
  public String unzipFiles(String virtualDir, String folder, String zipFileName) {
    return FileManager.getInstance().unzipFiles(getThreadLocalRequest(), virtualDir, folder, zipFileName);
  }
  
  /* (non-Javadoc)
   * @see com.velronia.ajaxfe.client.FileManService#verifyPath(java.lang.String, java.lang.String)
   */
  public String verifyPath(String virtualDir, String folder) {
    // The verification result string is returned to the client as is.
    return FileManager.getInstance().verifyPath(getThreadLocalRequest(), virtualDir, folder);
  }

  /* (non-Javadoc)
   * @see com.velronia.ajaxfe.client.FileManService#zipFiles(java.lang.String, java.lang.String, java.lang.String, java.lang.String[])
   */
  public String zipFiles(String virtualDir, String zipFileName, String folder, String[] files) {
    // Arguments are passed on in the order they arrive, so zipFileName stays ahead of folder.
    return FileManager.getInstance().zipFiles(getThreadLocalRequest(), virtualDir, zipFileName, folder, files);
  }
  /**
   * The four strings go on with the request in the same order, and the result reaches the client
   * as a Boolean.
   */
  public Boolean verifyEncryptionPassword(String zipFile, String fileName, String directory, String password) {
    return FileManager.getInstance().verifyEncryptionPassword(
        getThreadLocalRequest(), zipFile, fileName, directory, password
      );
  }
}
