package com.velronia.syncrify.cache;

import com.velronia.commons.util.GenericUtils;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.syncrify.protocol.ErrorResponse;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

/**
 * Holds the state of a sync job that is currently processing data in either
 * direction (client-to-server or server-to-client).
 * <br>
 * The method {@link Object#toString()} is written only for debugging purposes.
 */
public final class JobDataHolder {

   /**
    * Count of the number of instances that are currently in memory. This is used for
    * memory leak discovery.
    */
   public static long instanceCount = 0;
   
   /** Tracks active files being currently transferred. The key is the client's
    * thread name **/
   private Map activeFiles = new Hashtable(11);

   /** Identifies the back up profile name */
   private String profileName;

   /** Identifies a variety of options for this profile */
   private String backupOptions;

   /** The transfer mode from the backup options: 0 by default, 2 to send whole files, 3 for smart rsync */
   private int transferMode;
   
   /** Whether the job is currently performing the initial scanning or actual synchronization */
   private boolean scanning;

   /** Whether the job is paused or resumed
    */
   private boolean paused;
   
   /** Build number of the client running this job */
   private int clientBuild;
   
   /** Total number of bytes transferred by this job */
   private long bytesTransferred;
   
   /** The total number of unchanged files seen so far */
   private int unchangedFiles;
   
   /** The total number of files found in the current top level folder. This value may
    * change over time as the current scan progresses. */
   private int totalFiles = 0;

   /** The total number of top level folders in the current session. */
   private int totalTopLevelFolders = 0;
   
   /** The total number of files that have been completed in the current top level folder. */
   private int completedFiles = 0;

   /** The number of files of the received file list that need an action */
   private int changedFiles = 0;

   /** How files are compared with the client's: the encryption mode, whether the encryption
    * password is being changed (second phase), and the sync option. Nothing sets them yet, so a
    * job compares plain files. */
   private int compareMode = 0;
   private boolean compareOptions = false;
   private int compareFlags = 0;
   
   /**
    * The increment is not synchronized, so updates made at the same moment from several threads
    * can be lost.
    */
   public void addBytesTransferred(long bytes) {
      bytesTransferred += bytes;
   }
   
   /**
    * Returns the percent completion of this session. <br>
    * <br>
    * While no files have been counted or completed in the current top level folder,
    * the calculation is based on the completed top level folders (out of all the top 
    * level folders). Otherwise it is based on the completed files compared to the total 
    * file count, weighted by the top level folders when there is more than one.
    * @return the percent complete for this scan, or -1 if it cannot be computed yet
    */
   public int getPercentComplete() {
      
      // Progress is unknown while nothing is completed and the job is still on the first top level
      // folder or has not started one yet.
      if (completedFiles == 0 && topLevelIndex <= 1)
         return -1;
      
      // This also returns -1 while the file total is still zero in the first folder, even if some
      // files were completed.
      if (totalFiles == 0 && topLevelIndex <= 1) {
         // When the file count is not computed yet
         return -1;
      }
      
      // Compute the percentage of top level folders
      int pctTopLevelFolders = 0;
      int pctFiles = 0;
      
      
      if (totalFiles == 0 || completedFiles == 0) {
         // Only fully completed folders count. For example, folder 3 of 4 gives (2 * 100) / 4 =
         // 50. This divides by zero if totalTopLevelFolders is still 0.
         pctTopLevelFolders = ((topLevelIndex - 1) * 100) / totalTopLevelFolders;
         // A negative value, such as topLevelIndex 0 giving -100 / n, is reported as unknown. This
         // makes the negative test in the logging check below unreachable.
         if (pctTopLevelFolders < 0)
            return -1;
         
         // Integer value error checking
         if (pctTopLevelFolders > 100 || pctTopLevelFolders < 0)
            LoggingFW.log(LoggingFW.WARN, this, 
                    "Calculation error. Percentage: " + pctTopLevelFolders + 
                    ", currentTopLevelFolder = " + topLevelIndex + 
                    ", Total TLF = " + totalTopLevelFolders);
         // The result can be above 100 when topLevelIndex is larger than totalTopLevelFolders. It
         // is only logged, not clamped.
         return pctTopLevelFolders;
      }
      
      
      // For the actual completion of files as a percent complete of this top level folder
      pctFiles = (completedFiles * 100) / totalFiles;

      
      // With only one top level folder, the file percentage is returned as it is.
      if (totalTopLevelFolders > 1 && topLevelIndex > 0) {
         // For example, folder 2 of 4 with 50 of 100 files done gives 25 + 50 / 4 = 37.
         pctTopLevelFolders = ((topLevelIndex - 1) * 100) / totalTopLevelFolders;

         // Now we get a weighted % completion of TLF and file completion status
         int pctFinal = pctTopLevelFolders + (pctFiles / totalTopLevelFolders);
         
         // Integer value error checking
         if (pctFinal > 100 || pctFinal < 0)
            LoggingFW.log(LoggingFW.WARN, this, 
                       "Calculation error. Percentage: " + pctFinal + 
                       ", CTLF = " + topLevelIndex + ", TTLF = " + totalTopLevelFolders +
                       ", TCF = " + completedFiles + ", TF = " + totalFiles);
         
         // Integer division rounds each part down, so the result can be slightly lower than the
         // exact fraction.
         return pctFinal;
      }
      
      
      // Integer value error checking
      if (pctFiles > 100 || pctFiles < 0)
         LoggingFW.log(LoggingFW.WARN, this, 
                    "Calculation error. Percentage: " + pctFiles + 
                    ", TCF = " + completedFiles + ", Total Files = " + totalFiles);
      
      // completedFiles * 100 overflows an int above about 21 million completed files.
      return pctFiles;
   }
   
