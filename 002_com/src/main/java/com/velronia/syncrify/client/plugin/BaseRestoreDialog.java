package com.velronia.syncrify.client.plugin;

import config.FileVersion;

import com.velronia.syncrify.client.BackupJob;
import com.velronia.syncrify.client.ClientProfile;
import com.velronia.syncrify.client.Messages;
import com.velronia.syncrify.client.ServerClient;
import com.velronia.syncrify.client.VersionClient;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.border.BevelBorder;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.SoftBevelBorder;
import javax.swing.border.TitledBorder;

import app.util.FileUtils2;
import app.util.OsUtils;
import com.velronia.logging.Logger2;

/**
 * Swing restore dialog; show() builds the controls, loads versions in the background, blocks until
 * closed and returns the user's choice.
 */
public abstract class BaseRestoreDialog extends JDialog {

	// Extra width added to the components, none on Mac
	private static int offset =  OsUtils.isMac() ? 0 : 40;

	private JPanel contentPanel;
	private JButton restoreButton;
	private JComboBox<String> versionCombo;
	private Border border;
	private EmptyBorder emptyBorder;
	protected boolean okPressed = false;

	private ClientProfile profile;
	private RestorePlugin plugin;

	// Older versions of the file, fetched from the server
	private List<FileVersion> versions;



	/**
	 * Constructs the dialog box with Restore and Cancel Buttons.
	 * @param frame the parent frame
	 */
	public BaseRestoreDialog(final JFrame frame) {
		// Modal, so setVisible in show() blocks until the dialog is disposed.
		super(frame, true);

		this.border = new CompoundBorder(new SoftBevelBorder(BevelBorder.LOWERED), new EmptyBorder(5, 5, 5, 5));
		this.emptyBorder = new EmptyBorder(5, 5, 5, 5);
		this.contentPanel = new JPanel();
		getContentPane().add (contentPanel);
		

		this.versionCombo = new JComboBox<String>();
		
		// Layout the dialog
		contentPanel.setPreferredSize(new Dimension(275 + offset * 3, 185));
		contentPanel.setLayout(new BorderLayout());
		setTitle(getDialogTitle());
		pack();
		setLocationRelativeTo(frame);

	}


	/**
	 * @param item the button that should show the image
	 * @param  path the path to the image
	 */
	private void loadIcon(AbstractButton item, String path) {
		try {
			// A missing resource is logged and the button keeps no icon, so the dialog still
			// opens.
			item.setIcon((new ImageIcon(getClass().getClassLoader().getResource(path))));
		} catch (Throwable t) {
			Logger2.log(Logger2.WARN, this, "Error loading " + path + " file");
		}
	}


