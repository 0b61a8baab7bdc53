package com.velronia.syncrify.client.fx;

import app.build.AppConfig;
import com.velronia.syncrify.client.BackupListener;
import com.velronia.syncrify.client.BackupLogBuilder;
import com.velronia.syncrify.client.BackupProfile;
import com.velronia.syncrify.client.BackupRunner;
import com.velronia.syncrify.client.ClientConfig;
import com.velronia.syncrify.client.Messages;
import com.velronia.syncrify.client.NotificationSubjects;
import com.velronia.syncrify.client.ServerClient;
import com.velronia.syncrify.client.SyncrifyClient;
import java.io.File;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.control.TreeView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.stage.WindowEvent;
import logging.AppLog;
import org.controlsfx.control.ToggleSwitch;
import org.controlsfx.control.textfield.CustomPasswordField;
import org.controlsfx.control.textfield.CustomTextField;
import com.velronia.crypto.FileUtils;
import app.sysutil.PlatformUtils;

/**
 * JavaFX controller of the client's main window.
 */
public class ClientFXOuterShellController implements BackupListener, ClientFxOperations {

	BackupProfile	currentProfile;	// Profile in which we are currently interested in

	// @formatter:off
	@FXML private Button						btnBackup;
	@FXML private Button						btnExit;
	@FXML private Button						btnNewProfile;
	@FXML private Button						btnSave;
	@FXML private ToggleSwitch					chkCompressData;
	@FXML private ToggleSwitch					chkDeleteAfterBackup;
	@FXML private ToggleSwitch					chkDeleteFiles;
	@FXML private ToggleSwitch					chkEnableEnc;
	@FXML private ToggleSwitch					chkFriday;
	@FXML private ToggleSwitch					chkMonday;
	@FXML private ToggleSwitch					chkSaturday;
	@FXML private ToggleSwitch					chkSendEmail;
	@FXML private ToggleSwitch					chkSendEmailOnError;
	@FXML private ToggleSwitch					chkSunday;
	@FXML private ToggleSwitch					chkThursday;
	@FXML private ToggleSwitch					chkTuesday;
	@FXML private ToggleSwitch					chkUserCache;
	@FXML private ToggleSwitch					chkVersioning;
	@FXML private ToggleSwitch					chkVss;
	@FXML private ToggleSwitch					chkWednesday;
	@FXML private ComboBox<String>				cmbBackupType;
	@FXML private ComboBox<String>				cmbDirection;
	@FXML private ComboBox<String>				cmbHour;
	@FXML private ComboBox<String>				cmbMinutes;
	@FXML private ComboBox<String>				cmbSchedOptions;
	@FXML private Label							lblProfileName;
	@FXML private TreeView<FileTreeNodeFx> 		trvFiles;
	@FXML private TextField 					txtEmailRecipient;
	@FXML private CustomPasswordField			txtEncPass;
	@FXML private TextField						txtIntervalMinutes;
	@FXML private CustomPasswordField			txtPassword;
	@FXML CustomTextField						txtServerUrl;
	@FXML private CustomTextField						txtUserId;

    private ContextMenu trvPopup;
   	private Menu        mnuBackup;
   	private MenuItem    mnuBareMetal;
	private MenuItem    mnuBlockDiff;
	private MenuItem    mnuDeleteProfileItem;
	private MenuItem    mnuDeleteSelectedEntry;
	private MenuItem    mnuDiffReport;
	private MenuItem    mnuExchange;
	private MenuItem    mnuExplore;
	private MenuItem    mnuModifyPlugin;
	private MenuItem    mnuMySQL;
	private MenuItem    mnuPostScript;
	private MenuItem    mnuPreScript;
	private Menu        mnuRestore;
	private MenuItem    mnuRestoreEveryFile;
	private MenuItem    mnuRestoreFolderTree;
	private MenuItem    mnuRestorePreviousVersions;
	private MenuItem    mnuRestoreSelected;
	private MenuItem    mnuRunBackup;
	private MenuItem    mnuRunBackupSelectiveFolder;
	private MenuItem    mnuSelectionFilter;
	private MenuItem    mnuSQLServer;
	private SeparatorMenuItem mnuSepAfterPlugin;
   	private MenuItem    mnuToggleIgnorance;
    private Menu 		smPlugins;
    private Scene		theScene;
	// @formatter:on

