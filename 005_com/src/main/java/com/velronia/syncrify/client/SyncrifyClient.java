/*
 * Main window of a desktop backup client. It shows a profile chooser, a tree of top-level folders
 * whose contents load only when expanded, fields for the server and login, and option tabs. It
 * keeps two lists in step with the tree: backupEntries (top-level folders with their remote names
 * and filters) and excludeFiles (absolute paths the user deselected). saveProfile writes the
 * controls and both lists into a ClientProfile, and loadProfile reads them back and rebuilds the
 * tree. Backup, restore and profile deletion run on worker threads. Callbacks from those threads
 * reach the event thread through Runnables, which run at once when the caller is already on that
 * thread.
 */
package com.velronia.syncrify.client;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.ui.dialog.TextDialog;
import com.velronia.ui.widgets.GradientLabel;
import com.velronia.common.ui.logview.LogPanel;
import com.velronia.crypto.FileEncryptor;
import com.velronia.crypto.FileUtils;
import com.velronia.crypto.HostInfo;
import com.velronia.crypto.WildcardFilenameFilter;
import logging.Logger;
import com.velronia.logging.CallerLocationLayout;
import com.velronia.syncrify.version.ProductVersion;
import com.velronia.syncrify.syncstate.FilterBuilder;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.File;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.StringReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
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
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.BevelBorder;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.SoftBevelBorder;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreePath;

/**
 * One object serves as the engine's callback target, the key listener for the text fields and the
 * expansion listener for the file tree, so all of those events arrive at this instance.
 */
public class SyncrifyClient extends JFrame implements SyncCallbacks, ClientUiCallbacks, KeyListener, TreeWillExpandListener {
	
	private static final String placeholder = null;
	
	/**
	 * Top-level folders of the selected profile, each a BackupEntry with an absolute path, a
	 * remote folder name and an optional filter; selectedIndex indexes into this list.
	 */
	List backupEntries	= new ArrayList();		
	/**
	 * Absolute paths the user has deselected. A folder path here covers everything beneath it,
	 * which is why removeSelectedUnder prunes descendants before a folder path is added.
	 */
	List excludeFiles	= new ArrayList();
	
	/**
	 * Set through onFileBackedUp; onBackupFinished reads it to build the log and then deletes it.
	 */
	File localFolder;
	private JPanel toolBar;
	private JButton addProfileButton;
	JButton saveButton;
	
	private JMenuBar menuBar;
	private JButton exitButton;
	LogPanel logPanel = new LogPanel ();
	
	/**
	 * Holds the local host name first (when known), followed by the sorted stored profile names;
	 * see loadProfileNames.
	 */
	DefaultComboBoxModel profileModel = new DefaultComboBoxModel();
	JComboBox profileBox = new JComboBox(profileModel);
	private JPanel filesPanel = new JPanel();
	private JPanel optionsPanel = new JPanel();
	/**
	 * Tree root, created lazily by addTopLevelFolder the first time a folder is added, so it stays
	 * null for a profile with no folders.
	 */
	private DefaultMutableTreeNode profileNode = null;
	private int selectedIndex = -1;			// Which index of backupEntries is selected
	/**
	 * Built with a null root, so the tree shows nothing until addTopLevelFolder installs
	 * profileNode.
	 */
	DefaultTreeModel treeModel = new DefaultTreeModel(profileNode);
	private JPopupMenu treePopup;
	JMenuItem filterItem;

	JProgressBar progressBar;
	JLabel statusLabel;
	JTextField profileNameField;
	JTextField serverUrlField;
	JTextField remotePathField;
	JTextField loginEmailField;
	JPasswordField loginPasswordField;
	JPasswordField encryptionPasswordField; private JPasswordField encryptionRetypeField;
	
	String lastBrowseDir = null;		// Starting folder for the add folder/file chooser
	JCheckBox emailReportBox	= null;
	private JCheckBox compressBox		= null;
	private JCheckBox deleteRemoteBox	= null;
	JCheckBox encryptBox			= null;
	JTextField emailRecipientsField	= null;
	/**
	 * Chosen once in buildOptionsTabs from the operating system name; its isConfirmed answer
	 * decides whether the scheduler tab and its controls exist at all.
	 */
	UserPrompt scheduler			= null;
	JButton addScheduleButton;
	private JButton deleteScheduleButton;

	private JTextArea scheduleText;
	private JLabel passwordLabel;
	private JLabel retypeLabel;
	private EmptyBorder panelBorder = new EmptyBorder ( 5, 5, 5, 5);
	

	/**
	 * Field initializers run top to bottom, so treeModel above is already built when the tree is
	 * created here.
	 */
	FileDropTree fileTree = new FileDropTree(treeModel, this);	
	/**
	 * -1 and -2 make updateProgress show the raw percentage; any other value is the index of the
	 * top-level entry being processed, and is used to spread progress across all entries.
	 */
	int progressPass = -1;
	JButton backupButton;
	JButton restoreButton;
	/**
	 * Raised by abortBackup or startRestore and polled by isCancelled and restoreFolder between
	 * files, so an abort takes effect at the next check rather than at once.
	 */
	boolean aborted = false;
	/**
	 * Set by prepareRestore from the password the user enters; null or empty means backupFile
	 * skips the encrypt and decrypt steps.
	 */
	String encryptionKey = null;

	
	/**
	 * Shows a confirmation dialog whose message is the given path and returns the user's answer.
	 */
	@Override
	public final boolean isExcluded(String newFile) {
		return FileUtils.confirm(this, newFile);
	}

	/**
	 * Switches to the platform's native look and feel; on failure the message is printed to
	 * standard error and the default look stays.
	 */
	private static void installLookAndFeel() {
		String classname = null;
		try {
			UIManager.setLookAndFeel( UIManager.getSystemLookAndFeelClassName() );
		} catch (Exception e) {
			System.err.println( "Cannot install " + classname + " on this platform:" + e.getMessage());
		}
	}
	
	/**
	 * Product name, version and build are set first so that anything started below sees them.
	 */
	public static void main(String[] args) {
		ProductVersion.getInstance().setProductName("1");
		ProductVersion.getInstance().setVersionName("4");
		ProductVersion.getInstance().setBuildNumber(393);

	    // The log folder sits under the application data directory and is created if it does not
	    // exist yet.
	    LogContext ctx = new LogContext();
	    AppDataDir.init();
	    String path = AppDataDir.getDataDir() + "logs/";
	    File logFolder = new File(path);
	    if (!logFolder.exists()) {
	    	logFolder.mkdirs();
	    }
		
		// The log is opened in append mode (the true argument), so each session adds to the same
		// file after a separator line.
		String logFileName = logFolder.getAbsolutePath() + FileUtils.fileSeparator + "SyncrifyClient.log";
		// A failure to set up file logging is only printed to standard output; startup goes on
		// without the file log.
		try {
			a.a.a.r appender  = new a.a.a.r(new CallerLocationLayout("%d {%-5p %t} [%c] $L - %m%n"), logFileName, true);
			a.a.a.s.f().a(appender); 
			Logger.log(20000, ctx, "-------------- NEW SESSION -----------");
		} catch (IOException e) {
			System.out.println( e.getMessage());
		}
		
		
		// Check for command line argument 
		
		
		boolean isCommandLine = false;
		
		// Every argument is examined, so more than one profile argument starts more than one
		// progress window. Either kind of argument sets isCommandLine, which keeps the main window
		// from opening.
		for (int i=0; i<args.length; i++) {
			String arg = args[i];
			
			// An argument naming a profile file opens a progress frame and runs that profile at
			// once; closing the frame ends the JVM.
			if (arg.endsWith(".syncrify")) {
				isCommandLine = true;
				installLookAndFeel();
				BackupProgressFrame frame = new BackupProgressFrame( arg);
				frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
				frame.setTitle("Syncrify Client - AutoRun");
				frame.getContentPane().setPreferredSize(frame.getSize());
				frame.pack ();
				frame.setLocationRelativeTo(null);
				frame.setVisible(true);

				// run the task
				RefreshRunnable updater = new RefreshRunnable( frame);
				// The work runs on its own thread so the frame stays responsive while the event
				// thread paints progress.
				new Thread( updater).start();				
				
			} else if (arg.equalsIgnoreCase("-console")) {
				isCommandLine = true;
				
				ConsoleSyncClient console = new ConsoleSyncClient();
				
				// The count includes "-console" itself, so console mode needs at least two further
				// arguments; otherwise usage is printed and main returns.
				if (args.length < 3) {
					ConsoleSyncClient.printUsage();
					return;
				}
				
				// The whole argument array is handed over, so the console client parses its own
				// options.
				console.runFromArgs( args);
			}
		}
				
		if (isCommandLine) {
			return;
		}

		installLookAndFeel();


		
		// With no command-line mode, the main window is built on the event dispatch thread, as
		// Swing components require.
		javax.swing.SwingUtilities.invokeLater ( new StartupRunnable()); 
	}

