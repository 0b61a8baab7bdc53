/*
 * Implements a console front end for the sync client and also acts as the BackupListener that
 * receives progress and completion callbacks. execute parses the arguments into fields and locals,
 * then takes exactly one action in a fixed priority: version, environment dump, interactive tools,
 * profile creation, directory listing, a saved-profile run, and finally a remote run through
 * BackupRunner or a local block-delta sync through RsyncEngine. The interactive tools, profile
 * editor and profile wizard are all prompt loops built on promptValue and ClientUtils.promptInput.
 * During a profile run, runProfileBackup sets the profile field, which getPreferredHostIndex and
 * backupCompleted later read. The profileRunRequested flag silences console info and status output
 * and enables reporting when the backup completes.
 */
package com.velronia.syncrify.client;

import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.nio.charset.Charset;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import javax.imageio.ImageIO;

import com.velronia.circular.BlockMatch;
import com.velronia.circular.RsyncEngine;
import delta.SignatureBlock;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.a.error.ConfigException;
import filesystem.FileOperations;
import com.velronia.a.listener.StringListener;
import b.ProgressListener;
import logging.Logger;
import app.signature.SignatureDatabase;
import app.signature.SignatureStore;
import app.crypt.AesFileCrypter;
import app.crypt.ClientUtils;
import com.velronia.commons.util.FileNameFilter;
import app.crypt.FilterParser;
import app.crypt.TempFileManager;
import app.lifecycle.VersionInfo;

/**
 * The is main client that comes when distribution package. It takes options from command line
 */

public final class ConsoleClient implements BackupListener {	
	// Offset added to every exit code. It can be set by passing -Dret.code.offset=<some integer>; the default adds nothing
	private static final int retCodeOffset = Integer.parseInt(System.getProperty("ret.code.offset", "0"));
	/**
	 * With the default offset of 0 these codes are 100, 3, 1 and 2; an offset of 5 gives 105, 8, 6
	 * and 7. A property value that is not an integer makes Integer.parseInt throw, so class
	 * initialization fails.
	 */
	public static final int EXIT_USAGE_ERROR = 100 + retCodeOffset;
	private static final int EXIT_OK = 3 + retCodeOffset;
	private static final int EXIT_BACKUP_OK = 1 + retCodeOffset;
	private static final int EXIT_BACKUP_FAILED = 2 + retCodeOffset;
	
	/**
	 * Set by -v. When true, execute prints the source, target and server path, and syncFile prints
	 * its duration on success.
	 */
	private boolean verbose = false;
	/**
	 * Set by -debug. When true, syncFile writes delta, hash-map and debug dumps to fixed files.
	 */
	private boolean debug = false;
	
	/**
	 * Stays -1 unless -oD maps c2s to 0, s2c to 2 or tws to 1; any other -oD value leaves it
	 * unchanged. Passed as-is to BackupRunner.run.
	 */
	private int direction = -1;
	private String hashFile =  null; // file that receives the hashed blocks after a file sync
	/**
	 * userId, password and profileName come from -u, -p and -pr. A positional argument ending in
	 * the profile extension also overwrites profileName.
	 */
	private String userId = null;
	private String password = null;
	private String profileName = null;

	/**
	 * Set only by runProfileBackup, so it stays null for every other action, including
	 * -createProfile.
	 */
	private ClientProfile profile;	// profile of the run started from the command line
	/**
	 * Kept only during a profile run (see setLogFile). backupCompleted passes it into the report
	 * and then deletes it.
	 */
	private File logFile;
	/**
	 * From -sp. Required for every non-saveProfile run that gets past argument checks.
	 */
	private String serverPath;
	/**
	 * True once a positional argument ends with the profile extension. It suppresses console info
	 * and status output and enables the report-and-email logic in backupCompleted.
	 */
	private boolean profileRunRequested = false;
	/**
	 * From -selFilter; forwarded to BackupRunner.run for profile runs only.
	 */
	private String selectionFilter = null;
	/**
	 * targetFolder and sourceFolder come from -tF and -sF. runProfileBackup requires both or
	 * neither.
	 */
	private File targetFolder = null;
	private File sourceFolder = null;

    

	/**
	 * Adds given path as an included object
	 */
	private void addIncludedPath(List<BackupJob> includedFileHolders, String firstPath) {		
		// A minimum length of 0 lets a blank filter through, so every path gets a job even when no
		// filter is given.
		String filterString = promptValue("Filter (blank if none):", "", 0);
		
		File f = new File(firstPath); 
        BackupJob oneFileHolder;
        
		oneFileHolder = new BackupJob();
		// The path is stored in absolute form, so relative input is resolved against the current
		// working directory.
		oneFileHolder.setPath(f.getAbsolutePath());
		// uniqueServerPath is checked against the jobs already in the list being built, so the
		// list passed in must be that same list for names to stay distinct.
		oneFileHolder.setServerPath(ClientProfile.uniqueServerPath(f, includedFileHolders));
		oneFileHolder.setSelectionFilter(filterString);
		
		includedFileHolders.add(oneFileHolder);
	}
	
	//****************************************************************************************************
	
	/**
	 * @see BackupListener#backupCompleted(int, long, int, int, java.lang.String)
	 */
	@Override
	public void backupCompleted(final int result, final long timeTaken, final int profileLicenseType, final int emailFlag, final String errorRecipient) {
		// Every completion is logged, but the report, email and saved log below happen only for
		// runs started from a profile file argument.
		Logger.log(20000, this, "Backup completed in " + ClientUtils.formatDuration(timeTaken));
	
		if (profileRunRequested){
			String subject;
			String body;
			final String profileName =this.profileName;
			final String errRecipient =errorRecipient;
			final int eFlag =emailFlag;
		    
        	BackupLogBuilder blb= new BackupLogBuilder();
        	// The start time is derived by subtracting timeTaken from now; for example, an end
        	// time of 1,000,090,000 ms with timeTaken 90,000 gives a start of 1,000,000,000.
        	long etime= System.currentTimeMillis();
        	long stime= etime-timeTaken;        	
        	
        	// Builds the report text from the run log file. The profile argument is null when no
        	// profile run set it.
        	BackupLog bl = blb.createBackupLog(profile, result, logFile, stime, etime, true, profileLicenseType, ClientConfig.getInstance().isDetailedLog());
        	
        	body= bl.getText();
						
			FileListFetcher sapi= new FileListFetcher();						
			// With no profile, emailing is skipped, but the combined log below is still saved.
			if (profile != null) { //in case of -createProfile on ConsoleClient				
				String recipient =profile.getEmailRecipients();
				// The email base URL follows the host chosen by ServerSelector for this profile,
				// not always the first configured one.
				String baseUrl = FileListFetcher.buildOperationUrl(profile.getServerUrlForHost(this.getPreferredHostIndex()), "usps");

				EmailSubjects es= sapi.fetchEmailSettings(profile.getServerHost());					
				// A negative result means the run errored and gets the error subject. A
				// non-negative result with any failed file gets the failure subject, and only full
				// success gets the success subject.
				if (result >= 0) {
					if (!bl.isSuccessful()) { // at least one file backup failed:			
						subject = es.getFailureSubject(profile);
						
						//if a file failed and error contact is supplied, override the default email						
						if (errRecipient!=null && !errRecipient.isEmpty()) {
							recipient = errRecipient;
						}
					} else {						
						subject = es.getSuccessSubject(profile);
					}
				} else {					
					subject = es.getErrorSubject(profile);
										
					//if errRecipient is supplied, override the default email
					if (errRecipient!=null && !errRecipient.isEmpty()) {
						recipient = errRecipient;
					}
				}
				
				boolean failure = true;
				// An errored run (result < 0) leaves failure true. That means EMAIL_ON_FAILURE
				// sends for it, while EMAIL_ON_SUCCESS does not.
				if (result >= 0) {
					failure= !bl.isSuccessful();
				}
				
				// email flag 0 sends the report every time
        		boolean emailProfileRun= true;				    	            			
	            // For example, eFlag set to EMAIL_ON_FAILURE after a fully successful run gives
	            // emailProfileRun false. An errored run keeps failure true and so sends under
	            // EMAIL_ON_FAILURE.
	            if (eFlag != 0){
	            	if ((eFlag == ClientConfig.EMAIL_ON_SUCCESS && !failure) ||
	            		(eFlag == ClientConfig.EMAIL_ON_FAILURE && failure)){        					            		
	            		emailProfileRun= true;
	            	}else{
	            		emailProfileRun= false;
	            	}
	            }

				// An email goes out only when both the profile's send-email setting and the flag
				// check allow it.
				if (profile.isSendEmail() && emailProfileRun) {
					// This runner is built without a listener and is used here only to send the
					// email.
					BackupRunner br= new BackupRunner(null);
					br.sendEmail(baseUrl, profile.getUserEmail(), profile.getWorkingPassword(), recipient, subject, body, false, false);
				}								                        
			}
																									
	        //save a complete log
	        StringBuffer sb =new StringBuffer(32000);
	        String CRLF="\r\n";
			sb.append(CRLF).append(CRLF).append("-------------------------------------------------------------------------").append(CRLF);			
			sb.append(body);
				        
	        // Saved under this.profileName, which still carries the extension from the command
	        // line; runProfileBackup strips the extension only from its own local copy.
	        BackupLogBuilder.saveProfileLog(profileName, sb);
	        
			// The raw run log is removed only after its content has gone into the report that was
			// just saved.
			if (logFile!=null){
				Logger.log(10000, this, "Deleting log file: " + logFile);
				logFile.delete();
			}
		}		
	}	  
	
