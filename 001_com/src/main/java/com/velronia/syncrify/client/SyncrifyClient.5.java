package com.velronia.syncrify.client;

import com.velronia.syncrify.client.plugin.RestorePlugin;
import app.build.AppConfig;
import java.awt.event.KeyListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPasswordField;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import logging.Logger;
import schedule.ScheduleException;
import app.sysutil.FileNameFilter;
import com.velronia.crypto.FileUtils;
import ui.BackupProgressListener;
import com.velronia.syncrify.client.FileDropTree;

public class SyncrifyClient extends JFrame implements BackupCompletionListener, BackupListener, BackupProgressListener, KeyListener, TreeWillExpandListener {

	public static final String INTERNAL_NAME = FileUtils.decode("DR@DKO^DQNL^NM");

	public static final String PID_FILE = System.getProperty("client.pid.file", "client.pid");

	public static String startupProfile;
	public static String startupServer;
	public static String startupUser;
	public static String startupPassword;
	private static String startupLanguage;
	public static String configFolder;
	private static String logFolder;
	public static String dataFolder;

	 List<BackupFolder> includedFileHolders = new ArrayList<BackupFolder>();
	private List<ExcludedFile> excludedFileHolders = new ArrayList<ExcludedFile>();

	private List<RestorePlugin> plugins = new ArrayList<RestorePlugin>();

	private RwMetadata currentCacheDir;

	 JobScheduler scheduler = null;

	 JButton applyButton;

	 FileDropTree fileTree;

	JCheckBox checkSunday, checkMonday, checkTuesday, checkWednesday, checkThursday, checkFriday, checkSaturday;

	private JComboBox<String> hourCombo = new JComboBox<>();
	private JComboBox<String> minuteCombo = new JComboBox<>();

	/**
	 * Selects the kind of schedule: weekly, interval based and the other modes.
	 */
	 JComboBox<String> scheduleTypeCombo;

	private JTextField intervalField;

	private JLabel lastRunLabel;

	private JLabel nextRunLabel;

	 JComboBox<String> profileCombo = new JComboBox<>(profileComboModel);

	 int selectedFolderIndex = -1;

	private JMenuItem profileMenuItem;

	JTextField profileNameField, destinationField, emailField;

	JPasswordField passwordField, encryptionPasswordField;

	private JPasswordField confirmEncryptionPasswordField;

	private JCheckBox sendEmailReportBox = null;

	private JCheckBox compressDataBox = null;

	JCheckBox deleteFromServerBox = null;

	JCheckBox encryptCheckBox = null;

	JCheckBox versioningBox = null;

	private JCheckBox twoWaySyncBox = null;

	JCheckBox vssCheckBox = null;

	private JTextArea descriptionArea;

	JComboBox<String> backupDirectionCombo;


	private JTextField emailAddressField = null;

	private boolean vssEnabled;

	private boolean suppressDirectionEvents = false;

	AdvancedOptions advancedOptions;
	
	private DefaultMutableTreeNode rootNode = null;
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void fileProcessed(String filePath, int actionType, long bytesTransferred) {
	}
	

	@Override
	public final void onFileDropped(File droppedFile) {
		// The root folder warning is advisory; whatever the answer, the drop still continues
		// below.
		if (FileUtils.isRootFolder(droppedFile)) {
			String message = Messages.getInstance().getMessage("PROMPT_WARN_ROOT_FOLDER");
			if (askYesNo(message)) 
				openUrl(AppConfig.getInstance().getHelpUrl() + "SyncrifyRootFolder.htm");
		}
		if (droppedFile.isFile()) {
			for (int i = 0; i < includedFileHolders.size(); i++) {
				File droppedTopFolder;
				// Only folders with an empty file pattern count as top level folders for the name
				// clash; a dropped file named like one is rejected before it is added.
				if (includedFileHolders.get(i).getFilePattern().length() == 0) {
					droppedTopFolder = new File(includedFileHolders.get(i).getPath());
					if (droppedTopFolder.getName().equals(droppedFile.getName())) {
						String message = Messages.getInstance().getMessage("PROMPT_TLF_EXISTS", droppedFile.getName());
						FileUtils.showMessage(this, message);
						return;
					}
				}
			}
		}
		
		// The model is reloaded after adding so the tree shows the new node, and Apply is enabled
		// because the profile now differs from what is saved.
		addDroppedItem(droppedFile, null);
		treeModel.reload();
		fileTree.repaint();
		applyButton.setEnabled(true);
	}



