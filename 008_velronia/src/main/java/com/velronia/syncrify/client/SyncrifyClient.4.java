/*
 * Builds and drives the main window of a sync client: it assembles tabbed option panels, fills a
 * file tree from local directories, and removes selected entries from its lists, optionally asking
 * a server to delete their remote copies. buildTabs creates the checkbox, combo and password
 * fields that listener objects constructed with this window later act on. fillTree lists a
 * directory through the filter from createFilter, adds child nodes to the tree, then hands the
 * gathered nodes to a background FileListTask. deleteSelected keeps includedFileHolders,
 * folderList and treeModel in step, and calls deleteRemoteFiles for the server side.
 */
package com.velronia.syncrify.client;

import com.velronia.commons.util.FileNameFilter;
import com.velronia.archive.GlobalUtils;
import com.velronia.archive.OsDetector;
import com.velronia.archive.ParamParser;
import com.velronia.logging.ActivityLog;
import com.velronia.syncrify.client.FileDropTree;
import com.velronia.shared.core.FileTreeListener;
import com.velronia.http.BaseHttpClient;
import com.velronia.syncrify.client.plugin.RestorePlugin;
import com.velronia.syncrify.support2.Branding;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.KeyListener;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

/**
 * The frame is its own key listener and tree-will-expand listener and also receives file-tree,
 * client and progress callbacks, so one instance is shared by all of these paths.
 */
