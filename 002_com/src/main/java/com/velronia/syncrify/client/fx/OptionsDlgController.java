/*
 * Shows the client's additional options and HTTP proxy settings, filling them from the
 * ClientConfig singleton and the strict SSL marker file in initialize and writing them back when
 * OK is pressed. btnOkayClicked calls saveSettings, which first validates the two numeric fields
 * and returns false if either fails, before anything is changed, so the dialog stays open. Only
 * after both checks pass are the settings applied and ClientConfig.save called. Cancel closes the
 * window without writing anything.
 */
package com.velronia.syncrify.client.fx;

import ui.BusyOverlay;

import com.velronia.syncrify.client.Messages;
import com.velronia.syncrify.client.ClientEnvironment;
import com.velronia.syncrify.client.ClientConfig;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Tab;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.stage.Stage;

import com.velronia.logging.Logger2;

import org.controlsfx.control.ToggleSwitch;

public class OptionsDlgController implements Initializable {
	@FXML	private Button btnCancel;
	@FXML	private Button btnOkay;
	
	@FXML	private Label lblHeader;
	@FXML	private Label lblMaxThreads;
	@FXML	private Label lblProxyConfig;
	@FXML	private Label lblProxyHost;
	@FXML	private Label lblProxyPort;
	@FXML	private Label lblProxyPwd;
	@FXML	private Label lblProxyUser;
	@FXML	private Label lblTempFilePath;
	
	private boolean proceed;
	
	/**
	 * Each switch maps to one boolean setting, except rdbRemoteControl, which maps to a numeric
	 * mode, and rdbStrictSSL, which maps to whether a file exists.
	 */
	@FXML	private ToggleSwitch rdbDisableStoC;
	@FXML	private ToggleSwitch rdbEnableMonitoring;
	@FXML	private ToggleSwitch rdbRemoteControl;
	@FXML	private ToggleSwitch rdbSendEmailAMB;
	@FXML	private ToggleSwitch rdbStrictSSL;
	@FXML	private ToggleSwitch rdbSummarizedReports;
	
	@FXML	private Tab tbAdditionalOptions;
	@FXML	private Tab tbHttpProxy;
	@FXML	private TextField txtMaxThreads;
	@FXML	private TextField txtProxyHost;
	@FXML	private TextField txtProxyPort;
	@FXML	private TextField txtProxyPwd;
	@FXML	private TextField txtProxyUser;
	@FXML 	private TextField txtTempFilePath;
	
	@FXML
	protected void btnCancelClicked(ActionEvent event) {
		closeWindow();
	}

	/*
	 * Closes the dialog window
	 */
	private void closeWindow () {
		// The dialog's window is cast to Stage; both the OK and Cancel paths close the dialog
		// through here.
		Stage stage = (Stage) btnOkay.getScene().getWindow();
		stage.close();
	}
	
	@FXML
	protected void btnOkayClicked(ActionEvent event) {
		// A false result leaves the window open so the user can correct the marked field.
		if (saveSettings())
			closeWindow();
	}
	
	/*
	 * Returns true, if options were valid saved, returns false, if user forgot to set the value correctly
	 */
	private boolean saveSettings () {
		// The proxy port may be left empty, but a non-empty value must parse as an int: "8080"
		// passes, while "80a" fails, which selects the second tab of the pane, focuses and marks
		// the field, and returns before any setting is written.
		try {if (txtProxyPort.getText().length() >0 ) Integer.parseInt(txtProxyPort.getText()); } catch (Exception e) {
			tbAdditionalOptions.getTabPane().getSelectionModel().select(1);
			txtProxyPort.requestFocus();
			BusyOverlay.markInvalid(txtProxyPort);
			return false;
		}
		// An empty or non-numeric value fails this check, so nothing is changed before the
		// setMaxThreads step parses it.
		try {Integer.parseInt(txtMaxThreads.getText()); } catch (Exception e) {
			// Index 0 brings the first tab of the pane forward, so the focused and marked max
			// threads field is on the visible tab.
			tbAdditionalOptions.getTabPane().getSelectionModel().select(0);
			txtMaxThreads.requestFocus();
			BusyOverlay.markInvalid(txtMaxThreads);
			return false;
		}
		rdbStrictSSL.setText(Messages.getInstance().getString ("LBL_STRICT_SSL"));
		// Strict SSL is not kept in ClientConfig; it counts as on when ClientEnvironment's marker
		// file exists, so selecting the switch creates the file and clearing it deletes the file.
		if (rdbStrictSSL.isSelected()) {
			try {
				ClientEnvironment.getInstance().getStrictSslFile().createNewFile();
			} catch (Throwable e) {
				// A failure to create the marker file is only logged; saveSettings carries on and
				// still returns true.
				Logger2.log(Logger2.ERROR, this, "Unable to create " + ClientEnvironment.getInstance().getStrictSslFile() + ". " +e.getMessage());
			}
		} else {
			ClientEnvironment.getInstance().getStrictSslFile().delete();
		}

		
		ClientConfig.getInstance().setSummarizedReports(rdbSummarizedReports.isSelected());
		ClientConfig.getInstance().setSendManualEmail(rdbSendEmailAMB.isSelected());
		ClientConfig.getInstance().setServerToClientDisabled(rdbDisableStoC.isSelected());
		// Remote control is stored as a mode number: on is written as 0 and off as
		// ClientConfig.REMOTE_CONTROL_OFF, matching the == 0 test in initialize.
		ClientConfig.getInstance().setRemoteControlMode(rdbRemoteControl.isSelected() ? 0 : ClientConfig.REMOTE_CONTROL_OFF);
		ClientConfig.getInstance().setMonitoringEnabled(rdbEnableMonitoring.isSelected());
		ClientConfig.getInstance().setTempFilePath(txtTempFilePath.getText());
		// This parse cannot fail here because the same text already parsed in the check above.
		ClientConfig.getInstance().setMaxThreads (Integer.parseInt(txtMaxThreads.getText()));
		ClientConfig.getInstance().setProxyHost(txtProxyHost.getText());
		ClientConfig.getInstance().setProxyPort(txtProxyPort.getText());
		ClientConfig.getInstance().setProxyUser(txtProxyUser.getText());
		ClientConfig.getInstance().setProxyPassword(new String(txtProxyPwd.getText()));
		// Every setter runs before this call, so the configuration is saved once with all fields
		// updated.
		ClientConfig.getInstance().save();
		return true;
	}
	
