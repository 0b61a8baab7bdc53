package com.velronia.syncrify.client.syncribox;
import app.build.ServerConfig;

import com.velronia.syncrify.api.SyncriBoxCredentials;
import com.velronia.syncrify.client.ClientEnvironment;
import com.velronia.syncrify.client.ClientProfile;
import com.velronia.syncrify.client.BackupJob;
import com.velronia.syncrify.client.Messages;
import com.velronia.syncrify.client.SyncriBoxInstaller;
import com.velronia.syncrify.client.FileListFetcher;

import java.awt.Desktop;
import java.awt.Font;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.Toolkit;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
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

import logging.Logger;
import com.velronia.syncrify.support2.Branding;
import ui.ViewUtils;
import app.crypt.OsDetector;

/**
 * Main JavaFX application and system tray front end for SyncriBox; it owns the stage, tray icon,
 * controller and the watcher that runs backups, and acts as the view and listener for them.
 */
public class SyncriBoxMain extends Application implements SyncriBoxView, SyncriBoxListener {
	
	private final static Object LOG_TAG = "SyncriBoxMain";
	/**
	 * Set by the first call to start and never replaced, so it stays null until the JavaFX
	 * application has started.
	 */
	private static SyncriBoxMain instance = null;
	
	ServerConfig config;							/* This is the server configuration. */
	private Properties settings;
	private ImageIcon idleTrayImage, busyTrayImage;
	private MenuItem openMenuItem;				/* Open menu item */
	
	private Stage stage;
	private TrayIcon trayIcon;
	private SystemTray systemTray;
	private SyncriBoxController controller;
	private SyncriBoxWatcher executor;			/* All the backup work is done by the Watcher */
	private Scene scene;
	SyncriBoxCredentials credentials;	/* username, password and url */	
	private boolean hasSavedCredentials;		/* true if the credentials are loaded from xml file */
	
	public static SyncriBoxMain getInstance(){
		return instance;
	}
	
	/**
	 * Makes sure only one instance runs for this OS user, fixes the launchd entry on Mac
	 * and launches the JavaFX application.
	 * @param args
	 */
	public static void startApp(String[] args) {
		
		// One pid file per OS user, so different users on the same machine can each run their own
		// copy.
		String pidFileName = new StringBuilder()
				.append("sboxp_")
				.append(System.getProperty("user.name"))
				.append(".pid").toString();
		
		// A false return is taken to mean another instance of this user already holds the pid
		// file.
		if(!ClientEnvironment.getInstance().writePidFile(pidFileName)){
			System.out.println("Attempting to run a second instance. Will quit.");
			return;
		}
		
		System.setProperty("disable.eventviewer.logging", true + "");
		System.setProperty("ignore.file.ownership.during.restore", true + "");
		System.setProperty("velronia.http.user.agent", "SyncriBox");
		
		// Initialize background tasks asynchronously
		Runnable initTask = new Runnable() {
			@Override
			public void run() {
				com.velronia.syncrify.client.syncribox.BackgroundTasks.prepare();
			}
		};

		// Runs on its own thread so that preparing background tasks does not delay the launch of
		// the UI.
		Thread t = new Thread(initTask);
		t.start();

		
		if(OsDetector.isMac()) {
			SyncriBoxInstaller launchd = new SyncriBoxInstaller();
			if(launchd.getPlistFile().exists()) {
				// Let us check if the path to the SyncriBox startup script is correct
				String launchdPath  = launchd.getExePath();
				
				// An empty or missing program path is left alone; only a path that is set but
				// wrong is rewritten.
				if(launchdPath != null && !launchdPath.isEmpty() && !launchd.verifyPlist()){
					// Remove the entry and readd it
					Logger.log(Logger.WARN, LOG_TAG, 
							"SyncriBox launchd was referring to incorrect path. Will attempt to fix it. " + launchd.getLastError());
					// Disabling and then enabling autostart rewrites the launchd entry with the
					// current path.
					launchd.install(false);
					launchd.install(true);
					
				}
				
			} else {
				// With no plist at all, autostart is turned on by default on Mac.
				launchd.install(true);
			}
		}
		
		// Blocks until the JavaFX runtime exits; start is called on the FX application thread.
		Application.launch(SyncriBoxMain.class,args);
	}
	
	public static void main(String[] args) {

		if(args != null){
			for(String arg: args){
				System.out.println("Arg: " + arg);
			}
		}

		// Skips the pid file and launchd checks that startApp performs.
		launch(args);  /* This calls the start method */
	}
	