	/**
	 * @see BackupListener#restoreCompleted(int, int, long, java.io.File)
	 */
	@Override
	public void restoreCompleted(final int totalNumberOfFiles, final int totalErrors, final long timeTaken, final File restoreLogFile) { }
	
	/**
	 * @see BackupListener#isBackupAborted()
	 */
	@Override
	public boolean isBackupAborted() {
		// The console client offers no way to abort, so a running backup is never asked to stop.
		return false;
	}

	/**
	 * @see BackupListener#isRestoreAborted()
	 */
	@Override
	public boolean isRestoreAborted() {
		return false;
	}

	/**
	 * @see BackupListener#decrementThreadCount()
	 */
	@Override
	public void decrementThreadCount() { }

	/**
	 * @see BackupListener#displayError(java.lang.String)
	 */
	@Override
	public void displayError(final String error) {
		// Errors always reach stderr, even during profile runs, unlike info and status messages.
		System.err.println(error);
	}

	/**
	 * @see BackupListener#displayInfoMessage(java.lang.String)
	 */
	@Override
	public void displayInfoMessage(final String message) {
		// Profile runs are meant to run unattended, so their info messages are dropped here.
		if (!profileRunRequested){
			System.out.println(message);
		}
	}

	/**
	 * @see BackupListener#displayStatus(java.lang.String)
	 */
	@Override
	public void displayStatus(final String status) {
		// Status lines always go to the StatusLogger; they are printed to the console only outside
		// profile runs.
		StatusLogger.getInstance().log(status);
		if (!profileRunRequested){
			System.out.println(status);
		}
	}
	
	/**
	 * @see BackupListener#getPreferredHostIndex()
	 */
	@Override
	public int getPreferredHostIndex() {
		// Uses the profile field, which is null until runProfileBackup sets it.
		return ServerSelector.getInstance().getPreferredHostIndex(profile);
	}	
	
	/**
	 * @see BackupListener#incrementThreadCount()
	 */
	@Override
	public void incrementThreadCount() { }
	
	/**
	 * @see BackupListener#setLogFile(java.io.File)
	 */
	@Override
	public void setLogFile(final File logFile) {
		// Outside profile runs the file is ignored, so backupCompleted never deletes it.
		if (profileRunRequested){
			this.logFile =logFile;
		}
	}
	
	/**
	 * @see BackupListener#updateCurrentlyRunningBackupIndex(int)
	 */
	@Override
	public void updateCurrentlyRunningBackupIndex(final int value) { }
	
	/**
	 * @see BackupListener#updatePercentComplete(int)
	 */
	@Override
	public void updatePercentComplete(final int value) { }

	/**
	 * @see BackupListener#fileProcessed(java.lang.String, int, long)
	 */
	@Override
	public void fileProcessed(final String path, final int processingType, final long length) { 
		// Only types 4, 3, 5 and 2 print a line (deleted, entire, restored, partial); any other
		// type is silent.
		if (processingType == 4){
			System.out.println(path + " - deleted");
		}else	if (processingType == 3){
			System.out.println(path + " - entire file (" + length + " bytes)");
		}else	if (processingType == 5){
			System.out.println(path + " - restored");
		}else	if (processingType == 2){
			System.out.println(path + " - partial file (" + length + " bytes)");
		}
	}	
	
	private static void dumpFile(OutputStream out, final File pathToDump) throws IOException{
		String text;
		// A missing path produces the text "Invalid path." in the platform default charset instead
		// of a listing.
		if (!pathToDump.exists()){
			text = "Invalid path.";
			out.write(text.getBytes());
			out.flush();
		}else{			
			AesFileCrypter.writeDirectoryListing(pathToDump, out);
		}
	}
	
	/**
	 * Returns a fixed size blank space
	 */
	private static String indentation(){
		// Pads to 25 spaces and adds one more, giving 26. This lines headings up with
		// promptValue's 25-character labels and the space after them.
		String fillerChar = ClientUtils.padRight("", 25, ' ');
		
		if (fillerChar.length() > 0){
			fillerChar +=" ";
		}
		return fillerChar;
	}
	
	/**
	 * Encrypts or decrypts a single file in place, keeping its last modified time
	 */
	private void cryptFile(final File inputFile, final String password, final boolean encrypt){
		// The listener prints one dot each time the reported percentage rises, and a newline once
		// it reaches 100.
		AesFileCrypter crypter = new AesFileCrypter(new ProgressListener(){
			private int lastPercent = 0;
			
			@Override
			public void updatePercentDone(int jobNumber, int percentComplete){
				if (percentComplete > lastPercent){
					System.out.print(".");
					lastPercent = percentComplete;
					if (percentComplete == 100){
						System.out.println("");
					}
				}
			}
		});
		
		try {
			// Only encryption is guarded: a positive checkEncryption result keyed by the
			// password's hashCode means the file is already encrypted, so it is left untouched.
			if (encrypt && crypter.checkEncryption(inputFile, password.hashCode()) > 0L){
				System.out.print(" " + Messages.getInstance().getMessage("LOG_ALREADY_ENCRYPTED", inputFile.getAbsolutePath()));
				return;
			}
			
			// Output goes to a temp file first, so an exception during crypt leaves the original
			// file untouched.
			File outputFile = TempFileManager.getInstance().createTempFile("enc", false, null);
			crypter.crypt(inputFile, outputFile, password, encrypt);
			// The timestamp is read before the delete below, because a deleted file no longer
			// reports its original time.
			long lastModified = inputFile.lastModified();
			
			// A failed delete is only reported; the rename below is still attempted.
			if (!inputFile.delete()){
				Logger.log(40000, this, "Unable to delete " + inputFile.getAbsolutePath());
				System.out.println(Messages.getInstance().getMessage("ERROR_CANNOT_DELETE_B4_RESTORE", inputFile.getAbsolutePath(), inputFile.getName()));
			}
			
			if (!FileOperations.getInstance().rename(outputFile, inputFile)){
				Logger.log(40000, this, "Unable to rename " + outputFile.getAbsolutePath() + " to " + inputFile.getAbsolutePath());
				String message = Messages.getInstance().getMessage("ERROR_UNABLE_TO_RENAME", inputFile.getAbsoluteFile());
				System.out.println(message);
			}
			
			// Restores the original modification time on the renamed result, so encrypting or
			// decrypting does not make the file look newly changed.
			inputFile.setLastModified(lastModified);
			
		} catch (IOException e) {
			Logger.log(40000, this, "IOException: " + e.getMessage());
			// Both encryption and decryption failures are reported with the restore error message.
			System.out.println(Messages.getInstance().getMessage("ERROR_UNABLE_TO_RESTORE", inputFile.getAbsolutePath(), e.getMessage()));
		} catch (VelroniaException e) {
			Logger.log(40000, this, "VelroniaException: " + e.getMessage());
			System.out.println(Messages.getInstance().getMessage("ERROR_UNABLE_TO_RESTORE", inputFile.getAbsolutePath(), e.getMessage()));
		}
	}
	
	/**
	 * Prompts the user for a file name for encryption/decryption
	 */
	private void promptCryptPath(boolean encrypt){
		String path;
		File f;
		// Repeats until an existing path is entered; a blank entry leaves without doing anything.
		while (true){
			path = ClientUtils.promptInput("Enter the path for the file/folder: ", "");
			if (path.isEmpty()){ //no path provided
				return;
			}

			f = new File(path);
			if (f.exists()){
				break;
			}else{
				System.out.println("Invalid path. Please try again...");
			}
		}

		String password =ClientUtils.promptInput("Password: ", "");
        
        // Accepts passwords of 1 to 16 characters; a 17-character password is rejected instead of
        // truncated.
        if ( password.isEmpty() || password.length() > 16 ){
            System.out.println("Password cannot be empty or greater than 16 characters long");
            return ;
        }		
        
        if (f.isDirectory()){
        	// The default answer is "Y", so pressing Enter includes subfolders.
        	String input =ClientUtils.promptInput("Entered file is a folder. Would you like to include sub-directories?: ", "Y");            	
        	cryptFolder(f, encrypt, password, input.equalsIgnoreCase("y"));
        }else{
        	cryptFile(f, password, encrypt);
        }
	}
	
