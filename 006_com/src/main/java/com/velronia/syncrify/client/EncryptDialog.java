/*
 * Modal Swing dialog that encrypts or decrypts one file, or the files under a folder, in place
 * with a user-supplied password. The start button runs startProcessing, which checks the password
 * and path and then starts a new thread with an EncryptionTask built around the dialog.
 * processSelectedPath walks the chosen path through processFolder and processOneFile down to
 * processFile, which hands each file to FileEncryptor. Per-file problems collect in the shared
 * logBuffer and are offered to the user once the walk ends. Status and progress go through
 * setStatus and onCount, which run on the event dispatch thread directly or queue there, so a
 * worker thread can call them.
 */
package com.velronia.syncrify.client;

import java.awt.Dimension;
import java.awt.Frame;
import java.io.File;
import java.io.IOException;
import java.net.URL;

import javax.swing.AbstractButton;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JProgressBar;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import com.velronia.a.error.ErrorCodeException;
import com.velronia.a.listener.CountListener;
import com.velronia.archive.CommonUtils;
import com.velronia.archive.FileEncryptor;
import com.velronia.logging.Logger2;
import com.velronia.ui.dialog.TextDialog;

/**
 * Allows encrypting and decrypting archive files without connecting to the server
 */
public final class EncryptDialog extends JDialog implements CountListener {

	private JPanel topPanel = new JPanel();
	private JPanel bottomPanel = new JPanel();
	
	/**
	 * Order matters: index 0 is encrypt and index 1 is decrypt, which is how processOneFile reads
	 * modeCombo.getSelectedIndex().
	 */
	private String modeNames[] = { 
			MessageBundle.getInstance().getString("LBL_ENCRYPT"),
			MessageBundle.getInstance().getString("LBL_DECRYPT")
			}; 
	JComboBox modeCombo = new JComboBox( modeNames );
	JTextField pathField = new JTextField();
	JCheckBox includeSubFoldersBox = new JCheckBox(MessageBundle.getInstance().getString("CHK_INCLUDE_SUB_FOLDERS"));
	private JCheckBox showPasswordBox = new JCheckBox(MessageBundle.getInstance().getString("CHK_SHOW_PWD"));
	
	JLabel statusLabel = new JLabel();
	JProgressBar progressBar = new JProgressBar( 0, 100 );
	/**
	 * The masked and the plain field hold the same password, but only one is visible at a time,
	 * chosen by showPasswordBox, and getPassword reads whichever is shown.
	 */
	private JPasswordField passwordField = new JPasswordField();
	private JTextField plainPasswordField = new JTextField();
	
	/**
	 * Collects per-file error messages for a run; processSelectedPath swaps in a fresh buffer when
	 * it starts, so messages from an earlier run are dropped.
	 */
	StringBuffer logBuffer = new StringBuffer( 4096 );
	String currentFileName = null;
	
