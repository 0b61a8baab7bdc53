/*
 * Runs a synchronization from the command line. runFromArgs reads the options and the first two
 * positional arguments. A local target is updated through syncFile, which checksums the existing
 * target in blocks, matches the source against them, writes a delta and patches a new copy. That
 * copy replaces the target only when its MD5 equals the source's. A target starting with http: or
 * https: instead needs a user, password, profile and server path, and goes through a BackupEngine
 * that takes this object as its callbacks.
 */
package com.velronia.syncrify.client;

import com.velronia.circular.BlockSignature;
import com.velronia.circular.RsyncEngine;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.FileDigest;
import com.velronia.crypto.FileUtils;
import com.velronia.common.util.log.ErrorLogger;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;

/**
 * Console implementation of SyncCallbacks: messages go to standard output and errors to standard
 * error, and a stop is never requested.
 */
public final class ConsoleSync implements SyncCallbacks {
   private boolean verbose = false;
   private boolean debug = false;
   /**
    * Set by -h; when present, the block match map is also written to this file after patching.
    */
   private String hashMapPath = null;
   private String userId = null;
   private String password = null;
   private String profileName = null;
   private String serverPath;

   /**
    * The success flag is ignored; only the elapsed time is printed.
    */
   public final void onProgress(boolean success, long elapsed) {
      System.out.println("Backup completed in " + FileUtils.formatDuration(elapsed));
   }

   public final void onFileError(String message) {
      System.err.println(message);
   }

   public final void onFileSkipped(String message) {
      System.out.println(message);
   }

   public final boolean isCancelled() {
      return false;
   }

   public static void printUsage() {
      System.out.println("java -jar synasync.jar -console [OPTIONS] [SourceFile] [TargetFile|RomoteURL]\r\njava -jar synasync.jar -console [OPTIONS] [SourceDirectory] [TargetDirectory|RemoteURL]\r\n\r\nAvailable Options:\r\n\t-p:  Password\r\n\t-pr: Profile name\r\n\t-sp: Server path\r\n\t-u:  User Id\r\n\t-v:  Verbose\r\n");
   }

   /**
    * The console keeps no log file, so the file is ignored.
    */
   public final void setLogFile(File file) {
   }

   // Brings the local target file up to date with the source file by building and applying a block delta.
   private boolean syncFile(String sourcePath, String targetPath, StringBuffer errors) throws IOException {
      RsyncEngine encoder = new RsyncEngine();
      File sourceFile = new File(sourcePath);
      File targetFile;
      // With no existing target there is nothing to diff against, so the source is copied whole.
      if(!(targetFile = new File(targetPath)).exists()) {
         FileUtils.copyFile(sourceFile, targetFile);
         System.out.println("Target file was not available. A simple file copy was performed.");
         return true;
      }

      // The patched copy is written beside the target, named from the current time in
      // milliseconds, so the later rename stays in the same folder.
      File outputFile = new File(targetFile.getParent(), String.valueOf(System.currentTimeMillis()) + ".tmp");
      File deltaFile;
      (deltaFile = File.createTempFile("deltaf_", null)).deleteOnExit();
      long startTime = System.currentTimeMillis();
      // One block size, taken from both file lengths, must be used for the checksums, matching,
      // delta and patch alike.
      int blockSize = RsyncEngine.computeBlockSize(sourceFile.length(), targetFile.length());
      System.out.println("Block size: " + blockSize + ", total blocks: " + RsyncEngine.blockCount(sourceFile.length(), blockSize));
      int targetBlocks = RsyncEngine.blockCount(targetFile.length(), blockSize);
      // The checksum stream is presized at 20 bytes per target block; for example, 1000 blocks
      // gives 20000 bytes. The returned signatures are what the later steps use.
      BlockSignature[] signatures = encoder.writeChecksums(new ByteArrayOutputStream(targetBlocks * 20), targetFile, blockSize);
      // Indexing by the weak checksum lets each source window be looked up quickly during
      // matching.
      Map hashMap = encoder.indexByWeakChecksum(signatures);
      // flattenMatches lists every match of the map in sorted order for writeDelta; it does not
      // use the flag value 3.
      List hashes = RsyncEngine.flattenMatches(hashMap, (byte)3);
      // Scans the source against the target's index; this runs before writeDelta, which takes the
      // same map and list.
      encoder.findMatches(sourceFile, hashMap, blockSize, null, signatures.length, false, true);
      OutputStream debugStream = null;
      // Debug mode writes to fixed files under C:\temp, and debugStream is opened and closed only
      // in that mode.
      if(this.debug) {
         debugStream = new BufferedOutputStream(new FileOutputStream("c:\\temp\\debug.txt"));
      }

      encoder.writeDelta(sourceFile, deltaFile, hashMap, hashes, blockSize, debugStream);
      if(this.debug) {
         encoder.writeMatchLog(hashMap, new File("C:\\temp\\hashMap.txt"));
         FileUtils.copyFile(deltaFile, new File("C:\\temp\\delta.txt"));
         debugStream.close();
      }

      // Builds outputFile from the old target plus the delta; the target itself is not touched
      // until the result is verified.
      encoder.patchFile(signatures, blockSize, deltaFile, targetFile, outputFile);
      if(this.hashMapPath != null) {
         encoder.writeMatchLog(hashMap, new File(this.hashMapPath));
      }

      try {
         // The target is replaced only when the patched file's MD5 equals the source's; otherwise
         // the target is left unchanged.
         if(FileDigest.computeMd5(sourceFile).equals(FileDigest.computeMd5(outputFile))) {
            // The old target is deleted first because File.renameTo onto an existing file fails on
            // some platforms.
            if(!targetFile.delete()) {
               errors.append("Unable to delete target file " + targetFile.getAbsolutePath());
               return false;
            }
            if(outputFile.renameTo(targetFile)) {
               if(this.verbose) {
                  System.out.println("Successfully synchronized file in " + FileUtils.formatDuration(System.currentTimeMillis() - startTime));
               }

               return true;
            }
            // When the rename fails, the patched data is copied over the target and the temp file
            // is removed at exit. The method still returns false, and the message goes into
            // errors.
            errors.append("Unable to rename " + outputFile.getAbsolutePath() + " to " + targetFile.getAbsolutePath() + ", will copy it.");
            FileUtils.copyFile(outputFile, targetFile);
            outputFile.deleteOnExit();
         } else {
            errors.append("MD5 signatures do not match.");
         }
      } catch (VelroniaException e) {
         // A failure of hashing is logged and reported as a failed sync.
         ErrorLogger.log(ErrorLogger.ERROR, this, e.getMessage());
      }

      return false;
   }

