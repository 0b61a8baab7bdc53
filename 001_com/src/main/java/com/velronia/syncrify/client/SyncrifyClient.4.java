package com.velronia.syncrify.client;

import app.build.AppConfig;
import com.velronia.syncrify.client.plugin.RestorePlugin;
import gui.BackupProgressListener;
import gui.FileTreeView;
import logging.Logger;
import net.AddressUtils;
import records.RecordParseException;
import ui.StatusDisplay;
import app.sysutil.FileNameFilter;
import util.FileNameFilterFactory;
import com.velronia.crypto.FileUtils;
import app.sysutil.PathPair;
import app.sysutil.PlatformUtils;
import java.awt.Desktop;
import java.awt.event.KeyListener;
import java.io.File;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JProgressBar;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

public class SyncrifyClient extends JFrame implements BackupCompletionListener, BackupListener, BackupProgressListener, KeyListener, TreeWillExpandListener {

	public static final String encodedLabel = FileUtils.unmask("DR@DKO^DQNL^NM");
	public static final String pidFilePath = System.getProperty("client.pid.file", "client.pid");

	public static String abortButtonText, backupButtonText, abortButtonText2;
	public static String restoreButtonText;
	private static String backupTooltip;
	public static String abortTooltip;
	/**
	 * A value of -1 means no profile is selected.
	 */
	static int selectedProfileIndex=-1;
	JCheckBox	checkFriday;
	
	private JPanel contentPanel;
	
	private JTextField intervalField;
	private JLabel lastRunLabel, nextRunLabel;
	
	JLabel profileNameLabel;

	List<BackupFolder> includedFileHolders = new ArrayList<BackupFolder>();
	private List<ExcludedFile> excludedFileHolders = new ArrayList<ExcludedFile>();
	private List<RestorePlugin> plugins = new ArrayList<RestorePlugin>(); //These are the plugins associated to a given profile

	//Backup options
	JButton applyButton;
	
	//Backup stats
	private StatusDisplay statusDisplay = new StatusDisplay();

	/**
	 * A value of -1 means no folder is selected. buildFileFilter uses it as a list index.
	 */
	int selectedFolderIndex = -1;
	
	private DefaultMutableTreeNode rootNode = null;
	private DefaultTreeModel treeModel = new DefaultTreeModel(rootNode);
	
	JProgressBar progressBar;
	private JLabel progressLabel;
	
	//Configuration settings
	JTextField profileNameField, descriptionField, emailField;
	JPasswordField passwordField, encryptionKeyField;
	private JPasswordField confirmEncryptionKeyField;

	JCheckBox encryptCheckBox = null;
	ProfileOptions activeProfile = null;

	//Controlling encryption
	private JLabel encPasswordLabel;
	private JLabel encryptionHintLabel;
	
	FileTreeView fileTree;
	JButton backupButton, restoreButton; 

	//1 = profile exists on the server, 2 = it does not, anything else = not checked yet
	int profileOnServerState;
	//Filtering
	String globalFilter;	
	
	//Handling multiple servers
	int currentServerIndex;
	
	private boolean serverSelected;
	private boolean fileListFetched;
	
	private RwMetadata currentCacheDir;
	
    private FileNameFilter buildFileFilter() {
		FileNameFilter filter = null;
		
		try {
			BackupFolder selectedFolder = includedFileHolders.get(selectedFolderIndex);
			
			String selFilter = selectedFolder.getFilter();
			
			if (currentCacheDir != null && currentCacheDir.exclusionFilter != null && currentCacheDir.exclusionFilter.length() > 0) {
				// A cache exclusion is prefixed with "^" and put first in the alternation. For
				// example, exclusion "tmp" with folder filter "*.log" gives "^tmp|*.log", and the
				// global filter is then appended after another "|".
				String exclusion = "^" + currentCacheDir.exclusionFilter;
				
				if (selFilter == null || selFilter.trim().length() == 0) {
					selFilter = exclusion;
				} else {
					selFilter = exclusion + "|" + selFilter;
				}
			}
			
			// An empty combined filter takes the global filter alone. Otherwise the global filter
			// is appended to it.
			if (selFilter.trim().length() == 0) {
				selFilter = globalFilter;
			} else {
				selFilter +=  "|" + globalFilter;
			}						
			
			
			// An empty result means no filter, so populateTree lists every file.
			if (selFilter.trim().length() == 0) {
				filter = null;
			} else {

				FileNameFilterFactory ff = new FileNameFilterFactory();
				filter = ff.createFilter(selFilter, 3);
			}
		} catch (Throwable e) {
			Logger.log(40000, this, e.getMessage(), e);
		}

		return filter;
    }
    

