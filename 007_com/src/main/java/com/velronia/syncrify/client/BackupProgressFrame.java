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

import app.crypt.ClientUtils;
import com.velronia.ui.status.StatusLabelPanel;
import logging.Logger;
import com.velronia.ui.widgets.GradientLabel;

/**
 * Shows the progress of an automated backup of one profile.
 */
public final class BackupProgressFrame extends JFrame implements BackupListener{
	/** Index of the backup currently running. Default value is -1 **/
	int currentBackupIndex = -1;
	/** Number of backups run for the profile **/
	int totalBackups = 0;
	/** Profile file name; the log name is derived from it **/
	private String profilePath;
	/** Profile being backed up **/
	ClientProfile profile;
	/** Progress bar showing overall backup progress **/
	private JProgressBar progressBar = new JProgressBar();
	/** Status bar showing the status on the bottom of the dialog **/
	private StatusLabelPanel statusBar = new StatusLabelPanel();

	/** Buffer used for storing log while the backup is in progress **/
	StringBuffer logBuffer = new StringBuffer(32000);

	/** File object representing the log produced by the backup **/
	private File logFile;
	/** Command line arguments originally supplied to the client **/
	String[] commandArgs;

	/**
	 * Creates a backup progress frame.
	 * @param profilePath File name of the profile, including its extension.
	 * @param commandArgs Command line arguments as supplied to the client upon invocation
	 */
	public BackupProgressFrame(String profilePath, String[] commandArgs){
		this.profilePath = profilePath;
		this.commandArgs = commandArgs;
		try{
			setIconImage(new ImageIcon(getClass().getClassLoader().getResource("images/appicon.gif")).getImage());
		}catch (Throwable e) {
	        	// Ignore any errors here
		}


		JPanel panel = new JPanel(new BorderLayout());

		GradientLabel headerLabel = new GradientLabel();
		headerLabel.setText(" " + Messages.getInstance().getMessage("LBL_EXECUTING_BACKUP", this.profilePath));
		headerLabel.setTextColor(Color.gray);
		headerLabel.setPreferredSize(new Dimension(10, 20));

		progressBar.setPreferredSize(new Dimension(200, 40));
		statusBar.setPreferredSize(new Dimension(300, 20));
		progressBar.setMinimum(0);
		progressBar.setMaximum(100);
		progressBar.setVisible(true);

		panel.add(headerLabel, BorderLayout.NORTH);
		panel.add(progressBar, BorderLayout.CENTER);
		panel.add(statusBar, BorderLayout.SOUTH);

		setSize(450, 70);
		add(panel);

		final JFrame frame = this;
	    addWindowListener(new WindowAdapter() {
	        @Override
	        public void windowClosing(WindowEvent e) {
		        // The close operation is set before asking, so a Yes answer exits the application
		        // and a No leaves the window open.
		        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
				String[] options = new String[2];
				options[0] = Messages.getInstance().getMessage("BTN_YES");
				options[1] = Messages.getInstance().getMessage("BTN_NO");
	            if( !ClientUtils.confirm(frame, Messages.getInstance().getMessage("LBL_QUESTION"), Messages.getInstance().getMessage("PROMPT_BACKUP_IN_PROGRESS"), options) )
		        	frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
	        }
	    });

	}

	/* ====================================================================
	 * 
	 *              --- BackupListener Implementation ---
	 * 
	 * ====================================================================
	 */



