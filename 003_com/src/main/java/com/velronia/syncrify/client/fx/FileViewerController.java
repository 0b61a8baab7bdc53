package com.velronia.syncrify.client.fx;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.TextArea;
import javafx.stage.Stage;

/**
 * Controller of FileViewerFx.fxml: a text area that shows a report or a log, and a close button.
 * The caller fills both controls after loading the view.
 */
public class FileViewerController {

	@FXML Button btnClose;

	@FXML TextArea txtMain;

	@FXML
	private void handleCloseClicked(ActionEvent event) {
		((Stage) btnClose.getScene().getWindow()).close();
	}
}