   /**
    * The current top level folder, counted from 1.
    */
   private int topLevelIndex = 0;

   /**
    * The progress mode of this job. <br />
    * <br />
    * <code>progressMode</code> is initialized to <code>-1</code> value to indicate that this value
    * does not hold useful data yet.
    */
   private int progressMode = -1;
   
   /**
    * The user's disk quota in bytes; above zero when a quota is set.
    */
   private long diskQuota;

   /**
    * The user's disk usage in bytes when the job started.
    */
   private long diskUsage;
   
   /**
    * Total bytes processed by the client during scanning.
    */
   private long bytesProcessed = 0;
   
   
   /**
    * The hash of the client's encryption key; 0 when the client does not encrypt.
    */
   private int encryptionKeyHash = 0;

   /**
    * Determines whether the job has been cancelled or not.
    */
   private boolean cancelled;
   
   /**
    * Name of the client directory being uploaded.
    */
   private String sourceDir;

   /**
    * The file separator used on the client.
    */
   private String clientFileSeparator;
   
   /**
    * The expiry time of the job. If this value is zero or less, the job can execute as long
    * as it pleases. For all other values, a value greater than the current system
    * time indicates that the job is valid; and a value less than the current
    * system time indicates that the job has expired.
    */
   private long expiryTime = -1;

   /**
    * The date and time when this operation was last seen
    */
   private long lastActivityTime;
   
   /**
    * The date and time when the job registry was last checked.
    */
   private long lastCheckTime;
   
   /**
    * The number of versions to keep for this job.
    */
   private int versionsToKeep = 0;
   
   /** Bandwidth limit for this job in KB per second; 0 means no limit */
   private int requiredBandwidthInKBPS;
   
   /** The time when this job started */
   private long startTime;

   
   /**
    * The latest status text of the job.
    */
   private String lastStatus;
   
   /**
    * The client's time zone offset in milliseconds.
    */
   private int timeZoneOffset;
   
   /**
    * Whether the client's encryption mode differs from the one recorded for the profile on the
    * server. By default, it is false
    */
   private boolean forceBackup;
   
   /**
    * The email id of the user that owns this job
    */
   private String userEmail;
   
   
   /**
    * Host name of the client.
    */
   private String clientHostName;
   
   
   /**
    * Constructor. Simply tracks the number of objects being created currently in the
    * memory.
    */
   public JobDataHolder() {
      // This counter is not synchronized, so creating objects on several threads at the same time
      // can lose counts.
      instanceCount ++;
   }
   
   public void addBytesProcessed(long delta) {
      bytesProcessed += delta;
   }

   /**
    * Removes all elements from activeFiles list.
    */
   public void clearActiveFiles() {
      activeFiles.clear(); 
   }
   
