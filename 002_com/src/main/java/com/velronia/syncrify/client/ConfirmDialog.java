/*
 * Shows a modal yes/no/cancel question whose Yes button stays disabled until the user ticks a
 * confirmation box. The constructor lays out the question text, the check box and three buttons.
 * Each button listener stores a code in result and hides the dialog. Because the dialog is modal,
 * showAndGetResult blocks in setVisible(true) until a button hides it, then returns the stored
 * code.
 */
package com.velronia.syncrify.client;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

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
 * Confirmation Dialog Window
 */
@SuppressWarnings("serial")
public final class ConfirmDialog extends JDialog {

	private JPanel contentPanel = new JPanel();

	private JCheckBox confirmCheck;
	private JButton yesButton, noButton, cancelButton;
	// 2 = yes, 1 = no, 0 = cancel
	private int result = 0;

	/**
	 * @param parent
	 * @param question
	 */
	public ConfirmDialog(final JFrame parent, String question) {
		super(parent, true);

		this.getContentPane().add(contentPanel);
		
		contentPanel.setPreferredSize(new Dimension(450, 100));
		contentPanel.setLayout(new BorderLayout());

		this.setTitle(Messages.getInstance().getString("LBL_QUESTION"));
		
		// pack runs before any children are added, so the window size comes from the explicit
		// 450x100 preferred size of contentPanel.
		this.pack();
		this.setLocationRelativeTo(parent);

		final ConfirmDialog dialog = ConfirmDialog.this;

		JPanel previewPanel = new JPanel();
		JTextArea lblQuestion = new JTextArea(question);
		lblQuestion.setPreferredSize(new Dimension(440, 30));

		lblQuestion.setEditable(false);
		// Borrowing the panel's font and background makes the read-only text area look like a
		// label.
		lblQuestion.setFont(previewPanel.getFont());
		lblQuestion.setBackground(previewPanel.getBackground());
		
		previewPanel.add(lblQuestion);

		
		dialog.confirmCheck = new JCheckBox(Messages.getInstance().getString("LBL_CONFIRM"));
		dialog.yesButton = new JButton(Messages.getInstance().getString("BTN_YES"));
		dialog.noButton = new JButton(Messages.getInstance().getString("BTN_NO"));
		dialog.cancelButton = new JButton(Messages.getInstance().getString("BTN_CANCEL"));

		JPanel buttonPanel = new JPanel();
		buttonPanel.add(dialog.yesButton);
		buttonPanel.add(dialog.noButton);
		buttonPanel.add(dialog.cancelButton);

		dialog.contentPanel.add(previewPanel, BorderLayout.NORTH);
		dialog.contentPanel.add(dialog.confirmCheck, BorderLayout.CENTER);
		dialog.contentPanel.add(buttonPanel, BorderLayout.SOUTH);

		dialog.yesButton.addActionListener(new ActionListener() {
			public final void actionPerformed(ActionEvent ae) {
				// Hiding the dialog is what lets the blocked showAndGetResult call return with the
				// stored code.
				dialog.result = 2;
				dialog.setVisible(false);
			}
		});

		dialog.noButton.addActionListener(new ActionListener() {
			public final void actionPerformed(ActionEvent ae) {
				dialog.result = 1;
				dialog.setVisible(false);
			}
		});

		// Closing the window from its frame fires none of these listeners, so result keeps its
		// previous value, which is 0 on a first showing.
		dialog.cancelButton.addActionListener(new ActionListener() {
			public final void actionPerformed(ActionEvent ae) {
				dialog.result = 0;
				dialog.setVisible(false);
			}
		});

		// Keeps Yes enabled exactly while the box is ticked; unticking disables it again.
		dialog.confirmCheck.addActionListener(new ActionListener() {
			public final void actionPerformed(ActionEvent ae) {
				dialog.yesButton.setEnabled(dialog.confirmCheck.isSelected());
			}
		});

		// Yes starts disabled, so a new dialog cannot be confirmed until the box is ticked.
		dialog.yesButton.setEnabled(false);

		dialog.yesButton.setPreferredSize(new Dimension(100, 28));
		dialog.noButton.setPreferredSize(new Dimension(100, 28));
		dialog.cancelButton.setPreferredSize(new Dimension(100, 28));
		
		// Image files in the working folder take precedence over the bundled ones
		setButtonIcon(dialog.yesButton, "images/backup.gif");
		setButtonIcon(dialog.noButton, "images/restore.gif");
		setButtonIcon(dialog.cancelButton, "images/cross.gif");
	}

	/**
	 * Updates the button with an icon
	 * 
	 * @param button
	 *            Button to process
	 * @param icon
	 *            Name of the icon to use
	 */
	private void setButtonIcon(AbstractButton button, String icon) {
		File iconObj = new File(icon);
		if (iconObj.exists()) {
			try {
				button.setIcon(new ImageIcon(iconObj.getAbsolutePath()));
				return;
			} catch (Throwable ignore) {
				// falls back to the class path below
			}
		}

		// Try locating the resource in the jar file
		try {
			// Any exception here only logs a warning; the button keeps its text and shows no icon.
			button.setIcon(new ImageIcon(getClass().getClassLoader().getResource(icon)));
		} catch (Exception e) {
			Logger2.log(Logger2.WARN, this, "Error loading "+icon+" file");
		}
	}

	/**
	 * Shows the dialog and waits for the user's answer.
	 * 
	 * @return 2 for yes, 1 for no, 0 for cancel
	 */
	public final int showAndGetResult() {
		// Blocks until a button or the window close hides the dialog. result is not reset between
		// showings, so a reused dialog that is closed from its frame returns the last answer.
		setVisible(true);
		return result;
	}
	
}