	public SyncrifyClient() {
		new CompoundBorder ( new SoftBevelBorder(SoftBevelBorder.LOWERED), new EmptyBorder ( 5, 5, 5, 5));
		
		try {
			// A missing icon resource yields a null URL, and ImageIcon then throws; the exception
			// is swallowed and the frame keeps the default icon.
			setIconImage( new javax.swing.ImageIcon ( ClassLoader.getSystemResource("images/appicon.gif")).getImage ());
		} catch (Exception error) {}
		
		menuBar = new JMenuBar ();
		
		JMenu fileMenu 		= new JMenu ("File");
		JMenu encryptMenu 	= new JMenu ("Tools");
		JMenu helpMenu 		= new JMenu ("Help");
		
		JMenuItem exit = new JMenuItem ("Exit");
		JMenuItem addProfileMenuItem 	= new JMenuItem("Add profile...");
		JMenuItem page 					= new JMenuItem("Open browser...");
		JMenuItem docMenuItem			= new JMenuItem ("Using Syncrify client...");
		JMenuItem showHomeMenuItem		= new JMenuItem ("About Syncrify...");
		JMenuItem dataFolderItem 		= new JMenuItem ("Open data folder...");
		JMenuItem fileEncryptionItem	= new JMenuItem ("Encrypt/Decrypt files");
		
		setMenuItemIcon ( exit, "images/exit16.gif");
		setMenuItemIcon ( addProfileMenuItem, "images/new16.gif");
		setMenuItemIcon ( page, "images/browse.gif");
		setMenuItemIcon ( docMenuItem, "images/help.gif");
		setMenuItemIcon ( showHomeMenuItem, "images/appicon16.gif");
		setMenuItemIcon ( dataFolderItem, "images/folder_closed_16.gif");
		setMenuItemIcon ( fileEncryptionItem, "images/lock.gif");
		
		// Each menu listener receives this frame, so menu actions end up in the package-private
		// methods below.
		exit.addActionListener(new ExitMenuListener(this));
		addProfileMenuItem.addActionListener(new AddProfileMenuListener(this));
		dataFolderItem.addActionListener(new DataFolderMenuListener(this));
		page.addActionListener(new UrlFieldListener(this));
		docMenuItem.addActionListener(new DocumentationListener(this));
		showHomeMenuItem.addActionListener(new HomePageListener(this));
		fileEncryptionItem.addActionListener(new EncryptMenuListener(this));
		
		fileMenu.add(addProfileMenuItem);
		fileMenu.add(page);
		fileMenu.add(dataFolderItem);
		fileMenu.addSeparator();
		fileMenu.add(exit);


		helpMenu.add(docMenuItem);
		helpMenu.add(showHomeMenuItem);
		
		encryptMenu.add(fileEncryptionItem);
		
		
		
		menuBar.add(fileMenu);
		menuBar.add(encryptMenu);
		menuBar.add(helpMenu);

		this.setJMenuBar(menuBar);
		
		
		/* Tree Menu */
		treePopup = new JPopupMenu();
		JMenuItem delProfileMenuItem 	= new JMenuItem("Delete Profile");
		setMenuItemIcon( delProfileMenuItem, "images/deleteProfile.gif");
		delProfileMenuItem.addActionListener(new DeleteProfileListener(this));
		
		JMenuItem delNodeMenuItem = new JMenuItem ("Delete Selected Entry");
		setMenuItemIcon(delNodeMenuItem, "images/deleteSchedule.gif");
		delNodeMenuItem.addActionListener(new DeleteEntryListener(this));
		
		JMenuItem addFolderMenuItem = new JMenuItem ("Add a folder/file");
		setMenuItemIcon	(addFolderMenuItem, "images/addFolder.gif");
		addFolderMenuItem.addActionListener(new SyncRefreshListener(this));
		
		JMenuItem backupMenuItem = new JMenuItem ("Run backup");
		setMenuItemIcon( backupMenuItem, "images/backup.gif");
		backupMenuItem.addActionListener(new SyncActionListener(this));
	
		JMenuItem restoreSelectedMenuItem = new JMenuItem("Restore selected file");
		setMenuItemIcon( restoreSelectedMenuItem, "images/restoreOneFile.gif");
		restoreSelectedMenuItem.addActionListener(new SyncSettingsListener(this));
		
		JMenuItem restoreMenuItem = new JMenuItem ("Restore ALL files");
		setMenuItemIcon( restoreMenuItem, "images/restore.gif");
		restoreMenuItem.addActionListener(new SyncUpdateListener(this));
		
		filterItem = new JMenuItem ("Selection filter");
		setMenuItemIcon( filterItem, "images/filter.gif");
		filterItem.addActionListener (new SelectionFilterListener(this));

		
		treePopup.add(addFolderMenuItem);
		treePopup.addSeparator();
		treePopup.add(filterItem);
		treePopup.addSeparator();
		treePopup.add(backupMenuItem);
		treePopup.addSeparator();
		treePopup.add(restoreSelectedMenuItem);
		treePopup.add(restoreMenuItem);
		treePopup.addSeparator();
		treePopup.add(delNodeMenuItem);
		treePopup.add(delProfileMenuItem);
		// setComponentPopupMenu makes the tree show this menu on the platform's popup trigger,
		// with no mouse handling of its own.
		fileTree.setComponentPopupMenu(treePopup);
		treePopup.addPopupMenuListener(new SyncPopupMenuListener(this));
		
		
		// Main screen
		this.setLayout(new BorderLayout ());
		
		if (toolBar == null) {
			// Add the toolbar
			toolBar = new JPanel ();
			FlowLayout flowLayout = new FlowLayout();
			flowLayout.setAlignment(FlowLayout.LEFT);
			toolBar.setLayout(flowLayout);
			
			toolBar.add(getExitButton ());
			toolBar.add(getAddButton());
			JLabel label = new JLabel ("        Available Profiles:");
			toolBar.add(label);
			
			profileBox.setPreferredSize(new Dimension (200, 23));
			profileBox.addActionListener (new ProfileSelectListener (this, this));
			// The box is filled before the options fields are built, because the profile name
			// field's initial text comes from selectedProfileName, which calls toString on the
			// selected item.
			loadProfileNames ();
	
			toolBar.add(profileBox);
		}
		
		// "First", "Center" and "Last" are the string values of BorderLayout's PAGE_START, CENTER
		// and PAGE_END constants.
		add(toolBar,  "First");
		
		GradientLabel filesLabel = new GradientLabel();
		filesLabel.setText(" Files/Folders to backup");
		filesLabel.setTextColor ( Color.gray);
		filesLabel.setPreferredSize ( new Dimension ( 10, 26));

		JScrollPane scroll = new JScrollPane ();
		
		filesPanel.setLayout(new BorderLayout ());
		filesPanel.add (filesLabel, BorderLayout.NORTH);
		filesPanel.add (scroll, BorderLayout.CENTER);

		scroll.getViewport().add(fileTree);
		fileTree.setCellRenderer(new ProfileTreeCellRenderer ());
		fileTree.setShowsRootHandles(true);
		// This frame's treeWillExpand fills folder nodes from disk the first time they are opened,
		// replacing the placeholder child.
		fileTree.addTreeWillExpandListener(this);
		fileTree.addMouseListener(new TreeMouseHandler(this));
		

		
		GradientLabel optionsLabel = new GradientLabel();
		optionsLabel.setText(" Backup options");
		optionsLabel.setTextColor( Color.gray);
		optionsLabel.setPreferredSize(new Dimension ( 10, 26));
		
		optionsPanel.setLayout(new BorderLayout	());
		optionsPanel.add(optionsLabel, BorderLayout.NORTH);
		
	
		JPanel fields = new JPanel();
		
		// Null layout means absolute positions; each row sits 23 pixels below the previous one (y
		// = 10, 33, 56, 79, 102).
		fields.setLayout ( null);
		JLabel label = new JLabel ("Current Profile Name: ");
		label.setLocation(10, 10);
		label.setSize(150, 20);
		profileNameField = new JTextField(selectedProfileName ());
		profileNameField.setLocation ( 150, 10);
		profileNameField.setSize(150, 20);
		profileNameField.setToolTipText("Profile name for this backup. This typically refers to your machine name");
		profileNameField.setEditable(false);

		JLabel label1 = new JLabel ("Remote Server URL: ");
		label1.setLocation(10, 33);
		label1.setSize(150, 20);
		// The default text is only a scheme prefix, which validateServerSettings rejects until a
		// host name is added.
		serverUrlField = new JTextField ("http://");
		serverUrlField.setLocation(150, 33);
		serverUrlField.setSize(190, 20);
		serverUrlField.setToolTipText("MUST start with either http:// or https:// and should point to the remote server.");
		// Any key release in a listened field enables the Save button; see keyReleased.
		serverUrlField.addKeyListener(this);
		
		JLabel label2 = new JLabel ("Login Email: ");
		label2.setLocation(10, 56);
		label2.setSize(150, 20);
		loginEmailField = new JTextField ("");
		loginEmailField.setLocation(150, 56);
		loginEmailField.setSize(190, 20);
		loginEmailField.setToolTipText("Email address used to authenticate to the server");
		loginEmailField.addKeyListener(this);
		
		JLabel label3 = new JLabel ("Login Password: ");
		label3.setLocation(10, 79);
		label3.setSize(150, 20);
		loginPasswordField = new JPasswordField ("");
		loginPasswordField.setLocation(150, 79);
		loginPasswordField.setSize(150, 20);
		loginPasswordField.setToolTipText("Password used to autenticate to the server");
		loginPasswordField.addKeyListener(this);
		
		JLabel label4 = new JLabel ("Remote Server Path: ");
		label4.setLocation(10, 102);
		label4.setSize(150, 20);
		remotePathField = new JTextField ("");
		remotePathField.setLocation(150, 102);
		remotePathField.setSize(150, 20);
		remotePathField.setToolTipText("Relative path on the server where files will be stored.");
		// Stays read-only until onTreeSelectionChanged finds a top-level folder selected and fills
		// it with that folder's remote name.
		remotePathField.setEditable(false);
		remotePathField.addKeyListener(this);
		
		JButton connButton = new JButton("");
		// Placed 10 pixels right of the remote path field and 2 pixels higher: x = 150 + 150 + 10
		// = 310, y = 102 - 2 = 100.
		connButton.setLocation(remotePathField.getX() + remotePathField.getWidth() + 10, remotePathField.getY() - 2);
		connButton.setSize(24, 24);
		connButton.setToolTipText("Test Connectivity to the server");
		setButtonIcon(connButton, "images/test.gif");
		connButton.addActionListener(new TestConnectionListener(this));

		JComponent tabbedPanel = buildOptionsTabs();
		tabbedPanel.setLocation(10, 148);
		tabbedPanel.setSize(330, 140);
	
		fields.add(label);
		fields.add(profileNameField);
		
		fields.add(label1);
		fields.add(serverUrlField);
		
		fields.add(label4);
		
		fields.add(label2);
		fields.add(loginEmailField);
		
		fields.add(label3);
		fields.add(loginPasswordField);
		
		fields.add(remotePathField);
		fields.add(connButton);
		fields.add(tabbedPanel);
		
		optionsPanel.add(fields, BorderLayout.CENTER);
		
		
		JPanel statusPanel = new JPanel ();
		statusPanel.setPreferredSize(new Dimension ( 10, 75));
		statusPanel.setLayout(new BorderLayout ( ));
		JPanel buttonPanel = new JPanel ();
		JPanel progressPanel = new JPanel ();
		statusPanel.add(progressPanel, BorderLayout.NORTH);
		statusPanel.add(buttonPanel, BorderLayout.CENTER);

		saveButton = new JButton ("Save");
		backupButton = new JButton ("Backup");
		restoreButton = new JButton ("Restore");
		backupButton.addActionListener ( new BackupButtonListener (this));
		
		saveButton.addActionListener ( new SaveButtonListener (this));
		
		saveButton.setToolTipText( "Click here to save the current profile settings");
		backupButton.setToolTipText( "Click here to backup selected file to the remove server");
		restoreButton.setToolTipText( "Click here to restore every file that is backed up");
		
		restoreButton.addActionListener( new RestoreButtonListener(this));
		
		setButtonIcon ( saveButton, "images/save.gif");
		setButtonIcon ( backupButton, "images/backup.gif");
		setButtonIcon ( restoreButton, "images/restore.gif");

		Dimension d = new Dimension(105, 30);
		saveButton.setPreferredSize(d);
		backupButton.setPreferredSize(d);
		restoreButton.setPreferredSize(d);
		
		// Save starts disabled. Edits enable it and a successful saveProfile disables it again, so
		// startBackup takes an enabled Save button to mean unsaved changes.
		saveButton.setEnabled(false);
		
		buttonPanel.add(saveButton); 
		buttonPanel.add(backupButton);
		buttonPanel.add(restoreButton);
		
		// The range starts at 0 to 100; restoreAll widens the maximum to 100 per top-level folder
		// while it runs.
		progressBar = new JProgressBar ( 0, 100);
		progressBar.setValue(0);
		statusLabel = new JLabel ();
		
		progressPanel.add(progressBar);	
		progressPanel.add(statusLabel);
		statusLabel.setText(" ");
		progressBar.setVisible(false);
		
		statusPanel.setBorder(new BevelBorder(BevelBorder.RAISED));
		optionsPanel.add(statusPanel, BorderLayout.SOUTH);
		
		
		
		JSplitPane splitPane = new JSplitPane (JSplitPane.HORIZONTAL_SPLIT, filesPanel, optionsPanel);
		splitPane.setOneTouchExpandable(true);
		splitPane.setDividerLocation(250);
		this.add(splitPane, "Center");
		
		this.add ( logPanel, "Last");
		
		setSize(610, 480);
		
		// Called last because it writes into every control built above. false means only folders
		// that still exist on disk get tree nodes.
		loadProfile(false);
	}
	
	/**
	 * Lazily created and cached, so repeated calls return the same button.
	 */
	private JButton getExitButton() {
		if (exitButton == null) {
			exitButton = new JButton ();
			exitButton.setToolTipText("Terminate Syncrify Client");
			setButtonIcon(exitButton, "images/exit.gif");
			exitButton.setPreferredSize(new Dimension (35, 35));
			exitButton.addMouseListener(new ExitButtonListener(this));
		}
		
		return exitButton;
	}
	
