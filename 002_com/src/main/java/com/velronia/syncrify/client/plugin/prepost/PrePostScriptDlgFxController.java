/*
 * A JavaFX controller for the FXML dialog that edits a `PrePostPlugin`'s settings. `initialize`
 * sets the labels, the three direction entries and the icons; the caller then passes the plugin to
 * `setPlugin`, which copies the stored values into the fields. Every edit, browse or direction
 * change re-runs `validateEntries`, which enables OK only when the name and script path are filled
 * in and the script file exists. OK writes all four values back into the plugin's settings object
 * and sets `proceed`, which the caller reads through `isProceed` after the window closes. Cancel
 * closes without touching the settings.
 */
package com.velronia.syncrify.client.plugin.prepost;

import com.velronia.syncrify.client.Messages;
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
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyEvent;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

import org.controlsfx.control.textfield.CustomTextField;

public class PrePostScriptDlgFxController implements Initializable {

    @FXML
    private Button btnBrowseEP;

    @FXML
    private Button btnBrowseOF;

    @FXML
    private Button btnCancel;

    @FXML
    private Button btnOkay;

    @FXML
    private ComboBox<String> cmbDirection;

    @FXML
    private Label lblDirection;

    @FXML
    private Label lblExecutablePath;

    @FXML
    private Label lblFriendlyName;

    @FXML
    private Label lblHeader;

    @FXML
    private Label lblOutputFile;

    /**
     * Stays false on Cancel or when the window is closed any other way; only OK sets it.
     */
    private boolean proceed;

    private PrePostPlugin thePlugin;

    @FXML
    private CustomTextField txtExecutablePath;

    @FXML
    private TextField txtFriendlyName;

    @FXML
    private TextField txtOutputFile;

    /**
     * Any node of the dialog's scene would locate the same stage; the browse button is used as
     * that handle.
     */
    private void closeWindow() {
        ((Stage)(btnBrowseEP.getScene().getWindow())).close();
    }

    @FXML
    protected void handleBrowseEPClicked(ActionEvent event) {
        File selectedFile;
        FileChooser chooser = new FileChooser();
        // The chooser opens in the saved script's folder only when that folder still exists;
        // otherwise it keeps its default starting folder.
        if (thePlugin.getSettings().getScriptPath() != null) {
            File toOpen = new File(thePlugin.getSettings().getScriptPath());
            if (toOpen.getParentFile() != null && toOpen.getParentFile().exists()) {
                chooser.setInitialDirectory(toOpen.getParentFile());
            }
        }

        if ((selectedFile = chooser.showOpenDialog(btnBrowseEP.getScene().getWindow())) != null) {
            txtExecutablePath.setText(selectedFile.getAbsolutePath());
            validateEntries();
        }

    }

    @FXML
    protected void handleBrowseOFClicked(ActionEvent event) {
        File selectedFile;
        FileChooser chooser = new FileChooser();
        // Uses the saved log path's folder as the starting point, on the same existence condition
        // as the script browser.
        if (thePlugin.getSettings().getLogPath() != null) {
            File toOpen = new File(thePlugin.getSettings().getLogPath());
            if (toOpen.getParentFile() != null && toOpen.getParentFile().exists()) {
                chooser.setInitialDirectory(toOpen.getParentFile());
            }
        }

        if ((selectedFile = chooser.showOpenDialog(btnBrowseEP.getScene().getWindow())) != null) {
            txtOutputFile.setText(selectedFile.getAbsolutePath());
            validateEntries();
        }

        validateEntries();
    }

    @FXML
    protected void handleCancelClicked(ActionEvent event) {
        closeWindow();
    }

    @FXML
    protected void handleDirectionChanged(ActionEvent event) {
        validateEntries();
    }

    /**
     * Every key release re-runs validation, once the typed text is in the field, so the OK button
     * tracks the fields as the user types.
     */
    @FXML
    protected void handleKeyPressed(KeyEvent event) {
        validateEntries();
    }