	public EncryptDialog(Frame parent) {
		super(parent, MessageBundle.getInstance().getString("TTL_ENCRYPT_DECRYPT"), true);
		
		JButton startButton = new JButton( MessageBundle.getInstance().getString("BTN_START_PROCESSING"));
		JButton exitButton = new JButton( MessageBundle.getInstance().getString("BTN_EXIT"));
		
		setButtonIcon( startButton, "images/test.gif" );
		setButtonIcon( exitButton, "images/exit16.gif" );
		
		startButton.setToolTipText( MessageBundle.getInstance().getString("TTP_BTN_START_PROCESSING"));
		exitButton.setToolTipText( MessageBundle.getInstance().getString("TTP_BTN_CLOSE_WINDOW"));

		// Set button size
		Dimension buttonSize = new Dimension( 150, 30 );
		startButton.setPreferredSize( buttonSize );
		exitButton.setPreferredSize( buttonSize );

		// Added listeners
		exitButton.addActionListener( new HideDialogListener( this ));
		startButton.addActionListener( new StartAction( this ));

		// Add buttons
		bottomPanel.add( startButton );
		bottomPanel.add( exitButton );

		JLabel label1 = new JLabel( MessageBundle.getInstance().getString("LBL_CONVERSION_TYPE"));
		JLabel label2 = new JLabel( MessageBundle.getInstance().getString("LBL_FILE_TREE_HEADER"));
		JLabel encPasswordLabel = new JLabel( MessageBundle.getInstance().getString("LBL_ENC_PASSWORD"));
		
		JLabel screenLabel = new JLabel();
		screenLabel.setText(MessageBundle.getInstance().getString("TTP_LBL_ENCRYPT_SCREEN"));
		JButton browseButton = new JButton(MessageBundle.getInstance().getString("BTN_BROWSE"));
		screenLabel.setBounds(10, 10, 430, 23);
		label1.setBounds(10, 38, 100, 23);
		label2.setBounds(10, 94, 100, 23);
		encPasswordLabel.setBounds(10, 66, 100, 23);
		
		plainPasswordField.setBounds(120, 66, 100, 23);
		// Both password fields share the same bounds, and updatePasswordFields shows only one of
		// them, so they do not overlap on screen.
		passwordField.setBounds(120, 66, 100, 23);
		
		showPasswordBox.setBounds(230, 66, 200, 23);
		showPasswordBox.addActionListener( new ShowPasswordAction( this ));
		// Called while the checkbox is still unchecked, so the dialog opens with the masked field
		// visible and the plain one hidden.
		updatePasswordFields();

		modeCombo.setBounds(120, 38, 150, 23);

		pathField.setBounds(120, 94, 180, 23);
		browseButton.setBounds(310, 94, 100, 23);
		includeSubFoldersBox.setBounds(120, 122, 180, 23);
		includeSubFoldersBox.setSelected( true );

		statusLabel.setBounds(10, 150, 400, 23);
		progressBar.setBounds(10, 178, 430, 23);
		statusLabel.setText( MessageBundle.getInstance().getString("LBL_NOTHING_RUNNING"));

		browseButton.addActionListener(new FolderPickerListener( this, this));
		setButtonIcon( browseButton, "images/browseFiles.gif" );

		// With a null layout each child is placed only by its setBounds call, and the panel needs
		// an explicit preferred size because pack() has no layout to compute one from.
		topPanel.setLayout( null );
		topPanel.add( screenLabel );
		topPanel.add( label1 );
		topPanel.add( modeCombo );
		topPanel.add( label2 );
		topPanel.add( pathField );
		topPanel.add( browseButton );
		topPanel.add( includeSubFoldersBox );
		topPanel.add( statusLabel );
		topPanel.add( progressBar );
		topPanel.add( encPasswordLabel);
		topPanel.add( plainPasswordField );
		topPanel.add( passwordField );
		topPanel.add( showPasswordBox );
		topPanel.setPreferredSize(new Dimension( 450, 230 ));

		// Add components
		add( topPanel, "North" );
		add( bottomPanel, "South" );

		// Compact the window and center it
		pack();
		setLocationRelativeTo(parent);
	}

	private void setButtonIcon( AbstractButton button, String imagePath ) {
		try {
			// Any exception while loading the image is caught and logged, so the button is left
			// without an icon rather than the constructor failing.
			URL imageURL = ClassLoader.getSystemResource(imagePath);
			ImageIcon imageIcon = new ImageIcon( imageURL );
			button.setIcon( imageIcon );
		} catch (Exception e) {
			Logger2.log(30000, this, "Error loading " + imagePath + " file");		
		}
	}

