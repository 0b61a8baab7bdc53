package com.velronia.syncrify.client.fx;

import ui.BusyOverlay;

import com.velronia.syncrify.client.Messages;
import com.velronia.syncrify.client.AppDirectories;
import com.velronia.syncrify.client.Config;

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

/**
 * Options dialog controller. Settings are written to Config only when OK passes validation. Cancel
 * discards all edits.
 */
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
		Stage stage = (Stage) btnOkay.getScene().getWindow();
		stage.close();
	}
	
	@FXML
	protected void btnOkayClicked(ActionEvent event) {
		if (saveSettings())
			closeWindow();
	}
	
	/*
	 * Returns true, if options were valid saved, returns false, if user forgot to set the value correctly
	 */
	private boolean saveSettings () {
		// An empty port is accepted and saved as an empty string. Non-numeric text switches to tab
		// index 1, focuses the field and keeps the dialog open.
		try {if (txtProxyPort.getText().length() >0 ) Integer.parseInt(txtProxyPort.getText()); } catch (Exception e) {
			tbAdditionalOptions.getTabPane().getSelectionModel().select(1);
			txtProxyPort.requestFocus();
			BusyOverlay.markInvalid(txtProxyPort);
			return false;
		}
		// An empty value passes this check but fails when parsed at the setMaxThreads step,
		// throwing NumberFormatException after the strict SSL file has already been changed.
		try {if (txtMaxThreads.getText().length() >0 ) Integer.parseInt(txtMaxThreads.getText()); } catch (Exception e) {
			tbAdditionalOptions.getTabPane().getSelectionModel().select(0);
			txtMaxThreads.requestFocus();
			BusyOverlay.markInvalid(txtMaxThreads);
			return false;
		}
		rdbStrictSSL.setText(Messages.getInstance().getString ("LBL_STRICT_SSL"));
		// The strict SSL setting is stored as whether a marker file exists, not in Config. A
		// failure to create the file is only logged, and saving continues.
		if (rdbStrictSSL.isSelected()) {
			try {
				AppDirectories.getInstance().getStrictSslFile().createNewFile();
			} catch (Throwable e) {
				Logger2.log(40000, this, "Unable to create " + AppDirectories.getInstance().getStrictSslFile() + ". " +e.getMessage());
			}
		} else {
			AppDirectories.getInstance().getStrictSslFile().delete();
		}

		
		Config.getInstance().setSummarizedReports(rdbSummarizedReports.isSelected());
		Config.getInstance().setSendManualEmail(rdbSendEmailAMB.isSelected());
		Config.getInstance().setServerToClientDisabled(rdbDisableStoC.isSelected());
		// Mode 0 means remote control is on. Any other mode shows the switch as off, and saving it
		// off writes REMOTE_CONTROL_OFF.
		Config.getInstance().setRemoteControlMode(rdbRemoteControl.isSelected() ? 0 : Config.REMOTE_CONTROL_OFF);
		Config.getInstance().setMonitoringEnabled(rdbEnableMonitoring.isSelected());
		Config.getInstance().setTempFilePath(txtTempFilePath.getText());
		Config.getInstance().setMaxThreads (Integer.parseInt(txtMaxThreads.getText()));
		Config.getInstance().setProxyHost(txtProxyHost.getText());
		Config.getInstance().setProxyPort(txtProxyPort.getText());
		Config.getInstance().setProxyUser(txtProxyUser.getText());
		Config.getInstance().setProxyPassword(new String(txtProxyPwd.getText()));
		// All settings are written in one save after every field has been set.
		Config.getInstance().save();
		return true;
	}
	
	public void initialize(URL url, ResourceBundle rb) {
		btnOkay.setGraphic(ImageGallery.createIV("/images/save.gif"));
		btnCancel.setGraphic(ImageGallery.createIV("/images/btnExit.gif"));
		
		btnOkay.setText(Messages.getInstance().getString ("BTN_OK"));
		btnCancel.setText(Messages.getInstance().getString ("BTN_CANCEL"));
		

		txtProxyHost.setText(Config.getInstance().getProxyHost());
		txtProxyPort.setText(Config.getInstance().getProxyPort());
		txtProxyUser.setText(Config.getInstance().getProxyUser());
		txtProxyPwd.setText(Config.getInstance().getProxyPassword());
		
		txtProxyHost.setTooltip(new Tooltip(Messages.getInstance().getString ("TTP_LBL_PROXY_HOST")));
		txtProxyPort.setTooltip(new Tooltip(Messages.getInstance().getString ("TTP_LBL_PROXY_PORT")));
		txtProxyUser.setTooltip(new Tooltip(Messages.getInstance().getString ("TTP_LBL_PROXY_USER")));
		txtProxyPwd.setTooltip(new Tooltip(Messages.getInstance().getString ("TTP_LBL_PROXY_PASSWORD")));
		
		rdbDisableStoC.setText(Messages.getInstance().getString ("CHK_DISABLE_SERVER_TO_CLIENT"));
		rdbSendEmailAMB.setText(Messages.getInstance().getString ("CHK_GEN_MANUAL_EMAIL"));
		rdbSummarizedReports.setText(Messages.getInstance().getString ("CHK_SUMMARIZED_REPORTS"));
		rdbRemoteControl.setText(Messages.getInstance().getString ("CHK_REMOTE_CONTROL_ENABLED"));
		rdbEnableMonitoring.setText(Messages.getInstance().getString ("CHK_ENABLE_MONITORING"));
		
		txtProxyHost.setText (Config.getInstance().getProxyHost());
		txtProxyPort.setText (Config.getInstance().getProxyPort());
		txtProxyUser.setText (Config.getInstance().getProxyUser());
		txtProxyPwd.setText (Config.getInstance().getProxyPassword());
				
		rdbDisableStoC.setSelected (Config.getInstance().isServerToClientDisabled());
		rdbSendEmailAMB.setSelected (Config.getInstance().isSendManualEmail());
		rdbSummarizedReports.setSelected (Config.getInstance().isSummarizedReports());
		rdbRemoteControl.setSelected (Config.getInstance().getRemoteControlMode() == 0);
		rdbEnableMonitoring.setSelected (Config.getInstance().isMonitoringEnabled());
		// The switch reflects whether the strict SSL marker file exists at the moment the dialog
		// opens.
		rdbStrictSSL.setSelected (AppDirectories.getInstance().getStrictSslFile().exists());

		lblHeader.setText(Messages.getInstance().getString ("TTL_ADDITIONAL_OPTIONS"));
		lblMaxThreads.setText(Messages.getInstance().getString ("LBL_MAX_THREADS"));
		lblProxyConfig.setText(Messages.getInstance().getString ("TTL_HTTP_PROXY"));
		lblProxyHost.setText(Messages.getInstance().getString ("LBL_PROXY_HOST"));
		lblProxyPort.setText(Messages.getInstance().getString ("LBL_PROXY_PORT"));
		lblProxyPwd.setText(Messages.getInstance().getString ("LBL_ENC_PASSWORD"));
		lblProxyUser.setText(Messages.getInstance().getString ("LBL_USER_ID"));
		lblTempFilePath.setText(Messages.getInstance().getString ("LBL_TEMP_FILE_PATH"));
		txtTempFilePath.setText (Config.getInstance().getTempFilePath());
		txtMaxThreads.setText ("" + Config.getInstance().getMaxThreads());
		// A blank temp path is shown as the JVM temp directory, so pressing OK saves that
		// directory explicitly.
		if (txtTempFilePath.getText().trim().length()==0)
			txtTempFilePath.setText(System.getProperty("java.io.tmpdir"));
		
		tbAdditionalOptions.setText(Messages.getInstance().getString ("TTL_ADDITIONAL_OPTIONS"));
		tbHttpProxy.setText(Messages.getInstance().getString ("TAB_HTTP_PROXY"));
		
	}

}
