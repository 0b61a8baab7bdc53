/*
 * Builds and runs a modal dialog for the Exchange plugin's share name, shared folder path and
 * installation directory. showExchangeSettings lays out the fields, fills them from the settings
 * and blocks in setVisible until a listener hides the dialog. OK starts SaveSettingsTask on a
 * worker thread, which validates the paths, calls downloadScripts and sets confirmed on success.
 * After the dialog closes, a confirmed result copies the fields into the settings and, if the
 * export script exists, fills the plugin config. The dirty flag, set by typing, lets
 * downloadScripts skip fetching scripts that are already present.
 */
package com.velronia.syncrify.client.exchange;

import com.velronia.http.BaseHttpClient;
import com.velronia.archive.CommonUtils;
import com.velronia.commons.util.OsDetector;
import com.velronia.archive.TempFileManager;
import com.velronia.archive.ZipArchiver;
import com.velronia.logging.ActivityLog;
import com.velronia.syncrify.client.ClientHome;
import com.velronia.syncrify.client.Messages;
import com.velronia.syncrify.client.SyncrifyHttpClient;
import com.velronia.syncrify.client.plugin.config.PluginConfig;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.BevelBorder;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.SoftBevelBorder;
import javax.swing.border.TitledBorder;

public final class ExchangeSettingsDialog extends JDialog {

	/**
	 * Zero on Windows and 40 elsewhere; it is added to widths and positions, so on other platforms
	 * the content panel is 450 + 3 * 40 = 570 pixels wide.
	 */
	private static final int widthPad = OsDetector.isWindows() ? 0 : 40;

	private Border outerBorder = new CompoundBorder( new SoftBevelBorder(SoftBevelBorder.LOWERED), new EmptyBorder(5, 5, 5, 5));
	/**
	 * Inner padding paired with the titled border of the connection parameters panel.
	 */
	private EmptyBorder panelBorder = new EmptyBorder(5, 5, 5, 5);
	
	private JPanel contentPanel = new JPanel();

	/**
	 * Package-visible so SaveSettingsListener and SaveSettingsTask can disable them during
	 * validation and enable them again afterwards.
	 */
	JButton okButton;
	JButton cancelButton;

	/**
	 * Set to true only by SaveSettingsTask after validation passes, and read once setVisible
	 * returns.
	 */
	boolean confirmed = false;

	/**
	 * Holds the share name, which validation checks as a folder under the local host's UNC name.
	 */
	JTextField sharedFolderField = new JTextField();
	/**
	 * Despite its name, this field shows and saves the shared folder path.
	 */
	JTextField tempFolderField = new JTextField();
	JTextField installDirField = new JTextField();
	
	/**
	 * Set by DirtyKeyListener on any typed key and cleared before each showing.
	 */
	boolean dirty = false;
	
	/**
	 *  Constructor
	 */
	public ExchangeSettingsDialog(JFrame frame) {

		// Modal, so setVisible(true) in showExchangeSettings does not return until the dialog is
		// hidden.
		super(frame, true);
		getContentPane().add(contentPanel);
		contentPanel.setPreferredSize(new Dimension(450 + 3 * widthPad, 195));
		contentPanel.setLayout(new BorderLayout());

		// Packing before centring lets setLocationRelativeTo use the final size.
		pack();
		setLocationRelativeTo(frame);
	}

	private void setButtonIcon(AbstractButton button, String path){

		try {
			// Any failure while loading the icon is caught and logged, and the button is left
			// without an icon.
			button.setIcon(new ImageIcon(getClass().getClassLoader().getResource(path)));
		} catch ( Throwable e ) {
			ActivityLog.log( 30000, this, "Error loading " + path + " file");
		}
	}

