/*
 * A modal Swing dialog for the same pre/post script settings. The constructor sizes and centres an
 * empty content panel. `showDialog` titles it as a pre- or post-script, builds the widgets with
 * `defineDialog`, copies the settings into them and shows it. `setVisible(true)` blocks until OK
 * or Cancel disposes the window. The fields go back into the settings object only when the OK
 * listener has set `confirmed`. Key releases, browse selections and direction changes call
 * `updateOkButton` to keep OK in line with the required fields.
 */
package com.velronia.syncrify.client.plugin.prepost;

import com.velronia.syncrify.client.prepost.PrePostSettings;
import com.velronia.syncrify.client.Messages;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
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

import com.velronia.logging.Logger2;
import app.util.OsUtils;
import app.util.FileUtils2;

public final class PrePostSettingsDialog extends JDialog {

    /**
     * Extra width added on platforms other than Windows, whose fonts need more room. For example,
     * the content panel is 450 wide on Windows and 450 + 3 × 40 = 570 elsewhere.
     */
    private static final int extraWidth = OsUtils.isWindows() ? 0 : 40;

    private Border border = new CompoundBorder(new SoftBevelBorder(BevelBorder.LOWERED), new EmptyBorder(5, 5, 5, 5));

    private EmptyBorder padding = new EmptyBorder(5, 5, 5, 5);

    private JPanel contentPanel = new JPanel();
    private JButton okButton;
    /**
     * Set only by the OK listener, and read by `showDialog` after the modal `setVisible` call
     * returns.
     */
    boolean confirmed = false;

    private JTextField friendlyNameField = new JTextField();
    private JTextField executablePathField = new JTextField();
    JTextField outputFileField = new JTextField();
    private JComboBox<String> directionCombo;

    public PrePostSettingsDialog(JFrame owner) {
        // The true flag makes the dialog modal, which is what lets `showDialog` block until the
        // user answers.
        super(owner, true);
        this.getContentPane().add(contentPanel);
        this.contentPanel.setPreferredSize(new Dimension(450 + (extraWidth * 3), 195));
        this.contentPanel.setLayout(new BorderLayout());
        this.pack();

        this.setLocationRelativeTo(owner);
    }

    /**
     *
     * @param imagePath path to image
     */
    private void loadIcon(AbstractButton button, String imagePath) {
        try {
            // The path is resolved from the class-loader root, so it has no leading slash. Any
            // failure, including a missing image, only logs a warning and leaves the button
            // without an icon.
            ImageIcon icon = new ImageIcon(this.getClass().getClassLoader().getResource(imagePath));
            button.setIcon(icon);
        } catch (Throwable e) {
            Logger2.log(Logger2.WARN, this, "Error loading " + imagePath + " file");
        }
    }

    protected final void browseExecutablePath() {
        FileUtils2.setBusy(this, true);
        File selectedFile = FileUtils2.chooseFile(this, "", "", true, 1);
        if (selectedFile != null) {
            executablePathField.setText(selectedFile.getAbsolutePath());
            this.updateOkButton();
        }
        // This call always pairs with the setBusy(this, true) call above, whether or not a file was
        // chosen.
        FileUtils2.setBusy(this, false);

    }

