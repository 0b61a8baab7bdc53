/*
 * Starts the JavaFX desktop UI. loadClientFX records the window title and hands control to
 * Application.launch, which creates an instance of this class and calls start on the FX thread.
 * start loads the outer shell from FXML and gives its controller the app name and the scene. It
 * then applies the stylesheet and icon when they are found, shows the stage, and installs a close
 * handler and shortcut keys that swap panels inside the shell. Any failure in start is logged with
 * a progress number and ends the process.
 */
package com.velronia.syncrify.client.fx;

import com.velronia.syncrify.support2.Branding;
import logging.Logger;

import java.io.File;
import java.net.URL;

import javafx.application.Application;
import javafx.event.EventHandler;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.scene.input.KeyEvent;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

public class ClientFX extends Application {

    /**
     * Set in start only after the shell controller is initialized, so getInstance() returns null
     * before that point and also if start fails earlier.
     */
    private static ClientFX singleton = null;

    private Scene theMainScene;

    private Image appIcon = null;

    private static String	LOG_STR = "ClientFX";
    /**
     * Static because loadClientFX sets it before launch, while start runs on an instance that
     * JavaFX creates itself.
     */
    private static String	appTitle;

    /**
     * @return the singleton
     */
    public static ClientFX getInstance()
    {
        return singleton;
    }

    /**
     * @return the appIcon
     */
    public Image getAppIcon()
    {
        // Caches the first image loaded. If both lookups fail, appIcon stays null and the next
        // call tries again.
        if(appIcon != null)
        {
            return appIcon;
        }

        // Prefers the branded icon file for size 256. Any Throwable while opening or decoding it
        // falls through to /images/logo256.png, loaded from the classpath.
        String			imageFilePath = Branding.getInstance().getIconPath(256);
        File			f;

        f = new File(imageFilePath);

        if(f.exists())
        {
            try {
            	appIcon = new Image(f.toURI().toURL().openStream());
            	return appIcon;
            } catch (Throwable e) {
            	// fall back to the bundled icon
            }
        }

        try
        {
        	appIcon = new Image("/images/logo256.png");
        }
        catch(Throwable e)
        {
        	return null;
        }
        
        return appIcon;
    }

    /**
     * Application.launch does not return until the JavaFX application exits and can be called only
     * once per JVM. Because the exits here go through System.exit, the true result may never be
     * returned.
     */
    public static boolean loadClientFX(String []args, String theAppTitle)
    {
        appTitle		= theAppTitle;
        launch(ClientFX.class,args);
        return true;
    }

    /**
     * Shows an empty 600x500 scene with the shell stylesheet. JavaFX's lifecycle calls start, not
     * this method, so it runs only when called directly.
     */
    public void startBlank(Stage primaryStage) throws Exception
    {
        FXMLLoader	theLoader;
        Parent		theRootNode;
        Scene		theScene;

        theLoader = new FXMLLoader(getClass().getResource("Empty.fxml"));
        theRootNode = theLoader.load();

        theScene = new Scene(theRootNode, 600,500);
        theScene.getStylesheets().add(getClass().getResource("ClientFXOuterShell.css").toExternalForm());
        primaryStage.setScene(theScene);
        primaryStage.show();
    }
    
