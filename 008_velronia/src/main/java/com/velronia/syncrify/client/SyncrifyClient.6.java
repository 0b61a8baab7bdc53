/*
 * Main window of a backup client: it edits and schedules profiles, shows the files and plugins to
 * back up as a tree, and reports progress from the backup engine. Schedule controls are filled
 * from a ClientProfile or, for legacy profiles, from the ScheduleManager in handler, and
 * migrateOldScheduler moves those legacy schedules into the profiles. Tree paths become local
 * files through pathFromNodes, which drives file lookups and the version dialog. The add and edit
 * plugin actions store plugins in folderList and add tree nodes. Edits enable actionButton. Copy
 * callbacks from other threads are moved onto the Swing event thread before touching the UI.
 */
package com.velronia.syncrify.client;

import com.velronia.a.error.ConfigException;
import com.velronia.syncrify.client.FileDropTree;
import com.velronia.common.gui.FileTreeOwner;
import com.velronia.archive.GlobalUtils;
import com.velronia.archive.OsDetector;
import com.velronia.logging.ActivityLog;
import com.velronia.syncrify.client.plugin.RestorePlugin;
import com.velronia.syncrify.client.exchange.ExchangePlugin;
import com.velronia.syncrify.client.exchange.ExchangeSettings;
import com.velronia.syncrify.client.exchange.ExchangeSettingsDialog;
import com.velronia.syncrify.client.plugin.generic.PluginBase;
import com.velronia.syncrify.client.plugin.generic.PluginConfig;
import com.velronia.syncrify.client.plugin.generic.PluginSettingsDialog;
import com.velronia.syncrify.client.mysql.MySqlPlugin;
import com.velronia.syncrify.client.plugin.mysql.MySqlSettings;
import com.velronia.syncrify.client.plugin.mysql.MySqlSettingsDialog;
import com.velronia.syncrify.client.mssql.SqlServerBackupPlugin;
import com.velronia.syncrify.client.mssql.SqlServerSettings;
import com.velronia.syncrify.client.plugin.sqlserver.SqlServerSettingsDialog;
import java.awt.Desktop;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.List;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

/**
 * The frame is also the callback target for tree ownership, file progress, transfers, key events
 * and tree expansion, so the engine and the tree call back into it directly.
 */
public class SyncrifyClient extends JFrame implements FileTreeOwner, FileCallback, TransferListener, KeyListener, TreeWillExpandListener {

   /**
    * Compared with actionButton3's text in checkAbortRequested to tell whether an abort is already
    * being shown as in progress.
    */
   private static String abortingButtonText;
   static String cacheDir;
   private static String backupButtonTooltip;
   static String abortButtonTooltip;
   private static String backupLabel;
   static String addScheduleButtonText;
   static String modifyScheduleButtonText;

   /**
    * Holds one shared SyncrifyClient reference and starts as null.
    */
   static SyncrifyClient instance = null;
   /**
    * Starts at -1, a value that cannot be confused with a real status code reported later.
    */
   static int lastStatusCode = -1;

   // Scheduler
   JCheckBox sundayBox, mondayBox, tuesdayBox, wednesdayBox, thursdayBox, fridayBox, saturdayBox;
   /**
    * The selected index is the hour of day (0 to 23), both when read from a profile and when taken
    * from a legacy schedule time.
    */
   private JComboBox hourCombo = new JComboBox();
   /**
    * Despite its name, this combo's selected index holds the scheduled minute of the hour, as
    * applyScheduleToControls shows.
    */
   private JComboBox maxSizeComboBox = new JComboBox();
   /**
    * Indexes 0 to 3 stand for scheduling types 1, 2, 3 and 4. A legacy type 0 profile shows index
    * 0 when it has a schedule and index 2 when it has none.
    */
   JComboBox filterModeComboBox;
   private JTextField filterDaysField;
   private JLabel statusLabel;
   private JLabel nextRunLabel;

   /**
    * Holds FileEntry objects, the top-level backup entries; keyReleased and serverPathFor look
    * them up by index or by top-level node name.
    */
   List includedFileHolders = new ArrayList();
   /**
    * Holds String paths; removeExcludedPrefix drops every entry that starts with a given prefix.
    */
   List excludedFolders = new ArrayList();
   /**
    * Holds the plugins created by the add actions, in the order they were added.
    */
   private List folderList = new ArrayList();

   JButton actionButton;
   private JPanel buttonPanel;
   private JMenuBar menuBar;

