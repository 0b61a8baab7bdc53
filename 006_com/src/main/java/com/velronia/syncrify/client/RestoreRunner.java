package com.velronia.syncrify.client;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.io.File;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.StringReader;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Map;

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
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.border.BevelBorder;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.SoftBevelBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.ListSelectionEvent;

import com.velronia.ui.dialog.MessageDialog;
import com.velronia.a.error.ConfigException;
import com.velronia.archive.CommonUtils;
import com.velronia.logging.Logger2;
import com.velronia.syncrify.backupsupport.JobLogEntry;

/**
 * <p>
 * Helper dialog to select and work with versioning options offered by the
 * server
 * </p>
 */
public final class RestoreRunner extends JDialog  {

	/**
	 * Shown in the version column for the current version. onSelectionChanged compares row text
	 * against this string to recognise that row.
	 */
	private final static String currentVersionText 	= Messages.getInstance().getString("VDLG_CURRENT");	// Current version to be displayed on screen
	final static String versionText	= Messages.getInstance().getString("VDLG_VERSION");
	final static String lastModifiedText = Messages.getInstance().getString("VDLG_LAST_MODIFIED_DATE");
	final static String fileSizeText= Messages.getInstance().getString("VDLG_FILE_SIZE");

	private final static String saveToNewFileText = Messages.getInstance().getString("VDLG_SAVE_TO_NEW_FILE");

	private JPanel			contentPanel		= new JPanel(); 			// Content panel of the dialog
	private ThreeColumnTableModel versionTable			= new ThreeColumnTableModel(this);			// List of versions to be shown to the user

	private Border 			panelBorder 		= new CompoundBorder(new SoftBevelBorder(SoftBevelBorder.LOWERED), new EmptyBorder(5, 5, 5, 5));
	private EmptyBorder emptyBorder = new EmptyBorder(5,5,5,5);


	private JButton 		closeButton			= new JButton(Messages.getInstance().getString("BTN_CLOSE"));
	private JButton 		restoreButton 			= new JButton( Messages.getInstance().getString("BTN_RESTORE"));
	JLabel statusLabel					= new JLabel("");			// Display status on this label

	private JRadioButton 	replaceOriginalRadio = new JRadioButton();
	private JRadioButton 	saveNewRadio				= new JRadioButton();

	private File			versionFile;			// File on which this dialog is working
	/**
	 * -1 stands for the current version; otherwise it holds the number parsed from the selected
	 * row.
	 */
	int				selectedVersion				= -1;				// Number of the selected version 

	private String serverUrl						= null;
	private String userId								= null;
	private String password							= null;

	private int displayMode;

	private String fileName;

	private FileOperation fileRestorer;

	/**
	 * 
	 * @param frame
	 */
	public RestoreRunner(JFrame frame) {

		// Modal, so setVisible(true) blocks the caller; the panel contents are built later in
		// initDialog.
		super(frame, true);

		getContentPane().add(contentPanel);

		contentPanel.setPreferredSize(new Dimension(450, 350));
		contentPanel.setLayout(new BorderLayout());

		setTitle(Messages.getInstance().getString("VDLG_WINDOW_TITLE"));

		pack();

		setLocationRelativeTo(frame);
	}

	/**
	 * 
	 * @param button
	 * @param imgName
	 */
	private void loadButtonIcon(AbstractButton button, String imgName) {

		try {
			button.setIcon(new ImageIcon(ClassLoader.getSystemResource(imgName)));
		} catch (Exception ex) {
			// A failed icon load is only logged, and the button keeps its text without an icon.
			Logger2.printLine(30000, this, "Error loading "+ imgName + " file");
		}
	}

