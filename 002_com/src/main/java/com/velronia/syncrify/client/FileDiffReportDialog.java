/*
 * Builds a modal dialog that asks whether to generate a file-diff report for a base path and
 * whether matched files should be skipped. The generate button records the request in a flag and,
 * while it shows the generate text, also hides the dialog; the close button only hides it. Because
 * the dialog is modal, a caller that shows it is blocked until it is hidden and can then read
 * isGenerationRequested and isSkipMatchedFiles.
 */
package com.velronia.syncrify.client;

import widgets.ColorBanner;

import com.velronia.logging.Logger2;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractButton;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EtchedBorder;

public final class FileDiffReportDialog extends JDialog {
	/**
	 * Kept in a static field so the generate handler can compare the button's current label
	 * against it.
	 */
	private static final String 	generateReportText	= Messages.getInstance().getString("BTN_GENERATE_REPORT");
	private static final String 	abortText			= Messages.getInstance().getString("BTN_ABORT");
	private JCheckBox 				skipMatchedCheckBox;
	/**
	 * Set only by requestGeneration; closing through the close button leaves it false.
	 */
	private boolean					generationRequested = false;
	
	FileDiffReportDialog (final String basePath) {
		// Owned by the singleton client window and created modal with an empty title, which is
		// replaced at the end of the constructor.
		super(SyncrifyClient.getInstance(), "", true);
		final FileDiffReportDialog self = this;
		
		this.setLayout(new BorderLayout());
	
		ColorBanner banner = new ColorBanner();
		banner.setText("    " + Messages.getInstance().getFormatted("LBL_BASE_PATH", basePath));
		banner.setBannerColor(Color.gray);
		banner.setPreferredSize(new Dimension(450, 30));
		this.add(banner, BorderLayout.NORTH);
	
		JPanel centralPanel = new JPanel();
		// With no layout manager, the label and checkbox depend on their fixed bounds, which fit
		// the fixed, non-resizable 500 by 300 size set below.
		centralPanel.setLayout(null);
		JLabel msgLabel = new JLabel();
		msgLabel.setText("<html>"+Messages.getInstance().getString("LBL_FILE_DIFF_HEADER")+"</html>");
		msgLabel.setBounds(10, 0, 480, 100);
		
		skipMatchedCheckBox 	= new JCheckBox(Messages.getInstance().getString("CHK_SKIP_MATCHED_FILES"));
		skipMatchedCheckBox.setBounds(10, 165, 480, 25);
		skipMatchedCheckBox.setToolTipText(Messages.getInstance().getString("TTP_CHK_SKIP_MATCHED_FILE"));
		// Preselected, so isSkipMatchedFiles reports true unless the user clears it.
		skipMatchedCheckBox.setSelected(true);
		
		centralPanel.add(msgLabel);
		centralPanel.add(skipMatchedCheckBox);
		centralPanel.setBorder(new EtchedBorder());
		this.add(centralPanel, BorderLayout.CENTER);
		JPanel buttonPanel = new JPanel();
		final JButton generateButton = new JButton(generateReportText);
		final JButton closeButton = new JButton(Messages.getInstance().getString("BTN_CLOSE"));
		generateButton.addActionListener(new ActionListener() {
			public final void actionPerformed (ActionEvent e) {
				// The button label serves as the state: a click showing the generate text
				// records the request and closes the dialog.
				if (generateButton.getText().equals(generateReportText)) {
					self.requestGeneration();
					self.setVisible(false);
				} else {
					self.requestGeneration();
				}
			}});
		
		closeButton.addActionListener(new ActionListener() {
			public final void actionPerformed (ActionEvent e) {
				self.setVisible(false);
			}});
		
		Dimension buttonDim = new Dimension(135, 30);
		generateButton.setPreferredSize(buttonDim);
		closeButton.setPreferredSize(buttonDim);

		setButtonImage(generateButton, "images/report.gif");
		setButtonImage(closeButton, "images/cross.gif");
		
		buttonPanel.add(generateButton);
		buttonPanel.add(closeButton);
		this.add(buttonPanel, BorderLayout.SOUTH);
		this.setResizable(false);
		this.setSize(500, 300);
		this.setTitle(Messages.getInstance().getString("TTL_FILE_DIFF_REPORT"));
	}
	
	/**
	 * Loads the icon through the class loader's resources; any exception is logged as a warning
	 * and leaves the button without an icon.
	 */
	private void setButtonImage (AbstractButton button, String imageLocation) {
		try {
			button.setIcon(new ImageIcon(this.getClass().getClassLoader().getResource(imageLocation)));
		} catch (Exception e) {
			Logger2.log(Logger2.WARN, this, "Error loading " + imageLocation + " file");
		}
	}
	
	protected final void requestGeneration () {
		generationRequested = true;
	}
	
	public final boolean isGenerationRequested () {
		return generationRequested;
	}
	
	public final boolean isSkipMatchedFiles () {
		return skipMatchedCheckBox.isSelected();
	}

	/**
	 * Static and independent of the dialog's state: it asks the client singleton to cancel.
	 */
	protected static void abortBackup() {
		SyncrifyClient.getInstance().requestCancel();
	}
}
