/*
 * Serves one connected status client with a line-based text console. processCommands first writes
 * a status report, then loops: it writes a prompt, reads a line and dispatches it, until the
 * stream ends, quit is entered, an IOException escapes, or the inherited stopped flag is set.
 * Reports read the BackupStatus and FileEntryRegistry singletons, and several commands act on the
 * process itself through abort requests, System.exit or a relaunch. The socket type given at
 * construction decides whether dumpwatcher and runprofile do anything. Replies use CRLF line
 * endings and are encoded with the platform default charset through String.getBytes().
 */
package com.velronia.syncrify.client;

import logging.Logger;

import com.velronia.crypto.FileUtils;
import util.Tokenizer;
import app.util.OsUtils;
import com.velronia.archive.CommonUtils;
import com.velronia.commons.util.FormatUtil;
import com.velronia.status.StatusClient;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Iterator;

/**
 * A strictly monitoring class for now.
 *
 */
public final class MonitorSession extends StatusClient
{
    /**
     * Server type this session was accepted on. Only when it equals
     * StatusServerManager.StatusServerType.THIRD_KIND do dumpwatcher and runprofile produce
     * output; otherwise they are silently ignored.
     */
    private int			socketType;
    
    public MonitorSession(Socket clientSocket,int ssType)
    {
        // Socket handling is left to StatusClient; this class works with the reader and stream
        // handed to processCommands.
        super(clientSocket);
        this.socketType		= ssType;
    }

    /**
     * Builds the whole report in memory, then sends it with one write and one flush. An
     * IOException is only logged here and never reaches the command loop. With no backup running,
     * the job section shrinks to a single line.
     */
    @Override
    protected final void printStatus(OutputStream out)
    {
        StringBuffer		data = new StringBuffer(512);
        String				NL = "\r\n";
        
        data.append(NL);
        data.append("---------------------------------------").append(NL);
        data.append("            Current Time: ").append(FileUtils.formatDateTime(System.currentTimeMillis())).append(NL);
        data.append("    Client running since: ").append(FileUtils.formatDateTime(BackupStatus.getInstance().getStartTime())).append(NL);
        data.append("       Total free memory: ").append(CommonUtils.getFreeMemory()).append(NL);
        data.append("  Total allocated memory: ").append(CommonUtils.getTotalMemory()).append(NL);
        data.append("        Total max memory: ").append(CommonUtils.getMaxMemory()).append(NL);
        data.append("             Temp folder: ").append(System.getProperty("java.io.tmpdir")).append(NL);
        // Shown as processed/total, where total is processed plus pending; for example, 30
        // processed and 10 pending print 30/40.
        data.append("     Total Http requests: ").append(BackupStatus.getInstance().getProcessedHttpRequests()).append("/").append(BackupStatus.getInstance().getProcessedHttpRequests() + BackupStatus.getInstance().getPendingHttpRequests()).append(NL);

        data.append("------------ JOB DETAILS --------------").append(NL);

        if(BackupStatus.getInstance().isBackupRunning() )
        {
                data.append("        Top level folder: ").append(BackupStatus.getInstance().getTopLevelFolder()).append(" (").append(BackupStatus.getInstance().getTopLevelFolderNumber()).append(" of ").append(BackupStatus.getInstance().getTopLevelFolderCount()).append(")").append(NL);
                // While the scan is still running, the count is only what has been found so far,
                // so " and counting..." is appended until isScanComplete() is true.
                data.append("           Total folders: ").append(BackupStatus.getInstance().getTotalFolders()).append( (BackupStatus.getInstance().isScanComplete()?"":" and counting..."))
                							.append(NL);
                data.append("Processing folder number: ").append(BackupStatus.getInstance().getProcessingFolderNumber()).append(NL);
                data.append("       Processing folder: ").append(BackupStatus.getInstance().getProcessingFolder()).append(NL);
                data.append("             Total files: ").append(BackupStatus.getInstance().getTotalFiles()).append( (BackupStatus.getInstance().isScanComplete()?"":" and counting...")).append(NL);
                data.append("  Processing file number: ").append(BackupStatus.getInstance().getProcessingFileNumber()).append(NL);
                data.append("         Processing file: ").append(BackupStatus.getInstance().getProcessingFile()).append(NL);
                data.append("            Percent done: ").append(BackupStatus.getInstance().getPercentDone()).append("%").append(NL);
                data.append("     Worker thread count: ").append(BackupStatus.getInstance().getWorkerThreadCount()).append(NL);
                data.append("           Log file name: ").append(BackupStatus.getInstance().getLogFileName()).append(NL);
                data.append("          Status message: ").append(BackupStatus.getInstance().getStatusMessage()).append(NL);
           
        }
        else
        {
            data.append("Backup is not running").append(NL);
        }
            
        try
        {
            out.write(data.toString().getBytes());
            out.flush();
        }
        catch(IOException ex)
        {
            Logger.log(Logger.ERROR,this, "Unable to print status data to status client. " + ex.getMessage());
        }
    }
    
    
    /**
     * Sends the list of all files being monitored to the specified OutputStream
     * 
     * @param out
     */
    private void printMonitors(OutputStream out)
    {
    	StringBuffer	sb = new StringBuffer();
    	Iterator<FileTransferProgress>	iter = FileEntryRegistry.getInstance().entryIterator();
    	int				c = 0;
    	FileTransferProgress	f;
    	
    	// Entries are written in iterator order, each after a dashed separator and rendered by its
    	// toString(). c counts them for the footer, so an empty registry yields only the footer
    	// with "Total files: 0".
    	while(iter.hasNext())
    	{
    		f = iter.next();
    		sb.append("-----------------------------------------------------\r\n");
    		sb.append(f.toString()).append("\r\n");
    		
    		c++;
    	}
    	
    	sb.append("\r\n------------------");
    	sb.append("\r\nTotal files: " + c);
    	sb.append("\r\n------------------");
    	
        try
        {
            out.write(sb.toString().getBytes());
            out.flush();
        }
        catch(IOException ex)
        {
            Logger.log(Logger.ERROR,this, "Unable to write help data to status client. " + ex.getMessage());
        }    	
    }
    
    
    /**
     * Sends the help on available commands to the specified OutputStream
     * 
     * @param out
     */
    @Override
    protected final void printHelp(OutputStream out)
    {
        StringBuffer      data = new StringBuffer(512);
        String            NL = "\r\n";

        // This text is written by hand, so adding a command to processCommands does not change it.
        data.append("status -       Displays status of the client").append(NL);
        data.append("gc -           Run garbage collector").append(NL);
        data.append("terminate -    Terminate client. Will abort active job.").append(NL);
        data.append("abort -        Abort active job").append(NL);
        data.append("sbm -          Show block matching status").append(NL);
        data.append("quit -         Exit this client").append(NL);
        data.append("h -            Display help").append(NL);

        
        try
        {
            out.write(data.toString().getBytes());
            out.flush();
        }
        catch(IOException ex)
        {
            Logger.log(Logger.ERROR,this, "Unable to write help data to status client. " + ex.getMessage());
        }
    }