	/**
	 * Initiate fetching of version data from server in a separate thread. Upon
	 * getting results of that thread, display version details
	 * 
	 * @param serverUrl
	 * @param userId
	 * @param pwd
	 */
	public final void initDialog(FileOperation fileUtil, File versionFile, String serverUrl, String fileName, String userId, String pwd, int displayMode) {

		// The fetch thread must start before setVisible(true) at the end of this method, because
		// the modal dialog blocks this call until hidden.
		this.versionFile 	= versionFile;
		this.serverUrl 			= serverUrl;
		this.userId 				= userId;
		this.password 			= pwd;
		this.fileName 			= fileName;
		this.fileRestorer		= fileUtil;
		this.displayMode		= displayMode;

		String shortName = versionFile.getName();

		// Panel for text header
		JPanel headerPanel = new JPanel();
		String bannerStr 	= Messages.getInstance().getString("VDLG_BANNER");
		JLabel bannerLabel = new JLabel("<html><b>" + bannerStr+"</b> "+ shortName+"</html>");
		headerPanel.setLayout(new FlowLayout(FlowLayout.LEFT));
		headerPanel.add(bannerLabel);
		headerPanel.setBorder(new BevelBorder(BevelBorder.RAISED));

		// Panel displaying version data
		JScrollPane dataPanel = new JScrollPane();
		dataPanel.getViewport().add(versionTable);

		// Panel containing various controls
		JPanel controlPanel = new JPanel();


		// Null layout: every child of the control panel is placed by the setLocation and setSize
		// calls below.
		controlPanel.setLayout(null);
		controlPanel.setPreferredSize(new Dimension(400,100));

		contentPanel.add(headerPanel, BorderLayout.NORTH);
		contentPanel.add(dataPanel, BorderLayout.CENTER);
		contentPanel.add(controlPanel, BorderLayout.SOUTH);

		String borderTitle = Messages.getInstance().getString("VDLG_BORDER_TITLE");
		JPanel radioButtonPanel=new JPanel();
		radioButtonPanel.setLayout(new BoxLayout(radioButtonPanel, BoxLayout.X_AXIS));
		radioButtonPanel.setAlignmentY(JPanel.TOP_ALIGNMENT);
		radioButtonPanel.setAlignmentX(JPanel.LEFT_ALIGNMENT);
		radioButtonPanel.setBorder( new CompoundBorder(new TitledBorder(null, borderTitle, TitledBorder.LEFT, TitledBorder.TOP), emptyBorder));
		radioButtonPanel.setLocation(5,5);
		radioButtonPanel.setSize(320,75);
		// Absolute positioning for the radio buttons, which are placed with explicit coordinates
		// below.
		radioButtonPanel.setLayout(null);

		loadButtonIcon(closeButton, "images/exit16.gif");
		loadButtonIcon(restoreButton, "images/restore.gif");

		controlPanel.add(closeButton);
		controlPanel.add(restoreButton);
		controlPanel.add(statusLabel);

		restoreButton.setLocation(340, 10);
		restoreButton.setSize(105, 30);

		closeButton.setLocation(340, 45);
		closeButton.setSize(105, 30);


		statusLabel.setLocation(10,80);
		statusLabel.setSize(400,20);

		// Wire up buttons with listeners
		closeButton.addActionListener(new HideFrameListener(this));
		restoreButton.addActionListener(new ReloadListener(this));

		replaceOriginalRadio.setText(Messages.getInstance().getString("VDLG_REPLACE_ORIGINAL")+ " (" + shortName  +")");
		saveNewRadio.setText(saveToNewFileText);

		replaceOriginalRadio.setLocation(10,20);
		replaceOriginalRadio.setSize(300,20);

		saveNewRadio.setLocation(10,45);
		saveNewRadio.setSize(300,20);


		ButtonGroup radioGroup = new ButtonGroup();
		radioGroup.add(saveNewRadio);
		radioGroup.add(replaceOriginalRadio);

		radioButtonPanel.add(saveNewRadio);
		radioButtonPanel.add(replaceOriginalRadio);

		// Make the save radio the default
		saveNewRadio.setSelected(true);

		controlPanel.add(radioButtonPanel);
		setStatus(Messages.getInstance().getString("VDLG_FETCHING_VERSIONS"));

		versionTable.setRowSelectionAllowed(true);
		versionTable.setColumnSelectionAllowed(false);
		ListSelectionModel rowSM = versionTable.getSelectionModel();
		rowSM.addListSelectionListener(new SelectionChangeListener(this));
		// Restore stays disabled until a row is selected; onSelectionChanged enables it.
		restoreButton.setEnabled(false);

		// Run task in a separate thread. Then re-enable GUI in AWT event thread
		String URL 				= serverUrl;
		String uid 		= this.userId;
		String pass 			= this.password;
		String fn 					= fileName;
		RestoreRunner self = this;

		CommonUtils.setWaitCursor(this, true);

		Logger2.printLine(10000, "VersionDialog", "About to fetch versions...");

		// The task gets the connection details and file name from the locals above, and it fills
		// the table from another thread.
		DeferredActionTask task = new DeferredActionTask(self, URL, uid, pass, fn, this);

		Thread t = new Thread(task);
		t.start();

		this.setVisible(true);
	}

