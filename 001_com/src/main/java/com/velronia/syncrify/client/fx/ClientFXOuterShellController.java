/*
 * Drives the client's main JavaFX window around one ClientProfile kept in currentProfile: loading
 * copies it into the form, saving copies the form back, and loadingInProgress together with the
 * profile's dirty flag decides when Save is enabled. The files tab is a lazy tree whose folder
 * items carry a placeholder child and the shared treeChangeListener; expanding one lists the local
 * folder, then compares that listing with the server's on a background thread. Backups and
 * restores run on worker threads through BackupRunner, which is handed this object. Callbacks that
 * touch controls move to the FX thread with Platform.runLater. Dialogs are modal stages owned by
 * theScene's window, so setTheScene must run first.
 */
package com.velronia.syncrify.client.fx;

import com.velronia.http.BaseHttpClient;
import app.crypt.HostInfo;
import com.velronia.syncrify.support2.Branding;
import com.velronia.syncrify.client.BackupJob;
import com.velronia.syncrify.client.BackupListener;
import com.velronia.syncrify.client.ClientProfile;
import com.velronia.syncrify.client.ServerFileKey;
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
import app.util.OsUtils;
import com.velronia.syncrify.client.BackupReportBuilder;
import com.velronia.syncrify.client.BackupRunner;
import com.velronia.syncrify.client.ClientConfig;
import com.velronia.syncrify.client.EmailSubjects;
import com.velronia.syncrify.client.ServerClient;
import com.velronia.syncrify.client.FileListFetcher;
import com.velronia.syncrify.client.SyncrifyClient;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.control.Tooltip;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.stage.WindowEvent;
import com.velronia.crypto.FileUtils;
import com.velronia.syncrify.client.HttpPoster;
import com.velronia.syncrify.client.SchedulerPanelFactory;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import javafx.scene.image.Image;
import javafx.scene.paint.Color;
import logging.Logger;
import org.controlsfx.glyphfont.FontAwesome;
import org.controlsfx.glyphfont.Glyph;
import com.velronia.commons.util.FileNameFilter;
import com.velronia.commons.util.FilterBuilder;
import com.velronia.syncrify.client.FileStatus;
import errors.SyncException;
import com.velronia.syncrify.client.ResourceResolver;
import ui.BusyOverlay;
import java.awt.Desktop;
import java.net.URL;
import java.util.Hashtable;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.TransferMode;
import javafx.scene.web.WebEngine;
import javafx.stage.Modality;
import javafx.stage.Stage;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.a.error.ConfigException;
import com.velronia.syncrify.client.ServerSelector;
import com.velronia.syncrify.client.QuotaInfo;
import com.velronia.syncrify.client.fx.FileTreeNodeFx.FileState;
import com.velronia.syncrify.client.fx.FileTreeNodeFx.ObjType;
import com.velronia.syncrify.client.fx.FileTreeNodeFx.TvNodeType;
import java.io.LineNumberReader;
import java.io.StringReader;
import static com.velronia.syncrify.client.fx.FileTreeNodeFx.FileState.FS_NOT_ON_SERVER;
import static com.velronia.syncrify.client.fx.FileTreeNodeFx.FileState.FS_NO_CHANGE;
import static com.velronia.syncrify.client.fx.FileTreeNodeFx.ObjType.OT_FILE;
import static com.velronia.syncrify.client.fx.FileTreeNodeFx.ObjType.OT_FOLDER;
import static com.velronia.syncrify.client.fx.FileTreeNodeFx.TvNodeType.NT_GARBAGE_NODE;
import static com.velronia.syncrify.client.fx.FileTreeNodeFx.TvNodeType.NT_LEAF;
import com.velronia.syncrify.client.ClientEnvironment;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import com.velronia.syncrify.client.plugin.GenericPluginRestoreDlgFxController;
import com.velronia.syncrify.client.plugin.RestoreResult;
import com.velronia.syncrify.client.plugin.baremetal.BareMetalParams;
import com.velronia.syncrify.client.plugin.baremetal.BareMetalPlugin;
import com.velronia.syncrify.client.plugin.exchange.ExchangeSettings;
import com.velronia.syncrify.client.plugin.exchange.ExchangePlugin;
import com.velronia.syncrify.client.plugin.exchange.ExchangeRestoreDlgFxController;
import com.velronia.syncrify.client.plugin.mysql.MySQLSettings;
import com.velronia.syncrify.client.plugin.mysql.MySQLPlugin;
import com.velronia.syncrify.client.prepost.PrePostSettings;
import com.velronia.syncrify.client.plugin.prepost.PrePostPlugin;
import com.velronia.syncrify.client.plugin.sqlserver.SQLServerSettings;
import com.velronia.syncrify.client.plugin.sqlserver.SqlServerPlugin;
import javafx.beans.property.BooleanProperty;
import javafx.scene.control.ListCell;
import javafx.scene.control.TreeCell;
import javafx.util.Callback;
import com.velronia.syncrify.client.RestoreOptions;
import com.velronia.syncrify.client.plugin.baremetal.BareMetalPluginDlgController;
import com.velronia.syncrify.client.plugin.exchange.ExchangePluginDlgFxController;
import com.velronia.syncrify.client.plugin.mysql.MySQLDlgFxController;
import com.velronia.syncrify.client.plugin.prepost.PrePostScriptDlgFxController;
import com.velronia.syncrify.client.plugin.sqlserver.SQLServerDlgFxController;
import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.net.URI;
import app.crypt.TempFileManager;
import com.velronia.syncrify.client.FileDiffReporter;
import com.velronia.syncrify.client.FileDiffReportHost;
import com.velronia.syncrify.client.BackupJob;
import com.velronia.syncrify.client.SyncTally;
import com.velronia.syncrify.client.PathResolver;
import javafx.collections.ObservableList;
import javafx.stage.DirectoryChooser;
import javafx.stage.FileChooser;
import javafx.stage.StageStyle;
import util.Tokenizer;
import java.util.Optional;
import javafx.scene.control.TextInputDialog;



public class ClientFXOuterShellController implements BackupListener, ClientFxOperations {
	/**
	 * Collects the characters typed in quick succession; starts over after 7 seconds without typing.
	 */
	final class TypeAheadBuffer {
		/**
		 * Time, in milliseconds, of the last appended character. It starts at 0, so the first
		 * appendChar always takes the reset branch and typedText is set to an empty string before
		 * anything is added to it. navigateToNextTreeNode also reads it to tell whether a later
		 * key arrived.
		 */
		private long lastKeyTime;
		private String typedText;

		private TypeAheadBuffer() {
		}

		/**
		 * Example: "r" at 10 000 ms and "e" at 12 000 ms give "re"; a "d" at 20 000 ms, more than
		 * 7 000 ms after the last key, starts over with "d".
		 */
		final void appendChar(String oneChar) {
			if (lastKeyTime < (System.currentTimeMillis() - 7000)) {
				typedText = "";
			}
			typedText += oneChar;
			lastKeyTime = System.currentTimeMillis();
		}
	}

	/**
	 * Shows a node of the files tree with its icon; the pseudo-classes color it by its state
	 * against the server.
	 */
	final class FilesTreeCell extends TreeCell<FileTreeNodeFx> {
		/**
		 * Cells are reused for different items, so every pseudo-class is set on each call, to true
		 * or to false, rather than only the matching one; otherwise a cell would keep the color of
		 * the item it showed before. An empty cell has state null, which turns all five off.
		 */
		@Override
		protected void updateItem(FileTreeNodeFx item, boolean empty) {
			super.updateItem(item, empty);
			FileState state = (empty || item == null) ? null : item.getfState();
			pseudoClassStateChanged(cssChanged, state == FileState.FS_MODIFIED);
			pseudoClassStateChanged(cssNoAccess, state == FileState.FS_NO_ACCESS);
			pseudoClassStateChanged(cssNoChange, state == FileState.FS_NO_CHANGE);
			pseudoClassStateChanged(cssNotOnClient, state == FileState.FS_NOT_ON_CLIENT);
			pseudoClassStateChanged(cssNotOnServer, state == FileState.FS_NOT_ON_SERVER);
			if (empty || item == null) {
				setText(null);
				setGraphic(null);
			} else {
				setText(item.toString());
				setGraphic(item.getIv());
			}
		}
	}

	private static final String LOG_STR = "ClientFxController";

	/**
	 * One pseudo-class per FileState that the tree colors. FilesTreeCell switches them, so a style
	 * sheet can target selectors such as :file-changed; FS_EXCLUDED, FS_UNKNOWN and any other
	 * state leave all five off.
	 */
	protected PseudoClass cssChanged = PseudoClass.getPseudoClass("file-changed");
	protected PseudoClass cssNoAccess = PseudoClass.getPseudoClass("no-access");
	protected PseudoClass cssNoChange = PseudoClass.getPseudoClass("file-no-change");
	protected PseudoClass cssNotOnClient = PseudoClass.getPseudoClass("file-not-on-client");
	protected PseudoClass cssNotOnServer = PseudoClass.getPseudoClass("file-not-on-server");

    @FXML private BorderPane bpnMain;
	// @formatter:off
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
	/**
	 * Built in initializeStatusBar, not by FXML, and placed at the right of the status bar;
	 * setQuotaValuesToControls writes the used and allowed space into it.
	 */
	private Label lblQuota;
	@FXML private Label lblRunEvery;
	@FXML private Label lblSchedDisabled;
	@FXML private Label lblSchedOptions;
    @FXML private Label lblSchedulingInterval;
	// Graphical Elements
    @FXML private Label lblServer;
    @FXML private Label lblSettingsHeader;
    @FXML private Label lblSpecifyInterval;
    @FXML private Label lblTimeOfDay;
    @FXML private Label lblUserId;
    @FXML private ListView<ServerFileKey> lstExcludedFiles;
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
    /**
     * Created by initializeStatusBar. displayStatus writes into it, so that step has to run before
     * any profile is loaded.
     */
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
    /**
     * The profile-name item at the top of the files tree. fillFilesTreeWithTopLevelFolders
     * replaces it on every load, and top-level folders and plugins are added as its direct
     * children.
     */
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
    /**
     * Scene of the main window, set through setTheScene. Every modal dialog uses its window as
     * owner, and BusyOverlay uses the scene to show the busy state.
     */
    private Scene theScene;
    /**
     * True only while loadCurrentProfile fills the controls. setProfileDirty returns early then,
     * so change events fired by filling the form do not mark the freshly loaded profile as
     * changed.
     */
    private boolean loadingInProgress;
    /**
     * One listener shared by the expanded property of the root and of every folder item.
     * initializeTreeView creates it, so it must exist before any folder item is added to the tree.
     */
    private ChangeListener<Boolean> treeChangeListener;
    private ContextMenu trvPopup;
	/**
	 * Log file of the last run, handed over through setLogFile. buildLog reads it and
	 * backupCompletedTUS deletes it once the report text is built.
	 */
	private File logFileForLastRun;
	/**
	 * Report text of the last completed run in this session, kept for showLastBackupLog.
	 */
	private String lastBackupLog;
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
    /**
     * Controller of the file diff dialog, set by promptForFileDiffReport. runFileDiffReport and
     * runFileDiffReportMT read its abort and skip flags and close it, so they must only run after
     * that dialog was created.
     */
    private FileDiffReportController theFileDiffReportController;
    /**
     * Folder a file or folder chooser last returned, used as the next chooser's starting folder.
     */
    private String lastSelectedLocationWhenChosingFiles;
	/**
	 * Selection filter received from the server with the quota. It is null until the first
	 * fetchQuotaMT, which resets it to an empty string; setQuotaValuesToControls then stores the
	 * server's value. createFileNameFilter appends it to each folder's own filter.
	 */
	private String selFilterFromServer;
	private Menu smPlugins;
	/**
	 * Tabs that applyBrandingRestrictions took out of tbDetails. A removed tab no longer has a tab
	 * pane, which is what showTab checks to skip it.
	 */
	@FXML private List<Tab> removedTabs = new ArrayList<Tab>();
	
	


	// Profile currently shown in the window.
	// non-graphical elements
	ClientProfile currentProfile = null;
	/**
	 * Characters typed into the files tree. navigateToNextTreeNode searches with them, and
	 * expandSelectedNode and selectParentNode empty them.
	 */
	TypeAheadBuffer lastTreeWord = new TypeAheadBuffer();
	/**
	 * Zero-based position, in the profile's included objects, of the top-level object being
	 * processed, as reported through updateCurrentlyRunningBackupIndex. The values -1 and -2 make
	 * updatePercentCompleteMT use the reported percentage unchanged.
	 */
	private int currentlyRunningBackupIndex = -1;
	// @formatter:on
	private boolean backupAborted;
	/**
	 * Top-level jobs the user removed and asked to delete from the server as well. Nothing is sent
	 * at removal time: deleteTopFoldersIfNecessary sends them when the profile is saved and then
	 * empties the list.
	 */
	private List<BackupJob> deletionCandidates = new ArrayList<BackupJob>();

	/**
	 * Adds a placeholder child so that a folder node can be expanded before its content is loaded.
	 */
	private void addADummyNode(TreeItem<FileTreeNodeFx> aNewlyAddedFolderNode) {
		// fillTreeItemsWithFoldersAndFiles recognizes this placeholder by the NT_GARBAGE_NODE type
		// of the first child and replaces it with the real listing on the first expansion. A
		// TreeItem without children is a leaf, so without the placeholder the folder would show no
		// expand arrow.
		aNewlyAddedFolderNode.getChildren()
				.add(new TreeItem<FileTreeNodeFx>(new FileTreeNodeFx("", FileTreeNodeFx.TvNodeType.NT_GARBAGE_NODE)));
	}

	/**
	 * Adds a file or folder the user picked as a new top-level entry and marks the profile
	 * changed. A root folder only brings up a warning that offers a help page; whatever the
	 * answer, the folder is still added.
	 */
	final void addAFileFolderToProfile(File newlyAddedFile) {
		if (FileUtils.isRootDirectory(newlyAddedFile)) {
			String message = Messages.getInstance().getString("PROMPT_WARN_ROOT_FOLDER");
			if (askAQuestion(message)) {
				openWebBrowser(Branding.getInstance().getLinksUrl() + "SyncrifyRootFolder.htm");
			}
		}
		// Only files are checked for a clash: a top-level entry without a selection filter whose
		// last path part equals the new file's name blocks it. Example: with D:\b\notes.txt
		// already included, adding C:\a\notes.txt shows PROMPT_TLF_EXISTS and adds nothing.
		// Folders with equal names are left to uniqueServerPath.
		if (newlyAddedFile.isFile()) {
			// a top-level file with the same name must not be added twice
			Iterator<?> iterator = currentProfile.getIncludedObjects().iterator();
			while (iterator.hasNext()) {
				BackupJob oneHolder = (BackupJob) iterator.next();
				if (oneHolder.getSelectionFilter().isEmpty()
						&& new File(oneHolder.getPath()).getName().equals(newlyAddedFile.getName())) {
					String message = Messages.getInstance().getMessage("PROMPT_TLF_EXISTS", newlyAddedFile.getName());
					displayError(message);
					return;
				}
			}
		}
		addAFolderToProfile(newlyAddedFile, null);
		setProfileDirty();
	}

	/**
	 * Creates the BackupJob, appends it to the profile and shows it in the tree. With no server
	 * path given, uniqueServerPath computes one against the jobs already in the profile, before
	 * the new job joins the list. It does not mark the profile changed; addAFileFolderToProfile
	 * does that after it returns.
	 */
	private void addAFolderToProfile(File newlyAddedFile, String serverPath) {
		BackupJob oneFileHolder = new BackupJob();
		oneFileHolder.setPath(newlyAddedFile.getAbsolutePath());
		if (serverPath == null) {
			oneFileHolder.setServerPath(ClientProfile.uniqueServerPath(newlyAddedFile, currentProfile.getIncludedObjects()));
		} else {
			oneFileHolder.setServerPath(serverPath);
		}
		currentProfile.getIncludedObjects().add(oneFileHolder);
		addATopLevelFolderToTree(oneFileHolder, newlyAddedFile);
	}

	/**
	 * Top-level items show the full local path and carry the BackupJob, which
	 * getTreeItemForTopLevelNode and its callers read back. An excluded path gets no placeholder
	 * child, so it cannot be expanded and is never listed.
	 */
	private void addATopLevelFolderToTree(BackupJob oneIncludedFileHolder, File aTopLevelFile) {
		FileTreeNodeFx.ObjType oType = aTopLevelFile.isDirectory() ? FileTreeNodeFx.ObjType.OT_FOLDER
				: FileTreeNodeFx.ObjType.OT_FILE;
		FileTreeNodeFx topLevelItem = new FileTreeNodeFx(oneIncludedFileHolder.getPath(),
				FileTreeNodeFx.TvNodeType.NT_TOP_LEVEL_FOLDER, oType);
		topLevelItem.setTopLevelObject(oneIncludedFileHolder);
		topLevelItem.setTheFile(aTopLevelFile);
		TreeItem<FileTreeNodeFx> aTLNode = new TreeItem<FileTreeNodeFx>(topLevelItem);
		rootNode.getChildren().add(aTLNode);
		aTLNode.expandedProperty().addListener(treeChangeListener);
		if (currentProfile.isPathExcluded(oneIncludedFileHolder.getServerPath(), aTopLevelFile)) {
			topLevelItem.setfState(FileTreeNodeFx.FileState.FS_EXCLUDED);
			return;
		}
		addADummyNode(aTLNode);
	}

	/**
	 * Plugins become top-level items with no placeholder and no expansion listener, so they never
	 * expand; a disabled plugin is shown in the excluded state. A null plugin is ignored.
	 */
	private void addBackupPluginToTree(RestorePlugin aPlugin) {
		if (aPlugin == null) {
			return;
		}
		FileTreeNodeFx.ObjType oType = FileTreeNodeFx.ObjType.OT_PLUGIN;
		FileTreeNodeFx topLevelItem = new FileTreeNodeFx(aPlugin.toString(), FileTreeNodeFx.TvNodeType.NT_TOP_LEVEL_FOLDER, oType);
		topLevelItem.setThePlugin(aPlugin);
		TreeItem<FileTreeNodeFx> aTLNode = new TreeItem<FileTreeNodeFx>(topLevelItem);
		rootNode.getChildren().add(aTLNode);
		if (!aPlugin.isEnabled()) {
			topLevelItem.setfState(FileTreeNodeFx.FileState.FS_EXCLUDED);
		}
	}

	/**
	 * Fills a new profile with starting folders on a separate thread: the server's default list
	 * first and, when that adds nothing, the usual folders under the user's home. After a
	 * three-second pause the welcome page is shown, on the FX thread.
	 */
	private void addDefaultFoldersToProfile() {
		Runnable task = new Runnable() {
			@Override
			public final void run() {
				if (!fillDefaultFoldersIfNecessary()) {
					fillDefaultFoldersHardCoded();
				}
				FileUtils.sleep(3000);
				displayInitialComment();
			}
		};
		new Thread(task).start();
	}

	/**
	 * Builds a tree item for an entry the server lists but the client lacks. Folders get the
	 * expansion listener and a placeholder so they can be opened like local ones; files get
	 * neither. The node is returned so the caller can set its type and state, and
	 * fetchFileFolderStatusFromServer calls this through Platform.runLater.
	 */
	private FileTreeNodeFx addMissingFolderFilesOnClient(TreeItem<FileTreeNodeFx> parent, File localFile,
			boolean isFolder) {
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

	private void addOneExcludedObject(ServerFileKey oneExcludedFile) {
		lstExcludedFiles.getItems().add(oneExcludedFile);
	}

	/**
	 * Shows the profile combo only when branding allows new profiles, then fills it, which also
	 * loads the first profile or creates a default one.
	 */
	private void addProfilesCombo() {
		boolean newProfilesCanBeAdded = Branding.getInstance().isProfileCreationAllowed();
		cmbProfiles.setVisible(newProfilesCanBeAdded);
		lblProfiles.setVisible(newProfilesCanBeAdded);
		lblProfiles.setText(Messages.getInstance().getString("LBL_AVAILABLE_PROFILES") + ":");
		fillAvailableProfiles();
	}

	/**
	 * Hides what the branding turns off. Tabs are removed from tbDetails and remembered in
	 * removedTabs rather than just hidden; a read-only server URL stays visible but cannot be
	 * edited.
	 */
	private void applyBrandingRestrictions() {
		boolean newProfilesCanBeAdded = Branding.getInstance().isProfileCreationAllowed();
		btnNewProfile.setVisible(newProfilesCanBeAdded);
		lblProfiles.setVisible(newProfilesCanBeAdded);
		cmbProfiles.setVisible(newProfilesCanBeAdded);
		if (!Branding.getInstance().showSchedulerOptions()) {
			tbDetails.getTabs().remove(tbScheduler);
			removedTabs.add(tbScheduler);
		}
		if (!Branding.getInstance().showAdvancedOptions()) {
			tbDetails.getTabs().remove(tbAdvanced);
			removedTabs.add(tbAdvanced);
		}
		if (!Branding.getInstance().showEncryptionOptions()) {
			tbDetails.getTabs().remove(tbEncryption);
			removedTabs.add(tbEncryption);
		}
		if (!Branding.getInstance().isServerUrlEditable()) {
			txtServerUrl.setEditable(false);
		}
	}

	/**
	 * Asks a yes/no question and returns the answer. On the FX thread the question goes straight
	 * to BusyOverlay.confirm; from another thread the FutureTask re-enters this method on the FX
	 * thread, where it takes the direct branch, and the caller blocks in get until then. An
	 * interrupted or failed wait is logged and counts as no.
	 */
	public boolean askAQuestion(String msg) {
		// A worker thread, such as a restore's, gets the question shown on the FX thread and
		// waits for the answer.
		if (!Platform.isFxApplicationThread()) {
			FutureTask<Boolean> question = new FutureTask<Boolean>(new Callable<Boolean>() {
				@Override
				public Boolean call() {
					return askAQuestion(msg);
				}
			});
			Platform.runLater(question);
			try {
				return question.get();
			} catch (InterruptedException | ExecutionException e) {
				Logger.log(Logger.ERROR, this, "Unable to ask: " + msg + ". " + e.getMessage());
				return false;
			}
		}
		return BusyOverlay.confirm(theScene.getWindow(), msg);
	}

	/**
	 * Overrides the built-in defaults with the branding properties, when there are any. Text
	 * fields keep their current value when a key is missing, while each toggle has its own
	 * fallback: compression, e-mail report and server deletion default on, versioning and VSS off.
	 * A toggle is on only for the value "true", in any letter case.
	 */
	private void assignDefaultsFromFile() {
		if (Branding.getInstance().getProperties() == null) {
			return;
		}
		txtServerUrl.setText(Branding.getInstance().getProperties().getProperty("server.url", txtServerUrl.getText()));
		chkSendEmail.setSelected(Branding.getInstance().getProperties().getProperty("send.email.report", "true").equalsIgnoreCase("true"));
		chkCompressData.setSelected(Branding.getInstance().getProperties().getProperty("compress.data", "true").equalsIgnoreCase("true"));
		chkDeleteFiles.setSelected(Branding.getInstance().getProperties().getProperty("delete.files.from.server", "true").equalsIgnoreCase("true"));
		chkVersioning.setSelected(Branding.getInstance().getProperties().getProperty("enable.versioning", "false").equalsIgnoreCase("true"));
		txtEmailRecipient.setText(Branding.getInstance().getProperties().getProperty("send.email.report.recipient", txtEmailRecipient.getText()));
		chkVss.setSelected(Branding.getInstance().getProperties().getProperty("enable.vss", "false").equalsIgnoreCase("true"));
		// backup.direction must be an integer index into cmbDirection, 0 for backup, 1 for
		// synchronize and 2 for restore as handleDirectionChanged labels them; Integer.parseInt
		// throws on anything else.
		cmbDirection.getSelectionModel().select(Integer.parseInt(Branding.getInstance().getProperties().getProperty("backup.direction", "0")));
		updateBackupButtonText();
	}

	/**
	 * Resets the form to built-in defaults and then lets assignDefaultsFromFile override them, so
	 * branding values win over the hard-coded ones.
	 */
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
		assignDefaultsFromFile();
	}

	/**
	 * Attaches the focus and progress listeners once, at the end of initializePlease.
	 */
	private void assignLostFocusEvents() {
		txtServerUrl.focusedProperty().addListener(new ChangeListener<Boolean>() {
			@Override
			public final void changed(ObservableValue<? extends Boolean> value, Boolean oldValue, Boolean newValue) {
				// The trimmed URL is written back when the field loses focus, so stray spaces are
				// gone before validateUserInput parses it.
				if (!newValue) {
					txtServerUrl.setText(txtServerUrl.getText().trim());
				}
			}
		});
		ChangeListener<Boolean> lostFocusEventForEncPass = new ChangeListener<Boolean>() {
			@Override
			public final void changed(ObservableValue<? extends Boolean> value, Boolean oldValue, Boolean newValue) {
				// Runs on every focus change of either field, gaining as well as losing, so the
				// tick or cross icons stay current.
				validateEncryptionPassword();
			}
		};
		txtEncPass.focusedProperty().addListener(lostFocusEventForEncPass);
		txtEncPass2.focusedProperty().addListener(lostFocusEventForEncPass);
		// lookup only finds the indicator's percentage text once its skin has been built; it may
		// be null here, which is why the listener checks it before writing.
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

	/**
	 * A queryStatus of 0 offers registration; every other status offers removal.
	 * handleRegOnMacClicked passes the menu text to registerMacService and then calls this again
	 * to reflect the new status.
	 */
	private void assignTextToRegMenuForMac() {
		if (!OsUtils.isMac()) {
			return;
		}
		MacServiceInstaller installer = new MacServiceInstaller();
		if (installer.queryStatus() == 0) {
			mnuRegisterOnMac.setText(Messages.getInstance().getString("MENU_REGISTER_SERVICE"));
			mnuRegisterOnMac.setGraphic(ImageGallery.createIV("/images/register.png"));
			return;
		}
		mnuRegisterOnMac.setText(Messages.getInstance().getString("MENU_UNREGISTER_SERVICE"));
		mnuRegisterOnMac.setGraphic(ImageGallery.createIV("/images/unregister.png"));
	}

	/**
	 * Only success, timeTaken and licenseType are passed on; emailFlag and errorRecipient are not
	 * used here.
	 */
	@Override public void backupCompleted(final int success, final long timeTaken, final int licenseType, int emailFlag, String errorRecipient) {
		// the UI may only be updated on the FX application thread
		Runnable task = new Runnable() {
												@Override public final void run() {
													backupCompletedTUS(success, timeTaken, licenseType);
												}
											};
		if (Platform.isFxApplicationThread()) 
			task.run();
		else
			Platform.runLater(task);
	}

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
		// Fills the progress bar first; the bar is hidden again when
		// disableControlsDuringBackupRestore resets it to zero at the end of this method.
		setProgressPercentage(1.0);
		
		// A result of -2, which startBackupMT uses when a recent lock blocks the run, or an abort
		// press replaces the report with the aborted message, so logFileForLastRun is not read in
		// that case.
		if( backupAborted || success == -2) {
			log = Messages.getInstance().getMessage("LM_BACKUP_ABORTED");
		} else {
			log = buildLog(success, timeTaken, true, logFileForLastRun, licenseType); 
		}

		lastBackupLog = log;
		Logger.log(Logger.DEBUG, "ClientFxController", "About to send email if necessary")	;
		
		// E-mail is only sent from here when ClientConfig reports manual e-mail, the run was not
		// -2 and the send box is ticked. The subject follows the result: 0 success, -1 failure,
		// any other value the error subject. The subjects are fetched from the server before the
		// box is read.
		if(!ClientConfig.getInstance().isManualEmail()) {
			// Do nothing
		} else if(success != -2) {
			final BackupRunner r = new BackupRunner(null);
			final ServerClient serverClient = new ServerClient();
			
			final String urlString = ServerClient.buildOperationUrl(currentProfile.getServerUrlForHost(-1), "usps");
			
			final EmailSubjects subjects = serverClient.fetchCesConfig(currentProfile.getServerUrl());

			final String subject;
			if(success == 0) {
				subject = subjects.getSuccessSubject(currentProfile);
			} else if(success == -1) {
				subject = subjects.getFailureSubject(currentProfile);
			} else {
				subject = subjects.getErrorSubject(currentProfile);
			}
			
			if(chkSendEmail.isSelected()) {
				r.sendEmail(urlString, currentProfile.getUserEmail(), 
						currentProfile.getWorkingPassword(),
						currentProfile.getProfileName(), 
						subject, log,
						false, false);
			}
		}

		Logger.log(Logger.DEBUG, "ClientFxController", "Backup completed. About to display logs");
		// Only results of 0 or more offer to show the report: 0 uses the plain prompt and a
		// positive value the prompt that mentions errors, both with the formatted duration.
		// Negative results skip the question.
		if(success >= 0) {

			final String message; 
			if(success == 0) {
				message = Messages.getInstance().getMessage("PROMPT_WANNA_SEE_LOG", FileUtils.formatDuration(timeTaken));
			} else {
				message = Messages.getInstance().getMessage("PROMPT_WANNA_SEE_LOG_WITH_ERRORS", FileUtils.formatDuration(timeTaken));
			}
			
			Logger.log(Logger.DEBUG, "ClientFxController", "About to ask question after running backup");
			if( askAQuestion(message)) {
				Logger.log(Logger.DEBUG, "ClientFxController", "Will display log");
				ClientFxGlob glob = new ClientFxGlob();
				glob.displayBackupReport("Backup Log", log, theScene.getWindow());
			}
		}
		
		Logger.log(Logger.DEBUG, "ClientFxController", "Restoring control state");

		// Re-enables the controls in backup mode, which also puts the direction-based text back on
		// the backup button.
		disableControlsDuringBackupRestore(true, true);

		// The log file is deleted only now, after buildLog has read it; its text survives in
		// lastBackupLog.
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

		// The start time is derived by subtracting timeTaken from the current time: a run of 90
		// 000 ms that ends at 12:00:00 is reported as starting at 11:58:30. licenseType is
		// accepted but not passed to the builder.
		final BackupReportBuilder logBuilder = new BackupReportBuilder();
        final String log = logBuilder.buildReport(success == 0,  // errors and warnings
						backupLogFile,
						System.currentTimeMillis() - timeTaken, // start time 
						System.currentTimeMillis(),  // end time
						skipNoAction);
		return log;
	}

