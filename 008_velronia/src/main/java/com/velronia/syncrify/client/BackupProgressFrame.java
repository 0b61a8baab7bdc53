/*
 * Shows the progress of an unattended backup and collects its log; BackupStartTask passes this
 * frame to a BackupRunner as its listener. Progress and error updates are moved onto the Swing
 * event thread, error text also goes to BackupStatus, and status text is gathered in logBuffer.
 * When backupCompleted is called it builds a report from the temporary log file, may email it
 * through the profile's server, appends it to logBuffer, saves the buffer under the profile name
 * and deletes the temporary file. The restore, abort and thread-count callbacks do nothing here.
 */
package com.velronia.syncrify.client;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.io.File;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

import com.velronia.logging.ActivityLog;

public final class BackupProgressFrame extends JFrame implements BackupListener {

    /**
     * Index of the backup entry now running, set through updateCurrentlyRunningBackupIndex; -1
     * means none yet, and updateProgress ignores progress while it is -1.
     */
    int progressOffset;

    /**
     * Number of included objects in the profile, set by BackupStartTask. Every progress value in
     * updateProgress is divided by it, so it must be nonzero once progressOffset is set.
     */
    int fileCount;

    private String profileArgPath;

    ClientProfile profile;

    JProgressBar progressBar;

    com.velronia.ui.status.StatusLabelPanel statusPanel;

    /**
     * Holds error lines during the run and the full report at the end; backupCompleted saves its
     * whole contents.
     */
    StringBuffer logBuffer;

    private File logFile;

    String[] args;

    public BackupProgressFrame(final String profileArgPath, final String[] args) {
        super();

        this.progressOffset = -1;
        this.fileCount = 0;
        this.progressBar = new JProgressBar();
        this.statusPanel = new com.velronia.ui.status.StatusLabelPanel();
        this.logBuffer = new StringBuffer(32000);

        this.profileArgPath = profileArgPath;
        this.args = args;

        final widgets.ColorBanner banner = new widgets.ColorBanner();
        banner.setText(" " + com.velronia.syncrify.client.Messages.getInstance().getFormatted("LBL_EXECUTING_BACKUP", this.profileArgPath));

        // Any failure while loading the icon, including a missing resource, is ignored, so the
        // frame still opens with the default icon.
        try {
            final Class<? extends BackupProgressFrame> clazz = this.getClass();
            final ClassLoader classLoader = clazz.getClassLoader();
            final ImageIcon icon = new ImageIcon(classLoader.getResource("images/appicon.gif"));
            this.setIconImage(icon.getImage());
        } catch (Throwable t3) {
        }

        final JPanel panel = new JPanel(new BorderLayout());
        banner.setBannerColor(Color.gray);
        banner.setPreferredSize(new Dimension(10, 20));
        this.progressBar.setPreferredSize(new Dimension(200, 40));
        this.statusPanel.setPreferredSize(new Dimension(300, 20));
        this.progressBar.setMinimum(0);
        this.progressBar.setMaximum(100);
        this.progressBar.setVisible(true);
        panel.add(banner, "North");
        panel.add(this.progressBar, "Center");
        panel.add(this.statusPanel, "South");
        this.setSize(450, 70);
        this.add(panel);
        // The frame is both the owner whose close operation is switched and the parent of the
        // confirmation dialog.
        this.addWindowListener(new BackupCloseListener(this, this));
    }

