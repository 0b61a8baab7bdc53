package com.velronia.syncrify.client;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.io.IOException;
import java.net.URL;

import javax.swing.AbstractButton;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import com.velronia.logging.Logger2;

/**
 * A simple confirmation dialog. Can be used in place of Java's Option Pane if
 * you need something a little more sophisticated. For example, a multi-line
 * text
 * 
 * The caller can call showDialog(); once the control comes back, the
 * returned value tells if the user clicked YES or not.
 */
public final class HtmlConfirmDialog extends JDialog {
	private JPanel contentPanel = new JPanel();
	boolean confirmed = false;

	/**
	 * 
	 * @param parent Reference to the parent frame
	 * @param title Title of the confirmation dialog
	 * @param htmlFile resource path of the text/html to be displayed in this component
	 * @param showYesNo Pass true if you want to activate Yes/No button else it'll show OK button
	 */
	public HtmlConfirmDialog(JFrame parent, String title, String htmlFile, boolean showYesNo) {
		// Modal, so setVisible(true) in showDialog blocks until a button hides the dialog.
		super(parent, true);
		getContentPane().add(contentPanel);
		contentPanel.setPreferredSize(new Dimension(450, 350));
		contentPanel.setLayout(new BorderLayout());
		setTitle(title);
		// pack runs before any content is added, so the size comes from the 450x350 preferred size
		// of contentPanel.
		pack();
		setLocationRelativeTo(parent);

		JScrollPane jsp = new JScrollPane();
		JPanel panel = new JPanel();
		try {
			// The path is resolved relative to this class's package unless it starts with "/".
			URL url = this.getClass().getResource(htmlFile);
			JEditorPane htmlPane = new JEditorPane(url);
			htmlPane.setEditable(false);
			panel.setLayout(new BorderLayout());
			panel.add(htmlPane, BorderLayout.CENTER);
			jsp.getViewport().add(panel);
			contentPanel.add(jsp, BorderLayout.CENTER);
		} catch (IOException e) {
			Logger2.log(Logger2.ERROR, this, e.getMessage());
			// If the HTML fails to load, the dialog gets no buttons at all, and showDialog returns
			// false.
			return;
		}

		JPanel buttonPanel = new JPanel();
		JButton yesButton = new JButton(Messages.getInstance().getString("BTN_YES"));
		JButton noButton = new JButton(Messages.getInstance().getString("BTN_NO"));
		JButton okButton = new JButton(Messages.getInstance().getString("BTN_OK"));
		setButtonIcon(okButton, "images/tick.gif"); //$NON-NLS-1$
		setButtonIcon(yesButton, "images/tick.gif"); //$NON-NLS-1$
		setButtonIcon(noButton, "images/cross.gif"); //$NON-NLS-1$

		// Register callback methods
		yesButton.addActionListener(new ConfirmDialogListener(this));
		noButton.addActionListener(new DismissDialogListener(this));
		// OK uses the cancel listener, so a single-button dialog never reports confirmed.
		okButton.addActionListener(new CancelDialogListener(this));
		
		if (showYesNo) {
			buttonPanel.add(yesButton);
			buttonPanel.add(noButton);
		} else {
			buttonPanel.add(okButton);
		}
		contentPanel.add(buttonPanel, BorderLayout.SOUTH);

	}

	/**
	 * Display the dialog and return true if the user confirmed
	 */
	public final boolean showDialog() {
		setVisible(true);
		// Disposes after the modal wait, so each instance can be shown only once.
		dispose();
		return confirmed;
	}

	/**
	 * Set the button icon from a system resource path
	 */
	private void setButtonIcon(AbstractButton jButton, String path) {
		try {
			// Icons come from the system class loader; a missing file only logs a warning.
			jButton.setIcon(new ImageIcon(ClassLoader.getSystemResource(path)));
		} catch (Exception e) {
			Logger2.log(Logger2.WARN, this, "Error loading " + path + " file");
		}
	}
}
