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

/**
 * Interface encapsulating the method calls made by the File Manager
 */
public interface FileManagerServer {

  /**
   * Method called when a file upload is cancelled.
   * 
   * @param request The servlet or HTTP request object
   * @param virtualDir Virtual file system's root path
   * @param folder The folder where the file is being uploaded
   * @param uploadUUID The upload token identifying the upload
   */
  public void abortUpload(HttpServletRequest request, String virtualDir, String folder, String uploadUUID);

  /**
   * Marks supplied files for either move or copy operation, so that chosen files can be moved or copied to another location.
   * 
   * @param cut true if the chosen files must be moved, false to copy them
   * @param request The servlet or HTTP request object
   * @param virtualDir Virtual file system's root path
   * @param folder The folder where the files reside
   * @param files The names of the files to be marked for moving or copying
   * @return Status of the operation
   */
  public String cutOrCopy(boolean cut, HttpServletRequest request, String virtualDir, String folder, String[] files);
  
  /**
   * Deletes folder(s) or file(s).
   * 
   * @param request The servlet or HTTP request object
   * @param virtualDir Virtual file system's root path
   * @param folder The folder from where the folders and files are to be deleted
   * @param files The names of the files to be deleted
   * @return Status of the operation
   */
  public String deleteFile(HttpServletRequest request, String virtualDir, String folder, String[] files);
  
  /**
   * Called when the download pre-requisite activity is completed.
   * 
   * @param request The servlet or HTTP request object
   * @param id Identifier of the download pre-requisite activity
   */
  public String downloadPreReqAnswer(HttpServletRequest request, String id);

  public String downloadPreReqAnswer( HttpServletRequest request, String folder, int answer );

  /**
   * Called before downloading file(s).
   * 
   * @param request The servlet or HTTP request object
   * @param virtualDir Virtual file system's root path
   * @param folder The folder where the files reside
   * @param files Array of file names that are being downloaded
   */
  public String downloadPreReqQuestion(HttpServletRequest request, String virtualDir, String folder, String[] files);
  
  /**
   * Returns a FileNoteHolder object with the File Note of the supplied file.
   * 
   * @param request The servlet or HTTP request object
   * @param virtualDir Virtual file system's root path
   * @param folder The folder where the file resides
   * @param file The name of the file
   * @param forceRead Set "true" to read the File Note regardless of its size
   * @return A FileNoteHolder object
   */
  public FileNoteHolder fetchFileNote(HttpServletRequest request, String virtualDir, String folder, String file, boolean forceRead);
  
  /**
   * Generates URL for Public Link for the supplied files
   * 
   * @param request The servlet or HTTP request object
   * @param virtualDir Virtual file system's root path
   * @param folder The folder where the files reside
   * @param files The names of the files to be shared
   * @param expireDays The number of days after which the link expires
   * @param endUserName The name of the recipient
   * @param endUserEmail The email address of the recipient
   * @param endUserCCEmail The CC email address
   * @param endUserSubjectLine The subject line of the email
   * @param endUserMessage The message sent to the recipient
   * @param endUserPassword The password that the recipient must supply
   */
  public String generatePublicLink(
      HttpServletRequest request, 
      String virtualDir, 
      String folder, 
      String[] files, 
      boolean upgradeRequested, 
      int expireDays, 
      boolean requestedByOwner, 
      String endUserName, 
      String endUserEmail, 
      String endUserCCEmail, 
      String endUserSubjectLine, 
      String endUserMessage, 
      String endUserPassword,
      boolean emailRequested);
  
  /**
   * Returns various configuration parameters.
   * 
   * @return A object containing a list of name/value pairs
   */
  public ConfigParamHolder getConfigParameters(HttpServletRequest request, HttpServletResponse response);
  
