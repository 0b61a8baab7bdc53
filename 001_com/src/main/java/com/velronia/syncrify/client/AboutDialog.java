package com.velronia.syncrify.client;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import com.velronia.syncrify.support2.Branding;
import com.velronia.version.BuildInfo;

/**
 * The client's About box: the splash picture, the product name and its version, closed with OK.
 */
public final class AboutDialog extends JDialog {

	private static final long serialVersionUID = 1L;

	/** The picture is shown above the product name and version. */
	public static final int STYLE_PICTURE = 1;

	private final JPanel buttonPanel = new JPanel();

	public AboutDialog(Frame owner, int style, String imagePath) {
		super(owner, Branding.getInstance().getAppName(), true);
		setLayout(new BorderLayout());
		URL image = getClass().getClassLoader().getResource(imagePath);
		if (style == STYLE_PICTURE && image != null) {
			add(new JLabel(new ImageIcon(image)), BorderLayout.NORTH);
		}
		add(new JLabel(Branding.getInstance().getAppName() + " - version: " + BuildInfo.getInstance().getVersion(),
				SwingConstants.CENTER), BorderLayout.CENTER);
		JButton okButton = new JButton(Messages.getInstance().getString("BTN_OK"));
		okButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				setVisible(false);
			}
		});
		buttonPanel.add(okButton);
		add(buttonPanel, BorderLayout.SOUTH);
		pack();
		setLocationRelativeTo(owner);
	}

	/**
	 * Adds a cancel button beside OK; null leaves OK alone.
	 */
	public void setCancelButton(JButton cancelButton) {
		if (cancelButton != null) {
			buttonPanel.add(cancelButton);
			pack();
		}
	}
}
