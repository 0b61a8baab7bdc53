package com.velronia.syncrify.statusviewer;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.RollingFileAppender;

import com.velronia.cache.BuildInfo;
import com.velronia.commons.b.Session;
import com.velronia.archive.CommonUtils;
import com.velronia.logging.ActivityLog;
import com.velronia.logging.CallerLocationLayout;
import com.velronia.syncrify.client.ClientHome;
import com.velronia.syncrify.client.Messages;
import com.velronia.syncrify.client.SystemInfo;
import com.velronia.syncrify.support2.Branding;
import com.velronia.syncrify.support2.ForcedVersion;

import java.awt.AWTException;
import java.awt.Image;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.ImageIcon;
import javax.swing.SwingUtilities;

/**
 * Shows up in the system tray and monitors the background jobs. The status of
 * the jobs is shown in the system tray icon. The system tray icon has a context
 * menu from which the user can view the job status or exit.
 */
public final class JobStatusViewerApp implements Session, ActionListener, MouseListener {

	/**
	 * Represents the job status viewer window. This appears when user left
	 * clicks over the system tray icon
	 */
	private JobStatusDialog	statusWindow;

	/**
	 * Displays the job status. 
	 */
	TrayIcon trayIcon;

	/** Icon for the paused job. This value is set in the start2() method */
	Image pausedIcon	= null;
	
	/** Icon for the running job. This value is set in the start2() method */
	Image runningIcon	= null;
	
	/** Icon for the stopped job. This value is set in the start2() method */
	Image stoppedIcon	= null;
	
	/** Label for the active jobs string */
	String jobsLabel;

	/** Tracks number of consecutive failures. This value is reset to zero after a successful request */
	int failureCount = 0;
	
	/**
	 * This method handles action events. Nothing is done here.
	 */
	public final void actionPerformed(final ActionEvent e) {

	}

	/**
	 * Bring up the status viewer by left clicking over the tray icon
	 */
	public final void mouseClicked(final MouseEvent e) {
		// Only the left button opens the viewer; the right button is left to the tray's popup
		// menu.
		if (SwingUtilities.isLeftMouseButton(e)) {

			showViewer();
		}
	}

	/**
	 * External implementation of mouse event. NOT USED. 
	 */
	public final void mouseEntered(final MouseEvent e) {
	}

	/**
	 * External implementation of mouse event. NOT USED. 
	 */	
	public final void mouseExited(final MouseEvent e) {
	}

	/**
	 * External implementation of mouse event. NOT USED. 
	 */	
	public final void mousePressed(final MouseEvent e) {
	}

	/**
	 * External implementation of mouse event. NOT USED. 
	 */
	public final void mouseReleased(final MouseEvent e) {
	}

	
	/**
	 * Shows the job status viewer dialog on top of the system tray. 
	 */
	final void showViewer() {

		// The dialog is created lazily, since every branch below disposes it and sets the field
		// back to null.
		if (statusWindow == null) {
			statusWindow = new JobStatusDialog();
		}

		System.out.println("Showing....");
		
		// A click while the dialog is visible hides it; otherwise it is shown, and in both cases
		// the dialog is disposed and dropped afterwards, so the next click builds a fresh one.
		if(statusWindow.isVisible()) {
			statusWindow.setVisible(false);
			if (statusWindow != null) {
				statusWindow.dispose();
			}
			this.statusWindow = null;
		}else {
			// The dialog is disposed right after this call returns, so whatever display it does
			// must finish within this call.
			statusWindow.positionAndShow();
			if (statusWindow != null) {
				statusWindow.dispose();
			}
			this.statusWindow = null;
		}
		System.out.println("Exiting...");
	}

	/**
	 * This method updates the icon and the tool tip in the system tray on the
	 * event dispatch thread.
	 * 
	 * @param iconState 0 for paused, 1 for running, 2 for malfunction
	 * @param numJobs
	 */
	final void updateTrayIcon(int iconState, final int numJobs) {
		// TrayIcon changes are made on the event dispatch thread; when already on it the update
		// runs at once, otherwise it is queued.
		Runnable worker = new TrayImageUpdater(this, iconState, numJobs);
		if (SwingUtilities.isEventDispatchThread()) {
			worker.run();
		} else {
			SwingUtilities.invokeLater(worker);
		}
	}