	/**
	 * Prompts the user for additional details when configuring a profile.
	 * 
	 * @return True if profile has been updated, false otherwise
	 */
	private boolean promptTopLevelFolders(ClientProfile profile){	
		printHeading("Top-Level Folders");
		
		//print existing
		System.out.println("Existing top-level folders");
		// Existing entries are listed for reference only; this prompt cannot remove them.
		for (BackupJob oneTopLevel : profile.getIncludedObjects()) {
			System.out.println("\t" + oneTopLevel.getPath());
		}		
		boolean somethingWasAdded = false;		
				
		//prompt for new
        List<BackupJob> newIncludedObjects = promptIncludedPaths();
                
        // New jobs are appended to the profile's own list, so they are present when exclusions are
        // prompted next.
        if (newIncludedObjects.size()>0) {	
        	profile.getIncludedObjects().addAll(newIncludedObjects);
        	somethingWasAdded = true;
        }
		
        // Exclusions are matched against all included objects, both old and new.
        List<ExcludedFolder> exclusions = promptExclusions(profile.getIncludedObjects());
        
        if (exclusions.size()>0) {
            profile.getExcludedObjects().addAll(exclusions);
            somethingWasAdded = true;
        }		
                
        // Returns true if anything was added, so the caller saves only when something changed.
        return somethingWasAdded;
	}
			
	/**
	 * Let's user modify profile that has already been saved
	 */
	private void editProfile(){		
		// selectProfile exits the whole process when the user enters X.
		String profileName = selectProfile();

		printHeading("Profile Details");

		//print details
		System.out.println();
		ClientProfile cp = new ClientProfile(profileName);
		System.out.println("     Profile name: " + cp.getProfileName());
		System.out.println("        File name: " + cp.getServerFileName());
		System.out.println("Remote server URL: " + cp.getServerUrl());
		System.out.println("            Login: " + cp.getUserEmail());
		
		if (cp.getEmailRecipients() != null && cp.getEmailRecipients().length() > 0){
			System.out.println(" Report Recipient: " + cp.getEmailRecipients());
		}
		
		System.out.println("         Last ran: " + ClientUtils.formatTime(cp.getLastRanAt()));
		
		// A delay of zero or less is shown as N/A; otherwise the next run time is now plus the
		// delay.
		long l = cp.nextRunDelay(0);        
		System.out.println("        Direction: " + cp.getDirectionLabel());
		
		System.out.println("         Next run: " + (l <= 0 ? "N/A" : ClientUtils.formatTime((System.currentTimeMillis() + l))));
		System.out.println("     Delete files: " + (cp.isSynchronizeFiles() ? "Y" : "N"));
		System.out.println("    Compress data: " + (cp.isCompressFiles() ? "Y" : "N"));
		System.out.println("       Versioning: " + (cp.getVersionsToKeep() > 0 ? "Y" : "N"));
		System.out.println("     Folder cache: " + (cp.isDirtyCheckPending() ? "Y" : "N"));
		
		// The two passwords are printed only when the display.enc.password system property is
		// exactly "true".
		if (System.getProperty("display.enc.password", "false").equals("true")){
			System.out.println("      Profile Pwd: [" + cp.getWorkingPassword() + "]");
			System.out.println("   Encryption Pwd: [" + cp.getEncryptionKey() + "]");	
		}
		
		String c;
		boolean updated;
		
		// Each pass handles one action. updated is reset first, and the profile is saved at the
		// bottom only when that action set it.
		while (true){
			System.out.println();
			System.out.println("------------------------------------");
			System.out.println("A -  Add folders/files to backup");
			System.out.println("D -  Permanantly delete this profile");
			System.out.println("E -  View/modify encryption");
			System.out.println("H -  View/modify remote server URL");			
			System.out.println("L -  View/Modify login credentials");
			System.out.println("O -  View/Modify other advanced options");
			System.out.println("R -  View/Modify backup direction");
			System.out.println("S -  View/Modify scheduling");
			System.out.println("X -  Go Back");
			System.out.println("XX - Exit");
			System.out.println();
			// Pressing Enter gives "X". X and XX are checked before any action letter, and every
			// letter comparison ignores case.
			c = ClientUtils.promptInput("Select action to perform: ", "X");
			
			if (c.equalsIgnoreCase("X")){
				break;
			}else if (c.equalsIgnoreCase("XX")){
				System.exit(0);
			}
			
			updated = false;
			
			//A - Add folders/files to backup
			if (c.equalsIgnoreCase("A")) {
				updated = promptTopLevelFolders(cp);
			}
			
			//D - Permanantly delete this profile
			if (c.equalsIgnoreCase("D")){
				// The server copy is deleted first. The local profile is removed only if that
				// works or the user confirms, and the method then returns because the profile no
				// longer exists.
				String answer = ClientUtils.promptInput("This will permanantly delete the local profile as well as files from the server. Are you sure? ", "N");
				updated = false;
				if (answer.equalsIgnoreCase("y")){
					FileListFetcher api = new FileListFetcher();
					boolean deleted = api.deleteProfile(cp);
					
					if (deleted){
						ClientProfile.deleteProfile(cp.getProfileName());
						updated = true;
						
					}else{
						answer = ClientUtils.promptInput("Unable to delete file from the server. Would you like to delete profile from local machine? ", "Y");
						if (answer.equalsIgnoreCase("y")){
							ClientProfile.deleteProfile(cp.getProfileName());
							updated = true;							
						}						
					}
				}
				
				if (updated){
					return;
				}
			}
			
			//H - View/modify remote server URL
			if (c.equalsIgnoreCase("h")){
				updated = promptHostUrl(cp);
			}
			
			//L - View/modify login credentials						
			if (c.equalsIgnoreCase("l")){
				// The login changes in memory at once but is saved only if a password is also
				// entered, or if a later action in this loop saves the profile.
				cp.setUserEmail(ClientUtils.promptInput("Enter Login: ", cp.getUserEmail()));
				String newPassword = ClientUtils.promptInput("Enter password. Leave it blank to cancel: ", "");
				if (newPassword.length()>0){					
					cp.setPassword(newPassword);
					updated = true;
				}				
			}
						
			//R - View/modify direction
			if (c.equalsIgnoreCase("r")){
	        	printHeading("Direction");	        
		        System.out.println("Existing direction: " + cp.getDirectionLabel());
		        System.out.println();
		        System.out.println("B  - " + Messages.getInstance().getMessage("LBL_DIRECTION_C2S"));
		        System.out.println("R  - " + Messages.getInstance().getMessage("LBL_DIRECTION_S2C"));
		        System.out.println("S  - " + Messages.getInstance().getMessage("CHK_TWO_WAY_SYNC"));
		        System.out.println("X  - Cancel");
		                
		        // directions: 0 client to server, 2 server to client, 1 two-way
		        String newDirection = promptValue("New Direction", "N", 1);
		        if (newDirection.equalsIgnoreCase("b")){
		        	cp.setDirection(0);
		        	updated = true;
		        }else if (newDirection.equalsIgnoreCase("r")){
		        	cp.setDirection(2);
		        	updated = true;
		        }else if (newDirection.equalsIgnoreCase("s")){
		        	cp.setDirection(1);
		        	updated = true;
		        }
			}
			
			//S - View/modify scheduler			
			if (c.equalsIgnoreCase("s")){		
				updated = promptSchedule(cp);
			}
			
			//E - View/Modify encryption
			if (c.equalsIgnoreCase("e")){
				printHeading("Encryption");
				System.out.println("WARNING: Any changes to encryption will cause a full backup");
				System.out.println();
				String key = cp.getEncryptionKey();
				String input;
				boolean askForKey = true;
				// For an unencrypted profile, any answer other than n goes on to ask for a key.
				if (key==null || key.isEmpty()){
					input = ClientUtils.promptInput("This profile is NOT encrypted. Would you like to specify an encryption key?", "N");
					if (input.equalsIgnoreCase("n")){
						askForKey = false;
					}
				}else{
					System.out.println("Encryption is enabled for this profile");					
				}
				
				if (askForKey){
					String defPrompt = "Enter a new key or leave blank for no encryption";									
					input = ClientUtils.promptInput(defPrompt, "");
					// A blank key turns encryption off. Re-entering the current key does not save.
					// A longer key is cut to its first 16 characters; for example, a 20-character
					// key keeps only characters 1 to 16.
					if (input.isEmpty()){ //blank
						cp.setEncryptionKey("");
						updated =true;
					}else if (input.equals(key)){ //same
						updated =false;					
					}else{
						if (input.length() > 16 ){
							input = input.substring(0, 16);
							System.out.println("Encryption key cannot be longer than 16 characters. It will be truncated to " + input);
						}
						cp.setEncryptionKey(input);
						updated =true;
					}
				}
			}
			
			//O - View/Modify other advanced options
			if (c.equalsIgnoreCase("o")){
				// Every option is asked again with its current value as the default, so this
				// action always saves, even if nothing was changed.
				printHeading("Advanced options. Existing value appears in brackets");
				
				cp.setCompressFiles(promptValue("Compress data:", cp.isCompressFiles() ? "Y" : "N", 1).equalsIgnoreCase("y"));
				cp.setDeleteFromServer(promptValue("Delete files:", cp.isSynchronizeFiles() ? "Y" : "N", 1).equalsIgnoreCase("y"));
				cp.setUseVss(promptValue("Backup locked files:", cp.isUseVss() ? "Y" : "N", 1).equalsIgnoreCase("y"));
				// Answering Y stores 10000000 versions to keep, and anything else stores 0. The
				// display above treats any value above 0 as Y.
				cp.setVersionsToKeep(promptValue("Enable versioning:", cp.getVersionsToKeep() > 0 ? "Y" : "N", 1).equalsIgnoreCase("y") ? 10000000 : 0);
				cp.setSendEmail(promptValue("Send email:", cp.isSendEmail() ? "Y" : "N", 1).equalsIgnoreCase("y"));
				cp.setEmailRecipients(promptValue("Email recipient:", cp.getEmailRecipients(), 0));
				updated =true;				
			}
						
			//Save changes if any...
			if (updated){
				cp.save(true);				
			}
		}
	}
	
