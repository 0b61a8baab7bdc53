/*
 * Runs one profile's backup without user interaction and shows its progress in a small frame.
 * runBackup loads the profile named by the path, picks a reachable server when several are listed,
 * and reads the optional -sF/-tF file arguments. It then locks the profile, hands it to a
 * BackupSyncClient with this frame as listener, unlocks it and ends the process. While the client
 * runs it calls back here: error entries collect in logBuffer, addFolder records the log file, and
 * display updates are passed to the Swing event thread. backupCompleted turns the results into a
 * report, may e-mail it, and writes logBuffer to the profile's log.
 */
package com.velronia.syncrify.client;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.io.File;
import java.io.IOException;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

import com.velronia.ui.gradient.GradientLabel;
import com.velronia.ui.status.MemoryStatusPanel;
import com.velronia.archive.CommonUtils;
import util.Tokenizer;
import com.velronia.logging.Logger2;

/**
 * Shows the progress of a backup run and collects its log. It implements the BackupListener
 * interface so it can be notified of backup events.
 */
public final class BackupProgressFrame extends JFrame implements BackupListener {

	/**
	 * Holds the folder position set by setTotalFolders. The value -1 makes updateProgress do
	 * nothing, and runBackup resets it to -1 before each run.
	 */
	int completedCount = -1;
	/**
	 * Number of folders in the profile, set in runBackup and used as the divisor in
	 * updateProgress.
	 */
	int totalCount = 0;

	JProgressBar progressBar = new JProgressBar();
	ClientProfile profile;
	
	MemoryStatusPanel statusBar = new MemoryStatusPanel();
	/**
	 * Text written to the profile's log file at the end. Error entries from setCurrentFile and the
	 * final report accumulate here.
	 */
	StringBuffer logBuffer = new StringBuffer(32000);
	
	private File logFile;

	String[] args;

	private String profilePath;

	/**
	 * Position, in the profile's comma-separated server list, of the server that answered the
	 * version probe. It stays 0 when only one server is listed or none answers, and
	 * backupCompleted uses it to build the e-mail URL.
	 */
	int serverIndex = 0;

	/**
	 * Constructor
	 */
	public BackupProgressFrame(String profilePath, String[] args) {
		this.profilePath = profilePath;
		this.args = args;
		
		// A missing icon is ignored, and the frame keeps its default icon.
		try { setIconImage(new ImageIcon( ClassLoader.getSystemResource( "images/appicon.gif" ) ).getImage() );
		} catch (Exception e ) {}

		JPanel content = new JPanel( new BorderLayout());
		GradientLabel label = new GradientLabel();
		label.setText( " " + MessageBundle.getInstance().getFormatted("LBL_EXECUTING_BACKUP", profilePath));
		label.setAccentColor(Color.gray);
		label.setPreferredSize( new Dimension(10, 20));

		this.progressBar.setPreferredSize( new Dimension(200, 40));
		this.statusBar.setPreferredSize( new Dimension(300, 20));
		
		progressBar.setMinimum(0);
		progressBar.setMaximum(100);
		progressBar.setVisible(true);
		
		content.add( label, BorderLayout.NORTH);
		content.add( progressBar, BorderLayout.CENTER );
		content.add( statusBar, BorderLayout.SOUTH );
		setSize(450, 70);
		add(content); 
		addWindowListener(new CloseConfirmListener(this, this));
	}
	