	/**
	 * True only on a server edition of the operating system; inflateControlsWithProfileData
	 * disables the VSS toggle otherwise, leaving its stored value as it is.
	 */
	private boolean checkIfVssShouldBeEnabled() {

		if (!OsUtils.isServerEdition() ) {
			return false;
		}

		return true;
	}
	/**
	 * Used when no valid profile is loaded: the dashes stand in the name label and the files tree
	 * is emptied.
	 */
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

		// Each control maps onto one profile setting; the combo mappings below depend on the order
		// of the items added in createLabels.
		currentProfile.setServerUrl(txtServerUrl.getText());
		currentProfile.setUserEmail(txtUserId.getText());
		currentProfile.setPassword(txtPassword.getText());
		currentProfile.setCompressFiles(chkCompressData.isSelected());
		currentProfile.setSendEmail(chkSendEmail.isSelected());
		currentProfile.setDeleteFromServer(chkDeleteFiles.isSelected());
		// Versioning is stored as a count: on keeps 10000000 versions, off keeps 0, and
		// inflateControlsWithProfileData reads any count above 0 as on.
		currentProfile.setVersionsToKeep(chkVersioning.isSelected() ? 10000000 : 0);
		currentProfile.setDirection(cmbDirection.getSelectionModel().getSelectedIndex() );
		currentProfile.setUseVss(chkVss.isSelected());
		currentProfile.setEmailRecipients(txtEmailRecipient.getText());
		// Example: the third item, index 2, is stored as backup type 3;
		// inflateControlsWithProfileData maps types 1 to 3 back to indexes 0 to 2.
		currentProfile.setBackupType(cmbBackupType.getSelectionModel().getSelectedIndex() + 1); // add 1 because constants are like that
		// The send mode is always stored as 0, and the error flag is either
		// ClientConfig.E_ON_BACKUP_ERROR or 0.
		currentProfile.setSendEmailMode(0);
		currentProfile.setEmailFlag(chkSendEmailOnError.isSelected() ? ClientConfig.E_ON_BACKUP_ERROR : 0 );
		currentProfile.setUseClientCache(chkUserCache.isSelected());
		currentProfile.setDeleteFilesAfterBackup(chkDeleteAfterBackup.isSelected());

		if( cmbSchedOptions.getSelectionModel().getSelectedIndex() == 0 ) { // repeat schedule
			currentProfile.setSchedulingType(1);
			currentProfile.setSchedulerDays(chkSunday.isSelected(), chkMonday.isSelected(), chkTuesday.isSelected(), 
					chkWednesday.isSelected(), chkThursday.isSelected(), chkFriday.isSelected(), chkSaturday.isSelected());
			// The hour and minute items must parse as integers; with items listed from zero in
			// order, hour index 7 and minute index 30 give setSchedulerTime(7, 30).
			currentProfile.setSchedulerTime(Integer.parseInt(cmbHour.getSelectionModel().getSelectedItem()), 
					Integer.parseInt(cmbMinutes.getSelectionModel().getSelectedItem()));
		} else if( cmbSchedOptions.getSelectionModel().getSelectedIndex() == 1 ) { // interval-based schedule
			currentProfile.setSchedulingType(2);
			// The interval text is parsed with Integer.parseInt, so it must hold digits only.
			currentProfile.setSchedulerMinutes(Integer.parseInt(txtIntervalMinutes.getText()));
		} else {
			// Any other option, in practice index 2 (disabled), is stored as scheduling type 3.
			currentProfile.setSchedulingType(3);
		}
		
