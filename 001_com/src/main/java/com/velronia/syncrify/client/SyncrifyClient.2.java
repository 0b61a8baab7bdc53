package com.velronia.syncrify.client;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JProgressBar;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.BevelBorder;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.DefaultMutableTreeNode;

import logging.Logger;
import app.build.AppConfig;
import com.velronia.crypto.FileUtils;
import app.sysutil.PlatformUtils;
import net.AddressUtils;
import events.BackupProgressListener;
import com.velronia.syncrify.client.plugin.RestorePlugin;

public class SyncrifyClient extends JFrame implements BackupCompletionListener, BackupListener, BackupProgressListener, KeyListener, TreeWillExpandListener {
	public static final String encodedLabel = FileUtils.decode("DR@DKO^DQNL^NM");
	public static final String pidFilePath = System.getProperty("client.pid.file", "client.pid"); 

	public static String abortButtonText;
	public static String backupButtonText;
	public static String abortButtonText2;
	public static String clientConfigPath;
	private static String backupTooltip;
	public static String abortTooltip;
	private static String abortingTooltip;

	public static String backupDirectory;
	
	JCheckBox autoLoginCheckBox;
	JCheckBox checkFriday;
	
	private JComboBox<String> hourCombo = new JComboBox<>();
	private JComboBox<String> minuteCombo = new JComboBox<>();
	private JPanel contentPanel;

	private JLabel nextRunLabel;

	JLabel profileNameLabel;
	List<BackupFolder> includedFileHolders = new ArrayList<>();
	private List<ExcludedFile> excludedFileHolders = new ArrayList<>();

	
	private JButton newProfileButton;
	JButton applyButton;
	DefaultComboBoxModel<String> profileComboModel = new DefaultComboBoxModel<>();
	private DefaultMutableTreeNode rootNode = null;
	JProgressBar progressBar;
	private JLabel progressLabel;

	JTextField profileNameField;
	JTextField destinationField;
	JTextField descriptionField;
	JTextField emailField;
	JPasswordField passwordField;

	PluginRestoreResult activeProfile = null;
	JButton backupButton;
	JButton restoreButton;
	boolean backupAborted;
	private JTabbedPane tabbedPane;

	/**
	 * Only sets the backupAborted flag and relabels the button; the running backup has to notice
	 * the flag itself, and the new label keeps further clicks from starting another cancel.
	 */
	private void showCancelling() {
		backupAborted = true;
		backupButton.setText(abortButtonText2);
		backupButton.setToolTipText(abortingTooltip);
	}

	private void addDroppedItem(File droppedFile, String serverPath) {
		// 0 marks a file and 1 a folder, the same object types addTreeNode uses; 2 is used for
		// plugins.
		int objType = droppedFile.isFile() ? 0 : 1;
		addFolderNode(droppedFile, objType, 1);
		BackupFolder oneFileHolder = new BackupFolder();
		oneFileHolder.setPath(droppedFile.getAbsolutePath());
		// With no server path given, one is worked out against the folders already included, so
		// this must run before the new holder is added to includedFileHolders.
		if (serverPath == null) {
			oneFileHolder.setServerPath(BackupProfile.findServerPath(droppedFile, includedFileHolders));
		} else {
			oneFileHolder.setServerPath(serverPath);
		}
		includedFileHolders.add(oneFileHolder);
	}

	

