/*
 * Modal Swing editor for the settings of one pre-script or post-script. The constructor builds
 * only an empty content panel. showDialog adds the absolutely positioned fields, combo box and
 * buttons, copies a PrePostSettings into them, and then blocks in setVisible(true) until
 * OkListener or CancelListener hides the dialog. Only when OkListener has set the package-private
 * confirmed flag are the edited values written back into the same settings object. The browse
 * listeners and FieldKeyListener call back into browse, logPathField and updateOkState, which
 * keeps OK enabled only while the friendly name and executable path are nonblank.
 */
package com.velronia.syncrify.client.prepost;

import com.velronia.archive.CommonUtils;
import com.velronia.archive.ZipArchiver;
import com.velronia.logging.Logger2;
import com.velronia.syncrify.client.Messages;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.io.File;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.BevelBorder;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.SoftBevelBorder;
import javax.swing.border.TitledBorder;

public final class PrePostDialog
		extends JDialog {

	/**
	 * Extra width used on every platform where ZipArchiver.isWindows() is false. Widths add it
	 * once or three times, so off Windows the content panel is 450 + 40*3 = 570 pixels wide
	 * instead of 450.
	 */
	private static final int layoutOffset = ZipArchiver.isWindows() ? 0 : 40;

	private Border compoundBorder = null;
	private EmptyBorder contentBorder = null;

	private JPanel contentPanel = new JPanel();
	
	/**
	 * Set only by OkListener and read by showDialog after the modal setVisible(true) returns.
	 * Cancel leaves it unchanged.
	 */
	boolean confirmed = false;

	private JTextField friendlyNameField;
	private JTextField executablePathField;
	/**
	 * Package-private so that LogPathBrowseListener can write the chosen log file path directly.
	 */
	JTextField logPathField;

	private JButton okButton;
	
	private JComboBox directionBox;

	public PrePostDialog(JFrame frame) {
		// The true flag makes the dialog modal, which is what lets showDialog block in
		// setVisible(true) and read the result afterwards.
		super(frame, true);

		compoundBorder = new CompoundBorder(new SoftBevelBorder(BevelBorder.LOWERED), new EmptyBorder(5,5,5,5));
		// Five-pixel margin that createPanel nests inside the titled border. It is created here,
		// so it exists before showDialog calls createPanel.
		contentBorder = new EmptyBorder(5,5,5,5);

		friendlyNameField = new JTextField();
		executablePathField = new JTextField();
		logPathField = new JTextField();

		getContentPane().add(contentPanel);

		// Initial size is neither too small nor too large.
		contentPanel.setPreferredSize(new Dimension(450 + layoutOffset*3, 195));	
		
		contentPanel.setLayout(new BorderLayout());

		// Packing sizes the window from the content panel's preferred size, so the centering that
		// follows uses the final dimensions.
		pack();
		
		// Set location of this dialog in relation to main parent window			
	    this.setLocationRelativeTo(frame);
		
	}


	/**
	 * Read the gif file and set it as button icon
	 */
	private void setButtonIcon(AbstractButton button, String imageFileName) {
		// Any exception while locating or loading the image is logged as a warning and the button
		// keeps no icon, so a missing image does not stop the dialog from opening.
		try {
			button.setIcon(new ImageIcon(ClassLoader.getSystemResource(imageFileName)));
		} catch (Exception e) {
			Logger2.log(Logger2.WARN, this, "Error loading "+imageFileName+" file");
		}			
	}

	/**
	 * Allow user to browse for the executable file
	 */
	protected final void browse() {
				
		CommonUtils.runInBackground(this, true);

		File outFile = CommonUtils.chooseFile(this, "", "", true, 1);
						
		// A null result leaves the field as it was. Otherwise the absolute path replaces the
		// field's text and OK is re-evaluated, because the executable path is one of the two
		// required fields.
		if (outFile != null) {	
			executablePathField.setText(outFile.getAbsolutePath());
			updateOkState();
		}
		CommonUtils.setWaitCursor(this, false);
	}


	public final boolean showDialog( PrePostSettings settings) {

		// Set the dialog title
		if (settings.isPreScript()) {
			this.setTitle(Messages.getInstance().getString("PPM_PRE_SCRIPT"));
		} else {
			this.setTitle(Messages.getInstance().getString("PPM_POST_SCRIPT"));			
		}
		
		JPanel dialogPanel = new JPanel();
		JPanel buttonPanel = new JPanel();

		// dialogPanel has a null layout, so every child added below is placed only by its own
		// setBounds call.
		dialogPanel.setSize(390 + layoutOffset*3, 135);
		buttonPanel.setSize(390 + layoutOffset*3, 70);
		dialogPanel.setLayout(null);
						
		contentPanel.add(dialogPanel, BorderLayout.CENTER);
		contentPanel.add(buttonPanel, BorderLayout.SOUTH);

		//----------------------------------------------------------------
		// Settings panel
		//----------------------------------------------------------------
		JPanel settingsPanel = createPanel("LBL_CONNECTION_PARAMS");
		// The settings box sits at (10, 10) inside dialogPanel, as set by createPanel.
		dialogPanel.add(settingsPanel);

		//----------------------------------------------------------------
		// Setup combo box for direction	
		//----------------------------------------------------------------
		Vector<String> direction = new Vector<String>(3);
		// The order of these three entries defines the stored direction index: 0 client to server,
		// 1 two-way, 2 server to client. PrePostTask tests against these values, and 1 runs the
		// script for either step direction.
		direction.add(Messages.getInstance().getString("LBL_DIRECTION_C2S"));
		direction.add(Messages.getInstance().getString("CHK_TWO_WAY_SYNC"));
		direction.add(Messages.getInstance().getString("LBL_DIRECTION_S2C"));
		
		directionBox = new JComboBox(direction);
		
		//----------------------------------------------------------------
		// Create buttons
		//----------------------------------------------------------------
				
		// Create fields and labels
		JLabel exePathLabel = new JLabel("<html><b>" + Messages.getInstance().getString("LBL_EXECUTABLE_PATH") + ":" + "</b></html>");
		// The friendly name, executable path and direction labels are bold through HTML. The log
		// path label is plain, and the log path is the one text field that updateOkState does not
		// require.
		JLabel friendlyNameLabel = new JLabel("<html><b>" + Messages.getInstance().getString("LBL_FRIENDLY_NAME") + ":" + "</b></html>");
		JLabel logPathLabel = new JLabel(Messages.getInstance().getString("LBL_LOG_FILE_PATH") + ":");
		JLabel directionLabel = new JLabel("<html><b>" + Messages.getInstance().getString("LBL_DIRECTION") + ":" + "</b></html>");		
		
		JButton browseExeBtn = new JButton("");  
		setButtonIcon(browseExeBtn, "images/browseFiles.gif");	

		JButton browseLogBtn = new JButton("");
		setButtonIcon(browseLogBtn, "images/browseFiles.gif");	
	
		// Layout components
		friendlyNameLabel.setBounds(10, 25, 140 + layoutOffset, 20);
		exePathLabel.setBounds(10, 50, 140 + layoutOffset, 20);
		logPathLabel.setBounds(10, 75, 140 + layoutOffset, 20);
		directionLabel.setBounds(10, 100, 140 + layoutOffset, 20);

		friendlyNameField.setBounds(150 + layoutOffset, 25, 125 + layoutOffset, 20);
		// Worked layout: with layoutOffset 40 the path fields start at x=190 and are 280 wide,
		// ending at 470, which is exactly where the browse buttons start (390 + 40 + 40). With an
		// offset of 0, both the field end and the button start fall at 390. Changing one of these
		// numbers without the others leaves a gap or an overlap.
		executablePathField.setBounds(150 + layoutOffset, 50, 240 + layoutOffset, 20);
		browseExeBtn.setBounds(390 + layoutOffset + layoutOffset, 47, 25, 25);
				
		logPathField.setBounds(150 + layoutOffset, 75, 240 + layoutOffset, 20);
		browseLogBtn.setBounds(390 + layoutOffset + layoutOffset, 72, 25, 25);			
		
		directionBox.setBounds(150 + layoutOffset, 100, 150 + layoutOffset, 20);			

		browseExeBtn.setToolTipText(Messages.getInstance().getString("BTN_BROWSE"));
		browseExeBtn.addActionListener(new ExecutablePathBrowseListener(this));

		browseLogBtn.setToolTipText(Messages.getInstance().getString("BTN_BROWSE"));
		browseLogBtn.addActionListener(new LogPathBrowseListener(this));

	
		settingsPanel.add(friendlyNameLabel);		
		settingsPanel.add(exePathLabel);
		settingsPanel.add(browseExeBtn);
		

		settingsPanel.add(browseLogBtn);
		settingsPanel.add(logPathLabel);
		

		settingsPanel.add(directionLabel);
		
		settingsPanel.add(friendlyNameField);		
		settingsPanel.add(executablePathField);		
		settingsPanel.add(logPathField);

		settingsPanel.add(directionBox);


		
		//----------------------------------------------------------------
		// Define buttons
		//----------------------------------------------------------------
		buttonPanel.setBorder(new BevelBorder(BevelBorder.RAISED));

		// okButton is kept in a field because updateOkState dereferences it. A call to
		// updateOkState before this assignment would throw a NullPointerException, which is why
		// the key listeners are attached only further down.
		okButton = new JButton(Messages.getInstance().getString("BTN_OK"));
		JButton cancelButton = new JButton(Messages.getInstance().getString("BTN_CANCEL"));

		okButton.setPreferredSize(new Dimension(120, 30));
		cancelButton.setPreferredSize(new Dimension(120, 30));

		setButtonIcon(okButton, "images/save.gif");
		setButtonIcon(cancelButton, "images/cross.gif");

		buttonPanel.add(okButton);
		buttonPanel.add(cancelButton);

		// Add Listeners			
		cancelButton.addActionListener(new CancelListener(this));	
		okButton.addActionListener(new OkListener(this));

		// Starts disabled; it is enabled only through updateOkState, which runs on key presses,
		// after a file is chosen and after the settings are loaded.
		okButton.setEnabled(false);

		//--------------------------------------------------------------------------
		// Logic
		//--------------------------------------------------------------------------

		// Handle all key events that may enable or disable the OK button.
		FieldKeyListener fkl = new FieldKeyListener(this);
		// One listener instance serves all three text fields. It only re-evaluates OK and does not
		// need to know which field changed.
		friendlyNameField.addKeyListener(fkl);
		logPathField.addKeyListener(fkl);
		executablePathField.addKeyListener(fkl);

		//--------------------------------------------------------------------------
		// Set data into the screen
		//--------------------------------------------------------------------------
		PrePostSettings iSettings = settings;
		PrePostDialog iDlg = this;
				
		iDlg.friendlyNameField.setText(iSettings.getFriendlyName());		
		iDlg.executablePathField.setText(iSettings.getScriptPath());
		iDlg.logPathField.setText(iSettings.getLogPath());
		// This runs after the fields are filled, so OK is enabled at once when the stored name and
		// path are already nonblank.
		iDlg.updateOkState();
		// JComboBox.setSelectedIndex throws IllegalArgumentException for an index below -1 or at 3
		// or above. A stored direction outside 0 to 2 would therefore stop the dialog here.
		iDlg.directionBox.setSelectedIndex(iSettings.getDirection());
		
		//--------------------------------------------------------------------------
		// Display the dialog
		//--------------------------------------------------------------------------
		setVisible(true);		

		//--------------------------------------------------------------------------
		// Behavior after dialog is closed
		//--------------------------------------------------------------------------

		if (confirmed) {
			// Writes the name, log path, script path and direction index back into the caller's
			// own settings object. The pre-script flag and the enabled flag are left untouched.
			PrePostSettings iSettings1 = settings;
			PrePostDialog iDlg1 = this;

			iSettings1.setFriendlyName(iDlg1.friendlyNameField.getText());
			iSettings1.setLogPath(iDlg1.logPathField.getText());
			iSettings1.setScriptPath(iDlg1.executablePathField.getText());
			iSettings1.setDirection(iDlg1.directionBox.getSelectedIndex());
		}
		// True only when OK closed the dialog.
		return confirmed;
	}
	
	
	
	
	//------------------------------------------------------------------------------------------------------------------------------------------------------------
	
	/**
	 * Checks whether the required fields have data or not. If all data is available, it enables the OK button. Otherwise disables the button.
	 *
	 */
	final void updateOkState() {
		// Because of trim, whitespace-only text counts as empty: a name of "   " keeps OK
		// disabled. Note that the log path is not checked.
		okButton.setEnabled(friendlyNameField.getText().trim().length() > 0 
				&& executablePathField.getText().trim().length() > 0);
	}

	
	/**
	 * Builds the titled settings box. The title is looked up through Messages using label as the
	 * key, and the titled border wraps contentBorder's five-pixel margin.
	 */
	private JPanel createPanel(String label) {

		JPanel jpanel = new JPanel();

		jpanel.setLayout(new BoxLayout(jpanel, BoxLayout.X_AXIS));
		jpanel.setAlignmentY(Component.TOP_ALIGNMENT);
		jpanel.setAlignmentX(Component.LEFT_ALIGNMENT);

		TitledBorder tb = new TitledBorder(null, Messages.getInstance().getString(label), TitledBorder.LEFT, TitledBorder.TOP);
		jpanel.setBorder(new CompoundBorder(tb, contentBorder));
		// With layoutOffset 40 the box is 430 + 120 = 550 wide, starting at the same 10-pixel left
		// edge as the labels inside it.
		jpanel.setBounds(10, 10, 430 + layoutOffset*3, 130);
		// This replaces the BoxLayout set above, so the children keep the absolute bounds given in
		// showDialog.
		jpanel.setLayout(null);		
		return jpanel;
	}	
}