   JComboBox modelComboBox = new JComboBox(comboModel);

   /**
    * Index into includedFileHolders of the entry being edited; -1 means none, so keyReleased then
    * leaves every entry alone.
    */
   int selectedIndex = -1;

   // Tree
   private DefaultMutableTreeNode rootNode = null;
   /**
    * Built with a null root, so the tree shows nothing until a root is set and the model is
    * reloaded.
    */
   DefaultTreeModel treeModel = new DefaultTreeModel(rootNode);

   private JMenuItem autoRunMenuItem;
   JMenu optionsMenu;
   private JMenu menu2;
   JTextField profileNameField;
   JTextField serverField;
   JTextField pathField;
   JTextField userIdField;
   JPasswordField encPasswordField;
   private JPasswordField encPasswordConfirmField;
   JCheckBox checkBox3 = null, checkBox4 = null, checkBox7 = null;
   /**
    * Legacy scheduler that applyScheduleToControls, migrateOldScheduler and updateScheduleButtons
    * query; it must be set before any of them runs.
    */
   ScheduleManager handler = null;
   JButton actionButton1;
   private JButton actionButton2;
   private JTextArea logArea;
   FileDropTree fileTree;
   JButton actionButton3;
   /**
    * Set when the user asks to stop; checkAbortRequested reports it to the running job.
    */
   boolean abortRequested;
   boolean canBackup;
   String encryptionPassword;
   boolean flagU;// use vss
   /**
    * Selects which comma-separated server address currentServerUrl(true) uses, and is exposed
    * through getCounter.
    */
   int counter;

   private JTabbedPane tabbedPane;

   /**
    * registerMacService compares the auto-run menu item text with this to decide which way to
    * switch auto-run.
    */
   private String enableAutoRunText;

   /*
    * Update the scheduling related controls based on the configuration of the
    * specified profile
    */
   private void applyScheduleToControls(ClientProfile profile) {

      // All day boxes are cleared first, so days left over from a previously shown profile never
      // stay ticked.
      sundayBox.setSelected(false);
      mondayBox.setSelected(false);
      tuesdayBox.setSelected(false);
      wednesdayBox.setSelected(false);
      thursdayBox.setSelected(false);
      fridayBox.setSelected(false);
      saturdayBox.setSelected(false);

      // A null profile resets every schedule control to its first entry and blanks both labels.
      if (profile == null) {
         hourCombo.setSelectedIndex(0);
         maxSizeComboBox.setSelectedIndex(0);
         filterModeComboBox.setSelectedIndex(0);
         nextRunLabel.setText("");
         statusLabel.setText("");
         return;
      }

      statusLabel.setText(profile.getLastRanAt() > 0 ? GlobalUtils.formatDateTime(profile.getLastRanAt()) : "Unknown");
      if (profile.getSchedulingType() == 1) {
         try {
            // Days of the week are kept as a bit mask
            sundayBox.setSelected(profile.isScheduledOn(1));
            mondayBox.setSelected(profile.isScheduledOn(2));
            tuesdayBox.setSelected(profile.isScheduledOn(4));
            wednesdayBox.setSelected(profile.isScheduledOn(8));
            thursdayBox.setSelected(profile.isScheduledOn(16));
            fridayBox.setSelected(profile.isScheduledOn(32));
            saturdayBox.setSelected(profile.isScheduledOn(64));

            // Stored minutes are split into hour and minute; for example 570 gives h = 9 and m =
            // 570 - 540 = 30, so the combos show 9 and 30.
            int h = profile.getSchedulerMinutes() / 60, m = profile.getSchedulerMinutes() - h * 60;
            hourCombo.setSelectedIndex(h);
            maxSizeComboBox.setSelectedIndex(m);
         } catch (ConfigException e) {
            reportError(e.getMessage());
         }
         filterModeComboBox.setSelectedIndex(0);
         updateNextRunLabel(profile);
      } else if (profile.getSchedulingType() == 2) {
         // For type 2 the stored scheduler minutes go into the text field as is, with no hour
         // split.
         filterDaysField.setText("" + profile.getSchedulerMinutes());
         filterModeComboBox.setSelectedIndex(1);
         updateNextRunLabel(profile);
      } else if (profile.getSchedulingType() == 3) {
         filterModeComboBox.setSelectedIndex(2);
         nextRunLabel.setText("N/A");
      } else if (profile.getSchedulingType() == 4) {
         filterModeComboBox.setSelectedIndex(3);
         nextRunLabel.setText("N/A");
      } else if (profile.getSchedulingType() == 0) {

         // Type 0 profiles keep their time in the legacy scheduler; a found schedule is shown as
         // every day at that hour and minute.
         if (handler.hasSchedule(profile.getProfileName())) {
            long time = handler.getScheduledTime(profile.getProfileName());

            sundayBox.setSelected(true);
            mondayBox.setSelected(true);
            tuesdayBox.setSelected(true);
            wednesdayBox.setSelected(true);
            thursdayBox.setSelected(true);
            fridayBox.setSelected(true);
            saturdayBox.setSelected(true);

            Calendar c = new GregorianCalendar();
            c.setTimeInMillis(time);
            hourCombo.setSelectedIndex(c.get(Calendar.HOUR_OF_DAY));
            maxSizeComboBox.setSelectedIndex(c.get(Calendar.MINUTE));
            filterModeComboBox.setSelectedIndex(0);
            nextRunLabel.setText(GlobalUtils.formatDateTime(time));

         } else {

            // No schedule found: show the profile as manual
            filterModeComboBox.setSelectedIndex(2);
            nextRunLabel.setText("N/A");
         }
      }
   }

