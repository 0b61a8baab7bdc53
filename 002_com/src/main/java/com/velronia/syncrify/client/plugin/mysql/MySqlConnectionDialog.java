/*
 * Builds and runs a modal Swing form for editing MySQL plugin connection settings, laid out with
 * absolute coordinates that widen when the platform does not use a compact layout. showDialog
 * copies a settings object into text fields and check boxes. It then blocks until the dialog is
 * hidden and writes the values back only when OK was pressed. Key releases and check-box clicks
 * re-run validateFields, which enables OK once the required fields are filled. Edits to the
 * database name can fill in a suggested working folder, and the Test button checks the connection
 * on its own thread.
 */
package com.velronia.syncrify.client.plugin.mysql;

import com.velronia.syncrify.client.ClientEnvironment;
import com.velronia.syncrify.client.Messages;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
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
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import com.velronia.logging.Logger2;
import app.util.FileUtils2;
import app.util.OsUtils;

public final class MySqlConnectionDialog extends JDialog {

	/**
	 * Added to label widths, field offsets and field widths: 0 on compact layouts, otherwise 40.
	 * For example, the content panel is 450 wide when compact and 450 + 120 = 570 wide otherwise.
	 */
	private static final int extraWidth = (OsUtils.isCompactLayout() == true) ? 0 : 40; 
	private Border border = new CompoundBorder(new SoftBevelBorder(SoftBevelBorder.LOWERED), new EmptyBorder(5, 5, 5, 5));
	private EmptyBorder emptyBorder = new EmptyBorder(5, 5, 5, 5);
	private JPanel contentPanel = new JPanel();
	/**
	 * Package-visible and toggled by validateFields; it starts disabled on each showDialog call.
	 */
	JButton okButton;
	private JButton testButton;
	/**
	 * True when the loaded settings had no temp path; only then does editing the database name
	 * overwrite the temp path field.
	 */
	boolean tempPathUnset;

	/**
	 * Read by showDialog after the modal dialog is hidden; OK sets it true and Cancel sets it
	 * false.
	 */
	boolean confirmed = false;

	/**
	 * Passed through unchanged to the connection test along with the field values.
	 */
	String serverUrl; 

	JTextField nameField = new JTextField();
	JTextField hostField = new JTextField();
	JTextField portField = new JTextField();
	JTextField loginField = new JTextField();
	JPasswordField passwordField = new JPasswordField();
	JTextField databaseField = new JTextField();
	JTextField tempPathField = new JTextField();
	
	private JCheckBox autoRestoreBox = new JCheckBox(Messages.getInstance().getString("LBL_AUTO_RESTORE"));	
	private JCheckBox retainWorkingBox = new JCheckBox(Messages.getInstance().getString("LBL_RETAIN_WORKING_FILE"));	 	

	public MySqlConnectionDialog(JFrame frame, String syncrifyServerUrl) {
		// The true flag makes the dialog modal, so setVisible(true) in showDialog blocks until OK
		// or Cancel hides it.
		super(frame, true);

		this.serverUrl = syncrifyServerUrl;
		getContentPane().add(contentPanel);

		// pack below sizes the window from this fixed preferred size, because the form panels are
		// only added later by showDialog.
		contentPanel.setPreferredSize(new Dimension(450 + extraWidth*3, 325));
		contentPanel.setLayout(new BorderLayout());

		setTitle("MySQL plugin");
		pack();
		setLocationRelativeTo(frame);
	}

	/**
	 * Looks the image up on the class path by name; any exception while loading is logged as a
	 * warning and the button keeps only its text.
	 */
	private void loadIcon(AbstractButton b, String fileName) {

		try {
			ImageIcon icon = new ImageIcon(this.getClass().getClassLoader().getResource(fileName));
			b.setIcon(icon);				
		} catch (Exception e) {
			Logger2.log(Logger2.WARN, this, "Error loading " + fileName + " file");
		}
	}	