	private DefaultTreeModel treeModel = new DefaultTreeModel(rootNode);

    int currentServerIndex;

	private RwMetadata cacheMetadataPlaceholderGuard;

	/**
	 * Attaches the selected profile to the screen controls. The controls are populated with settings obtained from profile. 
	 */

	private void loadProfile(boolean includeMissingFolders, boolean restorePath, boolean forcedQuotaFetch) {

		String loadProfileName = this.getSelectedProfile();
		
		DefaultMutableTreeNode root = (DefaultMutableTreeNode) treeModel.getRoot();
		
		TreePath previouslySelectedPath = this.fileTree.getSelectionPath();

		if (root != null) {
			root.removeAllChildren();
			treeModel.reload();
		}

		// A profile that does not exist is treated as new: controls get built in or configured
		// defaults and the method returns before any tree, schedule or server work.
		BackupProfile op = new BackupProfile(loadProfileName);

		if (! op.exists()) {
			Logger.log(10000, "SyncrifyClient", "Unable to locate profile " + loadProfileName + 
					". Won't fill controls.");

			this.sendEmailReportBox.setSelected(true);
			this.compressDataBox.setSelected(true);
			this.deleteFromServerBox.setSelected(true);
			this.versioningBox.setSelected(false);
			// The flag is raised around the combo change so direction listeners skip events caused
			// by loading rather than by the user, and lowered afterwards so later user changes are
			// handled.
			this.suppressDirectionEvents = true;
			this.backupDirectionCombo.setSelectedIndex(0);
			this.updateModeLabels();
			this.suppressDirectionEvents = false;
			this.twoWaySyncBox.setSelected(false);
			this.vssCheckBox.setSelected(false);
			this.destinationField.setText("http://");
			this.emailField.setText("");	
			this.passwordField.setText("");
			this.profileNameField.setText("");
			this.encryptionPasswordField.setText("");
			this.confirmEncryptionPasswordField.setText("");
			this.encryptCheckBox.setSelected(false);

			this.excludedFileHolders.clear();
			this.includedFileHolders.clear();
			this.plugins.clear();

			if (AppConfig.getInstance().getDefaults() != null) {
				this.destinationField.setText(AppConfig.getInstance().resolveServerUrl(this.destinationField.getText()));
				this.sendEmailReportBox.setSelected(AppConfig.getInstance().getDefaults().getProperty("send.email.report", "true").equalsIgnoreCase("true"));
				this.compressDataBox.setSelected(AppConfig.getInstance().getDefaults().getProperty("compress.data", "true").equalsIgnoreCase("true"));
				this.deleteFromServerBox.setSelected(AppConfig.getInstance().getDefaults().getProperty("delete.files.from.server", "true").equalsIgnoreCase("true"));
				this.versioningBox.setSelected(AppConfig.getInstance().getDefaults().getProperty("enable.versioning", "false").equalsIgnoreCase("true"));
				this.twoWaySyncBox.setSelected(AppConfig.getInstance().getDefaults().getProperty("enable.twoway.sync", "false").equalsIgnoreCase("true"));
				this.emailAddressField.setText(AppConfig.getInstance().getDefaults().getProperty("send.email.report.recipient", this.emailAddressField.getText()));
				this.vssCheckBox.setSelected(AppConfig.getInstance().getDefaults().getProperty("enable.vss", "false").equalsIgnoreCase("true"));
				this.suppressDirectionEvents = true;
				// A backup.direction default that is not a number throws NumberFormatException
				// here, and one outside the combo's range throws from setSelectedIndex, with the
				// flag still raised.
				this.backupDirectionCombo.setSelectedIndex(Integer.parseInt(AppConfig.getInstance().getDefaults().getProperty("backup.direction", 
						"0")));
				this.updateModeLabels();
				this.suppressDirectionEvents = false;
			}
			this.profileNameField.setText(loadProfileName);
			populateDescription();
			if (rootNode != null) 
				rootNode.setUserObject(Messages.getInstance().getMessage("LBL_PROFILE") + " - " + loadProfileName);
			

			return;
		} 

		applyProfileToControls(op);

		// The lists are cleared before refilling so reloading the same profile does not duplicate
		// folders, exclusions or plugins.
		this.currentCacheDir = op.getCacheMetadata();

		this.excludedFileHolders.clear();
		this.includedFileHolders.clear();
		this.plugins.clear();

		this.excludedFileHolders.addAll(op.getExcludedFiles());
		this.includedFileHolders.addAll(op.getIncludedFolders());
		this.plugins.addAll(op.getPlugins());

		int totalNodes = 0;

		for (int i = 0; i < op.getIncludedFolders().size(); i++) {
			String addPath = ((BackupFolder) op.getIncludedFolders().get(i)).getPath();
			
			BackupFolder oneFolder = (BackupFolder) op.getIncludedFolders().get(i);
			
			File addFile = new File(addPath);
			// Folders missing from disk are shown normally only when asked; otherwise they appear
			// with the third argument 3 and only when ensureTopFolder accepts them.
			if (includeMissingFolders || addFile.exists()) {

				// Add all top level files and folders

				int objectType = 0;
				// A non blank file pattern makes the top node object type 1; a null or blank
				// pattern keeps type 0.
				if (oneFolder.getFilePattern() != null && oneFolder.getFilePattern().trim().length() != 0) 
					objectType = 1;
				
	
                addFolderNode(addFile, objectType, 1);
				totalNodes++;
			} else {
				if (ensureTopFolder(oneFolder)) {
					int objectType = 0;
					if (oneFolder.getFilePattern() != null && oneFolder.getFilePattern().trim().length() != 0) 
						objectType = 1;
				
					addFolderNode(addFile, objectType, 3);
					totalNodes++;
				}
			}
		}

		for (int i = 0; i < op.getPlugins().size(); i++) {
			RestorePlugin oneLoadedPlugin = (RestorePlugin) op.getPlugins().get(i);

			addPluginNode(oneLoadedPlugin);
			totalNodes++;
		}

		refreshAllNodes();

		// Row 0 is expanded only when at least one folder or plugin node was added.
		if (totalNodes > 0) 
			fileTree.expandRow(0); // Expand the first node with the profile name

		if (rootNode != null) 
			rootNode.setUserObject(Messages.getInstance().getMessage("LBL_PROFILE") + " - " + loadProfileName);

		if (this.isSchedulerInstalled(15)) {
			this.updateScheduleControls(op);
		} else {
			populateDescription();
		}
		
		// The earlier selection is captured before the tree is cleared, and restoring it is best
		// effort; a failure is logged and loading continues.
		if (restorePath) {
			if (previouslySelectedPath != null) {
				try {
					expandToPath(previouslySelectedPath);
				} catch (Exception e) {
					Logger.log(40000, this, "Unable to select previously selected path in tree control. " + e.getMessage());
				}
			}
		}
		
		selectAvailableServer(forcedQuotaFetch);
		
		// The profile menu item is enabled only for profile type 1.
		profileMenuItem.setEnabled(op.getProfileType() == 1);

		// Loading fills many fields whose listeners enable Apply, so it is disabled last to mark
		// the screen as unchanged.
		applyButton.setEnabled(false);
	}