	/**
	 * Prompt the user to select from a list of available profiles
	 */
	private String selectProfile(){
		printHeading("Profile Selection");

		int input;
		String profileName;
		while (true){
			// The list is read again on each pass, so profiles added or removed meanwhile are
			// shown.
			List<String> lst	= ClientProfile.listProfiles(false);
			for (int i=1; i<= lst.size(); i++){
				System.out.println(i + " - " + lst.get(i-1));				
			}
			
			System.out.println();
			// Pressing Enter gives "X", which exits the process instead of returning to the
			// caller.
			profileName = ClientUtils.promptInput("Enter a profile number or X to exit: ", "X");
			if (profileName.equalsIgnoreCase("X")){
				System.exit(0);
			}			
			
			// Non-numeric input becomes -1. Numbers are 1-based, so with three profiles "2"
			// returns the second, while "0" and "4" are rejected.
			input = ClientUtils.parseIntOrDefault(profileName, -1);
			if (input > 0 && input <= lst.size()){
				return lst.get(input-1);
			}else{
				System.out.println("Invalid input. Please select a desired profile number.");
			}
		}
	}
	
	/**
	 * Prompts user for the hostname
	 * 
	 * @return True if URL was updated, false otherwise
	 */
	private static boolean promptHostUrl(ClientProfile profile){		
		String newUrl;
		
		// Repeats until the input is blank, which returns false, or a URL that ClientUtils.toUrl
		// accepts, which returns true.
		while (true){
			System.out.println("Existing host: " + profile.getServerUrl());
			newUrl = ClientUtils.promptInput("Enter new URL or leave blank for no change: ", "");
			if (newUrl.length()<=0){
				return false;
			}
			
			try {
				profile.setServerUrl(ClientUtils.toUrl(newUrl));
				return true;
				
			} catch (final MalformedURLException e) {
				System.out.println("Invalid URL. No change occurred. A valid URL must be in the following format:");
				System.out.println("http://backup.yourserver.com:5800");
			}
		}
	}
	
	/**
	 * Helps user create/modify schedule for a profile
	 */
	private boolean promptSchedule(ClientProfile profile){		
		// The default offered by the interval prompt: 60 unless the profile already runs on an
		// interval.
		int interval = 60;
		// scheduling types: 1 daily, 2 interval; 0, 3 and 4 count as disabled
		int schType =profile.getSchedulingType();									
		if (schType== 3 || 
			schType== 0 ||
			schType== 4){
			System.out.println("Scheduling is currently disabled for this profile.");
					
		}else if (schType == 2) {
			System.out.println("A Backup will run every " + profile.getSchedulerMinutes() + " minutes");
			interval =profile.getSchedulerMinutes();
						
		} else if (schType== 1) {
			// The stored value is minutes since midnight; for example, 1110 gives hours 18 and
			// minutes 30.
			int hours =(profile.getSchedulerMinutes() / 60);
			int minutes =profile.getSchedulerMinutes() - hours*60;
			StringBuffer sb= new StringBuffer();
			try {
					// days are bit flags, Sunday = 1 up to Saturday = 64
	    			if (profile.isDaySetForDaily(1)) { sb.append("Sunday"); }
	    			if (profile.isDaySetForDaily(2)) { sb.append(", Monday"); }
	    			if (profile.isDaySetForDaily(4)) { sb.append(", Tuesday"); }
	    			if (profile.isDaySetForDaily(8)) { sb.append(", Wednesday"); }
	    			if (profile.isDaySetForDaily(16)) { sb.append(", Thursday"); }
	    			if (profile.isDaySetForDaily(32)) { sb.append(", Friday"); }
	    			if (profile.isDaySetForDaily(64)) { sb.append(", Saturday"); }	    			
	    		}catch (ConfigException e) {
	    			// If reading the days fails, the text is cleared, so the schedule is reported
	    			// as having no days.
	    			sb.setLength(0);
	    	}
			
	    	if (sb.length() == 0){
	    		System.out.println("Scheduling is currently disabled. No days are selected.");

	    	}else{
				System.out.println("A Backup will run at " + hours + ":" + minutes + " on " + sb.toString());
			}	    					
		}
		
		System.out.println();
		System.out.println("   Daily Backup: B");
		System.out.println("       Disabled: D");
		System.out.println("Interval Backup: I");
		System.out.println("      No Change: X");					
		String input =ClientUtils.promptInput("Enter option: ", "X");
		
		if (input.equalsIgnoreCase("x")){	//no change
			return false;
		}else if (input.equalsIgnoreCase("d")){ //disable
			// Disabling stores type 3, which the check above treats as disabled.
			profile.setSchedulingType(3);
			return true;
		}else if (input.equalsIgnoreCase("i")){ //interval
			input =ClientUtils.promptInput("Enter interval in minutes: ", String.valueOf(interval));			
			profile.setSchedulingType(2);
			// Non-numeric input keeps the interval shown as the default.
			profile.setSchedulerMinutes(ClientUtils.parseIntOrDefault(input, interval));
			return true;
		}else if (input.equalsIgnoreCase("b")){ //daily
			// A daily schedule stores its time as minutes since midnight, then the seven day
			// answers, and finally type 1.
			int schedulerTime = promptTimeOfDay();
			profile.setSchedulerMinutes(schedulerTime);
									
			profile.setSchedulerDays (ClientUtils.promptInput("Run on Sundays: ", "Y").equalsIgnoreCase("y"),
									  ClientUtils.promptInput("Run on Mondays: ", "Y").equalsIgnoreCase("y"),
									  ClientUtils.promptInput("Run on Tuesdays: ", "Y").equalsIgnoreCase("y"),
									  ClientUtils.promptInput("Run on Wednesdays: ", "Y").equalsIgnoreCase("y"),
									  ClientUtils.promptInput("Run on Thursdays: ", "Y").equalsIgnoreCase("y"),
									  ClientUtils.promptInput("Run on Fridays: ", "Y").equalsIgnoreCase("y"),
									  ClientUtils.promptInput("Run on Saturdays: ", "Y").equalsIgnoreCase("y") );													
			profile.setSchedulingType(1);
			return true;
		}
		
		return false;
	}
	
	/**
	 * Displays a standard looking page title
	 */
	private void printHeading(String title){
		// Rule lines above and below the title are sized to the title's length and use the same
		// indentation.
		System.out.println(indentation() + ClientUtils.repeatChar("", title.length(), '-'));
		System.out.println(indentation() + title);
		System.out.println(indentation() + ClientUtils.repeatChar("", title.length(), '-'));
	}
	
	/**
	 * Prints command line usage
	 */
	public static void printUsage(){
		System.out.println("java -jar syncrifyClient.jar -console [OPTIONS] [SourceFile] [TargetFile|RomoteURL]\r\njava -jar syncrifyClient.jar -console [OPTIONS] [SourceDirectory] [TargetDirectory|RemoteURL]\r\n\r\nAvailable Options:\r\n\t-p:  Password\r\n\t-pr: Profile name\r\n\t-sp: Server path\r\n\t-u:  User Id\r\n\t-ep: Password for encryption. File are not encrypted on the server if skipped\r\n\t-nocompression: When present compression is NOT used \r\n\t-enableVersioning: Enables versioning \r\n\t-twoway: Enables two-way sync \r\n\t-saveProfile: Won't run any backup but will save a profile template \r\n\t-createProfile: Prompts the user a set of questions and creates a profile file \r\n\t-itools:  Interactive tools\r\n\t-v:  Verbose\r\n");
	}
	
