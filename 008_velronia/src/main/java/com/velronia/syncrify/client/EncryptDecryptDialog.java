/*
 * Modal dialog that encrypts or decrypts, in place and with a typed password, either one chosen
 * file or the files of a folder. Small listener classes route button and checkbox events back into
 * it. Start spawns a ProcessingTask thread that calls handleFolder or handleFile, and each file is
 * converted through a FileEncryptor that reports back via setProgress. Status and progress from
 * that thread are moved onto the Swing event thread, and per-file problems collect in the log
 * buffer for display after the run.
 */
package com.velronia.syncrify.client;

import com.velronia.commons.exception.VelroniaException;
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.io.File;
import java.io.IOException;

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

import com.velronia.common.progress.ProgressReporter;
import com.velronia.archive.FileEncryptor;
import com.velronia.archive.CommonUtils;
import com.velronia.archive.TempFileManager;
import com.velronia.logging.ActivityLog;

public final class EncryptDecryptDialog extends JDialog implements ProgressReporter {
	
	private JPanel topPanel     = new JPanel();
	private JPanel bottomPanel  = new JPanel();
	private String[] conversionOptions = {
			Messages.getInstance().getString("LBL_ENCRYPT") // Encrypt
			, Messages.getInstance().getString("LBL_DECRYPT") // Decrypt 
	};
	/**
	 * Package-private components like this combo, the path field, checkbox, status label and
	 * progress bar are read and written directly by the listener and task classes; combo index 0
	 * means encrypt and 1 decrypt, matching handleFile.
	 */
	JComboBox conversionType    = new JComboBox(conversionOptions);
	JTextField folderField   	= new JTextField();
	JCheckBox includeSubFolders = new JCheckBox(Messages.getInstance().getString("CHK_INCLUDE_SUB_FOLDERS"));
	private JCheckBox showPassword 		= new JCheckBox(Messages.getInstance().getString("CHK_SHOW_PWD"));
	JLabel  statusLabel  = new JLabel();
	JProgressBar progressBar = new JProgressBar(0, 100);
	private JPasswordField passwordField = new JPasswordField();
	private JTextField 	passwordText  = new JTextField();
	/**
	 * StringBuffer is synchronized; it is appended to from the worker thread and replaced by
	 * ProcessingTask at the start of each run.
	 */
	StringBuffer log = new StringBuffer(4096);
	/**
	 * Set by handleFile before each conversion so ProgressUpdater can name the file in its percent
	 * message.
	 */
	String currentFileName = null;
	