	private void applyProfileToControls(BackupProfile op) {
		this.destinationField.setText(op.getServerUrl());
		this.emailField.setText(op.getUserName());
		this.passwordField.setText(op.getPassword());
		this.profileNameField.setText(op.getName());
		this.emailAddressField.setText(op.getReportRecipient());		
		this.encryptCheckBox.setSelected(op.isEncrypted());
		this.encryptionPasswordField.setText(op.getEncryptionPassword());
		this.confirmEncryptionPasswordField.setText(op.getEncryptionPassword());
		onEncryptionToggled(false);
		this.sendEmailReportBox.setSelected(op.isSendEmailReport());
		this.compressDataBox.setSelected(op.isCompressData());
		this.deleteFromServerBox.setSelected(op.isDeleteFromServer());
		this.versioningBox.setSelected(op.getMaxVersions() > 0);
		this.twoWaySyncBox.setSelected(op.getBackupDirection() == 1);
		// Same guard as in the defaults branch; the labels are updated while direction events are
		// still suppressed.
		this.suppressDirectionEvents = true;
		this.backupDirectionCombo.setSelectedIndex(op.getBackupDirection());
		this.updateModeLabels();
		this.suppressDirectionEvents = false;
		
		this.advancedOptions.setPreScript(op.getPreScript());
		this.advancedOptions.setPostScript(op.getPostScript());
		this.advancedOptions.setScriptTimeout(op.getScriptTimeout());
		this.advancedOptions.setThreadCount(op.getThreadCount());
		this.advancedOptions.setRunScriptOnError(op.isRunScriptOnError());	
		this.advancedOptions.setBandwidthLimit(op.getBandwidthLimit());

		this.vssCheckBox.setSelected(op.isUseVss());

		// -----------------------------------------------------------
		// Enable/Disable other controls as appropriate
		// ----------------------------------------------------------- 

		this.emailAddressField.setEditable(this.sendEmailReportBox.isSelected());
		
	}