	private JButton getAddButton() {
		if (addProfileButton == null) {
			addProfileButton = new JButton ();
			addProfileButton.setToolTipText("Add a new backup profile");
			setButtonIcon(addProfileButton, "images/new.gif");
			addProfileButton.setPreferredSize(new Dimension (35, 35));
			addProfileButton.addMouseListener(new AddProfileButtonListener(this));
		}
		
		return addProfileButton;
	}
	
	/**
	 * Host name first, then the stored profiles in natural String order, skipping any whose name
	 * equals the host name ignoring case. Example: host "DESK1" and stored ["b","desk1","a"] give
	 * DESK1, a, b.
	 */
	private void loadProfileNames() {
		String hostname = HostInfo.getLocalHostName();
		
		if (hostname != null && hostname.length() > 0) {
			profileModel.addElement(hostname);
		}
		
		List list = ClientProfile.listProfiles();
		Collections.sort(list);
		
		for (int i=0; i<list.size(); i++) {
			// When the host name is null, equalsIgnoreCase(null) is false, so every stored profile
			// is added.
			if (!((String) list.get(i)).equalsIgnoreCase(hostname)) {
				profileModel.addElement(list.get(i));
			}
		}
	}
	
	/**
	 * Adds a top-level node whose text is the absolute path. Other methods match
	 * objects[1].toString() against BackupEntry paths, so the node text must stay exactly that
	 * path.
	 */
	private void addTopLevelFolder(File file) {
		if (file == null) {
			return;
		}
		
		// The root is labelled from the currently selected profile; loadProfile relabels it when
		// the profile changes.
		if (profileNode == null) {
			String profileName = selectedProfileName ();
			profileNode = new DefaultMutableTreeNode ( "Profile - " + profileName);
			treeModel.setRoot(profileNode);
		}

		SelectableNode node = new SelectableNode ( file.getAbsolutePath());
		node.setFileNode(false);
		profileNode.add(node);
		
		// The single placeholder child gives the node an expand handle; treeWillExpand recognises
		// it by its text and replaces it with the real listing.
		node.add ( new SelectableNode ( "Totally Garbage Node"));		// Node with a placeholder is added to make tree branch expandable
	}

	/**
	 * Each directory listing is passed through twice, first with isFolder true, which adds only
	 * directories, then with false, which adds only files; a call adds nothing when the two flags
	 * disagree.
	 */
	private void addChildNode(DefaultMutableTreeNode parent, File file, boolean isFolder) {
		/* In order to have tree display folders at top followed by files, we need to make two passes. */
		
		if (file.isDirectory() && isFolder) {
			SelectableNode node = new SelectableNode ( file.getName());
			node.setFileNode(false);
			node.setSelection(0);
			parent.add(node);
			
			// refreshNodeState returns true when this folder's own path is excluded; such a folder
			// gets no placeholder and so shows no expand handle.
			boolean found = refreshNodeState (node);
			
			if (!found) {
				node.add ( new SelectableNode ( "Totally Garbage Node"));
			}
			
		} 
		
		if (!file.isDirectory() && !isFolder) {
			SelectableNode node = new SelectableNode ( file.getName());
			node.setFileNode(true);
			
			// Selection 1 marks a file found in excludeFiles and 0 one that is included, matching
			// the states toggleNodeSelection writes.
			if (this.excludeFiles.contains(file.getAbsolutePath ())) {
				node.setSelection(1);
			} else {
				node.setSelection(0);
			}
	
			parent.add(node);
		}

	}
	
	
	/**
	 * A missing image is logged at level 30000 and the button is left without an icon.
	 */
	private void setButtonIcon (AbstractButton button, String imageName) {
		try {
			button.setIcon ( new javax.swing.ImageIcon ( ClassLoader.getSystemResource(imageName)));
		} catch (Exception error) {
			Logger.log(30000, this, "Error loading " + imageName + " file");
		}
	}
	
	private void setMenuItemIcon (JMenuItem button, String imageName) {
		try {
			button.setIcon ( new javax.swing.ImageIcon ( ClassLoader.getSystemResource(imageName)));
		} catch (Exception error) {
			Logger.log(30000, this, "Error loading " + imageName + " file");
		}
	}

	
	/**
	 * Progress from a worker thread is queued onto the event thread; a call already on the event
	 * thread runs at once. The same pattern recurs in setBusy, onFileError, onFileSkipped,
	 * showRestoreResult and setTotal.
	 */
	public final void onProgress ( final boolean isFinished, final long currentPosition) {
		Runnable task = new ProgressRunnable (this, isFinished , currentPosition);

		if (SwingUtilities.isEventDispatchThread()) {
			task.run();
		} else {
			SwingUtilities.invokeLater( task);
		}
	}
	
	/**
	 * Derives a remote folder name for a new top-level entry. A root directory with a path longer
	 * than one character becomes its first character plus "_drive" ("C:\" gives "C_drive"). "/"
	 * gives "root", a directory gives its own name, and a plain file gives "" with no uniqueness
	 * check.
	 */
	private String folderKey (File f) {
		String key = null;
		
		// f will be a full path.
		if (FileUtils.isRootDirectory(f)) {
			if (f.getAbsolutePath().length() > 1) {
				key = f.getAbsolutePath().charAt(0) + "_drive";
			} else {
				key = "root";
			}
		} else if (f.isDirectory()) {
			key = f.getName();
		} else {
			return "";
		}
		
		// Appends "1" until no existing entry uses the name, ignoring case. Example: with "docs"
		// and "docs1" already taken, the result is "docs11".
		while (!isProfileNameFree (key)) {
			key += "1";
		}
		
		return key;
	}
	
	private JComponent buildOptionsTabs() {
		JPanel schedulePanel = new JPanel ();
		JPanel advancedPanel = new JPanel ();
		JPanel encryptionPanel = new JPanel ();
	
		JTabbedPane tabPane = new JTabbedPane ();
		
		ImageIcon schedIcon = null; 
		ImageIcon advIcon = null;
		ImageIcon encrptIcon = null;
		
		try {
			schedIcon = new ImageIcon ( ClassLoader.getSystemResource("images/scheduler.gif"));
			advIcon = new ImageIcon ( ClassLoader.getSystemResource("images/advanced.gif"));
			encrptIcon = new ImageIcon ( ClassLoader.getSystemResource("images/lock.gif"));
		} catch (NullPointerException error) {
			Logger.log(30000, this, "Unable to locate images for tabs. ");
		}
		
		// Chosen by os.name: anything containing "windows" gets ScheduleTaskManager, anything
		// containing "inux" gets NullClientCallbacks, and every other system gets
		// NoOpClientCallbacks.
		if (scheduler == null) {	// Null means we have not assigned a scheduler yet
			String os = System.getProperty("os.name").toLowerCase();
			if (os.indexOf("windows") >= 0) {
				scheduler = new ScheduleTaskManager();
			} else {
				scheduler = (os.indexOf("inux") >= 0) ? (UserPrompt) new NullClientCallbacks() : (UserPrompt) new NoOpClientCallbacks(); 
			}
		}
		
		// When the scheduler is not confirmed, scheduleText and both schedule buttons are never
		// created; updateScheduleButtons returns early in that case, so it never touches them.
		if (scheduler.isConfirmed()) {
			tabPane.addTab("Scheduler", schedIcon, schedulePanel, "Specify scheduling options");
			schedulePanel.setLayout(new BorderLayout ());
			scheduleText = new JTextArea ();
			addScheduleButton = new JButton ("Add");
			deleteScheduleButton = new JButton ("Delete");
			
			JPanel buttonsPanel = new JPanel ();
			buttonsPanel.setLayout(new GridLayout(0, 1));
			buttonsPanel.add(addScheduleButton);
			buttonsPanel.add(deleteScheduleButton);
			buttonsPanel.add(new JLabel (" "));
	
			setButtonIcon (addScheduleButton, "images/modifySchedule.gif");
			setButtonIcon (deleteScheduleButton,"images/deleteSchedule.gif");
			
			deleteScheduleButton.setToolTipText("Delete existing schedule for this profile");

			scheduleText.setFont(new Font ("Courier New", 0, 11));
			scheduleText.setWrapStyleWord(true);
			scheduleText.setLineWrap(true);

			JPanel scrollPanel = new JPanel ();
			scrollPanel.setBorder ( panelBorder);
			scrollPanel.setLayout(new BorderLayout ());
			scrollPanel.add(this.scheduleText, BorderLayout.CENTER);
			
			addScheduleButton.addActionListener(new SyncrifyActionListener(this));
			deleteScheduleButton.addActionListener(new DeleteScheduleListener(this));
	
			addScheduleButton.setPreferredSize(new Dimension ( 100, 10));
			deleteScheduleButton.setPreferredSize(new Dimension ( 100, 10));
			
			schedulePanel.add(scrollPanel, BorderLayout.CENTER);
			schedulePanel.add(buttonsPanel, BorderLayout.EAST);
		}
		
		
		tabPane.addTab("Advanced", advIcon, advancedPanel, "Specify advanced options");
		tabPane.addTab("Encryption", encrptIcon, encryptionPanel, "Use encryption to protect files on server");

		// With rows fixed at 5 and 7 components, GridLayout computes (7 + 4) / 5 = 2 columns. The
		// checkboxes land in the left column, and the recipients field sits beside the email
		// checkbox.
		advancedPanel.setLayout(new GridLayout(5, 0));
		// Null layout; the components below carry explicit bounds.
		encryptionPanel.setLayout(null);
		
		encryptBox = new JCheckBox ("Enable encryption");
		encryptBox.addActionListener(new EnableAfterActionListener (this));

		emailReportBox = new JCheckBox ("Send email report to:");
		compressBox = new JCheckBox ("Compress data");
		deleteRemoteBox = new JCheckBox ("Delete files from server");
		
		emailRecipientsField	= new JTextField ("");
		
		emailRecipientsField.setToolTipText("Email recipients. When left blank email will be sent to the login ID. Separate multiple emails by a comma");
		emailReportBox.setToolTipText("An email is sent to the user with the backup log when this option is checked");
		compressBox.setToolTipText("Enables Smart Compress, which compresses files if required.");
		deleteRemoteBox.setToolTipText("When a file is deleled from the client machine, corresponding file gets deleted from the server as well.");
		
		emailReportBox.addActionListener(new EnableAndSyncEditListener (this));
		compressBox.addActionListener(new EnableOnActionListener (this));
		deleteRemoteBox.addActionListener(new EnableButtonListener (this));
		emailRecipientsField.addKeyListener(new EnableOnKeyListener(this));
		
		advancedPanel.add(deleteRemoteBox);
		advancedPanel.add(new JLabel ("   "));
		advancedPanel.add(emailReportBox);
		advancedPanel.add(emailRecipientsField);
		advancedPanel.add(compressBox);
		advancedPanel.add(new JLabel ("   "));
		advancedPanel.add(new JLabel ("   "));

		
		passwordLabel = new JLabel ("Password:");
		retypeLabel = new JLabel ("Retype:");
		encryptionPasswordField = new JPasswordField();
		encryptionRetypeField = new JPasswordField();
		

		JLabel urlLabel = new JLabel ("<html><u><b>What is this?</b></u></html>");
		urlLabel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		urlLabel.addMouseListener(new EncryptionHelpLinkListener(this));
		urlLabel.setForeground(Color.blue);
		urlLabel.setToolTipText("Click here to learn more about this feature");
		urlLabel.setLocation(140, 10);
		urlLabel.setSize(130, 20);
		
		encryptBox.setLocation(10, 10);
		encryptBox.setSize(130, 20);
		
		passwordLabel.setLocation(15, 35);
		passwordLabel.setSize(200, 20);
		
		encryptionPasswordField.setLocation(80, 35);
		encryptionPasswordField.setSize(200, 20);
		
		retypeLabel.setLocation(15, 60);
		retypeLabel.setSize(200, 20);
		
		encryptionRetypeField.setLocation(80, 60);
		encryptionRetypeField.setSize(200, 20);
		
		encryptionPasswordField.addKeyListener(this);
		encryptionPasswordField.addKeyListener(this);
		
		encryptionPasswordField.setToolTipText("Create a password up to 16 characters long. This value is used to encrypt the file.");
		encryptionRetypeField.setToolTipText("Retype the password again");
		
		encryptionPanel.add(encryptBox);
		encryptionPanel.add(passwordLabel);
		encryptionPanel.add(this.encryptionPasswordField);
		encryptionPanel.add(retypeLabel);
		encryptionPanel.add(this.encryptionRetypeField);
		encryptionPanel.add(urlLabel);
		
		// The box starts unchecked, so this disables the password labels and fields until
		// encryption is enabled.
		updateEncryptionState(false);
		
		return tabPane;
	}


	
	