	/**
	 * Parse string and add results in the version table
	 * 
	 * @param data One version entry per line
	 */
	private void populateVersions(String data) {

		// One JobLogEntry per line, and version -1 marks the current file. A ConfigException on
		// any line stops parsing and leaves the status unchanged, but rows already added stay in
		// the table.
		LineNumberReader reader = new LineNumberReader(new StringReader(data));
		String line 			= null;

		JobLogEntry job;

		// Insert comma in size
		NumberFormat nf 	= new DecimalFormat("###,###,###,###,###,###");

		int rowCount = 0;

		try {

			// Add each item to the table
			while ((line = reader.readLine()) != null) {

				job = new JobLogEntry(line);

				// Format size with commas
				String sizeStr = nf.format(job.getSize());

				if (job.getVersion() == -1) {
					versionTable.addRow(currentVersionText, CommonUtils.formatDateTime(job.getTimestamp(displayMode)), sizeStr + " bytes");
				} else {
					versionTable.addRow("" + job.getVersion(), CommonUtils.formatDateTime(job.getTimestamp(displayMode)), sizeStr + " bytes");
				}

				rowCount++;
			}
		} catch (IOException e) 				{
		} catch (ConfigException ex) 	{
			Logger2.printLine(40000, this, "Server returned an invalid reponse for operation 'over'. Data = "+ data);
			return;
		}

		setStatus(Messages.getInstance().getFormatted("VDLG_AVAIL_VER_COUNT", Integer.valueOf(rowCount)));
	}

	/**
	 * Return the version file with sequential number, for example ver16_......
	 * 
	 * @return
	 */
	private File getSelectedVersionFile() {

		File dir = versionFile.getParentFile();

		// Same folder as the original, prefixed with ver and the version, e.g. version 16 of
		// report.doc gives ver16_report.doc.
		return new File(dir, CommonUtils.replaceAll("ver###_", "###", ""+selectedVersion)+versionFile.getName());

	}

	/**
	 * Called when user has changed file version selection
	 * 
	 * @param ev
	 */
	protected final void onSelectionChanged(ListSelectionEvent ev) {

		// Acts only on the final event of a selection change, not on the intermediate ones.
		if (ev.getValueIsAdjusting()) {
			// If cell selection is enabled, both row and column change events
			// are fired

			return;
		}

		if (ev.getSource() == versionTable.getSelectionModel() && versionTable.getRowSelectionAllowed()) {

			// Row selection changed
			int row = versionTable.getSelectedRow();
			// Column 0 holds either the current-version label or the version number as text.
			String verStr = versionTable.getValueAt(row, 0).toString();

			try {
				if (verStr.equals(currentVersionText)) {
					selectedVersion = -1;

					// For current version, only 'overwrite' is an option
					replaceOriginalRadio.setSelected(true);
					saveNewRadio.setEnabled(false);

					saveNewRadio.setText(saveToNewFileText);

				} else {

					saveNewRadio.setSelected(true);
					saveNewRadio.setEnabled(true);

					// If the text is not a number, the catch below only resets the radio label;
					// selectedVersion and the restore button keep their earlier state.
					selectedVersion = Integer.parseInt(verStr);

					saveNewRadio.setText(Messages.getInstance().getFormatted("VDLG_SAVE_TO_FILE_NAME", getSelectedVersionFile().getName()));
				}

				restoreButton.setEnabled(true);

			} catch (Exception ex) {
				saveNewRadio.setText(saveToNewFileText);
			}
		} else if (ev.getSource() == versionTable.getColumnModel().getSelectionModel() && versionTable.getColumnSelectionAllowed()) {
		}
	}

