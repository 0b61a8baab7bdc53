/*
 * Shows a small borderless, always-on-top window describing one file's sync state: its name, its
 * status text, and the server and client size and date, with a coloured status icon drawn by
 * StatusIconPanel. The constructor lays out fixed-position labels once; each showFile call only
 * swaps their text and the panel's image. ShowPopupTask positions and shows the window, while
 * lastClickTime, stamped by ShowPopupTask and PopupClickListener, lets AutoHideTask hide it after
 * five idle seconds.
 */
package com.velronia.syncrify.client;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.Image;
import java.io.File;

import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

import com.velronia.archive.CommonUtils;
import com.velronia.commons.util.OsDetector;
import com.velronia.logging.ActivityLog;

/**
 * Window to show the document status
 * 
 */
public final class DocStatusPopup extends JDialog {

	/**
	 * Package-visible so ShowPopupTask can repaint it; showFile sets its image field to the icon
	 * for the current status.
	 */
	StatusIconPanel statusPanel = new StatusIconPanel(this);

	private JLabel nameLabel, serverSizeLabel, clientSizeLabel, serverDateLabel, clientDateLabel, statusLabel;
	private JLabel serverLabel, clientLabel;
	private JLabel fileNameValue, serverSizeValue, clientSizeValue, serverDateValue, clientDateValue, statusValue;

	private int popupWidth = 370;
	private int popupHeight = 200;

	private Image redImage, blueImage, greenImage, greyImage;

	/**
	 * Milliseconds since the epoch of the last show or click; AutoHideTask hides the window once
	 * this is more than 5000 ms old.
	 */
	long lastClickTime = 0;

	private boolean suppressed = false;

	public DocStatusPopup() {
		// Owned by the SyncrifyClient instance and non-modal, so showing it does not block the
		// caller.
		super(SyncrifyClient.getInstance(), false);
		loadIcons();

		// A null layout means every label below needs explicit bounds to appear.
		statusPanel.setLayout(null);
		statusPanel.setPreferredSize(new Dimension(popupWidth, popupHeight));

		// Each caption becomes bold HTML with a trailing colon, e.g. a message "Size" renders as
		// "Size:" in bold.
		String startBold = "<html><b>";
		String endBold = ":</b></html>";

		nameLabel = new JLabel(startBold + Messages.getInstance().getString("FDR_FILE_NAME") + endBold);
		serverSizeLabel = new JLabel(startBold + Messages.getInstance().getString("FDR_FILE_SIZE") + endBold);
		clientSizeLabel = new JLabel(startBold + Messages.getInstance().getString("FDR_FILE_SIZE") + endBold);
		serverDateLabel = new JLabel(startBold + Messages.getInstance().getString("FDR_FILE_DATE") + endBold);
		clientDateLabel = new JLabel(startBold + Messages.getInstance().getString("FDR_FILE_DATE") + endBold);
		statusLabel = new JLabel(startBold + Messages.getInstance().getString("FDR_STATUS") + endBold);

		serverLabel = new JLabel(startBold + "<u>" + Messages.getInstance().getString("FDR_SERVER") + "</u>" + endBold);
		clientLabel = new JLabel(startBold + "<u>" + Messages.getInstance().getString("FDR_CLIENT") + "</u>" + endBold);

		fileNameValue = new JLabel("");
		serverSizeValue = new JLabel("");
		clientSizeValue = new JLabel("");
		serverDateValue = new JLabel("");
		clientDateValue = new JLabel("");
		statusValue = new JLabel("");

		// On macOS and Linux every label shares one font two points smaller than the default, e.g.
		// 12 becomes 10, keeping its name and style.
		if (OsDetector.isMacOs() || OsDetector.isLinux()) {
			int size = clientLabel.getFont().getSize() - 2;
			int style = clientLabel.getFont().getStyle();
			String name = clientLabel.getFont().getName();
			Font font = new Font(name, style, size);

			nameLabel.setFont(font);
			serverSizeLabel.setFont(font);
			clientSizeLabel.setFont(font);
			serverDateLabel.setFont(font);
			clientDateLabel.setFont(font);
			statusLabel.setFont(font);
			serverLabel.setFont(font);
			clientLabel.setFont(font);
			fileNameValue.setFont(font);
			serverSizeValue.setFont(font);
			clientSizeValue.setFont(font);
			serverDateValue.setFont(font);
			clientDateValue.setFont(font);
			statusValue.setFont(font);
		}

		// Captions sit at x=10, 70 wide and right-aligned, with values at x=85, 260 wide; each row
		// steps down 20 px.
		nameLabel.setBounds(10, 30, 70, 20);
		nameLabel.setHorizontalAlignment(SwingConstants.RIGHT);
		fileNameValue.setBounds(85, 30, 260, 20);

		statusLabel.setBounds(10, 50, 70, 20);
		statusLabel.setHorizontalAlignment(SwingConstants.RIGHT);
		statusValue.setBounds(85, 50, 260, 20);

		// The heading "server" sits above the rows named "server", and the heading "client" sits
		// above the rows named "client".
		serverLabel.setBounds(10, 80, 70, 20);

		serverSizeLabel.setBounds(10, 100, 70, 20);
		serverSizeLabel.setHorizontalAlignment(SwingConstants.RIGHT);
		serverSizeValue.setBounds(85, 100, 260, 20);

		serverDateLabel.setBounds(10, 120, 70, 20);
		serverDateLabel.setHorizontalAlignment(SwingConstants.RIGHT);
		serverDateValue.setBounds(85, 120, 260, 20);

		clientLabel.setBounds(10, 140, 70, 20);

		clientSizeLabel.setBounds(10, 160, 70, 20);
		clientSizeLabel.setHorizontalAlignment(SwingConstants.RIGHT);
		clientSizeValue.setBounds(85, 160, 260, 20);

		clientDateLabel.setBounds(10, 180, 70, 20);
		clientDateLabel.setHorizontalAlignment(SwingConstants.RIGHT);
		clientDateValue.setBounds(85, 180, 260, 20);

		statusPanel.add(clientLabel);
		statusPanel.add(serverDateLabel);
		statusPanel.add(clientDateLabel);
		statusPanel.add(nameLabel);
		statusPanel.add(serverLabel);

		statusPanel.add(serverSizeLabel);
		statusPanel.add(clientSizeLabel);
		statusPanel.add(statusLabel);

		statusPanel.add(serverDateValue);
		statusPanel.add(clientDateValue);
		statusPanel.add(fileNameValue);
		statusPanel.add(serverSizeValue);
		statusPanel.add(clientSizeValue);
		statusPanel.add(statusValue);

		// The window is sized from this value, so it is 240 tall, while the panel's preferred
		// height set above stays 200, the bottom of the last row at y=180.
		this.popupHeight = 240;

		statusPanel.addMouseListener(new PopupClickListener(this));
		this.setContentPane(statusPanel);
		this.setSize(new Dimension(popupWidth, popupHeight));
		// Decoration must be removed before the dialog is first shown; Swing rejects the change
		// once the dialog is displayable.
		this.setUndecorated(true);
		this.setAlwaysOnTop(true);
	}

