/*
 * Starts the JavaFX client and shows its main window. loadClientFX stores the title in a static
 * field and calls Application.launch, which creates the instance and calls start. start loads the
 * outer shell FXML, initializes its controller and puts it in an 800x600 scene with the
 * stylesheet. It then sets the icon, shows the stage and installs the close and key handlers.
 * start catches and logs any failure, along with a step counter.
 */
package com.velronia.syncrify.client.fx;

import com.velronia.syncrify.support2.Branding;

import java.io.File;
import java.net.URL;

import javafx.application.Application;
import javafx.event.EventHandler;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.scene.input.KeyEvent;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import com.velronia.logging.Logger2;

/**
 JavaFX entry point of the client. Loads the outer shell and shows the main window.
 */
public class ClientFX extends Application {
	
    /**
     * Set only inside start, after the controller is initialized, so getInstance returns null
     * before then or if loading fails earlier.
     */
    private static ClientFX 			singleton 	= null;
    private static String				LOG_STR 	= "ClientFX";
    /**
     * Static because Application.launch constructs the instance itself; loadClientFX must set it
     * before launching so start can read it.
     */
    private static String				appTitle;
    private Scene 						theMainScene;
    private Image						appIcon	 	= null;

    public static ClientFX getInstance() {
    		return singleton;
    }
    
    /**
     * Will return appIcon having the app's application icon
     */
    public Image getAppIcon () {
	    	// Cached after the first successful load, so later callers such as dialog helpers
	    	// reuse the same Image.
	    	if (appIcon != null) return appIcon;	// already loaded

	    	// else load
	    	String iconFileName = Branding.getInstance().getIconPath(256);
	    	
	    	// Try to find it in external folder
	    	File iconFile = new File(iconFileName);
	    	// A branded icon file on disk wins; any error reading it falls through to the bundled
	    	// resource.
	    	if (iconFile.exists())
	    		try {appIcon = new Image(iconFile.toURI().toURL().openStream()); return appIcon;} 
	    		catch (Throwable t) {}
	    	
		// Yields null if the bundled image also fails; start checks for null before adding it.
		try { appIcon = new Image("/images/logo256.png"); return appIcon;}
    		catch (Throwable t) { return null;}
    }

    /**
     * Launches the JavaFX application with the given title
     */
    public static boolean loadClientFX(String []args, String title) {

	    	appTitle = title;
    		// Blocks until the JavaFX application exits; closing the main window calls
    		// System.exit, so on that path this never returns.
    		Application.launch(ClientFX.class, args);
    		
		return true;
    }

    public void startBlank(Stage primaryStage) throws Exception {
		Parent 		root;
		root = new FXMLLoader(this.getClass().getResource("Empty.fxml")).load();
		Scene scene = new Scene(root, 600, 500);
		scene.getStylesheets().add(this.getClass().getResource("ClientFXOuterShell.css").toExternalForm());
		primaryStage.setScene(scene);
		primaryStage.show();
    }

    @Override
    public void start(Stage primaryStage) throws Exception {
    		// Raised after each step, so the logged value shows where start failed, e.g. state 3
    		// means initializePlease threw.
    		int 		state 		= 0;
		try {
			Parent 		root;
			FXMLLoader 	loader 		= new FXMLLoader(ClientFX.class.getResource("ClientFXOuterShell.fxml"));
			root = (Parent) loader.load();
			state = 1;
			Logger2.log(10000, LOG_STR, "FXMLLoader initialized");
			state = 2;
			ClientFXOuterShellController controller = loader.getController();
			state = 3;
			controller.initializePlease(Branding.getInstance().getBrandedName("Syncrify Client"));	// Initialize custom level controls
			state = 4;
			singleton = this;
			theMainScene = new Scene(root, 800, 600);
			state = 5;

			URL css = this.getClass().getResource("ClientFXOuterShell.css");
			if (css != null) {
				state = 6;
				theMainScene.getStylesheets().add(css.toExternalForm());
			}
			else Logger2.log(40000, this, "Unable to get resource ClientFXOuterShell.css");
			state = 7;
			Logger2.log(10000, LOG_STR, "Setting scene...");
			controller.setTheScene(theMainScene);
			state = 8;
			// Called for its caching side effect; the field appIcon is read right after.
			getAppIcon();
			Logger2.log(10000, LOG_STR, "App icon is set");
			if (appIcon != null) {
				state = 9;
				primaryStage.getIcons().add(appIcon);
			}
			state = 10;

			primaryStage.setTitle(appTitle);
			primaryStage.setScene(theMainScene);
			primaryStage.centerOnScreen();
			Logger2.log(10000, LOG_STR, "About to show stage...");
			primaryStage.show();
			state = 11;
			// Closing the main window ends the whole JVM, not just this stage.
			primaryStage.setOnCloseRequest(new EventHandler<WindowEvent> () {
				public void handle(WindowEvent t) {		
					exitClientFX(t);
				}
			});
			state = 12;
			theMainScene.addEventHandler(KeyEvent.KEY_PRESSED, new KeyPressedHandler(this, controller));
			state = 13;
			Logger2.log(10000, LOG_STR, "App.start completed...");
		} catch (Throwable t) {
			String causedBy = "";
			// Only the direct cause's message is logged; deeper causes are dropped.
			if (t.getCause() != null) causedBy = t.getCause().getMessage();
			Logger2.log(40000, this, "Unable to load stage: " + t.getMessage() + ". Caused by: " + causedBy + ". State: " + state);
		}
    }
  
	// Terminates the JVM when the main window is closed
	private boolean exitClientFX(WindowEvent we) {

		System.exit(0);
		return true;
	}

}
