/*
 * Drives the main window of a sync client. It loads a named profile from local storage into the
 * form controls and the file tree, and asks the server which profiles exist for the entered user.
 * It fetches a server file listing for one tree node and marks each node by comparing local size
 * and modification time with the server's values, and it reads disk usage and an exclude pattern
 * from a "version" request. State is shared through mode (a cached answer on whether the profile
 * exists on the server), treeModel with its lazily created rootNode, and three lists refilled from
 * each loaded profile. Status, log and error callbacks may come from any thread; each builds a
 * Runnable that runs at once on the event dispatch thread or is queued there with invokeLater.
 * Server calls read the user id, password and server fields, so those must be filled, normally by
 * loadProfile, before they run.
 */
package com.velronia.syncrify.client;

import com.velronia.common.exceptions.ArchiveException;
import com.velronia.http.BaseHttpClient;
import com.velronia.common.ui.FileChooserListener;
import com.velronia.common.ui.FileStatusTree;
import com.velronia.common.ui.status.StatusField;
import com.velronia.archive.GlobalUtils;
import com.velronia.archive.TokenList;
import com.velronia.logging.ActivityLog;
import com.velronia.syncrify.client.plugin.RestorePlugin;
import com.velronia.syncrify.support2.Branding;
import java.awt.Desktop;
import java.awt.event.KeyListener;
import java.io.File;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JPasswordField;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