	/**
	 * Loads the profile drop down with the sorted list of available profiles.
	 */
	private void loadProfileList() {
		// Profiles are listed from the server unless the app runs in local mode.
		List<String> otherProfiles = BackupProfile.listProfileNames(AppConfig.getInstance().isLocalMode() == false);
		String hostName = AddressUtils.getHostName(false); 
		boolean needToIgnoreHost = false;
		// The host name is offered as a default only when there are no saved profiles; then a
		// saved profile with the same name, compared without case, is skipped so it is not listed
		// twice.
		if (hostName != null && hostName.length() > 0) {
			if (otherProfiles.size() == 0) {
				// Only if the list of profiles is empty
				// make us the default
				profileComboModel.addElement(hostName);
				needToIgnoreHost = true;
			}
		}
		// Sorting happens after the host name was added, so that default entry stays first in the
		// list.
		Collections.sort(otherProfiles);
		for (int i = 0; i < otherProfiles.size(); i++) {
			if (needToIgnoreHost && otherProfiles.get(i).equalsIgnoreCase(hostName)) {
				continue;
			}
			profileComboModel.addElement(otherProfiles.get(i));
		}
	}

	
	private void addFolderNode(File folderToBackup, int objectType, int fileType) {
		if (folderToBackup == null) {
			return;
		}

		ensureRootNode();
		FileTreeNode folderNode = new FileTreeNode(folderToBackup.getAbsolutePath());
		folderNode.setObjectType(objectType);
		folderNode.setFileType(fileType);
		rootNode.add(folderNode);

		// A child is added only when the status is 1, so that node can be expanded in the tree.
		if (folderNode.getStatus() == 1) {
			folderNode.add(new FileTreeNode("Totally Garbage Node"));
		}
	}

	private void addPluginNode(RestorePlugin aPlugin) {
		if (aPlugin == null) {
			return;
		}

		ensureRootNode();
		FileTreeNode aPluginNode = new FileTreeNode(aPlugin);
		// Disabled plugins get status 1, enabled ones 0.
		aPluginNode.setStatus(aPlugin.isEnabled() ? 0 : 1);
		aPluginNode.setObjectType(2);
		aPluginNode.setDescription(aPlugin.getDisplayName());

		rootNode.add(aPluginNode);

	}

	/**
	 * The filtered argument is ignored, and addNonExistingDir is always false on this path.
	 */
	private FileTreeNode createFileNode(DefaultMutableTreeNode parent, File candidateFileFolders, boolean addFolders, boolean filtered) {
		return addTreeNode(parent, candidateFileFolders, addFolders, false);
	}

	/**
	 * Returns null when nothing is added: a directory while addFolders is false, or a file while
	 * addFolders is true.
	 */
	private FileTreeNode addTreeNode(DefaultMutableTreeNode parent, File candidateFileFolders, boolean addFolders, boolean addNonExistingDir) {
		ExcludedFile paddedFileNode;
		FileTreeNode node = null;

		// This branch does not look at the disk, so it works for folders that exist only on the
		// server.
		if (addNonExistingDir) {
			node = new FileTreeNode(candidateFileFolders.getName());
			node.setObjectType(1);
			node.setStatus(0);
			parent.add(node);
			// An excluded folder gets no placeholder child, so it cannot be expanded.
			boolean markedAsExcluded = markExcludedNode(node);
			if (!markedAsExcluded) {
				// Placeholder child so the folder can be expanded
				node.add(new FileTreeNode("Fetching files..."));
			}
			return node;
		} else if (candidateFileFolders.isDirectory() && addFolders) {
			node = new FileTreeNode(candidateFileFolders.getName());
			node.setObjectType(1);
			node.setStatus(0);
			parent.add(node);
			boolean markedAsExcluded = markExcludedNode(node);
			if (!markedAsExcluded) {
				node.add(new FileTreeNode("Totally Garbage Node"));
			}
		} else if (candidateFileFolders.isDirectory() == false && addFolders == false) {
			node = new FileTreeNode(candidateFileFolders.getName());
			node.setObjectType(0);
			String candidatePath = candidateFileFolders.getAbsolutePath();

			// Casts parent to FileTreeNode, so files may only be added under FileTreeNode parents.
			FileTreeNode parentNode = (FileTreeNode) parent;
			BackupFolder includedFolderHolder = findIncludedFolder(parentNode);
			String backupFolderServerPath = null;
			if (includedFolderHolder != null) {
				backupFolderServerPath = includedFolderHolder.getServerPath();
			}

			// The exclusion check uses contains, so it relies on ExcludedFile's equals matching
			// both the local path and the server path.
			paddedFileNode = new ExcludedFile();
			paddedFileNode.setPath(candidatePath);
			paddedFileNode.setServerPath(backupFolderServerPath);
			boolean excluded = this.excludedFileHolders.contains(paddedFileNode);
			if (excluded) {
				node.setStatus(1);
			} else {
				node.setStatus(0);
			}
			parent.add(node);
		}
		return node;
	}

	
	public final boolean askYesNo(String qMessage) {
		String[] options = new String[] { Messages.getInstance().get("BTN_YES"), Messages.getInstance().get("BTN_NO") };
		return FileUtils.showChoice(SyncrifyClient.this, Messages.getInstance().get("LBL_QUESTION"), qMessage, options);
	}

	
	/**
	 * A file on disk wins; if it is missing or cannot be loaded, the icon comes from the
	 * classpath. Any failure is only logged, so a button can end up with no icon.
	 */
	private void setButtonIcon(AbstractButton item, String imagePath) {
		try {
			File f = new File(imagePath);
			if (f.exists()) {
				try {
					item.setIcon(new ImageIcon(f.getAbsolutePath()));
					return;
				} catch (Throwable t) {
					; // Proceed. This is OK
				}
			}

			// If file is not there, this should work
			item.setIcon(new ImageIcon(getClass().getClassLoader().getResource(imagePath)));
		} catch (Throwable t) {
			Logger.log(30000, this, "Error loading " + imagePath + " file. Error: " + t.getMessage());
		}
	}