   /**
    * Decrements the instance count.
    */
   @Override
   public void finalize() {
      // Runs only when the garbage collector finalizes the object, so instanceCount can lag behind
      // the real number of live objects.
      instanceCount --;
   }

   /** Returns the active file associated with the given thread name */
   public FileSyncState getActiveFile(String name) {
      // Returns null when the thread has no active file. Hashtable also rejects a null name.
      return (FileSyncState) activeFiles.get(name);
   }
   
   /**
    * Returns the number of active files currently in progress.
    * 
    * @return total number of files being currently processed.
    */
   public int getActiveFileCount() {
      return activeFiles.size();
   }

   /** Returns an iterator that can be used to get each of the active files */
   public Iterator getActiveFiles() {
      // The iterator is not a snapshot. Adding or removing a file while iterating can throw
      // ConcurrentModificationException.
      return activeFiles.values().iterator();
   }

   
   /**
    * Returns the backup options of this session.
    */
   public String getBackupOptions() {
      return backupOptions;
   }

   /**
    * The transfer mode of this job.
    */
   public int getTransferMode() {
      return transferMode;
   }

   /**
    * Returns the build number of the client running this job
    */
   public int getClientBuild() {
      return clientBuild;
   }


   
   /**
    * Returns the total number of bytes transferred by this job so far
    */
   public long getBytesTransferred() {
      return bytesTransferred;
   }

   
   /**
    * The IP of the client making this request. 
    */
   public String getClientIp() {
      return clientIp;
   }
   /**
    * The host name of the client making this request. 
    */
   public String getClientHost() {
      return clientHost;
   }
   /** 
    * The client IP of this request.
    */
   private String clientIp;

   /** 
    * The client host of this request.
    */
   private String clientHost;
   
   
   /**
    * Returns the progress mode for this session.
    */
   public int getProgressMode () {
      return progressMode;
   }
   /**
    * Direction of this job: <code>0</code> for client-to-server, <code>2</code> for
    * server-to-client and <code>1</code> for two-way sync.
    */
   public int getDirectionCode() {
      // The ErrorResponse object created here is discarded right away. Only the static isFlagSet
      // calls below use ErrorResponse.
      new ErrorResponse(0, 0L);
      // Flags are tested in order 4, 3, 5, so when more than one is set, client-to-server takes
      // precedence.
      if (ErrorResponse.isFlagSet(backupOptions, 4)) {
         LoggingFW.log(LoggingFW.DEBUG, "JobDataHolder", "Direction is Client-to-Server");
         return 0;
      }
      if (ErrorResponse.isFlagSet(backupOptions, 3)) {
         LoggingFW.log(LoggingFW.DEBUG, "JobDataHolder", "Direction is Server-to-Client");
         return 2;
      }
      if (ErrorResponse.isFlagSet(backupOptions, 5)){
         LoggingFW.log(LoggingFW.DEBUG, "JobDataHolder", "Direction is Two-way sync");
         return 1;
      }
   
      // If we are here, the backupOptions value is NOT valid
      LoggingFW.log(LoggingFW.ERROR, this, "Invalid value found in the backupOptions field: " + backupOptions +
              ". Assuming client-to-server direction.");

      // Default
      return 0;      
   }
   
   
   /** 
    * Returns the user's disk quota in bytes
    */
   public long getDiskQuota() {
      return diskQuota;
   }
   /** 
    * Returns the user's disk usage in bytes when the job started
    */
   public long getDiskUsage() {
      return diskUsage;
   }
   
   public long getBytesProcessed() {
      return bytesProcessed;
   }

   public int getEncryptionKeyHash() {
      return encryptionKeyHash;
   }

   public String getSourceDir() {
      return sourceDir;
   }
   public String getClientFileSeparator() {
      return clientFileSeparator;
   }

   /**
    * The date and time when this operation was last seen
    */
   public long getLastActivityTime() {
      return lastActivityTime;
   }
   
   /**
    * The date and time when the job registry was last checked.
    */
   public long getLastCheckTime() {
      return lastCheckTime;
   }
   
   /**
    * The number of versions to keep for this job.
    */
   public int getVersionsToKeep() {
      return versionsToKeep;
   }

