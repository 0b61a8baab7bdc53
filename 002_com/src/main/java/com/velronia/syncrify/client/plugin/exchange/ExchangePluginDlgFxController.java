/*
 * Drives the Exchange setup dialog: setPlugin copies the saved share name, share path and Exchange
 * install path into the fields, and typing or browsing marks the form dirty. Pressing OK validates
 * on a background thread. It checks that the share is reachable through this host's UNC path and
 * that both folders exist, then asks ExchangeScripts to download the script, passing the dirty
 * flag. Only after every check passes are the trimmed values written back to the plugin's
 * settings, the script parameters set up, proceed raised and the window closed. The caller reads
 * isProceed once the dialog is gone.
 */
package com.velronia.syncrify.client.plugin.exchange;

import app.crypt.HostInfo;
import com.velronia.syncrify.support2.Branding;

import com.velronia.syncrify.client.Messages;
import com.velronia.syncrify.client.SyncrifyClient;
import com.velronia.syncrify.client.fx.ClientFXOuterShellController;
import com.velronia.syncrify.client.plugin.RestorePlugin;

import java.io.File;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.stage.DirectoryChooser;
import javafx.stage.Stage;

public class ExchangePluginDlgFxController implements Initializable
{
	private ExchangePlugin thePlugin;
	@FXML private Label lblHeader;
	@FXML private Label lblSharedFolderName;
	@FXML private Label lblSharedFolderPath;
	@FXML private Label lblExchangePath;
	@FXML private TextField txtSharedFolderName;
	@FXML private TextField txtSharedFolderPath;
	@FXML private TextField txtExchangePath;
	@FXML private Button btnBrowseEP;
	@FXML private Button btnBrowseFP;
	@FXML private Button btnOkay;
	@FXML private Button btnCancel;
	@FXML private ImageView imgWhatIsThis;

	/**
	 * Set whenever the user types or picks a folder; passed to downloadExchangeScript so it can tell
	 * whether the fields changed since setPlugin filled them.
	 */
	private boolean dirty;
	/**
	 * Stays false until a successful OK; Cancel and failed validation leave it false.
	 */
	private boolean proceed;

	private void browseForFolder(TextField theField)
	{
		DirectoryChooser dc = new DirectoryChooser();

		// An initial directory is set only when the current text names an existing folder;
		// otherwise the chooser opens at its default location.
		if(theField.getText().length() > 0)
		{
			File initDir = new File(theField.getText());
			if(initDir.exists()) dc.setInitialDirectory(initDir);
		}

		// Both browse buttons use the window of btnBrowseEP as the chooser's owner.
		File selectedFolder = dc.showDialog(btnBrowseEP.getScene().getWindow());

		// Cancelling the chooser returns null, leaving the field and the dirty flag untouched.
		if(selectedFolder != null)
		{
			theField.setText(selectedFolder.getAbsolutePath());
			dirty = true;
		}
	}

	@FXML protected void handleBrowseEPClicked(ActionEvent event){ browseForFolder(txtExchangePath); }

	@FXML protected void handleBrowseFPClicked(ActionEvent event){ browseForFolder(txtSharedFolderPath); }

	@FXML protected void handleCancelClicked(ActionEvent event){ closeWindow(); }

	private void closeWindow()
	{
		Runnable task = new Runnable()
		{
			@Override public void run(){ ((Stage)btnOkay.getScene().getWindow()).close(); }
		};

		// closeWindow is reached from the validation thread started by handleOkayClicked, so off
		// the FX thread the close is queued with Platform.runLater.
		if(Platform.isFxApplicationThread()) task.run();
		else Platform.runLater(task);
	}

	@FXML
	protected void handleMouseClickedOnWIT(MouseEvent event)
	{
		SyncrifyClient.getInstance().openUrl(Branding.getInstance().getLinksUrl() + "SyncrifyExchangePlugin.htm");
	}

	@FXML
	protected void handleOkayClicked(ActionEvent event)
	{
		Runnable task = new Runnable()
		{
			@Override public void run()
			{
				if(validateEntries())
				{
					// Runs after validateEntries has stored the new values, so the script
					// parameters see the edited settings.
					ExchangeScripts.setupScriptParams(thePlugin.getSettings(), thePlugin.getExchangeSettings());
					proceed = true;
					closeWindow();
				}
			}
		};

		// Validation and the script download run on a separate thread; the dialog stays open until
		// closeWindow is reached.
		Thread t = new Thread(task);
		t.start();
	}