	/**
	 * Same lookup as setButtonIcon, but only an Exception from the classpath load is caught.
	 */
	private void setMenuItemIcon(JMenuItem item, String imagePath) {
		File f = new File(imagePath);
		if (f.exists()) {
			try {
				item.setIcon(new ImageIcon(f.getAbsolutePath()));
				return;
			} catch (Throwable t) {
				; // Proceed. This is OK
			}
		}
		
		// If file is not there, this should work
		try {
			item.setIcon(new ImageIcon(getClass().getClassLoader().getResource(imagePath)));
		} catch (Exception ex) {
			Logger.log(30000, this, "Error loading " + imagePath + " file");
		}
	}

	@Override
	public void backupCompleted(final int success, final long timeTaken, final int licenseType, final int emailFlag, final String errorRecipient) {
		Runnable rr = new Runnable() {
			@Override
			public final void run() {
				SyncrifyClient.this.postBackup(success, timeTaken, licenseType);
				// postBackup runs before the controls are set.
				SyncrifyClient.this.setControls(false, true, true);
				
			}
		}; 
		
		// Runs directly when already on the event dispatch thread, otherwise queues the update
		// there, since Swing components should be changed only on that thread.
		if (SwingUtilities.isEventDispatchThread()) {
			rr.run();
		} else {
			SwingUtilities.invokeLater(rr);
		}
	}

	/**
	 * Ensures that the top level folder of the given BackupFolder exists on
	 * the server side
	 */
	private boolean ensureTopFolder(BackupFolder oneHolder) {
		ServerClient cUtils = new ServerClient();
		String serverResponse;
		try {
			serverResponse = cUtils.requestFileListRaw(destinationField.getText(), getSelectedProfile(), emailField.getText(), new String(passwordField.getPassword()), 
					"", oneHolder.getServerPath(), false, false, 2, false);
			// A null answer is logged and treated as if the folder exists, so the caller goes on
			// rather than stopping.
			if (serverResponse == null) {
				Logger.log(30000, this, "Answer is null. This should never happen");
				return true;
			}
			
			// Only a blank (whitespace-only) answer means the top folder is missing on the server.
			if (serverResponse.trim().length() == 0) {
				return false;
			} 
			return true;
		} catch (IOException e) {
			Logger.log(30000, this, "Cannot ensure the existing of a top-level folder. Unable to retreive file list from server. " + e.getMessage());
			return true;
		}
	}

