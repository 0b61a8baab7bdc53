/*
 * Shows a modal Swing dialog for editing Microsoft SQL Server connection settings and copies the
 * edits back into a SqlServerSettings object. editSettings builds the form, fills it from the
 * settings, then blocks in setVisible until the dialog is hidden. Only if confirmSave ran in the
 * meantime are the field values written back. updateOkButton, updateBackupPath and
 * runConnectionTest read the same field objects the form shows, so they act on whatever the user
 * has typed. testConnection sets a wait cursor and starts a background thread, and
 * runConnectionTest clears that cursor once its test returns.
 */
package com.velronia.syncrify.client.sqlserver;

import com.velronia.archive.CommonUtils;
import com.velronia.archive.ZipArchiver;
import com.velronia.logging.Logger2;
import com.velronia.syncrify.client.ClientEnvironment;
import com.velronia.syncrify.client.Messages;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.io.File;

import javax.swing.AbstractButton;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.border.BevelBorder;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.SoftBevelBorder;
import javax.swing.border.TitledBorder;

@SuppressWarnings("serial")
public final class MsSqlConfigDialog extends JDialog {
	/**
	 * Extra pixels added to widths and x positions outside Windows; for example, the content width
	 * 450+offset*3 is 450 on Windows and 570 elsewhere.
	 */
	private static final int offset = ZipArchiver.isWindows() ? 0: 40;
	
	private Border compoundBorder = new CompoundBorder(new SoftBevelBorder(BevelBorder.LOWERED), new EmptyBorder(5, 5, 5, 5));
	private EmptyBorder paddingBorder = new EmptyBorder(5, 5, 5, 5);
	private JPanel contentPanel = new JPanel();
	JButton okButton;
	private JButton testButton;
	/**
	 * True when the backup path was blank as the dialog opened; only then does updateBackupPath
	 * overwrite backupPathField.
	 */
	boolean autoFilePath;
	
	/**
	 * Set only by confirmSave and read by editSettings after the modal dialog closes; nothing here
	 * resets it, so once true it stays true for this instance.
	 */
	boolean saveRequested = false;
	/**
	 * Passed unchanged to both prepare and test of the connection tester in runConnectionTest.
	 */
	String connectionId;
	
	JTextField nameField = new JTextField();
	JTextField hostField = new JTextField();
	JTextField portField = new JTextField();
	JTextField loginField = new JTextField();
	JPasswordField passwordField = new JPasswordField();
	JTextField databaseField = new JTextField();
	/**
	 * Despite its name, this field sits in the instance-name row (y=175) and is loaded from and
	 * saved to the settings' instance name.
	 */
	JTextField tempPathField = new JTextField();
	/**
	 * Sits in the row labelled LBL_TEMP_FILE_PATH (y=200) and holds the settings' file location.
	 */
	JTextField backupPathField = new JTextField();
	private JCheckBox autoRestoreBox = new JCheckBox( Messages.getInstance().getString("LBL_AUTO_RESTORE"));
	private JCheckBox retainWorkingBox = new JCheckBox( Messages.getInstance().getString("LBL_RETAIN_WORKING_FILE"));
	
	public MsSqlConfigDialog(JFrame parent, String id) {
		// Passing true makes the dialog modal, which is why setVisible(true) in editSettings
		// blocks until the dialog is hidden.
		super(parent, true);
		this.connectionId = id;
		getContentPane().add(contentPanel);
		contentPanel.setPreferredSize( new Dimension(450+ offset*3,345));
		
		contentPanel.setLayout(new BorderLayout());
		setTitle("Microsoft SQL Server plugin");
		this.pack();
		this.setLocationRelativeTo(parent);
	}
	private void loadButtonIcon(AbstractButton button, String filename){
		try{
			// If the file is not on the system class path, getSystemResource returns null and the
			// ImageIcon constructor fails; the catch logs it and the button shows no icon.
			button.setIcon( new ImageIcon( ClassLoader.getSystemResource(filename)));
		}catch(Exception e){
			Logger2.log(30000, this, "Error loading " + filename + " file");
		}
	}
	
