package com.velronia.syncrify.client.syncribox;
import app.build.ServerConfig;

import com.velronia.syncrify.api.SyncriBoxCredentials;
import com.velronia.syncrify.client.BackupFolder;
import com.velronia.syncrify.client.BackupProfile;
import com.velronia.syncrify.client.Messages;
import com.velronia.syncrify.client.ServerClient;
import com.velronia.syncrify.client.SyncriBoxInstaller;
import com.velronia.version.BuildInfo;
import logging.AppLog;
import com.velronia.syncrify.support2.Branding;
import app.sysutil.PlatformUtils;
import ui.BusyOverlay;

import java.awt.Desktop;
import java.awt.Font;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.Toolkit;
import java.awt.TrayIcon;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Properties;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.stage.Stage;

import javax.swing.ImageIcon;
import javax.swing.SwingUtilities;

public class SyncriBoxMain extends Application implements SyncriBoxListener, ConfigCallbacks {
	private static final Object logTag = SyncriBoxMain.class.getSimpleName();
	private static SyncriBoxMain instance = null;

	private Properties config;
	private Scene scene;
	private ImageIcon trayIconImage;
	private ImageIcon activeTrayIconImage;
	ServerConfig syncConfig;
	private SyncriBoxController controller;
	SyncriBoxCredentials credentials;
	private Stage stage;
	private SyncriBoxBackupManager executor;
	private boolean credentialsPresent; // True if the credentials were loaded

	private SystemTray systemTray;
	private TrayIcon sysTrayIcon;
	private MenuItem openMenuItem;

	public static SyncriBoxMain getInstance() {
		return instance;
	}

	/**
	 * Starting point of SyncriBox
	 * @param args
	 */
	public static void startApp(String[] args) {
		// The lock name includes the OS user name, so each user may run one copy, and a second
		// launch by the same user returns before any JavaFX or tray setup.
		String pidFileName = "sboxp_" + System.getProperty("user.name") + ".pid";
		if (!ClientEnvironment.getInstance().lockPidFile(pidFileName)) {
			System.out.println("Attempting to run a second instance. Will quit.");
			return;
		}

		System.setProperty("disable.eventviewer.logging", "true");
		System.setProperty("ignore.file.ownership.during.restore", "true");
		System.setProperty("velronia.http.user.agent", "SyncriBox");

		Runnable task = new Runnable() {
			@Override
			public void run() {
			}
		};
		Thread thread = new Thread(task);
		thread.start();

		if (PlatformUtils.isMac()) {
			SyncriBoxInstaller installer = new SyncriBoxInstaller();
			if (installer.getPlistFile().exists()) {
				String path = installer.getExePath();
				if (path == null || path.isEmpty()) { 
					// Do nothing 
				} else {
					if (!installer.verifyPlist()) {
						AppLog.log(30000, logTag, "SyncriBox launchd was referring to incorrect path. Will attempt to fix it. " + installer.getLastError() );
						installer.install(false);
						installer.install(true);
					}
				}
			} else {
				installer.install(true);
			}
		}

		// Application.launch blocks until the JavaFX runtime exits and calls start() on a new
		// instance of this class.
		launch(SyncriBoxMain.class, args); // This will call the start() method in this class
	}

	/**
	 * Starting point of SyncriBox
	 * 
	 * @param args
	 */
	public static void main(String[] args) {
		if (args != null) {
			for (String arg: args) {
				System.out.println("Arg: " + arg);
			}
		}
		launch(args); // This will call the start() method in this class
	}

