/*
 * A Swing frame for a backup client that shows a file tree of chosen items, fills a profile combo
 * box, asks yes/no questions and relays transfer progress to the event thread. Adding an entry
 * creates both a tree node under the root and a FileEntry in includedFileHolders, and local files
 * are checked against the absolute paths in excludedFolders. Folder nodes get a placeholder child
 * so they can be expanded before their contents are fetched. cancel only sets abortRequested and
 * changes actionButton3's text and tooltip. verifyTopFolder asks the server for a short listing to
 * tell whether a top-level folder exists.
 */
package com.velronia.syncrify.client;

import com.velronia.commons.event.ClientEventListener;
import com.velronia.archive.GlobalUtils;
import com.velronia.logging.ActivityLog;
import com.velronia.syncrify.support2.Branding;
import com.velronia.syncrify.client.plugin.RestorePlugin;
import java.awt.event.KeyListener;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.DefaultMutableTreeNode;

public class SyncrifyClient extends JFrame implements ClientEventListener, FileCallback, TransferListener, KeyListener, TreeWillExpandListener {

	private static String abortingButtonText;
	private static String backupButtonTooltip;
	private static String abortingButtonTooltip;

	private JLabel statusLabel;
	private JLabel nextRunLabel;
	/**
	 * Holds FileEntry objects, and its contents decide the unique path that addFileEntry derives
	 * for new entries.
	 */
	List includedFileHolders = new ArrayList();
	/**
	 * Compared against File.getAbsolutePath() values, so entries must be absolute paths to match.
	 */
	List excludedFolders = new ArrayList();
 	private List folderList = new ArrayList();
	
	JButton actionButton;

	DefaultComboBoxModel comboModel = new DefaultComboBoxModel();
	
	private DefaultMutableTreeNode rootNode = null;

	JMenu optionsMenu;

	JTextField serverField;
	JTextField userIdField;
	JPasswordField passwordField;
	JCheckBox checkBox3 = null;
	JCheckBox checkBox4 = null;

	JButton actionButton3;
	
	boolean abortRequested;
	
	/** Flags the running backup for abort and switches the button to its aborting state. */
	final void cancel() {
		abortRequested = true;
		actionButton3.setText(abortingButtonText);
		actionButton3.setToolTipText(abortingButtonTooltip);
	}
	
	/**
	 * A File that is not a regular file, whether a directory or a missing path, gets kind 1 and a
	 * placeholder child. A null pathToAdd makes the path come from uniqueTopLevelName, which runs
	 * before the new entry is added and so only sees the existing entries.
	 */
	private void addFileEntry(File nameToAdd, String pathToAdd) {
	
		this.addFileNode(nameToAdd, nameToAdd.isFile() ? 0 : 1, 1);

		FileEntry fileEntry = new FileEntry();
		fileEntry.setName(nameToAdd.getAbsolutePath());

		if (pathToAdd == null) {
			fileEntry.setPath(ClientProfile.uniqueTopLevelName(nameToAdd, includedFileHolders));
		} else {
			fileEntry.setPath(pathToAdd);
		}
		
		includedFileHolders.add(fileEntry);
		
	}

	private void populateFolderCombo() {

		List profiles = com.velronia.syncrify.client.ClientProfile.listProfiles(!Branding.getInstance().allowSharedProfiles());

		String hostName = com.velronia.http.BaseHttpClient.getHostName2(false);
		boolean sameHostFound = false;
		// The host name becomes the only combo entry when no profiles are listed, and
		// sameHostFound then keeps a same-named profile from being added twice.
		if (hostName != null && hostName.length() > 0) {
			if (profiles.size() == 0) {
				comboModel.addElement(hostName);
				sameHostFound = true;
			}
		}
		
		// Now sort it and add it to the collection
		java.util.Collections.sort(profiles);
		for (int i = 0; i < profiles.size(); i++) {
			if (sameHostFound && ((String) profiles.get(i)).equalsIgnoreCase(hostName)) {
				continue;
			}
			comboModel.addElement(profiles.get(i));
		}
		
	}

	/**
	 * A null file adds nothing, and ensureRootNode is called before rootNode is used.
	 */
	private void addFileNode(final File nameToAdd, int type, int status) {
		if (nameToAdd == null) {
			return;
		}
		ensureRootNode();

		FileTreeNode node = new FileTreeNode(nameToAdd.getAbsolutePath());
		node.setKind(type);
		node.setStatus(status);
		this.rootNode.add(node);
		
		// Placeholder child so the folder shows an expand handle
		if (node.getKind() == 1) {
			node.add(new FileTreeNode("Totally Garbage Node"));
		} 

	}

	/**
	 * Check state 0 means the plugin item is enabled and 1 means disabled, and kind 2 marks a node
	 * that stands for a plugin item rather than a file.
	 */
	private void addNodeFromItem(RestorePlugin item) {
		if (item == null) {
			return;
		}
		ensureRootNode();

		FileTreeNode node = new FileTreeNode(item);
		node.setCheckState(item.isEnabled() ? 0 : 1);
		node.setKind(2);
		node.setIndent(item.getTypeId());
		this.rootNode.add(node);

	}

	/**
	 * Always passes false for addWorkingNode, whatever the caller gives.
	 */
	private FileTreeNode addTreeNode(DefaultMutableTreeNode node, File fileToAdd, boolean isRemote, boolean addWorkingNode) {

		return this.createTreeNode(node, fileToAdd, isRemote, false);
		
	}

