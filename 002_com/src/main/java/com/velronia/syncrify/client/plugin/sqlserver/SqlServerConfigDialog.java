/*
 * Builds a modal Swing form that edits SQL Server connection settings in place. showAndEdit lays
 * out labels, fields and two check boxes at absolute positions, presets them from a
 * SQLServerSettings object, then blocks in setVisible until OK or Cancel hides the dialog. The OK
 * and Cancel handlers set the shared confirmed flag, which showAndEdit reads after the blocking
 * call to decide whether to write the fields back into that same settings object. While the dialog
 * is open, key and document listeners keep the OK button's enabled state and the suggested temp
 * file path current, and the Test button runs a connection check with the values currently
 * entered.
 */
package com.velronia.syncrify.client.plugin.sqlserver;

import com.velronia.syncrify.client.Messages;
import com.velronia.syncrify.client.ClientEnvironment;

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

import app.util.OsUtils;
import com.velronia.logging.Logger2;
import app.util.FileUtils2;

/**
 * Dialog for editing the connection settings of the Microsoft SQL Server plugin.
 */
public final class SqlServerConfigDialog extends JDialog {

    /**
     * Set by the OK and Cancel handlers and read by showAndEdit once setVisible returns; closing
     * the window any other way leaves it unchanged, which is false unless it was set earlier.
     */
    boolean confirmed = false;

    /**
     * Extra pixels added to widths and x positions on non-Windows systems. On Windows it is 0, so
     * the name field starts at x 150 with width 250; elsewhere it starts at x 190 with width 290.
     */
    private static final int layoutOffset = OsUtils.isWindows() == false ? 40 : 0 ;

    private Border outerBorder = new CompoundBorder(new SoftBevelBorder(BevelBorder.LOWERED), new EmptyBorder(5,5,5,5));
    /**
     * Five pixels of padding inside the titled border of the connection panel.
     */
    private EmptyBorder innerBorder = new EmptyBorder(5,5,5,5);

    private JPanel contentPanel = new JPanel();

    /**
     * The inputs are fields rather than locals because the listeners, fillTempFilePath,
     * updateOkButton and testConnection read them outside showAndEdit.
     */
    JTextField nameField = new JTextField();
    JTextField hostField = new JTextField();
    JTextField portField = new JTextField();
    JTextField loginField = new JTextField();
    JPasswordField passwordField = new JPasswordField();
    JTextField databaseField = new JTextField();
    JTextField instanceField = new JTextField();
    JTextField tempPathField = new JTextField();

    /* Check boxes */
    private JCheckBox autoRestoreBox = new JCheckBox(Messages.getInstance().getString("LBL_AUTO_RESTORE"));
    private JCheckBox retainFileBox = new JCheckBox(Messages.getInstance().getString("LBL_RETAIN_WORKING_FILE"));

    JButton okButton;
    private JButton testButton;
    String serverUrl;

    /**
     * Decided once per showAndEdit call, after the preset. It is true only when the preset temp
     * path was blank, and while it is true every edit of the database name rewrites the temp path.
     */
    boolean pathAutoFill;

    /**
     * Builds dialog
     * @param frame owner of the modal dialog
     * @param syncrifyServerUrl URL of the Syncrify server
     */
    public SqlServerConfigDialog(JFrame frame, String syncrifyServerUrl) {
        // The dialog is modal with the given owner, so setVisible(true) in showAndEdit blocks the
        // caller until the dialog is hidden.
        super(frame, true);
        this.serverUrl = syncrifyServerUrl;
        getContentPane().add( contentPanel);

        // pack uses this fixed preferred size because the child panels are only added later by
        // showAndEdit: 450 by 345 on Windows, and 570 by 345 elsewhere (450 + 40 * 3).
        contentPanel.setPreferredSize(new Dimension(450 + layoutOffset *3, 345));
        contentPanel.setLayout(new BorderLayout());
        setTitle("Microsoft SQL Server plugin");
        pack();  // Lays out the dialog so it can be positioned
        setLocationRelativeTo(frame);
    }

