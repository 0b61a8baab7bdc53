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

/**
 * Window shown during an unattended backup. It collects log text, sends the summary email and
 * saves the log when the backup ends.
 */
public final class BackupProgressFrame extends JFrame implements BackupListener {

    /**
     * -1 means no offset has been set, and progress updates are ignored until one is.
     */
    int progressOffset;

    /**
     * Divisor in updateProgress, so it must be nonzero before progressOffset is set.
     */
    int fileCount;

    private String profileArgPath;

    ClientProfile profile;

    JProgressBar progressBar;

    com.velronia.ui.status.StatusLabelPanel statusPanel;

    StringBuffer logBuffer;

    private File logFile;

    String[] args;

    public BackupProgressFrame(final String profileArgPath, final String[] args) {
        super();

        this.progressOffset = -1;
        this.fileCount = 0;
        this.progressBar = new JProgressBar();
        this.statusPanel = new com.velronia.ui.status.StatusLabelPanel();
        // Initial capacity only; the buffer grows as needed.
        this.logBuffer = new StringBuffer(32000);

        this.profileArgPath = profileArgPath;
        this.args = args;

        final widgets.ColorBanner l = new widgets.ColorBanner();
        l.setText(" " + com.velronia.syncrify.client.Messages.getInstance().getFormatted("LBL_EXECUTING_BACKUP", this.profileArgPath));

        try {
            final Class<? extends BackupProgressFrame> clazz = this.getClass();
            final ClassLoader classLoader = clazz.getClassLoader();
            // An icon that cannot be loaded is ignored; the frame just keeps the default icon.
            final ImageIcon icon = new ImageIcon(classLoader.getResource("images/appicon.gif"));
            this.setIconImage(icon.getImage());
        } catch (Throwable t3) {
        }

        final JPanel panel = new JPanel(new BorderLayout());
        l.setBannerColor(Color.gray);
        l.setPreferredSize(new Dimension(10, 20));
        this.progressBar.setPreferredSize(new Dimension(200, 40));
        this.statusPanel.setPreferredSize(new Dimension(300, 20));
        this.progressBar.setMinimum(0);
        this.progressBar.setMaximum(100);
        this.progressBar.setVisible(true);
        panel.add(l, "North");
        panel.add(this.progressBar, "Center");
        panel.add(this.statusPanel, "South");
        this.setSize(450, 70);
        this.add(panel);
        this.addWindowListener(new BackupCloseListener(this, this));
    }

    /**
     * Called when the backup ends: b is success, n the start time in milliseconds, n3 the email
     * level.
     */
    @Override
    public final void backupCompleted(final int status, final long n, final int n2, final int n3, final String recipients) {
		final boolean b = status >= 0;
        final BackupReportBuilder logBuilder = new BackupReportBuilder();
        final long currentTimeMillis;
        // n is the time taken, so n4 is the start time: 5000 ms taken and now 6000 ms gives 1000 ms.
        final long n4 = (currentTimeMillis = System.currentTimeMillis()) - n;
        ActivityLog.log(10000, "SyncrifyClientAutoRun", "Backup completed");

        String log;
        // A null log is replaced by a one-line placeholder, so the email and the saved log still
        // get written.
        if ((log = logBuilder.buildReport(b, this.logFile, n4, currentTimeMillis, true)) == null) {
            ActivityLog.log(40000, this, "Backup log is null. ");
            log = "Internal program error";
        }
        ActivityLog.log(10000, "SyncrifyClientAutoRun", "Size of log: " + log.length());

        if (this.profile != null) {
            new ServerRequestClient();
            // The server URL is chosen by the index from getThreadCount.
            final String serverUrlPart = ServerRequestClient.buildOperationUrl(this.profile.getServerUrlForHost(this.getPreferredHostIndex()), "usps");
            String subject2;
            // Each default subject is replaced by the custom subject from com.velronia.syncrify.common.ClientProfile when one
            // is set.
            if (b) {
                if (status == 0) {
                    subject2 = Messages.getInstance().getFormatted("LOG_EMAIL_BACKUP_SUCCESS", this.profile.getProfileName());
                    if (com.velronia.syncrify.common.ClientProfile.getInstance().getEmailSubject4Success().length() > 0) {
                        subject2 = EmailSubjects.format(com.velronia.syncrify.common.ClientProfile.getInstance().getEmailSubject4Success(), this.profile.getProfileName(), this.profile.getUserEmail());
                    }
                } else {
                    subject2 = Messages.getInstance().getFormatted("LOG_BACKUP_FINISH_SUCCESS_WITH_ERRORS", this.profile.getProfileName());
                    if (com.velronia.syncrify.common.ClientProfile.getInstance().getEmailSubject4SuccessWithAtLeastOneError().length() > 0) {
                        subject2 = EmailSubjects.format(com.velronia.syncrify.common.ClientProfile.getInstance().getEmailSubject4SuccessWithAtLeastOneError(), this.profile.getProfileName(), this.profile.getUserEmail());
                    }
                }
            } else {
                subject2 = Messages.getInstance().getFormatted("LOG_EMAIL_BACKUP_FAILURE", this.profile.getProfileName());
                if (com.velronia.syncrify.common.ClientProfile.getInstance().getEmailSubject4Failure().length() > 0) {
                    subject2 = EmailSubjects.format(com.velronia.syncrify.common.ClientProfile.getInstance().getEmailSubject4Failure(), this.profile.getProfileName(), this.profile.getUserEmail());
                }
            }

            // Clean means the backup succeeded and the log holds no errors.
            final boolean b2 = b && status == 0;
            // Level 0 always sends; LEVEL_ONE only after an unclean backup, LEVEL_TWO only after a clean one.
            final boolean b3 = n3 == 0 || (n3 == com.velronia.syncrify.common.ClientProfile.LEVEL_ONE && !b2) || (n3 == com.velronia.syncrify.common.ClientProfile.LEVEL_TWO && b2);
            if (this.profile.isSendEmail() && b3) {
                ActivityLog.log(10000, "SyncrifyClientAutoRun", "About to send email. Subject: " + subject2);
                final BackupRunner db;
                (db = new BackupRunner(null)).sendEmail(serverUrlPart, this.profile.getUserEmail(), this.profile.getWorkingPassword(), this.profile.getEmailRecipients(), subject2, log, false, false);
                ActivityLog.log(10000, "SyncrifyClientAutoRun", "Email sent.");

            }
            if (!b3) {
                ActivityLog.log(20000, this, "Skipping sending emails.");
            }
        }

        // The result log is appended after a divider, and the whole buffer is saved under the
        // profile name.
        final String string = "\r\n";
        this.logBuffer.append(string).append(string).append("-------------------------------------------------------------------------").append(string);
        this.logBuffer.append(log);
        BackupReportBuilder.saveLog(this.getProfileName(), this.logBuffer);
        // The temporary log file received through onFileRemoved is deleted once its contents are
        // in the saved log.
        if (this.logFile != null) {
            this.logFile.delete();
        }
        ActivityLog.log(10000, "SyncrifyClientAutoRun", "Existing backupCompleted.");
    }