	/**
	 * Returns File name filter for the current selection. <code>null</code> is returned if 
	 * there no filter defined for the selected backup entry.
	 * 
	 * @return	{@link WildcardFilenameFilter} Filter instantiated for the selected profile.
	 */
	private WildcardFilenameFilter currentFileFilter () {
		// An index of -1 or one past the end throws here; the exception is logged and null is
		// returned, so the listing is not filtered.
		try {
			BackupEntry entry = (BackupEntry) backupEntries.get(selectedIndex);
			
			// A null or whitespace-only filter means no filter, which makes treeWillExpand list
			// every file.
			if (entry.getFilter() == null || entry.getFilter().trim().length() == 0) {
				return null;
			}
			
			new FilterBuilder ();
			return FilterBuilder.parseFilter( entry.getFilter()); 
		} catch (Exception e) {
			Logger.log(40000, this, e.getMessage(), e);
		}
		return null;
	}
	
	/**
	 * When the box is checked and checkAgreement is true, the user is offered a help page in the
	 * browser first. The two password labels and two fields are then enabled exactly when the box
	 * is selected.
	 */
	protected final void updateEncryptionState (boolean checkAgreement) {
		if (encryptBox.isSelected() && checkAgreement) {
			boolean agree = FileUtils.confirm( this, "We strongly recommend you read an important document regarding this feature before using it. Would you like to read it now?");
			if (agree) {
				openUrl ("http://web.vendor.example/SyncrifyEncryption.htm");
			}
		}
		
		passwordLabel.setEnabled(encryptBox.isSelected());
		retypeLabel.setEnabled(encryptBox.isSelected());
		encryptionPasswordField.setEnabled(encryptBox.isSelected());
		encryptionRetypeField.setEnabled(encryptBox.isSelected());
	}
	
	
	protected final void showAboutDialog () {
		AboutDialog ad = new AboutDialog (this);
		ad.setVisible(true);
		ad.dispose();
	}
	
	protected final void openDataFolder () {
		AppDataDir.init();
		String path = AppDataDir.getDataDir();
		
		try {
			Desktop.getDesktop().open( new File ( path));
		} catch (IOException e) {
			FileUtils.showError(this, e.getMessage());
		}
	}
	
	/**
	 * A blank URL is reported as a missing server URL; I/O and syntax errors from the browser call
	 * are shown as error dialogs.
	 */
	protected final void openUrl (String url) {
		if (url == null || url.trim().length() == 0) {
			FileUtils.showError(this, "Please provide the remote server URL before browsing");
			return;
		}
		
		try {			
			Desktop.getDesktop().browse(new URI (url));
		} catch (IOException e) {
			FileUtils.showError(this, e.getMessage());
		} catch (URISyntaxException e) {
			FileUtils.showError(this, e.getMessage());
		}
	}
	
	
	final void createProfile() {
		try {
			// The labelled loop lets an invalid name send the user back to the prompt; each retry
			// also checks the server settings again.
			nextName:
			while (true) {
				String result = validateServerSettings ();

				if (result != null) {
					FileUtils.showError(this, "You must specify the server parameters before creating a new profile. " + result);
					return;
				}

				result = FileUtils.promptInput(this, "Enter a new profile name");

				// A cancelled or empty prompt ends creation silently.
				if (result == null || result.length() == 0) {
					return;		// User changed his mind
				}
			
				String valid = "|\"#$%&'()*+,-./:;<=>?@[\\]^_`~{|}";

				// Any forbidden character rejects the name; for example "a.b" fails on the dot,
				// while "my pc" passes and becomes "my_pc" below. Spaces are not in the set, so
				// they are replaced after this check.
				for (int i=0; i<result.length(); i++) {
					if (valid.indexOf(result.charAt(i)) >= 0) {
						FileUtils.showError(this, "Following characters are NOT allowed in a profile name\r\n\r\n" + valid + "\r\nPlease try again.");
						continue nextName;
					}
				}
				
				result = result.replace(' ', '_');

				/* Make sure this name does not already exist on the server. */
				StringBuffer uri = new StringBuffer();
				// The server lists the account's existing profiles. Email and password are
				// URL-encoded as UTF-8, and the host name is appended as is.
				uri.append(serverUrlField.getText()).append("/app?operation=plist").append("&e=").append(URLEncoder.encode(loginEmailField.getText(), "UTF-8"))
					.append("&p=").append(URLEncoder.encode(new String(loginPasswordField.getPassword()), "UTF-8"));

				uri.append("&h=").append(HostInfo.getLocalHostName());
				String data = FileUtils.fetchUrlText(uri.toString());
				if (data == null) {
					FileUtils.showError(this, "An unexpected error occurred when connecting to the server");
					return;
				}

				LineNumberReader reader = new LineNumberReader(new StringReader (data));
				String line;
				boolean foundOnServer = false;
				// Each line of the reply is one profile name, compared ignoring case.
				while ((line=reader.readLine()) != null) {
					if (line.equalsIgnoreCase(result)) {
						foundOnServer = true;
						break;
					}
				}
				
				if (foundOnServer) {
					
					if (!FileUtils.confirm(this, "The profile you are about to create already exist on the server. Creating a \r\n"
							+ "new profile with the same name will overwrite existing backed up data on the server. \r\n\r\n"
							+ "Are you sure you want to continue?")) {
						return;
					}
				}
				
				// The values are captured before the new name is selected, because selecting it
				// can fire the profile box listener and reset these fields. They are written back
				// afterwards so the new profile keeps the server settings just entered.
				String serverUrl = serverUrlField.getText();
				String email = loginEmailField.getText();
				String pwd = new String ( loginPasswordField.getPassword());
				
				profileModel.addElement(result);
				// The name was appended last, so its index is size - 1.
				profileBox.setSelectedIndex(profileModel.getSize() - 1);
				serverUrlField.setText(serverUrl);
				loginEmailField.setText(email);
				loginPasswordField.setText(pwd);
				
				FileUtils.showMessage ( this, "Profile created successfully");
			
				break;
			}
		} catch (Throwable error) {
			// Checked exceptions from the server query are passed on unchanged
			throw sneakyThrow(error);
		}
	}
	
	/**
	 * Removes the top-level entry that contains the selection, even when a deeper node is
	 * selected, because only path component 1 is used.
	 */
	protected final void removeSelectedEntry () {
		TreePath path = fileTree.getSelectionPath();
		
		if (path == null) {
			FileUtils.showError(this, "Please select a file or folder you wish to delete");
			return;
		}
		
		// A path of length 1 is the root node alone, which has no entry behind it.
		if (path.getPath().length <= 1) {
			FileUtils.showError(this, "Invalid file/folder selected. Please select a file or folder you wish to delete");
			return;
		}

		String file = path.getPathComponent(1).toString();
		
		int position = -1;
		for (int i=0; i<backupEntries.size(); i++) {
			// Matches ignoring case, removes only the first match and records its position so the
			// tree is updated only when an entry was really removed. excludeFiles is left as it
			// is.
			if ( ((BackupEntry) backupEntries.get(i)).getPath().equalsIgnoreCase(file)) {
				backupEntries.remove(i);
				position = i;
				break;
			}
		}
		
		if (position >= 0) {
			DefaultMutableTreeNode root = (DefaultMutableTreeNode) treeModel.getRoot();
			root.remove((MutableTreeNode) path.getPathComponent(1));
			treeModel.reload();
			saveButton.setEnabled(true);
		}

	}
	
	/**
	 * Callers pass false before long work starts and true once it ends. EditStateUpdater applies
	 * the change on the event thread.
	 */
	private void setBusy (boolean value, boolean calledFromTaskThread) {
		Runnable r = new EditStateUpdater (this, value, calledFromTaskThread, this);
		if (SwingUtilities.isEventDispatchThread()) {
			r.run();
		} else {
			SwingUtilities.invokeLater(r);
		}
	}
	
	public final void onFileError (final String errorMessage) {
		Runnable r = new ErrorMessageShower( this, this, errorMessage);
		if (SwingUtilities.isEventDispatchThread()) {
			r.run();
		} else {
			SwingUtilities.invokeLater(r);
		}

	}
	
	public final void onFileSkipped(final String msg) {
		Runnable nav = new SelectProfileTask (this, msg);
		if (SwingUtilities.isEventDispatchThread()) {
			nav.run();
		} else {
			SwingUtilities.invokeLater( nav);
		}
	}
	/**
	 * The remote name is worked out before the entry is added, so folderKey checks uniqueness only
	 * against earlier entries.
	 */
	public final void addBackupFile(File file) {
		addTopLevelFolder(file);
		
		BackupEntry be = new BackupEntry ();
		be.setPath(file.getAbsolutePath());
		be.setRemoteName(this.folderKey(file));
		backupEntries.add(be);
		
		// reload redraws the whole tree from the root so the new top-level node appears.
		treeModel.reload();
		fileTree.repaint();
		
		saveButton.setEnabled(true);
	}

	/**
	 * Clears the tree's top-level nodes but keeps the root node, then fills every control from the
	 * stored profile, or from defaults when none is stored under the selected name.
	 */
	private void loadProfile (boolean reloadTree) {
		String serverUrl = null;
		String email = null;
		String pwd = null;
		
		String profileName = selectedProfileName();

		DefaultMutableTreeNode root = (DefaultMutableTreeNode) treeModel.getRoot();
		if (root != null) {
			root.removeAllChildren();
			treeModel.reload();
		}
		
		ClientProfile clientProfile = new ClientProfile(profileName);
		
		// An unknown profile gets defaults: email report, compression and server-side deletion
		// checked, encryption off, both lists empty.
		if (!clientProfile.isLoaded()) {
			Logger.log(10000, this,"Unable to locate profile " + profileName + ". Won't fill controls.");
			
			emailReportBox.setSelected(true);
			compressBox.setSelected(true);
			deleteRemoteBox.setSelected(true);
			
			serverUrlField.setText("http://");
			loginEmailField.setText("");
			loginPasswordField.setText("");
			profileNameField.setText("");
			
			encryptionPasswordField.setText("");
			encryptionRetypeField.setText("");
			encryptBox.setSelected(false);
			
			excludeFiles.clear();
			backupEntries.clear();
			
			profileNameField.setText(profileName);
			
			refreshSchedule();
			
			if (profileNode != null) {
				profileNode.setUserObject("Profile - " + profileName);
			}
			
			return;
		}
		
		serverUrl = clientProfile.getServerUrl();
		email		= clientProfile.getUserEmail();
		pwd			= clientProfile.getPassword();
		
		serverUrlField.setText(serverUrl);
		loginEmailField.setText(email);
		loginPasswordField.setText(pwd);
		profileNameField.setText(clientProfile.getProfileName());
		
		emailRecipientsField.setText(clientProfile.getEmailRecipients());
		encryptBox.setSelected(clientProfile.hasEncryptionKey());
		encryptionPasswordField.setText(clientProfile.getEncryptionKey());
		encryptionRetypeField.setText(clientProfile.getEncryptionKey());
		
		updateEncryptionState (false);
		
		emailReportBox.setSelected(clientProfile.isSendEmail());
		
		compressBox.setSelected(clientProfile.isCompressFiles());
		deleteRemoteBox.setSelected(clientProfile.isDeleteFromServer());
		
		
		// The recipients field is editable only while the email report box is checked.
		emailRecipientsField.setEditable( emailReportBox.isSelected());
		
		excludeFiles.clear();
		backupEntries.clear();
		
		// Both lists are replaced rather than merged, so nothing from the previous profile carries
		// over.
		excludeFiles.addAll( clientProfile.getExcludedObjects());
		backupEntries.addAll(clientProfile.getIncludedObjects());
		
		// Now add top-level folders from the profile
		
		int count = 0;
		for (int i=0; i<clientProfile.getIncludedObjects().size(); i++) {
			String name = ((BackupEntry) clientProfile.getIncludedObjects().get(i)).getPath();
			File file = new File ( name);
			
			// Without reloadTree, entries whose folder no longer exists get no tree node but stay
			// in backupEntries, so the next save keeps them.
			if (reloadTree || file.exists()) {
				addTopLevelFolder(file);
				count++;
			}
		}
		
		
		
		// Refresh state (selected, deselected, partial) of top-level folders. This cannot
		// be done in the above loop, because in that case all top-level folders might not 
		// have been added yet which messes up the selection.
		
		refreshFolderStates ();
		
		// Row 0 is the root; expanding it shows the top-level folders when at least one was added.
		if (count > 0) {
			fileTree.expandRow(0);
		}

		if (profileNode != null) {
			profileNode.setUserObject("Profile - " + profileName);
		}

		refreshSchedule ();
	}
	