	/**
	 * Helps user encrypt/decrypt files in a folder
	 */
	private void cryptFolder(final File dir, final boolean encrypt, final String password, final boolean subFoldersIncluded){
		// listFiles returns null when dir is not a directory or cannot be read, and then nothing
		// is done.
		File []files = dir.listFiles();
		if (files == null){
			return;
		}
			
		for (int i=0; i<files.length; i++){
			// Subfolders are handled by recursion with the same settings, but only when the user
			// chose to include them.
			if (files[i].isDirectory()){
				if (subFoldersIncluded){
					cryptFolder(files[i], encrypt, password, subFoldersIncluded);	
				}
				
			}else{
				final String action =(encrypt) ? "Encrypting: " : "Decrypting: ";
				// The label is printed before cryptFile, so its dots and messages appear on the
				// same line, followed by " Done.".
				System.out.print(action + files[i] + " ");
				cryptFile(files[i], password, encrypt);
				System.out.println(" Done.");
			}
		}
	}
		
	/**
	 * Prompts user to specify a list of folder/files to be excluded.<br>
	 * The exclusions are for particular included file/folder
	 */
    private List<ExcludedFolder> promptExclusions(final List<BackupJob> includedFolders){
    	printHeading("Specify folders/file to exclude");
    	
        List<ExcludedFolder> excludedList = new ArrayList<ExcludedFolder>();
        String oneList;
         
        // Takes at most 50 exclusions. A blank entry, X, or a declined non-existing path
        // (promptPath returns null) ends the list early.
        for (int i=0; i< 50; i++){
        	oneList = promptPath("Excluded path:", "");       
            if (oneList == null){
            	break;
            }
                        
            ExcludedFolder anExcludedFolder = new ExcludedFolder();
            anExcludedFolder.setPath(oneList);                                    
                                
            // Every included job whose path is a plain string prefix of the exclusion and that has
            // a non-empty server path adds its server path as a filter. One exclusion can
            // therefore carry several filters.
            for (BackupJob includedFileHolder : includedFolders) { 
                
                if (includedFileHolder.getServerPath() != null && !includedFileHolder.getServerPath().isEmpty()
                		&&  oneList.startsWith(includedFileHolder.getPath())) {
                    anExcludedFolder.addFilter(includedFileHolder.getServerPath());
                }
            }   
                
           excludedList.add(anExcludedFolder);
        }
            
        return excludedList;
    }
    
	/**
	 * Prompts user for list of file/folder that need to be backed up
	 */
	private List<BackupJob> promptIncludedPaths(){
		printHeading("Specify folders/file you want to backup");		
		List<BackupJob> includedFileHolders = new ArrayList<BackupJob>(); 
        
        // If the first path is declined, no job is added, but the prompt still goes on to
        // additional paths.
        String firstPath = promptPath("Path:", "");
        if (firstPath != null){
        	addIncludedPath(includedFileHolders, firstPath);            	
        }
                
        String nextPath;
        // Accepts up to 50 additional paths and stops at the first blank or declined one.
        for (int i = 0; i < 50; i++){
        	nextPath = promptPath("Additional path:", "");
        	
        	if (nextPath == null || nextPath.length() == 0){
        		break;
        	}
        	
        	addIncludedPath(includedFileHolders, nextPath);
        }            
        
        return includedFileHolders;		
	}

	/**
	 * Prompts user for a folder that needs to be backed up
	 */
	private String promptPath(String message, String def){		
		
		// A minimum length of 0 lets a blank entry through, so it can be read as "done" below.
		String path = promptValue(message, def, 0);
		if (path.equalsIgnoreCase("x") || path.length() == 0){
			return null;
		}
		
		
		File f = new File(path);
		// A path that does not exist is kept only after an explicit Y; any other answer drops it.
		if (!f.exists()){
			System.out.println(indentation() + "You entered a non-existing path. Would you like to add it anyway?");
			String input = promptValue("Y or N:", "", 1);
			if (input.equalsIgnoreCase("y")){
				return path;
			}else{
				return null;
			}
		}
		
		return path;							
	}
	
	/**
	 * Guides user through process of creating a new client profile
	 */
	private void createNewProfile(){	
		printHeading("Creating a new profile");
		// A minimum length of 1 forces a non-empty profile name.
		String profileName = promptValue("Profile name:", "", 1);
		// An existing name stops the wizard, so a saved profile is never overwritten.
		if (ClientProfile.profileExists(profileName)){
			ClientProfile cp = new ClientProfile(profileName);
			System.out.println("Error: Profile already exists with this name. Refer to " + cp.getProfileFile().getAbsolutePath());
			return;
		}
		
		// The URL must be at least 7 characters and the login at least 3; these are length checks
		// only, with no format check.
		String serverUrl = promptValue("Server URL:", "", 7);
		String uid = promptValue("Login email:", "" ,3); 
        String pwd = promptValue("Password:", "", 1);
                        
        ClientProfile profile = new ClientProfile(profileName);
        profile.setServerUrl(serverUrl);
        profile.setUserEmail(uid);
        profile.setPassword(pwd);
        
        // The return value is ignored because the chosen folders are added straight into the new
        // profile.
        promptTopLevelFolders(profile);
        
        				
		printHeading("Advanced options. Default value appears in brackets");
		profile.setCompressFiles(promptValue("Compress data:", "Y", 1).equalsIgnoreCase("y"));
		profile.setDeleteFromServer(promptValue("Delete files:", "Y", 1).equalsIgnoreCase("y"));
		profile.setUseVss(promptValue("Backup locked files:", "N", 1).equalsIgnoreCase("y"));
		profile.setVersionsToKeep(promptValue("Enable versioning:", "N", 1).equalsIgnoreCase("y") ? 10000000 : 0);
		profile.setSendEmail(promptValue("Send email:", "Y", 1).equalsIgnoreCase("y"));
		profile.setEmailRecipients(promptValue("Email recipient:", "" ,0));
		
		String encKey = promptValue("Encryption key:", "", 0);
		// Keys longer than 16 characters are cut to the first 16, the same limit the profile
		// editor uses.
		if (encKey != null && encKey.length() > 16){
			encKey = encKey.substring(0, 16);
			System.out.println("Encryption key cannot be more than 16 characters. It has been truncated to " + encKey);
		}
		profile.setEncryptionKey(encKey);
            
		int schedulerTime;        
        
		printHeading("Scheduling");
		String input;
		input = promptValue("Create Schedule:", "Y", 1);
		if (input.equalsIgnoreCase("y")){
					
			input = promptValue("Type D for Daily, I for Interval:", "I", 1);
			if (input.equalsIgnoreCase("i")){
				input = promptValue("Interval in minutes:", "60", 1);
				// Non-numeric input falls back to 60 minutes.
				int interval = ClientUtils.parseIntOrDefault(input, 60);				
				profile.setSchedulingType(2);            				
				profile.setSchedulerMinutes(interval);

			}else{
				schedulerTime = promptTimeOfDay();
				profile.setSchedulingType(1);            				
				profile.setSchedulerMinutes(schedulerTime);
				profile.setSchedulerDays (promptValue("Run on Sunday:", "Y", 1).equalsIgnoreCase("y"),
						  				promptValue("Run on Monday:", "Y", 1).equalsIgnoreCase("y"),
						  				promptValue("Run on Tuesday:", "Y", 1).equalsIgnoreCase("y"),
						  				promptValue("Run on Wednesday:", "Y", 1).equalsIgnoreCase("y"),
						  				promptValue("Run on Thursday:", "Y", 1).equalsIgnoreCase("y"),
						  				promptValue("Run on Friday:", "Y", 1).equalsIgnoreCase("y"),
						  				promptValue("Run on Saturday:", "Y", 1).equalsIgnoreCase("y") );
			}
		}
							
		FileListFetcher api =new FileListFetcher(); 
		// Only a result of exactly 1 counts as the background service running; any other value
		// prints the warning.
		boolean serviceIsRunning = api.checkServiceVersion() == 1;
		if (!serviceIsRunning){
			System.out.println("-------------------------------------------------------------------------------");
			System.out.println("WARNING: Although a schedule has been added, background service does not appear");
			System.out.println("to running. Scheduled backups will not run if service is not running.");
			System.out.println("-------------------------------------------------------------------------------");
		}
		
		// The profile is saved only after every prompt has been answered, so leaving the wizard
		// early writes nothing.
		profile.save(false);
		System.out.println("Profile saved to " + profile.getProfileFile().getAbsolutePath());
        
	}
	
