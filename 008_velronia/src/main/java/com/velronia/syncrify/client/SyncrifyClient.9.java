/*
 * Static helpers act on a client frame passed in explicitly, reading and changing its
 * package-visible fields: the checkbox file tree and its model, the connection text fields, the
 * profile combo box model, the popup menu items and the excluded-folder list. Tree toggling
 * updates the check state of a node and its ancestors and records changed paths, and it enables
 * the save button. Server-side deletions post a form map through UrlFetcher and map the trimmed
 * reply code to a message. Profile creation, restore dispatch and popup-menu visibility all start
 * from the current tree selection or the dialog result. Slow work such as connection tests,
 * profile deletion, restores, update downloads and file-info loading runs as a Runnable on a new
 * Thread, so those helpers return before the work is done.
 */
package com.velronia.syncrify.client;

import com.velronia.common.tree.CheckboxTree;
import com.velronia.common.tree.CheckboxTreeListener;
import com.velronia.common.util.GuiUtil;
import com.velronia.common.util.ProgressTracker;
import logging.Logger;
import com.velronia.cache.BuildInfo;
import com.velronia.syncrify.client.plugin.RestorePlugin;
import com.velronia.syncrify.client.plugin.RestoreSelection;
import com.velronia.syncrify.client.plugin.application.ApplicationRestoreDialog;
import com.velronia.syncrify.client.plugin.database.DatabaseRestoreDialog;
import com.velronia.syncrify.client.plugin.mail.MailRestoreDialog;
import java.awt.event.KeyListener;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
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
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

/**
 * Swing frame for the client that also serves as the listener and callback for tree checkboxes,
 * file and transfer events, keys and tree expansion; the static helpers below take it as their
 * first argument instead of using this.
 */