	/**
	 * Initializes the logs, the tray icon and starts the thread that requests
	 * the job status.
	 */
	public final void start2() {
		// Apply forced version if one is required
		ForcedVersion.applyForcedVersion();
		
		// Passed to the session log entry below as the logging source.
		SystemInfo sysInfo = new SystemInfo();
		// Init supports for logs. Also read debug configurations
		File logDir = new File(ClientHome.getInstance().getHomeDir() + "logs/");
		// The log directory must exist before the log file inside it is opened.
		if (!logDir.exists()) {
			logDir.mkdirs();
		}

		// If a file with the name "debug.txt" exists under the home directory,
		// each of its lines names a logger whose level is raised
		Set<String> loggerNames;
		final String debugFileName = ClientHome.getInstance().getHomeDir() + "debug.txt";
		final File debugFile = new File(debugFileName);
		
		final String logi = logDir.getAbsolutePath() + CommonUtils.FILE_SEPARATOR + "SViewer.log";
		try {
			RollingFileAppender r = new RollingFileAppender( 
					new CallerLocationLayout("%d {%-5p %t} [%c] $L - %m%n"), 
											logi, true);
			// The maximum log size defaults to "5mb" unless the max.log.file.size system property
			// is set.
			r.setMaxFileSize(System.getProperty("max.log.file.size", "5mb"));
			Logger.getRootLogger().addAppender(r);
				// Add the loggers to track what is in the debug configuration
				if (debugFile.exists() && CommonUtils.loadLines(loggerNames = new HashSet<String>(), debugFile)) {
					for (String s : loggerNames) {
						if (s != null && s.length() > 0) {
							Logger.getLogger(s).setLevel(Level.DEBUG);
						}
					}
				}				
			// Document the beginning of this session in the logs.
			ActivityLog.log(ActivityLog.INFO, sysInfo, "-------------- NEW SESSION - Build #: " + BuildInfo.getInstance().getBuildNumber() + " -----------");
		} catch (IOException ee) {
			// A log setup failure is printed and the viewer carries on without the file log.
			System.out.println(ee.getMessage());
		}		
		
		// If the status viewer is disabled. Exit
		if ( Branding.getInstance().isStatusViewerDisabled() ) {
			ActivityLog.log(ActivityLog.INFO, this, "Status viewer is disabled. Terminating...");
			// Exits before any tray icon is built or the status thread is started.
			System.exit(1);
		}

		// The presence of dstatv.dat disables the status viewer
		final String disableStatFileName = ClientHome.getInstance().getHomeDir() + "dstatv.dat";
		if ( new File(disableStatFileName)  .exists() ) {
			ActivityLog.log(ActivityLog.INFO, this, "Status viewer is disabled by dstatv. Terminating...");
			System.exit(1);
		}

		// The icons must be loaded before the tray icon is built, because TrayImageUpdater reads
		// these fields.
		pausedIcon			= new ImageIcon(this.getClass().getClassLoader().getResource("images/jobPaused.gif")).getImage();
		runningIcon			= new ImageIcon(this.getClass().getClassLoader().getResource("images/jobRunning.gif")).getImage();
		stoppedIcon			= new ImageIcon(this.getClass().getClassLoader().getResource("images/jobStopped.gif")).getImage();		
		jobsLabel 			= Messages.getInstance().getString("LBL_ACTIVE_JOBS");
		
		// Add a tray icon for job monitoring purpose
		if (SystemTray.isSupported()) {

			SystemTray tray = SystemTray.getSystemTray();

			// Prepare popup menu
			ExitListener2 exitListener 	= new ExitListener2(this);
			ShowViewerListener listener = new ShowViewerListener(this);
			PopupMenu popup 			= new PopupMenu();
			MenuItem defaultItem 		= new MenuItem(Messages.getInstance().getString("BTN_EXIT"));
			MenuItem openItem			= new MenuItem(Messages.getInstance().getString("BTN_OPEN"));
			defaultItem.addActionListener(exitListener);
			openItem.addActionListener(listener);
			popup.add(openItem);
			popup.addSeparator();
			popup.add(defaultItem);

			// The tray icon is only created when the system tray is supported; trayIcon stays null
			// otherwise, and the status thread still calls updateTrayIcon.
			trayIcon = new TrayIcon(pausedIcon, Branding.getInstance().getAppName() , popup);
			// Sets the initial image and the tool tip showing zero active jobs.
			updateTrayIcon(0, 0);
			trayIcon.setImageAutoSize(true);
			trayIcon.addActionListener(this);
			trayIcon.addMouseListener(this);

			try {
				// If the tray refuses the icon, only a message is printed and startup continues.
				tray.add(trayIcon);
			} catch (AWTException e) {
				System.err.println("TrayIcon could not be added.");
			}
		}
			

		// The lock file path can be overridden with the statV.pid.file system property.
		ClientHome.getInstance().lockFile(System.getProperty("statV.pid.file",
				JobStatusDialog.statusFileName));
		
		// The requestor loops until it is interrupted, polling the job status.
		StatusRequestor statusThread = new StatusRequestor(this);
		new Thread(statusThread).start();
	}
	
	/**
	 * This method updates the job status in the viewer
	 * @param jobs
	 */
	final void updateJobs(final List jobs) {
		// Job updates are dropped while no dialog exists.
		if (statusWindow != null) {
			statusWindow.updateJobs(jobs);
		}
	}
}
