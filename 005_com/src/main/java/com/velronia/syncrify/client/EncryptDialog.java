package com.velronia.syncrify.client;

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

import com.velronia.commons.exception.VelroniaException;
import com.velronia.ui.dialog.TextDialog;
import com.velronia.common.listener.ProgressListener;
import com.velronia.crypto.FileEncryptor;
import com.velronia.crypto.FileUtils;
import logging.Logger;

/**
 * Utility to encrypt or decrypt a file given a password
 */
public final class EncryptDialog extends JDialog implements ProgressListener {

	// Graphic Components
    private JPanel topPanel = new JPanel ();
    private JPanel buttonPanel = new JPanel ();
    private String [] operations = new String [] {"Encrypt", "Decrypt"};
    JComboBox operationBox = new JComboBox(operations);
    JTextField pathField = new JTextField ();
    JCheckBox includeSubfoldersBox = new JCheckBox ("Include sub-folders");
    private JCheckBox showPasswordBox = new JCheckBox ("Show password");
    JLabel statusLabel = new JLabel ();
    JProgressBar progressBar = new JProgressBar (0,100);
    private JPasswordField passwordField = new JPasswordField ();
    private JTextField passwordText = new JTextField ();

    // Progress variables
    StringBuffer errorLog = new StringBuffer (4096);
    String currentFileName = null;

	public EncryptDialog (java.awt.Frame parent) {
        super (parent,"Encrypt/Decrypt files", true);

        // Create the buttons
        JButton okButton = new JButton("Start processing");
        JButton closeButton = new JButton("Exit");
        setButtonIcon(okButton, "images/test.gif");
        setButtonIcon(closeButton, "images/exit16.gif");
        okButton.setToolTipText("Click to start processing");
        closeButton.setToolTipText("Click to close this window");
        Dimension btnSize = new java.awt.Dimension(150, 30);
        okButton.setPreferredSize(btnSize);
        closeButton.setPreferredSize(btnSize);
        closeButton.addActionListener(new DialogCloseListener(EncryptDialog.this));
        okButton.addActionListener(new ProgressRefreshListener(EncryptDialog.this));
        buttonPanel.add(okButton);
        buttonPanel.add(closeButton);

        JLabel typeLabel = new JLabel ("Conversion type:");
        JLabel dirLabel = new JLabel ("File/Folder name:");
        JLabel passwordLabel = new JLabel ("Password:");
        JLabel introLabel = new JLabel ();
        introLabel.setText("Use this screen to either encrypt or decrypt files.");
        JButton browseButton = new JButton ("Browse");

        int y = 10;
        introLabel.setBounds(10, y, 430, 23);
        y += 28;
        typeLabel.setBounds(10, y, 100, 23);
        y += 28;
        passwordLabel.setBounds(10, y, 100, 23);
        passwordText.setBounds(120, y, 100, 23);
        passwordField.setBounds(120, y, 100, 23);
        showPasswordBox.setBounds(230, y, 100, 23);
        showPasswordBox.addActionListener(new ProgressActionListener (EncryptDialog.this));
        // Called before the fields are shown so only one of the two password widgets is visible at
        // start.
        syncPasswordFields ();
        y += 28;
        // The combo box is placed two rows above the current y, on the line of the type label.
        operationBox.setBounds(120, y - 56, 150, 23);
        pathField.setBounds(120, y, 180, 23);
        dirLabel.setBounds(10, y, 100, 23);
        browseButton.setBounds(310, y, 100, 23);
        y += 28;
        includeSubfoldersBox.setBounds(120, y, 180, 23);
        includeSubfoldersBox.setSelected(true);
        y += 28;
        statusLabel.setBounds(10, y, 400, 23);
        y += 28;
        progressBar.setBounds(10, y, 430, 23);
        statusLabel.setText ("Nothing is currently running");

        // Add button listeners
        browseButton.addActionListener(new BrowseFolderListener(EncryptDialog.this,EncryptDialog.this));
        setButtonIcon(browseButton, "images/browseFiles.gif");

        topPanel.setLayout(null);
        topPanel.add(introLabel);
        topPanel.add(typeLabel);
        topPanel.add(operationBox);
        topPanel.add(dirLabel);
        topPanel.add(pathField);
        topPanel.add(browseButton);
        topPanel.add(includeSubfoldersBox);
        topPanel.add(statusLabel);
        topPanel.add(progressBar);
        topPanel.add(passwordLabel);
        topPanel.add(passwordText);
        topPanel.add(passwordField);
        topPanel.add(showPasswordBox);
        topPanel.setPreferredSize(new java.awt.Dimension(450,230));
        getContentPane().add(topPanel,"North");
        getContentPane().add(buttonPanel, "South");
        pack();
        setLocationRelativeTo(parent);
    }

