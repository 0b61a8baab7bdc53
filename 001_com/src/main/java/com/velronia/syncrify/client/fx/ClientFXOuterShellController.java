package com.velronia.syncrify.client.fx;

import app.build.AppConfig;

import com.velronia.syncrify.client.BackupFolder;
import com.velronia.syncrify.client.BackupListener;
import com.velronia.syncrify.client.BackupProfile;
import com.velronia.syncrify.client.ExcludedFile;
import com.velronia.syncrify.client.MacServiceInstaller;
import com.velronia.syncrify.client.Messages;
import com.velronia.syncrify.client.plugin.RestorePlugin;
import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.css.PseudoClass;
import javafx.fxml.FXML;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;
import javafx.scene.web.WebView;

import org.controlsfx.control.StatusBar;
import org.controlsfx.control.ToggleSwitch;
import org.controlsfx.control.textfield.CustomPasswordField;
import org.controlsfx.control.textfield.CustomTextField;

import dialogs.ConfirmDialog;
import app.sysutil.PlatformUtils;
import sysutil.SystemUtils;

public class ClientFXOuterShellController implements BackupListener, ClientFxOperations {
	/**
	 * Collects the characters typed in quick succession; starts over after 7 seconds without typing.
	 */
	final class TypeAheadBuffer {
		private long lastKeyTime;
		private String typedText;

		private TypeAheadBuffer() {
		}

		final void appendChar(String oneChar) {
			// An empty or stale buffer restarts: lastKeyTime starts at 0, so the first key always
			// resets typedText to "" instead of appending to null. With keys at t=0s and t=5s the
			// text is two chars; a key at t=13s starts a new word.
			if (lastKeyTime < (System.currentTimeMillis() - 7000)) {
				typedText = "";
			}
			// Each call appends exactly the given string; callers decide how many characters that
			// is.
			typedText += oneChar;
			lastKeyTime = System.currentTimeMillis();
		}
	}

	private static final String LOG_STR = "ClientFxController";

	protected PseudoClass cssChanged = PseudoClass.getPseudoClass("file-changed");
	protected PseudoClass cssNoAccess = PseudoClass.getPseudoClass("no-access");
	protected PseudoClass cssNoChange = PseudoClass.getPseudoClass("file-no-change");
	protected PseudoClass cssNotOnClient = PseudoClass.getPseudoClass("file-not-on-client");
	protected PseudoClass cssNotOnServer = PseudoClass.getPseudoClass("file-not-on-server");

    @FXML private BorderPane bpnMain;
    @FXML private Button btnBackup;
    @FXML private Button btnExit;
    @FXML private Button btnNewProfile;
    @FXML private Button btnSave;
    @FXML private Button btnTest;
    @FXML private ToggleSwitch chkCompressData;
    @FXML private ToggleSwitch chkDeleteAfterBackup;
    @FXML private ToggleSwitch chkDeleteFiles;
    @FXML private ToggleSwitch chkEnableEnc;
    @FXML private ToggleSwitch chkFriday;
    @FXML private ToggleSwitch chkMonday;
    @FXML private ToggleSwitch chkSaturday;
    @FXML private ToggleSwitch chkSendEmail;
    @FXML private ToggleSwitch chkSendEmailOnError;
    @FXML private ToggleSwitch chkSunday;
    @FXML private ToggleSwitch chkThursday;
    @FXML private ToggleSwitch chkTuesday;
    @FXML private ToggleSwitch chkVersioning;
    @FXML private ToggleSwitch chkUserCache;
    @FXML private ToggleSwitch chkVss;
    @FXML private ToggleSwitch chkWednesday;
	@FXML private ComboBox<String> cmbBackupType;
	@FXML private ComboBox<String> cmbDirection;
	@FXML private ComboBox<String> cmbHour;
	@FXML private ComboBox<String> cmbMinutes;
	@FXML private ComboBox<String> cmbProfiles;
	@FXML private ComboBox<String> cmbSchedOptions;
    @FXML private ImageView imgLogin;
    @FXML private ImageView imgWiBackupType;
    @FXML private ImageView imgWiDeleteAfterBackup;
    @FXML private ImageView imgWiSendEmailOnError;
    @FXML private ImageView imgWiUserCache;
    @FXML private ImageView imgWiVersioning;
    @FXML private ImageView imgWiDirection;
    @FXML private ImageView imgWiEncryption;