public class SyncrifyClient extends JFrame implements CheckboxTreeListener, FileCallback, TransferListener, KeyListener,
        TreeWillExpandListener {
    private static String backupLabel;
    static String abortTooltip;
    private static String abortingLabel;
    static String cacheDir;
    private static String backupTooltip;
    /**
     * Shared static reference, null until assigned; the diff report and file info dialogs are
     * positioned relative to it, not relative to the client argument.
     */
    static SyncrifyClient instance = null;
    static int lastExitCode = -1;
    JCheckBox optionCheckBox;
    private JComboBox maxSizeComboBox = new JComboBox<>();
    private JLabel infoLabel;
    /**
     * Holds the included entries; editFilter casts the element at includedFolderIndex to
     * IncludedFolder, so every element reached that way must be one.
     */
    List includedFileHolders = new ArrayList<>();
    /**
     * toggleNodeSelection appends the absolute path of each node that enters the excluded branch;
     * nothing checks for duplicates first.
     */
    List excludedFolders = new ArrayList<>();
    private JButton actionButton;
    JButton saveButton;
    private JPanel buttonPanel;
    DefaultComboBoxModel profileModel = new DefaultComboBoxModel<>();
    JComboBox profileComboBox = new JComboBox<>(profileModel);
    /**
     * Index into includedFileHolders, with -1 meaning none; editFilter only logs when it is
     * outside 0..size-1.
     */
    int includedFolderIndex = -1;
    private DefaultMutableTreeNode rootNode = null;
    /**
     * The model is built while rootNode is still null, so the tree starts with no root until one
     * is set on the model.
     */
    DefaultTreeModel treeModel = new DefaultTreeModel(rootNode);
    private JPopupMenu popupMenu;
    JMenuItem backupFolderMenuItem;
    JMenuItem removeFolderMenuItem;
    JMenuItem viewFileMenuItem;
    JMenuItem restoreFileMenuItem;
    JMenuItem folderDiffMenuItem;
    JMenuItem restoreFolderMenuItem;
    JMenuItem restorePluginMenuItem;
    JMenuItem fileVersionsMenuItem;
    JMenuItem addFolderMenuItem;
    JMenuItem editFilterMenuItem;
    JMenu pluginMenu;
    JTextField profileNameField;
    JTextField serverField;
    JTextField userIdField;
    JPasswordField passwordField;
    String lastDirectory = null;
    private JCheckBox automaticCheckBox = null;
    JCheckBox modifiedCheckBox = null;
    JCheckBox compressionCheckBox = null;
    JCheckBox restoreOptionCheckBox = null;
    CheckboxTree fileTree;
    /**
     * Cleared by restoreWithOptions before a restore starts; whatever code reads it decides when
     * the work is aborted.
     */
    boolean abortRequested;
    DataDiffReportDialog diffReportDialog;
    ProfileSession profileSession;
    boolean stopRequested;
    StatusPopup statusPopup;

    /**
     * Posting a window-closing event through the system queue, rather than disposing the frame,
     * runs the frame's own window listeners as if the user had closed it; the close happens later
     * on the event thread, not inside this call.
     */
    static void closeWindow(SyncrifyClient client) {
        // 201 is WindowEvent.WINDOW_CLOSING
        client.getToolkit().getSystemEventQueue().postEvent(new WindowEvent(client, 201));
    }

    /**
     * Flips the checkbox of the node at the end of the path and then, depending on the new state,
     * the child count and the node type, either excludes the node or re-includes it, updating
     * ancestor states in both cases; paths whose last element is not a FileNode are ignored
     * entirely.
     */
    static void toggleNodeSelection(SyncrifyClient client, TreePath path) {
        Object lastPathComponent = path.getLastPathComponent();
        if (lastPathComponent instanceof FileNode) {
            FileNode node = (FileNode) lastPathComponent;
            node.toggle();
            // The path is resolved before any branch runs, so the same absolute path is used for
            // markPathChanged and excludedFolders even after children are removed.
            String absolutePath = client.getFileForPath(path).getAbsolutePath();
            // Excluded branch: the node now has state 1 and either has children or is type 0; a
            // type 1 node with no loaded children falls through to the later branches instead.
            if (node.getCheckState() == 1 && (node.getChildCount() > 0 || node.getType() == 0)) {
                // For type 1 nodes the loaded children are dropped and the path is collapsed, and
                // reload refreshes the whole model so the tree does not show stale children.
                if (node.getType() == 1) {
                    node.removeAllChildren();
                    client.treeModel.reload();
                    client.fileTree.collapsePath(path);
                }
                Object[] nodes = path.getPath();
                // The loop bound of length - 1 skips the toggled node itself; every FileNode
                // ancestor, for example root and /home in [root, /home, docs], takes the node's
                // mixed state and modified flag 1.
                for (int index = 0; index < nodes.length - 1; index++) {
                    if (nodes[index] instanceof FileNode) {
                        ((FileNode) nodes[index]).setCheckState(node.getMixedState());
                        ((FileNode) nodes[index]).setModified(1);
                    }
                }
                node.markExcluded();
                client.markPathChanged(absolutePath);
                // Recorded after markExcluded and markPathChanged; the path stays in the list even
                // if the node is later re-included by the branches below.
                client.excludedFolders.add(absolutePath);
            } else if (node.getCheckState() == 0 && node.getChildCount() == 0) {
                if (node.getType() == 1) {
                    // placeholder child so the folder can be expanded later
                    node.add(new FileNode("Totally Garbage Node"));
                }
                client.markPathChanged(absolutePath);
                Object[] nodes = path.getPath();
                for (int index = 0; index < nodes.length - 1; index++) {
                    if (nodes[index] instanceof FileNode) {
                        ((FileNode) nodes[index]).setCheckState(1);
                    }
                }
            } else if (node.getCheckState() == 0 && node.getChildCount() == 1
                    && node.getFirstChild().toString().equals("Totally Garbage Node")) {
                client.markPathChanged(absolutePath);
                Object[] nodes = path.getPath();
                for (int index = 0; index < nodes.length - 1; index++) {
                    if (nodes[index] instanceof FileNode) {
                        ((FileNode) nodes[index]).setCheckState(1);
                    }
                }
            }
            // Enabled for every FileNode toggle, including the case where none of the three
            // branches matched.
            client.saveButton.setEnabled(true);
            client.fileTree.repaint();
        }
    }

    /**
     * Shows the no-version message when the server address is blank; otherwise it asks
     * VersionChecker for the latest build on that server.
     */
    static void checkForUpdates(SyncrifyClient client) {
        if (client.getServerAddress(true).trim().length() == 0) {
            GuiUtil.showInfo(client, Messages.getInstance().get("MSG_NO_VERSION_AVAILABLE"));
            return;
        }
        int latestBuild;
        // Both conditions must hold: with a running build of 580, a reported 600 starts the
        // download, while 500 (not above 555) or 570 (not above 580) falls through to the message.
        if ((latestBuild = new VersionChecker().getLatestBuild(client.getServerAddress(true))) > 555
                && latestBuild > BuildInfo.getInstance().getBuildNumber()) {
            // The busy state is set here before the download thread starts; this method does not
            // clear it.
            UpdateDownloader downloader = new UpdateDownloader(client);
            GuiUtil.setBusy(client, true);
            new Thread(downloader).start();
            return;
        }
        GuiUtil.showInfo(client, Messages.getInstance().get("MSG_NO_VERSION_AVAILABLE"));
    }

    /**
     * Validates the connection fields, asks for confirmation and then posts a synchronous request
     * on the caller's thread; a non-null validation result is shown as the error and nothing is
     * sent.
     */
    static void deleteOlderVersions(SyncrifyClient client) {
        String validationError;
        if ((validationError = client.validateConnectionFields()) != null) {
            GuiUtil.showError(client, validationError);
            return;
        }
        if (GuiUtil.confirm(client, Messages.getInstance().get("PROMPT_DELETE_OLDER_VERSION"))) {
            try {
                String serviceUrl = client.getServiceUrl(true);
                // The form carries the operation, the trimmed user id, the raw password, the st
                // value and the trimmed profile name; deleteAllFiles sends a different st value
                // and no pn entry.
                Map map = new HashMap<>();
                map.put("operation", "cu");
                map.put("uid", client.userIdField.getText().trim());
                map.put("pwd", new String(client.passwordField.getPassword()));
                map.put("st", "dov");
                map.put("pn", client.profileNameField.getText().trim());
                String response;
                // A null reply is logged and reported as an unexpected server response, separately
                // from an IOException.
                if ((response = new UrlFetcher().post(serviceUrl, map)) != null) {
                    String status;
                    // Replies are trimmed before matching, so "100\n" counts as success; "001" is
                    // the authentication failure, and any other text gets the generic failure
                    // message.
                    if ((status = response.trim()).equals("100")) {
                        client.showMessage(Messages.getInstance().get("LBL_SUCCESS"));
                        return;
                    }
                    if (status.equals("001")) {
                        client.showError(Messages.getInstance().get("ERROR_AUTH_FAILED"));
                        return;
                    }
                    client.showError(Messages.getInstance().get("LBL_EMAIL_FAILURE"));
                    return;
                }
                Logger.log(40000, client, "Fetch URL returned null.");
                client.showError(Messages.getInstance().get("ERROR_UNEXPECTED_RESP_FROM_SERVER"));
                return;
            } catch (IOException e) {
                // Connection failures show the localized message for the server address, then " -
                // " and the exception's own message.
                client.showError(new StringBuilder(String.valueOf(Messages.getInstance()
                        .get("ERROR_UNABLE_TO_CONNECT_TO_SERVER", client.getServerAddress(true)))).append(" - ")
                        .append(e.getMessage()).toString());
                return;
            } catch (NumberFormatException e) {
                client.showError(Messages.getInstance().get("ERROR_UNEXPECTED_RESP_FROM_SERVER"));
                return;
            }
        }
    }

    /**
     * Same validate, confirm, post and reply-code flow as deleteOlderVersions, but the request
     * uses the st value "def" and includes no profile name.
     */
    static void deleteAllFiles(SyncrifyClient client) {
        String validationError;
        if ((validationError = client.validateConnectionFields()) != null) {
            GuiUtil.showError(client, validationError);
            return;
        }
        if (GuiUtil.confirm(client, Messages.getInstance().get("PROMPT_DELETE_EVERY_FILE"))) {
            try {
                String serviceUrl = client.getServiceUrl(true);
                Map map = new HashMap<>();
                map.put("operation", "cu");
                map.put("uid", client.userIdField.getText().trim());
                map.put("pwd", new String(client.passwordField.getPassword()));
                map.put("st", "def");
                String response;
                if ((response = new UrlFetcher().post(serviceUrl, map)) != null) {
                    String status;
                    if ((status = response.trim()).equals("100")) {
                        client.showMessage(Messages.getInstance().get("LBL_SUCCESS"));
                        return;
                    }
                    if (status.equals("001")) {
                        client.showError(Messages.getInstance().get("ERROR_AUTH_FAILED"));
                        return;
                    }
                    client.showError(Messages.getInstance().get("LBL_EMAIL_FAILURE"));
                    return;
                }
                Logger.log(40000, client, "Fetch URL returned null.");
                client.showError(Messages.getInstance().get("ERROR_UNEXPECTED_RESP_FROM_SERVER"));
                return;
            } catch (IOException e) {
                client.showError(new StringBuilder(String.valueOf(Messages.getInstance()
                        .get("ERROR_UNABLE_TO_CONNECT_TO_SERVER", client.getServerAddress(true)))).append(" - ")
                        .append(e.getMessage()).toString());
                return;
            } catch (NumberFormatException e) {
                client.showError(Messages.getInstance().get("ERROR_UNEXPECTED_RESP_FROM_SERVER"));
                return;
            }
        }
    }

    /**
     * Passes the flag through unchanged to the client's getServerAddress.
     */
    static String serverAddressOf(SyncrifyClient client, boolean flag) {
        return client.getServerAddress(flag);
    }

    /**
     * Returns at once; ConnectionTestTask runs on its own thread and reports its result itself.
     */
    static void testConnection(SyncrifyClient client) {
        ConnectionTestTask task = new ConnectionTestTask(client);
        new Thread(task).start();
    }

    static void showSettings(SyncrifyClient client) {
        SettingsDialog dialog = new SettingsDialog(client);
        dialog.open();
    }

    /**
     * The dialog opens pre-filled with the current server, user id and password; a cancelled
     * dialog returns without disposing it, and an empty or null profile name only disposes it.
     */
    static void createProfile(SyncrifyClient client) {
        String serverAddress = client.getServerAddress(false);
        String userId = client.userIdField.getText().trim();
        String password = new String(client.passwordField.getPassword());
        NewProfileDialog dialog;
        if ((dialog = new NewProfileDialog(client)).open(serverAddress, userId, password)) {
            String profileName = dialog.getProfileName();
            String server = dialog.getServer();
            String user = dialog.getUserId();
            String userPassword = dialog.getPassword();
            if (profileName != null && profileName.length() != 0) {
                GuiUtil.setBusy(client, true);
                // Spaces become underscores before any comparison, so "My Docs" is checked and
                // stored as "My_Docs".
                String newName = profileName.replace(' ', '_');
                List profiles;
                // A null list means the server could not be reached; the busy state is cleared and
                // the dialog disposed before returning.
                if ((profiles = client.fetchProfileNames(server, user, userPassword, false)) == null) {
                    GuiUtil.showError(client, Messages.getInstance().get("ERROR_UNABLE_TO_CONNECT_TO_SERVER", server));
                    GuiUtil.setBusy(client, false);
                    dialog.dispose();
                    return;
                }
                boolean exists = false;
                boolean markerFound = false;
                // The buffer first holds the decoded name to compare against, and is later reused
                // for the error text when that name is found.
                StringBuffer buffer = new StringBuffer(1024);
                buffer.append(GuiUtil.decodeString("DR@DKO^DQNL^NM"));
                // The loop stops at the first entry that matches either the decoded name (compared
                // after trimming) or the new name (compared untrimmed), both case-insensitively,
                // so whichever matching entry comes first decides the result.
                for (int index = 0; index < profiles.size(); index++) {
                    String existingName;
                    if ((existingName = (String) profiles.get(index)).trim().equalsIgnoreCase(buffer.toString())) {
                        markerFound = true;
                        break;
                    }
                    if (existingName.equalsIgnoreCase(newName)) {
                        exists = true;
                        break;
                    }
                }
                GuiUtil.setBusy(client, false);
                // When the decoded name is among the server's profiles, the message for key 1 is
                // shown and nothing is added to the combo box.
                if (markerFound) {
                    buffer.setLength(0);
                    Messages messages = Messages.getInstance();
                    buffer.append(messages.get(Messages.keyFor(1)));
                    GuiUtil.showError(client, buffer.toString());
                    dialog.dispose();
                    return;
                }
                // The new name is added and selected before the import, so the rollback below has
                // to remove it again.
                client.profileModel.addElement(newName);
                client.profileComboBox.setSelectedIndex(client.profileModel.getSize() - 1);
                // The import is tried only when the name already exists on the server and the user
                // asked for it; if importSettings returns false, the name is removed, the first
                // remaining profile is selected if there is one, and save is disabled.
                if (exists && dialog.isImportRequested() && !client.importSettings(client.downloadProfileSettings(
                        dialog.getServer(), dialog.getUserId(), dialog.getPassword(), newName, true))) {
                    client.profileModel.removeElement(newName);
                    if (client.profileComboBox.getItemCount() > 0) {
                        client.profileComboBox.setSelectedIndex(0);
                    }
                    client.saveButton.setEnabled(false);
                    return;
                }
                // The connection fields take the values entered in the dialog, which may differ
                // from those the dialog was opened with.
                client.serverField.setText(server);
                client.userIdField.setText(user);
                client.passwordField.setText(userPassword);
                // Depending on client flag 15, settings come either from applyProfile with a null
                // profile or from loadDefaults.
                if (client.hasFlag(15)) {
                    client.applyProfile((Profile) null);
                } else {
                    client.loadDefaults();
                }
                // A fresh ProfileSession is in place before saveProfile(false) runs, so the save
                // does not reuse state from the previously selected profile.
                client.profileSession = new ProfileSession();
                client.saveProfile(false);
                GuiUtil.showInfo(client, Messages.getInstance().get("MSG_PROFILE_CREATED"));
                dialog.dispose();
                return;
            }
            dialog.dispose();
            return;
        }
    }

    /**
     * Deletion runs on a background thread only after confirmation; the client is passed to the
     * task twice, as owner and as a second argument.
     */
    static void deleteProfile(SyncrifyClient client) {
        String profileName = client.getProfileName();
        if (client.confirm(Messages.getInstance().get("PROMPT_DELETE_PROFILE", profileName))) {
            ProfileDeleteTask task = new ProfileDeleteTask(client, profileName, client);
            new Thread(task).start();
        }
    }

    static void addFileOrFolder(SyncrifyClient client) {
        // On first use the chooser starts in the JVM working directory; this method does not
        // update lastDirectory afterwards.
        if (client.lastDirectory == null) {
            client.lastDirectory = System.getProperty("user.dir");
        }
        // The title property is set before the chooser opens, because GuiUtil.chooseFile is called
        // only after it.
        System.setProperty("velronia.jfilechooser.title", Messages.getInstance().get("PPM_ADD_FILE_FOLDER"));
        File file;
        if ((file = GuiUtil.chooseFile(client, client.lastDirectory, "", false, 3)) != null) {
            client.addIncludedFile(file);
        }
    }

    /**
     * Backs up the selected file, using path element 1 (the top-level entry under the tree root)
     * as the base folder; for [root, /data, docs, a.txt] the base is new File("/data").
     */
    static void backupSelection(SyncrifyClient client) {
        TreePath selectionPath;
        if ((selectionPath = client.fileTree.getSelectionPath()) == null) {
            GuiUtil.showError(client, Messages.getInstance().get("PROMPT_NO_FILE_SELECTED_B4_BACKUP"));
            return;
        }
        File file;
        if ((file = client.getFileForPath(selectionPath)) == null) {
            GuiUtil.showError(client, Messages.getInstance().get("PROMPT_INVALID_SEL_B4_BACKUP"));
            return;
        }
        client.startBackup(file, new File(selectionPath.getPath()[1].toString()), true, true);
    }

    /**
     * Checks that there is a selection and that it resolves to a file, then hands the file and
     * path to RestoreSelectedTask on a new thread.
     */
    static void restoreSelected(SyncrifyClient client) {
        TreePath selectionPath;
        if ((selectionPath = client.fileTree.getSelectionPath()) == null) {
            GuiUtil.showError(client, Messages.getInstance().get("PROMPT_NO_FILE_SELECTED_B4_RESTORE"));
            return;
        }
        File file;
        if ((file = client.getFileForPath(selectionPath)) == null) {
            GuiUtil.showError(client, Messages.getInstance().get("PROMPT_INVALID_SEL_B4_RESTORE"));
            return;
        }
        RestoreSelectedTask task = new RestoreSelectedTask(client, file, selectionPath);
        new Thread(task).start();
    }

    /**
     * Restore entry point that does nothing while getRunningTaskCount is above zero; type 2 nodes
     * hold a RestorePlugin and go through a plugin-specific dialog, and other nodes go through
     * RestoreOptionsDialog.
     */
    static void restoreWithOptions(SyncrifyClient client) {
        TreePath selectionPath;
        if ((selectionPath = client.fileTree.getSelectionPath()) == null) {
            GuiUtil.showError(client, Messages.getInstance().get("PROMPT_NO_FILE_SELECTED_B4_BACKUP"));
            return;
        }
        File file;
        if ((file = client.getFileForPath(selectionPath)) == null) {
            GuiUtil.showError(client, Messages.getInstance().get("PROMPT_INVALID_SEL_B4_BACKUP"));
            return;
        }
        if (client.getRunningTaskCount() <= 0) {
            if (client.getSelectedNode().getType() == 2) {
                FileNode node;
                if ((node = client.getSelectedNode()) != null && node.getType() == 2) {
                    RestorePlugin plugin;
                    // A plugin without a version handler is only logged; no dialog or message is
                    // shown to the user.
                    if ((plugin = (RestorePlugin) node.getUserObject()).getVersionHandler() == null) {
                        Logger.log(40000, client,
                                new StringBuilder("Versioning is NOT available for the selected plugin. ")
                                .append(plugin.getName()).toString());
                        return;
                    }
                    // A new Profile is built from the current profile name for this restore,
                    // rather than using a loaded one.
                    Profile profile = new Profile(client.getProfileName());
                    RestoreSelection selection;
                    // Plugin type picks the dialog: 1 for database, 3 for mail, 4 for application;
                    // type 2 and any other value are logged and abandoned.
                    if (plugin.getType() == 1) {
                        DatabaseRestoreDialog restoreDialog = new DatabaseRestoreDialog(client);
                        selection = restoreDialog.showDialog(profile, plugin);
                        restoreDialog.dispose();
                    } else if (plugin.getType() == 3) {
                        MailRestoreDialog restoreDialog = new MailRestoreDialog(client);
                        selection = restoreDialog.showDialog(profile, plugin);
                        restoreDialog.dispose();
                    } else {
                        if (plugin.getType() == 2) {
                            Logger.log(40000, client, "Cannot restore a pre/post plugin ");
                            return;
                        }
                        if (plugin.getType() != 4) {
                            Logger.log(40000, client,
                                    new StringBuilder("Invalid plugin type encountered. Plugin type: ")
                                    .append(plugin.getType()).toString());
                            return;
                        }
                        ApplicationRestoreDialog restoreDialog = new ApplicationRestoreDialog(client);
                        selection = restoreDialog.showDialog(profile, plugin);
                        restoreDialog.dispose();
                    }
                    // A confirmed plugin restore is always recursive with mode 2 and not flat, and
                    // follows the overwrite checkbox; a chosen version is resolved with the
                    // profile's encryption key before use.
                    if (selection.isConfirmed()) {
                        RestoreOptions options = new RestoreOptions();
                        options.setTargetPath(file.getAbsolutePath());
                        options.setRecursive(true);
                        options.setOverwrite(client.restoreOptionCheckBox.isSelected());
                        options.setMode((short) 2);
                        options.setFlat(false);
                        if (selection.getSelectedVersion() != null) {
                            options.setVersion(selection.getSelectedVersion().resolve(profile.getEncryptionKey()));
                        }
                        File pluginFolder = plugin.getFolder();
                        // The plugin id is added to the temporary profile's plugin list before
                        // startRestore receives the profile and the plugin folder.
                        profile.getPlugins().add(plugin.getId());
                        client.startRestore(profile, pluginFolder, file, options, plugin);
                    }
                }
                return;
            }
            // Non-plugin restore: the target, recursion and overwrite settings are filled in
            // before the dialog shows them, and the base folder again comes from path element 1.
            RestoreOptions options = new RestoreOptions();
            RestoreOptionsDialog optionsDialog = new RestoreOptionsDialog(client);
            options.setTargetPath(file.getAbsolutePath());
            options.setRecursive(true);
            options.setOverwrite(client.restoreOptionCheckBox.isSelected());
            File rootFolder = new File(selectionPath.getPath()[1].toString());
            if (optionsDialog.showDialog(options)) {
                // The abort flag is cleared and the busy state updated only after the dialog is
                // confirmed, so cancelling leaves both as they were.
                client.abortRequested = false;
                client.setBusyState(false, false);
                // In-place restores go through startRestore with no plugin; otherwise the selected
                // path is created as a directory chain if missing and used as the destination for
                // RestoreTask.
                if (options.isRestoreInPlace()) {
                    client.startRestore(new Profile(client.getProfileName()), rootFolder, file, options, null);
                    return;
                }
                boolean includeSubfolders = options.isIncludeSubfolders();
                if (!file.exists()) {
                    file.mkdirs();
                }
                RestoreTask task = new RestoreTask(client, rootFolder, file, includeSubfolders, null);
                new Thread(task).start();
            }
        }
    }

    /**
     * Changes the filter of the included folder at includedFolderIndex; a null from the prompt
     * means it was cancelled, and nothing changes.
     */
    static void editFilter(SyncrifyClient client) {
        if (client.includedFolderIndex >= 0 && client.includedFolderIndex < client.includedFileHolders.size()) {
            IncludedFolder folder = (IncludedFolder) client.includedFileHolders.get(client.includedFolderIndex);
            String filter;
            if ((filter = GuiUtil.prompt(client, Messages.getInstance().get("PROMPT_SEL_FILTER"),
                    folder.getFilter())) != null) {
                folder.setFilter(filter);
                // The profile is saved first, then the selected node's children are cleared and a
                // type 1 node gets the placeholder back, so collapsing it makes the next expansion
                // reload its children with the new filter.
                client.saveProfile(true);
                TreePath selectionPath = client.fileTree.getSelectionPath();
                Object lastPathComponent;
                if (selectionPath != null && (lastPathComponent = selectionPath.getLastPathComponent()) != null
                        && lastPathComponent instanceof FileNode) {
                    FileNode node = (FileNode) lastPathComponent;
                    node.removeAllChildren();
                    if (node.getType() == 1) {
                        node.add(new FileNode("Totally Garbage Node"));
                    }
                    client.fileTree.collapsePath(selectionPath);
                }
            }
            return;
        }
        Logger.log(40000, client, "Value of includedFolderIndex > the size of includedFileHolders.");
    }

    static void showDataDiffReport(SyncrifyClient client) {
        TreePath selectionPath;
        if ((selectionPath = client.fileTree.getSelectionPath()) == null) {
            GuiUtil.showError(client, Messages.getInstance().get("PROMPT_4_DATA_DIFF_REP"));
            return;
        }
        // The dialog is named from the selected element's toString and stored on the client in
        // diffReportDialog.
        String nodeName = selectionPath.getLastPathComponent().toString();
        client.diffReportDialog = new DataDiffReportDialog(nodeName);
        client.diffReportDialog.setLocationRelativeTo(instance);
        client.diffReportDialog.setVisible(true);
    }

    /**
     * FileInfoLoader starts on its thread before the dialog is shown, so it fills in the dialog
     * while the dialog becomes visible.
     */
    static void showFileInfo(SyncrifyClient client) {
        TreePath selectionPath = client.fileTree.getSelectionPath();
        FileInfoDialog dialog = new FileInfoDialog(client.getFileForPath(selectionPath));
        dialog.setLocationRelativeTo(instance);
        FileInfoLoader loader = new FileInfoLoader(client, selectionPath, dialog);
        new Thread(loader).start();
        dialog.setVisible(true);
    }

    /**
     * Sets which popup items are visible for the current selection; rootSelected is true both when
     * nothing is selected and when only the tree root is selected, and a visible status popup is
     * hidden first.
     */
    static void updatePopupMenu(SyncrifyClient client) {
        TreePath selectionPath = client.fileTree.getSelectionPath();
        FileNode node = client.getSelectedNode();
        boolean rootSelected = !(selectionPath != null && selectionPath.getPath().length != 1);
        if (client.statusPopup != null && client.statusPopup.isVisible()) {
            client.statusPopup.setVisible(false);
        }
        // Remove and edit-filter show only for two-element paths, but the next block sets remove
        // visibility again by node type, so for example a type 2 node at depth 2 ends with remove
        // hidden.
        if (selectionPath != null && selectionPath.getPath().length == 2) {
            client.removeFolderMenuItem.setVisible(true);
            client.editFilterMenuItem.setVisible(true);
        } else {
            client.removeFolderMenuItem.setVisible(false);
            client.editFilterMenuItem.setVisible(false);
        }
        boolean hasChildren = node != null && node.getChildCount() > 0;
        File file = client.getFileForPath(selectionPath);
        client.restorePluginMenuItem.setVisible(node != null && node.getType() == 2);
        client.removeFolderMenuItem.setVisible(node != null && node.getType() != 2);
        client.addFolderMenuItem.setVisible(rootSelected || node != null && node.getType() != 2);
        client.fileVersionsMenuItem.setVisible(false);
        client.pluginMenu.setVisible(rootSelected || node != null && node.getType() == 2);
        client.folderDiffMenuItem.setVisible(!rootSelected);
        client.backupFolderMenuItem.setVisible(!rootSelected);
        client.viewFileMenuItem.setVisible(!rootSelected);
        client.restoreFileMenuItem.setVisible(!rootSelected);
        client.restoreFolderMenuItem.setVisible(!rootSelected);
        // The restore-folder label is reset on every call, so a plugin's custom label does not
        // carry over to the next selection.
        client.restoreFolderMenuItem.setText(Messages.getInstance().get("PPM_RESTORE_SELECTED_FOLDER"));
        RestorePlugin plugin;
        if (node != null && node.getUserObject() instanceof RestorePlugin
                && (plugin = (RestorePlugin) node.getUserObject()).getRestoreLabel() != null) {
            client.restoreFolderMenuItem.setText(plugin.getRestoreLabel());
        }
        // For non-root selections, the resolved file decides the final items: null hides all five,
        // a directory or a node with children shows the folder items, and a regular file shows the
        // file items plus versions; a path that is neither keeps the visibility set above.
        if (!rootSelected) {
            if (file == null) {
                client.viewFileMenuItem.setVisible(false);
                client.restoreFileMenuItem.setVisible(false);
                client.folderDiffMenuItem.setVisible(false);
                client.restoreFolderMenuItem.setVisible(false);
                client.backupFolderMenuItem.setVisible(false);
                return;
            }
            if (file.isDirectory() || hasChildren) {
                client.viewFileMenuItem.setVisible(false);
                client.restoreFileMenuItem.setVisible(false);
                client.folderDiffMenuItem.setVisible(true);
                client.restoreFolderMenuItem.setVisible(true);
                client.backupFolderMenuItem.setVisible(true);
                return;
            }
            if (file.isFile()) {
                client.viewFileMenuItem.setVisible(true);
                client.restoreFileMenuItem.setVisible(true);
                client.folderDiffMenuItem.setVisible(false);
                client.fileVersionsMenuItem.setVisible(true);
                client.restoreFolderMenuItem.setVisible(false);
                client.backupFolderMenuItem.setVisible(false);
            }
        }
    }

    /**
     * Passes the path through unchanged to the client's resolvePath.
     */
    static String resolvedPathOf(SyncrifyClient client, String path) {
        return client.resolvePath(path);
    }

    /**
     * Passes node, file and list to the client's loadChildNodes; the tracker is not forwarded.
     */
    static void loadChildren(SyncrifyClient client, FileNode node, File file, List list, ProgressTracker tracker) {
        client.loadChildNodes(node, file, list);
    }

    static void setStopRequested(SyncrifyClient client, boolean flag) {
        client.stopRequested = true;
    }
}
