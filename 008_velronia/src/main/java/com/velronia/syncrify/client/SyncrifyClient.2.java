/*
 * Builds the main window of a backup client: a menu bar, a right-click menu on the file tree, a
 * top bar with exit and new-profile buttons and a profile chooser, a split pane with the file tree
 * on the left and profile fields, tabs and action buttons on the right, and a status strip along
 * the bottom. Each listener is handed this frame and works on the package-visible fields declared
 * here, such as the selected-file lists, the progress bar and the run flags. After layout the
 * constructor refreshes menu state and loads the current profile. When nothing is configured yet,
 * it adds standard home folders to the tree. It then takes at most one start-up step for service
 * registration or the disk move, and opens the status viewer last.
 */
package com.velronia.syncrify.client;

import com.velronia.common.gui.FileSelectionTree;
import com.velronia.common.gui.FileSelectionTreeListener;
import com.velronia.ui.widgets.GradientLabel;
import com.velronia.common.gui.panel.ImagePanel;
import com.velronia.ui.status.StatusLabelPanel;
import com.velronia.archive.OsDetector;
import com.velronia.common.util.logging.LogWriter;
import com.velronia.syncrify.support2.Branding;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.KeyListener;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JPopupMenu;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.border.BevelBorder;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.SoftBevelBorder;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeSelectionModel;

/**
 * The frame is its own listener for tree selection, file callbacks, transfers, key presses in the
 * profile fields and tree expansion, so those events come back into methods of this same object.
 */