	/**
	 * With a null profile name, the buttons are put in the no-schedule state. Otherwise the
	 * scheduler's description is shown when it is not null, and the buttons follow whether a
	 * schedule exists.
	 */
	final void refreshSchedule () {
		String preferredUserName = selectedProfileName();
		
		if (preferredUserName == null) {
			Logger.log(30000, this, "Selected profile is null - cannot populate screen controls.");

			updateScheduleButtons( false);
			return;
		}

		Logger.log(10000, this, "Fetching description");
		String str = scheduler.getDescription(preferredUserName);
		if (str != null) {
			scheduleText.setText(str);
		}
		Logger.log(10000, this, "Description fetched");

		updateScheduleButtons(!scheduler.hasSchedule(preferredUserName));
	}

	/**
	 * Only backslashes become "/" and spaces become "+"; other characters pass unchanged. Example:
	 * "C:\My Docs" becomes "C:/My+Docs".
	 */
	static String urlEncode (String str) {
		String str1 = FileUtils.replaceAll(str, "\\", "/", true);
		str1 = FileUtils.replaceAll ( str1, " ", "+", true); 
		return str1;
	}
	
	/**
	 * Element 0 is the root and is skipped. The top-level node already holds an absolute path, and
	 * folder nodes are followed by a separator while file nodes are not. Example: root, "C:\data",
	 * "sub", "a.txt" gives C:\data\sub\a.txt.
	 */
	private static File pathArrayToFile (Object path[]) {
		// A path holding only the root maps to no file, and callers treat the null as an invalid
		// selection.
		if (path.length <= 1) {
			return null;
		}
		
		StringBuffer fullPath = new StringBuffer ();
		
		for (int i=1; i<path.length; i++) {
			SelectableNode node = (SelectableNode) path[i];
			if (node.isFileNode()) {
				fullPath.append(path[i].toString());
			} else {
				fullPath.append(path[i].toString()).append( FileUtils.fileSeparator);
			}
		}
		
		return new File ( fullPath.toString());
	}

	/**
	 * Returns the file associated with the specified Path or <code>null</code> if the 
	 * tree node does not reference a file.
	 * 
	 * @param path	{@link TreePath} Path to a node in the tree
	 * @return		File object referencing the tree path
	 */
	private File treePathToFile (TreePath path) {
		Object [] objects  = path.getPath();
		return SyncrifyClient.pathArrayToFile(objects );
	}
	
	/**
	 * Returns remove location for the specified name.
	 * 
	 * @param path	Source path, for which name was specified
	 * @param name	Name of the file for which the remote path is needed
	 * 
	 * @return	Relative remove path
	 */
	private String remotePathForName (TreePath path, String name) {
		// The listing name is assumed to begin with the entry's remote name plus one separator
		// character. That prefix is cut and replaced by the local top-level path. Example: remote
		// "docs", name "docs/a.txt", top folder "C:\data" gives C:\data plus separator plus
		// "a.txt".
		String remoteReference = lookupRemotePath (path.getPath()[1].toString());
		
		String str = path.getPath()[1].toString() + FileUtils.fileSeparator + name.substring(remoteReference.length() + 1);
		
		return str;
	}
	
	/**
	 * The top-level folder itself maps to its remote name. Anything below it maps to remote name,
	 * "/", then the path relative to that folder. Example: folder C:\data with remote "docs" and
	 * file C:\data\sub\x.txt give "docs/sub\x.txt"; urlEncode later turns the backslash into "/".
	 */
	private String remotePathOf (TreePath path, File file) {
		File parentDir = new File ( path.getPath()[1].toString());
		
		String remoteReference = lookupRemotePath (path.getPath()[1].toString());
		
		String remotePath;
		
		if (parentDir.equals(file)) {
			remotePath = remoteReference;
		} else {
			remotePath = remoteReference + "/" + file.getAbsolutePath().substring(parentDir.getAbsolutePath().length() + 1);
		}
		
		return remotePath;
	}
	
	/**
	 * Spaces become underscores, the same rule createProfile applies, so a name typed with spaces
	 * and a stored name match.
	 */
	final String selectedProfileName () {
		String profileName = profileBox.getSelectedItem().toString();
		return profileName.replace(' ', '_');
	}
	
	/**
	 * Matches the path exactly and case-sensitively, unlike removeSelectedEntry, and returns ""
	 * when no entry matches.
	 */
	private String lookupRemotePath (String fileName) {
		for (int i=0; i<backupEntries.size(); i++) {
			if  ( ((BackupEntry) backupEntries.get(i)).getPath().equals(fileName)) {
				return ((BackupEntry) backupEntries.get(i)).getRemoteName();
			}
		}
		
		return "";
	}
	
	/**
	 * Besides reporting the flag, it puts the Backup label back once an abort has been requested,
	 * so the button is ready for the next run.
	 */
	public final boolean isCancelled () {
		if (aborted) {
			if (backupButton.getText().equals("Aborting...")) {
				backupButton.setText("Backup");
				backupButton.setToolTipText("Click here to backup selected file to the remove server");
			}
		}
		
		return aborted;
	}

	@Override
	public void keyPressed(KeyEvent arg0) {
		
	}

	@Override
	public void keyReleased(KeyEvent arg0) {
		// Edits to the remote path field go straight into the selected top-level entry's remote
		// name. They reach disk only when the profile is saved.
		if (arg0.getSource() == remotePathField && selectedIndex >= 0) { // The selected index must be a top-level folder
			((BackupEntry) backupEntries.get(selectedIndex)).setRemoteName( remotePathField.getText());
		}
		
		saveButton.setEnabled(true);
	}

	@Override
	public void keyTyped(KeyEvent arg0) {
		
	}

	/**
	 * true means the profile has no schedule: the add button says "Add", delete is disabled and
	 * the text explains how to add one.
	 */
	private void updateScheduleButtons ( boolean value) {
		if (!scheduler.isConfirmed()) return;
		
		if (value) {
			addScheduleButton.setText("Add");
			deleteScheduleButton.setEnabled(false);			
			addScheduleButton.setToolTipText("Add a new schedule for this profile");
			scheduleText.setText("No schedule has been assigned for this profile. Click the add button to a new schedule");
		} else {
			addScheduleButton.setText("Modify");
			deleteScheduleButton.setEnabled(true);
			addScheduleButton.setToolTipText("Click to modify the schedule for this profile");
		}
	}

	/**
	 * A separator is added to the prefix so that "C:\data" does not match "C:\database". The loop
	 * runs backwards so that removing an item does not shift the items still to be checked.
	 */
	final void removeSelectedUnder ( String path) {
		String prefix = path.endsWith(File.separator) ? path : path + File.separator;
		for (int i=excludeFiles.size()-1; i>=0; i--) {
			String str = (String) excludeFiles.get(i);
			if (str.equals(path) || str.startsWith(prefix)) {
				excludeFiles.remove(i);
			}
		}
	}

	final void showRestoreResult( int total, int completed, long elapsed, StringBuffer errorLog) {
		Runnable task = new ClientIndexedTask (this, total, completed, elapsed, errorLog);
		if (SwingUtilities.isEventDispatchThread()) {
			task.run();
		} else {
			SwingUtilities.invokeLater(task);
		}

	}

	/**
	 * Steps in order: check settings, sync the profile and key with the server (prepareRestore),
	 * confirm the overwrite, then restore each top-level folder in turn and report the totals.
	 */
	protected final void restoreAll() {
		String result = validateServerSettings();
		if (result != null) {
			FileUtils.showError(this,  "You must specify a valid URL for the server, login email and a password before restoring files");
			return;
		}
		
		result = prepareRestore();
		
		if (result != null) {
			FileUtils.showError(this,  result);
			return;
		}
		
		if (!FileUtils.confirm( this, "This will overwrite local files on your machine with the copy that resides on the backup server. Are you sure?")) {
			return;
		}
		
		long startTick = System.currentTimeMillis();
		
		setBusy(false, false);
		
		StringBuffer errorLog = new StringBuffer ( 32000);
		IntPair totals = new IntPair ();
		int totalCount = 0;
		
		final DefaultMutableTreeNode root = (DefaultMutableTreeNode) treeModel.getRoot();
		
		// With no root there is nothing to restore; the total of -1 passed on marks this case.
		if (root == null) {
			setBusy(true, false);
			errorLog.append("Your selected profile does not have any top-level folders to restore. Cannot continue.");
			showRestoreResult ( -1, 0, 0, errorLog);
			return;
		}
		
		Enumeration children = root.children();
		totalCount = root.getChildCount();
		
		// Each top-level folder gets a 100-unit slice of the bar, which restoreFolder fills using
		// its parentIndex.
		progressBar.setMaximum(totalCount * 100);
		
		// i counts skipped folders too, so each folder keeps its own slice of the progress bar.
		for (int i=1; children.hasMoreElements(); i++) {
			SelectableNode folderNode = (SelectableNode) children.nextElement();
			
			// State 1 marks a deselected top-level folder, which is not restored.
			if (folderNode.getState() == 1) {
				continue;
			}
			
			String str = folderNode.toString();
			File file = new File ( str);

			IntPair iPair = restoreFolder (new TreePath ( folderNode.getPath()), file, errorLog, totalCount, i);

			totals.high += iPair.high;
			totals.low += iPair.low;
		}
		
		long endTick = System.currentTimeMillis();
		
		setBusy(true, false);
		
		showRestoreResult ( totals.high, totals.low, endTick - startTick, errorLog);
	}