	/**
	 * Called once the backup has finished. Sends the email if needed and saves the log.
	 * @param result Result code; negative on failure, zero on full success
	 * @param elapseSeconds Time the backup took, in milliseconds
	 * @param backupMode Passed to the log builder
	 * @param emailOption Defines if the email has to be sent on success, error, or always
	 * @param adminEmails Recipients used instead of the profile's when the backup failed or had errors
	 */
	@Override
	public final void backupCompleted(int result, long elapseSeconds, int backupMode, int emailOption, String adminEmails) {
		BackupLogBuilder bTool = new BackupLogBuilder();
		long end = System.currentTimeMillis();
		// elapseSeconds is subtracted from a millisecond clock, so the start time is only right
		// when the caller passes milliseconds.
		long start = end - elapseSeconds;

		Logger.log(10000, "SyncrifyClientAutoRun", "Backup completed");

		BackupLog log = bTool.createBackupLog(profile, result, logFile, start, end, true, backupMode, AppConfig.getInstance().getLicenseType());
		// A null log is replaced by one carrying an error, so the email and the saved log below
		// still get written.
		if( log == null ){
			log = new BackupLog();
			Logger.log(40000, this, "Backup log is null. ");
			log.setError("Internal program error");
		}
		Logger.log(10000, "SyncrifyClientAutoRun", "Size of log: " + log.getText().length());

		// Send an email to the user
		if( profile != null ){
			FileListFetcher cUtils = new FileListFetcher();
			String emailRecipients = profile.getEmailRecipients();
			String appEmailUrl = FileListFetcher.buildOperationUrl( profile.getServerUrlForHost( getPreferredHostIndex() ), "usps");
 
			EmailSubjects subjects = cUtils.fetchEmailSettings(profile.getServerHost());
				
			String subject = "";
			if( result >= 0 ){
				if( !log.hasErrors() ) {
					subject = subjects.buildSuccessSubject(profile);
				}else{
					subject = subjects.buildErrorSubject(profile);
					if( adminEmails != null && !adminEmails.isEmpty()) emailRecipients = adminEmails;
				}
			}else{
				subject = subjects.buildFailureSubject(profile);
				if( adminEmails != null && !adminEmails.isEmpty()) emailRecipients = adminEmails;
			}

			// Only a zero result counts as success for the email choice; a positive result still
			// takes the success or error subject based on log.hasErrors.
			boolean isSuccess = (result == 0);
			// An option of zero sends on every outcome.
			boolean toSendEmail = emailOption == 0
                        || ( emailOption == AppConfig.EMAIL_ON_ERROR && !isSuccess )
                        || ( emailOption == AppConfig.EMAIL_ON_SUCCESS && isSuccess );

			if( profile.isSendEmail() && toSendEmail ){
				Logger.log(10000, "SyncrifyClientAutoRun", "About to send email. Subject: " + subject );

	        	BackupRunner sender = new BackupRunner(null);
	        	sender.sendEmail(appEmailUrl, profile.getUserEmail(), profile.getWorkingPassword(), emailRecipients, subject, log.getText(), false, false);

				Logger.log(10000, "SyncrifyClientAutoRun", "Email sent." );
	        }
		
		    // Logged when the option rules out sending; when the profile has email turned off
		    // nothing is logged.
		    if( !toSendEmail	) Logger.log(20000, this, "Skipping sending emails.");
		}

		// Append this backup's log to the buffer and save it to disk
		String NL = "\r\n";
		// logBuffer already holds any earlier displayError lines, so the whole buffer, not only
		// this log, is saved under the profile name.
		logBuffer.append(NL).append(NL).append("-------------------------------------------------------------------------").append(NL);
		logBuffer.append(log.getText());
		BackupLogBuilder.saveProfileLog( getProfileName(), logBuffer);

		// Delete the existing log file
		if( logFile != null ) logFile.delete();
		Logger.log(10000, "SyncrifyClientAutoRun", "Existing backupCompleted.");
	}

	/**
	 * Called each time after a file has been processed; ignored here.
	 */
	@Override
	public final void fileProcessed(String fileName, int metadataSourceNum, long fileSize) {
	}

	/**
	 * An automated backup is never aborted from this frame.
	 */
	@Override
	public final boolean isBackupAborted() {
		return false;
	}

	/**
	 * A restore is never aborted from this frame.
	 */
	@Override
	public final boolean isRestoreAborted() {
		return false;
	}

	/**
	 * Called when a restore ends; ignored here.
	 */
	@Override
	public final void restoreCompleted(int numFileInQueue, int numFileCompleted, long elapsedSeconds, File logFile) {
		// Ignore this callback
	}

	/**
	 * Stores the log file of the backup. It is read and deleted in backupCompleted.
	 * @param log Log file
	 */
	@Override
	public final void setLogFile(File log) {
		this.logFile = log;
	}

	/**
	 * Shows a status message as the backup/restore progresses
	 * @param message Message to display.
	 */
	@Override
	public final void displayStatus(final String message) {
		StatusLogger.getInstance().logMessage(message);

		final Runnable displayMessage = new Runnable(){
			@Override
			public void run() {
				statusBar.setStatus(message);
			}
		}; 
		// Swing components must be changed on the event thread; the message is applied directly
		// when already there, otherwise queued.
		if( SwingUtilities.isEventDispatchThread()) displayMessage.run();
		else 	SwingUtilities.invokeLater(displayMessage);
	}

	/**
	 * Adds a non-terminal error message to the backup log
	 * @param message String containing the message
	 */
	@Override
	public final void displayError(String message) {
		logBuffer.append("\r\n").append("ERROR: ").append(message).append("\r\n");
	}

	/**
	 * Writes an informational message to the program log
	 * @param message String containing the message
	 */
	@Override
	public final void displayInfoMessage(String message) {
		Logger.log(20000, this, message);
	}
	
	/**
	 * Thread counting is not tracked here
	 */
	@Override
	public final void incrementThreadCount() {
		// ignored
	}

