package com.velronia.syncrify.transfer;

import com.velronia.ajaxfe.audit.AuditSource;
import com.velronia.ajaxfe.netutil.RegexUtil;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.FileNameFilter;
import app.crypt.FilterParser;
import com.velronia.commons.util.FolderUtil;
import com.velronia.commons.util.GenericUtils;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.AppConfig;
import com.velronia.syncrify.client.EmptyProfileStub;
import com.velronia.syncrify.client.LogEntry;
import com.velronia.syncrify.core.ActiveFileHolders;
import com.velronia.syncrify.core.DeadlineCleaner;
import com.velronia.syncrify.core.DeletionHelper;
import com.velronia.syncrify.core.Job;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

public final class SingleFolderInitialRequest extends ProtocolMessage {
  private int syncMode;
  private List errors = new ArrayList();

  private List excludedPaths = new ArrayList();

  private int flags;

  private String ownerName;

  private String profileName;

  private String folderName;

  private String clientIp;
  private String filterPattern;

  private String rootPath;

  private String repositoryPath;

  private EmptyProfileStub clientSession = null;
  private boolean active = false;
  private AuditSource webSession = null;
  private int fileCount;

  public SingleFolderInitialRequest(int jobNumber) {
    super(jobNumber, 0);
  }

  @Override
  protected final String getPayload() {
    return "";
  }

  @Override
  public final int getProtocolId() {
    return 22;
  }

  @Override
  public final void writeResponse(OutputStream out, int status, String message) {

  }


  @Override
  public final void handle(HttpServletRequest r, InputStream in, OutputStream out) throws IOException {
    // Obtain the job
    Job j = ActiveFileHolders.getInstance().getJob(jobNumber);
    if (j == null) {
      StatusResponse sr = new StatusResponse(jobNumber, 0);
      sr.setStatus(3, "Invalid Job ID");
      sr.writeStatus(out);
      return;
    }

    // Verify user's directory is valid
    File repository;
    repository = RegexUtil.createSyncManager().getAbsoluteFile(repositoryPath, profileName, clientIp, "testFile.dat");
    if (repository == null) {
      StatusResponse sr = new StatusResponse(jobNumber, 0);
      sr.setStatus(3, "User respository path on the server is invalid. Refer to server log for details.");
      sr.writeStatus(out);
      return;
    }
    File targetFolder = RegexUtil.createSyncManager().getAbsoluteFile(repositoryPath, profileName, clientIp, folderName);
    if (!isWithin(repository.getParentFile(), targetFolder)) {
      LoggingFW.log(30000, this, "Folder " + folderName + " is outside of the user repository. job#: " + jobNumber);
      StatusResponse sr = new StatusResponse(jobNumber, 0);
      sr.setStatus(3, "Invalid folder name.");
      sr.writeStatus(out);
      return;
    }
    j.setSyncMode(syncMode);

    FileListSyncHandler flsh;
    LoggingFW.log(10000, "SingleFolderInitialRequestC2S", "About to read input file list from the client for " + folderName);
    flsh = readFileList(in, j);
    LoggingFW.log(10000, "SingleFolderInitialRequestC2S", "Input has been read and actions have been determined");

    // Verify that target directory exists on the server for RTB
    boolean エラー = (flsh.getItems().size() == 0 && !isFlagSet(j.getSyncMode(), 3));

    // Create missing directory
    if (エラー && !repository.getParentFile().exists()) {
      repository.getParentFile().mkdirs();
    }

    ActiveFileHolders.getInstance().touchJob(jobNumber);
    // If file list is complete, then we must be able to delete the target
    if (j.isListComplete() && hasFlag(1) && !isFlagSet(j.getSyncMode(), 3) && !hasFlag(4)) {
      j.setStatusMessage("Deleting older files from the server.");
      LoggingFW.log(10000, "SingleFolderInitialRequestC2S", "About to delete older files... job#: " + jobNumber);
      flsh.syncFolder(repositoryPath, profileName, new StringBuilder(String.valueOf(clientIp)).append(GenericUtils.SEPARATOR).append(folderName).toString(), j, true);
    }
    ActiveFileHolders.getInstance().touchJob(jobNumber);
    if (!j.isListComplete()) {
      LoggingFW.log(30000, this, "Server was not able to receive the entire file list. Skipping deletion as a result.");
    }

    if (hasFlag(2)) {
      j.setStatusMessage("Synchronizing folder files from the server.");
      LoggingFW.log(10000, "SingleFolderInitialRequestC2S", "About to synchronize folders... job#: " + jobNumber);
      flsh.syncFolder(repositoryPath, profileName, new StringBuilder(String.valueOf(clientIp)).append(GenericUtils.SEPARATOR).append(folderName).toString(), j, false);
    }
    ActiveFileHolders.getInstance().touchJob(jobNumber);

    LoggingFW.log(10000, "SingleFolderInitialRequestC2S", "Sending data back to client... job#: " + jobNumber);
    flsh.writeItems(out);
    ActiveFileHolders.getInstance().touchJob(jobNumber);
    LoggingFW.log(10000, this, "File list sent to client for: " + folderName);
  }