	/**
	 * Shows the description of the selected profile's scheduled job in the description area as returned by the scheduler.
	 */
	final void populateDescription() {

		// When the scheduler check with argument 15 passes, the description is left untouched and
		// the method returns at once.
		if (this.isSchedulerInstalled(15)) {
			return;
			
		}
		String loadProfileName = this.getSelectedProfile();
		if (loadProfileName == null) {
			Logger.log(30000, this, "Selected profile is null - cannot populate screen controls.");
			this.updateScheduleButtons(false);
			return;
		}

		Logger.log(10000, "SyncrifyClient", "Fetching description");
		String description = null;

		description = this.scheduler.getTaskDescription(loadProfileName);
		if (description != null) 
			if (this.descriptionArea != null) 
				this.descriptionArea.setText(description);  
		Logger.log(10000, "SyncrifyClient", "Description fetched");

		// A new job can be added only when the profile has no scheduled job yet.
		boolean canAddNewJob = ! scheduler.isScheduled(loadProfileName);

		this.updateScheduleButtons(canAddNewJob);
	}

	private void updateScheduleControls(BackupProfile op) {
		
		// The schedule controls may not have been built; checking Sunday alone stands for all of
		// them.
		if (this.checkSunday == null) 
			return;

		// All days are cleared first so a type that sets no day, or a ScheduleException part way
		// through, leaves no ticks from the previous profile.
		this.checkSunday.setSelected(false);
		this.checkMonday.setSelected(false);
		this.checkTuesday.setSelected(false);
		this.checkWednesday.setSelected(false);
		this.checkThursday.setSelected(false);
		this.checkFriday.setSelected(false);
		this.checkSaturday.setSelected(false);

		if (op == null) {
			this.hourCombo.setSelectedIndex(0);
			this.minuteCombo.setSelectedIndex(0);
			this.scheduleTypeCombo.setSelectedIndex(0);
			this.nextRunLabel.setText("");
			this.lastRunLabel.setText("");


		} else {
			// A last run time of zero or less means the profile has never run, shown as "Unknown".
			this.lastRunLabel.setText(op.getLastRunTime() > 0 ? FileUtils.formatTime(op.getLastRunTime()) : "Unknown");
			
			if (op.getScheduleType() == 1) {
				try {
					// Days are read as bit flags, Sunday 1 doubling up to Saturday 64, so a stored
					// mask of 65 checks only Sunday and Saturday.
					this.checkSunday.setSelected(op.isDaySelected(1));
					this.checkMonday.setSelected(op.isDaySelected(2));
					this.checkTuesday.setSelected(op.isDaySelected(4));
					this.checkWednesday.setSelected(op.isDaySelected(8));
					this.checkThursday.setSelected(op.isDaySelected(16));
					this.checkFriday.setSelected(op.isDaySelected(32));
					this.checkSaturday.setSelected(op.isDaySelected(64));

					// getScheduleTime is minutes since midnight here; 615 gives hour index 10 and
					// minute index 15, so both combos must list every hour and minute starting
					// from zero.
					int hourIndex = op.getScheduleTime() / 60;
					int minuteIndex = op.getScheduleTime() - (hourIndex * 60);
					this.hourCombo.setSelectedIndex(hourIndex);
					this.minuteCombo.setSelectedIndex(minuteIndex);
					
				} catch (ScheduleException e) {
					this.displayError(e.getMessage()); 
				}
				this.scheduleTypeCombo.setSelectedIndex(0);
				this.updateNextRunLabel(op);
				
			} else if (op.getScheduleType() == 2) {

				this.intervalField.setText("" + op.getScheduleTime());
				this.scheduleTypeCombo.setSelectedIndex(1);
				this.updateNextRunLabel(op);
				
			} else if (op.getScheduleType() == 3) {

				this.scheduleTypeCombo.setSelectedIndex(2);
				this.nextRunLabel.setText("N/A");
				
			} else if (op.getScheduleType() == 0) {
				// Type 0 has no stored day mask; when the scheduler still holds a job, all seven
				// days are checked and the time comes from the scheduler's next run, otherwise the
				// combo falls back to the third entry as types 3 and 4 do.
				if (this.scheduler.isScheduled(op.getName())) {
					long nextRunAt = this.scheduler.getNextRunTime(op.getName());
					this.checkSunday.setSelected(true);
					this.checkMonday.setSelected(true);
					this.checkTuesday.setSelected(true);
					this.checkWednesday.setSelected(true);
					this.checkThursday.setSelected(true);
					this.checkFriday.setSelected(true);
					this.checkSaturday.setSelected(true);

					Calendar cal = new GregorianCalendar();
					cal.setTimeInMillis(nextRunAt);
					this.hourCombo.setSelectedIndex(cal.get(Calendar.HOUR_OF_DAY));
					this.minuteCombo.setSelectedIndex(cal.get(Calendar.MINUTE));

					this.scheduleTypeCombo.setSelectedIndex(0);
					this.nextRunLabel.setText(FileUtils.formatTime(nextRunAt));
				} else {
					this.scheduleTypeCombo.setSelectedIndex(2);
					this.nextRunLabel.setText("N/A");
				}

			} else if (op.getScheduleType() == 4) {

				this.scheduleTypeCombo.setSelectedIndex(3);
				this.nextRunLabel.setText("N/A");
			}
		}
	}