	public EncryptDecryptDialog(Frame rootFrame) {
		super(rootFrame, Messages.getInstance().getString("TTL_ENCRYPT_DECRYPT"), true); // Dialog title
		
		EncryptDecryptDialog me = this;
		JButton startButton = new JButton(Messages.getInstance().getString("BTN_START_PROCESSING")); // Start processing
		JButton closeButton = new JButton(Messages.getInstance().getString("BTN_EXIT")); // Exit

		// Set icons and tool tips
		setButtonIcon(startButton, "images/test.gif");
		setButtonIcon(closeButton, "images/exit16.gif");
		startButton.setToolTipText(Messages.getInstance().getString("TTP_BTN_START_PROCESSING"));
		closeButton.setToolTipText(Messages.getInstance().getString("TTP_BTN_CLOSE_WINDOW")); // Close this window
		
		// Adjust sizes and other attributes
		Dimension d = new Dimension(150, 30);
		startButton.setPreferredSize(d);
		closeButton.setPreferredSize(d); 		
		closeButton.addActionListener(new CloseDialogListener(me));
		startButton.addActionListener(new StartProcessingListener(me));

		bottomPanel.add(startButton);     					
		bottomPanel.add(closeButton);
		
        JLabel l1 = new JLabel(Messages.getInstance().getString("LBL_CONVERSION_TYPE")); // Conversion Type
        JLabel l2 = new JLabel(Messages.getInstance().getString("LBL_FILE_TREE_HEADER"));
        JLabel label2 = new JLabel(Messages.getInstance().getString("LBL_ENC_PASSWORD")); // Encryption Password
        JLabel instructions  = new JLabel();
        instructions.setText(Messages.getInstance().getString("TTP_LBL_ENCRYPT_SCREEN"));

        JButton browseButton = new JButton(Messages.getInstance().getString("BTN_BROWSE")); // Browse

        // Rows are 28 pixels apart from 10: instructions at 10, conversion label at 38, password
        // row at 66, file row at 94, subfolder box at 122, status at 150 and progress bar at 178,
        // all inside the 230-pixel panel.
        int h = 10; instructions.setBounds(10, h, 430, 23);
        int h2 = 28; h += h2; l1.setBounds(10, h, 100, 23);
        h += h2;  label2.setBounds(10, h, 100, 23);
        
        passwordText.setBounds(120, h, 100, 23);
        passwordField.setBounds(120, h, 100, 23);
        showPassword.setBounds(230, h, 200, 23);
        showPassword.addActionListener(new PasswordToggleListener(me));
        // Sets the initial visibility: with the checkbox unchecked, the masked field shows in the
        // shared bounds and the plain field hides.
        updatePasswordFields();
        
        h += h2;  l2.setBounds(10, h, 100, 23);
        
        // Placed two rows back, 94 - 56 = 38, so the combo lines up with its label.
        conversionType.setBounds(120, h-2*h2, 150, 23);
        folderField.setBounds(120, h, 180, 23);
        browseButton.setBounds(310, h, 100, 23);
        
        h += h2;                    includeSubFolders.setBounds(120, h, 180, 23);
        includeSubFolders.setSelected(true);
        
        h += h2;                    statusLabel.setBounds(10, h, 400, 23);
        
        h += h2;                    progressBar.setBounds(10, h, 430, 23);
        statusLabel.setText(Messages.getInstance().getString("LBL_NOTHING_RUNNING"));
        
        // Act on clicking the browse button ...
        browseButton.addActionListener(new BrowseFileListener(me, me));
        setButtonIcon(browseButton, "images/browseFiles.gif");
        
        topPanel.setLayout(null);
        topPanel.add(instructions);
        topPanel.add(l1); 
        topPanel.add(conversionType);
        topPanel.add(l2);
        topPanel.add(folderField);
        topPanel.add(browseButton);
        topPanel.add(includeSubFolders);
        topPanel.add(statusLabel);
        topPanel.add(progressBar);
        topPanel.add(label2);
        topPanel.add(passwordText);
        topPanel.add(passwordField);
        topPanel.add(showPassword);
        
        topPanel.setPreferredSize(new Dimension(450, 230));
        
        add(topPanel, BorderLayout.NORTH);
        add(bottomPanel, BorderLayout.SOUTH);

		pack();
				
		// Center the window
		setLocationRelativeTo(rootFrame);
	}

	/**
	 * Any exception while loading is only logged, so the button is left without an icon rather
	 * than failing the dialog.
	 */
	private void setButtonIcon (AbstractButton button, String path) {
		try {
			button.setIcon(new ImageIcon(getClass().getClassLoader().getResource(path)));
		} catch (Exception ex) {
			ActivityLog.log(30000, this, "Error loading " + path + " file");
		}
	}