   /*
    * Trims the user name, puts it in place of %USER_NAME% in the server
    * address and strips a trailing "/" or "/app" from the server address.
    */
   protected final void normalizeServerFields() {
      // The trimmed name is written back first so the substitution below and later reads of the
      // field see the same value.
      userIdField.setText(userIdField.getText().trim());

      String userName = userIdField.getText();
      String hostName = serverField.getText();
      if (userName != null && userName.trim().length() != 0 && hostName != null && hostName.indexOf("%USER_NAME%") != -1) {
         // The user name has '@', '.' and '_' removed before it replaces %USER_NAME%; "a.b@c"
         // becomes "abc".
         hostName = GlobalUtils.replaceAll(hostName, "%USER_NAME%", GlobalUtils.removeChar(GlobalUtils.removeChar(GlobalUtils.removeChar(userName, '@'), '.'), '_'));
         serverField.setText(hostName);
      }

      // The field is read again here because the substitution above may have changed it.
      hostName = serverField.getText();
      if (hostName.endsWith("/")) {
         serverField.setText(hostName.substring(0, hostName.length() - 1));
      }
      // This test uses the text as it was before the slash was stripped, so "host/app" becomes
      // "host" while "host/app/" only loses its last slash.
      if (hostName.endsWith("/app")) {
         serverField.setText(hostName.substring(0, hostName.length() - 4));
      }
   }

   /*
    * Open the specified file for writing. It also writes the header section of
    * the report right away.
    */
   private PrintWriter openDiffReportWriter(File reportFile) throws FileNotFoundException {
      // The writer is returned still open and the caller must close it; only the header is written
      // here, and only when the resource exists.
      PrintWriter out = new PrintWriter(reportFile);
      InputStream in;
      if ((in = getClass().getResourceAsStream(resolveResourcePath("/resources/FileDiffReportHeader.htm"))) != null) {
         String buffer = GlobalUtils.readStream(in);
         Hashtable hashtable = new Hashtable();
         hashtable.put("ReportDate", GlobalUtils.currentTimestamp());
         // Placeholders marked with "##" in the header template are replaced from the table, here
         // only ReportDate with the current timestamp.
         buffer = GlobalUtils.expandVariables(buffer, hashtable, "##");
         out.println(buffer);
      }
      return out;
   }

   /*
    * Builds the local file for the given tree nodes. Returns null for the root
    * alone or for a plugin node without a source file.
    */
   public static File pathFromNodes(Object[] nodes) {
      // A path holding only the root has no file behind it.
      if (nodes.length <= 1) {
         return null;
      }

      StringBuffer fullName = new StringBuffer();
      // Start from 1 because node 0 is the root
      for (int i = 1; i < nodes.length; i++) {
         // Every node after the root must be a FileTreeNode, or this cast throws
         // ClassCastException.
         FileTreeNode ftn = (FileTreeNode) nodes[i];

         // Kind 0 is appended with no separator after it, so it ends the name; for example [root,
         // folder "docs", file "a.txt"] gives "docs" + FILE_SEPARATOR + "a.txt".
         if (ftn.getKind() == 0) {
            fullName.append(nodes[i].toString());
            continue;
         }

         if (ftn.getKind() == 1) {
            fullName.append(nodes[i].toString())
                    .append(GlobalUtils.FILE_SEPARATOR);
            continue;
         }

         // Plugin node: the path restarts at the plugin's source file
         if (ftn.getKind() == 2) {
            // Anything gathered before a plugin node is discarded; the plugin's source folder
            // becomes the new base, followed by "/".
            fullName.setLength(0);
            RestorePlugin item = (RestorePlugin) ftn.getUserObject();
            File backupFolder;

            // A plugin with no source file cannot be mapped to a local file, so the whole path
            // yields null.
            if ((backupFolder = item.getSourceFile()) == null) {
               return null;
            }
            fullName.append(backupFolder.getAbsolutePath())
                    .append("/");
         }
      }

      return new File(fullName.toString());
   }

