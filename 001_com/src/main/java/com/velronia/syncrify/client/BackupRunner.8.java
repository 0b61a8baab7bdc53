package com.velronia.syncrify.client;

import app.files.FileAccessChecker;
import core.LogSource;
import app.logging.AppLog;
import com.velronia.circular.FileSplitter;
import com.velronia.crypto.Base64Codec;
import app.sysutil.FileEncryptor;
import com.velronia.crypto.FileUtils;
import app.sysutil.PathChangeChecker;
import app.crypt.TempFileManager;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class BackupRunner implements LogSource, ClientCallbacks {

  // If a file is larger than this then it will be split on server and on client into smaller parts.
  // Default is 1024GB, practically no limit. It is transmitted to the server in bytes.
  private static long maxFilePartSize = Long.parseLong(System.getProperty("max.file.part", "1099511627776"));

  private TransferStats transferStats = new TransferStats();
  private int serverBuildNumber = 433;
  private BackupProfile currentProfile = null;
  private boolean autoRetry = true;
  private boolean processing = false;
  private int lastResultCode;
  private boolean done = false;

  private String extraSelectionFilter = "";
  private boolean aborted = false;

  protected boolean showStatus = false;
  private BackupListener statusListener;

  /**
   * Backup a file or a folder, optionally from a VSS snapshot.
   */
  public final boolean backupPath(BackupProfile profile, int jobNumber, boolean tryToCompress, String uid, String password, String profileName,
      File actualFileToBackup, String remoteServer, String serverPath, List<String> excludedFiles, DataOutputStream backupLogWriter,
      String keyForEncryption, String selectionFilter, boolean useVSS, int timeZoneOffset, int currentTopLevelFolder,
      File selectedFolderOrFile, int direction, int backupType, boolean singleFolderBackupRecursive) {

    // Only a directory gets a generated server path, taken from its own name. A single file keeps
    // a blank server path.
    if (actualFileToBackup.isDirectory() && (serverPath == null || serverPath.trim().length() == 0)) {
      serverPath = actualFileToBackup.getName();
      AppLog.log(30000, this,
          new StringBuilder("Value for serverPath is blank for ").append(actualFileToBackup.getAbsolutePath()).append(". Will generate a name for this parameter. ").append(serverPath).toString());
    }

    String serverUrlForBinaryOperation = buildBrowseUrl(remoteServer);

    VSSAdapter adapter = null;
    VssVolume volume = null;
    File candidateFileOnVSSVolume = actualFileToBackup;
    boolean vssAndRoot = false; // used only if actualFileToBackup is a directory
    if (useVSS) {
      AppLog.log(10000, "SyncrifyClientBase", "Using VSS...");
      try {
        if (statusListener != null) statusListener.displayStatus(Messages.getInstance().getString("STS_INITIALIZING_VSS"));
        adapter = new VSSAdapter();
        // The flag is static, so the adapter is initialized once for all runners in the process,
        // not once per call.
        if (!VSSAdapter.initialized) {
          adapter.initialize(true, true);
          VSSAdapter.initialized = true;
        }

        if (actualFileToBackup.isFile()) {
          // If this is a file then we will create VSS volume on the file's parent folder.
          volume = adapter.createVSSVolume(actualFileToBackup.getParentFile());

          // This is the original file on the VSS volume. Only the single file is
          // backed up, so only its name is used, not the parent folder's name.
          candidateFileOnVSSVolume = new File(volume.getShadowPath(), actualFileToBackup.getName());

        } else {
          // If this is a folder then we will create VSS volume on the
          // same folder.
          volume = adapter.createVSSVolume(actualFileToBackup);
          // This is set only for a directory that is a root. It is passed to the directory
          // definition below and never to the single-file one.
          if (FileUtils.isRoot(actualFileToBackup)) vssAndRoot = true;
          // This is the original folder on the VSS volume
          candidateFileOnVSSVolume = new File(volume.getShadowPath() + "\\");

        }
        AppLog.log(20000, this, new StringBuilder("Successfully created a VSS volume for ").append(actualFileToBackup.getAbsolutePath()).toString());

      } catch (VssException e) {
        AppLog.log(40000, this, new StringBuilder("Unable to use VSS. ").append(e.getMessage()).toString());
        // Clearing the adapter skips the release at the end. The backup then goes on from
        // whichever candidate was set, which is still the live path when volume creation failed.
        adapter = null;
      }
    }

    BackupDefinition defn = null;
    boolean answer;
    if (actualFileToBackup.isDirectory()) {
      defn = new BackupDefinition(serverBuildNumber, profile, jobNumber, tryToCompress, uid, password, profileName, candidateFileOnVSSVolume, remoteServer,
          serverUrlForBinaryOperation, serverPath, excludedFiles, backupLogWriter, keyForEncryption, selectionFilter, actualFileToBackup, autoRetry, aborted,
          currentTopLevelFolder, direction, backupType, vssAndRoot);
      defn.setSelection(selectedFolderOrFile, singleFolderBackupRecursive);
      defn.setDone(done);
      // The result code is reset before every directory run, so a value left from an earlier path
      // does not leak into this one.
      lastResultCode = 0;

      // The managed backup is used only when the property is exactly "true". Any other value, or a
      // server build below 529, falls back to the file-list sync.
      if (serverBuildNumber >= 529 && System.getProperty("use.singleFolder.backup", "true").equals("true")) answer = runManagedBackup(defn);
      else answer = syncFileList(defn);

    }

    else {

      // Backup a single file using patch logic.
      // The server's answer to the patch request decides the next step: 2 means that nothing has to be sent,
      // 1 means that no copy exists on the server and 4 allows a restore with patching.
      int ans = 0;
      // For server builds below 502 no patch request is made. The answer stays 0, a copy is
      // assumed to exist, and the file goes through the normal candidate path.
      boolean aCopyExistsOnTheServer = true;
      boolean restoreWithPatching = false;
      if (serverBuildNumber >= 502) {

        ans = sendPatchRequest(jobNumber, uid, password, profileName, serverPath, candidateFileOnVSSVolume, serverUrlForBinaryOperation, timeZoneOffset);

        // Answer 2 logs a zero-size entry and sends nothing. The definition stays null because no
        // further step needs it.
        if (ans == 2) {
          VersioningWarning vw = new VersioningWarning(candidateFileOnVSSVolume.getAbsolutePath(), 2, (long) 0);
          vw.writeTo(backupLogWriter, transferStats);
        }

        if (ans == 1) aCopyExistsOnTheServer = false; // default is true

        // user wants to restore with patching
        if (ans == 4 && (direction == 2 || direction == 1)) restoreWithPatching = true;

      }

      if (ans == 2) {
        answer = true;
      } else {
        // A single file runs with no exclusion list, an empty selection filter, no auto-retry and
        // no VSS root flag, whatever the caller passed.
        defn = new BackupDefinition(serverBuildNumber, profile, jobNumber, tryToCompress, uid, password, profileName, null, remoteServer, serverUrlForBinaryOperation,
            serverPath, null, backupLogWriter, keyForEncryption, "", actualFileToBackup, false, false, currentTopLevelFolder, direction, backupType, false);

        // The file is counted once here, whether it is restored with patching or backed up.
        transferStats.filesProcessed++;

        if (restoreWithPatching) {
          long bytesTransferred = restoreWithPatching(defn, candidateFileOnVSSVolume, candidateFileOnVSSVolume, backupLogWriter);
          VersioningWarning vw;
          // A negative byte count marks a failed restore. Failures are logged with action 6 and
          // only the file name.
          if (bytesTransferred >= 0) {
            vw = new VersioningWarning(candidateFileOnVSSVolume.getAbsolutePath(), 5, bytesTransferred);
          } else {
            vw = new VersioningWarning(candidateFileOnVSSVolume.getName(), 6, 0);
          }
          vw.writeTo(defn.getBackupLogWriter(), transferStats);

          // For a failed restore the entry size is 0, so the byte total is unchanged.
          transferStats.bytesTransferred += vw.getSize();
          statusListener.fileProcessed(candidateFileOnVSSVolume.getAbsolutePath(), 5, bytesTransferred);
          answer = true;

        } else {
          answer = backupCandidateFile(defn, candidateFileOnVSSVolume, aCopyExistsOnTheServer);
        }
      }
    }

    if (useVSS && adapter != null) {
      try {
        adapter.releaseVSSVolume(volume);
      } catch (VssException e) {
        AppLog.log(40000, this, new StringBuilder("Unable to release VSS: ").append(e.getMessage()).toString());
      }
    }
    return answer;
  }

  /**
   * Decide what to do with a single candidate file and send it to the server.
   */
  private boolean backupCandidateFile(final BackupDefinition bdHolder, File candidateFile, final boolean aCopyExistsOnTheServer) {

    boolean tryToCompress = bdHolder.isCompressionEnabled();
    // Compression is turned off only for this call. The flag in the definition is left as it is.
    // The extension check ignores case, so "PHOTO.JPG" is treated like "photo.jpg".
    if (tryToCompress && candidateFile != null) {

      String lcName = candidateFile.getName().toLowerCase();

      // If the file is a non-compressible then we tell the server NOT to
      // compress the file
      if (lcName.endsWith(".jpg")
          || lcName.endsWith(".zip")
          || lcName.endsWith(".png")
          || lcName.endsWith(".gz")
          || lcName.endsWith(".rar")
          || lcName.endsWith(".mp3")
          || lcName.endsWith(".mov")
          || lcName.endsWith(".bz2")
          || lcName.endsWith(".mp4")
          || lcName.endsWith(".jar")) {
        tryToCompress = false;
      }
    }

    final String uid, password, profile, serverPath, remoteServer, serverUrl;
    uid = bdHolder.getUid();
    password = bdHolder.getPassword();
    profile = bdHolder.getProfileName();
    serverPath = bdHolder.getServerPath();
    final File topFolder = bdHolder.getTopFolder();
    remoteServer = bdHolder.getRemoteServer();
    serverUrl = bdHolder.getServerUrl();
    DataOutputStream backupLogWriter = bdHolder.getBackupLogWriter();
    String keyForEncryption = bdHolder.getEncryptionPassword();

    // Reporting uses the path resolved against the reporting folder, so logs show the user's path
    // rather than the shadow copy path.
    File folderForReporting = bdHolder.getFolderForReporting(),
    fileForReporting = resolveVssPath(folderForReporting, candidateFile);

    // Fix a file that was left encrypted by a previously failed decryption.
    if (bdHolder.getDirection() == 1 && System.getProperty("fix.previously.failed.decryption", "true").equals("true")) {

      FileEncryptor fe = new FileEncryptor();

      // step 1. determine if the file is encrypted
      int status = fe.getEncryptionStatus(candidateFile);
      // A successful in-place decryption ends the work for this file, and nothing is transferred.
      // Any other status falls through to the normal backup.
      if (status == 1) {// file is encrypted

        // step 2. decrypt the file
        status = fe.decryptInPlace(candidateFile, keyForEncryption);

        if (status == 1) {// file has been decrypted
          AppLog.log(20000, this, new StringBuilder("A previously synched copy of ").append(candidateFile).append(" was found that was unable to decrypt, which is now successfully decrypted. ").toString());
          return true;
        }

      }
      // else just go ahead with the backup anyway.
    }

    // Remove or skip files left over from a previously failed encryption or decryption.
    if (bdHolder.getDirection() == 1 &&
        System.getProperty("fix.leftover.encryptionfile", "true").equals("true") && keyForEncryption != null && !keyForEncryption.isEmpty()) {

      // These leftover files are only removed when an encryption key is set. If the delete fails,
      // the file is backed up like any other file.
      if ((candidateFile.getName().endsWith(".decrypted") || candidateFile.getName().endsWith(".encrypted"))) {

        if (candidateFile.delete()) {
          AppLog.log(20000, this, new StringBuilder("A previously failed encryption/decryption file ").append(candidateFile).append(" was removed").toString());
          return true;
        }

        // if we could not delete it, go on with the backup below

      } else if (candidateFile.getName().endsWith(".original")) {

        // Files ending in ".original" are never sent in this direction. They are reported as
        // handled.
        AppLog.log(20000, this, new StringBuilder("Skipping a previously failed encrypted file. ").append(candidateFile).toString());
        return true;

      }
    }
    // else proceed with the backup

    /************************************
     * Delete code section. Delete files from the client if this file does not exist on the server and the delete option is
     * set to true.
     ************************************/

    if (bdHolder.getDirection() == 2 && candidateFile.exists() && !aCopyExistsOnTheServer) {

      // Direction 2 with a local file that is absent on the server always returns true, whether or
      // not deletion is enabled.
      if (bdHolder.shouldDeleteFromClient()) {
        candidateFile.delete();
        AppLog.log(10000, "SyncrifyClientBase", new StringBuilder("Deleting from client: ").append(fileForReporting.getAbsolutePath()).toString());
        VersioningWarning vw = new VersioningWarning(fileForReporting.getAbsolutePath(), 4, 0);
        vw.writeTo(backupLogWriter, transferStats);
        return true;
      } else {
        // Deleting is not enabled, so there is nothing to do
        return true;
      }

    }

    // In rare cases, it is possible that the file is no longer present
    if (!candidateFile.exists()) {

      // A vanished file counts as a failure and is written to the log with action 6, the same
      // action used for read errors below.
      AppLog.log(30000, this, new StringBuilder("An expected file not found: ").append(fileForReporting.getAbsolutePath()).toString());

      VersioningWarning vw = new VersioningWarning(new StringBuilder("An expected file not found: ").append(fileForReporting.getAbsolutePath()).toString(), 6, 0);
      vw.writeTo(backupLogWriter, transferStats);

      return false;
    }

    // Report files that cannot be read.
    new FileAccessChecker();
    // A null message means the file could be read. Any text is the cause and stops this file.
    String errorMessage = FileAccessChecker.checkReadable(candidateFile);

    if (errorMessage != null) {

      String theUser = System.getProperty("user.name", "Unknown");
      AppLog.log(40000, this,
          new StringBuilder("Read error 20015 occurred on file ").append(fileForReporting.getAbsolutePath()).append(" when accessed by ").append(theUser).append(". Cause: ").append(errorMessage)
          .append(".").toString());

      VersioningWarning vw = new VersioningWarning(new StringBuilder("Read error 20015 - ").append(fileForReporting.getAbsolutePath()).toString(), 6, 0);
      vw.writeTo(backupLogWriter, transferStats);
      return false;
    }

    // The candidate file names the file and gives its size and timestamp. The actual file holds
    // the bytes sent, which is the encrypted copy when a key is set.
    File actualFile = candidateFile, encryptedFile = null;
    FileEncryptor encryptor = null;
    boolean haveToDeleteTempFile = false;

    AppLog.log(10000, "SyncrifyClientBase", new StringBuilder("Processing: ").append(fileForReporting.getAbsolutePath()).append(", job number: ").append(bdHolder.getJobNumber()).toString());

    // If encrypt flag is on then we will call the encryptor to create an encrypted version of the file and then we will
    // back that up.
    if (keyForEncryption != null && keyForEncryption.trim().length() > 0) {
      encryptor = new FileEncryptor();

      try {

        AppLog.log(10000, "SyncrifyClientBase", new StringBuilder("Encrypting ").append(fileForReporting.getAbsolutePath()).toString());

        encryptedFile = TempFileManager.getInstance().createTempFile("encr");

        haveToDeleteTempFile = true;
        statusListener.displayStatus(new StringBuilder(String.valueOf(Messages.getInstance().getString("STS_ENCRYPTING", fileForReporting.getName()))).append("...").toString());

        encryptor.encrypt(candidateFile, encryptedFile, keyForEncryption, true);
        // The encrypted copy takes the source's timestamp, so the server sees the original
        // modification time.
        encryptedFile.setLastModified(candidateFile.lastModified());

      } catch (Throwable t) {

        String message = Messages.getInstance().getString("ERROR_UNABLE_TO_ENCRYPT", fileForReporting.getAbsolutePath(), t.getMessage());
        AppLog.log(40000, this, new StringBuilder("Unable to encrypt ").append(fileForReporting.getName()).append(". ").append(t.getMessage()).toString());

        VersioningWarning vw = new VersioningWarning(message, 6, 0);
        vw.writeTo(backupLogWriter, transferStats);

        return false;
      }
      actualFile = encryptedFile;
    }

    boolean answer = true;
    try {

      // Lock the file just before it is sent.
      if (ClientConfig.getInstance().isFileLockingEnabled()) {
        PathChangeChecker lockUtil = new PathChangeChecker();
        // A lock failure returns inside the try, so the finally block still logs the end of
        // processing.
        if (!lockUtil.tryLock(actualFile)) {
          String message = Messages.getInstance().getString("ERROR_UNABLE_TO_BACKUP", fileForReporting.getAbsolutePath(), "Unable to lock file prior to backup");

          VersioningWarning vw = new VersioningWarning(message, 6, 0);
          vw.writeTo(backupLogWriter, transferStats);

          return false;
        }
      }

      // The split decision uses the length of the unencrypted file. With the default of
      // 1099511627776 bytes (1024 GB), practically every file is patched whole.
      if (candidateFile.length() > maxFilePartSize) {
        // File will be transmitted/matched in different parts
        answer = backupLargeFile(bdHolder.getJobNumber(), tryToCompress, uid, password, profile, serverPath, topFolder, candidateFile, actualFile, remoteServer, serverUrl,
            backupLogWriter, folderForReporting, aCopyExistsOnTheServer);
      } else {
        // patch the file
        answer = patchRemoteFile(bdHolder.getJobNumber(), tryToCompress, uid, password, profile, serverPath, topFolder, candidateFile, actualFile, remoteServer, serverUrl,
            backupLogWriter, null, folderForReporting, aCopyExistsOnTheServer);
      }

      if (haveToDeleteTempFile) {
        // Record the checksum of the encrypted file before it is deleted.
        if (bdHolder.getProfile().isChecksumEnabled()) bdHolder.setChecksum(FileEncryptor.getChecksum(encryptedFile));
        encryptedFile.delete();
      }

    } catch (Exception ce) {
      // Exceptions are logged by message only. Other throwables below are logged with their stack
      // trace. Both produce an action 6 entry and return false.
      AppLog.log(40000, this, ce.getMessage());

      String message = Messages.getInstance().getString("ERROR_UNABLE_TO_BACKUP", fileForReporting.getAbsolutePath(), ce.getMessage());
      VersioningWarning vw = new VersioningWarning(message, 6, 0);
      vw.writeTo(backupLogWriter, transferStats);

      return false;
    }

    catch (Throwable t) {
      AppLog.log(40000, this, t.getMessage(), t);

      String message = Messages.getInstance().getString("ERROR_UNABLE_TO_BACKUP", fileForReporting.getAbsolutePath(), t.getMessage());
      VersioningWarning vw = new VersioningWarning(message, 6, 0);
      vw.writeTo(backupLogWriter, transferStats);

      return false;

    } finally {

      AppLog.log(10000, "SyncrifyClientBase", new StringBuilder("Processing finished for: ").append(fileForReporting.getAbsolutePath()).append(", job number: ").append(bdHolder.getJobNumber()).toString());

    }

    return answer;
  }

  /**
   * Backup a file larger than the maximum part size by splitting it into parts on the server and on the client, sending
   * each part and asking the server to rebuild the file from the parts.
   */
  private boolean backupLargeFile(final int jobNumber, final boolean tryToCompress, final String uid, final String password, final String profile, final String serverPath,
      final File topFolder, final File candidateFile, final File actualFile, final String remoteServer, final String serverUrl, final DataOutputStream backupLogWriter,
      File folderForReporting, boolean aCopyExistsOnTheServer) {

    // The same suffix is sent to the server and used to build the part names. Both sides must
    // agree on it.
    String suffix = ".syn_part";
    AppLog.log(10000, "SyncrifyClientBase", new StringBuilder("Have to split file into multiple chunks. File name: ").append(candidateFile.getAbsolutePath()).append(", server path = ").append(serverPath).toString());

    // Ask the server to split the file. If it answers 003 then the same
    // file is split on the client too.
    Map<String, String> map = new HashMap<String, String>(5);
    map.put("uid", uid);
    map.put("pwd", password);
    map.put("pn", profile);
    try {
      // Java always supports UTF-8, so the empty catch cannot be reached here.
      map.put("fn", new String(Base64Codec.encode(candidateFile.getName().getBytes("UTF-8"))));
      map.put("sp", new String(Base64Codec.encode(serverPath.getBytes("UTF-8"))));
    } catch (UnsupportedEncodingException e) {}

    map.put("en", "true");
    map.put("ji", String.valueOf(jobNumber));
    map.put("ps", String.valueOf(maxFilePartSize));
    map.put("st", "split");
    map.put("sfx", suffix);

    // Calculate maximum number of parts this file is going to create.
    FileSplitter splitter = new FileSplitter(null);
    // The part count is computed from the length of the file actually sent, which is the encrypted
    // copy when encryption is on.
    map.put("mxp", String.valueOf(FileSplitter.getPartCount(actualFile.length(), maxFilePartSize)));
    map.put("operation", "fsplit");

    String url = remoteServer.endsWith("/") ? remoteServer + "app" : remoteServer + "/app";

    String code = null;
    try {
      AppLog.log(10000, "SyncrifyClientBase", "Request sent to server to split files.");
      ServerPoster sp = new ServerPoster();
      code = sp.post(url, map);
    } catch (IOException ioe) {
      AppLog.log(40000, this, new StringBuilder("Unable to split files on the server. ").append(ioe.getMessage()).toString());
      return false;
    }

    if (code == null) {
      AppLog.log(40000, this, "Attempted to split file on the server but a null was recieved");
      return false;
    }

    code = code.trim();
    AppLog.log(10000, "SyncrifyClientBase", new StringBuilder("Server's response for splitting: ").append(code).toString());

    // 001 means the server failed, 002 means the whole file is sent unsplit, and 003 means both
    // sides split. Any other code is treated as a failure.
    if (code.equals("001")) {
      AppLog.log(40000, this, new StringBuilder("Unable to split file on the server. Code: ").append(code).toString());
      return false;
    }

    else if (code.equals("002")) {
      AppLog.log(10000, "SyncrifyClientBase", "Need up upload entire file");
      return patchRemoteFile(jobNumber, tryToCompress, uid, password, profile, serverPath, topFolder, candidateFile, actualFile, remoteServer, serverUrl,
          backupLogWriter, null, folderForReporting, aCopyExistsOnTheServer);
    }

    else if (code.equals("003")) {
      // Split file on the client
      List<File> fileParts = null;
      int size = 0;
      splitter = new FileSplitter(null);

      String value;
      ServerPinger pinger = null;
      // The pinger runs only while the client splits locally, and only for server builds above
      // 492. It is stopped in the finally block, even when splitting fails.
      if (serverBuildNumber > 492) {
        pinger = new ServerPinger(jobNumber, 12345L, serverUrl);
        pinger.start();
        value = "Pinging the server during matching process.";
        AppLog.log(10000, "SyncrifyClientBase", value);
      } else {
        value = "Server build is less than 492. Cannot ping.";
        AppLog.log(10000, "SyncrifyClientBase", value);
      }

      try {
        logMessage(1, Messages.getInstance().getString("STS_SPLITTING", candidateFile.getName()));

        // Split the file in the system's temp folder.
        splitter.setOutputFolder(System.getProperty("java.io.tmpdir"));
        AppLog.log(10000, "SyncrifyClientBase", new StringBuilder("Client will split files to ").append(splitter.getOutputFolder()).toString());
        // Old parts with the same suffix are deleted first, so parts from an earlier run cannot
        // mix with this split.
        splitter.deleteParts(actualFile.getAbsolutePath(), suffix);
        fileParts = splitter.split(actualFile.getAbsolutePath(), maxFilePartSize, suffix, jobNumber, -1);
        size = fileParts.size();
        value = new StringBuilder("Client splitting completed ").append(splitter.getOutputFolder()).toString();
        AppLog.log(10000, "SyncrifyClientBase", value);

      } catch (IOException ioex) {
        AppLog.log(40000, this, "Unable to split file on the client machine.");
        return false;

      } finally {
        if (pinger != null) pinger.stop();

      }

      // Wait for server to split the file
      try {
        // The wait reuses the same request map, which still carries "st" set to "split".
        if (!waitForFileSplitting(url, map)) {
          AppLog.log(40000, this, new StringBuilder("Waited too long for the server to split ").append(candidateFile.getName()).append(". Giving up.").toString());
          return false;
        }
        AppLog.log(10000, "SyncrifyClientBase", "Server splitting completed.");

      } catch (IOException ioe) {
        AppLog.log(40000, this, new StringBuilder("Error occurred while waiting for the server to split files. ").append(ioe.getMessage()).toString(), ioe);
        return false;
      }

      // Now transmit each file 1 at a time. When all parts have been uploaded then ask server to re-build the main file from the all received parts.
      if (size != 0 && fileParts != null) {
        AppLog.log(10000, "SyncrifyClientBase", "Successfully splitted files on both client and server.");

        // Each part writes to this list instead of the backup log. Only one combined record for
        // the whole file reaches the log.
        List<VersioningWarning> partLog = new ArrayList<VersioningWarning>(size);
        for (int i = 0; i < size; i++) {

          // Part names are 1-based and count the total. Part 2 of 3 of "/data/big.vhd" becomes
          // "/data/big.vhd.syn_part_2of3".
          File fileAfterSplitting = new File(new StringBuilder(String.valueOf(candidateFile.getAbsolutePath())).append(suffix).append("_").append((i + 1)).append("of").append(size)
              .toString()),
              actualSplittedFile = fileParts.get(i);

          AppLog.log(10000, "SyncrifyClientBase", new StringBuilder("Will upload: ").append(fileAfterSplitting.getAbsolutePath()).toString());
          // A failed part is only logged. The loop goes on and the rebuild is still requested.
          if (!patchRemoteFile(jobNumber, tryToCompress, uid, password, profile, serverPath, topFolder, fileAfterSplitting, actualSplittedFile, remoteServer, serverUrl, null,
              partLog, folderForReporting, aCopyExistsOnTheServer)) {
            AppLog.log(40000, this, new StringBuilder("Unable to match one part of a large file. File: ").append(fileAfterSplitting).toString());
          }
          // Local parts stay on disk until the JVM exits.
          fileParts.get(i).deleteOnExit();
        }

        // All parts have been processed, create a log record for the entire file
        VersioningWarning vw = new VersioningWarning();
        vw.setFileName(candidateFile.getAbsolutePath());
        vw.setAction(3);
        // The whole-file size is the sum of the bytes recorded for each part.
        vw.setSize(sumBytes(partLog));
        vw.writeTo(backupLogWriter, transferStats);
        transferStats.bytesTransferred += vw.getSize();

        // Ask the server to re-build the file from its parts.
        String ans = null;
        try {

          // The split request map is reused. Switching the step and adding the modification time
          // asks the server to rebuild the file with the source's timestamp.
          map.put("st", "rebuild");
          map.put("lmd", String.valueOf(candidateFile.lastModified()));
          ans = new ServerPoster().post(url, map);

        } catch (IOException ioex) {

          AppLog.log(40000, this, new StringBuilder("Unable to send message to rebuild file after splitting. ").append(ioex.getMessage()).toString());
          return false;

        }
        if (ans == null) {
          AppLog.log(40000, this, new StringBuilder("Unable to fetch response from server after merging parts for ").append(candidateFile.getAbsolutePath()).toString());
          return false;

        } else if (ans.equals("008")) {
          AppLog.log(40000, this, new StringBuilder("Server could not merge parts for ").append(candidateFile.getAbsolutePath()).toString());
          return false;

        } else {
          // Match of a large file was successful.
          return true;
        }
      } else {

        AppLog.log(40000, this, "Local file splitting did not generate any parts.");
        return false;
      }
    } else {
      AppLog.log(40000, this, "Unable to split file on the server. Invalid code returned. Could be due to a version mismatch");
      return false;
    }
  }

}
