package com.velronia.syncrify.client;
import java.awt.event.KeyListener;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JProgressBar;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.ExpandVetoException;
import javax.swing.tree.TreePath;
import com.velronia.syncrify.client.plugin.RestorePlugin;
import com.velronia.ui.dialog.TextDialog;
import gui.BackupProgressListener;
import com.velronia.syncrify.client.FileDropTree;
import com.velronia.common.util.logging.LogWriter;
import com.velronia.commons.net.httpclient.HttpDownloader;
import com.velronia.crypto.FileUtils;
import app.sysutil.PlatformUtils;
import sysutil.ProcessRunner;
import util.Tokenizer;

public class SyncrifyClient extends JFrame 
implements 
	BackupCompletionListener, 
	BackupListener,
	BackupProgressListener,
	KeyListener,
	TreeWillExpandListener {
	
	public static final String encodedLabel = FileUtils.decode("DR@DKO^DQNL^NM");

	public static final String pidFilePath = System.getProperty("client.pid.file", "client.pid");

	public static String abortButtonText;
	public static String backupButtonText;
	public static String abortingButtonText;
	public static String abortTooltip;
	private static String backupTooltip;
	public static String abortingTooltip;
	private static String addScheduleButtonText;
	static String modifyScheduleButtonText;
	public static String restoreButtonText;
		
	static int selectedProfileIndex = -1;

	JCheckBox checkMonday;
	JCheckBox autoLoginCheckBox;
	private JLabel nextRunLabel;
	List<BackupFolder> includedFileHolders = new ArrayList<BackupFolder>();
	private List<ExcludedFile> excludedFileHolders = new ArrayList<ExcludedFile>();
	private List<RestorePlugin> plugins = new ArrayList<RestorePlugin>();
	private File pendingBackupFile;
	JButton applyButton;
	DefaultComboBoxModel<String> comboModel = new DefaultComboBoxModel<>();
	JComboBox<String> comboBox = new JComboBox<>(comboModel);
	private JPanel upperPanel = new JPanel();
	private JPanel lowerPanel = new JPanel();
	int selectedFolderIndex = -1;
	private DefaultTreeModel treeModel = new DefaultTreeModel(rootNode);
	JMenuItem backupMenuItem;
	JMenuItem serviceMenuItem;
	JMenuItem scheduleMenuItem;
	private JMenu backupMenu;
	
	// Shows backup progress
	JProgressBar progressBar;	
	private JLabel progressLabel;

	JTextField profileNameField;
	JTextField serverField;
	JTextField descriptionField;

	// Captures credentials
	JTextField loginField;
	JPasswordField passwordField;
	private JCheckBox sendEmailCheckBox=null;
	private JCheckBox twoWaySyncBox=null;
	private JTextField emailAddressField=null;
	
	Scheduler scheduler = null;
	JButton scheduleButton;
	
	// Selects whether we are performing "backup" or "restore"
	JComboBox<String> backupDirectionCombo;
	
	FileDropTree fileTree;

	int runningBackupIndex;
	
	JButton backupButton,restoreButton;

	boolean backupAborted;
	boolean cancelRequested;
	int pendingSteps;

	ProfileSettings newProfileState;
	
	private String disableScheduleText;
	private String enableScheduleText;
	private boolean autoExpandOnSelect;
	private boolean pendingRefresh;
	
	// Toggles the exclusion of the node at the given path and updates the exclusion list
	private synchronized void loadNodeChildren2(final TreePath oneTreePath) {

		final Object oneNode = oneTreePath.getLastPathComponent();
		if (oneNode instanceof FileTreeNode) {
			final FileTreeNode oneTreeNode = (FileTreeNode) oneNode;
			oneTreeNode.toggleExcludeState();

			final File parentFile;

			if ((parentFile = treePathToFile(oneTreePath)) != null) {
				String fullPath = parentFile.getAbsolutePath();

				if (oneTreeNode.getExcludeState() == 1
						&& (oneTreeNode.getChildCount() > 0 || oneTreeNode.getLoadState() == 0)) {
					if (oneTreeNode.getLoadState() == 1) {
						oneTreeNode.removeAllChildren();
						treeModel.reload();
						fileTree.collapsePath(oneTreePath);
					}

					// Mark all ancestor nodes from the current node up to root
					Object[] nodes = oneTreePath.getPath();
					for (int counter = 0; counter < nodes.length - 1; counter++) {
						if (nodes[counter] instanceof FileTreeNode) {
							((FileTreeNode) nodes[counter]).setSelectionMark(oneTreeNode.getSelectionMark());
							((FileTreeNode) nodes[counter]).setContainsExcluded(1);
						}
					}
					oneTreeNode.markSubtreeExcluded();
					removeFileEntries(fullPath);

					ExcludedFile excludedFile = new ExcludedFile();
					excludedFile.setPath(fullPath);
					BackupFolder owner;
					if ((owner = findIncludedFolder(oneTreeNode)) != null) {
						excludedFile.setFolder(owner.getDescription());
					}
					excludedFileHolders.add(excludedFile);

				} else if (oneTreeNode.getExcludeState() == 0
						&& oneTreeNode.getChildCount() == 0) {
					if (oneTreeNode.getLoadState() == 1) {
						final FileTreeNode garbageNode = new FileTreeNode("Totally Garbage Node");
						oneTreeNode.add(garbageNode);
					}

					// work from this new node up to root and mark
					removeFileEntries(fullPath);
					Object[] nodes = oneTreePath.getPath();
					for (int counter = 0; counter < nodes.length - 1; counter++) {
						if (nodes[counter] instanceof FileTreeNode) {
							((FileTreeNode) nodes[counter]).setSelectionMark(1);
						}
					}

				} else if (oneTreeNode.getExcludeState() == 0  &&
						oneTreeNode.getChildCount() == 1 &&
						( oneTreeNode.getFirstChild().toString().equals( "Totally Garbage Node"))
					){
						// work from this new node up to root and mark
						removeFileEntries(fullPath);
						final Object[] nodes = oneTreePath.getPath();
						for (int counter = 0; counter < nodes.length - 1; counter++) {
							if (nodes[counter] instanceof FileTreeNode) {
								((FileTreeNode) nodes[counter]).setSelectionMark(1);
							}
						}
				}
			}
			applyButton.setEnabled(true);
			fileTree.repaint();
		}
	}

	@Override
	public void treeWillCollapse(TreeExpansionEvent event)	throws ExpandVetoException 
	{}

	@Override
	public void treeWillExpand(TreeExpansionEvent event)	throws ExpandVetoException 
	{
		loadNodeChildren(event.getPath());
	}

	final void updateModeLabels() {
		if (backupDirectionCombo.getSelectedIndex() == 0) {
			backupButton.setText(backupButtonText);
			backupMenu.setText(backupButtonText);
			restoreButton.setEnabled(true);
		} else {
			backupButton.setText(restoreButtonText);
			backupMenu.setText(restoreButtonText);
			restoreButton.setEnabled(false);
		}
	}
	
	@Override
	public void updateCurrentlyRunningBackupIndex(final int runningBackupIndex) {
		this.runningBackupIndex = runningBackupIndex;
	}

	private void updateNextRunLabel(final BackupProfile oneProfile) {
		
		long nextRunIn = oneProfile.getNextRunDelay(0L);
		
		// Special values mark a disabled schedule, an error and no next run
		if(nextRunIn==-9223372036854775707L){
			nextRunLabel.setText(Messages.getInstance().getString("LBL_SCHED_TYPE_DISABLED"));
		}else if(nextRunIn == -9223372036854775705L) {
			nextRunLabel.setText(Messages.getInstance().getString("LOG_ERROR"));
		}else if(nextRunIn == -9223372036854775706L) {
			nextRunLabel.setText("N/A");
		}else{
			long answer = System.currentTimeMillis()+nextRunIn;
			nextRunLabel.setText(FileUtils.formatDateTime(answer));
		}
	}
	
	@Override
	public void updatePercentComplete(final int percentComplete) {
		Runnable doWorkRunnable = new Runnable() {
			@Override
			public final void run() {
				showPercentComplete(percentComplete);
			}
		};

		if (SwingUtilities.isEventDispatchThread()) {
			doWorkRunnable.run();
		} else {
			SwingUtilities.invokeLater(doWorkRunnable);
		}
	}

	
	/**
	 * Called when user selects a node in the tree
	 * @param selPath
	 */
	protected final void onTreeSelectionChanged(TreePath selPath) {
		
		if (selPath.getLastPathComponent() instanceof FileTreeNode) {
			final FileTreeNode fmn = (FileTreeNode) selPath.getLastPathComponent();
			if (fmn.getCompareStatus() == 2) {
				displayStatus(Messages.getInstance().getString("STS_NOT_ON_SERVER"));
			} else if (fmn.getCompareStatus() == 3) {
				displayStatus(Messages.getInstance().getString("STS_NOT_ON_CLIENT"));
			} else if (fmn.getCompareStatus() == 4) {
				displayStatus(Messages.getInstance().getString("STS_DOES_NOT_MATCH"));
			} else {
				displayStatus("");
			}

			if( fmn != null && fmn.getLoadState() == 0){
				// On a Mac, check each unloaded node once for a symbolic link
				if( PlatformUtils.isMac() && isSchedulerInstalled(1) && ! fmn.hasFlag(4)){

					fmn.setFlag(4);
					new Thread( new Runnable(){

						public void run() {
							File file = nodePathToFile(fmn.getPath());
							if (file != null && Files.isSymbolicLink(file.toPath())) {
								fmn.setFlag(8);
								treeModel.nodeChanged(fmn);
							}
						} 
					}).start();
				}
				

				if( autoExpandOnSelect && AppSettings.getInstance().isAutoExpandEnabled() ) {
					Thread expandThread = new Thread( new Runnable() {
						public void run() {
							loadNodeChildren(new TreePath(fmn.getPath()));
						}
					});
					expandThread.start();
				}
			}
		}

		Object[] paths = selPath.getPath();
		if (paths == null || paths.length < 2) {
			// CASE 1: There are no paths selected
			descriptionField.setText("");
			descriptionField.setEditable(false);
			selectedFolderIndex = -1;
		} else {
			// CASE 2: A path is selected
			String selected = paths[1].toString();

			for (int i = 0; i < includedFileHolders.size(); i++) {
				if (includedFileHolders.get(i).getPath().equals(selected)) {
										
					// if description is not filled in earlier, then generate one
					if(includedFileHolders.get(i).getDescription()==null 
							|| includedFileHolders.get(i).getDescription().length()==0) {
						includedFileHolders.get(i).setDescription(BackupProfile.createDescription(new File(selected), includedFileHolders));
					}
					
					descriptionField.setText(includedFileHolders.get(i).getDescription());
					
					// disable/enable editing the description field
					File temp = new File(selected);
					if (temp.exists() == true && temp.isFile() == true) {
						descriptionField.setEditable(false);
					} else {
						descriptionField.setEditable(true);
					}
					selectedFolderIndex = i;
					break;
				}
			}
		}
	}
	
	private void updateScheduleMenuText() {
		if (PlatformUtils.isServiceSupported() == false) {
			return;
		}

		MacServiceInstaller lacBackupInstaller = new MacServiceInstaller();
		int status = lacBackupInstaller.getStatus();
		if (status == 0) {
			scheduleMenuItem.setText(enableScheduleText);
		} else {
			scheduleMenuItem.setText(disableScheduleText);
		}
	}

	private void refreshAllNodes() {
		DefaultMutableTreeNode root = (DefaultMutableTreeNode) treeModel.getRoot();
		if (root == null) {
			return;
		}

		for (int i = 0; i < root.getChildCount(); i++) {
			markExcludedNode((FileTreeNode)root.getChildAt(i));
		}
	}
	
	/**
	 * Mark if a node is excluded
	 * 
	 * @param node
	 */
	private boolean markExcludedNode(FileTreeNode node) {
		if (node.getLoadState() == 2) {
			return false;
		}

		File current = nodePathToFile(node.getPath());
		String currentPath = current.getAbsolutePath();
		
		BackupFolder oneFolder = findIncludedFolder(node);
		for (int i = 0; i < excludedFileHolders.size(); i++) {
			ExcludedFile oneFile = (ExcludedFile) excludedFileHolders.get(i);
			String aPath = oneFile.getPath();
			if(oneFolder!=null && oneFolder.getDescription().equals(oneFile.getFolder())
																	&& aPath.equals(currentPath)) {
				node.setExcludeState(1);
				return true;
			} else if(oneFolder!=null && oneFolder.getDescription().equals(oneFile.getFolder())
																		&& aPath.startsWith(currentPath)) {
				node.setContainsExcluded(1);
			}
		}
		return false;
	}
	
	/**
	 * Do validations on fields like server URL, login and password.
	 */
	final String validateConnectionFields() {
		try {
			final URL url = new URL(BackupProfile.toUrl(getServerUrl(false), 0));

			if (url.getHost() == null || url.getHost().trim().length() == 0) {
				return Messages.getInstance().getString("ERROR_URL_LEFT_BLANK");
			}
		} catch (final Throwable t) {
			return Messages.getInstance().format("ERROR_INVALID_URL", t.getMessage());
		}
		
		// User name must be filled in
		if (loginField.getText()==null || loginField.getText().trim().length()==0) {
			return Messages.getInstance().getString("ERROR_LOGIN_LEFT_BLANK");
		}

		// check password now
		if (passwordField.getPassword() == null || passwordField.getPassword().length == 0) {
			return Messages.getInstance().getString("ERROR_PWD_LEFT_BLANK");
		}
		return null;
	}

	private void clearPendingRefresh() {
		pendingRefresh = false;
	}

	// Asks whether the window may close while a backup is running
	private boolean confirmCloseDuringBackup() {
		if (backupButton.getText().equals(abortButtonText)) {
			String[] options = new String[2];
			options[0] = Messages.getInstance().getString("BTN_YES");
			options[1] = Messages.getInstance().getString("BTN_NO");
			if (!FileUtils.askQuestion(this, Messages.getInstance().getString("LBL_QUESTION"),
					Messages.getInstance().getString("PROMPT_BACKUP_IN_PROGRESS"), options)) {
				setDefaultCloseOperation(0);
				return true;
			}
		}
		return false;
	}

	private int confirmBeforeClose() {
		return confirmSaveChanges();
	}

	private void addSchedule() {
		String profileName = getSelectedProfileName();
		if (scheduler.addSchedule(profileName)) {
			scheduler.editSchedule(profileName);
			refreshSchedule();
			if (scheduler.hasSchedule(profileName)) {
				scheduleButton.setText(modifyScheduleButtonText);
			}
		} else {
			FileUtils.showError(this, Messages.getInstance().getString("ERROR_UNABLE_TO_ADD_SCHEDULE"));
		}
	}

	private void editSchedule() {
		String profileName = getSelectedProfileName();
		scheduler.editSchedule(profileName);
		refreshSchedule();
	}

	private void removeSchedule() {
		scheduler.removeSchedule(getSelectedProfileName());
		refreshSchedule();
	}

	private void refreshTreeLater() {
		Runnable runnable = new Runnable() {
			public void run() {
				refreshAllNodes();
				fileTree.repaint();
			}
		};
		if (SwingUtilities.isEventDispatchThread()) {
			runnable.run();
		} else {
			SwingUtilities.invokeLater(runnable);
		}
	}

	private void onBackupFinished(int status, long startTime, int fileCount) {
		progressBar.setValue(100);
		progressLabel.setText("100% complete");
		String report;
		if (backupAborted) {
			report = Messages.getInstance().getString("LM_BACKUP_ABORTED");
		} else {
			report = new BackupReport()
					.create(status, pendingBackupFile, System.currentTimeMillis() - startTime, System.currentTimeMillis(),
							true, fileCount, AppSettings.getInstance().isDetailedLog())
					.toText();
		}
		if (AppSettings.getInstance().isEmailEnabled()) {
			MailSender mailSender = new MailSender(null);
			EmailTemplates templates = new EmailTemplates();
			String mailUrl = EmailTemplates.buildUrl(getServerUrl(true), "usps");
			BackupProfile profile = new BackupProfile(profileNameField.getText());
			MessageTemplate template = templates.getTemplate(profile.getTemplateName());
			String subject;
			if (status == 0) {
				subject = template.getSuccessSubject(profile);
			} else if (status == -1) {
				subject = template.getFailureSubject(profile);
			} else {
				subject = template.getErrorSubject(profile);
			}
			if (sendEmailCheckBox.isSelected()) {
				mailSender.send(mailUrl, loginField.getText().trim(), new String(passwordField.getPassword()),
						emailAddressField.getText(), subject, report, false, false);
			}
		}
		if (status >= 0) {
			String question;
			if (status == 0) {
				question = Messages.getInstance().format("PROMPT_WANNA_SEE_LOG", FileUtils.formatElapsedTime(startTime));
			} else {
				question = Messages.getInstance().format("PROMPT_WANNA_SEE_LOG_WITH_ERRORS",
						FileUtils.formatElapsedTime(startTime));
			}
			if (confirm(question)) {
				TextDialog logDialog = new TextDialog(this, "Backup Log", true);
				logDialog.setButtonText(Messages.getInstance().getString("BTN_CLOSE"));
				logDialog.setContent(report);
				logDialog.setVisible(true);
			}
		}
		resetControls(true, true);
		if (pendingBackupFile != null) {
			pendingBackupFile.delete();
		}
	}

	private void startBackup(boolean interactive, boolean force) {
		performBackup(false, interactive, force);
	}

	// Downloads the latest client jar and hands it to the updater
	private void downloadClientUpdate() {
		String url = getServerUrl(true) + "/app?operation=dnci&type=jar";
		String dataDir = AppPaths.getInstance().getDataDirectory();
		File patchDir = new File(dataDir, "patches");
		File patchJar = new File(patchDir, "SyncrifyClient.jar");
		if (!patchDir.exists()) {
			patchDir.mkdirs();
		}
		if (HttpDownloader.download(patchJar, url)) {
			String workDir = System.getProperty("user.dir");
			File updater;
			if ((updater = new File(workDir, "SyncUpdate.exe")).exists()) {
				String[] command = {updater.getAbsolutePath(), "-s", patchJar.getAbsolutePath(), "-t",
						workDir + FileUtils.fileSeparator + "SyncrifyClient.jar"};
				ProcessRunner runner = new ProcessRunner();
				LogWriter.log(20000, this, "Executing: " + String.join(" ", command));
				runner.run(command, null);
				System.exit(0);
			} else {
				LogWriter.log(40000, this, "Unable to find " + updater.getAbsolutePath()
						+ ". Cannot copy SyncrifyClient.jar to " + workDir);
			}
		} else {
			LogWriter.log(40000, this, "Unable to download " + url);
			FileUtils.showError(this, Messages.getInstance().getString("ERROR_UNABLE_TO_CONNECT"));
		}
		FileUtils.setBusyCursor(this, false);
	}

	private void startClientUpdate() {
		Runnable updateTask = new Runnable() {
			public void run() {
				downloadClientUpdate();
			}
		};
		FileUtils.setBusyCursor(this, true);
		new Thread(updateTask).start();
	}

	private void resetPendingSteps() {
		pendingSteps = 0;
	}

	private void startRestore() {
		performRestore((File) null, (File) null, false, true);
	}

	private void onRestoreClicked() {
		String question = new ResourceLoader().loadText("/resources/RestoreQuestion.htm");
		ConfirmDialog confirmDialog;
		if ((confirmDialog = new ConfirmDialog(this, Messages.getInstance().getString("TTL_ARE_YOU_SURE"), question,
				true)).isConfirmed()) {
			if (restoreButton.getText().equals(abortButtonText)) {
				backupAborted = true;
				return;
			}
			Runnable restoreTask = new Runnable() {
				public void run() {
					startRestore();
				}
			};
			backupAborted = false;
			new Thread(restoreTask).start();
		}
	}

	private void requestCancel() {
		cancelRequested = true;
	}

	// Checks the server version and credentials, and offers to pull the profile from the server
	private void testConnection() {
		String error;
		if ((error = validateConnectionFields()) != null) {
			FileUtils.showError(this, error);
			return;
		}
		String appUrl = getAppUrl(true);
		WebRequest request = new WebRequest();
		try {
			Map params = new HashMap<>();
			params.put("operation", "version");
			params.put("uid", loginField.getText().trim());
			params.put("pwd", new String(passwordField.getPassword()));
			String response = request.post(appUrl, params);
			if (request.getResponseCode() >= 400) {
				FileUtils.showError(this, Messages.getInstance().getString("ERROR_UNEXPECTED_RESP_FROM_SERVER")
						+ " - Http Response Code: " + request.getResponseCode());
				return;
			}
			if (response != null) {
				Tokenizer tokens;
				int version;
				if ((version = Integer.parseInt((tokens = new Tokenizer(response, "|")).getToken(0).trim())) != 6) {
					FileUtils.showError(this, Messages.getInstance().getString("ERROR_VERSION_MISMATCH"));
					return;
				}
				if (tokens.getCount() >= 2) {
					if (tokens.getToken(1).trim().equals("0")) {
						FileUtils.showInfo(this, Messages.getInstance().getString("ERROR_AUTH_FAILED"));
						return;
					}
					int profilePulled;
					if (profileNameField.getText().trim().length() == 0) {
						profilePulled = 0;
					} else {
						BackupProfile profile;
						if ((profile = new BackupProfile(profileNameField.getText())).existsLocally()) {
							profilePulled = 0;
						} else {
							String serverXml;
							if ((serverXml = fetchProfileXml(serverField.getText(), loginField.getText(),
									new String(passwordField.getPassword()), profileNameField.getText(), true)) != null
									&& serverXml.trim().length() >= 5) {
								if (!confirm(Messages.getInstance().getString("PROMPT_PULL_PROFILE"))) {
									profilePulled = 0;
								} else {
									DefaultMutableTreeNode root;
									if ((root = (DefaultMutableTreeNode) treeModel.getRoot()) != null) {
										root.removeAllChildren();
										treeModel.reload();
									}
									includedFileHolders.clear();
									excludedFileHolders.clear();
									serverField.getText();
									loginField.getText();
									new String(passwordField.getPassword());
									profileNameField.getText();
									loadProfileXml(serverXml);
									BackupProfile pulledProfile;
									(pulledProfile = new BackupProfile(null)).loadFromXml(serverXml);
									profilePulled = 1;
								}
							} else {
								profilePulled = 0;
							}
						}
					}
					if (profilePulled == 0) {
						FileUtils.showInfo(this, Messages.getInstance().getString("STS_CONN_SUCCESS"));
						return;
					}
					return;
				}
				FileUtils.showInfo(this, Messages.getInstance().getString("STS_CONN_SUCCESS"));
				return;
			}
			LogWriter.log(40000, this, "Fetch URL returned null.");
			FileUtils.showError(this, Messages.getInstance().getString("ERROR_UNEXPECTED_RESP_FROM_SERVER"));
			return;
		} catch (FileNotFoundException e1) {
			FileUtils.showError(this,
					Messages.getInstance().format("ERROR_UNABLE_TO_CONNECT_TO_SERVER", getServerUrl(true))
					+ " - HTTP Code: " + request.getResponseCode());
			return;
		} catch (IOException e1) {
			FileUtils.showError(this,
					Messages.getInstance().format("ERROR_UNABLE_TO_CONNECT_TO_SERVER", getServerUrl(true))
					+ " - " + e1.getMessage());
			return;
		} catch (NumberFormatException e1) {
			FileUtils.showError(this, Messages.getInstance().getString("ERROR_UNEXPECTED_RESP_FROM_SERVER"));
			return;
		}
	}

	// Edits a copy of the settings and keeps it only when the dialog is accepted
	private void editProfileSettings() {
		ProfileSettings copy;
		(copy = new ProfileSettings()).setHost(newProfileState.getHost());
		copy.setUser(newProfileState.getUser());
		copy.setPassword(newProfileState.getPassword());
		copy.setPort(newProfileState.getPort());
		copy.setAuthRequired(newProfileState.isAuthRequired());
		copy.setEnabled(newProfileState.isEnabled());
		ProfileSettingsDialog settingsDialog;
		if ((settingsDialog = new ProfileSettingsDialog(this, copy)).showDialog()) {
			newProfileState = copy;
			applyButton.setEnabled(true);
		}
	}
}