   private File fileForPath(TreePath path) {
      if (path == null) {
         return null;
      }
      Object[] list = path.getPath();
      return pathFromNodes(list);
   }

   @Override
   public final int getCounter() {
      return counter;
   }

   private String serverPathFor(TreePath path, File file) {

      // nodes[1] is the top-level entry name, so the path must have at least two nodes;
      // ClientProfile.resolveServerPath matches it against includedFileHolders.
      Object[] nodes = path.getPath();
      String userObject1 = nodes[1].toString(); // nodes[0] is the root node
      return ClientProfile.resolveServerPath(includedFileHolders, userObject1, file);
   }

   /*
    * Return a profile name based on the 'Backup Model' text. It substitutes
    * the spaces with underscores.
    */
   final String getModelName() {

      // With nothing selected the name defaults to "Big_File".
      if (modelComboBox.getSelectedItem() == null) {
         return "Big_File";
      }

      String s = modelComboBox.getSelectedItem().toString();
      // Spaces become underscores, so a selection shown as "Big File" gives "Big_File".
      s = s.replace(' ', '_');

      return s;
   }

   /**
    * Returns null when nothing is selected or the selected component is not a FileTreeNode, so
    * callers only need a null check.
    */
   final FileTreeNode getSelectedNode() {

      if (fileTree.getSelectionPath() == null) {
         return null;
      }

      if (!(fileTree.getSelectionPath().getLastPathComponent() instanceof FileTreeNode)) {
         return null;
      }

      return (FileTreeNode) fileTree.getSelectionPath().getLastPathComponent();
   }

   /**
    * With useQuery true only the address at index counter of the comma-separated server list is
    * used. At most one trailing "/" is removed in either case.
    */
   private String currentServerUrl(boolean useQuery) {
      String server;

      if (useQuery) {
         server = ClientProfile.getCommaSeparatedPart(serverField.getText(), counter);
      } else {
         server = serverField.getText();
      }
      if (server.endsWith("/")) {
         return server.substring(0, server.length() - 1);
      }
      return server;
   }

   private String currentAppUrl(boolean useQuery) {
      return currentServerUrl(true) + "/app";
   }

   protected final void updateVssFlag() {
      Messages.getInstance().getString("PROMPT_USE_VSS");
      // VSS is used only when the checkbox is ticked and ClientHome has no home location; enabling
      // actionButton marks the profile as changed.
      flagU = !ClientHome.getInstance().hasHomeLocation() && checkBox7.isSelected();
      actionButton.setEnabled(true);
   }

   protected final void runSeeding() {

      // A positive result from confirmUnsavedProfile stops seeding before the user is asked
      // anything.
      if (confirmUnsavedProfile() > 0) {
         return;
      }

      if (!askYesNo(Messages.getInstance().getString("PROMPT_B4_SEEDING"))) {
         return;
      }

      // The wait cursor covers building the profile and processing the seed list, then is turned
      // back off.
      GlobalUtils.setWaitCursor(this, true);

      String modelName = getModelName();
      ClientProfile dr = new ClientProfile(modelName);

      BackupClient bc = new BackupClient(this);
      bc.processSeedList(dr);
      GlobalUtils.setWaitCursor(this, false);
   }

   protected final void addExchangePlugin() {
      ExchangeSettings setting = new ExchangeSettings();
      PluginConfig config = new PluginConfig();
      ExchangeSettingsDialog dlg = new ExchangeSettingsDialog(this);

      // The dialog fills setting and config in place; on cancel nothing is added to folderList or
      // the tree.
      if (!dlg.showExchangeSettings(setting, config)) {
         return;
      }

      ExchangePlugin plugin = new ExchangePlugin();
      plugin.setSettings(setting);
      plugin.setConfig(config);

      String svrURL = currentServerUrl(true);
      plugin.setEnabled(true);

      // Each add action follows the same steps: store the plugin, enable actionButton, add its
      // node, then reload the model so the tree shows it.
      folderList.add(plugin);
      actionButton.setEnabled(true);
      addNodeFromItem(plugin);
      treeModel.reload();
      fileTree.repaint();
   }