	private boolean backupAborted;
	private File logFileForLastRun;

	/**
     * Handles the end of a backup run: builds the log, e-mails it if needed
     * and offers to display it.
     * 
     * @param success result code of the run
     * @param timeTaken duration of the run
     * @param licenseType license type reported in the log
     */
	private void backupCompletedTUS(final int success, final long timeTaken, int licenseType) {

		final String log;
		// Progress is forced to 100% first, whatever the outcome, so the bar never stays partly
		// filled after a run.
		setProgressPercentage(1.0);
		
		// A result code of -2 and a user abort both yield only the aborted message; no log is
		// built from logFileForLastRun in that case.
		if( backupAborted || success == -2) {
			log = Messages.getInstance().getMessage("LM_BACKUP_ABORTED");
		} else {
			log = buildLog(success, timeTaken, true, logFileForLastRun, licenseType); 
		}

		AppLog.log(10000, "ClientFxController", "About to send email if necessary")	;
		
		// E-mail is considered only when configured globally and the run was not aborted with -2;
		// a user abort (backupAborted) with another code still reaches this block.
		if(!ClientConfig.getInstance().isEmailConfigured()) {
			// Do nothing
		} else if(success != -2) {
			final BackupRunner r = new BackupRunner(null);
			final ServerClient serverClient = new ServerClient();
			
			// The subject lookup and this URL are built before the send-email switch is checked,
			// so the server is contacted even when chkSendEmail is off.
			final String urlString = ServerClient.buildOperationUrl(currentProfile.getRemoteUrl(-1), "usps");
			
			final NotificationSubjects subjects = serverClient.fetchCesConfig(currentProfile.getServerUrl());

			final String subject;
			// Result codes map to subjects: 0 is success, -1 is warning, anything else (including
			// positive values) is error.
			if(success == 0) {
				subject = subjects.getSuccessSubject(currentProfile);
			} else if(success == -1) {
				subject = subjects.getWarningSubject(currentProfile);
			} else {
				subject = subjects.getErrorSubject(currentProfile);
			}
			
			if(chkSendEmail.isSelected()) {
				r.sendBackupEmail(urlString, currentProfile.getUserId(), 
						currentProfile.getPassword(),
						currentProfile.getProfileName(), 
						subject, log,
						false, false);
			}
		}

		AppLog.log(10000, "ClientFxController", "Backup completed. About to display logs");
		// The "view log" prompt appears only for non-negative results, so warning (-1) and aborted
		// (-2) runs never offer the log.
		if(success >= 0) {

			final String message; 
			if(success == 0) {
				message = Messages.getInstance().getMessage("PROMPT_WANNA_SEE_LOG", FileUtils.formatDuration(timeTaken));
			} else {
				message = Messages.getInstance().getMessage("PROMPT_WANNA_SEE_LOG_WITH_ERRORS", FileUtils.formatDuration(timeTaken));
			}
			
			AppLog.log(10000, "ClientFxController", "About to ask question after running backup");
			if( askAQuestion(message)) {
				AppLog.log(10000, "ClientFxController", "Will display log");
				ClientFxGlob glob = new ClientFxGlob();
				glob.displayBackupReport("Backup Log", log, theScene.getWindow());
			}
		}
		
		AppLog.log(10000, "ClientFxController", "Restoring control state");

		// Controls are re-enabled only after the optional log dialog returns, so the user cannot
		// start another run while answering it.
		disableControlsDuringBackupRestore(true, true);

		// The per-run log file is deleted last because buildLog above may still read it; the field
		// itself is not cleared here.
		if(logFileForLastRun != null) {
			logFileForLastRun.delete();
		}
	}