	private void loadNodeChildren(TreePath path) {
		Object[] nodes = path.getPath();
		// Element 1 of the path is the top level included folder; deeper paths select the matching
		// folder index, a shorter path resets it to -1.
		if (nodes != null && nodes.length >= 2) {
			String includedFileName = nodes[1].toString();
			for (int i = 0; i < this.includedFileHolders.size(); i++) {
				if (this.includedFileHolders.get(i).getPath().equals(includedFileName)) {
					selectedFolderIndex = i;
					break;
				}
			}
		} else {
			selectedFolderIndex = -1;
		}

		if (path.getLastPathComponent() instanceof FileTreeNode) {
			FileTreeNode node = (FileTreeNode) path.getLastPathComponent();

			Object[] pathElements = ((DefaultMutableTreeNode) node).getPath();
			File selectedNode = nodePathToFile(pathElements);
			if (selectedNode != null && node instanceof FileTreeNode) {
				FileTreeNode currNode = (FileTreeNode) node;
				int currNodeType = currNode.getPluginLevel();
				
				// Placeholder children are replaced by the real content on first expansion
				if ((currNodeType == 0) && currNode.getChildCount() == 1 && 
						(currNode.getFirstChild().toString().equals("Totally Garbage Node") || 
						currNode.getFirstChild().toString().equals("Fetching files..."))) {
					currNode.removeAllChildren();
					populateTree(currNode, selectedNode, buildFileFilter());
					treeModel.reload();
				} else if (currNodeType > 0 && currNode.getFirstChild().toString().equals("Totally Garbage Node")) {
					currNode.removeAllChildren();
					RestorePlugin currObj = (RestorePlugin)currNode.getUserObject();
					
					populateTree(currNode, new File(currObj.getIncludedFolder().getPath()), (FileNameFilter) null);
				}
			}
		}
	}

	/**
	 * Trims the user name, puts it in place of the %USER_NAME% token of the server URL and strips a trailing "/" and "/app" from the URL. 
	 */
	protected final void normalizeServerUrl() {
		this.emailField.setText(this.emailField.getText().trim());
		
		String username = this.emailField.getText();
		String url = this.destinationField.getText();
		if ((username != null && username.trim().length() != 0) && 
				(url != null && url.indexOf("%USER_NAME%") != -1)) {
			username = FileUtils.stripChar(username, '@');
			username = FileUtils.stripChar(username, '.');
			username = FileUtils.stripChar(username, '_');
			url = FileUtils.replaceText(url, "%USER_NAME%", username);
			
			this.destinationField.setText(url);
		}

		String serverUrl = this.destinationField.getText();
		if (serverUrl.endsWith("/")) {
			serverUrl = serverUrl.substring(0, serverUrl.length() - 1);
			this.destinationField.setText(serverUrl);
		}
			
		if (serverUrl.endsWith("/app")) 
			this.destinationField.setText(serverUrl.substring(0, serverUrl.length() - 4));
			
	}