   protected final void addMySqlPlugin() {
      final MySqlSettings setting = new MySqlSettings();
      String svrURL = currentServerUrl(true);
      MySqlSettingsDialog dlg = new MySqlSettingsDialog(this, svrURL);

      if (!dlg.showMySqlSettings(setting)) {
         return;
      }

      MySqlPlugin plugin = new MySqlPlugin();
      plugin.setSettings(setting);
      // The driver jar is fetched from the selected server before the plugin is enabled and added.
      plugin.downloadDriverJar(svrURL);
      plugin.setEnabled(true);

      folderList.add(plugin);
      actionButton.setEnabled(true);
      addNodeFromItem(plugin);
      treeModel.reload();
      fileTree.repaint();
   }

   protected final void addGenericPlugin(boolean mode) {
      PluginConfig config = new PluginConfig();
      // The mode flag is set before the dialog opens, so the dialog starts from it.
      config.setMode(mode);

      PluginSettingsDialog dlg = new PluginSettingsDialog(this);
      if (!dlg.showPluginSettings(config)) {
         return;
      }
      PluginBase plugin = new PluginBase();
      plugin.setConfig(config);

      String svrURL = currentServerUrl(true);
      plugin.setEnabled(true);

      folderList.add(plugin);
      actionButton.setEnabled(true);
      addNodeFromItem(plugin);
      treeModel.reload();
      fileTree.repaint();
   }

   protected final void addSqlServerPlugin() {
      SqlServerSettings setting = new SqlServerSettings();
      String svrURL = currentServerUrl(true);
      SqlServerSettingsDialog dlg = new SqlServerSettingsDialog(this, svrURL);

      if (!dlg.showSqlServerSettings(setting)) {
         return;
      }

      SqlServerBackupPlugin plugin = new SqlServerBackupPlugin();
      plugin.setSettings(setting);
      // The driver library is made available from the selected server before the plugin is enabled
      // and added.
      plugin.ensureDriverLibrary(svrURL);
      plugin.setEnabled(true);

      folderList.add(plugin);
      actionButton.setEnabled(true);
      addNodeFromItem(plugin);
      treeModel.reload();
      fileTree.repaint();
   }

   @Override
   public final boolean checkAbortRequested() {
      // If an abort was requested and the button already shows the aborting text, the abort state
      // is reset first. The value returned is the flag as it stands after that reset.
      if (abortRequested && actionButton3.getText().equals(abortingButtonText)) {
         resetAbortState();
      }

      return abortRequested;
   }

   @Override
   public final boolean isBackupAllowed() {
      return canBackup;
   }

   /**
    * osMask is a bit set: 1 checks for the Windows service executable, 2 checks for the jar on Mac
    * OS X, and 4 forces false when neither check returned early. For example, a mask of 15 returns
    * true only after a successful Windows or Mac check.
    */
   public final boolean isServiceAvailable(int osMask) {
      boolean found = false;

      // Windows
      if ((osMask & 1) == 1) {
         if (OsDetector.isWindows()) {
            // The executable path comes from the "control.panel.service.exe" system property,
            // defaulting to "BMService.exe" relative to the working directory.
            File file = new File(System.getProperty("control.panel.service.exe", "BMService.exe"));
            found = file.exists();
            if (found) {
               return true;
            }
         }
      }

      // Mac OS X
      if ((osMask & 2) == 2) {
         File jarFile = new File(System.getProperty("user.dir", "."), ClientHome.jarTemplateName);
         found = OsDetector.isMacOs() && jarFile.exists();
         if (found) {
            return true;
         }
      }

      if ((osMask & 4) == 4) {
         return false;
      }

      return found;
   }

   @Override
   public void keyPressed(KeyEvent arg0) {
   }

   /*
    * Any typing marks the profile as changed. Text typed in the path field is
    * copied to the selected entry.
    */
   @Override
   public void keyReleased(KeyEvent e) {
      // Only the path field updates the entry, and only while an entry is selected.
      if (e.getSource() == pathField && selectedIndex >= 0) {
         ((FileEntry) includedFileHolders.get(selectedIndex)).setPath(pathField.getText());
      }
      actionButton.setEnabled(true);
   }