	@Override
	public void showIdleStatus() {
		/* Tray Icon methods must be called from the EDT. */
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				// Without tray support trayIcon stays null and there is nothing to update.
				if (trayIcon == null) {
					return;
				}
				trayIcon.setImage(idleTrayImage.getImage());
				trayIcon.setToolTip(Messages.getInstance().getString("LBL_STATUS_IDLE"));
			}
		});
	}
	
	@Override
	public void showProcessingStatus() {
		/* Tray Icon methods must be called from the EDT. */
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				// Without tray support trayIcon stays null and there is nothing to update.
				if (trayIcon == null) {
					return;
				}
				trayIcon.setImage(busyTrayImage.getImage());
				// The configuration is still null until a server configuration has been fetched,
				// so an empty folder name is used.
				if(config == null) {
					trayIcon.setToolTip(Messages.getInstance().getString("STS_PROCESSING", ""));	
				} else {
					trayIcon.setToolTip(Messages.getInstance().getString("STS_PROCESSING", config.getFolderName()));
				}
			}
		});
	}
	
	
	/**
	 * Compares the given password with the encryption password of the server configuration.
	 * Returns true when no configuration is available.
	 * @param pwdInProfile
	 * @return
	 */
	@Override
	public boolean matchesEncryptionPassword(String pwdInProfile) {
		// With no configuration loaded the check cannot be made, so any password is accepted.
		if(config == null) {
			Logger.log(Logger.WARN, this, "Wanted to confirm encpass but conf is null");
			return true;
		}
		
		return config.getEncryptionKey().equals(pwdInProfile);
	}
	
	public String getExecutorStatus() {
		if(executor == null){
			return "Executor is dead";
		}
		
		return executor.describeWatchedFiles();
	}
	
	@Override
	public String getEncryptionPassword() {
		if(config == null) {
			return null;
		}
		
		return config.getEncryptionKey();
	}
	
	/**
	 * Holds the local settings, currently only the folder name, as a Properties XML file.
	 */
	private static File getSettingsFile() {
		return new File(ClientEnvironment.getInstance().getConfigFolder(), "sboxConfig.xml");
	}
	
	@Override
	public void exitOrHide(boolean exit) {
		if(exit){
			// Exiting the FX platform alone would not end the process while AWT tray threads are
			// alive, hence the System.exit.
			Platform.exit();
			if(systemTray != null) {
				systemTray.remove(trayIcon);
			}
			System.exit(0);
		} else {
			stage.hide();
		}
	}
	
	/**
	 * Verifies against the server first; on failure nothing is saved and the window stays open.
	 */
	@Override
	public void saveCredentialsAndSync(String serverUrl, String uid, String pwd,
					   List<FolderEntry> folders,
					   boolean hasChanges) {
		SyncriBoxCredentials newCredentials = new SyncriBoxCredentials();
		newCredentials.setServerUrl(serverUrl);
		newCredentials.setUid(uid);
		newCredentials.setPwd(pwd);
		
		String error = verifyCredentials(newCredentials);
		if(error != null) {
			String title = Messages.getInstance().getString("LOG_ERROR");
			String msg = Messages.getInstance().getString("ERROR_AUTH_FAILED");
			showError(title, msg);
			return;
		}
		
		if(config == null) {
			// Only fetched when no configuration is loaded yet; an existing configuration is kept
			// even if the server changed.
			config =  new FileListFetcher().fetchConfig(newCredentials);
		}

		stage.hide();
		// The window is hidden in both cases, but the login mapping and backup are only updated
		// when the form was changed.
		if(!hasChanges) {
			return; /* User simply hid the windows. Don't save anything. */
		}

		OsUserMappings.getInstance().saveLogin(uid);
		/* Okay. Now save and run a backup */
		updateConfig(newCredentials, folders);
	}
	
	@Override
	public void testAndSaveCredentials(String server, String uid, String pwd) {
		SyncriBoxCredentials newCredentials = new SyncriBoxCredentials();
		newCredentials.setServerUrl(server);
		newCredentials.setUid(uid);
		newCredentials.setPwd(pwd);
		
		String error = verifyCredentials(newCredentials);
		if(error == null) {
			showConfirm(Messages.getInstance().getString("LBL_EMAIL_SUCCESS"), 
					    Messages.getInstance().getString("STS_CONN_SUCCESS"));
			// For users with saved credentials the configuration was already fetched in start, so
			// only first-time users fetch here.
			if(!hasSavedCredentials) {
				/* First time only: fetch the configuration, add the SyncriBox folder
				 * to the controller and let the user save.
				 */
				this.config =  new FileListFetcher().fetchConfig(newCredentials);
				if(config != null) {
					String syncriBoxHomePath = SyncriBoxWatcher.getSyncriBoxHome(config.getFolderName()).getAbsolutePath();
					controller.addStaticFolder(syncriBoxHomePath); /* ensure it shows up always */
					controller.enableSaving(); /* Let the user save */
					updateTitle();
				}
			}
		}else {
			showError(Messages.getInstance().getString("LOG_ERROR"), error);
		}
	}
	
	/**
	 * Runs a manual backup of the given folders. If either path is null or empty,
	 * the last backup time of the executor is reset instead.
	 * @param sourcePath
	 * @param destPath
	 * @return an error message, or null
	 */
	public String runManualBackup(String sourcePath, String destPath) {
		
		if(executor == null) {
			Logger.log(Logger.ERROR, this, "Wanted to run manual backup but the executor is null");
			return "The Executor is null";
		}
		
		// A null or blank path is used as a signal to force the next scheduled backup instead of
		// running one now.
		if(sourcePath == null || sourcePath.isEmpty() || destPath == null || destPath.isEmpty()) {
			executor.resetLastBackupTime();
			return null;
		}
		
		File source = new File(sourcePath.trim());
		File dest = new File(destPath.trim());
		
		if(!source.exists()) {
			// Error strings are returned to the caller rather than shown, and no backup runs if
			// either folder is missing.
			return "[TLF - not found] " + source.getAbsolutePath() + " not found";
		}
		
		if(!dest.exists()) {
			return "[Deeper - not found] " + dest.getAbsolutePath() + " not found";
		}

		executor.runBackup(source,dest,false);
		
		return null;
	}
	
	/**
	 * Does nothing until both a configuration and a watcher exist, so the folder name is known.
	 */
	protected void openFolder(){	
		if(config == null || executor == null){
			return;
		}

		File syncriBoxHome = SyncriBoxWatcher.getSyncriBoxHome(config.getFolderName());
		
		try {
			Desktop.getDesktop().open(syncriBoxHome);
		}
		catch (IOException e) {
			String msg = "Unable to open " + syncriBoxHome + " for browsing. " + e.getMessage();
			Logger.log(Logger.ERROR, this, msg);
		}
		
	}
	
	@Override
	public void setConfig(ServerConfig config) {
		this.config = config;
	}
	
	private void updateTitle(){
		String version = " - " + app.lifecycle.VersionInfo.getInstance().getVersionString();
		if(config == null) {
			stage.setTitle(Branding.getInstance().getProperties().getProperty("client.branding.appName", "SyncriBox") + version);	
		}else {
			stage.setTitle(config.getFolderName() + version);
			// The tray menu item only exists once the tray has been built on the EDT, so this
			// branch relies on that having happened.
			openMenuItem.setLabel(Messages.getInstance().getString("BTN_OPEN") + " " + config.getFolderName());
		}
	}
	
	@Override
	public void showError(String title, String msg){
		ViewUtils.showMessage(Messages.getInstance().getString("LOG_ERROR"), title, msg);
	}
	
	// non public methods
	final void showWindow(){
		/* The stage must be shown on the JavaFX application thread. */
		Platform.runLater(new Runnable() {
			@Override
			public void run(){
				if(stage != null){
					if(executor != null){
						ClientProfile profile = executor.getProfile();
						if(profile != null){
							List<BackupJob> list = profile.getNonExcludedIncluded();
							for(BackupJob holder: list){
								if(!holder.isSingleFile()){
									controller.addStaticFolder(holder.getPath());	
								}
							}
						}
					}

					controller.resetDirty();
					// Complete credentials are needed to ask the server for shared projects.
					if(credentials != null && credentials.isComplete()){
						ClientProfile profile = executor.getProfile();
						if(profile != null){
							String oldSharedPath = profile.getSharedProjectPath();
							String newSharedPath = controller.fetchSharedProjects(
									credentials.getServerUrl(), credentials.getUid(), 
									credentials.getPwd(), oldSharedPath);
							// A null result keeps the previous shared path and leaves the profile
							// unsaved.
							if(newSharedPath != null){
								profile.setSharedProjectsEnabled(true);
								profile.setSharedProjectPath(newSharedPath);
								profile.save(false);
							}
							
							if(profile.getSharedProjectPath() != null && profile.getSharedProjectPath().length() > 0){
								File sharedFolder = new File(profile.getSharedProjectPath());
								// A present desktop.ini marks the folder as already decorated, so
								// decoration is done once.
								if(!new File(sharedFolder, "desktop.ini").exists()){
									executor.decorateSharedFolder(sharedFolder);		
								}
							}
						}
					}

					stage.show();
					stage.toFront();
				}
			}
		});
	}

	/**
	 * Shows the Send/Receive dialog, or the main window when the credentials are not complete.
	 */
	private void showSendReceiveDialog() {
		try {
			// Without complete credentials the dialog cannot talk to the server, so the
			// configuration window is shown instead.
			if(credentials == null || !credentials.isComplete()) {
				showWindow();
				return;
			}
			
			SendReceiveStage dialog = new SendReceiveStage(credentials, config);
			InputStream iconStream = dialog.getClass().getClassLoader().getResourceAsStream("images/SyncriBoxTray.png");
			if(iconStream != null) {
				Logger.log(Logger.DEBUG, "SendReceiveStage", "Assigning tray icon");
				dialog.getIcons().add(new Image(iconStream));
			}
			dialog.show();
			dialog.toFront();
		}catch(IOException e) {
			String message = e.getMessage();
			if(e.getCause() != null) {
				message = message + ". Caused by: " + e.getCause().getMessage();
			}
			Logger.log(Logger.ERROR, this, "Unable to open Public Link Dialog due to IOException: " + message);
		}
	}

	@Override
	public void start(Stage primaryStage) {
		try {

			// Only the first application object becomes the shared instance.
			if(instance == null) {
				instance = this;
			}

			Logger.log(Logger.DEBUG,LOG_TAG,"Starting SyncriBox");
			stage = primaryStage;
			
			/* Load settings */
			Logger.log(Logger.DEBUG,LOG_TAG,"Loading properties");
			settings = new Properties();
			File settingsFile = getSettingsFile();
			if(settingsFile.exists()){
				try {
					settings.loadFromXML(new FileInputStream(settingsFile));
				}
				catch (Exception e) {
					Logger.log(Logger.ERROR, SyncriBoxMain.this, 
							"Unable to read " + settingsFile + ", Error: " + e.getMessage());
				}
			}
			Logger.log(Logger.DEBUG,LOG_TAG,"Properties loaded");
			
			/**
			 * JavaFX applications close when the last stage is closed unless we call
			 * Platform.setImplicitExit(false).
			 */
			Platform.setImplicitExit(false);
			
			FXMLLoader loader = new FXMLLoader(getClass().getResource("SyncriBox.fxml"));
			Logger.log(Logger.DEBUG, LOG_TAG, "FXMLLoader initialized");

			Parent root = (Parent) loader.load();
			controller = (SyncriBoxController)loader.getController();
			Logger.log(Logger.DEBUG,LOG_TAG,"Controller initialized");
			
			idleTrayImage = (new FileListFetcher().loadImageIcon("images/SyncriBoxTray.png"));
			busyTrayImage = (new FileListFetcher().loadImageIcon("images/SyncriBoxTrayR.png"));
			Logger.log(Logger.DEBUG,LOG_TAG,"Icons created");
			
			executor = new SyncriBoxWatcher(this);
			String osStartupUser = OsUserMappings.getInstance().getLogin();
			// With no mapped login there is no way to find the profile, so the setup form is shown
			// later.
			if(osStartupUser == null || osStartupUser.isEmpty()){
				// Do nothing. We have to show the form because it is not possible to 
				// determine the first time user
			} else {
				ClientProfile profile = SyncriBoxWatcher.loadProfile(osStartupUser);
				if(profile == null){
					credentials = null;
				} else {
					SyncriBoxCredentials newCredentials = new SyncriBoxCredentials();
					newCredentials.setPwd(profile.getWorkingPassword());
					newCredentials.setServerUrl(profile.getServerUrl());
					newCredentials.setUid(profile.getUserEmail());
					credentials = newCredentials;	
				}
			}
			
			// Blank placeholders keep later calls to getServerUrl and isComplete from failing on
			// null.
			if(credentials == null) {
				Logger.log(Logger.DEBUG,LOG_TAG, "Credentials are null. Creating dummy credentials");
				credentials = new SyncriBoxCredentials();
				credentials.setPwd("");
				credentials.setServerUrl("");
				credentials.setUid("");
				hasSavedCredentials = false;
			} else {
				Logger.log(Logger.DEBUG,LOG_TAG,"Assigning credentials to executor");
				executor.setCredentials(credentials);
				hasSavedCredentials = true;
			}
			
			Logger.log(Logger.DEBUG,LOG_TAG,"Setting viewer in controller");
			controller.setViewer(this);
			
			// An empty server URL is replaced by the branded default before it reaches the form.
			if(credentials.getServerUrl() == null  || credentials.getServerUrl().isEmpty()){
				credentials.setServerUrl(Branding.getInstance().getProperties().getProperty("server.url", ""));
			}
			Logger.log(Logger.DEBUG,LOG_TAG,"Setting initial values for the controller");
			controller.setInitialValues(credentials.getServerUrl(),credentials.getUid(),credentials.getPwd());
			
			if(root == null){
				Logger.log(Logger.ERROR, this, "Root loaders' parent is null");
			}

			// Default window size is 500 by 350.
			scene = new Scene(root, 500,350);
			Logger.log(Logger.DEBUG,LOG_TAG,"Setting title");
			updateTitle();
			
			Logger.log(Logger.DEBUG,LOG_TAG,"Creating tray icon");
			java.io.InputStream is = getClass().getClassLoader().getResourceAsStream("images/SyncriBoxTray.png");
			if(is != null){
				Logger.log(Logger.DEBUG,LOG_TAG,"Assigning tray icon");
				primaryStage.getIcons().add(new Image(is));
			}

			stage.setScene(scene);
			
			/** Fetch configuration from the server if user credentials have been provided. */
			if(credentials.isComplete()) {
				config = new FileListFetcher().fetchConfig(credentials);
				if(config == null) {
					Logger.log(Logger.ERROR, SyncriBoxMain.this, "Unable to fetch configuration from the server.");
				} else {
					/* Make sure that the loaded settings point to the same backup folder. */
					Logger.log(Logger.DEBUG,LOG_TAG,"Updating Config XML with folder name");
					// Keeps the stored folder name in line with the configuration just fetched.
					updateLocalConfig();
				}
			}

			// AWT tray objects are built on the Swing event thread, apart from the JavaFX thread.
			Runnable r = new Runnable() {
				@Override
				public void run() {
					Logger.log(Logger.DEBUG,LOG_TAG,"About to run app in tray");
					try{
						Toolkit.getDefaultToolkit();
						// Without tray support the app keeps running with just the window;
						// openMenuItem then stays null.
						if (!SystemTray.isSupported()) {
							return;
						}

						systemTray = SystemTray.getSystemTray();
						if(idleTrayImage != null){
							trayIcon = new TrayIcon(idleTrayImage.getImage()); /* of type image */
						} else {
							trayIcon = new TrayIcon(null, "Tray icon is null");
						}
						trayIcon.addActionListener(new ActionListener(){
							/* This responds to double click on the tray icon */
							@Override
							public void actionPerformed(ActionEvent arg0) {
								showWindow();
							}
						}); 
						MenuItem configMenuItem = new MenuItem(Messages.getInstance().getString("MENU_CONFIGURE"));
						configMenuItem.addActionListener(new ActionListener(){    
							@Override
							public void actionPerformed(ActionEvent e) { 
								showWindow();
							}});  

						MenuItem sendReceiveMenuItem = new MenuItem(Messages.getInstance().getString("PPM_SEND_RECEIVE_FILES"));
						sendReceiveMenuItem.addActionListener(new ActionListener(){    
							@Override
							public void actionPerformed(ActionEvent e) { 
								// Menu actions arrive on the AWT thread and the dialog is a JavaFX
								// stage, so it is handed over to the FX thread.
								Platform.runLater(new Runnable() {
									@Override
									public void run() {
										showSendReceiveDialog();
									}
								});
							}
						});  

						Font f = Font.decode(null);
						Font bold = f.deriveFont(Font.BOLD);
						String folderName = Messages.getInstance().getString("BTN_OPEN");
						openMenuItem = new MenuItem(folderName);
						openMenuItem.addActionListener(new ActionListener(){  //Pressing it once should open the folder in browser 
							@Override
							public void actionPerformed(ActionEvent e) { 
								openFolder();
							}});
						// updateTitle needs openMenuItem, so it is called again here once the menu
						// item exists.
						if(config != null) {
							updateTitle();
						}
						
						openMenuItem.setFont(bold);
						MenuItem aboutMenuItem = new MenuItem(Messages.getInstance().getString("MENU_EXIT"));
						aboutMenuItem.addActionListener(new ActionListener(){    
							@Override
							public void actionPerformed(ActionEvent e) { 
								exitOrHide(true);
							}});

						PopupMenu popup = new PopupMenu();
						popup.add(openMenuItem);
						popup.add(sendReceiveMenuItem);
						popup.add(configMenuItem);
						popup.addSeparator();
						popup.add(aboutMenuItem);
						trayIcon.setPopupMenu(popup);

						systemTray.add(trayIcon);
						
					}catch(Exception e){
						System.out.println("Unable to init system tray. " + e.getMessage());
					}
				}
			};

			SwingUtilities.invokeLater(r);

			// Returning users start backing up right away; new users get the setup form.
			if(credentials.isComplete()) {
				Logger.log(Logger.DEBUG,LOG_TAG,"About to start backup the first time");
				if(executor != null){
					executor.getRwpParam();
				}

				startBackup();
			}else {
				Logger.log(Logger.DEBUG,LOG_TAG,"About to show Window");
				showWindow();
			}
			
			/* Initialize background tasks */
			com.velronia.syncrify.client.syncribox.BackgroundTasks.initialize();
			SyncriBoxPatcher.getInstance(); // Apply patches

		}catch(Exception e) {
			Logger.log(Logger.ERROR, SyncriBoxMain.this, "Unable to start " + e.getMessage());
		}
	}
	
	private void startBackup(){
		// Credentials are never null after start has run, since placeholders are set then.
		if(credentials!=null){
			executor.start();	
		}
	}
	
	/** Stores the folder name of the server configuration in the local settings file */
	private void updateLocalConfig() {
		if(config == null) {
			String msg = "Wanted to update local configuration but conf returned from remote server is invalid.";
			Logger.log(Logger.WARN, this, msg);
			return; /* Don't do anything. The server didn't return a valid folder name */
		}
		
		// A sentinel that no real folder name matches, so a missing entry always triggers a save.
		String defaultValue = "SomeInvalidNameThatShouldNeverOccur";
		String def = settings.getProperty("sboxFolderName", defaultValue);
		if(!def.equals(config.getFolderName())) {
			/* Needs to be updated */
			settings.setProperty("sboxFolderName", config.getFolderName());
			
			/* And save it */
			File settingsFile = getSettingsFile();
			try {
				FileOutputStream out = new FileOutputStream(settingsFile);
				settings.storeToXML(out, "File used by SyncriBox","UTF-8");
			}catch(Exception e) {
				Logger.log(Logger.ERROR, SyncriBoxMain.this,"Unable to save " + settingsFile + ". Error: " + e.getMessage());
			}
		}
	}

	private void showConfirm(String title, String msg) {
		ViewUtils.showInfo(title, msg);
	}
	
	/**
	 * Error strings on failure and null on success.
	 * @param credentials
	 * @return
	 */
	private static String verifyCredentials(SyncriBoxCredentials credentials) {
		/* SyncriBox requires a minimum server build. Let's verify it. */
		FileListFetcher client = new FileListFetcher();
		int syncrifyVersion = client.fetchBuildNumber(credentials.getServerUrl());
		
		// A build number of 0 is treated as the server being unreachable.
		if(syncrifyVersion == 0) {
			return Messages.getInstance().getString("ERROR_UNABLE_TO_CONNECT");
		}
		
		// Servers older than build 876 are rejected.
		if(syncrifyVersion < 876){
			return Messages.getInstance().getString("ERROR_FEATURE_NOT_SUPPORTED");
		}
		
		return FileListFetcher.validateCredentials(credentials.getServerUrl(), credentials.getUid(), credentials.getPwd());
	}

	/**
	 * Stores the new credentials, updates the executor with the folders and
	 * credentials, starts the backup and updates the local settings.
	 * @param newCredentials
	 * @param folders
	 */
	void updateConfig(SyncriBoxCredentials newCredentials, List<FolderEntry> folders) {
		credentials = newCredentials;
	
		executor.updateFolders(folders, credentials);
		executor.resetLastBackupTime();
		
		if(executor != null){
			executor.pauseWatching();
			executor.updateProfileCredentials(credentials);
		}
		
		startBackup();
		
		updateLocalConfig();
	}

}
