package com.velronia.syncrify.client;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.io.File;
import java.io.IOException;

import javax.swing.AbstractButton;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.border.BevelBorder;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.SoftBevelBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.ListSelectionEvent;

import com.velronia.ui.dialog.TextDialog;
import com.velronia.archive.CommonUtils;
import com.velronia.logging.ActivityLog;
import com.velronia.syncrify.support2.ServerVersionFile;

/**
 * Modal dialog listing the stored versions of one file and restoring either the current copy or a
 * rebuilt older version, in place or beside the original.
 */
public final class VersionDialog extends JDialog {
	
	/**
	 * Marks the current-version row; onVersionSelected compares the first column against this text
	 * to tell it apart from numbered versions.
	 */
	static final String currentLabel = Messages.getInstance().getString("VDLG_CURRENT");
	static final String versionHeader = Messages.getInstance().getString("VDLG_VERSION");
	static final String lastModifiedHeader = Messages.getInstance().getString("VDLG_LAST_MODIFIED_DATE");
	static final String fileSizeHeader = Messages.getInstance().getString("VDLG_FILE_SIZE");
	
	private static final String saveToNewFileText = Messages.getInstance().getString("VDLG_SAVE_TO_NEW_FILE");
	
	private JPanel contentPanel = new JPanel();
	
	VersionTableModel versionTable = new VersionTableModel(this);

	private Border compoundBorder = new CompoundBorder(new SoftBevelBorder(SoftBevelBorder.LOWERED), new EmptyBorder(5, 5, 5, 5));
	private EmptyBorder emptyBorder = new EmptyBorder(5, 5, 5, 5);

	private JButton closeButton = new JButton(Messages.getInstance().getString("BTN_CLOSE"));
	private JButton restoreButton = new JButton(Messages.getInstance().getString("BTN_RESTORE"));

	JLabel statusLabel = new JLabel("");
	
	private JRadioButton replaceRadio = new JRadioButton();
	private JRadioButton saveNewRadio = new JRadioButton();
	
	File versionFile; // File for which versions are being shown, this file object always represent the original file name
	/**
	 * Read by RebuildTask to choose between restoreCurrent and rebuildOlderVersion, so it must be
	 * set before Restore is pressed.
	 */
	int selectedVersion = -1; // -1 means current version
			
	String serverUrl = null; // server URL from which versions are listed
	
	ClientProfile profile;
	String topLevelFolder;
	
	private FileCallback restoreEngine; // perform actual restoration of the file
	
	// Passed on to the restore engine
    private BackupJob progressListener;
	
	public VersionDialog(JFrame owner) {
		// Modal, so setVisible(true) in showDialog blocks the caller until the dialog is hidden.
		super(owner, true);
		getContentPane().add(contentPanel);
		contentPanel.setPreferredSize(new Dimension(450, 350));

		contentPanel.setLayout(new BorderLayout());
		
		setTitle(Messages.getInstance().getString("VDLG_WINDOW_TITLE"));
		
		pack();
		setLocationRelativeTo(owner);
	}
	
	private void setButtonIcon(AbstractButton button, String resourceName) {
		try {
			// A missing resource only logs; the button keeps its text without an icon.
			button.setIcon(new ImageIcon(getClass().getClassLoader().getResource(resourceName)));
		} catch (Exception e) {
			ActivityLog.log(ActivityLog.WARN, this, new StringBuilder("Error loading ").append(resourceName).append(" file").toString());
		}		
	}

