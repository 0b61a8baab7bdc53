package com.velronia.syncrify.client;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

/**
 * Modal dialog that edits the proxy host, port, user and password of a ProfileSettings, with its
 * auth and enabled flags. OK writes the fields back into the settings; showDialog tells whether it
 * was pressed.
 */
public final class ProfileSettingsDialog extends JDialog {
	private final ProfileSettings settings;
	private final JCheckBox enabledBox = new JCheckBox(Messages.getInstance().getString("TAB_HTTP_PROXY"));
	private final JTextField hostField = new JTextField();
	private final JTextField portField = new JTextField();
	private final JCheckBox authBox = new JCheckBox(Messages.getInstance().getString("LBL_USER_ID"));
	private final JTextField userField = new JTextField();
	private final JPasswordField passwordField = new JPasswordField();
	private boolean accepted;

	public ProfileSettingsDialog(JFrame frame, ProfileSettings settings) {
		super(frame, true);
		this.settings = settings;
		setTitle(Messages.getInstance().getString("TTL_HTTP_PROXY"));
		JPanel fields = new JPanel(new GridLayout(6, 2, 5, 5));
		fields.setBorder(new EmptyBorder(5, 5, 5, 5));
		fields.add(this.enabledBox);
		fields.add(new JLabel(""));
		fields.add(new JLabel(Messages.getInstance().getString("LBL_PROXY_HOST") + ":"));
		fields.add(this.hostField);
		fields.add(new JLabel(Messages.getInstance().getString("LBL_PROXY_PORT") + ":"));
		fields.add(this.portField);
		fields.add(this.authBox);
		fields.add(new JLabel(""));
		fields.add(new JLabel(Messages.getInstance().getString("LBL_USER_ID") + ":"));
		fields.add(this.userField);
		fields.add(new JLabel(Messages.getInstance().getString("LBL_ENC_PASSWORD") + ":"));
		fields.add(this.passwordField);

		JButton okButton = new JButton(Messages.getInstance().getString("BTN_OK"));
		JButton cancelButton = new JButton(Messages.getInstance().getString("BTN_CANCEL"));
		okButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				save();
				accepted = true;
				dispose();
			}
		});
		cancelButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				dispose();
			}
		});
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(okButton);
		buttons.add(cancelButton);

		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(fields, BorderLayout.CENTER);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		pack();
		setLocationRelativeTo(frame);
	}

	/**
	 * Fills the fields from the settings and blocks until the dialog closes.
	 * @return true when OK was pressed
	 */
	public final boolean showDialog() {
		this.enabledBox.setSelected(this.settings.isEnabled());
		this.hostField.setText(this.settings.getHost());
		this.portField.setText(this.settings.getPort());
		this.authBox.setSelected(this.settings.isAuthRequired());
		this.userField.setText(this.settings.getUser());
		this.passwordField.setText(this.settings.getPassword());
		this.accepted = false;
		setVisible(true);
		return this.accepted;
	}

	private void save() {
		this.settings.setEnabled(this.enabledBox.isSelected());
		this.settings.setHost(this.hostField.getText());
		this.settings.setPort(this.portField.getText());
		this.settings.setAuthRequired(this.authBox.isSelected());
		this.settings.setUser(this.userField.getText());
		this.settings.setPassword(new String(this.passwordField.getPassword()));
	}
}