	/**
	 * Called at the end of backup. Writes the backup log and, if configured, sends it by e-mail.
	 */
	public final void backupCompleted(boolean status, long startTime, int errorCount, int emailSendCode) {
		BackupLogger blr = new BackupLogger();
		
		long endTime = System.currentTimeMillis();
		long totalSeconds = ( endTime - startTime);
		
		Logger2.log(10000, "SyncrifyClientAutoRun", "Backup completed");
		ErrorState err = blr.createBackupLog(status, this.logFile, totalSeconds, endTime, true, errorCount, Settings.getInstance().getLogOption() );
		// The report comes back as an ErrorState whose message is the log text. A null result is
		// replaced by one with a fixed message, so the code below always has a message to measure,
		// mail and write.
		if ( err == null ) {
			err = new ErrorState();
			Logger2.log(40000, this, "Backup log is null. ");
			err.setMessage("Internal program error");
		}
		Logger2.log(10000, "SyncrifyClientAutoRun", "Size of log: " + err.getMessage().length());

		// profile stays null until runBackup creates it; without it no e-mail is attempted, but
		// the report is still written below.
		if ( profile != null ) {
			BackupSyncClient client = new BackupSyncClient(null);
			// The e-mail request goes to the server that runBackup selected through serverIndex.
			String url = BackupSyncClient.buildOperationUrl( profile.getServerUrlPart(serverIndex), "usps");			
			String subject;
			// Each of the three outcomes (success, success with errors, failure) has a default
			// subject. A non-empty subject in Settings overrides it, with ##PROFILE_NAME##
			// replaced by the profile's name.
			if ( status ) {
				
				if ( !err.isError() ) {
					subject = MessageBundle.getInstance().getFormatted("LOG_EMAIL_BACKUP_SUCCESS", profile.getProfileName());
					if ( Settings.getInstance().getSuccessSubject().length()>0) {
						subject = CommonUtils.replaceAll(Settings.getInstance().getSuccessSubject(), "##PROFILE_NAME##", profile.getProfileName() );
					}
				} else {
					subject = MessageBundle.getInstance().getFormatted("LOG_BACKUP_FINISH_SUCCESS_WITH_ERRORS", profile.getProfileName());
					if ( Settings.getInstance().getSuccessWithErrorsSubject().length()>0) {
						subject = CommonUtils.replaceAll(Settings.getInstance().getSuccessWithErrorsSubject(), "##PROFILE_NAME##", profile.getProfileName() );
					}
				}
				
			} else {
				subject = MessageBundle.getInstance().getFormatted("LOG_EMAIL_BACKUP_FAILURE", profile.getProfileName());
				if ( Settings.getInstance().getFailureSubject().length()>0) {
					subject = CommonUtils.replaceAll(Settings.getInstance().getFailureSubject(), "##PROFILE_NAME##", profile.getProfileName() );
				}
			}
			
			boolean allOk = status && !err.isError();
			// Send code 0 mails every time, EMAIL_ON_ERROR mails only when something went wrong,
			// and EMAIL_ON_SUCCESS mails only when all went well; any other code never mails. For
			// example, status true with an error state gives allOk false, so the report is mailed
			// under EMAIL_ON_ERROR but not under EMAIL_ON_SUCCESS.
			boolean emailLog = emailSendCode == 0 
					|| (emailSendCode == Settings.EMAIL_ON_ERROR && !allOk) 
					|| (emailSendCode == Settings.EMAIL_ON_SUCCESS && allOk);

			
			// Both the profile's own e-mail switch and the send code must allow the mail.
			if ( profile.isSendEmail() && emailLog ) {
				Logger2.log(10000, "SyncrifyClientAutoRun", "About to send email. Subject: " + subject);
				client.sendEmail( url, 
						profile.getUserEmail(), 
						profile.getPassword(), 
						profile.getEmailRecipients(),
						subject, 
						err.getMessage());
				Logger2.log(10000, "SyncrifyClientAutoRun", "Email sent." );
			} 
			
			if ( !emailLog) {
				Logger2.log(20000, this, "Skipping sending emails.");
			}
			
		}

		// Write report in log file inside logs folder
		String newLine = "\r\n";
		// The report follows the earlier entries after a blank line and a dashed rule, using
		// Windows line endings.
		logBuffer.append(newLine).append(newLine);
		logBuffer.append("-------------------------------------------------------------------------").append(newLine);
		logBuffer.append( err.getMessage() );
		BackupLogger.writeLogFile( getProfileName(), logBuffer );		
		
		// The file recorded by addFolder, which was passed to createBackupLog above, is deleted
		// once the report has been written.
		if ( this.logFile != null ) { this.logFile.delete(); } // deletes the log file
		Logger2.log(10000, "SyncrifyClientAutoRun", "Existing backupCompleted.");
	}
	
	public final void setCurrentFile(String file) {
		// Each call adds an "ERROR:" entry with the given name, on its own line, to the report
		// that backupCompleted writes.
		this.logBuffer.append( "\r\nERROR: " ).append( file ).append("\r\n");
	}

	public final void setCurrentFolder(String folderName) {
		Logger2.log(20000, this, folderName);
	}

	public final void reportTransfer(String file, int operationId, long totalSize) {
	}
	public final void showError(String msg) {
		// The message is also stored in ClientStatusManager as the current top-level folder. The
		// display update runs at once when already on the event thread; otherwise it is queued
		// with invokeLater, so Swing is touched only from that thread.
		ClientStatusManager.getInstance().setCurrentTopLevelFolder(msg);
		Runnable r = new ProgressDisplayUpdater(this, msg);
		if ( SwingUtilities.isEventDispatchThread()) {
			r.run();
		} else {
			SwingUtilities.invokeLater( r );
		}
	}

	public final void setTotalFolders(int count) {
		completedCount = count;
	}

	public final void setFileCount(int count) {
		// Follows the same event-thread rule as showError.
		Runnable r = new SelectionUpdater(this, count);
		if ( SwingUtilities.isEventDispatchThread()) {
			r.run();
		} else {
			SwingUtilities.invokeLater( r );
		}
	}	
	
