package a;

import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import javafx.application.Platform;
import javafx.scene.Cursor;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Control;
import javafx.stage.Window;

/**
 * <b>This class is a helper class for the dialog apperance. This could be
 * directly accessed from the JavaFX Application thread or it could also be
 * invoked from other threads. This class takes care of delegating code to the
 * JAVAFX thread if needed.</b>
 * <p>
 * Some references
 * <table border='1'>
 * <tr>
 * <td>https://docs.oracle.com/javase/8/javafx/user-interface-tutorial/dialog -
 * box.htm#BABFFDCA</td>
 * <td>Dialog box tutorial</td>
 * </tr>
 * <tr>
 * <td>https://docs.oracle.com/javase/8/javafx/api/javafx/scene/control/
 * Alert.html</td>
 * <td>API for Alert</td>
 * </tr>
 * 
 */
@SuppressWarnings( "restriction" )
public final class Dialogs
{

    /**
     * These are read each time a dialog is built. Set them before calling confirm to change the
     * button labels or the default title.
     */
    public static String yesText    = "Yes";
    public static String noText     = "No";
    public static String defaultTitle = "Question";


    /**
     * Displays a modal confirmation dialog with Yes/No options.
     * <p>
     * 
     * @param stage
     *        Stage from which this is being called
     * @param title
     *        Title of the window.
     * @param header
     *        Not used; the dialog is shown without a header.
     * @param msg
     *        Message display on the dialog
     * @return <code>true</code> if Yes is clicked; <code>false</code>
     *         otherwise.
     */
    public static boolean confirm( final Window stage, final String title, final String header, final String msg )
    {
        // Off the FX thread, the call reruns itself on the FX thread and blocks the caller until
        // the user answers. The caller must not hold anything the FX thread is waiting for.
        if ( !Platform.isFxApplicationThread() )
        {
            FutureTask<Boolean> task = new FutureTask<Boolean>( new Callable<Boolean>() {
                public Boolean call()
                {
                    return confirm( stage, title, header, msg );
                }
            } );
            Platform.runLater( task );
            try
            {
                return task.get();
            }
            catch ( InterruptedException e )
            {
                // Restores the interrupt flag and treats the interruption as No.
                Thread.currentThread().interrupt();
                return false;
            }
            catch ( ExecutionException e )
            {
                // Rethrows the dialog's own failure instead of the ExecutionException wrapper.
                throw new RuntimeException( e.getCause() );
            }
        }
        Alert alert = new Alert( AlertType.CONFIRMATION );
        alert.setTitle( title );
        // The header argument is ignored. The dialog always shows no header.
        alert.setHeaderText( null );
        alert.setContentText( msg );

        if ( stage != null )
        {
            // The owner window decides where the dialog appears and which window it blocks.
            // Without one, the dialog has no owner.
            alert.initOwner( stage );
        }

        // Fresh button types are made on every call. The identity check below works because the
        // result is one of these two instances.
        ButtonType bYes = new ButtonType( yesText );
        ButtonType bNo = new ButtonType( noText );
        alert.getButtonTypes().setAll( bYes, bNo );
        Optional<ButtonType> result = alert.showAndWait();

        return result.get() == bYes;
    }


    /**
     * Uses defaultTitle as read at call time.
     */
    public static boolean confirm( Window stage, String msg )
    {
    	return confirm( stage, defaultTitle, null, msg );
    }
    
    
    /**
     * Sets the cursor for the scene
     * <p>
     * 
     * @param theScene
     *        The scene for which the switch is required.
     * @param show
     *        <code>true</code> set the cursor to wait; <code>false</code>
     *        restores it.
     */
    public static void setWaitCursor( final Scene theScene, final boolean show )
    {
        // Off the FX thread the change is only queued, so this method returns before the cursor
        // actually changes.
        Runnable toDo = new Runnable() {
            public final void run()
            {
                theScene.setCursor( show ? Cursor.WAIT : Cursor.DEFAULT );
            }
        };

        if ( Platform.isFxApplicationThread() )
        {
            toDo.run();
        }
        else
        {
            Platform.runLater( toDo );
        }
    }


    /**
     * Shakes the control provided
     * <p>
     * 
     * @param theControl
     *        Control to shake.
     */
    public static void shakeControl( final Control theControl )
    {
        // initialX is captured before the thread starts, so the control always returns to where it
        // began.
        theControl.requestFocus();
        final double initialX = theControl.getLayoutX();
        // Moves the control 5 px right and back three times, 100 ms apart, about 600 ms in all. A
        // separate thread does the sleeping so the FX thread keeps painting.
        Runnable toDo = new Runnable() {
            public void run()
            {
                setLayoutXLater( theControl, initialX + 5 );
                // An interruption only shortens a pause. The remaining moves still run.
                try { Thread.sleep( 100 ); } catch ( InterruptedException e ) { /* */ }
                setLayoutXLater( theControl, initialX );
                try { Thread.sleep( 100 ); } catch ( InterruptedException e ) { /* */ }
                setLayoutXLater( theControl, initialX + 5 );
                try { Thread.sleep( 100 ); } catch ( InterruptedException e ) { /* */ }
                setLayoutXLater( theControl, initialX );
                try { Thread.sleep( 100 ); } catch ( InterruptedException e ) { /* */ }
                setLayoutXLater( theControl, initialX + 5 );
                try { Thread.sleep( 100 ); } catch ( InterruptedException e ) { /* */ }
                setLayoutXLater( theControl, initialX );
                try { Thread.sleep( 100 ); } catch ( InterruptedException e ) { /* */ }
            }
        };
        new Thread( toDo ).start();
    }


    /**
     * Each move is queued on the FX thread, because the calling thread is not allowed to touch the
     * control.
     */
    private static void setLayoutXLater( final Control theControl, final double x )
    {
        Platform.runLater( new Runnable() {
            public void run()
            {
                theControl.setLayoutX( x );
            }
        } );
    }


    public static void showError( String titleMsg, String errorMsg )
    {
        showError( titleMsg, null, errorMsg );
    }


    /**
     * oneWordHeading becomes the window title and title becomes the header text. The two-argument
     * overload passes a null header.
     */
    public static void showError( final String oneWordHeading, final String title, final String msg )
    {
        Runnable toDo = new Runnable() {
            public final void run()
            {
                Alert alert = new Alert( AlertType.ERROR );
                alert.setTitle( oneWordHeading );
                alert.setHeaderText( title );
                alert.setContentText( msg );
                alert.showAndWait();
            }
        };
        // On the FX thread this blocks until the dialog is closed. From other threads it returns
        // at once.
        if ( Platform.isFxApplicationThread() )
        {
            toDo.run();
        }
        else
        {
            Platform.runLater( toDo );
        }
    }


    public static void showInfo( final String title, final String msg )
    {
        // Like showError, this only blocks when called on the FX thread.
        Runnable toDo = new Runnable() {
            public final void run()
            {
                Alert alert = new Alert( AlertType.INFORMATION );
                alert.setTitle( title );
                alert.setHeaderText( null );
                alert.setContentText( msg );
                alert.showAndWait();
            }
        };
        if ( Platform.isFxApplicationThread() )
        {
            toDo.run();
        }
        else
        {
            Platform.runLater( toDo );
        }
    }

}