	/**
	 *  Browse the shared folder
	 */
	protected final void browseSharedFolder() {

		// Paired with setWaitCursor(this, false) below, which restores the cursor after the
		// chooser closes.
		CommonUtils.runInBackground( this, true);
		File folder;
		// A null result leaves the field's current text unchanged.
		if ((folder = CommonUtils.chooseFile(this, "", "", true, JFileChooser.FILES_AND_DIRECTORIES)) != null) {
			tempFolderField.setText(folder.getAbsolutePath());
		}
		CommonUtils.setWaitCursor( this, false);
	}

	/**
	 *  Show exchange settings. Upon confirmation, update the settings and the plugin config with values from the fields
	 */
	public final boolean showExchangeSettings(ExchangeSettings _settings, PluginConfig pc) {
		
		setTitle( Messages.getInstance().getString( "PPM_EXCHANGE"));
		
		ExchangeSettingsDialog dialog = this;
		
		JPanel panel = new JPanel();

		JPanel okCancelPanel = new JPanel();
		panel.setSize( (370 + 20) + 3 * widthPad, 135);
		okCancelPanel.setSize( (370 + 20) + 3 * widthPad, 70);
		// A null layout places every child by its setBounds call.
		panel.setLayout( null);
		dialog.contentPanel.add( panel, "Center");
		dialog.contentPanel.add( okCancelPanel, "South");

		JPanel connParamsPanel = new JPanel();
		connParamsPanel.setLayout( new BoxLayout( connParamsPanel, BoxLayout.X_AXIS));
		connParamsPanel.setAlignmentY(Component.TOP_ALIGNMENT);
		connParamsPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
		connParamsPanel.setBorder( new CompoundBorder(new TitledBorder(null, Messages.getInstance().getString("LBL_CONNECTION_PARAMS"), TitledBorder.LEFT, TitledBorder.TOP), dialog.panelBorder));
		// On Windows the panel is 430 pixels wide; elsewhere it is 430 + 120 = 550.
		connParamsPanel.setBounds( 10, 10, 410 + 2 * 10 + 3 * widthPad, 130);
		connParamsPanel.setLayout( null);
		panel.add( connParamsPanel);

		
		// Shared Folder Name
		JLabel sharedFolderNameLabel = new JLabel( Messages.getInstance().getString( "LBL_EXCHANGE_SFN") + ":");
		
		// Shared Folder Path
		JLabel sharedFolderPathLabel = new JLabel( Messages.getInstance().getString( "LBL_EXCHANGE_SFP") + ":");
		
		// Exchange Server Installation Directory
		JLabel exchangeDirLabel = new JLabel( Messages.getInstance().getString( "LBL_EXCHANGE_INST_DIR") + ":");

		
		// Add the browse button next to the shared folder path
		JButton browseButton = new JButton("");
		dialog.setButtonIcon( browseButton, "images/browseFiles.gif");

		// Add the browse button next to the installation directory
		JButton browseButton2 = new JButton("");
		dialog.setButtonIcon( browseButton2, "images/browseFiles.gif");

		// Add What is this link
		JLabel wiki = new JLabel("<html><u><b>" + Messages.getInstance().getString("LBL_WHAT_IS_THIS") + "</b></u></html>");
		wiki.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		// Clicking the label opens the plugin's help page in a browser.
		wiki.addMouseListener( new HelpLinkListener( dialog));
		wiki.setForeground(Color.blue);
		wiki.setToolTipText(Messages.getInstance().getString("TTP_LBL_CLICK_FOR_MORE_INFO"));

		
		
		// Add them to the panel
		int X = 10;
		// The three rows sit at y = 25, 50 and 75, and their fields start at x = 10 + 140 +
		// widthPad, which is 150 on Windows.
		sharedFolderNameLabel.setBounds(X, 25, 140 + widthPad, 20);
		sharedFolderPathLabel.setBounds(X, 25 + 25, 140 + widthPad, 20);
		exchangeDirLabel.setBounds(X, 50 + 25, 140 + widthPad, 20);

		dialog.sharedFolderField.setBounds(X + 140 + widthPad, 25, 125 + widthPad, 20);
		wiki.setBounds(X + 140 + 150 + widthPad, 25, 125 + widthPad, 20);
		
		dialog.tempFolderField.setBounds(X + 140 + widthPad, 50, 240 + widthPad, 20);
		// On Windows this gives x = 10 + 380 = 390 and y = 47, so the 25-pixel button straddles
		// the 20-pixel field.
		browseButton.setBounds(X + (140 + 240 + 2 * widthPad), 50 - 3, 25, 25);

		dialog.installDirField.setBounds(X + 140 + widthPad, 50 + 25, 240 + widthPad, 20);
		browseButton2.setBounds(X + (140 + 240 + 2 * widthPad), 50 + 25  - 3, 25, 25);

		// A single listener is shared by all three fields, so typing in any one of them marks the
		// dialog dirty.
		DirtyKeyListener dkl = new DirtyKeyListener( dialog);
		dialog.sharedFolderField.addKeyListener( dkl);
		dialog.tempFolderField.addKeyListener( dkl);
		dialog.installDirField.addKeyListener( dkl);

		browseButton.setToolTipText(Messages.getInstance().getString("BTN_BROWSE"));
		// This button fills the shared folder path field, while browseButton2 fills the
		// installation directory field.
		browseButton.addActionListener( new BrowseSharedFolderListener( dialog));
		browseButton2.setToolTipText(Messages.getInstance().getString("BTN_BROWSE"));
		browseButton2.addActionListener( new BrowseTempFolderListener( dialog));
		
		connParamsPanel.add( sharedFolderNameLabel);
		connParamsPanel.add( sharedFolderPathLabel);
		connParamsPanel.add( browseButton);
		connParamsPanel.add( browseButton2);
		connParamsPanel.add( exchangeDirLabel);
		connParamsPanel.add( dialog.sharedFolderField);
		connParamsPanel.add( dialog.tempFolderField);
		connParamsPanel.add( dialog.installDirField);
		connParamsPanel.add( wiki);


		okCancelPanel.setBorder( new BevelBorder(BevelBorder.RAISED));
		dialog.okButton = new JButton(Messages.getInstance().getString("BTN_OK"));
		dialog.cancelButton = new JButton(Messages.getInstance().getString("BTN_CANCEL"));
		dialog.okButton.setPreferredSize(new Dimension(120, 30));
		dialog.cancelButton.setPreferredSize(new Dimension(120, 30));
		dialog.setButtonIcon( dialog.okButton, "images/save.gif");
		dialog.setButtonIcon( dialog.cancelButton, "images/cross.gif");
		okCancelPanel.add(dialog.okButton);
		okCancelPanel.add(dialog.cancelButton);

		// Establish button actions
		dialog.cancelButton.addActionListener( new CancelSettingsListener( dialog));
		// OK does not close the dialog directly; the dialog closes only if background validation
		// succeeds.
		dialog.okButton.addActionListener( new SaveSettingsListener( dialog));
		
		// Update Fields
		_settings.applyDefaults();
		dialog.sharedFolderField.setText( _settings.getSharedFolderName());
		dialog.tempFolderField.setText( _settings.getSharedFolderPath());	
		dialog.installDirField.setText( _settings.getExchangeInstallDir());
		// Clears edits from an earlier showing, so only typing done during this showing can force
		// a download.
		dirty = false;
		// Blocks here until Cancel, or a successful save, hides the dialog.
		setVisible( true);

		if ( confirmed) {
			
			ExchangeSettings settings = _settings;
			PluginConfig pc1 = pc;
			
			// This must match the folder downloadScripts extracted into, which SaveSettingsTask
			// takes from a fresh defaulted ExchangeSettings.
			File scriptFile = new File( settings.getScriptDirResolved() + CommonUtils.FILE_SEPARATOR + "CreateExchangeExport.cmd");
			File logFile = new File( ClientHome.getInstance().getHomeDir(), "logs" + CommonUtils.FILE_SEPARATOR + "MSExchange.log");
			// If the script is missing, the plugin config is left unchanged, but the settings
			// below are still saved and true is still returned.
			if ( scriptFile.exists()) {
				pc1.setTypeId( 0); 
				pc1.setEnabled( true);
				pc1.setPluginName( "MS Exchange");
				pc1.setLogPath( logFile.getAbsolutePath());
				pc1.setUseLog( true);
				pc1.setScriptPath( scriptFile.getAbsolutePath());
			} else {
				ActivityLog.log( 40000, this, "Unable to save script parameters. " + scriptFile.getAbsolutePath() + " not found.");
			}
			
			ExchangeSettings settings_1 = _settings;
			ExchangeSettingsDialog exchangeStartupDialog = this;
			// The field values reach the settings only on confirmation; the shared folder path
			// comes from tempFolderField.
			settings_1.setSharedFolderName(exchangeStartupDialog.sharedFolderField.getText());
			settings_1.setExchangeInstallDir( exchangeStartupDialog.installDirField.getText());
			settings_1.setSharedFolderPath( exchangeStartupDialog.tempFolderField.getText());
		}
		return confirmed;
	}