public class SyncrifyClient extends JFrame implements FileSelectionTreeListener, FileCallback, TransferListener, KeyListener, TreeWillExpandListener {
	/**
	 * Raw lists, so element types are not checked; the constructor only reads their sizes to
	 * decide whether to seed the tree with default folders.
	 */
	List includedFileHolders = new ArrayList<>();
	private List folderList = new ArrayList<>();
	private JMenuBar menuBar;
	JButton actionButton;
	private JButton  firstButton;
	private JButton cancelButton;  
	private JPanel buttonPanel;
	private JPanel mainPanel = new JPanel();
	private JPanel rightPanel = new JPanel();
	/**
	 * The model starts with a null root, so the tree is empty until a root is set; fileTree
	 * further down is built on this model, which works only because field initializers run in the
	 * order they are written.
	 */
	private DefaultMutableTreeNode rootNode = null;
	DefaultTreeModel treeModel =new DefaultTreeModel( rootNode);
	private JMenu menu2, menu3;
	JMenu optionsMenu;
	private JMenuItem menuItem13; 
	private JPopupMenu popupMenu;   
	/**
	 * Package-private so the many listener classes given this frame can enable, disable or relabel
	 * these items directly.
	 */
	JMenuItem menuItem1,  menuItem2, menuItem3, editFileMenuItem, addFolderMenuItem,  menuItem6, deleteVersionMenuItem, menuItem8, backupMenuItem, menuItem12;
	private JMenuItem menuItem10, autoRunMenuItem;
	JProgressBar progressBar;
	JLabel progressLabel;
	private JLabel hintLabel;
	JLabel infoLabel;
	JTextField profileNameField;
	JTextField serverField;
	JTextField pathField;
	JTextField userIdField;
	JPasswordField passwordField;
	JButton actionButton3;
	JButton actionButton4;
	private JTabbedPane tabbedPane;
	/**
	 * modelComboBox is filled from profileNames when the field initializers run, before the
	 * constructor body builds anything else.
	 */
	StatusLabelPanel fileStatusModel = new StatusLabelPanel();
	JComboBox modelComboBox = new JComboBox<>(profileNames);
	/**
	 * Shared by all instances; the constructor copies backupButtonText and cacheDir into menu and
	 * button labels at the moment it runs, so later changes to these fields do not relabel
	 * existing components.
	 */
	static String backupButtonText;
	private static String abortingButtonText;
	private static String backupButtonTooltip;
	static String cacheDir;
	static int lastStatusCode = -1;
	JCheckBox checkBox3 = null;
	private JComboBox maxSizeComboBox = new JComboBox<>();  
	private EmptyBorder emptyBorder = new EmptyBorder(5, 5, 5, 5);
	/**
	 * The tree receives this frame before the constructor body has run, so fields declared below
	 * still hold their defaults if the tree calls back at that point.
	 */
	FileSelectionTree fileTree = new FileSelectionTree(treeModel, this);
	int lastSelectedIndex = -1;
	/**
	 * Run state read and written by the listeners; all start cleared: false flags, no pending
	 * action and a zero count.
	 */
	boolean inProgress = false;
	boolean stopRequested = false;
	String pendingAction = null;
	int activeCount = 0;
	/**
	 * Set true by the constructor only when the shared data folder item is shown; it then makes
	 * the end of the constructor start the disk move instead of the macOS service step.
	 */
	boolean canBackup = false;
	boolean profileChanged = false;
	ClientContext context = new ClientContext();
	private String lastStatus = "";
	int retryCount = 0;
	boolean firstLoad = true;
	private String disableAutoRunText, enableAutoRunText;
	/**
	 * Builds every component in one pass and wires each listener to this frame; updateMenuState,
	 * loadProfile and the default-folder check run only after all the fields they could touch
	 * exist.
	 */
	public SyncrifyClient() {
		new CompoundBorder(new SoftBevelBorder(SoftBevelBorder.LOWERED), new EmptyBorder(5, 5, 5, 5));
		// Logs the working directory first, tagged with this frame.
		LogWriter.write(20000, this, "Working directory: " + System.getProperty("user.dir"));
		setAppIcon();
		    
		// The result is discarded; the call only makes sure the instance exists before the menus
		// ask it for the app name and branding flags.
		Branding.getInstance(); 

		menuBar = new JMenuBar(); 
		 
		// autoRunMenuItem starts out with disableAutoRunText; refreshAutoRunMenuText near the end
		// of the constructor may change it.
		enableAutoRunText = Messages.getInstance().getString( "MENU_UNREGISTER_SERVICE");
		disableAutoRunText = Messages.getInstance().getString( "MENU_REGISTER_SERVICE");
		
		JMenu fileMenu = new JMenu( Messages.getInstance().getString( "MENU_FILE"));
		JMenu toolsMenu = new JMenu(Messages.getInstance().getString( "MENU_TOOLS"));
		JMenu helpMenu = new JMenu(Messages.getInstance().getString( "MENU_HELP"));

		JMenuItem exitMenuItem = new JMenuItem(Messages.getInstance().getString( "MENU_EXIT"));
		JMenuItem addProfileMenuItem = new JMenuItem(Messages.getInstance().getString( "MENU_ADD_PROFILE"));
		JMenuItem openBrowserMenuItem = new JMenuItem(Messages.getInstance().getString( "MENU_OPEN_BROWSER"));
		// The help and about labels get the branded application name filled into their message
		// templates.
		JMenuItem helpMenuItem = new JMenuItem(Messages.getInstance().getFormatted( "MENU_USING_SYNCRIFY", Branding.getInstance().getAppName()));
		JMenuItem aboutMenuItem = new JMenuItem(Messages.getInstance().getFormatted( "MENU_ABOUT_SYNCRIFY", Branding.getInstance().getAppName()));
		JMenuItem openDataFolderMenuItem = new JMenuItem(Messages.getInstance().getString("MENU_OPEN_DATA_FOLDER"));
		JMenuItem encryptionMenuItem = new JMenuItem(Messages.getInstance().getString( "MENU_ENCRYPT_DECRYPT_FILES"));
		JMenuItem createDataFileMenuItem = new JMenuItem(Messages.getInstance().getString( "MENU_INITIALIZE_SEEDING"));
		JMenuItem proxyMenuItem = new JMenuItem(Messages.getInstance().getString( "MENU_OPTIONS"));
		menuItem13 = new JMenuItem(Messages.getInstance().getString( "MENU_SHARED_DATA_FOLDER"));
		JMenuItem menuItemUpdate = new JMenuItem(Messages.getInstance().getString( "MENU_CHECK_FOR_UPDATES"));
		JMenuItem removeVersionMenuItem = new JMenuItem(Messages.getInstance().getString( "MENU_REMOVE_VERSION"));
		JMenuItem removeAllFilesMenuItem = new JMenuItem(Messages.getInstance().getString( "MENU_DELETE_ALL_FILE"));
		
		
		autoRunMenuItem = new JMenuItem(disableAutoRunText);

		JMenu utiltY = new JMenu( Messages.getInstance().getString( "MENU_UTILITIES")); 
		utiltY.add(removeVersionMenuItem);
		// The remove-all-files item is offered only when the JVM runs with
		// allow.file.removal.from.server set to exactly true; any other value, or none, leaves it
		// out, though its listener is still attached below.
		if (System.getProperty("allow.file.removal.from.server", "false" ).equals( "true")) 
			utiltY.add(removeAllFilesMenuItem);
		
		// On macOS the auto-run item is listed only if a file named showRegMenu.txt exists in the
		// client home directory; on other systems it is never added to this menu.
		if (OsDetector.isMacOs()) {
			File file = new File (ClientHome.getInstance().getHomeDir(), "showRegMenu.txt");
			if (file.exists()) utiltY.add(autoRunMenuItem);
		}
		
		JMenuItem debugItem = new JMenuItem("Debugging"); 
	
		setMenuItemIcon( exitMenuItem, "images/exit16.gif");
		setMenuItemIcon( addProfileMenuItem, "images/new16.gif");
		setMenuItemIcon( openBrowserMenuItem, "images/browse.gif");
		setMenuItemIcon( helpMenuItem, "images/help.gif");
		setMenuItemIcon( aboutMenuItem, "images/appicon16.gif");
		setMenuItemIcon( openDataFolderMenuItem, "images/folder_closed_16.gif");
		setMenuItemIcon( encryptionMenuItem, "images/lock.gif");
		setMenuItemIcon( createDataFileMenuItem, "images/seeding.gif");
		setMenuItemIcon( proxyMenuItem, "images/httpProxy.gif");
		setMenuItemIcon( menuItem13, "images/switchToShared.gif");
		setMenuItemIcon( menuItemUpdate, "images/updates.gif");
		setMenuItemIcon( utiltY, "images/utilities.gif");
		setMenuItemIcon( removeVersionMenuItem, "images/deleteVersions.gif");
		setMenuItemIcon( removeAllFilesMenuItem, "images/deleteAllFiles.gif");
		setMenuItemIcon( autoRunMenuItem, "images/preScript.gif");
		// Each listener is built with this frame, so actions taken from the menus operate on the
		// shared fields of this window.
		autoRunMenuItem.addActionListener( new DisableOptionListener(this));
		
		
		debugItem.addActionListener(new NoOpActionListener( this ));
		menuItemUpdate.addActionListener(new UpdateActionListener(this));
		
		removeVersionMenuItem.addActionListener( new ApplyActionListener(this)); 
		removeAllFilesMenuItem.addActionListener( new RunActionListener(this)); 
			
		menuItem13.addActionListener( new ReloadActionListener(this));
		
		exitMenuItem.addActionListener(new ClickRefreshActionListener(this));

		addProfileMenuItem.addActionListener(new SaveActionListener(this));
		openDataFolderMenuItem.addActionListener(new OpenFileAction(this));
		openBrowserMenuItem.addActionListener(new ShowSettingsListener(this));
		helpMenuItem.addActionListener(new HelpMenuListener(this));

		aboutMenuItem.addActionListener(new ManualListener(this));
		encryptionMenuItem.addActionListener(new ShowAboutDialogAction(this));
		createDataFileMenuItem.addActionListener(new CloseActionListener(this));
		proxyMenuItem.addActionListener(new OptionsMenuListener( this));

		// The same branding flag also controls the new-profile button, the profile chooser and the
		// delete-profile popup item, so without it a user cannot create, switch or delete profiles
		// from this window.
		if (Branding.getInstance().isProfileCreationAllowed()) {
			fileMenu.add(addProfileMenuItem);
		}
		fileMenu.add(openBrowserMenuItem);
		fileMenu.add(openDataFolderMenuItem);
		fileMenu.addSeparator();
		fileMenu.add(exitMenuItem);
		helpMenu.add(helpMenuItem);
		helpMenu.add(aboutMenuItem);
		
		if (OsDetector.isWindows() && System.currentTimeMillis() == 0) { // Disabled
			helpMenu.addSeparator();
			helpMenu.add( menuItemUpdate); 
		}
		toolsMenu.add(encryptionMenuItem);
		toolsMenu.addSeparator();
		toolsMenu.add(utiltY);
		toolsMenu.add(createDataFileMenuItem);
		toolsMenu.add(proxyMenuItem);
		// The shared data folder item appears, and canBackup turns true, only when ClientHome has
		// no home location and the system is Windows or macOS; on Linux neither happens.
		if (!ClientHome.getInstance().hasHomeLocation() && (OsDetector.isWindows() || OsDetector.isMacOs())) {
			toolsMenu.addSeparator();
			toolsMenu.add( menuItem13);
			canBackup = true;
		}

		menuBar.add(fileMenu);
		menuBar.add(toolsMenu);
		menuBar.add(helpMenu);
		setJMenuBar(menuBar);

		// The popup built here is shown on the file tree and groups tree actions, filters and
		// reports, plugins, backup and restore submenus, and entry and profile removal.
		popupMenu = new JPopupMenu();
		JMenuItem profileDeleteMenuItem = new JMenuItem(Messages.getInstance().getString( "PPM_DELETE_PROFILE"));
		setMenuItemIcon( profileDeleteMenuItem, "images/deleteProfile.gif");
		profileDeleteMenuItem.addActionListener(new DeleteProfileListener( this));

		menuItem12 = new JMenuItem(Messages.getInstance().getString( "PPM_REMOVE_SELECTED_ENTRY"));
		setMenuItemIcon( menuItem12, "images/deleteSchedule.gif");  
		menuItem12.addActionListener(new RemoveEntryListener( this));

		JMenuItem menuItem5 = new JMenuItem(Messages.getInstance().getString( "PPM_ADD_FILE_FOLDER"));
		setMenuItemIcon( menuItem5, "images/addFolder.gif");
		menuItem5.addActionListener(new AddFileFolderListener( this));

		menuItem10 = new JMenuItem(Messages.getInstance().getString( "PPM_RUN_BACKUP"));
		setMenuItemIcon( menuItem10, "images/backup.gif");	
		menuItem10.addActionListener(new RunBackupListener( this));

		addFolderMenuItem = new JMenuItem(Messages.getInstance().getString( "PPM_RUN_SELECTED_BACKUP"));
		setMenuItemIcon( addFolderMenuItem, "images/backupSelected.gif");	
		addFolderMenuItem.addActionListener(new RunSelectedBackupListener( this));

		menuItem1 = new JMenuItem(Messages.getInstance().getString( "MENU_EXPLORE"));
		setMenuItemIcon( menuItem1, "images/explore.gif");
		menuItem1.addActionListener(new ExploreListener( this));

		editFileMenuItem = new JMenuItem(Messages.getInstance().getString( "PPM_RESTORE_SELECTED_FILE"));  
		setMenuItemIcon( editFileMenuItem, "images/restoreOneFile.gif");
		editFileMenuItem.addActionListener(new RestoreFileListener( this));

		menuItem6 = new JMenuItem(Messages.getInstance().getString( "PPM_RESTORE_SELECTED_FOLDER"));
		setMenuItemIcon( menuItem6, "images/restoreOneFile.gif");
		menuItem6.addActionListener(new RestoreFolderListener( this));

		menuItem3 = new JMenuItem(Messages.getInstance().getString( "PPM_RESTORE_PREVIOUS_VERSION"));
		setMenuItemIcon( menuItem3, "images/restoreOlderVersions.gif");
		menuItem3.addActionListener(new RestorePreviousVersionListener( this));

		JMenuItem menuItem7 = new JMenuItem(Messages.getInstance().getString( "PPM_RESTORE_ALL_FILES"));
		setMenuItemIcon( menuItem7, "images/restore.gif");
		menuItem7.addActionListener(new RestoreAllFilesListener( this));

		menuItem2 = new JMenuItem(Messages.getInstance().getString( "PPM_SELECTION_FILTER"));
		setMenuItemIcon( menuItem2, "images/filter.gif");
		menuItem2.addActionListener(new SelectionFilterListener( this));

		backupMenuItem = new JMenuItem(Messages.getInstance().getString( "PPM_FILE_DIFF_REPORT"));
		setMenuItemIcon( backupMenuItem, "images/report.gif");
		backupMenuItem.addActionListener(new FileDiffReportListener( this));

		menuItem8 = new JMenuItem(Messages.getInstance().getString( "PPM_BLOCK_DIFF"));
		setMenuItemIcon( menuItem8, "images/blockDiff.gif");		
		menuItem8.addActionListener(new BlockDiffListener( this));

		JMenuItem sqlItem = new JMenuItem("MS SQL Server");
		setMenuItemIcon( sqlItem, "images/mssql.gif");
		sqlItem.addActionListener(new SqlServerPluginListener( this));

		JMenuItem mySqlItem = new JMenuItem("MySQL");
		setMenuItemIcon( mySqlItem, "images/mysql.gif");		
		mySqlItem.addActionListener(new MySqlPluginListener( this));

		JMenuItem msExchangeItem = new JMenuItem("MS Exchange");
		setMenuItemIcon( msExchangeItem, "images/exchange.gif");		
		msExchangeItem.addActionListener(new ExchangePluginListener( this));

		JMenuItem preScriptItem = new JMenuItem(Messages.getInstance().getString( "PPM_PRE_SCRIPT"));
		setMenuItemIcon( preScriptItem, "images/preScript.gif");		
		preScriptItem.addActionListener(new PreScriptPluginListener( this));

		JMenuItem postScriptItem = new JMenuItem(Messages.getInstance().getString( "PPM_POST_SCRIPT"));
		setMenuItemIcon( postScriptItem, "images/postScript.gif");		
		postScriptItem.addActionListener(new PostScriptPluginListener( this));

		deleteVersionMenuItem =
			new JMenuItem(Messages.getInstance().getString( "BTN_MODIFY_SCHED"));
		deleteVersionMenuItem.addActionListener(new ModifyPluginListener( this));
		setMenuItemIcon( deleteVersionMenuItem, "images/modifyPlugin.gif");
		// Plugins menu: the modify item plus a New submenu holding the pre-script, post-script and
		// three database or mail server items.
		optionsMenu = new JMenu("Plugins");

		JMenu addMenu = new JMenu(Messages.getInstance().getString( "PPM_NEW"));
		addMenu.add(preScriptItem);
		addMenu.add(postScriptItem);
		addMenu.add(sqlItem);
		addMenu.add(mySqlItem);
		addMenu.add(msExchangeItem);
		optionsMenu.add(deleteVersionMenuItem);
		optionsMenu.add(addMenu);
		setMenuItemIcon( optionsMenu, "images/plugin.gif");
		setMenuItemIcon( addMenu, "images/newPlugin.gif");
 
		popupMenu.add(menuItem1);
		popupMenu.add(menuItem5);
		popupMenu.addSeparator();
 
		popupMenu.add(menuItem2);
		popupMenu.add(backupMenuItem);
		// The block diff item is added only for the English language setting (case ignored) or
		// when show.block.diff is set to true.
		if (Branding.getInstance().getLanguage2().equalsIgnoreCase("en") || System.getProperty("show.block.diff", "false").equals("true")) 
			popupMenu.add(menuItem8);

		// Submenu labels come from the static fields as they stand now; a null value gives a
		// submenu with no visible title.
		menu3 = new JMenu(cacheDir);
		menu3.add(editFileMenuItem);
		menu3.add(menuItem3);
		menu3.add(menuItem6);
		menu3.add(menuItem7);

		menu2 = new JMenu(backupButtonText);
		menu2.add(addFolderMenuItem);
		menu2.add(menuItem10);

		popupMenu.add(optionsMenu);
		popupMenu.addSeparator();
	
		popupMenu.add(menu2);
		popupMenu.add(menu3);
		popupMenu.addSeparator();
		popupMenu.add(menuItem12);
		
		if (Branding.getInstance().isProfileCreationAllowed()) 
			popupMenu.add(profileDeleteMenuItem);

		// Attaching the popup to the tree lets Swing show it on the platform's popup trigger; the
		// visibility listener is added after all items are in place.
		fileTree.setComponentPopupMenu(popupMenu);
		popupMenu.addPopupMenuListener(new PopupMenuVisibilityListener(this));
 
		// Begins; Windows Explorer Like GUI 
		setLayout(new BorderLayout());
		// Windows gets a 780 pixel wide window and every other system 910, both 500 high.
		if (OsDetector.isWindows()) {
			setSize(780, 500);
		} else {
			setSize(910, 500);
		}

		// Button bar with the exit and new-profile buttons and the profile selector.
		if (buttonPanel == null) {
			// An empty image key gives a plain panel; any other value makes an ImagePanel that
			// paints that image with the configured background colour, aligned right only when
			// rightAlign is exactly true.
			String imageKey = Branding.getInstance().getProperties().getProperty("client.branding.image", "");
			String imageBgColor = Branding.getInstance().getProperties().getProperty("client.branding.bkColor", "");
			boolean rightAlign = Branding.getInstance().getProperties().getProperty("client.branding.image.rightAlign","false").equals("true");
			if (imageKey == null || imageKey.length() == 0) {
				buttonPanel = new JPanel();
			} else {
				buttonPanel = new ImagePanel(imageKey,imageBgColor, true, rightAlign);
			}

			FlowLayout flowLayout = new FlowLayout();
			flowLayout.setAlignment(FlowLayout.LEFT);
			buttonPanel.setLayout(flowLayout);
			// firstButton is also unset here, so the exit button is always created; it reacts to
			// mouse events rather than to action events.
			if (firstButton == null) {
				firstButton = new JButton();
				firstButton.setToolTipText(Messages.getInstance().getString( "TTP_BTN_EXIT"));
				setButtonIcon( firstButton, "images/exit.gif");
				firstButton.setPreferredSize(new Dimension(35, 35));
				firstButton.addMouseListener(new ExitButtonMouseListener(this));
			}
			buttonPanel.add(firstButton);
			
			boolean showButtons = Branding.getInstance().isProfileCreationAllowed();
			if (showButtons) {
				if (cancelButton == null) {
					cancelButton = new JButton();
					cancelButton.setToolTipText(Messages.getInstance().getString( "TTP_BTN_NEW_PROFILE"));
					setButtonIcon( cancelButton, "images/new.gif");
					cancelButton.setPreferredSize(new Dimension(35, 35));
					cancelButton.addMouseListener(new NewProfileButtonMouseListener(this));
				}
				buttonPanel.add(cancelButton);
			}

			// The eight leading spaces push the label away from the buttons in the left-aligned
			// flow layout.
			JLabel nextLabel = new JLabel("        " + Messages.getInstance().getString( "LBL_AVAILABLE_PROFILES") + ":");
			if (showButtons) 
				buttonPanel.add(nextLabel);
			
			modelComboBox.setPreferredSize(new Dimension(200, 23));
			modelComboBox.addActionListener(new ProfileResetListener(this, this));
			modelComboBox.addMouseListener(new ProfileFieldMouseListener(this));
			// Both listeners are attached before populateFolderCombo runs, so any action event it
			// triggers while filling the box reaches ProfileResetListener.
			this.populateFolderCombo();

			// The combo box is always populated but is shown only when profile creation is
			// allowed.
			if (showButtons) 
				buttonPanel.add(modelComboBox);
		}

		add(buttonPanel, BorderLayout.PAGE_START);

		// Create a split pane with the two scroll panes in it.
		JPanel tree = mainPanel;

		GradientLabel cp = new GradientLabel();
		cp.setText(" " + Messages.getInstance().getString( "LBL_FILE_TREE_HEADER"));
		cp.setAccentColor( Color.gray);
		cp.setPreferredSize( new Dimension( 10, 26));
		
		JScrollPane treeView = new JScrollPane();
		tree.setLayout( new BorderLayout());
		tree.add (cp, BorderLayout.NORTH);
		tree.add (treeView, BorderLayout.CENTER); 
		treeView.getViewport().add(fileTree);

		// Only one tree node can be selected at a time, which the single-item popup actions depend
		// on.
		fileTree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
		fileTree.setCellRenderer(new FocusOnShowListener());
		fileTree.setShowsRootHandles(true);
		fileTree.addTreeWillExpandListener( this);

		fileTree.addMouseListener( new TreeMouseListener(this));
		
		cp = new GradientLabel();
		cp.setText(" " + Messages.getInstance().getString( "LBL_OPTIONS_HEADER"));
		cp.setAccentColor( Color.gray);
		cp.setPreferredSize( new Dimension( 10, 26));
 
		rightPanel.setLayout( new BorderLayout());
		rightPanel.add(cp, BorderLayout.NORTH);

		JPanel rightPanel2 = new JPanel();
		// A null layout means each field below is placed by absolute coordinates; rows sit 23
		// pixels apart at y 10, 33, 56, 79 and 102, each as tall as LookAndFeelInstaller.scale.
		rightPanel2.setLayout(null);

		infoLabel = new JLabel(Messages.getInstance().getString( "LBL_PROFILE_NAME") + ": ");
		infoLabel.setLocation(10, 10);
		infoLabel.setSize(270, LookAndFeelInstaller.scale);

		boolean editable = false;
		// The profile name is shown but never editable here.
		profileNameField = new JTextField(getProfileName());
		profileNameField.setLocation(150, 10);
		profileNameField.setSize(270, LookAndFeelInstaller.scale);
		profileNameField.setToolTipText(Messages.getInstance().getString( "TTP_PROFILE_NAME"));
		profileNameField.setEditable(editable);

		JLabel label2 = new JLabel(Messages.getInstance().getString( "LBL_REMOTE_URL") + ": ");
		label2.setLocation(10, 33);
		label2.setSize(270, LookAndFeelInstaller.scale);

		// The server field starts with only a scheme prefix; it accepts input and reports
		// keystrokes to this frame only when branding allows editing the server URL.
		serverField = new JTextField("http://");
		serverField.setLocation(150, 33);
		serverField.setSize(310, LookAndFeelInstaller.scale);
		if (Branding.getInstance().isServerUrlEditable()) {
			serverField.setToolTipText(Messages.getInstance().getString( "TTP_REMOTE_URL"));
			serverField.addKeyListener(this);
		} else 
			serverField.setEditable( false);

		JLabel label5 = new JLabel(Messages.getInstance().getString( "LBL_LOGIN_EMAIL") + ": ");
		label5.setLocation(10, 56);
		label5.setSize(270, LookAndFeelInstaller.scale);

		userIdField = new JTextField("");
		userIdField.setLocation(150, 56);
		userIdField.setSize(310, LookAndFeelInstaller.scale);
		userIdField.setToolTipText(Messages.getInstance().getString( "TTP_LOGIN_EMAIL"));
		userIdField.addKeyListener(this);

		JLabel label6 = new JLabel(Messages.getInstance().getString( "LBL_LOGIN_PWD") + ": ");
		label6.setLocation(10, 79);
		label6.setSize(270, LookAndFeelInstaller.scale);

		passwordField = new JPasswordField("");
		passwordField.setLocation(150, 79);
		passwordField.setSize(270, LookAndFeelInstaller.scale);
		passwordField.setToolTipText(Messages.getInstance().getString( "TTP_LOGIN_PWD"));
		passwordField.addKeyListener(this);

		JLabel label4 = new JLabel(Messages.getInstance().getString( "LBL_REMOTE_PATH") + ": ");
		label4.setLocation(10, 102);
		label4.setSize(270, LookAndFeelInstaller.scale);
 
		pathField = new JTextField("");
		pathField.setLocation(150, 102);
		pathField.setSize(270, LookAndFeelInstaller.scale);
		pathField.setToolTipText(Messages.getInstance().getString( "TTP_REMOTE_PATH"));

		// The remote path is read-only even though it still reports keystrokes.
		pathField.setEditable(false);
		pathField.addKeyListener(this);
		
		// Test connection button, placed right of the password field
		JButton testConnButton = new JButton("");
		// Placed from the password field's bounds: x is 150 + 270 + 10 = 430 and y is 79 - 2 = 77,
		// so the 24 pixel button sits just right of the field.
		testConnButton.setLocation(passwordField.getX() + passwordField.getWidth() + 10, passwordField.getY()-2);
		testConnButton.setSize(24, 24);
		testConnButton.setToolTipText(Messages.getInstance().getString( "TTP_TEST_CONNECTIVITY"));
		setButtonIcon( testConnButton, "images/test.gif");
		testConnButton.addActionListener(new ClientButtonListener(this));
		
		// When the server path is not to be shown, the path label and field are built but never
		// added, so they stay invisible.
		boolean visible = ClientSettings.getInstance()
				.isShowServerPath();

		// The tabs start at y 125, one row (23 pixels) below the path row at 102.
		tabbedPane = buildTabs();
		tabbedPane.setLocation(10, 125);
		
		// The tabs are 500 wide and scale + 170 high on Windows, and 630 wide and scale + 190 high
		// elsewhere.
		if (OsDetector.isWindows()) {
			tabbedPane.setSize(500, LookAndFeelInstaller.scale + 170);
		} else { 
			tabbedPane.setSize(630, LookAndFeelInstaller.scale + 190);
		}

		// One focus handler is shared by the server and user fields; the password and path fields
		// do not get it.
		ClientFocusHandler focusHandler = new ClientFocusHandler( this);
        serverField.addFocusListener(focusHandler);
        
        userIdField.addFocusListener(focusHandler);
		
		rightPanel2.add(infoLabel);
		rightPanel2.add(profileNameField);

		rightPanel2.add(label2);
		rightPanel2.add(serverField);
		if (visible) {
			rightPanel2.add(label4);
		}
		rightPanel2.add(label5);
		rightPanel2.add(userIdField);
		rightPanel2.add(label6);
		rightPanel2.add(passwordField);
		if (visible) {
			rightPanel2.add(pathField);
		}
		rightPanel2.add( testConnButton);
		rightPanel2.add(tabbedPane);
		
		rightPanel.add(rightPanel2, BorderLayout.CENTER);

		JPanel rightPanel3 = new JPanel();
		rightPanel3.setPreferredSize(new Dimension(10, 75));
		rightPanel3.setLayout(new BorderLayout());

		JPanel rightPanelN = new JPanel();
		JPanel rightPanelS = new JPanel();

		rightPanel3.add(rightPanelN, BorderLayout.NORTH);
		rightPanel3.add(rightPanelS, BorderLayout.CENTER);

		// Creates the buttons at the bottom of GUI.
		actionButton = new JButton(Messages.getInstance().getString( "BTN_SAVE"));
		// The backup and restore-all buttons take their labels from the static texts, like the
		// popup submenus.
		actionButton3 = new JButton(backupButtonText);
		actionButton4 = new JButton(cacheDir);
		actionButton3.addActionListener(new ActionButtonListener(this));
		actionButton.addActionListener(new DeferredRefreshListener(this));
		actionButton.setToolTipText("Click here to save the current profile settings");
		actionButton3.setToolTipText(backupButtonTooltip);
		actionButton4.setToolTipText("Click here to restore every file that is backed up");
		
		actionButton4.addActionListener(new ToggleActionListener(this));
		setButtonIcon( actionButton, "images/save.gif");
		setButtonIcon( actionButton3, "images/backup.gif");
		setButtonIcon( actionButton4, "images/restore.gif");

		Dimension d = new Dimension(135, 30);
		actionButton.setPreferredSize(d);
		actionButton3.setPreferredSize(d);
		actionButton4.setPreferredSize(d);

		// Save starts disabled; it is enabled elsewhere once something changes.
		actionButton.setEnabled(false);
		
		rightPanelS.add(actionButton);
		rightPanelS.add(actionButton3);
		rightPanelS.add(actionButton4);

		// The bar covers 0 to 100 and stays hidden until a transfer makes it visible; the label
		// next to it starts as a single space.
		progressBar = new JProgressBar(0, 100);
		progressBar.setValue(0);
		progressLabel = new JLabel();
		rightPanelN.add(progressBar);
		rightPanelN.add(progressLabel);
		progressLabel.setText( " ");
		progressBar.setVisible(false);
		rightPanel3.setBorder(new BevelBorder(BevelBorder.RAISED));

		rightPanel.add(rightPanel3, BorderLayout.SOUTH);

		JSplitPane panes =
			new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, tree, rightPanel);
		panes.setOneTouchExpandable(true);
		// The tree side starts 250 pixels wide, and the one-touch arrows let the user collapse
		// either side.
		panes.setDividerLocation(250);
		add(panes, BorderLayout.CENTER);
		add(fileStatusModel, BorderLayout.PAGE_END);
	