	@Override
	public void initialize(URL location, ResourceBundle resources)
	{
		this.lblHeader.setText(Messages.getInstance().getString("LBL_CONNECTION_PARAMS"));
		this.lblSharedFolderName.setText(Messages.getInstance().getString("LBL_EXCHANGE_SFN") + ":");
		this.lblSharedFolderPath.setText(Messages.getInstance().getString("LBL_EXCHANGE_SFP") + ":");
		this.lblExchangePath.setText(Messages.getInstance().getString("LBL_EXCHANGE_INST_DIR") + ":");
		this.btnOkay.setText(Messages.getInstance().getString("BTN_OK"));
		this.btnCancel.setText(Messages.getInstance().getString("BTN_CANCEL"));

		this.btnOkay.setGraphic(new ImageView("images/save.gif"));
		this.btnCancel.setGraphic(new ImageView("images/cross.gif"));
		this.btnBrowseEP.setGraphic(new ImageView("images/browseFiles.gif"));
		this.btnBrowseFP.setGraphic(new ImageView("images/browseFiles.gif"));
		this.btnBrowseEP.setText("");
		this.imgWhatIsThis.setImage(new Image("/images/help.gif"));

		// setPlugin later fills the fields with setText, which fires no key events, so only real
		// key releases and folder picks raise the flag.
		dirty = false;
	}

	public boolean isProceed(){ return this.proceed; }

	public void setPlugin(RestorePlugin aPlugin)
	{
		thePlugin = (ExchangePlugin) aPlugin;

		// A null value leaves the matching field as it was loaded.
		if(thePlugin.getExchangeSettings() != null)
		{
			if(thePlugin.getExchangeSettings().getSharedFolderName() != null) this.txtSharedFolderName.setText(thePlugin.getExchangeSettings().getSharedFolderName());
			if(thePlugin.getExchangeSettings().getSharedFolderPath() != null) this.txtSharedFolderPath.setText(thePlugin.getExchangeSettings().getSharedFolderPath());
			if(thePlugin.getExchangeSettings().getExchangePath() != null) this.txtExchangePath.setText(thePlugin.getExchangeSettings().getExchangePath());
		}
	}

	private void showError(String error) { new ClientFXOuterShellController().displayError(error); }

	@FXML
	protected void handleKeyReleased(KeyEvent event)
	{
		dirty = true;
	}

	private boolean validateEntries()
	{
		if(this.txtSharedFolderName.getText() == null || this.txtSharedFolderName.getText().trim().length() == 0)
		{
			String fieldName = Messages.getInstance().getString("LBL_EXCHANGE_SFN");
			String error = Messages.getInstance().getFormatted("ERROR_BLANK_FIELD", fieldName);
			showError(error);
			return false;
		}

		// The share name is used untrimmed here, while the stored value is trimmed later.
		String sharedName = this.txtSharedFolderName.getText();
		// The share must be reachable through this machine's UNC path
		File sharedFile = new File("\\\\" +  HostInfo.lookupHostName(false) + "\\" + sharedName);

		// For example, a host name of SRV1 and a share of Exch give the path \\SRV1\Exch, which
		// must exist.
		if(sharedFile.exists() == false)
		{
			String error = Messages.getInstance().getFormatted("ERROR_INVALID_PATH", sharedFile.getPath());
			showError(error);
			return false;
		}

		// The path fields are not checked for blanks; an empty text yields an empty File that does
		// not exist, so the error shows an empty path.
		File sharedFolder = new File(this.txtSharedFolderPath.getText());

		if(sharedFolder.exists() == false)
		{
			String error = Messages.getInstance().getFormatted("ERROR_INVALID_PATH", sharedFolder.getPath());
			showError(error);
			return false;
		}

		File exchangeFolder = new File(this.txtExchangePath.getText());

		if(exchangeFolder.exists() == false)
		{
			String error = Messages.getInstance().getFormatted("ERROR_INVALID_PATH", exchangeFolder.getPath());
			showError(error);
			return false;
		}

		// A failed download stops validation before any setting changes.
		if(com.velronia.syncrify.client.plugin.exchange.ExchangeScripts.downloadExchangeScript(this.txtSharedFolderName.getText(), this.txtSharedFolderPath.getText(), this.txtExchangePath.getText(), this.thePlugin.getExchangeSettings().getScriptFolder(), this.dirty) == false)
		{
			String error = Messages.getInstance().getString("ERROR_EXCHANGE_DOWNLOAD_SCRIPT");
			showError(error);
			return false;
		}

		// Settings are written only here, so any earlier failure leaves the plugin settings as
		// they were.
		this.thePlugin.getExchangeSettings().setExchangePath(this.txtExchangePath.getText().trim());
		this.thePlugin.getExchangeSettings().setSharedFolderName(this.txtSharedFolderName.getText().trim());
		this.thePlugin.getExchangeSettings().setSharedFolderPath(this.txtSharedFolderPath.getText().trim());
		return true;
	}
}
