package com.velronia.syncrify.client;

import com.velronia.build.BuildInfo;
import com.velronia.common.exceptions.ProtocolException;
import com.velronia.ui.dialog.TextDialog;
import com.velronia.common.ui.logview.LogPanel;
import com.velronia.ui.widgets.GradientLabel;
import com.velronia.common.util.ClientIdentity;
import com.velronia.crypto.FileUtils;
import com.velronia.common.util.log.ErrorLogger;
import com.velronia.logging.CallerLocationLayout;

import java.awt.BorderLayout;
import java.awt.Color;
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
import javax.swing.tree.TreePath;

import lombok.SneakyThrows;

public class SyncrifyClient extends JFrame implements FileHandler, SyncProgressListener, KeyListener, TreeWillExpandListener {

    private static final String placeholderNull = null;
    /**
     * Entry point of the client.
     * 
     * @param args Command line arguments: a .syncrify file to run, or -console
     */
	public static void main(String[] args) {
		boolean isAutoRun = false;

		try { 
	      String className = UIManager.getSystemLookAndFeelClassName();
	      UIManager.setLookAndFeel(className);
	    } catch (Exception e) { 
	      System.err.println("Cannot install " + placeholderNull
	                           + " on this platform:"+ e.getMessage());
	    }

	    BuildInfo.getInstance().setProductName("1");
	    BuildInfo.getInstance().setVersion("3");
	    BuildInfo.getInstance().setBuildNumber(358);
	    
	    ClientPlaceholder placeholder = new ClientPlaceholder();
	    
	    // Make sure log files go to the right directory
	    AppDirectory.getInstance();
	    File logFile = new File(AppDirectory.getConfigDirectory() + "logs/");
		if (!logFile.exists()) {
			logFile.mkdirs();
		}

		String logFileName = logFile.getAbsolutePath() + FileUtils.FILE_SEPARATOR + "SyncrifyClient.log";
		try {
			a.a.a.m appender = new a.a.a.m(new CallerLocationLayout("%d {%-5p %t} [%c] $L - %m%n"), logFileName, true);
			a.a.a.n.f().a(appender);
			ErrorLogger.log(20000, placeholder, "-------------- NEW SESSION -----------");
			
		} catch (IOException e1) {
		    System.out.println(e1.getMessage());
		}
		
		for (int i=0; i<args.length; i++) {
			if (args[i].endsWith(".syncrify")) {
				final BackupProgressFrame bpf = new BackupProgressFrame(args[i]);
				bpf.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
				bpf.setTitle("Syncrify Client - AutoRun");
				bpf.getContentPane().setPreferredSize(bpf.getSize());
				bpf.pack();
				bpf.setLocationRelativeTo(null);
				bpf.setVisible(true);
				Runnable r = new ClientInitRunnable(bpf);
				Thread t = new Thread(r);
				t.start();
				isAutoRun = true;
			} else if (args[i].equalsIgnoreCase("-console")) {
					ConsoleSync sync = new ConsoleSync();
					if (args.length < 3) {
						ConsoleSync.printUsage();
						return;
					}
					sync.run(args);
					isAutoRun = true;
			}
		} // end of arg for loop 

		if (isAutoRun) {
			return;
		}

		//
		// Nothing was started from the command line, run the interactive GUI
		//
		Runnable runnable = new ClientLauncherRunnable();
		SwingUtilities.invokeLater(runnable);
	}

	List profiles = new ArrayList();
	List selectedPaths = new ArrayList();
	
	/*---------------------------------------------------------
	 * 1. Constructor
	 *---------------------------------------------------------*/
	public SyncrifyClient() {
		new CompoundBorder(new SoftBevelBorder(SoftBevelBorder.LOWERED), new EmptyBorder(5, 5, 5, 5));
		this.setIconImage();
		createMenuBar();
		getPopupMenu();

		this.setLayout(new BorderLayout());

		// Hook the main components using the border layout
		this.add(getToolBar(), BorderLayout.PAGE_START);

		// Header, scrollpane and tree go into the tree panel
		GradientLabel fileLabel = new GradientLabel();
		fileLabel.setText(" Files/Folders to backup");
		fileLabel.setStartColor(Color.gray);
		fileLabel.setPreferredSize(new Dimension(10, 26));
		JScrollPane treeScroll = new JScrollPane ();
		treePanel.setLayout(new BorderLayout());
		
		treePanel.add(fileLabel, BorderLayout.NORTH);
		treePanel.add(treeScroll, BorderLayout.CENTER);
		treeScroll.getViewport().add(fileTree);

		fileTree.setCellRenderer(new SyncTreeCellRenderer());
		fileTree.setShowsRootHandles(true);
		fileTree.addTreeWillExpandListener(this);
		fileTree.addMouseListener(new TreeNodeMousePressListener(this));
		
		// Build the options panel
		JPanel addPanel = getOptionsPanel();

		// Create a split pane between tree panel and the options panel
		JSplitPane sPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, treePanel, addPanel);
		sPane.setOneTouchExpandable(true);
		sPane.setDividerLocation(250);
		this.add(sPane, BorderLayout.CENTER);
		
		this.add(logPanel, BorderLayout.PAGE_END);
		this.setSize(610, 480);