public class SyncrifyClient extends JFrame implements FileTreeListener,
		ClientCallback, ProgressCallback, KeyListener, TreeWillExpandListener {
	private static String abortingButtonText;
	static String cacheDir;
	private static String backupButtonTooltip;
	/**
	 * Becomes actionButton2's text in the log-area scheduler layout; it must be set before
	 * buildTabs runs or that button is created without text.
	 */
	private static String backupLabel;
	/**
	 * Becomes actionButton1's text in the same layout, with the same need to be set before
	 * buildTabs.
	 */
	static String addScheduleButtonText;

	/*
	 * checkBox1 = Email Notification, checkBox2 = Compress Data,
	 * checkBox3 = Delete files, checkBox4 = Encryption, checkBox5 = Versioning
	 */
	JCheckBox checkBox1 = null;
	private JCheckBox checkBox2 = null;
	JCheckBox checkBox3 = null;
	JCheckBox checkBox4 = null;
	JCheckBox checkBox5 = null;
	JCheckBox checkBox6 = null; // Perform 2 way sync
	JCheckBox checkBox7 = null; // Use VSS

	JTextField emailRecipientField = null;

	JComboBox backupDirectionCombo;

	ScheduleManager handler = null;

	/*
	 * Used by the scheduler tab.
	 */
	JCheckBox sundayBox;
	JCheckBox mondayBox;
	JCheckBox tuesdayBox;
	JCheckBox wednesdayBox;
	JCheckBox thursdayBox;
	JCheckBox fridayBox;
	JCheckBox saturdayBox;

	/**
	 * Created eagerly, unlike the other scheduler controls, because buildTabs passes both straight
	 * to ScheduleFormBuilder and attaches ResetAndEnableListener to them.
	 */
	private JComboBox hourCombo = new JComboBox();
	private JComboBox maxSizeComboBox = new JComboBox();
	JComboBox filterModeComboBox;
	private JPanel optionsPanel;

	private JTextField filterDaysField;
	private JLabel statusLabel;
	private JLabel nextRunLabel;

	JLabel infoLabel;

	/**
	 * Holds FileEntry objects; createFilter and deleteSelected cast every element they read to
	 * FileEntry.
	 */
	List includedFileHolders = new ArrayList();
	/**
	 * Holds RestorePlugin entries, matched by getSubPath when a kind-2 tree node is deleted.
	 */
	private List folderList = new ArrayList();
	JButton actionButton;
	private JPanel buttonPanel;
	private JPanel mainPanel = new JPanel();
	/**
	 * Index into includedFileHolders used by createFilter; at the initial -1 the get call throws,
	 * the exception is logged and no filter is returned.
	 */
	int selectedIndex = -1;

	/**
	 * deleteSelected removes top-level nodes from this model's root and reloads it.
	 */
	DefaultTreeModel treeModel = new DefaultTreeModel(rootNode);
	JMenu optionsMenu;

	JTextField profileNameField;
	JTextField userIdField;
	JPasswordField passwordField;
	JPasswordField encPasswordField;
	private JPasswordField encPasswordConfirmField;
	JButton actionButton1;
	private JButton actionButton2;
	private JTextArea logArea;

	private JLabel encPasswordLabel;
	private JLabel encryptionConfirmLabel;
	private EmptyBorder emptyBorder;
	FileDropTree fileTree;
	int currentState;
	/**
	 * Exclusion part of the filter expression; createFilter appends it after any inclusion filter
	 * with a pipe.
	 */
	private String excludePattern;

	private JTabbedPane buildTabs() {
		optionsPanel = new JPanel();
		JPanel advancedPanel = new JPanel();
		JPanel encryptionPanel = new JPanel();
		JTabbedPane tabbedPane = new JTabbedPane();

		ImageIcon schedulerIcon = null;
		ImageIcon advancedIcon = null;
		ImageIcon encryptionIcon = null;
		// getResource returns null for a missing image, and ImageIcon rejects a null URL with
		// NullPointerException; because all three loads share one try, a missing scheduler.gif
		// leaves all three icons null and the tabs appear without icons.
		try {
			schedulerIcon = new ImageIcon(getClass().getClassLoader().getResource("images/scheduler.gif"));
			advancedIcon = new ImageIcon(getClass().getClassLoader().getResource("images/advanced.gif"));
			encryptionIcon = new ImageIcon(getClass().getClassLoader().getResource("images/lock.gif"));
		} catch (NullPointerException npe) {
			ActivityLog.log(30000, this, "Unable to locate images for tabs. ");
		}

		// The schedule manager is picked once by operating system and kept in handler, so a later
		// call to buildTabs reuses it.
		if (handler == null) {
			// On a Windows machine, use the Windows stuff.
			// On a Linux machine, use the Linux stuff
			handler = (OsDetector.isWindows() ? new WindowsScheduleManager() :
					OsDetector.isLinux() ? new NullCacheStore() : OsDetector.isMacOs() ? new MacScheduleManager() : new NullStore());
		}

		// The scheduler tab is added only when the chosen manager reports support and branding
		// allows it; otherwise optionsPanel stays empty and unseen, and the scheduler fields stay
		// null.
		if (handler.isSupported() && Branding.getInstance().showSchedulerOptions()) {
			tabbedPane.addTab(Messages.getInstance().getString("TAB_SCHEDULER"), schedulerIcon, optionsPanel, Messages.getInstance().getString("TTP_SCHEDULING_OPTION"));
			// isScheduledOn(15) picks between two layouts: a daily, interval or disabled form with
			// its own controls, or a read-only log area with two action buttons.
			if (isScheduledOn(15)) { // A client side scheduler based on minutes and daily schedule

				optionsPanel.setLayout(new java.awt.BorderLayout());
				JPanel topP = new JPanel();
				FlowLayout layout = new java.awt.FlowLayout();
				layout.setAlignment(java.awt.FlowLayout.LEFT);
				layout.setHgap(1);
				topP.setLayout(layout);

				// Item order here is the order in the combo; the same localized strings later name
				// the three cards in middlePanel.
				String[] schedulerOptions = { Messages.getInstance().getString("LBL_SCHED_TYPE_DAILY"), Messages.getInstance().getString("LBL_SCHED_TYPE_INTERVAL"),
						Messages.getInstance().getString("LBL_SCHED_TYPE_DISABLED") };
				JLabel label = new JLabel("<html><b>" + Messages.getInstance().getString("MENU_OPTIONS") + ":</b></html>");

				filterModeComboBox = new JComboBox(schedulerOptions);
				statusLabel = new JLabel("Unknown");
				nextRunLabel = new JLabel("Unknown");

				topP.add(label);
				topP.add(filterModeComboBox);
				topP.add(new JLabel("<html><b>&nbsp;&nbsp;&nbsp;" + Messages.getInstance().getString("LBL_LAST_RAN") + ": </b></html>"));
				topP.add(statusLabel);
				topP.add(new JLabel("<html><b>&nbsp;&nbsp;&nbsp;" + Messages.getInstance().getString("LBL_NEXT_RUN") + ": </b></html>"));
				topP.add(nextRunLabel);

				JPanel middlePanel = new JPanel();
				// CardLayout shows one schedule card at a time; ScheduleTypeListener receives both
				// the layout and the panel so it can switch cards when the combo changes.
				java.awt.CardLayout cl = new java.awt.CardLayout();
				middlePanel.setLayout(cl);

				// Prepare the combo box that should listen to the click on various
				// schedule options
				filterModeComboBox.addActionListener(new ScheduleTypeListener(this, cl, middlePanel));

				JPanel bottomPanel = new JPanel();
				ScheduleFormBuilder builder = new ScheduleFormBuilder();

				// Build day selector (Sunday through Saturday checkboxes)
				java.awt.Dimension dm = new java.awt.Dimension(350, 250);
				sundayBox = new JCheckBox(Messages.getInstance().getString("LBL_WEEKDAY_SUNDAY"));
				mondayBox = new JCheckBox(Messages.getInstance().getString("LBL_WEEKDAY_MONDAY"));
				tuesdayBox = new JCheckBox(Messages.getInstance().getString("LBL_WEEKDAY_TUESDAY"));
				wednesdayBox = new JCheckBox(Messages.getInstance().getString("LBL_WEEKDAY_WEDNESDAY"));
				thursdayBox = new JCheckBox(Messages.getInstance().getString("LBL_WEEKDAY_THURSDAY"));
				fridayBox = new JCheckBox(Messages.getInstance().getString("LBL_WEEKDAY_FRIDAY"));
				saturdayBox = new JCheckBox(Messages.getInstance().getString("LBL_WEEKDAY_SATURDAY"));

				// The bottomPanel created above is replaced by the builder's panel, which lays out
				// the seven day boxes with hourCombo and maxSizeComboBox in a 350 by 250 area.
				bottomPanel = builder.buildPanel(sundayBox, mondayBox, tuesdayBox, wednesdayBox, thursdayBox, fridayBox, saturdayBox, hourCombo, maxSizeComboBox, dm, false);
				// One shared listener is attached to every day box and both combos, so any change
				// in the daily form triggers the same handling.
				ResetAndEnableListener resetAndEnableListener = new ResetAndEnableListener(this);
				sundayBox.addActionListener(resetAndEnableListener);
				mondayBox.addActionListener(resetAndEnableListener);
				tuesdayBox.addActionListener(resetAndEnableListener);
				wednesdayBox.addActionListener(resetAndEnableListener);
				thursdayBox.addActionListener(resetAndEnableListener);
				fridayBox.addActionListener(resetAndEnableListener);
				saturdayBox.addActionListener(resetAndEnableListener);
				hourCombo.addActionListener(resetAndEnableListener);
				maxSizeComboBox.addActionListener(resetAndEnableListener);

				// Populate the interval card
				JLabel label1;
				JLabel label2;
				JLabel label3;

				label1 = new JLabel("<html><b>" + Messages.getInstance().getString("TTL_SCHEDULING_INTERVAL") + "</b></html>", SwingConstants.LEFT);
				label1.setSize(label1.getPreferredSize());
				label1.setLocation(50, 10);

				label2 = new JLabel(Messages.getInstance().getString("LBL_SPECIFY_INTERVAL"));
				label2.setBounds(50, 20, 280, 90);

				label3 = new JLabel(Messages.getInstance().getString("LBL_RUNS_EVERY") + " ");
				label3.setSize(label3.getPreferredSize());
				label3.setLocation(50, 80);

				filterDaysField = new JTextField();
				filterDaysField.setSize(filterDaysField.getPreferredSize());
				filterDaysField.setBounds(170, 80, 40, 20);
				// The text typed here is the number of minutes between runs, as the label beside
				// it shows; each keystroke notifies EnableOnKeyTypedListener.
				filterDaysField.addKeyListener(new EnableOnKeyTypedListener(this));

				JLabel label4 = new JLabel(" minutes ");
				label4.setSize(label4.getPreferredSize());
				label4.setLocation(210, 80);

				JPanel filterPanel = new JPanel();
				// With a null layout each component shows only with the bounds set on it above;
				// for example the minutes field sits at x 170, between the runs-every label at 50
				// and the minutes label at 210.
				filterPanel.setLayout(null);
				filterPanel.add(label1);
				filterPanel.add(label2);
				filterPanel.add(label3);
				filterPanel.add(filterDaysField);
				filterPanel.add(label4);

				JPanel emptyPanel = new JPanel();
				JLabel dummyLabel = new JLabel("<html><b><h2>" + Messages.getInstance().getString("TTL_SCHEDULING_DISABLED") + "</h2></b></html>");
				emptyPanel.add(dummyLabel);

				// Cards are registered under the same strings as the combo items, in the same
				// daily, interval, disabled order; CardLayout shows the first added card, the
				// daily form, until the listener switches it.
				middlePanel.add(bottomPanel, Messages.getInstance().getString("LBL_SCHED_TYPE_DAILY"));
				middlePanel.add(filterPanel, Messages.getInstance().getString("LBL_SCHED_TYPE_INTERVAL"));
				middlePanel.add(emptyPanel, Messages.getInstance().getString("LBL_SCHED_TYPE_DISABLED"));
				// Add these panels to the Options panel
				optionsPanel.add(topP, java.awt.BorderLayout.NORTH);
				optionsPanel.add(middlePanel, java.awt.BorderLayout.CENTER);
			} else {
				optionsPanel.setLayout(new java.awt.BorderLayout());
				// In this layout logArea is read-only, uses a fixed-width font and wraps at word
				// boundaries.
				logArea = new JTextArea();
				actionButton1 = new JButton(addScheduleButtonText);
				actionButton2 = new JButton(backupLabel);

				JPanel p = new JPanel();
				// Zero rows with one column gives a single column that grows with each component;
				// the two blank labels add two equal-height rows, so the buttons fill only the
				// upper half.
				GridLayout gl = new java.awt.GridLayout(0, 1); // N Rows
				gl.setVgap(5);
				p.setLayout(gl);
				p.add(actionButton1);
				p.add(actionButton2);
				p.add(new JLabel(" "));
				p.add(new JLabel(" "));

				setButtonIcon(actionButton1, "images/modifySchedule.gif");
				setButtonIcon(actionButton2, "images/deleteSchedule.gif");

				actionButton2.setToolTipText(Messages.getInstance().getString("TTP_BTN_DELETE_TASK"));

				logArea.setFont(new Font("Courier New", Font.PLAIN, 11));
				logArea.setWrapStyleWord(true);
				logArea.setLineWrap(true);
				logArea.setEditable(false);
				JPanel logPanel = new JPanel();
				logPanel.setBorder(emptyBorder);
				logPanel.setLayout(new java.awt.BorderLayout());
				logPanel.add(logArea, java.awt.BorderLayout.CENTER);

				actionButton1.addActionListener(new ToggleActionListener2(this));
				actionButton2.addActionListener(new DeleteScheduleListener(this));

				// GridLayout takes its cell width from the widest preferred size, so these settle
				// the button column at 100 pixels wide.
				actionButton1.setPreferredSize(new java.awt.Dimension(100, 10));
				actionButton2.setPreferredSize(new java.awt.Dimension(100, 10));

				optionsPanel.add(logPanel, java.awt.BorderLayout.CENTER);
				optionsPanel.add(p, java.awt.BorderLayout.EAST);
			}
		}

		// The advanced and encryption tabs depend on branding alone, but their panels are always
		// filled below, so every checkbox field exists after buildTabs whatever branding says.
		if (Branding.getInstance().showAdvancedOptions()) {
			tabbedPane.addTab(Messages.getInstance().getString("TAB_ADVANCED"), advancedIcon, advancedPanel, Messages.getInstance().getString("TTP_TAB_ADVANCED"));
		}

		if (Branding.getInstance().showEncryptionOptions()) {
			tabbedPane.addTab(Messages.getInstance().getString("TAB_ENCRYPTION"), encryptionIcon, encryptionPanel, Messages.getInstance().getString("TTP_TAB_ENCRYPTION"));
		}

		// With 6 rows and 0 columns GridLayout derives columns from the component count: the 12
		// components added below give (12 + 5) / 6 = 2 columns, filled row by row, so each option
		// sits beside its help link, field or blank filler.
		advancedPanel.setLayout(new GridLayout(6, 0));
		encryptionPanel.setLayout(null);

		checkBox4 = new JCheckBox(Messages.getInstance().getString("CHK_ENCRYPTION"));
		checkBox4.addActionListener(new ResumeActionListener(this));

		checkBox1 = new JCheckBox(Messages.getInstance().getString("CHK_SEND_EMAIL"));
		checkBox2 = new JCheckBox(Messages.getInstance().getString("CHK_COMPRESS_DATA"));
		checkBox3 = new JCheckBox(Messages.getInstance().getString("CHK_DELETE_FILES"));
		emailRecipientField = new JTextField("");
		checkBox5 = new JCheckBox(Messages.getInstance().getString("CHK_VERSIONING"));
		checkBox6 = new JCheckBox(Messages.getInstance().getString("CHK_TWO_WAY_SYNC"));
		checkBox7 = new JCheckBox(Messages.getInstance().getString("CHK_USE_VSS"));
		// Combo indexes follow this order: 0 client to server, 1 two-way, 2 server to client; the
		// two-way entry uses the same message key as checkBox6's label.
		Vector vec = new Vector(3);
		vec.add(Messages.getInstance().getString("LBL_DIRECTION_C2S"));
		vec.add(Messages.getInstance().getString("CHK_TWO_WAY_SYNC"));
		vec.add(Messages.getInstance().getString("LBL_DIRECTION_S2C"));
		backupDirectionCombo = new JComboBox(vec);

		// The box is still created on other systems, so code reading checkBox7 never meets null
		// there, only a disabled control.
		checkBox7.setEnabled(OsDetector.isWindows()); // Enabled only on Windows

		// The three help links are built the same way and differ only in the mouse listener that
		// handles the click.
		JLabel label = new JLabel("<html><u><b>" + Messages.getInstance().getString("LBL_WHAT_IS_THIS") + "</b></u></html>");
		label.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		label.addMouseListener(new VersioningHelpLink(this));
		label.setForeground(Color.blue);
		label.setToolTipText(Messages.getInstance().getString("TTP_LBL_CLICK_FOR_MORE_INFO"));
		label.setLocation(140, 10);
		label.setSize(130, 20);

		JLabel label3 = new JLabel("<html><u><b>" + Messages.getInstance().getString("LBL_WHAT_IS_THIS") + "</b></u></html>");
		label3.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		label3.addMouseListener(new DirectionHelpLink(this));
		label3.setForeground(Color.blue);
		label3.setToolTipText(Messages.getInstance().getString("TTP_LBL_CLICK_FOR_MORE_INFO"));
		label3.setLocation(140, 10);
		label3.setSize(130, 20);

		// Help link shown next to the "More" button
		JLabel vssLabel = new JLabel("<html><u><b>" + Messages.getInstance().getString("LBL_WHAT_IS_THIS") + "</b></u></html>");
		vssLabel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		vssLabel.addMouseListener(new VssHelpLink(this));
		vssLabel.setForeground(Color.blue);
		vssLabel.setToolTipText(Messages.getInstance().getString("TTP_LBL_CLICK_FOR_MORE_INFO"));
		vssLabel.setLocation(140, 10);
		vssLabel.setSize(130, 20);

		emailRecipientField.setToolTipText(Messages.getInstance().getString("TTP_EMAIL_RECIPIENTS"));
		checkBox1.setToolTipText(Messages.getInstance().getString("TTP_CHK_SEND_EMAIL"));
		checkBox2.setToolTipText(Messages.getInstance().getString("TTP_CHK_COMPRESS_DATA"));
		checkBox3.setToolTipText(Messages.getInstance().getString("TTP_CHK_DELETE_OLD_FILE"));
		checkBox5.setToolTipText(Messages.getInstance().getString("TTP_CHK_ENABLE_VERSIONING"));
		checkBox6.setToolTipText(Messages.getInstance().getString("TTP_CHK_TWO_WAY_SYNC"));
		checkBox7.setToolTipText(Messages.getInstance().getString("TTP_CHK_USE_VSS"));

		checkBox7.addActionListener(new RefreshActionListener(this));
		checkBox1.addActionListener(new EditableToggleListener(this));
		checkBox2.addActionListener(new EnableOnActionListener(this));
		checkBox3.addActionListener(new EnableOnActionListener2(this));
		checkBox5.addActionListener(new EnableSaveListener(this));
		checkBox6.addActionListener(new ClearOptionListener(this));

		backupDirectionCombo.addActionListener(new ConditionalRefreshListener(this));
		emailRecipientField.addKeyListener(new EnableOnKeyListener(this));

		JPanel pn = new JPanel();
		java.awt.FlowLayout fl = new java.awt.FlowLayout();
		fl.setAlignment(java.awt.FlowLayout.LEFT);
		pn.setLayout(fl);
		pn.add(new JLabel(Messages.getInstance().getString("LBL_DIRECTION")));
		pn.add(backupDirectionCombo);

		// The More button shares a BorderLayout row with the VSS help link, link on the left and
		// button on the right, and is wired to ConnectActionListener.
		JButton advButton = new JButton(Messages.getInstance().getString("BTN_MORE"));
		setButtonIcon(advButton, "images/additionalOptions.gif");
		JPanel pnlVssAdv = new JPanel();
		pnlVssAdv.setLayout(new java.awt.BorderLayout());
		pnlVssAdv.add(vssLabel, java.awt.BorderLayout.WEST);
		pnlVssAdv.add(advButton, java.awt.BorderLayout.EAST);
		advButton.addActionListener(new ConnectActionListener(this));

		// The order of these adds sets the grid pairing, so inserting one component shifts every
		// following pair.
		advancedPanel.add(pn);
		advancedPanel.add(label3);
		advancedPanel.add(checkBox3);
		advancedPanel.add(new JLabel("   "));
		advancedPanel.add(checkBox1);
		advancedPanel.add(emailRecipientField);
		advancedPanel.add(checkBox2);
		advancedPanel.add(new JLabel("   "));
		advancedPanel.add(checkBox5);
		advancedPanel.add(label);
		advancedPanel.add(checkBox7);
		advancedPanel.add(pnlVssAdv);

		encPasswordLabel = new JLabel(Messages.getInstance().getString("LBL_ENC_PASSWORD") + ":");
		encryptionConfirmLabel = new JLabel(Messages.getInstance().getString("LBL_RETYPE_ENC_PASSWORD") + ":");
		encPasswordField = new JPasswordField();
		encPasswordConfirmField = new JPasswordField();

		JLabel hintAboutEncriptionL = new JLabel("<html><u><b>" + Messages.getInstance().getString("LBL_WHAT_IS_THIS") + "</b></u></html>");
		hintAboutEncriptionL.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		hintAboutEncriptionL.addMouseListener(new EncryptionHelpMouseListener(this));
		hintAboutEncriptionL.setForeground(Color.blue);
		hintAboutEncriptionL.setToolTipText(Messages.getInstance().getString("TTP_LBL_CLICK_FOR_MORE_INFO"));
		hintAboutEncriptionL.setLocation(180, 10);
		hintAboutEncriptionL.setSize(130, 20);

		// The encryption panel has a null layout, so each control is placed by hand: labels at x
		// 15 and fields at x 80 in rows at y 35 and 60, with the help link at x 180 beside the
		// checkbox.
		checkBox4.setLocation(10, 10);
		checkBox4.setSize(170, 20);
		encPasswordLabel.setLocation(15, 35);
		encPasswordLabel.setSize(200, 20);
		encPasswordField.setLocation(80, 35);
		encPasswordField.setSize(200, 20);
		encryptionConfirmLabel.setLocation(15, 60);
		encryptionConfirmLabel.setSize(200, 20);
		encPasswordConfirmField.setLocation(80, 60);
		encPasswordConfirmField.setSize(200, 20);

		// Keystrokes in both password fields go to this frame's own KeyListener methods.
		encPasswordField.addKeyListener(this);
		encPasswordConfirmField.addKeyListener(this);
		encPasswordField.setToolTipText(Messages.getInstance().getString("TTP_TXT_ENC_PASSWORD"));
		encPasswordConfirmField.setToolTipText(Messages.getInstance().getString("TTP_TXT_RETYPE_ENC_PASSWORD"));

		encryptionPanel.add(checkBox4);
		encryptionPanel.add(encPasswordLabel);
		encryptionPanel.add(encPasswordField);
		encryptionPanel.add(encryptionConfirmLabel);
		encryptionPanel.add(encPasswordConfirmField);
		encryptionPanel.add(hintAboutEncriptionL);

		// Called last, after the password fields and labels exist, with false to match checkBox4
		// starting unchecked.
		onEncryptionToggled(false);
		return tabbedPane;
	}

	/**
	 * Builds the name filter for the selected entry: the entry's getChecksum value serves as an
	 * inclusion filter and excludePattern is appended after a pipe, so values X and Y give "X|Y",
	 * while a blank value uses excludePattern alone. ParamParser parses the result with mode 3;
	 * any Throwable is logged at level 40000 and returns null, so callers treat a failure as no
	 * filtering.
	 */
	private FileNameFilter createFilter() {
		try {
			FileEntry fe = (FileEntry) includedFileHolders.get(selectedIndex);

			String filters = fe.getChecksum();
			if (filters == null || filters.trim().length() == 0) {
				filters = excludePattern;
			} else {
				// An inclusion filter was found
				filters += "|" + excludePattern; // Notice the use of OR (pipe)
			}

			// A blank combined expression means no filter at all.
			if (filters.trim().length() == 0) {
				return null;
			}

			return new ParamParser().parseParams(filters, 3);
		} catch (Throwable exc) {
			ActivityLog.log(40000, this, exc.getMessage(), exc);

		}
		return null;
	}

	private void fillTree(FileTreeNode parentNode, File parentDir,
			FileNameFilter ff) {
		// listFiles returns null when parentDir is not a directory or cannot be read; with a
		// filter only the accepted children are returned.
		File[] chidren = null;
		if (ff == null) {
			ActivityLog.log(10000, "DebugFileList",
					"No filter is used when filling tree");
			chidren = parentDir.listFiles();
		} else {
			ActivityLog.log(10000, "DebugFileList",
					"Filter is used: " + ff.toString());
			chidren = parentDir.listFiles(ff);
		}
		// A null listing on a node whose status is 3 still requests server file status with an
		// empty local list; any other null listing adds nothing.
		if (chidren == null
				&& parentNode.getStatus() == 3) {
			ActivityLog.log(10000, "DebugFileList",
					"No subfolders found for " + parentDir);
			fetchServerFileStatus(parentNode, parentDir,
					new ArrayList());
			return;
		} else if (chidren == null) {
			return;
		}
		// First pass: every child, metadata files included, goes through addTreeNode with true and
		// the filter flag; its return value is not used.
		for (int i = 0; i < chidren.length; i++) {
			addTreeNode(parentNode, chidren[i], true, ff != null);
		}

		List buffer = new ArrayList(100);
		// Second pass skips system metadata names, adds nodes with both flags false, and keeps
		// each non-null node in buffer, whose capacity of 100 grows as needed.
		for (int i = 0; i < chidren.length; i++) {
			File f = chidren[i];
			if (BaseHttpClient.isSystemMetadataFile(f.getName())) {
				continue; // Skip this file.
			}

			FileTreeNode node = addTreeNode(parentNode, chidren[i], false, false);
			if (node != null) {
				ActivityLog.log(10000, "DebugFileList", "Adding: " + node.describe());
				buffer.add(node);
			}
		}
		// The collected nodes, the directory and the same filter go to FileListTask on a new
		// thread, so fillTree returns before that work ends.
		FileListTask flt = new FileListTask(this, parentNode,
				parentDir, buffer, ff);

		new Thread(flt).start();
	}

	protected final void deleteSelected() {
		TreePath tp = fileTree.getSelectionPath();
		FileTreeNode btn = selectedNode();

		// Nothing selected, or only the root selected with a path length of 1, is rejected with an
		// error message before any dialog appears.
		if (tp == null) {
			GlobalUtils.showErrorMessage(this, Messages.getInstance().getString("ERROR_SELECT_A_FILE2DEL"));
			return;
		} else if (tp.getPath().length <= 1) {
			GlobalUtils.showErrorMessage(this, Messages.getInstance().getString("ERROR_INVALID_FILE_SELECTED"));
			return;
		}

		// root node is at index 0. The file to be deleted is at index 1.
		final String selectedName = tp.getPathComponent(1).toString();

		// Choice 0 cancels and 2 also deletes on the server; any other non-zero choice removes the
		// entry locally only.
		DeleteOptionDialog dialog = new DeleteOptionDialog(this, Messages.getInstance().getString("PROMPT_DELETE_FROM_SERVER"));
		int choice = dialog.getChoice();
		if (choice == 0) {
			// Canceled.
			return;
		}
		int foundIndex = -1;
		// Kinds 0 and 1 are looked up in includedFileHolders and kind 2 in folderList; a null node
		// or any other kind leaves foundIndex at -1 and changes nothing. Names compare
		// case-insensitively and only the first match is removed, so selecting "Docs" removes an
		// entry named "docs".
		if (btn != null && (btn.getKind() == 1 || btn.getKind() == 0)) {
			for (int i = 0; i < includedFileHolders.size(); i++) {
				FileEntry fe = (FileEntry) includedFileHolders.get(i);
				if (fe.getName().equalsIgnoreCase(selectedName)) {

					if (choice == 2) {
						// Also delete from the server

						GlobalUtils.startBusyThread(this, true);
						deleteRemoteFiles((FileEntry) includedFileHolders.get(i));
						GlobalUtils.setWaitCursor(this, false);
					}
					// The entry is removed whatever the server answered, since deleteRemoteFiles
					// logs failures and returns normally.
					includedFileHolders.remove(i);
					foundIndex = i;
					break;
				}
			}
		} else if (btn != null && btn.getKind() == 2) {
			// The selected entry is a plugin, not a file.
			for (int i = 0; i < folderList.size(); i++) {
				RestorePlugin fe = (RestorePlugin) folderList.get(i);
				if (fe.getSubPath().equalsIgnoreCase(selectedName)) {
					FileEntry pluginEntry;
					// The remote delete for a plugin uses the FileEntry from createSyncJob on the
					// selected node's user object; a null job skips the server call but still
					// removes the plugin from folderList.
					if (choice == 2 && (pluginEntry = ((RestorePlugin) btn.getUserObject()).createSyncJob()) != null) {

						GlobalUtils.setWaitCursor(this, true);
						deleteRemoteFiles(pluginEntry);
						GlobalUtils.setWaitCursor(this, false);
					}
					folderList.remove(i);
					foundIndex = i;
					break;
				}
			}
		}

		// root.remove needs btn to be a direct child of the root; reload then refreshes the whole
		// tree and the action button is enabled.
		if (foundIndex >= 0) {
			// Also remove from the node tree
			DefaultMutableTreeNode root = (DefaultMutableTreeNode) treeModel.getRoot();
			root.remove(btn);
			treeModel.reload();
			actionButton.setEnabled(true);
		}
	}

	/**
	 * Sends one form post with operation "rtlf", the user id, password and profile name from the
	 * window fields, and the entry's folder path and file name, to getServerBaseUrl(true) plus
	 * "/app" in UTF-8.
	 */
	private void deleteRemoteFiles(FileEntry fe) {
		try {
			// Create HTTP client
			// Send profile information
			// Read server's response (and complain it failed)

			String fileName = fe.getPath().trim().length() > 0 ? "" : fe.getName();

			// When the entry has a non-blank path the file name stays empty, so path "/data" sends
			// folderName "/data" and fileName ""; only with a blank path is the entry's name sent.
			if (fileName.length() > 0) {
				File f = new java.io.File(fileName);
				// Only the bare file name is sent, e.g. "abc.txt" for c:\temp\abc.txt
				fileName = f.getName();
			}

			Map postedValues = new HashMap();
			postedValues.put("operation", "rtlf");
			postedValues.put("uid", userIdField.getText().trim());
			postedValues.put("pwd", new String(passwordField.getPassword()));
			postedValues.put("profileName", profileNameField.getText());
			postedValues.put("folderName", fe.getPath());
			postedValues.put("fileName", fileName);
			SyncrifyHttpClient client = new SyncrifyHttpClient();
			String resp = client.postFormWithCharset(getServerBaseUrl(true) +
					"/app", postedValues, "UTF-8");
			// A null response or one starting with "000" counts as success; anything else is
			// logged with the response text, and the caller is not told either way.
			if (resp == null || resp.startsWith("000")) {
				return; // All is well
			}
			// All is not well
			ActivityLog.log(40000, this, "Unable to delete files from the server. Server response: " + resp);
			return;
		} catch (IOException ex) {
			// Only IOException is caught here; other exceptions reach deleteSelected.
			ActivityLog.log(40000, this, "Error occurred while sending a request to the server to delete profile. " + ex.getMessage());
		}
	}

}