	/**
	 * Returns true when the user closed the dialog with OK, and in that case set has been updated
	 * in place; on Cancel set is left untouched.
	 */
	public final boolean showDialog(MySQLSettings set) {

		JPanel pnlMain = new JPanel();
		JPanel pnlButtons = new JPanel();
		pnlMain.setSize(390 + extraWidth*3, 265);
		pnlButtons.setSize(390 + extraWidth*3, 70);
		// With a null layout, each child is placed only by the setBounds calls below.
		pnlMain.setLayout(null);
		contentPanel.add(pnlMain, BorderLayout.CENTER);
		contentPanel.add(pnlButtons, BorderLayout.SOUTH);

		String title = Messages.getInstance().getString("LBL_CONNECTION_PARAMS");

		JPanel pnlTop = new JPanel();
		pnlTop.setLayout(new BoxLayout(pnlTop, BoxLayout.X_AXIS));
		pnlTop.setAlignmentY(JPanel.TOP_ALIGNMENT);
		pnlTop.setAlignmentX(JPanel.LEFT_ALIGNMENT);
		pnlTop.setBorder(new CompoundBorder(new TitledBorder(null, title, TitledBorder.LEFT, TitledBorder.TOP), emptyBorder));
		// Width grows by three extraWidth steps, matching the wider label, the shifted field start
		// and the wider field below.
		pnlTop.setBounds(10, 10, 430 + extraWidth*3, 260);
		pnlTop.setLayout(null);
		pnlMain.add(pnlTop);

		JLabel beginLabel = new JLabel(Messages.getInstance().getString("LBL_FRIENDLY_NAME") + ":");
		JLabel hostLabel = new JLabel(Messages.getInstance().getString("LBL_SQL_HOST") + ":");
		JLabel portLabel = new JLabel(Messages.getInstance().getString("LBL_SQL_PORT") + ":");
		JLabel userLabel = new JLabel(Messages.getInstance().getString("LBL_SQL_LOGIN") + ":");
		JLabel passwordLabel = new JLabel(Messages.getInstance().getString("LBL_SQL_PASSWORD") + ":");
		JLabel databaseLabel = new JLabel(Messages.getInstance().getString("LBL_SQL_DATABASE") + ":");
		JLabel tempPathLabel = new JLabel(Messages.getInstance().getString("LBL_TEMP_FILE_PATH") + ":");

		// Labels share one column at x 10, with rows 25 pixels apart starting at y 25.
		beginLabel.setBounds(10, 25, 140 + extraWidth, 20);
		hostLabel.setBounds(10, 50, 140 + extraWidth, 20);
		portLabel.setBounds(10, 75, 140 + extraWidth, 20);
		userLabel.setBounds(10, 100, 140 + extraWidth, 20);
		passwordLabel.setBounds(10, 125, 140 + extraWidth, 20);
		databaseLabel.setBounds(10, 150, 140 + extraWidth, 20);
		tempPathLabel.setBounds(10, 175, 140 + extraWidth, 20);

		// Fields start where the labels end; with extraWidth 40, the labels span x 10 to 190 and
		// the fields begin at 190.
		nameField.setBounds(150 + extraWidth, 25, 250 + extraWidth, 20);
		hostField.setBounds(150 + extraWidth, 50, 125 + extraWidth, 20);
		portField.setBounds(150 + extraWidth, 75, 50 + extraWidth, 20);
		loginField.setBounds(150 + extraWidth, 100, 75 + extraWidth, 20);
		passwordField.setBounds(150 + extraWidth, 125, 75 + extraWidth, 20);
		databaseField.setBounds(150 + extraWidth, 150, 125 + extraWidth, 20);
		tempPathField.setBounds(150 + extraWidth, 175, 250 + extraWidth, 20);
		
		autoRestoreBox.setBounds(150 + extraWidth, 200, 250 + extraWidth, 20);
		retainWorkingBox.setBounds(150 + extraWidth, 225, 250 + extraWidth, 20);
		
		pnlTop.add(beginLabel);
		pnlTop.add(hostLabel);
		pnlTop.add(portLabel);
		pnlTop.add(userLabel);
		pnlTop.add(passwordLabel);
		pnlTop.add(databaseLabel);
		pnlTop.add(tempPathLabel);
				
		pnlTop.add(nameField);
		pnlTop.add(hostField);
		pnlTop.add(portField);
		pnlTop.add(loginField);
		pnlTop.add(passwordField);
		pnlTop.add(databaseField);
		pnlTop.add(tempPathField);
		
		pnlTop.add(autoRestoreBox);
		pnlTop.add(retainWorkingBox);

		// The host is editable only when this system property is set to something other than
		// "false". When unset it defaults to "false", so the field is read-only but still shows
		// the loaded host.
		if (System.getProperty("allow.mysql.host.modification", "false").equals("false")){
			hostField.setEditable(false);		
		}		

		// Manage listeners
		databaseField.getDocument().addDocumentListener(new DocumentListener() {

			@Override
			public void changedUpdate(DocumentEvent e) {
			}

			@Override
			public void insertUpdate(DocumentEvent e) {
				// Fires for typed and programmatic changes alike; during loading tempPathUnset is
				// not yet set, so the setText below leaves the temp path alone.
				updateTempPath();
			}

			@Override
			public void removeUpdate(DocumentEvent e) {
				updateTempPath();
			}
		});
		pnlButtons.setBorder(new BevelBorder(BevelBorder.RAISED));
		okButton = new JButton(Messages.getInstance().getString("BTN_OK"));
		JButton cancelButton = new JButton(Messages.getInstance().getString("BTN_CANCEL"));
		testButton = new JButton(Messages.getInstance().getString("BTN_TEST"));

		okButton.setPreferredSize(new Dimension(120, 30));
		cancelButton.setPreferredSize(new Dimension(120, 30));
		testButton.setPreferredSize(new Dimension(120, 30));

		loadIcon(okButton, "images/save.gif");
		loadIcon(cancelButton, "images/cross.gif");
		loadIcon(testButton, "images/test.gif");

		pnlButtons.add(okButton);
		pnlButtons.add(testButton);
		pnlButtons.add(cancelButton);


		// Hiding the dialog returns control to showDialog just after its setVisible(true).
		cancelButton.addActionListener(ae -> {				
			confirmed = false;
			setVisible(false);
		});


		// Run the test
		testButton.addActionListener(ae -> {

			// Runs the test off the event thread so the dialog keeps responding while the
			// connection attempt is in progress.
			new Thread() {
				public void run() {
					testConnection();
				}
			}.start();					
		});	

		// Accept the settings and close the dialog
		ActionListener al = ae -> {
			// The flag is marked before hiding, so the check after setVisible(true) sees the
			// dialog as accepted.
			setConfirmed(true);
			setVisible(false);
		};
		okButton.addActionListener(al);

		// Revalidate the fields on every key stroke
		KeyListener kl = new KeyListener() {		
			@Override
			public void keyTyped(KeyEvent ke) {}
			@Override
			public void keyReleased(KeyEvent ke) {
				// Key release comes after the keystroke has reached the text, so the check sees
				// the updated value.
				validateFields();
			}
			@Override
			public void keyPressed(KeyEvent ke) {}
		};

		// Lists for all components
		nameField.addKeyListener(kl);
		databaseField.addKeyListener(kl);
		tempPathField.addKeyListener(kl);
		loginField.addKeyListener(kl);
		hostField.addKeyListener(kl);
		portField.addKeyListener(kl);
		passwordField.addKeyListener(kl);
		
		ActionListener sl = new ActionListener() {
			@Override
			public void actionPerformed( ActionEvent e ) {
				validateFields();
			}
		};
		autoRestoreBox.addActionListener(sl);
		retainWorkingBox.addActionListener(sl);

		// Disallow OK at start of the program
		okButton.setEnabled(false);

		// Setting text fires no key events, so validateFields is called explicitly after loading
		// to give OK its initial state.
		MySQLSettings settings = set;		
		nameField.setText(settings.getFriendlyName());
		hostField.setText(settings.getHostName());
		portField.setText(settings.getPort() + "");
		databaseField.setText(settings.getDatabaseName());
		loginField.setText(settings.getUserId());
		passwordField.setText(settings.getPassword());
		tempPathField.setText(settings.getFileLocation());		
		autoRestoreBox.setSelected(settings.isAutoRestore());
		retainWorkingBox.setSelected(settings.isRetainWorkFiles());
		validateFields();
		
		// Computed only after the fields are filled, so loading the database name cannot trigger
		// the suggestion; a blank or whitespace-only path counts as unset.
		tempPathUnset = tempPathField.getText().trim().length() == 0;
		
		// Do not complete until the user has made a decision... if the user clicks on OK
		// then read all the fields and save them in the settings otherwise ignore
		setVisible(true);

		if (confirmed) {
			settings = set;
			// A port that fails the integer check is stored as 3306; for example, "3307" is stored
			// as 3307 but "abc" becomes 3306.
			settings.setPort(FileUtils2.isInteger(portField.getText()) == true ? Integer.parseInt(portField.getText()) : 3306);
			settings.setFriendlyName(nameField.getText());		
			settings.setDatabaseName(databaseField.getText());
			settings.setHostName(hostField.getText());
			settings.setPassword(new String(passwordField.getPassword()));
			settings.setUserId(loginField.getText());	
			settings.setFileLocation(tempPathField.getText());
			settings.setAutoRestore(autoRestoreBox.isSelected());
			settings.setRetainWorkFiles(retainWorkingBox.isSelected());
		}

		return confirmed;
	}