	/**
	 * Only three cases add a node: a working node, a remote directory, or a local non-directory. A
	 * local directory or a remote plain file returns null and leaves the tree unchanged. A remote
	 * directory gets no placeholder child when markExcludedNode returns true.
	 */
	private FileTreeNode createTreeNode(DefaultMutableTreeNode node, File fileToAdd, boolean isRemote, boolean addWorkingNode) {
		
		FileTreeNode myNode = null;
		
		if (addWorkingNode) {
			FileTreeNode workingNode = new FileTreeNode (fileToAdd.getName());
			workingNode.setKind(1);
			workingNode.setCheckState(0);
			
			node.add(workingNode);
			boolean isPluginNodeMarked = this.markExcludedNode(workingNode);
			if (!isPluginNodeMarked) {
				// Placeholder child so the folder can be expanded
				workingNode.add(new FileTreeNode ("Fetching files..."));
			}
			return workingNode;
		}
		if (fileToAdd.isDirectory() && isRemote) {
			myNode = new FileTreeNode (fileToAdd.getName());
			myNode.setKind(1);
			myNode.setCheckState(0);
			node.add(myNode);
			boolean isPluginNodeMarked = this.markExcludedNode(myNode);

			if (!isPluginNodeMarked) {
				// Placeholder child so the folder can be expanded
				myNode.add(new FileTreeNode ("Totally Garbage Node"));
			}
		}
		
		if (!fileToAdd.isDirectory() && !isRemote) {
			myNode = new FileTreeNode (fileToAdd.getName());
			myNode.setKind(0);

			// Only an exact absolute path match unchecks the file, so a file inside an excluded
			// folder stays checked here.
			if (this.excludedFolders.contains(fileToAdd.getAbsolutePath())) {
				myNode.setCheckState(1);
			}  else {
				myNode.setCheckState(0);
			}

			node.add(myNode);
		}

		return myNode;
	}


	/**
	 * Yes sits at index 0 and No at index 1 of the options array.
	 */
	public final boolean askYesNo(final String msg2) {
		
		String [] options = new String[2];
		options[0] = Messages.getInstance().getString("BTN_YES");
		options[1] = Messages.getInstance().getString("BTN_NO");
		
		return GlobalUtils.showChoiceDialog(
				this, 
				Messages.getInstance().getString("LBL_QUESTION"),  
				msg2,
				options);
	}
	
	/**
	 * A file on disk with the resource name wins; if that is missing or fails, the classpath
	 * resource is tried, and a failure there is logged at level 30000 instead of thrown.
	 */
	private void setButtonIcon(AbstractButton button, String resource) {
		try {
			File f = new File(resource);
			if (f.exists()) {
				try {
					button.setIcon(new ImageIcon(f.getAbsolutePath()));
					return;
				} catch (Throwable t) {}
			}
			button.setIcon(new ImageIcon(this.getClass().getClassLoader().getResource(resource)));
		} catch (Throwable t) {
			ActivityLog.log(30000, this, "Error loading " + resource + " file. Error: " + t.getMessage());
		}
	}

	/**
	 * Unlike setButtonIcon, the File check runs outside any try, and only an Exception from the
	 * classpath lookup is caught and logged.
	 */
	private void setMenuItemIcon(JMenuItem item, String resource) {
		File f = new File(resource);
		if (f.exists()) {
			try {
				item.setIcon(new ImageIcon(f.getAbsolutePath()));
				return;
			} catch (Throwable t) {}
		}
		try {
			item.setIcon(new ImageIcon(this.getClass().getClassLoader().getResource(resource)));
		} catch (Exception e) {
			ActivityLog.log(30000, this, "Error loading " + resource + " file");
		}
	}

	// Updates the progress display on the Swing event thread
	@Override
	public final void reportProgress(boolean action, long bytesTotal, int processedCount, int totalCount) {
		// totalCount is not passed on to the task, and the update runs at once on the event thread
		// or is queued with invokeLater otherwise.
		Runnable runnable = new ProgressUpdateTask(this, action, bytesTotal, processedCount);
		if (SwingUtilities.isEventDispatchThread()) {
			runnable.run();
			return;
		}
		SwingUtilities.invokeLater(runnable);
	}

	private String resolveResourcePath(String path) {
		
		String localeSuffix = Messages.getInstance().getLocaleSuffix(false);
		if (localeSuffix == null || localeSuffix.trim().length() == 0) {
			return path;
		}
		
		int dotInx = path.lastIndexOf('.');
		if (dotInx == -1) {
			return path;
		}
		// The locale suffix goes before the last dot, so "icons/open.png" with suffix "_fr"
		// becomes "icons/open_fr.png". The suffixed name is returned only when Class.getResource
		// finds it, and the original path is returned otherwise.
		String mytest = path.substring(0, dotInx) + localeSuffix + path.substring(dotInx);
		java.net.URL url = this.getClass().getResource(mytest);
		if (url == null) {
			return path;
		}
		
		return mytest;
	}
	
	/**
	 * Returns false only when the server's answer is empty or blank. A null answer or an
	 * IOException counts as the folder existing, so the caller goes on as if it were there.
	 */
	private boolean verifyTopFolder(FileEntry topFolder) {

		ServerRequestClient src = new ServerRequestClient();
		try {
			String path = "";
			String answer = src.fetchFileListWithLimit(
					serverField.getText(), 
					getServerPort(), 
					userIdField.getText(),
					new String(passwordField.getPassword()),
					path,
					topFolder.getPath(),
					false,
					false,
					2,
					false);

			if (answer == null) {
				ActivityLog.log(30000, this, "Answer is null. This should never happen");
				return true;
			} else if (answer.trim().length() == 0) {
				return false;
			}

			return true;
		} catch (IOException e) {
			ActivityLog.log(30000, this, "Cannot ensure the existing of a top-level folder. Unable to retreive file list from server. " + e.getMessage());
			return true;
		}
	}
	
}