    /**
     * Called when the backup ends: a status of 0 or more is success, elapsed the time taken in
     * milliseconds, emailOption the email level.
     */
    @Override
    public final void backupCompleted(final int status, final long elapsed, final int n2, final int emailOption, final String recipients) {
		final boolean succeeded = status >= 0;
        final BackupReportBuilder logBuilder = new BackupReportBuilder();
        final long currentTimeMillis;
        // elapsed is the time taken, so startTime is the start: 5000 ms taken and now 6000 ms gives 1000 ms.
        final long startTime = (currentTimeMillis = System.currentTimeMillis()) - elapsed;
        ActivityLog.log(ActivityLog.DEBUG, "SyncrifyClientAutoRun", "Backup completed");

        String log;
        // A null report is replaced by a fixed message, so the saved log and the email always have
        // a body.
        if ((log = logBuilder.buildReport(succeeded, this.logFile, startTime, currentTimeMillis, true)) == null) {
            ActivityLog.log(ActivityLog.ERROR, this, "Backup log is null. ");
            log = "Internal program error";
        }
        ActivityLog.log(ActivityLog.DEBUG, "SyncrifyClientAutoRun", "Size of log: " + log.length());

        // Without a profile the email step is skipped, but the report is still appended and saved
        // below.
        if (this.profile != null) {
            new ServerRequestClient();
            // The server URL is chosen by the index from getPreferredHostIndex.
            final String serverUrlPart = ServerRequestClient.buildOperationUrl(this.profile.getServerUrlForHost(this.getPreferredHostIndex()), "usps");
            String subject;
            // Each default subject is replaced by the custom subject from com.velronia.syncrify.common.ClientProfile when one
            // is set.
            if (succeeded) {
                if (status == 0) {
                    subject = Messages.getInstance().getFormatted("LOG_EMAIL_BACKUP_SUCCESS", this.profile.getProfileName());
                    if (com.velronia.syncrify.common.ClientProfile.getInstance().getEmailSubject4Success().length() > 0) {
                        subject = EmailSubjects.format(com.velronia.syncrify.common.ClientProfile.getInstance().getEmailSubject4Success(), this.profile.getProfileName(), this.profile.getUserEmail());
                    }
                } else {
                    subject = Messages.getInstance().getFormatted("LOG_BACKUP_FINISH_SUCCESS_WITH_ERRORS", this.profile.getProfileName());
                    if (com.velronia.syncrify.common.ClientProfile.getInstance().getEmailSubject4SuccessWithAtLeastOneError().length() > 0) {
                        subject = EmailSubjects.format(com.velronia.syncrify.common.ClientProfile.getInstance().getEmailSubject4SuccessWithAtLeastOneError(), this.profile.getProfileName(), this.profile.getUserEmail());
                    }
                }
            } else {
                subject = Messages.getInstance().getFormatted("LOG_EMAIL_BACKUP_FAILURE", this.profile.getProfileName());
                if (com.velronia.syncrify.common.ClientProfile.getInstance().getEmailSubject4Failure().length() > 0) {
                    subject = EmailSubjects.format(com.velronia.syncrify.common.ClientProfile.getInstance().getEmailSubject4Failure(), this.profile.getProfileName(), this.profile.getUserEmail());
                }
            }

            // A status of 0 is clean. A positive status still counts as success but takes the
            // with-errors subject, and a negative status is a failure.
            final boolean clean = succeeded && status == 0;
            // Level 0 always sends; LEVEL_ONE only after an unclean backup, LEVEL_TWO only after a clean one.
            final boolean toSendEmail = emailOption == 0 || (emailOption == com.velronia.syncrify.common.ClientProfile.LEVEL_ONE && !clean) || (emailOption == com.velronia.syncrify.common.ClientProfile.LEVEL_TWO && clean);
            // Sending needs both the profile's email switch and a matching level. With the switch
            // off and a matching level, nothing is sent and nothing is logged.
            if (this.profile.isSendEmail() && toSendEmail) {
                ActivityLog.log(ActivityLog.DEBUG, "SyncrifyClientAutoRun", "About to send email. Subject: " + subject);
                new BackupRunner(null).sendEmail(serverUrlPart, this.profile.getUserEmail(), this.profile.getWorkingPassword(), this.profile.getEmailRecipients(), subject, log, false, false);
                ActivityLog.log(ActivityLog.DEBUG, "SyncrifyClientAutoRun", "Email sent.");

            }
            if (!toSendEmail) {
                ActivityLog.log(ActivityLog.INFO, this, "Skipping sending emails.");
            }
        }

        final String newLine = "\r\n";
        // Two line breaks and a rule separate the earlier log text from the report.
        this.logBuffer.append(newLine).append(newLine).append("-------------------------------------------------------------------------").append(newLine);
        this.logBuffer.append(log);
        BackupReportBuilder.saveLog(this.getProfileName(), this.logBuffer);
        // The temporary log file received through setLogFile is deleted once its contents are
        // in the saved log.
        if (this.logFile != null) {
            this.logFile.delete();
        }
        ActivityLog.log(ActivityLog.DEBUG, "SyncrifyClientAutoRun", "Existing backupCompleted.");
    }