	/**
	 * Encrypts or decrypts a file "in place": the result is written to a
	 * temporary file, the original file is deleted and the temporary file
	 * is then moved to the original location. Problems are recorded in the
	 * log buffer.
	 */
	private void processFile( File file, String password, boolean doEncryption ) {
		FileEncryptor fec = new FileEncryptor(this);
		try {
			
			// If the process in going to be "Encryption", then check the header
			// of the zip archive and make sure that the archive is already not 
			// encrypted. If it is encrypted, then the header will be greater than
			// zero
			if (doEncryption) {
				// Only encryption is guarded; decryption goes straight to processing. The password
				// is passed as its String.hashCode, and a positive result skips the file untouched
				// and notes it in the log.
				long headerSize = fec.getContentLength( file, password.hashCode());
				if ( headerSize > 0 ) {
					logBuffer.append( MessageBundle.getInstance().getFormatted( "LOG_ALREADY_ENCRYPTED", file.getAbsolutePath()));
					return;
				}
			}
			
			// The result is written to a temporary file first, so if FileEncryptor throws, the
			// exception is logged and the original file is not deleted.
			File tempFile = File.createTempFile("enc", null);
			fec.process( file, tempFile, password, doEncryption);
			
			// File has been encrypted. Now it's time to delete the file and rename tempfile
			if (!file.delete()) {
				Logger2.log(40000, this, "Unable to delete " + file.getAbsolutePath());
				logBuffer.append(MessageBundle.getInstance().getFormatted("ERROR_CANNOT_DELETE_B4_RESTORE", file.getAbsolutePath(), file.getName()));
			}
			if (!CommonUtils.moveFile( tempFile, file )) {
				Logger2.log(40000, this, "Unable to rename " + tempFile.getAbsolutePath() + 
						" to " + file.getAbsolutePath());
				String errMasg = MessageBundle.getInstance().getFormatted( "ERROR_UNABLE_TO_RENAME", file.getAbsoluteFile());
				logBuffer.append( errMasg ).append( "\r\n" );
			}

		} catch (IOException ie) {
			Logger2.log(40000, this, "IOException: " + ie.getMessage());
			String errMasg = MessageBundle.getInstance().getFormatted( "ERROR_UNABLE_TO_RESTORE", file.getAbsolutePath(), ie.getMessage()); 
			logBuffer.append( errMasg ).append( "\r\n" );
		} catch (ErrorCodeException ce) {
			Logger2.log(40000, this, "VelroniaException: " + ce.getMessage());
			String errMasg = MessageBundle.getInstance().getFormatted( "ERROR_UNABLE_TO_RESTORE", file.getAbsolutePath(), ce.getMessage()); 
			logBuffer.append( errMasg ).append( "\r\n" );
		}
	}


	/**
	 * Returns the selected password
	 */
	final String getPassword() {
		// updatePasswordFields copies the text between the two fields when the checkbox changes,
		// so the visible field holds the current password.
		if (showPasswordBox.isSelected()) {
			return plainPasswordField.getText();
		} else {
			char ch[] = passwordField.getPassword();
			String pwd = new String( ch );
			return pwd;
		}
	}

	/**
	 * Common method to encrypt/decrypt a file
	 */
	private void processOneFile( File file, int mode, String encPass  ) {
		// Update status
		setStatus( MessageBundle.getInstance().getFormatted( "STS_PROCESSING", file.getName()));
		currentFileName = file.getName();

		// Any index other than 0 or 1 only updates the status and the file name, without
		// processing the file.
		if (mode == 0) {
			processFile( file, encPass, true );
		} else
		if (mode == 1) {
			processFile( file, encPass, false );
		}
	}

	final void processFolder( File folder, int mode, String encPass, boolean includeSubDir ) {
		// listFiles returns null when the path is not a readable directory or an I/O error occurs;
		// the folder is then skipped without a log entry.
		File files[] = folder.listFiles();
		
		if (files == null) {
			return;
		}
		
		for (int i=0; i<files.length; i++) {
			// Sub-folders are entered recursively only when includeSubDir is set; otherwise
			// directories are skipped, and only files directly in the folder are processed.
			if ( files[i].isDirectory() && includeSubDir) {
				processFolder( files[i], mode, encPass, includeSubDir );
			} else if (!files[i].isDirectory()) {
				processOneFile( files[i], mode, encPass );
			}
		}
	}

	/**
	 * Shows either the plain or the masked password field, keeping their
	 * contents in sync
	 */
	final void updatePasswordFields() {
		if (showPasswordBox.isSelected()) {
			// Copies from the field that was visible before the toggle into the one about to be
			// shown, so switching does not lose what was typed.
			plainPasswordField.setText( new String( passwordField.getPassword()));
		} else {
			passwordField.setText( plainPasswordField.getText());
		}
		plainPasswordField.setVisible( showPasswordBox.isSelected());
		passwordField.setVisible( !showPasswordBox.isSelected());
	}
	
