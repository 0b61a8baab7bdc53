package com.velronia.syncrify.client;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeSelectionModel;
import app.build.AppConfig;
import com.velronia.syncrify.client.plugin.RestorePlugin;
import com.velronia.syncrify.client.plugin.baremetal.BareMetalParams;
import com.velronia.syncrify.client.plugin.baremetal.BareMetalParamsDialog;
import com.velronia.syncrify.client.plugin.baremetal.BareMetalPlugin;
import com.velronia.syncrify.client.plugin.prepost.PrePostParams;
import display.BackupProgressListener;
import com.velronia.syncrify.client.FileDropTree;
import gui.BrandingPanel;
import gui.StatusDisplay;
import com.velronia.crypto.FileUtils;
import app.sysutil.PlatformUtils;
import com.velronia.ui.widgets.GradientLabel;

public class SyncrifyClient extends JFrame implements BackupCompletionListener, BackupListener, BackupProgressListener, KeyListener, TreeWillExpandListener {

	/**
	 * Decoded once when the class loads and shared by every instance.
	 */
	public static final String encodedLabel = FileUtils.decodeLabel("DR@DKO^DQNL^NM"); //$NON-NLS-1$

	/**
	 * Can be overridden with the client.pid.file system property; otherwise a relative file name
	 * resolved against the working directory.
	 */
	public static final String pidFilePath = System.getProperty("client.pid.file", "client.pid"); //$NON-NLS-1$ //$NON-NLS-2$

	public static String abortButtonText, backupButtonText, abortButtonText2, restoreButtonText;
	private static String abortTooltip;
	public static String backupDirectory, backupTooltip;

	static SyncrifyClient instance = null;
	static int selectedProfileIndex = -1;

	private JComboBox<String> hourCombo = new JComboBox<>(), minuteCombo = new JComboBox<>();

	private JPanel contentPanel;

	List<BackupFolder> includedFileHolders = new ArrayList<>();
	private List<ExcludedFile> excludedFileHolders = new ArrayList<>();
	private List<RestorePlugin> plugins = new ArrayList<>();

	private File pendingBackupFile;
	private JButton exitButton;
	JButton applyButton;

	private JPanel brandingPanel;
	private JMenuBar menuBar;

	private StatusDisplay statusDisplay = new StatusDisplay(); // Status line at the bottom of the client...

	DefaultComboBoxModel<String> profileComboModel = new DefaultComboBoxModel<String>();
	JComboBox<String> profileCombo = new JComboBox<>(profileComboModel);

	private JPanel leftPanel = new JPanel(), rightPanel = new JPanel();
	private DefaultTreeModel defaultTreeModel = new DefaultTreeModel(rootNode);

	private JPopupMenu contextMenu;

	JMenuItem backupMenuItem, selectionFilterItem, restoreVersionItem, restoreFileItem, backupSelectedItem, restoreFolderItem,
			modifyPluginItem, blockDiffItem,
			diffReportItem;
	private JMenuItem runBackupItem;
	JMenuItem preScriptItem, removeEntryItem;
	JMenu contextSubMenu;

	private JMenu backupMenu;
	private JMenuItem resetProfileItem;
	private JMenu restoreMenu;
	private JMenuItem sharedFolderItem;

	private JCheckBox twoWaySyncBox = null;

	PluginRestoreResult activeProfile = null;

	FileDropTree fileTree;

	/** Set when the shared data folder item has been added to the Tools menu. */
	private boolean sharedFolderItemShown;
	private String disableScheduleText;

	// ///////////////////////////////////////////////////////
	// ///////////////////////////////////////////////////////