	/**
	 * This method is called to start filling in the file tree for objects that reside within
	 * a source folder
	 * @param parent
	 * @param folderToBackup
	 * @param filter Filter used to include which files to backup within the given folder
	 */
	private void populateTree(final FileTreeNode parent, final File folderToBackup, final FileNameFilter filter) {
	
				
		File[] subFolders;
		
		if (filter == null) {
			Logger.log(10000, "DebugFileList", "No filter is used when filling tree");
			subFolders = folderToBackup.listFiles();
		} else {
			Logger.log(10000, "DebugFileList", "Filter is used: " +filter.toString());
			subFolders = folderToBackup.listFiles(filter);
		}
	  
		// listFiles returns null when the path is not a readable directory. Only a node with
		// status 3 still asks the server for its contents.
		if (subFolders == null && parent.getStatus() == 3) {
			Logger.log(10000, "DebugFileList", "No subfolders found for " + folderToBackup);
			
			List<FileTreeNode> newlyAddedNodes = new ArrayList<FileTreeNode>();
			
			refreshFileStatus(parent, folderToBackup, newlyAddedNodes);
			return; // No sub folders found for the given folder.
		} else if (subFolders == null) 
			return;
		
		//Create all folder first, then spawn a separate thread to process files and update the  tree
		List<FileTreeNode> newAddedFolderNodes = new ArrayList<FileTreeNode>();
		for (int i = 0; i < subFolders.length; i++) {
			// The first pass creates the folder nodes before the VSS thread starts, so that thread
			// has them to work on.
			final FileTreeNode aNewFolderNode = createFileNode(parent, subFolders[i], true, filter != null);
			if (aNewFolderNode != null) {
				newAddedFolderNodes.add(aNewFolderNode);
			}
		}
		
		final File finalFolderToBackup = folderToBackup;
		final List<FileTreeNode> finalNewAddedFolderNodes = newAddedFolderNodes;
		if (PlatformUtils.isWindows()) {
			if (isSchedulerInstalled(1)) {
				Runnable vssStateLoader = new Runnable() {
					public void run() {
						refreshVssState(finalFolderToBackup, finalNewAddedFolderNodes);
					}
				};

				// VSS state is loaded on its own thread, and only on Windows when scheduler 1 is
				// installed.
				new Thread(vssStateLoader).start();
			}
		}
			
		List<FileTreeNode> newlyAddedNodes = new ArrayList<FileTreeNode>(100);
		for (int i = 0; i < subFolders.length; i++) {
			final File subFolder = subFolders[i];

			// Entries matched by shouldSkip get no node in this pass.
			if (AddressUtils.shouldSkip(subFolder.getName())) {
				continue;
			}
			
			final FileTreeNode candidate = createFileNode(parent, subFolders[i], false, false);
			if (candidate == null) continue;

			Logger.log(10000, "DebugFileList", "Adding: " + candidate.getName());
			newlyAddedNodes.add(candidate);
		}
		
		final List<FileTreeNode> finalNewlyAddedNodes = newlyAddedNodes;
		Runnable onFileListFetch = new Runnable() {
			public void run() {
				try {
					refreshFileStatus(parent, finalFolderToBackup, finalNewlyAddedNodes);
				} catch (Throwable e) {
					Logger.log(40000, this, e.getMessage(), e);					
				}
			}
		};
		
		// The server status is fetched off the calling thread because refreshFileStatus makes
		// network calls.
		Thread th = new Thread(onFileListFetch);
		th.start();
	}
	
