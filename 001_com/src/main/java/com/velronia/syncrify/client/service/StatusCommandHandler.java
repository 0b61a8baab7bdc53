package com.velronia.syncrify.client.service;

import app.crypt.HostInfo;
import com.velronia.syncrify.client.MacServiceInstaller;
import com.velronia.syncrify.client.ClientEnvironment;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.Socket;

import com.velronia.crypto.Base64Codec;
import app.sysutil.CommandExecutor;
import com.velronia.crypto.FileUtils;
import app.util.OsUtils;
import com.velronia.version.BuildInfo;
import logging.Logger;
import com.velronia.status.StatusClient;
import fileops.FileAccessChecker;
import com.velronia.archive.CommonUtils;
import com.velronia.commons.util.FormatUtil;

public final class StatusCommandHandler extends StatusClient {

	public StatusCommandHandler (Socket clientSocket) {
		super (clientSocket);
	}
	
	/**
	 * @return true when the file can be read; otherwise false, with the problem added to error
	 */
	private static boolean canAccessFile (File file, StringBuffer error) {
		String problem = FileAccessChecker.checkFileAccess (file);
		if (problem != null) {
			error.append (problem);
		}
		return problem == null;
	}

	private File resolvePath (String command, boolean base64Encoded) {
		String fileName;
		if (base64Encoded) {
			fileName = command.substring (8).trim ();

			try {
				fileName = new String (Base64Codec.decode (fileName.toCharArray ()), "UTF-8");
			} catch (UnsupportedEncodingException e) {
				Logger.log (Logger.ERROR, this, "UTF-8 is not supported. Very strange. "+e.getMessage ());
			}
			
		} else {
			fileName = command.substring (4).trim ();
		}
		
		return new File (fileName);
	}

	/**
	 * Writes the number of entries in a given folder.
	 * -2 Folder does not exist.
	 * -1 Folder exists but its contents cannot be listed.
	 * Otherwise the number of files/folders in the given folder.
	 */
	private void writeDirectoryListing (OutputStream os, String command, boolean base64Encoded) throws IOException {
		String data = null;
		String NL = "\r\n";
		
		if (!HostInfo.isLocalIp (getClientAddress ())) {
			data = "You cannot run this command from machine other than localhost."; 
			os.write(data.getBytes ());
			os.flush ();
			return;
		}

		if (command != null && command.length () <= 4) {
			data = "Insufficient data."; 
			os.write(data.getBytes ());
			os.flush ();
			return;
		}
					
		String systemName = System.getProperty("user.name");
		File file = resolvePath (command, base64Encoded);
		
		if (!file.exists ()) {
			data = NL+"-2"+"|"+systemName+NL;
			
		} else {
			File files[] = file.listFiles ();
			if (files == null) {
				data = NL+"-1"+"|"+systemName+NL;
				
			} else {
				data = NL+files.length+"|"+systemName+NL;
			}
		}

		os.write(data.getBytes ());
		os.flush ();
	}

	/**
	 * Checks whether a file or folder on the system can be accessed.
	 * -2 Folder/file does not exist.
	 * -1 Folder/file exists but cannot be accessed, followed by the reason.
	 * 1 Folder/file can be accessed.
	 */
	private void writeFileStatus (OutputStream os, String command, boolean base64Encoded) throws IOException {
		String data = null;
		String NL = "\r\n";
		
		if (!HostInfo.isLocalIp (getClientAddress ())) {
			data = "You cannot run this command from machine other than localhost."; 
			os.write(data.getBytes ());
			os.flush ();
			return;
		}

		if (command != null && command.length () <= 4) {
			data = "Insufficient data."; 
			os.write(data.getBytes ());
			os.flush ();
			return;
		}
					
		String systemName = System.getProperty("user.name");
		File file = resolvePath (command, base64Encoded);
		
		if (!file.exists ()) {
			data = NL+"-2"+"|"+systemName+NL;
			
		} else {
			StringBuffer sb = new StringBuffer ();
			boolean success = canAccessFile (file, sb);
			if (success) {
				data = NL+"1"+"|"+systemName+NL;
				
			} else {
				data = NL+"-1"+"|"+systemName+"|"+sb.toString()+NL;
			}
		}

		os.write(data.getBytes ());
		os.flush ();
	}
	
