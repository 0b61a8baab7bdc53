/*
 * Lets the user set up the Exchange export pre-script: the shared folder name, the shared folder
 * path and the Exchange install directory. showExportDialog builds a modal form from
 * ExchangeSettings. OK runs validateAndClose, which calls validateInput on a background thread;
 * validateInput checks the paths and downloads the scripts through downloadExchangeScript, and the
 * dialog closes on the event thread only when validation passes. After the modal call returns with
 * confirmed set, setupScriptParams points the PrePostSettings at CreateExchangeExport.cmd, and the
 * field values are stored back into the settings. scriptDirty is set by typing or browsing, and it
 * forces the scripts to be downloaded again with the new values.
 */
package com.velronia.syncrify.client.plugin.exchange;

import app.crypt.HostInfo;
import com.velronia.syncrify.client.ClientEnvironment;
import com.velronia.syncrify.client.HttpPoster;
import com.velronia.syncrify.client.Messages;
import com.velronia.syncrify.client.SyncrifyClient;
import com.velronia.syncrify.client.prepost.PrePostSettings;

import com.velronia.syncrify.support2.Branding;
import app.util.FileUtils2;
import app.util.OsUtils;
import app.crypt.TempFileManager;
import com.velronia.logging.Logger2;
import com.velronia.archive.ZipArchiver;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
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
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.BevelBorder;
import javax.swing.border.TitledBorder;

public final class ExchangeScripts extends JDialog {

	/**
	 * Extra width added to the absolute bounds when the platform has no native layout. Example:
	 * the content width becomes 450 + 3 * 40 = 570 instead of 450.
	 */
	private static final int extraWidth = OsUtils.hasNativeLayout() ? 0 : 40;

	private javax.swing.border.Border border = new javax.swing.border.CompoundBorder(
			new javax.swing.border.SoftBevelBorder(javax.swing.border.SoftBevelBorder.LOWERED), new javax.swing.border.EmptyBorder(5, 5, 5, 5));
	private javax.swing.border.EmptyBorder innerBorder = new javax.swing.border.EmptyBorder(5, 5, 5, 5);
	private final JPanel 				contentPanel						= new JPanel();
	JButton								okButton,
										cancelButton;
	/**
	 * Set true only by the OK path after validation succeeds, and false by Cancel;
	 * showExportDialog reads it once setVisible(true) returns.
	 */
	boolean								confirmed 							= false;
	JTextField							sharedFolderNameField				= new JTextField();
	JTextField							sharedFolderPathField				= new JTextField();
	JTextField							installDirField						= new JTextField();
	/**
	 * Becomes true once the user types in any field or picks a folder, and is passed as the
	 * overwrite flag so changed values trigger a fresh script download.
	 */
	boolean								scriptDirty							= false;

	public ExchangeScripts(JFrame frame) {
		// Modal, so setVisible(true) in showExportDialog blocks until OK or Cancel hides the
		// dialog.
		super(frame, true);
		getContentPane().add(contentPanel);
		contentPanel.setPreferredSize(new Dimension(450 + (3 * extraWidth), 195));
		contentPanel.setLayout(new BorderLayout());
		pack();
		setLocationRelativeTo(frame);
	}

	private void loadButtonIcon(AbstractButton item, String imagePath) {
		try {
			item.setIcon(new ImageIcon(getClass().getClassLoader().getResource(imagePath)));
		} catch (Throwable t) {
			Logger2.log(Logger2.WARN, this, "Error loading " + imagePath + " file");
		}
	}
	