	/**
	 * Returns null when the restore may go ahead, otherwise a message for the user. As a side
	 * effect it sets encryptionKey and may rewrite the local profile from the server copy.
	 */
	private String prepareRestore () {
		String server = serverUrlField.getText();
		String user = loginEmailField.getText();
		String pwd = new String ( loginPasswordField.getPassword());
		String profileName = selectedProfileName ();
		String relPath = profileName + ".syncrify";
		
		BackupEngine engine = new BackupEngine (this);
		
		// The profile is fetched by its relative file name, the profile name plus the profile
		// suffix.
		String data = engine.fetchProfile (BackupEngine.buildOperationUrl (server, "fpx"), user, pwd, relPath);
		
		// Reset on every call so a key from an earlier restore is never reused.
		encryptionKey = "";
		
		if (data == null) {
			Logger.log(40000, this, "Unable to fetch existing profile from the server.");
			return "Unable to fetch existing profile from the server. Ensure server URL is correct.";
		} else if (data.trim().length() == 3) {		// Three character replies are status codes
			if (data.trim().equals("001")) {
				return "Invalid user id and password specified. Cannot restore";
			} else if (data.trim().equals("100")) {
				return "Unable to connect to the server. Ensure server's host name is specified correctly.";
			}
		} else {		// We got something but let's check if it has password in the file
			try {
				String text = data;
				String password;
				
				String tempProfileName = FileUtils.randomToken(20);
	
				// The server text is parsed through a profile with a random name whose stored copy
				// is deleted straight away; only the in-memory object is used for the key check.
				ClientProfile sloppy = new ClientProfile( tempProfileName);
				sloppy.writeConfigData(text);
				ClientProfile.deleteProfile( tempProfileName);
				
				if (sloppy.hasEncryptionKey()) {
					String pwd1 = FileUtils.promptPassword( this, "Files on the server are encrypted. Please specify a password", "Encryption password");
					// The stored key carries a "Hidden " prefix before the decimal String.hashCode
					// of the password. Example: entering "abc" gives 97·31² + 98·31 + 99 = 96354,
					// so the stored part must be "96354".
					String fileKey = sloppy.getEncryptionKey().substring("Hidden ".length()).trim();
					// A cancelled prompt leaves pwd1 null, skips the check and makes password null
					// below, which ends the restore.
					if (pwd1 != null) {
						String pwhash = "" + pwd1.hashCode();
						if (!fileKey.equals(pwhash)) {
							throw new VelroniaException("Incorrect password.", 1);
						}
					}
					
					password = pwd1;
				}else {
					password = "";
				}
				
				// A null password means the user cancelled
				if (password == null) {
					return "Restore cancelled upon user's request";
				} else if (password != null && password.length() > 0) {
					encryptionKey = password;
				}
			} catch (VelroniaException error) {
				// Code 1 is the wrong-password case thrown above; other codes fall through with
				// encryptionKey still empty.
				if (error.getCode() == 1) {
					return "Encryption password is not correct. Files were backed up using encryption. You must specify the correct password before restoring files.";
				}
			}
			
			
	
			ClientProfile profile = new ClientProfile(profileName);
			
			
			// With no local profile, the server copy is written out and the tree is reloaded with
			// reloadTree true. Top-level folders missing from this machine then still get nodes to
			// restore into.
			if (!profile.isLoaded()) {
				if (profile.writeConfigData(data)) {
					loadProfile(true);
					profile.setProfileName(profileName);
					profile.setEncryptionKey( encryptionKey);
					profile.saveConfig();
					return null;
				}
				
				return "Unable to fetch profile meta data from the server. You will have to manually create top-level folders on the client before restoring files.";
			}
			
			// Look for the differences between the profile on server and profile on the client, if any
	
			ClientProfile sProfile = new ClientProfile( profileName);	
			sProfile.writeConfigData(data);
			
			profile.setProfileName( profileName);
			
			// When the local profile differs from the server copy, the user chooses whether to
			// replace it; declining keeps the local settings.
			if (!sProfile.matches(profile)) {
				if (FileUtils.confirm( this, "The existing profile on the client does not match with the server. Would you like to overwrite the profile on this client with a copy from the server?")) {
					profile.writeConfigData(data);
					loadProfile(true);
					profile.saveConfig();
				}
			}
			
			// The key the user just entered is saved into the local profile whenever it differs
			// from the stored one.
			if (!profile.getEncryptionKey().equals(encryptionKey)) {
				profile.setEncryptionKey( encryptionKey);
				profile.saveConfig();
			}

			return null;
		
		}
		
		return null;	
	}
	
	
	
	/**
	 * Calls the engine on one file and is used by both restore paths. When a key is set and the
	 * file exists locally, the file is encrypted in place before the engine call and decrypted in
	 * place after it. Both steps go through a sibling temp file and put back the original
	 * modification time. It returns false on any local step's failure, otherwise the engine's
	 * result.
	 */
	private boolean backupFile(File file, StringBuffer errorLog) {		
		String profileName	= selectedProfileName ();
			
		ClientProfile clientProfile = new ClientProfile(profileName);
		
		BackupEngine engine = new BackupEngine (this);
		
		boolean encryptedFile = (encryptionKey != null && encryptionKey.length() > 0);
		
		String fileName = file.getAbsolutePath();
		
		if (encryptedFile && file.exists()) { 
			long oldModified = file.lastModified();
			
			FileEncryptor encr = new FileEncryptor();
			File temp = new File (fileName + ".encrypted");
			
			try {
				encr.process(file, temp, encryptionKey, true);		// Encrypt and replace the file
			
				// Replace the original with the encrypted copy
				if (!file.delete()) {
					errorLog.append("Unable to delete " + fileName + ". Make sure it is not being used by any other process.");
					return false;
				}
				
				if (!temp.renameTo(file)) {
					errorLog.append("Unable to rename " + fileName + ". Make sure it is not being used by any other process.");
					return false;
				}
				
				file = new File (fileName);
				file.setLastModified(oldModified);
			} catch (Exception e) {
				errorLog.append("Unable to encrypt local file " + fileName + ". " + e.getMessage() + "\r\n");
				return false;
			}
		}
		
		boolean backupSuccessful = engine.backupFile( 0, clientProfile, file, errorLog);
		
		if (encryptedFile && file.exists()) {
			// We need to decrypt the temp file received from the server.  Decrypt it with the password specified
			FileEncryptor encr = new FileEncryptor();
			File temp = new File (fileName + ".decrypted");
			
			try {
				long oldModified = file.lastModified();
				encr.process(file, temp, encryptionKey, false);		// Decrypt and replace the file
				
				if (!file.delete()) {
					errorLog.append("Unable to delete " + fileName + ". Make sure it is not being used by any other process.");
					return false;
				} else {
					if (!temp.renameTo(file)) {
						errorLog.append("Unable to rename " + fileName + ". Make sure it is not being used by any other process.");
						return false;
					}
				}
	
				file = new File (fileName);
				file.setLastModified(oldModified);
			} catch (IOException e) {
				errorLog.append("Unable to encrypt local file " + fileName + ". " + e.getMessage() + "\r\n");
				return false;				
			} catch (VelroniaException e) {
				// Code 2 means the file was encrypted with a different password, and it is
				// reported. Other codes only remove the temp file and return the engine's result.
				if (e.getCode() == 2) {
					String msg = "File " + fileName + " was encrypted using a different password. You will have to manually decrypt it using the correct password.";
					Logger.log(40000, this, msg);
					errorLog.append( msg + "\r\n");
					return false;
				} else {
					temp.delete();
				}
			}
		}
		
		return backupSuccessful;
	}

	/**
	 * Restores specified file\folder. If folder is specified, an attempt is made to traverse
	 * each file and folder under it and restore. 
	 * 
	 * @param path				Tree path of the folder to restore
	 * @param file				File to restore
	 * @param errorLog			A {@link StringBuffer} for storing error message in case of failure
	 * @param topLevelFolders	Number of top-level folders being restored
	 * @param parentIndex		One-based index of the top-level folder being restored
	 * 
	 * @return	{@link IntPair} Two integer values. value.high represents total files. value.low represents restored files
	 */
	final IntPair restoreFolder (TreePath path, File file, StringBuffer errorLog, int topLevelFolders, int parentIndex) {
		StringBuffer urlBuffer = new StringBuffer ();
		
		String remotePath = remotePathOf (path, file);
		// The remote listing is requested for profile name, "$" and remote path. The password
		// chars are appended directly, and the URL is passed through urlEncode before the request
		// is made.
		urlBuffer.append(serverUrlField.getText()).append( "/app?operation=fetchfl" ).append("&fn=").append(profileNameField.getText())
			.append( "$" ).append( remotePath )
			.append( "&uid=").append( loginEmailField.getText())
			.append( "&pwd=").append ( loginPasswordField.getPassword());
		
		// Checked before the request, so an abort between top-level folders costs no server call
		// and counts nothing.
		if (aborted) {
			FileUtils.showError(this, "Restore aborted upon user's request.");
			return new IntPair();
		}
		
		String dirListing;
		
		try {
			byte [] bytes = FileUtils.fetchUrlBytes( urlEncode ( urlBuffer.toString()));
			dirListing = new String ( bytes, "UTF-8");
		} catch (Exception e) {
			Logger.log(40000, this, e.getMessage(), e);
			FileUtils.showError(this, "Unable to contact the server. " + e.getMessage());
			return new IntPair ();
		}
			
		LineNumberReader reader = new LineNumberReader( new StringReader ( dirListing));
		String line;
		List entries = new ArrayList();

		// A line that cannot be read or parsed is logged and skipped
		while (true) {
			try {
				// Reading stops at end of text or at the first empty line, so anything after a
				// blank line is ignored.
				while ((line=reader.readLine()) != null && line.length() != 0) {
					entries.add(new SplitEntry (line));
				}
			} catch (IOException error) {
				Logger.log(40000, this, error.getMessage());
				continue;
			} catch (VelroniaException error) {
				Logger.log(40000, this, error.getMessage());
				continue;
			}
			break;
		}

		IntPair pair = new IntPair ();
		pair.low = 0;
		
		for (int i=0; i<entries.size(); i++) {
			
			if (aborted) {
				FileUtils.showError(this, "Restore aborted upon user's request.");
				return new IntPair ();
			}

			// Integer percentage within this folder plus 100 for each folder before it. Example: 4
			// entries, i = 1, parentIndex 2 gives 100·2/4 + 100 = 150, and with 3 top-level
			// folders the label shows 150/3 = 50%.
			int percentCompleted = (int) (100 * (i + 1) / entries.size()) + ((parentIndex - 1) * 100);
			progressBar.setValue( percentCompleted );
			statusLabel.setText( (percentCompleted / topLevelFolders) + "% complete");
			
			SplitEntry entry = (SplitEntry) entries.get(i);
			String restorePath = remotePathForName (path, entry.getValue());
			
			File dest = new File ( restorePath);

			/* Download this file now */
			if (dest.getParentFile() != null && !dest.getParentFile().exists()) {
				dest.getParentFile().mkdirs();
			}
			
			if (!backupFile(dest, errorLog)) {
				errorLog.append("\r\n");
			} else {
				// The modification time from the listing is applied only after a successful
				// transfer.
				dest.setLastModified(entry.getLastModified());
				errorLog.append("\r\n");
				pair.low++;
			}
		}
		
		pair.high = entries.size();
		
		return pair;
	}