	@Override
	protected final void printStatus (OutputStream os) {
		StringBuffer data = new StringBuffer (512);
		
		String intervalAssociated = ServiceHelper.getInstance ().getServerUrl ();
		
		if (intervalAssociated == null || intervalAssociated.isEmpty ()) {
			intervalAssociated = "None Available";
		}

		//-- Build message
		String NL = "\r\n"; 
		
		data.append (NL);
		data.append ("---------------------------------------");data.append (NL);
		data.append ("            Current Time: ").append (FileUtils.formatDateTime(System.currentTimeMillis ())); data.append (NL);
		data.append ("    Client running since: ").append (FileUtils.formatDateTime(ServiceHelper.getInstance ().getStartTime ())); data.append (NL);
		data.append ("       Total free memory: ").append (CommonUtils.getFreeMemory ()); data.append (NL);
		data.append ("  Total allocated memory: ").append (CommonUtils.getTotalMemory ()); data.append (NL);
		data.append ("        Total max memory: ").append (CommonUtils.getMaxMemory ()); data.append (NL);
		data.append ("             Temp folder: ").append (System.getProperty ("java.io.tmpdir")); data.append (NL);
		data.append ("              Iterations: ").append (ServiceHelper.getInstance().getUpdateCount ()); data.append (NL);
		data.append ("            Build number: ").append (BuildInfo.getInstance ().getBuildNumber ());data.append (NL);
		data.append ("  Monitoring server host: ").append (intervalAssociated);data.append (NL);
				
		try {
			os.write (data.toString ().getBytes ());
			os.flush ();
			
		} catch (IOException ex) {
			Logger.log (Logger.ERROR, this, "Unable to print status data to status client. "+ex.getMessage ());
		}
	}
	
	@Override
	protected final void printHelp (OutputStream os) {		
		StringBuffer data = new StringBuffer (512);
		
		//-- Build message
		String NL = "\r\n"; 
		
		data.append ("status -       Displays status of the client");data.append (NL);
		data.append ("gc -           Run garbage collector");data.append (NL);
		data.append ("restart -      Restarts service");data.append (NL);
		data.append ("quit -         Exit this client");data.append (NL);
		data.append ("h -            Display help");data.append (NL);
				
		try {
			os.write (data.toString ().getBytes ());
			os.flush ();
			
		} catch (IOException ex) {
			Logger.log (Logger.ERROR, this, "Unable to write help data to status client. "+ex.getMessage ());
		}
	}
	
	
	@Override
	protected final void processCommands (BufferedReader br, OutputStream os) {

		String lastCommand = "";
		
		//-- print status when connection is first initiated
		printStatus (os);
		
		
		//-- listen for commands
		while (true) {
			String cmdSet = null;
			
			try {
				if (stopped) {
					break;
				}
				String prompt = "\r\nEnter command or h for help>";
				os.write (prompt.getBytes ());
				os.flush ();
				cmdSet = br.readLine ();
				
				if (cmdSet == null) {
					close(br, os);
					return;
				}
			
				if (cmdSet.trim ().length () == 0) {
					if (lastCommand.equals ("status")) {
						cmdSet = "status";
					} else if (lastCommand.equals ("sbm")) {
						cmdSet = "sbm";
					} else {
						cmdSet = "status";
					}
				}

				lastCommand = cmdSet;
				
				if (cmdSet.equals ("status")) {
					printStatus (os);
					
				} else if (cmdSet.equals ("quit")) {
					close(br, os);
					return;
					
				} else if (cmdSet.equals ("gc")) {
					runGc (os);
					
				} else if (cmdSet.equals ("restart")) {
					ServiceHelper.getInstance ().restartService ();
										
				} else if (cmdSet.equals ("h")) {
					printHelp (os);

				} else if (cmdSet.startsWith ("dir ")) {
					listDirectory (os, cmdSet);

					
				} else if (cmdSet.startsWith ("dls ")) {
					writeDirectoryListing (os, cmdSet, false);
					close(br, os);
					return;
	
				} else if (cmdSet.startsWith ("b64-dls ")) {
					writeDirectoryListing (os, cmdSet, true);
					close(br, os);
					return;

				} else if (cmdSet.startsWith ("fls ")) {
					writeFileStatus (os, cmdSet, false);
					close(br, os);
					return;
	
				} else if (cmdSet.startsWith ("b64-fls ")) {
					writeFileStatus (os, cmdSet, true);
					close(br, os);
					return;

				} else if (cmdSet.equals ("env")) {
					printEnvironment (os, cmdSet);

				} else if (cmdSet.equals ("getpaths")) {
					printPaths (os);
					
				} else if (cmdSet.equals ("env2tmp")) {
					saveEnvironmentToTemp (os);
					
				} else if (cmdSet.equals ("tdump")) {
					printThreadDump (os);
					
				} else if (cmdSet.equals ("tdump2file")) {
					saveThreadDumpToFile (os);
					
				} else if (cmdSet.startsWith ("setserver ")) {
					setServer (cmdSet, os);

				} else if (cmdSet.startsWith ("exec ")) {
					exec (cmdSet, os);
												
				} else {
					printStatus (os);
				}
					
			} catch (IOException e) {
				close(br, os);
				return;
			}
		}// end of while loop
	}

