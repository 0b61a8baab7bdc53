/*
 * Serves one status-client socket as a text console. processCommands prints the status, then
 * loops: it writes a prompt, reads a line and dispatches it, until quit, a disconnect, an I/O
 * error or the inherited stopped flag ends the loop. Output is built from the BackupStatus
 * singleton, the WatcherRegistry and the client environment, and is written as raw bytes. The mode
 * given at construction gates dumpwatcher and runprofile, which only act when it equals
 * StatusServer.ServerMode.MODE_THREE. The terminate command, and a restart that succeeds, end the
 * whole process through System.exit.
 */
package com.velronia.syncrify.client;

import com.velronia.commons.util.FormatUtil;
import com.velronia.archive.CommonUtils;
import com.velronia.logging.Logger2;
import com.velronia.syncrify.client.syncribox.SyncriBoxMain;
import com.velronia.status.StatusClient;
import com.velronia.crypto.FileUtils;
import app.util.OsUtils;
import util.Tokenizer;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Iterator;

/**
 * Answers the commands typed into a status client connection.
 */
public final class StatusClientHandler extends StatusClient {

    /**
     * Server mode; some commands only work in one mode.
     */
    private int mode=0;  

    /**
     * Passes the socket to StatusClient and keeps serverMode, which processCommands compares
     * against MODE_THREE.
     */
    public StatusClientHandler( Socket clientSocket, int serverMode ) {
        super( clientSocket );
        mode = serverMode;
    }

    @Override
    protected final void printStatus( OutputStream out ){
        StringBuffer retval = new StringBuffer( 512 );
        String NL = "\r\n";

        // Add details about memory usage to the status.
        retval.append( NL );
        retval.append( "---------------------------------------" ).append( NL );
        // Both times go through FileUtils.formatDateTime; the start time is the one held by
        // BackupStatus.
        retval.append( "            Current Time: " ).append( FileUtils.formatDateTime( System.currentTimeMillis() )).append( NL );
        retval.append( "    Client running since: " ).append( FileUtils.formatDateTime( BackupStatus.getInstance().getStartTime() )).append( NL );
        retval.append( "       Total free memory: " ).append( CommonUtils.getFreeMemory() ).append( NL );
        retval.append( "  Total allocated memory: " ).append( CommonUtils.getTotalMemory() ).append( NL );
        retval.append( "        Total max memory: " ).append( CommonUtils.getMaxMemory() ).append( NL );
        retval.append( "             Temp folder: " ).append( System.getProperty("java.io.tmpdir") ).append( NL );
        // Prints processed/total, where the total is processed plus pending, e.g. 40 processed and
        // 10 pending prints 40/50.
        retval.append( "     Total Http requests: " ).append( BackupStatus.getInstance().getProcessedHttpRequests() ).append( "/" ).append( BackupStatus.getInstance().getProcessedHttpRequests() + BackupStatus.getInstance().getPendingHttpRequests()).append( NL );

        retval.append( "------------ JOB DETAILS --------------" ).append( NL );
        // Job details appear only while a backup is running; otherwise a single line says none is.
        if( BackupStatus.getInstance().isBackupRunning() ) {
            retval.append( "        Top level folder: " ).append( BackupStatus.getInstance().getTopLevelFolder()).append( " (" ).append( BackupStatus.getInstance().getTopLevelFolderNumber()).append( " of " ).append( BackupStatus.getInstance().getTopLevelFolderCount()).append(")").append( NL );
            // The " and counting..." suffix marks totals that are still growing because the folder
            // scan has not completed.
            retval.append( "           Total folders: " ).append( BackupStatus.getInstance().getTotalFolders()).append( BackupStatus.getInstance().isScanComplete()?"":" and counting...").append( NL );
            retval.append( "Processing folder number: " ).append( BackupStatus.getInstance().getProcessingFolderNumber()).append( NL );
            retval.append( "       Processing folder: " ).append( BackupStatus.getInstance().getProcessingFolder()).append( NL );
            retval.append( "             Total files: " ).append( BackupStatus.getInstance().getTotalFiles()).append( BackupStatus.getInstance().isScanComplete()?"":" and counting...").append( NL );
            retval.append( "  Processing file number: " ).append( BackupStatus.getInstance().getProcessingFileNumber()).append( NL );
            retval.append( "         Processing file: " ).append( BackupStatus.getInstance().getProcessingFile()).append( NL );
            retval.append( "            Percent done: " ).append( BackupStatus.getInstance().getPercentDone()).append( "%" ).append( NL );
            retval.append( "     Worker thread count: " ).append( BackupStatus.getInstance().getWorkerThreadCount() ).append( NL );
            retval.append( "           Log file name: " ).append( BackupStatus.getInstance().getLogFileName() ).append( NL );
            retval.append( "          Status message: " ).append( BackupStatus.getInstance().getStatusMessage() ).append( NL );
        } else 
            retval.append( "Backup is not running" ).append( NL );

        try {
            // getBytes encodes with the platform default charset.
            out.write(retval.toString().getBytes());
            out.flush();
        } catch( IOException e ) {
            // A failed write is only logged at level 40000; the exception does not reach
            // processCommands.
            Logger2.log( 40000, this, "Unable to print status data to status client. " + e.getMessage() );
        }
    }