		loadProfile();
	}
	
	LogPanel logPanel = new LogPanel();
	private JMenuBar menuBar;

	private void createMenuBar() {
			this.menuBar = new JMenuBar();

			JMenu fileMenu = new JMenu("File");
			JMenu helpMenu = new JMenu("Help");

			JMenuItem exitItem = new JMenuItem("Exit");
			JMenuItem createProfileItem = new JMenuItem("Add profile...");
			JMenuItem openUrlItem = new JMenuItem("Open browser...");
			JMenuItem helpItem = new JMenuItem("Using Syncrify client...");
			JMenuItem aboutItem = new JMenuItem("About Syncrify...");
			JMenuItem folderItem = new JMenuItem("Open data folder...");

			setMenuIcon(exitItem, "images/exit16.gif");
			setMenuIcon(createProfileItem, "images/new16.gif");
			setMenuIcon(openUrlItem, "images/browse.gif");
			setMenuIcon(helpItem, "images/help.gif");
			setMenuIcon(aboutItem, "images/appicon16.gif");
			setMenuIcon(folderItem, "images/folder_closed_16.gif");
			
			// Add the actions
			exitItem.addActionListener(new ClientSettingsAction(this));
			createProfileItem.addActionListener(new ClientHelpClickAction(this));
			folderItem.addActionListener(new ConfigActionListener(this));
			openUrlItem.addActionListener(new OpenUrlFieldListener(this));
			helpItem.addActionListener(new HelpPageListener(this));
			aboutItem.addActionListener(new HomePageListener(this));

			// Attach them everywhere
			fileMenu.add(createProfileItem);
			fileMenu.add(openUrlItem);
			fileMenu.add(folderItem);
			fileMenu.addSeparator();
			fileMenu.add(exitItem);
			helpMenu.add(helpItem);
			helpMenu.add(aboutItem);

			this.menuBar.add(fileMenu);
			this.menuBar.add(helpMenu);
			this.setJMenuBar(this.menuBar);
	}
	
	private JPopupMenu getPopupMenu() {
			this.treePopupMenu = new JPopupMenu();

			JMenuItem deleteProfileItem = new JMenuItem("Delete Profile");
			setMenuIcon(deleteProfileItem, "images/deleteProfile.gif");
			deleteProfileItem.addActionListener(new DeleteProfileListener(this));

			JMenuItem deleteSelItem = new JMenuItem("Delete Selected Entry");
			setMenuIcon(deleteSelItem, "images/deleteSchedule.gif");
			deleteSelItem.addActionListener(new ReloadActionListener(this));

			JMenuItem addItem = new JMenuItem("Add a folder/file");
			setMenuIcon(addItem, "images/addFolder.gif");
			addItem.addActionListener(new TreeRefreshListener(this));

			JMenuItem backupItem = new JMenuItem("Run backup");
			setMenuIcon(backupItem, "images/backup.gif");
			backupItem.addActionListener(new ClientSyncAction(this));

			JMenuItem restoreItem = new JMenuItem("Restore selected file");
			setMenuIcon(restoreItem, "images/restoreOneFile.gif");
			restoreItem.addActionListener(new ClientRefreshAction(this));			

			JMenuItem restoreAllItem = new JMenuItem("Restore ALL files");
			setMenuIcon(restoreAllItem, "images/restore.gif");
			restoreAllItem.addActionListener(new ClientStartAction(this));	

			this.treePopupMenu.add(addItem);
			this.treePopupMenu.addSeparator();
			this.treePopupMenu.add(backupItem);
			this.treePopupMenu.addSeparator();
			this.treePopupMenu.add(restoreItem);
			this.treePopupMenu.add(restoreAllItem);
			this.treePopupMenu.addSeparator();
			this.treePopupMenu.add(deleteSelItem);
			this.treePopupMenu.add(deleteProfileItem);
		fileTree.setComponentPopupMenu(treePopupMenu);
		return this.treePopupMenu;
	}

	/*---------------------------------------------------------
	 * 2. Tool Bar
	 *---------------------------------------------------------*/
	private JPanel toolBar;
	private JButton exitButton;
	private JButton addProfileButton;
	private JPanel getToolBar() {
		if (this.toolBar == null) {
			this.toolBar = new JPanel();
			FlowLayout flow = new FlowLayout();
			flow.setAlignment(FlowLayout.LEFT);
			this.toolBar.setLayout(flow);
			
			this.toolBar.add(getExitButton());
			this.toolBar.add(getAddProfileButton());
			
			// The label
			JLabel label = new JLabel("        Available Profiles:");
			this.toolBar.add(label);

			// Add profiles combo here
			this.toolBar.add(getProfileCombo());
		}
		return this.toolBar;
	}
	
	private JButton getExitButton() {
		if (this.exitButton == null) {
			this.exitButton = new JButton();
			exitButton.setToolTipText("Terminate Syncrify Client");
			setButtonIcon(exitButton, "images/exit.gif");
			exitButton.setPreferredSize(new Dimension(35,35));
			this.exitButton.addMouseListener(new ClientMouseClickAction(this));
		}
		return this.exitButton;
	}
	private JButton getAddProfileButton() {
		if (this.addProfileButton == null) {
			this.addProfileButton = new JButton();
			this.addProfileButton.setToolTipText("Add a new backup profile");
			setButtonIcon(this.addProfileButton, "images/new.gif");
			this.addProfileButton.setPreferredSize(new Dimension(35,35));
			this.addProfileButton.addMouseListener(new ClientClickHandler(this));
		}
		return this.addProfileButton;
	}
	
	/*---------------------------------------------------------
	 * 2b. Profiles
	 *---------------------------------------------------------*/
	DefaultComboBoxModel profileModel = new DefaultComboBoxModel();
	JComboBox profileCombo = new JComboBox(profileModel);
	private JComboBox getProfileCombo() {
		profileCombo.setPreferredSize(new Dimension(200,23));
		profileCombo.addActionListener(new FrameVisibilityAction(this, this));
		populateProfiles();

		return profileCombo;
	}

	/*---------------------------------------------------------
	 * 3. File/Folder Tree
	 *---------------------------------------------------------*/
	private JPanel treePanel = new JPanel();
	private JPanel optionsPanel = new JPanel();
	private DefaultMutableTreeNode rootNode = null;
	private JPopupMenu treePopupMenu;
	private int selectedIndex = -1;
	
	DefaultTreeModel treeModel = new DefaultTreeModel(rootNode);
	FileDropTree fileTree = new FileDropTree(treeModel, this);
	
	private void addTreeFile(File file) {
		
		if (file == null) {
			return;
		}
		
		if (rootNode == null) {
    		String profileName = this.selectedProfile();
			rootNode = new DefaultMutableTreeNode("Profile - " + profileName);
			treeModel.setRoot(rootNode);	
		}
		
		// Only process the top level
		SyncFolderNode childNode = new SyncFolderNode(file.getAbsolutePath());
		childNode.setChecked(false); // Start in an unselected state
		
		rootNode.add(childNode);
		
		// Add a filler record so the node can be expanded
		childNode.add(new SyncFolderNode("Totally Garbage Node"));
		return;
	}

	/**
	 * Adds a file node underneath the given node. Folders are added when onlyFolderWanted is true,
	 * files when it is false.
	 */
	private void addTreeNode(DefaultMutableTreeNode node, File file, boolean onlyFolderWanted) {
		// Local: If is a directory and are checking for folders, add the node
		if (file.isDirectory() && onlyFolderWanted) {
				SyncFolderNode newNode = new SyncFolderNode(file.getName());
				newNode.setChecked(false);
				newNode.setPartialState(0);
				node.add(newNode);
				
				// Now see if this node is already selected
				boolean isParentSelected = updateNodeState(newNode);
				if (!isParentSelected) {
					// Add a filler record so the node can be expanded
					newNode.add(new SyncFolderNode("Totally Garbage Node"));
				}
		}

		// Local: If this is a file, and not checking for folders only, add the node
		if (!file.isDirectory() && !onlyFolderWanted) {
			SyncFolderNode newNode = new SyncFolderNode(file.getName());
			newNode.setChecked(true);
			
			// If this path exist in the selected paths, set the state
			if (selectedPaths.contains(file.getAbsolutePath())){
				newNode.setPartialState(1);
			} else {
				newNode.setPartialState(0);
			}

			node.add(newNode);
		}
	}