	/**
	 * Loads icon for a button
	 * @param button the button to decorate
	 * @param fileName resource name of the icon
	 */
	private void setButtonIcon(AbstractButton button, String fileName) {
        try {
            button.setIcon(new ImageIcon(ClassLoader.getSystemResource(fileName)));
        } catch (Exception ex) {
            Logger.log(Logger.WARN, this, "Error loading " + fileName + " file");
        }
    }

	/**
	 * Processes a single file
	 * @param file the file to encrypt or decrypt
	 * @param password the password
	 * @param isEncrypt true to encrypt, false to decrypt
	 */
    private void cryptFile (File file, String password, boolean isEncrypt) {
    	FileEncryptor fe = new FileEncryptor (EncryptDialog.this);
        try {
            // The password's hashCode is the value checked against the file, so different
            // passwords with equal hash codes look alike here; only encryption refuses an already
            // processed file.
            if (isEncrypt && fe.checkFile(file, password.hashCode()) > 0) {
            	errorLog.append(file.getAbsolutePath() + " is already encrypted\r\n");
            } else {
                // Output goes to a temp file in the same folder as the original, so renameTo stays
                // on one file system.
                File outFile = File.createTempFile("enc", null, file.getAbsoluteFile().getParentFile());
                fe.process (file, outFile, password, isEncrypt);
                // A failed delete is logged but the rename is still tried, which then usually
                // fails with the original still present.
                if (file.delete() == false) {
                	errorLog.append("Unable to delete " + file.getAbsolutePath() + ". Ensure no other process is using it.\r\n");
                }
                if (outFile.renameTo(file) == false) {
                	errorLog.append("Unable to rename " + outFile.getAbsolutePath() + " to " + file.getAbsolutePath() + "\r\n");
                    return;
                }
            }
        } catch (IOException ex) {
        	errorLog.append("Unable to process " + file.getAbsolutePath() + ". " + ex.getMessage() + "\r\n");
        } catch (VelroniaException ex) {
        	errorLog.append("Unable to process " + file.getAbsolutePath() + ". " + ex.getMessage() + "\r\n");
        }

    }

    /**
     * Gets the password based on whether showPassword box is selected or not
     * @return the entered password
     */
    final String getPassword () {
    	// Reads whichever field is visible, since syncPasswordFields only copies text when the
    	// checkbox is toggled.
    	return showPasswordBox.isSelected() ? passwordText.getText () : new String (passwordField.getPassword ());
    }

    /**
     * Processes an individual file using the operation and flag passed in
     * @param file the file to process
     * @param operation 0 to encrypt, 1 to decrypt
     * @param password the password
     */
    private void processSingleFile (File file, int operation, String password) {
        showStatus("Processing " + file.getName());
        currentFileName = file.getName();
        // Indexes follow the operations array order, 0 Encrypt and 1 Decrypt; any other value does
        // nothing.
        if (operation == 0) {
            cryptFile (file, password, true);
        } else if (operation == 1) {
            cryptFile (file, password, false);
        }
    }

    /**
     * Processes a folder one file at a time
     * @param folder the folder to process
     * @param operation 0 to encrypt, 1 to decrypt
     * @param password the password
     * @param includeSubfolders whether sub-folders are processed too
     */
    final void processFolder (File folder, int operation, String password, boolean includeSubfolders) {
        // listFiles returns null for unreadable folders or I/O errors, so such folders are
        // silently skipped.
        File [] files = folder.listFiles();
        if (files == null) {
            return;
        }
        for (int i = 0; i < files.length; i++) {
            // Without includeSubfolders a sub-folder is skipped.
            if (files[i].isDirectory() && includeSubfolders) {
                processFolder(files[i], operation, password, includeSubfolders);
            } else if (!files[i].isDirectory()) {
                processSingleFile (files[i], operation, password);
            }
        }
    }