	@Override
	public void decrementThreadCount() { // Does not need implementation
	}

	protected final void deleteSelectedFolder() {
		TreePath path = fileTree.getSelectionPath();
		FileTreeNode selectedNode = getSelectedTreeNode();
		
		if (path == null) {
			FileUtils.showError(this, Messages.getInstance().getString("ERROR_SELECT_A_FILE2DEL"));
			return;
        }
		   
		// A path of length 1 is the root node alone, which cannot be deleted.
		if (path.getPath().length <= 1) {
			FileUtils.showError(this, Messages.getInstance().getString("ERROR_INVALID_FILE_SELECTED"));
			return;
		}
		String selectedFolderName = path.getPathComponent(1).toString();
		DeleteConfirmDialog deleteDialog = new DeleteConfirmDialog(this, Messages.getInstance().getString("PROMPT_DELETE_FROM_SERVER"));
		
		int deleteFilesFromServer = deleteDialog.getDeleteChoice();
		// A choice of 0 cancels. A choice of 2 also removes the files from the server before the
		// local entry is removed.
		if (deleteFilesFromServer == 0) {
			return;
		}
			
		int removedIndex = -1;
		
		// Types 0 and 1 are matched against the included folders by name, ignoring case. Type 2 is
		// matched against the plugins by relative path.
		if (selectedNode != null && (selectedNode.getType() == 1 || selectedNode.getType() == 0)) {
			for (int i = 0; i < includedFileHolders.size(); i++) {
				if (includedFileHolders.get(i).getName().equalsIgnoreCase(selectedFolderName)) {
					if (deleteFilesFromServer == 2) {
						FileUtils.setWaitCursor(this, true);
						deleteFolderFromServer(includedFileHolders.get(i));
						FileUtils.setBusy(this, false);
					}
					// The loop breaks right after the removal, so the shifted indices are never
					// read.
					includedFileHolders.remove(i);
					removedIndex = i;
					break;
				}
			}					
		} else if (selectedNode != null && selectedNode.getType() == 2) {
			for (int i = 0; i < plugins.size(); i++) {
				if (plugins.get(i).getRelativePath().equalsIgnoreCase(selectedFolderName)) {
					if (deleteFilesFromServer == 2) {
						BackupFolder tempHolder = ((RestorePlugin) selectedNode.getUserObject()).getBackupFolder();
						if (tempHolder != null) { 
							FileUtils.setBusy(this, true);
							deleteFolderFromServer(tempHolder);
							FileUtils.setBusy(this, false);
						}
					}
					
					plugins.remove(i);						
					removedIndex = i;
					break;
				}
			}					
		}

		// The node is removed only when a matching entry was found. It is removed from the root
		// directly, and Apply is enabled so the change can be saved.
		if (removedIndex >= 0) {
			DefaultMutableTreeNode root = (DefaultMutableTreeNode) treeModel.getRoot(); 
			root.remove(selectedNode);					
			treeModel.reload();
			applyButton.setEnabled(true);
		}


	}

	private void deleteFolderFromServer(BackupFolder includedFileHolder) {
		ServerClient client = new ServerClient();
		client.deleteRemoteFiles(includedFileHolder, getServerUrl(true), emailField.getText().trim(), new String(passwordField.getPassword()), profileNameField.getText());
	}
	