	/**
	 * If an image is missing, getResource yields null and the ImageIcon call throws; the error is
	 * logged, the images after it stay null, and StatusIconPanel then draws no icon.
	 */
	private void loadIcons() {
		try {
			redImage = new ImageIcon(getClass().getClassLoader().getResource("images/docRed.gif")).getImage();
			greenImage = new ImageIcon(getClass().getClassLoader().getResource("images/docGreen.gif")).getImage();
			blueImage = new ImageIcon(getClass().getClassLoader().getResource("images/docBlue.gif")).getImage();
			greyImage = new ImageIcon(getClass().getClassLoader().getResource("images/docGrey.gif")).getImage();
		} catch (Throwable e) {
			ActivityLog.log(ActivityLog.ERROR, this, "Unable to load star icons. " + e.getMessage());
		}
	}

	/**
	 * Show the file properties in this panel
	 */
	public final void showFile(File serverFile, FileTreeNode clientNode) {
		// A null argument leaves the previous contents on display.
		if (serverFile == null || clientNode == null) {
			return;
		}

		fileNameValue.setText(serverFile.getName());

		// The status picks both the text and the icon: 2 is blue, 3 is green, 4 is red, and
		// anything else is grey with the matched text.
		if (clientNode.getStatus() == 2) {
			statusValue.setText(Messages.getInstance().getString("STS_NOT_ON_SERVER"));
			statusPanel.image = blueImage;
		} else if (clientNode.getStatus() == 3) {
			statusValue.setText(Messages.getInstance().getString("STS_NOT_ON_CLIENT"));
			statusPanel.image = greenImage;
		} else if (clientNode.getStatus() == 4) {
			statusValue.setText(Messages.getInstance().getString("STS_DOES_NOT_MATCH"));
			statusPanel.image = redImage;
		} else {
			statusValue.setText(Messages.getInstance().getString("FDS_MATCHED"));
			statusPanel.image = greyImage;
		}

		// Server values come from the file system; each size shows a formatted size followed by
		// the exact byte count in parentheses.
		if (serverFile.exists()) {
			serverSizeValue.setText(CommonUtils.formatByteSize(serverFile.length()) + " (" + CommonUtils.formatNumber(serverFile.length()) + ")");
			serverDateValue.setText(CommonUtils.formatDateTime(serverFile.lastModified()));
		} else {
			serverSizeValue.setText("N/A");
			serverDateValue.setText("N/A");
		}

		// With status 3 the client file is absent, so "N/A" is shown; the size and date default to
		// -2 when never set.
		if (clientNode.getStatus() == 3) {
			clientSizeValue.setText("N/A");
			clientDateValue.setText("N/A");
		} else {
			// Client values come from the node, not from disk.
			clientSizeValue.setText(CommonUtils.formatByteSize(clientNode.getSize()) + " (" + CommonUtils.formatNumber(clientNode.getSize()) + ")");
			clientDateValue.setText(CommonUtils.formatDateTime(clientNode.getDate()));
		}
	}
}
