/*
 * Shows a modal Swing dialog in which the user picks a source and a destination filesystem root,
 * then turns that choice into a bare-metal pre-script entry. The constructor lists the roots into
 * both combo boxes. showDialog builds the panels, preselects the drives held in BareMetalParams,
 * and blocks in setVisible until a button handler disposes the window. The confirmed field is set
 * by those handlers and read once showDialog resumes; only then are the selections copied into the
 * params and saveScriptParams called. saveScriptParams is static, and the JavaFX controller in
 * this package uses it as well.
 */
package com.velronia.syncrify.client.plugin.baremetal;

import com.velronia.syncrify.support2.Branding;

import errors.SyncException;
import com.velronia.syncrify.client.ClientEnvironment;
import com.velronia.syncrify.client.Messages;
import com.velronia.syncrify.client.SyncrifyClient;
import com.velronia.syncrify.client.prepost.PrePostSettings;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;

import javax.swing.AbstractButton;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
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
 * Dialog that lets the user choose the source and destination drives of a bare-metal backup
 * and prepares the script parameters for it.
 */
public final class BareMetalDialog extends JDialog {

	/**
	 * Gives extra width on platforms other than Windows, where root paths and fonts can be wider.
	 * For example, the content width becomes 450 + 3 * 40 = 570 there, against 450 on Windows.
	 */
	private static final int layoutOffset = OsUtils.isWindows() ? 0 : 40;
	private Border contentBorder = new CompoundBorder(new SoftBevelBorder(BevelBorder.LOWERED), new EmptyBorder(5, 5, 5, 5));
	/**
	 * Inner padding inside the titled border of the connection panel.
	 */
	private EmptyBorder panelPadding = new EmptyBorder(5, 5, 5, 5);
	private JPanel contentPanel = new JPanel();
	JButton okButton;
	JButton cancelButton;
	/**
	 * Written by the button handlers and read by showDialog after the modal setVisible call
	 * returns.
	 */
	boolean confirmed = false;
	
	/**
	 * Created in the constructor but only positioned and added to a panel in showDialog.
	 */
	JComboBox<String> sourceDriveCombo;
	JComboBox<String> targetDriveCombo;

	/**
	 * The dialog is modal, so setVisible in showDialog does not return until the dialog is
	 * disposed.
	 */
	public BareMetalDialog(JFrame owner) {
		super(owner, true);

		getContentPane().add(contentPanel);
		// The frame size after pack comes from this preferred size, because the panels are only
		// added later in showDialog.
		contentPanel.setPreferredSize(new Dimension(450 + 3 * layoutOffset, 195));
		contentPanel.setLayout(new BorderLayout());

		// Both combo boxes get the same list of roots, for example "C:\" and "D:\" on Windows.
		File[] roots = File.listRoots();
		String[] rootsStr = new String[roots.length];
		for(int i = 0; i < roots.length; i++) {
			rootsStr[i] = roots[i].getAbsolutePath();
		}
		
		sourceDriveCombo = new JComboBox<String>(rootsStr);
		targetDriveCombo = new JComboBox<String>(rootsStr);

		pack();

		setLocationRelativeTo(owner);
	}

	/**
	 * Resolves the image through the class loader. Any failure is caught and logged as a warning,
	 * so the button still shows its text.
	 */
	private void setButtonIcon(AbstractButton item, String imagePath) {
		try {
			// URL is required for ImageIcon
			item.setIcon(new ImageIcon(getClass().getClassLoader().getResource(imagePath)));
		} catch(Throwable t) {
			Logger2.log(Logger2.WARN, this, "Error loading " + imagePath + " file");	
		}
	}