  /**
   * Method called to retrieve list of files that match the supplied pattern
   * 
   * @param request The servlet or HTTP request object
   * @param virtualDir Virtual file system's root path
   * @param folder The folder where the files reside
   * @param pattern The pattern file names must match
   * @return Array of FileHolder objects
   */
  public FileHolder[] getFiles(HttpServletRequest request, String virtualDir, String folder, String pattern);
  
  /**
   * Method called to retrieve list of folders inside the supplied folder
   * 
   * @param request The servlet or HTTP request object
   * @param virtualDir Virtual file system's root path
   * @param folder The folder whose children are required
   * @return Array of FolderHolder objects
   */
  public FolderHolder[] getFolders(HttpServletRequest request, String virtualDir, String folder);
  
  /**
   * Returns a list of virtual directories or root folders that can be browsed using this FileMan
   * 
   * @return Array of MountingPoint objects
   */
  public MountingPoint[] getMountingPoints(HttpServletRequest request);
  
  /**
   * Returns information about the status of the uploading file.
   * 
   * @return Status information
   */
  public UploadingFileStatus getUploadingFileStatus(HttpServletRequest request);
  
  /**
   * Creates a new folder inside the supplied folder
   * 
   * @param request The servlet or HTTP request object
   * @param virtualDir Virtual file system's root path
   * @param folder The folder where new folder should be created
   * @param name The name of the new folder
   * @return Status of the operation
   */
  public String newFolder(HttpServletRequest request, String virtualDir, String folder, String name);

  /**
   * Pastes (i.e move or copy) the files marked by {@link #cutOrCopy} method
   * 
   * @param request The servlet or HTTP request object
   * @param virtualDir Virtual file system's root path
   * @param folder The folder to where the files are being pasted
   * @param options Paste options
   * @return The paste options
   */
  public PasteOptions paste(HttpServletRequest request, String virtualDir, String folder, PasteOptions options);

  /**
   * Renames a file or folder
   * 
   * @param request The servlet or HTTP request object
   * @param virtualDir Virtual file system's root path
   * @param folder The folder where the file resides
   * @param oldName The current name of the file or folder
   * @param newName The new name of the file or folder
   * @return Status of the operation
   */
  public String rename(HttpServletRequest request, String virtualDir, String folder, String oldName, String newName);
  
  /**
   * Adds a File Note to the supplied file
   * 
   * @param request The servlet or HTTP request object
   * @param virtualDir Virtual file system's root path
   * @param folder The folder where the file resides
   * @param name The name of the file
   * @param fileNote The new File Note for the file
   * @return Status of the operation
   */
  public String setFileNote(HttpServletRequest request, String virtualDir, String folder, String name, String fileNote);

  /**
   * Unzips the supplied zip file
   * 
   * @param request The servlet or HTTP request object
   * @param virtualDir Virtual file system's root path
   * @param folder The folder where the zip file resides
   * @param zipFile The name of the zip file
   * @return Status of the operation
   */
  public String unzipFiles(HttpServletRequest request, String virtualDir, String folder, String zipFile);
  
  /**
   * Verifies that specified path is a valid one.
   * 
   * @param request The servlet or HTTP request object
   * @param virtualDir Virtual file system's root path
   * @param folder The folder path that needs to be verified
   * @return Result of the verification
   */
  public String verifyPath(HttpServletRequest request, String virtualDir, String folder);
  
  /**
   * Creates a zip file for the supplied files 
   * 
   * @param request The servlet or HTTP request object
   * @param virtualDir Virtual file system's root path
   * @param folder The folder where the files reside
   * @param zipFileName The name of the zip file
   * @param files The names of the files to be zipped
   * @return Status of the operation
   */
  public String zipFiles(HttpServletRequest request, String virtualDir, String folder, String zipFileName, String[] files);

  /**
   * Called when this server is being replaced by another one.
   */
  public void decommission();


	public FileVersionHolder fetchFileVersions( HttpServletRequest request, String upload_id, String upload_dir, String orig_remote_file );

	public boolean verifyEncryptionPassword( HttpServletRequest request, String destPath, String destFile, String objName, String password );
}