	/**
	 * Displays the modal dialog filled from the given settings. When the user
	 * saves, the entered values are copied back into the settings object.
	 * @return true if the user chose to save, false if the dialog was cancelled
	 */
	public boolean editSettings(SqlServerSettings settingsObj) {
		MsSqlConfigDialog d = MsSqlConfigDialog.this;
		
		
		JPanel mainPanel = new JPanel();
		JPanel buttonPanel = new JPanel();

		mainPanel.setSize(390+offset*3, 285);
		buttonPanel.setSize(390+offset*3, 70);
		
		// With a null layout, every child is placed by the absolute setBounds calls below, so the
		// offset arithmetic fixes the whole form geometry.
		mainPanel.setLayout( null);		
		d.contentPanel.add(mainPanel, BorderLayout.CENTER);
		d.contentPanel.add(buttonPanel, BorderLayout.SOUTH);
		
		String title = Messages.getInstance().getString("LBL_CONNECTION_PARAMS");
		JPanel p2 = new JPanel();
		p2.setLayout( new BoxLayout(p2, BoxLayout.X_AXIS));
		p2.setAlignmentY( JPanel.TOP_ALIGNMENT);
		p2.setAlignmentX( JPanel.LEFT_ALIGNMENT);
		p2.setBorder( new CompoundBorder(new TitledBorder(null, title, TitledBorder.LEFT, TitledBorder.TOP), d.paddingBorder));
		p2.setBounds(10, 10, 430+offset*3, 280);
		
		p2.setLayout( null);
		mainPanel.add(p2);
		JLabel nameLabel = new JLabel( Messages.getInstance().getString("LBL_FRIENDLY_NAME") + ":");
		JLabel hostLabel = new JLabel( Messages.getInstance().getString("LBL_SQL_HOST") + ":");
		JLabel portLabel = new JLabel( Messages.getInstance().getString("LBL_SQL_PORT") + ":");
		JLabel loginLabel = new JLabel( Messages.getInstance().getString("LBL_SQL_LOGIN") + ":");
		JLabel passwordLabel = new JLabel( Messages.getInstance().getString("LBL_SQL_PASSWORD") + ":");
		JLabel dbLabel = new JLabel( Messages.getInstance().getString("LBL_SQL_DATABASE") + ":");
		JLabel instanceLabel = new JLabel( Messages.getInstance().getString("LBL_SQL_INSTANCE_NAME") + ":");
		JLabel tempLabel = new JLabel( Messages.getInstance().getString("LBL_TEMP_FILE_PATH") + ":");
		
		
		nameLabel.setBounds(10, 25, 140+offset, 20);
		hostLabel.setBounds(10, 50, 140+offset, 20);
		portLabel.setBounds(10, 75, 140+offset, 20);
		loginLabel.setBounds(10, 100, 140+offset, 20);
		passwordLabel.setBounds(10, 125, 140+offset, 20);
		dbLabel.setBounds(10, 150, 140+offset, 20);
		instanceLabel.setBounds(10, 175, 140+offset, 20);
		tempLabel.setBounds(10, 200, 140+offset, 20);
		
		// Labels span x=10 to 150+offset, so fields start right after them; outside Windows they
		// begin at x=190 and the name field is 290 wide.
		nameField.setBounds(150+offset, 25, 250+offset, 20);
		hostField.setBounds(150+offset, 50, 125+offset, 20);
		portField.setBounds(150+offset, 75, 50+offset, 20);
		loginField.setBounds(150+offset, 100, 75+offset, 20);
		passwordField.setBounds(150+offset, 125, 75+offset, 20);
		databaseField.setBounds(150+offset, 150, 125+offset, 20);
		tempPathField.setBounds(150+offset, 175, 125+offset, 20);
		backupPathField.setBounds(150+offset, 200, 250+offset, 20);
		autoRestoreBox.setBounds(150+offset, 225, 250+offset, 20);
		retainWorkingBox.setBounds(150+offset, 250, 250+offset, 20);
		
		p2.add(nameLabel);
		p2.add(hostLabel);
		p2.add(portLabel);
		p2.add(loginLabel);
		p2.add(passwordLabel);
		p2.add(dbLabel);
		p2.add(instanceLabel);
		p2.add(tempLabel);
		
		p2.add(nameField);
		p2.add(hostField);
		p2.add(portField);
		p2.add(loginField);
		p2.add(passwordField);
		p2.add(databaseField);
		p2.add(tempPathField);
		p2.add(backupPathField);
		p2.add(autoRestoreBox);
		p2.add(retainWorkingBox);
		
		// An unset property defaults to "false", which makes the host read-only; any other value,
		// such as "true", leaves it editable.
		if(System.getProperty("allow.sqlserver.host.modification", "false").equals("false"))
			hostField.setEditable(false);
		// databaseField ends up with two listeners: this adapter and the shared key listener added
		// below.
		databaseField.addKeyListener(new DialogKeyReleaseAdapter(d));

		
		// Build Bottom Panel
		buttonPanel.setBorder(new BevelBorder(BevelBorder.RAISED));
		okButton = new JButton(  Messages.getInstance().getString("BTN_OK"));
		JButton cancelButton = new JButton(  Messages.getInstance().getString("BTN_CANCEL"));
		testButton = new JButton(  Messages.getInstance().getString("BTN_TEST"));
		
		okButton.setPreferredSize( new Dimension(120,30));
		cancelButton.setPreferredSize( new Dimension(120,30));
		testButton.setPreferredSize( new Dimension(120,30));
		
		loadButtonIcon(okButton, "images/save.gif");
		loadButtonIcon(cancelButton, "images/cross.gif");
		loadButtonIcon(testButton, "images/test.gif");
		
		buttonPanel.add( okButton);
		buttonPanel.add( testButton);
		buttonPanel.add( cancelButton);
		
		cancelButton.addActionListener( new DialogHideListener(d));
		testButton.addActionListener( new DialogActionListener(d));
		okButton.addActionListener( new DialogCloseListener(d));
	
		DialogKeyListener keyListener = new DialogKeyListener(d);
		nameField.addKeyListener(keyListener);
		databaseField.addKeyListener(keyListener);
		backupPathField.addKeyListener(keyListener);
		loginField.addKeyListener(keyListener);
		hostField.addKeyListener(keyListener);
		portField.addKeyListener(keyListener);
	
		// Starts disabled even when the stored values are complete; within this class, only
		// updateOkButton enables it again.
		okButton.setEnabled(false);
		
		nameField.setText( settingsObj.getFriendlyName());
		hostField.setText( settingsObj.getSqlServerHost());
		portField.setText( settingsObj.getPort() + "");		
		databaseField.setText( settingsObj.getDatabaseName());
		loginField.setText( settingsObj.getDbUser());
		passwordField.setText( settingsObj.getDbPassword());
		backupPathField.setText( settingsObj.getFileLocation());
		tempPathField.setText( settingsObj.getInstanceName());
		autoRestoreBox.setSelected( settingsObj.isAutoRestore());
		retainWorkingBox.setSelected( settingsObj.isRetainWorkFiles());
		
		// Evaluated after the fields are filled and before the dialog shows, so it reflects the
		// stored file location rather than later typing.
		autoFilePath = backupPathField.getText().trim().length() == 0;
		
		// Blocks here until the dialog is hidden; the write-back below runs only afterwards.
		d.setVisible(true);

		if(saveRequested){
			// Text that CommonUtils.isInteger rejects is replaced with 1433, the usual SQL Server
			// port, so rejected port text never reaches the settings.
			if(CommonUtils.isInteger(portField.getText()))
				settingsObj.setPort(Integer.parseInt(portField.getText()));
			else
				settingsObj.setPort(1433);// The default port number
			
			settingsObj.setFriendlyName(nameField.getText());
			settingsObj.setDatabaseName(databaseField.getText());
			settingsObj.setSqlServerHost(hostField.getText());
			settingsObj.setDbPassword(new String( passwordField.getPassword()));
			settingsObj.setDbUser(loginField.getText());
			settingsObj.setFileLocation(backupPathField.getText());
			settingsObj.setInstanceName(tempPathField.getText());
			settingsObj.setAutoRestore(autoRestoreBox.isSelected());
			settingsObj.setRetainWorkFiles(retainWorkingBox.isSelected());
		}
		return saveRequested;
	}