    /**
     * Shows prompt, and returns true if user clicked 'Ok', false if user cancelled.
     */
    public final boolean showDialog(PrePostSettings pps) {

        // The pre-script flag chooses the title only; it is not editable in this dialog.
        this.setTitle(pps.isPreScript() ? Messages.getInstance().getString("PPM_PRE_SCRIPT") : Messages.getInstance().getString("PPM_POST_SCRIPT"));

        defineDialog();

        // Show current values in dialog
        friendlyNameField.setText(pps.getFriendlyName());
        executablePathField.setText(pps.getScriptPath());
        outputFileField.setText(pps.getLogPath());
        // The stored direction selects the combo entry by index, in the order `defineDialog` adds
        // them: client-to-server, two-way, then server-to-client.
        directionCombo.setSelectedIndex(pps.getDirection());

        // The listener is added after the initial selection, so filling in the stored value does
        // not trigger it.
        directionCombo.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                updateOkButton();
            }
        });

        // Blocks here until OK or Cancel disposes the dialog; closing it from the title bar also
        // returns with `confirmed` still false.
        setVisible(true);

        // On cancel the settings object is left exactly as it was passed in.
        if (confirmed) {
            pps.setFriendlyName(friendlyNameField.getText());
            pps.setLogPath(outputFileField.getText());
            pps.setScriptPath(executablePathField.getText());
            pps.setDirection(directionCombo.getSelectedIndex());
        }

        return confirmed;

    };

    /**
     * Disables 'Ok' button if any of the required fields (friendly name, executable path) are blank.
     *
     */
    final void updateOkButton() {
        // Only checks for blank text; it does not check that the script file exists.
        okButton.setEnabled(friendlyNameField.getText().trim().length() > 0 && executablePathField.getText().trim().length() > 0);
    }

    private void defineDialog() {

        JPanel mainPanel = new JPanel();

        JPanel buttonBar = new JPanel();

        mainPanel.setSize(390 + (extraWidth * 3), 135);
        buttonBar.setSize(390 + (extraWidth * 3), 70);

        // With no layout manager, every child is placed only by its own `setBounds` call below.
        mainPanel.setLayout(null);

        contentPanel.add(mainPanel, BorderLayout.CENTER);
        contentPanel.add(buttonBar, BorderLayout.SOUTH);

        JPanel connectionParamsPanel = new JPanel();
        connectionParamsPanel.setLayout(new BoxLayout(connectionParamsPanel, BoxLayout.X_AXIS));
        connectionParamsPanel.setAlignmentY(JPanel.TOP_ALIGNMENT);
        connectionParamsPanel.setAlignmentX(JPanel.LEFT_ALIGNMENT);
        connectionParamsPanel.setBorder(new CompoundBorder(new TitledBorder(null, Messages.getInstance().getString("LBL_CONNECTION_PARAMS"),
                TitledBorder.LEFT, TitledBorder.TOP), padding));

        connectionParamsPanel.setBounds(10, 10, 430 + (extraWidth * 3), 130);

        // This replaces the `BoxLayout` set above, so the panel's children are also positioned
        // absolutely.
        connectionParamsPanel.setLayout(null);
        mainPanel.add(connectionParamsPanel);

        // The order added here defines the index that is stored as the direction.
        Vector<String> possibleValues = new Vector<String>(3);
        possibleValues.add(Messages.getInstance().getString("LBL_DIRECTION_C2S"));
        possibleValues.add(Messages.getInstance().getString("CHK_TWO_WAY_SYNC"));
        possibleValues.add(Messages.getInstance().getString("LBL_DIRECTION_S2C"));
        directionCombo = new JComboBox<String>(possibleValues);

        // Bold labels mark the name and path, which `updateOkButton` requires, and the direction,
        // which always has a selection; the log path label is plain and is not checked.
        JLabel lblFriendlyName = new JLabel("<html><b>" + Messages.getInstance().getString("LBL_FRIENDLY_NAME") + ":</b></html>");
        JLabel lblExecutablePath = new JLabel("<html><b>" + Messages.getInstance().getString("LBL_EXECUTABLE_PATH") + ":</b></html>");
        JLabel lblOutputFile = new JLabel(Messages.getInstance().getString("LBL_LOG_FILE_PATH") + ":");
        JLabel lblDirection = new JLabel("<html><b>" + Messages.getInstance().getString("LBL_DIRECTION") + ":</b></html>");

        JButton cmdBrowseForBackupData = new JButton("");
        loadIcon(cmdBrowseForBackupData, "images/browseFiles.gif");

        JButton cmdBrowseForOutput = new JButton("");
        loadIcon(cmdBrowseForOutput, "images/browseFiles.gif");

        lblFriendlyName.setBounds(10, 25, 140 + extraWidth, 20);
        lblExecutablePath.setBounds(10, 50, 140 + extraWidth, 20);
        lblOutputFile.setBounds(10, 75, 140 + extraWidth, 20);
        lblDirection.setBounds(10, 100, 140 + extraWidth, 20);

        // Fields start at x = 150 + extraWidth. On non-Windows, that puts the path fields at x =
        // 190 with width 280, and the browse buttons at x = 390 + 80 = 470, just past the fields'
        // right edge.
        friendlyNameField.setBounds(150 + extraWidth, 25, 125 + extraWidth, 20);
        executablePathField.setBounds(150 + extraWidth, 50, 240 + extraWidth, 20);
        cmdBrowseForBackupData.setBounds(390 + extraWidth + extraWidth, 47, 25, 25);

        outputFileField.setBounds(150 + extraWidth, 75, 240 + extraWidth, 20);
        cmdBrowseForOutput.setBounds(390 + extraWidth + extraWidth, 72, 25, 25);

        directionCombo.setBounds(150 + extraWidth, 100, 150 + extraWidth, 20);

        cmdBrowseForBackupData
                .setToolTipText(Messages.getInstance().getString("BTN_BROWSE"));
        cmdBrowseForBackupData.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                browseExecutablePath();
            }
        });

        cmdBrowseForOutput.setToolTipText(Messages.getInstance().getString("BTN_BROWSE"));
        cmdBrowseForOutput.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                File selectedFile;
                FileUtils2.setBusy(PrePostSettingsDialog.this, true);
                // Uses the same busy-cursor pairing as `browseExecutablePath`, but fills the log
                // path field instead.
                if ((selectedFile = FileUtils2.chooseFile(PrePostSettingsDialog.this, "", "", true, 1)) != null) {
                    outputFileField.setText(selectedFile.getAbsolutePath());
                    updateOkButton();
                }
                FileUtils2.setBusy(PrePostSettingsDialog.this, false);
            }
        });

        connectionParamsPanel.add(lblFriendlyName);
        connectionParamsPanel.add(lblExecutablePath);
        connectionParamsPanel.add(cmdBrowseForBackupData);
        connectionParamsPanel.add(cmdBrowseForOutput);
        connectionParamsPanel.add(lblOutputFile);
        connectionParamsPanel.add(lblDirection);
        connectionParamsPanel.add(friendlyNameField);
        connectionParamsPanel.add(executablePathField);
        connectionParamsPanel.add(outputFileField);
        connectionParamsPanel.add(directionCombo);

        buttonBar.setBorder(new BevelBorder(BevelBorder.RAISED));
        okButton = new JButton(Messages.getInstance().getString("BTN_OK"));
        JButton cancelButton = new JButton(Messages.getInstance().getString("BTN_CANCEL"));
        okButton.setPreferredSize(new Dimension(120, 30));
        cancelButton.setPreferredSize(new Dimension(120, 30));
        loadIcon(okButton, "images/save.gif");
        loadIcon(cancelButton, "images/cross.gif");
        buttonBar.add(okButton);
        buttonBar.add(cancelButton);

        cancelButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Disposing without setting `confirmed` makes `showDialog` return false and skip
                // the copy-back.
                dispose();
            }
        });

        okButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The flag is set before `dispose` so it is already true when the blocked
                // `setVisible` call in `showDialog` returns.
                confirmed = true;
                dispose();
            }
        });

        // The button starts disabled and is next re-evaluated by `updateOkButton` on a key
        // release, a direction change or a browse selection.
        okButton.setEnabled(false);

        // Add keyboard listeners
        KeyListener keyboardListener = new KeyListener() {
            @Override
            public void keyTyped(KeyEvent e) { }

            @Override
            public void keyReleased(KeyEvent e) {
                updateOkButton();
            }

            @Override
            public void keyPressed(KeyEvent e) { }
        };

        // The listener is attached to all three text fields, including the log field, whose
        // contents do not affect the check.
        friendlyNameField.addKeyListener(keyboardListener);
        outputFileField.addKeyListener(keyboardListener);
        executablePathField.addKeyListener(keyboardListener);

    }
}