    /**
     * Turns on and off password fields based on state of show password checkbox
     * and synchronizes their contents
     */
    final void syncPasswordFields () {
        if (showPasswordBox.isSelected()) {
            // Text is copied from the field being hidden into the one being shown so toggling
            // keeps the password.
            passwordText.setText(new String (passwordField.getPassword ()));
        } else {
            passwordField.setText(passwordText.getText());
        }
        passwordText.setVisible(showPasswordBox.isSelected());
        passwordField.setVisible(!showPasswordBox.isSelected());
    }

    /**
     * Validates the input and starts the processing on a background thread
     * @param dialog the dialog whose input is used
     */
    static void startProcessing (EncryptDialog dialog) {
        String password = dialog.getPassword();
        if (password != null && password.trim().length() != 0) {
            // Passwords over 16 characters are rejected; blank or whitespace-only ones are
            // rejected below.
            if (password.length() > 16) {
                FileUtils.showError(dialog, "Password cannot be more than 16 characters long");
                return;
            }
            if (dialog.pathField.getText().trim().length() == 0) {
                FileUtils.showError(dialog, "No file or folder is selected.");
                return;
            }
            ProcessingTask task = new ProcessingTask(dialog);
            // Work runs off the event thread so the modal dialog keeps repainting; UI updates are
            // routed back through showStatus and onProgress.
            new Thread(task).start();
            return;
        }
        FileUtils.showError(dialog, "Password cannot be blank");
    }

    /**
     * Encrypts or decrypts the selected file or folder and offers the error log when done
     * @param dialog the dialog whose input is used
     */
    static void runProcessing (EncryptDialog dialog) {
        String password = dialog.getPassword();
        // The log is recreated per run so errors from an earlier run are not shown again.
        dialog.errorLog = new StringBuffer(32000);
        File file = new File(dialog.pathField.getText());
        if (!file.exists()) {
            dialog.showStatus("File not found: " + file.getAbsolutePath());
            return;
        }
        long startTime = System.currentTimeMillis();
        if (file.isDirectory()) {
            dialog.processFolder(file, dialog.operationBox.getSelectedIndex(), password, dialog.includeSubfoldersBox.isSelected());
        } else {
            dialog.processSingleFile(file, dialog.operationBox.getSelectedIndex(), password);
        }
        long endTime = System.currentTimeMillis();
        // Resets the progress bar to zero once all files are done.
        dialog.onProgress(0);
        dialog.showStatus("Processing completed in " + FileUtils.formatDuration(endTime - startTime));
        if (dialog.errorLog.length() > 0
                && FileUtils.confirm(dialog, "One or more errors were encountered. Would you like to see the log?")) {
            TextDialog logDialog = new TextDialog(null, "Error log", true);
            logDialog.setText(dialog.errorLog.toString());
            logDialog.setVisible(true);
        }
    }

    // -------------------------------------------------------- PROGRESS LISTENER OVERRIDES

	/**
	 * Invoked by the file encryptor to report the progress of the current file
	 */
    public final void onProgress(int perc) {
        Runnable doSetProcessBar = new ProgressUpdater2 (EncryptDialog.this, perc);
        // Runs directly on the event thread to avoid queuing, otherwise hands the update to it
        // because Swing components are not thread-safe.
        if (SwingUtilities.isEventDispatchThread()) {
            doSetProcessBar.run();
        } else {
            SwingUtilities.invokeLater(doSetProcessBar);
        }
    }

    private void showStatus (String msg) {
        Runnable doShowStatus = new StatusUpdater (EncryptDialog.this, msg);
        if (SwingUtilities.isEventDispatchThread()) {
            doShowStatus.run();
        } else {
            SwingUtilities.invokeLater(doShowStatus);
        }
    }
}