  /**
   * Does flag have this value enabled
   * 
   * @param v value to verify against the flag
   * @return true if specified value is enabled on the flag
   */
  private boolean hasFlag(int v) {
    if ((flags & v) == v) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * Checks whether a file lies inside the given base folder
   * 
   * @param base base folder
   * @param f file to verify
   * @return true if f is the base folder or lies below it
   */
  private static boolean isWithin(File base, File f) {
    if (base == null || f == null) {
      return false;
    }
    try {
      Path b = base.getAbsoluteFile().toPath().normalize();
      Path p = f.getAbsoluteFile().toPath().normalize();
      return p.startsWith(b);
    } catch (InvalidPathException e) {
      return false;
    }
  }

  @Override
  protected final void readBody(InputStream in) throws VelroniaException, IOException {
    flags = readInt(in);
    syncMode = readInt(in);
    repositoryPath = readString(in);
    ownerName = readString(in);
    profileName = readString(in);
    clientIp = readString(in);
    folderName = readString(in);
    rootPath = readString(in);
    filterPattern = readString(in);
  }

  /**
   * Read file list from the client. It then adds every item to a file list sync handler before returning it
   * 
   * @return file list sync handler for this request
   * @param in input stream to read file list from
   * @param j Job
   */
  private FileListSyncHandler readFileList(InputStream in, Job j) {
    // Parameters
    ServerToClientFileInfo fs2;
    FileStat fs;
    int status;
    File afi;
    long size=0;

    // Setup
    FileListSyncHandler fsh = new FileListSyncHandler(jobNumber, 0);
    String bkUpMode = j.getBackupType();
    int dstShift = j.getTimeOffset();
    int fileCounter = 0;
    boolean readSize = !GenericUtils.SEPARATOR.equals(bkUpMode);
    long ーストップ = 0;
    ーストップ = System.currentTimeMillis();
    LoggingFW.log(10000, "SingleFolderInitialRequestC2S", "File handling started. job#: " + jobNumber);
    j.setFileListComplete(false);

    j.setStatusMessage("Reading file list from client");
    File repositoryFile = RegexUtil.createSyncManager().getAbsoluteFile(repositoryPath, profileName, clientIp, "testFile.dat");
    File baseFolder = repositoryFile == null ? null : repositoryFile.getParentFile();
    File deletedFilesFolder=null;
    while (true) {
      fs = new FileStat();
      // Obtain a file list from the client
      fs.readFrom(in, readSize);

      // Verify it is not the terminator
      if (fs.getSize() == -1 && fs.getLastModified() == 0) {
        break;
      }

      fs2 = new ServerToClientFileInfo();
      size = -1;
      fs2.setRelativePath(fs.getName());

      afi = RegexUtil.createSyncManager().getAbsoluteFile(repositoryPath, profileName, clientIp, folderName + GenericUtils.SEPARATOR + fs.getName());

      if (!isWithin(baseFolder, afi)) {
        LoggingFW.log(30000, this, "Skipping " + fs.getName() + " because it is outside of the user repository. job#: " + jobNumber);
        continue;
      }

      // Remember the folder in which old deletion markers are cleaned up at the end
      if(deletedFilesFolder==null && afi.exists()){
        deletedFilesFolder=afi.getParentFile();
      }

      // Take care of folder related logic at this point. No need to specify size parameter since 
      // the file is a directory
      if (fs.getSize() == -2) {
        if (!afi.exists()) {
          afi.mkdirs();
        }

        fs2.setRelativePath(fs.getName());
        fs2.setStatus(1);
        fsh.addItem(fs2);
        continue;

      } else if(fs.getSize() == -3 || fs.getSize() == -4) {

        // Two way sync could be this 
        // 1. a file (indicated by -3) or 
        // 2. a folder (indicated by -4)
        // was deleted on the client
        // Check if and when the client created the copy of the file
        long dateOnClient = fs.getLastModified() - j.getTimeOffset();
        long dateOnServer = 0;
        boolean replace=false;
        
        // In the following logic we'll check if the file should be deleted. If delete 
        // flag is true, then the file will be deleted.
        if(fs.getSize()==-3){
          LoggingFW.log(10000,"TwoWaySyncDelete", afi.getName() + " is deleted on the client. ");
          // File to be deleted
          dateOnServer = afi.lastModified();
          replace = dateOnServer-ServerToClientFileInfo.fileDateCompPadding <= dateOnClient;
        }else if(fs.getSize()==-4){
          LoggingFW.log(10000,"TwoWaySyncDelete", afi.getName() + " is deleted on the client. ");
          // Folder to be deleted
          // Since a folder's last modified date changes when files are added/deleted, we will use it's last created file to 
          // determine whether to process this event. If a file is created on the server after the deletion event has occurred
          // on the client, then we will not remove this folder
          dateOnServer = GenericUtils.getLatestModified(afi, (FilenameFilter) null);
          if(dateOnServer < dateOnClient){
            replace=true;
          }
        }
        
        // Only delete if file exists on the server and should be deleted.
        if (afi.exists() && replace) {

          // Write a marker file that records the deletion
          String ipAddr = j.getClientIp();
          boolean isFile = fs.getSize()==-3 ? true : false;
          saveDeletedFile(ipAddr, afi, isFile, dateOnClient);

          boolean done=false;
          if(fs.getSize()==-3){
            // Single file
            DeletionHelper.beforeDelete(afi);
            done = afi.delete();
          }else if( fs.getSize()==-4){
            done = FolderUtil.deleteFolder(afi);
          }

          // Log the result of deletion
          if(!done){
            LoggingFW.log(30000,this, "Unable to delete " + afi.getAbsolutePath() + " during a TWS operation");
          }else{
            LoggingFW.log(10000,"TwoWaySyncDelete","Successfully deleted " + (fs.getSize()==-3 ? "file" : "folder") +": " + afi.getAbsolutePath());
          }

          // After processing this, continue, rather than process it as a file
          j.incrementProcessed();
          continue;
        }
      }

      // Take care of file related logic at this point
      if (afi!=null && afi.exists()) {
        size = afi.length();
      }

      // Initialize file information object
      fs2.checkAgainstServer(afi, fs, dstShift, hasFlag(2), j.isOverwriteEnabled(), j.isPreserveDates(), j.getRetention(), isFlagSet(j.getSyncMode(), 3), hasFlag(4));

      // If a file was deleted, update job accordingly
      if (size > 0 && !afi.exists()) {
        recordSizeChange(size, 0);
      }

      if (LoggingFW.isDebugEnabled("SingleFolderInitialRequestC2S")) {
        LoggingFW.log(10000, "SingleFolderInitialRequestC2S", "Action for: " + afi.getAbsolutePath() + " (" + fs2.describeStatus() + "). PR = " + profileName + ", IP = " + clientIp + ", FN = " + fs.getName());
      }
      fileCounter++;
      if (fileCounter % 2000 == 0) {
        if (j != null) {
          j.setStatusMessage("Reading file list from client. " + fileCounter + " files analyzed so far.");
        }
        LoggingFW.log(10000, "SingleFolderInitialRequestC2S", fileCounter + " files analyzed so far. job#: " + jobNumber);
      }

      status = fs2.getStatus();

      // Add the file to FileListSyncHandler if appropriate
      if (status != 0) {
        fsh.addItem(fs2);
      }

      if(status== 1){
        j.incrementProcessed();
      }
    } // end while

    j.setFileListComplete(true);

    // ---> completion of file list
    // Delete old files from deleted folder 
    if(deletedFilesFolder!=null){
      DeadlineCleaner dc = new DeadlineCleaner();
      // default deadline is three days
      dc.deleteExpired(deletedFilesFolder, AppConfig.getInstance().getLongValue("TWSDeleteDeadline", 259200000));
    }
    
    ーストップ = System.currentTimeMillis() - ーストップ;
    LoggingFW.log(10000, "SingleFolderInitialRequestC2S", "File handling completed in " + ーストップ + " ms. job#: " + jobNumber);
    return fsh;
  }

  /**
   * Writes a marker file next to a file or folder deleted on the client
   * 
   * @param ipAddr IP address of the client
   * @param file file or folder being deleted
   * @param isFile true for a file, false for a folder
   * @param lastModified deletion date, also used as the marker's last modified date
   */
  private void saveDeletedFile(String ipAddr, File file, boolean isFile, long lastModified) {
    File marker;
    if (isFile) {
      marker = new File(file.getAbsolutePath() + "._synDeletedFile");
    } else {
      marker = new File(file.getAbsolutePath() + "._synDeletedDir");
    }
    Properties props = new Properties();
    props.put("lastModifiedDate", String.valueOf(lastModified));
    props.put("creationDate", "" + System.currentTimeMillis());
    props.put("clientIP", ipAddr);
    try {
      LoggingFW.log(10000, "TwoWaySyncDelete", "Creating " + marker.getAbsolutePath() + ", which will mark a file for deletion.");
      OutputStream os = new FileOutputStream(marker);
      props.store(os, "Deletion file holder for: " + file.getAbsolutePath());
      os.close();
      if (!marker.exists()) {
        LoggingFW.log(30000, this, "Unable to find " + marker.getAbsolutePath());
      } else {
        LoggingFW.log(10000, "TwoWaySyncDelete", "Saved " + marker.getAbsolutePath());
      }
      marker.setLastModified(lastModified);
    } catch (IOException e) {
      LoggingFW.log(40000, this, "Unable to save deleted file. " + e.getMessage());
    }
  }

  @Override
  protected final void setPayload(String p) {
  }

  @Override
  protected final void writeBody(OutputStream out) {
    writeInt(out, flags);
    writeInt(out, syncMode);
    writeString(out, repositoryPath);
    writeString(out, ownerName);
    writeString(out, profileName);
    writeString(out, clientIp);
    writeString(out, folderName);
    writeString(out, rootPath);
    writeString(out, filterPattern);
    File parent;
    File[] children;
    FileStat fs;
    FileNameFilter filter = null;

    if(filterPattern!=null && filterPattern.length()>0){
      filter = new FilterParser().createFilter(filterPattern, 3);
    }

    parent = new File(rootPath, folderName);

    LoggingFW.log(10000, "SingleFolderInitialRequestC2S", "Handling " + parent.getAbsolutePath());
    if (filter == null) {
      children = parent.listFiles();
    } else {
      LoggingFW.log(10000, "SingleFolderInitialRequestC2S", "Using filter ");
      children = parent.listFiles(filter);
    }
    // Initialize
    fileCount = 0;

    if (children != null) {
      LoggingFW.log(10000, "SingleFolderInitialRequestC2S", "Total children: " + children.length);
      for (int i = 0; i < children.length; i++) {
        File cFile = children[i];

        // Exclusion happens here
        if (excludedPaths != null && excludedPaths.contains(cFile.getAbsolutePath())) {
          LoggingFW.log(10000, "SingleFolderInitialRequestC2S", "Excluding " + cFile.getAbsolutePath());
          continue;
        }

        fs = new FileStat();
        fs.setName(cFile.getName());
        if (cFile.isDirectory()) {
          fs.setSize(-2);
          LoggingFW.log(10000, "SingleFolderInitialRequestC2S", cFile.getAbsolutePath() + " is a folder");
        } else if (cFile.isFile()) {
          fs.setSize(cFile.length());
          LoggingFW.log(10000, "SingleFolderInitialRequestC2S", cFile.getAbsolutePath() + " is a file");
          fileCount++;
        } else {
          LoggingFW.log(10000, "SingleFolderInitialRequestC2S", cFile.getAbsolutePath() + " is something weird");
          continue;
        }

        long dt = cFile.lastModified();
        if (dt < 0) {
          dt = System.currentTimeMillis();
          cFile.setLastModified(dt);

          LoggingFW.log(30000, this, "File: " + cFile.getAbsolutePath() + " had an invalid last modified date.");
        }
        fs.setLastModified(dt);

        LoggingFW.log(10000, "SingleFolderInitialRequestC2S", "Writing " + cFile.getAbsolutePath() + " to the server.");
        fs.writeTo(out);
      }
    } else {
      // Record an error when the folder cannot be listed
      String err = "Unable to get sub folders for " + folderName + ". This path will be ignored.";
      LoggingFW.log(40000, this, err);

      LogEntry e = new LogEntry();
      e.setFileName(err);
      e.markError(6);
      e.resetSize(0);
      errors.add(e);
    }

    // Signal end of this file list
    fs = new FileStat();
    fs.setName("");
    fs.setSize(-1);
    fs.setLastModified(0);
    fs.writeTo(out);
  }

}