	/**
	 * Static so it can be called without showing the dialog. It fills the parameters only when
	 * CreateExchangeExport.cmd exists in the settings' script folder; otherwise it logs an error
	 * and leaves scriptParams as they were. Output is logged to logs/MSExchange.log under the
	 * client config folder.
	 */
	public static void setupScriptParams(PrePostSettings scriptParams, ExchangeSettings exchangeParams) {

		File scriptFile = new File(exchangeParams.getScriptFolder() + FileUtils2.separator + "CreateExchangeExport.cmd");
		File logFile = new File(ClientEnvironment.getInstance().getConfigFolder(), "logs" + FileUtils2.separator + "MSExchange.log");
		
		if (scriptFile.exists()) {
			scriptParams.setDirection(0);
			scriptParams.setEnabled(true);
			scriptParams.setFriendlyName("MS Exchange");
			scriptParams.setLogPath(logFile.getAbsolutePath());
			scriptParams.setPreScript(true);
			scriptParams.setScriptPath(scriptFile.getAbsolutePath());
		} else {
			Logger2.log(Logger2.ERROR, "ExchangePluginDlg", "Unable to save script parameters. " + scriptFile.getAbsolutePath() + " not found.");
		}
	}

	/**
	 * The chooser call is wrapped in FileUtils2.setBusy on and off. A cancelled choice returns
	 * null and leaves both the path field and scriptDirty unchanged.
	 */
	protected final void browseForPath() {
		FileUtils2.setBusy(this, true);
		File file = null;
		if ((file = FileUtils2.chooseFile(this, "", "", true, 2)) != null) {
			sharedFolderPathField.setText(file.getAbsolutePath());
			scriptDirty = true;
		}
		FileUtils2.setBusy(this, false);
	}