    /**
     * Builds and shows the main window of the client's UI.
     */
    public void start(Stage primaryStage) throws Exception
    {
        FXMLLoader	theLoader;
        Parent		theRootNode;
        URL			cssRef;
        ClientFXOuterShellController theShellController;
        // Records the last step reached so the catch block can log how far start got. For example,
        // "State: 7" means the failure happened inside setTheScene, because level becomes 8 only
        // after it returns.
        int			level = 0;

        try
        {
            theLoader = new FXMLLoader(ClientFX.class.getResource("ClientFXOuterShell.fxml"));
            theRootNode = theLoader.load();

            level = 1; Logger.log(Logger.DEBUG, LOG_STR, "FXMLLoader initialized");

            // The controller is fetched so the scene created below can be passed to it
            level = 2; theShellController = (ClientFXOuterShellController) theLoader.getController();

            // The cast above assumes the FXML names ClientFXOuterShellController as its
            // controller; otherwise the ClassCastException reaches the catch with state 2.
            level = 3; theShellController.initializePlease( Branding.getInstance().getAppName());

            level = 4; singleton = this;
            theMainScene = new Scene(theRootNode, 800,600);

            level = 5; cssRef = getClass().getResource("ClientFXOuterShell.css"); 
            if(cssRef != null )
            {
            	level = 6; theMainScene.getStylesheets().add(cssRef.toExternalForm());
            }

            level = 7; theShellController.setTheScene(theMainScene);

            // Called for its side effect of filling appIcon. A null result simply leaves the stage
            // without an icon.
            level = 8; getAppIcon();
            if(appIcon != null)
            {
                level = 9; primaryStage.getIcons().add(appIcon);
            }

            level = 10; primaryStage.setTitle(appTitle);
            primaryStage.setScene(theMainScene);
            primaryStage.centerOnScreen();
            primaryStage.show();

            // Exit the application when the main window is closed
            level = 11; primaryStage.setOnCloseRequest(new EventHandler<WindowEvent>() {
                @Override
                public void handle(WindowEvent event)
                {
                    exitClientFX(event);
                }
            });
 

            // Registered on the scene, so it sees key presses from any focused node. Shortcut
            // means Ctrl on most platforms and Cmd on macOS, while the arrow keys test Control
            // specifically. Each panel switch hands the shell controller to that panel's
            // initializeAndShow.
            level = 12; theMainScene.addEventHandler(KeyEvent.KEY_PRESSED, 

                new EventHandler<KeyEvent>() {
                    @Override
                    public void handle(KeyEvent event)
                    {
                        KeyCombination        keyComb = null;

                        try
                        {
                            // Rebuilt on every key press. The chain below acts only on the first
                            // branch that matches.
                            keyComb = (KeyCodeCombination) KeyCombination.keyCombination("Shortcut+H");

                            // CTRL+H
                            if(keyComb.match(event))
                            {
                            }
                            // CTRL+L
                            else if(event.isShortcutDown() && (event.getCode() == KeyCode.L))
                            {
                                Logger.log(Logger.DEBUG, LOG_STR, "Switching to log panel.");
                                ClientFXLogController.initializeAndShow(theShellController);
                            }
                            // CTRL+A
                            else if(event.isShortcutDown() && (event.getCode() == KeyCode.A))
                            {
                            }
                            // CTRL+D
                            else if(event.isShortcutDown() && (event.getCode() == KeyCode.D))
                            {
                                Logger.log(Logger.DEBUG, LOG_STR, "Switching to details panel.");
                                ClientFXDetailsPanelController.initializeAndShow(theShellController);
                            }
                            // CTRL+E
                            else if(event.isShortcutDown() && (event.getCode() == KeyCode.E))
                            {
                                Logger.log(Logger.DEBUG, LOG_STR, "Switching to folders/files panel.");
                                ClientFXFoldersAndFilesController.initializeAndShow(theShellController);
                            }
                            // CTRL+O
                            else if(event.isShortcutDown() && (event.getCode() == KeyCode.O))
                            {
                                Logger.log(Logger.DEBUG, LOG_STR, "Switching to server panel.");
                                ClientFXServerController.initializeAndShow(theShellController);
                            }
                            // CTRL+P
                            else if(event.isShortcutDown() && (event.getCode() == KeyCode.P))
                            {
                                Logger.log(Logger.DEBUG, LOG_STR, "Switching to properties panel.");
                                ClientFXPropertiesController.initializeAndShow(theShellController);
                            }
                            // CTRL+S
                            else if(event.isShortcutDown() && (event.getCode() == KeyCode.S))
                            {
                            }
                            // CTRL+LEFT
                            else if(event.isControlDown() && (event.getCode() == KeyCode.LEFT))
                            {
                                Logger.log(Logger.DEBUG, LOG_STR, "Switching to status panel.");
                                ClientFXHomeController.initializeAndShow(theShellController);
                            }
                            // CTRL+RIGHT
                            else if(event.isControlDown() && (event.getCode() == KeyCode.RIGHT))
                            {
                                Logger.log(Logger.DEBUG, LOG_STR, "Switching to schedule panel.");
                                ClientFXScheduleController.initializeAndShow(theShellController);
                            }

                            // CTRL+Q or CTRL+X
                            else if(event.isShortcutDown() && (event.getCode() == KeyCode.Q || event.getCode() == KeyCode.X))
                            {
                            	exitClientFX(null);
                            }
                        }
                        catch(Exception ex)
                        {
                            // Errors from a panel switch are printed to standard error only. The
                            // key event is never consumed by this handler.
                            ex.printStackTrace();
                        }
                    }
                }
            );
        }
        catch(Throwable t)
        {
        	// Only the direct cause's message is logged, or an empty string when there is none.
        	// The process then exits with status 0 through exitClientFX.
        	String	causedBy = "";
        	
        	if(t.getCause() != null)
        		causedBy = t.getCause().getMessage();
        		
            Logger.log(Logger.ERROR,this, "Unable to load stage: " + t.getMessage() + ". Caused by: " + causedBy + ". State: " + level);
            exitClientFX(null);
        }
    }

    /**
     * Ends the JVM with status 0 whatever the event, so the return statement is never reached.
     */
    private boolean exitClientFX(WindowEvent event)
    {
        System.exit(0);
        return true;
    }


}