	private void setIdleState(final boolean idleing, final boolean backup) {
		final JFrame me = this;
		Runnable setState = new Runnable() {
			public void run() {
				fileTree.setEditable(idleing);
				descriptionField.setEnabled(idleing);
				emailField.setEnabled(idleing);
				passwordField.setEnabled(idleing);
				restoreButton.setEnabled(idleing);
				backupButton.setEnabled(idleing);
	
				// While a backup runs, the backup button turns into the abort button and stays
				// enabled. While a restore runs, the restore button does the same.
				if (backup && !idleing) {
					backupButton.setText(abortButtonText);
					backupButton.setToolTipText(abortTooltip);
					backupButton.setEnabled(true);
				} else if (backup && idleing) {
					updateModeLabels();
					backupButton.setEnabled(true);
				} else if (!backup && !idleing) {
					restoreButton.setText(abortButtonText);
					restoreButton.setEnabled(true);
				} else if (!backup && idleing) {
					restoreButton.setText(restoreButtonText);
					restoreButton.setEnabled(true);
				}
	
				progressBar.setVisible(!idleing);
				progressBar.setValue(0);
				progressLabel.setText(" ");
	
				FileUtils.setBusy(me, !idleing);
			}
		};
		
		// Swing components are touched only on the event dispatch thread. The update runs at once
		// when already on that thread, and is queued otherwise.
		if (SwingUtilities.isEventDispatchThread()) {
			setState.run();
		}else  {
			SwingUtilities.invokeLater(setState);
		}
	}				
	
	@Override
	public void displayError(final String message) {
		final JFrame me = this;
		Runnable errDisplayer = new Runnable() {
			public void run() {
				FileUtils.showError(me, message);
			}
		};
		
		if (SwingUtilities.isEventDispatchThread()) {
			errDisplayer.run();
		}else  {
			SwingUtilities.invokeLater(errDisplayer);
		}
	}
	
	@Override
	public void displayInfoMessage(final String message) {
		final JFrame me = this;
		Runnable infoDisplayer = new Runnable() {
			public void run() {
				FileUtils.showInfo(me, message);
			}
		};
		
		if (SwingUtilities.isEventDispatchThread()) {
			infoDisplayer.run();
		}else  {
			SwingUtilities.invokeLater(infoDisplayer);
		}
	}
	
	@Override
	public void displayStatus(final String message) {		
		ClientStatus.getInstance().setStatus(message);
		
		// The status is stored in ClientStatus first, so the cancelling check sees the latest
		// state before the display is queued.
		if (ClientStatus.getInstance().isCancelling()) {
			showCancelling();
		}
		
		Runnable displayRunner = new Runnable() {
			public void run() {
				statusDisplay.showStatus(message);
			}
		};
		
		if (SwingUtilities.isEventDispatchThread()) {
			displayRunner.run();
		}else  {
			SwingUtilities.invokeLater(displayRunner);
		}
	}
	
	protected final boolean profileExistsOnServer() {
		// States 1 and 2 are cached per profile check. Any other value means the server is asked
		// again.
		if (profileOnServerState == 2) return false; //Skip check, we already did it. Earlier it was found non existent on server
		
		if (profileOnServerState == 1) return true;   //Skip check, we already did it. Earlier it was found existent on server
		
		Logger.log(10000, "SyncrifyClient", "Checking the existing of a profile on the server.");
		
		boolean flag = false;
		
		String profileName = getSelectedProfile();
		
		ServerClient remoteClient = new ServerClient();
		int answer = remoteClient.profileExistsOnServer(profileName, getServerUrl(true), emailField.getText().trim(), new String(passwordField.getPassword()));
		if (answer == 1) {
			profileOnServerState = 1;
			flag = true;
		} else if (answer == 0) { // Does not exist on the server.
			profileOnServerState = 2;
			flag = false;
		} else {
			// An answer that is neither 0 nor 1 resets the state to unchecked, so the next call
			// asks the server again instead of caching a failure.
			profileOnServerState = 0;
			flag = false;
		}
		return flag;
	}
	
	protected final void updateEncryptionControls(boolean askQuestion) {
		// When askQuestion is false, the controls follow the checkbox with no prompt.
		if (encryptCheckBox.isSelected() && askQuestion) {
			String question = Messages.getInstance().getString("PROMPT_ENC_QUESTION");
			if (confirm(question)) {
				openUrl(AppConfig.getInstance().getHelpUrl() + "SyncrifyEncryption.htm");
			}
		}
		
		encPasswordLabel.setEnabled(encryptCheckBox.isSelected());
		encryptionHintLabel.setEnabled(encryptCheckBox.isSelected());
		encryptionKeyField.setEnabled(encryptCheckBox.isSelected());
		confirmEncryptionKeyField.setEnabled(encryptCheckBox.isSelected());
	}
	