	/**
	 * Updates the progress bar
	 */
	@Override
	public final void onCount( int count ) {
		Runnable updateProgressBar = new ProgressRunnable(this, count);
		// Swing components must be used on the event dispatch thread; calls from another thread
		// are queued with invokeLater, while calls already on that thread run at once.
		if( SwingUtilities.isEventDispatchThread() ) {
			updateProgressBar.run();
		} else {
			SwingUtilities.invokeLater( updateProgressBar );
		}
	}
	
	/**
	 * Updates the status label
	 */
	private void setStatus( String status ) {
		Runnable updateStatusBarText = new StatusRunnable( this, status );
		if( SwingUtilities.isEventDispatchThread() ) {
			updateStatusBarText.run();
		} else {
			SwingUtilities.invokeLater( updateStatusBarText );
		}
	}

	/**
	 * Validates the input and starts processing in a background thread
	 */
	final void startProcessing() {
		String password = getPassword();
		// The blank check uses the trimmed password, so input of only spaces is refused, but the
		// length limit counts the untrimmed text: 16 characters pass and 17 are refused.
		if (password != null && password.trim().length() != 0) {
			if (password.length() > 16) {
				CommonUtils.showErrorMessage( this, MessageBundle.getInstance().getString("ERROR_ENC_PWD_GT16"));
				return;
			}
			if (pathField.getText().trim().length() == 0) {
				CommonUtils.showErrorMessage( this, MessageBundle.getInstance().getString("ERROR_NO_FILE_FOLDER_SELECTED"));
				return;
			}
			// Processing runs on its own thread, so the modal dialog keeps handling events while
			// files are converted.
			EncryptionTask task = new EncryptionTask( this );
			new Thread( task ).start();
			return;
		}
		CommonUtils.showErrorMessage( this, MessageBundle.getInstance().getString("ERROR_ENC_PWD_BLANK"));
	}

	/**
	 * Encrypts/decrypts the selected file or folder and offers to show
	 * the error log if anything went wrong
	 */
	final void processSelectedPath() {
		String password = getPassword();
		logBuffer = new StringBuffer( 32000 );
		File file = new File( pathField.getText());
		// A missing path is reported only on the status line, with no error dialog or log entry.
		if (!file.exists()) {
			setStatus( "File not found: " + file.getAbsolutePath());
			return;
		}

		long startTime = System.currentTimeMillis();
		if (file.isDirectory()) {
			processFolder( file, modeCombo.getSelectedIndex(), password, includeSubFoldersBox.isSelected());
		} else {
			processOneFile( file, modeCombo.getSelectedIndex(), password );
		}
		// The duration covers the whole walk: for example, a start at 1000 ms and an end at 4500
		// ms give 3500 ms to formatDuration.
		long endTime = System.currentTimeMillis();

		// A count of 0 goes through onCount in the same way as any progress update once the walk
		// is done.
		onCount( 0 );
		setStatus( MessageBundle.getInstance().getFormatted( "STS_PROCESSING_COMLETED", CommonUtils.formatDuration( endTime - startTime )));

		// The log dialog is offered only when some file produced a message, and it is shown only
		// if askQuestion returns true for the yes/no options.
		if (logBuffer.length() > 0) {
			String options[] = new String[2];
			options[0] = MessageBundle.getInstance().getString("BTN_YES");
			options[1] = MessageBundle.getInstance().getString("BTN_NO");
			if (CommonUtils.askQuestion( this, MessageBundle.getInstance().getString("LBL_QUESTION"),
					MessageBundle.getInstance().getString("PROMPT_WANNA_SEE_LOG_WITH_ERRORS"), options )) {
				TextDialog logDialog = new TextDialog( null, "Error log", true );
				logDialog.setLogText( logBuffer.toString());
				logDialog.setVisible( true );
			}
		}
	}

}