   /** 
    * Name of the profile being executed
    */
   public String getProfileName() {
      return profileName;
   }


   /** 
    * Bandwidth limit for this job in KB per second
    */
   public int getRequiredBandwidthInKBPS() {
      return requiredBandwidthInKBPS;
   }


   /** 
    * The time when this job started
    */
   public long getStartTime() {
      return startTime;
   }


   /**
    * The latest status text of the job.
    */
   public String getLastStatus() {
      return lastStatus;
   }


   /**
    * The client's time zone offset in milliseconds.
    */
   public int getTimeZoneOffset() {
      return timeZoneOffset;
   }

   
   
   /**
    * Returns whether the client's encryption mode differs from the profile's on the server.
    */
   public boolean isForceBackup() {
      return forceBackup;
   }


   /**
    * For example, "2 of 5". This is the raw index, so it reads "0 of n" before the first folder
    * starts.
    */
   public String getProgressText() {
      return topLevelIndex + " of " + totalTopLevelFolders;
   }


   /**
    * Number of completed files in the current top level folder
    */ 
   public int getCompletedFiles() {
      return completedFiles;
   }

   /**
    * The total number of unchanged files that have been seen so far.
    */
   public int getUnchangedFiles() {
      return unchangedFiles;
   }

   
   /** 
    * Total files in the current top level folder
    */
   public int getTotalFiles() {
      return totalFiles;
   }
   
   /**
    * Returns the email of the user that owns this job.
    */
   public String getUserEmail() {
      return userEmail;
      
   }


   

   /**
    * Increments the top level folder index by one.
    */
   public void incrementTopLevelFolders() {
      topLevelIndex ++;
   }

   /**
    * Increments the number of completed files in the current top level folder.
    */
   public void incrementCompletedFiles() {
      completedFiles ++;
   }

   public void resetChangedFiles() {
      changedFiles = 0;
   }

   public void incrementChangedFiles() {
      changedFiles ++;
   }

   /**
    * Whether the whole file list of the current folder has been received from the client: the
    * flag that isCancelled reads, as SingleFolderInitialRequestC2S sets it at the list's end.
    */
   public void setFileListReceived(boolean fileListReceived) {
      this.cancelled = fileListReceived;
   }

   public int getCompareMode() {
      return compareMode;
   }

   public boolean getCompareOptions() {
      return compareOptions;
   }

   public int getCompareFlags() {
      return compareFlags;
   }
   
   /**
    * Increments the total number of files in the current top level folder.
    */
   public void incrementTotalFiles() {
      totalFiles ++;
   }
   
   /**
    * Determines whether the job is currently scanning files (<code>true</code>), 
    * or doing actual synchronization (<code>false</code>)
    * @return shows the current mode of the client
    */
   public boolean isScanning() {
      return scanning;
   }
   
   
   /**
    * Determines whether the job has been paused
    * @return <code>true</code> if the job has been paused, <code>false</code> if it is running
    */
   public boolean isPaused() {
      return paused;
   }

   
   /**
    * Returns whether this job has been cancelled or not.
    */
   public boolean isCancelled() {
      return cancelled;
   }
   
   
   /**
    * Returns whether the current time exceeds the set expiry time.
    * 
    * @return <code>true</code> if an expiry time is set and it is earlier than the 
    *   current system time.
    */
   public boolean isExpired() {
      // Any value of zero or less, including the default -1, means the job never expires.
      if (expiryTime <= 0)
         return false;
      
      // The job counts as expired only once the current time has passed the expiry time. Equal
      // times are not expired.
      if (expiryTime < System.currentTimeMillis())
         return true;
      
      return false;
   }
   
   /**
    * Checks whether this job has been idle for longer than JobRegistry.idleHours.
    */
   public boolean isIdle() {
      // Reads JobRegistry.idleHours on every call, so a change to that setting takes effect at
      // once.
      return isIdleForHours(JobRegistry.STALE_HOURS);
   }
   
   
   /**
    * Checks whether the last activity of this job is more than the given number of
    * hours ago.
    */
   public boolean isIdleForHours(int idleHours) {
      // Idle means the last activity is more than idleHours hours ago. For example, with 2 hours,
      // activity at 10:00 is idle after 12:00. A lastActivityTime of 0 always counts as idle.
      if (System.currentTimeMillis() - (3600000L * idleHours) > lastActivityTime)
         return true;
      else
         return false;
   }
   


