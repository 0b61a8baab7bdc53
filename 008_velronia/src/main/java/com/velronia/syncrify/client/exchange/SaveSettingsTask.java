package com.velronia.syncrify.client.exchange;

import com.velronia.http.BaseHttpClient;
import com.velronia.archive.CommonUtils;
import com.velronia.syncrify.client.Messages;

import java.awt.Component;
import java.io.File;

final class SaveSettingsTask implements Runnable{
	
	private ExchangeSettingsDialog dialog;
	private final Component parentComponent;
	
	SaveSettingsTask( ExchangeSettingsDialog dialog, Component parentComponent) {
		this.dialog = dialog;
		this.parentComponent = parentComponent;
	}
	
	/**
	 * The buttons and the cursor are restored whether validation passes or fails; confirmed is set
	 * before hiding so the modal caller sees it.
	 */
	public final void run(){
		if ( validateSettings()) {
			dialog.confirmed = true;
			dialog.setVisible( false);
		}

		// Re-enable the buttons
		dialog.okButton.setEnabled(true);
		dialog.cancelButton.setEnabled(true);

		// Bring back the cursor
		CommonUtils.setWaitCursor( parentComponent, false);
	}

	
	
	/**
	 * Validate the settings
	 */
	private boolean validateSettings() {
		
		ExchangeSettingsDialog dialog2 = dialog;
		// Only the name is checked for blank; the path fields are checked by existence instead,
		// and an empty path is resolved like any other path.
		if ( (dialog.sharedFolderField == null) || (dialog2.sharedFolderField.getText().trim().length() == 0)) {
			String name = Messages.getInstance().getString("LBL_EXCHANGE_SFN");
			// This error goes straight to CommonUtils from the worker thread rather than through
			// the event-thread wrapper used below.
			CommonUtils.showError( dialog2, Messages.getInstance().getFormatted("ERROR_BLANK_FIELD", name));
			return false;
		}

		// Check that the shared folder exists on the host
		File folder;
		String ddd = dialog2.sharedFolderField.getText();
		// The name is taken as a share on the server host, as a UNC path. For a host srv and name
		// pst, this is \\srv\pst.
		if ( !(folder = new File("\\\\" + BaseHttpClient.getHostName2( false) + "\\" + ddd)).exists()) {
			dialog2.showErrorMessage( Messages.getInstance().getFormatted("ERROR_INVALID_PATH", folder.getPath()));
			return false;
		}
		
		// Is the temporary folder valid?
		if ( !(folder = new File( dialog2.tempFolderField.getText())).exists()) {
			dialog2.showErrorMessage( Messages.getInstance().getFormatted("ERROR_INVALID_PATH", folder.getPath()));
			return false;
		}

		// Is the Exchange installation directory valid?
		if ( !( folder = new File( dialog2.installDirField.getText())).exists()) {
			dialog2.showErrorMessage( Messages.getInstance().getFormatted("ERROR_INVALID_PATH", folder.getPath()));
			return false;
		}

		// Fresh defaults supply the script directory, so the download target does not depend on
		// the settings being edited.
		ExchangeSettings settings = new ExchangeSettings();
		settings.applyDefaults();
		if (!( dialog.downloadScripts( dialog2.sharedFolderField.getText(), dialog2.tempFolderField.getText(), dialog2.installDirField.getText(), settings.getScriptDirResolved()))) {
			dialog2.showErrorMessage( Messages.getInstance().getString("ERROR_EXCHANGE_DOWNLOAD_SCRIPT"));
			return false;
		}
		return true;
	}
}
