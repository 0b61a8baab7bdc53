/*
 * Shows a small progress window for an unattended backup of one profile and serves as that
 * backup's listener. BackupStarter fills in profile, totalItems and currentBackupIndex before the
 * run. Progress and status callbacks then update the bar and status line on the Swing event
 * thread, while errors pile up in logBuffer. When the run ends, backupCompleted builds the final
 * log, may email it, appends it to logBuffer and writes the whole buffer out under the profile's
 * base name.
 */
package com.velronia.syncrify.client;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

import app.util.FileUtils2;
import com.velronia.logging.Logger2;
import com.velronia.syncrify.ui.StatusPanel;
import com.velronia.syncrify.widgets.ColorBanner;

public final class BackupProgressFrame extends JFrame implements BackupListener {

	// Set externally
	private String profileFile;
	/**
	 * Read by BackupStarter, which scans these for the paired -sF and -tF options.
	 */
	String[] commandLineArgs;

	// Instance variables
	BackupProfile profile;
	
	// Progress and status items
	private JProgressBar progressBar = new JProgressBar();
	private StatusPanel statusPanel = new StatusPanel();
	private File logFile;
	/**
	 * -1 means no item index is known yet; updatePercentComplete drops progress reports until it
	 * changes.
	 */
	int currentBackupIndex = -1;
	/**
	 * Count of the profile's included objects, used as the divisor that splits the bar into equal
	 * slices per item.
	 */
	int totalItems = 0;
	
	/**
	 * Gathers error lines during the run and the final log text at the end; nothing is written to
	 * disk until backupCompleted.
	 */
	StringBuffer logBuffer = new StringBuffer(32000);

	

	/**
	 * Constructor
	 */
	public BackupProgressFrame(String profileFile, String[] args) {

		this.profileFile = profileFile;
		this.commandLineArgs = args;
		
		final BackupProgressFrame self = this;
		
		try {
			// Any failure to load the icon is swallowed so the frame still opens without it.
			setIconImage(new ImageIcon(getClass().getClassLoader().getResource("images/appicon.gif")).getImage());
		} catch (Throwable tr) {
		}
		
		JPanel panel = new JPanel(new BorderLayout());
		
		ColorBanner banner = new ColorBanner();
		banner.setText(" " + Messages.getInstance().getText("LBL_EXECUTING_BACKUP", profileFile));
		banner.setBannerColor(Color.gray);
		
		banner.setPreferredSize(new Dimension(10, 20));
		progressBar.setPreferredSize(new Dimension(200, 40));
		statusPanel.setPreferredSize(new Dimension(300, 20));
	
		progressBar.setMinimum(0);
		progressBar.setMaximum(100);
		progressBar.setVisible(true);
		
		panel.add(banner, BorderLayout.NORTH);
		panel.add(progressBar, BorderLayout.CENTER);
		panel.add(statusPanel, BorderLayout.SOUTH);
		
		setSize(450,70);
		add(panel);
		

		final JFrame frame = this;
		frame.addWindowListener(new WindowAdapter() {
			public final void windowClosing(WindowEvent e) {
				// Set before the prompt because Swing applies the default close operation only
				// after window listeners return, so the user's answer decides whether the
				// application exits.
				frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
				String[] yesNo = new String[2];
				yesNo[0] = Messages.getInstance().getText("BTN_YES");
				yesNo[1] = Messages.getInstance().getText("BTN_NO");
				if (!FileUtils2.confirm(self, 
					Messages.getInstance().getText("LBL_QUESTION"), 
					Messages.getInstance().getText("PROMPT_BACKUP_IN_PROGRESS"), 
					yesNo)) {
					
					// Declining the prompt switches to doing nothing, which keeps the window and
					// the backup running.
					frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
				}
			}
		});
		
	}
	