// Main client window: profile loading, populating the controls from a profile, fetching the
// server's file status into the tree, quota and help handling, and the listener callbacks.
public class SyncrifyClient extends JFrame implements FileChooserListener,
		StatusListener, TransferListener, KeyListener,
		TreeWillExpandListener {

	private static String backupButtonTooltip;
	static String abortButtonTooltip;
	private static String abortingButtonText;
	static String cacheDir;

	JCheckBox optionCheckBox;
	private JLabel statusLabel;

	/**
	 * Holds FileEntry objects (cast as such when read). loadProfile clears and refills it from the
	 * profile, addSelectedFile checks it for duplicate top-level names, and fetchServerFileStatus
	 * passes it to ClientProfile.joinServerPath to map server names back to local paths.
	 */
	List includedFileHolders = new ArrayList();
	List excludedFolders = new ArrayList();
	private List folderList = new ArrayList();

	private JButton cancelButton;
	JButton actionButton;

	// Quota display
	StatusField fileStatusModel = new StatusField();

	int backupDateSelectedIndex = -1;

	/**
	 * Starts as null, so treeModel has no root and hasProfileTree reports false until
	 * ensureRootNode creates the node.
	 */
	private DefaultMutableTreeNode rootNode = null;
	DefaultTreeModel treeModel = new DefaultTreeModel(rootNode);

	JMenu profilesMenu;

	JTextField profileNameField;
	JTextField serverField;
	JTextField userIdField;
	JPasswordField passwordField;
	JPasswordField encPasswordField;
	private JPasswordField encPasswordConfirmField;

	JCheckBox sendEmailCheckBox = null;
	private JCheckBox compressCheckBox = null;
	JCheckBox deleteFromServerCheckBox = null;
	JCheckBox encryptionCheckBox = null;
	JCheckBox versioningCheckBox = null;
	JCheckBox twoWaySyncCheckBox = null;
	JCheckBox vssCheckBox = null;
	JTextField emailRecipientField = null;

	ClientScheduleHandler scheduleHandler = null;

	private JTextArea descriptionArea;

	private JLabel encPasswordLabel;
	private JLabel encryptionConfirmLabel;

	JComboBox backupDirectionCombo;

	FileStatusTree fileTree;

	// 0 = unknown, 1 = profile exists on the server, 2 = profile does not exist on the server
	int mode;

	// Set while the direction combo is changed programmatically
	boolean suppressDirectionEvents;

	/**
	 * Receives the profile settings that have no control on the form (backup type, time zone
	 * offsets, email flag, client cache, delete after backup), copied in populateControls.
	 */
	TransferCounters currentProfile;

	/**
	 * Reset to an empty string at the start of every loadQuotaInfo call and set again only when
	 * the server reply has a fifth token.
	 */
	private String excludePattern;

	/**
	 * loadProfile sets counter to 0 and clientReady to false just before it starts the
	 * ServerUrlSelectTask thread.
	 */
	int counter;

	boolean clientReady;

	/**
	 * Set to true once a listing without the error prefix arrives, and back to false if anything
	 * is thrown while the listing is processed.
	 */
	private boolean fileStatusLoaded;

	/**
	 * Runs the updater inline when already on the event dispatch thread, otherwise queues it.
	 * invokeLater returns at once, so a caller on another thread cannot assume the controls have
	 * changed when this method returns.
	 */
	private void runProfileLoadOnEdt(final boolean hasProfile, final boolean clientReady) {
		Runnable r = new ControlsStateUpdater(this, hasProfile, clientReady, this);
		
		if(SwingUtilities.isEventDispatchThread()) {
			r.run();
		}else{
			SwingUtilities.invokeLater(r);
		}
	}
	
	@Override
	public final void showStatus(final String message) {
		// loadProfile calls this with the initializing text just before starting its background
		// thread; the same inline-or-queue dispatch keeps the dialog work on the event thread.
		Runnable r = new ErrorDialogRunner(this, this, message);
		if(SwingUtilities.isEventDispatchThread()) {
			r.run();
		}else{
			SwingUtilities.invokeLater(r);
		}
	}
	
	@Override
	public final void logMessage(final String message) {
		// Same dispatch as showStatus, but with an InfoDialogRunner.
		Runnable r = new InfoDialogRunner(this, this, message);
		if(SwingUtilities.isEventDispatchThread()) {
			r.run();
		}else{
			SwingUtilities.invokeLater(r);
		}
	}
	
	@Override
	public final void showError(final String message) {
		// The error is stored in the shared AppContext before anything else. cancel() runs on the
		// calling thread whenever the context then reports an error, before the message task is
		// run or queued.
		AppContext.getInstance().setLastError(message);
		if(AppContext.getInstance().hasLastError()) {
			this.cancel();
		}
		
		Runnable r = new MessageTask(this, message);
		if(SwingUtilities.isEventDispatchThread()) {
			r.run();
		}else{
			SwingUtilities.invokeLater(r);
		}
	}
	
	/**
	 * Only mode 0 triggers a request. For example, if the selected profile is "Docs" and the reply
	 * holds a line " docs ", the trimmed, case-insensitive match sets mode 1. A null reply or an
	 * IOException keeps mode 0, so the next call asks again. A reply without a match sets mode 2,
	 * and later calls return false without a request while mode stays 2.
	 */
	protected final boolean checkProfileExists() {

		if(mode == 2) {
			return false;
		}
		if (mode == 1) {
			return true;
		}

		ActivityLog.log(10000, "SyncrifyClient", "Checking the existing of a profile on the server.");
		String selectedProfile = getSelectedProfile();

		try {
			// appendHostName is passed as false, so the h parameter goes out empty.
			String theList = requestProfileList(buildServerUrl(true),
					userIdField.getText().trim(), new String(passwordField
							.getPassword()), false);

			if (theList == null) {
				mode = 0;
				return false;
			}

			LineNumberReader lnr = new LineNumberReader(new StringReader(theList));

			String theLine = null;
			while ((theLine = lnr.readLine()) != null) {
				if (theLine.trim().equalsIgnoreCase(selectedProfile)) {
					mode = 1;
					return true;
				}
			}
		} catch (IOException e) {
			ActivityLog.log(40000, this,
					"Unable to connect to the server. " + e.getMessage());
			mode = 0;
			return false;
		}

		mode = 2;
		return false;
	}

	/**
	 * trialbox is true only for a user action; populateControls passes false so that loading a
	 * profile never shows the prompt. The four encryption controls are enabled or disabled to
	 * match the box either way.
	 */
	protected final void onEncryptionToggled(boolean trialbox) {

		boolean checkboxState = encryptionCheckBox.isSelected();

		// Offer help when encryption gets turned on
		if (checkboxState && trialbox) {
			if (askYesNo(Messages.getInstance().getString("PROMPT_ENC_QUESTION"))) {
				openHelp(Branding.getInstance().getLinksUrl()
					+ "SyncrifyEncryption.htm"); 
			}
		}

		encPasswordLabel.setEnabled(checkboxState); 
		encryptionConfirmLabel.setEnabled(checkboxState); 
		encPasswordField.setEnabled(checkboxState); 
		encPasswordConfirmField.setEnabled(checkboxState); 
	}

	// Verifies that profile is loaded by checking the root.
	// If is not, brings the help of how to create a profile.
	/**
	 * @return true if profile is okay; false otherwise
	 */
	private boolean hasProfileTree() {

		// A null root means no profile has been put in the tree. The method returns false whether
		// or not the user accepts the help offer.
		if (treeModel.getRoot() == null) {

			if (askYesNo(Messages.getInstance().getString("PROMPT_HELP_4_CLIENT"))) {
				openHelp(Branding.getInstance().getLinksUrl()
					+ "SyncrifyClient.htm#ClientScreenShot"); //$NON-NLS-1$
			}

			return false;
		}

		return true;
	}

	private void ensureRootNode() {

		// The root is created once. Later profile switches only relabel it through setUserObject
		// in loadProfile, so the tree keeps the same root object.
		if (rootNode == null) {
			String profile = Messages.getInstance().getString("LBL_PROFILE") + " - " + getSelectedProfile();
			rootNode = new DefaultMutableTreeNode(profile);
			treeModel.setRoot(rootNode);
		}
	}

	protected final void openSelectedFile() {

		// Get the current selection
		TreePath selTP = fileTree.getSelectionPath();
		if (selTP == null) return;
		
		// pathToFile may map the selection to no file, for example a non-file node; then nothing
		// is opened. A failure to open is shown as an error dialog rather than thrown.
		File file = pathToFile(selTP);
		if (file == null) return;

		try {
			Desktop.getDesktop().open(file);
		} catch (IOException e) {
			GlobalUtils.showErrorMessage(this, e.getMessage());
		}
	}

	// Servlet calls

	public final List fetchProfileNames(String serverURL, String loginName, String password, boolean appendHostName) {

		// Returns null in three cases: an IOException, a null reply, or a reply of "-", which the
		// code logs as a bad user id or password. Otherwise it returns the non-blank lines without
		// trimming them, so a line " Docs " keeps its spaces. The request is always made with
		// appendHostName false, whatever the argument.
		String theList;
		try {

			theList = requestProfileList(serverURL, loginName, password, false);

		} catch (IOException e) {
			ActivityLog.log(10000, "SyncrifyClient", "IO Exception occurred while fetching profile. " + e.getMessage()); //$NON-NLS-1$
			return null;
		}

		if (theList == null)
			return null;
		if (theList.trim().equals("-")) {
			ActivityLog.log(40000, this, "Invalid user id/password provided while fetching for existing profiles."); //$NON-NLS-1$
			return null;
		}

		LineNumberReader lnr = new LineNumberReader(new StringReader(theList));

		String theLine = null;
		List theEntries = new ArrayList();

		try {
			while ((theLine = lnr.readLine()) != null) {
				if (theLine.trim().length() == 0)
					continue;
				
				theEntries.add(theLine);
			}
		} catch (IOException e) {
			// Impossible
		}

		return theEntries;
	}

	/**
	 * Posts a form with the keys e, p and h and operation "plist" to serverURL + "/app" and
	 * returns the raw reply, which callers check for null. When appendHostName is true, h carries
	 * BaseHttpClient.getHostName2(false); otherwise it is empty. The whole reply, and the URL
	 * before it, go to the activity log.
	 */
	private static String requestProfileList(String serverURL, String loginName, String password, boolean appendHostName) throws IOException {

		String hostName;
		if (appendHostName) {
			hostName = BaseHttpClient.getHostName2(false);
		} else {
			hostName = ""; //$NON-NLS-1$
		}

		SyncrifyHttpClient hc = new SyncrifyHttpClient();
 
		// Parameters
		// @formatter:off
		Map theMap = new HashMap();
		theMap.put("e", loginName); //$NON-NLS-1$
		theMap.put("p", password); //$NON-NLS-1$
		theMap.put("h", hostName); //$NON-NLS-1$
		theMap.put("operation", "plist"); //$NON-NLS-1$
		// @formatter:on
		
		ActivityLog.log(10000, "SyncrifyClient", "Fetching profile names from " + serverURL);
		String theList = hc.postFormAsString(serverURL + "/app", theMap); //$NON-NLS-1$
		ActivityLog.log(10000, "SyncrifyClient", "Returned list: " + theList);
		return theList;
	}

	/**
	 * Nodes in treeNodeStorage start with status 0 and are set here to 1 (in sync), 4 (changed on
	 * the client), 3 (missing on the client) or 2 (not on the server). parent must sit below the
	 * root, because element 1 of its path is read as the top-level folder name.
	 */
	private void fetchServerFileStatus(FileTreeNode parent, File startDirOnClient, List treeNodeStorage) {

		if (!checkProfileExists()) {
			ActivityLog.log(10000, "SyncrifyClient", "Skipping file fetch from server. Profile does not exist on the remote machine.");
			return;
		}

		// An indent above 0 means the node's user object is a RestorePlugin, which supplies both
		// the server sub-path and the local source folder. Otherwise the server path is built from
		// the tree path and startDirOnClient.
		boolean isFolder = parent.getIndent() > 0;

		File sourceDirOnClient = null;
		TreePath parentPath = new TreePath(parent.getPath());

		String startingDirPathOnServer;

		if (isFolder) {
			RestorePlugin plugIn = (RestorePlugin) parent.getUserObject();
			startingDirPathOnServer = plugIn.getSubPath();
			sourceDirOnClient = plugIn.getSourceFile();
		} else {
			startingDirPathOnServer = buildServerPath(parentPath,
					startDirOnClient);
		}	

		ActivityLog.log(10000, "SyncrifyClient", "Wanted to fetch info for: " + startDirOnClient); //$NON-NLS-1$

		// - - - - - - - - - - - - - - - - - -
		ClientProfile cp = new ClientProfile(profileNameField.getText());
		if (!cp.isLoaded()) {
			ActivityLog.log(40000, "SyncrifyClient", "Selected profile is invalid");
			return;
		}

		int timeZoneDiff = cp.getTimeZoneOffset();
		// Tolerance in milliseconds for comparing modification times; it defaults to 4000 and can
		// be overridden by the system property.
		int timeCompPad = Integer.parseInt(System.getProperty("syncrify.fileDateCompPadding", "4000"));

		boolean repaint = false;
		boolean rebuildTree = false;

		try {

			String theContent = new ServerRequestClient().fetchFileList(
					buildServerUrl(true), profileNameField.getText(), userIdField.getText().trim(),
					new String(passwordField.getPassword()), new String(encPasswordField.getPassword()), startingDirPathOnServer,
					false, true);

			// This early return, like those above, happens before treeNodeStorage.clear() at the
			// end, so the list keeps its nodes and no node status changes.
			if (theContent != null && theContent.startsWith("ERROR: ")) {

				ActivityLog.log(40000, this,
						"Response returned from server while checking file status: " + theContent);
				
				return;
			}
			// Set before parsing. A null reply makes the StringReader constructor throw a
			// NullPointerException, which lands in the Throwable handler below and resets this
			// flag.
			fileStatusLoaded = true;

			LineNumberReader lnr = new LineNumberReader(new StringReader(
					theContent));
			String theLine = null;

			// A failing line is logged and reading goes on with the next one
			while (true) {
				// The reader keeps its position, so after a logged failure the inner loop resumes
				// at the following line. The status sweep below runs only once the inner loop ends
				// without an exception.
				try {
					// Reading stops at the first empty line
					while ((theLine = lnr.readLine()) != null && theLine.length() != 0) {

						FileStatus fileStatus = new FileStatus(theLine);
						if (BaseHttpClient.isSystemMetadataFile(fileStatus.getFileName())) {
							continue;
						}

						ActivityLog.log(10000, "SyncrifyClient",
								"One file: " + fileStatus.getPath());

						FileTreeNode tn = findNodeByName(treeNodeStorage,
								fileStatus.getPath());

						String tlfp = parentPath.getPath()[1].toString(); 
						String rfn = fileStatus.getPath(); 

						ActivityLog.log(10000, "SyncrifyClient",
								"TLFP = " + tlfp + " and RFN = " + rfn);

						File localFile;
						if (isFolder) {
							
							// Example: tlfp "Photos" and rfn "/u/Photos/2020/a.jpg" give index 3,
							// and the substring from 3 + 6 + 1 = 10 is "2020/a.jpg", resolved
							// under the plugin's source folder. An index of 0 or -1 falls to a
							// path under a fixed relative folder name instead.
							int tpRelativePathPos = rfn.indexOf(tlfp);
							if (tpRelativePathPos > 0) {
								String relativePathToLocalFile = rfn
									.substring(tpRelativePathPos + tlfp.length() + 1);
								localFile = new File(sourceDirOnClient,
									relativePathToLocalFile);
							} 
							else {	
								localFile = new File("SomeGarbageFolder", rfn);
							}
						} 
						else {
							localFile = new File(ClientProfile
									.joinServerPath(includedFileHolders,
											tlfp, rfn));
						}

						if (localFile.exists() && tn != null) 
						{
							// The profile's time zone offset is removed from the local time before
							// comparing. Example: local 1,000,000 and server 1,003,000 differ by
							// 3000, which is below 4000, so with equal sizes the node becomes 1; a
							// 5000 gap gives 4.
							long localModified = localFile.lastModified() - timeZoneDiff;
							long diff = Math.abs(localModified - fileStatus.getModifiedTime());

							long localFileSize  = localFile.length();
							boolean timeOk = diff < timeCompPad;
							boolean sizeOk = localFileSize == fileStatus.getSize();
							
							if (timeOk && sizeOk) {
								tn.setStatus(1); // in sync
							} else {

								// The log names size when the times agreed and time otherwise,
								// even if both differ.
								ActivityLog.log(10000, "SyncrifyClient",
										"File: "
												+ localFile.getName()
												+ " did not match on "
												+ (timeOk ? "size" : "time")
												+ ". LMD on client: "
												+ GlobalUtils
														.formatDateTime(localModified)
												+ ". LMD on server: "
												+ GlobalUtils
														.formatDateTime(fileStatus
																.getModifiedTime())
												+ "Size on client: "
												+ localFile.length() + ", size on server: " + fileStatus.getSize()); //$NON-NLS-1$

								repaint = true;
								tn.setStatus(4); // changed on the client
							}
							tn.setDate(fileStatus.getModifiedTime());
							tn.setSize(fileStatus.getSize());

						} else if (localFile.exists() && tn == null && fileStatus.getSize() == -1) {

							// Folder exists locally but has no node in the tree ... don't do anything
						} else {

							ActivityLog.log(10000, "SyncrifyClient",
									"Local file: " + localFile.getAbsolutePath()
											+ " not found.");
							// Reached when there is no local file, or when a local non-folder file
							// has no node. A size of -1 creates the node as a folder, and
							// rebuildTree forces a model reload so the new node appears.
							tn = createTreeNode(parent, localFile, false,
									fileStatus.getSize() == -1);
							tn.setStatus(3); // missing on the client
							rebuildTree = true;
							repaint = true;

							tn.setDate(fileStatus.getModifiedTime());
							tn.setSize(fileStatus.getSize());
						}
					}
				} catch (IOException e) {
					ActivityLog.log(40000, this, e.getMessage());
					continue;
				} catch (ArchiveException e) {
					ActivityLog.log(40000, this, e.getMessage());
					continue;
				}

				// Go through all nodes with no status and mark them as not available on the server.
				for (int i = 0; i < treeNodeStorage.size(); i++) {
					if (((FileTreeNode) treeNodeStorage.get(i)).getStatus() == 0) {
						((FileTreeNode) treeNodeStorage.get(i)).setStatus(2);
						repaint = true;
					}
				}
				break;
			}

		} catch (Throwable e) {

			fileStatusLoaded = false;
			ActivityLog.log(40000, this,
					"Wanted to fetch a list of file changes from the server but could not connect. "
							+ e.getMessage());
		}
		
		// reload collapses the tree, so the parent path is expanded again afterwards.
		if (rebuildTree) {
			treeModel.reload();
			fileTree.expandPath(parentPath);
		}
		if (repaint) fileTree.repaint();

		// Emptied so that the next fetch starts from a fresh node list.
		treeNodeStorage.clear();
	}

	final String fetchProfileContent() {

		// Uses the current form fields and the selected profile, with product false so no extra
		// flag is added to the URL.
		return requestFromServer(buildServerUrl(true), userIdField.getText().trim(), new String(passwordField.getPassword()), getSelectedProfile(), false);
	}

	private String requestFromServer(String serverUrl, String userId, String password, String profile, boolean product) {

		// The profile file name is the profile name plus ClientProfile.profileExtension; it is
		// requested through the "fpx" operation URL.
		String theProfileFileName = profile + ClientProfile.profileExtension;

		BackupClient backupClient = new BackupClient(this);
		String server = new ServerRequestClient().buildOperationUrl(serverUrl, "fpx");

		if (product)
			server += "&4" + "res=true";

		return backupClient.fetchProfile(server, userId, password, theProfileFileName);
	}

	/**
	 * Returns false for a blank server URL, user id or password, or an IOException. It returns
	 * true on success and also when a number fails to parse, with the quota text cleared in that
	 * case.
	 */
	final boolean loadQuotaInfo() {

		String serverURL =buildServerUrl(true);
		String logInName =userIdField.getText().trim();
		String password  =new String(passwordField.getPassword());

		excludePattern = ""; //$NON-NLS-1$

		if (serverURL.trim().length() == 0 || logInName.trim().length() == 0 || password.trim().length() == 0) {
			return false;
		}

		try {

			// The post goes to buildRequestUrl(true), not to the serverURL checked above.
			String sURL = buildRequestUrl(true);

			SyncrifyHttpClient hc = new SyncrifyHttpClient();
			// Parameters
			// @formatter:off
			Map theMap = new HashMap();
			theMap.put("operation", "version"); //$NON-NLS-1$
			theMap.put("uid", logInName); //$NON-NLS-1$
			theMap.put("pwd", password); //$NON-NLS-1$
			String theContent = hc.postFormAsString(sURL, theMap);
			// @formatter:on

			TokenList tl = new TokenList(theContent, "|"); //$NON-NLS-1$
			if (tl.size() >= 4) {
				long diskUsed = Long.parseLong(tl.getValue(2).trim());
				long allotedQuota = Long.parseLong(tl.getValue(3).trim());

				if (allotedQuota <= 0) {
					fileStatusModel.setText(GlobalUtils
							.formatByteSize(diskUsed));
				} else {
					fileStatusModel.setText(GlobalUtils
							.formatByteSize(diskUsed)
							+ "/" + GlobalUtils.formatByteSize(allotedQuota)); //$NON-NLS-1$
				}
			} else {
				fileStatusModel.setText(""); //$NON-NLS-1$
			}

			if (tl.size() >= 5) {
				// "|" is the token separator, so pipes inside the pattern arrive as "```" and are
				// restored here before trimming.
				excludePattern = GlobalUtils
						.replaceAllRecursive(tl.getValue(4), "```", "|", true) //$NON-NLS-1$
						.trim();
			}

			return true;

		} catch (IOException e) {
			ActivityLog.log(30000, this,
				"Unable to get Quota numbers from the server. " //$NON-NLS-1$
						+ e.getMessage());

		} catch (NumberFormatException nfe) {
			// ignore
			fileStatusModel.setText(""); //$NON-NLS-1$
			return true;
		}

		return false;
	}

	@Override
	public final void addSelectedFile(File file) {

		// IF we are adding / (root), prompt the user for any help
		if (GlobalUtils.isRootDirectory(file)) {
			if (askYesNo(Messages.getInstance().getString("PROMPT_WARN_ROOT_FOLDER"))) {
				openHelp(Branding.getInstance().getLinksUrl() + "SyncrifyRootFolder.htm");
			}
		}

		// We can't have two top level files with the same name (and no path)
		if (file.isFile()) {
			for (int i = 0; i < includedFileHolders.size(); i++) {
				FileEntry inc = (FileEntry) includedFileHolders.get(i);	
				if (inc.getPath().length() == 0) {
			
					File fileCompare = new File(inc.getName());

					if (fileCompare.getName().equals(file.getName())) {
						GlobalUtils.showErrorMessage(this, Messages.getInstance().getFormatted("PROMPT_TLF_EXISTS", file.getName()));
						return;
					}
				}
			}
		}

		// After the entry is added, the model is reloaded so the tree shows it, and the action
		// button is enabled.
		addFileEntry(file, null);
		treeModel.reload();
		fileTree.repaint();
		actionButton.setEnabled(true);
	}

	@Override
	public final void startFile(String profile, int numFiles, long dataSize) {
		// No action
		
	}

	private void loadProfile(boolean existing) {

		// Captured before any field is changed; the same name is used to load the profile and to
		// label the root node.
		String previouslySelectedProfile = getSelectedProfile(); 

		// 1) Get the root tree node
		DefaultMutableTreeNode rootTreeNode = (DefaultMutableTreeNode) treeModel.getRoot();

		// 2) Remove existing items
		if (rootTreeNode != null) {
			rootTreeNode.removeAllChildren();
			treeModel.reload();
		}
		
		// 3) Load profile from the disk
		ClientProfile cp = new ClientProfile(previouslySelectedProfile);

		// When no stored profile is found, the controls are reset to fixed defaults, then
		// overridden by branding properties when present, and the method returns without starting
		// the server URL task.
		if (!cp.isLoaded()) {
			
			ActivityLog.log(10000, "SyncrifyClient", "Unable to locate profile " + previouslySelectedProfile + ". Won't fill controls.");
	
			this.sendEmailCheckBox.setSelected(true);
			this.compressCheckBox.setSelected(true);
			this.deleteFromServerCheckBox.setSelected(true);
			this.versioningCheckBox.setSelected(false);
			// The flag stays set until refreshBackupControls has run, so the direction change is
			// seen as programmatic.
			this.suppressDirectionEvents = true;
			this.backupDirectionCombo.setSelectedIndex(0);
			refreshBackupControls();
			this.suppressDirectionEvents = false;
			this.twoWaySyncCheckBox.setSelected(false);
			this.vssCheckBox.setSelected(false); // VSS is turned off by default
			this.serverField.setText("http://");
			this.userIdField.setText(""); //$NON-NLS-1$
			this.passwordField.setText(""); //$NON-NLS-1$
			this.profileNameField.setText(""); //$NON-NLS-1$
			this.encPasswordField.setText(""); //$NON-NLS-1$
			this.encPasswordConfirmField.setText(""); //$NON-NLS-1$
			this.encryptionCheckBox.setSelected(false);
			
			this.excludedFolders.clear();
			this.includedFileHolders.clear();
			this.folderList.clear();
	
			// Defaults from the branding properties
			if (Branding.getInstance().getProperties() != null) {
	
				this.serverField.setText(Branding.getInstance().getProperties().getProperty("server.url", serverField.getText())); //$NON-NLS-1$
				this.sendEmailCheckBox.setSelected(Branding.getInstance().getProperties().getProperty("send.email.report", "true").equalsIgnoreCase("true")); 
				this.compressCheckBox.setSelected(Branding.getInstance().getProperties().getProperty("compress.data", "true").equalsIgnoreCase("true")); 
				this.deleteFromServerCheckBox.setSelected(Branding.getInstance().getProperties().getProperty("delete.files.from.server", "true").equalsIgnoreCase("true")); 
				this.versioningCheckBox.setSelected(Branding.getInstance().getProperties().getProperty("enable.versioning", "false").equalsIgnoreCase("true")); 
				this.twoWaySyncCheckBox.setSelected(Branding.getInstance().getProperties().getProperty("enable.twoway.sync", "false").equalsIgnoreCase("true")); 
				this.emailRecipientField.setText(Branding.getInstance().getProperties().getProperty("send.email.report.recipient", emailRecipientField.getText())); 
				this.vssCheckBox.setSelected(Branding.getInstance().getProperties().getProperty("enable.vss", "false").equalsIgnoreCase("true")); 
				
				this.suppressDirectionEvents = true;
				// backup.direction is read as the combo index and defaults to 0.
				this.backupDirectionCombo.setSelectedIndex(Integer.parseInt(Branding.getInstance().getProperties().getProperty("backup.direction", "0")));
				refreshBackupControls();
				this.suppressDirectionEvents = false;
			}
	
			// Restores the name cleared above so the user keeps the selected profile name.
			this.profileNameField.setText(previouslySelectedProfile);
			
			refreshDescription();
			
			if(rootNode != null) {
				rootNode.setUserObject(Messages.getInstance().getString("LBL_PROFILE") + " - " + previouslySelectedProfile);
			}
			
			return; 
		}
		
		populateControls(cp);

		this.excludedFolders.clear();
		this.includedFileHolders.clear();
		this.folderList.clear();

		// These lists mirror the profile, while the tree nodes are built separately below.
		this.excludedFolders.addAll(cp.getExcludedObjects());
		this.includedFileHolders.addAll(cp.getIncludedObjects());
		this.folderList.addAll(cp.getPlugins());
		
		int theItemCount = 0;

		for (int i = 0; i < cp.getIncludedObjects().size(); i++) {
			FileEntry ie = (FileEntry) cp.getIncludedObjects().get(i); 
			File f = new File(ie.getName());

			// With existing false, an entry whose file is missing is shown with status 3 only if
			// isUsableEntry accepts it, and otherwise it is skipped. All other entries get status
			// 1. An entry with a non-blank path is added at indent 1, one without at indent 0.
			if (!existing && f.exists() == false) {
				
				if (isUsableEntry(ie)) {
					addFileNode(f, ie.getPath() != null && ie.getPath().trim().length() != 0 ? 1 : 0, 3);
					theItemCount++;
				}
			} else {
				addFileNode(f, ie.getPath() != null && ie.getPath().trim().length() != 0 ? 1 : 0, 1);
				theItemCount++;
			}
		}

		for (int i = 0; i < cp.getPlugins().size(); i++) {
			
			addNodeFromItem ((RestorePlugin) cp.getPlugins().get(i));
			theItemCount++;
		}
		
		updateTreeNodeStatus();

		// Row 0 is expanded only when at least one file or plugin node was added.
		if (theItemCount > 0) {
			// Expand all children
			fileTree.expandRow(0);
		}

		if(rootNode != null) {
			rootNode.setUserObject(Messages.getInstance().getString("LBL_PROFILE") + " - " + previouslySelectedProfile);
		}
		
		// With option 15 set, server settings are loaded instead of the description;
		// refreshDescription also returns early in that case.
		if (isOptionSet(15)) {
			loadServerSettings(cp);
		}
		else{ 
			refreshDescription();
		}

		// The counters are reset and the status shown before the thread starts. The action button
		// is disabled right after the start, without waiting for the thread.
		counter = 0;
		clientReady = false;
		ServerUrlSelectTask dt = new ServerUrlSelectTask(this);
		showStatus(Messages.getInstance().getString("STS_INITIALIZING"));
		new Thread(dt).start();
		
		actionButton.setEnabled(false);
	}

	private void populateControls(ClientProfile cp) {

		// Both encryption fields get the same key so they match. onEncryptionToggled(false) then
		// syncs their enabled state without prompting.
		this.serverField.setText(cp.getServerUrl());
		this.userIdField.setText(cp.getUserEmail());
		this.passwordField.setText(cp.getPassword());
		this.profileNameField.setText(cp.getProfileName());
		this.emailRecipientField.setText(cp.getEmailRecipients());
		
		this.encryptionCheckBox.setSelected(cp.hasEncryptionKey());
		this.encPasswordField.setText(cp.getEncryptionKey());
		this.encPasswordConfirmField.setText(cp.getEncryptionKey());
		onEncryptionToggled(false);

		this.sendEmailCheckBox.setSelected(cp.isSendEmail());
		this.compressCheckBox.setSelected(cp.isCompressFiles()); 
		this.deleteFromServerCheckBox.setSelected(cp.isDeleteFromServer());	
		// Versioning is ticked when more than zero versions are kept, and a direction of 1 also
		// ticks two-way sync.
		this.versioningCheckBox.setSelected(cp.getVersionsToKeep() > 0); 
		this.twoWaySyncCheckBox.setSelected(cp.getDirection() == 1);
		this.suppressDirectionEvents = true;
		this.backupDirectionCombo.setSelectedIndex(cp.getDirection());
		refreshBackupControls();
		this.suppressDirectionEvents = false;
		
		this.currentProfile.setBackupType(cp.getBackupType());
		this.currentProfile.setTimeZoneOffset(cp.getTimeZoneOffset());
		this.currentProfile.setTimeZoneOffsetAtCreateTime(cp.getTimeZoneOffsetAtCreateTime());
		this.currentProfile.setEmailFlag(cp.getEmailFlag());
		this.currentProfile.setUseClientCache(cp.isUseClientCache());
		this.currentProfile.setDeleteFilesAfterBackup(cp.isDeleteFilesAfterBackup());
		this.vssCheckBox.setSelected(cp.isUseVss());
		
		// The recipient field is editable only while sending email is ticked.
		this.emailRecipientField.setEditable(sendEmailCheckBox.isSelected()); 
	}

	final void refreshDescription() {
		
		if (isOptionSet(15)) { 
			return;
		}
		
		// A null profile disables the description controls. A null description leaves the old text
		// in place, and the enabled state follows whether the schedule handler reports the
		// description as missing.
		String profile = getSelectedProfile();
		if(profile == null) {
			ActivityLog.log(30000, this, "Selected profile is null - cannot populate screen controls.");
			setDescriptionEnabled(false);
			return;
		}

		ActivityLog.log(10000, "SyncrifyClient", "Fetching description");
		String desc = scheduleHandler.getDescription(profile);
		if (desc != null) {
			descriptionArea.setText(desc);
		}
		ActivityLog.log(10000, "SyncrifyClient", "Description fetched");
		
		boolean descriptionIsMissing = scheduleHandler.isDescriptionMissing(profile);
		setDescriptionEnabled(!descriptionIsMissing);
	}
}
