/*
 * Backs a three-button confirmation dialog whose Yes button stays disabled until the confirmation
 * checkbox is ticked. Each button handler stores a result code in answer and then closes the
 * window. The caller reads getAnswer once the window has closed.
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
import javafx.stage.Stage;

public class YesNoCancelConfirmationController implements Initializable {

	/**
	 * Result code returned by getAnswer: 0 for Cancel, 1 from handleBtnOkClicked and 2 for No.
	 * Because 0 is also the starting value, a window closed without any handler running reports 0.
	 */
	private int answer = 0;

	@FXML private Button btnCancel;
	@FXML private Button btnNo;
	@FXML private Button btnYes;
	@FXML private CheckBox chkConfirm;
	@FXML private Label lblHeader;

	public void close() {
		Runnable lambda = new Runnable() {
			public void run() {
				Stage s = (Stage)btnNo.getScene().getWindow();
				s.close();
			}
		};
	
		// The Stage may only be touched on the JavaFX application thread. Calls from other threads
		// are posted with runLater, so the window can still be open when close returns.
		if (Platform.isFxApplicationThread()) {
		    lambda.run();
		} else {
		    Platform.runLater(lambda);
		}
	}

	
	@FXML
	public void handleBtnCancelClicked(ActionEvent event) {
		this.answer = 0;
		close();
	
	}
	
	@FXML
	public void handleBtnNoClicked(ActionEvent event)  {
		this.answer = 2;
		close();
	}
	
	@FXML
	public void handleBtnOkClicked(ActionEvent event) {
		this.answer = 1;
		close();
	}


	@FXML
	public void handleConfirmClicked(ActionEvent event) {
		// Re-evaluated on every click, so unticking the checkbox disables Yes again.
		btnYes.setDisable(!chkConfirm.isSelected());
	}


	public int getAnswer() {
		return answer;
	}

	
	public void setHeader(String x) {
		lblHeader.setText(x);
	}


	@Override
	public void initialize(URL url, ResourceBundle resourceBundle) {
		// Yes starts disabled and stays that way until handleConfirmClicked sees the checkbox
		// ticked.
		btnYes.setDisable(true);

		btnYes.setGraphic(ImageGallery.createIV("/images/backup.gif"));
		btnNo.setGraphic(ImageGallery.createIV("/images/restore.gif"));
		btnCancel.setGraphic(ImageGallery.createIV("/images/btnExit.gif"));

		btnYes.setText(Messages.getInstance().getString("BTN_YES"));
		btnNo.setText(Messages.getInstance().getString("BTN_NO"));
		btnCancel.setText(Messages.getInstance().getString("BTN_CANCEL"));

	}

}