	/**
	 * Download the scripts from the web server and extract them into the specified script directory
	 * 
	 */
	final boolean downloadScripts( String sharedFolder, String exchangeInstDir, String installDir, String scriptDir) {
		
		// Reopening the dialog and pressing OK without typing reuses the script already in
		// scriptDir instead of downloading it again.
		File script = new File( scriptDir, "CreateExchangeExport.cmd");
		
		if ( !dirty && script.exists()) {
			return true;
		}
		
		// Post the server host and folder settings; the response is a zip file with the scripts

		SyncrifyHttpClient shc = new SyncrifyHttpClient();
		String script2Download = "https://www.vendor.example/WebApp/ExchangeScript.jsp";
		
		try {
			// The server's reply, a zip file, is written to this temporary file.
			File responseFile = TempFileManager.getInstance().createTempFile("exScript", true, null);
			Map form = new HashMap();
			form.put( "SERVER_HOST", BaseHttpClient.getHostName2( false));
			form.put( "SHARED_FOLDER", sharedFolder);
			// SaveSettingsTask passes the shared folder path field's text as exchangeInstDir, so
			// that value is what is sent here.
			form.put( "TEMP_FOLDER_4_PST", exchangeInstDir);
			form.put( "EXCHANGE_INSTALL_DIR", installDir);
			form.put( "SCRIPT_DIR", scriptDir);

			// Extraction happens only if the post reports success and the response file exists on
			// disk.
			if (( shc.postFormToFile( responseFile, script2Download, form, 5000)) && ( responseFile.exists())) {
				List<String> extractedFiles = new ArrayList<>();
				// Entries are unpacked into scriptDir and their names collected in extractedFiles
				// for logging.
				ZipArchiver.unzip( responseFile.getAbsolutePath(), scriptDir + CommonUtils.FILE_SEPARATOR, null, extractedFiles);
				for( String file : extractedFiles) {
					ActivityLog.log( 20000, this, "Extracted: " + file);
				}
				return true;
			} else {
				ActivityLog.log( 40000, this, "Unable to download scripts for MS Exchange. ");
				return false;
			}
		} catch ( Exception e) {
			ActivityLog.log( 40000, this, "Unable to download Exchange scripts. " + e.getMessage());
			return false;
		}
	}

	/**
	 * Called from SaveSettingsTask's worker thread. invokeLater does not wait, so validation can
	 * return before the error box appears.
	 */
	final void showErrorMessage( String msg) {
		ErrorMessageTask runner = new ErrorMessageTask( this, this, msg);

		if ( SwingUtilities.isEventDispatchThread()) {
			runner.run();
		} else {
			SwingUtilities.invokeLater( runner);
		}
	}

}