	/**
	 * Accepts a script parameters and saves the path name of the bare metal script by updating
	 * the PrePostSettings object. 
	 */
	public static void saveScriptParams(PrePostSettings scriptParams, BareMetalParams params) throws SyncException {
		// Returns an existing script unchanged or writes a new one from the template. It throws
		// SyncException if either drive is unset or the template cannot be obtained.
		File actualScript = params.generateScript();

		// The log ends up at logs/BareMetal.log inside the client config folder.
		File logFile = new File(ClientEnvironment.getInstance().getConfigFolder(), "logs" + FileUtils2.separator + "BareMetal.log");

		// If the script is missing, only an error is logged. The settings are left as they were
		// and no exception is raised, so callers still treat the save as successful.
		if (actualScript.exists()) {
			// Update the bare metal script parameters so that they are available for later use
			scriptParams.setDirection(0);
			scriptParams.setEnabled(true);
			// Only the first character of the source is used. For example, "C:\" gives
			// "BareMetal_C", which BareMetalPlugin.getSubPath returns when these are the plugin's
			// own settings.
			scriptParams.setFriendlyName("BareMetal_" + params.getSourceDrive().charAt(0));
			scriptParams.setLogPath(logFile.getAbsolutePath());
			scriptParams.setPreScript(true);
			scriptParams.setScriptPath(actualScript.getAbsolutePath());
		} else {
			Logger2.log(Logger2.ERROR, "BareMetalPluginDlg", "Unable to save script parameters. " + actualScript.getAbsolutePath() + " not found.");
		}
	}


