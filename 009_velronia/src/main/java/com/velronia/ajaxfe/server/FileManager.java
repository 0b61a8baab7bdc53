/*
 * Holds one process-wide instance that owns a single FileManagerServer, starting with a
 * DefaultFileManagerServer. It passes every operation's arguments straight to that server and
 * returns its result unchanged. setServer swaps the server for another after decommissioning the
 * current one. Because the instance and its server are shared by all request threads, a swap
 * changes which implementation handles every call that reads the field afterwards.
 */
package com.velronia.ajaxfe.server;

import com.velronia.ajaxfe.client.ConfigParamHolder;
import com.velronia.ajaxfe.client.FileHolder;
import com.velronia.ajaxfe.client.FileNoteHolder;
import com.velronia.ajaxfe.client.FolderHolder;
import com.velronia.ajaxfe.client.MountingPoint;
import com.velronia.ajaxfe.client.PasteOptions;
import com.velronia.ajaxfe.client.UploadingFileStatus;
import com.velronia.ajaxfe.contract.FileManagerServer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Singleton that forwards file manager requests to the current {@link FileManagerServer}.
 */
public class FileManager {
  /**
   * Lazy initialization; getInstance is synchronized so concurrent callers share one instance.
   */
  private static FileManager instance = null;
  /**
   * Built when the singleton is constructed, so the first getInstance call also creates a
   * DefaultFileManagerServer; it is kept until setServer replaces it.
   */
  private FileManagerServer server = new DefaultFileManagerServer();

  public static synchronized FileManager getInstance() {
    // The null test runs under the class lock, so two threads arriving together cannot both
    // construct an instance.
    if (instance == null)
      instance = new FileManager();
    return instance;
  }

  /**
   * Private, so getInstance is the only way to obtain the object.
   */
  private FileManager() {
  }
  
  /* (non-Javadoc)
   * @see com.velronia.ajaxfe.client.FileManService#abortUploads(java.lang.String, java.lang.String, java.lang.String)
   */
  public void abortUpload(HttpServletRequest request, String virtualDir, String folder, String uploadId) {
    // Returns nothing, so how the server handled the abort is not reported to the caller.
    server.abortUpload(request, virtualDir, folder, uploadId);
  }

  /* (non-Javadoc)
   * @see com.velronia.ajaxfe.client.FileManService#cutOrCopy(boolean, java.lang.String, java.lang.String, java.lang.String[])
   */
  public String cutOrCopy(boolean cut, HttpServletRequest request, String virtualDir, String folder, String[] files) {
    // The cut flag precedes the request here and in the contract; true means move, false means
    // copy.
    return server.cutOrCopy(cut, request, virtualDir, folder, files);
  }

  /* (non-Javadoc)
   * @see com.velronia.ajaxfe.client.FileManService#deleteFile(java.lang.String, java.lang.String, java.lang.String[])
   */
  public String deleteFile(HttpServletRequest request, String virtualDir, String folder, String[] files) {
    // files holds names within folder; the server's status string is returned as is.
    return server.deleteFile(request, virtualDir, folder, files);
  }
  
  /* (non-Javadoc)
   * @see com.velronia.ajaxfe.client.FileManService#downloadPreReqAnswer(java.lang.String)
   */
  public String downloadPreReqAnswer(HttpServletRequest request, String id) {
    // id identifies the completed download pre-requisite activity.
    return server.downloadPreReqAnswer(request, id);
  }

  /* (non-Javadoc)
   * @see com.velronia.ajaxfe.client.FileManService#downloadPreReqQuestion(java.lang.String, java.lang.String, java.lang.String[])
   */
  public String downloadPreReqQuestion(HttpServletRequest request, String id, String folder, String[] files) {
    // The id argument fills the contract's virtualDir position.
    return server.downloadPreReqQuestion(request, id, folder, files);
  }

  /**
   * @see com.velronia.ajaxfe.client.FileManService#fetchFileNote(java.lang.String, java.lang.String, java.lang.String, boolean)
   */
  public FileNoteHolder fetchFileNote(HttpServletRequest request, String virtualDir, String folder, String file, boolean forceRead) {
    // forceRead set to true asks for the note regardless of its size.
    return server.fetchFileNote(request, virtualDir, folder, file, forceRead);
  }

  /* (non-Javadoc)
   * @see com.velronia.ajaxfe.client.FileManService#generatePublicLink(java.lang.String, java.lang.String, java.lang.String[], boolean, int, boolean, java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String, boolean)
   */
  public String generatePublicLink(HttpServletRequest request, String virtualDir, String folder, String[] files, boolean upgradeRequested, 
      int expireDays, boolean requestedByOwner, String endUserName, String endUserEmail, String endUserCCEmail, String endUserSubjectLine, 
      String endUserMessage, String endUserPassword, boolean emailRequested) {
    // All fourteen arguments, request first, are passed in the contract's order.
    return server.generatePublicLink(request, virtualDir, folder, files, upgradeRequested, 
        expireDays, requestedByOwner, endUserName, endUserEmail, endUserCCEmail, 
        endUserSubjectLine, endUserMessage, endUserPassword, emailRequested);
  }
  