	/**
	 * Returns true only when OK was pressed and validation, including the script download,
	 * succeeded; on true the values in exchangeParams are updated from the fields.
	 */
	public final boolean showExportDialog(ExchangeSettings exchangeParams, PrePostSettings scriptParams) {
		setTitle(Messages.getInstance().getString("PPM_EXCHANGE"));

		ExchangeScripts me = this;
		JPanel trmpPanel = new JPanel();
		JPanel addRetryPanel = new JPanel();
		trmpPanel.setSize(390 + (3 * extraWidth), 135);
		addRetryPanel.setSize(390 + (3 * extraWidth), 70);
		// A null layout means each child is placed by its own setBounds call below.
		trmpPanel.setLayout(null);
		me.contentPanel.add(trmpPanel, BorderLayout.CENTER);
		me.contentPanel.add(addRetryPanel, BorderLayout.SOUTH);

		// Start the components for setting the connection parameters
		String title = Messages.getInstance().getString("LBL_CONNECTION_PARAMS");
		JPanel svrPanel = new JPanel();
		JLabel learnMoreLabel;
		svrPanel.setLayout(new BoxLayout(svrPanel, BoxLayout.X_AXIS));
		svrPanel.setAlignmentY(Component.TOP_ALIGNMENT);
		svrPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
		svrPanel.setBorder(new javax.swing.border.CompoundBorder(new TitledBorder(null, title, TitledBorder.LEFT,
				TitledBorder.TOP), me.innerBorder));
		svrPanel.setBounds(10, 10, 430 + (3 * extraWidth), 130);
		svrPanel.setLayout(null);
		trmpPanel.add(svrPanel);

		final JLabel sharedFolderNameLabel 	= new JLabel(Messages.getInstance().getString("LBL_EXCHANGE_SFN") + ":");
		final JLabel sharedFolderPathLabel 	= new JLabel(Messages.getInstance().getString("LBL_EXCHANGE_SFP") + ":");
		final JLabel installDirLabel 	= new JLabel(Messages.getInstance().getString("LBL_EXCHANGE_INST_DIR") + ":");
		final JButton sfBrowseButton 		= new JButton("");
		loadButtonIcon(sfBrowseButton, "images/browseFiles.gif");
		final JButton instDirBrowseButton 		= new JButton("");
		loadButtonIcon(instDirBrowseButton, "images/browseFiles.gif");
		learnMoreLabel = new JLabel("<html><u><b>" + Messages.getInstance().getString("LBL_WHAT_IS_THIS") + "</b></u></html>");
		learnMoreLabel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		learnMoreLabel.addMouseListener(new MouseAdapter() {
			@Override
			public final void mouseClicked(MouseEvent e) {
				SyncrifyClient.getInstance().openUrl(Branding.getInstance().getLinksUrl() + "SyncrifyExchangePlugin.htm");
			}
		});
		learnMoreLabel.setForeground(Color.blue);
		learnMoreLabel.setToolTipText(Messages.getInstance().getString("TTP_LBL_CLICK_FOR_MORE_INFO"));

		
		// The three rows sit 25 pixels apart at y = 25, 50 and 75, with labels at x = 10 and
		// fields at x = 150 + extraWidth.
		sharedFolderNameLabel.setBounds(10, 25, 140 + extraWidth, 20);
		sharedFolderPathLabel.setBounds(10, 50, 140 + extraWidth, 20);
		installDirLabel.setBounds(10, 75, 140 + extraWidth, 20);
		sharedFolderNameField.setBounds(150 + extraWidth, 25, 125 + extraWidth, 20);
		learnMoreLabel.setBounds(300 + extraWidth, 25, 125 + extraWidth, 20);
		sharedFolderPathField.setBounds(150 + extraWidth, 50, 240 + extraWidth, 20);
		// Placed just past the path field's right edge. Example: the field spans 150 to 390 with a
		// native layout, or 190 to 470 without, and the button sits at 390 or 470 respectively.
		sfBrowseButton.setBounds(390 + extraWidth + extraWidth, 47, 25, 25);
		installDirField.setBounds(150 + extraWidth, 75, 240 + extraWidth, 20);
		instDirBrowseButton.setBounds(390  + extraWidth + extraWidth, 72, 25, 25);

		// Any key release in the three fields, even one that does not change the text, marks the
		// script as dirty.
		KeyListener kl = new KeyListener() {
			@Override public void keyTyped(KeyEvent e) {			}
			
			@Override public void keyReleased(KeyEvent e) { 
				me.scriptDirty = true; 
			}
			
			@Override public void keyPressed(KeyEvent e) { 
			}
		};
		me.sharedFolderNameField.addKeyListener(kl);
		me.sharedFolderPathField.addKeyListener(kl);
		me.installDirField.addKeyListener(kl);

		sfBrowseButton.setToolTipText(Messages.getInstance().getString("BTN_BROWSE"));
		sfBrowseButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent e) { browseForPath(); }
		});
		instDirBrowseButton.setToolTipText(Messages.getInstance().getString("BTN_BROWSE"));
		// Works like browseForPath but fills the install directory field.
		instDirBrowseButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent e) { 
				FileUtils2.setBusy(me, true);
				File file = null;
				if ((file = FileUtils2.chooseFile(me, "", "", true, 2)) != null) {
					me.installDirField.setText(file.getAbsolutePath());
					me.scriptDirty = true;
				}
				FileUtils2.setBusy(me, false);
				
			}
		});

		svrPanel.add(sharedFolderNameLabel);
		svrPanel.add(sharedFolderPathLabel);
		svrPanel.add(sfBrowseButton);
		svrPanel.add(instDirBrowseButton);
		svrPanel.add(installDirLabel);
		svrPanel.add(sharedFolderNameField);
		svrPanel.add(sharedFolderPathField);
		svrPanel.add(installDirField);
		svrPanel.add(learnMoreLabel);
		

		// Start the components for the OK and cancel buttons
		addRetryPanel.setBorder(new BevelBorder(BevelBorder.RAISED));
		me.okButton 		= new JButton(Messages.getInstance().getString("BTN_OK"));
		me.cancelButton 	= new JButton(Messages.getInstance().getString("BTN_CANCEL"));
		me.okButton.setPreferredSize(new Dimension(120, 30));
		me.cancelButton.setPreferredSize(new Dimension(120, 30));
		loadButtonIcon(me.okButton, "images/save.gif");
		loadButtonIcon(me.cancelButton, "images/cross.gif");
		addRetryPanel.add(me.okButton);
		addRetryPanel.add(me.cancelButton);
		me.cancelButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent e) {
				me.confirmed = false;
				setVisible(false);
			}
		});
		me.okButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent e) {
				validateAndClose();
			}
		});
		
		// Settings are loaded before their getters are read. scriptDirty is then reset so that
		// only the user's own edits force a new download.
		exchangeParams.load();
		sharedFolderNameField.setText(exchangeParams.getSharedFolderName());
		sharedFolderPathField.setText(exchangeParams.getSharedFolderPath());
		installDirField.setText(exchangeParams.getExchangePath());
		scriptDirty = false;
		setVisible(true);
		
		if (confirmed) {
			// Runs before the field values are stored; it reads the script folder from
			// exchangeParams, not from the form.
			setupScriptParams(scriptParams, exchangeParams);
			exchangeParams.setSharedFolderName(me.sharedFolderNameField.getText());
			exchangeParams.setExchangePath(me.installDirField.getText());
			exchangeParams.setSharedFolderPath(me.sharedFolderPathField.getText());
		}
		
		return confirmed;
	}

	/**
	 * Downloads the required scripts. Existing scripts are only downloaded again when the settings have changed.
	 *  
	 * @param sharedFolderName This will go into the SHARED_FOLDER of the script
	 * @param sharedFolderPath This will go into the TEMP_FOLDER_4_PST of the script
	 * @param exchangeInstallDir This will go into the EXCHANGE_INSTALL_DIR of the script
	 * @param scriptDir The directory into which to download the scripts
	 * @param overwrite true to download the scripts even if they already exist
	 * @return true if the scripts exist or were downloaded, false otherwise
	 */
	public static boolean downloadExchangeScript(String sharedFolderName, String sharedFolderPath, String exchangeInstallDir, String scriptDir, boolean overwrite) {
		// If the script already exists and nothing changed, assume that it is fine. 
		File scriptFile = new File(scriptDir, "CreateExchangeExport.cmd");
		// With overwrite false and the script already present, no request is made and the result
		// is true.
		if (overwrite || !scriptFile.exists()) {
			HttpPoster fd = new HttpPoster();
			try {
				
				String mime = "https://www.vendor.example/WebApp/ExchangeScript.jsp";
				
				// Temporary file that receives the archive sent by the server
				File outFile = TempFileManager.getInstance().createTempFile("exScript", true, null);

				// Build a list of parameters to send to the server.
				Map<String, String> parms = new HashMap<String, String>();
				// The local host name and the form values are sent as named parameters; per the
				// method comment, the server places them into the generated script.
				String localHostname = HostInfo.lookupHostName(false);
				parms.put("SERVER_HOST", localHostname);
				parms.put("SHARED_FOLDER", sharedFolderName);
				parms.put("TEMP_FOLDER_4_PST", sharedFolderPath);
				parms.put("EXCHANGE_INSTALL_DIR", exchangeInstallDir);
				parms.put("SCRIPT_DIR", scriptDir);
				
				// Success requires both a true result from download and the output file actually
				// existing.
				if (fd.download(outFile, mime, parms, 5000) && outFile.exists()) {
					// Unzip the file now
					List<String> addedFiles = new ArrayList<String>();
					// The trailing separator makes scriptDir the extraction root; each extracted
					// entry is logged.
					ZipArchiver.unzip(outFile.getAbsolutePath(), scriptDir + FileUtils2.separator, null, addedFiles);
					for (String str : addedFiles) {
						Logger2.log(Logger2.INFO, "ExchangePluginDlg", "Extracted: " + str);
					}
					return true;
				} else {
					Logger2.log(Logger2.ERROR, "ExchangePluginDlg", "Unable to download scripts for MS Exchange. ");	
					return false;
				}
			} catch (Exception e) {
				// Any exception, including a failed host lookup or temp-file creation, is logged,
				// and the method falls through to return false.
				Logger2.log(Logger2.ERROR, "ExchangePluginDlg", "Unable to download Exchange scripts. " + e.getMessage());	
			}
			return false;	
		} 
		return true;
	};

	/**
	 * Runs the error display directly on the event thread, or posts it there otherwise, because
	 * validateInput runs on a worker thread.
	 */
	final void showError(final String errMsg) {
		final Component comp = this;
		Runnable r = new Runnable() {
			@Override public final void run() {	FileUtils2.showError(comp, errMsg); }
		};

		if (SwingUtilities.isEventDispatchThread()) { 
			r.run(); 
		} else {
			SwingUtilities.invokeLater(r);
		}
	}

	/**
	 * Disables the buttons and checks the input on a background thread, since the check may download
	 * the scripts from the server.
	 */
	private void validateAndClose() {
		// Both buttons are disabled so neither can be pressed again while the background check,
		// which may download, is still running.
		final ExchangeScripts me = this;
		FileUtils2.setBusy(this, true);
		okButton.setEnabled(false);
		cancelButton.setEnabled(false);
		new Thread(new Runnable() {
			@Override public void run() {
				// Runs off the event thread so a slow script download does not freeze the dialog.
				final boolean valid = me.validateInput();
				// Back on the event thread the buttons are re-enabled. On failure the dialog stays
				// open so the user can correct the fields.
				SwingUtilities.invokeLater(new Runnable() {
					@Override public void run() {
						FileUtils2.setBusy(me, false);
						me.okButton.setEnabled(true);
						me.cancelButton.setEnabled(true);
						if (valid) {
							me.confirmed = true;
							me.setVisible(false);
						}
					}
				});
			}
		}).start();
	}

	/**
	 * The checks run in order: share name, shared folder path, install directory, then the
	 * download; the first failure shows its error and returns false. Example: share "Exports" on
	 * host "srv1" is checked as \\srv1\Exports.
	 */
	private boolean validateInput() {
		if (sharedFolderNameField != null && sharedFolderNameField.getText().trim().length() != 0) {
			String shareName = sharedFolderNameField.getText();
			// The shared folder must be reachable through the local host's UNC path
			File shareFile = new File("\\\\" + HostInfo.lookupHostName(false) + "\\" + shareName);
			if (!shareFile.exists()) {
				showError(Messages.getInstance().getFormatted("ERROR_INVALID_PATH", shareFile.getPath()));
				return false;
			}
			File sharePathFile = new File(sharedFolderPathField.getText());
			if (!sharePathFile.exists()) {
				showError(Messages.getInstance().getFormatted("ERROR_INVALID_PATH", sharePathFile.getPath()));
				return false;
			}
			File installDirFile = new File(installDirField.getText());
			if (!installDirFile.exists()) {
				showError(Messages.getInstance().getFormatted("ERROR_INVALID_PATH", installDirFile.getPath()));
				return false;
			}
			// A freshly loaded settings object supplies the script folder, because the form values
			// are not yet stored in the settings.
			ExchangeSettings settings = new ExchangeSettings();
			settings.load();
			if (!downloadExchangeScript(sharedFolderNameField.getText(), sharedFolderPathField.getText(), installDirField.getText(), settings.getScriptFolder(), scriptDirty)) {
				showError(Messages.getInstance().getString("ERROR_EXCHANGE_DOWNLOAD_SCRIPT"));
				return false;
			}
			return true;
		}
		// Reached when the shared folder name is empty or only whitespace.
		String fieldName = Messages.getInstance().getString("LBL_EXCHANGE_SFN");
		FileUtils2.showError(this, Messages.getInstance().getFormatted("ERROR_BLANK_FIELD", fieldName));
		return false;
	}
}