    @Override
    public final void displayStatus(final String s) {
        // Status text goes into the saved log as an ERROR line, not onto the screen.
        this.logBuffer.append("\r\nERROR: ").append(s).append("\r\n");
    }

    @Override
    public final void displayInfoMessage(final String s) {
        ActivityLog.log(20000, this, s);
    }

    @Override
    public final void displayError(final String s) {
        // Updates the tracker right away; the status bar change runs on the event thread.
        BackupStatus.getInstance().setStatus(s);
        final Runnable r = new AppendLogTask(this, s);
        if (SwingUtilities.isEventDispatchThread()) {
            r.run();
        } else {
            SwingUtilities.invokeLater(r);
        }
    }

    @Override
    public final void fileProcessed(final String s, final int n, final long n2) {
    }

    @Override
    public final int getPreferredHostIndex() {
        // Returns a reachable server index for the profile, not a count of threads.
        return PreferredHostSelector.getInstance().selectHost(this.profile);
    }

    final String getProfileName() {
        final String profileExt = ClientProfile.profileNameExt;
        // Strips the profile extension, e.g. "daily" plus the extension gives "daily". The path
        // must end with it, or the cut is wrong.
        return this.profileArgPath.substring(0, this.profileArgPath.length() - profileExt.length());
    }

    @Override
    public final boolean isRestoreAborted() {
        return false;
    }

    @Override
    public final boolean isBackupAborted() {
        return false;
    }

    @Override
    public final void restoreCompleted(final int n, final int n2, final long n3, final File file) {
    }

    @Override
    public final void setLogFile(final File file) {
        // Keeps the file as the temporary log that reportProgress reads and then deletes.
        this.logFile = file;
    }

    @Override
    public final void updateCurrentlyRunningBackupIndex(final int progressOffset) {
        this.progressOffset = progressOffset;
    }

    @Override
    public final void updatePercentComplete(final int n) {
        // Swing components are changed only on the event thread, directly if already there.
        final Runnable r = new OwnerIndexRunnable(this, n);
        if (SwingUtilities.isEventDispatchThread()) {
            r.run();
        } else {
            SwingUtilities.invokeLater(r);
        }
    }

    static void updateProgress(final BackupProgressFrame frame, final int value) {
        int percent;
        // Example: fileCount 4, offset 1 and value 40 give 40/4 + 100/4 = 35. Values outside 0..99
        // are dropped.
        if (frame.progressOffset != -1 && (percent = value / frame.fileCount + frame.progressOffset * 100 / frame.fileCount) >= 0 && percent < 100) {
            frame.progressBar.setValue(percent);
        }
    }

	@Override
	public final void incrementThreadCount() {
	}

	@Override
	public final void decrementThreadCount() {
	}
}