	public final int getPendingCount() {
		return  this.serverIndex;
	}

	final String getProfileName() {
		// Removes as many characters from the end as ".syncrify" has (nine), without checking the
		// suffix: "daily.syncrify" gives "daily". A path shorter than nine characters throws
		// StringIndexOutOfBoundsException.
		return profilePath.substring(0, profilePath.length() - ".syncrify".length());
	}

	public final boolean isCancelled() {
		return false;
	}

	/**
	 * Captures the path to the log file
	 */
	public final void addFolder(File file) {
		// Only the last file given is kept; backupCompleted passes it to the log builder and then
		// deletes it.
		this.logFile = file;
	}

	/**
	 * Loads and locks the profile, runs the backup and exits the program
	 */
	final void runBackup() {
		try {
			completedCount = -1;
			profile = new ClientProfile(getProfileName());
			if ( !profile.load() ) {
				logBuffer.append( MessageBundle.getInstance().getString("ERROR_UNABLE_TO_READ_PROFILE"));
				// An unreadable profile still produces a report through backupCompleted, with
				// failure status and send code 0.
				backupCompleted(false, 20L, -1, 0);
			} else {
				// With several servers configured, use the first one that responds
				Tokenizer servers = new Tokenizer(profile.getServerUrls(), ",");
				// A single server needs no probe. With several, each is tried in order with a
				// version request, and the first that reads without an IOException is kept. For
				// "a,b,c" where a fails and b answers, one retry message is logged and serverIndex
				// becomes 1; if none answers, it stays 0.
				if ( servers.getCount() > 1 ) {
					int i = 0;
					while ( i < servers.getCount() ) {
						String server = servers.getToken(i).trim();
						String versionUrl = server + "/app?operation=version";
						if ( i > 0 ) {
							Logger2.log(20000, this, "Unable to connect to " + servers.getToken(i - 1).trim() + ", trying: " + server);
						}
						try {
							new UrlReader().read(versionUrl);
							serverIndex = i;
							break;
						} catch ( IOException e ) {
							i++;
						}
					}
				}
				totalCount = profile.getFolders().size();
				BackupSyncClient client = new BackupSyncClient(this);
				client.unattended = true;
				// The lock is held for the whole backup and released on each path below, including
				// a rejected argument pair.
				if ( profile.lock() ) {
					File targetFile = null;
					File sourceFile = null;
					// -sF and -tF each consume the following argument; a flag given last, with no
					// value after it, is ignored.
					for ( int i = 0; i < args.length; i++ ) {
						if ( args[i].equals("-sF") && i + 1 < args.length ) {
							sourceFile = new File(args[i + 1]);
							i++;
						} else if ( args[i].equals("-tF") && i + 1 < args.length ) {
							targetFile = new File(args[i + 1]);
							i++;
						}
					}
					// If only one of the two is given, the backup does not run and backupCompleted
					// is not called, so no report is written.
					if ( (targetFile == null && sourceFile != null) || (targetFile != null && sourceFile == null) ) {
						Logger2.log(40000, this, "-sF and -tF command line arguments must be used together.");
						profile.unlock();
					} else {
						// A failure inside the backup is logged, and the lock is still released
						// afterwards.
						try {
							client.startBackup(profile, sourceFile, targetFile);
						} catch ( Exception e ) {
							Logger2.log(40000, this, e.getMessage(), e);
						}
						if ( !profile.unlock() ) {
							Logger2.log(40000, this, "Unable to release profile lock for: " + profile.getProfileName());
						}
					}
				} else {
					Logger2.log(40000, this, "Unable to lock profile " + profile.getProfileName());
					// When the lock cannot be taken, no backup runs, but a failure report is still
					// written and mailed according to the profile's send code.
					backupCompleted(false, 20L, -1, profile.getEmailSendCode());
				}
			}
		} catch ( Exception e ) {
			System.err.println(e.getMessage());
		}
		// The process ends here whether the backup ran, was refused, or threw an Exception caught
		// above.
		System.exit(0);
	}

	/**
	 * Shows the overall progress from the index of the current folder and the percent done within it
	 */
	final void updateProgress(int percentInFolder) {
		if ( completedCount != -1 ) {
			// This uses integer arithmetic, and each folder is worth 100 / totalCount percent.
			// With totalCount 4, completedCount 1 and percentInFolder 50: 50 / 4 = 12, plus 100 /
			// 4 = 25, gives 37. Results outside 0 to 99 are dropped, so this method never sets the
			// bar to 100.
			int percent = percentInFolder / totalCount + completedCount * 100 / totalCount;
			if ( percent >= 0 && percent < 100 ) {
				progressBar.setValue(percent);
			}
		}
	}
}