	/**
	 * Validates the server settings, copies every control and both lists into the profile and
	 * writes it. It returns false without writing anything when a check fails, and disables Save
	 * after a successful write.
	 */
	protected final boolean saveProfile () {
		String result = validateServerSettings ();
		
		if (result != null) {
			FileUtils.showError ( this, result);
			return false;
		}
		
		String profileName 			= selectedProfileName();
		ClientProfile clientProfile = new ClientProfile(profileName);
		
		clientProfile.setServerUrl(serverUrlField.getText());
		clientProfile.setUserEmail(loginEmailField.getText());
		clientProfile.setPassword(new String ( loginPasswordField.getPassword()));
		
		clientProfile.getExcludedObjects().clear();		
		clientProfile.getExcludedObjects().addAll(excludeFiles);
		
		clientProfile.getIncludedObjects().clear();
		clientProfile.getIncludedObjects().addAll(backupEntries);
		clientProfile.setCompressFiles( compressBox.isSelected());
		
		clientProfile.setSendEmail( emailReportBox.isSelected());
		clientProfile.setDeleteFromServer( deleteRemoteBox.isSelected());
		clientProfile.setEmailRecipients( emailRecipientsField.getText());
		
		// Encryption needs two matching passwords that are not blank and at most 16 characters
		// long; "" is stored when encryption is off.
		if (encryptBox.isSelected()) {
			String pwd1 = new String ( encryptionPasswordField.getPassword());
			if (!pwd1.equals(new String ( encryptionRetypeField.getPassword()))) {
				FileUtils.showError(this, "The two password values for encryption is not same. Cannot proceed.");
				return false;
			}
			
			if (pwd1.trim().length() == 0) {
				FileUtils.showError(this, "You have enabled encryption, but have left the password fields blank. Please specify a password");
				return false;
			}
			
			if (pwd1.length() > 16) {
				FileUtils.showError(this, "Password for encrypting file cannot be longer than 16 characters.");
				return false;
			}
			
			clientProfile.setEncryptionKey(pwd1);
		} else {
			clientProfile.setEncryptionKey("");
		}
		
		clientProfile.saveConfig();		 
		
		saveButton.setEnabled(false);
		
		return true;
	}
	
	@Override
	public final void onFileBackedUp ( File backupFolder) {
		this.localFolder = backupFolder;
	}

	/**
	 * The filter belongs to the top-level entry at selectedIndex. It is saved at once, and the
	 * selected node is reset so its next expansion lists files through the new filter.
	 */
	protected final void editSelectionFilter () {
		if (selectedIndex < 0 || selectedIndex >= backupEntries.size()) {
			Logger.log(40000, this, "Value of includedFolderIndex > the size of includedFileHolders.");
			return;
		}
		
		BackupEntry includedObject = (BackupEntry) backupEntries.get(selectedIndex);
		
		String filter = FileUtils.promptInputWithTitle( this, "Enter a selection filter. Separate multiple filters by a pipe character (|).\r\n"
				+ "For example:\r\n\r\n"
				+ "*.txt - include files ending with .txt\r\n"
				+ "*.txt|*.csv - include files ending with .txt or .csv\r\n"
				+ "Sunday*.bak - include files starting with Sunday and ending with .bak\r\n"
				+ "^*.tmp|^*.old - exclude files ending with .tmp and .old\r\n\r\n", includedObject.getFilter());
		
		// Null means the prompt was cancelled. An empty string is stored, and currentFileFilter
		// treats it as no filter.
		if (filter == null) {
			return;
		}
		
		
		includedObject.setFilter(filter);
		this.saveProfile();
		
		TreePath selectionPath = fileTree.getSelectionPath();
		
		if (selectionPath != null) {
			Object selectedObject = selectionPath.getLastPathComponent();

			if (selectedObject != null && selectedObject instanceof SelectableNode) {
				SelectableNode selectedNode = (SelectableNode) selectedObject;
				// Dropping the children and putting the placeholder back on folders makes
				// treeWillExpand list the folder again; collapsing forces that on the next open.
				selectedNode.removeAllChildren();
				if (!selectedNode.isFileNode()) {
					selectedNode.add(new SelectableNode ( "Totally Garbage Node"));	
				}

				fileTree.collapsePath( selectionPath);
			}
		} 		
	}

	/**
	 * Asks the server for its version; the reply must parse to the integer 5. A non-numeric reply
	 * gets its own message, and a null reply is logged and reported.
	 */
	protected final void testConnection() {
		String result = validateServerSettings ();
		if (result != null) {
			FileUtils.showError( this, result);
			return;
		}
		
		
		String urlHeader = serverUrlField.getText() + "/app?operation=version";
		
		try {
			String ver = FileUtils.fetchUrlText(urlHeader);
			
			if (ver != null) {
				int version = Integer.parseInt ( ver.trim());
				
				if (version != 5) {
					FileUtils.showError(this, "The target server's version does not match with this client. Ensure you are using the same version on both client and server");
					return;
				}
				
				FileUtils.showMessage(this, "Connection to the server was established successfully");
				return;
			} else {
				Logger.log(40000, this, "Fetch URL returned null.");
				FileUtils.showError(this, "An unexpected error occurred when connecting to the server");
				return;
			}
			
		} catch (VelroniaException error) {
			FileUtils.showError(this, "Unable to connect to the server. " + error.getMessage());
			return;
		} catch (NumberFormatException error1) {
			FileUtils.showError(this, "The server sent an unexpected reply. Make sure you are connecting to a Syncrify server");
			return;
		}
	}

	@Override
	public void treeWillCollapse(TreeExpansionEvent event) {
		
	}

	/**
	 * Sets selectedIndex first because currentFileFilter reads it to pick the filter for this
	 * listing. Then, only when the node still holds the lone placeholder, the folder is read from
	 * disk.
	 */
	@Override
	public void treeWillExpand(TreeExpansionEvent event) {
		TreePath path = event.getPath();
		
		Object [] objects = path.getPath();
		
		if (objects != null && objects.length >= 2) {
			String file = objects[1].toString();
			
			for (int i=0; i<this.backupEntries.size(); i++) {
				BackupEntry includedObject = (BackupEntry) backupEntries.get(i);
				if ( includedObject.getPath().equals(file)) {
					selectedIndex = i;
					break;
				}
			}
		} else {
			// Paths shorter than two elements (the root) select no entry.
			selectedIndex = -1;
		}
		
		Object lastPathElement = path.getLastPathComponent();

		// The root is a plain DefaultMutableTreeNode, so expanding it skips the disk listing.
		if (lastPathElement instanceof SelectableNode) {
			SelectableNode selectedNode = (SelectableNode) lastPathElement;
		
			File f = pathArrayToFile ( selectedNode.getPath());

			if (selectedNode instanceof SelectableNode) {
				SelectableNode sn = (SelectableNode) selectedNode;
				if (sn.getChildCount() == 1 && sn.getFirstChild().toString().equals("Totally Garbage Node")) {
					sn.removeAllChildren();
					WildcardFilenameFilter filter = currentFileFilter();
					// listFiles returns null for unreadable or missing folders; the node is then
					// left with no children.
					File [] list = (filter == null) ? f.listFiles () : f.listFiles(filter);
					
					if (list != null) {

						for (int i=0; i<list.length; i++) {
							addChildNode ( sn, list[i], true);
						}
						for (int i=0; i<list.length; i++) {
							addChildNode ( sn, list[i], false);
						}
					}
						
					treeModel.reload();
				}
			}
		}
		
	}

	public final void setProgress(int value) {
		 
		progressPass = value;
	}

	/**
	 * Passes the total to ClientIndexedRunnable, which runs on the event thread.
	 */
	public final void setTotal(final int value) {
		Runnable task = new ClientIndexedRunnable(this, value);
		if (SwingUtilities.isEventDispatchThread()) {
			task.run();
		} else {
			SwingUtilities.invokeLater(task);
		}
		
	}

	/**
	 * Selecting any node under a top-level folder loads that folder's remote name into the
	 * editable field, filling it first from folderKey when it is empty. Selecting the root clears
	 * the field and the index. A path with no matching entry leaves both unchanged.
	 */
	protected final void onTreeSelectionChanged(TreePath selectedPath) {
		Object [] objects = selectedPath.getPath();

		if (objects != null && objects.length >= 2) {
			String file = objects[1].toString();
			
			for (int i=0; i<this.backupEntries.size(); i++) {
				BackupEntry includedObject = (BackupEntry) backupEntries.get(i);
				if ( includedObject.getPath().equals(file)) {
					// Make sure the remote server folder is filled before allowing editing
					if (includedObject.getRemoteName() == null || includedObject.getRemoteName().length() == 0) {
						includedObject.setRemoteName(folderKey (new File ( file)));
					}
					
					remotePathField.setText(includedObject.getRemoteName());
					remotePathField.setEditable(true);
					
					selectedIndex = i;
					return;
				}
			}
		} else {
			remotePathField.setText("");
			remotePathField.setEditable(false);
			selectedIndex = -1;
		}
		
	}
	
	/**
	 * Only top-level nodes are refreshed; deeper nodes get their state from addChildNode when they
	 * are listed.
	 */
	private void refreshFolderStates () {
		DefaultMutableTreeNode root = (DefaultMutableTreeNode) treeModel.getRoot();
		
		if (root == null) {
			return;
		}
		
		Enumeration folders = root.children();

		while (folders.hasMoreElements()) {
			SelectableNode topLevelFolder = (SelectableNode) folders.nextElement();

			refreshNodeState (topLevelFolder);
		}
	}
	
	/**
	 * Adjusts selection state of the given folder node.
	 * 
	 * @return	True if the folder itself is selected
	 */
	private boolean refreshNodeState (SelectableNode node) {
		// pathArrayToFile adds a trailing separator for folders, and File drops it again, so this
		// is the bare absolute path. An exact match marks the node excluded (state 1) and returns
		// true. A longer excluded path starting with it marks it partial and the scan continues.
		// Example: excludes ["C:\data\tmp"] and node C:\data give partial 1 and false.
		String lastObject = pathArrayToFile(node.getPath()).getAbsolutePath();
		
		for (int i=0; i<excludeFiles.size(); i++) {
			String str = (String) excludeFiles.get(i);
			if (str.equals(lastObject)) {
				node.setSelection(1);
				return true;
			} else if (str.startsWith(lastObject)) {
				node.setPartial (1);
			}
		}
		
		return false;
	}
	
	/**
	 * Checks the remote names of the backup entries, ignoring case, so no two entries share a
	 * remote folder.
	 */
	private boolean isProfileNameFree (String name) {
		for (int i=0; i<backupEntries.size(); i++) {
			BackupEntry includedObject = (BackupEntry) backupEntries.get(i);
			if (includedObject.getRemoteName().equalsIgnoreCase(name)) {
				return false;
			}
		}
		
		return true;
	}
	
	/**
	 * Returns null when the settings are usable, otherwise a message. The URL must parse with a
	 * protocol the runtime knows and have a non-blank host, the email must not be blank, and the
	 * password must be non-empty (spaces count).
	 */
	final String validateServerSettings () {
		try {
			URL url = new URL ( serverUrlField.getText());
			
			if (url.getHost() == null || url.getHost().trim().length() == 0) {
				return "Host name for your Syncrify server cannot be left blank";
			}
		} catch (Exception error) {
			return "The URL for your Scncrify server is not correct. It should start with \r\neither HTTP:// or HTTPS:// and contain a valid host name where Syncrify \r\nserver is running. \r\n\r\n" + error.getMessage();
		}
		
		if (loginEmailField.getText() == null || loginEmailField.getText().trim().length() == 0) {
			return "Login Email for your Syncrify server cannot be left blank";
		}
		
		if (loginPasswordField.getPassword() == null || loginPasswordField.getPassword().length == 0) {
			return "Password for your Syncrify server cannot be left blank";
		}
		
		
		return null;
	}
	
	/**
	 * The label switches to "Modify" before the scheduler is called. Only a created schedule is
	 * then opened for editing and the schedule text refreshed.
	 */
	final void addSchedule () {
		String profileName = selectedProfileName();
		addScheduleButton.setText("Modify");
		
		if (scheduler.createSchedule(profileName)) {
			scheduler.editSchedule(profileName);
			refreshSchedule();
			return;
		}
		
		FileUtils.showError(this, "Unable to add schedule. Refer to the log file for errors");
	}
	
	final void editSchedule () {
		String profileName = selectedProfileName();
		scheduler.editSchedule(profileName);
	}
	