    @FXML private ImageView imgWiVss;
    @FXML private Label lblAppName;
    @FXML private Label lblBackupType;
    @FXML private Label lblChooseTime;
    @FXML private Label lblConnection;
    @FXML private Label lblDirection;
    @FXML private Label lblEncPass;
    @FXML private Label lblEncPass2;
    @FXML private Label lblExcludedFiles;
    @FXML private Label lblFiles;
    @FXML private Label lblHour;
    @FXML private Label lblIntervalMinutes;
    @FXML private Label lblLastRanCt;
    @FXML private Label lblMinutes;
    @FXML private Label lblNextRunCt;
    @FXML private Label lblPassword;
	@FXML private Label lblProfile;
	@FXML private Label lblProfileName;
	@FXML private Label lblProfiles;
	private Label lblQuota;
	@FXML private Label lblRunEvery;
	@FXML private Label lblSchedDisabled;
	@FXML private Label lblSchedOptions;
    @FXML private Label lblSchedulingInterval;
    @FXML private Label lblServer;
    @FXML private Label lblSettingsHeader;
    @FXML private Label lblSpecifyInterval;
    @FXML private Label lblTimeOfDay;
    @FXML private Label lblUserId;
    @FXML private ListView<ExcludedFile> lstExcludedFiles;
	@FXML private MenuItem mnuAbout;
    @FXML private MenuItem mnuAddProfile;

    @FXML private MenuItem mnuClose;
    private MenuItem mnuDeleteProfileItem;
    @FXML private MenuItem mnuEncDecrypt;

    @FXML private MenuItem mnuHelp;
    @FXML private MenuItem mnuOpenBrowser;
    @FXML private MenuItem mnuOpenDataFolder;
    @FXML private MenuItem mnuOptions;
	@FXML private MenuItem mnuRegisterOnMac;
	@FXML private MenuItem mnuResetRWP;
	@FXML private MenuItem mnuIniSeeding;
    @FXML private MenuItem mnuSysInfo;
    private StatusBar stBar;
    @FXML private VBox stbHolderPanel;
    @FXML private ProgressBar pgbMain;
    @FXML private ProgressIndicator pgiMain;
    @FXML private Menu mnuFile;
    @FXML private Menu mnuTools;
    @FXML private Tab tabConnection;
    @FXML private Tab tabFiles;
    @FXML private Tab tabSettings;
    @FXML private Tab tbAdvanced;
	@FXML private TabPane tbDetails;
	@FXML private Tab tbEncryption;
	@FXML private TabPane tbMain;
    @FXML private Tab tbScheduler;
    @FXML private TabPane tbScheduling;
    private TreeItem<FileTreeNodeFx> rootNode;
    @FXML private TreeView<FileTreeNodeFx> trvFiles;
    @FXML private TextField txtEmailRecipient;
    @FXML private CustomPasswordField txtEncPass;
    @FXML private CustomPasswordField txtEncPass2;
    @FXML private TextField txtIntervalMinutes;
    @FXML private Label txtLastRanCt;
    @FXML private Label txtNextRunCt;