   @Override
   public void keyTyped(KeyEvent arg0) {
   }

   private void migrateOldScheduler() {
      // Migration runs only when a service is found on Windows or Mac; with mask 15 every other
      // case returns false at the bit-4 check.
      if (!isServiceAvailable(15)) {
         return;
      }
      // A single try surrounds the whole loop, so the first failure stops migration of the
      // remaining profiles and is only logged.
      try {
         List<String> profileNames = ClientProfile.listProfiles(false);

         for (int i = 0; i < profileNames.size(); i++) {
            ClientProfile tmp = new ClientProfile(profileNames.get(i));
            if (OsDetector.isWindows()) {
               // On Windows a legacy type 0 profile becomes type 1 on every day at the scheduled
               // hour and minute. It is saved before its legacy schedule is removed, so the
               // schedule survives in at least one place.
               if (tmp.isLoaded() && tmp.getSchedulingType() == 0 && handler.hasSchedule(tmp.getProfileName())) {

                  long time = handler.getScheduledTime(tmp.getProfileName());
                  Calendar c = new GregorianCalendar();
                  c.setTimeInMillis(time);

                  tmp.setSchedulerTime(c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));
                  tmp.setSchedule(true, true, true, true, true, true, true);
                  tmp.setSchedulingType(1);
                  tmp.saveProfile(false);
                  ActivityLog.log(20000, this, "Profile " + tmp.getProfileName() + " updated to use Service rather than Windows Scheduler.");
                  handler.removeSchedule(tmp.getProfileName());
               }
            } else if (OsDetector.isMacOs()) {

               // On Mac OS X both type 0 and type 3 profiles with a legacy schedule are
               // candidates.
               if (tmp.isLoaded() && (tmp.getSchedulingType() == 0 || tmp.getSchedulingType() == 3) && handler.hasSchedule(tmp.getProfileName())) {

                  ScheduleDialog logSource = new ScheduleDialog();
                  LaunchdPlist plist = new LaunchdPlist(tmp.getProfileName());
                  boolean imported;

                  // Copy the schedule kept in the plist file into the profile
                  if (!plist.exists()) {
                     imported = false;
                  } else {
                     // Plist backup type 1 carries a day mask plus a time, and type 2 carries an
                     // interval in the minute field; any other type is logged and not imported.
                     int backupType = plist.getBackupType();
                     int hour = plist.getHour();
                     int minute = plist.getMinute();
                     if (backupType == 1) {
                        int days = plist.getDayMask();
                        tmp.setSchedulingType(1);
                        tmp.setSchedulerTime(hour, minute);
                        // Same bit layout as in applyScheduleToControls: bit 1 is Sunday through
                        // bit 64 (0x40) for Saturday.
                        tmp.setSchedule((days & 1) == 1, (days & 2) == 2, (days & 4) == 4, (days & 8) == 8, (days & 0x10) == 16,
                                (days & 0x20) == 32, (days & 0x40) == 64);
                        imported = true;
                     } else if (backupType != 2) {
                        ActivityLog.log(20000, logSource, "Invalid backup type encountered in the plist file. BackupType = " + backupType);
                        imported = false;
                     } else {
                        tmp.setSchedulingType(2);
                        tmp.setSchedulerMinutes(minute);
                        imported = true;
                     }
                  }

                  // The legacy schedule is removed only after a successful import and save; the
                  // log line below is written either way.
                  if (imported) {
                     tmp.saveProfile(false);
                     handler.removeSchedule(tmp.getProfileName());
                  }
                  ActivityLog.log(20000, this, "Profile " + tmp.getProfileName() + " updated to use Service rather than Windows Scheduler.");
               }
            }
         }

      } catch (Throwable e) {
         ActivityLog.log(40000, this, "Unable to migrate older scheduler to service. Error: " + e.getMessage());
      }
   }

   /*
    * Switches the schedule buttons between the add and the modify state.
    */
   private void updateScheduleButtons(boolean addMode) {
      // Without an available scheduler the buttons keep their current state.
      if (!handler.isAvailable()) {
         return;
      }

      if (addMode) {
         // Add mode disables the second button and shows the default schedule message in logArea;
         // modify mode enables it and leaves logArea as it is.
         actionButton1.setText(addScheduleButtonText);
         actionButton2.setEnabled(false);
         actionButton1.setToolTipText(Messages.getInstance().getString("TTP_BTN_ADD_SCHEDULE"));
         logArea.setText(Messages.getInstance().getString("STS_DEFAULT_SCHED_MSG"));
      } else {
         actionButton1.setText(modifyScheduleButtonText);
         actionButton2.setEnabled(true);
         actionButton1.setToolTipText(Messages.getInstance().getString("TTP_BTN_MODIFY_SCHEDULE"));
      }
   }

   /*
    * Opens the settings dialog of the selected plugin node where the user can
    * change its configuration
    */
   protected final void openPluginSettings() {
      String svrURL = currentServerUrl(true);

      FileTreeNode node = getSelectedNode();
      // Not a plugin
      if (node == null || node.getKind() != 2) {
         return;
      }

      RestorePlugin plugin = (RestorePlugin) node.getUserObject();

      // The type id picks the plugin class and its dialog: 1 SQL Server, 2 generic, 3 MySQL, 4
      // Exchange; other ids do nothing.
      if (plugin.getTypeId() == 1) {
         SqlServerBackupPlugin msd = (SqlServerBackupPlugin) plugin;
         SqlServerSettingsDialog dlg = new SqlServerSettingsDialog(this, svrURL);
         // The dialog edits the plugin's settings in place; only a confirmed dialog marks the
         // profile as changed, and the dialog is disposed either way.
         if (dlg.showSqlServerSettings(msd.getSettings())) {
            actionButton.setEnabled(true);
         }
         dlg.dispose();
      } else if (plugin.getTypeId() == 2) {
         PluginBase p = (PluginBase) plugin;
         PluginSettingsDialog dlg = new PluginSettingsDialog(this);
         if (dlg.showPluginSettings(p.getConfig())) {
            actionButton.setEnabled(true);
         }
         dlg.dispose();
      } else if (plugin.getTypeId() == 4) {
         ExchangePlugin ep = (ExchangePlugin) plugin;
         ExchangeSettingsDialog dlg = new ExchangeSettingsDialog(this);

         if (dlg.showExchangeSettings(ep.getSettings(), ep.getConfig())) {
            actionButton.setEnabled(true);
         }
         dlg.dispose();
      } else if (plugin.getTypeId() == 3) {
         MySqlPlugin sqlPlugin = (MySqlPlugin) plugin;
         MySqlSettingsDialog dlg = new MySqlSettingsDialog(this, svrURL);
         if (dlg.showMySqlSettings(sqlPlugin.getSettings())) {
            actionButton.setEnabled(true);
         }
         dlg.dispose();
      }
   }

   private void openFile(File target) {
      try {
         // Opens the file with the desktop's default application; I/O errors are shown in a dialog
         // instead of being thrown.
         Desktop.getDesktop().open(target);
      } catch (IOException e) {
         GlobalUtils.showErrorMessage(this, e.getMessage());
      }
   }

   public final void openUrl(String url) {
      // Null or blank URLs are rejected with a message before any URI is built.
      if (url == null || url.trim().length() == 0) {
         GlobalUtils.showErrorMessage(this, Messages.getInstance().getString("ERROR_EMPTY_URL_B4_BROWSING"));
         return;
      }

      try {
         Desktop.getDesktop().browse(new URI(url));
      } catch (IOException e) {
         GlobalUtils.showErrorMessage(this, e.getMessage());
      } catch (URISyntaxException e) {
         GlobalUtils.showErrorMessage(this, e.getMessage());
      }

   }

   private boolean importProfileFiles(String backup) {

      // The backup text is parsed into a temporary profile, so nothing in the window changes until
      // the user confirms the restore paths.
      ClientProfile tempProfile = new ClientProfile(null);
      tempProfile.reloadFromString(backup);

      RestorePathDialog rpd = new RestorePathDialog(this);
      // On cancel the method returns false and no entries are added.
      if (!rpd.editRestorePaths(tempProfile.getIncludedObjects())) {
         return false;
      }

      for (int i = 0; i < tempProfile.getIncludedObjects().size(); i++) {

         File localFile = null;
         String remoteName = "";

         // Entries whose checksum is "F" get an empty local file created with an empty remote
         // name; all others keep their remote path.
         if (((FileEntry) tempProfile.getIncludedObjects().get(i)).getChecksum().equals("F")) {

            remoteName = "";
            localFile = new File(((FileEntry) tempProfile.getIncludedObjects().get(i)).getName());

            try {
               // createNewFile leaves an existing file untouched. Its modification time is then
               // set a fixed offset before now, and I/O errors are ignored, so the entry is still
               // added.
               localFile.createNewFile();
               localFile.setLastModified(System.currentTimeMillis() - 863913600000L);
            } catch (IOException e) {
            }
         } else {
            remoteName = ((FileEntry) tempProfile.getIncludedObjects().get(i)).getPath();
            localFile = new File(((FileEntry) tempProfile.getIncludedObjects().get(i)).getName());
         }
         addFileEntry(localFile, remoteName);
      }

      addExcludedDummy(tempProfile);

      // When the imported profile had an encryption key, the password fields are cleared and the
      // last tab is selected so the user re-enters the password.
      if (tempProfile.getEncryptionKey() != null && tempProfile.getEncryptionKey().length() > 0) {
         encPasswordField.setText("");
         encPasswordConfirmField.setText("");
         if (tabbedPane.getComponentCount() > 0) {
            tabbedPane.setSelectedIndex(tabbedPane.getComponentCount() - 1);
         }
         this.showMessage(Messages.getInstance().getString("MSG_ENCRYPTION_REMINDER"));
      }

      treeModel.reload();
      fileTree.repaint();

      return true;
   }

   protected final void registerMacService(boolean runNow) {
      if (!OsDetector.isMacOs()) {
         return;
      }

      ServiceRegistrar registrar = new ServiceRegistrar();

      ActivityLog.log(20000, this, "Registering service on Mac OS X as " + System.getProperty("user.name"));
      // If the menu shows enableAutoRunText, auto-run is switched off. Otherwise it is switched on
      // and the service registration is recorded and saved. The menu text is refreshed afterwards
      // in both cases.
      if (autoRunMenuItem.getText().equalsIgnoreCase(enableAutoRunText)) {
         registrar.setAutoRunEnabled(false);
      } else {
         registrar.setAutoRunEnabled(true);
         ClientProfile2.getInstance().markServiceRegistered();
         ClientProfile2.getInstance().save();
      }

      refreshAutoRunMenuText();
   }

   private void removeExcludedPrefix(String prefix) {
      // Walking from the end means a removal only shifts entries already checked; for prefix
      // "C:/a", the list ["C:/a/x", "C:/b", "C:/a/y"] becomes ["C:/b"].
      for (int i = excludedFolders.size() - 1; i >= 0; i--) {
         if (((String) excludedFolders.get(i)).startsWith(prefix)) {
            excludedFolders.remove(i);
         }
      }
   }

   @Override
   public final void onFileCopied(int totalFilesProcessed, int totalFiles, long totalSize, File top) {

      // Progress can arrive from a worker thread, so the UI update runs at once on the event
      // thread and is queued with invokeLater otherwise.
      Runnable r = new SyncScheduleTask(this, totalFilesProcessed, totalFiles, totalSize, top);

      if (SwingUtilities.isEventDispatchThread()) {
         r.run();
      } else {
         SwingUtilities.invokeLater(r);
      }
   }

   protected final void showVersionDialog() {
      VersionDialog dlg = new VersionDialog(this);
      File file;
      TreePath selectedPath;

      // Without a selection there is nothing to show.
      if ((selectedPath = fileTree.getSelectionPath()) == null) {
         return;
      }

      // The encryption password is taken from the field only when checkBox4 is ticked; otherwise
      // the earlier value stays.
      if (checkBox4.isSelected()) {
         encryptionPassword = new String(encPasswordField.getPassword());
      }

      Object selectedValue = selectedPath.getLastPathComponent();
      // When the parent of the selection is also a FileTreeNode, the parent is the node used
      // below, while the file still comes from the full selected path.
      if (selectedPath.getParentPath().getLastPathComponent() instanceof FileTreeNode) {
         selectedValue = selectedPath.getParentPath().getLastPathComponent();
      }

      FileTreeNode node = (FileTreeNode) selectedValue;

      // Stops when the path maps to no file, for example the root alone or a plugin without a
      // source file.
      if ((file = fileForPath(selectedPath)) == null) {
         return;
      }

      FileEntry entry = null;
      // A node with an indent above 0 holds a RestorePlugin, which supplies the job entry passed
      // to the dialog.
      if (node.getIndent() > 0) {
         RestorePlugin plugin = (RestorePlugin) node.getUserObject();
         entry = plugin.createSyncJob();
      }

      ClientProfile dr = new ClientProfile(profileNameField.getText());
      // Element 1 of the path is the top-level node, so the selection must be below the root.
      String rootNodeName = selectedPath.getPath()[1].toString();
      dlg.showDialog(this, file, currentServerUrl(true), entry, dr, rootNodeName);
   }
}