	/**
	 * Runs the test on a separate thread so the dialog stays responsive; the wait cursor set here
	 * is cleared by runConnectionTest.
	 */
	protected final void testConnection() {
		DialogRunnable dbDialogConnectionRunnable = new DialogRunnable(this);
		CommonUtils.setWaitCursor(this, true);
		Thread behindThread = new Thread( dbDialogConnectionRunnable);
		behindThread.start();
	}

	/**
	 * Fills in a default backup file path from the database name, as long as
	 * the path was empty when the dialog opened.
	 */
	void updateBackupPath() {
		// A blank database name leaves the field untouched, and if the path was non-empty when the
		// dialog opened, nothing here changes it.
		if(autoFilePath && databaseField.getText().trim().length() != 0){
			File dir = new File(ClientEnvironment.getInstance().getConfigFolder(), "MSSQLServer");
			if(!dir.exists())
				dir.mkdirs();
			// The untrimmed database text becomes the file name; for example, database "Sales"
			// gives the config folder plus MSSQLServer/Sales.bak.
			File backupFile = new File(dir, databaseField.getText() + ".bak");
			backupPathField.setText(backupFile.getAbsolutePath());
		}
	}

	// The flag is not used; any call marks the settings for saving.
	void confirmSave(boolean flag) {
		saveRequested = true;
	}

	/**
	 * OK is enabled only when name, database, backup path, login, host and port are all non-blank
	 * after trimming; password, instance name and both check boxes are optional.
	 */
	void updateOkButton() {
		okButton.setEnabled(nameField.getText().trim().length() > 0 && databaseField.getText().trim().length() > 0
				&& backupPathField.getText().trim().length() > 0 && loginField.getText().trim().length() > 0
				&& hostField.getText().trim().length() > 0 && portField.getText().trim().length() > 0);
	}

	/**
	 * Builds a fresh tester on each call and tests the values as currently typed, not the saved
	 * settings, applying the same 1433 port fallback as editSettings.
	 */
	void runConnectionTest() {
		SqlServerConnectionTester tester = new SqlServerConnectionTester();
		tester.prepare(connectionId);
		int port;
		if(CommonUtils.isInteger(portField.getText()))
			port = Integer.parseInt(portField.getText());
		else
			port = 1433;// The default port number
		String error = tester.test(connectionId, hostField.getText(), port, databaseField.getText(),
				tempPathField.getText(), loginField.getText(), new String(passwordField.getPassword()));
		// The cursor is restored before any message, whether the test passed or failed.
		CommonUtils.setWaitCursor(this, false);
		// A null result from test means success; any other string is appended after the LBL_FAILED
		// text.
		if(error == null){
			CommonUtils.showMessage(this, Messages.getInstance().getString("LBL_EMAIL_SUCCESS"));
			return;
		}
		CommonUtils.showMessage(this, Messages.getInstance().getString("LBL_FAILED") + " " + error);
	}
}