	/**
	 * Build log for the last run.
	 * 
	 * @param success
	 * @param timeTaken
	 * @param skipNoAction
	 * @param backupLogFile
	 * @param licenseType 
	 * @return
	 */
	private String buildLog(final int success, final long timeTaken, final boolean skipNoAction, 
			final File backupLogFile, int licenseType) {

		final BackupLogBuilder logBuilder = new BackupLogBuilder();
        // Start time is derived backwards from now; e.g. timeTaken 90000 ms gives a start 90
        // seconds before the end time passed next.
        final String log = logBuilder.configure(success,  // errors and warnings
						backupLogFile,
						System.currentTimeMillis() - timeTaken, // start time 
						System.currentTimeMillis(),  // end time
						skipNoAction, licenseType, ClientConfig.getInstance().getLicenseNumber())
				.build();
		return log;
	}

	private boolean checkIfVssShouldBeEnabled() {

		// VSS is offered only on server editions of the platform.
		if (!PlatformUtils.isServerEdition() ) {
			return false;
		}

		return true;
	}
	private void clearControls() {

		txtServerUrl.setText("");
		txtUserId.setText("");
		txtPassword.setText("");

		lblProfileName.setText("------");

		trvFiles.setRoot(null);
	}

	/**
	 * Copies all onscreen settings into the variable called "currentProfile"
	 */
	private void controlsToMemory() {

		// Every control is copied unconditionally, so currentProfile must be non-null before this
		// is called.
		currentProfile.setServerUrl(txtServerUrl.getText());
		currentProfile.setUserId(txtUserId.getText());
		currentProfile.setPassword(txtPassword.getText());
		currentProfile.setCompressData(chkCompressData.isSelected());
		currentProfile.setSendEmail(chkSendEmail.isSelected());
		currentProfile.setDeleteFiles(chkDeleteFiles.isSelected());
		// Versioning is stored as a count, not a flag: on becomes 10000000, off becomes 0.
		currentProfile.setVersioningLimit(chkVersioning.isSelected() ? 10000000 : 0);
		currentProfile.setDirection(cmbDirection.getSelectionModel().getSelectedIndex() );
		currentProfile.setVssEnabled(chkVss.isSelected());
		currentProfile.setEmailRecipient(txtEmailRecipient.getText());
		// Combo index 0 is stored as backup type 1, so the combo's item order must match the
		// constant order.
		currentProfile.setBackupType(cmbBackupType.getSelectionModel().getSelectedIndex() + 1); // add 1 because constants are like that
		currentProfile.setSendEmailMode(0);
		currentProfile.setEmailErrorFlags(chkSendEmailOnError.isSelected() ? ClientConfig.ERROR_EMAIL_FLAG : 0 );
		currentProfile.setUserCache(chkUserCache.isSelected());
		currentProfile.setDeleteAfterBackup(chkDeleteAfterBackup.isSelected());

		// Schedule index 0 stores type 1 (days and time), index 1 type 2 (interval), any other
		// index, including -1 for no selection, type 3.
		if( cmbSchedOptions.getSelectionModel().getSelectedIndex() == 0 ) { // repeat schedule
			currentProfile.setScheduleType(1);
			currentProfile.setScheduleDays(chkSunday.isSelected(), chkMonday.isSelected(), chkTuesday.isSelected(), 
					chkWednesday.isSelected(), chkThursday.isSelected(), chkFriday.isSelected(), chkSaturday.isSelected());
			// Hour and minute items must be numeric strings; a null or non-numeric selection makes
			// parseInt throw and leaves the profile partly updated.
			currentProfile.setScheduleTime(Integer.parseInt(cmbHour.getSelectionModel().getSelectedItem()), 
					Integer.parseInt(cmbMinutes.getSelectionModel().getSelectedItem()));
		} else if( cmbSchedOptions.getSelectionModel().getSelectedIndex() == 1 ) { // interval-based schedule
			currentProfile.setScheduleType(2);
			// An empty or non-numeric interval field throws NumberFormatException here, after the
			// earlier fields were already copied.
			currentProfile.setIntervalMinutes(Integer.parseInt(txtIntervalMinutes.getText()));
		} else {
			currentProfile.setScheduleType(3);
		}
		
		// Turning encryption off stores an empty password rather than keeping the old one.
		if( chkEnableEnc.isSelected() ) { // if enable encryption is checked 
			currentProfile.setEncryptionPassword(txtEncPass.getText());
		} else {
			currentProfile.setEncryptionPassword("");
		}
	}