    @FXML private CustomPasswordField txtPassword;
    @FXML CustomTextField txtServerUrl;
    @FXML private CustomTextField txtUserId;
    @FXML private VBox vboxExcludedFileHolder;
    @FXML private WebView wbFileDetails;
    private Scene theScene;
    private boolean loadingInProgress;
    private ChangeListener<Boolean> treeChangeListener;
    private ContextMenu trvPopup;
	private File logFileForLastRun;
	private MenuItem mnuBareMetal;
	private MenuItem mnuBlockDiff;
	private Menu mnuBackup;
    private MenuItem mnuDiffReport;
    private MenuItem mnuDeleteSelectedEntry;
	private MenuItem mnuExchange;
	private MenuItem mnuExplore;
	private MenuItem mnuModifyPlugin;
	private MenuItem mnuMySQL;
	private MenuItem mnuPostScript;
	private MenuItem mnuPreScript;
	private MenuItem mnuRestoreFolderTree;
	private MenuItem mnuRestoreEveryFile;
	private MenuItem mnuRestorePreviousVersions;
    private MenuItem mnuRestoreSelected;
	private Menu mnuRestore;
	private MenuItem mnuRunBackup;
	private MenuItem mnuRunBackupSelectiveFolder;
    private MenuItem mnuSelectionFilter;
	private SeparatorMenuItem mnuSepAfterPlugin;
    private MenuItem mnuToggleIgnorance;
	private MenuItem mnuSQLServer;
    private FileDiffReportController theFileDiffReportController;
    private String lastSelectedLocationWhenChosingFiles;
	private String selFilterFromServer;
	private Menu smPlugins;
	@FXML private List<Tab> removedTabs = new ArrayList<Tab>();

	BackupProfile currentProfile;
	TypeAheadBuffer lastTreeWord = new TypeAheadBuffer();
	private int currentlyRunningBackupIndex = -1;
	private boolean backupAborted;
	private List<BackupFolder> deletionCandidates = new ArrayList<BackupFolder>();

	/**
	 * Adds a placeholder child so that a folder node can be expanded before its content is loaded.
	 */
	private void addADummyNode(TreeItem<FileTreeNodeFx> aNewlyAddedFolderNode) {
		// The placeholder node only makes the expand arrow appear; whoever handles expansion must
		// remove it before adding real children.
		aNewlyAddedFolderNode.getChildren()
				.add(new TreeItem<FileTreeNodeFx>(new FileTreeNodeFx("", FileTreeNodeFx.TvNodeType.NT_GARBAGE_NODE)));
	}

	final void addAFileFolderToProfile(File newlyAddedFile) {
		// The root-folder warning is advisory only: whatever the answer, the folder is still added
		// below.
		if (SystemUtils.isRootFolder(newlyAddedFile)) {
			String message = Messages.getInstance().getString("PROMPT_WARN_ROOT_FOLDER");
			if (askAQuestion(message)) {
				openWebBrowser(AppConfig.getInstance().getHelpUrlBase() + "SyncrifyRootFolder.htm");
			}
		}
		// The duplicate check applies only to plain files; folders with the same name are allowed
		// and get a distinct server path from suggestServerPath.
		if (newlyAddedFile.isFile()) {
			// a top-level file with the same name must not be added twice
			Iterator<?> iterator = currentProfile.getIncludedFolders().iterator();
			while (iterator.hasNext()) {
				BackupFolder oneHolder = (BackupFolder) iterator.next();
				// Only entries without exclusions are compared, so a same-named entry that carries
				// excluded items does not block the new file.
				if (oneHolder.getExcludedItems().isEmpty()
						&& new File(oneHolder.getLocalPath()).getName().equals(newlyAddedFile.getName())) {
					String message = Messages.getInstance().formatString("PROMPT_TLF_EXISTS", newlyAddedFile.getName());
					displayError(message);
					// Nothing is added and the profile is not marked dirty when a duplicate is
					// found.
					return;
				}
			}
		}
		addAFolderToProfile(newlyAddedFile, null);
		setProfileDirty();
	}

	private void addAFolderToProfile(File newlyAddedFile, String serverPath) {
		BackupFolder oneFileHolder = new BackupFolder();
		oneFileHolder.setLocalPath(newlyAddedFile.getAbsolutePath());
		// A null server path means a new entry, so one is suggested from the local file and the
		// folders already included; a given path is kept as is.
		if (serverPath == null) {
			oneFileHolder.setServerPath(BackupProfile.suggestServerPath(newlyAddedFile, currentProfile.getIncludedFolders()));
		} else {
			oneFileHolder.setServerPath(serverPath);
		}
		// The folder is added to the profile before the tree node is built, so the suggestion
		// above never sees the folder itself.
		currentProfile.getIncludedFolders().add(oneFileHolder);
		addATopLevelFolderToTree(oneFileHolder, newlyAddedFile);
	}