	/**
	 * Thread counting is not tracked here
	 */
	@Override
	public final void decrementThreadCount() {
		// ignored
	}

	/**
	 * Called to pass the number of the backup that is currently running.
	 * @param backupIndex Index of the backup that has started
	 */
	@Override
	public final void updateCurrentlyRunningBackupIndex(int backupIndex) {
		this.currentBackupIndex = backupIndex;
	}

	/**
	 * Called whenever the percent completed value needs to be updated.
	 * @param percentComplete Value from 0 to 100 representing how much of the given backup has been completed
	 */
	@Override
	public final void updatePercentComplete(final int percentComplete) {
		final Runnable updatePercentage = new Runnable(){
			@Override
			public void run() {
				// Until updateCurrentlyRunningBackupIndex has been called the index is -1 and
				// updates are dropped, so the bar stays at zero.
				if( currentBackupIndex != -1 ){
					// Each backup takes an equal share of the overall progress bar
					int overAllBackupPercentage = (percentComplete / totalBackups) + ( currentBackupIndex * 100 / totalBackups );
					// Values outside 0..99 are dropped, so the bar never shows 100 from this
					// method.
					if( overAllBackupPercentage >= 0 && overAllBackupPercentage < 100 )
						progressBar.setValue(overAllBackupPercentage);
				}
			}
		}; 
		if( SwingUtilities.isEventDispatchThread()) updatePercentage.run();
		else 	SwingUtilities.invokeLater(updatePercentage);
	}

	/**
	 * Gets the current server index
	 * @return Index of the server URL of the profile that is used.
	 */
	@Override
	public final int getPreferredHostIndex() {
		return ServerSelector.getInstance().getPreferredHostIndex( profile );
	}

	/**
	 * Gets the name of the profile
	 * @return String -- the profile file name without its extension
	 */
	final String getProfileName() {
		String profileExt = ClientProfile.profileNameExt;
 		// Assumes profilePath ends with the profile extension; a shorter path makes substring
 		// throw.
 		return profilePath.substring(0, profilePath.length() - profileExt.length());
	}

	/**
	 * Loads and locks the profile, runs its backup and exits the application.
	 * The -sF and -tF command line arguments give a source and a target file that must be used together.
	 */
	void runBackup() {
		try {
			currentBackupIndex = -1;
			String profileName = getProfileName();
			profile = new ClientProfile(profileName);
			if( !profile.load() ){
				logBuffer.append(Messages.getInstance().getMessage("ERROR_UNABLE_TO_READ_PROFILE"));
				// Reports a failed load through the normal completion path so the error is saved;
				// the email option of zero means always send, but only if a profile was set.
				backupCompleted(-1, 20L, -1, 0, "");
			}else{
				totalBackups = profile.getBackupItems().size();
				BackupRunner runner = new BackupRunner(this);
				runner.unattended = true;
				// Without the lock no backup runs; the failure is reported through backupCompleted
				// with the profile's own email option.
				if( profile.lock(false) ){
					File targetFile = null;
					File sourceFile = null;
					for( int i = 0; i < commandArgs.length; i++ ){
						// A flag without a following value is ignored; i++ skips the consumed
						// value.
						if( commandArgs[i].equals("-sF") && i + 1 < commandArgs.length ){
							sourceFile = new File(commandArgs[i + 1]);
							i++;
						}else if( commandArgs[i].equals("-tF") && i + 1 < commandArgs.length ){
							targetFile = new File(commandArgs[i + 1]);
							i++;
						}
					}
					// Only one of the two files given is rejected, and the lock taken above is
					// released before exiting.
					if( (targetFile == null && sourceFile != null) || (targetFile != null && sourceFile == null) ){
						Logger.log(40000, this, "-sF and -tF command line arguments must be used together.");
						profile.unlock();
					}else{
						try{
							runner.backup(profile, sourceFile, targetFile, true, false);
						}catch (Throwable e) {
							Logger.log(40000, this, e.getMessage(), e);
							displayError(String.valueOf(e.getMessage()));
							backupCompleted(-1, 20L, -1, profile.getEmailOption(), "");
						}
						// The lock is released even when the backup threw, since the exception is
						// caught just above.
						if( !profile.unlock() )
							Logger.log(40000, this, "Unable to release profile lock for: " + profile.getProfileName());
					}
				}else{
					Logger.log(40000, this, "Unable to lock profile " + profile.getProfileName());
					backupCompleted(-1, 20L, -1, profile.getEmailOption(), "");
				}
			}
		}catch (Throwable e) {
			System.err.println(e.getMessage());
		}
		// Every path ends the JVM, including failures caught by the outer handler.
		System.exit(0);
	}
}