	/**
	 * Prompts the user for time of day in HH:mm format
	 * 
	 * @return Number of minutes from midnight
	 */
	private int promptTimeOfDay(){
		String input;
        SimpleDateFormat sdf;
        while (true){
	        // The default is 18:00, and a minimum length of 2 rejects blank or one-character
	        // input.
	        input = promptValue("Enter a time as HH:MM. For example 15:30 for 3:30 PM:", "18:00", 2);
			sdf = new SimpleDateFormat("HH:mm");
			try {
				GregorianCalendar gc = new GregorianCalendar ();
				// SimpleDateFormat is lenient by default, so out-of-range values roll over:
				// "25:70" parses to 02:10 on the next day and returns 130, while "15:30" returns
				// 930.
				gc.setTime(sdf.parse(input));				
				int hours = gc.get(Calendar.HOUR_OF_DAY);
				int minutes = gc.get(Calendar.MINUTE);
				return (hours*60 + minutes);
				
			} catch (ParseException e) {
				System.out.println("Invalid format. Enter values in HH:MM format. " + e.getMessage());				
			}
        }		
	}	
		
	/**
	 * Prompts user for a value. 
	 * 
	 * @param message Description of input value
	 * @param def Default text that appears in prompt
	 * @param minLengthAllowed Minimum length of accepted value
	 * @return User input
	 */
	private static String promptValue(String message, String def, int minLengthAllowed){
		// The label is padded to 25 characters, which is the column that indentation() matches.
		message = ClientUtils.padRight(message, 25, ' ');
				
		String s;
		// Allows up to 30 attempts. After that it returns an empty string, so callers may get a
		// value shorter than minLengthAllowed.
		for (int i=0;i < 30; i++){
			s = ClientUtils.promptInput(message, def);
			
			if (s.length() >= minLengthAllowed){
				return s;
			}
			
			System.out.println(ClientUtils.padRight("", 25, ' ') + " Incorrect value. Try again...");
		}
		
		return "";
	}
	
	/**
	 * Prompts user for a set of commands that helps him perform tasks
	 */
	private void runInteractiveTools(){
		System.out.println();
		System.out.println();
		System.out.println();
		System.out.println();
	
		String title = "Syncrify";
		
		try{
			// The title is drawn into a 200 by 32 image, and the loop below prints that in-memory
			// image as text.
			BufferedImage bi = new BufferedImage(200, 32, BufferedImage.TYPE_INT_RGB); 
			Graphics g = bi.getGraphics();
			g.setFont(new Font("SanSerif", Font.PLAIN, 20));
			
			Graphics2D g2d = (Graphics2D) g;
			g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
			g2d.drawString(title, 6, 24);
						
			// The temp PNG is written and then deleted; the text output does not read it.
			File f = TempFileManager.getInstance().createTempFile();						
			ImageIO.write(bi, "png", f);
						  
			// draws the title as text: black pixels become blanks, all others '#'
			for (int y = 0; y < 32; y++) {
				StringBuilder sb = new StringBuilder();
				for (int x = 0; x < 200; x++) { 
					sb.append(bi.getRGB(x, y) == -16777216 ? " " : bi.getRGB(x, y) == -1 ? "#" : "#"); 
				}
				
				// Rows with no drawn pixels are skipped, so only the text band is printed.
				if (!sb.toString().trim().isEmpty()){
					String sb1 = ClientUtils.toDisplayLine(sb.toString());
					System.out.println(sb1);
				}
			}
			  
			f.delete();
			
		}catch (Throwable t){
			System.err.println(t.getMessage());
		}					
		
		String selection = "X";
		// Runs until X is entered. "DEBUG" is a hidden choice that prints the default charset and
		// the current time.
		while (true){
			printHeading("Interactive Tools");
			
			System.out.println("Encrypt a file/folder:     E");
			System.out.println("Decrypt a file/folder:     D");			
			System.out.println("View/Modify profiles:      P");
			System.out.println("Rebuild MD5 Cache   :      R");
			System.out.println("Exit:                      X");
			
			selection =ClientUtils.promptInput("Selection an option: ", "X");
			if (selection.equalsIgnoreCase("X")){
				break;
			}else if (selection.equalsIgnoreCase("D")){
				promptCryptPath(false);
			}else if (selection.equalsIgnoreCase("E")){
				promptCryptPath(true);
			}else if (selection.equalsIgnoreCase("P")){
				editProfile();
			}else if (selection.equalsIgnoreCase("R")){
				rebuildMd5Cache();
			}else if (selection.equalsIgnoreCase("DEBUG")){
				System.out.println("   Default Charset: " + Charset.defaultCharset().name());
				System.out.println("      Current Time: " + ClientUtils.currentTime());
			}
		}		
	}
	
	/**
	 * Guides user through process of rebuilding MD5 cache
	 */
	private void rebuildMd5Cache(){		
		String profileName;
		profileName = selectProfile();
	
		ClientProfile cp = new ClientProfile(profileName);
		List<BackupJob> includedFolders = cp.getIncludedObjects();						
		// Each included job gets its own cache. Jobs that are not directories, such as single
		// files or missing paths, are skipped.
		for(BackupJob aFolder: includedFolders){										
			String left =aFolder.getPath();
			File tlf = new File(left);
			
			if (!tlf.isDirectory()){
				continue;
			}
							
			// A new database for each folder, stored in the profile's report cache folder for that
			// job's server path.
			SignatureStore md5Db = new SignatureDatabase();
			File reportCacheFolder = cp.getReportCacheFolder(aFolder.getServerPath());
			md5Db.setLocation(reportCacheFolder);
			String selFilter = aFolder.getSelectionFilter();
			String modSelFilter =selFilter;
			cp.getRansomwareHolder();
			// The ransomware pattern is anchored with "^". When a selection filter already exists,
			// a "|^..." form is appended to it.
			if (cp.getRansomwareHolder().pattern.length() > 0){
				if (selFilter==null || selFilter.isEmpty()){
					modSelFilter ="^" + cp.getRansomwareHolder().pattern;
				}else{
					modSelFilter =selFilter + "|^" + cp.getRansomwareHolder().pattern;
				}
			}
					
			FileNameFilter ef =new FilterParser().parse(modSelFilter, 3);
			
			// Drops null messages and sends those starting with "ERROR -" to stderr; all others go
			// to stdout.
			StringListener statusViewer = new StringListener(){
				@Override
				public void onMessage(String msg){						
					if (msg==null){
						return;
					}
					
					if (msg.startsWith("ERROR -")){
						System.err.println(msg);
						
					}else{
						System.out.println(msg);
					}
				}
			};
			
			try {
				// An existing cache is loaded so that addDirectory updates it; otherwise a new
				// cache is built and saved.
				if (md5Db.exists2()){  //If exists, modify the original
					md5Db.load();
					System.out.println("Modifying existing cache for " + tlf + " ...");
				}
									
				md5Db.addDirectory (tlf, true, ef, statusViewer);
				            
				md5Db.save();									
				
			} catch (VelroniaException e) {
				System.out.println("ERROR: " + e.getMessage());
				break;
			}
		}
	}
		
	/**
	 * Runs a backup for provided profile
	 */	
	private boolean runProfileBackup(String profileName){	
		final String ext =ClientProfile.profileNameExt;
		// The name must end with the profile extension, which execute ensures before calling. For
		// example, "nightly" plus the extension becomes "nightly".
		profileName = profileName.substring(0, profileName.length() - ext.length());
								
        // Stored in the field so that callbacks such as getPreferredHostIndex and backupCompleted
        // work on this profile.
        profile = new ClientProfile(profileName);
        File profileFile =profile.getProfileFile();
        
        String noFound =(profileFile.exists()) ? null : profileFile.getAbsolutePath();		            
		if (noFound != null){
			displayError("File " + noFound + " not found. ");
			return false;
		}
		
		if (!profile.isValid()){
			displayError("Profile name " + profileName + " is not valid.");
			return false;
		}
		
		// Source and target folders override the profile's folders only when both are set.
		boolean runOnSpecifiedFolder 
			= this.targetFolder != null && this.sourceFolder != null;
		
		// If only one of the two is given, both are cleared and the run is refused.
		if ((this.targetFolder== null && this.sourceFolder !=null) ||
			(this.targetFolder!=null && this.sourceFolder ==null)) {
			
			this.targetFolder= null;
			this.sourceFolder =null;
						
			Logger.log(40000, this, "-sF and -tF command line arguments must be used together.");
			return false;
		}
				
		BackupRunner br= new BackupRunner(this);
		br.console = true;
													
		// The lock is requested with the folder-override flag, then released after the run
		// whatever its outcome.
		final boolean locked =profile.acquireLock(runOnSpecifiedFolder);
		if (!locked){
			Logger.log(40000, this, "Unable to lock profile " + profile.getProfileName());
			
			// If this marker file exists in the config folder, a locked profile fails quietly,
			// with no report.
			File f =new File(ClientEnvironment.getInstance().getConfigFolder(), "ignoreLockedProfileError.txt");
			if (f.exists()){
				return false;
			}			
			
			// Reports the lock failure as an errored run: result -1 selects the error subject, and
			// the profile's email flag decides whether mail is sent.
			backupCompleted(-1, 20, -1, profile.getEmailFlag(),"");
			return false;						
		}
			
		boolean result = false;
		try{
			// Success means run returned 0. Any Throwable is logged and leaves result false, so
			// the lock release below always happens.
			result =br.run(profile, this.sourceFolder, this.targetFolder, true, selectionFilter, direction, false) == 0;
						
		}catch (Throwable t){
			Logger.log(40000, this, "Inside ConsoleClient - " + t.getMessage(), t);
		}
    	
    	final boolean released =profile.releaseLock();
    	if (!released){
    		Logger.log(40000, this, "Unable to release profile lock for: " + profile.getProfileName());
    	}
    	 
		return result;		   	 
	}
			