	/**
	 * Download the current file when user elects to restore it (not rebuild a
	 * version)
	 */
	protected final void confirmAndRestore() {

		// Warn user that existing version will be replaced
		File f = versionFile;

		String yes = Messages.getInstance().getString("BTN_YES");
		String no   = Messages.getInstance().getString("BTN_NO");

		String[] buttons = new String[] {yes, no};

		// Restoring overwrites versionFile in place, so nothing happens unless the user answers
		// yes.
		boolean answerYes = CommonUtils.showOptionDialog(this, Messages.getInstance().getString("LBL_QUESTION"),  Messages.getInstance().getString("VDLG_PROMPT_TO_REPLACE"), buttons);

		if (!answerYes) {
			return;
		}

		// Set the wait cursor
		CommonUtils.setWaitCursor(this, true);
		setStatus(Messages.getInstance().getString("VDLG_RESTORING"));

		// Get the file
		downloadVersion(f);

		// Reset the status label
		setStatus("   ");

		// Set the cursor back to normal
		CommonUtils.setWaitCursor(this, false);
	}

	/**
	 * Rebuild file on the server and then download it.
	 */
	protected final void confirmAndRebuild()  {

		// Warn user that existing version will be replaced
		File f = getSelectedVersionFile();

		String yes 	= Messages.getInstance().getString("BTN_YES");
		String no   = Messages.getInstance().getString("BTN_NO");

		String[] buttons = new String[] {yes, no};

		boolean answerYes = false;

		// The user is asked only when the target file already exists; otherwise the rebuild starts
		// without a prompt.
		if (replaceOriginalRadio.isSelected() && versionFile.exists()) {

			answerYes = CommonUtils.showOptionDialog(this, Messages.getInstance().getString("LBL_QUESTION"), Messages.getInstance().getString("VDLG_PROMPT_TO_REPLACE_OLDV"), buttons);

			if (!answerYes) {
				return;
			}
		} else if (saveNewRadio.isSelected() && f.exists()) {

			answerYes = CommonUtils.showOptionDialog(this, Messages.getInstance().getString("LBL_QUESTION"), Messages.getInstance().getFormatted("VDLG_FILE_EXISTS", f.getName()), buttons);

			if (!answerYes) {
				return;
			}
		}

		// Set the wait cursor
		CommonUtils.setWaitCursor(this, true);
		setStatus(Messages.getInstance().getString("VDLG_REBUILDING"));

		//
		//	Rebuild file
		//
		boolean ok = requestRebuild("dn");

		if (ok) {

			setStatus(Messages.getInstance().getString("VDLG_DOWNLOADING"));

			//
			//	Download
			//
			ok = downloadVersion(f);

			if (ok) {

				//
				//	Let server delete temp file
				//
				ok = requestRebuild("cleanup");

				// Rename the old file with this newly created file
				if (replaceOriginalRadio.isSelected()) {
					// The version was downloaded to its ver<N>_ file, so replacing the original
					// means delete and then rename onto its name.
					versionFile.delete();
					f.renameTo(versionFile);
				}
			}
		}

		// Reset the status label
		setStatus("   ");

		// Set the cursor back to normal
		CommonUtils.setWaitCursor(this, false);
	}

	/**
	 * Ask the file restorer to download the file
	 * 
	 * @param source File to restore
	 * @return true if successful
	 */
	private boolean downloadVersion(File source) {

		StringBuffer log = new StringBuffer();
		// Source and target are the same file. The restorer's log is shown in a modal dialog
		// whether or not the restore succeeded.
		boolean ok 			= fileRestorer.execute(source, source, log);

		MessageDialog messageDialog = new MessageDialog((JFrame)getParent(), Messages.getInstance().getString("VDLG_LOG_TITLE"), true);

		messageDialog.setMessage(log.toString()+"\r\n");
		messageDialog.setVisible(true);

		return ok;

	}

