/*
 * Shows a small window with a header, a progress bar and a status line while one backup profile
 * runs, and serves as that backup's monitor. The static runner access$100 loads the profile named
 * by the path, hands the frame to a ProfileBackupClient and then exits the JVM. Progress and
 * status updates always reach Swing on the event thread, either directly or through invokeLater.
 * Errors and the final report collect in a text buffer, which backupFinished writes to a
 * per-profile log in the home directory after it may email the report.
 */
package com.velronia.syncrify.client;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.io.File;
import java.io.IOException;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

import com.velronia.ui.widgets.GradientLabel;
import com.velronia.ui.status.StatusLabelPanel;
import com.velronia.common.util.HttpUtil;
import com.velronia.common.util.log.ErrorLogger;

public final class BackupProgressFrame extends JFrame implements BackupMonitor {
   /**
    * Stays at -1 until the backup reports a current item, and access$200 ignores progress while it
    * is -1; access$100 resets it before each run.
    */
   int completedItems = -1;
   /**
    * Set from the profile's entry count and used as the divisor when per-item percentages are
    * scaled to the whole run.
    */
   int totalItems = 0;
   private String profilePath;
   BackupProfile profile;
   JProgressBar progressBar = new JProgressBar();
   StatusLabelPanel statusLabel = new StatusLabelPanel();
   StringBuffer logBuffer = new StringBuffer(32000);
   private File logFile;

   public BackupProgressFrame(String profilePath) {
      this.profilePath = profilePath;
      JPanel panel = new JPanel(new BorderLayout());
      GradientLabel header;
      (header = new GradientLabel()).setText(" Executing backup");
      header.setHeaderColor(Color.gray);
      header.setPreferredSize(new Dimension(10, 20));
      this.progressBar.setPreferredSize(new Dimension(200, 40));
      this.statusLabel.setPreferredSize(new Dimension(300, 20));
      this.progressBar.setMinimum(0);
      this.progressBar.setMaximum(100);
      this.progressBar.setVisible(true);
      panel.add(header, "North");
      panel.add(this.progressBar, "Center");
      panel.add(this.statusLabel, "South");
      this.setSize(450, 70);
      this.add(panel);
   }

   /**
    * Builds the report from the temporary log file and the elapsed time. The report is emailed
    * only when a profile is loaded and has email enabled. A failed send is logged and does not
    * stop the log from being written.
    */
   public final void backupFinished(boolean success, long startTime) {
      ReportBuilder builder = new ReportBuilder();
      long now = System.currentTimeMillis();
      long elapsed = now - startTime;
      String report = builder.buildReport(success, this.logFile, elapsed, now, true);
      if (this.profile != null) {
         ProfileBackupClient client = new ProfileBackupClient(null);
         // The mail request goes to an operation URL built from the profile's own server URL.
         String url = ProfileBackupClient.buildOperationUrl(this.profile.getServerUrl(), "usps");
         String subject;
         if (success) {
            subject = "Backup ran successfully for profile: " + this.profile.getName();
         } else {
            subject = "Backup failed to run for profile: " + this.profile.getName();
         }

         try {
            if (this.profile.isEmailEnabled()) {
               client.sendEmail(url, this.profile.getUserId(), this.profile.getPassword(), subject, report);
            }
         } catch (IOException e) {
            ErrorLogger.log(40000, this, e.getMessage(), e);
         }
      }

      // A dashed separator line keeps the report apart from the messages and errors already in the
      // buffer.
      String newline = "\r\n";
      this.logBuffer.append(newline).append(newline).append("-------------------------------------------------------------------------").append(newline);
      this.logBuffer.append(report);
      String profileName = this.getProfileName();
      SyncrifyHome.getInstance();
      File logDir;
      // Creates the logs folder inside the home directory on first use.
      if(!(logDir = new File(SyncrifyHome.getHomeDirectory(), "logs")).exists()) {
         logDir.mkdirs();
      }

      // The log is named after the profile, so a path of "daily.syncrify" gives "daily.log".
      HttpUtil.writeFile(new File(logDir, profileName + ".log"), this.logBuffer.toString());
      // The temporary log is deleted only after its contents have gone into the report and the
      // written log.
      if(this.logFile != null) {
         this.logFile.delete();
      }

   }

   public final void logError(String message) {
      this.logBuffer.append("\r\nERROR: ").append(message).append("\r\n");
   }

   public final void logMessage(String message) {
      Runnable task = new StatusMessageTask(this, message);
      if (SwingUtilities.isEventDispatchThread()) {
         task.run();
      } else {
         SwingUtilities.invokeLater(task);
      }

   }

   /**
    * Removes the nine-character ".syncrify" suffix. The path must be at least that long, or
    * substring throws; "nightly.syncrify" gives "nightly".
    */
   final String getProfileName() {
      return this.profilePath.substring(0, this.profilePath.length() - ".syncrify".length());
   }

   /**
    * This monitor never asks the backup to stop.
    */
   public final boolean isStopRequested() {
      return false;
   }

   public final void setLogFile(File logFile) {
      this.logFile = logFile;
   }

   /**
    * Records how many items are done so far; access$200 combines it with the current item's
    * percentage.
    */
   public final void setCurrentIndex(int index) {
      this.completedItems = index;
   }

   public final void updateProgress(int percent) {
      Runnable task = new ProgressUpdateTask(this, percent);
      if (SwingUtilities.isEventDispatchThread()) {
         task.run();
      } else {
         SwingUtilities.invokeLater(task);
      }

   }

   // Loads the profile, runs its backup and then exits the application.
   static void access$100(BackupProgressFrame frame) {
      try {
         // No progress is shown until the backup sets the first index.
         frame.completedItems = -1;
         String profileName = frame.getProfileName();
         frame.profile = new BackupProfile(profileName);
         // A profile that cannot be read still ends through backupFinished as a failure, so a
         // report and a log are written.
         if (!frame.profile.load()) {
            frame.logBuffer.append("Unable to read backup profile");
            frame.backupFinished(false, 20L);
         } else {
            frame.totalItems = frame.profile.getEntries().size();
            new ProfileBackupClient(frame).runBackup(frame.profile);
         }
      } catch (Exception e) {
         // Any exception is only printed, and the exit below still runs.
         System.err.println(e.getMessage());
      }

      // The application ends after every run, whether it succeeded or failed.
      System.exit(0);
   }

   // Combines the progress of the current item with the items already completed.
   static void access$200(BackupProgressFrame frame, int percent) {
      int overall;
      // Each item gets an equal share of the bar, using integer division. For example, with 4
      // items, 2 done and 50% of the current one, 50/4 + 2*100/4 = 12 + 50 = 62. Results outside 0
      // to 99 are ignored. totalItems must not be zero once an index is set, or the division
      // throws.
      if (frame.completedItems != -1 && (overall = percent / frame.totalItems + frame.completedItems * 100 / frame.totalItems) >= 0 && overall < 100) {
         frame.progressBar.setValue(overall);
      }
   }
}
