package com.velronia.ajaxfe.server;

import com.velronia.ajaxfe.audit.Auditor;
import com.velronia.ajaxfe.client.VersionedFile;
import com.velronia.ajaxfe.client.FileVersionHolder;
import com.velronia.ajaxfe.client.AFEException;
import com.velronia.ajaxfe.client.ConfigParamHolder;
import com.velronia.ajaxfe.client.FileHolder;
import com.velronia.ajaxfe.client.FileNoteHolder;
import com.velronia.ajaxfe.client.FolderHolder;
import com.velronia.ajaxfe.client.MountingPoint;
import com.velronia.ajaxfe.client.PasteOptions;
import com.velronia.ajaxfe.client.PasteOptionsForOneFile;
import com.velronia.ajaxfe.client.UploadingFileStatus;
import com.velronia.ajaxfe.contract.FileManagerServer;
import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.fileupload.TransferProgress;
import com.velronia.commons.fileupload.UploadTracker;
import com.velronia.commons.util.FileNameFilter;
import com.velronia.commons.util.FilterBuilder;
import com.velronia.commons.util.GenericUtils;
import com.velronia.archive.ZipArchiver;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class DefaultFileManagerServer implements FileManagerServer
{
   public final static String SV_REMOTE_CLIPBOARD = "RemoteClipboard";
   public final static String SV_CURRENT_PATH = "CurrentPathValue";
   public final static String SV_CURRENT_MOUNTING_POINT = "CurrentMountingPoint";

   public final static String ERROR_PREFIX = "ERROR: ";

   public DefaultFileManagerServer ()
   {
   }
   /**
    * This method is called when the client side of the file manager detects
    * that the user has cancelled the upload of a file. In such case, we need to
    * cleanup the temporary file which is already on the server.
    */
   @Override
   public void abortUpload (HttpServletRequest httpServletRequest, String mountPoint, String path, String fileName)
   {
      String sessionId = httpServletRequest.getSession().getId();

      UploadTracker.getInstance().markConsumed(sessionId, fileName);

      File filePath = getFilePath (httpServletRequest, mountPoint, path);

      // Removing the temporary files can take a while, so it is done on a
      // separate thread and the caller returns right away.
      TemporaryFileRemover tfr = new TemporaryFileRemover (this, filePath);
      new Thread (tfr).start();
   }
   /**
    * For the specified mounting point, tells if the user can read files from
    * that mounting point or write (upload files) to that mounting point.
    *
    * @param httpServletRequest a reference to the HttpServletRequest object
    * @param mountingPoint the mounting point
    * @param forRead true to verify if "read" is allowed on the mounting point.
    * @return true if user can read (or write) from the mounting point. False otherwise.
    *
    */
   protected boolean checkForAccess (HttpServletRequest httpServletRequest, String mountingPoint, boolean forRead)
   {
      // The mounting point could be "Data" or "Data$"
      if (mountingPoint == null)
         return false;

      if (mountingPoint.endsWith ("$"))
         mountingPoint = mountingPoint.substring (0, mountingPoint.length() - 1);

      try
      {
         MountingPoint[] mounts = getMountingPoints (httpServletRequest);
         if (mounts == null)
            return false;

         for (int i = 0; i < mounts.length; i ++)
         {
            if (mounts[i].getFriendlyName().equals (mountingPoint))
            {
               if (forRead && mounts[i].isReadAllowed())
                  return true;

               if (!forRead && mounts[i].isWriteAllowed())
                  return true;

               return false;
            }
         }
      }
      catch (Exception e)
      {
      }
      return false;
   }
   /**
    * Invoked when user clicks "Cut" or "Copy" using the context menu.
    *
    * @param copyOperation true for copy and false for move
    * @param httpServletRequest a reference to the HttpServletRequest object
    * @param mountPoint the mounting point
    * @param path the path underneath the mounting point
    * @param selectedFiles files selected by the user for this operation
    * @return a message for the user.
    */
   @Override
   public String cutOrCopy (boolean copyOperation, HttpServletRequest httpServletRequest, String mountPoint,
         String path, String[] selectedFiles)
   {
      validateSession (httpServletRequest);

      // The mounting point could be "Data" or "Data$"
      if (!checkForAccess (httpServletRequest, mountPoint, true))
         return "You are not authorized for perform this operation";
      if (!copyOperation && !checkForAccess (httpServletRequest, mountPoint, false))
         return "You are not authorized for perform this operation";

      if (selectedFiles != null && selectedFiles.length > 0)
      {
         for (int i = 0; i < selectedFiles.length; i ++)
         {
            if (! isFileNameKosher (httpServletRequest, selectedFiles[i]))
               return "You are not authorized for perform this operation";
         }
      }

      if (selectedFiles == null || selectedFiles.length == 0)
         return "No files selected. Cannot copy.";

      StringBuffer msgBuf = new StringBuffer ();

      String currentPath = getFilePath (httpServletRequest, mountPoint, path).getAbsolutePath();
      CopyFileHolder copyFileHolder = new CopyFileHolder (copyOperation);

      if (!currentPath.endsWith (GenericUtils.FILE_SEPARATOR))
         currentPath += GenericUtils.FILE_SEPARATOR;

      for (int i = 0; i < selectedFiles.length; i++)
      {
         File toBeCopied = new File (currentPath + selectedFiles[i]);
         if (toBeCopied.exists())
            copyFileHolder.addASourceFile (toBeCopied);
         else
            msgBuf.append (selectedFiles[i]).append (" file not found.\r\n");
      }

      if (copyFileHolder.getSourceFileNames().size() > 0)
         httpServletRequest.getSession().setAttribute (SV_REMOTE_CLIPBOARD, copyFileHolder);

      if (msgBuf.length() > 0)
      {
         // 14: error
         Auditor.getInstance().logAction (httpServletRequest, Auditor.EVENT_USER_ERROR, msgBuf.toString());
         return msgBuf.toString();
      }

      if (selectedFiles.length == 1)
         return "1 file has been copied to the remote clipboard";

      if (copyOperation)
         Auditor.getInstance().logAction (httpServletRequest, Auditor.EVENT_COPY_FILES, copyFileHolder.toString ());
      else
         Auditor.getInstance().logAction (httpServletRequest, Auditor.EVENT_CUT_FILE, copyFileHolder.toString ());

      return selectedFiles.length + " file(s) have been successfully copied to the remote clipboard";
   }
   /**
    * This method is called by the engine when shutting down the file manager.
    * Implementers of this method should perform any cleanup operation that
    * are needed before shutdown.
    */
   @Override
   public void decommission ()
   {

   }
   /**
    * Deletes the specified file or folder. Returns an error message if the deletion was not successful.
    *
    * @param selectedFiles files selected by the user for this operation
    * @return error message or null if no error occurred.
    */
   @Override
   public String deleteFile (HttpServletRequest httpServletRequest, String mountPoint, String path, String[] selectedFiles)
   {
      validateSession (httpServletRequest);

      if (!checkForAccess (httpServletRequest, mountPoint, false))
         return "You are not authorized for perform this operation";

      if (selectedFiles != null && selectedFiles.length > 0)
      {
         for (int i = 0; i < selectedFiles.length; i ++)
         {
            if (! isFileNameKosher (httpServletRequest, selectedFiles[i]))
               return "You are not authorized for perform this operation";
         }
      }
      if (selectedFiles == null || selectedFiles.length == 0)
         return "No files were selected. Did not delete anything.";

      int numFiles = selectedFiles.length;
      int num = 0;
      for (int i = 0; i < numFiles; i++)
      {
         File file = new File (getFilePath(httpServletRequest, mountPoint, path), selectedFiles[i]);
         LoggingFW.log (LoggingFW.DEBUG, this, "Deleting " + file.getAbsolutePath ());

         if (file.isDirectory ())
         {
            // Delete ALL files and folders
            if (! GenericUtils.deleteFolder (file))
               num ++;
         }
         else
         {
            if (! file.delete ())
               num ++;
         }
      }
      if (num == 1)
         return "Unable to delete 1 file." + "This could happen if the file is being used by some other process.";
      else if (num > 1)
         return "Unable to delete " + (num) + " files out of " + numFiles + ". " +
             "This could happen if the file is being used by some other process.";
      else
      {
         GenericUtils.join (selectedFiles, ",");
         // 4: delete
         Auditor.getInstance().logAction (httpServletRequest, Auditor.EVENT_DEL_FILE, GenericUtils.join (selectedFiles, ","));
         return null;
      }
   }
   /**
    * Invoked with the user's answer to the pre-requisite question asked before a download.
    * 
    * @param httpServletRequest a reference to the HttpServletRequest object
    * @param preReqAnswer Answer from the user
    */
   @Override
   public String downloadPreReqAnswer (HttpServletRequest httpServletRequest, String preReqAnswer)
   {
      return "OK";
   }

	@SuppressWarnings("unused")
	@Override
	public String downloadPreReqAnswer (HttpServletRequest request, String mountingPoint, int index) {
		return "OK";
	}

   /**
    * Invoked when download operation was initiated on one or more files. If more than one
    * file is being downloaded, the user is only queried once for the entire operation.
    * Note that the parameters are only for information and should not be directly
    * used in any execution path as they come from the user as a network request.
    * 
    * @param httpServletRequest a reference to the HttpServletRequest object
    * @param filenames names of the files
    * @return question that needs to be asked to the user.
    */
   @Override
   public String downloadPreReqQuestion (HttpServletRequest httpServletRequest, String mountPoint, String path, String[] filenames)
   {
      return "What is your name?";
   }
	@Override
	public FileVersionHolder fetchFileVersions (HttpServletRequest request, String mountingPoint, String path, String fileName) {
		FileVersionHolder holder = new FileVersionHolder ();
		holder.setFileName (fileName);

		VersionedFile vf[];
		if (fileName.startsWith ("W")) {
			holder.setTotalFiles (10);
			vf = new VersionedFile[10];
			holder.setEncrypted (true);

		} else {
			holder.setTotalFiles (3);
			vf = new VersionedFile[3];

		}

		vf[0] = new VersionedFile (Integer.MAX_VALUE, "01/25/2015 11:32 PM", "10,984,322,332 bytes");
		vf[1] = new VersionedFile (15, "01/24/2015 11:24 PM", "12,232,322,332 bytes");
		vf[2] = new VersionedFile (14, "01/23/2015 11:05 PM", "12,395,322,332 bytes");

		if (fileName.startsWith ("W")) {
			vf[3] = new VersionedFile (13, "01/22/2015 11:32 PM", "322,332 bytes");
			vf[4] = new VersionedFile (12, "01/21/2015 11:32 PM", "322,332 bytes");
			vf[5] = new VersionedFile (11, "01/20/2015 11:32 PM", "322,332 bytes");
			vf[6] = new VersionedFile (10, "01/19/2015 11:32 PM", "322,332 bytes");
			vf[7] = new VersionedFile (9, "01/18/2015 11:32 PM", "322,332 bytes");
			vf[8] = new VersionedFile (8, "01/17/2015 11:32 PM", "322,332 bytes");
			vf[9] = new VersionedFile (7, "01/16/2015 11:32 PM", "322,332 bytes");
		}

		holder.setFiles (vf);
		return holder;
	}


	@Override
	@SuppressWarnings("unused")
	public boolean verifyEncryptionPassword (HttpServletRequest req, String mountingPoint, String path, String file, String password) {
		if (password != null && password.equals ("magicword")) return true;
		return false;
	}

   /**
    * Fetches the file note for a file.
    * 
    * @param httpServletRequest
    * @param mountingPoint
    * @param path
    * @param fileName name without path
    * @param fetchDetails true if the details are required. False otherwise.
    * 
    */
   @Override
   public FileNoteHolder fetchFileNote (HttpServletRequest httpServletRequest, String mountingPoint, String path, String fileName, boolean fetchDetails)
   {
      if (fileName == null || !fileName.equalsIgnoreCase ("WithANote.txt"))
        return null;

      FileNoteHolder fileNote = new FileNoteHolder ();

      fileNote.setNote ("<h3>What's up dude</h3>I am feeling very energetic today. Have to see how " +
            "these notes come out.<br>What's up<br><div>Another one</div><h1>Hello World</h1>One<p>Two<br>Three<br>Go...");
      fileNote.setAuthor ("Contoso developer");

      // One day ago
      fileNote.setCreatedOn (System.currentTimeMillis() - (1*24*60*60*1000));
      fileNote.setHTML (true);

      fileNote.setLastModifiedOn (System.currentTimeMillis());

      return fileNote;
   }
   /**
    * Invoked when a user initiates a public link generation for a file.
    * 
    * @param httpServletRequest a reference to the HttpServletRequest object
    * @param mountPoint the mounting point
    * @param path the path underneath the mounting point
    * @param selectedFiles files selected by the user for this operation
    * @param allowDownload indicates if download is allowed or not.
    * @param expirationDays number of days to expire
    * @param allowUpload indicates if upload is allowed or not
    * @param emailSubject subject to be used in the email
    * @param email email address that should receive the email
    * @param customMessage message to be included in the email
    * @param senderName name of the sender
    * @param senderEmail email address of the sender
    * @param password password that protects the link
    * @param requireLogin true if the user must log in in order to use the link
    * 
    * @return a message for the user.
    */
   @Override
   public String generatePublicLink (HttpServletRequest httpServletRequest,
         String mountPoint, String path, String[] selectedFiles, 
         boolean allowDownload, int expirationDays, boolean allowUpload,
         String emailSubject, String email,
         String customMessage, String senderName, String senderEmail, String password, boolean requireLogin)
   {
      try
      {
         Thread.sleep (5000);
      }
      catch (InterruptedException e)
      {
         // Do nothing
      }

      String link = "http://myhome.example:6060/app?operation=dn&dsa=322323232322322232323232";

      StringBuffer returnMessage = new StringBuffer ();
      returnMessage.append ("An email containing a public link has been sent to ").append (email)
                   .append (" and will expire in ").append (expirationDays)
                   .append (" days. The actual link is:<br><br>")
                   .append ("<a href=\"").append (link).append ("\">").append (link).append ("</a>");

      return returnMessage.toString();
   }
   /**
    * Override this method to provide the logic for determining the actual 
    * folder on the server machine that a mounting point maps to.
    * 
    * @param httpServletRequest a reference to the HttpServletRequest object
    * @param mountingPoint the mounting point
    */
   protected File getAbsolutePathFromMountingPoint (HttpServletRequest httpServletRequest, String mountingPoint)
   {
      try
      {
         // Here is where we are simply mapping the mountingPoint to an actual
         // folder on this machine. This path becomes the "root" directory.
         if (mountingPoint.startsWith ("For Exports$"))
            return new File ("c:/tutorial/Export").getCanonicalFile ();
         else if (mountingPoint.startsWith ("Data$"))
            return new File ("f:/data/").getCanonicalFile ();
         else if (mountingPoint.startsWith ("JDK$"))
            return new File ("c:/jdk1.2.1/").getCanonicalFile ();

      }
      catch (IOException e)
      {
      }
      return new File ("InvalidPathSpecified/");
   }
   /**
    * Returns a reference to a file. It will also check the validity of the path
    * passed in to protect against attacks using /../ or ..
    * 
    * @param httpServletRequest a reference to the HttpServletRequest object
    * @param mountingPoint the mounting point
    * @param path the path underneath the mounting point
    * @param fileName
    * @return Reference to the specified file, or null if the path is invalid.
    */     
   public File getAbsolutePathFromMountingPointAndPath (HttpServletRequest httpServletRequest,
         String mountingPoint, String path, String fileName)
   {
      // Reject paths that try to leave the mounting point.
      if (! isFileNameKosher (httpServletRequest, path))
         return null;

      File mountingPointFile = getAbsolutePathFromMountingPoint (httpServletRequest, mountingPoint);
      File file;
      file = new File (mountingPointFile, path);

      file = new File (file, fileName);
      return file;
   }
   /**
    * Sends configuration values, such as the upload and download urls, from the
    * server side to the client.
    * 
    * @param httpServletRequest
    * @return holder with the configuration values
    */
   @Override
   public ConfigParamHolder getConfigParameters (HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse)
   {
      ConfigParamHolder ph = new ConfigParamHolder ();

      // Url of the module that handles uploading of files.
      ph.setUploadUrl ("http://localhost/app?operation=up");

      // Url of the module that handles downloading of files.
      ph.setDownloadUrl ("http://localhost:6060/app?operation=dn&fn=");

      ph.setPreviewUrl ("http://localhost/app?operation=dn&fn=");

      ph.setDefaultSubjectUpload ("Upload files using this link");
      ph.setDefaultSubjectDownload ("Download files using this link");

      // true or false based on app need
      ph.setAllowFileNote (true);

      return ph;
   }
   /**
    * Returns the formatted date of specified file.
    *
    * @param file a reference to the File object
    * @return the formatted date.
    */
   protected String getFileDate (File file)
   {
      long time = file.lastModified();
      return GenericUtils.formatDate (time);
   }
   /**
    * Returns the extension of file (without the '.'). If there is no extension,
    * returns an empty string.
    *
    * @param file a reference to the File object
    * @return the extension of file (without the '.'). If there is no extension,
    * returns an empty string.
    */
   protected String getFileExtension (File file)
   {
      String fileName = file.getName ();
      int index = fileName.lastIndexOf ('.');
      if (index == -1)
         return "";
      else
         return fileName.substring (index + 1).toLowerCase ();
   }
   /**
    * @param mountPoint the mounting point
    * @param path the path underneath the mounting point
    * @param pathFile the abstract file representing the above path
    * @param pattern a pattern like *.jsp; *.txt. 
    */
   protected FilenameFilter getFileFilter (HttpServletRequest httpServletRequest, 
         String mountPoint, String path, File pathFile, String pattern)
   {
      FilenameFilter filter = null;
      if (pattern != null && pattern.length() > 0)
      {
         filter = (new FilterBuilder ()).buildFilter (pattern);
      }
      return filter;
   }
   /**
    * Returns absolute path in the OS file system of the specified file. While processing
    * any file names, you should call this method to obtain the path to the actual file.
    * 
    * @param httpServletRequest
    * @param mountPoint the mounting point
    * @param path the path underneath the mounting point
    * @return absolute path in the OS file system of the specified file
    */
   protected File getFilePath (HttpServletRequest httpServletRequest, String mountPoint, String path)
   {
      // Someone may call this method without a path
      if (path == null || path.isEmpty())
         return getAbsolutePathFromMountingPoint (httpServletRequest, mountPoint);

      if (! isFileNameKosher (httpServletRequest, path))
         return new File ("SomeInvalidFile.invalidFile");

      return new File (getAbsolutePathFromMountingPoint (httpServletRequest, mountPoint) + path);
   }
   /**
    * Fetches a list of files and directories under the specified path.
    *
    * @param mountPoint the mounting point
    * @param path the path underneath the mounting point
    * @param pattern specifies a pattern like "*.txt"
    * @return array of holders for all the files
    */
   @Override
   public FileHolder[] getFiles (HttpServletRequest httpServletRequest, String mountPoint, String path, String pattern)
   {
      validateSession (httpServletRequest);
      if (!checkForAccess (httpServletRequest, mountPoint, true))
         return null;

      long startTime = System.currentTimeMillis();
      File file = getFilePath (httpServletRequest, mountPoint, path);
      if (!file.exists() || !file.isDirectory())
      {
         LoggingFW.log (LoggingFW.WARN, this, "No file found at: " + path);
         long endTime = System.currentTimeMillis();
         LoggingFW.log (LoggingFW.DEBUG, this, "It took " +
               GenericUtils.formatDuration (endTime - startTime)  + " to fetch 0 files");
         return null;
      }

      LoggingFW.log (LoggingFW.DEBUG, this, "Adding Folder: " + file.getAbsolutePath ());

      FilenameFilter filter = getFileFilter (httpServletRequest, mountPoint, path, file, pattern);
      File files[];
      if (filter != null)
         files = file.listFiles (filter);
      else
         files = file.listFiles ();

      // Hmmm, some weired problem
      if (files == null)
         return null;

      List<FileHolder> list = new ArrayList<FileHolder> (files.length);

      for (int i = 0; i < files.length; i++)
      {
         boolean isDirectory = files[i].isDirectory ();
         if (isDirectory && ! includeSubFolders (httpServletRequest, mountPoint))
            continue;

         FileHolder fh = new FileHolder ();
         fh.setName (files[i].getName ());
         fh.setFileType (getFileType (files[i]));
         fh.setImagePath (getImagePath (files[i]));
         fh.setModifiedDate (getFileDate (files[i]));
         fh.setPath (path);
         fh.setDirectory (isDirectory);

         if (isDirectory)
         {
            fh.setSize ("N/A");
            fh.setSizeInBytes (0);
         }
         else
         {
            fh.setSize (getFileSize (files[i]));
            fh.setSizeInBytes (files[i].length ());
         }

         list.add (fh);
      }

      // Sort the files/folder before returning it. You might do that
      // in the client side as well or simply send it as is on the client side and let the
      // client sort it.
      Collections.sort (list);

      long endTime = System.currentTimeMillis();
      LoggingFW.log (LoggingFW.DEBUG, this, "It took " +
         GenericUtils.formatDuration (endTime - startTime)  + " to fetch " + list.size() + " files for " + file.getPath ());

      // Store the current path in the session.
      httpServletRequest.getSession().setAttribute (SV_CURRENT_PATH, file.getAbsolutePath());
      httpServletRequest.getSession().setAttribute (SV_CURRENT_MOUNTING_POINT, mountPoint);

      // Ok, convert our list to an array of FileHolder objects.
      FileHolder[] fileHolderA = new FileHolder[list.size()];
      list.toArray (fileHolderA);
      list = null;

      // 3: folder listed
      Auditor.getInstance().logAction (httpServletRequest, Auditor.EVENT_FILE_LIST, file.getPath ());

      return fileHolderA;
   }
   /**
    * Returns the size of the specified file in the human readable form (like "102.98 KB")
    *
    * @param file the specified file
    * @return the size of the specified file in the human readable form (like "102.98 KB")
    */
   protected String getFileSize (File file)
   {
      long size = file.length ();
      return GenericUtils.formatSize (size);
   }
   /**
    * Returns a human readable description of the type of file.
    *
    * @param file a reference to the File object
    * @return description
    */
   protected String getFileType (File file)
   {
      if (file.isDirectory ())
         return "Folder";

      String extension = getFileExtension (file);
      if (extension.isEmpty ())
         return "Unknown";

      return extension + " file";
   }
   /**
    * Returns the list of sub-folders for specified path.
    *
    * @param httpServletRequest
    * @param mountPoint the mounting point
    * @param path the path underneath the mounting point
    */
   @Override
   public FolderHolder [] getFolders (HttpServletRequest httpServletRequest, String mountPoint, String path)
   {
      validateSession (httpServletRequest);

      // If path is empty (for first folder for example), following will return
      // reference to the mounting point itself.
      File file = getFilePath (httpServletRequest, mountPoint, path);
      if (!file.exists () || !file.isDirectory ())
      {
         // 14: error
         Auditor.getInstance().logAction (
            httpServletRequest, Auditor.EVENT_USER_ERROR, "Requested folder was not found: " + file.getPath ());
         LoggingFW.log (LoggingFW.WARN, this, "No file found at: " + path);
         return null;
      }

      LoggingFW.log (LoggingFW.DEBUG, this, "Adding Folder: " + file.getAbsolutePath ());

      File files[] = file.listFiles (new DirectoryFilter (this));
      // Hmmm, some weired problem
      if (files == null)
         return null;

      List<FolderHolder> list = new ArrayList<FolderHolder> (files.length);

      for (int i = 0; i < files.length; i++)
      {
         FolderHolder fh = new FolderHolder ();
         fh.setName (files[i].getName ());
         list.add (fh);
      }

      // Sort the files/folder before returning it. You might do that
      // in the client side as well or simply send it as is on the client side and let the
      // client sort it.
      Collections.sort (list);

      // 15: sub-folders listed
      Auditor.getInstance().logAction (httpServletRequest, Auditor.EVENT_FOLDER_LIST, file.getPath ());

      // Ok, convert our list to an array of FolderHolder objects.
      FolderHolder[] folderHolderA = new FolderHolder[list.size()];
      list.toArray (folderHolderA);
      list = null;

      return folderHolderA;
   }
   /**
    * Returns path of an image to be used for the specified file
    *
    * @param file
    * @return path of an image to be used for the specified file
    */
   protected String getImagePath (File file)
   {
      if (file.isDirectory ())
         return "images/folder.gif";

      String extension = getFileExtension (file);
      File imageFile = new File ("war/images/icons/" + extension.toLowerCase () + ".png");

      // Use the icon for this extension if there is one.
      if (imageFile.exists ())
         return "images/icons/" + imageFile.getName ();

      return "images/icons/generic.png";
   }
   /**
    * Returns a list of mounting points for the file manager.
    *
    * @param httpServletRequest
    */
   @Override
   public MountingPoint [] getMountingPoints (HttpServletRequest httpServletRequest)
   {
      validateSession (httpServletRequest);

      MountingPoint [] nodes = new MountingPoint [3];

      nodes[0] = new MountingPoint ("For Exports", "For Exports$", true, true);
      nodes[1] = new MountingPoint ("Data", "Data$", false, true);
      nodes[2] = new MountingPoint ("JDK", "JDK$", true, false);

      return nodes;
   }
   private static File getUniqueCopyFile (File copyCandidate)
   {
      // If the specified file does not exist, it can be used as is.
      if (!copyCandidate.exists())
         return copyCandidate;

      // Look for a "Copy of" name that is not taken yet, giving up after 100 attempts.
      File copyFile = new File (copyCandidate.getParent(), copyCandidate.getName());
      for (int i=0; i<100; i++)
      {
         copyFile = new File (copyCandidate.getParent(),
               (i == 0 ? "Copy of " : "Copy (" + (i + 1) + ") of ") + copyCandidate.getName());
         if (!copyFile.exists())
            return copyFile;
      }
      return null;
   }
   /**
    * Returns the folder from which files are zipped into a temporary zip file. A subclass may
    * prepare the files in another folder and return it; such a folder is deleted after zipping.
    * By default, the given folder is returned.
    */
   protected File getPathAfterPreparation (HttpServletRequest request, String mountingPoint, File dir, String[] fileNames)
   {
      return dir;
   }

   /**
    * Returns a folder where temporary files can be created. These temporary files
    * are used for zipping a group of files and folders specified by the user.
    *
    */
   protected File getTempFilePathForZippedFiles ()
   {
      // if folder does not exist, create it
      File folder = new File ("temp");
      if (!folder.exists()) folder.mkdirs();

      return folder;
   }
   /**
    * Returns a holder that lists the characteristics of a file that is currently
    * being uploaded.
    *
    * @param httpServletRequest HttpServletRequest object
    * @return a UploadingFileStatus that lists the characteristics of an upload operation
    */
   @Override
   public UploadingFileStatus getUploadingFileStatus (HttpServletRequest httpServletRequest)
   {
      UploadingFileStatus uploadingFileStatus = new UploadingFileStatus ();

      String sessionId = httpServletRequest.getSession().getId();
      double percentDone = 0.0;

      TransferProgress transferPanelEntry = UploadTracker.getInstance().findUpload(sessionId);
      if (transferPanelEntry != null)
      {
         percentDone = transferPanelEntry.getPercentComplete();
         uploadingFileStatus.setApproximateSize (GenericUtils.formatSize (transferPanelEntry.getTotalSize()));
         uploadingFileStatus.setFileName (transferPanelEntry.getFileName());
         uploadingFileStatus.setPercentDone (percentDone);
         uploadingFileStatus.setPercentDoneString (GenericUtils.formatPercent (percentDone));
         uploadingFileStatus.setTransferredSoFar (GenericUtils.formatSize (transferPanelEntry.getBytesRead ()));
         uploadingFileStatus.setTimeElapsed (transferPanelEntry.getElapsedTime ());
         uploadingFileStatus.setTimeRemaining (transferPanelEntry.getRemainingTime ());
         uploadingFileStatus.setSpeed (transferPanelEntry.getTransferRate ());
      }
      else
      {
         uploadingFileStatus.setApproximateSize ("Transfer completed");
         uploadingFileStatus.setFileName ("");
         uploadingFileStatus.setPercentDone (0.0);
         uploadingFileStatus.setPercentDoneString ("0%");
         uploadingFileStatus.setTransferredSoFar ("0");
         uploadingFileStatus.setTimeElapsed ("");
         uploadingFileStatus.setTimeRemaining ("");
         uploadingFileStatus.setSpeed ("N/A");
      }

      return uploadingFileStatus;
   }
   /**
    * Invoked when we are about to zip multiple files for download
    */
   protected void handleMultipleFilesDownload (
         HttpServletRequest httpServletRequest, String mountPoint, String path, String[] selectedFiles)
   {
   }
   /**
    * If you don't want to allow the user to have subfolders within one of the mounting points,
    * simply return false for that mounting point.
    *
    * @param httpServletRequest reference to the HttpServletRequest object
    * @param mountingPoint name of mounting point
    * @return true if you want the sub-folders within the mounting point to be visible and therefore
    * to be allowed. False otherwise.
    */
   protected boolean includeSubFolders (HttpServletRequest httpServletRequest, String mountingPoint)
   {
      return true;
   }
   /**
    * In most cases, it will be prudent to call this method any time you get any file name
    * the selectedFiles array or folder name or new folder name etc. This is designed to circumvent any
    * command injection kind of attacks by the client.
    * <br><br>
    * Override this method from the file manager module and make changes to suit your need.
    * 
    * @param fileName the name of file or directory that needs to be checked.
    * 
    * @return true if the name looks okay and false otherwise.
    */
   protected boolean isFileNameKosher (HttpServletRequest httpServletRequest, String fileName)
   {
      if (
            fileName.indexOf ("/../") < 0 && fileName.indexOf ("../") < 0 && fileName.indexOf ("/..") < 0 &&
            fileName.indexOf ("\\../") < 0 && fileName.indexOf ("/..\\") < 0 && fileName.indexOf ("..\\") < 0 && 
            fileName.indexOf ("\\..\\") < 0 && !fileName.equals ("..") && !fileName.endsWith ("\\..")
      )
         return true;

      return false;
   }
   /**
    * Invoked when new folder creation was done by the user. A response string is
    * returned. Anything other than null is considered to be an error message
    * and will be displayed to the user.
    *
    * @param httpServletRequest HttpServletRequest object
    * @param mountingPoint the mounting point
    * @param path the path underneath the mounting point
    * @param newFolderName name to be used for the new folder
    * @return error message or null if no error occurred.
    */
   @Override
   public String newFolder (HttpServletRequest httpServletRequest, String mountingPoint, String path, String newFolderName)
   {
      validateSession (httpServletRequest);

      if (!includeSubFolders (httpServletRequest, mountingPoint))
         return "Creating sub-folders is not authorized";

      if (!checkForAccess (httpServletRequest, mountingPoint, false))
         return "You are not authorized for perform this operation";

      File fullPath = getFilePath (httpServletRequest, mountingPoint, path);

      // 14: error
      if (!fullPath.exists ())
      {
         Auditor.getInstance().logAction (httpServletRequest, Auditor.EVENT_USER_ERROR,
               "Request received for new folder creation but failed: " + fullPath.getPath ());
         return "Incorrect path specified. Could not create a folder";
      }

      // Reject folder names that try to leave the current folder.
      if (! isFileNameKosher (httpServletRequest, newFolderName))
      {
         Auditor.getInstance().logAction (httpServletRequest, Auditor.EVENT_USER_ERROR,
               "Request received for new folder creation but failed: " + fullPath.getPath ());
         return "Could not create specified folder";
      }

      File nuFolder = new File (fullPath, newFolderName);
      LoggingFW.log (LoggingFW.DEBUG, this, "Creating " + nuFolder.getAbsolutePath() + " folder.");
      if (!nuFolder.mkdirs())
      {
         Auditor.getInstance().logAction (httpServletRequest, Auditor.EVENT_USER_ERROR,
               "Request received for new folder creation but failed: " + fullPath.getPath ());
         return "Could not create specified folder.";
      }

      // 16: folder created
      Auditor.getInstance().logAction (httpServletRequest, Auditor.EVENT_NEW_FOLDER, fullPath.getPath ());
      return null;
   }
   /**
    * Invoked when paste operation is being performed. The files come from the
    * previous cut or copy operation stored in the session. If a file with the
    * same name already exists at the target, a flag is set for the client side
    * to ask the user for a decision, and the client calls this method again
    * with the user's choices.
    *
    * @param httpServletRequest HttpServletRequest object
    * @param mountPoint the mounting point
    * @param path the path underneath the mounting point
    * @param paste specifies the user chosen option for pasting the source files, or null on the first call
    * @return the paste options with the resulting state
    */
   @Override
   public PasteOptions paste (HttpServletRequest httpServletRequest, String mountPoint,
          String path, PasteOptions paste)
   {
      validateSession (httpServletRequest);

      // The mounting point could be "Data" or "Data$"
      if (!checkForAccess (httpServletRequest, mountPoint, false))
      {
         PasteOptions pasteResponse = new PasteOptions ();
         pasteResponse.setFileState (PasteOptions.STAT_ERROR);
         pasteResponse.setMessageFromServer ("You are not authorized for perform this operation");
         return pasteResponse;
      }

      CopyFileHolder copyFileHolder = (CopyFileHolder)
              httpServletRequest.getSession().getAttribute (SV_REMOTE_CLIPBOARD);

      if (copyFileHolder == null)
      {
         PasteOptions pasteResponse = new PasteOptions ();
         pasteResponse.setFileState (PasteOptions.STAT_ERROR);
         pasteResponse.setMessageFromServer ("Clipboard is empty. Nothing to paste. " +
               "You must copy or cut a file/folder before pasting.");
         return pasteResponse;
      }

      // Client will initially call the paste method with a PasteOptions set to NULL.
      if (paste == null)
      {
         PasteOptions pasteResponse = new PasteOptions ();
         List<File> files = copyFileHolder.getSourceFileNames();

         PasteOptionsForOneFile[] pasteFiles = new PasteOptionsForOneFile [files.size()];
         for (int i=0; i<files.size(); i++)
         {
            PasteOptionsForOneFile oneFile = new PasteOptionsForOneFile ();
            oneFile.setFileName (files.get(i).getName());
            pasteFiles[i] = oneFile;
         }
         pasteResponse.setFiles (pasteFiles);
         pasteFiles (pasteResponse, copyFileHolder, getFilePath (httpServletRequest, mountPoint, path));
         // 7: paste
         Auditor.getInstance().logAction (httpServletRequest, Auditor.EVENT_PASTE_FILE, copyFileHolder.toString());
         return pasteResponse;
      }

      pasteFiles (paste, copyFileHolder, getFilePath (httpServletRequest, mountPoint, path));
      Auditor.getInstance().logAction (httpServletRequest, Auditor.EVENT_PASTE_FILE, copyFileHolder.toString());
      return paste;
   }
   /**
    * Actually do the copy of each individual file
    *
    * @param paste The remote paste options that the user has selected so far from the client side
    * @param copyFileHolder the local holder that has all the files to be copied
    * @param targetPath the destination folder where the files are going to be copied to
    */
   private void pasteFiles (PasteOptions paste, CopyFileHolder copyFileHolder, File targetPath)
   {
      List<File> files = copyFileHolder.getSourceFileNames();
      int pasteFileState = paste.getFileState();

      // File states: 0 initial, 1 done, 2 ask user, 3 error.
      // Actions: 0 not set, 2 replace, 3 make a copy, 4 copied.
      for (int i=0; i<files.size(); i++)
      {
         File targetFile = new File (targetPath.getAbsolutePath() + GenericUtils.FILE_SEPARATOR + files.get(i).getName());

         PasteOptionsForOneFile pasteFile = paste.getFile(files.get(i).getName());
         if (pasteFile == null)
         {
            LoggingFW.log (LoggingFW.ERROR, this,
                  "Options for a file is missing from the client. Have to return an error.");
            paste.appendMessageFromServer ("Internal error occurred. Could not paste one or more files.");
            paste.setFileState (PasteOptions.STAT_ERROR);

            // Without the options for every file, the entire operation is marked as an error.
            break;
         }

         if (!targetFile.exists())
         {
            // First pass. File does not exist at the target location. Just copy it.
            try
            {
               LoggingFW.log (LoggingFW.DEBUG, this, "Pass 1 - File does not exist");
               GenericUtils.copyFile (files.get(i), targetFile);
               LoggingFW.log (LoggingFW.DEBUG, this,
                     "Copied " + files.get(i).getAbsolutePath() + " to " + targetFile.getAbsolutePath ());
               pasteFile.setAction (PasteOptionsForOneFile.ACTION_COPIED_FILE);
               // A cut removes the source once it is copied
               if (!copyFileHolder.isForCopy())
               {
                  if (files.get(i).isDirectory()) GenericUtils.deleteRecursively (files.get(i)); else files.get(i).delete ();
               }
            }
            catch (IOException ioException)
            {
               paste.appendMessageFromServer (ioException.getMessage ());
            }
         }
         else if (targetFile.exists() && pasteFileState == PasteOptions.STAT_INITIAL_STATE)
         {
            // First pass. Both source and target file exists. Ask user.
            LoggingFW.log (LoggingFW.DEBUG, this, "Pass 1 - File exists. Setting flag to ask user");
            paste.setFileState (PasteOptions.STAT_ASK_USER);
         }
         else if (targetFile.exists() && pasteFile.getAction() == PasteOptionsForOneFile.ACTION_REPLACE)
         {
            // User said it is okay to replace files.
            try
            {
               LoggingFW.log (LoggingFW.DEBUG, this, "Pass 2 - User wants to replace files");
               if (!targetFile.equals (files.get(i)))
               {
                  if (targetFile.exists ()) targetFile.delete ();
                  GenericUtils.copyFile (files.get(i), targetFile);
                  pasteFile.setAction (PasteOptionsForOneFile.ACTION_COPIED_FILE);
               }
               else
               {
                  // Copy the file such that an extra copy of the file now appears
                  File copyFile = getUniqueCopyFile (targetFile);
                  GenericUtils.copyFile (files.get(i), copyFile);
                  pasteFile.setAction (PasteOptionsForOneFile.ACTION_COPIED_FILE);
               }
               if (!copyFileHolder.isForCopy()) files.get(i).delete ();
            }
            catch (IOException ioException)
            {
               paste.appendMessageFromServer (ioException.getMessage ());
            }
            paste.setFileState (PasteOptions.STAT_EVERYTHING_OK);
         }
         else if (targetFile.exists() && pasteFile.getAction() == PasteOptionsForOneFile.ACTION_MAKE_COPY)
         {
            LoggingFW.log (LoggingFW.DEBUG, this, "Pass 1 - User wants to make a copy of the files");
         }
         else if (pasteFile.getAction() == PasteOptionsForOneFile.ACTION_INITIAL_STATE)
         {
            LoggingFW.log (LoggingFW.ERROR, this, "Client did not change the copy option. BUG");
         }
      }
      if (paste.getFileState() == PasteOptions.STAT_INITIAL_STATE && paste.getMessageFromServer().isEmpty())
         paste.setFileState (PasteOptions.STAT_EVERYTHING_OK);
   }
   /**
    * Removes all the temporary files for uploads that were created from the specified folder.
    * 
    * @param tempUploadFolder reference to the folder where temporary uploaded files are stored
    */
   protected void removeTemporaryUploadedFiles (File tempUploadFolder)
   {
      if (tempUploadFolder == null || !tempUploadFolder.exists())
         return;

      FileNameFilter filter = new FileNameFilter ();
      filter.setRegex (true);
      filter.addInclude ("Upload_[0-9]*\\.tmp");
      File [] files = tempUploadFolder.listFiles (filter);
      if (files == null || files.length == 0)
         return;

      for (int i=0; i<files.length; i++)
         files[i].delete ();
   }
   /**
    * Renames a given file to a new name. A response string is returned. An empty
    * string means success; anything else is an error message and will be displayed
    * to the user.
    *
    * @param httpServletRequest HttpServletRequest object
    * @param mountPoint the mounting point
    * @param path the path underneath the parent
    * @param oldName current name of the file
    * @param nuName new name to be used
    * @return error message or an empty string if no error occurred.
    */
   @Override
   public String rename (HttpServletRequest httpServletRequest, String mountPoint, String path, String oldName, String nuName)
   {
      validateSession (httpServletRequest);

      // The mounting point could be "Data" or "Data$"
      if (!checkForAccess (httpServletRequest, mountPoint, false))
         return "You are not authorized for perform this operation";

      if (! isFileNameKosher (httpServletRequest, oldName) || ! isFileNameKosher (httpServletRequest, nuName))
         return "You are not authorized for perform this operation";

      File fullPath = getFilePath (httpServletRequest, mountPoint, path);

      File oldFile = new File (fullPath, oldName);
      File nuFile = new File (fullPath, nuName);

      // 5: rename
      if (oldFile.equals (nuFile))
      {
         Auditor.getInstance().logAction (httpServletRequest, Auditor.EVENT_REN_FILE,
               "Failed: could not copy file to itself. Old name: " + oldName + ", New name: " + nuName);
         return "Cannot copy the file to itself.";
      }
      else if (nuFile.exists())
      {
         Auditor.getInstance().logAction (httpServletRequest, Auditor.EVENT_REN_FILE,
              "Failed: target file exist. Old name: " + oldName + ", New name: " + nuName);
         return "Target file already exist. Please choose a different name";
      }
      else if (!oldFile.exists ())
      {
         Auditor.getInstance().logAction (httpServletRequest, Auditor.EVENT_REN_FILE,
               "Failed: old file does not exist. Old name: " + oldName + ", New name: " + nuName);
         return "Source file does not exist.";
      }
      else if (!oldFile.renameTo (nuFile))
      {
         Auditor.getInstance().logAction (httpServletRequest, Auditor.EVENT_REN_FILE,
               "Failed: OS error. Old name: " + oldName + ", New name: " + nuName);
         return "Unable to rename the file";
      }
      else
         Auditor.getInstance().logAction (httpServletRequest, Auditor.EVENT_REN_FILE,
            "Old name: " + oldName + ", New name: " + nuName);

      return "";
   }
   /**
    * Sets the file note for a file.
    * 
    * @param httpServletRequest
    * @param mountingPoint
    * @param path
    * @param fileName name without path
    * @param fileNote value of the note
    * @return null is successful and an error message otherwise
    */
   @Override
   public String setFileNote (HttpServletRequest httpServletRequest, String mountingPoint, String path, String fileName, String fileNote)
   {
      return null;
   }
   /**
    * Unzips the zip files.
    * 
    * @param httpServletRequest reference to the HttpServletRequest object
    * @param mountPoint name where the folder is available
    * @param path in the specified mount point where the folder is available
    * @param zipFileName name of the zip file to extract
    * @return a message for the user; error messages start with ERROR_PREFIX
    */
   @Override
   public String unzipFiles (HttpServletRequest httpServletRequest, String mountPoint, String path, String zipFileName)
   {
      validateSession (httpServletRequest);

      File fullPath = getFilePath (httpServletRequest, mountPoint, path);
      if (!fullPath.exists())
         return ERROR_PREFIX + "Invalid folder. Cannot create a zip file";

      // The mounting point could be "Data" or "Data$"
      if (!checkForAccess (httpServletRequest, mountPoint, false))
         return ERROR_PREFIX + "You are not authorized for perform this operation";

      if (zipFileName != null && !isFileNameKosher (httpServletRequest, zipFileName))
         return ERROR_PREFIX + "You are not authorized for perform this operation";

      String fullZipFileName = fullPath.getAbsolutePath() + GenericUtils.FILE_SEPARATOR + zipFileName;

      try
      {
         String extractPath = fullPath.getAbsolutePath() + GenericUtils.FILE_SEPARATOR;
         String password = null;
         int numFiles = ZipArchiver.unzip (fullZipFileName, extractPath, password, null);

         // 10: unzip
         Auditor.getInstance().logAction (httpServletRequest, Auditor.EVENT_UNZIP_FILE, "File name: " + zipFileName);

         if (numFiles == 0)
            return "The zipped file did not contain any files. No files were extracted";
         else if (numFiles == 1)
            return "Successfully extracted 1 file.";
         else
            return "Successfully extracted " + numFiles + " files.";
      }
      catch (VelroniaException e)
      {
         LoggingFW.log (LoggingFW.ERROR, this, e.getMessage (), e);
         return ERROR_PREFIX + "Could not unzip " + zipFileName + " due to an internal server error.";
      }
   }
   protected void validateSession (HttpServletRequest httpServletRequest)
   {
   }
   /**
    * Returns the given path relative to the mounting point, after resolving it
    * to its canonical form.
    *
    * @param httpServletRequest
    * @param mountPoint name of the folder to be used a mounting point
    * @param path value we are verifying
    * @return null if the path is does not exist. Relative path on success
    */
   @Override
   public String verifyPath (HttpServletRequest httpServletRequest, String mountPoint, String path)
   {
      validateSession (httpServletRequest);

      String finalForm = null;

      if (path == null || path.isEmpty ())
         return "";

      // May not even start with a / or \. Let's add that for the code
      // below to succeed
      if (!path.startsWith ("/") && !path.startsWith ("\\"))
         path = "/" + path;

      // Note that isFileNameKosher will be called from the getFilePath method.
      File file = getFilePath (httpServletRequest, mountPoint, path);
      if (!file.exists ())
         return null;

      try
      {
         String candidatePath = file.getCanonicalPath ();
         String mountingPointPath = getAbsolutePathFromMountingPoint (httpServletRequest, mountPoint).getCanonicalPath ();
         if (mountingPointPath.length () >= candidatePath.length ())
         {
            LoggingFW.log (LoggingFW.ERROR, this,
                  "Mounting path is less than candidate path. " +
                  "MountingPoint = " + mountPoint + ", path = " + path);
            return null;
         }

         finalForm = candidatePath.substring (mountingPointPath.length ());
      }
      catch (IOException e)
      {
         LoggingFW.log (LoggingFW.ERROR, this, e.getMessage (), e);
      }
      return finalForm;
   }
   /**
    * Invoked when zipping of multiple files were done by the user. A response string is
    * returned. Anything other than null is considered to be an error message
    * and will be displayed to the user.
    *
    * @param httpServletRequest
    * @param mountPoint the mounting point
    * @param path the path underneath the mounting point
    * @param zipFileName file name to be used for the zip file
    * @param selectedFiles files selected by the user for this operation
    * @return error message or null if no error.
    */
   @Override
   public String zipFiles (HttpServletRequest httpServletRequest, String mountPoint, String path,
         String zipFileName, String[] selectedFiles)
    {
      validateSession (httpServletRequest);

      File fullPath = getFilePath (httpServletRequest, mountPoint, path);
      if (!fullPath.exists())
         return "Invalid folder. Cannot create a zip file";

      if (selectedFiles != null && selectedFiles.length > 0)
      {
         for (int i = 0; i < selectedFiles.length; i ++)
         {
            if (! isFileNameKosher (httpServletRequest, selectedFiles[i]))
            {
               // 9: zip
               Auditor.getInstance().logAction (httpServletRequest, Auditor.EVENT_ZIP_FILE,
                     "Zip file name: " + zipFileName + ". Individual files: " +
                     GenericUtils.join (selectedFiles, ","));

               return "You are not authorized for perform this operation";
            }
         }
      }

      // A temporary zip file for download does not go into the user's folder,
      // so read access is checked for it instead of write access.
      if (!zipFileName.startsWith ("SynaManTmpZipFileSuffix_"))
      {
         if (!checkForAccess (httpServletRequest, mountPoint, false))
            return "You are not authorized for perform this operation";
      }
      else
      {
         if (!checkForAccess (httpServletRequest, mountPoint, true))
            return "You are not authorized for perform this operation";
      }

      boolean downloadDirectly = false;
      if (zipFileName.startsWith ("SynaManTmpZipFileSuffix_"))
      {
         // Remove the SynaManTmpZipFileSuffix_ from the file name.
         zipFileName = zipFileName.substring (24);
         downloadDirectly = true;

         handleMultipleFilesDownload (httpServletRequest, mountPoint, path, selectedFiles);
      }

      if (!isFileNameKosher (httpServletRequest, zipFileName))
         return "The file name for the new zip file is invalid. Please correct the error and try again";

      String msg = null;
      if (selectedFiles == null || selectedFiles.length == 0)
         return "No files selected to zip. Please select at least one file.";

      File zipFile;
      if (downloadDirectly)
         zipFile = new File (getTempFilePathForZippedFiles(),
            httpServletRequest.getSession().getId() + "_" + zipFileName);
      else
         zipFile = new File (fullPath, zipFileName);

      try
      {
         ZipArchiver zipper = new ZipArchiver (zipFile.getAbsolutePath(), true);
         // Entries are stored relative to the current folder.
         zipper.disableFullPaths (true);
         zipper.setBasePath (fullPath.getAbsolutePath ());

         for (int i=0; i<selectedFiles.length; i++)
         {
            File file = new File (fullPath, selectedFiles[i]);
            LoggingFW.log (LoggingFW.DEBUG, this,
               "Adding: " + file.getAbsolutePath() + " to zipped file.");

           if (file.isDirectory ())
               zipper.addFolder (file.getAbsolutePath(), new NonDotFilenameFilter (this));
           else
               zipper.addFile (file.getAbsolutePath() + GenericUtils.FILE_SEPARATOR);
         }
         zipper.finish();

         Auditor.getInstance().logAction (httpServletRequest, Auditor.EVENT_ZIP_FILE,
               "Zip file name: " + zipFileName + ". Individual files: " +
               GenericUtils.join (selectedFiles, ","));

         return msg;
      }
      catch (VelroniaException e)
      {
         LoggingFW.log (LoggingFW.ERROR, this, e.getMessage (), e);
         return "Unable to create a zipped file due to an internal server error";
      }
      catch (IOException e)
      {
         LoggingFW.log (LoggingFW.ERROR, this, e.getMessage (), e);
         return "Unable to create a zipped file due to an internal server error";
      }
   }
}