	// BEGIN Backup listener
	@Override
	public final void backupCompleted(int nBackupFailureCount, long timeElapsed, int nLicenseCode, 
			int triggerCondition, String errorEmailRecipients) {
		
		BackupLog log;
		BackupLogBuilder logBuilder = new BackupLogBuilder();
		
		long timeStamp = System.currentTimeMillis();
		
		// The start time is recovered from the elapsed time, e.g. now 10,000 ms and elapsed 4,000
		// ms give a start of 6,000 ms.
		long startTime = timeStamp - timeElapsed;
		Logger2.log(10000, "SyncrifyClientAutoRun", "Backup completed");
		
		if ((log = logBuilder.build(nBackupFailureCount, logFile, 
				startTime, timeStamp, true, nLicenseCode, 
				ClientConfig.getInstance().getLogSetting())) == null) {
		
			// An empty log with one message replaces a null build result, so the email and file
			// steps below still have text to use.
			log = new BackupLog();
			Logger2.log(40000, this, "Backup log is null. ");
			log.addMessage("Internal program error");
		}
		Logger2.log(10000, "SyncrifyClientAutoRun", "Size of log: " + log.getText().length());
		
		// Send email
		if (profile != null) {
			
			ServerClient cUtils = new ServerClient();
			String toEmail = profile.getEmailRecipients();
		
			String url = ServerClient.buildUrl(profile.getServerHost(this.getPreferredHostIndex()), "usps");
				
			String subject = null;
			EmailSubjectBuilder emailSubjectManager = cUtils.getSubjectBuilder(profile.getPreferredServerHost());
			
			// A negative count means the backup never ran, as when the profile cannot be read or
			// locked.
			if (nBackupFailureCount >= 0) {
						
				if (!log.hasErrors()) {

					subject = emailSubjectManager.getSuccessSubject(profile);
				} else {

					// Something went wrong
					subject = emailSubjectManager.getSuccessWithErrorsSubject(profile);
					
					// Change target recipient
					if (errorEmailRecipients != null && !errorEmailRecipients.isEmpty()) {
						
						toEmail = errorEmailRecipients;
					}
				}
			} else {
		
				subject = emailSubjectManager.getFailureSubject(profile);
					
				// Change target recipient
				if (errorEmailRecipients != null && !errorEmailRecipients.isEmpty()) {
						
					toEmail = errorEmailRecipients;
				}
			}
			
			// True if no issues
			boolean bNoIssue = nBackupFailureCount == 0;
					
			// Determine final decision on email notification
			boolean sendEmail = 
				triggerCondition == 0 || 
				( triggerCondition == ClientConfig.E_ON_BACKUP_ERROR && !bNoIssue ) || 
				( triggerCondition == ClientConfig.E_ON_BACKUP_SUCCESS && bNoIssue);
			
			// Send the email
			if (profile.isSendEmail() && sendEmail) {
				
				// Reached only when the profile enables email and the trigger matched. Trigger 0
				// always sends, the error trigger sends for any nonzero count including -1, and
				// the success trigger sends only for exactly 0. A count of 0 whose log has errors
				// gets the with-errors subject but still counts as success here.
				Logger2.log(10000, "SyncrifyClientAutoRun", "About to send email. Subject: " + subject);
					
				// Create an instance
				BackupRunner backupRunner = new BackupRunner(null);
				
				// Send the email
				backupRunner.sendEmail(url, profile.getUserEmail(), 
						profile.getPassword(), toEmail, subject, log.getText(), false, false);
				
				Logger2.log(10000, "SyncrifyClientAutoRun", "Email sent.");
			}
			
			if (!sendEmail) {
				
				Logger2.log(20000, this, "Skipping sending emails.");
			}
		}
		
		String newLine = "\r\n";
		
		// Logging
		logBuffer.append(newLine).append(newLine).append("-------------------------------------------------------------------------").append(newLine);
		logBuffer.append(log.getText());

		// Writes everything gathered, both earlier errors and this final log, so the temporary log
		// file can then be removed.
		BackupLogBuilder.writeLog(getProfileBaseName(), logBuffer);

		// Delete the log file now
		if (logFile != null) {
			
			logFile.delete();
		}

		Logger2.log(10000, "SyncrifyClientAutoRun", "Existing backupCompleted.");
	}
	
	@Override
	public final void decrementThreadCount() {
	}
	
	@Override
	public final void displayError(String msg) {
		
		// Errors only go into the buffer and never appear in the window.
		logBuffer.append("\r\nERROR: ").append(msg).append("\r\n");
	}

	@Override
	public final void displayInfoMessage(String msg) {

		Logger2.log(20000, this, msg);
	}
	
	@Override
	public final void displayStatus(final String msg) {
		
		// The shared status is updated at once on the calling thread, while the panel text is
		// changed only on the event thread.
		BackupStatus.getInstance().setStatus(msg);
		Runnable displayStatus = new Runnable() {
			
			@Override
			public final void run() {
				
				statusPanel.setMessage(msg);
			}
		};
		
		// Queue it on event queue if we are on separate thread
		if (SwingUtilities.isEventDispatchThread()) {
			
			displayStatus.run();
		} else {
			
			SwingUtilities.invokeLater(displayStatus);
		}
	}
	
	@Override
	public final void fileProcessed(String arg0, int arg1, long arg2) {
	}

	@Override
	public final int getPreferredHostIndex() {
		
		// The selector remembers its choice per profile name, so server probing happens only on
		// the first call for a profile.
		return PreferredHostSelector.getInstance().selectHost(profile);
	}
	
	final String getProfileBaseName() {
		
		String suffix = BackupProfile.profileExtension;
		
		// Removes as many trailing characters as the profile extension has, so profileFile must
		// end with that extension; "daily" plus the extension yields "daily".
		return profileFile.substring(0, profileFile.length() - suffix.length());
	}
	
	@Override
	public final void incrementThreadCount() {
	}
	
	@Override
	public final boolean isBackupAborted() {
		
		// Never reports an abort, so the only way to stop a run from this frame is to close it and
		// exit.
		return false;
	}

	@Override
	public final boolean isRestoreAborted() {
		
		return false;
	}

	@Override
	public final void restoreCompleted(int nFileCount, int nFailureCount, long duration, File logFile) {
	}

	@Override
	public final void setLogFile(File logFile) {
		
		this.logFile = logFile;
	}
	
	
	@Override
	public final void updateCurrentlyRunningBackupIndex(int index) {
		this.currentBackupIndex = index;
	}
	
	
	
	@Override
	public final void updatePercentComplete(final int percentComplete) {
		
		
		Runnable r = new Runnable() {
			
			@Override
			public final void run() {
				
				int totalPercent;
				
				if (currentBackupIndex == -1) {
					
					// This means we got a percent complete before even knowing
					// which profile we are working on. So ignore.
					return;
				}
				
				// Each item owns an equal slice of the bar, e.g. 4 items, index 1 and 50 percent
				// give 50/4 = 12 plus 100/4 = 25, so 37. totalItems must be above zero once an
				// index is set.
				totalPercent = percentComplete / totalItems;
				totalPercent += (currentBackupIndex * 100/totalItems);
				
				// Values outside 0 to 99 are dropped, so the bar never shows 100 from this path.
				if (totalPercent >= 0 && totalPercent < 100) {
					// Ignore illegal numbers
					
					progressBar.setValue(totalPercent);
				}
			}
		};
		
		// Queue it on event queue if we are on separate thread
		if (SwingUtilities.isEventDispatchThread()) {
			
			r.run();
		} else {
			
			SwingUtilities.invokeLater(r);
		}
	}
}