   /**
    * Removes an active file entry for the given thread name.
    */
   public void removeActiveFile (String threadName, int modeCode) {
      // Removing a thread name that is not present is harmless. It is only logged when debug
      // logging is on.
      FileSyncState fss = (FileSyncState) activeFiles.remove(threadName);
      
      if (LoggingFW.isDebugEnabled("JobDataHolder")) {
         if (fss == null) {
            LoggingFW.log(LoggingFW.DEBUG, "JobDataHolder",
                    "Removing active file. Source: " + modeCode +
                    ", thread name: " + threadName +
                    ", client IP: " + clientIp +
                    ", user: " + userEmail +
                    ", active file not found. WEIRD???"); 
         } else {
            LoggingFW.log(LoggingFW.DEBUG, "JobDataHolder",
                    "Removing active file. Source: " + modeCode +
                    ", thread name: " + threadName +
                    ", client IP: " + clientIp +
                    ", user: " + userEmail +
                    ", Job: " + fss.getIndex() +
                    ", File name on server: " + fss.getFile()); 
         }
      }
   }

   /**
    * Adds a new active file entry for the given thread name.
    */
   public void addActiveFile (FileSyncState fss, String threadName) {

      if (LoggingFW.isDebugEnabled("JobDataHolder")) {
         long jobno = -1;
         // jobno stays -1 in the log when fss is null.
         if (fss != null)
            jobno = fss.getIndex();
         
         LoggingFW.log(LoggingFW.DEBUG, "JobDataHolder",
                 "Adding active file. ThreadName: " + threadName +
                 ", client IP: " + clientIp +
                 ", user: " + userEmail +
                 ", Job:" + jobno);
      }
      
      // Hashtable throws a NullPointerException for a null fss or a null threadName. Any earlier
      // file for the same thread is replaced.
      activeFiles.put(threadName, fss);
   }
   
   /**
    * Sets whether the job is currently scanning files (<code>true</code>), 
    * or doing actual synchronization (<code>false</code>)
    * @param scanning shows the current mode of the client
    */
   public void setScanning (boolean scanning) {
      this.scanning = scanning;
   }

   
   /**
    * Sets whether the job is paused.
    */
   public void setPaused (boolean paused) {
      this.paused = paused;
   }
   
   
   /**
    * Sets the backup profile options of this session
    */
   public void setBackupOptions(String backupOptions) {
      this.backupOptions = backupOptions;
   }


   /**
    * Sets the transfer mode of this job.
    */
   public void setTransferMode(int transferMode) {
      this.transferMode = transferMode;
   }

   
   /**
    * Sets the build number of the client running this job 
    */
   public void setClientBuild(int clientBuild) {
      this.clientBuild = clientBuild;
   }


   /**
    * The IP of the client making this request. 
    */
   public void setClientIp(String clientIp) {
      this.clientIp = clientIp;
   }
   /**
    * The host name of the client making this request. 
    */
   public void setClientHost(String clientHost) {
      this.clientHost = clientHost;
   }
   

   /**
    * Sets the current top level folder. When it changes (or is still 0), the file
    * counters are reset.
    */
   public void setTopLevelIndex(int currentTopLevelFolder) {
      
      // Track progress folder wise
      if (currentTopLevelFolder != this.topLevelIndex || this.topLevelIndex == 0) {
         // Called with the same index while it is still 0, the counters are reset every time. For
         // any other index, they reset only when the index changes.
         this.topLevelIndex = currentTopLevelFolder;
         totalFiles = 0;
         completedFiles = 0;
         // This message is logged at every reset.
         LoggingFW.log(LoggingFW.DEBUG, this, "Resetting totalFiles and totalCompletedFiles to 0");   
      }   
   }
   
   
   public void setProgressMode(int progressMode) {
      this.progressMode = progressMode;
   }
   
   /** 
    * Stores the user's disk quota in bytes.
    */
   public void setDiskQuota(long diskQuota) {
      this.diskQuota = diskQuota;
   }
   