	private void printPaths (OutputStream os) {
		StringBuffer data = new StringBuffer ();
		
		data.append ("JVM Path:          ").append (ClientEnvironment.getInstance ().getJvmPath (null)).append (FileUtils.lineSeparator);
		data.append ("Data Folder:       ").append (ClientEnvironment.getInstance ().getConfigFolder ()).append (FileUtils.lineSeparator);
		data.append ("Temp Directory:    ").append (System.getProperty ("java.io.tmpdir")).append (FileUtils.lineSeparator);
		data.append ("Current Directory: ").append (System.getProperty ("user.dir")).append (FileUtils.lineSeparator);
		data.append ("User's home dir:   ").append (System.getProperty ("user.home")).append (FileUtils.lineSeparator);
		data.append ("Root directories:  ").append (FormatUtil.join (File.listRoots (), ",")).append (FileUtils.lineSeparator);
		
		if (OsUtils.isMac ()) {
			MacServiceInstaller installer = new MacServiceInstaller ();
			data.append ("Exe Path on Mac:   ").append (installer.getExePath ()).append (FileUtils.lineSeparator);
		}
		
		try {
			os.write (data.toString ().getBytes ());
			os.flush ();
			
		} catch (IOException e) {
			Logger.log (Logger.ERROR, this, "Unable to write help data to status client. "+e.getMessage ());
		}
	}

	private void setServer (String command, OutputStream os) throws IOException {
		if (!HostInfo.isLocalIp (getClientAddress ())) {
			os.write ("You cannot run this command from machine other than localhost.".getBytes ());
			os.flush ();
			return;
		}

		if (command != null && command.length () <= 10) {
			os.write ("Insufficient data.".getBytes ());
			os.flush ();
			return;
		}
		
		String server = command.substring (10).trim ();
		ServiceHelper.getInstance ().setServerUrl (server);
		printStatus (os);
	}

	private void exec (String command, OutputStream os) throws IOException {
		if (!HostInfo.isLocalIp (getClientAddress ())) {
			os.write ("You cannot run this command from machine other than localhost.".getBytes ());
			os.flush ();
			return;
		}

		if (command != null && command.length () <= 5) {
			os.write ("Insufficient data.".getBytes ());
			os.flush ();
			return;
		}
		
		CommandExecutor executor = new CommandExecutor ();
		String commandLine = command.substring (5).trim ();
		StringBuffer stdout = new StringBuffer ();
		StringBuffer stderr = new StringBuffer ();
		int returnCode = executor.execute (new String[] {commandLine}, stdout, stderr);
		
		StringBuffer data = new StringBuffer ();
		String NL = "\r\n";
		data.append ("Return code: ").append (returnCode).append (NL).append (NL);
		
		if (stderr.length () > 0) {
			data.append ("ERROR:").append (NL).append (stderr).append (NL).append (NL);
		}
		
		if (stdout.length () > 0) {
			data.append ("STDOUT:").append (NL).append (stdout).append (NL).append (NL);
		}
		
		os.write (data.toString ().getBytes ());
		os.flush ();
	}
}
