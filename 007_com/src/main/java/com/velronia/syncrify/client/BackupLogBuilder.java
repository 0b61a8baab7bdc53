/*
 * Builds the human-readable report shown after a backup run, and appends text to per-profile log
 * files. createBackupLog is the entry point: it either returns a placeholder when skipping is
 * requested, or delegates to buildLogText and turns any Throwable into a BackupLog flagged as an
 * error. buildLogText reads the binary log record by record, counts entries by status, and adds
 * byte totals, a result line and optional quota figures from the server. Its returned text places
 * the summary block before the per-file detail lines. saveProfileLog is independent of the builder
 * and rotates the profile log once it grows past a size limit.
 */
package com.velronia.syncrify.client;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;

import logging.Logger;
import app.crypt.ClientUtils;
import com.velronia.commons.util.GenericUtils;
import com.velronia.crypto.FileUtils;

public final class BackupLogBuilder
{
    public final BackupLog createBackupLog(ClientProfile clientProfile, int noErrors, File backupLog, long startTime,
            long endTime, boolean differentialBackup, int theLicenseType, boolean justSummary)
    {
        try
        {
            // Only the exact value "true" skips building; any other value, or no property, builds
            // the full log.
            if (System.getProperty("skip.log.creation", "false").equals("true"))
            {
                BackupLog backupLogObj = new BackupLog();
                backupLogObj.setErrorOccurred(false);
                backupLogObj.setLogText("Log building skipped upon user's request");
                return backupLogObj;
            } else
            {
                return buildLogText(clientProfile, noErrors, backupLog, startTime, endTime, differentialBackup, theLicenseType, justSummary);
            }
        }
        catch (Throwable t)
        {
            // Everything thrown while building, including Errors, is caught here, so callers
            // always get a BackupLog back and never an exception.
            Logger.log(Logger.ERROR, this, "Unable to backup log: " + t.getMessage());
            BackupLog backupLogObj = new BackupLog();
            backupLogObj.setErrorOccurred(true);
            backupLogObj.setLogText("Unable to build backup log");
            return backupLogObj;
        }
    }