	/**
	 * Sets the icons, texts and tooltips of the toolbar buttons.
	 */
	private void createButtons() {
		
		btnBackup.setGraphic(ImageGallery.createIV("/images/backup32.png"));
		btnBackup.setText(Messages.getInstance().getMessage("BTN_BACKUP"));
		
		
		btnSave.setGraphic(ImageGallery.createIV("/images/Save32.png"));
		btnSave.setText(Messages.getInstance().getMessage("BTN_SAVE"));
		
		btnExit.setText("");
		btnExit.setGraphic(ImageGallery.createIV("/images/exit.gif"));
		btnExit.setTooltip(new Tooltip(Messages.getInstance().getMessage("BTN_EXIT")));		

		btnNewProfile.setText("");
		btnNewProfile.setGraphic(ImageGallery.createIV("/images/new.gif"));
		btnNewProfile.setTooltip(new Tooltip(Messages.getInstance().getMessage("BTN_CREATE_PROFILE")));
		
		// With profile creation disabled the new-profile button is only hidden, not disabled.
		final boolean profilesAllowed = AppConfig.getInstance().isCreateProfileEnabled();
		if( !profilesAllowed ) {
			btnNewProfile.setVisible(false);
		}

		txtPassword.setRight(ImageGallery.createIV("/images/security.png"));
	}

	
	/**
	 * This is the popup menu that shows up when the user right clicks on the tree view
	 */
	private void createContextMenuForFolderTree( ) {
		
		trvPopup = new ContextMenu();

		// Create all the necessary menu stuff
		// Entries on the menu, setting tooltip, accelerator, event handler, etc. 
		mnuDeleteProfileItem = new MenuItem(Messages.getInstance().getMessage("PPM_DELETE_PROFILE"), ImageGallery.createIV("/images/deleteProfile.gif"));

		mnuDeleteSelectedEntry = new MenuItem(Messages.getInstance().getMessage("PPM_REMOVE_SELECTED_ENTRY"), ImageGallery.createIV("/images/deleteSchedule.gif"));
		mnuRunBackup = new MenuItem(Messages.getInstance().getMessage("PPM_RUN_BACKUP"), ImageGallery.createIV("/images/backup.gif"));
		mnuRunBackupSelectiveFolder = new MenuItem(Messages.getInstance().getMessage("PPM_RUN_SELECTED_BACKUP"), ImageGallery.createIV("/images/backupSelected.gif"));		
		mnuExplore = new MenuItem(Messages.getInstance().getMessage("MENU_EXPLORE"), ImageGallery.createIV("/images/explore.gif"));
		mnuRestoreSelected = new MenuItem(Messages.getInstance().getMessage("PPM_RESTORE_SELECTED_FILE"), ImageGallery.createIV("/images/restoreOneFile.gif"));
		mnuRestoreFolderTree = new MenuItem(Messages.getInstance().getMessage("PPM_RESTORE_SELECTED_FOLDER"), ImageGallery.createIV("/images/restoreOneFile.gif"));
		mnuRestorePreviousVersions = new MenuItem(Messages.getInstance().getMessage("PPM_RESTORE_PREVIOUS_VERSION"), ImageGallery.createIV("/images/restoreOlderVersions.gif"));
		mnuRestoreEveryFile = new MenuItem(Messages.getInstance().getMessage("PPM_RESTORE_ALL_FILES"), ImageGallery.createIV("/images/restore.gif"));
		mnuSelectionFilter = new MenuItem(Messages.getInstance().getMessage("PPM_SELECTION_FILTER"), ImageGallery.createIV("/images/filter.gif"));
		mnuDiffReport = new MenuItem(Messages.getInstance().getMessage("PPM_FILE_DIFF_REPORT"), ImageGallery.createIV("/images/report.gif"));
		mnuBlockDiff = new MenuItem(Messages.getInstance().getMessage("PPM_BLOCK_DIFF"), ImageGallery.createIV("/images/blockDiff.gif"));
		mnuSQLServer = new MenuItem("MS SQL Server", ImageGallery.createIV("/images/mssql.gif"));
		mnuMySQL = new MenuItem("MySQL", ImageGallery.createIV("/images/mysql.gif"));
		mnuExchange = new MenuItem("MS Exchange", ImageGallery.createIV("/images/exchange.gif"));
		mnuBareMetal = new MenuItem("Bare Metal", ImageGallery.createIV("/images/bareMetal.gif"));
		mnuPreScript = new MenuItem(Messages.getInstance().getMessage("PPM_PRE_SCRIPT"), ImageGallery.createIV("/images/preScript.gif"));
		mnuPostScript = new MenuItem(Messages.getInstance().getMessage("PPM_POST_SCRIPT"), ImageGallery.createIV("/images/postScript.gif"));
		mnuModifyPlugin = new MenuItem(Messages.getInstance().getMessage("BTN_MODIFY_SCHED"), ImageGallery.createIV("/images/modifyPlugin.gif"));

        // This Plugins menu is replaced further down before being added to the popup, so its icon
        // never appears.
        smPlugins = new Menu("Plugins", ImageGallery.createIV("/images/plugin.gif"));
        
		mnuToggleIgnorance = new MenuItem(Messages.getInstance().getMessage("MENU_EXCLUDE_FILE"), ImageGallery.createIV("/images/excludeFile.png"));
		// Ctrl+T is the shortcut for toggling whether the selected file or folder is excluded.
		mnuToggleIgnorance.setAccelerator(new KeyCodeCombination(KeyCode.T, KeyCombination.CONTROL_DOWN));
		
		// Create action listeners
		mnuExplore.setOnAction(new EventHandler<ActionEvent>() { @Override
			public final void handle(ActionEvent event) {
				ClientFXOuterShellController.this.explore();
			}
		});

		mnuDeleteProfileItem.setOnAction(new EventHandler<ActionEvent>() { @Override
			public final void handle(ActionEvent event) {
				ClientFXOuterShellController.this.deleteProfile();
			}
		});

		mnuToggleIgnorance.setOnAction(new EventHandler<ActionEvent>() { @Override
			public final void handle(ActionEvent event) {
				ClientFXOuterShellController.this.toggleFileFolderIgnorance();
			}
		});

		mnuRunBackup.setOnAction(new EventHandler<ActionEvent>() { @Override
			public void handle(ActionEvent event) {
				runBackup(null, null, false, true, currentProfile);
			}
		});
		
		mnuRunBackupSelectiveFolder.setOnAction(new EventHandler<ActionEvent>() { @Override
			public final void handle(ActionEvent event) {
				ClientFXOuterShellController.this.startBackupForASelectedFolder();
			}
		});

		mnuRestoreEveryFile.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				restoreEntireProfile();
			}
		});

		mnuRestoreSelected.setOnAction(new EventHandler<ActionEvent>() { @Override
			public final void handle(ActionEvent event) {
				ClientFXOuterShellController.this.restoreSelectedFile();
			}
		});

		// This handler is empty, so choosing "restore selected folder" does nothing.
		mnuRestoreFolderTree.setOnAction(new EventHandler<ActionEvent>() { @Override
			public final void handle(ActionEvent event) {
			}
		});
		
		mnuRestorePreviousVersions.setOnAction(new EventHandler<ActionEvent>() { @Override
			public void handle(ActionEvent event) {
				restorePreviousVersionsOfAFile();
			}
		});

		mnuSelectionFilter.setOnAction(new EventHandler<ActionEvent>() { @Override
			public void handle(ActionEvent event) {
				specifyFilter();
			}
		});

		mnuDiffReport.setOnAction(new EventHandler<ActionEvent>() { @Override
			public final void handle(ActionEvent event) {
				ClientFXOuterShellController.this.promptForFileDiffReport();
			}
		});

		mnuModifyPlugin.setOnAction(new EventHandler<ActionEvent>() { @Override
			public final void handle(ActionEvent event) {
				ClientFXOuterShellController.this.modifySelectedPlugin();
			}
		});

		mnuBlockDiff.setOnAction(new EventHandler<ActionEvent>() { @Override
			public final void handle(ActionEvent event) {
				ClientFXOuterShellController.this.runBlockDiff();
			}
		});

		Menu smFileFolder = new Menu(Messages.getInstance().getMessage("PPM_ADD_FILE_FOLDER"));
		
		MenuItem mnuAddFile = new MenuItem(Messages.getInstance().getMessage("MENU_FILE"), 
				ImageGallery.createIV("/images/file_16.gif"));

		MenuItem mnuAddFolder = new MenuItem(Messages.getInstance().getMessage("PPM_ADD_FILE_FOLDER"), 
				ImageGallery.createIV("/images/folder_open_16.gif"));
		// Insert with any meta state adds a folder; Shift+Insert adds a file.
		mnuAddFolder.setAccelerator(new KeyCodeCombination(KeyCode.INSERT, KeyCombination.META_ANY));
		mnuAddFile.setAccelerator(new KeyCodeCombination(KeyCode.INSERT, KeyCombination.SHIFT_DOWN));
		

		smFileFolder.getItems().add(mnuAddFolder);
		smFileFolder.getItems().add(mnuAddFile);
		
		mnuAddFile.setOnAction(new EventHandler<ActionEvent>() { @Override
			public final void handle(ActionEvent event) {
				ClientFXOuterShellController.this.selectAndAddAFile();
			}
		});
		
		mnuAddFolder.setOnAction(new EventHandler<ActionEvent>() { @Override
			public final void handle(ActionEvent event) {
				ClientFXOuterShellController.this.selectAndAddAFolder();
			}
		});

		mnuPreScript.setOnAction(new EventHandler<ActionEvent>() { @Override
			public final void handle(ActionEvent event) {
				ClientFXOuterShellController.this.invokePrePostPluginDlg(true);
			}
		});
		
		mnuPostScript.setOnAction(new EventHandler<ActionEvent>() { @Override
			public final void handle(ActionEvent event) {
				ClientFXOuterShellController.this.invokePrePostPluginDlg(false);
			}
		});
		
		mnuDeleteSelectedEntry.setOnAction(new EventHandler<ActionEvent>() { @Override
			public final void handle(ActionEvent event) {
				ClientFXOuterShellController.this.deleteSelectedTopLevelFolder();
			}
		});
		
		mnuExchange.setOnAction(new EventHandler<ActionEvent>() { @Override
			public final void handle(ActionEvent event) {
				ClientFXOuterShellController.this.invokeExchangePluginDlg();
			}
		});

		mnuBareMetal.setOnAction(new EventHandler<ActionEvent>() { @Override
			public final void handle(ActionEvent event) {
				ClientFXOuterShellController.this.invokeBareMetalPluginDlg();
			}
		});

		mnuSQLServer.setOnAction(new EventHandler<ActionEvent>() { @Override
			public final void handle(ActionEvent event) {
				ClientFXOuterShellController.this.invokeSQLServerPluginDlg();
			}
		});
		
		mnuMySQL.setOnAction(new EventHandler<ActionEvent>() { @Override
			public final void handle(ActionEvent event) {
				ClientFXOuterShellController.this.invokeMySQLPluginDlg();
			}
		});

		
		// Entries are in order in which they are added to the collection. So the order of addition here:  
		// Decides the order in which they will appear
		trvPopup.getItems().add(mnuToggleIgnorance);
		trvPopup.getItems().add(mnuExplore);
		trvPopup.getItems().add(smFileFolder);
		trvPopup.getItems().add(new SeparatorMenuItem());
     	trvPopup.getItems().add(mnuSelectionFilter);
		trvPopup.getItems().add(mnuDiffReport);

		// only display block diff for English, unless forced by the "show.block.diff" system property
		if( AppConfig.getInstance().getLanguage().equalsIgnoreCase("en") || System.getProperty("show.block.diff", "false").equals("true")  ) {
			trvPopup.getItems().add(mnuBlockDiff);
		}

		// Create a sub menu for plugins 
		smPlugins = new Menu("Plugins");
		Menu smNewPlugins = new Menu(Messages.getInstance().getMessage("PPM_NEW"));

		smNewPlugins.getItems().add(mnuPreScript);
		smNewPlugins.getItems().add(mnuPostScript);

		// SQL Server, Exchange and bare-metal plugins are offered only on server editions; MySQL
		// and scripts appear everywhere.
		if(PlatformUtils.isServerEdition()) {
			smNewPlugins.getItems().add(mnuSQLServer);
		}
		smNewPlugins.getItems().add(mnuMySQL);
		if(PlatformUtils.isServerEdition()) {
			smNewPlugins.getItems().add(mnuExchange);
		}
		if(PlatformUtils.isServerEdition()) {
			smNewPlugins.getItems().add(mnuBareMetal);
		}

		smPlugins.getItems().add(mnuModifyPlugin);
		smPlugins.getItems().add(smNewPlugins);


		// Create sub menu for restore 
		mnuRestore = new Menu(SyncrifyClient.clientConfigPath);
		mnuRestore.getItems().add(mnuRestoreSelected);
		mnuRestore.getItems().add(mnuRestorePreviousVersions);
		mnuRestore.getItems().add(mnuRestoreFolderTree);
		mnuRestore.getItems().add(mnuRestoreEveryFile);

		mnuBackup = new Menu(SyncrifyClient.backupButtonText);
		mnuBackup.getItems().add(mnuRunBackupSelectiveFolder);
		mnuBackup.getItems().add(mnuRunBackup);
 		
		// separator after plugins
		mnuSepAfterPlugin = new SeparatorMenuItem();

     	trvPopup.getItems().add(new SeparatorMenuItem());
		trvPopup.getItems().add(smPlugins);
		trvPopup.getItems().add(mnuSepAfterPlugin);
		trvPopup.getItems().add(mnuBackup);
		trvPopup.getItems().add(mnuRestore);
		
		// only offer delete profile option if creating profiles is allowed
		trvPopup.getItems().add(mnuDeleteSelectedEntry);
		if( AppConfig.getInstance().isCreateProfileEnabled() ) {
			trvPopup.getItems().add(mnuDeleteProfileItem);
		}

		// Let the menu adjust itself right before it is shown on screen
		trvPopup.setOnShowing(new EventHandler<WindowEvent>() { @Override
			public void handle(WindowEvent event) {
				ClientFXOuterShellController.this.handlePopupMenuShowing();
			}
		});
		
		trvFiles.setContextMenu(trvPopup);
	}

}