	public void initialize(URL url, ResourceBundle rb) {
		btnOkay.setGraphic(ImageGallery.createIV("/images/save.gif"));
		btnCancel.setGraphic(ImageGallery.createIV("/images/btnExit.gif"));
		
		btnOkay.setText(Messages.getInstance().getString ("BTN_OK"));
		btnCancel.setText(Messages.getInstance().getString ("BTN_CANCEL"));
		

		txtProxyHost.setText(ClientConfig.getInstance().getProxyHost());
		txtProxyPort.setText(ClientConfig.getInstance().getProxyPort());
		txtProxyUser.setText(ClientConfig.getInstance().getProxyUser());
		txtProxyPwd.setText(ClientConfig.getInstance().getProxyPassword());
		
		txtProxyHost.setTooltip(new Tooltip(Messages.getInstance().getString ("TTP_LBL_PROXY_HOST")));
		txtProxyPort.setTooltip(new Tooltip(Messages.getInstance().getString ("TTP_LBL_PROXY_PORT")));
		txtProxyUser.setTooltip(new Tooltip(Messages.getInstance().getString ("TTP_LBL_PROXY_USER")));
		txtProxyPwd.setTooltip(new Tooltip(Messages.getInstance().getString ("TTP_LBL_PROXY_PASSWORD")));
		
		rdbDisableStoC.setText(Messages.getInstance().getString ("CHK_DISABLE_SERVER_TO_CLIENT"));
		rdbSendEmailAMB.setText(Messages.getInstance().getString ("CHK_GEN_MANUAL_EMAIL"));
		rdbSummarizedReports.setText(Messages.getInstance().getString ("CHK_SUMMARIZED_REPORTS"));
		rdbRemoteControl.setText(Messages.getInstance().getString ("CHK_REMOTE_CONTROL_ENABLED"));
		rdbEnableMonitoring.setText(Messages.getInstance().getString ("CHK_ENABLE_MONITORING"));
		
		txtProxyHost.setText (ClientConfig.getInstance().getProxyHost());
		txtProxyPort.setText (ClientConfig.getInstance().getProxyPort());
		txtProxyUser.setText (ClientConfig.getInstance().getProxyUser());
		txtProxyPwd.setText (ClientConfig.getInstance().getProxyPassword());
				
		// Any stored remote control mode other than 0 shows the switch as off.
		rdbDisableStoC.setSelected (ClientConfig.getInstance().isServerToClientDisabled());
		rdbSendEmailAMB.setSelected (ClientConfig.getInstance().isSendManualEmail());
		rdbSummarizedReports.setSelected (ClientConfig.getInstance().isSummarizedReports());
		rdbRemoteControl.setSelected (ClientConfig.getInstance().getRemoteControlMode() == 0);
		rdbEnableMonitoring.setSelected (ClientConfig.getInstance().isMonitoringEnabled());
		// The switch reflects only whether the marker file is present on disk.
		rdbStrictSSL.setSelected (ClientEnvironment.getInstance().getStrictSslFile().exists());

		lblHeader.setText(Messages.getInstance().getString ("TTL_ADDITIONAL_OPTIONS"));
		lblMaxThreads.setText(Messages.getInstance().getString ("LBL_MAX_THREADS"));
		lblProxyConfig.setText(Messages.getInstance().getString ("TTL_HTTP_PROXY"));
		lblProxyHost.setText(Messages.getInstance().getString ("LBL_PROXY_HOST"));
		lblProxyPort.setText(Messages.getInstance().getString ("LBL_PROXY_PORT"));
		lblProxyPwd.setText(Messages.getInstance().getString ("LBL_ENC_PASSWORD"));
		lblProxyUser.setText(Messages.getInstance().getString ("LBL_USER_ID"));
		lblTempFilePath.setText(Messages.getInstance().getString ("LBL_TEMP_FILE_PATH"));
		txtTempFilePath.setText (ClientConfig.getInstance().getTempFilePath());
		// The int setting is shown as text; saveSettings requires it to parse back as an int.
		txtMaxThreads.setText ("" + ClientConfig.getInstance().getMaxThreads());
		// A blank stored temp path is replaced by the JVM's java.io.tmpdir, so pressing OK without
		// edits writes that directory into the configuration.
		if (txtTempFilePath.getText().trim().length()==0)
			txtTempFilePath.setText(System.getProperty("java.io.tmpdir"));
		
		tbAdditionalOptions.setText(Messages.getInstance().getString ("TTL_ADDITIONAL_OPTIONS"));
		tbHttpProxy.setText(Messages.getInstance().getString ("TAB_HTTP_PROXY"));
		
	}

}