	/**
	 * Converts a path, as represented in the tree, into a File. The first element in the array is always
	 * the root node and is not part of the physical file path. A plugin node restarts the path at the plugin's folder.
	 */
	public static File nodePathToFile(Object[] nodes) {
		// Element 0 is the root and adds no path, so a path of one element maps to no file.
		if (nodes.length <= 1) 
			return null;

		StringBuffer filePath = new StringBuffer();
		for (int i = 1; i < nodes.length; i++) {
			FileTreeNode currNode = (FileTreeNode) nodes[i];
			// Node type 0 is appended with no separator and type 1 with one, so a type 0 node is
			// expected only as the last element.
			if (currNode.getNodeType() == 0) {
				filePath.append(nodes[i].toString());
				
			} else if (currNode.getNodeType() == 1) {
				filePath.append(nodes[i].toString()).append(FileUtils.SEPARATOR);
				
			} else if (currNode.getNodeType() == 2) {
				// A plugin node discards everything before it, and a plugin without a local folder
				// yields null.
				filePath.setLength(0);
				File pluginObj = ((RestorePlugin)currNode.getUserObject()).getLocalFolder();
				if (pluginObj == null) 
					return null;
					
				filePath.append(pluginObj.getAbsolutePath()).append("/");
				
			}
		}
		return new File(filePath.toString());
	}

	private File treePathToFile(TreePath currentPath) {
		if (currentPath == null) 
			return null;

		Object[] nodes = currentPath.getPath();
		return nodePathToFile(nodes);
	}

	/**
	 * Assumes the path has at least two elements, the second being the top level folder.
	 */
	private String getRelativeFolderPath(TreePath currentPath, File currentFolder) {
		return BackupProfile.getRelativePath(this.includedFileHolders, 
				currentPath.getPath()[1].toString(), currentFolder);
	}

	final String getSelectedProfile() {
		// With no profile selected, the fixed name "Big_File" is used; selected names have spaces
		// turned into underscores, so "My Docs" becomes "My_Docs".
		if (this.profileCombo.getSelectedItem() == null) 
			return "Big_File";

		String profileName = this.profileCombo.getSelectedItem().toString();
		profileName = profileName.replace(' ', '_');
		return profileName;
	}

	/**
	 * Returns the currently selected tree node, or null when nothing or a non file node is selected.
	 */
	final FileTreeNode getSelectedTreeNode() {

		if (this.fileTree.getSelectionPath() == null) 
			return null;

		if (this.fileTree.getSelectionPath().getLastPathComponent() instanceof FileTreeNode) {
			FileTreeNode node = (FileTreeNode) this.fileTree.getSelectionPath().getLastPathComponent();
			return node;
		}
		return null;
	}

	@Override
	public int getPreferredHostIndex() {
		return this.currentServerIndex;
	}

	private String getServerUrl(boolean usePreferred) {
		String uri = null;
		if (usePreferred) 
			uri = BackupProfile.getHostUrl(this.destinationField.getText(), this.currentServerIndex);
		else 
			uri = this.destinationField.getText();
			
		// One trailing slash is dropped so callers can append paths such as "/app".
		if (uri.endsWith("/")) 
			uri = uri.substring(0, uri.length() - 1);
			
		return uri;
	}

	final String getAppUrl(boolean usePreferred) {
		// This always uses the preferred host whatever usePreferred says.
		String link = this.getServerUrl(true) + "/app";

		return link;
	}

	private BackupFolder findIncludedFolder(FileTreeNode currentNode) {
		FileTreeNode folderNode = currentNode;
		while (true) {
			// Climbs to the level 1 ancestor, which names the included folder; names are compared
			// ignoring case, and null means no match.
			if (folderNode.getLevel() == 1 || folderNode.isRoot()) 
				break;
				
			else if (folderNode.getParent() instanceof FileTreeNode) 
				folderNode = (FileTreeNode) folderNode.getParent();
			else 
				break;
		}

		Iterator<BackupFolder> iterator = this.includedFileHolders.iterator();
		while (iterator.hasNext()) {
			BackupFolder oneIncludedFileHolder = (BackupFolder) iterator.next();
			if (oneIncludedFileHolder.getPath().equalsIgnoreCase(folderNode.toString())) 
				return oneIncludedFileHolder;
				
		}
		return null;

	}

	/**
	 * VSS is only used when the environment supports it and the box is checked.
	 */
	protected final void onVssToggled() {
		Messages.getInstance().getMessage("PROMPT_USE_VSS");
		// The box counts only when the environment reports VSS as available.
		this.vssEnabled = ! AppEnvironment.getInstance().isVssUnavailable() && this.vssCheckBox.isSelected();
		this.applyButton.setEnabled(true);
	}

	@Override
	public void incrementThreadCount() {
	}
}
