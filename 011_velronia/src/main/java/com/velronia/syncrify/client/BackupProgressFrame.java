package com.velronia.syncrify.client;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

import com.velronia.ui.status.StatusLabelPanel;
import com.velronia.ui.widgets.GradientLabel;
import com.velronia.crypto.FileUtils;
import com.velronia.common.util.log.ErrorLogger;

/**
 * Displays the status information received from a backup thread
 */
public final class BackupProgressFrame extends JFrame implements SyncProgressListener {

	/**
	 * Set by runBackup; stays null when the frame is used without loading a profile, and then no
	 * email is sent.
	 */
	SyncProfile 	profile;
	JProgressBar	progressBar = new JProgressBar();
	/**
	 * Number of profile items; updateProgress divides by it, so it must be non-zero whenever
	 * currentStep is not -1.
	 */
	int 		totalSteps = 0;
	
	/**
	 * Index of the step in progress; -1 means unknown, and the progress bar is then left
	 * unchanged.
	 */
	int			currentStep = -1;
	StatusLabelPanel 	statusBar = new StatusLabelPanel();
	/**
	 * Collects status lines during the run; onProgress appends the summary and writes the whole
	 * buffer to the log file.
	 */
	StringBuffer	logBuffer = new StringBuffer(32 * 1000);
	private String profileName;
	/**
	 * Items reported by the backup, passed to the summary once the run finishes.
	 */
	private List entries = new ArrayList(100);
	
	/**
	 * Shows a frame that contains a progress bar and a status bar.
	 * @param profileName profile file name, including the .syncrify extension
	 */
	public BackupProgressFrame(String profileName){
		this.profileName = profileName;
		
		JPanel panel = new JPanel(new BorderLayout());
		GradientLabel gl;
		(gl = new GradientLabel()).setText(" Executing backup");
		gl.setStartColor(Color.gray);
		gl.setPreferredSize(new Dimension(10, 20));
		
		progressBar.setPreferredSize(new Dimension(200, 40));
		statusBar.setPreferredSize(new Dimension(300, 20));
		progressBar.setMinimum(0);
		progressBar.setMaximum(100);
		progressBar.setVisible(true);
		panel.add(gl, BorderLayout.NORTH);  // Label
		panel.add(progressBar, BorderLayout.CENTER);  // Center panel displaying progress bar
		panel.add(statusBar, BorderLayout.SOUTH);  // South displays status of the current operation
		this.setSize(450, 70);
		this.add(panel);


	}

	@Override 
	public void onItemsLoaded(List items) {
		entries.addAll(items);
	}
	
	/**
	 * Called once all the tasks are executed.
	 */
	@Override
	public void onProgress(boolean success, long elapsedMillis) {
		// The start time is rebuilt from the elapsed time, so the summary's start is "now" minus
		// elapsedMillis.
		BackupSummary bs = new BackupSummary();
		long millies = System.currentTimeMillis();
		long startTime = millies - elapsedMillis;

		String msg = bs.buildSummary(success, entries, startTime, millies, true /* Hide unchanged */);

		// Email goes out only when a profile was loaded and the profile asks for it; an email
		// failure is logged and the log file is still written.
		if (profile != null){
			SyncClient c = new SyncClient(null);
			String profileLocalPath = SyncClient.buildUspsUrl(profile.getLocalPath());

			String subject;
			if(success) {
			    subject = "Backup ran successfully for profile: " + profile.getProfileName();
			} else {
			    subject = "Backup failed to run for profile: " + profile.getProfileName();
			}

			try {
				if(profile.isSendEmail())
					c.sendEmail( profileLocalPath, profile.getServerUrl(), profile.getPassword(), subject, msg);
			} catch (IOException e) {
				ErrorLogger.logError(40000, this, e.getMessage(), e);
			}
		}

		String NEW_LINE = "\r\n";
		logBuffer.append(NEW_LINE);
		logBuffer.append(NEW_LINE);
		logBuffer.append("-------------------------------------------------------------------------");
		logBuffer.append(NEW_LINE);
		logBuffer.append(msg);

		// The log file is named after the profile without its extension, so a profile named
		// "work.syncrify" writes "work.log".
		String filename = getProfileName();
		String 	logFileContent = logBuffer.toString();
        
		File folder = new File(AppDirectory.getInstance().getConfigDirectory(), "logs");
		// The logs folder is created on first use so that the write below has a parent directory.
		if (folder.exists() == false)
			folder.mkdirs();
		File 	logFile = new File(folder, filename + ".log"); 
		FileUtils.writeText(logFile, logFileContent);
	}

	@Override
	public void onStatusChanged(String status) {
		logBuffer.append(status).append("\r\n");
	}

	@Override
	public void onMessage(String msg) {
		Runnable updater = new ClientStatusRunnable(this, msg);
		// Runs at once on the event dispatch thread, otherwise queues the update there, since
		// Swing components must be changed on that thread.
		if (SwingUtilities.isEventDispatchThread()) 
			updater.run();
		else 
			SwingUtilities.invokeLater(updater);
	}

	/**
	 * Returns the profile name without the extension
	 */
	final String getProfileName() {
		// Assumes the name ends in ".syncrify"; a name shorter than that extension throws
		// StringIndexOutOfBoundsException.
		return profileName.substring(0, profileName.length() - ".syncrify".length());
	}

	/**
	 * Sets the step currently being executed
	 * @param newState index of the current step, -1 if unknown
	 */
	@Override
	public void onStateChanged(int newState) {
		this.currentStep = newState;
	}

	/**
	 * Updates the progress bar on the event dispatch thread
	 * @param newValue progress of the current step
	 */
	@Override
	public void onCountChanged(int newValue) {
		Runnable updater = new ClientSelectRunnable(this, newValue);
		if (SwingUtilities.isEventDispatchThread()) 
			updater.run();
		else 
			SwingUtilities.invokeLater(updater);
	}

	/**
	 * Loads the profile, runs its backup and exits the application
	 */
	static void runBackup(BackupProgressFrame frame) {
		try {
			// Keeps the progress bar untouched until the backup reports its first step.
			frame.currentStep = -1;
			String name = frame.getProfileName();
			frame.profile = new SyncProfile(name);
			if (!frame.profile.isLoaded()) {
				frame.logBuffer.append("Unable to read backup profile");
				// Still writes the log and summary for a profile that could not be loaded,
				// reported as a failure.
				frame.onProgress(false, 20L);
			} else {
				frame.totalSteps = frame.profile.getItems().size();
				SyncClient client = new SyncClient(frame);
				client.backup(frame.profile);
			}
		} catch (Exception e) {
			System.err.println(e.getMessage());
		}
		// Exits the JVM in every case, including after an exception, so this is only for a run
		// that owns the whole process.
		System.exit(0);
	}

	/**
	 * Converts the progress of the current step into an overall percentage
	 */
	static void updateProgress(BackupProgressFrame frame, int value) {
		int percent;
		if (frame.currentStep != -1
				&& (percent = value / frame.totalSteps + frame.currentStep * 100 / frame.totalSteps) >= 0
				&& percent < 100) {
			frame.progressBar.setValue(percent);
		}
	}
	
}