	private void initGui() {
		{// Try to load the App Icon from disk first, then from the class path...
			// A disk copy of the icon takes precedence over the one bundled on the class path;
			// every failure is swallowed so a missing icon never stops the window from opening.
			boolean iconLoaded = false;
			File iconFile = new File("images/appicon.gif");
			if (iconFile.exists()) {
				try {
					this.setIconImage(new ImageIcon(iconFile.getAbsolutePath()).getImage());
					iconLoaded = true;
				} catch (Throwable ignore) {
				}
			}
			if (!iconLoaded) {
				try {
					// Only tried when the disk copy was absent or failed to load.
					this.setIconImage(new ImageIcon(this.getClass().getClassLoader().getResource("images/appicon.gif")).getImage());
				} catch (Throwable ignore) {
				}
			}
		}

		// Make sure we have the AppConfig instance initialized...
		AppConfig.getInstance();

		// //// Main Menu //////////////////////////////////////////////////////////////
		menuBar = new JMenuBar();

		JMenu fileMenu = new JMenu(Messages.getInstance().getText("MENU_FILE")); //$NON-NLS-1$
		JMenu toolsMenu = new JMenu(Messages.getInstance().getText("MENU_TOOLS")); //$NON-NLS-1$
		JMenu helpMenu = new JMenu(Messages.getInstance().getText("MENU_HELP")); //$NON-NLS-1$

		JMenuItem exitItem = new JMenuItem(Messages.getInstance().getText("MENU_EXIT")); //$NON-NLS-1$
		JMenuItem newProfileItem = new JMenuItem(Messages.getInstance().getText("MENU_ADD_PROFILE")); //$NON-NLS-1$
		JMenuItem openBrowserItem = new JMenuItem(Messages.getInstance().getText("MENU_OPEN_BROWSER")); //$NON-NLS-1$
		JMenuItem usingSyncrifyItem = new JMenuItem(Messages.getInstance().getText("MENU_USING_SYNCRIFY", AppConfig.getInstance().getBrandedName("Syncrify Client"))); //$NON-NLS-1$ //$NON-NLS-2$
		JMenuItem aboutSyncrifyItem = new JMenuItem(Messages.getInstance().getText("MENU_ABOUT_SYNCRIFY", AppConfig.getInstance().getBrandedName("Syncrify Client"))); //$NON-NLS-1$ //$NON-NLS-2$
		JMenuItem openDataFolderItem = new JMenuItem(Messages.getInstance().getText("MENU_OPEN_DATA_FOLDER")); //$NON-NLS-1$
		JMenuItem encryptDecryptItem = new JMenuItem(Messages.getInstance().getText("MENU_ENCRYPT_DECRYPT_FILES")); //$NON-NLS-1$
		JMenuItem seedItem = new JMenuItem(Messages.getInstance().getText("MENU_INITIALIZE_SEEDING")); //$NON-NLS-1$
		resetProfileItem = new JMenuItem(Messages.getInstance().getText("MENU_RESET_RWP")); //$NON-NLS-1$
		JMenuItem optionsItem = new JMenuItem(Messages.getInstance().getText("MENU_OPTIONS")); //$NON-NLS-1$
		sharedFolderItem = new JMenuItem(Messages.getInstance().getText("MENU_SHARED_DATA_FOLDER")); //$NON-NLS-1$
		JMenuItem checkForUpdatesItem = new JMenuItem(Messages.getInstance().getText("MENU_CHECK_FOR_UPDATES")); //$NON-NLS-1$
		JMenuItem deleteVersionsItem = new JMenuItem(Messages.getInstance().getText("MENU_REMOVE_VERSION")); //$NON-NLS-1$
		JMenuItem deleteAllFilesItem = new JMenuItem(Messages.getInstance().getText("MENU_DELETE_ALL_FILE")); //$NON-NLS-1$
		preScriptItem = new JMenuItem(disableScheduleText);

		JMenu utilityMenu = new JMenu(Messages.getInstance().getText("MENU_UTILITIES")); //$NON-NLS-1$
		utilityMenu.add(deleteVersionsItem); // Allow "Remove Versions" on all platforms.
		// Deleting all files removes user data from the server, so the item is only added when the
		// allow.file.removal.from.server property is exactly "true".
		if (System.getProperty("allow.file.removal.from.server", "false").equals("true")) { // Disable this by default. This feature //$NON-NLS-1$//$NON-NLS-2$
			utilityMenu.add(deleteAllFilesItem); // will allow deletion of user's data!
		}
		// The schedule toggle is only placed in the menu on Mac; elsewhere the item is built but
		// never shown.
		if (PlatformUtils.isMac()) {
			utilityMenu.add(preScriptItem);
		}

		JMenuItem debugItem = new JMenuItem("Debugging"); //$NON-NLS-1$

		// Attach the images and the action listeners to the menu items...
		setMenuItemIcon(exitItem, "images/exit16.gif"); //$NON-NLS-1$
		setMenuItemIcon(newProfileItem, "images/new16.gif"); //$NON-NLS-1$
		setMenuItemIcon(openBrowserItem, "images/browse.gif"); //$NON-NLS-1$
		setMenuItemIcon(usingSyncrifyItem, "images/help.gif"); //$NON-NLS-1$
		setMenuItemIcon(aboutSyncrifyItem, "images/appicon16.gif"); // //$NON-NLS-1$
		setMenuItemIcon(openDataFolderItem, "images/folder_closed_16.gif");  //$NON-NLS-1$
		setMenuItemIcon(encryptDecryptItem, "images/lock.gif"); //$NON-NLS-1$
		setMenuItemIcon(seedItem, "images/seeding.gif"); //$NON-NLS-1$
		setMenuItemIcon(optionsItem, "images/httpProxy.gif"); //$NON-NLS-1$
		setMenuItemIcon(resetProfileItem, "images/reset.gif"); //$NON-NLS-1$
		setMenuItemIcon(sharedFolderItem, "images/switchToShared.gif"); //$NON-NLS-1$
		setMenuItemIcon(checkForUpdatesItem, "images/updates.gif"); //$NON-NLS-1$
		setMenuItemIcon(utilityMenu, "images/utilities.gif"); //$NON-NLS-1$
		setMenuItemIcon(deleteVersionsItem, "images/deleteVersions.gif"); //$NON-NLS-1$
		setMenuItemIcon(deleteAllFilesItem, "images/deleteAllFiles.gif"); //$NON-NLS-1$
		setMenuItemIcon(preScriptItem, "images/preScript.gif"); //$NON-NLS-1$

		preScriptItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				toggleScheduler(arg0);
			}

		});

		debugItem.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				SyncrifyDebuggingFrame frame = new SyncrifyDebuggingFrame(SyncrifyClient.this);
				frame.setVisible(true);
			}
		});

		checkForUpdatesItem.addActionListener(new ActionListener() { // Check for updates menu performer
			public void actionPerformed(ActionEvent e) {
				checkForUpdates();
			}
		});

		deleteVersionsItem.addActionListener(new ActionListener() { // Delete versions menu performer
			public void actionPerformed(ActionEvent e) {
				// In multi-profile mode the user picks the profile; otherwise the selected profile
				// and the stored server password are passed directly.
				if (AppConfig.getInstance().isMultiProfile()) {
					removeFileVersions();
				} else {
					removeFileVersions(getSelectedProfile(), serverConnectionPanel.getServerPassword(), true, null);
				}
			}
		});
		deleteAllFilesItem.addActionListener(new ActionListener() { // Delete files menu performer
			public void actionPerformed(ActionEvent e) {
				deleteAllFiles(null, false);
			}
		});

		// ///////////////// Action listeners /////////////////////////////////////////
		sharedFolderItem.addActionListener(new ActionListener() { // Shared Backup folder change
			public void actionPerformed(ActionEvent e) {
				// Changing the shared folder needs server access and is refused while a backup
				// runs, since the running backup uses the current folder.
				if (!validateServerAccess(true, false)) {
					return;
				}
				if (isBackupRunning()) {
					FileUtils.displayMessage(SyncrifyClient.this,
							Messages.getInstance().getText("MSG_SHARE_FOLDER_CHANGE_NOT_POSSIBLE_BACKUP_RUNNING"),
							Messages.getInstance().getText("MSG_CHANGE_SHARE_NOT_POSSIBLE"), true);
					return;
				}
				switchFolderType();
			}
		});
		exitItem.addActionListener(new ActionListener() { // Exit menu performer
			public void actionPerformed(ActionEvent e) {
				// Sends a closing event instead of disposing directly, so the window listener
				// registered at the end of setup still saves recent server values.
				SyncrifyClient.this.dispatchEvent(new WindowEvent(SyncrifyClient.this, WindowEvent.WINDOW_CLOSING));
			}
		});
		newProfileItem.addActionListener(new ActionListener() { // New Profile menu performer
			public void actionPerformed(ActionEvent e) {
				newProfilePerformer(e);
			}
		});
		openDataFolderItem.addActionListener(new ActionListener() { // Open Data Folder menu performer
			public void actionPerformed(ActionEvent e) {
				openDataFolder();
			}
		});
		openBrowserItem.addActionListener(new ActionListener() { // Open the web interface in the default browser
			public void actionPerformed(ActionEvent e) {
				openWebInterface();
			}
		});
		usingSyncrifyItem.addActionListener(new ActionListener() { // Help Menu
			public void actionPerformed(ActionEvent e) {
				showHelp();
			}
		});
		aboutSyncrifyItem.addActionListener(new ActionListener() { // About Menu
			public void actionPerformed(ActionEvent e) {
				AboutDialog aboutDialog = new AboutDialog(SyncrifyClient.this, AboutDialog.STYLE_PICTURE, "images/client_splash.gif"); //$NON-NLS-1$
				aboutDialog.setCancelButton(null);
				aboutDialog.setVisible(true);
			}
		});
		encryptDecryptItem.addActionListener(new ActionListener() { // Encrypt / Decrypt Menu
			public void actionPerformed(ActionEvent e) {
				JFrame frm = new EncrypterDecrypter(SyncrifyClient.this);
				frm.setVisible(true);
			}
		});
		seedItem.addActionListener(new ActionListener() { // Seeding menu item
			public void actionPerformed(ActionEvent e) {
				startSeeding();
			}
		});
		optionsItem.addActionListener(new ActionListener() { // Options Menu (in Tools)
			public void actionPerformed(ActionEvent e) {
				OptionsDialog optionsDialog = new OptionsDialog(SyncrifyClient.this);
				optionsDialog.setVisible(true);
			}
		});
		resetProfileItem.addActionListener(new ActionListener() { // Repair Local Profile...

			public void actionPerformed(ActionEvent e) {
				repairLocalProfile();
			}
		});

		// Put the menu items together
		// ========================================================================================
		if (AppConfig.getInstance().isMultiProfile()) {
			fileMenu.add(newProfileItem);
		}
		fileMenu.add(openBrowserItem);
		fileMenu.add(openDataFolderItem);
		fileMenu.addSeparator();
		fileMenu.add(exitItem);

		helpMenu.add(usingSyncrifyItem);
		helpMenu.add(aboutSyncrifyItem);

		if (PlatformUtils.isWindows() && System.currentTimeMillis() == 0) {
			helpMenu.addSeparator();
			helpMenu.add(checkForUpdatesItem);
		}

		toolsMenu.add(encryptDecryptItem);
		toolsMenu.addSeparator();
		toolsMenu.add(utilityMenu);
		toolsMenu.add(seedItem);
		toolsMenu.add(optionsItem);
		toolsMenu.add(resetProfileItem);

		// The shared folder item is only added on Windows or Mac and never in service mode; the
		// flag records that it is in the menu.
		if (!ClientSettings.getInstance().isServiceMode()) {
			if (PlatformUtils.isWindows() || PlatformUtils.isMac()) {
				toolsMenu.addSeparator();
				toolsMenu.add(sharedFolderItem);
				sharedFolderItemShown = true;
			}
		}
		menuBar.add(fileMenu);
		menuBar.add(toolsMenu);
		menuBar.add(helpMenu);
		this.setJMenuBar(menuBar);

		// //// File tree context menu //////////////////////////////////////////////////////////////

		contextMenu = new JPopupMenu();

		JMenuItem deleteProfileItem = new JMenuItem(Messages.getInstance().getText("PPM_DELETE_PROFILE")); //$NON-NLS-1$
		setMenuItemIcon(deleteProfileItem, "images/deleteProfile.gif"); //$NON-NLS-1$
		deleteProfileItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				deleteProfilePerformer(e);
			}
		});

		removeEntryItem = new JMenuItem(Messages.getInstance().getText("PPM_REMOVE_SELECTED_ENTRY")); //$NON-NLS-1$
		setMenuItemIcon(removeEntryItem, "images/deleteSchedule.gif"); //$NON-NLS-1$
		removeEntryItem.addActionListener(new ActionListener() { // Remove the selected entry
			public void actionPerformed(ActionEvent e) {
				Object comp = fileTree.getLastSelectedPathComponent();
				if (comp instanceof FileTreeNode) {
					removeFilesToBackupPerformer((FileTreeNode) comp);
				}
			}

		});
		JMenuItem addFolderItem = new JMenuItem(Messages.getInstance().getText("PPM_ADD_FILE_FOLDER")); // Add File/Folder //$NON-NLS-1$
		setMenuItemIcon(addFolderItem, "images/addFolder.gif"); //$NON-NLS-1$
		addFolderItem.addActionListener(new ActionListener() { // Add File/Folder(s)
			public void actionPerformed(ActionEvent e) {
				selectFilesToDistributePerformer(e);
			}
		});

		runBackupItem = new JMenuItem(Messages.getInstance().getText("PPM_RUN_BACKUP")); // Backup! //$NON-NLS-1$
		setMenuItemIcon(runBackupItem, "images/backup.gif"); //$NON-NLS-1$
		runBackupItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				runBackupNowPerformer(e);
			}
		});
		backupSelectedItem = new JMenuItem(Messages.getInstance().getText("PPM_RUN_SELECTED_BACKUP")); // Backup Selected Item //$NON-NLS-1$
		setMenuItemIcon(backupSelectedItem, "images/backupSelected.gif"); //$NON-NLS-1$
		backupSelectedItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				runBackupOfSelectedStuff(e);
			}
		});

		backupMenuItem = new JMenuItem(Messages.getInstance().getText("MENU_EXPLORE")); // Explore Backup //$NON-NLS-1$
		setMenuItemIcon(backupMenuItem, "images/explore.gif"); //$NON-NLS-1$
		backupMenuItem.addActionListener(new ActionListener() { // Browse backup in file browser
			public void actionPerformed(ActionEvent e) {
				Object o = fileTree.getLastSelectedPathComponent();
				if (!(o instanceof FileTreeNode)) {
					return;
				}
				exploreBackup((FileTreeNode) o);
			}
		});

		restoreFileItem = new JMenuItem(Messages.getInstance().getText("PPM_RESTORE_SELECTED_FILE")); // Restore The Selected Files //$NON-NLS-1$
		setMenuItemIcon(restoreFileItem, "images/restoreOneFile.gif"); //$NON-NLS-1$
		restoreFileItem.addActionListener(new ActionListener() { // Restore only the selected files...
			public void actionPerformed(ActionEvent e) {
				Object[] obs = fileTree.getSelectionPaths();
				// Does nothing when the tree has no selection.
				if (obs != null && obs.length > 0) {
					restoreFilesPerformer(e, false);
				}
			}
		});
		restoreFolderItem = new JMenuItem(Messages.getInstance().getText("PPM_RESTORE_SELECTED_FOLDER")); // Restore folder (full path)
		setMenuItemIcon(restoreFolderItem, "images/restoreOneFile.gif"); //$NON-NLS-1$
		restoreFolderItem.addActionListener(new ActionListener() { // Restore the selected folder...

			public void actionPerformed(ActionEvent e) {
				Object[] obs = fileTree.getSelectionPaths();
				if (obs != null && obs.length > 0) {
					restoreFilesPerformer(e, true);
				}
			}
		});
		restoreVersionItem = new JMenuItem(Messages.getInstance().getText("PPM_RESTORE_PREVIOUS_VERSION")); // Restore Older Versions //$NON-NLS-1$
		setMenuItemIcon(restoreVersionItem, "images/restoreOlderVersions.gif"); //$NON-NLS-1$
		restoreVersionItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (showRestoreOlderVersionsDialog() == false) {
					return;
				}
				restoreFilesPerformer(e, false);
			}
		});
		JMenuItem restoreItem = new JMenuItem(Messages.getInstance().getText("PPM_RESTORE_ALL_FILES")); // Restore All Files //$NON-NLS-1$
		setMenuItemIcon(restoreItem, "images/restore.gif"); //$NON-NLS-1$
		restoreItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				int answer = JOptionPane.showConfirmDialog(SyncrifyClient.this, Messages.getInstance().getText("CONFIRM_RESTORE_ALL_FILES"), "Syncrify", JOptionPane.YES_NO_OPTION);
				// Only an explicit No cancels; closing the dialog returns a different value and
				// the restore still runs.
				if (answer == JOptionPane.NO_OPTION) {
					return;
				}
				restoreAllFilesFrom(getSelectedProfile());
			}
		});
		selectionFilterItem = new JMenuItem(Messages.getInstance().getText("PPM_SELECTION_FILTER")); // Selection Filter //$NON-NLS-1$
		setMenuItemIcon(selectionFilterItem, "images/filter.gif"); //$NON-NLS-1$
		selectionFilterItem.addActionListener(new ActionListener() { // Selection Filter...
			public void actionPerformed(ActionEvent e) {
				FileNameFilterDialog dialog = new FileNameFilterDialog(SyncrifyClient.this);
				dialog.setVisible(true);
			}
		});
		diffReportItem = new JMenuItem(Messages.getInstance().getText("PPM_FILE_DIFF_REPORT")); // File Difference Reports //$NON-NLS-1$
		setMenuItemIcon(diffReportItem, "images/report.gif"); //$NON-NLS-1$
		diffReportItem.addActionListener(new ActionListener() { // File difference report...
			public void actionPerformed(ActionEvent e) {
				createDiffReport();
			}
		});
		blockDiffItem = new JMenuItem(Messages.getInstance().getText("PPM_BLOCK_DIFF")); // Block Differencing //$NON-NLS-1$
		setMenuItemIcon(blockDiffItem, "images/blockDiff.gif"); //$NON-NLS-1$
		blockDiffItem.addActionListener(new ActionListener() { // Block Diffing...
			public void actionPerformed(ActionEvent e) {
				new BlockDiffingProtector(SyncrifyClient.this, null);
			}
		});

		final JMenuItem sqlServerItem = new JMenuItem("MS SQL Server"); //$NON-NLS-1$
		setMenuItemIcon(sqlServerItem, "images/mssql.gif"); //$NON-NLS-1$
		sqlServerItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				Object comp = fileTree.getLastSelectedPathComponent();
				if (!(comp instanceof FileTreeNode)) {
					return; // Maybe this is a null object...
				}
				RestorePlugin aPlugin = null;
				FileTreeNode ftn = (FileTreeNode) comp;
				// A node without a plugin tag passes null, which the plugin editor treats as
				// creating a new entry.
				if (ftn.getTag(0) != null && ftn.getTag(0) instanceof RestorePlugin) {
					aPlugin = (RestorePlugin) ftn.getTag(0);
				}
				SQLDBPlugin.getInstance().edit(SyncrifyClient.this, aPlugin, ftn);
			}
		});

		final JMenuItem mySQLItem = new JMenuItem("MySQL"); //$NON-NLS-1$
		setMenuItemIcon(mySQLItem, "images/mysql.gif"); //$NON-NLS-1$
		mySQLItem.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				Object comp = fileTree.getLastSelectedPathComponent();
				if (!(comp instanceof FileTreeNode)) {
					return; // Maybe this is a null object...
				}
				RestorePlugin aPlugin = null;
				FileTreeNode ftn = (FileTreeNode) comp;
				if (ftn.getTag(0) != null && ftn.getTag(0) instanceof RestorePlugin) {
					aPlugin = (RestorePlugin) ftn.getTag(0);
				}
				MySQLPlugin.getInstance().edit(SyncrifyClient.this, aPlugin, ftn);
			}
		});
		final JMenuItem exchangeItem = new JMenuItem("MS Exchange"); // MS Exchange
		setMenuItemIcon(exchangeItem, "images/exchange.gif"); //$NON-NLS-1$
		exchangeItem.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				Object comp = fileTree.getLastSelectedPathComponent();
				if (!(comp instanceof FileTreeNode)) {
					return; // Maybe this is a null object...
				}
				RestorePlugin aPlugin = null;
				FileTreeNode ftn = (FileTreeNode) comp;
				if (ftn.getTag(0) != null && ftn.getTag(0) instanceof RestorePlugin) {
					aPlugin = (RestorePlugin) ftn.getTag(0);
				}
				ExchangePlugin.getInstance().edit(SyncrifyClient.this, aPlugin, ftn);
			}
		});

		final JMenuItem bareMetalItem = new JMenuItem("Bare Metal");
		setMenuItemIcon(bareMetalItem, "images/bareMetal.gif"); //$NON-NLS-1$
		bareMetalItem.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				// Stays null unless the selected node's first tag is a bare metal plugin, in which
				// case savePlugin creates a new one.
				BareMetalPlugin aPlugin = null;

				Object comp = fileTree.getLastSelectedPathComponent();
				if (comp instanceof FileTreeNode) {
					if (((FileTreeNode) comp).getTag(0) instanceof BareMetalPlugin) {
						aPlugin = (BareMetalPlugin) ((FileTreeNode) comp).getTag(0);
					}
				}
				savePlugin(aPlugin);
			}
		});

		final JMenuItem preScriptInCtx = new JMenuItem(Messages.getInstance().getText("PPM_PRE_SCRIPT")); // Pre Backup
		setMenuItemIcon(preScriptInCtx, "images/preScript.gif"); //$NON-NLS-1$
		preScriptInCtx.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				editScript(true);
			}
		});
		final JMenuItem postScriptInCtx = new JMenuItem(Messages.getInstance().getText("PPM_POST_SCRIPT"));  // Post Backup
		setMenuItemIcon(postScriptInCtx, "images/postScript.gif"); //$NON-NLS-1$
		postScriptInCtx.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				editScript(false);
			}
		});

		modifyPluginItem = new JMenuItem(Messages.getInstance().getText("BTN_MODIFY_SCHED")); // Modify Plugins //$NON-NLS-1$
		modifyPluginItem.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				Object comp = fileTree.getLastSelectedPathComponent();
				if (comp instanceof FileTreeNode) {
					Object aTag = ((FileTreeNode) comp).getTag(0);
					if (aTag instanceof SQLDBPlugin) {
						SQLDBPlugin.getInstance().edit(SyncrifyClient.this, (SQLDBPlugin) aTag, (FileTreeNode) comp);
					} else if (aTag instanceof MySQLPlugin) {
						MySQLPlugin.getInstance().edit(SyncrifyClient.this, (MySQLPlugin) aTag, (FileTreeNode) comp);
					} else if (aTag instanceof ExchangePlugin) {
						ExchangePlugin.getInstance().edit(SyncrifyClient.this, (ExchangePlugin) aTag, (FileTreeNode) comp);
					} else if (aTag instanceof BareMetalPlugin) {
						savePlugin((BareMetalPlugin) aTag);
					}
				}
			}
		});
		setMenuItemIcon(modifyPluginItem, "images/modifyPlugin.gif"); //$NON-NLS-1$

		contextSubMenu = new JMenu("Plugins"); //$NON-NLS-1$

		JMenu pluginMenu = new JMenu(Messages.getInstance().getText("PPM_NEW")); // New //$NON-NLS-1$

		pluginMenu.add(preScriptInCtx);
		pluginMenu.add(postScriptInCtx);
		// SQL Server, Exchange and bare metal plugins are only offered on Windows; MySQL and the
		// scripts are offered everywhere.
		if (PlatformUtils.isWindows()) {
			pluginMenu.add(sqlServerItem);
		}
		pluginMenu.add(mySQLItem);
		if (PlatformUtils.isWindows()) {
			pluginMenu.add(exchangeItem);
		}
		if (PlatformUtils.isWindows()) {
			pluginMenu.add(bareMetalItem);
		}
		contextSubMenu.add(modifyPluginItem);
		contextSubMenu.add(pluginMenu);
		setMenuItemIcon(contextSubMenu, "images/plugin.gif"); //$NON-NLS-1$
		setMenuItemIcon(pluginMenu, "images/newPlugin.gif"); //$NON-NLS-1$

		contextMenu.add(backupMenuItem);
		contextMenu.add(addFolderItem);
		contextMenu.addSeparator();
		contextMenu.add(selectionFilterItem); // Selection Filter...
		contextMenu.add(diffReportItem); // File Difference Reports...
		// Block differencing is shown for the English language or when the show.block.diff
		// property is "true".
		if (AppConfig.getInstance().getLanguage().equalsIgnoreCase("en") || System.getProperty("show.block.diff", "false").equals("true")) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			// Only in the English version unless explicitly enabled...
			contextMenu.add(blockDiffItem);
		}

		restoreMenu = new JMenu(restoreButtonText); // Restore
		restoreMenu.add(restoreFileItem); // Restore selected files
		restoreMenu.add(restoreVersionItem); // Restore files from previous versions
		restoreMenu.add(restoreFolderItem); // Restore selected folder
		restoreMenu.add(restoreItem); // Restore all files for the profile

		backupMenu = new JMenu(backupButtonText); // Backup
		backupMenu.add(backupSelectedItem); // Backup selected file
		backupMenu.add(runBackupItem); // Backup everything

		contextMenu.add(contextSubMenu);
		contextMenu.addSeparator();

		contextMenu.add(backupMenu);
		contextMenu.add(restoreMenu);

		contextMenu.addSeparator();
		contextMenu.add(removeEntryItem); // Remove Selected Entry
		if (AppConfig.getInstance().isMultiProfile()) {
			contextMenu.add(deleteProfileItem); // Delete profile...
		}
		// The popup must be built before it is attached, since the tree shows it on the platform's
		// popup trigger.
		fileTree.setComponentPopupMenu(contextMenu);
		// Runs each time the popup opens, so enabled states and labels always reflect the current
		// selection rather than the state at creation.
		contextMenu.addPopupMenuListener(new PopupMenuListener() { // To show/hide the menu items based on the selection...

			public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
				FileTreeNode selected = null;
				boolean displayOnlyBasicMenu = false;
				try {
					if (fileTree.getSelectionPaths() == null || fileTree.getSelectionPaths().length != 1) {
						displayOnlyBasicMenu = true;
					} else {
						// Only reached with exactly one selection path, so the last selected
						// component is the single selected node; the cast assumes every tree node
						// is a FileTreeNode, and any RuntimeException here falls back to the basic
						// menu.
						selected = (FileTreeNode) fileTree.getLastSelectedPathComponent();
						if (selected == null || selected.isRoot()) {
							displayOnlyBasicMenu = true;
						}
					}
				} catch (RuntimeException ignore) {
					ignore.printStackTrace();
					displayOnlyBasicMenu = true;
				}
				deleteProfileItem.setEnabled(true);
				boolean processContext2 = true;
				// Set when zero or several paths are selected, when the root is selected, or when
				// reading the selection failed.
				if (displayOnlyBasicMenu) { // No single node selected...
					deleteAllFilesItem.setEnabled(false);
					modifyPluginItem.setEnabled(false);
					blockDiffItem.setEnabled(false);
					selectionFilterItem.setEnabled(false);
					backupMenu.setEnabled(false);
					restoreMenu.setEnabled(false);
					removeEntryItem.setEnabled(false);
					backupMenuItem.setEnabled(false);
					backupSelectedItem.setText(Messages.getInstance().getText("PPM_RUN_SELECTED_BACKUP")); // Backup Selected File

					// Clearing the node makes the checks below disable the plugin submenu and
					// return early.
					selected = null; // A null selection leads to a basic menu.
					processContext2 = false;
				} else {
					deleteAllFilesItem.setEnabled(true);

					modifyPluginItem.setEnabled(true);
					blockDiffItem.setEnabled(true);
					selectionFilterItem.setEnabled(true);
					backupMenu.setEnabled(true);
					restoreMenu.setEnabled(true);
					removeEntryItem.setEnabled(true);

					backupMenuItem.setEnabled(true);

					// A leaf is treated as a single file and any other node as a folder, which
					// only changes the item's label.
					if (selected.isLeaf()) {
						backupSelectedItem.setText(Messages.getInstance().getText("PPM_RUN_SELECTED_BACKUP")); // Backup Selected File
					} else {
						backupSelectedItem.setText(Messages.getInstance().getText("PPM_RUN_SELECTED_BACKUP2")); //$NON-NLS-1$
					}
				}
				FileTreeNode pluginFound = null;
				Object aTag = null;
				resetProfileItem.setEnabled(true);
				sharedFolderItem.setEnabled(true);
				restoreMenu.setEnabled(true);
				backupMenu.setEnabled(true);
				if (selected == null) {
					contextSubMenu.setEnabled(false);
					return;
				} else {
					contextSubMenu.setEnabled(true);
				}
				// Plugin tags sit on the included folder node, so a file or subfolder selected
				// deeper in the tree is replaced by its included folder before tags are scanned;
				// if none is found, the selected node itself is scanned.
				FileTreeNode temp = findIncludedFolder(selected);
				if (temp != null) {
					selected = temp;
				}
				pluginFound = null;
				// Tag index i is used as a child index below, so this relies on the node's tags
				// and children being kept in the same order.
				for (int i = 0; i < selected.getTagCount(); i++) {
					if (selected.getTag(i) != null && selected.getTag(i) instanceof RestorePlugin) {
						aTag = selected.getTag(i);
						// Only these four plugin types count as a plugin selection; the first
						// match wins and ends the scan.
						if (aTag instanceof SQLDBPlugin || aTag instanceof MySQLPlugin || aTag instanceof BareMetalPlugin || aTag instanceof ExchangePlugin) {
							pluginFound = (FileTreeNode) selected.getChildAt(i);
							break;
						}
						// Reached for each BackupPlugin tag of any other type, so several such
						// tags show the message several times during one popup.
						FileUtils.displayMessage(SyncrifyClient.this, Messages.getInstance().getText("PPM_MULTIPLE_PLUGINS_WARNING"), "Unknown plugin(s) found!", true);
					}
				}

				if (pluginFound != null) { // We found a plugin. Disable a bunch of stuff...
					restoreFolderItem.setEnabled(true);
					runBackupItem.setEnabled(true);
					runBackupItem.setToolTipText(null);
					sharedFolderItem.setEnabled(false);
					sharedFolderItem.setToolTipText(Messages.getInstance().getText("SHARED_MENU_IS_NOT_AVAILABLE"));
					backupSelectedItem.setText(Messages.getInstance().getText("PPM_PLUGIN_SELECTED")); // Plugin Selected
					if (aTag instanceof SQLDBPlugin) {
						backupSelectedItem.setText(Messages.getInstance().getText("MENU_SQL_SERVER_SEL"));
					} else if (aTag instanceof MySQLPlugin) {
						backupSelectedItem.setText(Messages.getInstance().getText("MENU_MYSQL_SEL"));
					} else if (aTag instanceof ExchangePlugin) {
						backupSelectedItem.setText(Messages.getInstance().getText("MENU_EXCHANGE_SEL"));
					} else if (aTag instanceof BareMetalPlugin) {
						selectionFilterItem.setEnabled(false);
						backupSelectedItem.setText(Messages.getInstance().getText("MENU_BARE_METAL_SEL"));
					}
					// A restore point count above one keeps version restore available but blocks
					// profile repair; with one or fewer, restoring older versions is disabled
					// instead.
					if (pluginFound.getRestorePoint() > 1) { // There are multiple restore points...
						resetProfileItem.setEnabled(false);
						resetProfileItem.setToolTipText(Messages.getInstance().getText("PLUGIN_IS_SELECTED"));
					} else {
						restoreVersionItem.setEnabled(false);
						restoreVersionItem.setToolTipText(Messages.getInstance().getText("PLUGIN_SELECTED_ONE_RESTORE_POINT")); // Plugin selected for a single restore point...
					}
					// A plugin selection skips the shared folder and restore-folder checks below,
					// since those were set above.
					processContext2 = false;
				}
				if (processContext2) {
					if (!ClientSettings.getInstance().isServiceMode() && !PlatformUtils.isWindows() && !PlatformUtils.isMac()) {
						sharedFolderItem.setEnabled(false);
					} else {
						// Look for a bare metal plugin in the full list...
						boolean found = false;
						// Even with no plugin on the selected node, a bare metal plugin anywhere
						// in the profile blocks switching to a shared folder.
						for (int i = 0; i < plugins.size(); i++) {
							if (plugins.get(i) instanceof BareMetalPlugin) {
								found = true;
								break;
							}
						}
						if (found) {
							sharedFolderItem.setEnabled(false);
							sharedFolderItem.setToolTipText(Messages.getInstance().getText("SHARED_MENU_IS_NOT_AVAILABLE"));
						} else {
							sharedFolderItem.setEnabled(true);
						}
					}
					restoreFolderItem.setEnabled(true);
					runBackupItem.setEnabled(true);
				}

				// Let's now see if the selected entry is 2-way sync'd or shared.
				if (getServerUrl(false).startsWith(BackupUtil.STR_JARGON)) { // Folder sharing...
					runBackupItem.setEnabled(false);
					runBackupItem.setToolTipText(Messages.getInstance().getText("RUN_BACKUP_NOT_AVAILABLE_FOR_SHARED_FOLDERS"));
				}
				else if (selected == null || ((FileTreeNode) selected).getTwoWaySyncFlag() == false || !ClientSettings.getInstance().isServiceMode()) {
					runBackupItem.setEnabled(false);
					runBackupItem.setToolTipText(Messages.getInstance().getText("BACKUP_ALL_NOT_AVAILABLE_ADMIN_FOLDERS"));
				} else {
					runBackupItem.setEnabled(true);
					runBackupItem.setToolTipText(null);
				}
				deleteProfileItem.setEnabled(true);
				if (pluginFound != null) {
					deleteProfileItem.setEnabled(false);

				}
				// With profiles present but none selected, the first combo entry stands in, so
				// deletion of all files stays enabled whenever the combo holds any profile.
				String selectedProfileName = null;
				if (profileCombo.getItemCount() > 0) {
					selectedProfileName = (String) profileCombo.getSelectedItem();
					if (selectedProfileName == null) {
						selectedProfileName = ConfigCollection.getUserDefinedProfileNameFor(profileCombo.getItemAt(0));
					} else {
						selectedProfileName = ConfigCollection.getUserDefinedProfileNameFor(selectedProfileName.toString());
					}
				} else {
					selectedProfileName = null;
				}
				deleteAllFilesItem.setEnabled(selectedProfileName != null);
				AppConfig ac = AppConfig.getInstance();
				// Plugins, scripts and block differencing are only editable in multi-profile mode;
				// single-profile mode disables them on every popup.
				if (ac.isMultiProfile()) {
					blockDiffItem.setEnabled(true);
					modifyPluginItem.setEnabled(true);
					preScriptInCtx.setEnabled(true);
					postScriptInCtx.setEnabled(true);
					sqlServerItem.setEnabled(true);
					mySQLItem.setEnabled(true);
					exchangeItem.setEnabled(true);
					bareMetalItem.setEnabled(true);
				} else {
					blockDiffItem.setEnabled(false);
					modifyPluginItem.setEnabled(false);
					// Disable all plugins
					preScriptInCtx.setEnabled(false);
					postScriptInCtx.setEnabled(false);
					sqlServerItem.setEnabled(false);
					mySQLItem.setEnabled(false);
					exchangeItem.setEnabled(false);
					bareMetalItem.setEnabled(false);
				}
			}

			public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
			}

			public void popupMenuCanceled(PopupMenuEvent e) {
			}
		});

		// ########################################################################################
		this.setLayout(new BorderLayout());

		// Windows windows open narrower than on other platforms; height is 500 in both cases.
		int width = 910;

		if (PlatformUtils.isWindows()) {
			width = 780;
		}
		this.setSize(width, 500);

		// Let's do the branding panel at the top of the window...
		if (brandingPanel == null) {

			String brandingImage = AppConfig.getInstance().getProperties().getProperty("client.branding.image", "");  //$NON-NLS-1$ //$NON-NLS-2$
			String brandingColor = AppConfig.getInstance().getProperties().getProperty("client.branding.bkColor", "");  //$NON-NLS-1$ //$NON-NLS-2$
			boolean alignRight = AppConfig.getInstance().getProperties().getProperty("client.branding.image.rightAlign", "false").equals("true"); //$NON-NLS-1$ //$NON-NLS-2$

			// An empty or missing image setting gives a plain panel, and the background colour is
			// then not applied.
			if (brandingImage != null && brandingImage.length() != 0) {
				brandingPanel = new BrandingPanel(brandingImage, brandingColor, true, alignRight);
			} else {
				brandingPanel = new JPanel();
			}

			FlowLayout fl = new FlowLayout();
			fl.setAlignment(FlowLayout.LEFT);
			brandingPanel.setLayout(fl);

			// Main branding panel is created. Let's start adding other components to it...
			////// Let's first attach the 'Exit' button at the upper left corner
			if (exitButton == null) {
				exitButton = new JButton();
				exitButton.setToolTipText(Messages.getInstance().getText("TTP_BTN_EXIT")); //$NON-NLS-1$
				setButtonIcon(exitButton, "images/exit.gif"); //$NON-NLS-1$
				exitButton.setPreferredSize(new Dimension(35, 35));
				exitButton.addMouseListener(new MouseAdapter() {
					public void mouseClicked(MouseEvent e) {
						SyncrifyClient.this.dispatchEvent(new WindowEvent(SyncrifyClient.this, WindowEvent.WINDOW_CLOSING));
					}
				});
			}
			brandingPanel.add(exitButton);

			// Let us add the profile combo...
			boolean b = AppConfig.getInstance().isMultiProfile();
			// The new-profile button, label and profile combo are only shown in multi-profile
			// mode, though the combo is always filled from the profile list.
			if (b) {
				brandingPanel.add(getNewProfileButton());
			}
			JLabel profileLabel = new JLabel("        " + Messages.getInstance().getText("LBL_AVAILABLE_PROFILES") + ":"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			if (b) {
				brandingPanel.add(profileLabel);
			}
			profileCombo.setPreferredSize(new Dimension(200, 23));
			final SyncrifyClient frame = this;
			profileCombo.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					frame.profileChanged(e);
				}
			});
			profileCombo.addMouseListener(new MouseAdapter() {
				public void mouseClicked(MouseEvent e) {
					profileComboClicked(e);
				}
			});
			// Listeners are attached before the list loads, so loading may already fire
			// profileChanged.
			loadProfileList();
			if (b) {
				brandingPanel.add(profileCombo);
			}
		}
		this.add(brandingPanel, BorderLayout.PAGE_START);

		// //////////////////////////////////////////////////////////// //
		// //////// Left panel displays the file tree //////////////////////////////////////
		// //////////////////////////////////////////////////////////// //
		JScrollPane fileListSp = null;

		{// Show the header label for the file tree panel
			GradientLabel headerLabel = new GradientLabel();
			headerLabel.setText(" " + Messages.getInstance().getText("LBL_FILE_TREE_HEADER")); //$NON-NLS-1$ //$NON-NLS-2$
			headerLabel.setHeaderColor(Color.gray);
			headerLabel.setPreferredSize(new Dimension(10, 26));

			fileListSp = new JScrollPane();
			leftPanel.setLayout(new BorderLayout());
			leftPanel.add(headerLabel, BorderLayout.NORTH);
			leftPanel.add(fileListSp, BorderLayout.CENTER);

			fileListSp.getViewport().add(fileTree);

			// Let us configure the tree; this frame is attached as its TreeWillExpandListener
			fileTree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
			fileTree.setCellRenderer(new FileTreeCellRenderer());

			fileTree.setShowsRootHandles(true);
			// The frame itself handles expansion events, so child nodes can be filled in as
			// folders open.
			fileTree.addTreeWillExpandListener(this);
			fileTree.addMouseListener(new MouseAdapter() {
				public void mouseClicked(MouseEvent e) {
					fileTreeMouseClicked(e);
				}
			});
		}

		// Show the header label for the options panel
		GradientLabel rightHeaderLabel = new GradientLabel();
		rightHeaderLabel.setText(" " + Messages.getInstance().getText("LBL_OPTIONS_HEADER")); //$NON-NLS-1$ //$NON-NLS-2$
		rightHeaderLabel.setHeaderColor(Color.gray);
		rightHeaderLabel.setPreferredSize(new Dimension(10, 26));

		rightPanel.setLayout(new BorderLayout());
		rightPanel.add(rightHeaderLabel, BorderLayout.NORTH);
		rightPanel.add(createCenterPanel(), BorderLayout.CENTER);
		rightPanel.add(createBottomPanel(), BorderLayout.SOUTH);

		// Let us now create a SPLIT panel
		JSplitPane mainPanel = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, leftPanel, rightPanel);
		mainPanel.setOneTouchExpandable(true);
		mainPanel.setDividerLocation(250);

		this.add(mainPanel, BorderLayout.CENTER);

		this.add(statusDisplay, BorderLayout.PAGE_END);

		// Older schedule settings are converted before the profile is loaded, so the loaded
		// profile sees the new form.
		migrateOlderScheduler();
		loadProfile(false, false, false);
		// Nothing configured yet: suggest the usual user folders
		if ((plugins == null || plugins.size() <= 0)
				&& includedFileHolders.size() <= 0
				&& profileCombo.getModel().getSize() <= 1) {

			boolean explore = false;
			String home = System.getProperty("user.home"); // //$NON-NLS-1$

			File desktop = new File(home, "Desktop"); //$NON-NLS-1$
			if (desktop.exists()) {
				addDefaultFolder(desktop);
				explore = true;
			}

			File docs = new File(home, "Documents"); //$NON-NLS-1$
			if (docs.exists()) {
				addDefaultFolder(docs);
				explore = true;
			} else {
				docs = new File(home, "My Documents"); //$NON-NLS-1$
				if (docs.exists()) {
					addDefaultFolder(docs);
					explore = true;
				}
			}
			File music = new File(home, "Music"); //$NON-NLS-1$
			if (music.exists()) {
				addDefaultFolder(music);
				explore = true;
			} else {
				music = new File(home, "My Music"); //$NON-NLS-1$
				if (music.exists()) {
					addDefaultFolder(music);
					explore = true;
				}
			}
			File photos = new File(home, "Pictures"); //$NON-NLS-1$
			if (photos.exists()) {
				addDefaultFolder(photos);
				explore = true;
			} else {
				photos = new File(home, "My Pictures"); //$NON-NLS-1$
				if (photos.exists()) {
					addDefaultFolder(photos);
					explore = true;
				}
			}
			File videos = new File(home, "Videos"); //$NON-NLS-1$
			if (videos.exists()) {
				addDefaultFolder(videos);
				explore = true;
			} else {
				videos = new File(home, "My Videos"); //$NON-NLS-1$
				if (videos.exists()) {
					addDefaultFolder(videos);
					explore = true;
				}
			}
			if (explore == true) {
				// The wizard starts on its own thread after a two second pause, letting the window
				// finish showing first; an interrupt only shortens the pause.
				Runnable run = new Runnable() {
					public void run() {
						try {
							Thread.sleep(2000);
						} catch (InterruptedException ignore) {
						}
						runConfigurationWizard();
					}
				};
				Thread t = new Thread(run);
				t.start();
			}
		}

		this.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				// Runs for both the Exit menu item and the exit button, since both raise the same
				// closing event.
				saveRecentServerValues();
			}
		});
		updateScheduleMenuText();
	}

	/**
	 * This method initiates the Seeding process.
	 */
	protected final void startSeeding() {

		// Seeding only proceeds when the profile count is zero; otherwise it returns without
		// asking.
		if (getProfileCount() > 0) {
			return;
		}

		String question = Messages.getInstance().getText("PROMPT_B4_SEEDING"); //$NON-NLS-1$
		if (askYesNo(question)) {
			// The busy state is cleared after the restore returns; an exception from process
			// leaves the window marked busy.
			FileUtils.setBusy(SyncrifyClient.this, true);

			final String profileName = getSelectedProfile();
			BackupProfile bp = new BackupProfile(profileName);

			FileRestorer fr = new FileRestorer(SyncrifyClient.this);
			fr.process(bp);

			FileUtils.setBusy(SyncrifyClient.this, false);
		}
	}

	/**
	 * A null plugin creates a new bare metal entry with empty parameters; an existing one has its
	 * own parameter objects edited in place.
	 */
	protected final void savePlugin(BareMetalPlugin aPlugin) {
		boolean newEntry = false;
		BareMetalParams ipp;
		PrePostParams ppe;

		if (aPlugin == null) {
			aPlugin = new BareMetalPlugin();
			ipp = new BareMetalParams();
			ppe = new PrePostParams();
			newEntry = true;
		} else { // Transfer the values to the Dialog and modify...
			ppe = aPlugin.getPrePostParams();
			ipp = aPlugin.getBareMetalParams();
		}

		BareMetalParamsDialog dialog = new BareMetalParamsDialog(SyncrifyClient.this);
		// Nothing changes when the dialog is cancelled, so the existing plugin keeps its values
		// and no new entry is added.
		if (dialog.showDialog(ipp, ppe)) {

			aPlugin.setBareMetalParams(ipp);
			aPlugin.setPrePostParams(ppe);
			// Called for its side effect only; the returned URL is ignored.
			getServerUrl(true);
			aPlugin.setModified(true);

			// Only a new plugin is added to the list and tree; an edited one is already present
			// and only marked modified.
			if (newEntry) {
				plugins.add(aPlugin);
				addPluginNode(aPlugin);
			}
			// Marking the profile changed enables Apply; the tree reload shows the new or edited
			// plugin node.
			applyButton.setEnabled(true);
			defaultTreeModel.reload();
			fileTree.repaint();
		}
	}
}