	@Override
	public final void setIdleStatus() {
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public final void run() {
				if (sysTrayIcon == null) {
					return;
				}
				sysTrayIcon.setImage(trayIconImage.getImage());
				sysTrayIcon.setToolTip(Messages.getInstance().get("LBL_STATUS_IDLE"));
			}
		});
	}

	@Override
	public final void setProcessingStatus() {
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public final void run() {
				if (sysTrayIcon == null) {
					return;
				}
				sysTrayIcon.setImage(activeTrayIconImage.getImage());
				if (syncConfig == null) {
					sysTrayIcon.setToolTip(Messages.getInstance().get("STS_PROCESSING", ""));
				} else {
					sysTrayIcon.setToolTip(Messages.getInstance().get("STS_PROCESSING", syncConfig.getFolderName()));
				}
			}
		});
	}

	/**
	 * Invoked by the controller to terminate the application. 
	 * @param terminateApp If set to true, application will exit, without showing any UI
	 */
	@Override
	public final void exitOrHide(boolean terminateApp) {
		// Platform.exit() stops JavaFX before the tray icon is removed, and System.exit then ends
		// the AWT threads, which would otherwise keep the JVM alive.
		if (terminateApp) {
			Platform.exit();
			if (systemTray != null && sysTrayIcon != null) {
				systemTray.remove(sysTrayIcon);
			}
			System.exit(0);
		} else {
			stage.hide();
		}
	}

	/**
	 * Invoked by the controller
	 */
	@Override
	public final void connectAndApply(String serverUrl, String uid, String pwd, List<String> folderNames, boolean dirty) {
		SyncriBoxCredentials creds = new SyncriBoxCredentials();
		creds.setServerUrl(serverUrl);
		creds.setUid(uid);
		creds.setPwd(pwd);

		// First verify the credentials are valid
		String errMsg = validateCredentials(creds);
		// Any non-null message means validation failed. The user always sees the generic
		// auth-failed text, not the server's own message.
		if (errMsg != null) {
			showError(Messages.getInstance().get("LOG_ERROR"), Messages.getInstance().get("ERROR_AUTH_FAILED"));
			return; // If errMsg is something, abort!
		}
		stage.hide();
		// With no changes, the window just closes, and the profile, folders and backup schedule
		// are left as they were.
		if (!dirty) {
			return;
		}

		Mode.getInstance().setUid(uid);
		this.credentials = creds;

		executor.updateFolders(folderNames, credentials);
		// Resetting the last backup time makes the next executor cycle treat the folders as not
		// yet backed up.
		executor.resetLastBackupTime();

		if (executor != null) {
			executor.pauseWatching();
			executor.updateProfile(credentials);
		}

		// Backup starts before saveConfig(), so a failure to write sboxConfig.xml is only logged
		// and does not stop the backup.
		startBackup();
		saveConfig();
	}

	/**
	 * Invoked by the controller to verify the password and fetch remote configuration
	 * @param aServer
	 * @param aUid
	 * @param aPwd
	 */
	@Override
	public final void verifyConnection(String aServer, String aUid, String aPwd) {
		SyncriBoxCredentials credentials = new SyncriBoxCredentials();
		credentials.setServerUrl(aServer);
		credentials.setUid(aUid);
		credentials.setPwd(aPwd);

		String err = validateCredentials(credentials);
		if (err == null) {
			// Set status message
			String title = Messages.getInstance().get("LBL_EMAIL_SUCCESS");
			String message = Messages.getInstance().get("STS_CONN_SUCCESS");
			BusyOverlay.showStatus(title, message);

			// Also try loading configuration
			if (!credentialsPresent) {
				syncConfig = new ServerClient().fetchConfig(credentials);
				if (syncConfig != null) {
					// Set the controller folder field to your profile folder
					File homeFolder = SyncriBoxBackupManager.getHomeFolder(syncConfig.getFolderName());
					controller.addFolder(homeFolder.getAbsolutePath());
					controller.enableSaving(); // allow users to save changes.
					updateTitle();
				}
			}
		} else {
			showError(Messages.getInstance().get("LOG_ERROR"), err);
		}
	}

	/**
	 * Invoked when the user clicks on open sbox folder in the tray menu
	 */
	protected final void openLocalFolder() {
		if (syncConfig == null || executor == null) {
			return;
		}

		File selectedFile = SyncriBoxBackupManager.getHomeFolder(syncConfig.getFolderName());

		try {
			Desktop.getDesktop().open(selectedFile);
		} catch (IOException aExp) {
			AppLog.log(40000, this, "Unable to open " + selectedFile + " for browsing. " + aExp.getMessage());
		}
	}

	/**
	 * Invoked after downloading the configuration from the server
	 * @param aConfig
	 */
	@Override
	public final void setFolderConfig(ServerConfig aConfig) {
		this.syncConfig = aConfig;
	}

	/**
	 * Update the stage title and the "open" menu item label
	 */
	private void updateTitle() {
		// Example: folder "Docs" and version "5.1" give the title "Docs - 5.1".
		String t = " - " + BuildInfo.getInstance().getVersion();
		if (syncConfig == null) {
			stage.setTitle(Branding.getInstance().get("SyncriBox") + t);  
		} else {
			stage.setTitle(syncConfig.getFolderName() + t);
			openMenuItem.setLabel(Messages.getInstance().get("BTN_OPEN") + " " + syncConfig.getFolderName());
		}
	}

	public static void showError(String aTitle, String aMessage) {
		BusyOverlay.showMessage(Messages.getInstance().get("LOG_ERROR"), aTitle, aMessage);
	}

	/**
	 * Called by the Tray menu or at when program launches to show main window
	 */
	final void showMainWindow() {
		Platform.runLater(new Runnable() {
			@Override
			public final void run() {
				// Runs on the JavaFX thread. The form is filled from the active profile's folders,
				// then marked clean so showing the window alone does not count as a change.
				if (stage != null) {
					if (executor != null) {
						BackupProfile profile = executor.getActiveProfile();
						if (profile != null) {
							List<BackupFolder> backupFolders = profile.getFolders();
							for (BackupFolder fld : backupFolders) {
								controller.addFolder(fld.getName());
							}
						}
					}
					controller.resetDirty();
					stage.show();
					stage.toFront(); // moves the stage to the front. This is useful if the application is running but there are not visible stage (e.g., in tray)
				}
			}
		});
	}

	/**
	 * Shows the send/receive window, or the main window if the credentials are not complete
	 */
	private void showSendReceiveWindow() {
		try {
			// Incomplete credentials send the user to setup first, because send/receive needs a
			// working login.
			if (credentials == null || !credentials.isComplete()) {
				showMainWindow();
				return;
			}
			SendReceiveStage sendReceiveStage = new SendReceiveStage(credentials, syncConfig);
			InputStream trayIconInputStream = sendReceiveStage.getClass().getClassLoader().getResourceAsStream("images/SyncriBoxTray.png");
			if (trayIconInputStream != null) {
				AppLog.log(10000, "SendReceiveStage", "Assigning tray icon");
				sendReceiveStage.getIcons().add(new Image(trayIconInputStream));
			}
			sendReceiveStage.show();
			sendReceiveStage.toFront();
		} catch (IOException aExp) {
			String message = aExp.getMessage();
			if (aExp.getCause() != null) {
				message = message + ". Caused by: " + aExp.getCause().getMessage();
			}
			AppLog.log(40000, this, "Unable to open Public Link Dialog due to IOException: " + message);
		}
	}

	@Override
	public void start(Stage stage) {
		try {
			// Only the first start() sets the singleton, so getInstance() keeps returning the
			// first instance if start() runs again.
			if (instance == null) {
				instance = this;
			}

			AppLog.log(10000, logTag, "Starting SyncriBox");		
			this.stage = stage;
			AppLog.log(10000, logTag, "Loading properties");
			this.config = new Properties();
			File xmlFile = getConfigFile();
			if (xmlFile.exists()) {
				try {
					this.config.loadFromXML(new FileInputStream(xmlFile));
				} catch (Exception aExp) {
					AppLog.log(40000, this, "Unable to read " + xmlFile + ", Error: " + aExp.getMessage());
				}
			}

			AppLog.log(10000, logTag, "Properties loaded");		
			// Without this, closing the last window would end the JavaFX runtime, and the app
			// could no longer be reopened from the tray.
			Platform.setImplicitExit(false); // Do not quit after window is closed

			FXMLLoader loader = new FXMLLoader(getClass().getResource("SyncriBox.fxml"));
			AppLog.log(10000, logTag, "FXMLLoader initialized");		
			Parent root = loader.load();
			this.controller = loader.getController();
			AppLog.log(10000, logTag, "Controller initialized");		

			trayIconImage = new ServerClient().loadImageIcon("images/SyncriBoxTray.png");
			activeTrayIconImage = new ServerClient().loadImageIcon("images/SyncriBoxTrayR.png");
			AppLog.log(10000, logTag, "Icons created");

			executor = new SyncriBoxBackupManager(this);

			String uid = Mode.getInstance().getSavedUid();
			this.credentials = null;
			if (uid != null && !uid.isEmpty()) {
				BackupProfile tempProfile = SyncriBoxBackupManager.loadProfile(uid);
				if (tempProfile != null) {
					SyncriBoxCredentials c = new SyncriBoxCredentials();
					c.setPwd(tempProfile.getPassword());
					c.setServerUrl(tempProfile.getServerUrl());
					c.setUid(tempProfile.getUid());
					this.credentials = c;
				}
			}

			// Blank credentials keep later calls such as getServerUrl() and isComplete() from
			// failing on null. credentialsPresent stays false, so verifyConnection() will fetch
			// the remote configuration.
			if (credentials == null) {
				AppLog.log(10000, logTag, "Credentials are null. Creating dummy credentials");
				credentials = new SyncriBoxCredentials();
				credentials.setPwd("");
				credentials.setServerUrl("");
				credentials.setUid("");
				credentialsPresent = false;
			} else {
				AppLog.log(10000, logTag, "Assigning credentials to executor");
				executor.setCredentials(credentials);	
				credentialsPresent = true;
			}

			AppLog.log(10000, logTag, "Setting viewer in controller");
			controller.setViewer(this);

			// The default server URL is filled in after the executor has its credentials, so it
			// only pre-fills the form and is never used to log in without the user.
			if (this.credentials.getServerUrl() == null || this.credentials.getServerUrl().isEmpty()) {
				this.credentials.setServerUrl(Branding.getInstance().getDefaultServerUrl(""));
			}

			AppLog.log(10000, logTag, "Setting initial values for the controller");
			controller.setInitialValues(credentials.getServerUrl(), credentials.getUid() , credentials.getPwd());

			if (root == null) {
				AppLog.log(40000, this, "Root loaders' parent is null");			
			}
			scene = new Scene(root, 500, 350);

			AppLog.log(10000, logTag, "Setting title");									
			updateTitle();

			// Set application icon.
			AppLog.log(10000, logTag, "Creating tray icon");
			InputStream trayIconInputStream = getClass().getClassLoader().getResourceAsStream("images/SyncriBoxTray.png");
			if (trayIconInputStream != null) {
				AppLog.log(10000, logTag, "Assigning tray icon");													
				stage.getIcons().add(new Image(trayIconInputStream));
			}
			stage.setScene(scene);

			// Try fetching conf. If the credentials are complete, no need to show the main window but automatically start a backup
			if (credentials.isComplete()) {
				syncConfig = new ServerClient().fetchConfig(credentials);
				if (syncConfig == null) {
					// Already have a tray menu listed, so user have an option to launch the setup window.
					AppLog.log(40000, this, "Unable to fetch configuration from the server.");
				} else {
					AppLog.log(10000, logTag, "Updating Config XML with folder name");
					saveConfig();
				}
			}

			// Set up the tray icon and its menu on the AWT event thread
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public final void run() {
					AppLog.log(10000, logTag, "About to run app in tray");
					try {
						Toolkit.getDefaultToolkit();
						// On systems without a tray, systemTray and sysTrayIcon stay null, and the
						// status setters and exitOrHide skip them.
						if (!SystemTray.isSupported()) {
							return;
						}
						systemTray = SystemTray.getSystemTray();

						// Create the TrayIcon Object
						if (trayIconImage != null) {
							sysTrayIcon = new TrayIcon(trayIconImage.getImage());
						} else {
							sysTrayIcon = new TrayIcon(null, "Tray icon is null");
						}
						sysTrayIcon.addActionListener(new java.awt.event.ActionListener() {
							public final void actionPerformed(java.awt.event.ActionEvent arg0) {
								showMainWindow();
							}
						});

						// Create the popup menu
						MenuItem configMenuItem = new MenuItem(Messages.getInstance().get("MENU_CONFIGURE"));
						configMenuItem.addActionListener(new java.awt.event.ActionListener() {
							public final void actionPerformed(java.awt.event.ActionEvent arg0) {
								showMainWindow();
							}
						});

						MenuItem sendRcv = new MenuItem(Messages.getInstance().get("PPM_SEND_RECEIVE_FILES"));
						sendRcv.addActionListener(new java.awt.event.ActionListener() {
							public final void actionPerformed(java.awt.event.ActionEvent arg0) {
								// Tray actions arrive on the AWT thread, but the send/receive
								// stage is a JavaFX Stage and must be built on the JavaFX thread.
								Platform.runLater(new Runnable() {
									@Override
									public final void run() {
										showSendReceiveWindow();
									}
								});
							}
						});

						// Font.decode(null) returns the platform default font, which is then made
						// bold so the "open folder" item stands out.
						Font f = Font.decode(null);
						Font newFt = f.deriveFont(Font.BOLD);
						openMenuItem = new MenuItem(Messages.getInstance().get("BTN_OPEN"));
						openMenuItem.addActionListener(new java.awt.event.ActionListener() {
							public final void actionPerformed(java.awt.event.ActionEvent arg0) {
								openLocalFolder();
							}
						});
						// updateTitle() labels openMenuItem, so it can only run after the item
						// exists. The earlier call in start() may have run while openMenuItem was
						// still null.
						if (syncConfig != null) {
							updateTitle();
						}
						openMenuItem.setFont(newFt);

						MenuItem exitMenuItem = new MenuItem(Messages.getInstance().get("MENU_EXIT"));
						exitMenuItem.addActionListener(new java.awt.event.ActionListener() {
							public final void actionPerformed(java.awt.event.ActionEvent e) {
								exitOrHide(true);
							}
						});

						// Add components to pop-up menu
						final PopupMenu popup = new PopupMenu();
						popup.add(openMenuItem);
						popup.add(sendRcv);
						popup.add(configMenuItem);
						popup.addSeparator();
						popup.add(exitMenuItem);
						sysTrayIcon.setPopupMenu(popup);
						systemTray.add(sysTrayIcon);
					} catch (Exception aExp1) {
						System.out.println("Unable to init system tray. " + aExp1.getMessage());
					}
				}
			});

			// Complete credentials start the backup silently. Otherwise the setup window is shown
			// so the user can enter them.
			if (credentials.isComplete()) {
				// No need to show the main window but start backup
				AppLog.log(10000, logTag, "About to start backup the first time");
				startBackup();
			} else {
				AppLog.log(10000, logTag, "About to show Window");
				showMainWindow();
			}

			SyncriBoxPatcher.getInstance(); // Apply patches

		} catch(Exception aExp) {
			AppLog.log(40000, this, "Unable to start " + aExp.getMessage());
		}
	}

	/**
	 * Replace the <sboxFolderName> entry with value from syncConfig.getFolderName()
	 */
	private void saveConfig() {
		if (syncConfig == null) {
			AppLog.log(30000, this, "Wanted to update local configuration but conf returned from remote server is invalid." );
			return;
		}
		// The fallback value will not match a real folder name, so a missing entry always triggers
		// a write.
		String currentName = config.getProperty("sboxFolderName", "SomeInvalidNameThatShouldNeverOccur");

		// The file is rewritten only when the folder name changed, which avoids a disk write on
		// every start.
		if (!currentName.equals(syncConfig.getFolderName())) {
			config.setProperty("sboxFolderName", syncConfig.getFolderName());

			File xmlFile = getConfigFile();	
			try {
				FileOutputStream out = new FileOutputStream(xmlFile);
				this.config.storeToXML(out, "File used by SyncriBox", "UTF-8");
			} catch (Exception aExp) {
				AppLog.log(40000, this, "Unable to save " + xmlFile + ". Error: " + aExp.getMessage());
			}
		}
	}

	private static File getConfigFile() {
		File f = new File(ClientEnvironment.getInstance().getConfigFolder(), "sboxConfig.xml");
		return f;
	}

	/**
	 * Run backup for the given files
	 * @return null if the backup was started, otherwise an error message
	 */
	public final String runManualBackup(String aTlf, String aDeeperFile) {
		if (executor == null) {
			AppLog.log(40000, this, "Wanted to run manual backup but the executor is null");
			return "The Executor is null";
		}
		// When either path is blank, no specific files are backed up. The last backup time is
		// reset instead, so the next cycle does a full pass, and success is reported.
		if ((aTlf == null || aTlf.isEmpty()) || (aDeeperFile == null || aDeeperFile.isEmpty())) {
			executor.resetLastBackupTime();
			return null;
		}
		File tlf = new File(aTlf.trim());
		File deeper = new File(aDeeperFile.trim());
		// Both paths must exist. Each error message starts with a bracketed tag naming which one
		// was missing.
		if (!tlf.exists()) {
			return "[TLF - not found] " + tlf.getAbsolutePath() + " not found";
		}
		if (!deeper.exists()) {
			return "[Deeper - not found] " + deeper.getAbsolutePath() + " not found";
		}
		executor.runBackup(tlf, deeper, false);
		return null;
	}

	/**
	 * Start backup
	 */
	private void startBackup() {
		// credentials is set to non-null in start() and connectAndApply(), so this check does not
		// stop a start with blank values.
		if (credentials != null) {
			executor.start();
		}
	}

	/**
	 * Returns null on success, or a user-facing error message.
	 */
	private static String validateCredentials(SyncriBoxCredentials aCreds) {
		String errMsg = null;
		ServerClient cUtils = new ServerClient();

		String url = aCreds.getServerUrl();
		String uid = aCreds.getUid();
		String pwd = aCreds.getPwd();

		// First try to get the version to check the access
		int buildNumer = cUtils.fetchBuildNumber(url);
		// A server reporting a build below 876 is rejected without checking the login. Otherwise
		// the server's own check decides, and its message (or null) is returned.
		if (buildNumer < 876) {
			errMsg = Messages.getInstance().get("ERROR_FEATURE_NOT_SUPPORTED");
		} else {
			errMsg = cUtils.checkServerVersion(url, uid, pwd);
		}

		return errMsg;
	}

	public final String getExecutorStatus() {
		if (executor == null) {
			return "Executor is dead";
		}
		return executor.getWatchedFilesSummary();
	}

	/**
	 * Called by the controller just before it saves the config. If the encryption password
	 * in config file is different that local encryption password, controller aborts the save.
	 * @param aLocalEncPass
	 * @return Confirm the local encpass and config file encpass. 
	 * If the config is not downloaded, return true.
	 */
	@Override
	public final boolean confirmEncryptionPassword(String aLocalEncPass) {
		if (syncConfig == null) {
			AppLog.log(30000, this, "Wanted to confirm encpass but conf is null");			
			return true;
		}
		return syncConfig.getEncryptionKey().equals(aLocalEncPass);		
	}

	/**
	 * Returns the encryption password from the downloaded remote configuration, or null if it is not downloaded yet
	 */
	@Override
	public final String getEncryptionPassword() {
		// Null means the configuration has not been downloaded. Callers must not treat it as an
		// empty password.
		if (syncConfig == null) {
			return null;
		}
		return syncConfig.getEncryptionKey();
	}
}