    /**
     * Writes each watched folder from the WatcherRegistry iterator using its toString, then a
     * count that goes up by one per folder returned.
     */
    private void printMonitors( OutputStream out ){
        StringBuffer data = new StringBuffer();
        int totalFiles = 0;

        WatchedFolder f;
        for( Iterator<WatchedFolder> i = WatcherRegistry.getInstance().getWatchedFolders(); i.hasNext(); ){
            f = i.next();
            data.append( "-----------------------------------------------------\r\n" );
            data.append( f.toString() ).append( "\r\n" );
            totalFiles++;
        }
        data.append( "\r\n------------------" );
        data.append( "\r\nTotal files: " ).append( totalFiles );
        data.append( "\r\n------------------" );
        try {
            out.write(data.toString().getBytes());
            out.flush();            
        } catch( IOException e ) {
            Logger2.log( 40000, this, "Unable to write help data to status client. " + e.getMessage() );
        }        
    }

    /**
     * Lines are delimited by \r\n.
     */
    @Override
    protected final void printHelp( OutputStream out ){
        // The help text lists only part of what processCommands accepts; restart, getpaths,
        // regservice, unregservice, dumpwatcher, tdump, tdump2file, env2tmp, dir and env are
        // handled but not listed here.
        StringBuffer data = new StringBuffer(512);
        String NL = "\r\n";

        data.append( "status -       Displays status of the client" ).append( NL );
        data.append( "gc -           Run garbage collector" ).append( NL );
        data.append( "terminate -    Terminate client. Will abort active job." ).append( NL );
        data.append( "abort -        Abort active job" ).append( NL ); 
        data.append( "sbm -          Show block matching status" ).append( NL );
        data.append( "quit -         Exit this client" ).append( NL );
        data.append( "h -            Display help" ).append( NL );
        try {
            out.write(data.toString().getBytes());
            out.flush();            
        } catch( IOException e ) {
            Logger2.log( 40000, this, "Unable to write help data to status client. " + e.getMessage() );
        }
    }