	/**
	 * Returns true only if the user pressed OK, validation passed and saveScriptParams did not
	 * throw.
	 */
	public final boolean showDialog(BareMetalParams params, PrePostSettings scriptParams) {
		
		setTitle(Messages.getInstance().getString("PPM_BARE_METAL"));

		JPanel topPanel = new JPanel();
		JPanel bottomPanel = new JPanel();		
		
		topPanel.setSize(390 + 3 * layoutOffset, 135);
		bottomPanel.setSize(390 + 3 * layoutOffset, 70);

		// A null layout means every child is placed by the setBounds calls below.
		topPanel.setLayout(null);

		contentPanel.add(topPanel, BorderLayout.CENTER);
		contentPanel.add(bottomPanel, BorderLayout.SOUTH);

		// Connection Parameters Panel Begin
		String title = Messages.getInstance().getString("LBL_CONNECTION_PARAMS");
		JPanel connParamsPanel;

		(connParamsPanel = new JPanel()).setLayout(new BoxLayout(connParamsPanel, BoxLayout.X_AXIS));

		connParamsPanel.setAlignmentY(Component.LEFT_ALIGNMENT);
		connParamsPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
		// A titled border with the panel padding inside it.
		connParamsPanel.setBorder(new CompoundBorder(new TitledBorder(null, title, TitledBorder.LEFT, TitledBorder.TOP), panelPadding));

		// Connection Parameters Panel
		connParamsPanel.setBounds(10, 10, 430 + 3 * layoutOffset, 130);
		// Replaces the BoxLayout set above, so the labels and combos keep the explicit bounds
		// given below.
		connParamsPanel.setLayout(null);
		topPanel.add(connParamsPanel);

		JLabel lblSourceDrive = new JLabel(Messages.getInstance().getString("LBL_BARE_METAL_SOURCE") + ":");
		JLabel lblTargetDrive = new JLabel(Messages.getInstance().getString("LBL_BARE_METAL_DESTINATION") + ":");

		JLabel lblReadMore = new JLabel("<html><u><b>" + Messages.getInstance().getString("LBL_WHAT_IS_THIS") + "</b></u></html>");
		lblReadMore.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		lblReadMore.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				SyncrifyClient.getInstance().openUrl(Branding.getInstance().getLinksUrl() + "SyncrifyBareMetalSource.htm");
			}
		});
		lblReadMore.setForeground(Color.blue);
		lblReadMore.setToolTipText(Messages.getInstance().getString("TTP_LBL_CLICK_FOR_MORE_INFO"));

		// Place the items in connection parameters panel
		int currY = 25;

		// The labels sit at x = 10 in rows y = 25 and y = 50. The combos start at x = 150 +
		// offset, which is 190 off Windows.
		lblSourceDrive.setBounds(10, currY, 140 + layoutOffset, 20);
		currY += 25;

		lblTargetDrive.setBounds(10, currY, 140 + layoutOffset, 20);
		currY += 25;

		sourceDriveCombo.setBounds(150 + layoutOffset, 25, 125 + layoutOffset, 20);
		lblReadMore.setBounds(300 + layoutOffset, 25, 125 + layoutOffset, 20);

		targetDriveCombo.setBounds(150 + layoutOffset, 50, 125 + layoutOffset, 20);

		connParamsPanel.add(lblSourceDrive);
		connParamsPanel.add(lblTargetDrive);		
		connParamsPanel.add(sourceDriveCombo);
		connParamsPanel.add(targetDriveCombo);		
		connParamsPanel.add(lblReadMore);
		

		// Connection Parameters Panel End
		
		bottomPanel.setBorder(new BevelBorder(BevelBorder.RAISED));

		okButton = new JButton(Messages.getInstance().getString("BTN_OK"));
		cancelButton = new JButton(Messages.getInstance().getString("BTN_CANCEL"));
		okButton.setPreferredSize(new Dimension(120, 30));
		cancelButton.setPreferredSize(new Dimension(120, 30));

		// Set the button icons
		setButtonIcon(okButton,"images/save.gif");
		setButtonIcon(cancelButton,"images/cross.gif");

		bottomPanel.add(okButton);
		bottomPanel.add(cancelButton);

		// Interaction
		cancelButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Disposing ends the modal wait in showDialog, which then returns false.
				confirmed = false;
				dispose();
			}
		});

		okButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Nothing is closed unless both combos have a selection.
				if (validateEntries()) {
					startProcessing();
				}
			}
		});

		// Preselect the stored drives. If nothing ends up selected, validateEntries reports it
		// when OK is pressed.
		sourceDriveCombo.setSelectedItem(params.getSourceDrive());
		targetDriveCombo.setSelectedItem(params.getDestinationDrive());

		// Blocks here until cancel or startProcessing disposes the dialog.
		setVisible(true);

		// Selections are copied into params only after OK, so cancelling leaves params untouched.
		if (confirmed) {
			// Copy the items from the dialog to params
			
			params.setSourceDrive(sourceDriveCombo.getSelectedItem().toString());
			params.setDestinationDrive(targetDriveCombo.getSelectedItem().toString());
			
			// Verify the script file exists. Get the path of the bare metal script
			try {
				// A failure here shows an error and returns false even though the user confirmed.
				saveScriptParams(scriptParams, params);
			} catch (SyncException e) {
				FileUtils2.showError(this, "Error: " + e.getMessage());
				return false;
			}
		}

		return confirmed;
	}

	/**
	 * Shows the wait cursor, disables the buttons and closes the dialog from a worker thread.
	 */
	private void startProcessing() {
		// Shows the busy cursor and disables both buttons so that OK or cancel cannot fire again
		// while the dialog closes. Setting confirmed before dispose matters, because showDialog
		// reads confirmed as soon as the dispose releases it.
		FileUtils2.setBusy(this, true);
		okButton.setEnabled(false);
		cancelButton.setEnabled(false);
		new Thread(new Runnable() {
			@Override
			public void run() {
				setConfirmed(true);
				dispose();
			}
		}).start();
	}

	private boolean validateEntries() {
		// An index of -1 means no root is selected, for example when the list of roots is empty.
		if (sourceDriveCombo.getSelectedIndex() == -1) {
			String fieldName = Messages.getInstance().getString("LBL_BARE_METAL_SOURCE");
			FileUtils2.showError(this, Messages.getInstance().getFormatted("ERROR_BLANK_FIELD", fieldName));
			return false;
		}
		if (targetDriveCombo.getSelectedIndex() == -1) {
			String fieldName = Messages.getInstance().getString("LBL_BARE_METAL_DESTINATION");
			FileUtils2.showError(this, Messages.getInstance().getFormatted("ERROR_BLANK_FIELD", fieldName));
			return false;
		}
		return true;
	}

	/**
	 * Called from the worker thread started in startProcessing to mark the dialog as accepted.
	 */
	private void setConfirmed(boolean value) {
		confirmed = true;
	}

}
