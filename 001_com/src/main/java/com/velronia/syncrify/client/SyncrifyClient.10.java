package com.velronia.syncrify.client;

import com.velronia.version.BuildInfo;
import com.velronia.syncrify.client.plugin.RestorePlugin;
import com.velronia.syncrify.client.plugin.RestoreChoice;
import com.velronia.syncrify.client.plugin.exchange.ExchangeRestoreDialog;
import com.velronia.syncrify.client.plugin.mysql.MySqlRestoreDialog;
import com.velronia.syncrify.client.plugin.sqlserver.SqlServerRestoreDialog;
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
import javax.swing.JTextField;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.TreePath;
import logging.AppLog;
import com.velronia.crypto.FileUtils;
import b.StatusListener;
import ui.BackupProgressListener;
import com.velronia.syncrify.client.FileDropTree;

public class SyncrifyClient 
  extends JFrame 
  implements BackupCompletionListener, 
             ProfileListener, BackupProgressListener, KeyListener, TreeWillExpandListener 
{    
  /**
   * Name the server reserves; createProfile refuses it, ignoring case.
   */
  public static final String RESERVED_PROFILE_NAME     = FileUtils.decode("DR@DKO^DQNL^NM");
  /**
   * The PID file name can be overridden with the system property client.pid.file and defaults to
   * "client.pid".
   */
  public static final String CLIENT_PID_FILE_VALUE     = System.getProperty("client.pid.file", "client.pid");

  public static String abortButtonText  = null;
  public static String backupButtonText;
  public static String abortButtonText2;
  public static String clientConfigPath;

  private static String       backupTooltip      = null;

  public static String backupDirectory = null;

  static SyncrifyClient instance = null;
  /**
   * -1 means no profile is selected.
   */
  static int selectedProfileIndex  = -1;

  
  JCheckBox 
    checkSunday,
    checkMonday,
    checkTuesday,
    checkWednesday,
    checkThursday,  
    checkFriday,
    checkSaturday;

  private JPanel contentPanel;
  private JLabel lastRunLabel;
  
  List<IncludedFileHolder> includedFileHolders = new ArrayList<IncludedFileHolder>();
  private List<ExcludedFileHolder> excludedFileHolders = new ArrayList<ExcludedFileHolder>();
  private List<RestorePlugin> plugins          = new ArrayList<RestorePlugin>();

  JButton applyButton;

  DefaultComboBoxModel<String> profileComboModel = new DefaultComboBoxModel<String>();
  JComboBox<String> profileCombo = new JComboBox<String>( profileComboModel );
  private JPanel leftPanel = new JPanel();

  /**
   * -1 means no included folder is selected; editFilter checks the range before use.
   */
  int selectedFolderIndex            = -1;

  
  JMenuItem backupMenuItem,
            contextMenuItem2,
      contextMenuItem3,
      contextMenuItem4,
      contextMenuItem5,
      restoreFolderItem,
      contextMenuItem7,
      blockDiffItem, 
      contextMenuItem9, contextMenuItem10;
  
  JMenu contextSubMenu;
      
  private JMenuItem contextMenuItem12;
  
  // Profile Settings variables (start)
  JTextField profileNameField;
  JTextField destinationField;
  
  JTextField emailField;
  JPasswordField passwordField;

  String lastBrowseDir = null;

  
  JCheckBox  versioningBox = null;  
  // Profile Settings variables (end)
  
  PluginRestoreResult activeProfile = null;  
  FileDropTree fileTree;

  boolean busy;

  DataDiffDialog dataDiffDialog;
  ProfileSettings newProfileState;
  ProgressDialog progressDialog;

  static void applyScheduleSettings(SyncrifyClient client)
  {
    // The schedule is saved against a new profile object that has only the name and the seven day
    // flags, Sunday first.
    BackupProfile profile = new BackupProfile(client.profileNameField.getText());
    profile.setScheduleDays(client.checkSunday.isSelected(), client.checkMonday.isSelected(),
        client.checkTuesday.isSelected(), client.checkWednesday.isSelected(),
        client.checkThursday.isSelected(), client.checkFriday.isSelected(), client.checkSaturday.isSelected());
    client.saveSchedule(profile);
  }

  static void closeWindow(SyncrifyClient client)
  {
    // Posting WINDOW_CLOSING runs the frame's normal close handling, unlike a direct dispose.
    client.getToolkit().getSystemEventQueue().postEvent(new WindowEvent(client, WindowEvent.WINDOW_CLOSING));
  }

  static void loadChildrenFor(SyncrifyClient client, TreePath path)
  {
    client.loadChildren(path);
  }

  static void checkForUpgrade(SyncrifyClient client)
  {
    if (client.getServerAddress(true).trim().length() == 0)
    {
      FileUtils.showInfo(client, Messages.getInstance().getString("MSG_NO_VERSION_AVAILABLE"));
      return;
    }
    int latestVersion = new ServerClient().getLatestVersion(client.getServerAddress(true));
    // An upgrade starts only when the server reports a build above 555 and above the running
    // build; a failed lookup or an older build both end in the same "no version available"
    // message.
    if (latestVersion > 555 && latestVersion > BuildInfo.getInstance().getBuildNumber())
    {
      UpgradeTask task = new UpgradeTask(client);
      // The window is marked busy before the upgrade thread starts, so clearing that state is left
      // to the task.
      FileUtils.setBusy(client, true);
      new Thread(task).start();
      return;
    }
    FileUtils.showInfo(client, Messages.getInstance().getString("MSG_NO_VERSION_AVAILABLE"));
  }

  static void deleteOlderVersions(SyncrifyClient client)
  {
    // A non-null login error stops the request before the confirmation prompt, so no request is
    // sent with incomplete credentials.
    String loginError = client.getLoginError();
    if (loginError != null)
    {
      FileUtils.showError(client, loginError);
      return;
    }
    if (FileUtils.confirm(client, Messages.getInstance().getString("PROMPT_DELETE_OLDER_VERSION")))
    {
      try
      {
        String url = client.getServerUrl(true);
        Map<String, String> params = new HashMap<String, String>();
        params.put("operation", "cu");
        params.put("uid", client.emailField.getText().trim());
        // The password is sent as plain form text to the URL from getServerUrl(true).
        params.put("pwd", new String(client.passwordField.getPassword()));
        // "dov" with the profile name asks the server to drop older versions of that profile only,
        // while deleteAllFiles sends "def" with no profile name.
        params.put("st", "dov");
        params.put("pn", client.profileNameField.getText().trim());
        String response = new HttpPoster().post(url, params);
        if (response != null)
        {
          String code = response.trim();
          // Server reply codes: "100" is success and "001" is a failed login; any other non-null
          // text is shown as a generic failure. A null reply is logged and reported as an
          // unexpected response.
          if (code.equals("100"))
          {
            client.displayInfoMessage(Messages.getInstance().getString("LBL_SUCCESS"));
            return;
          }
          if (code.equals("001"))
          {
            client.displayError(Messages.getInstance().getString("ERROR_AUTH_FAILED"));
            return;
          }
          client.displayError(Messages.getInstance().getString("LBL_EMAIL_FAILURE"));
          return;
        }
        AppLog.log(40000, client, "Fetch URL returned null.");
        client.displayError(Messages.getInstance().getString("ERROR_UNEXPECTED_RESP_FROM_SERVER"));
        return;
      }
      catch (IOException e)
      {
        client.displayError(Messages.getInstance().getString("ERROR_UNABLE_TO_CONNECT_TO_SERVER",
            client.getServerAddress(true)) + " - " + e.getMessage());
        return;
      }
      catch (NumberFormatException e)
      {
        client.displayError(Messages.getInstance().getString("ERROR_UNEXPECTED_RESP_FROM_SERVER"));
        return;
      }
    }
  }

  static void deleteAllFiles(SyncrifyClient client)
  {
    String loginError = client.getLoginError();
    if (loginError != null)
    {
      FileUtils.showError(client, loginError);
      return;
    }
    if (FileUtils.confirm(client, Messages.getInstance().getString("PROMPT_DELETE_EVERY_FILE")))
    {
      try
      {
        String url = client.getServerUrl(true);
        Map<String, String> params = new HashMap<String, String>();
        params.put("operation", "cu");
        params.put("uid", client.emailField.getText().trim());
        params.put("pwd", new String(client.passwordField.getPassword()));
        params.put("st", "def");
        String response = new HttpPoster().post(url, params);
        if (response != null)
        {
          String code = response.trim();
          if (code.equals("100"))
          {
            client.displayInfoMessage(Messages.getInstance().getString("LBL_SUCCESS"));
            return;
          }
          if (code.equals("001"))
          {
            client.displayError(Messages.getInstance().getString("ERROR_AUTH_FAILED"));
            return;
          }
          client.displayError(Messages.getInstance().getString("LBL_EMAIL_FAILURE"));
          return;
        }
        AppLog.log(40000, client, "Fetch URL returned null.");
        client.displayError(Messages.getInstance().getString("ERROR_UNEXPECTED_RESP_FROM_SERVER"));
        return;
      }
      catch (IOException e)
      {
        client.displayError(Messages.getInstance().getString("ERROR_UNABLE_TO_CONNECT_TO_SERVER",
            client.getServerAddress(true)) + " - " + e.getMessage());
        return;
      }
      catch (NumberFormatException e)
      {
        client.displayError(Messages.getInstance().getString("ERROR_UNEXPECTED_RESP_FROM_SERVER"));
        return;
      }
    }
  }

  static String serverAddressOf(SyncrifyClient client, boolean usePreferred)
  {
    return client.getServerAddress(usePreferred);
  }

  static void startBackgroundAction(SyncrifyClient client)
  {
    BackgroundAction action = new BackgroundAction(client);
    new Thread(action).start();
  }

  static void showOptions(SyncrifyClient client)
  {
    OptionsDialog dialog = new OptionsDialog(client);
    dialog.showDialog();
  }

  static void createProfile(SyncrifyClient client)
  {
    String server = client.getServerAddress(false);
    String userId = client.emailField.getText().trim();
    String password = new String(client.passwordField.getPassword());
    NewProfileDialog dialog = new NewProfileDialog(client);
    if (dialog.showDialog(server, userId, password))
    {
      String profileName = dialog.getProfileName();
      String newServer = dialog.getServer();
      String newUserId = dialog.getUserId();
      String newPassword = dialog.getPassword();
      if (profileName != null && profileName.length() != 0)
      {
        FileUtils.setBusy(client, true);
        // Spaces become underscores before any comparison, so "My Docs" is checked against the
        // server as "My_Docs" and stored in the combo under that name.
        String newProfileName = profileName.replace(' ', '_');
        StringBuffer errors = new StringBuffer();
        List<?> serverProfiles = new ServerClient().listProfiles(newServer, newUserId, newPassword, false, errors);
        // A null list means the server could not be reached; an empty list means no profiles exist
        // and the name is accepted. The busy state is cleared on both paths.
        if (serverProfiles == null)
        {
          FileUtils.showError(client, Messages.getInstance().getString("ERROR_UNABLE_TO_CONNECT_TO_SERVER", newServer));
          FileUtils.setBusy(client, false);
          dialog.dispose();
          return;
        }
        // look for the reserved name or an existing profile of the same name on the server
        boolean existsOnServer = false;
        boolean reservedName = false;
        StringBuffer buffer = new StringBuffer(1024);
        buffer.append(RESERVED_PROFILE_NAME);
        for (int i = 0; i < serverProfiles.size(); i++)
        {
          String serverProfile = (String) serverProfiles.get(i);
          // Reserved-name match is checked before the duplicate match, and the loop stops at the
          // first hit, so a server list holding both reports only the reserved name. The server
          // entry is trimmed here but not in the duplicate test below.
          if (serverProfile.trim().equalsIgnoreCase(buffer.toString()))
          {
            reservedName = true;
            break;
          }
          if (serverProfile.equalsIgnoreCase(newProfileName))
          {
            existsOnServer = true;
            break;
          }
        }
        FileUtils.setBusy(client, false);
        if (reservedName)
        {
          buffer.setLength(0);
          buffer.append(Messages.getInstance().getString(Messages.getKey(1)));
          FileUtils.showError(client, buffer.toString());
          dialog.dispose();
          return;
        }
        // The new name is added and selected before the server profile is applied, so the apply
        // runs with the new entry already current; if it fails, the entry is removed again and
        // selection falls back to the first item.
        client.profileComboModel.addElement(newProfileName);
        client.profileCombo.setSelectedIndex(client.profileComboModel.getSize() - 1);
        // The server profile is fetched and applied only when the name already exists there and
        // the user chose to load it; a new name skips the fetch and keeps the server, user and
        // password typed in the dialog.
        if (existsOnServer && dialog.isLoadExisting()
            && !client.applyServerProfile(fetchProfileXml(dialog.getServer(), dialog.getUserId(), dialog.getPassword(), newProfileName, true)))
        {
          client.profileComboModel.removeElement(newProfileName);
          if (client.profileCombo.getItemCount() > 0)
          {
            client.profileCombo.setSelectedIndex(0);
          }
          client.applyButton.setEnabled(false);
          return;
        }
        client.destinationField.setText(newServer);
        client.emailField.setText(newUserId);
        client.passwordField.setText(newPassword);
        // Option 15 selects loading a blank profile; otherwise the view is refreshed from the
        // fields just set.
        if (client.isOptionSet(15))
        {
          client.loadProfile((BackupProfile) null);
        }
        else
        {
          client.refreshProfileView();
        }
        // A fresh ProfileSettings marks the profile as new before the tree is rebuilt.
        client.newProfileState = new ProfileSettings();
        client.refreshTree(false);
        FileUtils.showInfo(client, Messages.getInstance().getString("MSG_PROFILE_CREATED"));
        dialog.dispose();
        return;
      }
      dialog.dispose();
      return;
    }
  }

  static void deleteProfile(SyncrifyClient client)
  {
    String profileName = client.getSelectedProfileName();
    if (client.askQuestion(Messages.getInstance().getString("PROMPT_DELETE_PROFILE", profileName)))
    {
      DeleteProfileTask task = new DeleteProfileTask(client, profileName, client);
      new Thread(task).start();
    }
  }

  static void browseAndAddFile(SyncrifyClient client)
  {
    // The first browse starts in the working directory; after that it starts from lastBrowseDir.
    if (client.lastBrowseDir == null)
    {
      client.lastBrowseDir = System.getProperty("user.dir");
    }
    // The chooser reads its title from this system property, so it is set right before the call.
    System.setProperty("velronia.jfilechooser.title", Messages.getInstance().getString("PPM_ADD_FILE_FOLDER"));
    File file = FileUtils.chooseFile(client, client.lastBrowseDir, "", false, 3);
    if (file != null)
    {
      client.addFileOrFolder(file);
    }
  }

  static void backupSelectedItem(SyncrifyClient client)
  {
    TreePath selectionPath = client.fileTree.getSelectionPath();
    if (selectionPath == null)
    {
      FileUtils.showError(client, Messages.getInstance().getString("PROMPT_NO_FILE_SELECTED_B4_BACKUP"));
      return;
    }
    File file = client.getFileForPath(selectionPath);
    if (file == null)
    {
      FileUtils.showError(client, Messages.getInstance().getString("PROMPT_INVALID_SEL_B4_BACKUP"));
      return;
    }
    // Element 1 of the path is the top-level folder under the tree root, used as the base for the
    // selected item. This needs a path of at least two elements, which a non-null file implies for
    // a selection below the root.
    client.backupSelection(file, new File(selectionPath.getPath()[1].toString()), true, true);
  }

  static void restoreSelectedFile(SyncrifyClient client)
  {
    TreePath selectionPath = client.fileTree.getSelectionPath();
    if (selectionPath == null)
    {
      FileUtils.showError(client, Messages.getInstance().getString("PROMPT_NO_FILE_SELECTED_B4_RESTORE"));
      return;
    }
    File file = client.getFileForPath(selectionPath);
    if (file == null)
    {
      FileUtils.showError(client, Messages.getInstance().getString("PROMPT_INVALID_SEL_B4_RESTORE"));
      return;
    }
    RestoreFileTask task = new RestoreFileTask(client, file, selectionPath);
    new Thread(task).start();
  }

  static void restoreSelectedFolder(SyncrifyClient client)
  {
    TreePath selectionPath = client.fileTree.getSelectionPath();
    if (selectionPath == null)
    {
      FileUtils.showError(client, Messages.getInstance().getString("PROMPT_NO_FILE_SELECTED_B4_BACKUP"));
      return;
    }
    File file = client.getFileForPath(selectionPath);
    if (file == null)
    {
      FileUtils.showError(client, Messages.getInstance().getString("PROMPT_INVALID_SEL_B4_BACKUP"));
      return;
    }
    // A restore is started only when no task is running; otherwise the request is ignored without
    // a message.
    if (client.getActiveTaskCount() <= 0)
    {
      // Node type 2 is a plugin node. Its restore goes through a plugin-specific dialog instead of
      // the folder dialog below.
      if (client.getSelectedNode().getNodeType() == 2)
      {
        // plugin node: let the plugin's own dialog pick what to restore
        FileTreeNode node = client.getSelectedNode();
        if (node != null && node.getNodeType() == 2)
        {
          RestorePlugin plugin = (RestorePlugin) node.getUserObject();
          // A plugin with no versioning info has nothing to restore from, so the request is only
          // logged.
          if (plugin.getVersioningInfo(null) == null)
          {
            AppLog.log(40000, client, "Versioning is NOT available for the selected plugin. " + plugin.getName());
            return;
          }
          BackupProfile profile = new BackupProfile(client.getSelectedProfileName());
          RestoreChoice choice;
          // Plugin type 1 uses the SQL Server dialog, 3 MySQL and 4 Exchange. Type 2 is a pre/post
          // plugin and cannot be restored; any other type is logged as invalid.
          if (plugin.getType() == 1)
          {
            SqlServerRestoreDialog restoreDialog = new SqlServerRestoreDialog(client);
            choice = restoreDialog.selectRestorePoint(profile, plugin);
            restoreDialog.dispose();
          }
          else if (plugin.getType() == 3)
          {
            MySqlRestoreDialog restoreDialog = new MySqlRestoreDialog(client);
            choice = restoreDialog.selectRestorePoint(profile, plugin);
            restoreDialog.dispose();
          }
          else
          {
            if (plugin.getType() == 2)
            {
              AppLog.log(40000, client, "Cannot restore a pre/post plugin ");
              return;
            }
            if (plugin.getType() != 4)
            {
              AppLog.log(40000, client, "Invalid plugin type encountered. Plugin type: " + plugin.getType());
              return;
            }
            ExchangeRestoreDialog restoreDialog = new ExchangeRestoreDialog(client);
            choice = restoreDialog.selectRestorePoint(profile, plugin);
            restoreDialog.dispose();
          }
          if (choice.isAccepted())
          {
            RestoreOptions options = new RestoreOptions();
            options.setOriginalFolderPath(file.getAbsolutePath());
            options.setRecursive(true);
            options.setVersioningEnabled(client.versioningBox.isSelected());
            // Option value 2 and an unchanged restore folder are fixed for plugin restores,
            // because the target folder is always the plugin's own backup folder.
            options.setOptions((short) 2);
            options.setRestoreFolderChanged(false);
            // With no restore point chosen, no date is set, so the restore is not limited to a
            // date.
            if (choice.getRestorePoint() != null)
            {
              options.setDateToGoBack(choice.getRestorePoint().toDate(profile.getSettings()));
            }
            File pluginFolder = plugin.getBackupFolder();
            // The plugin id is added to a throwaway profile so the restore covers this plugin
            // only.
            profile.getPluginIds().add(plugin.getId());
            client.startRestore(profile, pluginFolder, file, options, plugin);
          }
        }
        return;
      }
      RestoreOptions options = new RestoreOptions();
      RestoreFolderDialog restoreDialog = new RestoreFolderDialog(client);
      options.setOriginalFolderPath(file.getAbsolutePath());
      options.setRecursive(true);
      options.setVersioningEnabled(client.versioningBox.isSelected());
      File topFolder = new File(selectionPath.getPath()[1].toString());
      if (restoreDialog.showDialog(options))
      {
        // Busy state is cleared before the restore begins, so the task can set it again.
        client.busy = false;
        client.setBusyState(false, false);
        // A changed target folder goes through startRestore with the chosen options; otherwise
        // files are restored in place by RestoreFolderTask, which only takes the recursive flag.
        if (options.isRestoreFolderChanged())
        {
          client.startRestore(new BackupProfile(client.getSelectedProfileName()), topFolder, file, options, null);
          return;
        }
        boolean recursive = options.isRecursive();
        // The target folder is created if missing so the restore has somewhere to write.
        if (!file.exists())
        {
          file.mkdirs();
        }
        RestoreFolderTask task = new RestoreFolderTask(client, topFolder, file, recursive, null);
        new Thread(task).start();
      }
    }
  }

  static void editFilter(SyncrifyClient client)
  {
    // selectedFolderIndex is -1 when nothing is selected, so this range check also covers "no
    // folder"; out-of-range values are only logged.
    if (client.selectedFolderIndex >= 0 && client.selectedFolderIndex < client.includedFileHolders.size())
    {
      IncludedFileHolder holder = client.includedFileHolders.get(client.selectedFolderIndex);
      String filter = FileUtils.prompt(client, Messages.getInstance().getString("PROMPT_SEL_FILTER"), holder.getFilter());
      if (filter != null)
      {
        holder.setFilter(filter);
        client.refreshTree(true);
        TreePath selectionPath = client.fileTree.getSelectionPath();
        Object lastPathComponent;
        if (selectionPath != null && (lastPathComponent = selectionPath.getLastPathComponent()) != null
            && lastPathComponent instanceof FileTreeNode)
        {
          FileTreeNode node = (FileTreeNode) lastPathComponent;
          // Cached children are dropped so the node is rebuilt with the new filter on its next
          // expansion. Folder nodes (type 1) get a placeholder child so they still show an expand
          // handle, and the node is collapsed so re-expanding reloads it.
          node.removeAllChildren();
          // placeholder child keeps the folder node expandable
          if (node.getNodeType() == 1)
          {
            node.add(new FileTreeNode("Totally Garbage Node"));
          }
          client.fileTree.collapsePath(selectionPath);
        }
      }
      return;
    }
    AppLog.log(40000, client, "Value of includedFolderIndex > the size of includedFileHolders.");
  }

  static void showDataDiffReport(SyncrifyClient client)
  {
    TreePath selectionPath = client.fileTree.getSelectionPath();
    if (selectionPath == null)
    {
      FileUtils.showError(client, Messages.getInstance().getString("PROMPT_4_DATA_DIFF_REP"));
      return;
    }
    String selectedName = selectionPath.getLastPathComponent().toString();
    client.dataDiffDialog = new DataDiffDialog(selectedName);
    client.dataDiffDialog.setLocationRelativeTo(instance);
    client.dataDiffDialog.setVisible(true);
  }

  /**
   * The dialog is shown after the loader thread starts, so the versions are filled in while it is
   * open.
   */
  static void showFileVersions(SyncrifyClient client)
  {
    TreePath selectionPath = client.fileTree.getSelectionPath();
    FileVersionsDialog dialog = new FileVersionsDialog(client.getFileForPath(selectionPath));
    dialog.setLocationRelativeTo(instance);
    FileVersionsLoader loader = new FileVersionsLoader(client, selectionPath, dialog);
    new Thread(loader).start();
    dialog.setVisible(true);
  }

  static void updateContextMenu(SyncrifyClient client)
  {
    TreePath selectionPath = client.fileTree.getSelectionPath();
    FileTreeNode node = client.getSelectedNode();
    // A null selection counts as the root, so a right-click on empty space shows the root menu.
    boolean rootSelected = selectionPath == null || selectionPath.getPath().length == 1;
    // An open progress dialog is hidden whenever the menu is rebuilt.
    if (client.progressDialog != null && client.progressDialog.isVisible())
    {
      client.progressDialog.setVisible(false);
    }
    // Items 2 and 10 are first shown only for top-level entries (path length 2). Item 2 is then
    // reset from the node type alone, so the value set here stands only for item 10.
    if (selectionPath != null && selectionPath.getPath().length == 2)
    {
      client.contextMenuItem2.setVisible(true);
      client.contextMenuItem10.setVisible(true);
    }
    else
    {
      client.contextMenuItem2.setVisible(false);
      client.contextMenuItem10.setVisible(false);
    }
    boolean hasChildren = node != null && node.getChildCount() > 0;
    File file = client.getFileForPath(selectionPath);
    client.contextMenuItem7.setVisible(node != null && node.getNodeType() == 2);
    client.contextMenuItem2.setVisible(node != null && node.getNodeType() != 2);
    client.contextMenuItem9.setVisible(rootSelected || node != null && node.getNodeType() != 2);
    // Block diff starts hidden and is shown only for a plain file.
    client.blockDiffItem.setVisible(false);
    client.contextSubMenu.setVisible(rootSelected || node != null && node.getNodeType() == 2);
    client.contextMenuItem5.setVisible(!rootSelected);
    client.backupMenuItem.setVisible(!rootSelected);
    client.contextMenuItem3.setVisible(!rootSelected);
    client.contextMenuItem4.setVisible(!rootSelected);
    client.restoreFolderItem.setVisible(!rootSelected);
    // The restore label is reset every time so a plugin's own text does not carry over to the next
    // node.
    client.restoreFolderItem.setText(Messages.getInstance().getString("PPM_RESTORE_SELECTED_FOLDER"));
    RestorePlugin plugin;
    if (node != null && node.getUserObject() instanceof RestorePlugin
        && (plugin = (RestorePlugin) node.getUserObject()).getRestoreMenuText() != null)
    {
      client.restoreFolderItem.setText(plugin.getRestoreMenuText());
    }
    // Below the root the visible items depend on the file: no file hides the file and folder
    // actions; a directory or a node with children gets folder actions; a plain file gets file
    // actions. A path that is neither a directory nor a file keeps the values set above.
    if (!rootSelected)
    {
      if (file == null)
      {
        client.contextMenuItem3.setVisible(false);
        client.contextMenuItem4.setVisible(false);
        client.contextMenuItem5.setVisible(false);
        client.restoreFolderItem.setVisible(false);
        client.backupMenuItem.setVisible(false);
        return;
      }
      if (file.isDirectory() || hasChildren)
      {
        client.contextMenuItem3.setVisible(false);
        client.contextMenuItem4.setVisible(false);
        client.contextMenuItem5.setVisible(true);
        client.restoreFolderItem.setVisible(true);
        client.backupMenuItem.setVisible(true);
        return;
      }
      if (file.isFile())
      {
        client.contextMenuItem3.setVisible(true);
        client.contextMenuItem4.setVisible(true);
        client.contextMenuItem5.setVisible(false);
        client.blockDiffItem.setVisible(true);
        client.restoreFolderItem.setVisible(false);
        client.backupMenuItem.setVisible(false);
      }
    }
  }

  static void addChildren(SyncrifyClient client, FileTreeNode node, File file, List list, StatusListener listener)
  {
    client.addChildNodes(node, file, list);
  }
}