	//Returns false and offers the help page when no profile has been loaded into the tree yet
	private boolean ensureProfileLoaded() {
		// A null root means no profile has been loaded into the tree yet.
		if (treeModel.getRoot() == null) {
			String message = Messages.getInstance().getString("PROMPT_HELP_4_CLIENT");
			if (confirm(message)) {
				openUrl(AppConfig.getInstance().getHelpUrl() + "SyncrifyClient.htm#ClientScreenShot");
			}
			return false;
		}
		return true;
	}
	
	private void initRootNode() {
		// The root is created once and its label keeps the profile name from that moment.
		if (rootNode == null) {
			String selectedProfile = Messages.getInstance().getString("LBL_PROFILE") + " - " + getSelectedProfile();
			rootNode = new DefaultMutableTreeNode(selectedProfile);
			treeModel.setRoot(rootNode);
		}
	}
	
	private void expandToPath(TreePath path) {
		if (path == null) return;
		
		//Always returns here; the expansion below is currently disabled
		if (System.currentTimeMillis() > 0L) return;
		
		TreePath original = path;
		List<TreePath> pathList = new ArrayList<TreePath>();
		pathList.add(path);
		
		int i = 0;
		TreePath papa;
		for (; i < 50000 && (papa = path.getParentPath()) != null; path = papa, i++) {
			pathList.add(papa);
		}
		
		for (int j = pathList.size() - 1; j >= 0; j--) {
			TreePath onePath = pathList.get(j);
			fileTree.setSelectionPath(onePath);
			onTreeSelectionChanged(onePath);
		}
		
		fileTree.setExpandsSelectedPaths(true);
		fileTree.scrollPathToVisible(original);
	}