	private void addATopLevelFolderToTree(BackupFolder oneIncludedFileHolder, File aTopLevelFile) {
		FileTreeNodeFx.ObjType oType = aTopLevelFile.isDirectory() ? FileTreeNodeFx.ObjType.OT_FOLDER
				: FileTreeNodeFx.ObjType.OT_FILE;
		FileTreeNodeFx topLevelItem = new FileTreeNodeFx(oneIncludedFileHolder.getLocalPath(),
				FileTreeNodeFx.TvNodeType.NT_TOP_LEVEL_FOLDER, oType);
		topLevelItem.setTopLevelObject(oneIncludedFileHolder);
		topLevelItem.setTheFile(aTopLevelFile);
		TreeItem<FileTreeNodeFx> aTLNode = new TreeItem<FileTreeNodeFx>(topLevelItem);
		rootNode.getChildren().add(aTLNode);
		// The expansion listener is attached even to excluded nodes, but those get no placeholder
		// child and so show no expand arrow.
		aTLNode.expandedProperty().addListener(treeChangeListener);
		// Excluded top-level items are marked and left without children; their content is never
		// loaded through the tree.
		if (currentProfile.isExcluded(oneIncludedFileHolder.getExcludedItems(), aTopLevelFile)) {
			topLevelItem.setfState(FileTreeNodeFx.FileState.FS_EXCLUDED);
			return;
		}
		addADummyNode(aTLNode);
	}

	private void addBackupPluginToTree(RestorePlugin aPlugin) {
		// A null plugin is ignored so callers can pass an unconfigured plugin slot directly.
		if (aPlugin == null) {
			return;
		}
		FileTreeNodeFx.ObjType oType = FileTreeNodeFx.ObjType.OT_PLUGIN;
		FileTreeNodeFx topLevelItem = new FileTreeNodeFx(aPlugin.getName(), FileTreeNodeFx.TvNodeType.NT_TOP_LEVEL_FOLDER, oType);
		topLevelItem.setThePlugin(aPlugin);
		TreeItem<FileTreeNodeFx> aTLNode = new TreeItem<FileTreeNodeFx>(topLevelItem);
		rootNode.getChildren().add(aTLNode);
		// A disabled plugin still appears in the tree, shown in the excluded state rather than
		// being hidden.
		if (!aPlugin.isEnabled()) {
			topLevelItem.setfState(FileTreeNodeFx.FileState.FS_EXCLUDED);
		}
	}

	private void addDefaultFoldersToProfile() {
		// Filling default folders runs on a separate thread so the calling thread is not blocked;
		// the hard-coded list is used only when the configured defaults were not applied.
		Runnable task = new Runnable() {
			@Override
			public final void run() {
				if (!fillDefaultFoldersIfNecessary()) {
					fillDefaultFoldersHardCoded();
				}
				// The initial comment is shown about three seconds after the folders are filled.
				SystemUtils.sleep(3000);
				displayInitialComment();
			}
		};
		new Thread(task).start();
	}