  /* (non-Javadoc)
   * @see com.velronia.ajaxfe.client.FileManService#getConfigParameters()
   */
  public ConfigParamHolder getConfigParameters(HttpServletRequest request, HttpServletResponse response) {
    // Passes the response as well as the request, unlike the other forwarding methods.
    return server.getConfigParameters(request, response);
  }
  
  /* (non-Javadoc)
   * @see com.velronia.ajaxfe.client.FileManService#getFiles(java.lang.String, java.lang.String, java.lang.String)
   */
  public FileHolder[] getFiles(HttpServletRequest request, String virtualDir, String folder, String pattern) {
    // pattern is the expression file names must match, as the contract describes.
    return server.getFiles(request, virtualDir, folder, pattern);
  }
  
  /* (non-Javadoc)
   * @see com.velronia.ajaxfe.client.FileManService#getFolders(java.lang.String, java.lang.String)
   */
  public FolderHolder[] getFolders(HttpServletRequest request, String virtualDir, String folder) {
    return server.getFolders(request, virtualDir, folder);
  }
  
  /* (non-Javadoc)
   * @see com.velronia.ajaxfe.client.FileManService#getMountingPoints()
   */
  public MountingPoint[] getMountingPoints(HttpServletRequest request) {
    return server.getMountingPoints(request);
  }
  
  /* (non-Javadoc)
   * @see com.velronia.ajaxfe.client.FileManService#getUploadingFileStatus()
   */
  public UploadingFileStatus getUploadingFileStatus(HttpServletRequest request) {
    return server.getUploadingFileStatus(request);
  }

  /* (non-Javadoc)
   * @see com.velronia.ajaxfe.client.FileManService#newFolder(java.lang.String, java.lang.String, java.lang.String)
   */
  public String newFolder(HttpServletRequest request, String virtualDir, String folder, String name) {
    return server.newFolder(request, virtualDir, folder, name);
  }

  /* (non-Javadoc)
   * @see com.velronia.ajaxfe.client.FileManService#paste(java.lang.String, java.lang.String, com.velronia.ajaxfe.client.PasteOptions)
   */
  public PasteOptions paste(HttpServletRequest request, String virtualDir, String folder, PasteOptions options) {
    // The server returns a PasteOptions object, which goes back to the caller.
    return server.paste(request, virtualDir, folder, options);
  }
  
  /* (non-Javadoc)
   * @see com.velronia.ajaxfe.client.FileManService#rename(java.lang.String, java.lang.String, java.lang.String, java.lang.String)
   */
  public String rename(HttpServletRequest request, String virtualDir, String folder, String oldName, String newName) {
    return server.rename(request, virtualDir, folder, oldName, newName);
  }
  
  /* (non-Javadoc)
   * @see com.velronia.ajaxfe.client.FileManService#setFileNote(java.lang.String, java.lang.String, java.lang.String, java.lang.String)
   */
  public String setFileNote(HttpServletRequest request, String virtualDir, String folder, String file, String fileNote) {
    return server.setFileNote(request, virtualDir, folder, file, fileNote);
  }
  
  public void setServer(FileManagerServer aServer) {
    // The current server is decommissioned before being dropped. The check matters only after
    // setServer(null): that leaves server null, so any forwarding call throws NullPointerException
    // until a new server is set.
    if (server != null) {
      // Passing the server that is already installed decommissions it and then keeps it in place.
      server.decommission();
    }
    // Calls already in progress keep the server reference they read before this assignment.
    server = aServer;
  }

  /* (non-Javadoc)
   * @see com.velronia.ajaxfe.client.FileManService#unzipFiles(java.lang.String, java.lang.String, java.lang.String)
   */
  public String unzipFiles(HttpServletRequest request, String virtualDir, String folder, String zipFileName) {
    // zipFileName is the archive within folder to unpack.
    return server.unzipFiles(request, virtualDir, folder, zipFileName);
  }

  /* (non-Javadoc)
   * @see com.velronia.ajaxfe.client.FileManService#verifyPath(java.lang.String, java.lang.String)
   */
  public String verifyPath(HttpServletRequest request, String virtualDir, String folder) {
    // Returns the server's verification result for folder unchanged.
    return server.verifyPath(request, virtualDir, folder);
  }

  /* (non-Javadoc)
   * @see com.velronia.ajaxfe.client.FileManService#zipFiles(java.lang.String, java.lang.String, java.lang.String, java.lang.String[])
   */
  public String zipFiles(HttpServletRequest request, String virtualDir, String zipFileName, String folder, String[] files) {
    // zipFileName precedes folder here, in the order the caller supplied them.
    return server.zipFiles(request, virtualDir, zipFileName, folder, files);
  }
}