/*---------------------------------------------------------
 * 4. Options Panel
 *---------------------------------------------------------*/	
	private EmptyBorder tabBorder = new EmptyBorder(5, 5, 5, 5);
	JProgressBar progressBar;
	JLabel progressLabel;

	
	private JPanel getOptionsPanel() {
			// Add another header to options panel too
			this.optionsPanel.setLayout(new BorderLayout());
			GradientLabel optionsHeader = new GradientLabel();
			optionsHeader.setText(" Backup options");
			optionsHeader.setStartColor(Color.gray);
			optionsHeader.setPreferredSize(new Dimension (10, 26));
			this.optionsPanel.add(optionsHeader, BorderLayout.NORTH);
			
			//Create a new panel for the controls
			JPanel panel = new JPanel();
	        panel.setLayout(null); //We're doing absolute positioning, hence null
	        
	        // Current Profile name Label
	        JLabel label4 = new JLabel("Current Profile Name: ");
	        label4.setLocation(10, 10);
	        label4.setSize(150, 20);

	        this.profileNameField = new JTextField(selectedProfile());
	        this.profileNameField.setLocation(150, 10);
	        this.profileNameField.setSize(150,20);
	        this.profileNameField.setToolTipText("Profile name for this backup. This typically refers to your machine name");
	        this.profileNameField.setEditable(false);
	        
	        // URL Label
	        JLabel label0 = new JLabel("Remote Server URL: ");
	        label0.setLocation(10, 33);
	        label0.setSize(150, 20);

	        this.serverUrlField = new JTextField("http://");
	        this.serverUrlField.setLocation(150, 33);
	        this.serverUrlField.setSize(190,20);
	        this.serverUrlField.setToolTipText("MUST start with either http:// or https:// and should point to the remote server.");
	        this.serverUrlField.addKeyListener(this);
	        
	        // Email Label
	        JLabel label1 = new JLabel("Login Email: ");
	        label1.setLocation(10, 56);
	        label1.setSize(150, 20);

	        this.loginEmailField = new JTextField("");
	        this.loginEmailField.setLocation(150, 56);
	        this.loginEmailField.setSize(190,20);
	        this.loginEmailField.setToolTipText("Email address used to authenticate to the server");
	        this.loginEmailField.addKeyListener(this);

	        // Password Label
	        JLabel label2 = new JLabel("Login Password: ");
	        label2.setLocation(10, 79);
	        label2.setSize(150, 20);

	        this.passwordField = new JPasswordField("");
	        this.passwordField.setLocation(150, 79);
	        this.passwordField.setSize(150,20);
	        this.passwordField.setToolTipText("Password used to autenticate to the server");
	        this.passwordField.addKeyListener(this);
	        
	        // Server Path Label
	        JLabel label3 = new JLabel("Remote Server Path: ");
	        label3.setLocation(10, 102);
	        label3.setSize(150, 20);

	        this.serverPathField = new JTextField("");
	        this.serverPathField.setLocation(150, 102);
	        this.serverPathField.setSize(150,20);
	        this.serverPathField.setToolTipText("Relative path on the server where files will be stored.");
	        this.serverPathField.setEditable(false);
	        this.serverPathField.addKeyListener(this);
	        
	        
	        // Test Connection Button
	        final JButton testButton = new JButton("");
	        testButton.setLocation(this.serverPathField.getX() + this.serverPathField.getWidth() + 10, this.serverPathField.getY() - 2);
	        testButton.setSize(24, 24);
	        testButton.setToolTipText("Test Connectivity to the server");
	        setButtonIcon(testButton, "images/test.gif");	        	        
	        testButton.addActionListener(new ClientCommandAction(this));
	        
	        // Advanced Options
	        JComponent advOptionsPane = createOptionsTabs();
	        advOptionsPane.setLocation(10, 148);
	        advOptionsPane.setSize(330, 140);

			panel.add(label4);
	        panel.add(profileNameField);
	        panel.add(label0);
	        panel.add(serverUrlField);
	        panel.add(label3);
	        panel.add(label1);
	        panel.add(loginEmailField);
	        panel.add(label2);
	        panel.add(passwordField);
	        panel.add(this.serverPathField);
	        panel.add(testButton);
	        panel.add(advOptionsPane);
	        
	        this.optionsPanel.add(panel, BorderLayout.CENTER);
	        
	        // Add the buttons here
	        JPanel buttonsPanel = new JPanel();
	        buttonsPanel.setPreferredSize(new Dimension(10,75));
	        buttonsPanel.setLayout(new BorderLayout());
	        
	        JPanel north = new JPanel();
	        JPanel centerPanel = new JPanel();
	        
	        buttonsPanel.add(north, BorderLayout.NORTH);
	        buttonsPanel.add(centerPanel, BorderLayout.CENTER);

	        saveButton = new JButton("Save");
	        backupButton = new JButton("Backup");
	        restoreButton = new JButton("Restore");

	        backupButton.addActionListener(new BackupButtonListener(this));
	        saveButton.addActionListener(new ClientDisplayAction(this));
	        
	        saveButton.setToolTipText("Click here to save the current profile settings");
	        backupButton.setToolTipText("Click here to backup selected file to the remove server");
	        restoreButton.setToolTipText("Click here to restore every file that is backed up");
	        restoreButton.addActionListener(new ClientReloadAction(this));
	        
	        setButtonIcon(saveButton, "images/save.gif");
	        setButtonIcon(backupButton, "images/backup.gif");
	        setButtonIcon(restoreButton, "images/restore.gif");
	        
	        Dimension buttonDimension = new Dimension(105,30);
	        saveButton.setPreferredSize(buttonDimension);
	        backupButton.setPreferredSize(buttonDimension);
	        restoreButton.setPreferredSize(buttonDimension);
	        
	        saveButton.setEnabled(false);
	        centerPanel.add(saveButton);
	        centerPanel.add(backupButton);
	        centerPanel.add(restoreButton);
	        
	        progressBar = new JProgressBar(0, 100);
	        progressBar.setValue(0);
	        progressLabel = new JLabel();
	        north.add(progressBar);
	        north.add(progressLabel);
	        progressLabel.setText(" ");
	        
	        progressBar.setVisible(false);
	        
	        buttonsPanel.setBorder(new BevelBorder(BevelBorder.RAISED)); 

	        this.optionsPanel.add(buttonsPanel, BorderLayout.SOUTH);

		return this.optionsPanel;
	}

	JButton saveButton;
	private void populateProfiles() {
		
		// Add the local host name first
		String localHost = ClientIdentity.getHostName();
		if (localHost != null && localHost.length()>0) {
			profileModel.addElement(localHost);
		}
		
		List names = SyncProfile.listProfiles();
		Collections.sort(names);
		
		// Add other remote profiles
		for (int i=0; i<names.size(); i++) {
			// If this is not the local name, add it
			if (!((String)names.get(i)).equalsIgnoreCase(localHost)) {
				profileModel.addElement(names.get(i));
			}
		}
	}
	
	protected final void testConnection() {
		String error = null;
		if ((error = validateServerFields()) != null) {
			FileUtils.showError(this, error);
			return;
		}

		String url = this.serverUrlField.getText();
		String actionUrl = url + "/app?operation=version";
		String version = null;
		try {
			version = FileUtils.fetchUrl(actionUrl);

			if (version != null) {
				try {
					int serverSyncVersion = Integer.parseInt(version.trim());
					if (serverSyncVersion != 3){
						FileUtils.showError(this, "The target server's version does not match with this client. Ensure you are using the same version on both client and server");
						return;
					}

					FileUtils.showInfo(this, "Connection to the server was established successfully");		
				} catch (NumberFormatException nfe) {
					FileUtils.showError(this, "The server sent an unexpected reply. Make sure you are connecting to a Syncrify server");
				}
			} else {
				ErrorLogger.log(40000, this, "Fetch URL returned null.");
				FileUtils.showError(this, "An unexpected error occurred when connecting to the server");
			}
		} catch (ProtocolException pe) {
			FileUtils.showError(this, "Unable to connect to the server. " + pe.getMessage());
		}
	}

	/*---------------------------------------------------------
	 * 5. Advanced Options
	 *---------------------------------------------------------*/
	JCheckBox sendEmailBox = null;
	private JCheckBox compressBox = null;
	private JCheckBox deleteRemoteBox = null;
	
	ConfigStore scheduler = null;

	/*---------------------------------------------------------
	 * X. Scheduling Options
	 *---------------------------------------------------------*/
	/**
	 * Creates the components that go into tabbed panes. These components are added as Options.
	 * 
	 * Sets the  variable {@link #scheduler} which used across the entire class.
	 * 
	 * It is referred by {@link #getOptionsPanel()}
	 * @return a tabbed component
	 */