	/**
	 * Logs all system properties, sorted by name
	 */
	private static void printSystemProperties(){
		// Each property becomes a "key: value" string. The list is sorted so the log order is
		// stable, then every line is logged under the "EnvSettings" tag.
		Enumeration<Object> k = System.getProperties().keys();		
		List<String> keys = new ArrayList<String>();
		while (k.hasMoreElements()){
			String key = k.nextElement().toString();
			keys.add(key + ": " + System.getProperty(key));						
		}
		Collections.sort(keys);
		
		for (int i=0; i <keys.size(); i++) {
			Logger.log(20000, "EnvSettings", keys.get(i));	
		}		
	}

	/**
	 * Brings the target file up to date with the source file by applying only the changed blocks
	 */
	private boolean syncFile(final String sourceFileName, final String targetFileName, final StringBuffer sb) throws IOException {
		final RsyncEngine csUtils= new RsyncEngine();
		
		final File sFile= new File(sourceFileName);
		final File tFile= new File(targetFileName);
		
		// With no target file there is nothing to diff against, so the source is copied whole and
		// the sync counts as successful.
		if (!tFile.exists()){
			ClientUtils.copyFile(sFile, tFile);			
			System.out.println("Target file was not available. A simple file copy was performed.");
			return true;
		}
				
		// The rebuilt file goes next to the target, named by the current time in milliseconds, so
		// the later rename stays within one folder.
		final File tmpFile= new File(tFile.getParent(), System.currentTimeMillis() + ".tmp");
		
		final File deltaFile =TempFileManager.getInstance().createTempFile("deltaf_");
						
		long elasped = System.currentTimeMillis();
	        
		// The block size depends on both file lengths, and the block count is taken from the
		// source length at that size.
		final int blockSize= RsyncEngine.computeBlockSize(sFile.length(), tFile.length());
        final int totalBlocks =RsyncEngine.countBlocks(sFile.length(), blockSize);
        System.out.println("Block size: " + blockSize + ", total blocks: " + totalBlocks);
        
        // Signatures are computed for the target's blocks and grouped by integer key, so source
        // regions can be looked up against them.
        final SignatureBlock[] blocks= csUtils.createBlocks(tFile, blockSize);
        final Map<Integer, List<BlockMatch>> alreadySyncedBlocks = csUtils.hashBlocks(blocks);
                
        final List<BlockMatch> candidates =RsyncEngine.findCandidates (alreadySyncedBlocks, (byte) 3);
        final boolean quickScan =false;
        final String md5= null;				
        // The source is scanned against the target's block hashes with no known MD5 and a full
        // scan, which updates the map used to write the delta.
        csUtils.scanFile(sFile, alreadySyncedBlocks, blockSize, md5, blocks.length, quickScan, true);
        
        final boolean dumpDebugLog =debug;
        OutputStream out=null; 
        if (dumpDebugLog){
        	FileOutputStream frdbg = new FileOutputStream("c:\\temp\\debug.txt");
        	out = new BufferedOutputStream(frdbg);
        }
        
        // out is null unless debug is set, and writeDelta receives it either way.
        csUtils.writeDelta (sFile, deltaFile, alreadySyncedBlocks, candidates, blockSize, out);
        if (dumpDebugLog){
        	csUtils.dumpHashMap(alreadySyncedBlocks, new File("C:\\temp\\hashMap.txt"));
        	ClientUtils.copyFile(deltaFile, new File("C:\\temp\\delta.txt"));
        	out.close();
        }
         
        // Rebuilds the new content into tmpFile from the target's blocks plus the delta; the
        // target itself is not changed here.
        csUtils.applyDelta(blocks, blockSize, deltaFile, tFile, tmpFile);
        // With -h, the block hash map is also written to the named file.
        if (hashFile != null){
        	csUtils.dumpHashMap(alreadySyncedBlocks, new File(hashFile));
        }

        try{
	        final String sMd5 = AesFileCrypter.md5File(sFile);
	        final String tMd5 = AesFileCrypter.md5File(tmpFile);
	        	        
	        // The target is replaced only when the rebuilt file's MD5 matches the source's MD5.
	        if (sMd5.equals(tMd5)){
	        	boolean del = tFile.delete();
	        	if (!del){
	        		sb.append("Unable to delete target file ").append(tFile.getAbsolutePath());
	        		return false;        		
	        	}
	        	
	        	// If the rename fails, the content is copied instead. That branch still ends by
	        	// returning false, with the message left in sb.
	        	boolean renamed =tmpFile.renameTo(tFile);
	        	if (!renamed){
	        		sb.append("Unable to rename ").append(tmpFile.getAbsolutePath()).append(" to ").append(tFile.getAbsolutePath()).append(", will copy it.");
	        		ClientUtils.copyFile(tmpFile, tFile);
	        		tmpFile.deleteOnExit();
	        	}else{
	        		if (verbose){
	        			System.out.println("Successfully synchronized file in " +  ClientUtils.formatDuration((System.currentTimeMillis()-elasped)) );
	        		}	        		
	        		return true;
	        	}
	        		        	
	        }else{
	        	// On a mismatch the target keeps its old content, and the message is shown by
	        	// execute.
	        	sb.append("MD5 signatures do not match.");
	        }	        
	        
        }catch (VelroniaException e){
        	// A failure while computing MD5 is only logged, and the method returns false.
        	Logger.log(40000, this, e.getMessage());   
        }
		
        return false;        
	}
	