    /**
     * The null-read, quit and IOException paths call close(in, out) before returning. Leaving the
     * loop because stopped became true returns without closing. Terminate and a successful restart
     * end the whole JVM instead.
     */
    @Override
    protected final void processCommands(BufferedReader in, OutputStream out)
    {
        String        cmd;
        String        prompt;
        String		lastCommand = "";

        // Print current status to outputstream
        printStatus(out);
        
        // stopped is checked only before each prompt. A change made while readLine is blocked is
        // noticed only after the next line arrives or the read fails.
        while(!stopped)
        {
            try
            {
                prompt = "\r\nEnter command or h for help>";
                out.write(prompt.getBytes());
                out.flush();
                
                // Read the next command
                cmd = in.readLine();

                // No exception is thrown if there's no data to be read.
                // readLine returns either with a valid payload data, 
                // or with a NULL if the socket is broken.
                if(cmd == null)
                {
                    close(in, out);
                    return;
                }
                
                // An empty line repeats the last repeatable command, otherwise shows the status
                if(cmd.trim().length() == 0 )
                {
                	// Repeatable commands are status, sbm, env2tmp, getpaths, dumpwatcher, and any
                	// line starting with runprofile or env. For example, after "sbm" an empty line
                	// runs sbm again, while after "abort" or "gc" it runs status. A "runprofile
                	// ..." line is repeated with its arguments, so it requests another manual
                	// backup.
                	if(lastCommand.equals("status"))
               			cmd = lastCommand;
                	else if( lastCommand.equals("sbm"))
                		cmd = lastCommand;
                	else if( lastCommand.equals("env2tmp"))
                		cmd = lastCommand;
                	else if( lastCommand.equals("getpaths"))
                		cmd = lastCommand;
                	else if( lastCommand.equals("dumpwatcher"))
                		cmd = lastCommand;
                	else if( lastCommand.startsWith("runprofile"))
                		cmd = lastCommand;
                	else if( lastCommand.startsWith("env"))
                		cmd = lastCommand;
                	else 
                		cmd = "status";
                }
                
                // Stored after the substitution above, so a repeated command stays repeatable for
                // further empty lines. Commands are matched untrimmed and case-sensitively, so "
                // status" falls through to the final else, which also prints the status.
                lastCommand = cmd;

                // Print the status
                if(cmd.equals("status"))
                {
                    printStatus(out);
                }
                // Client is no longer monitoring
                else if(cmd.equals("quit"))
                {
                    close(in, out);
                    return;
                }
                else if(cmd.equals("gc"))
                {
                	this.runGc(out);
                }
                // Aborts an active job
                else if(cmd.equals("abort"))
                {
                    String  status;
                    
                    if(BackupStatus.getInstance().isBackupRunning())
                    {
                    	// Only sets a flag on the shared BackupStatus. Nothing here waits for the
                    	// job to stop, hence "Please wait" in the reply.
                    	BackupStatus.getInstance().setAbortRequested(true);
                        status = "Abort request sent. Please wait...";
                    }
                    else
                    {
                        status = "No active backup in progress. Cannot abort.";
                    }

                    try
                    {
                        out.write(status.getBytes());
                        out.flush();
                    }
                    catch(IOException ex)
                    {
                        Logger.log(Logger.ERROR,this, "Unable to print status data to status client. " + ex.getMessage());
                    }
                }                
                // Terminates the client, aborting any active job.
                else if(cmd.equals("terminate"))
                {
                    // The suffix records in the log whether a running backup is cut off.
                    // System.exit(0) then ends the process without calling close(in, out).
                    String  status = BackupStatus.getInstance().isBackupRunning()?". Aborting active backup.":".";
                    Logger.log(Logger.INFO,this, "Terminating client. Request received to monitoring client from " + this.getClientAddress() + status);
                    System.exit(0);
                }
                else if(cmd.equals("env2tmp"))
	            {
                     saveEnvironmentToTemp(out);
	            }
	             // Write status of the 'sbm' 
                else if(cmd.equals("sbm"))
                {
                    printMonitors(out);
                }
                // Prints help
                else if(cmd.equals("h"))
                {
                    printHelp(out);
                }
                else if(cmd.equals("restart"))
                {
                	// Log whether an active backup is being aborted
                    String  status = BackupStatus.getInstance().isBackupRunning()?". Aborting active backup.":".";
                    Logger.log(Logger.INFO,this, "Restarting client. Request received to monitoring client from " + this.getClientAddress() + status);

                    // The process exits only when the relauncher reports success. On failure, the
                    // error is logged, nothing is written back to the client, and the session
                    // continues at the next prompt.
                    if(ClientRelauncher.getInstance().relaunch()) {
                    	System.exit(0);
                    }else {
                        Logger.log(Logger.INFO,this, "Unable to restart. Error: " + ClientRelauncher.getInstance().getLastError());
                    }
                }
                else if(cmd.equals("getpaths"))
                {
                	StringBuffer sb = new StringBuffer();
                	// Lines in this reply end with FileUtils.lineSeparator rather than the CRLF
                	// used by the other replies.
                	sb.append("JVM Path:          " + ClientEnvironment.getInstance().getJvmPath(null)).append(FileUtils.lineSeparator);
                	sb.append("Data Folder:       " + ClientEnvironment.getInstance().getConfigFolder()).append(FileUtils.lineSeparator);
                	sb.append("Temp Directory:    " + System.getProperty("java.io.tmpdir")).append(FileUtils.lineSeparator);
                	sb.append("Current Directory: " + System.getProperty("user.dir")).append(FileUtils.lineSeparator);
                	sb.append("User's home dir:   " + System.getProperty("user.home")).append(FileUtils.lineSeparator);
                	sb.append("Root directories:  " + FormatUtil.join(File.listRoots(),",")).append(FileUtils.lineSeparator);
                	
                	// The executable path line is added only when OsUtils.isMac() reports macOS.
                	if(OsUtils.isMac())
                	{
                		MacServiceInstaller m = new MacServiceInstaller();
                		sb.append("Exe Path on Mac:   " + m.getExePath()).append(FileUtils.lineSeparator);	
                	}
                	
	                try
	                {
	                     out.write(sb.toString().getBytes());
	                     out.flush();
	                }
	                catch(IOException ex)
	                {
	                     Logger.log(Logger.ERROR,this, "Unable to write help data to status client. " + ex.getMessage());
	                }
                }
                else if(cmd.equals("regservice"))
                {
                	// true registers the service and false unregisters it. Both share
                	// sendServiceRegistration, whose write failures end the session through the
                	// catch below.
                	sendServiceRegistration(out, true);
                }
                else if(cmd.equals("unregservice"))
                {
                	sendServiceRegistration(out, false);
                }   
                else if( cmd.equals("dumpwatcher"))
                {
                	if(this.socketType == StatusServerManager.StatusServerType.THIRD_KIND)
                	{
                		out.write(com.velronia.syncrify.client.syncribox.SyncriBoxMain.getInstance().getExecutorStatus().getBytes());
                		out.flush();
                	}
                }
                else if( cmd.equals("tdump"))
                {
                    printThreadDump(out);
                }
                else if( cmd.equals("tdump2file"))
                {
                    saveThreadDumpToFile(out);
                }
                else if( cmd.startsWith("dir "))
                {
                	listDirectory(out, cmd);
                }
                else if( cmd.startsWith("runprofile"))
                {
                	if(this.socketType == StatusServerManager.StatusServerType.THIRD_KIND)
                	{
                		// The remainder after the keyword, leading space included. For example,
                		// "runprofile a|b" gives " a|b", and a bare "runprofile" gives an empty
                		// string.
                		String s = cmd.substring("runprofile".length());

                		if(com.velronia.syncrify.client.syncribox.SyncriBoxMain.getInstance() == null)
                			out.write("Singleton is null. \r\n".getBytes());
                		else
                		{
	                		if( s == null ||  s.trim().isEmpty())
	                		{
	                			// With no arguments, both values are null. continue jumps back to
	                			// the prompt without any reply text and without reaching the flush
	                			// below.
	                			com.velronia.syncrify.client.syncribox.SyncriBoxMain.getInstance().runManualBackup(null, null);
	                			continue;
	                		}
	                		else
	                		{
	                			// The remainder is tokenized with "|" as the delimiter, and tokens
	                			// 0 and 1 are passed on. A null result is reported as "Request
	                			// sent"; any other string is written back as-is. Reusing cmd for
	                			// the result does not affect lastCommand, which was stored
	                			// earlier.
	                			Tokenizer pp = new Tokenizer(s, "|");
	                		
	                			if((cmd = com.velronia.syncrify.client.syncribox.SyncriBoxMain.getInstance().runManualBackup(pp.get(0), pp.get(1))) == null)
	                				out.write("Request sent\r\n".getBytes());
	                			else
	                				out.write(cmd.getBytes());
	                		}
                		}
                		out.flush();
                	}
                }
                else if( cmd.startsWith("env"))
                {
                	printEnvironment(out, cmd);
                }
                else
                {
                    // Unrecognized input falls back to the status report rather than an error
                    // message.
                    printStatus(out);
                }
            }
            catch(IOException ex)
            {
                // Any IOException not caught inside a command's own block ends the session after
                // closing the streams.
                close(in, out);
                return;
            }
        }
    }

    
	/**
	 * Passes regAction straight to SyncriBoxInstaller.install and reports the outcome as one line
	 * with no trailing newline. Write failures propagate to processCommands, which then closes the
	 * session.
	 */
	private static void sendServiceRegistration(OutputStream out, boolean regAction) throws IOException 
	{
		SyncriBoxInstaller si = new SyncriBoxInstaller();
		String status = null;
		
		if(si.install(regAction))
			status = regAction ? "Request sent to register SyncriBox" : "Request sent to unregister SyncriBox";
		else
			status = "Unable to register/unregister. " + si.getLastError();

		out.write(status.getBytes());
		out.flush();
	}    
	
}
