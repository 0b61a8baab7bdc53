/*
 * Backs a window that shows an HTML string in a WebView, with one close button. initialize
 * localizes the button and gives it an icon once the FXML fields are injected. A caller then
 * passes markup to setHtml, and the close handler shuts the stage that holds the button.
 */
package com.velronia.syncrify.client.fx;

import com.velronia.syncrify.client.Messages;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;
import javafx.stage.Stage;

import com.velronia.logging.Logger2;

public class SimpleWebViewController implements Initializable {
	
    @FXML private Button btnClose;
    @FXML private WebView webMain;
    
    @FXML public void handleCloseClicked (ActionEvent event) {
		((Stage)btnClose.getScene().getWindow()).close();
	}
	
    public void initialize (URL location, ResourceBundle resources) {
		btnClose.setText(Messages.getInstance().getString("BTN_CLOSE"));
		btnClose.setGraphic(ImageGallery.createIV("/images/exit16.gif"));		
    }

    public boolean setHtml (String html) {
    	try {
        	WebEngine wbc;
	    	wbc = this.webMain.getEngine();
	    	// loadContent renders the string itself rather than loading a URL; any exception is
	    	// logged and reported as false.
	    	wbc.loadContent(html);
	    	return true;
    	} catch (Exception e) {
    		Logger2.log(Logger2.ERROR, this, "Unable to display HTML in webview. " + e.getMessage());
    	}
    	return false;
    }
}