	/**
	 * Fields must be assigned before the fetch thread starts, because VersionFetcher reads
	 * profile, topLevelFolder, versionFile and serverUrl directly.
	 */
	public final void showDialog(FileCallback engine, File versionFile, String serverUrl, BackupJob listener, ClientProfile profile, String topLevelFolder) {
		this.versionFile = versionFile;
        this.progressListener = listener;
        this.serverUrl = serverUrl;
        this.restoreEngine = engine;
        this.profile = profile;
        this.topLevelFolder = topLevelFolder;

        String fileName = versionFile.getName();
		
        // top panel to show file name
		JPanel topPanel = new JPanel();
		String banner = Messages.getInstance().getString("VDLG_BANNER");
		JLabel topLabel = new JLabel(new StringBuilder("<html><b>").append(banner).append("</b> ").append(fileName).append("</html>").toString());
		topPanel.setLayout(new FlowLayout(FlowLayout.LEFT));
		topPanel.add(topLabel);
		topPanel.setBorder(new BevelBorder(BevelBorder.RAISED));

		JScrollPane scrollPanel = new JScrollPane();
		scrollPanel.getViewport().add(versionTable);

		JPanel bottomPanel = new JPanel();
		// Null layout: every child below is placed with explicit setLocation and setSize calls,
		// and anything added without them stays at zero size.
		bottomPanel.setLayout(null);
		bottomPanel.setPreferredSize(new Dimension(400, 100));

		contentPanel.add(topPanel, BorderLayout.NORTH);
		contentPanel.add(scrollPanel, BorderLayout.CENTER);
		contentPanel.add(bottomPanel, BorderLayout.SOUTH);
		
		// Instructions panel
		String buttons = Messages.getInstance().getString("VDLG_BORDER_TITLE");
		JPanel instructionsPanel = new JPanel();
		instructionsPanel.setLayout(new BoxLayout(instructionsPanel, BoxLayout.X_AXIS));
		instructionsPanel.setAlignmentY(Component.TOP_ALIGNMENT);
		instructionsPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
		instructionsPanel.setBorder(new CompoundBorder(new TitledBorder(null, buttons, TitledBorder.LEFT, TitledBorder.TOP), emptyBorder));
		instructionsPanel.setLocation(5, 5);
		instructionsPanel.setSize(320, 75);
		// Replaces the BoxLayout set above, so the radio buttons rely on their own absolute
		// bounds.
		instructionsPanel.setLayout(null);

		setButtonIcon(closeButton, "images/exit16.gif");
		setButtonIcon(restoreButton, "images/restore.gif");
		

		bottomPanel.add(closeButton);
		bottomPanel.add(restoreButton);
		bottomPanel.add(statusLabel);
		

		restoreButton.setLocation(340, 10);
		restoreButton.setSize(105, 30);

		closeButton.setLocation(340, 45);
		closeButton.setSize(105, 30);

		statusLabel.setLocation(10, 80);
		statusLabel.setSize(400, 20);
		
		closeButton.addActionListener(new CloseAction(this));
		restoreButton.addActionListener(new RestoreAction(this));

		// Radio buttons
		replaceRadio.setText(new StringBuilder(String.valueOf(Messages.getInstance().getString("VDLG_REPLACE_ORIGINAL"))).append(" (").append(fileName).append(")").toString());
		saveNewRadio.setText(VersionDialog.saveToNewFileText);
		replaceRadio.setLocation(10, 20);
		replaceRadio.setSize(300, 20);		
		saveNewRadio.setLocation(10, 45);
		saveNewRadio.setSize(300, 20);		
		
		// Add radio buttons to the radio group
		ButtonGroup rG = new ButtonGroup();
		rG.add(saveNewRadio);
		rG.add(replaceRadio);
		
		instructionsPanel.add(saveNewRadio);
		instructionsPanel.add(replaceRadio);
		// Save-to-new-file is the default so an older version does not overwrite the original
		// unless chosen.
		saveNewRadio.setSelected(true);
		bottomPanel.add(instructionsPanel);
		
		setStatus(Messages.getInstance().getString("VDLG_FETCHING_VERSIONS"));
		
		// Table
		versionTable.setRowSelectionAllowed(true);
		versionTable.setColumnSelectionAllowed(false);
		versionTable.getSelectionModel().addListSelectionListener(new VersionSelectionListener(this));
		restoreButton.setEnabled(false); // its enabled only when a version is selected from the table
		
		CommonUtils.setWaitCursor(this, true);
		ActivityLog.log(ActivityLog.DEBUG, "VersionDialog", "About to fetch versions...");
		VersionFetcher fetcher = new VersionFetcher(this, this);
		// Versions are fetched off the event thread so the dialog can appear while the server is
		// contacted; the fetcher resets the wait cursor when done.
		new Thread(fetcher).start();
		
		// Blocks here until the dialog is closed, since the dialog is modal.
		setVisible(true);
	}