		// Menu state is settled before the profile loads, and the profile loads before the checks
		// below read the folder lists and combo size.
		updateMenuState(); // Enable/disable popup/menu items
		loadProfile(false);

		// With no folders and no saved profiles yet, add the standard user folders that exist
		if ((folderList == null || folderList.size() <= 0) && includedFileHolders.size() <= 0 && modelComboBox.getModel().getSize() <=1) {
			boolean nodeAdded = false;
			String userHome = System.getProperty("user.home");
			File f ;

			// Add Desktop
			f = new File ( userHome, "Desktop");
			if (f.exists()) {
				addFolderToTree(f);
				nodeAdded = true;
			}
			// Add Documents
			f = new File ( userHome, "Documents");
			if (f.exists()) {
				addFolderToTree(f);
				nodeAdded = true;
			} else  {
				f = new File ( userHome, "My Documents");
				if (f.exists()) {
					addFolderToTree(f);
					nodeAdded = true;
				}
			}

			// Add Music
			f = new File ( userHome, "Music");
			if (f.exists()) {
				addFolderToTree(f);
				nodeAdded = true;
			} else {
				f = new File ( userHome, "My Music");
				if (f.exists()) {
					addFolderToTree(f);
					nodeAdded = true;
				}
			}

			// Add Pictures
			f = new File ( userHome, "Pictures");
			if (f.exists()) {
				addFolderToTree(f);
				nodeAdded = true;
			} else {
				f = new File ( userHome, "My Pictures");
				if (f.exists()) {
					addFolderToTree(f);
					nodeAdded = true;
				}
			}

			// Add Videos
			f = new File ( userHome, "Videos");
			if (f.exists()) {
				addFolderToTree(f);
				nodeAdded = true;
			} else {
				f = new File ( userHome, "My Videos");
				if (f.exists()) {
					addFolderToTree(f);
					nodeAdded = true;
				}
			}

	 		// The refresh runs on a separate thread, and only when at least one folder was added,
	 		// so a setup with none of these folders skips it.
	 		if (nodeAdded) {
	 			Runnable runnable = new DelayedRefreshTask( this);
	 			new Thread(runnable).start();
	 		}
		} 
		// Window closing goes through ClientWindowCloseListener, which also gets this frame.
		addWindowListener (new ClientWindowCloseListener(this));
		
		// Runs after autoRunMenuItem was created with its initial text, so it can replace that
		// text to match the current state.
		refreshAutoRunMenuText();
		
		// Flag file for the service registration on macOS; it is removed once handled
		File regFlagFile = new File ( ClientHome.getInstance().getHomeDir(), "registerServiceOnMac.txt"); 
		// At most one start-up step runs. The flag file counts only on macOS; there it triggers
		// the registration update and is deleted so that the step is not repeated on the next
		// start. Otherwise canBackup leads to the disk move, with the shared folder item disabled
		// meanwhile. Failing both, on macOS with a schedule of type 2 and no registered service,
		// the registration update runs.
		if (regFlagFile.exists() && OsDetector.isMacOs()) {
			updateServiceRegistration( false);
			regFlagFile.delete();
		} else if (canBackup) {
			startDiskFreeMove();
			menuItem13.setEnabled( false);
			
		} else 
			if (OsDetector.isMacOs() && 
			 	hasScheduleOfType(2) &&
				!ClientSettings.getInstance().isServiceRegistered())
				{	
					updateServiceRegistration( false); 
				}

		// The status viewer opens last, after the profile and any start-up step have been handled.
		showStatusViewer();
	}

	
}
