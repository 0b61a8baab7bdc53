/*
 * Shows a modal question with Yes, No and Cancel buttons, where Yes stays disabled until the
 * confirmation box is ticked. Separate listener objects write the chosen answer into the
 * package-visible result field and hide the dialog; showDialog blocks on setVisible until then and
 * returns result, which is 2 for Yes, 1 for No and 0 for Cancel.
 */
package com.velronia.syncrify.client;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.AbstractButton;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTextArea;

import com.velronia.logging.Logger2;

/**
 * Dialog to use as an alternative to asking simple questions via Yes/No buttons
 * The reason for this dialog is to have a "Confirmation" check box as opposed to
 * using regular Yes/No question prompt.
 */
public final class QuestionDialog extends JDialog {
	private JPanel contentPanel = new JPanel();
	/**
	 * Package-visible so ConfirmCheckListener can read the box and switch yesButton on or off.
	 */
	JCheckBox confirmCheckBox;
	JButton yesButton;
	private JButton noButton;
	private JButton cancelButton;
	/**
	 * Answer code set by the button listeners; it starts at 0, so on first display closing the
	 * window without a button reports the same as Cancel.
	 */
	int result = 0;

	/**
	 * @param parent
	 * @param questionText
	 */
	public QuestionDialog(JFrame parent, String questionText) {
		// Modal, so setVisible(true) in showDialog blocks until a listener hides the dialog.
		super(parent, true);
		getContentPane().add(contentPanel);
		contentPanel.setPreferredSize(new Dimension(450, 100));
		contentPanel.setLayout(new BorderLayout());
		setTitle(Messages.getInstance().getString("LBL_QUESTION")); //$NON-NLS-1$
		// pack runs before any components are added, so the window size comes from the content
		// panel's fixed preferred size of 450 by 100.
		pack();
		setLocationRelativeTo(parent);

		JPanel topPanel = new JPanel();
		JTextArea textArea = new JTextArea(questionText);
		textArea.setPreferredSize(new Dimension(440, 30));
		textArea.setEditable(false);
		textArea.setFont(topPanel.getFont());
		textArea.setBackground(topPanel.getBackground());
		topPanel.add(textArea);

		confirmCheckBox = new JCheckBox(Messages.getInstance().getString("LBL_CONFIRM")); //$NON-NLS-1$
		yesButton = new JButton(Messages.getInstance().getString("BTN_YES")); //$NON-NLS-1$
		noButton = new JButton(Messages.getInstance().getString("BTN_NO")); //$NON-NLS-1$
		cancelButton = new JButton(Messages.getInstance().getString("BTN_CANCEL")); //$NON-NLS-1$

		final JPanel buttonPanel = new JPanel();
		buttonPanel.add(yesButton);
		buttonPanel.add(noButton);
		buttonPanel.add(cancelButton);
		contentPanel.add(topPanel, BorderLayout.NORTH);
		contentPanel.add(confirmCheckBox, BorderLayout.CENTER);
		contentPanel.add(buttonPanel, BorderLayout.SOUTH);

		// Register callback methods
		yesButton.addActionListener(new DialogYesListener(this));
		noButton.addActionListener(new DialogNoListener(this));
		cancelButton.addActionListener(new DialogCancelListener(this));
		confirmCheckBox.addActionListener(new ConfirmCheckListener(this));

		//////////////////////////////////////////////////////////////////////
		// Assign icons
		//////////////////////////////////////////////////////////////////////
		yesButton.setEnabled(false);
		yesButton.setPreferredSize(new Dimension(100, 28));
		noButton.setPreferredSize(new Dimension(100, 28));
		cancelButton.setPreferredSize(new Dimension(100, 28));
		setButtonIcon(yesButton, "images/backup.gif"); //$NON-NLS-1$
		setButtonIcon(noButton, "images/restore.gif"); //$NON-NLS-1$
		setButtonIcon(cancelButton, "images/cross.gif"); //$NON-NLS-1$
	}

	private void setButtonIcon(AbstractButton jButton, String path) {
		try {
			// A missing image leaves the button without an icon; the failure is only logged as a
			// warning.
			jButton.setIcon(new ImageIcon(ClassLoader.getSystemResource(path)));
		} catch (Exception e) {
			Logger2.log(Logger2.WARN, this, "Error loading " + path + " file");
		}
	}
	
	/**
	 * Blocks until a button hides the dialog; the dialog is not disposed here.
	 */
	public final int showDialog() {
		setVisible(true);
		return result;
	}
}