	/**
	 * Runs on a background thread from show() and adds to the combo model on the event thread.
	 * Resolving with null asks the plug-in for its default dump file.
	 */
	protected final void loadVersions() {

		new ServerClient();
		BackupJob backupJobHolder= this.plugin.buildHolder();
		this.profile.getIncludedObjects().add(backupJobHolder);

		VersionClient versionClient = ServerClient.buildFileCheckCandidate(
				profile, backupJobHolder.getPath(), this.plugin.resolveDumpFile(null));
		versionClient.setServerUrl(profile.getServerUrlForHost(-1));

		try{
			final DefaultComboBoxModel<String> model = (DefaultComboBoxModel<String>)this.versionCombo.getModel();
			versions = versionClient.listVersions(true);
			final List<FileVersion> loaded = versions;

			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					// With no versions only the "current" entry is listed, so index 0 again stands for the
					// latest.
					if (loaded == null || loaded.size() == 0) {
						model.addElement(Messages.getInstance().getString("VDLG_CURRENT"));
					} else {
						for (int i = 0; i < loaded.size(); i++) {
							model.addElement(loaded.get(i).getVersionLabel());
						}
					}
				}
			});
		}catch(IOException e){
			FileUtils2.showError(this, Messages.getInstance().getFormatted("VDLG_UNABLE_TO_CONNECT", e.getMessage()));
			return;
		}
	}


	/**
	 * Returns the title for the dialog
	 * @return the dialog title, this will also appear with the border surrounding the version combo box
	 */
	protected abstract String getDialogTitle();


	/**
	 * Shows the dialog
	 * @param profile a reference to the client profile 
	 * @param plugin a reference to the plugin
	 * @return a class holding the results, including an older version of the database dump
	 */
	public final RestoreResult show(final ClientProfile profile, final RestorePlugin plugin) {

		// These must be set before loadVersions runs, since it reads both.
		this.profile = profile;
		this.plugin = plugin;

		final BaseRestoreDialog dlg = this;

		final JPanel mainPanel = new JPanel ();
		JPanel buttonPanel = new JPanel();
		buttonPanel.setSize(25 + offset * 3, 70);
		buttonPanel.setBorder(new BevelBorder(BevelBorder.RAISED));

		dlg.restoreButton = new JButton(Messages.getInstance().getString("BTN_RESTORE"));
		JButton cancelButton = new JButton(Messages.getInstance().getString("BTN_CANCEL"));
		dlg.restoreButton.setPreferredSize(new Dimension(120, 30));
		cancelButton.setPreferredSize(new Dimension(120, 30));

		dlg.loadIcon(dlg.restoreButton, "images/save.gif");
		dlg.loadIcon(cancelButton, "images/cross.gif");

		buttonPanel.add (dlg.restoreButton);
		buttonPanel.add (cancelButton);

		cancelButton.addActionListener(new ActionListener() { 
			public void actionPerformed(ActionEvent e) {
				dlg.okPressed = false;
				dlg.dispose();
			}
		});

		dlg.restoreButton.addActionListener(new ActionListener() { 
			public void actionPerformed(ActionEvent e) {
				dlg.okPressed = true;
				dlg.dispose();
			}
		});


		mainPanel.setSize(390 + offset * 3, 220);
		mainPanel.setLayout(null);	
		dlg.contentPanel.add(mainPanel, BorderLayout.CENTER);
		dlg.contentPanel.add(buttonPanel, BorderLayout.SOUTH);


		// === Version Combo
		String title = dlg.getDialogTitle();

		// This local hides the static offset, so the widths below name BaseRestoreDialog.offset
		// outright; the local is not used.
		int offset = 2;
		JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
		panel.setAlignmentY(Component.TOP_ALIGNMENT);
		panel.setAlignmentX(Component.LEFT_ALIGNMENT); 
		panel.setBorder(new CompoundBorder(
				new TitledBorder(null, title, TitledBorder.LEFT, TitledBorder.TOP), dlg.emptyBorder));
		panel.setBounds(10, 10, 250 + BaseRestoreDialog.offset * 3, 110);
		panel.setLayout(null);

		// === Versions label
		JLabel lblAvailableVersions = new JLabel(Messages.getInstance().getString("LBL_AVAILABLE_VERIONS")+":");
		lblAvailableVersions.setBounds(10, 25, 140 + BaseRestoreDialog.offset, 20);
		dlg.versionCombo.setBounds(10, 50, 225 + BaseRestoreDialog.offset, 20);
		panel.add(lblAvailableVersions);
		panel.add(dlg.versionCombo);
		mainPanel.add(panel);

		Runnable r = new Runnable(){
			public void run(){
				dlg.loadVersions();
			}
		};
		// Loading starts before setVisible so the dialog shows while the server is queried.
		new Thread(r).start();

		// Show and await for user to do something
		dlg.setVisible(true);

		// Return as inputted by the user
		RestoreResult results = new RestoreResult();
		// A Restore press with no versions returns a null version, the same as picking index 0.
		if (dlg.okPressed) {
			results.setOkPressed(true);
			if (dlg.versions == null) {
				results.setSelectedVersion(null);
			}

			// Index i of the combo matches index i of versions. Index 0 stays null as the latest
			// version.
			if (dlg.versionCombo.getSelectedIndex() > 0) {
				results.setSelectedVersion(versions.get(dlg.versionCombo.getSelectedIndex()));
			}
		} else {
			results.setOkPressed(false);
		}

		return results;
	}

}