	// Suggests a working folder named after the database while no temp path was given
	private void updateTempPath() {
		// Each insert or removal recomputes the path. For example, typing "ab" creates folders for
		// "a" and then "ab" under the config folder's MySQL directory, and the field ends up
		// showing the last one.
		if (tempPathUnset && databaseField.getText().trim().length() != 0) {
			File file = new File(ClientEnvironment.getInstance().getConfigFolder(), "MySQL/" + databaseField.getText());
			if (!file.exists()) {
				file.mkdirs();
			}
			// This setText fires no key event, so OK's state is refreshed on the next key release
			// in a text field.
			tempPathField.setText(file.getAbsolutePath());
		}
	}

	private void setConfirmed(boolean value) {
		confirmed = true;
	}

	// OK is only available once every field has a value
	private void validateFields() {

		// The password and check boxes are not part of the rule, and whitespace-only text counts
		// as empty.
		boolean en = nameField.getText().trim().length() > 0 &&
				databaseField.getText().trim().length() > 0 &&
				tempPathField.getText().trim().length() > 0 &&
				loginField.getText().trim().length() > 0 &&
				hostField.getText().trim().length() > 0 &&
				portField.getText().trim().length() > 0;
		
		okButton.setEnabled(en);
	}

	/**
	 * Builds a new plugin instance and passes it the current field values. A null result means
	 * success; otherwise the returned text is shown after the failed label.
	 */
	private void testConnection() {
		MySQLPlugin tester = new MySQLPlugin();
		// Uses the same fallback as saving, so a non-integer port is tested as 3306.
		int port = FileUtils2.isInteger(portField.getText()) ? Integer.parseInt(portField.getText()) : 3306;
		String err = tester.testConnection(serverUrl, hostField.getText(), port, databaseField.getText(), loginField.getText(), new String(passwordField.getPassword()));
		FileUtils2.setBusy(this, false);
		if (err == null) {
			FileUtils2.showMessage(this, Messages.getInstance().getString("LBL_EMAIL_SUCCESS"));
			return;
		}
		FileUtils2.showMessage(this, Messages.getInstance().getString("LBL_FAILED") + " " + err);
	}
}