	protected final void openSelectedFile () {
		TreePath path = fileTree.getSelectionPath();
		if (path == null) return;

		File f; 
		if ((f = treePathToFile(path)) == null) {
			//No selected file
			return;
		}		
    	
		try {
			Desktop.getDesktop().open(f);
		} catch (IOException eException) {
			FileUtils.showError(this, eException.getMessage());
		}
	}

	
	private void refreshFileStatus(FileTreeNode parent, File folderToBackup, List<FileTreeNode> newlyAddedNodes) {
		if (!profileExistsOnServer()) {
			Logger.log(10000, "SyncrifyClient", "Skipping file fetch from server. Profile does not exist on the remote machine.");
			return;
		}
		
		int level = parent.getPluginLevel();
		boolean isPlugin = level > 0;
		String relativePath;
		File pluginFolder = null;
		TreePath parentPath = new TreePath(parent.getPath());

		if (isPlugin) {
			RestorePlugin selectedPlugin = (RestorePlugin) parent.getUserObject();
			relativePath = selectedPlugin.getRelativePath();
			pluginFolder = selectedPlugin.getFolder();
		} else {
			relativePath = getRelativeFolderPath(parentPath, folderToBackup);
		}

		Logger.log(10000, "SyncrifyClient", "Wanted to fetch info for: " + folderToBackup);

		BackupProfile profile = new BackupProfile(profileNameField.getText());
		if (!profile.isValid()) {
			Logger.log(40000, "SyncrifyClient", "Selected profile is invalid");
			return;
		}
		
		int timeZoneOffset = profile.getTimeZoneOffset();
		// The default is 4000 ms. A client time of 10:00:03 against a server time of 10:00:00
		// differs by 3000 ms, so the dates count as the same. A difference of 4000 ms or more
		// counts as a change.
		int fileDatePaddingInMilliseconds = Integer.parseInt( System.getProperty("syncrify.fileDateCompPadding", "4000"));
		
		boolean needToRedraw = false;
		boolean reloadNeeded = false;
		
		try {
			ServerClient remoteClient = new ServerClient();
			String fileLists = remoteClient.requestFileList(
												getServerUrl(true), 
												profileNameField.getText(),
												emailField.getText().trim(), 
												new String(passwordField.getPassword()), 
												new String(encryptionKeyField.getPassword()), 
												relativePath, 
												false,
												true);
			
			if (fileLists != null && fileLists.startsWith("ERROR: ")) {
				Logger.log(40000, this, "Response returned from server while checking file status: " + fileLists);
				return;
			}
			// This is set only after an ERROR reply has been ruled out. Any failure below clears
			// it again in the catch block.
			fileListFetched = true;
			
			LineNumberReader reader = new LineNumberReader(new StringReader(fileLists));
			String s;
			//A line that cannot be read or parsed is logged and reading goes on with the next one.
			//The list ends at the first empty line.
			while (true) {
				try {
					// The inner loop stops at the end of the list or at the first empty line. An
					// IOException or RecordParseException restarts the outer loop, which then
					// reads on from the next line, so one bad record never drops the rest of the
					// list.
					while ((s = reader.readLine()) != null && s.length() != 0) {
						RemoteFileInfo rfi = new RemoteFileInfo(s);
						if (AddressUtils.shouldSkip(rfi.getPath())) continue;
						Logger.log(10000, "SyncrifyClient", "One file: " + rfi.getFileName() );

						FileTreeNode newNode = findNewNode(newlyAddedNodes, rfi.getFileName());

						// Index 1 is the top level folder under the root, so parentPath must be at
						// least two levels deep.
						String topLevelFolderPath = parentPath.getPath()[1].toString();
						String remoteFileName = rfi.getFileName();
						Logger.log(10000, "SyncrifyClient", "TLFP = " + topLevelFolderPath + " and RFN = " + remoteFileName);
						
						File test;

						if (isPlugin) {
							int pos = remoteFileName.indexOf(topLevelFolderPath);
							// This needs pos > 0, so a name that starts with the top level folder
							// at index 0 goes to the else branch. For example, "x/Plugin/a.txt"
							// with top level "Plugin" gives pos 2, and the substring starts at
							// 2+6+1=9, which is "a.txt".
							if (pos > 0) {
								//Remove the top level folder + file separator
								test = new File(pluginFolder,  remoteFileName.substring(pos + topLevelFolderPath.length() +1));
							} else {
								test = new File ("SomeGarbageFolder", remoteFileName);
							}
						} else {
							String localPath = BackupProfile.resolveLocalPath(includedFileHolders, topLevelFolderPath, remoteFileName);  
							test = new File(localPath);
						}
						
						
						if (test.exists() && newNode != null) {
							//If dates match and size (in bytes match then its OK too
							long ldmOnClient = test.lastModified() - timeZoneOffset;

							//Using a configurable padding to account for dates.
							boolean isDateSame = Math.abs(ldmOnClient - rfi.getLastModified()) < fileDatePaddingInMilliseconds;
							long clientSize = test.length();							
							
							// Both the date and the byte size must match for status 1. Anything
							// else gives status 4 and a log line saying which one differed.
							if ( isDateSame && (clientSize == rfi.getSize())) {
								//This node is returning Synchronized status
								newNode.setStatus(1);
							} else {
								Logger.log(10000, "SyncrifyClient", "File: " + test.getName() +  " did not match on " +  (isDateSame ? "size" : "time") + 
										". LMD on client: " + FileUtils.formatDate(ldmOnClient) + 
										". LMD on server: " + FileUtils.formatDate(rfi.getLastModified()) +
										"Size on client: " + test.length() + ", size on server: " + rfi.getSize());
								if (!needToRedraw) needToRedraw = true;							
								newNode.setStatus(4);
							}
							newNode.setLastModified(rfi.getLastModified());
							newNode.setSize(rfi.getSize());
							
						} else {
							// A size of -1 marks a folder (line 614 passes the same test as the
							// folder flag). A folder that exists locally but has no new node here
							// is skipped.
							if ( test.exists() && newNode == null && rfi.getSize() == -1) {
								//An intermediate folder that exists locally but has no node of its own
								continue;
							}
							
							//The file exists on the server only
							Logger.log(10000, "SyncrifyClient", "Local file: " + test.getAbsolutePath() + " not found.");
							// The entry exists only on the server, so a node is added with status
							// 3. This changes the tree's structure, so a full reload is needed,
							// not just a repaint.
							newNode = addTreeNode(parent, test, false, rfi.getSize() == -1);
							newNode.setStatus(3);
							reloadNeeded = true;
							if (!needToRedraw) needToRedraw = true;
							newNode.setLastModified(rfi.getLastModified());
							newNode.setSize(rfi.getSize());
						}
						
					} //End of parsing the file list from the server
				} catch (IOException ioEt) {
					Logger.log(40000, this, ioEt.getMessage());
					continue;
				} catch (RecordParseException rpEt) {
					Logger.log(40000, this, rpEt.getMessage());
					continue;
				}
				
				//Nodes without a status were not reported by the server
				for (int i = 0; i < newlyAddedNodes.size(); i++) {
					// Status 0 means the server list never touched the node, so the file exists
					// only locally and gets status 2.
					if (newlyAddedNodes.get(i).getStatus() == 0) {
						newlyAddedNodes.get(i).setStatus(2);
						if (!needToRedraw) {
							needToRedraw = true;
						}
					}
				}
				break;
			}

		} catch (Throwable imEt) {
			fileListFetched = false;
			String url = getServerUrl(true);
			String profileName = profileNameField.getText();
			String debugString = "Remote server: " + url + ", Profile: " + profileName + ", Path = " + relativePath;
			Logger.log(40000, this, "Wanted to fetch a list of file changes from the server but could not connect. " +
					debugString +
					". Error - " + imEt.getMessage());
		}

		// The reload rebuilds the tree and collapses it, so the parent path is expanded again
		// afterwards.
		if (reloadNeeded) {
			treeModel.reload();
			fileTree.expandPath(parentPath);
		}
		
		if (needToRedraw) {
			fileTree.repaint();
		}

		// The list is emptied once it has been processed, so the caller's list cannot be matched a
		// second time.
		newlyAddedNodes.clear();
	}
	
	
	private String fetchRemoteStatus() {
		String			url = getServerUrl(true);

		return requestServerData(url, emailField.getText().trim(), new String(passwordField.getPassword()), getSelectedProfile(), false);
	}
	