		if( chkEnableEnc.isSelected() ) { // if enable encryption is checked 
			currentProfile.setEncryptionKey(txtEncPass.getText());
		} else {
			// An empty key is how the profile records that encryption is off;
			// inflateControlsWithProfileData turns the toggle on only for a non-empty key.
			currentProfile.setEncryptionKey("");
		}
	}

	/**
	 * Sets the icons, texts and tooltips of the toolbar buttons.
	 */
	private void createButtons() {
		
		// Backup and Save show an icon with text, while Exit and New Profile show only an icon
		// with a tooltip.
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
		
		final boolean profilesAllowed = Branding.getInstance().isProfileCreationAllowed();
		if( !profilesAllowed ) {
			btnNewProfile.setVisible(false);
		}

		// The icon in the password field is replaced by a tick or a cross after a connection test.
		txtPassword.setRight(ImageGallery.createIV("/images/security.png"));
	}

	
	/**
	 * This is the popup menu that shows up when the user right clicks on the tree view
	 */
	private void createContextMenuForFolderTree( ) {
		
		// All entries are built once here; handlePopupMenuShowing decides, each time the menu
		// opens, which of them are visible for the selected item.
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

        smPlugins = new Menu("Plugins", ImageGallery.createIV("/images/plugin.gif"));
        
		mnuToggleIgnorance = new MenuItem(Messages.getInstance().getMessage("MENU_EXCLUDE_FILE"), ImageGallery.createIV("/images/excludeFile.png"));
		// Ctrl+T toggles exclusion of the selected file or folder.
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
				startBackup(null, null, false, true, currentProfile);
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
		// Insert with any Meta state adds a folder, and Shift+Insert adds a file.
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
		if( Branding.getInstance().getLanguage2().equalsIgnoreCase("en") || System.getProperty("show.block.diff", "false").equals("true")  ) {
			trvPopup.getItems().add(mnuBlockDiff);
		}

		// Create a sub menu for plugins 
		smPlugins = new Menu("Plugins");
		Menu smNewPlugins = new Menu(Messages.getInstance().getMessage("PPM_NEW"));

		smNewPlugins.getItems().add(mnuPreScript);
		smNewPlugins.getItems().add(mnuPostScript);

		// Pre-script, post-script and mnuMySQL entries are always offered; mnuSQLServer,
		// mnuExchange and mnuBareMetal only on a server edition.
		if(OsUtils.isServerEdition()) {
			smNewPlugins.getItems().add(mnuSQLServer);
		}
		smNewPlugins.getItems().add(mnuMySQL);
		if(OsUtils.isServerEdition()) {
			smNewPlugins.getItems().add(mnuExchange);
		}
		if(OsUtils.isServerEdition()) {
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

     	// Order below: the plugin submenu, a separator whose visibility follows that submenu, then
     	// the backup, restore and removal entries.
     	trvPopup.getItems().add(new SeparatorMenuItem());
		trvPopup.getItems().add(smPlugins);
		trvPopup.getItems().add(mnuSepAfterPlugin);
		trvPopup.getItems().add(mnuBackup);
		trvPopup.getItems().add(mnuRestore);
		
		// only offer delete profile option if creating profiles is allowed
		trvPopup.getItems().add(mnuDeleteSelectedEntry);
		if( Branding.getInstance().isProfileCreationAllowed() ) {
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

	/**
	 * Result codes of getIgnoranceState. An excluded file gives EXCLUDED and an excluded folder
	 * gives EXCLUDED_BY_ANCESTOR; toggleFileFolderIgnorance treats both alike, and NONE makes it
	 * do nothing.
	 */
	static final class IgnoranceState {
		public static final int FILE = 1;
		public static final int FOLDER = 2;
		public static final int EXCLUDED = 3;
		public static final int EXCLUDED_BY_ANCESTOR = 4;
		public static final int NONE = 5;
	}

	/**
	 * Used when no profile exists yet: the profile is named after the host, listed, selected,
	 * passed through prepareForSync and saved at once, so it has a file on disk before it is
	 * loaded into the form.
	 */
	protected void createDefaultProfileBasedOnMachineName() {
		String profileName = HostInfo.lookupHostName(false);
		this.cmbProfiles.getItems().add(profileName);
		this.cmbProfiles.getSelectionModel().select(0);
		this.currentProfile = new ClientProfile(profileName);
		this.currentProfile.prepareForSync(true);
		this.currentProfile.save(false);
		// Saved, so it is shown as if read from its file (a profile not read is shown blank).
		this.currentProfile.markValid(true);
		this.loadCurrentProfile(this.currentProfile);
	}

	/**
	 * Combines up to three patterns with "|": the bait name anchored with "^", the folder's own
	 * selection filter and the server's filter. Example: bait x.dat, folder filter *.doc and an
	 * empty server filter give "^x.dat|*.doc|". An empty result returns null and
	 * fillTreeItemsWithFoldersAndFiles then lists every entry; any failure is logged and also
	 * gives null.
	 */
	private FileNameFilter createFileNameFilter(BackupJob backupFolder) {
		try {
			String selFilter = backupFolder.getSelectionFilter();
			String exclFilter = null;
			// Only an active ransomware bait (state 1) adds its name as the exclusion pattern; it is
			// anchored with a leading "^" so it matches from the start of a name.
			if (this.currentProfile.getRansomwareState() == 1 && this.currentProfile.getRansomwareHolder().name != null && this.currentProfile.getRansomwareHolder().name.length() > 0) {
				exclFilter = new StringBuilder("^").append(this.currentProfile.getRansomwareHolder().name).toString();
			}
			if (selFilter != null && selFilter.trim().length() != 0) {
				if (exclFilter != null) {
					selFilter = new StringBuilder(exclFilter).append("|").append(selFilter).toString();
				}
			} else {
				selFilter = exclFilter;
			}
			if (selFilter != null && selFilter.trim().length() != 0) {
				selFilter = new StringBuilder(selFilter).append("|").append(this.selFilterFromServer).toString();
			} else {
				selFilter = this.selFilterFromServer;
			}
			if (selFilter.trim().length() == 0) {
				return null;
			}
			return new FilterBuilder().buildFilter(selFilter, 3);
		} catch (Throwable e) {
			Logger.log(Logger.ERROR, this, e.getMessage(), e);
		}

		return null;
	}

	// use font awesome for glyphs
	private Glyph createGlyph(FontAwesome.Glyph icon) {
		// state counts the steps that succeeded, so the logged value shows where loading stopped:
		// 0 at the font stream, 1 at the font, 2 at the glyph. The glyph is 16 units and grey;
		// null is returned on any failure.
		int state = 0;
		try {
			InputStream is = getClass().getResourceAsStream("/resources/fontawesome-webfont.ttf");
			state++;
			FontAwesome fontawesome = new FontAwesome(is);
			state++;
			Glyph glyph = fontawesome.create(icon).size(16).color(Color.GREY);
			state++;
			return glyph;
		} catch (Throwable t) {
			Logger.log(Logger.ERROR, this, new StringBuilder("Unable to load Glyph from FA. ").append(t.getMessage()).append(", state: ").append(state).toString());
		}
		return null;
	}

	/**
	 * Sets the localized texts, help icons and combo items of the form. The first labels are
	 * checked for null and only logged when missing; later controls are not checked, and any throw
	 * abandons the rest of the method and is logged by the outer catch.
	 */
	private void createLabels() {
		try {

			if(this.lblServer != null) {
				this.lblServer.setText(new StringBuilder().append(Messages.getInstance().getMessage("LBL_REMOTE_URL")).append(":").toString());
			} else {
				Logger.log(Logger.ERROR, this, "lblServer is null");
			}

			if(this.lblUserId != null) {
				this.lblUserId.setText(new StringBuilder().append(Messages.getInstance().getMessage("LBL_LOGIN_EMAIL")).append(":").toString());
			} else {
				Logger.log(0x9c40, this, "lblUserId is null");
			}

			if(this.lblPassword != null) {
				this.lblPassword.setText(new StringBuilder().append(Messages.getInstance().getMessage("LBL_LOGIN_PWD")).append(":").toString());
			} else {
				Logger.log(0x9c40, this, "lblPassword is null");
			}
			
			if(this.lblFiles != null) {
				this.lblFiles.setText(Messages.getInstance().getMessage("LBL_FILE_TREE_HEADER"));
			} else {
				Logger.log(0x9c40, this, "lblFiles is null");
			}
			
			
			if(this.lblConnection != null) {
				this.lblConnection.setText(Messages.getInstance().getMessage("LBL_CONNECTION_PARAMS"));
			} else {
				Logger.log(0x9c40, this, "lblConnection is null");
			}
			
			if(this.lblSettingsHeader != null) {
				this.lblSettingsHeader.setText(Messages.getInstance().getMessage("TTL_ADDITIONAL_OPTIONS"));
			} else {
				Logger.log(0x9c40, this, "lblSettingsHeader is null");
			}
			
			if(this.btnTest!= null) {
				this.btnTest.setText("");
			} else {
				Logger.log(0x9c40, this, "btnTest is null");
			}

			if(this.imgLogin != null) {
				this.imgLogin.setImage(new Image("/images/login.png"));
			} else {
				Logger.log(0x9c40, this, "imgLogin is null");
			}

			// Each help icon opens its own page through handleMouseClickedForWhatIs.
			this.imgWiBackupType.setImage(new Image("/images/help.gif"));
			this.imgWiDirection.setImage(new Image("/images/help.gif"));
			this.imgWiDeleteAfterBackup.setImage(new Image("/images/help.gif"));
			this.imgWiSendEmailOnError.setImage(new Image("/images/help.gif"));
			this.imgWiUserCache.setImage(new Image("/images/help.gif"));
			this.imgWiVersioning.setImage(new Image("/images/help.gif"));
			this.imgWiVss.setImage(new Image("/images/help.gif"));
			this.imgWiEncryption.setImage(new Image("/images/help.gif"));

			lblSchedOptions.setText(new StringBuilder().append(Messages.getInstance().getMessage("MENU_OPTIONS")).append(":").toString());
			lblTimeOfDay.setText(Messages.getInstance().getMessage("LBL_TIME_OF_DAY"));
			lblChooseTime.setText(Messages.getInstance().getMessage("LBL_CHOOSE_WEEKDAY"));
			chkDeleteFiles.setText(new StringBuilder().append(Messages.getInstance().getMessage("CHK_DELETE_FILES")).append(":").toString());
			chkSendEmail.setText(new StringBuilder().append(Messages.getInstance().getMessage("CHK_SEND_EMAIL")).append(":").toString());
			chkCompressData.setText(new StringBuilder().append(Messages.getInstance().getMessage("CHK_COMPRESS_DATA")).append(":").toString());
			chkVersioning.setText(new StringBuilder().append(Messages.getInstance().getMessage("CHK_VERSIONING")).append(":").toString());
			chkVss.setText(new StringBuilder().append(Messages.getInstance().getMessage("CHK_USE_VSS")).append(":").toString());
			chkSendEmailOnError.setText(new StringBuilder().append(Messages.getInstance().getMessage("LBL_SEND_EMAIL_UPON_ERROR")).append(":").toString());
			chkUserCache.setText(new StringBuilder().append(Messages.getInstance().getMessage("LBL_USE_LOCAL_CACHE")).append(":").toString());
			chkDeleteAfterBackup.setText(new StringBuilder().append(Messages.getInstance().getMessage("LBL_DELETE_AFTER_BACKUP")).append(":").toString());
			chkVersioning.setTooltip(new Tooltip(Messages.getInstance().getMessage("TTP_CHK_ENABLE_VERSIONING")));
			txtEmailRecipient.setTooltip(new Tooltip(Messages.getInstance().getMessage("TTP_EMAIL_RECIPIENTS")));
			chkSendEmail.setTooltip(new Tooltip(Messages.getInstance().getMessage("TTP_CHK_SEND_EMAIL")));

			chkCompressData.setTooltip(new Tooltip(Messages.getInstance().getMessage("TTP_CHK_COMPRESS_DATA")));
			chkDeleteFiles.setTooltip(new Tooltip(Messages.getInstance().getMessage("TTP_CHK_DELETE_OLD_FILE")));
			chkVss.setTooltip(new Tooltip(Messages.getInstance().getMessage("TTP_CHK_USE_VSS")));

			// Item order is a contract: index 0 daily, 1 interval, 2 disabled, as read by
			// controlsToMemory and fillSchedulerInfoForService and as tab indexes in
			// handleSchedulerOptionsChanged.
			this.cmbSchedOptions.getItems().add(Messages.getInstance().getMessage("LBL_SCHED_TYPE_DAILY"));
			this.cmbSchedOptions.getItems().add(Messages.getInstance().getMessage("LBL_SCHED_TYPE_INTERVAL"));
			this.cmbSchedOptions.getItems().add(Messages.getInstance().getMessage("LBL_SCHED_TYPE_DISABLED"));

			this.chkSunday.setText(Messages.getInstance().getMessage("LBL_WEEKDAY_SUNDAY"));
			this.chkMonday.setText(Messages.getInstance().getMessage("LBL_WEEKDAY_MONDAY"));
			this.chkTuesday.setText(Messages.getInstance().getMessage("LBL_WEEKDAY_TUESDAY"));
			this.chkWednesday.setText(Messages.getInstance().getMessage("LBL_WEEKDAY_WEDNESDAY"));
			this.chkThursday.setText(Messages.getInstance().getMessage("LBL_WEEKDAY_THURSDAY"));
			this.chkFriday.setText(Messages.getInstance().getMessage("LBL_WEEKDAY_FRIDAY"));
			this.chkSaturday.setText(Messages.getInstance().getMessage("LBL_WEEKDAY_SATURDAY"));

			// fillSchedulerInfoForService selects these items by index, using the hour count and
			// the remaining minutes directly, so both lists must start at zero and go up by one.
			this.cmbHour.getItems().addAll(Arrays.asList(SchedulerPanelFactory.getHours()));
			this.cmbMinutes.getItems().addAll(Arrays.asList(SchedulerPanelFactory.getMinutes()));

			this.cmbHour.getSelectionModel().select(0);
			this.cmbMinutes.getSelectionModel().select(0);

			this.lblSchedulingInterval.setText(Messages.getInstance().getMessage("TTL_SCHEDULING_INTERVAL"));
			this.lblSpecifyInterval.setText(Messages.getInstance().getMessage("LBL_SPECIFY_INTERVAL"));
			this.lblRunEvery.setText(Messages.getInstance().getMessage("LBL_RUNS_EVERY"));
			this.lblIntervalMinutes.setText("minutes");
			this.lblSchedDisabled.setText(Messages.getInstance().getMessage("TTL_SCHEDULING_DISABLED"));

			this.lblDirection.setText(new StringBuilder().append(Messages.getInstance().getMessage("LBL_DIRECTION")).append(":").toString());
			this.lblBackupType.setText(new StringBuilder().append(Messages.getInstance().getMessage("LBL_BACKUP_TYPE")).append(":").toString());
			this.lblExcludedFiles.setText(Messages.getInstance().getMessage("LBL_EXCLUDED_FILES_FOLDERS"));
			this.lblEncPass.setText(new StringBuilder().append(Messages.getInstance().getMessage("LBL_ENC_PASSWORD")).append(":").toString());
			this.lblEncPass2.setText(new StringBuilder().append(Messages.getInstance().getMessage("LBL_RETYPE_ENC_PASSWORD")).append(":").toString());
			this.lblLastRanCt.setText(new StringBuilder().append(Messages.getInstance().getMessage("LBL_LAST_RAN")).append(":").toString());
			this.lblNextRunCt.setText(new StringBuilder().append(Messages.getInstance().getMessage("LBL_NEXT_RUN")).append(":").toString());
			this.chkEnableEnc.setText(Messages.getInstance().getMessage("CHK_ENCRYPTION"));

			// Stored backup types are these indexes plus one: 1, 2 and 3.
			this.cmbBackupType.getItems().add(Messages.getInstance().getMessage("LBL_BT_USE_RSYNC"));
			this.cmbBackupType.getItems().add(Messages.getInstance().getMessage("LBL_BT_NO_RSYNC"));
			this.cmbBackupType.getItems().add(Messages.getInstance().getMessage("LBL_BT_SMART_BACKUP"));

			// Index 0 backs up, 1 synchronizes and 2 restores, as handleDirectionChanged and
			// updateBackupButtonText read it.
			this.cmbDirection.getItems().add(Messages.getInstance().getMessage("LBL_DIRECTION_C2S"));
			this.cmbDirection.getItems().add(Messages.getInstance().getMessage("CHK_TWO_WAY_SYNC"));
			this.cmbDirection.getItems().add(Messages.getInstance().getMessage("LBL_DIRECTION_S2C"));


			this.lblProfile.setText(new StringBuilder().append(Messages.getInstance().getMessage("LBL_PROFILE_NAME")).append(":").toString());
			this.lblProfileName.setText("");

			try {
				if(this.btnTest!= null) {
					this.btnTest.setGraphic(ImageGallery.createIV("/images/test.gif"));
				}
			} catch (Throwable t) {
				Logger.log(Logger.ERROR, this, new StringBuilder().append("Error calling createGlyph. ").append(t.toString()).toString());
			}
			Logger.log(0x2710, this, "FA done");
		} catch (Throwable t) {
			Logger.log(Logger.ERROR, this, new StringBuilder().append("Unable to load FontAwesome. ").append(t.getMessage()).toString());
			
		}

	}

	/**
	 * Sets the texts and icons of the menu-bar entries defined in FXML; only Exit gets its handler
	 * here.
	 */
	private void createMenu() {
		this.mnuFile.setText(Messages.getInstance().getMessage("MENU_FILE"));
		this.mnuAddProfile.setText(Messages.getInstance().getMessage("MENU_ADD_PROFILE"));
		this.mnuOpenBrowser.setText(Messages.getInstance().getMessage("MENU_OPEN_BROWSER"));
		this.mnuOpenDataFolder.setText(Messages.getInstance().getMessage("MENU_OPEN_DATA_FOLDER"));
		this.mnuClose.setText(Messages.getInstance().getMessage("MENU_EXIT"));
		this.mnuTools.setText(Messages.getInstance().getMessage("MENU_TOOLS"));
		this.mnuEncDecrypt.setText(Messages.getInstance().getMessage("TTL_ENCRYPT_DECRYPT"));
		this.mnuIniSeeding.setText(Messages.getInstance().getMessage("MENU_INITIALIZE_SEEDING"));
		this.mnuOptions.setText(Messages.getInstance().getMessage("MENU_OPTIONS"));
		this.mnuResetRWP.setText(Messages.getInstance().getMessage("MENU_RESET_RWP"));

		this.mnuAddProfile.setGraphic(ImageGallery.createIV("/images/new16.gif"));
		this.mnuOpenBrowser.setGraphic(ImageGallery.createIV("/images/browse.gif"));
		this.mnuOpenDataFolder.setGraphic(ImageGallery.createIV("/images/folder_closed_16.gif"));
		this.mnuClose.setGraphic(ImageGallery.createIV("/images/exit16.gif"));
		this.mnuEncDecrypt.setGraphic(ImageGallery.createIV("/images/lock.gif"));
		this.mnuIniSeeding.setGraphic(ImageGallery.createIV("/images/seeding.gif"));
		this.mnuOptions.setGraphic(ImageGallery.createIV("/images/httpProxy.gif"));
		this.mnuResetRWP.setGraphic(ImageGallery.createIV("/images/reset.gif"));

		// The service registration entry is shown only on macOS, and its text then depends on the
		// current registration.
		this.mnuRegisterOnMac.setVisible(OsUtils.isMac());
		assignTextToRegMenuForMac();

		this.mnuClose.setOnAction(new EventHandler<ActionEvent>() {

			@Override
			public void handle(ActionEvent arg0) {
				terminateSyncrifyClient();
			}
		});

		this.mnuHelp.setText(Messages.getInstance().getMessage("MENU_USING_SYNCRIFY", Branding.getInstance().getAppName()));
		this.mnuAbout.setText(Messages.getInstance().getMessage("MENU_ABOUT_SYNCRIFY", Branding.getInstance().getAppName()));

		this.mnuHelp.setGraphic(ImageGallery.createIV("/images/help.gif"));
		this.mnuAbout.setGraphic(ImageGallery.createIV("/images/logo16.png"));

		this.mnuSysInfo.setText(Messages.getInstance().getMessage("MENU_SYS_INFO"));
		this.mnuSysInfo.setGraphic(ImageGallery.createIV("/images/sysinfo.png"));

	}

	private void createTabs() {
		this.tbMain.setTabMinWidth(100);
		this.tbMain.setTabMinHeight(60);
		this.tbMain.setTabMaxHeight(60);
		// main tabs show an image and a tooltip instead of text
		this.tabConnection.setText(" ");
		this.tabConnection.setGraphic(ImageGallery.createIV("/images/connParams.png"));
		this.tabConnection.setTooltip(new Tooltip(Messages.getInstance().getMessage("LBL_CONNECTION_PARAMS")));

		this.tabFiles.setText(" ");
		this.tabFiles.setGraphic(ImageGallery.createIV("/images/selectFiles.png"));
		this.tabFiles.setTooltip(new Tooltip(Messages.getInstance().getMessage("LBL_FILE_TREE_HEADER")));

		this.tabSettings.setText(" ");
		this.tabSettings.setGraphic(ImageGallery.createIV("/images/settings.png"));
		this.tabSettings.setTooltip(new Tooltip(Messages.getInstance().getMessage("TTL_ADDITIONAL_OPTIONS")));

		this.tbScheduler.setText(Messages.getInstance().getMessage("TAB_SCHEDULER"));
		this.tbAdvanced.setText(Messages.getInstance().getMessage("TAB_ADVANCED"));
		this.tbEncryption.setText(Messages.getInstance().getMessage("TAB_ENCRYPTION"));

		this.tbScheduler.setGraphic(ImageGallery.createIV("/images/scheduler.gif"));
		this.tbAdvanced.setGraphic(ImageGallery.createIV("/images/advanced.gif"));
		this.tbEncryption.setGraphic(ImageGallery.createIV("/images/lock.gif"));

		// A maximum tab height of 0 hides tbScheduling's tab headers; its pages are switched only
		// through cmbSchedOptions by handleSchedulerOptionsChanged.
		this.tbScheduling.setTabMaxHeight(0);

	}

	/**
	 * No thread count is kept here; incrementThreadCount is empty as well.
	 */
	@Override
	public void decrementThreadCount() {
	}

	
	
	/**
	 * Removes the profile on the server and then locally, after confirmation; a missing or invalid
	 * profile is ignored. The server request runs on its own thread, and
	 * takeActionAfterDeletingProfile continues on the FX thread with its outcome.
	 */
	protected void deleteProfile() {
		if(this.currentProfile == null) {
			return;
		}
		if(this.currentProfile.isValid() == false) {
			return;
		}
		boolean res = askAQuestion(Messages.getInstance().getMessage("PROMPT_DELETE_PROFILE", this.currentProfile.getProfileName()));
		if(res == false) {
			return;
		}

		displayStatus(Messages.getInstance().getMessage("STS_DELETE_PROF_REQ_SENT"));
		Runnable runnable = new Runnable() {

			@Override
			public void run() {
				boolean success = true;
				try {
					Map<String, String> paramMap = new HashMap<String, String>();
					// The request posts operation delProfile with the stored login and the profile
					// name to the server address plus "/app". A reply starting with "ERROR" or an
					// IOException counts as failure; a null reply counts as success.
					paramMap.put("operation", "delProfile");
					paramMap.put("uid", currentProfile.getUserEmail());
					paramMap.put("pwd", currentProfile.getWorkingPassword());
					paramMap.put("pn", currentProfile.getProfileName());

					String output = null;
					HttpPoster poster = new HttpPoster();
					String url = currentProfile.getServerUrlForHost(-1);
					String serverUrl = new StringBuilder().append(url).append("/app").toString();
					output = poster.post(serverUrl, paramMap);
					if(output != null && output.startsWith("ERROR")) {
						success = false;
					}
				} catch (IOException e) {
					success = false;
					Logger.log(Logger.ERROR, this, new StringBuilder().append("Error occurred while sending a request to the server to delete profile. ").append(e.getMessage()).toString());
				}

				takeActionAfterDeletingProfile(success);

			}
		};
		Thread t = new Thread(runnable);
		t.start();

	}

	/**
	 * Removes the selected top-level entry from the profile. When a deeper item is selected, the
	 * first call only moves the selection to its parent.
	 */
	final void deleteSelectedTopLevelFolder() {
		TreeItem<FileTreeNodeFx> theSelectedNode;
		if ((theSelectedNode = trvFiles.getSelectionModel().getSelectedItem()) == null) {
			return;
		}
		if (theSelectedNode.getValue().getnType() != FileTreeNodeFx.TvNodeType.NT_TOP_LEVEL_FOLDER) {
			selectParentNode();
			return;
		}

		/*
		 * Step 1.1 - Handle Plugins
		 */
		if (theSelectedNode.getValue().getoType() == FileTreeNodeFx.ObjType.OT_PLUGIN) {
			// Plugins are removed without a question.
			if (currentProfile.getPlugins().remove(theSelectedNode.getValue().getThePlugin())) {
				rootNode.getChildren().remove(theSelectedNode);
				setProfileDirty();
			}
			return;
		}

		/*
		 * Step 1.2 - Handle top-level folders
		 */
		BackupJob includedFile;
		if ((includedFile = theSelectedNode.getValue().getTopLevelObject()) == null) {
			return;
		}

		int promptAnswer;
		// Any positive answer removes the entry locally and marks the profile changed. An answer
		// of 0, from cancel or from a dialog that failed to load, changes nothing. The server
		// deletion queued below is only sent when the profile is saved.
		if ((promptAnswer = promptForYesNoCancel(Messages.getInstance().getString("PROMPT_DELETE_FROM_SERVER"))) > 0) {
			if (currentProfile.getIncludedObjects().remove(includedFile)) {
				rootNode.getChildren().remove(theSelectedNode);
				setProfileDirty();
			}
		}

		// 1 means the folder should also be deleted from the server
		if (promptAnswer == 1) {
			deletionCandidates.add(includedFile);
		}
	}

	/**
	 * Sends the queued server deletions, one request per job, using the credentials stored in the
	 * profile, and then empties the queue.
	 */
	private void deleteTopFoldersIfNecessary() {
		FileListFetcher cUtils;
		cUtils = new FileListFetcher();
		for (BackupJob oneCandidate : deletionCandidates) {
			cUtils.deleteRemoteFiles(oneCandidate, currentProfile.getServerUrl(), currentProfile.getUserEmail(), currentProfile.getWorkingPassword(), currentProfile.getProfileName());
		}
		deletionCandidates.clear();
	}

	/**
	 * Disables relevant controls while backup in progress so users don't screw
	 * something up accidentally.
	 * 
	 * @param idleing
	 *            If true, controls will be enabled. Otherwise disabled.
	 * @param backup
	 *            If true, this mode should be treated as backup/restore
	 */
	private void disableControlsDuringBackupRestore(final boolean idleing, final boolean backup) {
		// In backup mode a busy state leaves the backup button enabled and relabelled with the
		// abort text, which is how startBackup later recognizes an abort press. In restore mode
		// the button stays disabled while busy and its text is not reset afterwards;
		// restoreEntireProfile and restoreSelectedFolderTreeMT call updateBackupButtonText
		// themselves. Either way the progress bar is hidden and the status cleared.
		Runnable task = new Runnable() {
			@Override
			public void run() {
				trvFiles.setEditable(idleing);
				txtServerUrl.setDisable(!idleing);
				txtUserId.setDisable(!idleing);
				txtPassword.setDisable(!idleing);
				btnBackup.setDisable(!idleing);
				if (backup && !idleing) {
					btnBackup.setText(SyncrifyClient.abortButtonText);
					btnBackup.setTooltip(new Tooltip(SyncrifyClient.abortTooltip));
					btnBackup.setDisable(false);
				} else if (backup && idleing) {
					updateBackupButtonText();
					btnBackup.setDisable(false);
				}
				setProgressPercentage(0.0);
				displayStatus(" ");
				BusyOverlay.setBusy(theScene, !idleing);
			}
		};

		if (Platform.isFxApplicationThread()) {
			task.run();
		} else {
			Platform.runLater(task);
		}
	}

	/**
	 * Displays an error message in a dialog box
	 * 
	 * @param msg
	 *            The error message
	 */
	@Override
	public void displayError(final String msg) {
		BusyOverlay.showError(Messages.getInstance().getString("LOG_ERROR"), Messages.getInstance().getString("LOG_ERROR"), msg);
	}

	/**
	 * Loads the details of the given file node on a background thread and
	 * shows them in the file detail box
	 * 
	 * @param selectedNode
	 * @param topLevelFolderName
	 */
	private void displayFileInfo(final FileTreeNodeFx selectedNode, final String topLevelFolderName) {
		// Fetching the server's record makes a network call, so the work runs on a new thread and
		// ends on the FX thread through displayHtmlContentsInFileDetails.
		Runnable task = new Runnable() {
			@Override
			public void run() {
				displayFileInfoMT(selectedNode, topLevelFolderName);
			}
		};
		Thread thread = new Thread(task);
		thread.start();

	}

	/**
	 * Does the work of {@link #displayFileInfo(FileTreeNodeFx, String)}; runs
	 * on a background thread
	 * 
	 * @param selectedNode
	 * @param topLevelFolderName
	 */
	private void displayFileInfoMT(FileTreeNodeFx selectedNode, String topLevelFolderName) {
		FileStatus fileInfo;
		if (selectedNode == null) {
			return;
		}
		/*
		 * Step 1: Load the template
		 */
		InputStream input;
		// The template is read from this class's package; a missing or unreadable template is
		// logged and leaves the details pane as it was.
		if ((input = getClass().getResourceAsStream("FileInfoTemplate.htm")) == null) {
			Logger.error(Logger.ERROR, this, "Unable to read FileInfoTemplate.htm from JAR");
			return;
		}
		String template;
		try {
			template = FileUtils.readStream(input);
		} catch (IOException e) {
			Logger.error(Logger.ERROR, this, "Unable to read FileInfoTemplate.htm from JAR");
			return;
		}

		/*
		 * Step 2: Collect values to be plugged into the template
		 */
		File localFile;
		localFile = selectedNode.getTheFile();
		/*
		 * Date comparison padding in milliseconds
		 */
		int fileDatePaddingInMilliseconds;
		// Times closer than this many milliseconds count as equal: 4000 unless the
		// syncrify.fileDateCompPadding system property sets another value.
		fileDatePaddingInMilliseconds = Integer.parseInt(System.getProperty("syncrify.fileDateCompPadding", "4000"));
		ServerClient cUtils;
		cUtils = new ServerClient();
		String matchStatus;
		matchStatus = Messages.getInstance().getString("FDS_MATCHED");
		fileInfo = null;

		/*
		 * Step 2: Determine file matching status
		 */
		String relativePath;
		// The server path is derived from the selected file and its top-level folder through the
		// profile's jobs.
		relativePath = ClientProfile.serverPathFor(currentProfile.getIncludedObjects(), topLevelFolderName, selectedNode.getTheFile());
		try {
			fileInfo = cUtils.fetchFileInfo(currentProfile.getServerUrlForHost(-1), currentProfile.getProfileName(), currentProfile.getUserEmail(), currentProfile.getWorkingPassword(), currentProfile.getEncryptionKey(), relativePath);
			// Order of checks: no record means not on server, an error record means the server
			// could not be reached, an existing local file is compared by size and time, and a
			// missing local file means not on client. Example: equal sizes with times 3 500 ms
			// apart stay matched; 4 500 ms apart gives the mismatch text.
			if (fileInfo == null) {
				matchStatus = "<span class='blueT'>" + Messages.getInstance().getString("STS_NOT_ON_SERVER") + "</span>";
			} else if (fileInfo.hasError()) {
				matchStatus = "<span class='greyT'>" + Messages.getInstance().getString("ERROR_UNABLE_TO_CONNECT") + "</span>";
			} else if (localFile.exists()) {
				boolean timeMatched = Math.abs(localFile.lastModified() - fileInfo.getLastModified()) < fileDatePaddingInMilliseconds;
				if (fileInfo.getSize() != localFile.length() || !timeMatched) {
					matchStatus = "<span class='redT'>" + Messages.getInstance().getString("STS_DOES_NOT_MATCH") + "</span>";
				}
			} else {
				matchStatus = "<span class='greenT'>" + Messages.getInstance().getString("STS_NOT_ON_CLIENT") + "</span>";
			}
		} catch (IOException e) {
			Logger.error(Logger.ERROR, this, "Unable to fetch file info. " + e.getMessage());
		}

		Hashtable<String, String> keywords;
		keywords = new Hashtable<String, String>();

		/*
		 * Step 3: Determine Accessibility
		 */

		if (SyncrifyClient.getInstance().isSchedulerInstalled(1)) {
			String error;
			if ((error = cUtils.checkFileAccess(localFile)) == null) {
				keywords.put("accessError", "");
			} else {
				keywords.put("accessError", "<div class=\"bordered\">" + error + "</div>");
			}
		} else {
			keywords.put("accessError", "");
		}

		// By the time this method finishes, the selected node may have changed
		if (trvFiles.getSelectionModel().getSelectedItem() == null || trvFiles.getSelectionModel().getSelectedItem().getValue() == selectedNode) {
			keywords.put("FileStatus", matchStatus);
			keywords.put("lblFileName", Messages.getInstance().getString("FDR_FILE_NAME"));
			keywords.put("lblFileSizeC", Messages.getInstance().getString("FDR_FILE_SIZE"));
			keywords.put("lblFileSizeS", Messages.getInstance().getString("FDR_FILE_SIZE"));
			keywords.put("lblFileDateC", Messages.getInstance().getString("FDR_FILE_DATE"));
			keywords.put("lblFileDateS", Messages.getInstance().getString("FDR_FILE_DATE"));
			keywords.put("lblFileName", Messages.getInstance().getString("FDR_FILE_NAME"));
			keywords.put("txtFileName", localFile.getName());
		} else {
			return;
		}
		// Client values come from the local file and server values from the fetched record; each
		// side shows N/A when it has nothing.
		if (localFile.exists()) {
			keywords.put("txtFileSizeC", FileUtils.formatByteSize(localFile.length()) + " (" + localFile.length() + ")");
			keywords.put("txtFileDateC", FileUtils.formatDateTime(localFile.lastModified()));
		} else {
			keywords.put("txtFileSizeC", "N/A");
			keywords.put("txtFileDateC", "N/A");
		}

		if (fileInfo == null || fileInfo.hasError()) {
			keywords.put("txtFileSizeS", "N/A");
			keywords.put("txtFileDateS", "N/A");
		} else {
			keywords.put("txtFileSizeS", FileUtils.formatByteSize(fileInfo.getSize()) + " (" + fileInfo.getSize() + ")");
			keywords.put("txtFileDateS", FileUtils.formatDateTime(fileInfo.getLastModified()));
		}

		/*
		 * Step 4: Prepare fields & print and we are done
		 */
		String finalData;
		// FileUtils.replaceKeywords puts each value into the template at its key, with "##" as the
		// marker text, and the result is shown as HTML.
		finalData = FileUtils.replaceKeywords(template, keywords, "##");
		displayHtmlContentsInFileDetails(finalData);

	}

	/**
	 * Displays the analysis in files window when a folder is selected.
	 * 
	 * @param resultCount
	 * @param folderName
	 */
	private void displayFolderInfo(final FolderCountHolder resultCount, final String folderName) {
		FolderCountHolder fcHolder;
		// A null holder, which excluded folders and failed fetches produce, clears the details
		// pane.
		if ((fcHolder = resultCount) == null) {
			displayHtmlContentsInFileDetails("");
			return;
		}

		/*
		 * Step 1: Load the template Lots of code is reused here, just changing
		 * template.
		 */
		InputStream input;
		if ((input = getClass().getResourceAsStream("DirInfoTemplate.htm")) == null) {
			Logger.error(Logger.ERROR, this, "Unable to read DirInfoTemplate.htm from JAR");
			return;
		}
		String template;
		try {
			template = FileUtils.readStream(input);
		} catch (IOException e) {
			Logger.error(Logger.ERROR, this, "Unable to read DirInfoTemplate.htm from JAR");
			return;
		}

		/*
		 * Step 2: Collect values to be plugged in
		 */
		Hashtable<String, String> keywords;
		keywords = new Hashtable<String, String>();

		keywords.put("FolderName", folderName);
		keywords.put("lblFoundOnClient", Messages.getInstance().getString("FDR_NEW_ON_CLIENT"));
		keywords.put("lblFoundOnServer", Messages.getInstance().getString("FDR_NEW_ON_SERVER"));
		keywords.put("lblModified", Messages.getInstance().getString("FDR_NUM_MODIFIED_ON_CLIENT"));
		keywords.put("lblMatchCount", Messages.getInstance().getString("FDR_MATCHES_ON_BOTH_ENDS"));
		keywords.put("lblTotalFiles", Messages.getInstance().getString("FDR_TOTAL_FILES"));

		// A skipped holder only has a local file count, so the four comparison values show N/A
		// while the total is still shown.
		if (fcHolder.skipped) {
			keywords.put("txtFoundOnClient", "N/A");
			keywords.put("txtFoundOnServer", "N/A");
			keywords.put("txtModified", "N/A");
			keywords.put("txtMatchCount", "N/A");
		} else {
			keywords.put("txtFoundOnClient", "" + fcHolder.notOnServerCount);
			keywords.put("txtFoundOnServer", "" + fcHolder.missingOnClientCount);
			keywords.put("txtModified", "" + fcHolder.modifiedCount);
			// Matches are what is left of the total after the three kinds of difference. Example:
			// 8 server entries plus 2 local-only files give a total of 10; with 1 missing on the
			// client and 3 modified, 10 - (1 + 3 + 2) = 4 match. Server folders present on the
			// client and excluded entries are in the total, so they land in the match count.
			keywords.put("txtMatchCount", "" + (fcHolder.fileCount - (fcHolder.missingOnClientCount + fcHolder.modifiedCount + fcHolder.notOnServerCount)));
		}

		keywords.put("txtTotalFiles", "" + fcHolder.fileCount);

		keywords.put("accessError", "");

		String finalData;
		finalData = FileUtils.replaceKeywords(template, keywords, "##");

		displayHtmlContentsInFileDetails(finalData);

	}

	/**
	 * A WebEngine may only be used on the FX thread, so the load runs directly there or is posted
	 * with Platform.runLater from a worker.
	 */
	private void displayHtmlContentsInFileDetails(final String finalData) {
		final Runnable task = new Runnable() {
			@Override
			public void run() {
				WebEngine engine;
				engine = wbFileDetails.getEngine();
				engine.loadContent(finalData);

			}
		};

		if (Platform.isFxApplicationThread()) {
			task.run();
		} else {
			Platform.runLater(task);
		}


	}

	/**
	 * Displays specified message in information dialog box
	 * 
	 * @param message
	 *            The text to display
	 */
	@Override
	public void displayInfoMessage(String message) {
		BusyOverlay.showInfo("", message);
	}

	/**
	 * Shows the welcome page on the FX thread; addDefaultFoldersToProfile calls this from a worker
	 * thread.
	 */
	private void displayInitialComment() {
		Runnable task = new Runnable() {
			@Override
			public void run() {
				displayInitialCommentMT();
			}
		};
		if (Platform.isFxApplicationThread()) {
			task.run();
		} else {
			Platform.runLater(task);
		}
	}

	
	/**
	 * Shows a modal page from SimpleWebView.fxml and waits until it is closed. The HTML is read
	 * from the resource path that ResourceResolver returns and is only set when the view has a
	 * controller and a profile is loaded; any failure is logged.
	 */
	private void displayInitialCommentMT() {
		FXMLLoader loader;
		Parent root;

		try {
			loader = new FXMLLoader(getClass().getResource("SimpleWebView.fxml"));
			root = (Parent) loader.load();
			SimpleWebViewController theController;
			theController = loader.getController();
			if (theController != null && currentProfile != null) {
				String html = "/resources/InitialComment.htm";
				html = new ResourceResolver().resolve(html);
				InputStream stream;
				URL resource = getClass().getResource(html);
				stream = resource.openStream();
				html = FileUtils.readStream(stream);
				theController.setHtml(html);
			}
			Stage aStage = new Stage();
			Scene scene = new Scene(root);
			aStage.setScene(scene);
			aStage.setTitle(Messages.getInstance().getString("TTL_NEW_PROFILE"));
			aStage.getIcons().add(new Image("/images/logo32.png"));
			scene.getStylesheets().add(getClass().getResource("ClientFXOuterShell.css").toExternalForm());
			aStage.initOwner(theScene.getWindow());
			aStage.initModality(Modality.APPLICATION_MODAL);
			aStage.showAndWait();
		} catch (final Throwable e) {
			Logger.error(Logger.ERROR, this, "Unable to load Initial comment. " + e.getMessage());
		}
	}

	private void displayPluginInfo(RestorePlugin thePlugin) {
		/*
		 * When a plugin is highlighted, it contains a pre-formatted html. All
		 * we need to do is to show it.
		 */
		String finalData;
		if ((finalData = thePlugin.getIdentifier()) == null) {
			displayHtmlContentsInFileDetails("");
		} else {
			displayHtmlContentsInFileDetails(finalData);
		}
	}

	/**
	 * Fills ProfileInfoTemplate.htm with the profile's name, schedule and last and next run, and
	 * also writes the run times into the scheduler tab's labels. For a missing or invalid profile
	 * the pane is cleared.
	 */
	private void displayProfileInfo() {
		if (currentProfile == null || currentProfile.isValid() == false) {
			displayHtmlContentsInFileDetails("");
			return;
		}
		InputStream input;
		if ((input = getClass().getResourceAsStream("ProfileInfoTemplate.htm")) == null) {
			Logger.error(Logger.ERROR, this, "Unable to read ProfileInfoTemplate.htm from JAR");
			return;
		}
		String template;
		try {
			template = FileUtils.readStream(input);
		} catch (IOException e) {
			Logger.error(Logger.ERROR, this, "Unable to read ProfileInfoTemplate.htm from JAR");
			return;
		}

		Hashtable<String, String> keywords;
		keywords = new Hashtable<String, String>();
		keywords.put("lblProfileName", Messages.getInstance().getString("LBL_NEW_PROFILE_NAME"));
		keywords.put("txtProfileName", currentProfile.getProfileName());

		keywords.put("lblScheduler", Messages.getInstance().getString("TAB_SCHEDULER"));
		keywords.put("lblLastRan", Messages.getInstance().getString("LBL_LAST_RAN"));
		keywords.put("lblNextRun", Messages.getInstance().getString("LBL_NEXT_RUN"));
		long nextRunAt;

		// Special values near Long.MIN_VALUE mark why there is no next run
		if ((nextRunAt = currentProfile.nextRunDelay(0L)) == -9223372036854775707L) {
			keywords.put("txtNextRun", "N/A");
			txtNextRunCt.setText("N/A");
		} else if (nextRunAt == -9223372036854775705L) {
			keywords.put("txtNextRun", Messages.getInstance().getString("LOG_ERROR"));
			txtNextRunCt.setText(Messages.getInstance().getString("LOG_ERROR"));
		} else if (nextRunAt == -9223372036854775706L) {
			keywords.put("txtNextRun", "N/A");
			txtNextRunCt.setText("N/A");
		} else {
			// Otherwise the value is a delay from now in milliseconds: 3 600 000 shows a time one
			// hour ahead.
			long answer = System.currentTimeMillis() + nextRunAt;
			keywords.put("txtNextRun", FileUtils.formatDateTime(answer));
			txtNextRunCt.setText(FileUtils.formatDateTime(answer));
		}
		if (currentProfile.getSchedulingType() == 1) {
			keywords.put("txtScheduler", Messages.getInstance().getString("LBL_SCHED_TYPE_DAILY"));
		} else if (currentProfile.getSchedulingType() == 2) {
			keywords.put("txtScheduler", Messages.getInstance().getString("LBL_SCHED_TYPE_INTERVAL"));
		} else {
			keywords.put("txtScheduler", Messages.getInstance().getString("LBL_SCHED_TYPE_DISABLED"));
		}

		// A last-run time of 0 or less shows "Unknown"; the label's text is then reused for the
		// template.
		txtLastRanCt.setText(currentProfile.getLastRanAt() > 0L ? FileUtils.formatDateTime(currentProfile.getLastRanAt()) : "Unknown");
		keywords.put("txtLastRan", txtLastRanCt.getText());

		keywords.put("accessError", "");
		// The reset entry is enabled only while getRansomwareState returns 1.
		mnuResetRWP.setDisable(currentProfile.getRansomwareState() != 1);

		String finalData;
		finalData = FileUtils.replaceKeywords(template, keywords, "##");

		displayHtmlContentsInFileDetails(finalData);

	}

	/**
	 * Displays specified message at the very bottom of the display.
	 * 
	 * @param message
	 *            The text to display
	 */
	@Override
	public void displayStatus(final String message) {
		// Long messages are shortened by truncateStatusMessage, and the status bar is written on
		// the FX thread.
		final Runnable task = new Runnable() {
			@Override
			public void run() {
				stBar.setText(truncateStatusMessage(message));
			}
		};
		if (Platform.isFxApplicationThread()) {
			task.run();
		} else {
			Platform.runLater(task);
		}
	}

	/**
	 * Only a reply of 1 from profileExistsOnServer counts as existing; every other value gives
	 * false. It makes a network call, so runFileDiffReportMT calls it from its worker thread.
	 */
	protected boolean doesCurrentProfileExistOnServer() {
		ServerClient wsc;
		wsc = new ServerClient();
		if (wsc.profileExistsOnServer(currentProfile.getProfileName(), currentProfile.getServerUrlForHost(-1), currentProfile.getUserEmail(), currentProfile.getWorkingPassword()) == 1) {
			return true;
		}
		return false;
	}

	/**
	 * Uses the encryption option to enable or disable encryption passwords
	 */
	private void enableDisableEncFields() {
		// Both fields and their labels follow the encryption toggle; handleCheckboxClicked and
		// inflateControlsWithProfileData call this after the toggle changes.
		txtEncPass.setDisable(!chkEnableEnc.isSelected());
		txtEncPass2.setDisable(!chkEnableEnc.isSelected());
		lblEncPass.setDisable(!chkEnableEnc.isSelected());
		lblEncPass2.setDisable(!chkEnableEnc.isSelected());
	}

	/**
	 * Save is enabled only while isDirtyCheckPending reports unsaved changes, and the grey Save32d
	 * icon marks the disabled state.
	 */
	private void enableDisableSaveButton() {
		boolean saveDisabled = !(currentProfile.isDirtyCheckPending());
		btnSave.setDisable(false);
		if (saveDisabled) {
			btnSave.setGraphic(ImageGallery.createIV("/images/Save32d.png"));
		} else {
			btnSave.setGraphic(ImageGallery.createIV("/images/Save32.png"));
		}
		btnSave.setDisable(saveDisabled);
	}

	/**
	 * Drag-over accepts a copy only when the dragboard holds files. The drop and the tree's key
	 * events go to DragDropHandler, TreeKeyHandler and TypeAheadHandler, each given this
	 * controller.
	 */
	private void enableDragDrop() {
		trvFiles.setOnDragOver(new EventHandler<DragEvent>() {
			@Override
			public void handle(DragEvent event) {
				/*
				 * data dragged over target_Tree_View accepted
				 */
				Dragboard db2;
				db2 = event.getDragboard();
				if (db2.hasFiles()) {
					event.acceptTransferModes(TransferMode.COPY);
				} else {
					event.consume();
				}
			}
		});
		/* data dropped */
		trvFiles.setOnDragDropped(new DragDropHandler(this));
		trvFiles.setOnKeyReleased(new TreeKeyHandler(this));
		trvFiles.setOnKeyTyped(new TypeAheadHandler(this));

	}

	/**
	 * Plugins count too, since they are children of rootNode. With no children the user is offered
	 * the help page and false is returned whatever the answer, so startBackup stops.
	 */
	private boolean ensureAtLeastOneTopLevelFolderExists() {
		if (rootNode == null || rootNode.getChildren().size() == 0) {
			String message;
			message = Messages.getInstance().getString("PROMPT_HELP_4_CLIENT");
			if (askAQuestion(message)) {
				openWebBrowser(Branding.getInstance().getLinksUrl() + "SyncrifyClient.htm#ClientScreenShot");
			}
			return false;
		}
		return true;
	}

	/**
	 * Expanding a folder item fires treeChangeListener, which loads its children; the typed prefix
	 * is cleared so the next search starts fresh.
	 */
	protected void expandSelectedNode() {
		TreeItem<FileTreeNodeFx> selectedItem;
		selectedItem = trvFiles.getSelectionModel().getSelectedItem();
		selectedItem.setExpanded(true);
		lastTreeWord.typedText = "";
	}


	/**
	 * Opens the selected item in the desktop's file manager; for a file its parent folder is
	 * opened. An IOException is shown as an error.
	 */
	protected void explore() {
		File selectedFile;

		if ((selectedFile = getSelectedFile()) == null) {
			return;
		}

		if (selectedFile.isFile()) { // i.e. if it is not a directory
			selectedFile = selectedFile.getParentFile();
		}

		try {
			Desktop.getDesktop().open(selectedFile);

		} catch (IOException e) {
			this.displayError(e.getMessage());
		}
	}


	/**
	 * Compares one folder's server listing with the nodes just listed locally, updates their
	 * states and counts the differences. It runs on the worker thread that handleTreeItemExpanding
	 * starts: node states are changed directly and refreshFilesTree redraws at the end, while new
	 * items are added on the FX thread. When the profile is not found on the server, only local
	 * files are counted and the holder is marked skipped.
	 */
	private FolderCountHolder fetchFileFolderStatusFromServer(TreeItem<FileTreeNodeFx> parent,  List<FileTreeNodeFx> newlyAddedNodes) {
		if ( currentProfile == null || currentProfile.isValid() == false)
			return null;
		if ( currentProfile.checkProfileOnServer(false) != ClientProfile.ProfileStatus.FOUND) {
			Logger.log(Logger.DEBUG, "ClientFxController", "Skipping file fetch from server. Profile does not exist on the remote machine.");
			FolderCountHolder temp = getFileFoldersForLocalPath(parent);
			if ( temp != null)
				temp.skipped = true;
			return temp;
		}
		
		
		File folderToBackup = parent.getValue().getTheFile();
		// Plugin items have no local folder, so null is returned for them once the top-level
		// lookup is done.
		boolean isPlugin = parent.getValue().getoType() == ObjType.OT_PLUGIN;
		TreeItem<FileTreeNodeFx> topLevelNode = getTreeItemForTopLevelNode(parent);

		// Here we cannot get information for a plugin as there is no local folder
		if ( isPlugin)
			return null;
		
		String relativePath = ClientProfile.serverPathFor(currentProfile.getIncludedObjects(), topLevelNode.getValue().getTopLevelObject().getPath(), parent.getValue().getTheFile());
		
		Logger.log(Logger.DEBUG, "ClientFxController", "Wanted to fetch info for: " + folderToBackup);
		int fileDatePaddingInMilliseconds = Integer.parseInt(System.getProperty("syncrify.fileDateCompPadding", "4000"));
		
		
		FolderCountHolder holder = new FolderCountHolder();
		try {
			String fileLists = null;
			
			// A listing that starts with "ERROR: " is logged and gives null, so no counts are
			// cached for the folder.
			if ( (fileLists = new ServerClient().requestFileList(currentProfile.getServerUrlForHost(-1), currentProfile.getProfileName(), currentProfile.getUserEmail(), currentProfile.getWorkingPassword(), currentProfile.getEncryptionKey(), relativePath, false, true)) != null 
					&& fileLists.startsWith("ERROR: ")) {
				Logger.log(Logger.ERROR, this, "Response returned from server while checking file status: " + fileLists);
				return null;
			}
			// The offset is subtracted from each local time before it is compared with the
			// server's time.
			int timeZoneOffset = currentProfile.getTimeZoneOffset();
			
			LineNumberReader reader = new LineNumberReader(new StringReader(fileLists));
			String oneLine ;
			// A failure is logged and reading goes on with the next line
			while (true) {
				try {
					// An empty line ends the listing, and system metadata files are skipped before
					// they are counted.
					while(  (oneLine=reader.readLine()) != null) {
						if ( oneLine.length() == 0)
							break;
						FileStatus oneFileOnServer;
						if ( BaseHttpClient.isSystemMetadataFile((oneFileOnServer = new FileStatus(oneLine)).getFileName()))
							continue;
						
						
						// Every other entry is counted here, folders and excluded entries
						// included, before it is classified.
						holder.fileCount ++;
						Logger.log(Logger.DEBUG, "ClientFxController", "One file: " + oneFileOnServer.getPath());
						
						FileTreeNodeFx oneNode;
						// Excluded items are left as they are
						if ( (oneNode = searchANodeInList(newlyAddedNodes, oneFileOnServer.getPath())) != null && oneNode.getfState() == FileState.FS_EXCLUDED)
							continue; 
						
						boolean isFolder=false;
						// Folders are reported with a size of -1
						if ( oneFileOnServer.getSize() == -1) {
							if ( oneNode != null) {
								oneNode.setfState(FS_NO_CHANGE);
								continue;
							}
							isFolder=true;
						}
						
						String topLevelFilePath = topLevelNode.getValue().getTopLevelObject().getPath();
						String remoteFileName = oneFileOnServer.getPath();
						Logger.log(Logger.DEBUG, "ClientFxController", "TLFP = "+ topLevelFilePath + " and RFN = " + remoteFileName);
						File localFile = new File(ClientProfile.serverFilePath(currentProfile.getIncludedObjects(), topLevelFilePath, remoteFileName));
						
						// Reached when the local path is missing or no node matched by name. The
						// entry is counted as missing unless it is a folder that exists locally
						// without a node; when no node matched, an item is added on the FX thread
						// and marked FS_NOT_ON_CLIENT. Example: a server file old.txt absent
						// locally gets a new item and raises missingOnClientCount by one.
						if ( localFile.exists() == false || oneNode == null) {
							if ( localFile.exists() == false || oneNode != null || oneFileOnServer.getSize() != -1) {
								Logger.log(Logger.DEBUG, "ClientFxController", "Local file: " + localFile.getAbsolutePath() + " not found.");
								
								// File or folder not found on client: add a node for it to the tree
								if ( oneNode == null) {
									// Both flags come from the size -1 marker and are copied into
									// finals because the runnable runs later, on the FX thread.
									final boolean missingIsFolder = oneFileOnServer.getSize()==-1;
									final boolean markAsFolder = isFolder;
									Platform.runLater(new Runnable() {
										@Override
										public void run() {
											FileTreeNodeFx missingFileFolderNode = addMissingFolderFilesOnClient(parent, localFile, missingIsFolder);
											if ( markAsFolder)
												missingFileFolderNode.setoType(ObjType.OT_FOLDER);
											missingFileFolderNode.setfState(FileState.FS_NOT_ON_CLIENT);
										}
									});
								} 
								
								holder.missingOnClientCount++;
							}
							continue;
						}
						// Example: with an offset of 0, a local time of 1 000 000 and a server
						// time of 1 003 000 differ by 3 000, under the default 4 000, so only the
						// size decides; a different size marks the node FS_MODIFIED.
						long ldmOnClient = localFile.lastModified() - timeZoneOffset;
						boolean hisEqu = Math.abs(ldmOnClient - oneFileOnServer.getLastModified()) < fileDatePaddingInMilliseconds;
						long localFileLength = localFile.length();
						if ( hisEqu == false || localFileLength != oneFileOnServer.getSize()) {
							String out = "File: " + localFile.getName() +" did not match on "+ (hisEqu?"size":"time")+". " +
								"LMD on client: " + FileUtils.formatDateTime(ldmOnClient) + ". " +
								"LMD on server: " + FileUtils.formatDateTime(oneFileOnServer.getLastModified()) + 
								"Size on client: " + localFile.length() + ", size on server: " + oneFileOnServer.getSize();
							Logger.log(Logger.DEBUG, "ClientFxController", out);
							
							oneNode.setfState(FileTreeNodeFx.FileState.FS_MODIFIED);
							holder.modifiedCount++;
						} else {
							oneNode.setfState(FileTreeNodeFx.FileState.FS_NO_CHANGE);
						}
					}
				} catch (IOException e) {
					Logger.log(Logger.ERROR, this, e.getMessage());
					continue;
				} catch (SyncException e) {
					Logger.log(Logger.ERROR, this, e.getMessage());
					continue;
				}
				break;
			}
			
			// Update the newly added node for files which are not found on the server
			for(int i=0; i < newlyAddedNodes.size(); i++) {
				if ( newlyAddedNodes.get(i).getoType() == ObjType.OT_FILE && (newlyAddedNodes.get(i).getfState() == FileState.FS_UNKNOWN || newlyAddedNodes.get(i).getfState() == FS_NOT_ON_SERVER)) {
					newlyAddedNodes.get(i).setfState(FS_NOT_ON_SERVER);
					holder.notOnServerCount++;
					holder.fileCount++;
				}					
			}
		} catch (Throwable e) {
			String debugString = "Remote server: " +  currentProfile.getServerUrlForHost(-1) +
											", Profile: " + currentProfile.getProfileName() + ", Path = " + relativePath;
			Logger.log(Logger.ERROR, this, "Wanted to fetch a list of file changes from the server but could not connect. " + debugString  + ". Error - " + e.getMessage());
		}
		newlyAddedNodes.clear();  // clear the array so it does not contain a member from the previous run
		refreshFilesTree();  // Ensuring that the tree is refreshed
		
		return holder;
	}
	
	
	/**
	 * Fetches used and allowed space on the calling thread and shows them on the FX thread. The
	 * server filter is reset to an empty string first, so it stays empty when the login is
	 * incomplete and no request is made.
	 */
	private void fetchQuotaMT() {
		String server = currentProfile.getServerUrlForHost(-1);
		String uid = currentProfile.getUserEmail();
		String pwd = currentProfile.getWorkingPassword();

		selFilterFromServer = "";
		
		if (server == null || uid == null || pwd == null || server.trim().length() == 0
				|| uid.trim().length() == 0 || pwd.trim().length() == 0)
			return;
		
		QuotaInfo holder = new ServerClient().fetchQuota(server, uid, pwd);
		Runnable task = new Runnable() {
			@Override
			public void run() {
				setQuotaValuesToControls(holder);
			}
		};
		
		if (Platform.isFxApplicationThread()) 
			task.run();
		else
			Platform.runLater(task);
	}
	
	/**
	 * Per-file progress is not shown; the bars follow updatePercentComplete only.
	 */
	@Override
	public void fileProcessed(String fileName, int percentComplete, long totalSize) {
		
	}

	/**
	 * Rebuilds the profile list on the FX thread: the first listed profile is selected and loaded,
	 * and an empty list leads to a default profile named after the host. listProfiles receives the
	 * negation of the branding's shared-profile setting.
	 */
	private void fillAvailableProfiles()  {
		Runnable task = new Runnable() {
			@Override
			public void run() {
				cmbProfiles.getItems().clear();
				List<String> profileNames = ClientProfile.listProfiles(Branding.getInstance().allowSharedProfiles() == false);
				for(String oneProfile:profileNames) 
					cmbProfiles.getItems().add(oneProfile);

				/* First time a user would install the application */
				if ( cmbProfiles.getItems().size() > 0) {
					cmbProfiles.getSelectionModel().select(0);
					loadCurrentProfile();
				} else {
					createDefaultProfileBasedOnMachineName();
				}
			}
		};
		
		if (Platform.isFxApplicationThread() ) 
			task.run();
		else
			Platform.runLater(task);
	}

	/**
	 * Adds the usual home folders that exist: Desktop, then for documents, music, pictures and
	 * videos the plain name or, when that is missing, the "My" name. Example: a home with Desktop,
	 * Documents and My Music adds those three.
	 */
	private void fillDefaultFoldersHardCoded() {
		String usersHomeDir = System.getProperty("user.home");
		File candidate = new File(usersHomeDir, "Desktop");
		if ( candidate.exists()) {
			addAFolderToProfile(candidate, null);
		}
		candidate = new File(usersHomeDir, "Documents");
		if ( candidate.exists())
			addAFolderToProfile(candidate, null);
		else {
			candidate = new File(usersHomeDir, "My Documents");
			if ( candidate.exists())
				addAFolderToProfile(candidate, null);
		}
		
		candidate = new File(usersHomeDir, "Music");
		if ( candidate.exists())
			addAFolderToProfile(candidate, null);
		else {
			candidate = new File(usersHomeDir, "My Music");
			if ( candidate.exists())
				addAFolderToProfile(candidate, null);
		}
		
		candidate = new File(usersHomeDir, "Pictures");
		if ( candidate.exists())
			addAFolderToProfile(candidate, null);
		else {
			candidate = new File(usersHomeDir, "My Pictures");
			if ( candidate.exists())
				addAFolderToProfile(candidate, null);
		}
		
		candidate = new File(usersHomeDir, "Videos");
		if ( candidate.exists())
			addAFolderToProfile(candidate, null);
		else {
			candidate = new File(usersHomeDir, "My Videos");
			if ( candidate.exists())
				addAFolderToProfile(candidate, null);
		}		
	}

	/**
	 * Only fills a profile that has no jobs and no plugins and names a default-folders source.
	 * Paths from the server that do not exist locally are skipped; false is returned when none was
	 * added, including when the server gives no list, so the caller falls back to
	 * fillDefaultFoldersHardCoded.
	 */
	final boolean fillDefaultFoldersIfNecessary() {
		// proceed only if there are no folders added to this profile
		if ( currentProfile == null || currentProfile.getIncludedObjects().size() > 0 || currentProfile.getPlugins().size() > 0 ||
				currentProfile.getDefaultFoldersSource() == null || currentProfile.getDefaultFoldersSource().isEmpty())
			return false;
		boolean atLeastOneAdded = false;
		List<String> folders;
		if ( (folders = new ServerClient().fetchDefaultFolders(currentProfile.getDefaultFoldersSource())) == null)
			return false;
		for(String oneFolder : folders) {
			File candidate = new File(oneFolder);
			if ( candidate.exists()) {
				atLeastOneAdded = true;
				addAFolderToProfile(candidate, null);
			}
		}
		return atLeastOneAdded;
	}

	/**
	 * The list box is collapsed when the profile has no excluded entries or no list at all, and
	 * shown with one row per entry otherwise.
	 */
	private void fillExcludedFilesAndFolders() {
		lstExcludedFiles.getItems().clear();
		
          // Add the excluded items for the profile being viewed.
          List<ServerFileKey> excludedFiles;
          if ( (excludedFiles = currentProfile.getExcludedObjects()) == null) {
        	  makeExcludedBoxVisible(false);
        	  return;
          }
          
          makeExcludedBoxVisible(excludedFiles.size() > 0);
          
          for(ServerFileKey oneExcludedFile: excludedFiles) {
        	  addOneExcludedObject(oneExcludedFile);
          }
	}

	/**
	 * Rebuilds the tree from scratch for a valid profile, replacing the previous root. Jobs whose
	 * local path no longer exists get no item but stay in the profile, and plugins follow the
	 * folders. Expanding the new root fires treeChangeListener, and handleTreeItemExpanding stops
	 * early for the profile item, so nothing is listed yet.
	 */
	private void fillFilesTreeWithTopLevelFolders() {
          if ( currentProfile == null || currentProfile.isValid() == false)
        	  return;
          
          FileTreeNodeFx profileNode = new FileTreeNodeFx(currentProfile.getProfileName(), TvNodeType.NT_PROFILE_NAME);
          rootNode = new TreeItem<FileTreeNodeFx>(profileNode);
          trvFiles.setRoot(rootNode);
          rootNode.expandedProperty().addListener(treeChangeListener);

          // Add the top level items in the profile for the profile being viewed.
          List<BackupJob> fileHolders = currentProfile.getIncludedObjects();
          for (BackupJob oneIncludedFileHolder : fileHolders) {
				File aTopLevelFile;
				if ((aTopLevelFile = new File(oneIncludedFileHolder.getPath())).exists() == false)
					continue;

				addATopLevelFolderToTree(oneIncludedFileHolder, aTopLevelFile);
          }
          
          List<RestorePlugin> plugins = currentProfile.getPlugins();
          for(RestorePlugin onePlugin: plugins) {
        	  addBackupPluginToTree(onePlugin);
          }
          rootNode.setExpanded(true);
	}

	/**
	 * Shows the stored schedule in the scheduler tab, clearing all weekday toggles first. Without
	 * a profile the first hour, minute and option are selected. Scheduling types other than 1, 2
	 * and 3 leave the option combo as it was.
	 */
	private void fillSchedulerInfoForService(ClientProfile oneProfile) {
		chkSunday.setSelected(false);
		chkMonday.setSelected(false);
		chkTuesday.setSelected(false);
		chkWednesday.setSelected(false);
		chkThursday.setSelected(false);
		chkFriday.setSelected(false);
		chkSaturday.setSelected(false);
		
		// if no profile could be found
		if ( oneProfile == null) {
			cmbHour.getSelectionModel().select(0);
			cmbMinutes.getSelectionModel().select(0);
			cmbSchedOptions.getSelectionModel().select(0);
			return;
		}

		// If it is a daily schedule
		if ( oneProfile.getSchedulingType() == 1) {
			
			try {
				// the days of the week are bit flags, Sunday first
				chkSunday.setSelected(oneProfile.isDaySetForDaily(1));
				chkMonday.setSelected(oneProfile.isDaySetForDaily(2));
				chkTuesday.setSelected(oneProfile.isDaySetForDaily(4));
				chkWednesday.setSelected(oneProfile.isDaySetForDaily(8));
				chkThursday.setSelected(oneProfile.isDaySetForDaily(16));
				chkFriday.setSelected(oneProfile.isDaySetForDaily(32));
				chkSaturday.setSelected(oneProfile.isDaySetForDaily(64));
				
				// The stored minutes are split into an hour index and a minute index. Example: 450
				// gives hour index 7 and minute index 450 - 420 = 30.
				int hourIndex = oneProfile.getSchedulerMinutes()/60;
				int minuteIndex = oneProfile.getSchedulerMinutes()  - ((hourIndex) * 60);
				
				cmbHour.getSelectionModel().select(hourIndex);
				cmbMinutes.getSelectionModel().select(minuteIndex);
			} catch (ConfigException e) {
				displayError(e.getMessage());
			}
			
			cmbSchedOptions.getSelectionModel().select(0);
		// if it is an interval scheduler
		} else if ( oneProfile.getSchedulingType() == 2) {
			txtIntervalMinutes.setText(oneProfile.getSchedulerMinutes()+"");
			cmbSchedOptions.getSelectionModel().select(1);
		// if it is running on startup only
		} else if ( oneProfile.getSchedulingType() == 3) {
			cmbSchedOptions.getSelectionModel().select(2);
		}
	}

	/**
	 * Lists a folder item's children the first time it is expanded, folders before files, and
	 * returns the nodes involved so the caller can compare them with the server; an item already
	 * loaded returns its existing children instead. The first child is read, so callers must make
	 * sure there is one. Entries pass through the top-level job's name filter, excluded ones are
	 * marked, and excluded folders get no placeholder.
	 */
	private List<FileTreeNodeFx> fillTreeItemsWithFoldersAndFiles(TreeItem<FileTreeNodeFx> theItem) {
		List<FileTreeNodeFx> newlyAddedNodes = new ArrayList<FileTreeNodeFx>();
		// The children are already loaded unless the first entry is the garbage node
		TreeItem<FileTreeNodeFx> item;
		if ( (item = theItem.getChildren().get(0)).getValue().getnType() != NT_GARBAGE_NODE) {
			for(TreeItem<FileTreeNodeFx> oneItem : theItem.getChildren()) {
				FileTreeNodeFx oneNode = oneItem.getValue();
				newlyAddedNodes.add(oneNode);
			}
			return newlyAddedNodes;
		}
		
		// delete the node so we can start adding folders/files
		theItem.getChildren().clear();
		
		// read the contents from the disk and add the folders in upper section of the tree
		File theFile = theItem.getValue().getTheFile();
		TreeItem<FileTreeNodeFx> topLevelTreeItem ; 
		// A folder that vanished from disk ends with no children and an empty list.
		if ( theFile.exists() == false)
			return newlyAddedNodes;
		
		if ( (topLevelTreeItem = getTreeItemForTopLevelNode(theItem)) == null) {
			Logger.log(Logger.ERROR, this, "Unable to locate top level node.");
			return newlyAddedNodes;
		}
		
		BackupJob theHolder = topLevelTreeItem.getValue().getTopLevelObject();
		FileNameFilter filter = createFileNameFilter(theHolder);
		String serverPath = topLevelTreeItem.getValue().getTopLevelObject().getServerPath();
		
		File[] children ; 
		// listFiles returns null when the folder cannot be read; the item is then marked
		// FS_NO_ACCESS instead of getting children.
		if ( (children = filter == null ? theFile.listFiles():theFile.listFiles(filter)) != null) {
			// ITERATION: FOLDER_TVNODE_TYPE
			for(File oneFile: children) {
				if (BaseHttpClient.isSystemMetadataFile(oneFile.getName()))
					continue;
				
				if ( oneFile.isDirectory() == false)
					continue;

				FileTreeNodeFx aFolderNode = new FileTreeNodeFx(oneFile.getName(), NT_LEAF, OT_FOLDER);
				aFolderNode.setTheFile(oneFile);
				newlyAddedNodes.add(aFolderNode);
				TreeItem<FileTreeNodeFx> aChildNode = new TreeItem<FileTreeNodeFx>(aFolderNode);
				theItem.getChildren().add(aChildNode);

				// Each folder gets the shared listener so it lists its own children when opened.
				aChildNode.expandedProperty().addListener(treeChangeListener);
				
				// if the folder is excluded
				if ( currentProfile.isPathExcluded(serverPath, oneFile))
					aFolderNode.setfState(FileState.FS_EXCLUDED);
				else
					// just to show the "+" indicator next to the folder
					addADummyNode(aChildNode);
			}

			// ITERATION: FILE_TVNODE_TYPE
			for(File oneFile: children) {
				if (BaseHttpClient.isSystemMetadataFile(oneFile.getName()))
					continue;
				if ( oneFile.isFile() == false)
					continue;
				
				FileTreeNodeFx aFileNode = new FileTreeNodeFx(oneFile.getName(), NT_LEAF, OT_FILE);
				aFileNode.setTheFile(oneFile);
				newlyAddedNodes.add(aFileNode);
				TreeItem<FileTreeNodeFx> aChildNode = new TreeItem<FileTreeNodeFx>(aFileNode);
				theItem.getChildren().add(aChildNode);
				
				// if the file is excluded
				if ( currentProfile.isPathExcluded(serverPath, oneFile))
					aFileNode.setfState(FileState.FS_EXCLUDED);
			}
		} else if ( theItem.getValue() != null) {  // no access to folder or node
			theItem.getValue().setfState(FileState.FS_NO_ACCESS);
		}

		return newlyAddedNodes;
	}

	@Override
	public ClientProfile getCurrentProfile() {
		return currentProfile;
	}

	/**
	 * Counts the files in the local folder of the given node.
	 */
	private FolderCountHolder getFileFoldersForLocalPath(TreeItem<FileTreeNodeFx> parentNode) {
		// Counts only the files directly in the folder, skipping subfolders and system metadata,
		// and returns null when the node has no file or the folder cannot be listed. Used when the
		// server has no copy of the profile.
		FolderCountHolder holder = new FolderCountHolder();
   	   File localParentFolder;
   	   if ( (localParentFolder = parentNode.getValue().getTheFile()) == null)
   		   return null;

   	   File[] children;
   	   if ( (children = localParentFolder.listFiles()) == null)
   		   return null;
   	   int totalFiles = 0;
   	   for(File oneFile:children) {
			if ( BaseHttpClient.isSystemMetadataFile(oneFile.getName()))
				continue;
   		   if ( oneFile.isFile())
   			   totalFiles ++;
   	   }
   	   
   	   holder.fileCount = totalFiles;
   	   
   	   return holder;
	}

	/**
	 * Profile items, plugin items and an empty selection give NONE.
	 */
	private int getIgnoranceState(TreeItem<FileTreeNodeFx> selectedNode) {
		int currentIgnoranceState = IgnoranceState.NONE;
		if ( selectedNode == null || selectedNode.getValue() == null)
        	currentIgnoranceState = IgnoranceState.NONE;
     	else if ( selectedNode.getValue().getoType() == ObjType.OT_FILE) {
     		if ( selectedNode.getValue().getfState() == FileState.FS_EXCLUDED) 
     			currentIgnoranceState = IgnoranceState.EXCLUDED;
     		else
     			currentIgnoranceState = IgnoranceState.FILE;
     	} else if ( selectedNode.getValue().getoType() == ObjType.OT_FOLDER) {
     		if ( selectedNode.getValue().getfState() == FileState.FS_EXCLUDED) 
     			currentIgnoranceState = IgnoranceState.EXCLUDED_BY_ANCESTOR;
     		else
     			currentIgnoranceState = IgnoranceState.FOLDER;
      	}
		return currentIgnoranceState;
	}

	@Override
	public int getPreferredHostIndex() {
		return ServerSelector.getInstance().getPreferredHostIndex(currentProfile);
	}

	private String getRelativePathOnServerForRestoration(String path, File selectedFile) {
		return ClientProfile.serverPathFor(currentProfile.getIncludedObjects(), path, selectedFile);
	}
	
	protected File getSelectedFile() {
        TreeItem<FileTreeNodeFx> theSelectedNode;
        if ((theSelectedNode = trvFiles.getSelectionModel().getSelectedItem()) == null)
        	return null;
        return theSelectedNode.getValue().getTheFile();
	}
	
	protected RestorePlugin getSelectedPlugin() {
        TreeItem<FileTreeNodeFx> theSelectedNode;
        if ((theSelectedNode = trvFiles.getSelectionModel().getSelectedItem()) == null)
        	return null;
        
        if (theSelectedNode.getValue().getoType() == ObjType.OT_PLUGIN) {
        	return theSelectedNode.getValue().getThePlugin();
        } else {
        	return null;
        }
	}
	
	/**
	 * Returns the job of the top-level folder above the selected item, or null when nothing is
	 * selected or the selection is the profile item.
	 */
	@Override
	public BackupJob getSelectedTopLevelFolder() {
        TreeItem<FileTreeNodeFx> theSelectedNode;
        TreeItem<FileTreeNodeFx> topLevelTreeNode;

        if ((theSelectedNode = trvFiles.getSelectionModel().getSelectedItem()) == null) {
        	return null;
        }
	
        if ((topLevelTreeNode = getTreeItemForTopLevelNode(theSelectedNode)) == null) return null; 
		
		return topLevelTreeNode.getValue().getTopLevelObject();
	}

	private String getSelectedTopLevelFolderPath() {
		BackupJob tlf;
		
		if ((tlf = getSelectedTopLevelFolder()) != null) {
			return tlf.getPath();
		}
		return null;
	}


	private TreeItem<FileTreeNodeFx> getTreeItemForTopLevelNode()  {
		return getTreeItemForTopLevelNode(null);
	}
	
	/**
	 * Figures out the top level object. If the passed item is null, it will use the selected node
	 */
	private TreeItem<FileTreeNodeFx> getTreeItemForTopLevelNode(TreeItem<FileTreeNodeFx> theItem)  {
		
        // Walks up the parents until an NT_TOP_LEVEL_FOLDER item; the profile item has no parent,
        // so selecting it gives null. Example: a file two folders below a top-level entry returns
        // that entry's item.
        if (theItem == null) {
        	if ((theItem = trvFiles.getSelectionModel().getSelectedItem()) == null)
        		return null;
        }

        while(theItem != null) {
        	if (theItem.getValue().getnType() == TvNodeType.NT_TOP_LEVEL_FOLDER) return theItem;
        	if (theItem.getParent() == null) break;
        	theItem = theItem.getParent();
        }
        
        return null;
	}
    
    @FXML private void handleAboutClicked() {
    	openWebBrowser(Branding.getInstance().getAboutUrl());
    }
    
    @FXML protected void handleBtnBackupPressed(ActionEvent event) {
    	startBackup(null, null, false, true, currentProfile);
    }

    @FXML
    protected void handleBtnExitPressed(ActionEvent event) {
    	terminateSyncrifyClient();
    }
    
    /**
     * Opens the new-profile dialog, prefilled with the current connection, and acts on its
     * outcome.
     */
    @FXML protected void handleBtnNewProfilePressed(ActionEvent event) {
    	NewProfileDlgController theController;

        try {
			FXMLLoader loader = new FXMLLoader(getClass().getResource("NewProfileDlg.fxml"));
			Parent root = loader.load();
			if ((theController = loader.getController()) != null) {
		        if (currentProfile != null) {
		        	theController.setControlValues(currentProfile.getServerUrl(), currentProfile.getUserEmail(), currentProfile.getWorkingPassword());
		        }
		        theController.setViewer(this);
			}
			
	        Stage aStage = new Stage();
	        Scene scene = new Scene(root);
	        aStage.setScene(scene);
	        aStage.setTitle(Messages.getInstance().getString("TTL_NEW_PROFILE"));
	        aStage.getIcons().add(ClientFX.getInstance().getAppIcon());
	        scene.getStylesheets().add(this.getClass().getResource("ClientFXOuterShell.css").toExternalForm());
	        aStage.initOwner(theScene.getWindow());
	        aStage.initModality(Modality.APPLICATION_MODAL); 
	        aStage.showAndWait();
	        
	        // Nothing changes when the dialog is closed without creating a profile.
	        if (theController.profileCreated == false) return;
	        
	        // When the profile name already exists, a restore from the server goes through
	        // pullDataForRestore. A true result there means it has already set currentProfile, so
	        // that profile is listed and loaded instead of creating an empty one.
	        if (theController.isProfileNameInList()) {
		        if (theController.isRestoreSelected()) {
		        	if (pullDataForRestore(theController.getRemoteServer(), theController.getUserId(), theController.getPassword(), theController.getSafeProfileName())) {
		        		ClientProfile pulledProfile = currentProfile;
		        		cmbProfiles.getItems().add(currentProfile.getProfileName());
				        cmbProfiles.getSelectionModel().select(cmbProfiles.getItems().size() - 1);
		        		currentProfile = pulledProfile;
		        		loadCurrentProfile(currentProfile);
		        		return;
		        	}
		        } else {
		        	// An existing name without a restore only goes ahead after the duplicate
		        	// warning is confirmed.
		        	if (BusyOverlay.confirm(theScene.getWindow(), Messages.getInstance().getString("PROMPT_DUP_PROFILE")) == false) {
		        		return;
		        	}
		        }
	        }
	        
	        // Reached for a new name, for an existing name the user agreed to duplicate, and when
	        // the restore from the server was cancelled or failed. setNewProfile is true unless a
	        // restore was chosen.
	        ClientProfile aNewProfile = new ClientProfile(theController.getSafeProfileName());
	        
	        aNewProfile.setNewProfile(!theController.isRestoreSelected());
	        aNewProfile.setServerUrl(theController.getRemoteServer());
	        aNewProfile.setUserEmail(theController.getUserId());
	        aNewProfile.setPassword(theController.getPassword());
	        // Not read from a file yet: marked valid so that the form shows it until it is saved.
	        aNewProfile.markValid(true);
	        
	        currentProfile = aNewProfile;
	        currentProfile.setDirty(false);
	        
	        // The new profile is added last and selected by its index (size - 1), and then it is
	        // loaded into the form. Selecting fires the combo's handler, which reads the profile of
	        // that name from disk (none yet), so the new one is set again before it is loaded.
	        cmbProfiles.getItems().add(currentProfile.getProfileName());
	        cmbProfiles.getSelectionModel().select(cmbProfiles.getItems().size() - 1);

	        currentProfile = aNewProfile;
	        loadCurrentProfile(currentProfile);
	        
		} catch (Throwable e) {
	    	// Any failure, including errors, is logged at level ERROR and not shown to the user.
	    	Logger.log(Logger.ERROR, this, "Unable to load New Profile Dialog. " + e.getMessage());
		}
    }
    
	/**
	 * Opens the profile's server address in the browser, or the text typed in the URL field when
	 * the profile has none; nothing happens without a profile.
	 */
	@FXML protected void handleBtnOpenBrowser(ActionEvent event) {
		String sUrl;
		
		if (currentProfile == null) return;
		if (((sUrl = currentProfile.getServerUrlForHost(-1)) == null) || (sUrl.isEmpty())) {
			sUrl = txtServerUrl.getText();
		}
		
		if ((sUrl != null) && (!sUrl.isEmpty())) {
			openWebBrowser(sUrl);
		}
    }
    
    /**
     * Opens the client's configuration folder in the desktop's file manager; a failure is shown as
     * a message.
     */
    @FXML protected void handleBtnOpenDataFolder(ActionEvent event) {
    	String dataFolderPath;
    	
    	dataFolderPath = ClientEnvironment.getInstance().getConfigFolder();
        try {
			Desktop.getDesktop().open(new File(dataFolderPath));
		} catch (IOException e) {
			BusyOverlay.showMessage("Error", e.getMessage());
		}
    }
    
    /**
     * The Save button passes true to clear cached data, unlike the saves made before a backup,
     * seeding or restore.
     */
    @FXML protected void handleBtnSaveProfilePressed(ActionEvent event) {
    	saveProfile(true);
    }
    
    /**
     * Any toggle click marks the profile changed; the encryption toggle also enables or disables
     * its fields.
     */
    @FXML public void handleCheckboxClicked(MouseEvent event) {
   	   	if (event.getSource() == chkEnableEnc) {
   	   		enableDisableEncFields(); // Enable disable encryption or decryption fields automatically
   	   	}
   	   	setProfileDirty();
    }

    /**
     * Every combo handled here marks the profile changed; the schedule combo also switches the
     * scheduling page and the direction combo relabels the backup button.
     */
    @FXML
	 protected void handleComboSelectionChanged(ActionEvent event) {
    	
	   	if (event.getSource() == cmbSchedOptions) {
	   		handleSchedulerOptionsChanged();
	    } else if (event.getSource() == cmbDirection) {
	    	handleDirectionChanged();
	    }
		this.setProfileDirty();

    }
    
    /**
     * Sets the backup button text from the direction index. updateBackupButtonText sets it from
     * other strings, so whichever runs last decides the label.
     */
    private void handleDirectionChanged() {
    	if (cmbDirection.getSelectionModel().getSelectedIndex() == 0) {				// Backup
			btnBackup.setText(Messages.getInstance().getString("BTN_BACKUP"));
		} else if (cmbDirection.getSelectionModel().getSelectedIndex() == 1) {		// Synchronize
			btnBackup.setText(Messages.getInstance().getString("BTN_SYNCHRONIZE"));
		} else {																	// Restore
			btnBackup.setText(Messages.getInstance().getString("BTN_RESTORE"));
		} 
    }
    /**
     * Opens the encrypt/decrypt tool as a modal dialog; a loading failure is only logged.
     */
    @FXML protected void handleEncryptDecrypt(ActionEvent event) {
    	FXMLLoader loader;
    	Parent root;
    	
        try {
			loader = new FXMLLoader(getClass().getResource("EncryptDecryptDlg.fxml"));
			root = loader.load();
			
	        Stage aStage = new Stage();
	        Scene scene = new Scene(root);
	        aStage.setScene(scene);
	        aStage.setTitle(Messages.getInstance().getString("TTL_ENCRYPT_DECRYPT"));
	        aStage.getIcons().add(ClientFX.getInstance().getAppIcon());
	        scene.getStylesheets().add(this.getClass().getResource("ClientFXOuterShell.css").toExternalForm());
	        aStage.initOwner(theScene.getWindow());
	        aStage.initModality(Modality.APPLICATION_MODAL); 
	        aStage.showAndWait();
	        
		} catch (Exception e) {
	    	Logger.log(Logger.ERROR, this, "Unable to open the encrypt/decrypt dialog. " + e.getMessage());
		}

    }
    

	/**
	 * Seeding needs saved settings, so a declined or failed save stops it. After confirmation the
	 * seed runs synchronously on the FX thread, between the two busy-overlay calls.
	 */
	@FXML protected void handleInitializeSeedingClicked(ActionEvent event) {
		BackupRunner runner;
		String msg;
		
		if (saveProfileIfNecessary(false) > 0) return;
		
		msg =  Messages.getInstance().getString("PROMPT_B4_SEEDING");
		
    	if (askAQuestion(msg)) {
    		BusyOverlay.setBusy(theScene, true);
    		runner = new BackupRunner(this);
        	runner.seed(currentProfile);
    		BusyOverlay.setBusy(theScene, false);
    	}
	}
	
	/**
	 * Typing in a bound text box marks the profile changed, unless a load is in progress.
	 */
	@FXML public void handleKeyPressedWhenTextboxChanged(KeyEvent event) {
    	
		setProfileDirty();
    	
    }

    @FXML private void handleKeyReleasedForEncPass(KeyEvent event) {
    	
    	validateEncryptionPassword();
    }
    

    /**
     * A double-click on a plugin item opens that plugin's settings dialog; double-clicks elsewhere
     * do nothing.
     */
    @FXML private void handleMouseClickedForTrvFiles(MouseEvent theEvent) {
    	if (theEvent.getClickCount() == 2) {
    		Logger.log(Logger.DEBUG, "ClientFxController", "Opening Plugin after double-click");
    		RestorePlugin selectedP;
    		
    		if ((selectedP = getSelectedPlugin()) != null) {
    			modifySelectedPlugin(selectedP);
    		}
    	}
    }

    /**
     * Each help icon opens its page below the branding's links address; any other source opens
     * nothing.
     */
    @FXML protected void handleMouseClickedForWhatIs(MouseEvent theEvent) {
    	
    	if (theEvent.getSource() == imgWiVersioning) {
    		openWebBrowser(Branding.getInstance().getLinksUrl() + "SyncrifyVersioning.htm");
    	} else if (theEvent.getSource() == imgWiBackupType) {
    		openWebBrowser(Branding.getInstance().getLinksUrl() + "SyncrifyBackupType.htm");
    	} else if (theEvent.getSource() == imgWiDirection) {
    		openWebBrowser(Branding.getInstance().getLinksUrl() + "SyncrifyDirection.htm");
    	} else if (theEvent.getSource() == imgWiDeleteAfterBackup) {
    		openWebBrowser(Branding.getInstance().getLinksUrl() + "SyncrifyDAB.htm");
    	} else if (theEvent.getSource() == imgWiSendEmailOnError) {
    		openWebBrowser(Branding.getInstance().getLinksUrl() + "SyncrifySendEmailOption.htm");
    	} else if (theEvent.getSource() == imgWiUserCache) {
    		openWebBrowser(Branding.getInstance().getLinksUrl() + "SyncrifyFolderCache.htm");
    	} else if (theEvent.getSource() == imgWiVss) {
    		openWebBrowser(Branding.getInstance().getLinksUrl() + "SyncrifyVSS.htm");
    	} else if (theEvent.getSource() == imgWiEncryption) {
    		openWebBrowser(Branding.getInstance().getLinksUrl() + "SyncrifyEncryption.htm");
    	}
	}
    	
    /**
     * Sets the include/exclude text of the toggle menu, or hides the menu when it does not apply
     */
    private void handleOpeningForToggleMenu(TreeItem<FileTreeNodeFx> selectedNode) {
        // Profile items, plugin items and an empty selection hide the entry.
        if ((selectedNode != null) && (selectedNode.getValue() != null)) {
        	if (selectedNode.getValue().getoType() == ObjType.OT_FILE) {
        		if (selectedNode.getValue().getfState() == FileState.FS_EXCLUDED) {
        			mnuToggleIgnorance.setText(Messages.getInstance().getString("MENU_INCLUDE_FILE"));
        			mnuToggleIgnorance.setGraphic(new ImageView("/images/includeFile.png"));
        		} else {
        			mnuToggleIgnorance.setText(Messages.getInstance().getString("MENU_EXCLUDE_FILE"));
        			mnuToggleIgnorance.setGraphic(new ImageView("/images/excludeFile.png"));
        		}
        		mnuToggleIgnorance.setVisible(true);
        	} else if (selectedNode.getValue().getoType() == ObjType.OT_FOLDER) {
        		if (selectedNode.getValue().getfState() == FileState.FS_EXCLUDED) {
        			mnuToggleIgnorance.setText(Messages.getInstance().getString("MENU_INCLUDE_FOLDER"));
        			mnuToggleIgnorance.setGraphic(new ImageView("/images/includeFolder.png"));
        		} else {
        			mnuToggleIgnorance.setText(Messages.getInstance().getString("MENU_EXCLUDE_FOLDER"));
        			mnuToggleIgnorance.setGraphic(new ImageView("/images/excludeFolder.png"));
        		}
        		
        		mnuToggleIgnorance.setVisible(true);
        	} else {
        		mnuToggleIgnorance.setVisible(false);
        	}
        } else {
        	mnuToggleIgnorance.setVisible(false);
        }
	}
    
	/**
	 * Opens the options dialog modally; a loading failure is only logged.
	 */
	@FXML private void handleOptionsMenuPressed(ActionEvent event) {
		FXMLLoader loader;
    	Parent root;
    	
        try {
			loader = new FXMLLoader(getClass().getResource("OptionsDlg.fxml"));
			root = loader.load();
			loader.getController();
			
	        Stage aStage = new Stage();
	        Scene scene = new Scene(root);
	        aStage.setScene(scene);
	        aStage.setTitle(Messages.getInstance().getString("MENU_OPTIONS"));
	        aStage.getIcons().add(ClientFX.getInstance().getAppIcon());
	        scene.getStylesheets().add(this.getClass().getResource("ClientFXOuterShell.css").toExternalForm());
	        aStage.initOwner(theScene.getWindow());
	        aStage.initModality(Modality.APPLICATION_MODAL); 
	        aStage.showAndWait();
	        
		} catch (Throwable e) {
	    	Logger.log(Logger.ERROR, this, "Unable to load Options dialog. " + e.getMessage());
		}
	}
    
    /**
     * To show appropriate RMC menu depending on what item is selected
     */
    protected void handlePopupMenuShowing() {
    	
        // Visibility is set in two passes: first from the item's node and object type, then
        // overridden by what the selected file is. Files get single-file restore, previous
        // versions and block diff; folders and items with children get selective backup, folder
        // restore and explore; items without a file hide all of these except folder restore for
        // plugins.
        try {
            boolean hasKids, isRootSelected, isPluginSelected;
            File selectedFile;
            TreeItem<FileTreeNodeFx> selectedNode = trvFiles.getSelectionModel().getSelectedItem();
            
            handleOpeningForToggleMenu(selectedNode);
            
            hasKids = ((selectedNode != null) && (selectedNode.getChildren().size() > 0));
            isRootSelected = selectedNode.getValue().getnType() == TvNodeType.NT_PROFILE_NAME;
            isPluginSelected = selectedNode.getValue().getoType() == ObjType.OT_PLUGIN;
            
            selectedFile = getSelectedFile();
            
            mnuSelectionFilter.setVisible(selectedNode.getValue().getnType() == TvNodeType.NT_TOP_LEVEL_FOLDER && (selectedNode.getValue().getoType() != ObjType.OT_PLUGIN));
            mnuDeleteSelectedEntry.setVisible(selectedNode.getValue().getnType() == TvNodeType.NT_TOP_LEVEL_FOLDER);
            mnuDiffReport.setVisible(selectedNode.getValue().getoType() != ObjType.OT_PLUGIN);
            smPlugins.setVisible(isPluginSelected || isRootSelected);
            mnuModifyPlugin.setVisible(isPluginSelected);
            mnuRunBackupSelectiveFolder.setVisible(isRootSelected == false && selectedNode.getValue().getoType() == ObjType.OT_FOLDER);
            mnuExplore.setVisible(isRootSelected == false);

            mnuRestorePreviousVersions.setVisible(isRootSelected == false);
           	mnuRestoreSelected.setVisible(isRootSelected == false);
            mnuRestoreFolderTree.setVisible(isRootSelected == false && (selectedNode.getValue().getoType() == ObjType.OT_FOLDER || selectedNode.getValue().getoType() == ObjType.OT_PLUGIN));
            // For plugins the folder-restore entry is relabelled as a plugin restore.
            if (selectedNode.getValue().getoType() == ObjType.OT_PLUGIN) {
            	mnuRestoreFolderTree.setText(Messages.getInstance().getString("PPM_RESTORE_SELECTED_PLUGIN"));
            } else if (selectedNode.getValue().getoType() == ObjType.OT_FOLDER) {
            	mnuRestoreFolderTree.setText(Messages.getInstance().getString("PPM_RESTORE_SELECTED_FOLDER"));
            }
            // Block diff starts hidden and is shown again only for a file.
            mnuBlockDiff.setVisible(false);

            if (isRootSelected == false) {
	            if (selectedFile == null) {
	            	if (isPluginSelected) { // isRootSelected is false
	                   	mnuRestoreFolderTree.setVisible(true);
	            	} else {
	                   	mnuRestoreFolderTree.setVisible(false);
	            	}
	            	mnuRestorePreviousVersions.setVisible(false);
	            	mnuRestoreSelected.setVisible(false);
	            	mnuRunBackupSelectiveFolder.setVisible(false);
	            	mnuExplore.setVisible(false);
	            	
	            } else if (selectedFile.isDirectory() || hasKids) {
	            	mnuRestorePreviousVersions.setVisible(false);
	            	mnuRestoreSelected.setVisible(false);
	            	mnuRunBackupSelectiveFolder.setVisible(true);
	                mnuRestoreFolderTree.setVisible(true);
                 	mnuExplore.setVisible(true);
	            } else if (selectedFile.isFile()) {
	            	mnuRestorePreviousVersions.setVisible(true);
	            	mnuRestoreSelected.setVisible(true);
	            	mnuRunBackupSelectiveFolder.setVisible(false);
                   	mnuBlockDiff.setVisible(true);
                   	mnuRestoreFolderTree.setVisible(false);
                   	mnuExplore.setVisible(false);
	            }
            }
            
            // The separator is shown exactly when the plugin submenu is.
            mnuSepAfterPlugin.setVisible(smPlugins.isVisible());

        } catch (Throwable t) {
        	
        	Logger.log(Logger.ERROR, this, "Exception when opening. " + t.getMessage());
        }
    }
    
    /**
     * Loads from disk the profile named by the new selection.
     */
    @FXML protected void handleProfilesComboChanged(ActionEvent event) {
    	loadCurrentProfile();
    }
    
    @FXML
    private void handleRegOnMacClicked(ActionEvent event) {
		SyncrifyClient.getInstance().registerMacService(false, mnuRegisterOnMac.getText());
		assignTextToRegMenuForMac();
	}

    
    /**
     * Resets the RWP of the current profile and shows a message when the task is completed.
     */
    @FXML private void handleResetRWPMenuPressed(ActionEvent event) {
    	// Clears the profile's RWP state through clearRwp on the FX thread, then re-reads whether
    	// the reset entry still applies.
    	ServerClient serverClient;
    	
    	serverClient = new ServerClient();
    	serverClient.clearRwp(currentProfile, true);
    	
    	displayInfoMessage(Messages.getInstance().getString("MSG_OPERATION_COMPLETED_SUCCESSFULLY"));
    	mnuResetRWP.setDisable(currentProfile.getRansomwareState() != 1);
    }

    // Shows the scheduling tab that matches the selected option
    private void handleSchedulerOptionsChanged() {
    	// Selects the scheduling page with the same index as the chosen option, so tbScheduling's
    	// tabs must be in the order of cmbSchedOptions' items: daily, interval, disabled.
    	tbScheduling.getSelectionModel().select(cmbSchedOptions.getSelectionModel().getSelectedIndex());
    }

    /**
     * Opens the block analyzer dialog to show system information; displaySysInfo is only called
     * when a profile is loaded.
     */
    @FXML
    private void handleSysInfo( ActionEvent actionEvent ) {
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource( "BlockAnalyzerDialogFx.fxml"));

            Parent root = loader.load();
            BlockAnalyzerDialogFxController theController;

            if( ( theController = ((BlockAnalyzerDialogFxController)loader.getController()) ) != null ) {
                if( currentProfile != null ) {
                    theController.displaySysInfo();
                }
            }

            Stage aStage = new Stage();
            Scene scene = new Scene(root);
            aStage.setScene(scene);
            aStage.setTitle(Messages.getInstance().getString("MENU_SYS_INFO"));
            aStage.getIcons().add(ClientFX.getInstance().getAppIcon());
            scene.getStylesheets().add(this.getClass().getResource("ClientFXOuterShell.css").toExternalForm());
            aStage.initOwner(this.theScene.getWindow());
            aStage.initModality(Modality.APPLICATION_MODAL);
            aStage.showAndWait();
        }
        catch (Throwable t) {
            Logger.log(Logger.ERROR, this, "Unable to load Options dialog. " + t.getMessage());
        }
    }

    /**
     * Tests the connection to the server by querying server's version.
     */
    @FXML
    private void handleTestButtonPressed(ActionEvent actionEvent) {
        // Fields are checked in the order URL, password, login; the first empty one is marked and
        // the test stops there.
        if( txtServerUrl.getText().isEmpty() ) {
            BusyOverlay.markInvalid(txtServerUrl);
            return;
        }

        if( txtPassword.getText().isEmpty() ) {
            BusyOverlay.markInvalid(txtPassword);
            return;
        }

        if( txtUserId.getText().isEmpty() ) {
            BusyOverlay.markInvalid(txtUserId);
            return;
        }

        String preferredHost;

        BusyOverlay.setBusy(theScene, true);

        // When the field lists several hosts separated by commas and the profile is valid, the
        // test uses the profile's host for index -1; otherwise it sends the field's text as typed.
        if( txtServerUrl.getText().indexOf(',') > 0 && currentProfile.isValid() ) {
            preferredHost = currentProfile.getServerUrlForHost(-1);
        }
        else {
            preferredHost = txtServerUrl.getText();
        }

        // The version check runs on a new thread; updateControlsAfterRunningTest shows the result
        // and clears the busy state on the FX thread.
        Runnable task = new Runnable() {
            @Override
            public void run() {
                ServerClient theClient = new ServerClient();
                String error = theClient.checkServerVersion(preferredHost,txtUserId.getText(),txtPassword.getText());
                updateControlsAfterRunningTest(error);
            }
        };

        Thread th = new Thread(task);
        th.start();
    }

    /**
     * Lists the expanded item's children right away on the FX thread; for a folder, the comparison
     * with the server then runs on a new thread. Items without children, such as files, plugins
     * and excluded folders, are ignored, and the server is only asked when the profile has a
     * non-blank server URL.
     */
    private void handleTreeItemExpanding( TreeItem<FileTreeNodeFx> theItem) {
        if( theItem.getChildren() == null || theItem.getChildren().size() == 0 ) {
            return;
        }

        final List<FileTreeNodeFx> newlyAddedNodes = fillTreeItemsWithFoldersAndFiles(theItem);
        // The profile item's children are top-level items that are already present, so nothing
        // more is fetched for it.
        if( theItem.getValue().getnType() == FileTreeNodeFx.TvNodeType.NT_PROFILE_NAME ) {
            return;
        }

        final boolean fetchFolderInfo = currentProfile.getServerUrl() != null && currentProfile.getServerUrl().trim().length() > 0;

        if( theItem.getValue().getoType() == FileTreeNodeFx.ObjType.OT_FOLDER ) {
            // folders has been expanded, get the info about them from server.

            Runnable task = new Runnable() {
                @Override
                public void run() {
                    if( theItem.getValue() != null && theItem.getValue().getTheFile() != null ) {
                        FolderCountHolder resultCount;
                        // The result, even null, is cached in the node; handleTreeNodeChanged
                        // shows a cached holder without asking the server again, and a null holder
                        // makes the next selection load again.
                        if (fetchFolderInfo) {
                            resultCount = fetchFileFolderStatusFromServer(theItem, newlyAddedNodes);
                            // assign folder count to the current folder so that we don't have to bother server again
                            theItem.getValue().setFcHolder(resultCount);
                        } else {
                            resultCount = new FolderCountHolder();
                            // With no server, an empty holder is marked as having no server
                            // counts, so displayFolderInfo shows N/A for them.
                            resultCount.skipped = true;
                        }
                        // show the folder's counts
                        displayFolderInfo(resultCount, theItem.getValue().getData());
                    }
                }
            };

            Thread th = new Thread(task);
            th.start();
        }
    }

    /**
     * Called when a tree node is expanded or collapsed.
     * @param expanding is true if node is being expanded, otherwise collapsed.
     */
    final void handleTreeItemExpandingAndCollapsing( TreeItem<FileTreeNodeFx> theItem, boolean expanding ) {

        // Collapsing only logs: loaded children are kept, and the next expansion reuses them
        // through fillTreeItemsWithFoldersAndFiles.
        if( expanding ) {
            // If a folder is expanded, add its children.
            handleTreeItemExpanding(theItem);
            return;
        }

        Logger.log(Logger.DEBUG, "ClientFxController", "Tree Collapsing " );
    }

    /**
     * Called when user changes selection in the tree.
     */
    protected void handleTreeNodeChanged(TreeItem<FileTreeNodeFx> newValue) {
        // Shows details for the newly selected item: profile info, file info fetched from the
        // server, folder counts or plugin HTML. Items below no top-level folder show nothing new.
        if( newValue == null || newValue.getValue() == null ) {
            return;
        }


        // handle click in profile node, just display profile info.
        if ( newValue.getValue().getnType() == FileTreeNodeFx.TvNodeType.NT_PROFILE_NAME ) {
            displayProfileInfo();
            return;
        }

        TreeItem<FileTreeNodeFx> topLevelTreeNode = getTreeItemForTopLevelNode(newValue);
        if( topLevelTreeNode == null ) {
            return;
        }

        // handle click in a file.
        if ( newValue.getValue().getoType() == FileTreeNodeFx.ObjType.OT_FILE ) {
            displayFileInfo(newValue.getValue(),topLevelTreeNode.getValue().getTopLevelObject().getPath());
            return;
        }


        // handle click in a folder.
        if ( newValue.getValue().getoType() == FileTreeNodeFx.ObjType.OT_FOLDER ) {
            // A folder with no cached counts that is not excluded is loaded as if it had been
            // expanded, which also fetches its counts.
            if( newValue.getValue().getFcHolder() != null ) {
                displayFolderInfo( newValue.getValue().getFcHolder(), newValue.getValue().getData() );
            }
            else {
                if( newValue.getValue().getfState() == FileTreeNodeFx.FileState.FS_EXCLUDED ) {
                    displayFolderInfo( null, newValue.getValue().getData() );
                }
                else {
                    handleTreeItemExpanding(newValue);
                }
            }
            return;
        }
        // handle click in a plugin node, just display plugin info.
        if ( newValue.getValue().getoType() == FileTreeNodeFx.ObjType.OT_PLUGIN ) {
            displayPluginInfo(newValue.getValue().getThePlugin());
            return;
        }

        // any other node clears the details.
        displayHtmlContentsInFileDetails("");
    }

    @FXML private void handleUsingClicked() {
        openWebBrowser(Branding.getInstance().getHelpUrl());
    }

    @Override
    public void incrementThreadCount() {
        // not needed
    }

    /**
     * Copies the profile into every control; an invalid profile empties the form instead. After
     * the plain fields come the schedule, the files tree, the excluded list, the scheduling page
     * and the background quota fetch, in that order.
     */
    private void inflateControlsWithProfileData() {
        if( currentProfile == null || !currentProfile.isValid() ) {
            clearControls();
            return;
        }

        txtServerUrl.setText( currentProfile.getServerUrl() );
        txtUserId.setText( currentProfile.getUserEmail() );
        txtPassword.setText(currentProfile.getWorkingPassword());

        lblProfileName.setText(currentProfile.getProfileName());

        txtEmailRecipient.setText(currentProfile.getEmailRecipients());
        chkCompressData.setSelected(currentProfile.isCompressFilesValue());
        chkDeleteAfterBackup.setSelected(currentProfile.isDeleteFilesAfterBackup());
        // The delete-after-backup toggle shows the stored value but can only be changed when the
        // profile allows it.
        chkDeleteAfterBackup.setDisable(!currentProfile.isDeleteAfterBackupEnabled());
        chkDeleteFiles.setSelected(currentProfile.isDeleteFromServer());
        chkEnableEnc.setSelected(currentProfile.getEncryptionKey()!= null && currentProfile.getEncryptionKey().length() > 0);

        if( chkEnableEnc.isSelected() ) {
            txtEncPass.setText(currentProfile.getEncryptionKey());
            txtEncPass2.setText(currentProfile.getEncryptionKey());
        }
        else {
            txtEncPass.setText("");
            txtEncPass2.setText("");
        }
        enableDisableEncFields();

        chkUserCache.setSelected(currentProfile.isUseClientCache());
        chkVersioning.setSelected(currentProfile.getVersionsToKeep() > 0 ? true : false);
        chkSendEmail.setSelected(currentProfile.isSendEmail());
        chkVss.setSelected(currentProfile.isUseVss());
        chkVss.setDisable(!checkIfVssShouldBeEnabled());
        chkSendEmailOnError.setSelected(currentProfile.getEmailFlag() == ClientConfig.E_ON_BACKUP_ERROR);
        cmbDirection.getSelectionModel().select(currentProfile.getDirection());

        // Only backup types 1 to 3 map to a combo item (type minus one); anything else selects the
        // first item.
        if( currentProfile.getBackupType() > 0 && currentProfile.getBackupType() <=3 ) {
            cmbBackupType.getSelectionModel().select(currentProfile.getBackupType()-1);
        }
        else {
            cmbBackupType.getSelectionModel().select(0);
        }

        fillSchedulerInfoForService(currentProfile);
        fillFilesTreeWithTopLevelFolders();
        fillExcludedFilesAndFolders();
        handleSchedulerOptionsChanged();
        performAsyncTasksAfterLoadingProfile();
    }

    private void initializeExcludedListView() {
        // Rows are drawn by ExcludedListCell.
        lstExcludedFiles.setCellFactory(new Callback<ListView<ServerFileKey>, ListCell<ServerFileKey>>() {
            @Override
            public ListCell<ServerFileKey> call(ListView<ServerFileKey> excludedFileListView) {
                return new ExcludedListCell();
            }
        });

        // Delete removes the selected entry from the profile's excluded list and marks the
        // profile as changed.
        lstExcludedFiles.setOnKeyReleased( new EventHandler<KeyEvent>() {
            @Override
            public void handle(KeyEvent keyEvent) {
                // Delete removes the selected entry from the excluded list.
                if( keyEvent.getCode() == KeyCode.DELETE
                        && lstExcludedFiles.getSelectionModel().getSelectedItem() != null ) {
                    removeExcludedObject();
                }
            }
        } );
    }

    /**
     * Runs the setup steps in an order later steps rely on: createLabels fills the combos before
     * the defaults select items in them, and the status bar and tree listener exist before
     * addProfilesCombo loads a profile, which writes status and builds the tree. state records the
     * last completed step; any throw skips the remaining steps and is logged with it.
     */
    public void initializePlease(String appTitle) {

        int state = 0;

        try {
            createMenu();
            state = 1;
            createTabs();
            state = 2;
            createLabels();
            state = 3;
            createButtons();
            state = 4;
            initializeStatusBar();
            state = 5;
            initializeTreeView();
            state = 6;
            initializeExcludedListView();
            state = 7;
            assignDefaultValuesToControls();
            state = 8;
            addProfilesCombo();
            state = 9;
            enableDragDrop();
            state = 10;
            applyBrandingRestrictions();


            // texts for the yes/no question dialogs
            BusyOverlay.yesLabel = Messages.getInstance().getString("BTN_YES");
            BusyOverlay.noLabel = Messages.getInstance().getString("BTN_NO");
            BusyOverlay.questionTitle = Messages.getInstance().getString("LBL_QUESTION");

            // The app title shown in the shell.
            lblAppName.setText(appTitle);

            String brandingImage;
            // The branding image replaces the title text only when force.branding.image is "true"
            // and client.branding.image is not blank; a bad image is logged and the text stays.
            if( Branding.getInstance().getProperties().getProperty("force.branding.image", "false").equals("true")
                    && (brandingImage = Branding.getInstance().getProperties().getProperty("client.branding.image","")) != null
                    && brandingImage.trim().length() > 0 ) {
                try {
                    lblAppName.setGraphic(new ImageView(brandingImage));
                    lblAppName.setText("");
                } catch(Throwable t) {
                    Logger.log(Logger.ERROR, this, "Unable to set branding image. Value: " + brandingImage +". Error: " + t.getMessage() );
                }
            }

            assignLostFocusEvents();
        }
        catch (Throwable t) {
            Logger.log(Logger.ERROR, this, "Unable to initialize outer shell. " + t.getMessage() + ". State: " + state );
        }
    }

    /**
     * Creates the status bar in code and puts the quota label on its right, showing 0/0 until the
     * first quota arrives; the progress bars start hidden.
     */
    public void initializeStatusBar() {
        stBar = new StatusBar();
        lblQuota = new Label();
        lblQuota.setText("0/0");
        stBar.getRightItems().add(lblQuota);

        setProgressPercentage( 0 );
        stbHolderPanel.getChildren().add(stBar);
    }

    /**
     * Installs the cell factory, the shared expansion listener and the selection listener, then
     * builds the context menu.
     */
    private void initializeTreeView() {
        trvFiles.setCellFactory(new Callback<TreeView<FileTreeNodeFx>, TreeCell<FileTreeNodeFx>>() {
            @Override
            public TreeCell<FileTreeNodeFx> call(TreeView<FileTreeNodeFx> fileNodeTreeView) {
                return new FilesTreeCell();
            }
        });

        treeChangeListener = new ChangeListener<Boolean>() {
            @Override
            @SuppressWarnings("unchecked")
            public void changed(ObservableValue<? extends Boolean> observableValue, Boolean oldValue, Boolean newValue) {
                // the listener is attached to a tree item's expanded property
                BooleanProperty expandedProperty = (BooleanProperty) observableValue;
                // getBean of a TreeItem's expanded property is the item itself, which is how one
                // listener serves every item.
                TreeItem<FileTreeNodeFx> item = (TreeItem<FileTreeNodeFx>) expandedProperty.getBean();
                handleTreeItemExpandingAndCollapsing(item, newValue);
            }
        };

        trvFiles.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<TreeItem<FileTreeNodeFx>>() {
            @Override
            public void changed(ObservableValue<? extends TreeItem<FileTreeNodeFx>> observableValue, TreeItem<FileTreeNodeFx> oldItem, TreeItem<FileTreeNodeFx> newItem) {
                handleTreeNodeChanged(newItem);
            }
        });


        createContextMenuForFolderTree();
    }

    /**
     * Shows the BareMetal backup plugin dialog and adds the plugin to the profile when confirmed.
     */
    protected void invokeBareMetalPluginDlg() {

        // Builds a plugin with fresh parameters and adds it to the profile and the tree only when
        // the dialog is confirmed.
        BareMetalPlugin aPlugin = new BareMetalPlugin();
        BareMetalParams baremetalParams = new BareMetalParams();
        PrePostSettings prePostParams = new PrePostSettings();

        aPlugin.setParams(baremetalParams);
        aPlugin.setSettings(prePostParams);

        currentProfile.getServerUrlForHost(-1);

        // show dlg
        if( modifySelectedBareMetalPlugin(aPlugin) ) {
            // The dialog method has already marked the profile changed, so the setProfileDirty
            // call below returns at once.
            currentProfile.addPlugin(aPlugin);
            addBackupPluginToTree(aPlugin);
            setProfileDirty();
        }
    }

    protected void invokeExchangePluginDlg() {

        // The ExchangeSettings are loaded before the dialog opens, and the plugin is active from
        // the start.
        ExchangeSettings exchParams = new ExchangeSettings();
        PrePostSettings prePostParams = new PrePostSettings();

        exchParams.load();

        ExchangePlugin aPlugin = new ExchangePlugin();

        aPlugin.setSettings(exchParams);
        aPlugin.setSettings(prePostParams);
        currentProfile.getServerUrlForHost(-1);

        aPlugin.setActive(true);

        // show dlg
        if( modifySelectedExchangePlugin(aPlugin) ) {
            currentProfile.addPlugin(aPlugin);
            addBackupPluginToTree(aPlugin);
            setProfileDirty();
        }
    }

    protected void invokeMySQLPluginDlg() {
        MySQLSettings sqlParams = new MySQLSettings();
        // The new MySQLPlugin receives the profile's stored server URL and starts active.
        String syncrifyServerUrl = currentProfile.getServerUrl();
        MySQLPlugin aPlugin = new MySQLPlugin();
        aPlugin.setConfig(sqlParams);
        aPlugin.setServerUrl(syncrifyServerUrl);
        aPlugin.setActive(true);

        // show dlg
        if( modifySelectedMySqlPlugin(aPlugin) ) {
            currentProfile.addPlugin(aPlugin);
            addBackupPluginToTree(aPlugin);
            setProfileDirty();
        }
    }

    protected void invokePrePostPluginDlg( boolean isPreScript ) {
        // isPreScript decides whether this is a pre- or post-script plugin;
        // modifySelectPrePostPlugin later titles its dialog from the same flag.
        PrePostSettings prePostParams = new PrePostSettings();

        prePostParams.setPreScript(isPreScript);

        PrePostPlugin aPlugin = new PrePostPlugin();
        aPlugin.setSettings(prePostParams);
        currentProfile.getServerUrlForHost(-1);

        aPlugin.setActive(true);

        // show dlg
        if( modifySelectPrePostPlugin(aPlugin) ) {
            currentProfile.addPlugin(aPlugin);
            addBackupPluginToTree(aPlugin);
            setProfileDirty();
        }
    }

    /**
     * Returns what the dialog collected, or null when the dialog or its controller cannot be
     * loaded. The plugin and profile are passed to the dialog only when a profile is loaded.
     */
    private RestoreResult invokeRestoreDlgForExchangePlugin(RestorePlugin selectedPlugin) {
        try {

            final String contentResourceName = "ExchangeRestoreDlgFx.fxml";

            ExchangeRestoreDlgFxController theController = new ExchangeRestoreDlgFxController();

            FXMLLoader loader = new FXMLLoader( theController.getClass().getResource( contentResourceName) );
            Parent root = loader.load();

            if( ( theController = ((ExchangeRestoreDlgFxController)loader.getController()) ) == null ) {
                Logger.log(Logger.ERROR, this, "Unable to get controller for " + "SQL Server Plugin" + " dialog. Cannot continue.");
                return null;
            }
            if( currentProfile != null ) {
                // Send the plugin and the backup profile to the controller.
                theController.setPlugin( (ExchangePlugin) selectedPlugin, currentProfile );
            }

            Stage aStage = new Stage();
            Scene scene = new Scene(root);
            aStage.setScene(scene);
            String dlgTitle = "Microsoft Exchange Restore";
            aStage.setTitle(dlgTitle);
            aStage.getIcons().add(ClientFX.getInstance().getAppIcon());
            scene.getStylesheets().add( this.getClass().getResource("ClientFXOuterShell.css").toExternalForm());
            aStage.initOwner(this.theScene.getWindow());
            aStage.initModality( Modality.APPLICATION_MODAL );
            aStage.showAndWait();

            return theController.getResults();
        }
        catch (Exception e) {
            Logger.log(Logger.ERROR, this, "Unable to load SQL Server Plugin Dialog box. " + e.getMessage());
        }
        return null;
    }

    /**
     * Used for both SqlServerPlugin and MySQLPlugin restores; sort order 1 picks the first title,
     * any other the second.
     */
    private RestoreResult invokeRestoreDlgForMSQLAndMySQL( RestorePlugin selectedPlugin ) {
        try {

            final String contentResourceName = "GenericPluginRestoreDlgFx.fxml";

            GenericPluginRestoreDlgFxController theController = new GenericPluginRestoreDlgFxController();

            FXMLLoader loader = new FXMLLoader( theController.getClass().getResource( contentResourceName) );
            Parent root = loader.load();

            if( ( theController = ((GenericPluginRestoreDlgFxController)loader.getController()) ) == null ) {
                Logger.log(Logger.ERROR, this, "Unable to get controller for " + "SQL Server Plugin" + " dialog. Cannot continue.");
                return null;
            }
            if( currentProfile != null ) {
                theController.setPlugin( selectedPlugin, currentProfile );
            }

            Stage aStage = new Stage();
            Scene scene = new Scene(root);
            aStage.setScene(scene);
            String dlgTitle =
                    ( selectedPlugin.getSortOrder() == 1 ?
                            "Microsoft SQL Server Restore" :
                            "MySQL Restore" );
            aStage.setTitle(dlgTitle);
            aStage.getIcons().add(ClientFX.getInstance().getAppIcon());
            scene.getStylesheets().add( this.getClass().getResource("ClientFXOuterShell.css").toExternalForm());
            aStage.initOwner(this.theScene.getWindow());
            aStage.initModality( Modality.APPLICATION_MODAL );
            aStage.showAndWait();

            return theController.getResults();
        }
        catch (Exception e) {
            Logger.log(Logger.ERROR, this, "Unable to load SQL Server Plugin Dialog box. " + e.getMessage());
        }
        return null;
    }

    /**
     * The new SqlServerPlugin gets the profile's stored server URL and starts active.
     */
    protected void invokeSQLServerPluginDlg() {
        SQLServerSettings sqlParams = new SQLServerSettings();
        String syncrifyServerUrl = currentProfile.getServerUrl();
        SqlServerPlugin aPlugin = new SqlServerPlugin();
        aPlugin.setSettings(sqlParams);
        aPlugin.setServerUrl(syncrifyServerUrl);
        aPlugin.setActive(true);

        // show dlg
        if( modifySelectedSqlServerPlugin(aPlugin) ) {
            currentProfile.addPlugin(aPlugin);
            addBackupPluginToTree(aPlugin);
            setProfileDirty();
        }
    }

    /**
     * Reports the flag that the abort presses in startBackup set.
     */
    @Override
    public boolean isBackupAborted() {
        return backupAborted;
    }

    /**
     * Restores cannot be aborted from this window; the answer is always false.
     */
    @Override
    public boolean isRestoreAborted() {
        return false;
    }

    private void loadCurrentProfile() {
        loadCurrentProfile(null);
    }

    /**
     * Loads a profile and populates various controls with data.
     */
    private void loadCurrentProfile(ClientProfile existingProfile ) {
        // Does nothing without a selection. With no profile given, the selected name becomes a new
        // ClientProfile; a given profile must already be currentProfile, since only currentProfile
        // is shown.
        if( cmbProfiles.getSelectionModel() == null || cmbProfiles.getSelectionModel().getSelectedIndex() < 0 ) {
            return;
        }

        // Create a profile object for the selected name
        if( existingProfile == null ) {
            String profileName = cmbProfiles.getSelectionModel().getSelectedItem();
            currentProfile = new ClientProfile(profileName);
        }

        // loadingInProgress brackets the filling so control events do not mark the profile
        // changed; the dirty flag is cleared afterwards anyway and Save is updated to match.
        loadingInProgress = true;
        inflateControlsWithProfileData();
        displayProfileInfo();
        currentProfile.setDirty(false);
        enableDisableSaveButton();
        loadingInProgress = false;
    }
	
	
	
	/**
	 * Set the excluded box visible or invisible. Changing the visibility is not 
	 * good enough. It takes the space even when invisible. 
	 * 
	 * @param show
	 */
	private void makeExcludedBoxVisible(boolean show){
		if (show){
			vboxExcludedFileHolder.setVisible(true);
			vboxExcludedFileHolder.setPrefHeight(130);
			vboxExcludedFileHolder.setMaxHeight(130);
			vboxExcludedFileHolder.setMinHeight(130);
		}else{
			vboxExcludedFileHolder.setVisible(false);
			vboxExcludedFileHolder.setPrefHeight(0);
			vboxExcludedFileHolder.setMaxHeight(0);
			vboxExcludedFileHolder.setMinHeight(0);		
		}
	}
	

	/**
	 * Display a dialog to modify Bare Metal plugin parameters
	 * 
	 * @param plugin
	 * @return
	 */
	private boolean modifySelectedBareMetalPlugin(BareMetalPlugin plugin){
		// Same pattern as the other plugin dialogs: load the FXML, hand the plugin to its
		// controller when a profile is loaded, show it modally and return whether the user chose
		// to proceed. A confirmed dialog marks the profile changed; a failed load is logged and
		// counts as not confirmed.
		try {
			BareMetalPluginDlgController controller = new BareMetalPluginDlgController();
			FXMLLoader loader = new FXMLLoader(controller.getClass().getResource("BareMetalPluginDlgFx.fxml"));
			Parent root = loader.load();
	        controller = (BareMetalPluginDlgController)loader.getController();
			if (controller == null){
				Logger.log(Logger.ERROR, this, "Unable to get controller for Pre/Post script dialog. Cannot continue.");
				return false;
			}		
			if (this.currentProfile != null){
				controller.setPlugin(plugin);
			}
			Stage aStage = new Stage();
			Scene scene = new Scene(root);
			aStage.setScene(scene);
			String dlgTitle = Messages.getInstance().getMessage("PPM_BARE_METAL") ;
			aStage.setTitle(dlgTitle);
			aStage.getIcons().add(ClientFX.getInstance().getAppIcon());                        
			scene.getStylesheets().add(getClass().getResource("ClientFXOuterShell.css").toExternalForm());
			aStage.initOwner(theScene.getWindow());
			aStage.initModality(Modality.APPLICATION_MODAL);
			aStage.showAndWait();
			if (! controller.isProceed()){
				return false;
			}else{
				setProfileDirty();	
				return true;
			}
		} catch (Exception e) {
			Logger.log(Logger.ERROR, this, "Unable to load Bare Metal Plugin Dialog box. " 
					+ e.getMessage() );
			return false;
		}	
	}	

	/**
	 * Display a dialog to modify Exchange  plugin parameters
	 * 
	 * @param plugin
	 * @return
	 */
	private boolean modifySelectedExchangePlugin(RestorePlugin plugin){
		// Same steps as modifySelectedBareMetalPlugin, with the ExchangePluginDlgFx dialog.
		try {
			ExchangePluginDlgFxController controller = new ExchangePluginDlgFxController();
			FXMLLoader loader = new FXMLLoader(controller.getClass().getResource("ExchangePluginDlgFx.fxml"));
			Parent root = loader.load();
	        controller = (ExchangePluginDlgFxController)loader.getController();
			if (controller == null){
				Logger.log(Logger.ERROR, this, "Unable to get controller for Pre/Post script dialog. Cannot continue.");
				return false;
			}		
			if (this.currentProfile != null){
				controller.setPlugin(plugin);
			}
			Stage aStage = new Stage();
			Scene scene = new Scene(root);
			aStage.setScene(scene);
			String dlgTitle = Messages.getInstance().getMessage("PPM_EXCHANGE") ;
			aStage.setTitle(dlgTitle);
			aStage.getIcons().add(ClientFX.getInstance().getAppIcon());                        
			scene.getStylesheets().add(getClass().getResource("ClientFXOuterShell.css").toExternalForm());
			aStage.initOwner(theScene.getWindow());
			aStage.initModality(Modality.APPLICATION_MODAL);
			aStage.showAndWait();
			if (! controller.isProceed()){
				return false;
			}else{
				setProfileDirty();	
				return true;
			}
		} catch (Exception e) {
			Logger.log(Logger.ERROR, this, "Unable to load Pre/Post Dialog box. " 
					+ e.getMessage() );
			return false;
		}	
	}	

	
	/**
	 * Invoke the dialog to modify the selected MySql plugin
	 * 
	 * @param plugin
	 * @return
	 */
	private boolean modifySelectedMySqlPlugin(MySQLPlugin plugin) {

		// Same steps as modifySelectedBareMetalPlugin, with the MySQLDlgFx dialog.
		try{
			MySQLDlgFxController controller = new MySQLDlgFxController();
			FXMLLoader loader = new FXMLLoader(controller.getClass().getResource("MySQLDlgFx.fxml"));
			Parent root = loader.load();
	        controller = (MySQLDlgFxController)loader.getController();
			if (controller == null){
				Logger.log(Logger.ERROR, this, "Unable to get controller for SQL Server Plugin dialog. Cannot continue.");
				return false;
			}		
			if (this.currentProfile != null){
				controller.setPlugin(plugin);
			}
			Stage aStage = new Stage();
			Scene scene = new Scene(root);
			aStage.setScene(scene);
			String dlgTitle = "MySQL plugin";
			aStage.setTitle(dlgTitle);
			aStage.getIcons().add(ClientFX.getInstance().getAppIcon());                        
			scene.getStylesheets().add(getClass().getResource("ClientFXOuterShell.css").toExternalForm());
			aStage.initOwner(theScene.getWindow());
			aStage.initModality(Modality.APPLICATION_MODAL);
			aStage.showAndWait();
			if (! controller.isProceed()){
				return false;
			}else{
				setProfileDirty();	
				return true;
			}
		} catch (Exception e) {
			Logger.log(Logger.ERROR, this, "Unable to load MySQL Plugin Dialog box. " + e.getMessage() );
			return false;
		}	
	
	}

	/**
	 * Load the plugin dialog and display it for currently selected plugin
	 */
	protected void modifySelectedPlugin() {
		// Only logs a warning when the selection is not a plugin.
		RestorePlugin plugin = getSelectedPlugin();
		if (plugin == null){
			Logger.log(Logger.WARN, this, "Wanted to modify an existing plugin, the getSelectedPlugin() return null");
			return;
		}

		modifySelectedPlugin(plugin);
	}
	
	
	/**
	 * Invoke dialog to modify the selected plugin
	 * 
	 * @param plugin
	 */
	protected void modifySelectedPlugin(RestorePlugin plugin){
		// The sort order selects the dialog: 1 SqlServerPlugin, 2 pre/post script, 3 MySQLPlugin,
		// 4 ExchangePlugin, 5 BareMetalPlugin; the casts rely on each number belonging to that
		// class. Other numbers open nothing.
		if (plugin.getSortOrder() == 1){
			modifySelectedSqlServerPlugin((SqlServerPlugin)plugin);
		}else if (plugin.getSortOrder() == 2){
			modifySelectPrePostPlugin(plugin);		
		}else if (plugin.getSortOrder() == 4){
			modifySelectedExchangePlugin(plugin);			
		}else if (plugin.getSortOrder() == 3){
			modifySelectedMySqlPlugin((MySQLPlugin)plugin);		
		}else if (plugin.getSortOrder() == 5){
			modifySelectedBareMetalPlugin((BareMetalPlugin)plugin);
		}
	}
	
	/**
	 * Launch the dialog for modifying currently selected SQL Server plugin
	 *  
	 * @param plugin
	 * @return
	 */
	private boolean modifySelectedSqlServerPlugin(SqlServerPlugin plugin){
		// Same steps as modifySelectedBareMetalPlugin, with the SQLServerDlgFx dialog.
		try {
			SQLServerDlgFxController controller = new SQLServerDlgFxController();
			FXMLLoader loader = new FXMLLoader(controller.getClass().getResource("SQLServerDlgFx.fxml"));
			Parent root = loader.load();
	        controller = (SQLServerDlgFxController)loader.getController();
			if (controller == null){
				Logger.log(Logger.ERROR, this, "Unable to get controller for SQL Server Plugin dialog. Cannot continue.");
				return false;
			}		
			
			if (this.currentProfile != null){
				controller.setPlugin(plugin);
			}
			Stage aStage = new Stage();
			Scene scene = new Scene(root);
			aStage.setScene(scene);
			String dlgTitle = "Microsoft SQL Server plugin" ;
			aStage.setTitle(dlgTitle);
			aStage.getIcons().add(ClientFX.getInstance().getAppIcon());                        
			scene.getStylesheets().add(getClass().getResource("ClientFXOuterShell.css").toExternalForm());
			aStage.initOwner(theScene.getWindow());
			aStage.initModality(Modality.APPLICATION_MODAL);
			aStage.showAndWait();
			if (! controller.isProceed()){
				return false;
			}else{
				setProfileDirty();	
				return true;
			}
		} catch (Exception e) {
			Logger.log(Logger.ERROR, this, "Unable to load SQL Server Plugin Dialog box. " 
					+ e.getMessage() );
			return false;
		}	
	}
	
	
	/**
	 * Load the plugin dialog and display it to modify pre/post script plugin
	 * @param plugin
	 * @return
	 */
	private boolean modifySelectPrePostPlugin(RestorePlugin plugin){		
		// Same steps as modifySelectedBareMetalPlugin; the plugin must be a PrePostPlugin, since
		// the title comes from its settings' pre-script flag.
		try {
			PrePostScriptDlgFxController controller = new PrePostScriptDlgFxController();
			FXMLLoader loader = new FXMLLoader(controller.getClass().getResource("PrePostScriptDlgFx.fxml"));
			Parent root = loader.load();
	        controller = (PrePostScriptDlgFxController)loader.getController();
			if (controller == null){
				Logger.log(Logger.ERROR, this, "Unable to get controller for Pre/Post script dialog. Cannot continue.");
				return false;
			}		
			if (this.currentProfile != null){
				controller.setPlugin(plugin);
			}
			Stage aStage = new Stage();
			Scene scene = new Scene(root);
			aStage.setScene(scene);
			String dlgTitle = ((PrePostPlugin)plugin).getSettings().isPreScript()?
					Messages.getInstance().getMessage("PPM_PRE_SCRIPT"):Messages.getInstance().getMessage("PPM_POST_SCRIPT");
			aStage.setTitle(dlgTitle);
			aStage.getIcons().add(ClientFX.getInstance().getAppIcon());                        
			scene.getStylesheets().add(getClass().getResource("ClientFXOuterShell.css").toExternalForm());
			aStage.initOwner(theScene.getWindow());
			aStage.initModality(Modality.APPLICATION_MODAL);
			aStage.showAndWait();
			if (! controller.isProceed()){
				return false;
			}else{
				setProfileDirty();	
				return true;
			}
		} catch (Exception e) {
			Logger.log(Logger.ERROR, this, "Unable to load Pre/Post Dialog box. " 
					+ e.getMessage() );
			return false;
		}	
			
	}
	
	/**
	 * Navigate to the next tree starting with the string that was just entered by the user.
	 * The search runs after waiting for a half-second to see if the user continues
	 * to type. 
	 */
	protected void navigateToNextTreeNode() {
		// Each key schedules its own search; after the pause the task compares lastKeyTime with
		// the time it captured and gives up when a later key arrived. Example: keys at 0 and 300
		// ms start two tasks; the first wakes at 500, sees 300 > 0 and stops, and only the second
		// searches, at 800 ms, with both letters.
		final String word = lastTreeWord.typedText.toLowerCase();
		if (word.isEmpty()){
			return;
		}
		
		final long thisLetterTime = System.currentTimeMillis();
		
		Runnable task = new Runnable(){
			public void run() {
				FileUtils.sleep(500);
				if (lastTreeWord.lastKeyTime > thisLetterTime){
					return;
				}
				searchTreeNode(word);
			}
		};
		new Thread(task).start();		
		
	}

	/**
	 * Opens the address in the default browser; failures are only logged.
	 */
	@Override
	public void openWebBrowser(String url){

		try {
			Desktop.getDesktop().browse(new URI(url));
		} catch (Throwable e) {
			Logger.log(Logger.ERROR, this, "Unable to open ");
		}

	}

	
	/**
	 * Shows the initializing status, then fetches the quota on a new thread and clears the status
	 * when done.
	 */
	private void performAsyncTasksAfterLoadingProfile() {
		Runnable task1 = new Runnable(){
			public void run() {
				fetchQuotaMT();
				displayStatus("");
			}
		};	
		displayStatus(Messages.getInstance().getMessage("STS_INITIALIZING"));
		new Thread(task1).start();
	}

	/**
	 * Prompt for FileDiffReport Screen
	 */
	protected void promptForFileDiffReport() {
		// The report covers the selected file or folder, or the profile's file path when nothing
		// is selected. The dialog's controller is kept in theFileDiffReportController for
		// runFileDiffReportMT.
		File sel = getSelectedFile();
		String filePath = null;
		if (sel == null){
			filePath = currentProfile.getFilePath();
		}else{
			filePath = sel.getAbsolutePath();
		}
		
		try {
			FXMLLoader loader = new FXMLLoader(this.getClass().getResource("FileDiffReportDlg.fxml"));
			
			Parent root = loader.load();
			theFileDiffReportController = (FileDiffReportController)loader.getController();
			if (theFileDiffReportController != null && this.currentProfile != null){
				theFileDiffReportController.setViewer(this);
				theFileDiffReportController.setFilePath(filePath);
			}
	        Stage aStage = new Stage();
	        Scene scene = new Scene(root);
	        aStage.setScene(scene);
	        aStage.setTitle(Messages.getInstance().getMessage("TTL_FILE_DIFF_REPORT"));
	        aStage.getIcons().add(ClientFX.getInstance().getAppIcon());                        
	        scene.getStylesheets().add(getClass().getResource("ClientFXOuterShell.css").toExternalForm());
	        aStage.initOwner(theScene.getWindow());
	        aStage.initModality(Modality.APPLICATION_MODAL);
	        aStage.showAndWait();						
		} catch (Exception e) {
			Logger.log(Logger.ERROR, this, "Unable to open file diff report dialog. " + e.getMessage());
		}

	}


	/**
	 * Shows a modal three-way question and returns the controller's answer; a loading failure
	 * returns 0, which deleteSelectedTopLevelFolder treats like cancel. The question text is only
	 * set when a profile is loaded.
	 */
	private int promptForYesNoCancel(String question) {
		try {
			FXMLLoader loader = new FXMLLoader(this.getClass().getResource("YesNoCancelWithConfirmation.fxml"));
			
			Parent root = loader.load();
			YesNoCancelConfirmationController controller = (YesNoCancelConfirmationController)loader.getController();
			if (controller != null && this.currentProfile != null){
				controller.setHeader(question);
			}
	        Stage aStage = new Stage();
	        Scene scene = new Scene(root);
	        aStage.setScene(scene);
	        aStage.setTitle(Messages.getInstance().getMessage("LBL_QUESTION"));
	        aStage.getIcons().add(ClientFX.getInstance().getAppIcon());                        
	        scene.getStylesheets().add(getClass().getResource("ClientFXOuterShell.css").toExternalForm());
	        aStage.initOwner(theScene.getWindow());
	        aStage.initModality(Modality.APPLICATION_MODAL);
	        aStage.showAndWait();
	        
	        return controller.getAnswer();
			
		} catch (Throwable e) {
			Logger.log(Logger.ERROR, this, "Unable to load YesNoCancelConfirmation Dialog. " + e.getMessage());
			return 0;
		}

	}

	/**
	 * Open a dialog where user can choose the new name for the folder where this profile should be
	 * restored to.
	 * 
	 * @param serverURL
	 * @param uid
	 * @param pwd
	 * @param profileName
	 * @return
	 */
	private boolean pullDataForRestore(String serverURL, String uid, String pwd, String profileName){
		// Downloads the named profile's XML from the server and passes it on.
		String serverXML = SyncrifyClient.downloadProfile(serverURL, uid, pwd, profileName, true);
		return pullDataForRestore(serverURL, uid, pwd, profileName, serverXML);			
		
	}

	/**
	 * Builds a temporary profile from the XML and lets the user review its top-level folders in
	 * the restore-path dialog. Only on confirmation does it become currentProfile, with the given
	 * login, password and name and no pending changes; a cancel leaves currentProfile as it was,
	 * and any failure returns false.
	 */
	private boolean pullDataForRestore(String serverURL, String uid, String pwd, String profileName, String xmlText){		
		ClientProfile tempProfile = new ClientProfile(null);
		tempProfile.loadFromXml(xmlText);
		
		try {
			FXMLLoader loader = new FXMLLoader(this.getClass().getResource("RestorePath.fxml"));			
			Parent root = loader.load();
			RestorePathController controller = (RestorePathController)loader.getController();
			if (controller == null){
				Logger.log(Logger.ERROR, this, "Unable to create control from RestorePath.fxml");
				return false;
			}
			controller.setTopLevelFolder(tempProfile.getIncludedObjects());
			
	        Stage aStage = new Stage();
	        Scene scene = new Scene(root);
	        aStage.setScene(scene);
	        aStage.setTitle(Messages.getInstance().getMessage("TTL_RESTORE_PATH"));
	        aStage.getIcons().add(ClientFX.getInstance().getAppIcon());                        
	        scene.getStylesheets().add(getClass().getResource("ClientFXOuterShell.css").toExternalForm());
	        aStage.initOwner(theScene.getWindow());
	        aStage.initModality(Modality.APPLICATION_MODAL);
	        aStage.showAndWait();
	        
	        if (! controller.confirmed){
				return false;
			}

			tempProfile.setUserEmail(uid);
			tempProfile.setPassword(pwd);
			currentProfile = tempProfile;
			currentProfile.setProfileName(profileName);
			currentProfile.setDirty(false);
			return true;
		} catch (Throwable e) {
			return false;
		}
		
	}
	
	/**
	 * Refresh the files tree on the FX application thread.
	 */
	private void refreshFilesTree() {
		
		// TreeView.refresh rebuilds the visible cells, so FilesTreeCell reapplies the
		// pseudo-classes for node states changed outside it, such as those set by
		// fetchFileFolderStatusFromServer.
		Runnable task = new Runnable() {			
			public void run() {
				trvFiles.refresh(); 
			}
		};

		if (Platform.isFxApplicationThread()){
			task.run();
		}else{
			Platform.runLater(task);
		}
	}	

	/**
	 * Remove the currently selected excluded object from the profile's list of excluded objects
	 */
	protected void removeExcludedObject() {
		// Removes the entry from the profile and from the list, then rebuilds the tree from the
		// top so the path is listed normally the next time its folder is opened; the rebuild
		// collapses everything that was open.
		ServerFileKey selFile = lstExcludedFiles.getSelectionModel().getSelectedItem();
		if (selFile == null){
			return;
		}
		
		if (currentProfile.getExcludedObjects().remove(selFile)){
			setProfileDirty();
			lstExcludedFiles.getItems().remove(selFile);
		}
		
		fillFilesTreeWithTopLevelFolders();
		refreshFilesTree();
	}

	/**
	 * Reset the profile to whatever is saved in the disk, undoing any changes in the current
	 * profile screen.
	 */
	public void resetProfile() {
		// Unsaved edits are dropped, and the form shows the profile as stored on disk.
		loadCurrentProfile();
	}

	/**
	 * Invoked when the restore of a file or folder has completed.
	 * 
	 * @param totalFiles total number of files restored
	 * @param totalSuccessfullyRestored total number of files restored successfully
	 * @param timeSpent total number of milliseconds spent on restoration
	 * @param log the log file written when restoring
	 */
	@Override
	public void restoreCompleted(int totalFiles,
			int totalSuccessfullyRestored, long timeSpent, File log) {
		// Do nothing	
	}

	/**
	 * Restore the entire profile
	 */
	protected void restoreEntireProfile(){
		// Restores every top-level entry: no selected file, no top-level folder, recursive, no
		// extra job.
		restoreEntireProfile(null, null, true, null);
	}
	
	/**
	 * Restore the entire profile, or only a selected file or folder below one of
	 * its top level folders.
	 * 
	 * Structure:
	 * - top Level Folder
	 *     - Selected File or Folder
	 *         - Files
	 *         - Folders	  
	 * In the simplest case, the top level folder and selected file objects
	 * are both null.
	 * 
	 * 
	 * @param topLevelFolderForSelectedEntry top level folder for restoring the 
	 * 			selected file or folder
	 * @param selectedFile the selected file or folder
	 * @param singleFolderBackupRecursive if selected file is a folder
	 * @param holderForPlugin an extra folder added to the copied profile, if not null
	 */
	private void restoreEntireProfile(File topLevelFolderForSelectedEntry, File selectedFile, 
			boolean singleFolderBackupRecursive, BackupJob holderForPlugin){	
		
		// Unsaved changes must be saved first. The restore runs on a new thread with a copy of the
		// profile read from disk, set to backup type 2, no schedule, no e-mail and no deletion
		// after backup; these changes never reach the form. startBackup runs unthreaded inside
		// that thread, and the finally block puts the profile file back.
		int profileSavingResults = saveProfileIfNecessary(false);
		if (profileSavingResults > 0){
			return;
		}

		backupAborted = false;
		
		// Save original one under a temp file which will be restored after the backup has finished.
		ClientProfile bp_Copy = new ClientProfile(currentProfile.getProfileName());
		File oldProfileFile = bp_Copy.getProfileFile();		
		File newProfileFile = new File(oldProfileFile.getAbsoluteFile() + ".copy");		
		boolean copied = false;
		try {
			FileUtils.copyFile(oldProfileFile, newProfileFile);
			copied = true;
		} catch (IOException e1) {
			Logger.log(Logger.ERROR, this, "Unable to copy " + oldProfileFile.getAbsolutePath() 
										+ " to " + newProfileFile.getAbsolutePath());			
		}
		// The profile file's time stamp is kept so it can be put back together with the content.
		long lmdForProfile = oldProfileFile.lastModified();
		if (holderForPlugin != null){
			bp_Copy.getIncludedObjects().add(holderForPlugin);
		}
		bp_Copy.setBackupType(2);
		//  No scheduled backup.
		bp_Copy.setSchedulingType(0);  
		bp_Copy.setSendEmail(false);
		bp_Copy.setDirty(false);
		bp_Copy.setDeleteFilesAfterBackup(false);
		
		final boolean profileCopied = copied;
		new Thread(new Runnable() {
			@Override
			public void run() {
		try{
			startBackup(selectedFile, topLevelFolderForSelectedEntry, singleFolderBackupRecursive, false, bp_Copy);
		}catch (Throwable t){
			Logger.log(Logger.ERROR, this, t.getMessage() );
		}finally{
			// If the copy was not made or the original cannot be deleted, the original keeps
			// whatever the restore wrote to it.
			if (!profileCopied || !oldProfileFile.delete()){
				Logger.log(Logger.ERROR, this, "Unable to delete original profile file. Cannot rename " + newProfileFile.getAbsolutePath()
						 + " to " + oldProfileFile.getAbsolutePath());
			}else{
				newProfileFile.renameTo(oldProfileFile);
				oldProfileFile.setLastModified(lmdForProfile);
			}
			// Afterwards the button text is reset, Save is disabled on the FX thread and the
			// controls are re-enabled in restore mode.
			updateBackupButtonText();
			Platform.runLater(new Runnable() {
				@Override
				public void run() {
					btnSave.setDisable(true);
				}
			});
			disableControlsDuringBackupRestore(true, false);			
		}
			}
		}).start();
	}

	/**
	 * Restore a file to the designated path and file.
	 * 
	 * @param selectedFile
	 * @param fr
	 * @return
	 */
	@Override
	public boolean restoreOneFile(File selectedFile, SingleFileRestoreResults fr){			

		// Restores one file on the calling thread, which restoreSelectedFile starts for it. The
		// target is the original path, or the chosen folder plus the file's name when the original
		// is not replaced: C:\data\a.txt restored to D:\out becomes D:\out\a.txt. The server path
		// comes from the top-level folder of the current selection.
		File targetFile = selectedFile;
		if (!fr.replaceOriginal){
			targetFile = new File(fr.restorePath, selectedFile.getName());			
		}
		
		String topLevelFolderPath = getSelectedTopLevelFolderPath();
		String relativePath = getRelativePathOnServerForRestoration(topLevelFolderPath, selectedFile);
		long start = System.currentTimeMillis();
		// Restore mode keeps the backup button disabled until the matching call after the restore.
		disableControlsDuringBackupRestore(false, false);
		int completedSuccessfully = 0;

		DataOutputStream dos = null;
		File targetBackupLogFile = null;		
		try {
			// The restore log goes to a temporary file. If it cannot be created, the stream stays
			// null and is not closed below.
			targetBackupLogFile = TempFileManager.getInstance().createTempFile("sLog");
			dos = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(targetBackupLogFile)));			
		} catch (IOException e) {
			Logger.log(Logger.ERROR, this, e.getMessage(), e);
		}
		
		if (restoreSelectedFile(selectedFile, targetFile, relativePath, dos, null)){
			completedSuccessfully++;
		}

		long end = System.currentTimeMillis();
		disableControlsDuringBackupRestore(true, false);
		try {
			if (dos != null) dos.close();
		} catch (IOException e) {
		}	
		
		this.restoreCompleted(1, completedSuccessfully, end - start, targetBackupLogFile);
		// On failure the restore log is copied into the error log before the temporary file is
		// deleted; on success it is deleted unread.
		if (completedSuccessfully == 0){	
			String errorMessage = "Ran into errors while restoring file. Details: " + "\r\n";
			try {
				String fileContent = FileUtils.readFileText(targetBackupLogFile);
				errorMessage += fileContent; 
				Logger.log(Logger.ERROR, this, errorMessage);
				targetBackupLogFile.delete();
			} catch (IOException e1) {
				Logger.log(Logger.ERROR, this, "Unable to read log file after restoring a file. " 
				 		+ targetBackupLogFile + ". Error: " + e1.getMessage());	
			}
		}else{
			targetBackupLogFile.delete();
		}
		
		if (completedSuccessfully > 0){
			return true;
		}else{
			return false;
		}
	
	}
	
	
	/**
	 * Restore a folder or one of its children
	 * @param sf
	 * @param results
	 */
	protected void restoreOneFolder(File sf, RestoreOptions results) {		
		// The top-level folder comes from the current selection. A changed restore folder uses the
		// versioned restore with a profile read from disk; otherwise the folder is restored in
		// place, recursive as chosen.
		File f = new File(getSelectedTopLevelFolderPath());
		
		
		if (results.isRestoreFolderChanged()){
			ClientProfile bp_clone = new ClientProfile(currentProfile.getProfileName());					
			restoreSelectedFolderWithVersionsMT(bp_clone, f, sf, results, null);
		}else{
			boolean recursive = results.isRecursive();
			restoreSelectedFoldersAndFilesToSameFolder(f, sf, recursive, null);
		}
		
	}

	/**
	 * The version dialog receives the profile, the selected file, its top-level folder and this
	 * controller as host.
	 */
	protected void restorePreviousVersionsOfAFile() {
		try {
			FXMLLoader loader;
			Parent root = (Parent) (loader = new FXMLLoader(getClass().getResource("VersionDialog.fxml"))).load();
			VersionDialogController viewController;
			if ((viewController = (VersionDialogController) loader.getController()) != null) {
				String selectedTopLevelFolder = getSelectedTopLevelFolderPath();
				File selectedFile = getSelectedFile();
				viewController.fetchVersionsMT(currentProfile, selectedTopLevelFolder, selectedFile, this);
			}

			Stage aStage = new Stage();
			Scene scene = new Scene(root);
			aStage.setScene(scene);
			aStage.setTitle(Messages.getInstance().getString("VDLG_WINDOW_TITLE"));
			aStage.getIcons().add(ClientFX.getInstance().getAppIcon());
			scene.getStylesheets().add(getClass().getResource("ClientFXOuterShell.css").toExternalForm());
			aStage.initOwner(theScene.getWindow());
			aStage.initModality(Modality.APPLICATION_MODAL);
			aStage.showAndWait();
		} catch (Throwable e) {
			Logger.log(Logger.ERROR, this, "Unable to load FileViewerFx. " + e.getMessage());
		}
	}

	/**
	 * Restores the selected file after the single-file dialog; nothing happens without a file, a
	 * controller or a requested restore. The restore itself runs on a new thread.
	 */
	private void restoreSelectedFile() {
		try {
			File selectedFile;
			if ((selectedFile = getSelectedFile()) == null) {
				return;
			}
			FXMLLoader loader;
			Parent root = (Parent) (loader = new FXMLLoader(getClass().getResource("SingleFileRestore.fxml"))).load();
			SingleFileRestoreController viewController = (SingleFileRestoreController) loader.getController();
			Stage aStage = new Stage();
			Scene scene = new Scene(root);
			aStage.setResizable(false);
			aStage.initStyle(StageStyle.UTILITY);

			aStage.setScene(scene);
			aStage.getIcons().add(ClientFX.getInstance().getAppIcon());
			scene.getStylesheets().add(getClass().getResource("ClientFXOuterShell.css").toExternalForm());
			aStage.initOwner(theScene.getWindow());
			aStage.initModality(Modality.APPLICATION_MODAL);
			aStage.showAndWait();
			if (viewController == null) {
				return;
			}
			final SingleFileRestoreController controller = viewController;
			final SingleFileRestoreResults results;
			if (!(results = viewController.results).restoreRequested) {
				return;
			}
			Runnable task = new Runnable() {
				@Override
				public void run() {
					restoreOneFile(selectedFile, results);
				}
			};
			new Thread(task).start();
		} catch (Throwable e) {
			Logger.log(Logger.ERROR, this, "Unable to load FileViewerFx. " + e.getMessage());
		}
	}

	/**
	 * Uses a profile read from disk by name, but the encryption key of the profile in memory.
	 */
	private boolean restoreSelectedFile(File selectedFile, File targetFile, String relativePath,
			DataOutputStream backupLogWriter, BackupJob tempIncludedFileHolder) {
		BackupRunner runner;
		return (runner = new BackupRunner(this)).restoreFile(new ClientProfile(currentProfile.getProfileName()), selectedFile,
				targetFile, relativePath, backupLogWriter, tempIncludedFileHolder, currentProfile.getEncryptionKey());
	}

	/**
	 * Folder counterpart of restoreSelectedFile: the dialog result gets the folder's path and
	 * whether versioning is on before the request is checked, and restoreOneFolder then runs on a
	 * new thread.
	 */
	protected void restoreSelectedFolder() {
		try {
			File selectedFile;
			if ((selectedFile = getSelectedFile()) == null) {
				return;
			}
			FXMLLoader loader;
			Parent root = (Parent) (loader = new FXMLLoader(getClass().getResource("SingleFolderRestore.fxml"))).load();
			SingleFolderRestoreController viewController = (SingleFolderRestoreController) loader.getController();
			Stage aStage = new Stage();
			Scene scene = new Scene(root);
			aStage.setResizable(false);
			aStage.initStyle(StageStyle.UTILITY);
			aStage.setScene(scene);
			aStage.getIcons().add(ClientFX.getInstance().getAppIcon());
			viewController.setSelectedFile(selectedFile, currentProfile.getVersionsToKeep() > 0);
			scene.getStylesheets().add(getClass().getResource("ClientFXOuterShell.css").toExternalForm());
			aStage.initOwner(theScene.getWindow());
			aStage.initModality(Modality.APPLICATION_MODAL);
			aStage.showAndWait();
			final SingleFolderRestoreResults results;
			(results = viewController.getTheResults()).setOriginalFolderPath(selectedFile.getAbsolutePath());
			results.setVersioningEnabled(currentProfile.getVersionsToKeep() > 0);
			if (!results.restoreRequested) {
				return;
			}
			Runnable task = new Runnable() {
				@Override
				public void run() {
					restoreOneFolder(selectedFile, results);
				}
			};
			new Thread(task).start();
		} catch (Throwable e) {
			Logger.log(Logger.ERROR, this, "Unable to load FileViewerFx. " + e.getMessage());
		}
	}

	/**
	 * The target folder is created first when it does not exist, then the restore runs on a new
	 * thread.
	 */
	private void restoreSelectedFoldersAndFilesToSameFolder(final File topLevelFolderForSelectedEntry,
			final File selectedFile, final boolean singleFolderBackupRecursive, final BackupJob holderForPlugin) {
		File file;
		if (!(file = selectedFile).exists()) {
			file.mkdirs();
		}
		Runnable task = new Runnable() {
			@Override
			public void run() {
				restoreSelectedFolderTreeMT(topLevelFolderForSelectedEntry, selectedFile, singleFolderBackupRecursive,
						holderForPlugin);
			}
		};
		new Thread(task).start();
	}

	@SuppressWarnings("unused")
	private void restoreSelectedFolderTreeMT(File topLevelFolderForSelectedEntry, File selectedFile,
			boolean singleFolderBackupRecursive, BackupJob holderForPlugin) {
		// Works like restoreEntireProfile, without the save prompt and on the calling thread: the
		// profile file is copied aside, a changed copy read from disk drives startBackup
		// unthreaded, and the finally block restores the file.
		ClientProfile copy;
		File original = (copy = new ClientProfile(currentProfile.getProfileName())).getProfileFile();
		File backup = new File(original.getAbsoluteFile() + ".copy");
		boolean copied = false;
		try {
			FileUtils.copyFile(original, backup);
			copied = true;
		} catch (IOException e1) {
			Logger.log(Logger.ERROR, this,
					"Unable to copy " + original.getAbsolutePath() + " to " + backup.getAbsolutePath());
		}
		long lmdForProfile = original.lastModified();
		if (holderForPlugin != null) {
			copy.getIncludedObjects().add(holderForPlugin);
		}
		copy.setBackupType(2);
		copy.setSchedulingType(0);
		copy.setSendEmail(false);
		copy.setDirty(false);
		copy.setDeleteFilesAfterBackup(false);
		try {
			startBackup(selectedFile, topLevelFolderForSelectedEntry, singleFolderBackupRecursive, false, copy);
		} catch (Throwable e) {
			Logger.log(Logger.ERROR, this, e.getMessage());
		} finally {
			// Runs even when startBackup throws. The copy only replaces the profile when it was
			// made and the delete succeeds; if the delete fails, the ".copy" file is left beside
			// the original and only a log line records it.
			if (!copied || !original.delete()) {
				Logger.log(Logger.ERROR, this, "Unable to delete original profile file. "
						+ "Cannot rename " + backup.getAbsolutePath() + " to " + original.getAbsolutePath());
			} else {
				backup.renameTo(original);
				original.setLastModified(lmdForProfile);
			}
			updateBackupButtonText();
			btnSave.setDisable(true);
			disableControlsDuringBackupRestore(true, false);
		}

	}

	/**
	 * Runs a versioned restore with the given profile and returns its tally; an empty tally comes
	 * back when nothing ran. Versioning is forced on in the options, and unsaved changes must be
	 * saved first.
	 */
	private SyncTally restoreSelectedFolderWithVersions(ClientProfile oneProfile, File restoreLocation,
			File selectedFileOrFolder, RestoreOptions params, RestorePlugin selectedPlugin) {
		// If the profile has unsaved changes, ask to save them first.
		if (saveProfileIfNecessary(false) > 0) {
			return new SyncTally();
		}

		BackupRunner runner = new BackupRunner(this);
		String profileName = oneProfile.getProfileName();
		params.setVersioningEnabled(true);

		if (oneProfile.isValid()) {
			if (!oneProfile.acquireLock(true)) {
				Logger.log(Logger.ERROR, this,
						"Unable to lock profile " + oneProfile.getProfileName());
				File lockFile;
				// A lock touched within the last three hours (1000 * 60 * 60 * 3 = 10 800 000 ms)
				// refuses the restore; an older one asks whether to go on, and a yes proceeds
				// without removing it. Example: a lock modified two hours ago is refused, one
				// modified four hours ago is asked about.
				if ((lockFile = oneProfile.getLockFile()).lastModified() >= System.currentTimeMillis()
						- (1000 * 60 * 60 * 3)) {
					displayError(Messages.getInstance().getString("ERROR_UNABLE_2_LOCK", lockFile.getAbsolutePath()));
					return new SyncTally();
				} else {
					String question = Messages.getInstance().getString("ERROR_LOCKED_PROF",
							FileUtils.formatDateTime(lockFile.lastModified()));
					if (!askAQuestion(question)) {
						return new SyncTally();
					}
				}
			}
			StringBuffer errorReason = new StringBuffer();
			SyncTally jobResult;
			// A tally that did not fully succeed shows the collected reason; the lock is released
			// either way.
			if (!(jobResult = runner.runSelectedRestore(oneProfile, restoreLocation, selectedFileOrFolder, params, errorReason,
					selectedPlugin)).allSucceeded()) {
				displayError(errorReason.toString());
			}
			if (!oneProfile.releaseLock()) {
				Logger.log(Logger.ERROR, this,
						"Unable to release profile lock for: " + oneProfile.getProfileName());
			}
			return jobResult;
		} else {
			Logger.log(Logger.ERROR, this, profileName + " is NOT a valid profile");
		}
		displayError(Messages.getInstance().getString("ERROR_UNABLE_TO_READ_PROFILE"));
		return new SyncTally();
	}

	private void restoreSelectedFolderWithVersionsMT(final ClientProfile selectedProfile,
			final File topLevelFolderForSelectedEntry, final File selectedFile, final RestoreOptions results,
			final RestorePlugin selectedPlugin) {
		// The busy overlay is turned on before the thread starts and off by the thread once the
		// restore returns.
		BusyOverlay.setBusy(theScene, true);
		Runnable task = new Runnable() {
			@Override
			public void run() {
				restoreSelectedFolderWithVersions(selectedProfile, topLevelFolderForSelectedEntry, selectedFile,
						results, selectedPlugin);
				BusyOverlay.setBusy(theScene, false);
			}
		};
		new Thread(task).start();
	}

	/**
	 * Sort order 4 uses the ExchangePlugin dialog, and 1 or 3 the generic one; other plugins get
	 * no dialog and nothing happens. A confirmed result must name a staging folder, which becomes
	 * the restore target.
	 */
	protected void restoreSelectedPlugin(RestorePlugin selectedPlugin) {
		RestoreResult results = null;
		if (selectedPlugin.getSortOrder() == 4) {
			results = invokeRestoreDlgForExchangePlugin(selectedPlugin);
		} else if (selectedPlugin.getSortOrder() == 1) {
			results = invokeRestoreDlgForMSQLAndMySQL(selectedPlugin);
		} else if (selectedPlugin.getSortOrder() == 3) {
			results = invokeRestoreDlgForMSQLAndMySQL(selectedPlugin);
		}
		if ((results == null) || (!results.isOkPressed())) {
			return;
		}
		File selectedFile;
		if ((selectedFile = results.getStagingFolder()) == null) {
			displayError("Staging folder for plugin is null. Cannot continue");
			return;
		}
		ClientProfile selectedProfile = new ClientProfile(currentProfile.getProfileName());
		RestoreOptions params;
		(params = new RestoreOptions()).setOriginalFolderPath(selectedFile.getAbsolutePath());
		// Restore options: recursive, copy newer files, same folder, versioning as the profile
		// stores it.
		params.setRecursive(true);
		params.setVersioningEnabled(selectedProfile.getVersionsToKeep() > 0);
		params.setOptions(RestoreOptions.COPY_NEWER_FILES);
		params.setRestoreFolderChanged(false);
		if (results.getSelectedVersion() != null) {
			// With no version chosen, no go-back date is set, and the restore uses whatever
			// RestoreOptions holds by default.
			params.setDateToGoBack(results.getSelectedVersion().getDate(selectedProfile.getTimeZoneOffset()));
		}
		File topLevelFolderForSelectedEntry = selectedPlugin.getFolder();
		// The plugin's job is added to a profile read from disk, and the plugin's folder serves as
		// the top-level folder.
		selectedProfile.getIncludedObjects().add(selectedPlugin.buildHolder());
		restoreSelectedFolderWithVersionsMT(selectedProfile, topLevelFolderForSelectedEntry, selectedFile, params,
				selectedPlugin);
	}

	/**
	 * Needs a selected file and its top-level job; both go to the block analyzer together with the
	 * job's server path.
	 */
	protected void runBlockDiff() {
		File selectedFile;
		if ((selectedFile = getSelectedFile()) == null)
			return;

		BackupJob tlFolder;
		if ((tlFolder = getSelectedTopLevelFolder()) == null)
			return;
		try {
			FXMLLoader loader;
			Parent root = (Parent) (loader = new FXMLLoader(getClass().getResource("BlockAnalyzerDialogFx.fxml")))
					.load();
			BlockAnalyzerDialogFxController theController;
			if (((theController = (BlockAnalyzerDialogFxController) loader.getController()) != null)
					&& (currentProfile != null)) {
				theController.setParams(selectedFile, new File(tlFolder.getPath()), currentProfile, tlFolder.getServerPath());
			}
			Stage aStage = new Stage();
			Scene scene = new Scene(root);
			aStage.setScene(scene);
			aStage.setTitle("Block Analyzer for: " + selectedFile.getName());
			aStage.getIcons().add(ClientFX.getInstance().getAppIcon());
			scene.getStylesheets().add(getClass().getResource("ClientFXOuterShell.css").toExternalForm());
			aStage.initOwner(theScene.getWindow());
			aStage.initModality(Modality.APPLICATION_MODAL);
			aStage.showAndWait();
		} catch (Throwable e) {
			Logger.log(Logger.ERROR, this, "Unable to load Options dialog. " + e.getMessage());
		}
	}

	/**
	 * Adapts this window to FileDiffReportHost: status goes to the status bar, the finished report
	 * is opened with SyncrifyClient.openFile, and the server filter and the dialog's abort flag
	 * are passed through. Diff flags are always 0.
	 */
	protected void runFileDiffReport() throws IOException {
		FileDiffReportHost theView = new FileDiffReportHost() {
			@Override
			public void displayStatus(String statusMessage) {
				ClientFXOuterShellController.this.displayStatus(statusMessage);
			}

			@Override
			public void onReportGenerated(File reportFile) {
				SyncrifyClient.getInstance().openFile(reportFile);
			}

			@Override
			public String resolveResource(String path) {
				return new PathResolver().resolve(path);
			}

			@Override
			public int getDiffFlags() {
				return 0;
			}

			@Override
			public String getSelectionFilter() {
				return selFilterFromServer;
			}

			@Override
			public boolean isAborted() {
				return theFileDiffReportController.isAborted();
			}
		};
		String topLevelFolderName = getSelectedTopLevelFolderPath();
		FileDiffReporter diffRunner;
		((diffRunner = new FileDiffReporter(currentProfile, getSelectedFile(), topLevelFolderName, theView,
				theFileDiffReportController.isSkipMatchedFiles()))).generateReport();

	}

	/**
	 * Runs the report on a new thread under the busy overlay, only when the profile exists on the
	 * server; the dialog is closed after a report or an IOException.
	 */
	@Override
	public void runFileDiffReportMT() {
		BusyOverlay.setBusy(theScene, true);
		Runnable task = new Runnable() {
			@Override
			public void run() {
				try {
					if (!doesCurrentProfileExistOnServer()) {
						displayError(Messages.getInstance().getString("ERROR_NO_PROFILE_FILE_DIFF"));
					} else {
						runFileDiffReport();
					}
				} catch (IOException e) {
					displayError(Messages.getInstance().getString("ERROR_UNABLE_2RUN_FILE_DIFF", e.getMessage()));
				}
				BusyOverlay.setBusy(theScene, false);
				theFileDiffReportController.close();
			}
		};
		new Thread(task).start();
	}

	/**
	 * Validation errors are shown and nothing is saved. Pending server deletions go out before
	 * controlsToMemory, so they use the login stored in the profile rather than values newly
	 * typed.
	 */
	private boolean saveProfile(boolean clearCachedData) {
		String inputErrorMessage;
		if ((inputErrorMessage = validateUserInput()) != null) {
			displayError(inputErrorMessage);
			return false;
		}
		deleteTopFoldersIfNecessary();
		controlsToMemory();
		currentProfile.save(clearCachedData);
		// Saving writes the profile file, sends the next run time from the stored last run (-1, 0)
		// and clears the dirty flag, then refreshes quota in the background.
		currentProfile.sendNextRunInfo(-1, 0L);
		currentProfile.setDirty(false);
		enableDisableSaveButton();
		// now fetch quota
		fetchQuotaMT();
		return true;
	}

	/**
	 * Returns 0 when nothing is pending or the save succeeded, 1 when the user declined to save
	 * and 2 when saving failed validation; callers stop on any value above 0.
	 */
	private int saveProfileIfNecessary(boolean force) {
		if (currentProfile.isDirtyCheckPending()) {
			String msg = Messages.getInstance().getString("PROMPT_TO_SAVE_PROF");
			if (!askAQuestion(msg)) {
				return 1;
			}
			if (!saveProfile(false)) {
				return 2;
			}
		}
		return 0;
	}

	/**
	 * Matches on the last part of the path only, against each node's text, and the first match
	 * wins. Example: "docs/report.txt" matches a node shown as report.txt.
	 */
	private FileTreeNodeFx searchANodeInList(List<FileTreeNodeFx> nodes, String filePath) {
		if (filePath == null) {
			return null;
		}
		File file;
		String name = (file = new File(filePath)).getName();
		for (int i = 0; i < nodes.size(); i++) {
			if (nodes.get(i).toString().equals(name)) {
				return nodes.get(i);
			}
		}
		return null;
	}

	/**
	 * Searches among the children of an expanded selection, otherwise among its siblings; a
	 * collapsed item without a parent gives up. The first item whose text starts with the word,
	 * ignoring case, is selected on the FX thread. Example: "re" among Music, Reports and readme
	 * selects Reports.
	 */
	private void searchTreeNode(String word) {
		TreeItem selectedItem;
		if ((selectedItem = (TreeItem) trvFiles.getSelectionModel().getSelectedItem()) == null) {
			return;
		}
		ObservableList<TreeItem<FileTreeNodeFx>> candidateList;
		if (selectedItem.isExpanded()) {
			candidateList = selectedItem.getChildren();
		} else if (selectedItem.getParent() == null) {
			return;
		} else {
			candidateList = selectedItem.getParent().getChildren();
		}
		for (Iterator iterator = candidateList.iterator(); iterator.hasNext();) {
			final TreeItem oneCandidate;
			if (((FileTreeNodeFx) (oneCandidate = (TreeItem) iterator.next()).getValue()).getData().toLowerCase()
					.startsWith(word)) {
				Runnable task = new Runnable() {
					@Override
					public void run() {
						selectATreeNode(oneCandidate);
					}
				};
				if (Platform.isFxApplicationThread()) {
					task.run();
				} else {
					Platform.runLater(task);
				}
				return;
			}
		}
	}

	/**
	 * Adds each chosen file as a top-level entry and remembers the first file's folder for next
	 * time; a cancelled dialog returns null and adds nothing.
	 */
	protected void selectAndAddAFile() {
		FileChooser fc = new FileChooser();
		if (lastSelectedLocationWhenChosingFiles != null && !lastSelectedLocationWhenChosingFiles.isEmpty()) {
			fc.setInitialDirectory(new File(lastSelectedLocationWhenChosingFiles));
		}
		List<File> selectedFiles;
		if ((selectedFiles = fc.showOpenMultipleDialog(theScene.getWindow())) == null) {
		} else if (selectedFiles.size() > 0) {
			for (File file : selectedFiles) {
				addAFileFolderToProfile(file);
			}
			lastSelectedLocationWhenChosingFiles = selectedFiles.get(0).getParent();
			return;
		}
	}

	/**
	 * Adds the chosen folder and remembers it as the next starting folder.
	 */
	private void selectAndAddAFolder() {
		File selectedFile;
		DirectoryChooser dc = new DirectoryChooser();
		if (lastSelectedLocationWhenChosingFiles != null && !lastSelectedLocationWhenChosingFiles.isEmpty()) {
			dc.setInitialDirectory(new File(lastSelectedLocationWhenChosingFiles));
		}
		if ((selectedFile = dc.showDialog(theScene.getWindow())) != null) {
			addAFileFolderToProfile(selectedFile);
			lastSelectedLocationWhenChosingFiles = selectedFile.getAbsolutePath();
		}
	}

	private void selectATreeNode(TreeItem<FileTreeNodeFx> oneCandidate) {
		trvFiles.getSelectionModel().select(oneCandidate);
		trvFiles.scrollTo(trvFiles.getSelectionModel().getSelectedIndex());
	}

	/**
	 * Moves the selection up one level, keeps it in view and clears the typed prefix.
	 */
	protected void selectParentNode() {
		TreeItem<FileTreeNodeFx> selectedNode;
		if ((selectedNode = (TreeItem) trvFiles.getSelectionModel().getSelectedItem()) != null
				&& selectedNode.getParent() != null) {
			trvFiles.getSelectionModel().select(selectedNode.getParent());
			trvFiles.scrollTo(trvFiles.getSelectionModel().getSelectedIndex());
		}
		lastTreeWord.typedText = "";
	}

	/**
	 * Brings the tab with the given fx:id to the front, with the settings tab when it sits among
	 * the settings.
	 */
	final void showTab(String tabId) {
		// Tabs removed by branding have no tab pane and are skipped. Example: showing tbAdvanced
		// selects tabSettings in tbMain first, then tbAdvanced inside tbDetails.
		for (Tab tab : new Tab[] { tabConnection, tabFiles, tabSettings, tbScheduler, tbAdvanced, tbEncryption }) {
			if (tabId.equals(tab.getId()) && tab.getTabPane() != null) {
				if (tab.getTabPane() == tbDetails) {
					tbMain.getSelectionModel().select(tabSettings);
				}
				tab.getTabPane().getSelectionModel().select(tab);
			}
		}
	}

	/**
	 * Shows the log of the last backup run of this session in the log viewer.
	 */
	final void showLastBackupLog() {
		// Nothing is shown before a run has completed in this session.
		if (lastBackupLog == null) {
			return;
		}
		new ClientFxGlob().displayBackupReport("Backup Log", lastBackupLog, theScene.getWindow());
	}

	@Override
	public void setLogFile(File logFile) {
		logFileForLastRun = logFile;
	}

	private void setProfileDirty() {
		// Changes made while a profile is being loaded do not mark it dirty.
		if (loadingInProgress) {
			return;
		}
		// A profile already marked changed needs nothing more; otherwise it is marked and Save is
		// enabled.
		if (currentProfile.isDirtyCheckPending()) {
			return;
		}
		currentProfile.setDirty(true);
		enableDisableSaveButton();
	}

	/**
	 * Zero or less hides both the bar and the indicator; any other value, such as 0.42, shows both
	 * at that fraction.
	 */
	private void setProgressPercentage(double percent) {
		if (percent <= 0) {
			pgbMain.setVisible(false);
			pgiMain.setVisible(false);
			return;
		}
		if (!pgbMain.visibleProperty().get()) {
			pgbMain.setVisible(true);
			pgiMain.setVisible(true);
		}
		pgbMain.setProgress(percent);
		pgiMain.setProgress(percent);
	}

	/**
	 * A quota of 0 or less shows only the used space; otherwise both are shown as "used/quota" in
	 * formatted sizes, and a null holder blanks the label. The server note also becomes part of
	 * every folder listing filter through createFileNameFilter.
	 */
	private void setQuotaValuesToControls(QuotaInfo holder) {
		if (holder != null) {
			if (holder.quotaBytes <= 0) {
				lblQuota.setText(FileUtils.formatByteSize(holder.usedBytes));
			} else {
				lblQuota.setText(
						FileUtils.formatByteSize(holder.usedBytes) + "/" + FileUtils.formatByteSize(holder.quotaBytes));
			}
			// The server's selection filter is kept and later handed to the file-diff view through
			// getSelectionFilter.
			selFilterFromServer = holder.note;
		} else {
			lblQuota.setText("");
		}
	}

	/**
	 * Must be called before any dialog or busy state, since both use this scene.
	 */
	public void setTheScene(Scene scene) {
		theScene = scene;
	}

	/**
	 * Edits the selection filter of the selected item's top-level job; null shows as empty and an
	 * accepted empty text is stored as empty. Children already listed keep their items, and the
	 * filter applies to folders listed afterwards.
	 */
	protected void specifyFilter() {
		TreeItem<FileTreeNodeFx> topLevelNode;
		if ((topLevelNode = getTreeItemForTopLevelNode()) == null)
			return;

		BackupJob tlObj = topLevelNode.getValue().getTopLevelObject();

		TextInputDialog dlg = new TextInputDialog(tlObj.getSelectionFilter() == null ? "" : tlObj.getSelectionFilter());
		String question = Messages.getInstance().getString("PROMPT_SEL_FILTER");
		dlg.setTitle("Selection Filter");
		dlg.setHeaderText(null);
		dlg.setContentText(question);

		((Stage) dlg.getDialogPane().getScene().getWindow()).getIcons().add(ClientFX.getInstance().getAppIcon());
		Optional<String> result;
		if ((result = dlg.showAndWait()).isPresent()) {
			tlObj.setSelectionFilter(result.get());
			setProfileDirty();
		}
	}

	/**
	 * Starts a backup of the given profile. If the profile's lock file is older
	 * than 3 hours, it is assumed that the earlier instance was not properly
	 * exited. In such case, it displays a message to the user and asks for
	 * resolution. Only if the user indicates that it's okay to proceed is the
	 * lock file removed and the backup started.
	 */
	private void startBackup(File selectedFileOrFolder, File topLevelFolderForSelectedFolder, boolean singleFolderBackupRecursive, boolean threaded, ClientProfile theProfile) {
		File lockFile;
		if ((lockFile = theProfile.getLockFile()).exists()) {
			if (lockFile.lastModified() < (System.currentTimeMillis() - 10800000)) {
				String question = Messages.getInstance().getString("ERROR_LOCKED_PROF", FileUtils.formatDateTime(lockFile.lastModified()));
				if (!askAQuestion(question)) {
					return;

				} else {
					lockFile.delete();
				}
			}
		}

		// The button text doubles as the run state: a press while it shows the abort text switches
		// it to the second abort text and sets the abort flag, and later presses only set the flag
		// again.
		if (btnBackup.getText().equals(SyncrifyClient.abortButtonText)) {
			btnBackup.setText(SyncrifyClient.abortButtonText2);
			backupAborted = true;
			return;
		}

		if (btnBackup.getText().equals(SyncrifyClient.abortButtonText2)) {
			backupAborted = true;
			return;
		}

		// Unsaved changes must be saved first; the abort flag is cleared only after that, for a
		// run that will really start.
		if (saveProfileIfNecessary(false) > 0)
			return; // abort

		backupAborted = false;

		if (!ensureAtLeastOneTopLevelFolderExists()) {
			return;
		}

		// Backup mode leaves the button enabled, now acting as the abort button.
		disableControlsDuringBackupRestore(false, true);

		Runnable task = new Runnable() {

			@Override
			public void run() {
				long startTime;
				startTime = System.currentTimeMillis();

				try {
					startBackupMT(selectedFileOrFolder, topLevelFolderForSelectedFolder, singleFolderBackupRecursive, theProfile);

				} catch (Throwable e) {
					Logger.log(Logger.ERROR, this, e.getMessage(), e);
				}

				// After a sync or restore that rewrote this profile's file, the form is not
				// reloaded; this check only logs.
				if (cmbDirection.getSelectionModel().getSelectedIndex() > 0 && ClientProfile.isProfileModifiedAfter(startTime, theProfile.getProfileName())) {
					Logger.log(Logger.INFO, this, "TODO: Have to check if reloading is required.");
				}
		    }
		};

		// Buttons and menus run the backup on a new thread; the restore paths pass false because
		// they already run on a worker thread.
		if (threaded) {
			new Thread(task).start();
		} else {
			task.run();
		}
	}

	/**
	 * Backs up the selected item and everything below it, as part of its top-level folder; a
	 * selection without a file shows an error.
	 */
	private void startBackupForASelectedFolder() {
		TreeItem<FileTreeNodeFx> selectedNode;
		if ((selectedNode = trvFiles.getSelectionModel().getSelectedItem()) == null) {
			displayError(Messages.getInstance().getString("PROMPT_NO_FILE_SELECTED_B4_BACKUP"));
			return;

		} else {
			File selectedFile;
			if ((selectedFile = selectedNode.getValue().getTheFile()) == null) {
				displayError(Messages.getInstance().getString("PROMPT_INVALID_SEL_B4_BACKUP"));
				return;
			}

			TreeItem<FileTreeNodeFx> topLevelNode = getTreeItemForTopLevelNode(selectedNode);
			File topLevelFolderForSelectedFolder = new File(topLevelNode.getValue().getTopLevelObject().getPath());

			startBackup(selectedFile, topLevelFolderForSelectedFolder, true, true, currentProfile);
		}
	}

	/**
	 * Runs on the backup thread. Every early exit reports through backupCompleted, so the controls
	 * are restored as after a normal run: -1 for an invalid profile or an old lock, and -2 for a
	 * lock touched within three hours, which also skips e-mail and the log prompt. acquireLock
	 * receives true only for a selective run.
	 */
	protected void startBackupMT(File selectedFileOrFolder, File topLevelFolderForSelectedFolder, boolean singleFolderBackupRecursive, ClientProfile theProfile) {
		BackupRunner runner = new BackupRunner(this);
		runner.setShowStatus(true);

		if (!theProfile.isValid()) { // check for valid profile
			Logger.log(Logger.ERROR, this, theProfile.getProfileName() + " is NOT a valid profile");
			backupCompleted(-1, 0, -1, 0, ""); // handle errors uniformly
			return;
		}

		if (!theProfile.acquireLock(selectedFileOrFolder != null && topLevelFolderForSelectedFolder != null)) {
			Logger.log(Logger.ERROR, this, "Unable to lock profile "+theProfile.getProfileName());

			File lockFile;
			if ((lockFile = theProfile.getLockFile()).lastModified() >= (System.currentTimeMillis() - 10800000)) {
				displayError(Messages.getInstance().getString("ERROR_UNABLE_2_LOCK", lockFile.getAbsolutePath()));
				backupCompleted(-2, 0, -1, theProfile.getEmailFlag(), "");

			} else {
				Logger.log(Logger.ERROR, this, "Profile is locked. Cannot run another backup.");
				backupCompleted(-1, 0, -1, theProfile.getEmailFlag(), "");
			}
			return;

		} else {
			runner.runBackup(theProfile, selectedFileOrFolder, topLevelFolderForSelectedFolder, singleFolderBackupRecursive);

			if (!theProfile.releaseLock()) { // always try to release
				Logger.log(Logger.ERROR, this, "Unable to release profile lock for: "+theProfile.getProfileName());
			}
		}
	}

	/**
	 * After a failed server request the user is asked whether to delete the local profile anyway.
	 * The local delete refills the profile list, which loads the first remaining profile or
	 * creates a default one.
	 */
	private void takeActionAfterDeletingProfile(final boolean success) {
		Runnable task = new Runnable() {
			@Override
			public void run() {
				if (!success) {
					String question = Messages.getInstance().getString("PROMPT_UNABLE_DEL_REMOTE_SERVER");
					if (!askAQuestion(question)) {
						return;
					}
				}
				ClientProfile.deleteProfile(currentProfile.getProfileName());
				fillAvailableProfiles();
				displayStatus("");
			}
		};
		if (Platform.isFxApplicationThread()) {
			task.run();

		} else {
			Platform.runLater(task);
		}
	}

	/**
	 * Terminates the SyncrifyClient application.
	 */
	private void terminateSyncrifyClient() {
		System.exit(0);
	}

	/**
	 * This method is called to toggle state of a file or a folder
	 * between "to be backed up" and "not to be backed up" states.
	 */
	protected void toggleFileFolderIgnorance() {

		TreeItem<FileTreeNodeFx> theSelectedNode; // the selected file/folder which must be toggled
		if ((theSelectedNode = trvFiles.getSelectionModel().getSelectedItem()) == null) {
			return;
		}

		int currentIgnoranceState;
		if ((currentIgnoranceState = getIgnoranceState(theSelectedNode)) == IgnoranceState.NONE) {
			return; // noop
		}

		File selectedFile;
		if ((selectedFile = getSelectedFile()) == null) {
			return;
		}

		TreeItem<FileTreeNodeFx> topLevelNode;
		if ((topLevelNode = getTreeItemForTopLevelNode(theSelectedNode)) == null) {
			return;
		}

		BackupJob iHolder;
		if ((iHolder = topLevelNode.getValue().getTopLevelObject()) == null) {
			Logger.log(Logger.ERROR, this, "BackupJob object is null for "+topLevelNode.getValue().getData());
			return;
		}

		// Excluding records the absolute path with the top-level job's server path, drops the
		// loaded children and marks the item; with no placeholder left, an excluded folder can no
		// longer be expanded.
		if (currentIgnoranceState == IgnoranceState.FILE || currentIgnoranceState == IgnoranceState.FOLDER) {
			ServerFileKey eHolder = new ServerFileKey();
			eHolder.setExcludedFileName(selectedFile.getAbsolutePath());
			eHolder.setServerPath(iHolder.getServerPath());
			currentProfile.getExcludedObjects().add(eHolder);

			// discard sub-tree, if any
			theSelectedNode.getChildren().clear(); // remove children, if any
			theSelectedNode.getValue().setfState(FileTreeNodeFx.FileState.FS_EXCLUDED);

		} else if (currentIgnoranceState == IgnoranceState.EXCLUDED || currentIgnoranceState == IgnoranceState.EXCLUDED_BY_ANCESTOR) {
			List<ServerFileKey> list;
			// Including looks for the entry with the same path and server path, ignoring case. The
			// loop breaks right after the removal, so the for-each never advances over the list it
			// has just changed. A folder gets a placeholder back so it can be listed again.
			for (ServerFileKey eHolder : (list = currentProfile.getExcludedObjects())) {
				if (eHolder.getExcludedFileName().equalsIgnoreCase(selectedFile.getAbsolutePath())
				&& iHolder.getServerPath().equalsIgnoreCase(eHolder.getServerPath())) {
					currentProfile.getExcludedObjects().remove(eHolder);

					if (new File(eHolder.getExcludedFileName()).isDirectory()) {
						// next step is to attempt to add dummy folder to the sub-tree
						addADummyNode(theSelectedNode); // add a dummy child to force it to explorable
					}

					theSelectedNode.getValue().setfState(FileTreeNodeFx.FileState.FS_UNKNOWN);
					break;
				}
			}
		}

		// Afterwards the excluded list is redrawn, the profile marked changed and the tree cells
		// refreshed.
		fillExcludedFilesAndFolders();
		setProfileDirty();

		refreshFilesTree();
	}

	/**
	 * Messages under 64 characters pass unchanged; longer ones keep the first and last 30
	 * characters around "...", 63 in all. Example: a 100-character message keeps characters 0 to
	 * 29 and 70 to 99.
	 */
	private String truncateStatusMessage(String original) {
		if (original == null || original.length() < 64) {
			return original;

		} else {
			try {
				String firstPart = original.substring(0, 30);
				String lastPart = original.substring(original.length() - 30);

				return firstPart + "..." + lastPart;

			} catch (Throwable ignore) {
				return original;
			}
		}
	}

	/**
	 * Index 0 shows the plain backup text and every other direction the alternative text; the
	 * change is made on the FX thread.
	 */
	private void updateBackupButtonText() {
		Runnable task = new Runnable() {

			@Override
			public void run() {
				if (cmbDirection.getSelectionModel().isSelected(0)) {
					btnBackup.setText(SyncrifyClient.backupButtonText);

				} else {
					btnBackup.setText(SyncrifyClient.backupDirectory);
				}
			}
		};

		if (Platform.isFxApplicationThread()) {
			task.run();

		} else {
			Platform.runLater(task);
		}
	}

	/**
	 * A null error marks login and password with ticks; otherwise they get crosses and the error
	 * is shown. Either way the entered connection values are written into the profile without
	 * marking it changed, and the busy state ends.
	 */
	private void updateControlsAfterRunningTest(final String error) {

		Runnable task = new Runnable() {

			@Override
			public void run() {
				if (error == null) {
					txtPassword.setRight(ImageGallery.createIV("/images/tick.gif"));
					txtUserId.setRight(ImageGallery.createIV("/images/tick.gif"));

				} else {
					txtPassword.setRight(ImageGallery.createIV("/images/cross.gif"));
					txtUserId.setRight(ImageGallery.createIV("/images/cross.gif"));
					BusyOverlay.showError(Messages.getInstance().getString("LBL_EMAIL_FAILURE"), Messages.getInstance().getString("LBL_EMAIL_FAILURE"), error);
				}

				currentProfile.setServerUrl(txtServerUrl.getText());
				currentProfile.setUserEmail(txtUserId.getText());
				currentProfile.setPassword(txtPassword.getText());

				BusyOverlay.setBusy(theScene, false);
			}
		};

		if (Platform.isFxApplicationThread()) {
			task.run();

		} else {
			Platform.runLater(task);
		}
	}

	@Override
	public void updateCurrentlyRunningBackupIndex(int index) {
		currentlyRunningBackupIndex = index;
	}

	/**
	 * Progress arrives from the backup thread and is drawn on the FX thread.
	 */
	@Override
	public void updatePercentComplete(final int percentComplete) {

		Runnable task = new Runnable() {
			@Override
			public void run() {
				updatePercentCompleteMT(percentComplete);
			}
		};

		if (Platform.isFxApplicationThread()) {
			task.run();

		} else {
			Platform.runLater(task);
		}
	}

	/**
	 * With index -1 or -2, or a profile without entries, the reported percentage is shown as it
	 * is.
	 */
	private void updatePercentCompleteMT(int percentComplete) {
		if (currentlyRunningBackupIndex == -1) {
			setProgressPercentage(percentComplete / 100.0);

		} else if (currentlyRunningBackupIndex == -2) {
			setProgressPercentage(percentComplete / 100.0);

		} else if (currentProfile.getIncludedObjects().size() == 0) {
			setProgressPercentage(percentComplete / 100.0);

		} else {
			// Each top-level folder contributes an equal share of the overall progress;
			// the folders before the running one (0-based index) count as complete.
			int totalTopLevelObjects = currentProfile.getIncludedObjects().size();

			// Example: 4 entries and the one at index 2 at 50 %: 50 / 4 + 2 * 100 / 4 = 12 + 50 =
			// 62, with integer division. Values outside 0 to 99 are not drawn; backupCompletedTUS
			// fills the bar at the end.
			percentComplete = percentComplete / totalTopLevelObjects
					+ currentlyRunningBackupIndex * 100 / totalTopLevelObjects;

			if (percentComplete >= 0 && percentComplete < 100) {
				setProgressPercentage(percentComplete / 100.0);
			}
		}
	}

	/**
	 * Compares the two encryption fields and shows ticks when they are equal, crosses when not;
	 * two empty fields count as equal.
	 */
	private boolean validateEncryptionPassword() {
		boolean b = false;
		if (b = (txtEncPass.getText().equals(txtEncPass2.getText()))) {
			txtEncPass.setRight(ImageGallery.createIV("/images/tick.gif"));
			txtEncPass2.setRight(ImageGallery.createIV("/images/tick.gif"));
		} else {
			txtEncPass.setRight(ImageGallery.createIV("/images/cross.gif"));
			txtEncPass2.setRight(ImageGallery.createIV("/images/cross.gif"));		
		}

		return b;
	}

	/**
	 * Returns the first problem as a message, or null when the form can be saved. Of several
	 * comma-separated server URLs only the first is parsed. A URL without a host gives the
	 * blank-URL message, and one that cannot be parsed gives the invalid-URL message with the
	 * parser's reason.
	 */
	private String validateUserInput() {
		try {
			String serverText;
			if ((serverText = txtServerUrl.getText()) == null || serverText.trim().isEmpty()) {
				return Messages.getInstance().getString("ERROR_URL_LEFT_BLANK");
			} else {

				if (serverText.indexOf(',') > 0) {
					serverText = new Tokenizer(serverText, ",").get(0);
				}

				URL tempURL;
				if ((tempURL = new URL(serverText)).getHost() == null || tempURL.getHost().trim().length() == 0) {
					return Messages.getInstance().getString("ERROR_URL_LEFT_BLANK");
				}

			}
		} catch (Throwable e) {
			return Messages.getInstance().getString("ERROR_INVALID_URL", e.getMessage());
		}

		// The login is trimmed before the emptiness check but the password is not, so a password
		// of spaces passes.
		if (txtUserId.getText() == null || txtUserId.getText().trim().length() == 0) {
			return Messages.getInstance().getString("ERROR_LOGIN_LEFT_BLANK");
		}

		if (txtPassword.getText() == null || txtPassword.getText().length() == 0) {
			return Messages.getInstance().getString("ERROR_PWD_LEFT_BLANK");
		}

		// With encryption on, the two entries must match, must not be blank and may have at most
		// 16 characters; 17 is rejected.
		if (chkEnableEnc.isSelected()) {
			String p1 = txtEncPass.getText();
			String p2 = txtEncPass2.getText();

			if (!p1.equals(p2)) {
				return Messages.getInstance().getString("ERROR_ENC_PWD_NO_MATCH");

			}

			if (p1.trim().length() == 0) {
				return Messages.getInstance().getString("ERROR_ENC_PWD_BLANK");

			}

			if (p1.length() > 16) {
				return Messages.getInstance().getString("ERROR_ENC_PWD_GT16");
			}
		}

		return null;
	}

}