	/**
	 * Sends a request for the 'over' operation to the server
	 * 
	 * @param step Step to be performed by the server
	 * @return true if the server answered ok
	 */
	private boolean requestRebuild(String step) {

		// Ask the server to rebuild the file
		Map parms 	 					= new HashMap();
		// The 'over' operation receives the file name, credentials, version number vn (-1 for
		// current) and the step st.
		parms.put("fn", fileName);
		parms.put("uid", userId);
		parms.put("pwd", password);

		parms.put("vn", ""+selectedVersion);
		parms.put("st", step);

		String data 	= null;
		ServerConnection snc 	= new ServerConnection();

		new BackupSyncClient(null);				// Any parent frame would do
		String urlOver = BackupSyncClient.buildOperationUrl(serverUrl, "over");

		try {
			data 	= snc.postFormText(urlOver, parms);
		} catch (IOException e) {
			CommonUtils.showError(this, Messages.getInstance().getFormatted("ERROR_UNABLE_TO_CONNECT_SHOW_ERROR",e.getMessage()));

			Logger2.printLine(40000, this, "Unable to send request to rebuild older version of a file. Error: "+  e.getMessage());
			// Reset the label
			setStatus(Messages.getInstance().getString("ERROR_UNABLE_TO_CONNECT"));
			return false;
		}

		if (data == null) {
			CommonUtils.showError(this, Messages.getInstance().getString("VDLG_UNABLE_TO_FETCH"));
			return false;
		}

		// Trimmed and compared ignoring case, so "OK" followed by a line break still counts as
		// success.
		data = data.trim();

		// Anything other than ok is a descriptive error
		if (data.equalsIgnoreCase("ok")) {
			return true;
		} else {
			CommonUtils.showError(this, Messages.getInstance().getFormatted("VDLG_UNABLE_TO_BUILD", data));
			Logger2.printLine(40000, this, "Unable to rebuild file on the server. Error: "+ data );
		}

		return false;
	}

	/**
	 * 
	 * @param msg
	 */
	final void setStatus(String msg) {

		// The label is only changed on the event dispatch thread; calls from worker threads are
		// queued with invokeLater.
		Runnable setLabelTask = new SetLabelTextTask(this, msg);

		if (SwingUtilities.isEventDispatchThread()) {
			setLabelTask.run();
		} else {
			SwingUtilities.invokeLater(setLabelTask);
		}
	}

	/**
	 * Runs the dialog's worker task in a new thread
	 * 
	 * @param dialog
	 */
	static void startWorker(RestoreRunner dialog) {

		VersionDialogWorker worker = new VersionDialogWorker(dialog);
		new Thread(worker).start();
	}

	/**
	 * Fetch the list of versions from the server and show them in the dialog
	 * 
	 * @param dialog
	 * @param serverUrl
	 * @param userId
	 * @param pwd
	 * @param fileName
	 */
	static void fetchVersions(RestoreRunner dialog, String serverUrl, String userId, String pwd, String fileName) {

		// Same 'over' operation as requestRebuild but without vn and st; the reply is treated as
		// the version list.
		Map parms 	 					= new HashMap();
		parms.put("fn", fileName);
		parms.put("uid", userId);
		parms.put("pwd", pwd);

		new BackupSyncClient(null);				// Any parent frame would do
		String urlOver = BackupSyncClient.buildOperationUrl(serverUrl, "over");

		try {
			Logger2.printLine(10000, "VersionDialog", "Requesting: " + urlOver + ", uid = " + userId + ", fn = " + fileName);

			String data = new ServerConnection().postFormText(urlOver, parms);

			if (data == null) {
				CommonUtils.showError(dialog, Messages.getInstance().getString("VDLG_UNABLE_TO_FETCH"));
				return;
			}

			data = data.trim();

			// This marker is checked before parsing, so it never reaches populateVersions as a
			// line.
			if (data.equalsIgnoreCase("NO_VERSION_AVAILABLE")) {
				CommonUtils.showError(dialog, Messages.getInstance().getString("VDLG_NO_VERSIONS"));
				dialog.setStatus(Messages.getInstance().getString("VDLG_NO_VERSIONS"));
				return;
			}

			dialog.populateVersions(data);

		} catch (IOException e) {
			CommonUtils.showError(dialog, Messages.getInstance().getFormatted("VDLG_UNABLE_TO_CONNECT", e.getMessage()));
			dialog.setStatus(Messages.getInstance().getString("VDLG_UNABLE_TO_CONNECT_STB"));
		}
	}
}