   public final void runFromArgs(String[] args) {
      String source = null;
      String target = null;
      // Counts non-option arguments: the first is the source, the second the target, and any
      // further ones are ignored.
      int positional = 0;
      boolean compression = true;

      for(int index = 0; index < args.length; ++index) {
         String arg;
         // Every argument starting with "-" is an option, and unknown ones are skipped. An option
         // that takes a value consumes the next argument only if one exists, so a trailing "-u" is
         // ignored.
         if((arg = args[index]).startsWith("-")) {
            if(arg.equals("-h") && index + 1 < args.length) {
               this.hashMapPath = args[index + 1];
               ++index;
            }

            if(arg.equals("-u") && index + 1 < args.length) {
               this.userId = args[index + 1];
               ++index;
            }

            if(arg.equals("-p") && index + 1 < args.length) {
               this.password = args[index + 1];
               ++index;
            }

            if(arg.equals("-pr") && index + 1 < args.length) {
               this.profileName = args[index + 1];
               ++index;
            }

            if(arg.equals("-sp") && index + 1 < args.length) {
               this.serverPath = args[index + 1];
               ++index;
            }

            if(arg.equals("-v")) {
               this.verbose = true;
            }

            if(arg.equals("-debug")) {
               this.debug = true;
            }

            if(arg.equals("-nocompression")) {
               compression = false;
            }
         } else {
            if(positional == 0) {
               source = arg;
            } else if(positional == 1) {
               target = arg;
            }

            ++positional;
         }
      }

      // Both a source and a target are required; the server path is checked later for remote
      // targets.
      if(source != null && target != null) {
         String serverPath = this.serverPath;
         boolean isRemote = target.toLowerCase().startsWith("http:") || target.toLowerCase().startsWith("https:");
         if(!isRemote) {
            try {
               StringBuffer errors = new StringBuffer();
               if(!this.syncFile(source, target, errors)) {
                  System.out.println(errors.toString());
               }
            } catch (IOException e) {
               System.out.println(e.getMessage());
            }
         } else if(this.userId != null && this.userId.trim().length() != 0) {
            if(this.password != null && this.password.trim().length() != 0) {
               if(this.profileName != null && this.profileName.trim().length() != 0) {
                  if(serverPath != null && serverPath.trim().length() != 0) {
                     File sourceFile;
                     if(!(sourceFile = new File(source)).exists()) {
                        System.err.println("Source file/folder " + source + " not found. Cannot continue.");
                        printUsage();
                     } else {
                        BackupEngine client = new BackupEngine(this);
                        int status;
                        // The backup goes ahead only when startBackup returns a positive status.
                        // That status is then passed on to backupPath and sendMessage.
                        if((status = client.startBackup(target, this.userId, this.password, 1, null, this.profileName)) > 0) {
                           client.backupPath(status, compression, this.userId, this.password, this.profileName, sourceFile, target, serverPath, null, null, null, this.profileName);
                           // After the upload, the number of bytes the engine sent is reported
                           // back.
                           client.sendMessage(1, status, target, client.getBytesSent(), this.userId, this.profileName);
                        }
                     }
                  } else {
                     System.err.println("Server path is missing. Cannot continue.\r\n");
                     printUsage();
                  }
               } else {
                  System.err.println("Profile name is missing. Cannot continue.\r\n");
                  printUsage();
               }
            } else {
               System.err.println("Password is missing. Cannot continue.\r\n");
               printUsage();
            }
         } else {
            System.err.println("User ID is missing. Cannot continue.\r\n");
            printUsage();
         }
      } else {
         // A missing source or target only prints the usage text.
         printUsage();
      }
   }

   /**
    * The console shows no progress, so index updates are dropped.
    */
   public final void setProgress(int index) {
   }

   public final void setTotal(int percent) {
   }

   /** No question is put on the console: the answer is no. */
   public final boolean isExcluded(String question) {
      return false;
   }

   /**
    * Nothing is recorded for each file backed up on the console.
    */
   public final void onFileBackedUp(File remoteFile) {
   }
}