	/**
	 * Built once on first call, later calls return the same button.
	 */
	private JButton getNewProfileButton() {
		if (newProfileButton == null) {
			newProfileButton = new JButton();
			newProfileButton.setToolTipText(Messages.getInstance().get("TTP_BTN_NEW_PROFILE"));
			setButtonIcon(newProfileButton, "images/new.gif");
			newProfileButton.setPreferredSize(new Dimension(35, 35));

			newProfileButton.addMouseListener(new MouseAdapter() {
				@Override
				public final void mouseClicked(MouseEvent e) {
					createNewProfile();
				}
			});
		}
		return newProfileButton;
	}
	
	

	
	private Component createBottomPanel() {
		JPanel bottomPanel = new JPanel();
		bottomPanel.setPreferredSize(new Dimension(10, 75));
		bottomPanel.setLayout(new BorderLayout());

		JPanel statusBarPanel = new JPanel();
		JPanel backupButtonPanel = new JPanel();
		bottomPanel.add(statusBarPanel, "North");
		bottomPanel.add(backupButtonPanel, "Center");

		applyButton = new JButton(Messages.getInstance().get("BTN_SAVE"));
		backupButton = new JButton(backupButtonText);
		// The restore button starts with the clientConfigPath label, so its first click opens
		// configuration.
		restoreButton = new JButton(clientConfigPath);

		backupButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// The button's label doubles as its state: backupButtonText or backupDirectory
				// starts a backup, abortButtonText asks to cancel, and any other label (such as
				// the cancelling text) makes a click do nothing.
				if (backupButton.getText().equals(backupButtonText) || backupButton.getText().equals(backupDirectory)) {
					doBackup(null, null, false, true);
				} else if (backupButton.getText().equals(abortButtonText)) {
					showCancelling();
				}
				
			}
		});

		applyButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				saveProfile(true);
			}
		});
		applyButton.setToolTipText("Click here to save the current profile settings");

		backupButton.setToolTipText(backupTooltip);

		restoreButton.setToolTipText("Click here to restore every file that is backed up");
		restoreButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Like the backup button, the restore button's label picks the action: the
				// clientConfigPath label opens configuration, anything else starts a restore.
				if (restoreButton.getText().equals(clientConfigPath)) {
					configure();
				} else {
					restore();
				}
			}
		});

		setButtonIcon(applyButton, "images/save.gif");
		setButtonIcon(backupButton, "images/backup.gif");
		setButtonIcon(restoreButton, "images/restore.gif");

		Dimension buttonSize = new Dimension(135, 30);
		applyButton.setPreferredSize(buttonSize);
		backupButton.setPreferredSize(buttonSize);
		restoreButton.setPreferredSize(buttonSize);

		// Save stays disabled until something re-enables it.
		applyButton.setEnabled(false);
		backupButtonPanel.add(applyButton);
		backupButtonPanel.add(backupButton);
		backupButtonPanel.add(restoreButton);

		// Add the progress bar
		progressBar = new JProgressBar(0, 100);
		progressBar.setValue(0);

		progressLabel = new JLabel();
		statusBarPanel.add(progressBar);
		statusBarPanel.add(progressLabel);
		progressLabel.setText(" ");
		// The progress bar is hidden until a backup shows it; the label holds a space so the
		// status bar keeps its height while empty.
		progressBar.setVisible(false);
		bottomPanel.setBorder(new BevelBorder(BevelBorder.RAISED));
		return bottomPanel;
	}

	private Component createCenterPanel() {
		JPanel centerPanel = new JPanel();

		// A null layout means every control is placed by hand; rows are 23 pixels apart, starting
		// at y 10.
		centerPanel.setLayout(null);
		profileNameLabel = new JLabel(Messages.getInstance().get("LBL_PROFILE_NAME") + ": ");
		profileNameLabel.setLocation(10, 10);
		profileNameLabel.setSize(270, Layout.ROW_HEIGHT);

		profileNameField = new JTextField(getSelectedProfile());
		profileNameField.setLocation(150, 10);
		profileNameField.setSize(270, Layout.ROW_HEIGHT);
		profileNameField.setToolTipText(Messages.getInstance().get("TTP_PROFILE_NAME"));
		profileNameField.setEditable(false);

		JLabel remoteUrlLabel = new JLabel(Messages.getInstance().get("LBL_REMOTE_URL") + ": ");
		remoteUrlLabel.setLocation(10, 33);
		remoteUrlLabel.setSize(270, Layout.ROW_HEIGHT);

		destinationField = new JTextField("http://");
		destinationField.setLocation(150, 33);
		destinationField.setSize(310, Layout.ROW_HEIGHT);

		if (AppConfig.getInstance().isRemoteEditable()) {
			destinationField.setToolTipText(Messages.getInstance().get("TTP_REMOTE_URL"));
			destinationField.addKeyListener(this);
			
		} else {
			destinationField.setEditable(false);
		}
		

		JLabel loginEmailLabel = new JLabel(Messages.getInstance().get("LBL_LOGIN_EMAIL") + ": ");
		loginEmailLabel.setLocation(10, 56);
		loginEmailLabel.setSize(270, Layout.ROW_HEIGHT);

		emailField = new JTextField("");
		emailField.setLocation(150, 56);
		emailField.setSize(310, Layout.ROW_HEIGHT);
		emailField.setToolTipText(Messages.getInstance().get("TTP_LOGIN_EMAIL"));
		emailField.addKeyListener(this);


		JLabel passwordLabel = new JLabel(Messages.getInstance().get("LBL_LOGIN_PWD") + ": ");
		passwordLabel.setLocation(10, 79);
		passwordLabel.setSize(270, Layout.ROW_HEIGHT);

		passwordField = new JPasswordField("");
		passwordField.setLocation(150, 79);
		passwordField.setSize(270, Layout.ROW_HEIGHT);
		passwordField.setToolTipText(Messages.getInstance().get("TTP_LOGIN_PWD"));
		passwordField.addKeyListener(this);
		
		JLabel serverPathLabel = new JLabel(Messages.getInstance().get("LBL_REMOTE_PATH") + ": ");
		serverPathLabel.setLocation(10, 102);
		serverPathLabel.setSize(270, Layout.ROW_HEIGHT);

		descriptionField = new JTextField("");
		descriptionField.setLocation(150, 102);
		descriptionField.setSize(270, Layout.ROW_HEIGHT);
		descriptionField.setToolTipText(Messages.getInstance().get("TTP_REMOTE_PATH"));
		descriptionField.setEditable(false);
		descriptionField.addKeyListener(this);
		
		JButton testButton = new JButton("");
		// The test button sits 10 pixels right of the password field and 2 pixels higher, so it
		// has to be placed after the password field is sized.
		testButton.setLocation(passwordField.getX() + passwordField.getWidth() + 10, passwordField.getY() - 2);
		testButton.setSize(24, 24);
		testButton.setToolTipText(Messages.getInstance().get("TTP_TEST_CONNECTIVITY"));
		setButtonIcon(testButton, "images/test.gif");
		testButton.addActionListener(new ActionListener() {
			@Override
			public final void actionPerformed(ActionEvent e) {
				connect();
			}
		});

		
		// The server path label and field are added to the panel only when this option is on.
		boolean showServerPathColumn = ClientConfig.getInstance().isServerPathVisible();
		
		
		tabbedPane = createTabbedPane();
		tabbedPane.setLocation(10, 125);
		// The tabbed pane is smaller on a Mac: 500 wide and Layout.ROW_HEIGHT + 170 high, against
		// 630 and + 190 elsewhere.
		if (PlatformUtils.isMac()) {
			tabbedPane.setSize(500, Layout.ROW_HEIGHT + 170);
		} else {
			tabbedPane.setSize(630, Layout.ROW_HEIGHT + 190);
		}

		// When the URL or email field loses focus, the server URL is normalized.
		FocusListener fl = new FocusListener() {
			@Override
			public final void focusGained(FocusEvent e) {
			}

			@Override
			public final void focusLost(FocusEvent e) {
				normalizeServerUrl();
			}
		};

		centerPanel.add(profileNameLabel);
		centerPanel.add(profileNameField);
		centerPanel.add(remoteUrlLabel);
		centerPanel.add(destinationField);
		if (showServerPathColumn) {
			centerPanel.add(serverPathLabel);
		}
		centerPanel.add(loginEmailLabel);
		centerPanel.add(emailField);
		centerPanel.add(passwordLabel);
		centerPanel.add(passwordField);
		if (showServerPathColumn) {
			centerPanel.add(descriptionField);
		}
		centerPanel.add(testButton);

		centerPanel.add(tabbedPane);

		destinationField.addFocusListener(fl);
		emailField.addFocusListener(fl);

		return centerPanel;
	}


}