	//Tries the configured servers on another thread and keeps the first one that answers
	private void selectAvailableServer(final boolean forceSelect) {
		// Unless forceSelect is set, selection is skipped while Apply is enabled, that is, while
		// there are unsaved changes.
		if (!forceSelect  && applyButton.isEnabled()) {
			return;
		}
		
		currentServerIndex = 0;		
		serverSelected = false;
		Runnable heartBeat = new Runnable() {
			public void run() {
				
				PathPair urls = new PathPair(getServerUrl(false), ",");
				
				for (int i = 0; i < urls.size(); i++) {
					String anUrl = urls.get(i);
					if (anUrl.trim().length() == 0) continue;
					
					// The index moves to each candidate before its connectivity check.
					if (i > 0) {
						Logger.log(20000, this, "Unable to connect to " + urls.get(i-1) + ". Trying " + anUrl);
						currentServerIndex = i;
					}
					
					if (checkServerConnectivity()) {
						currentServerIndex = i;
						if (i > 0) {
							Logger.log(20000, this, "Using " + anUrl + " for server URL");				
						}
						
						break;
					}
				}
				
				// This is set even when no server answered, in which case the index is left at the
				// last URL tried.
				serverSelected = true;
				
				displayStatus("");
			}
		};
		
		displayStatus(Messages.getInstance().getString("STS_INITIALIZING"));
		new Thread(heartBeat).start();
		
	}


}