	private FileTreeNodeFx addMissingFolderFilesOnClient(TreeItem<FileTreeNodeFx> parent, File localFile,
			boolean isFolder) {
		// Folders get the expansion listener and a placeholder so their content loads lazily;
		// files are plain leaves.
		if (isFolder) {
			FileTreeNodeFx aFolderNode = new FileTreeNodeFx(localFile.getName(), FileTreeNodeFx.TvNodeType.NT_LEAF,
					FileTreeNodeFx.ObjType.OT_FOLDER);
			aFolderNode.setTheFile(localFile);
			TreeItem<FileTreeNodeFx> aChildNode = new TreeItem<FileTreeNodeFx>(aFolderNode);
			parent.getChildren().add(aChildNode);
			aChildNode.expandedProperty().addListener(treeChangeListener);
			addADummyNode(aChildNode);
			return aFolderNode;
		}
		FileTreeNodeFx aFileNode = new FileTreeNodeFx(localFile.getName(), FileTreeNodeFx.TvNodeType.NT_LEAF,
				FileTreeNodeFx.ObjType.OT_FILE);
		aFileNode.setTheFile(localFile);
		TreeItem<FileTreeNodeFx> aChildNode = new TreeItem<FileTreeNodeFx>(aFileNode);
		parent.getChildren().add(aChildNode);
		return aFileNode;
	}

	private void addOneExcludedObject(ExcludedFile oneExcludedFile) {
		lstExcludedFiles.getItems().add(oneExcludedFile);
	}

	private void addProfilesCombo() {
		boolean newProfilesCanBeAdded = AppConfig.getInstance().canAddNewProfiles();
		// Combo and label visibility both follow the same branding flag, so they are always shown
		// or hidden together.
		cmbProfiles.setVisible(newProfilesCanBeAdded);
		lblProfiles.setVisible(newProfilesCanBeAdded);
		lblProfiles.setText(Messages.getInstance().getString("LBL_AVAILABLE_PROFILES") + ":");
		fillAvailableProfiles();
	}

	private void applyBrandingRestrictions() {
		boolean newProfilesCanBeAdded = AppConfig.getInstance().canAddNewProfiles();
		btnNewProfile.setVisible(newProfilesCanBeAdded);
		lblProfiles.setVisible(newProfilesCanBeAdded);
		cmbProfiles.setVisible(newProfilesCanBeAdded);
		if (!AppConfig.getInstance().isSchedulerEnabled()) {
			// Tabs removed because of branding are remembered in removedTabs so they are known
			// after they leave the tab pane.
			tbDetails.getTabs().remove(tbScheduler);
			removedTabs.add(tbScheduler);
		}
		if (!AppConfig.getInstance().isAdvancedTabEnabled()) {
			tbDetails.getTabs().remove(tbAdvanced);
			removedTabs.add(tbAdvanced);
		}
		if (!AppConfig.getInstance().isEncryptionEnabled()) {
			tbDetails.getTabs().remove(tbEncryption);
			removedTabs.add(tbEncryption);
		}
		if (!AppConfig.getInstance().isServerUrlEditable()) {
			// Only disabling editing is done here; an editable setting never turns editing back
			// on.
			txtServerUrl.setEditable(false);
		}
	}

	public boolean askAQuestion(String msg) {
		return ConfirmDialog.ask(theScene.getWindow(), msg);
	}

	private void assignDefaultsFromFile() {
		// Without a defaults file the built-in values set by assignDefaultValuesToControls stay in
		// place.
		if (AppConfig.getInstance().getDefaults() == null) {
			return;
		}
		txtServerUrl.setText(AppConfig.getInstance().getDefaultServerUrl(txtServerUrl.getText()));
		// Boolean defaults are true only for the text "true" in any case; any other value counts
		// as false.
		chkSendEmail.setSelected(AppConfig.getInstance().getDefaults().getProperty("send.email.report", "true").equalsIgnoreCase("true"));
		chkCompressData.setSelected(AppConfig.getInstance().getDefaults().getProperty("compress.data", "true").equalsIgnoreCase("true"));
		chkDeleteFiles.setSelected(AppConfig.getInstance().getDefaults().getProperty("delete.files.from.server", "true").equalsIgnoreCase("true"));
		chkVersioning.setSelected(AppConfig.getInstance().getDefaults().getProperty("enable.versioning", "false").equalsIgnoreCase("true"));
		txtEmailRecipient.setText(AppConfig.getInstance().getDefaults().getProperty("send.email.report.recipient", txtEmailRecipient.getText()));
		chkVss.setSelected(AppConfig.getInstance().getDefaults().getProperty("enable.vss", "false").equalsIgnoreCase("true"));
		// backup.direction must be an integer index into cmbDirection; non-numeric text makes
		// parseInt throw.
		cmbDirection.getSelectionModel().select(Integer.parseInt(AppConfig.getInstance().getDefaults().getProperty("backup.direction", "0")));
		// The backup button label depends on the direction, so it is refreshed after the direction
		// is selected.
		updateBackupButtonText();
	}