	/**
	 * Returns reference to file with version label. 
	 * @return reference to the file with version label
	 */
	private File getVersionedFile() {
		// The version label is prefixed to the original name in the same folder, so the versioned
		// file is a sibling of the original.
		return new File(versionFile.getParentFile(), new StringBuilder(String.valueOf(ServerVersionFile.buildVersionLabel(selectedVersion))).append(versionFile.getName()).toString());
	}
	
	/**
	 * Called when a version is selected in the list 
	 * @param e ListSelectionEvent
	 */
	protected final void onVersionSelected(ListSelectionEvent e) {
		// Ignores intermediate events while the selection is still being dragged, so the handler
		// runs once per final choice.
		if (e.getValueIsAdjusting()) {
			return;
		}
		if (e.getSource() == versionTable.getSelectionModel() && versionTable.getRowSelectionAllowed()) {

			// The first column holds the version number
			int row = versionTable.getSelectedRow();
			// With no row selected, getSelectedRow returns -1, getValueAt throws outside this try
			// and the selection is ignored.
			String rowValue = versionTable.getValueAt(row, 0).toString();
			try {
				if (rowValue.equals(VersionDialog.currentLabel)) {
					selectedVersion = -1;
					replaceRadio.setSelected(true);
					// The current version can only replace the original, so saving to a new file
					// is disabled.
					saveNewRadio.setEnabled(false);
					saveNewRadio.setText(VersionDialog.saveToNewFileText);
				} else {
					saveNewRadio.setSelected(true);
					saveNewRadio.setEnabled(true);
					// A non-numeric label throws here; the catch resets the text and leaves
					// Restore disabled when nothing was selected before.
					selectedVersion = Integer.parseInt(rowValue);
					saveNewRadio.setText(Messages.getInstance().getFormatted("VDLG_SAVE_TO_FILE_NAME", getVersionedFile().getName()));
				}
				restoreButton.setEnabled(true);
			} catch (Exception e2) {
				saveNewRadio.setText(VersionDialog.saveToNewFileText);
			}
		} else if (e.getSource() == versionTable.getColumnModel().getSelectionModel()) {
			versionTable.getColumnSelectionAllowed();
		}
	}	

	

	/**
	 * Calls the restore engine to restore the file 
	 * 
	 */
	protected final void restoreCurrent() {
		
		// Prompt the user to see if they are ok with replacing the file
		String lblQuestion = Messages.getInstance().getString("VDLG_PROMPT_TO_REPLACE");
		String message = lblQuestion;
		String dialogTitle = Messages.getInstance().getString("LBL_QUESTION");
		final File toFile = this.versionFile;
		if (CommonUtils.showOptionDialog(this, dialogTitle, message, new String[] {Messages.getInstance().getString("BTN_YES"), Messages.getInstance().getString("BTN_NO")}) == false) {
			return;
		}

		CommonUtils.setWaitCursor(this, true);
		setStatus(Messages.getInstance().getString("VDLG_RESTORING"));

		// Runs on the RebuildTask thread, so the status and cursor changes around it must not
		// depend on the event thread.
		runRestore(toFile);
		
		setStatus("   ");
		CommonUtils.setWaitCursor(this, false);
	}

	/**
	 * Runs the restore engine for the given file and shows its log
	 * @return true if successful, false otherwise
	 */
	private  boolean runRestore(File toFile) {
		StringBuffer sB = new StringBuffer();
		// The engine's log is written into sB and shown to the user whether or not the restore
		// succeeded.
		boolean ok = restoreEngine.restoreSelection(toFile, sB, progressListener);
		TextDialog aD = new TextDialog((JFrame) getParent(), Messages.getInstance().getString("VDLG_LOG_TITLE"), true);
		
		sB.append("\r\n");
		aD.setText(sB.toString());
		aD.setVisible(true);
		return ok;
	}
	