JButton addScheduleButton;
private JButton deleteScheduleButton;
private JTextArea scheduleText;
private JComponent createOptionsTabs() {
	//	Schedules
	JPanel panel1 = new JPanel();
	JPanel advPanel = new JPanel();
	JTabbedPane tabbedPane = new JTabbedPane();
	ImageIcon icon2 = null;
	ImageIcon icon3 = null;
	
	try {
		icon2 = new ImageIcon(ClassLoader.getSystemResource("images/scheduler.gif"));
		icon3 = new ImageIcon(ClassLoader.getSystemResource("images/advanced.gif"));
	} catch (NullPointerException npe) {
		ErrorLogger.log(30000, this, "Unable to locate images for tabs. ");
	}

	//
	// What OS do we have?
	//
	if (scheduler == null) {
		String osName = System.getProperty("os.name").toLowerCase();
		if (osName.indexOf("windows") >= 0) {
			scheduler = new WindowsTaskSchedule();
		} else if (osName.indexOf("inux") >= 0) {
			scheduler = new NoOpTaskScheduler();
		} else {
			scheduler = new NullTaskScheduler();
		}
	}
	
	if (scheduler.isConnected()) {		
		JComponent panel2 = panel1;
		tabbedPane.addTab("Scheduler",icon2, panel2, "Specify scheduling options");

		panel2.setLayout(new BorderLayout());
		scheduleText = new JTextArea();
		addScheduleButton = new JButton("Add");
		deleteScheduleButton = new JButton("Delete");
		JPanel buttonsPanel = new JPanel();
		
		buttonsPanel.setLayout(new GridLayout(0,1));
		buttonsPanel.add(addScheduleButton);
		buttonsPanel.add(deleteScheduleButton);
		buttonsPanel.add(new JLabel(" "));
		
		setButtonIcon(addScheduleButton, "images/modifySchedule.gif");
		setButtonIcon(deleteScheduleButton, "images/deleteSchedule.gif");
		deleteScheduleButton.setToolTipText("Delete existing schedule for this profile");
		
		scheduleText.setFont(new Font("Courier New", Font.PLAIN, 11));
		scheduleText.setWrapStyleWord(true);
		scheduleText.setLineWrap(true);
		
		JPanel p1 = new JPanel();
		p1.setBorder(tabBorder);
		p1.setLayout(new BorderLayout());
		p1.add(scheduleText, BorderLayout.CENTER);
		
		addScheduleButton.addActionListener(new ClientAddRemoveAction(this));
		deleteScheduleButton.addActionListener(new ClientPauseAction(this));
		
		addScheduleButton.setPreferredSize(new Dimension(100,10));
		deleteScheduleButton.setPreferredSize(new Dimension(100,10));

		panel2.add(p1, BorderLayout.CENTER);
		panel2.add(buttonsPanel, BorderLayout.EAST);
	}

	//
	// Advanced Features
	//
	tabbedPane.addTab("Advanced",icon3, advPanel, "Specify advanced options");
	advPanel.setLayout(new GridLayout(5,0));
    
	sendEmailBox = new JCheckBox("Send notification email");
    compressBox = new JCheckBox("Compress data");
    deleteRemoteBox = new JCheckBox("Delete files from server");

    sendEmailBox.setToolTipText("An email is sent to the user with the backup log when this option is checked");
    compressBox.setToolTipText("Enables Smart Compress, which compresses files if required.");
    deleteRemoteBox.setToolTipText("When a file is deleled from the client machine, corresponding file gets deleted from the server as well.");

    // Action listeners
    sendEmailBox.addActionListener(new ClientEnableOnClick(this));
    compressBox.addActionListener(new ClientEnableAction(this));
    deleteRemoteBox.addActionListener(new ClientEnableListener(this));
    
    advPanel.add(deleteRemoteBox);
    advPanel.add(sendEmailBox);
    advPanel.add(compressBox);

    // Done
    return tabbedPane;
}

	/*---------------------------------------------------------
	 * Input
	 *---------------------------------------------------------*/
	JTextField profileNameField;
	JTextField serverUrlField;
	JTextField serverPathField;
	JTextField loginEmailField;
	JPasswordField passwordField;
	
	/*---------------------------------------------------------
	 * Input
	 *---------------------------------------------------------*/
	List reportLines = new ArrayList();
	JButton backupButton;
	JButton restoreButton;
	
	/*---------------------------------------------------------
	 * Runtime variables
	 *---------------------------------------------------------*/
	String lastDirectory = null;
	
	// ////////////////////////////////////////////////////////
	// Listeners for menu items
	// ////////////////////////////////////////////////////////
	/**
	 * Opens a provided URL in the default browser, if set properly
	 */
	protected final void openServerUrl(String url) {
		if (url == null || url.trim().length() == 0) {
			FileUtils.showError(this, "Please provide the remote server URL before browsing");
			return;
		}

		try {
			Desktop.getDesktop().browse(new URI(url));
		} catch (IOException e) {
			FileUtils.showError(this, e.getMessage());
		} catch (URISyntaxException ex) {
			FileUtils.showError(this, ex.getMessage());
		}
	}
	
	/**
	 * Opens the folder where configurations are saved for this user.
	 */
	protected final void openDataFolder() {
		AppDirectory.getInstance();
		String folder = AppDirectory.getConfigDirectory();
		
		try {
			Desktop.getDesktop().open(new File(folder));			
		} catch (IOException e) {
			FileUtils.showError(this, e.getMessage());
		}
	}
	
	// ////////////////////////////////////////////////////////
	// Profile manipulation
	// ////////////////////////////////////////////////////////
	@SneakyThrows
	final void createProfile() {
		profileLoop:
		while (true) {
			String message = null;
			if ((message = validateServerFields()) != null) {
				FileUtils.showError(this, "You must specify the server parameters before creating a new profile. " + message);
				return;
			}

			//
			// Get a new profile name
			//
			String newProfile = FileUtils.promptInput(this, "Enter a new profile name");
			if (newProfile == null || newProfile.length() == 0) {
				return;
			}
		
			//
			// Make sure profiles name does not have odd characters
			//
			char[] bads = {'|','\"','#','$','%','&','\'','(',')','*','+',',','-',
					'.','/',':',';','<','=','>','?','@','[','\\',']','^','_','`','~','{','|','}'};
			String newbads = new String(bads);
			for (int i=0;i<newProfile.length();i++) {
				if (newbads.indexOf(newProfile.charAt(i)) >= 0) {
					FileUtils.showError(this, "Following characters are NOT allowed in a profile name\r\n" +
							"\r\n" + newbads + "\r\n" +
									"Please try again.");
					continue profileLoop;
				}
			}
			//
			// replace spaces with underscore
			//
			newProfile = newProfile.replace(' ', '_');

			//
			// Does Profile already exists?
			//
			boolean exists = false;
			String existingProfiles = FileUtils.fetchUrl(this.serverUrlField.getText() + "/app?operation=plist&e=" + URLEncoder.encode(this.loginEmailField.getText(), "UTF-8") + "&p=" + URLEncoder.encode(new String(this.passwordField.getPassword()), "UTF-8") + "&h=" + ClientIdentity.getHostName());
			LineNumberReader reader = new LineNumberReader(new StringReader(existingProfiles));
			String line = null;
			while ((line=reader.readLine())!=null) {
				if (line.equalsIgnoreCase(newProfile)) {
					exists = true;
					break;
				}
			}

			if (exists) {
				if (!FileUtils.confirm(this, "The profile you are about to create already exist on the server." + 
						" Creating a \r\n" + 
						"new profile with the same name will overwrite existing backed up data on the server." + 
						" \r\n\r\n" +
						"Are you sure you want to continue?")) {
					return;
				}
			}

    		String serverURL = this.serverUrlField.getText();
    		String email = this.loginEmailField.getText();
    		String password = new String(this.passwordField.getPassword());

			//
			// Add profile to lists
			//
			this.profileModel.addElement(newProfile);
			this.profileCombo.setSelectedIndex(profileModel.getSize()-1);

    		this.serverUrlField.setText(serverURL);
    		this.loginEmailField.setText(email);
    		this.passwordField.setText(password);
    		
    		FileUtils.showInfo(this, "Profile created successfully");
    		break;
		}
	}
	
	//
	// Delete selected node
	//
	protected final void deleteSelectedEntry() {
		TreePath selectionPath = null;
		if ((selectionPath = this.fileTree.getSelectionPath()) == null) {
			FileUtils.showError(this, "Please select a file or folder you wish to delete");
			return;
		}
	
		if (selectionPath.getPath().length<=1) {
			FileUtils.showError(this, "Invalid file/folder selected. Please select a file or folder you wish to delete");
			return;
		}
		
		//
		// Get the path selected
		//
		String localPath = selectionPath.getPathComponent(1).toString();

		//
		// Delete from the profiles
		//
		int index = -1;
		for (int i=0; i<profiles.size();i++) {
			if (((SyncPath)profiles.get(i)).getLocalPath().equalsIgnoreCase(localPath)) {
				profiles.remove(i);
				index = i;
				break;
			}
		}

		//
		// Get rid of parent node
		//
		if (index >=0 ) {
			DefaultMutableTreeNode root = (DefaultMutableTreeNode) this.treeModel.getRoot();
			root.remove(index);
			treeModel.reload();

			this.saveButton.setEnabled(true);
		}
	}

	// ////////////////////////////////////////////////////////
	// Item Loaded
	// ////////////////////////////////////////////////////////
	public final void onItemsLoaded(List items) {
		this.reportLines.addAll(items);
	}
	
	// ////////////////////////////////////////////////////////
	// Utility functions
	// ////////////////////////////////////////////////////////
	/**
	 * Sets given path to button
	 * @param button Button to be iconified
	 * @param relativePath Path to an image
	 */
	private void setButtonIcon(AbstractButton button, String relativePath) {
		try {
			button.setIcon(new ImageIcon(ClassLoader.getSystemResource(relativePath)));
		} catch (Exception e) {
			ErrorLogger.log(30000, this, "Error loading " + relativePath + " file");
		}
	}
	private void setMenuIcon(JMenuItem item, String relativePath) {
		try {
			ImageIcon imageIcon  = new ImageIcon(ClassLoader.getSystemResource(relativePath));
			item.setIcon(imageIcon);
		} catch (Exception e) {
			ErrorLogger.log(30000, this, "Error loading " + relativePath + " file");
		}
	}
	private void setIconImage() {
		try {
			setIconImage(new ImageIcon(ClassLoader.getSystemResource("images/appicon.gif")).getImage());
		} catch (Exception e) {
			// The frame keeps its default icon
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	public final void onProgress(boolean element, long count) {
		Runnable runnable = new ClientSyncRunnable(this, element, count);
		
		if (SwingUtilities.isEventDispatchThread()) {
			runnable.run();
		} else {
			SwingUtilities.invokeLater(runnable);
		}
	}

	public final void onMessage(String message) {
		Runnable runnable = new MessageRunnable(this, this, message);
		
		if (SwingUtilities.isEventDispatchThread()) {
			runnable.run();
		} else {
			SwingUtilities.invokeLater(runnable);
		}
	}

	public final void onStatus(String status) {
		Runnable runnable = new StatusRunnable(this, status);
		
		if (SwingUtilities.isEventDispatchThread()) {
			runnable.run();
		} else {
			SwingUtilities.invokeLater(runnable);
		}
	}

	/**
	 * Adds a top-level file or folder to the tree and to the backed up paths.
	 */
	public final void addFile(File file) {
		addTreeFile(file);
		SyncPath syncPath = new SyncPath();
		syncPath.setLocalPath(file.getAbsolutePath());
		syncPath.setServerPath(topLevelName(file));
		profiles.add(syncPath);
		treeModel.reload();
		fileTree.repaint();
		saveButton.setEnabled(true);
	}

	/**
	 * Converts the filter status into the actual path on local disk
	 * @param path the path of the checked node
	 * @return the local file object representing the node that was checked
	 */
	private static File pathToFile(Object[] path) {
		if (path.length<=1) {
			//
			// Guard condition: Selected profile's name will be in PATH[0] and that leaves only PATH[1]
			// as something a user may select, thus less than one is an error condition.
			//
			return null;
		}
				
		
		//
		// Build a path to a file, which is checked.
		//
		StringBuffer sb = new StringBuffer();
		for (int i=1; i<path.length; i++) {
			// For a checked node, its absolute already
			SyncFolderNode aNode = (SyncFolderNode)path[i];
			if (aNode.isChecked()) {
				sb.append(path[i].toString());
			} else {
				sb.append(path[i].toString()).append(FileUtils.FILE_SEPARATOR);
			}
		}
		return new File(sb.toString());
	}

	/**
	 * Returns a file representing the node that was checked
	 * @param tp The tree path of the node
	 * @return local file object representing the node that was checked
	 */
	private File selectedFile(TreePath tp) {
		Object[] path = tp.getPath();
		return pathToFile(path);
	}

	/**
	 * Converts a path on the server into the local path under the selected top-level entry
	 * @param tp Selected tree path
	 * @param localPath Path of the file as reported by the server
	 * 
	 * @return A string representing the local path of the file
	 */
	private String remotePathOf(TreePath tp, String localPath) {
		String topLevel = remoteNameFor(tp.getPath()[1].toString());
		String relativeLocal = tp.getPath()[1].toString() + FileUtils.FILE_SEPARATOR + localPath.substring(topLevel.length()+1);

    	return relativeLocal;
	}

	/**
	 * Returns a string representing relative path of the given file. The relative of the root (first node from the tree)
	 * is the name of backup profile in the tree.
	 * 
	 * @param tp Path to the selected node, including the backup profile name as the first item.
	 * @param file The local folder/file object
	 * 
	 * @return A string representing relative path of the given file, starting with the server name of the top-level entry.
	 */
	private String relativePath(TreePath tp, File file) {
		File mainRoot = new File(tp.getPath()[1].toString()); // First element in the path is the profile entry
		String topLevel = remoteNameFor(tp.getPath()[1].toString());
		String relativeLocal = null;
		
		if (mainRoot.equals(file)) {
			relativeLocal = topLevel;
		} else {
			relativeLocal = topLevel + "/" + file.getAbsolutePath().substring(mainRoot.getAbsolutePath().length()+1);
		}
		
    	return relativeLocal;
	}

	/**
	 * Finds a SyncPath entry that represents one of the root folders from the tree and extracts the name of the remote
	 * directory where this folder will be backed up.
	 * @param localFolder A folder location on the local machine
	 * @return a string representing a name of the remote location on the server, or an empty string if none is found.
	 */
	private String remoteNameFor(String localFolder) {
		// Go through profiles to find the friendly name
		String friendly = "";
		for (int i=0; i<profiles.size(); i++) {
			if (((SyncPath)profiles.get(i)).getLocalPath().equals(localFolder)) {
				friendly = ((SyncPath)profiles.get(i)).getServerPath();
				break;
			}
		}
		return friendly;
	}

	public void keyPressed(KeyEvent e) {
	}

	public void keyReleased(KeyEvent e) {
		//
		// If field where key is pressed is server path, try to update
		//
		if (e.getSource() == this.serverPathField) {
			if (this.selectedIndex >=0) {
				((SyncPath)this.profiles.get(this.selectedIndex)).setServerPath(serverPathField.getText());
			}
		}
		// Any in-place edit enables the save button
		this.saveButton.setEnabled(true);
	}

	public void keyTyped(KeyEvent e) {
	}

	private void updateScheduleButtons(boolean enableAdd) {
		if (!scheduler.isConnected()) {
			return;
		}
		
		if (enableAdd) {
		    addScheduleButton.setText("Add");
		    deleteScheduleButton.setEnabled(false);
		    addScheduleButton.setToolTipText("Add a new schedule for this profile");
		    scheduleText.setText("No schedule has been assigned for this profile. Click the add button to a new schedule");
		} else {
		    addScheduleButton.setText("Modify");
		    deleteScheduleButton.setEnabled(true); // Can delete actual tasks in scheduler only when there is a schedule
		    addScheduleButton.setToolTipText("Click to modify the schedule for this profile");
		}
	}

	int progressOffset = -1;

	// /////////////////////////////////////////////////////////
	// TreeWillExpandListener implementation
	// //////////////////////////////////////////////////////////
	public void treeWillCollapse(TreeExpansionEvent arg0) {
	}

	/**
	 * Before a node expands, make sure it wasn't 'garbage node' filler node.
	 * In case it was, list the files for this directory.
	 */
	public void treeWillExpand(TreeExpansionEvent tee) {
		TreePath path = tee.getPath();
		if (!(path.getLastPathComponent() instanceof SyncFolderNode)) {
			return;
		}
		
		SyncFolderNode parentNode = (SyncFolderNode)path.getLastPathComponent();
		File parentDir = pathToFile(parentNode.getPath());
		
		// If a parent has only one child and that child is of the type 'Totally Garbage Node'
		// it is time to kill the garbage node and add all the children that you actually want to see
		if (parentNode instanceof SyncFolderNode) {
			SyncFolderNode parent = (SyncFolderNode)parentNode;
			if (parent.getChildCount()==1 && 
					parent.getFirstChild().toString().equals("Totally Garbage Node")) {
				parent.removeAllChildren();
				File[] children = parentDir.listFiles();
				
				if (children != null) {
					// First loop to add the folders
					for (int k=0; k<children.length; k++) {
						addTreeNode(parent, children[k], true);
					}
					// Second loop to add the files 
					for (int k=0; k<children.length; k++) {
						addTreeNode(parent, children[k], false);
					}
				}
				treeModel.reload();
			}
		}
	}


	public final void onStateChanged(int element) {
		this.progressOffset = element;
	}

	public final void onCountChanged(int count) {
		Runnable runnable = new ProgressSetter(this, count);
		
		if (SwingUtilities.isEventDispatchThread()) {
			runnable.run();
		} else {
			SwingUtilities.invokeLater(runnable);
		}
	}


	/**
	 * Shows the server path of the top-level entry of the selected node
	 * @param treePath
	 */
	protected final void onTreeSelectionChanged(TreePath treePath) { 
		Object[] path = treePath.getPath();
		
		if (path != null && path.length >= 2) {
			String localPath = path[1].toString();
			
			//
			// Now put the server path in a text field
			//
			for (int i=0;i<profiles.size();i++) {
				if (((SyncPath)profiles.get(i)).getLocalPath().equals(localPath)) {
					if (((SyncPath)profiles.get(i)).getServerPath() == null || ((SyncPath)profiles.get(i)).getServerPath().length() == 0) {
						// We have to attempt to populate it here
						((SyncPath)profiles.get(i)).setServerPath(topLevelName(new File(localPath)));
					}
					serverPathField.setText(((SyncPath)profiles.get(i)).getServerPath());
					serverPathField.setEditable(true);
					selectedIndex = i;
					return;
				}
			}
			return;
		}
			
		// Not a local path
		serverPathField.setText("");
		serverPathField.setEditable(false);
		selectedIndex = -1;
	}


	/**
	 * Updates the GUI control and displays tree information based on selected profile.
	 */
	final void loadProfile() {
		//
		// If items are selected in the tree?
		//
		String selectedProfile = selectedProfile();
		DefaultMutableTreeNode rootNode = (DefaultMutableTreeNode)treeModel.getRoot();
		if (rootNode != null) {
			rootNode.removeAllChildren();
			treeModel.reload();
		}

		// Open profile
    	SyncProfile data = new SyncProfile(selectedProfile);
    	if (!data.isLoaded()) {
    		// One of the possibilities which we ignore
			ErrorLogger.log(10000, this, "Unable to locate profile " + selectedProfile + ". Won't fill controls.");
 
			// Reset
    		this.sendEmailBox.setSelected(true);
    		this.compressBox.setSelected(true);
    		this.deleteRemoteBox.setSelected(true);
    		this.serverUrlField.setText("http://");
    		this.loginEmailField.setText("");
    		this.passwordField.setText("");
    		this.profileNameField.setText("");
    		this.selectedPaths.clear();
    		this.profiles.clear();
    		this.profileNameField.setText(selectedProfile);
    		
    		loadProfileDetails();
    		
			// Reset the root node with new value
			if (this.rootNode != null) {
				this.rootNode.setUserObject("Profile - " + selectedProfile);
			}
    		return;
    	}
    		
    	// Populate screen controls 
		this.serverUrlField.setText(data.getServerUrl());
		this.loginEmailField.setText(data.getUserEmail());
		this.passwordField.setText(data.getPassword());
		this.profileNameField.setText(data.getProfileName());
		this.sendEmailBox.setSelected(data.isSendEmail());
		this.compressBox.setSelected(data.isCompressionEnabled());
		this.deleteRemoteBox.setSelected(data.isDeleteFromServer());
		
		this.selectedPaths.clear();
		
		// Populate selected objects from profile
		this.profiles.clear();
		this.selectedPaths.addAll(data.getExcludedObjects());
		this.profiles.addAll(data.getIncludedObjects());

		// Pre-load nodes into the tree
		int numOfRootNodes = 0;
		for (int i=0; i<data.getIncludedObjects().size(); i++) {
			String s = ((SyncPath)data.getIncludedObjects().get(i)).getLocalPath();
			File f  = new File(s);
			// Make sure this path exists
			if (f.exists()) {
				addTreeFile(f);
				numOfRootNodes++;
			}
		}
		
		this.updateTreeStates();
		
		// Expand the folders 
		if (numOfRootNodes > 0 ) {
		fileTree.expandRow(0);
		}
		
		// Update screen
		if (this.rootNode != null) {
			this.rootNode.setUserObject("Profile - " + selectedProfile);
		}
		loadProfileDetails();
	} 

	/**
	 * Loads the schedule information of the selected profile.
	 */
	final void loadProfileDetails() {
    	//
    	// Load properties of this item
    	//
    	String selectedProfile = selectedProfile();
		if (selectedProfile == null) {
			ErrorLogger.log(30000, this, "Selected profile is null - cannot populate screen controls.");
			updateScheduleButtons(false);
			return;
		}
		
		ErrorLogger.log(10000, this, "Fetching description");
    	String schedulerText = scheduler.readValue(selectedProfile);
    	if (schedulerText != null) {
    		scheduleText.setText(schedulerText);
    	} 
    	ErrorLogger.log(10000, this, "Description fetched");
    	updateScheduleButtons(!scheduler.hasProperty(selectedProfile));
    }

	/**
	 * Generates a name of a root directory that will be used for this file on the server.
	 * 
	 * It is only used when a newly added file to the tree does not have a name for it.
	 * 
	 * @param file A local file object that needs a name on the server
	 */
	private String topLevelName(File file) {
	
		String fName = null;
		if (FileUtils.isRoot(file)) {
			// Name it after the drive
			if (file.getAbsolutePath().length()>1) {
				fName = file.getAbsolutePath().charAt(0)+"_drive";
			} else {
				fName = "root";
			}
		} else if (file.isDirectory()) {
			// or just the directory name
			fName = file.getName();
		} else {
			return "";
		}
		
		// Check if this name is unique
		while (!isUniqueProfileName(fName)) {
			fName += "1";
		}
		return fName;
	}
	/**
	 * Given a path to a local file, prepares the URL string, that should be send to the remote server
	 * @param s Local path to a file, e.g. C:\My Documents
	 * @return Encoded local path to a file ready to be sent to the server.
	 */
	static String toUrlPath(String s) {
		String path = FileUtils.replace(s, "\\", "/", true);
		path = FileUtils.replace(path, " ", "+", true);

		return path;
	}


	@SneakyThrows
	final Tally backupPath(TreePath theTreePath, File file, StringBuffer localStatements, int tlCount, int index) {

			String remotePath = relativePath(theTreePath, file);

	    	StringBuffer theUrl = new StringBuffer();
	    	theUrl.append(this.serverUrlField.getText()); 
	    	theUrl.append("/app?operation=fetchfl")
	    		  .append("&fn=")
	    		  .append(this.profileNameField.getText())
				  .append("$")
				  .append(remotePath)
				  .append("&uid=")
				  .append(URLEncoder.encode(this.loginEmailField.getText(), "UTF-8"))
				  .append("&pwd=")
				  .append(URLEncoder.encode(new String(this.passwordField.getPassword()), "UTF-8"));

	    	//
	    	// Attempt to fetch the files on the SERVER
	    	//
	    	String contents = null;
	    	try {
	    		contents = FileUtils.fetchUrl(toUrlPath(theUrl.toString()));
	    	} catch (ProtocolException ioe) {
	    		ErrorLogger.log(40000, this, ioe.getMessage(), ioe);
	    		FileUtils.showError(this,"Unable to contact the server. " + ioe.getMessage());
	    		return new Tally();
	    	}

	    	//
	    	// Convert the list of files returned from the server into a collection
	    	//
	    	LineNumberReader reader = new LineNumberReader(new StringReader(contents));
	    	List files = new ArrayList();
	    	String line = null;
	    	while (true) {
	    		try {
					while ((line=reader.readLine())!=null && line.length() != 0) {
						files.add(new ClientIdentity(line));
					}
				} catch (IOException e) {
					ErrorLogger.log(40000, this, e.getMessage());
					continue;
				} catch (ProtocolException ex) {
					// Skip the bad line and keep reading
					ErrorLogger.log(40000, this, ex.getMessage());
					continue;
				}
	    		break;
	    	}

			//
			// Go through each item on the server and restore it locally
			//
			int counter = 0;
	    	for (int j=0; j<files.size(); j++) {
	    		int percent = (int)(100 * (j+1)/files.size());
	    		
	    		int total = percent+(100*(index-1));
	    		
	    		progressBar.setValue(total);
	    		progressLabel.setText(((total)/tlCount) + "% complete");
	    		ClientIdentity fid = (ClientIdentity)files.get(j);

	    		String localPath = remotePathOf(theTreePath, fid.getPath());
	    		File localFile =  new File(localPath);
	    		boolean rc = backupFile(false, localFile, fid.getPath(), localStatements);
	    		if (!rc) {
	    			localStatements.append("\r\n");
	    		} else if (rc) {
	    			long originalLastModified = fid.getLastModified();
	    			localFile.setLastModified(originalLastModified);
	    			localStatements.append("\r\n");
	    			counter++;
	    		}
	    	}
	    	Tally t = new Tally();
	    	t.done = counter;
	    	t.total = files.size();
		
	    	return t;
		} // end backupPath()

	/**
	 * Processes a request to save the profile from the GUI screen
	 * @return true if the profile was saved, false if validation failed
	 */
	protected final boolean saveProfile() {
		String message = validateServerFields();
		if (message != null) {
			FileUtils.showError(this, message);
			return false;
		}
		
		// Create a data object to load the newly saved values
		String selProfile = selectedProfile();
		SyncProfile data = new SyncProfile(selProfile);

		// Set the screen objects on it
		data.setServerUrl(this.serverUrlField.getText());
		data.setUserEmail(this.loginEmailField.getText());
		data.setPassword(new String(this.passwordField.getPassword()));
		data.getExcludedObjects().clear();
		data.getExcludedObjects().addAll(this.selectedPaths);
		data.getIncludedObjects().clear();
		data.getIncludedObjects().addAll(this.profiles);
		data.setCompressionEnabled(this.compressBox.isSelected());
		data.setSendEmail(this.sendEmailBox.isSelected());
		data.setDeleteFromServer(this.deleteRemoteBox.isSelected());
		
		data.saveProfile();

		this.saveButton.setEnabled(false);
		return true;
	}

	private void showRestoreResult(final int totftl,  final int doneftl, final long runtime, final StringBuffer status) {
		Runnable summaryWriter = new SummaryWriter(this, totftl, doneftl, runtime, status);
		
		if (SwingUtilities.isEventDispatchThread()) {
			summaryWriter.run();
		} else {
			SwingUtilities.invokeLater(summaryWriter) ;
		}
	}

	private void setControlsEnabled(boolean editing, boolean back) {
		Runnable setter = new BackupStateUpdater(this, editing, back, this);
		
		if (SwingUtilities.isEventDispatchThread()) {
			setter.run();
		} else {
			SwingUtilities.invokeLater(setter);
		}
	}

	protected final void restoreAll() {
    	// Ask if they really want to restore
    	boolean rc = FileUtils.confirm(this, "This will overwrite local files on your machine with the copy that resides on the backup server. Are you sure?");
    	if (!rc) {
    		return;
    	}

    	long startTime = System.currentTimeMillis();
    	setControlsEnabled(false, false);
    	StringBuffer status = new StringBuffer(32000);
    	Tally total = new Tally();

    	// Go through each top level node and restore its files
    	DefaultMutableTreeNode rootNode = (DefaultMutableTreeNode)treeModel.getRoot();
    	Enumeration children = rootNode.children();
    	int tlCount = rootNode.getChildCount();
    	int index = 0;
    	
    	progressBar.setMaximum((tlCount) * 100);
    
    	while (children.hasMoreElements()) {
    		index++;
    		SyncFolderNode child = (SyncFolderNode)children.nextElement();
    		// Skipping un-selected nodes
    		if (child.getPartialState() != 1) {
    			Tally t = backupPath(new TreePath(child.getPath()), new File(child.toString()), status, tlCount, index);
       			total.total += t.total;
       			total.done += t.done;
    		}
    	}

    	long stopTime = System.currentTimeMillis();
    	setControlsEnabled(true, false);

		showRestoreResult(total.total, total.done, stopTime-startTime, status);    	
    }

	private boolean backupFile(boolean restore, File localFile, String remotePath, StringBuffer localStatements) {
		String profileName = selectedProfile();
		SyncProfile data = new SyncProfile(profileName);
		SyncClient client = new SyncClient(this);
		
		return client.backupSingleFile(0, data, localFile, localStatements);
	}

	/**
	 * Verifies if the given server name is not already used as backup path
	 * @param serverPath
	 * @return true is the remote server path is unique, false otherwise
	 */
	private boolean isUniqueProfileName(String serverPath) {
		for (int i=0; i<profiles.size(); i++ ) {
			if (((SyncPath)profiles.get(i)).getServerPath().equalsIgnoreCase(serverPath))
				return false;
		}
		return true;
	}
	/**
	 * Validates screen controls on the client to see if all server login fields have values in them.
	 * 
	 * @return a human description of the field that fails validation, null if no failure
	 */
	final String validateServerFields() {

		try {
			URL url = new URL(this.serverUrlField.getText());
			if (null == url.getHost() || url.getHost().trim().length() == 0) {
				return "Host name for your Syncrify server cannot be left blank";
			}
		} catch (Exception e) {
			return "The URL for your Scncrify server is not correct. It should start with \r\n" +
					"either HTTP:// or HTTPS:// and contain a valid host name where Syncrify \r\n" +
					"server is running. \r\n\r\n" + e.getMessage();
		}

		String temp = null;
		if ((temp = this.loginEmailField.getText()) == null || temp.trim().length() == 0) {
			return "Login Email for your Syncrify server cannot be left blank";
		}
	
		if (passwordField.getPassword() == null || passwordField.getPassword().length==0) {
			return "Password for your Syncrify server cannot be left blank";
		}
			
		return null; // No errors
	}

	/**
	 * Ensures present state of the tree matches with the true state of backed up
	 * items.
	 */
	private void updateTreeStates() {
		DefaultMutableTreeNode rootNode = (DefaultMutableTreeNode)treeModel.getRoot();
		
		//
		// Its possible that saved profile do not have any files backed up,
		// so if tree is empty, we can't use getChildAt
		//
		if (rootNode == null) {
			return;
		}
		
		for (int i=0; i<rootNode.getChildCount(); i++) {
			SyncFolderNode child = (SyncFolderNode)rootNode.getChildAt(i);
			updateNodeState(child);
		}
	}

	/**
	 * Resolves a local path for the given tree node, and marks its state
	 * if needed. It basically figures out if the current node exists in the selected paths.
	 * 
	 * @param parentNode Node object to be evaluated
	 * 
	 * @return TRUE if the node's own path is in the selected paths, FALSE otherwise
	 */
	private boolean updateNodeState(SyncFolderNode parentNode) {
		// Now compose a path up to the object
		File theFile = pathToFile(parentNode.getPath());
		String path = theFile.getAbsolutePath();

		// A given path can be a full match, or a child may be in the list so the parent counts it
		for (int k=0; k<selectedPaths.size(); k++) {
			String excluded = (String)selectedPaths.get(k);
			if (excluded.equals(path)) {
				parentNode.setPartialState(1);
				return true;
			} 
			
			if (excluded.startsWith(path)) {
				parentNode.incrementCount(1);
			}
		}
		return false;
	}

	/**
	 * Removes every selected path that starts with the given path.
	 * @param path Path prefix to be removed from the list
	 */
	final void removeSelectedPaths(String path) {
		for (int i=selectedPaths.size()-1; i>=0; i--) {
			if (((String)selectedPaths.get(i)).startsWith(path)) {
				selectedPaths.remove(i);
			}
		}
	}

	final String selectedProfile() {
		String selectedProfile = profileCombo.getSelectedItem().toString();
		selectedProfile = selectedProfile.replace(' ', '_');
		return selectedProfile;
	}

	// ////////////////////////////////////////////////////////
	// Helpers used by the listeners and runnables
	// ////////////////////////////////////////////////////////
	static void addSchedule(SyncrifyClient client) {
		String profileName = client.selectedProfile();
		client.addScheduleButton.setText("Modify");
		if (client.scheduler.createSchedule(profileName)) {
			client.scheduler.editSchedule(profileName);
			client.loadProfileDetails();
			return;
		}
		FileUtils.showError(client, "Unable to add schedule. Refer to the log file for errors");
	}

	static void modifySchedule(SyncrifyClient client) {
		String profileName = client.selectedProfile();
		client.scheduler.editSchedule(profileName);
	}

	static void deleteSchedule(SyncrifyClient client) {
		client.scheduler.deleteSchedule(client.selectedProfile());
		client.loadProfileDetails();
	}

	/**
	 * Completes a backup run: shows the report and optionally mails it.
	 * @param elapsed Duration of the backup in milliseconds
	 */
	static void onBackupFinished(SyncrifyClient client, boolean success, long elapsed) {
		client.progressBar.setValue(100);
		client.progressLabel.setText("100% complete");
		new ReportFormatter();
		String report = ReportFormatter.format(success, client.reportLines, System.currentTimeMillis() - elapsed, System.currentTimeMillis(), true);
		if (System.getProperty("alwaysSendEmail", "false").equals("true")) {
			BackupClient mailer = new BackupClient(null);
			String serverUrl = BackupClient.toBaseUrl(client.serverUrlField.getText());
			String subject;
			if (success) {
				subject = "Backup ran successfully for profile: " + client.profileNameField.getText();
			} else {
				subject = "Backup failed to run for profile: " + client.profileNameField.getText();
			}
			try {
				if (client.sendEmailBox.isSelected()) {
					mailer.sendEmail(serverUrl, client.loginEmailField.getText(), new String(client.passwordField.getPassword()), subject, report);
				}
			} catch (IOException e) {
				ErrorLogger.log(40000, client, e.getMessage(), e);
			}
		}
		if (success && FileUtils.confirm(client, "Backup is completed successfully in " + FileUtils.formatDuration(elapsed) + ". Would you like to see the log?")) {
			TextDialog dialog = new TextDialog(client, "Backup Log", true);
			dialog.setLogText(report);
			dialog.setVisible(true);
		}
		client.setControlsEnabled(true, true);
	}

	static void startBackup(SyncrifyClient client) {
		// Unsaved changes must be saved before running a backup
		if (!client.saveButton.isEnabled() || FileUtils.confirm(client, "You have made changes to the profile. You must save these changes before proceeding. Would you like to save now?")
				&& client.saveProfile()) {
			String message;
			if ((message = client.validateServerFields()) != null) {
				FileUtils.showError(client, message);
				return;
			}
			client.reportLines.clear();
			client.setControlsEnabled(false, true);
			BackupRunnable runnable = new BackupRunnable(client);
			new Thread(runnable).start();
		}
	}

	static void startBackgroundTask(SyncrifyClient client) {
		BackgroundTask task = new BackgroundTask(client);
		new Thread(task).start();
	}

	static void exitApplication(SyncrifyClient client) {
		System.exit(0);
	}

	/**
	 * Toggles the state of the last node of the path and updates its ancestors and the selected paths.
	 */
	static void toggleNodeState(SyncrifyClient client, TreePath path) {
		Object lastPathComponent;
		if ((lastPathComponent = path.getLastPathComponent()) instanceof SyncFolderNode) {
			SyncFolderNode node = (SyncFolderNode) lastPathComponent;
			node.toggleState();
			String absolutePath = client.selectedFile(path).getAbsolutePath();
			if (node.getPartialState() == 1 && (node.getChildCount() > 0 || node.isChecked())) {
				if (!node.isChecked()) {
					node.removeAllChildren();
					client.treeModel.reload();
					client.fileTree.collapsePath(path);
				}
				Object[] nodes = path.getPath();
				for (int i = 0; i < nodes.length - 1; i++) {
					if (nodes[i] instanceof SyncFolderNode) {
						((SyncFolderNode) nodes[i]).decrementCount(node.getCount());
						((SyncFolderNode) nodes[i]).incrementCount(1);
					}
				}
				node.resetCount();
				client.removeSelectedPaths(absolutePath);
				client.selectedPaths.add(absolutePath);
			} else if (node.getPartialState() == 0 && node.getChildCount() == 0) {
				if (!node.isChecked()) {
					node.add(new SyncFolderNode("Totally Garbage Node"));
				}
				client.removeSelectedPaths(absolutePath);
				Object[] nodes = path.getPath();
				for (int i = 0; i < nodes.length - 1; i++) {
					if (nodes[i] instanceof SyncFolderNode) {
						((SyncFolderNode) nodes[i]).decrementCount(1);
					}
				}
			}
			client.saveButton.setEnabled(true);
			client.fileTree.repaint();
		}
	}

	static void deleteProfile(SyncrifyClient client) {
		String profileName = client.selectedProfile();
		if (FileUtils.confirm(client, "You are about to permanently delete the '" + profileName + "'\r\n\r\n"
				+ "Are you sure? Deleting a profile will also delete every backed up file on the server for the selected profile")) {
			ProfileDeleter deleter = new ProfileDeleter(client, profileName, client);
			new Thread(deleter).start();
		}
	}

	static void addFolder(SyncrifyClient client) {
		if (client.lastDirectory == null) {
			client.lastDirectory = System.getProperty("user.dir");
		}
		File file;
		if ((file = FileUtils.chooseFile(client, client.lastDirectory, "", false, 3)) != null) {
			client.addFile(file);
		}
	}

	static void restoreSelected(SyncrifyClient client) {
		if (FileUtils.confirm(client, "This will overwrite local files on your machine with the copy that resides on the backup server. Are you sure?")) {
			TreePath selectionPath;
			if ((selectionPath = client.fileTree.getSelectionPath()) == null) {
				FileUtils.showError(client, "Please select a file or folder you wish to restore");
				return;
			}
			File file;
			if ((file = client.selectedFile(selectionPath)) == null) {
				FileUtils.showError(client, "Invalid file/folder selected. Please select a file or folder you wish to restore");
				return;
			}
			FileRestorer restorer = new FileRestorer(client, file, selectionPath);
			new Thread(restorer).start();
		}
	}

	static String encodePath(SyncrifyClient client, String path) {
		return toUrlPath(path);
	}

	static void displayRestoreSummary(SyncrifyClient client, int total, int done, long elapsed, StringBuffer status) {
		boolean showLog;
		if (total == done) {
			showLog = FileUtils.confirm(client, "Successfully restored " + total + " files(s) in "
					+ FileUtils.formatDuration(elapsed) + " Would you like to see the log?");
		} else {
			showLog = FileUtils.confirm(client, "Unable to restore one or more files. Would you like to see the log?");
		}
		if (showLog) {
			TextDialog dialog = new TextDialog(client, "Restoration log", true);
			String header = "Restoration completed in " + FileUtils.formatDuration(elapsed)
					+ ". Files restored: " + done + ", failed: " + (total - done) + "\r\n\r\n";
			dialog.setLogText(header + status.toString() + "\r\n");
			dialog.setVisible(true);
		}
	}

	static void restoreFile(SyncrifyClient client, TreePath path, File file) {
		String remotePath = client.relativePath(path, file);
		long startTime = System.currentTimeMillis();
		client.setControlsEnabled(false, false);
		client.progressBar.setMaximum(100);
		int done = 0;
		StringBuffer status = new StringBuffer(4096);
		if (client.backupFile(true, file, remotePath, status)) {
			done++;
		}
		long stopTime = System.currentTimeMillis();
		client.setControlsEnabled(true, false);
		client.showRestoreResult(1, done, stopTime - startTime, status);
	}

	static void updateControls(SyncrifyClient client, boolean editing, boolean back) {
		client.setControlsEnabled(editing, false);
	}

	static Tally restorePath(SyncrifyClient client, TreePath path, File file, StringBuffer status, int tlCount, int index) {
		return client.backupPath(path, file, status, 1, 1);
	}

	static void postRestoreResult(SyncrifyClient client, int total, int done, long runtime, StringBuffer status) {
		client.showRestoreResult(total, done, runtime, status);
	}

	static void runBackup(SyncrifyClient client) {
		BackupClient backupClient = new BackupClient(client);
		String profileName = client.selectedProfile();
		SyncProfile data = new SyncProfile(profileName);
		backupClient.guiMode = true;
		if (data.isLoaded()) {
			backupClient.backupProfile(data);
			return;
		}
		ErrorLogger.log(40000, client, profileName + " is NOT a valid profile");
		client.onProgress(false, 0L);
	}

	static void updateProgress(SyncrifyClient client, int percent) {
		if (client.progressOffset == -1) {
			client.progressBar.setValue(percent);
			client.progressLabel.setText(percent + "% complete");
			return;
		}
		if (client.progressOffset == -2) {
			client.progressBar.setValue(percent);
			client.progressLabel.setText(percent + "% complete");
			return;
		}
		// Spread the progress over all top-level entries
		int total;
		if ((total = percent / client.profiles.size() + client.progressOffset * 100 / client.profiles.size()) >= 0 && total < 100) {
			client.progressBar.setValue(total);
			client.progressLabel.setText(total + "% complete");
		}
	}

}