    @FXML
    protected void handleOkayClicked(ActionEvent event) {
        // The combo index is stored directly as the direction: 0 is the client-to-server entry, 1
        // the two-way entry and 2 the server-to-client entry, in the order `initialize` adds them.
        thePlugin.getSettings().setDirection(this.cmbDirection.getSelectionModel().getSelectedIndex());
        thePlugin.getSettings().setFriendlyName(this.txtFriendlyName.getText());
        // An empty log field is stored as is, and the plugin then captures script output without
        // writing a file.
        thePlugin.getSettings().setLogPath(this.txtOutputFile.getText());
        thePlugin.getSettings().setScriptPath(this.txtExecutablePath.getText());
        proceed = true;
        closeWindow();
    }

    /*
     * (non-Javadoc)
     *
     * @see javafx.fxml.Initializable#initialize(java.net.URL, java.util.ResourceBundle)
     */
    @Override
    public void initialize(URL location, ResourceBundle resources) {
        lblHeader.setText(Messages.getInstance().getString("LBL_CONNECTION_PARAMS"));
        cmbDirection.getItems().add(Messages.getInstance().getString("LBL_DIRECTION_C2S"));
        cmbDirection.getItems().add(Messages.getInstance().getString("CHK_TWO_WAY_SYNC"));
        cmbDirection.getItems().add(Messages.getInstance().getString("LBL_DIRECTION_S2C"));
        // The first entry stays selected until `setPlugin` selects the stored direction.
        cmbDirection.getSelectionModel().select(0);
        lblExecutablePath.setText(Messages.getInstance().getString("LBL_EXECUTABLE_PATH") + ":");
        lblOutputFile.setText(Messages.getInstance().getString("LBL_LOG_FILE_PATH") + ":");
        lblDirection.setText(Messages.getInstance().getString("LBL_DIRECTION") + ":");
        lblFriendlyName.setText(Messages.getInstance().getString("LBL_FRIENDLY_NAME") + ":");
        btnOkay.setText(Messages.getInstance().getString("BTN_OK"));
        btnCancel.setText(Messages.getInstance().getString("BTN_CANCEL"));
        btnOkay.setGraphic(new ImageView(new Image("/images/save.gif")));
        btnCancel.setGraphic(new ImageView(new Image("/images/cross.gif")));
        btnBrowseEP.setGraphic(new ImageView(new Image("/images/browseFiles.gif")));
        btnBrowseOF.setGraphic(new ImageView(new Image("/images/browseFiles.gif")));
        // Remove text from 'Browse' buttons
        btnBrowseEP.setText("");
        btnBrowseOF.setText("");
        // Runs once with the fields as the FXML leaves them, so OK starts in the state those
        // values give.
        validateEntries();

    }

    public void setPlugin(RestorePlugin plugin) {
        // The cast requires a `PrePostPlugin`; any other `RestorePlugin` throws
        // `ClassCastException` here.
        this.thePlugin = (PrePostPlugin) plugin;

        if (thePlugin != null && thePlugin.getSettings() != null) {

            if (thePlugin.getSubPath() != null) {
                this.txtFriendlyName.setText(thePlugin.getSubPath());
            }

            if (thePlugin.getSettings().getScriptPath() != null) {
                this.txtExecutablePath.setText(thePlugin.getSettings().getScriptPath());
            }

            if (thePlugin.getSettings().getLogPath() != null) {
                this.txtOutputFile.setText(thePlugin.getSettings().getLogPath());
            }
        }

        // The stored direction is used as an index into the three combo entries, so it must lie
        // between 0 and 2.
        cmbDirection.getSelectionModel().select(thePlugin.getSettings().getDirection());
    }

    private void validateEntries() {
        // Checks run in order and stop at the first failure. For example, the name "Nightly" with
        // the path "/opt/x.sh" gets past both blank checks, but if that file does not exist the
        // field shows a cross and OK is disabled. When the name or path is blank, the tick or
        // cross icon is left as it was.
        boolean okayToProceed = this.txtFriendlyName.getText().trim().length() > 0;
        if (okayToProceed) {
            okayToProceed = this.txtExecutablePath.getText().trim().length() > 0;
            if (okayToProceed) {
                // Put down right check (tick or cross)
                okayToProceed = (new File(txtExecutablePath.getText().trim())).exists();
                txtExecutablePath.setRight(new ImageView(new Image(okayToProceed ? "/images/tick.gif" : "/images/cross.gif")));
            }
        }

        this.btnOkay.setDisable(!okayToProceed);
    }

    public boolean isProceed() {
        return proceed;
    }

}