    @Override
    public final void displayStatus(final String status) {
        // Status text is stored as an ERROR line in the saved log rather than shown in the window.
        this.logBuffer.append("\r\nERROR: ").append(status).append("\r\n");
    }

    @Override
    public final void displayInfoMessage(final String message) {
        ActivityLog.log(ActivityLog.INFO, this, message);
    }

    @Override
    public final void displayError(final String message) {
        BackupStatus.getInstance().setStatus(message);
        final Runnable r = new AppendLogTask(this, message);
        // On the event thread the update runs at once; from any other thread it is queued, so it
        // may appear after this method returns.
        if (SwingUtilities.isEventDispatchThread()) {
            r.run();
        } else {
            SwingUtilities.invokeLater(r);
        }
    }

    /**
     * Per-file notices are ignored; only the overall percentage moves the bar.
     */
    @Override
    public final void fileProcessed(final String fileName, final int backupStatus, final long fileSize) {
    }

    @Override
    public final int getPreferredHostIndex() {
        // backupCompleted also uses this index to choose the server URL for the email.
        return PreferredHostSelector.getInstance().selectHost(this.profile);
    }

    final String getProfileName() {
        // Drops as many trailing characters as the extension has, without checking that they
        // match: with a four-character extension, a 12-character path keeps its first 8. A path
        // shorter than the extension throws StringIndexOutOfBoundsException.
        final String profileExt = ClientProfile.profileNameExt;
        return this.profileArgPath.substring(0, this.profileArgPath.length() - profileExt.length());
    }

    /**
     * This frame offers no way to abort, so both abort checks return false.
     */
    @Override
    public final boolean isRestoreAborted() {
        return false;
    }

    @Override
    public final boolean isBackupAborted() {
        return false;
    }

    /**
     * Restore completion is ignored by this frame.
     */
    @Override
    public final void restoreCompleted(final int fileCount, final int failureCount, final long startTime, final File log) {
    }

    @Override
    public final void setLogFile(final File file) {
        // Keeps the file as the temporary log that backupCompleted reads and then deletes.
        this.logFile = file;
    }

    @Override
    public final void updateCurrentlyRunningBackupIndex(final int progressOffset) {
        this.progressOffset = progressOffset;
    }

    @Override
    public final void updatePercentComplete(final int percentComplete) {
        // Follows the same rule as displayError: a direct call on the event thread and invokeLater
        // from any other thread.
        final Runnable r = new UpdateProgressTask(this, percentComplete);
        if (SwingUtilities.isEventDispatchThread()) {
            r.run();
        } else {
            SwingUtilities.invokeLater(r);
        }
    }

    static void updateProgress(final BackupProgressFrame frame, final int value) {
        int percent;
        // The percentage adds progress inside the current entry to the share of entries already
        // passed, using integer division. With fileCount 4, progressOffset 1 and value 50, the
        // result is 50/4 + 100/4 = 12 + 25 = 37. Results outside 0 to 99 are dropped, so this
        // method never sets the bar to 100.
        if (frame.progressOffset != -1 && (percent = value / frame.fileCount + frame.progressOffset * 100 / frame.fileCount) >= 0 && percent < 100) {
            frame.progressBar.setValue(percent);
        }
    }

	/**
	 * The thread-count callbacks are no-ops here.
	 */
	@Override
	public final void incrementThreadCount() {
	}

	@Override
	public final void decrementThreadCount() {
	}
}