	final void deleteSchedule () {
		scheduler.deleteSchedule(selectedProfileName());
		refreshSchedule();
	}
	
	/**
	 * Runs when a backup finishes, whether it succeeded, failed or was aborted; elapsed is also
	 * used to work out the start time as now minus elapsed.
	 */
	final void onBackupFinished (boolean success, long elapsed) {
		progressBar.setValue(100);
		statusLabel.setText("100% complete");
		
		String log;
		if (aborted) {
			log = "Backup aborted upon user's request";
		} else {
			log = new BackupLog().read(success, localFolder, System.currentTimeMillis() - elapsed, System.currentTimeMillis(), true);
		}
		
		// An email goes out only when the system property alwaysSendEmail is "true" and the report
		// box is checked; a send failure is only logged.
		if (System.getProperty("alwaysSendEmail", "false").equals("true")) {
			BackupEngine engine = new BackupEngine(null);
			String reportUrl = BackupEngine.buildOperationUrl(serverUrlField.getText(), "usps");
			String subject;
			if (success) {
				subject = "Backup ran successfully for profile: " + profileNameField.getText();
			} else {
				subject = "Backup failed to run for profile: " + profileNameField.getText();
			}
			
			try {
				if (emailReportBox.isSelected()) {
					engine.sendReport(reportUrl, loginEmailField.getText(), new String(loginPasswordField.getPassword()), subject, log);
				}
			} catch (IOException e) {
				Logger.log(40000, this, e.getMessage(), e);
			}
		}
		
		// The log is offered only after a successful run.
		if (success && FileUtils.confirm(this, "Backup is completed successfully in " + FileUtils.formatDuration(elapsed) + ". Would you like to see the log?")) {
			TextDialog dialog = new TextDialog(this, "Backup Log", true);
			dialog.setText(log);
			dialog.setVisible(true);
		}
		
		setBusy(true, true);
		
		// The folder recorded by onFileBackedUp is deleted once the run is over.
		if (localFolder != null) {
			localFolder.delete();
		}
	}
	
	final void reloadProfile (boolean reloadTree) {
		loadProfile(false);
	}
	
	final void startBackup () {
		// && binds tighter than ||. The backup proceeds when there are no unsaved changes (Save
		// disabled), or when the user agrees to save and saveProfile succeeds.
		if (!saveButton.isEnabled() || FileUtils.confirm(this, "You have made changes to the profile. You must save these changes before proceeding. Would you like to save now?")
				&& saveProfile()) {
			aborted = false;
			String result = validateServerSettings();
			if (result != null) {
				FileUtils.showError(this, result);
				return;
			}
			
			// The window is marked busy before the worker starts, so the controls are in that
			// state before any progress arrives.
			setBusy(false, true);
			BackupTask task = new BackupTask(this);
			new Thread(task).start();
		}
	}
	
	/**
	 * Only raises the flag and relabels the button; the worker stops at its next isCancelled
	 * check, which also restores the label.
	 */
	final void abortBackup () {
		aborted = true;
		backupButton.setText("Aborting...");
		backupButton.setToolTipText("Backup request is aborting. Please wait...");
	}
	
	final void startRestore () {
		// While a restore runs, the button reads "Abort", so a second click only raises the flag
		// that restoreFolder checks between files.
		if (restoreButton.getText().equals("Abort")) {
			aborted = true;
			return;
		}
		
		RestoreAllTask task = new RestoreAllTask(this);
		aborted = false;
		new Thread(task).start();
	}
	
	final void exitApplication () {
		System.exit(0);
	}
	
	/**
	 * Toggles one node and keeps excludeFiles consistent with it. A newly excluded folder loses
	 * its loaded children and is collapsed, and its ancestors are marked partial. Any exclusions
	 * beneath it are replaced by the one path. A re-included leaf gets its placeholder back and
	 * its own path and descendants removed from the exclusions.
	 */
	final void toggleNodeSelection (TreePath path) {
		Object lastPathElement = path.getLastPathComponent();
		
		if (lastPathElement instanceof SelectableNode) {
			SelectableNode node = (SelectableNode) lastPathElement;
			node.toggleSelection();
			String absolutePath = treePathToFile(path).getAbsolutePath();
			
			// State 1 after the toggle means excluded. The branch covers files and folders whose
			// children were loaded or are still the placeholder.
			if (node.getState() == 1 && (node.getChildCount() > 0 || node.isFileNode())) {
				if (!node.isFileNode()) {
					node.removeAllChildren();
					treeModel.reload();
					fileTree.collapsePath(path);
				}
				
				// Every element except the node itself is visited; the root fails the instanceof
				// test and is skipped.
				Object[] nodes = path.getPath();
				for (int i=0; i<nodes.length - 1; i++) {
					if (nodes[i] instanceof SelectableNode) {
						((SelectableNode) nodes[i]).setState(node.getPartial());
						((SelectableNode) nodes[i]).setPartial(1);
					}
				}
				
				node.resetState();
				removeSelectedUnder(absolutePath);
				excludeFiles.add(absolutePath);
			} else if (node.getState() == 0 && node.getChildCount() == 0) {
				if (!node.isFileNode()) {
					node.add(new SelectableNode("Totally Garbage Node"));
				}
				
				// removeSelectedUnder also removes the exact path, so this re-includes the node
				// itself.
				removeSelectedUnder(absolutePath);
				
				Object[] nodes = path.getPath();
				for (int i=0; i<nodes.length - 1; i++) {
					if (nodes[i] instanceof SelectableNode) {
						((SelectableNode) nodes[i]).setState(1);
					}
				}
			}
			
			saveButton.setEnabled(true);
			fileTree.repaint();
		}
	}
	
	final void deleteProfile () {
		String profileName = selectedProfileName();
		
		// Only after the user confirms does the deletion run on its own thread.
		if (FileUtils.confirm(this, "You are about to permanently delete the '" + profileName + "'\r\n\r\n"
				+ "Are you sure? Deleting a profile will also delete every backed up file on the server for the selected profile")) {
			DeleteProfileTask task = new DeleteProfileTask(this, profileName, this);
			new Thread(task).start();
		}
	}
	
	final void addFolder () {
		// The chooser opens in the working directory the first time.
		if (lastBrowseDir == null) {
			lastBrowseDir = System.getProperty("user.dir");
		}
		
		File file = FileUtils.chooseFile(this, lastBrowseDir, "", false, 3);
		if (file != null) {
			addBackupFile(file);
		}
	}
	
	final void restoreSelected () {
		if (FileUtils.confirm(this, "This will overwrite local files on your machine with the copy that resides on the backup server. Are you sure?")) {
			TreePath selectionPath = fileTree.getSelectionPath();
			
			if (selectionPath == null) {
				FileUtils.showError(this, "Please select a file or folder you wish to restore");
				return;
			}
			
			File file = treePathToFile(selectionPath);
			// A null file means the root was selected, which has no file behind it.
			if (file == null) {
				FileUtils.showError(this, "Invalid file/folder selected. Please select a file or folder you wish to restore");
				return;
			}
			
			RestoreSelectedTask task = new RestoreSelectedTask(this, file, selectionPath);
			new Thread(task).start();
		}
	}
	
	final void updateFilterItem () {
		TreePath selectionPath = fileTree.getSelectionPath();
		
		// The filter item is enabled only for a top-level folder (a path of root plus one node),
		// since filters belong to top-level entries.
		if (selectionPath != null && selectionPath.getPath().length == 2) {
			filterItem.setEnabled(true);
			return;
		}
		
		filterItem.setEnabled(false);
	}
	
	final String encodeUrl (String str) {
		return urlEncode(str);
	}
	
	final void showRestoreLog (int total, int restored, long elapsed, StringBuffer errorLog) {
		boolean viewLog;
		
		// Success is all files restored; otherwise the failure prompt is shown. Example: total 10
		// and restored 7 give "failed: 3" in the header.
		if (total == restored) {
			viewLog = FileUtils.confirm(this, "Successfully restored " + total + " files(s) in " + FileUtils.formatDuration(elapsed) + " Would you like to see the log?");
		} else {
			viewLog = FileUtils.confirm(this, "Unable to restore one or more files. Would you like to see the log?");
		}
		
		if (viewLog) {
			TextDialog dialog = new TextDialog(this, "Restoration log", true);
			String header = "Restoration completed in " + FileUtils.formatDuration(elapsed) + ". Files restored: " + restored
					+ ", failed: " + (total - restored) + "\r\n\r\n";
			dialog.setText(header + errorLog.toString() + "\r\n");
			dialog.setVisible(true);
		}
	}
	
	final void restoreSingleFile (TreePath path, File file) {
		remotePathOf(path, file);
		long startTick = System.currentTimeMillis();
		setBusy(false, false);
		// A single file fills the whole bar, so the maximum goes back to 100.
		progressBar.setMaximum(100);
		
		int restored = 0;
		StringBuffer errorLog = new StringBuffer(4096);
		if (backupFile(file, errorLog)) {
			restored++;
		}
		
		long endTick = System.currentTimeMillis();
		setBusy(true, false);
		showRestoreResult(1, restored, endTick - startTick, errorLog);
	}
	
	final void setBusyFromTask (boolean value, boolean calledFromTaskThread) {
		setBusy(value, false);
	}
	
	final IntPair restoreFolderFromTask (TreePath path, File file, StringBuffer errorLog, int topLevelFolders, int parentIndex) {
		return restoreFolder(path, file, errorLog, 1, 1);
	}
	
	/**
	 * Backs up the selected profile on the calling thread. The profile must exist and be locked
	 * first; lock failure or an unknown profile is reported through onFileError and
	 * onProgress(false, 0).
	 */
	final void runBackup () {
		BackupEngine engine = new BackupEngine(this);
		String profileName = selectedProfileName();
		ClientProfile profile = new ClientProfile(profileName);
		// Marks the run as started from the window.
		engine.interactive = true;
		
		if (profile.isLoaded()) {
			if (!profile.lock()) {
				Logger.log(40000, this, "Unable to lock profile " + profile.getProfileName());
				onFileError("Unable to lock profile. Make sure another backup session is NOT running in the back ground");
				onProgress(false, 0L);
				return;
			}
			
			engine.backup(profile);
			
			// The lock is released after the engine returns; a failure to release is only logged.
			if (!profile.unlock()) {
				Logger.log(40000, this, "Unable to release profile lock for: " + profile.getProfileName());
				return;
			}
		} else {
			Logger.log(40000, this, profileName + " is NOT a valid profile");
			onProgress(false, 0L);
		}
	}
	
	/**
	 * For passes -1 and -2 the value is shown as is. Otherwise the value within the current entry
	 * is scaled across all entries. Example: 4 entries, pass 2, value 50 give 50/4 + 200/4 = 12 +
	 * 50 = 62. Results outside 0..99 are ignored, so 100 appears only via onBackupFinished.
	 */
	final void updateProgress (int value) {
		if (progressPass == -1) {
			progressBar.setValue(value);
			statusLabel.setText(value + "% complete");
			return;
		}
		
		if (progressPass == -2) {
			progressBar.setValue(value);
			statusLabel.setText(value + "% complete");
			return;
		}
		
		int percent = value / backupEntries.size() + progressPass * 100 / backupEntries.size();
		if (percent >= 0 && percent < 100) {
			progressBar.setValue(percent);
			statusLabel.setText(percent + "% complete");
		}
	}
	
	/**
	 * The cast to T is erased at run time, so the original throwable is thrown unchanged. T is
	 * inferred as an unchecked type at the call site, so no throws clause is needed. Returning
	 * RuntimeException lets callers write "throw sneakyThrow(e)", which never completes normally.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow (Throwable thrown) throws T {
		throw (T) thrown;
	}
}