    /**
     * Reads the backup log file and builds the log text buffer.
     * @param backupLog the backup log File
     */
    private BackupLog buildLogText(ClientProfile clientProfile, int noErrors, File backupLog, long startTime,
            long endTime, boolean differentialBackup, int theLicenseType, boolean justSummary)
    {
        long totalAmount = 0;
        long totalSaving = 0;
        // Elapsed milliseconds, later formatted for the "time elapsed" part of the summary.
        long timeTaken = endTime - startTime;
        String NL = "\r\n";

        StringBuffer logText = new StringBuffer();
        StringBuffer summary = new StringBuffer();
        String errorText = "";

        // A value of -1 or any positive value adds the "check log file" hint, so a failed run (-1)
        // shows both this hint and the failure message.
        if (noErrors == -1 || noErrors > 0)
        {
            errorText = Messages.getInstance().getMessage("LOG_CHECK_LOG_FILE") + NL;
        }

        // License type 1 adds a banner framed by two 75-character dash lines; its text is decoded
        // at run time by GenericUtils.unscramble.
        if (theLicenseType == 1)
        {
            StringBuffer b = new StringBuffer(1024);
            b.append(".smdlmnqhumd shenqo-mnm qn smdlmqdunf\n\r");
            b.append(",k`hbqdllnb ` mh cdrt da snmm`b sH .xkmn drt k`mnrqdo/dlng qne cdrt da m`b\n\r");
            b.append("cm` DDQE rh gbhgv ,mnhshcd k`mnrqdO xehqbmxR xa cds`qdmdf sqnodq otjb`A");

            String str1 = ClientUtils.padRight("", 75, '-');
            summary.append(str1).append(NL);
            summary.append(GenericUtils.unscramble(b.toString())).append(NL);
            summary.append(str1).append(NL).append(NL);
        }

        long totalFiles = 0;
        long totalErrors = 0;
        long totalEntireFiles = 0;
        long totalPartialFiles = 0;
        long totalRestored = 0;
        long totalDeleted = 0;
        boolean errorsWereEncountered = false;

        // Read through the log file and convert it to displayable text
        if (backupLog != null)
        {
            try
            {
                DataInputStream dis = new DataInputStream(new BufferedInputStream(new FileInputStream(backupLog)));
                while (true)
                {
                    String line;
                    try
                    {
                        // Each record is a length-prefixed modified UTF-8 string written with
                        // writeUTF, and the EOFException on the next read is the normal
                        // end-of-file signal.
                        line = dis.readUTF();
                    }
                    catch (EOFException e)
                    {
                        dis.close();
                        break;
                    }

                    if (line == null) continue;
                    LogEntry lob = new LogEntry();
                    if (!lob.parse(line)) continue;
                    // Differential backups drop status-2 records entirely, so those records add
                    // nothing to any count or byte total.
                    if (differentialBackup && lob.getStatus() == 2) continue;

                    if (lob.getStatus() == 1) totalEntireFiles++;
                    if (lob.getStatus() == 4) totalDeleted++;
                    if (lob.getStatus() == 8) totalRestored++;
                    // Statuses 5 and 8 both count as restored files.
                    if (lob.getStatus() == 5) totalRestored++;
                    if (lob.getStatus() == 3) totalPartialFiles++;

                    // Error records (6 or 7) are always listed, even in summary-only mode, and
                    // they alone set the error flag on the result.
                    if (lob.getStatus() == 6 || lob.getStatus() == 7)
                    {
                        logText.append(lob.getDescription()).append(" - ").append(lob.getFileName()).append(NL);
                        errorsWereEncountered = true;
                        totalErrors++;

                    } else if (lob.getStatus() == 0)
                    {
                        // A status-0 record is only logged; it still falls through to the byte
                        // totals below.
                        Logger.log(Logger.WARN, this,
                                "Encountered an invalid backup log holder. " + lob.toString());
                    } else if (!justSummary)
                    {
                        logText.append(lob.getFileName()).append(" - ").append(lob.getDescription());
                        logText.append(" - ").append(lob.getSize()).append(" bytes").append(NL);
                        totalFiles++;
                    } else
                    {
                        totalFiles++;
                    }

                    // Every parsed record that is not skipped adds its transferred size here,
                    // error records included.
                    totalAmount += lob.getSize();

                    if (lob.getFileSize() < lob.getSize())
                    {
                        Logger.log(Logger.WARN, this,
                                "Reporting size for " + lob.getFileName() + " is " + lob.getFileSize() + ", which is less than transferred size: "
                                        + lob.getSize());
                    }

                    // Savings equal reported file size minus transferred size, e.g. 1000 - 300 =
                    // 700 bytes saved. When the reported size is smaller, as warned above, the
                    // result is negative and lowers the total.
                    totalSaving += (lob.getFileSize() - lob.getSize());
                }
            }
            catch (Throwable t)
            {
                Logger.logWithCause(Logger.ERROR, this, t.getMessage(), t);
            }
        }

        String backupResult;

        // Backup was attempted
        if (noErrors >= 0)
        {
            // With noErrors 0 and no error records the result is plain success; with error records
            // it becomes "success with errors". Any negative noErrors reports failure.
            if (errorsWereEncountered)
            {
                backupResult = Messages.getInstance().format("LOG_BACKUP_FINISH_SUCCESS_WITH_ERRORS", ClientUtils.formatDateTime(startTime));
            } else
            {
                backupResult = Messages.getInstance().format("LOG_BACKUP_FINISH_SUCCESS", ClientUtils.formatDateTime(startTime));
            }
        } else
        {
            backupResult = Messages.getInstance().format("LOG_BACKUP_FINISH_FAILURE", ClientUtils.formatDateTime(startTime));
        }

        summary.append(backupResult).append(" ").append(Messages.getInstance().format("LOG_TIME_ELAPSED", ClientUtils.formatDuration(timeTaken)));

        summary.append(NL).append(errorText).append(NL);

        // Two blank lines end the detail section, which is appended after the summary at the end.
        logText.append(NL).append(NL);

        summary.append(Messages.getInstance().format("LOG_TOTAL_BYTES_XFERED", ClientUtils.formatSize(totalAmount))).append(NL);
        summary.append(Messages.getInstance().format("LOG_TOTAL_SAVINGS", ClientUtils.formatSize(totalSaving))).append(NL);
        summary.append(Messages.getInstance().format("LOG_TOTAL_FILES_XFERED", new Long(totalFiles))).append(NL);
        summary.append(Messages.getInstance().format("LOG_TOTAL_ERRORS", new Long(totalErrors))).append(NL);
        summary.append(Messages.getInstance().format("LOG_TOTAL_DELETED_FILES", new Long(totalDeleted))).append(NL);
        summary.append(Messages.getInstance().format("LOG_TOTAL_ENTIRE_FILES", new Long(totalEntireFiles))).append(NL);
        summary.append(Messages.getInstance().format("LOG_TOTAL_PARTIAL_FILES", new Long(totalPartialFiles))).append(NL);
        summary.append(Messages.getInstance().format("LOG_TOTAL_RESTORED_FILES", new Long(totalRestored))).append(NL);

        // Report quota
        if (clientProfile != null)
        {
            summary.append(NL);
            FileListFetcher api = new FileListFetcher();
            // This is a server call made with the profile's stored credentials; a null result
            // leaves the quota lines out of the summary.
            QuotaInfo quota = api.fetchQuota(clientProfile.getServerUrl(), clientProfile.getUserEmail(), clientProfile.getWorkingPassword(), clientProfile.getProfileName());

            if (quota == null)
            {
                // no quota to show
            } else
            {
                // A quota of zero or less is treated as having no limit, so only disk usage is
                // shown instead of "used/quota".
                if (quota.quotaBytes > 0)
                {
                    summary.append(Messages.getInstance().format("LOG_TOTAL_QUOTA", ClientUtils.formatSize(quota.usedBytes) + "/"
                            + ClientUtils.formatSize(quota.quotaBytes))).append(NL);
                } else
                {
                    summary.append(Messages.getInstance().format("LOG_TOTAL_DISK_USAGE", ClientUtils.formatSize(quota.usedBytes))).append(NL);
                }

                // Profile MIGHT have its own quota and therefore its own disk usage
                if (quota.profileBytes >= 0)
                {
                    summary.append(Messages.getInstance().format("LOG_TOTAL_PROFILE_DISK_USAGE", ClientUtils.formatSize(quota.profileBytes))).append(NL);
                }
            }
        }

        summary.append(NL);
        BackupLog backupLogObj = new BackupLog();
        backupLogObj.setLogText(summary.toString() + logText.toString());
        // The error flag reflects only status 6/7 records; noErrors does not change it.
        backupLogObj.setErrorOccurred(errorsWereEncountered);
        return backupLogObj;
    }

    public static void saveProfileLog(String profileID, StringBuffer log)
    {
        File profileLogDir = new File(ClientEnvironment.getInstance().getConfigFolder(), "logs");
        if (!profileLogDir.exists()) profileLogDir.mkdirs();
        File profileLogFile = new File(profileLogDir, profileID + ".log");
        // The limit comes from max.log.file.size and falls back to 5L << 20 = 5,242,880 bytes.
        // Only a log already larger than the limit is rotated, so the current append may push it
        // past the limit.
        if (profileLogFile.exists() && profileLogFile.length() > ClientUtils.parseSize(System.getProperty("max.log.file.size", "5mb"), 5L << 20))
        {
            // Only one older generation (".1") is kept; an existing one is deleted before the
            // rename.
            File backupLogFile = new File(profileLogFile.getAbsolutePath() + ".1");
            if (backupLogFile.exists()) backupLogFile.delete();
            profileLogFile.renameTo(backupLogFile);
            profileLogFile = new File(profileLogDir, profileID + ".log");
        }
        FileUtils.appendToFile(profileLogFile, log.toString());
    }
}
