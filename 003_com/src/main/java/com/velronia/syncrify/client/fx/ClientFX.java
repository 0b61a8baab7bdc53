/*
 * Starts the JavaFX client. It loads the main shell FXML, builds an 800x600 scene with the shell
 * stylesheet, and hands the scene to the controller. It then sets the icon and title, shows the
 * stage and installs the close and Escape handlers. loadClientFX saves the title in a static field
 * before Application.launch, because launch builds its own instance and calls start on it.
 * getInstance stays null until start has loaded the FXML and initialized the controller.
 */
package com.velronia.syncrify.client.fx;

import O.g_2;

import java.io.File;
import java.net.URL;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.event.EventHandler;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import y.a_2;

public class ClientFX extends Application {

	/**
	 * Assigned inside start, so code that calls getInstance before then receives null.
	 */
	private static ClientFX singleton = null;
	private static String LOG_STR = "ClientFX";
	/**
	 * Static because Application.launch creates the instance, and loadClientFX has to set the
	 * title before that happens.
	 */
	private static String appTitle;
	private Scene theMainScene;
	private Image appIcon = null;
	
	public static ClientFX getInstance() {
		return singleton;
	}
	
	/**
	 * Returns the cached icon if one exists. Otherwise it tries the file path from g_2 and then
	 * the bundled image, swallowing any errors, and returns null only if both fail.
	 */
	public Image getAppIcon() {
		if (appIcon != null) return appIcon;
		
		String appIconPath = g_2.a().a(256);
		File f = new File(appIconPath);
		if (f.exists()) {
			try {
				appIcon = new Image(f.toURI().toURL().openStream());
				return appIcon;
			} catch(Throwable t) { /* ignore error */ }
		}
		
    	try {
    		appIcon = new Image("/images/logo256.png");
    		return appIcon;
    	} catch(Throwable t) {
    		return null;
    	}
    }
	
	public static boolean loadClientFX(String[] args, String appTitleBar) {
		appTitle = appTitleBar;
		// Application.launch does not return until the application exits, so true is returned only
		// after shutdown.
		Application.launch(ClientFX.class, args);
		return true;
	}

	/**
	 * Shows an empty FXML view at 600x500 with the shell stylesheet, without any controller setup.
	 */
	public void startBlank(Stage primaryStage) throws Exception {
		FXMLLoader loader00 = new FXMLLoader(getClass().getResource("Empty.fxml"));
    	Parent root1 = loader00.load();
        Scene scene = new Scene(root1, 600, 500);
        scene.getStylesheets().add(getClass().getResource("ClientFXOuterShell.css").toExternalForm());
		primaryStage.setScene(scene);
	    primaryStage.show();
	}
	
	@Override
    public void start(Stage primaryStage) throws Exception {
    	// Tracks the last step reached, and the catch block logs it. For example, a failure while
    	// adding the stylesheet is reported as state 6.
    	int state = 0;
    	try {
    		FXMLLoader loader00 = new FXMLLoader(ClientFX.class.getResource("ClientFXOuterShell.fxml"));
        	Parent mainScene = loader00.load();
        	state = 1;
            a_2.a(10000, LOG_STR, "FXMLLoader initialized");
        	
	    	state = 2;
	    	ClientFXOuterShellController controller = (ClientFXOuterShellController) loader00.getController();
	    	state = 3;
	    	controller.initializePlease(g_2.a().a("Syncrify Client"));
	
	    	state = 4;
	    	// Set before the scene is built, so windows opened from here on can use
	    	// ClientFX.getInstance().getAppIcon().
	    	singleton = this;
	    	theMainScene = new Scene(mainScene, 800, 600);
	    	
	    	state = 5;
	    	URL cssFileURL = this.getClass().getResource("ClientFXOuterShell.css");
	    	// A missing stylesheet is only logged, and startup continues unstyled.
	    	if (cssFileURL != null) {
	    		state = 6;
	    		theMainScene.getStylesheets().add(cssFileURL.toExternalForm());
	    	} else {
	    		a_2.a(40000, this, "Unable to get resource ClientFXOuterShell.css");
	    	}
	    	state = 7;
	        a_2.a(10000, LOG_STR, "Setting scene...");
	        controller.setTheScene(theMainScene);
	        
	        state = 8;
	        // Fills the appIcon field as a side effect. When it stays null, no icon is added.
	        getAppIcon();
	        a_2.a(10000, LOG_STR, "App icon is set");
	        if (appIcon != null) {
	        	state = 9;
	        	primaryStage.getIcons().add(appIcon);
	        }
	        
	        state = 10;
	        primaryStage.setTitle(appTitle);
	        primaryStage.setScene(theMainScene);
	        primaryStage.centerOnScreen();
	        a_2.a(10000, LOG_STR, "About to show stage...");
	        primaryStage.show();
	    	
	        state = 11;
	    	// Closing the main window ends the whole JVM through exitClientFX.
	    	primaryStage.setOnCloseRequest(new EventHandler<WindowEvent>() {
				@Override
				public void handle(javafx.stage.WindowEvent arg0) {
					exitClientFX(arg0);
				}
			});
	    	
	    	state = 12;
	    	// Registered on the scene, so Escape resets the profile wherever focus is in the main
	    	// window.
	    	theMainScene.addEventHandler(KeyEvent.KEY_PRESSED, 
	    	        new EventHandler<KeyEvent>() {
	    	    @Override
	    	    public void handle(KeyEvent ke) {
	    	        if (ke.getCode() == KeyCode.ESCAPE) {
	    	            controller.resetProfile();
	    	        } 
	    	    }
	    	});
	    	
	    	state = 13;
            a_2.a(10000, LOG_STR, "App.start completed...");
		} catch(Throwable t) {
			String cause = "";
			if (t.getCause() != null) cause = t.getCause().getMessage();
			a_2.a(40000, this, 
					"Unable to load stage: " + t.getMessage() 
					+ ". Caused by: " + cause
					+ ". State: " + state);
			Platform.exit();
		}
    }

	private boolean exitClientFX(WindowEvent event) {
		// System.exit also stops any worker threads still running, such as a block analysis
		// thread.
		System.exit(0);
		return true;
	}

}
