/*
 * Drives a JavaFX version of the bare-metal drive dialog. initialize sets the localized texts and
 * fills both combos with the filesystem roots. setPlugin must be called next to bind the plugin
 * and preselect its drives. OK validates the choice, writes it into the plugin's params, and
 * reuses BareMetalDialog.saveScriptParams with the plugin's own settings; only if that succeeds
 * does it set proceed and close. The caller reads isProceed after the window closes.
 */
package com.velronia.syncrify.client.plugin.baremetal;

import com.velronia.syncrify.support2.Branding;

import errors.SyncException;
import com.velronia.syncrify.client.Messages;
import com.velronia.syncrify.client.SyncrifyClient;
import com.velronia.syncrify.client.fx.ClientFXOuterShellController;
import com.velronia.syncrify.client.plugin.RestorePlugin;

import java.io.File;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.stage.Stage;

public class BareMetalPluginDlgController implements Initializable {

	@FXML private Label lblHeader;
	@FXML private Label lblSourceDrive;
	@FXML private Label lblTargetDrive;
	@FXML private ComboBox<String> cmbSourceDrive;
	@FXML private ComboBox<String> cmbTargetDrive;
	@FXML private Button btnOkay;
	@FXML private Button btnCancel;
	@FXML private ImageView imgWIT;
	
	/**
	 * Stays false on cancel, when the window is closed, or when saving fails.
	 */
	private boolean proceed;
	/**
	 * Null until setPlugin is called; handleOkayClicked relies on it being set.
	 */
	private BareMetalPlugin thePlugin; 

	@Override
	public void initialize(URL location, ResourceBundle resources) {
		
		lblHeader.setText(Messages.getInstance().getString("LBL_CONNECTION_PARAMS") + ":");
		lblSourceDrive.setText(Messages.getInstance().getString("LBL_BARE_METAL_SOURCE") + ":");
		lblTargetDrive.setText(Messages.getInstance().getString("LBL_BARE_METAL_DESTINATION") + ":");
		btnOkay.setText(Messages.getInstance().getString("BTN_OK"));
		btnCancel.setText(Messages.getInstance().getString("BTN_CANCEL"));
				
		// Both combos get the same roots, in the order File.listRoots returns them.
		File[] roots = File.listRoots();
		for(int i = 0; i < roots.length; i++) {
			String onePath = roots[i].getAbsolutePath();
			cmbSourceDrive.getItems().add(onePath);
			cmbTargetDrive.getItems().add(onePath);
		}
	}

	@FXML protected void handleOkayClicked(ActionEvent event) {
		if (!validateEntries()) {
			return;
		}

		// Save the selected drive letter back to the plugin object
		thePlugin.getParams().setDestinationDrive(cmbTargetDrive.getSelectionModel().getSelectedItem());
		thePlugin.getParams().setSourceDrive(cmbSourceDrive.getSelectionModel().getSelectedItem());
		
		// Generate Script
		try {
			BareMetalDialog.saveScriptParams(thePlugin.getSettings(), thePlugin.getParams());
		} catch (SyncException e) {
			// On failure the window stays open and proceed stays false, so the user can pick
			// again.
			new ClientFXOuterShellController().displayError(e.getMessage());
			return;
		}
		
		proceed = true;
		closeWindow();
	}

	@FXML protected void handleCancelClicked(ActionEvent event) {
		closeWindow();
	}

	private void closeWindow() {
		// The stage is reached through any node's scene; the OK button is used here.
		Stage stage = (Stage) btnOkay.getScene().getWindow();
		stage.close();
	}

	@FXML protected void handleWITClicked(MouseEvent event) {
		SyncrifyClient.getInstance().openUrl(Branding.getInstance().getLinksUrl() + "SyncrifyBareMetalSource.htm");
	}
	
	public void setPlugin(RestorePlugin aPlugin) {
		// Any plugin other than BareMetalPlugin fails this cast with a ClassCastException.
		this.thePlugin = (BareMetalPlugin)aPlugin;
		
		if (thePlugin.getParams() != null) {
			if (thePlugin.getParams().getSourceDrive() == null || thePlugin.getParams().getSourceDrive().isEmpty()) {
				// With no stored source, the first root is preselected, for example "C:\".
				cmbSourceDrive.getSelectionModel().select(0);
			} else {
				cmbSourceDrive.getSelectionModel().select(thePlugin.getParams().getSourceDrive());
			}
			cmbTargetDrive.getSelectionModel().select(thePlugin.getParams().getDestinationDrive());
		}
	}

	public boolean isProceed() {
		return proceed;
	}
	
	private boolean validateEntries() {
		String rootCause = "";
		
		// An index of -1 means nothing is selected, which blocks the save with a blank-field
		// error.
		if (cmbSourceDrive.getSelectionModel().getSelectedIndex() == -1) {
			rootCause = Messages.getInstance().getString("LBL_BARE_METAL_SOURCE");
			String error = Messages.getInstance().getFormatted("ERROR_BLANK_FIELD", rootCause);
			new ClientFXOuterShellController().displayError(error);
			return false;
		}
		
		if (cmbTargetDrive.getSelectionModel().getSelectedIndex() == -1) {
			rootCause = Messages.getInstance().getString("LBL_BARE_METAL_DESTINATION");
			String error = Messages.getInstance().getFormatted("ERROR_BLANK_FIELD", rootCause);
			new ClientFXOuterShellController().displayError(error);
			return false;
		}
		
		return true;
	}
}