	private void assignDefaultValuesToControls() {
		chkSendEmail.setSelected(true);
		chkCompressData.setSelected(true);
		chkDeleteFiles.setSelected(true);
		chkVersioning.setSelected(false);
		cmbDirection.getSelectionModel().select(0);
		updateBackupButtonText();
		chkVss.setSelected(false);
		txtServerUrl.setText("http://");
		txtUserId.setText("");
		txtPassword.setText("");
		lblProfileName.setText("");
		txtEncPass.setText("");
		txtEncPass2.setText("");
		chkEnableEnc.setSelected(false);
		// File defaults are applied last so they override the built-in values set above.
		assignDefaultsFromFile();
	}

	private void assignLostFocusEvents() {
		txtServerUrl.focusedProperty().addListener(new ChangeListener<Boolean>() {
			@Override
			public final void changed(ObservableValue<? extends Boolean> value, Boolean oldValue, Boolean newValue) {
				// The URL is trimmed only when focus is lost, not while the user is typing.
				if (!newValue) {
					txtServerUrl.setText(txtServerUrl.getText().trim());
				}
			}
		});
		ChangeListener<Boolean> lostFocusEventForEncPass = new ChangeListener<Boolean>() {
			@Override
			public final void changed(ObservableValue<? extends Boolean> value, Boolean oldValue, Boolean newValue) {
				// Validation runs on every focus change of either password field, both gaining and
				// losing focus.
				validateEncryptionPassword();
			}
		};
		txtEncPass.focusedProperty().addListener(lostFocusEventForEncPass);
		txtEncPass2.focusedProperty().addListener(lostFocusEventForEncPass);
		// The percentage text node is looked up once; if the skin has not created it yet, text is
		// null and the listener does nothing.
		final Text text = (Text) pgiMain.lookup(".percentage");
		pgiMain.progressProperty().addListener(new ChangeListener<Number>() {
			@Override
			public final void changed(ObservableValue<? extends Number> value, Number oldValue, Number newValue) {
				// show the percentage instead of the default completion text
				if (text != null && newValue.doubleValue() >= 1) {
					text.setText("100%");
				}
			}
		});
	}

	private void assignTextToRegMenuForMac() {
		if (!PlatformUtils.isMac()) {
			return;
		}
		MacServiceInstaller installer = new MacServiceInstaller();
		// A status of 0 offers registration; any other status offers unregistration.
		if (installer.getRegistrationStatus() == 0) {
			mnuRegisterOnMac.setText(Messages.getInstance().getString("MENU_REGISTER_SERVICE"));
			mnuRegisterOnMac.setGraphic(ImageGallery.createIV("/images/register.png"));
			return;
		}
		mnuRegisterOnMac.setText(Messages.getInstance().getString("MENU_UNREGISTER_SERVICE"));
		mnuRegisterOnMac.setGraphic(ImageGallery.createIV("/images/unregister.png"));
	}

	@Override public void backupCompleted(final int success, final long timeTaken, final int licenseType, int emailFlag, String errorRecipient) {
		// the UI may only be updated on the FX application thread
		Runnable task = new Runnable() {
												@Override public final void run() {
													// emailFlag and errorRecipient are not passed on to
													// the UI update.
													backupCompletedTUS(success, timeTaken, licenseType);
												}
											};
		// When already on the FX thread the update runs at once, so callers on that thread see it
		// completed before backupCompleted returns.
		if (Platform.isFxApplicationThread()) 
			task.run();
		else
			Platform.runLater(task);
	}
}