    /**
     * Shows dialog and, when confirmed, stores the entered values in the given settings.
     */
    public final boolean showAndEdit( SQLServerSettings props) {

        // Setup the Config panel
        JPanel configPanel = new JPanel();
        JPanel buttonPanel = new JPanel();
        configPanel.setSize( 390 + layoutOffset *3, 285);
        buttonPanel.setSize( 390 + layoutOffset *3, 70);

        // Add the items to the window
        configPanel.setLayout(null);
        // The config panel has no layout manager, so its child connection panel is placed only
        // through the setBounds call below.
        contentPanel.add( configPanel, BorderLayout.CENTER);
        contentPanel.add( buttonPanel, BorderLayout.SOUTH);

        // Connection parameters panel
        String title = Messages.getInstance().getString("LBL_CONNECTION_PARAMS");

        JPanel connectionPanel = new JPanel();
        connectionPanel.setLayout(new BoxLayout(connectionPanel, BoxLayout.X_AXIS));
        connectionPanel.setAlignmentX(JPanel.LEFT_ALIGNMENT);
        connectionPanel.setAlignmentY(JPanel.TOP_ALIGNMENT);
        connectionPanel.setBorder(new CompoundBorder(new TitledBorder(null, title, TitledBorder.LEFT, TitledBorder.TOP), innerBorder));
        // Absolute bounds inside the null-layout config panel, 430 wide on Windows and 550
        // elsewhere.
        connectionPanel.setBounds(10, 10, 430 +layoutOffset *3, 280);

        // Replaces the BoxLayout set above, so every label, field and check box inside is
        // positioned only by its own setBounds.
        connectionPanel.setLayout(null);
        configPanel.add( connectionPanel);

        JLabel nameLabel = new JLabel(Messages.getInstance().getString("LBL_FRIENDLY_NAME")+":");
        JLabel hostLabel = new JLabel(Messages.getInstance().getString("LBL_SQL_HOST")+":");
        JLabel portLabel = new JLabel( Messages.getInstance().getString("LBL_SQL_PORT")+":");
        JLabel loginLabel = new JLabel( Messages.getInstance().getString("LBL_SQL_LOGIN")+":");
        JLabel passwordLabel = new JLabel( Messages.getInstance().getString("LBL_SQL_PASSWORD")+":");
        JLabel databaseLabel = new JLabel( Messages.getInstance().getString("LBL_SQL_DATABASE")+":"); 
        JLabel instanceLabel = new JLabel( Messages.getInstance().getString("LBL_SQL_INSTANCE_NAME")+":");
        JLabel tempPathLabel = new JLabel( Messages.getInstance().getString("LBL_TEMP_FILE_PATH")+":");

        // Rows are 25 pixels apart starting at y 25. Labels sit on the left, 140 (+offset) wide,
        // and each field starts at x 150 (+offset) on the same row.
        nameLabel.setBounds(10,25,140 +layoutOffset,20); 
        hostLabel.setBounds(10,50,140 +layoutOffset,20);
        portLabel.setBounds(10,75,140 +layoutOffset,20);
        loginLabel.setBounds(10,100,140 +layoutOffset,20);
        passwordLabel.setBounds(10,125,140 +layoutOffset,20);
        databaseLabel.setBounds(10,150,140 +layoutOffset,20);
        instanceLabel.setBounds(10,175,140 +layoutOffset,20);
        tempPathLabel.setBounds(10,200,140 +layoutOffset,20);

        nameField.setBounds(150 +layoutOffset,25,250 +layoutOffset,20);
        hostField.setBounds(150 +layoutOffset,50,125 +layoutOffset,20);
        portField.setBounds(150 +layoutOffset,75,50 +layoutOffset,20);
        loginField.setBounds(150 +layoutOffset,100,75 +layoutOffset,20);
        passwordField.setBounds(150 +layoutOffset,125,75 +layoutOffset,20);
        databaseField.setBounds(150 +layoutOffset,150,125 +layoutOffset,20);
        instanceField.setBounds(150 +layoutOffset,175,125 +layoutOffset,20);
        tempPathField.setBounds(150 +layoutOffset,200,250 +layoutOffset,20);
        // The check boxes continue the same grid at y 225 and 250, below the temp path row, with
        // no labels of their own.
        autoRestoreBox.setBounds( 150 +layoutOffset,225, 250 +layoutOffset, 20);
        retainFileBox.setBounds( 150 +layoutOffset,250, 250 +layoutOffset, 20);

        connectionPanel.add( nameLabel);
        connectionPanel.add( hostLabel);
        connectionPanel.add( portLabel);
        connectionPanel.add( loginLabel);
        connectionPanel.add( passwordLabel);
        connectionPanel.add( databaseLabel);
        connectionPanel.add( instanceLabel);
        connectionPanel.add( tempPathLabel);

        connectionPanel.add( nameField);
        connectionPanel.add( hostField);
        connectionPanel.add( portField);
        connectionPanel.add( loginField);
        connectionPanel.add( passwordField);
        connectionPanel.add( databaseField);
        connectionPanel.add( instanceField);
        connectionPanel.add( tempPathField);
        connectionPanel.add( autoRestoreBox);
        connectionPanel.add( retainFileBox);

        // Disabling the host modification if not allowed 
        if ( System.getProperty( "allow.sqlserver.host.modification", "false").equals("false")) {	
            // The host stays editable only when the system property holds a value other than the
            // exact string false; an unset property counts as false.
            hostField.setEditable( false);
        }
        // Field listener
        databaseField.getDocument().addDocumentListener( new DocumentListener() {
            // Attribute changes do not alter the text, so only insertions and removals re-run the
            // path suggestion.
            public void changedUpdate(DocumentEvent e) {}
            public void insertUpdate(DocumentEvent e) {
                fillTempFilePath();
            }
            public void removeUpdate(DocumentEvent e) {
                fillTempFilePath();
            }
        });

        // Buttons
        buttonPanel.setBorder( new BevelBorder(BevelBorder.RAISED));
        okButton = new JButton(Messages.getInstance().getString("BTN_OK"));
        JButton cancelButton = new JButton(Messages.getInstance().getString("BTN_CANCEL"));
        testButton = new JButton(Messages.getInstance().getString("BTN_TEST"));
        okButton.setPreferredSize(new Dimension(120,30));
        cancelButton.setPreferredSize(new Dimension(120,30));
        testButton.setPreferredSize(new Dimension(120,30));
        setButtonIcon(okButton, "images/save.gif");
        setButtonIcon(cancelButton, "images/cross.gif");
        setButtonIcon(testButton, "images/test.gif");
        buttonPanel.add( okButton);
        buttonPanel.add( testButton);
        buttonPanel.add( cancelButton);


        // Add actions to the Buttons
        cancelButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                confirmed = false;
                setVisible(false);
            }
        });
        testButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ev) {
                // The busy state set here is cleared inside testConnection before any result
                // message is shown.
                FileUtils2.setBusy(SqlServerConfigDialog.this, true);
                testConnection();
            }

        });
        okButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // showAndEdit reads this flag after its blocking setVisible call returns, and only
                // then copies the fields into the settings.
                confirmed = true;
                setVisible(false);
            }
        });

        // Enables OK only when all required fields are filled in
        final KeyListener keyListener = new KeyListener() {
            public void keyTyped(KeyEvent evt) {
                updateOkButton();
            }
            public void keyPressed(KeyEvent e) {}
            public void keyReleased(KeyEvent e) {}
        };

        // One shared listener instance serves all six required fields.
        nameField.addKeyListener(keyListener);
        databaseField.addKeyListener(keyListener);
        tempPathField.addKeyListener(keyListener);
        loginField.addKeyListener(keyListener);
        hostField.addKeyListener(keyListener);
        portField.addKeyListener(keyListener);
        // OK starts disabled and is updated after the preset and by typing in the six listened fields.
        // Password and instance name are not checked, so they may stay empty.
        okButton.setEnabled(false);

        // Preset form with values
        SQLServerSettings settings = props;
        // setText on the database field below fires the document listener, but fillTempFilePath
        // does nothing while pathAutoFill is false, as it is on the first call.
        nameField.setText(settings.getFriendlyName());
        hostField.setText(settings.getHost());
        portField.setText( settings.getPort() +"");
        databaseField.setText(settings.getDatabaseName());
        loginField.setText(settings.getUserId());
        passwordField.setText(settings.getPassword());
        tempPathField.setText(settings.getTempFilePath());
        instanceField.setText(settings.getInstanceName());
        autoRestoreBox.setSelected( settings.isAutoRestore());
        retainFileBox.setSelected( settings.isRetainWorkFiles());
        // Enables OK at once when all six required preset values are non-blank, because setText
        // does not fire the key listener.
        updateOkButton();

        // Computed after the preset, so that filling the database field above cannot overwrite a
        // stored path; a blank preset path turns the suggestion on for this session.
        pathAutoFill = tempPathField.getText().trim().length() == 0;

        setVisible(true); // Blocking call until the form is hidden or disposed

        if ( confirmed) {
            // This is an alias of props, not a copy: confirmed edits are written into the caller's
            // object, and on Cancel that object is left untouched.
            SQLServerSettings newSettings = props;
            // When FileUtils2.isNumeric rejects the text, the port is stored as 1433.
            if( FileUtils2.isNumeric( portField.getText())) {
                newSettings.setPort( Integer.parseInt( portField.getText()));
            } else {
                newSettings.setPort( 1433);
            }
            newSettings.setFriendlyName( nameField.getText());
            newSettings.setDatabaseName( databaseField.getText());
            newSettings.setHost( hostField.getText());
            // getPassword returns a char array, which is turned into a String for the settings
            // setter.
            newSettings.setPassword( new String(passwordField.getPassword()));
            newSettings.setUserId( loginField.getText());
            newSettings.setTempFilePath( tempPathField.getText());
            newSettings.setInstanceName(instanceField.getText());
            newSettings.setAutoRestore( autoRestoreBox.isSelected());
            newSettings.setRetainWorkFiles( retainFileBox.isSelected());
        }
		return confirmed;
	}

    // Load and set icon
    private void setButtonIcon(AbstractButton component, String fileName) {
        try {
            // Resources are looked up from the class path root through this class's loader, so a
            // name like images/save.gif needs no leading slash.
            ClassLoader cl = this.getClass().getClassLoader();
            ImageIcon icon = new ImageIcon(cl.getResource(fileName));
            component.setIcon(icon);
        } catch (Throwable e) {
            // Any failure only logs a warning, and the button keeps its text without an icon.
            Logger2.log(Logger2.WARN, this, "Error loading "+fileName+" file");
        }
    }

    // Suggests a backup file named after the database while no path was preset
    private void fillTempFilePath() {
        // Worked example: with config folder C and database name Sales, the path becomes the
        // absolute form of C/MSSQLServer/Sales.bak. A blank database name leaves the path field
        // unchanged.
        if (pathAutoFill && databaseField.getText().trim().length() != 0) {
            File folder = new File(ClientEnvironment.getInstance().getConfigFolder(), "MSSQLServer");
            // The folder is created as soon as a path is suggested, before the dialog is
            // confirmed.
            if (!folder.exists()) {
                folder.mkdirs();
            }
            File backupFile = new File(folder, databaseField.getText() + ".bak");
            tempPathField.setText(backupFile.getAbsolutePath());
            // setText does not trigger the key listener, so OK is re-evaluated here after the path
            // changes.
            updateOkButton();
        }
    }

    private void updateOkButton() {
        // Each of the six texts must contain a non-whitespace character. For example, a port of
        // three spaces keeps OK disabled, while a non-numeric port such as abc enables it and is
        // later stored as 1433 if isNumeric rejects it.
        okButton.setEnabled(nameField.getText().trim().length() > 0 && databaseField.getText().trim().length() > 0
                && tempPathField.getText().trim().length() > 0 && loginField.getText().trim().length() > 0
                && hostField.getText().trim().length() > 0 && portField.getText().trim().length() > 0);
    }

    // Returns null from the plugin on success, otherwise an error description
    private void testConnection() {
        // A fresh plugin instance is created for each test and is not kept.
        SqlServerPlugin sqlPlugin = new SqlServerPlugin();
        // Uses the same 1433 fallback as the save step in showAndEdit, so the tested port matches
        // what OK would store.
        int port = FileUtils2.isNumeric(portField.getText()) ? Integer.parseInt(portField.getText()) : 1433;
        String error = sqlPlugin.testConnection(serverUrl, hostField.getText(), port, databaseField.getText(),
                instanceField.getText(), loginField.getText(), new String(passwordField.getPassword()));
        // Clears the busy state set by the Test button handler before either message dialog
        // appears.
        FileUtils2.setBusy(this, false);
        if (error == null) {
            FileUtils2.showMessage(this, Messages.getInstance().getString("LBL_EMAIL_SUCCESS"));
            return;
        }
        // On failure, the plugin's error text is appended after the localized failure label and a
        // space.
        FileUtils2.showMessage(this, Messages.getInstance().getString("LBL_FAILED") + " " + error);
    }
}