	/**
	 * Sends a signal to perform a specific action to the server handler.
	 * @param strAction Action to be performed
	 * @return Status of action, true if successful
	 */
	private boolean performServerAction(String strAction) {
		VersionClient versionClient = ServerRequestClient.createFileInfo(profile, topLevelFolder, versionFile);
		versionClient.setServerUrl(serverUrl);
		try {
			if (strAction.equals("dn")) {
				return versionClient.download(selectedVersion);
			} else if (strAction.equals("cleanup")) {
				return versionClient.cleanup(selectedVersion);
			}
			// Any action other than "dn" or "cleanup" does nothing and reports failure.
			return false;			
		} catch (IOException e) {
			CommonUtils.showError(this, Messages.getInstance().getFormatted("ERROR_UNABLE_TO_CONNECT_SHOW_ERROR", e.getMessage()));
			ActivityLog.log(ActivityLog.ERROR, this, "Unable to send request to rebuild older version of a file. Error: " + e.getMessage());
			setStatus(Messages.getInstance().getString("ERROR_UNABLE_TO_CONNECT"));
			return false;
		}
	}
	
	/**
	 * Changes the status message portrayed by the status bar. Safe to call from any thread; 
	 * the label is updated on the event dispatch thread.
	 * @param text status msg
	 */
	final void setStatus(String text) {
		Runnable toBeRunStatus = new StatusUpdater2(this, text);
		
		// Runs directly on the event thread and otherwise queues the update, because Swing
		// components must only be changed there.
		if (SwingUtilities.isEventDispatchThread()) {
			toBeRunStatus.run();
		} else {		
			SwingUtilities.invokeLater(toBeRunStatus);
		}
	}
	
	/**
	 * Rebuilds a specific version of the file as selected by the user. Note that selectedVersion 
	 * must be pre set.
	 * Step 1. Ask the server to rebuild the selected version.
	 * Step 2. Download that version.
	 * Step 3. Ask the server to clean up the rebuilt version.
	 */
	protected final void rebuildOlderVersion() {
		
		File toFile = getVersionedFile();

		// Before we continue, if the user wants to replace the existing file, then prompt them if they are ok with it
		String lblQuestion = Messages.getInstance().getString("VDLG_PROMPT_TO_REPLACE_OLDV");
		
		String message = lblQuestion;
		String dialogTitle = Messages.getInstance().getString("LBL_QUESTION");
		// Replacing prompts only if the original exists; saving prompts only if the versioned file
		// already exists. Declining either aborts before any server call.
		if (replaceRadio.isSelected() && versionFile.exists()) {
			if (CommonUtils.showOptionDialog(this, dialogTitle, message, new String[] {Messages.getInstance().getString("BTN_YES"), Messages.getInstance().getString("BTN_NO")}) == false) {
				return;
			} 
		} else if (saveNewRadio.isSelected() && toFile.exists()) {
			if (CommonUtils.showOptionDialog(this, dialogTitle, Messages.getInstance().getFormatted("VDLG_FILE_EXISTS", toFile.getName()), new String[] {Messages.getInstance().getString("BTN_YES"), Messages.getInstance().getString("BTN_NO")}) == false) {
				return;
			} 
		}
			
		CommonUtils.setWaitCursor(this, true);
		setStatus(Messages.getInstance().getString("VDLG_REBUILDING"));

		// Step 1
		if (performServerAction("dn")) {
			// Step 2
			setStatus(Messages.getInstance().getString("VDLG_DOWNLOADING"));
			// Downloads into the versioned file name even when replacing; the original is swapped
			// only after a successful download.
			if (runRestore(toFile)) {
				// Step 3
				performServerAction("cleanup");
				// and only if the download has gone right, we will move or rename the files
				if (replaceRadio.isSelected()) {
					// If the original cannot be removed or the rename fails, the versioned file is
					// kept in place and the user is told.
					boolean removed = !versionFile.exists() || versionFile.delete();
					if (!removed || !toFile.renameTo(versionFile)) {
						ActivityLog.log(ActivityLog.ERROR, this, "Unable to replace " + versionFile.getPath() + " with " + toFile.getPath());
						CommonUtils.showError(this, "Unable to replace " + versionFile.getName() + ". The restored version was kept as " + toFile.getName() + ".");
					}
				}
			}
		}
		
		setStatus("   ");
		CommonUtils.setWaitCursor(this, false);
		
	}
}