    /**
     * Returns after a quit command or when the client disconnects.
     * 
     * @param in
     * @param out
     */
    @Override
    protected final void processCommands( BufferedReader in, OutputStream out ) {
        // The prompt begins with \r\n so it starts on a fresh line after the previous output.
        String cmd, prompt = "\r\n" + "Enter command or h for help>";
        String lastCmd = "";

        // Status is printed once on connect, before the first prompt.
        printStatus(out);

        try{
            // stopped is inherited from StatusClient, and the loop checks it only before each
            // prompt.
            while( !stopped ){

                out.write( prompt.getBytes() );
                out.flush();

                // readLine returns null at end of stream, which is how a client disconnect shows
                // up here.
                cmd = in.readLine();
                
                // Client disconnected. Close this socket.
                if( cmd == null ){
                    close(in, out);
                    return;
                } 
                
                // An empty line repeats some of the commands, otherwise shows status
                if( cmd.trim().length() == 0 ){
                    // An empty line reruns the previous command when it was status, sbm, env2tmp,
                    // getpaths or dumpwatcher, or began with runprofile or env; after any other
                    // command, or at the start, it becomes status. E.g. after "env PATH", pressing
                    // Enter runs "env PATH" again.
                    if( lastCmd.equals( "status" ))
                        cmd = lastCmd;
                    else if( lastCmd.equals( "sbm" )) 
                        cmd = lastCmd;
                    else if( lastCmd.equals( "env2tmp" ))
                        cmd = lastCmd;
                    else if( lastCmd.equals( "getpaths" ))
                        cmd = lastCmd;                    
                    else if( lastCmd.equals( "dumpwatcher" ))
                        cmd = lastCmd;                            
                    else if( lastCmd.startsWith( "runprofile" ))
                        cmd = lastCmd;         
                    else if( lastCmd.startsWith( "env" ))
                        cmd = lastCmd;
                    else 
                        cmd = "status";
                }
                // lastCmd stores the resolved command, so pressing Enter repeatedly keeps
                // repeating it.
                lastCmd = cmd;
                
                // Commands are matched exactly and case-sensitively, except dir, runprofile and
                // env, which match by prefix; anything unrecognised falls through to printStatus
                // at the end of the chain.
                if( cmd.equals("status")) printStatus( out );
                else if( cmd.equals("quit")) {
                    close( in, out );
                    return;
                } 
                else if( cmd.equals("gc")) runGc( out );
                else if( cmd.equals("abort")) if( BackupStatus.getInstance().isBackupRunning() ) {
                    // Only sets the abort flag in BackupStatus; the running job has to notice it,
                    // so the reply asks the user to wait.
                    BackupStatus.getInstance().setAbortRequested(true);
                    try{
                        out.write( "Abort request sent. Please wait...".getBytes() );
                        out.flush();            
                    } catch( IOException e ) {
                        Logger2.log( 40000, this, "Unable to print status data to status client. " + e.getMessage() );
                    }                
                } else try {                    
                    // This else belongs to the isBackupRunning test, not to the command chain, and
                    // answers abort when no backup is running.
                    out.write( "No active backup in progress. Cannot abort.".getBytes() );
                    out.flush();            
                } catch( IOException e ) {
                    Logger2.log( 40000, this, "Unable to print status data to status client. " + e.getMessage() );
                }               
                else if( cmd.equals( "terminate" )){
                    // The suffix only records whether a backup was running; System.exit then ends
                    // the process, so no reply is written to the client.
                    String msg = ( BackupStatus.getInstance().isBackupRunning() ) ? ". Aborting active backup." : ".";
                    Logger2.log( 20000, this, "Terminating client. Request received to monitoring client from " +  getClientAddress() + msg );                     
                    System.exit( 0 );
                }
                else if( cmd.equals( "env2tmp" )) printEnvToTemp( out );
                else if( cmd.equals( "sbm" ) ) printMonitors( out );
                else if( cmd.equals( "h" ) ) printHelp( out );
                else if( cmd.equals( "restart" )){
                    String msg = ( BackupStatus.getInstance().isBackupRunning() ) ? ". Aborting active backup." : ".";
                    Logger2.log( 20000, this, "Restarting client. Request received to monitoring client from " +  getClientAddress() + msg );
                    
                    // The process exits only when RestartManager reports success; on failure the
                    // error is logged and the loop continues without a message to the client.
                    if( RestartManager.getInstance().restart()) System.exit(0);
                    else Logger2.log( 20000, this, "Unable to restart. Error: " +  RestartManager.getInstance().getLastError() );
                }
                else if( cmd.equals( "getpaths" ))
                    try {
                        StringBuffer buffer = new StringBuffer();
                        // These lines end with FileUtils.lineSeparator rather than the \r\n used
                        // elsewhere in this class.
                        buffer.append( "JVM Path:          " ).append( ClientEnvironment.getInstance().getJvmPath(null) ).append( FileUtils.lineSeparator );
                        buffer.append( "Data Folder:       " ).append( ClientEnvironment.getInstance().getConfigFolder() ).append( FileUtils.lineSeparator );
                        buffer.append( "Temp Directory:    " ).append( System.getProperty( "java.io.tmpdir" )).append( FileUtils.lineSeparator );
                        buffer.append( "Current Directory: " ).append( System.getProperty( "user.dir" )).append( FileUtils.lineSeparator );
                        buffer.append( "User's home dir:   " ).append( System.getProperty( "user.home" )).append( FileUtils.lineSeparator );
                        // File.listRoots gives the file system roots, which are joined with
                        // commas.
                        buffer.append( "Root directories:  " ).append( FormatUtil.join( File.listRoots(), "," )).append( FileUtils.lineSeparator );
                        if( OsUtils.isMac() ){
                            MacExecutableFinder mefinder = new MacExecutableFinder();
                            // Only on macOS is the executable path resolved through
                            // MacExecutableFinder and added.
                            buffer.append( "Exe Path on Mac:   " ).append( mefinder.getPath(MacExecutableFinder.MacExecutableType.EXECUTABLE ) ).append( FileUtils.lineSeparator );
                        }
                        out.write( buffer.toString().getBytes() );
                        out.flush();            
                    } catch( IOException e ) {
                        Logger2.log( 40000, this, "Unable to write help data to status client. " + e.getMessage() );
                    }     
                else if( cmd.equals( "regservice" ))
                    sendServiceRequest( out, true );
                else if( cmd.equals( "unregservice" ))
                    sendServiceRequest( out, false );        
                else if( cmd.equals( "dumpwatcher" )){
                    // Outside MODE_THREE this command writes nothing, and the next prompt follows
                    // directly.
                    if( mode == StatusServer.ServerMode.MODE_THREE ){
                        out.write(SyncriBoxMain.getInstance().dumpWatcher().getBytes());
                        out.flush();
                    }
                }
                else if( cmd.equals("tdump")) printThreadDump( out );                
                else if( cmd.equals("tdump2file")) printThreadDumpToFile( out );
                else if( cmd.startsWith("dir ")) changeDirectory( out, cmd );
                else if( cmd.startsWith("runprofile")){
                    
                    // continue skips the flush at the end of this branch and goes straight back to
                    // the prompt.
                    if( mode != StatusServer.ServerMode.MODE_THREE ) continue;
                    
                    // Drops the 10-character "runprofile" prefix, so "runprofile a|b" leaves "
                    // a|b" holding the parameters.
                    String cmdPart = cmd.substring( 10 ); 
                    if( SyncriBoxMain.getInstance() ==null )
                        out.write( "Singleton is null. \r\n".getBytes());
                    else{
                        if( cmdPart == null || cmdPart.trim().isEmpty() ){
                            // Command does not have extra parameters. Just run the backup normally.
                            SyncriBoxMain.getInstance().runProfile( null, null );
                            // Runs with no parameters and returns to the prompt without writing a
                            // reply.
                            continue;
                        }
                        
                        // Parameters are separated by '|'
                        Tokenizer t = new Tokenizer( cmdPart, "|" );
                        // Tokens 0 and 1 of the '|'-split remainder go to runProfile, and its
                        // result replaces cmd; null means the request was sent, otherwise the text
                        // is echoed. lastCmd is already set, so this does not change what an empty
                        // line repeats.
                        cmd = SyncriBoxMain.getInstance().runProfile(t.getToken(0), t.getToken(1));
                        
                        if( cmd == null )
                            out.write( "Request sent\r\n".getBytes());
                        else
                            out.write( cmd.getBytes());
                    }
                    out.flush();
                } else if( cmd.startsWith("env")) printEnvironment( out, cmd );
                else printStatus( out );
            }
        }catch( IOException e ){
            // Any IOException from reading or writing closes the streams and ends the session.
            close( in, out );
            return;
        }
    }
    
    
    /**
     * Sends request to register OR unregister this program as a service
     * @param out OutputStream
     * @param isRegister true to register, false to unregister.
     * @throws IOException
     */
    private static void sendServiceRequest( OutputStream out, boolean  isRegister ) throws IOException {
        // The reply depends on requestRegistration's boolean result and, when it fails, on
        // getLastError.
        ServiceRegistrar sr = new ServiceRegistrar();
        boolean result = sr.requestRegistration( isRegister );
        String retval;
        if( result )
            retval = isRegister?"Request sent to register SyncriBox":"Request sent to unregister SyncriBox";
        else 
            retval = "Unable to register/unregister. " + sr.getLastError();
        
        // Unlike the print methods, a write error here propagates to processCommands, whose catch
        // closes the session.
        out.write(retval.getBytes());
        out.flush();
    }
    
}