   /** 
    * Stores the user's disk usage in bytes. 
    */
   public void setDiskUsage(long diskUsage) {
      this.diskUsage = diskUsage;
   }
   
   /**
    * Sets the hash of the client's encryption key.
    */
   public void setEncryptionKeyHash (int encryptionKeyHash) {
      this.encryptionKeyHash = encryptionKeyHash;
   }

   
   /**
    * Sets the cancelled property
    */
   public void setCancelled(boolean cancelled) {
      this.cancelled = cancelled;
   }
   
   
   /**
    * Name of the client directory being uploaded.
    */
   public void setSourceDir(String currentSourceDir) {
      this.sourceDir = currentSourceDir;
   }
   /** The file separator used on the client */
   public void setClientFileSeparator(String clientFileSeparator) {
      this.clientFileSeparator = clientFileSeparator;
   }
   
   
   /**
    * Sets the expiry time of the job. A value of zero or less means the job never
    * expires.
    */
   public void setExpiryTime (long expiryTime) {
      this.expiryTime = expiryTime;
   }


   /**
    * The date and time when this operation was last seen
    */
   public void setLastActivityTime(long lastActivityTime) {
      this.lastActivityTime = lastActivityTime;
   }


   /**
    * The date and time when the job registry was last checked.
    */
   public void setLastCheckTime (long lastCheckTime) {
      this.lastCheckTime = lastCheckTime;
   }


   /**
    * Sets the number of versions to keep for this job.
    */
   public void setVersionsToKeep (int versionsToKeep) {
      this.versionsToKeep = versionsToKeep;
   }

   
   /** 
    * Name of the profile being executed
    */
   public void setProfileName(String profileName) {
      this.profileName = profileName;
   }


   /** 
    * Bandwidth limit for this job in KB per second. 
    */
   public void setRequiredBandwidthInKBPS(int requiredBandwidthInKBPS) {
      this.requiredBandwidthInKBPS = requiredBandwidthInKBPS;
   }


   /** 
    * The time when this job started
    */
   public void setStartTime(long startTime) {
      this.startTime = startTime;
   }


   /**
    * The latest status text of the job.
    */
   public void setLastStatus(String lastStatus) {
      this.lastStatus = lastStatus;
   }


   /**
    * The client's time zone offset in milliseconds.
    */
   public void setTimeZoneOffset(int timeZoneOffset) {
      this.timeZoneOffset = timeZoneOffset;
   }


   /**
    * Sets whether the client's encryption mode differs from the profile's on the server.
    */
   public void setForceBackup(boolean forceBackup) {
      this.forceBackup = forceBackup;
   }


   
   /**
    * Sets the total number of unchanged files.
    */
   public void setUnchangedFiles(int unchangedFiles) {
      this.unchangedFiles = unchangedFiles;
   }
   
   
   /**
    * Total files in the current top level folder
    */
   public void setTotalFiles(int totalFiles) {
      this.totalFiles = totalFiles;
   }
   
   
   /**
    * The total number of top level folders in the current session.
    */
   public void setTotalTopLevelFolders (int totalNonEmptyTopLevelFolders) {
      this.totalTopLevelFolders = totalNonEmptyTopLevelFolders;
   }

   
   
   /**
    * Only some of the fields are included.
    */
   @Override
   public String toString() {

      StringBuffer sb = new StringBuffer(512);
      sb.append("       Client IP: ").append(clientIp).append("\r\n");
      sb.append("      User Email: ").append(userEmail).append("\r\n");
      sb.append("    Profile name: ").append(profileName).append("\r\n");
      sb.append("      Started on: ").append(GenericUtils.formatDateTime(startTime)).append("\r\n");
      sb.append("Last activity on: ").append(GenericUtils.formatDateTime(lastActivityTime)).append("\r\n");
      sb.append("     Last status: ").append(lastStatus).append("\r\n");
      return sb.toString();
   }

   /**
    * The email id of the user that owns this job
    * 
    * @param userEmail
    */
   public void setUserEmail(String userEmail) {
      this.userEmail = userEmail;
   }


   public String getClientHostName() {
      return clientHostName;
   }
   

   public void setClientHostName(String clientHostName) {
      this.clientHostName = clientHostName;
   }
}