	/**
	 * Executes given command line arguments.
	 * 
	 * @param args Command line arguments
	 * @return Exit code
	 */
	public int execute(String[] args){
	    String sourceFileName=null;
	    String targetFileName=null;
	    int fileCount=0;    
	    boolean useCompression=true;
	    boolean enableVersioning=false;
	    boolean twoway=false;
	    boolean saveProfile=false;
	    boolean createProfile=false;
	    String encryptionPassword ="";    
	    
	    boolean printVersion=false;
	    boolean printEnv = false;
	    boolean deleteFilesFromServer =false;
	    
	    String dirPath = null;
	    boolean interactiveTools = false;
	    
	    String param;	    
	    // An option that takes a value uses the next argument only when one exists. For example,
	    // "-u" as the last argument matches nothing, reaches the final else, and returns
	    // EXIT_USAGE_ERROR.
	    for (int i=0; i< args.length; i++){
	    	param = args[i];

	    	if (param.startsWith("-")){
		    	if (param.equals("-h") && i+1 < args.length){
		    		hashFile = args[i+1];
		    		i++;
	    		
		    	}else if (param.equals("-u") && i+1 < args.length){
	    			userId = args[i+1];
		    		i++;
		    	
	    		} else if (param.equals("-sF") && i + 1 < args.length) {
	                sourceFolder = new File(args[i + 1]);
	                i++;
		    	
	    		} else if (param.equals("-tF") && i + 1 < args.length) {
	                targetFolder = new File(args[i + 1]);
	                i++;
		    	
	    		} else if (param.equals("-oD") && i + 1 < args.length) {
	    			String input = args[i + 1];
	    			if (input.equalsIgnoreCase("c2s")){
	    				direction =0;
	    				
	    			}else if (input.equalsIgnoreCase("s2c")){
	    				direction =2;
	    				
	    			}else if (input.equalsIgnoreCase("tws")){
	    				direction =1;
	    			}
	                i++;
		    	
	    		} else if (param.equals("-selFilter") && i + 1 < args.length) {
	    			selectionFilter = args[i + 1];
	                i++;
		    	
	    		}else if (param.equals("-p") && i+1 < args.length){
	    			password = args[i+1];
		    		i++;
		    	
	    		}else if (param.equals("-pr") && i+1 < args.length){
	    			profileName = args[i+1];
		    		i++;
		    	
	    		}else if (param.equals("-sp") && i+1 < args.length){
	    			serverPath = args[i+1];
		    		i++;
		    	
	    		}else if (param.equals("-ep") && i+1 < args.length){
	    			encryptionPassword = args[i+1];
		    		i++;
		    	
	    		}else if (param.equals("-v")){
		    		verbose=true;
		    		
	    		}else if (param.equals("-itools")){
	    			interactiveTools=true;
		    		
	    		}else if (param.equals("-debug")){
	    			debug=true;
		    		
	    		}else if (param.equals("-nocompression")){
		    		useCompression=false;
		    		
	    		}else if (param.equals("-twoway")){
		    		twoway=true;
		    		
	    		}else if (param.equals("-enableVersioning")){
		    		enableVersioning=true;
		    		
	    		}else if (param.equals("-saveProfile")){
	    			saveProfile=true;
		    		
	    		}else if (param.equals("-createProfile")){
	    			createProfile=true;
	    			
	    		}else if (param.equals("-deleteFilesFromServer")){
	    			deleteFilesFromServer=true;
	    								
	    		}else if (param.equals("-ver")){
	    			printVersion=true;
	    			
	    		}else if (param.equals("-dir") && i + 1 < args.length){
	                dirPath = args[i + 1];	                
	    		
	    		}else if (param.equals("-showenv")){
	    			printEnv=true;		    		
	    			
	    		}else if (!param.equals("-console")												//ignore known params
		    			&& !param.equals("-allowMonitoring")	
		    			&& !param.equals("-skipRedir")) {
		    		
		    		System.out.println("ERROR: Invalid parameter: " + param);		    		
		    		return EXIT_USAGE_ERROR;
			    }
	    		
	    	}else if (param.endsWith(ClientProfile.profileNameExt)){
	    		profileName= param;
	    		profileRunRequested= true;
	    		    		
	    	}else if (fileCount == 0){
	    		sourceFileName = param;
	    		fileCount++;
	    		
	    	}else if (fileCount == 1){
	    		targetFileName = param;
	    		fileCount++;	    		
	    	}
		}
	    
	    // Only one action runs, in this order: version, environment, interactive tools, profile
	    // creation, directory listing, profile run, then a sync.
	    if (printVersion){
	    	System.out.println("Syncrify client version: " + VersionInfo.getInstance().getVersion());
	    	System.out.println("Copyright, Acme Software Corp.");
	    	return EXIT_OK;
	    }
	    
	    if (printEnv){
	    	printSystemProperties();
	    	return EXIT_OK;	    	
	    }
	    
    	if (interactiveTools){
    		runInteractiveTools();
    		return EXIT_OK;
    	}
		
    	if (createProfile){
    		createNewProfile();
    		return EXIT_OK;
    	}
    	
		// Prints a listing of the -dir path and exits; an I/O error prints a stack trace.
		if (dirPath != null){
			File f = new File(dirPath);
			try {
				ConsoleClient.dumpFile(System.out, f);
			} catch (IOException e) {
				e.printStackTrace();
			}
			return EXIT_OK;
		}				
			    		    	
    	// A profile run happens only when no source or target argument was given.
    	if (profileRunRequested && sourceFileName==null && targetFileName==null){    
    		Logger.log(20000, this, "Executing " + profileName);
    		boolean result =runProfileBackup(profileName);
	    	Logger.log(20000, this, "Finished executing " + profileName);
	    	
    		return result ? EXIT_BACKUP_OK : EXIT_BACKUP_FAILED;    		    	
    	}
	    
	    // Checked in order: source, then target, then server path (unless -saveProfile). Each
	    // failure prints the usage text.
	    if (sourceFileName==null){
	    	System.err.println("ERROR: Source file/folder name is missing");
	    	printUsage();
	    	return EXIT_OK;
	    	
	    }else if (targetFileName==null){
	    	System.err.println("ERROR: Target server name is missing");
	    	printUsage();	    	
	    	return EXIT_USAGE_ERROR ;
	    }else if (!saveProfile && serverPath == null){
	    	System.err.println("ERROR: Server path is missing");
	    	printUsage();	    	
	    	return EXIT_USAGE_ERROR ;
	    }
	    	    	
	    File sFileName = new File(sourceFileName);	    
    	if (!sFileName.exists()) {
    		System.out.println("ERROR: Source file: " + sourceFileName + " not found. Cannot continue.");        		
			printUsage();			
			return EXIT_USAGE_ERROR ;
		}	    								
	    
		if (verbose){
			System.out.println("Source File: " + sourceFileName);
			System.out.println("Target File: " + targetFileName);
			System.out.println("Server path: " + serverPath);
		}
		
    	long t1 = System.currentTimeMillis();    	
		try{						
	        // An http: or https: target, in any letter case, takes the remote path. Any other
	        // target is treated as a local file for block-delta sync.
	        boolean targetIsHttp = targetFileName.toLowerCase().startsWith("http:") || targetFileName.toLowerCase().startsWith("https:"); 
	        if (targetIsHttp){
	    	
		    	// These checks run in order, and each one only prints a message and the usage
		    	// text; every branch ends at the common exit-code return below.
		    	if (this.userId==null || this.userId.trim().length()==0){
		    		System.err.println("User ID is missing. Cannot continue.\r\n");
		    		printUsage();
		    		
		    	}else if (this.password==null || this.password.trim().length()==0){
		    		System.err.println("Password is missing. Cannot continue.\r\n");
		    		printUsage();
		    		
		    	}else if (this.profileName==null || this.profileName.trim().length()==0){
		    		System.err.println("Profile name is missing. Cannot continue.\r\n");
		    		printUsage();
		    		
		    	}else if (!saveProfile && (serverPath==null || serverPath.trim().length()==0)){
		    		System.err.println("Server path is missing. Cannot continue.\r\n");
		    		printUsage();		    		
		    		
		    	}else if (!sFileName.exists()){
	        		System.err.println("Source file/folder " + sourceFileName + " not found. Cannot continue.");
	        		printUsage();			
			    }else{
			    			    	
		            if (saveProfile){
	            		int versionsToKeep = enableVersioning ? 10000000 : 0;
		            	ClientProfile cp = new ClientProfile(profileName);
		            	
	            		cp.setCompressFiles(useCompression);
	            		// A saved profile deletes files from the server exactly when versioning is
	            		// off, and -twoway selects direction 1 instead of 0.
	            		cp.setDeleteFromServer(!enableVersioning);
	            		cp.setEncryptionKey(encryptionPassword);
	            		cp.setPassword(password);
	            		cp.setProfileName(profileName);
	            		cp.setSendEmail(true);
	            		cp.setServerUrl(targetFileName);
	            		cp.setDirection(twoway ? 1 : 0);
	            		cp.setUserEmail(this.userId);
	            		cp.setVersionsToKeep(versionsToKeep);
	            		
	            		BackupJob ifh= new BackupJob();
	            		ifh.setPath(sFileName.getAbsolutePath());
	            		// An explicit -sp server path wins; otherwise a unique one is derived from
	            		// the source path.
	            		if (serverPath!=null && serverPath.trim().length()!=0){
			            	ifh.setServerPath(serverPath);
			            }else{
		            		ifh.setServerPath(ClientProfile.uniqueServerPath(sFileName, cp.getIncludedObjects()));
		            	}
	            		
	            		cp.getIncludedObjects().add(ifh);
	            		cp.save(false);	            			            		
		            		
		            	System.out.println("Profile '" + profileName + "' has been saved successfully.");
		            	
		            }else{	            	
			        	ArrayList<String> singleDirName = new ArrayList<String>();
			        	
						BackupRunner br =new BackupRunner(this);
						int versionsToKeep = enableVersioning ? 10000000 : 0;
						// The sync and finishRun happen only when startRun returns a positive
						// backup id.
						int backupId = br.startRun(targetFileName, userId, password, 1, encryptionPassword, profileName, 
							versionsToKeep, 0, TimeZone.getDefault().getOffset(System.currentTimeMillis()), 
							null, false, 0, deleteFilesFromServer, 0, false, 
							false);
						
						if (backupId > 0){
							br.setTwoWay(twoway);
							BackupJob ifh= new BackupJob(sFileName.getAbsolutePath(), serverPath, "");
							br.runSync (new ClientProfile(profileName), backupId, useCompression, userId, password, profileName, sFileName, targetFileName,
									serverPath, singleDirName, null, "", "", false,
									0, 1, null, 0, 0, false, ifh, null);
									
					        br.finishRun(1, backupId, targetFileName, br.getRunFolder(), userId, profileName);
						}
					}
				}//End else parameter is missing
	    	
	        }else{
				// Any failure text gathered by syncFile is printed only when the sync returns
				// false.
				StringBuffer sb =new StringBuffer();	        
		    	boolean res = false;
				try {
					res = syncFile(sourceFileName, targetFileName, sb);
					if (!res) {
			    		System.out.println(sb.toString());
			    	}
				} catch (IOException e) {					
					System.out.println(e.getMessage());
				}		        		        
			}
		}catch (Throwable t){
			Logger.log(40000, this, "Top-Level exception: " + t.getMessage(), t);
			
		}
		
		long t2 = System.currentTimeMillis();
	    System.out.println("Processing completed in " +  ClientUtils.formatDuration((t2-t1)) );

    	// This exit code does not depend on res or on the remote run's outcome; the console output
    	// carries the actual result.
    	return EXIT_BACKUP_FAILED ;
	}	
}