	/**
	 * Converts one file in place: output goes to a temp file, the original is deleted, the temp
	 * file is moved to the original path and the old modification time is restored. This dialog is
	 * the encryptor's progress reporter. IO and VelroniaException failures are logged and appended
	 * to log, so a folder run moves on to the next file.
	 */
	private void convertFile (File fileToEncrypt, String password, boolean encrypt) {
		FileEncryptor encryptTool  = new FileEncryptor(this);
		
		try {
			// If this file is already encrypted, don't do this again
			if (encrypt && encryptTool.getOriginalSize(fileToEncrypt, password.hashCode()) > 0) {
				log.append(Messages.getInstance().getFormatted("LOG_ALREADY_ENCRYPTED", fileToEncrypt.getAbsolutePath()));
				return;
			}
			
			TempFileManager tm = TempFileManager.getInstance();
			File tempFile = tm.createTempFile("enc", false, null);
			
			encryptTool.process(fileToEncrypt, tempFile, password, encrypt);

			// Read before the delete, since a deleted file has no modification time left to
			// restore.
			long lastModified = fileToEncrypt.lastModified();
			
			// Delete the original file
			if (!fileToEncrypt.delete()) {
				ActivityLog.log(40000, this, "Unable to delete " + fileToEncrypt.getAbsolutePath());
				log.append(Messages.getInstance().getFormatted("ERROR_CANNOT_DELETE_B4_RESTORE", fileToEncrypt.getAbsolutePath(), fileToEncrypt.getName()));
			}

			// Rename the temp file to original file name
			if (!CommonUtils.moveFile(tempFile, fileToEncrypt)) {
				ActivityLog.log(40000, this, "Unable to rename " + tempFile.getAbsolutePath() + " to " + fileToEncrypt.getAbsolutePath());
				String msg = Messages.getInstance().getFormatted("ERROR_UNABLE_TO_RENAME", fileToEncrypt.getAbsoluteFile());
				log.append(msg).append("\r\n");
				// Rebuild the original from the converted copy so its content is not left only in the temp file
				if (!fileToEncrypt.exists()) {
					encryptTool.process(tempFile, fileToEncrypt, password, !encrypt);
				}
			}
			
			fileToEncrypt.setLastModified(lastModified);

		} catch (IOException ex) {
			
			ActivityLog.log(40000, this, "IOException: " + ex.getMessage());
			log.append(Messages.getInstance().getFormatted("ERROR_UNABLE_TO_RESTORE", fileToEncrypt.getAbsolutePath(), ex.getMessage())).append("\r\n");

		} catch (VelroniaException ex) {
			
			ActivityLog.log(40000, this, "VelroniaException: " + ex.getMessage());
			log.append(Messages.getInstance().getFormatted("ERROR_UNABLE_TO_RESTORE", fileToEncrypt.getAbsolutePath(), ex.getMessage())).append("\r\n");
		}
	}

	/**
	 * Reads whichever field is currently visible, matching updatePasswordFields.
	 */
	final String getPassword() {
		if (showPassword.isSelected()) return passwordText.getText();
		return new String(passwordField.getPassword());
	}

	/**
	 * Status and currentFileName are set first so progress messages name this file. Operation 0
	 * encrypts and 1 decrypts; any other value only updates the status.
	 */
	void handleFile(File fileToEncrypt, int operation, String password) {
		setStatus(Messages.getInstance().getFormatted("STS_PROCESSING", fileToEncrypt.getName()));
		currentFileName = fileToEncrypt.getName();
		if (operation == 0) { 
			convertFile(fileToEncrypt, password, true); // true => Encrypt
		} else if (operation == 1) { 
			convertFile(fileToEncrypt, password, false); // false => Decrypt
		}
	}

	/**
	 * Walks the tree depth first; a null listing, as for a non-directory or an unreadable path,
	 * ends this level silently. With descend false, subdirectories are passed to handleFile like
	 * plain files.
	 */
	final void handleFolder(File dir, int operation, String password, boolean descend) {
		File[] files = null;
		if ((files = dir.listFiles()) == null) return;
		
        for (int i=0; i<files.length; i++) {
        	if (files[i].isDirectory() && descend) {
        		handleFolder(files[i], operation, password, descend);
        	} else {
        		handleFile(files[i], operation, password);
        	}
        }
	}

	/**
	 * Copies the text from the field being hidden into the one being shown, then shows the plain
	 * field only when the checkbox is checked, so toggling keeps what was typed.
	 */
	final void updatePasswordFields() {
		if (showPassword.isSelected()) {
			passwordText.setText(new String(passwordField.getPassword()));
		} else {
			passwordField.setText(passwordText.getText());
		}
		passwordText.setVisible(showPassword.isSelected());
		passwordField.setVisible(!showPassword.isSelected());
	}
	
	/**
	 * Runs directly on the event thread, otherwise queues with invokeLater, because the conversion
	 * reports from the worker thread and Swing components should be changed on the event thread.
	 */
	@Override
	public final void setProgress(int i) {
        Runnable r = new ProgressUpdater(this, i);
        if (SwingUtilities.isEventDispatchThread()) {
            r.run();
        } else {
            javax.swing.SwingUtilities.invokeLater(r);
        }		
	}
	
	/**
	 * Same event-thread routing as setProgress, for the status label.
	 */
	void setStatus(String str) {
        Runnable r = new StatusUpdater(this, str);
        if (SwingUtilities.isEventDispatchThread()) {
            r.run();
        } else {
            javax.swing.SwingUtilities.invokeLater(r);
        }
	}
}
