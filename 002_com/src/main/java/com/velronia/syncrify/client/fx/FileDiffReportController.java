/*
 * Controls the file-difference report dialog. The Generate button both starts a run and requests
 * an abort, and which of these it does depends on its current text. The run itself is handed to
 * the viewer given through setViewer, which must be called before Generate is clicked. The
 * controller exposes the abort flag and the skip-matched-files choice through getters.
 */
package com.velronia.syncrify.client.fx;

import com.velronia.syncrify.client.Messages;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.Tooltip;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;
import javafx.stage.Stage;

public class FileDiffReportController implements Initializable {

	@FXML private Button btnClose;
	@FXML private Button btnGenerate;
	@FXML private Label lblHeading;
	@FXML private CheckBox chkSkip;
	@FXML private WebView webMsg;

	/**
	 * This text is both the button label and the marker tested in btnGenerateClicked, so changing
	 * the label changes how a click is handled.
	 */
	private static final String START_REPORT = Messages.getInstance().getString("BTN_GENERATE_REPORT");
	private static final String ABORT_REPORT = Messages.getInstance().getString("BTN_ABORT");

	/**
	 * Only ever set to true, so once abort is requested it stays set for this controller.
	 */
	private boolean aborted = false;				// flag used to track if the user wants the operation to be aborted.

	private ClientFxOperations viewer;

	public void initialize(URL location, ResourceBundle resources) {

		btnGenerate.setText(START_REPORT);
		btnClose.setText(Messages.getInstance().getString("BTN_CLOSE"));
		lblHeading.setText(Messages.getInstance().getString("LBL_BASE_PATH"));
		chkSkip.setText(Messages.getInstance().getString("CHK_SKIP_MATCHED_FILES"));
		chkSkip.setTooltip(new Tooltip(Messages.getInstance().getString("TTP_CHK_SKIP_MATCHED_FILE")));

		// The message is placed straight after the head section, with no body tags, inside this
		// HTML wrapper that sets the font.
		String html = "<html>"+
				"<head>"+
				"<style>"+
				"body{font-family: \"Arial\", \"Sans-serif\";"+
				"\tfont-size: 12px;"+
				"}"+
				"</style>"+
				"</head>";

		String html2 = "</html>";
		WebEngine webEngine = webMsg.getEngine();
		webEngine.loadContent(html + Messages.getInstance().getString("LBL_FILE_DIFF_HEADER") + html2);

		btnGenerate.setGraphic(ImageGallery.createIV("/images/report.gif"));
		btnClose.setGraphic(ImageGallery.createIV("/images/btnExit.gif"));

		chkSkip.setSelected(true);
	}

	public void setFilePath(String filePath) {
		// Replaces the unformatted heading set in initialize with one that contains the path.
		lblHeading.setText(Messages.getInstance().getFormatted("LBL_BASE_PATH", filePath));
	}

	@FXML
	protected void btnCloseClicked(ActionEvent event) {
		close();
	}

	@FXML
	protected void btnGenerateClicked(ActionEvent event) {

		// The first click starts the report, relabels the button as abort and disables Close. Any
		// later click only raises the abort flag. Nothing in this class re-enables Close.
		if ( btnGenerate.getText().equals(START_REPORT)) {
			viewer.runFileDiffReportMT();
			btnGenerate.setText(ABORT_REPORT);
			btnClose.setDisable(true);
		} else {
			aborted = true;
		}
	}

	/**
	 * Safe to call from any thread: it closes at once on the FX thread and is queued otherwise.
	 */
	public void close() {

		Runnable displayTask = new Runnable() {
			@Override
			public void run() {
				Stage stage = (javafx.stage.Stage) btnClose.getScene().getWindow();
				stage.close();
			}
		};

		if ( Platform.isFxApplicationThread() ) {
			displayTask.run();;
		} else {
			Platform.runLater(displayTask);
		}
	}

	public boolean isAborted() {
		return aborted;
	}

	public boolean isSkipMatchedFiles() {
		return chkSkip.isSelected();
	}

	public void setViewer(ClientFxOperations viewer) {
		this.viewer = viewer;
	}
	
}
