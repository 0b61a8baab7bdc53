/*
 * Starts the ApplicationStarter class from AppLauncher.jar in the patches folder as a separate
 * Java process, and, as an Ant BuildListener, echoes build, target and task events and logged
 * messages to standard output. launchApplication builds the command line, sets the working
 * directory, and then empties the child's output and error streams on background threads. The
 * shuttingDown flag is shared state that ShutdownManager sets before a graceful shutdown.
 */
package com.velronia.sradef.util;

import com.velronia.commons.util.GenericUtils;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.config.StaticConfig;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.apache.tools.ant.BuildEvent;
import org.apache.tools.ant.BuildListener;

/**
 * Ant build listener that prints build progress to the console. It can also start the
 * main application from AppLauncher.jar in the patches folder.
 */
public final class AppLauncher implements BuildListener {

	/**
	 * Set to true by ShutdownManager.scheduleGracefulShutdown just before its shutdown thread
	 * starts.
	 */
	public static boolean shuttingDown = false;
	
    /** Creates a new instance of AppLauncher */
    public AppLauncher() {}

    /**
     * Returns without starting anything when the jar is missing, never waits for the child to
     * finish, and prints spawn failures to standard error instead of throwing them.
     */
    public static void launchApplication(){

        String starterName = "AppLauncher.jar";
        File file = new File( StaticConfig.getInstance().getPatchesFolder(), starterName );
        if ( !file.exists() ) {
            System.out.println("patches/" + starterName + " file was not found. Cannot start the application.");
            return;
        }

        // The custom.jvm.path system property overrides the jvmPath setting; the value is run as
        // the command itself, so it must name the java executable, not a JDK folder.
        String javaHome = System.getProperty("custom.jvm.path", AppConfig.getInstance().getStringValue("jvmPath"));
        // Passing an array to exec keeps each element a single argument, so a jar path with spaces
        // is not split.
        final String[] cmds = new String[4];
        cmds[0] = javaHome;
        cmds[1] = "-cp";
        cmds[2] = file.getAbsolutePath();
        cmds[3] = "com.velronia.sradef.util.ApplicationStarter";
        
        try {
            String data = StaticConfig.getInstance().getDataFolder();
            System.out.println("Command line = " + GenericUtils.join(cmds, " "));
            System.out.println("Current directory: " + data);
            Process proc;
            // A null environment makes the child inherit this process's environment; without a
            // data folder the child runs in this process's working directory.
            if ( data == null || data.trim().length() <= 0 ) proc = Runtime.getRuntime().exec( cmds, null );
            else proc = Runtime.getRuntime().exec( cmds, null, new File(data) );
            // Both pipes are read because a child that fills an unread pipe buffer blocks on its
            // next write.
            drain( proc.getInputStream() );
            drain( proc.getErrorStream() );
        }
        catch (IOException ex) {
            System.err.println("Could not spawn Engine Starter. " + ex.getMessage() );
        }
    }

	/**
	 * Reads and discards bytes until end of stream, then closes it; the daemon thread does not
	 * keep this JVM alive.
	 */
	private static void drain(final InputStream in){
		Thread t = new Thread() {
			public void run() {
				byte[] buf = new byte[1024];
				try { while ( in.read(buf) != -1 ) { } }
				catch (IOException ex) { }
				finally { try { in.close(); } catch (IOException ex) { } }
			}
		};
		t.setDaemon(true);
		t.start();
	}

	public final void buildFinished(BuildEvent event){
		System.out.println("Build finished - " + event.getMessage());
	}

	public final void buildStarted(BuildEvent event){
		System.out.println("Build started - " + event.getMessage());
	}

	/**
	 * Every message is printed whatever its priority.
	 */
	public final void messageLogged(BuildEvent event){
		System.out.println("ANT message - " + event.getMessage());
	}

	public final void targetFinished(BuildEvent event){
		System.out.println("Target finished - " + event.getTarget().getName());
	}

	public final void targetStarted(BuildEvent event){
		System.out.println("Target started - " + event.getTarget().getName());
	}

	public final void taskFinished(BuildEvent event){
		System.out.println("Task finished - " + event.getTask().getTaskName());
	}

	public final void taskStarted(BuildEvent event){
		System.out.println("Task started - " + event.getTask().getTaskName());
	}
    
}
