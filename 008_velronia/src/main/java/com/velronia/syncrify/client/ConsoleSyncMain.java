/*
 * Runs a console sync client: run parses the command line and then does exactly one thing. It can
 * print the version, the system properties or a path listing, build a profile by prompting, run a
 * saved profile through BackupRunner, or sync a source to a target. An HTTP(S) target is either
 * saved as a profile or backed up through BackupRunner's performBackup, runBackup and recordResult
 * sequence. Any other target is patched locally with RsyncEngine block matching and checked by
 * MD5. The class is also the BackupListener for the runners it creates, so their progress, errors
 * and completion come back through its callbacks, which read the profileRun flag set during
 * argument parsing.
 */
package com.velronia.syncrify.client;

import com.velronia.archive.DigestUtils;
import com.velronia.circular.RsyncEngine;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.archive.delta.FileBlock;
import com.velronia.archive.FileEncryptor;
import com.velronia.archive.CommonUtils;
import com.velronia.archive.TempFileManager;
import com.velronia.logging.ActivityLog;
import com.velronia.cache.BuildInfo;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * Fields are filled by run() from the command line and then read by the listener callbacks and the
 * sync helpers, so one instance serves one invocation.
 */
public final class ConsoleSyncMain implements com.velronia.syncrify.client.BackupListener {

	/**
	 * Set by -v; adds the source, target and server path lines and the sync timing to the console
	 * output.
	 */
	private boolean verbose = false;
	/**
	 * Set by -debug; makes syncFile write the delta stream, the hash table and a copy of the delta
	 * to fixed files.
	 */
	private boolean debug = false;
	/**
	 * Set by -h; in a local file sync this value is used as the file path where the block hash
	 * table is saved.
	 */
	private String serverHost = null;
	private String userId = null;
	private String password = null;
	private String profileName = null;
	/**
	 * Loaded only by runProfile; for direct command-line syncs it stays null, so backupCompleted
	 * skips subject and email handling.
	 */
	private ClientProfile profile;
	/**
	 * Log file handed over through setLogFile during a profile run; backupCompleted deletes it
	 * once the report is appended.
	 */
	private File pendingFile;
	private String serverPath;
	/**
	 * Becomes true when a positional argument ends with the profile extension; it silences stdout
	 * info and error lines and enables report handling in backupCompleted.
	 */
	private boolean profileRun = false;
	/**
	 * Set by -tF and -sF; runProfile accepts both or neither, and when both are present it passes
	 * true to acquireLock.
	 */
	private File targetFile = null;
	private File sourceFile = null;
	
	/**
	 * Asks for an optional filter and stores it in the entry's checksum field; the server path is
	 * made unique against the entries already in the list, so the order in which paths are added
	 * decides which one keeps the plain name.
	 */
	private void addFilteredPath(List included, String selectedPath) {
		String filterData = promptInput("Filter (blank if none):", "", 0);
		File selectedFile = new File(selectedPath);
		
		FileEntry file =  new FileEntry();
		file.setName(selectedFile.getAbsolutePath());
		file.setPath(ClientProfile.uniqueServerPath( selectedFile, included ) );
		file.setChecksum(filterData);
		included.add(file);		
	}

	@Override
	public final void backupCompleted(final int status, long elapsedTime, int totalFiles, int emailFlag, final String recipients) {
		// A negative status means failure; zero and above count as completed.
		final boolean ok = status >= 0;
		ActivityLog.log(20000, ConsoleSyncMain.this, "Backup completed in " + CommonUtils.formatDuration(elapsedTime));
		// Report building, the email and the log cleanup happen only for profile runs.
		if (profileRun) {
			ReportBuilder reportBuilder = new ReportBuilder();
			String currBannerText = profileName;
			long now = System.currentTimeMillis();
			// The start time is rebuilt as now minus the elapsed time; for example, an elapsed
			// time of 20 gives a start 20 ms before now.
			BackupReport r = reportBuilder.buildReport(ok, pendingFile, now - elapsedTime, now, true, totalFiles, com.velronia.syncrify.common.ClientProfile.getInstance().isSendSummaryReport());
			String str = r.getText();

			String subj = "";
			if (profile != null) {
				new ServerRequestClient();
				// The URL uses the host picked by getPreferredHostIndex, with the "usps" operation
				// added by buildOperationUrl.
				String serverURL = ServerRequestClient.buildOperationUrl(profile.getServerUrlForHost(getPreferredHostIndex()), "usps");
				// Three subjects are possible: success, success whose report has errors, and
				// failure; each uses the localized default unless the global profile holds a
				// non-empty template, which is then filled with the profile name and user email.
				if (ok) {
					if (! r.hasErrors()) {
						subj = Messages.getInstance().getFormatted("LOG_EMAIL_BACKUP_SUCCESS", profile.getProfileName());
						if (com.velronia.syncrify.common.ClientProfile.getInstance().getEmailSubject4Success().length() > 0) {
							subj = reportBuilder.formatTemplate(com.velronia.syncrify.common.ClientProfile.getInstance().getEmailSubject4Success(), profile.getProfileName(), profile.getUserEmail());
						}
					} else {
						subj = Messages.getInstance().getFormatted("LOG_BACKUP_FINISH_SUCCESS_WITH_ERRORS", profile.getProfileName());
						if (com.velronia.syncrify.common.ClientProfile.getInstance().getEmailSubject4SuccessWithAtLeastOneError().length() > 0) {
							subj = reportBuilder.formatTemplate(com.velronia.syncrify.common.ClientProfile.getInstance().getEmailSubject4SuccessWithAtLeastOneError(), profile.getProfileName(), profile.getUserEmail());
						}
					}
				} else {
					subj = Messages.getInstance().getFormatted("LOG_EMAIL_BACKUP_FAILURE", profile.getProfileName());
					if (com.velronia.syncrify.common.ClientProfile.getInstance().getEmailSubject4Failure().length() > 0) {
						subj = reportBuilder.formatTemplate(com.velronia.syncrify.common.ClientProfile.getInstance().getEmailSubject4Failure(), profile.getProfileName(), profile.getUserEmail());
					}
				}
				// emailFlag 0 always mails; the other levels mail only on success or only on failure
				boolean ok2 = ok && ! r.hasErrors();
				// A run that finished but whose report has errors counts as not ok here, so
				// LEVEL_TWO mails it and LEVEL_ONE does not; a flag value matching none of the
				// three cases sends nothing.
				boolean sendEmail =  (emailFlag == 0 
						|| (emailFlag == com.velronia.syncrify.common.ClientProfile.LEVEL_ONE && ok2)
						|| (emailFlag == com.velronia.syncrify.common.ClientProfile.LEVEL_TWO && ((! ok2) )));
				// The profile's own send-email setting must also be on before anything is mailed.
				if (profile.isSendEmail() && sendEmail) {
					BackupRunner bm = new BackupRunner(null);
					bm.sendEmail(serverURL, profile.getUserEmail(),  profile.getWorkingPassword(),  profile.getEmailRecipients(), subj, str);
				}				
			}
			
			// The report text is framed with CRLF line breaks and a dashed separator, then
			// appended under the profile name used as the banner.
			String NEW_LINE = "\r\n";
			StringBuffer buff = new StringBuffer(32000);
			buff.append(NEW_LINE)
				.append(NEW_LINE)
				.append("-------------------------------------------------------------------------")
				.append(NEW_LINE);			
			buff.append(str);
			ReportBuilder.appendReport(currBannerText, buff);

			// The log file is removed only after the report was built from it, so the next profile
			// run needs a fresh setLogFile call.
			if (pendingFile != null) {
				pendingFile.delete();				
			}
		}
	}

	/**
	 * Backs the -dir option: writes a listing of the path through FileEncryptor, or a short
	 * message when the path does not exist.
	 */
	static private void printFile(OutputStream out, File r) throws IOException {
		boolean a = r.exists();
		if (a) {
			FileEncryptor.writeListing(r, out);
		} else {
			out.write( "Invalid path.".getBytes() );
			out.flush();
		}		
	}

	@Override
	public final void displayStatus(String str) {
		// Status lines go to stderr even during profile runs, unlike info and error messages.
		System.err.println(str);
	}

	@Override
	public final void displayInfoMessage(String str) {
		if (! profileRun) {
			System.out.println(str);
		}
	}

	@Override
	public final void displayError(String str) {
		// The status is recorded before the profileRun check, so a profile run still keeps the
		// latest error even though nothing is printed.
		BackupStatus.getInstance().setStatus(str);
		if (! profileRun) {
			System.out.println(str);
		}
	}

	@Override
	public final void fileProcessed(String path, int command, long size) {
		// Command 4 prints deleted, 3 a whole file with its size, 5 restored and 2 a partial file
		// with its size; any other code prints nothing.
		if (command == 4) {
			System.out.println(path + " - deleted");
		} else if (command == 3) { 
			System.out.println(path + " - entire file (" + size + " bytes)");
		} else if (command == 5) {
			System.out.println(path + " - restored");
		} else if (command == 2) { 
			System.out.println(path + " - partial file (" + size + " bytes)");
		}
	}

	@Override
	public final void restoreCompleted(int command, int ofPercent, long size, File destinationFile) {
	}

	/**
	 * The 25-wide pad matches the title width used by promptInput; when it is non-empty one more
	 * space is added so banner text lines up with what the user types.
	 */
	static private String indentPrefix() {
		String indent = CommonUtils.padLeft("", 25, ' ');
		if (indent.length() > 0) {
			indent += " ";
		}
		return indent;
	}
	
	@Override
	public final int getPreferredHostIndex() {
		PreferredHostSelector resolver = PreferredHostSelector.getInstance();
		
		// Passes the current profile, which is null unless runProfile has loaded one.
		return resolver.selectHost(profile);
	}

	@Override
	public final void updatePercentComplete(int count) {
	}

	@Override
	public final void updateCurrentlyRunningBackupIndex(int priority) {
	}

	@Override
	public final boolean isRestoreAborted() {
		// The console offers no way to cancel, so both abort checks report false.
		return false;
	}

	@Override
	public final boolean isBackupAborted() {
		return false;
	}
	
	private void printBanner(String msg) {
		// Dash lines as long as the message frame it above and below, all with the same indent.
		System.out.println(indentPrefix() + CommonUtils.padRight("", msg.length(), '-'));
		System.out.println(indentPrefix() + msg);
		System.out.println(indentPrefix() + CommonUtils.padRight("", msg.length(), '-'));
	}

	public static void printUsage() {
		System.out.println("java -jar syncrifyClient.jar -console [OPTIONS] [SourceFile] [TargetFile|RomoteURL]\r\n" +
						   "java -jar syncrifyClient.jar -console [OPTIONS] [SourceDirectory] [TargetDirectory|RemoteURL]\r\n" +
						   "\r\n" + 
						   "Available Options:\r\n" +
						   "\t-p:  Password\r\n" +
						   "\t-pr: Profile name\r\n" +
						   "\t-sp: Server path\r\n" +
						   "\t-u:  User Id\r\n" +
						   "\t-ep: Password for encryption. File are not encrypted on the server if skipped\r\n" +
						   "\t-nocompression: When present compression is NOT used \r\n" +
						   "\t-enableVersioning: Enables versioning \r\n" +
						   "\t-twoway: Enables two-way sync \r\n" +
						   "\t-saveProfile: Won't run any backup but will save a profile template \r\n" +
						   "\t-createProfile: Prompts the user a set of questions and creates a profile file \r\n" +
						   "\t-v:  Verbose\r\n");
	}
	
	/**
	 * Collects up to 50 exclusions; blank input, "x" or a declined missing path ends the list, and
	 * unlike included paths no filter is asked for.
	 */
	private List promptExcludedPaths() {
		List excluded = new ArrayList();
		printBanner("Specify folders/file to exclude");
		String selectedPath;
		for (int a = 0 ; a < 50; a++) {
			selectedPath = promptPath( "Excluded path:", "");
			if (selectedPath == null) {
				break;
			}
			excluded.add(selectedPath);
		}
		return excluded;
	}

	/**
	 * The first path may be skipped; up to 50 more follow until promptPath returns null, so the
	 * list holds at most 51 entries, each with its own filter prompt.
	 */
	private List promptBackupPaths() {
		List included = new ArrayList();
		printBanner("Specify folders/file you want to backup");
		String selectedPath = promptPath( "Path:", "");
		if (selectedPath != null) {
			addFilteredPath(included, selectedPath);
		}
		
		for (int a = 0; a < 50; a++) {
			selectedPath = promptPath("Additional path:", "");
			if (selectedPath == null || (selectedPath.length() == 0)) {
				break;
			} 
			addFilteredPath(included, selectedPath);
		}
		
		return included;
	}
	
	
	private String promptPath(String title, String str) {
		String path = promptInput(title, str, 0);
		// Blank input or "x" in any case returns null, which callers treat as the end of the list.
		if (path.equalsIgnoreCase("x") || path.length() == 0) {
			return null;
		}

		File r = new File(path);
		if (!r.exists()) {
			System.out.println(indentPrefix() + "You entered a non-existing path. Would you like to add it anyway?");		
			// A minimum length of 1 forces a Y or N answer; anything but Y drops the path.
			String response = promptInput("Y or N:", "", 1);
			if (response.equalsIgnoreCase("y")) {
				return path;
			}
			return null;
		}
		return path;
	}
	
	/**
	 * Stops at once if a profile with that name exists, before any other prompt. The minimum
	 * lengths require a name, a server URL of at least 7 characters and a login of at least 3; the
	 * advanced questions pass defaults shown in brackets.
	 */
	private void createProfileInteractive() {
		
		printBanner("Creating a new profile");
		
		String profileNam = promptInput("Profile name:", "", 1);

		if (ClientProfile.profileExists(profileNam)) {
			ClientProfile profile = new ClientProfile(profileNam);
			System.out.println("Error: Profile already exists with this name. Refer to " + profile.getProfileFile().getAbsolutePath() );
			return;
		}

		String serverURL = promptInput("Server URL:", "" , 7);
		String userId = promptInput("Login email:", "", 3);
		String password = promptInput("Password:", "", 1);
		
		ClientProfile profile = new ClientProfile(profileNam);
		profile.setServerUrl(serverURL);
		profile.setUserEmail(userId);
		profile.setPassword(password);
		profile.setIncludedObjects(promptBackupPaths());
		profile.setExcludedObjects(promptExcludedPaths());
		
		printBanner("Advanced options. Default value appears in brackets");
		profile.setCompressFiles(  promptInput("Compress data:", "Y", 1).equalsIgnoreCase("y") );
		profile.setDeleteFromServer(  promptInput("Delete files:", "Y", 1).equalsIgnoreCase("y") );
		profile.setUseVss(  promptInput("Backup locked files:", "N", 1).equalsIgnoreCase("y") );
		// Answering Y to versioning stores a keep count of 10000000; any other answer stores 0.
		profile.setVersionsToKeep( promptInput("Enable versioning:", "N", 1).equalsIgnoreCase("y") ? 10000000 : 0 );
		profile.setSendEmail(  promptInput("Send email:", "Y", 1).equalsIgnoreCase("y") );
		profile.setEmailRecipients( promptInput("Email recipient:", "", 0) );
		profile.setEncryptionKey( promptInput("Encryption key:", "", 0) );
		
		profile.save(false);

		System.out.println("Profile saved to " + profile.getProfileFile().getAbsolutePath() );
	}

	/**
	 * Retries up to 30 times until the input reaches minLength; after that it returns an empty
	 * string, which callers receive even when minLength is above zero. For example, with minLength
	 * 7 an input of 6 characters is rejected and asked again.
	 */
	private static String promptInput(String title, String defaultValue, int minLength) {
		for (int a = 0 ; a < 30; a++) {
			String userInput = CommonUtils.prompt(CommonUtils.padLeft(title,25,' '), defaultValue);
			if (userInput.length() >= minLength) {
				return userInput;
			} else {
				System.out.println(CommonUtils.padLeft("", 25, ' ') + " Incorrect value. Try again...");
			}
		}
		
		return "";
	}
	
	/**
	 * Rejects a missing or invalid profile file and an unpaired -sF/-tF, then holds the profile
	 * lock around executeSync; since the throwable is caught, the lock is always released before
	 * returning. It returns true only when executeSync reports the profile as processed.
	 */
	private boolean runProfile(String profileMaybeExt) {
		String extension = ClientProfile.profileNameExt;
		// Expects the argument to end with ClientProfile.profileNameExt and strips that many
		// trailing characters to get the profile name. run() only routes arguments that end with
		// the extension here; a shorter string would make substring throw.
		String str = profileMaybeExt.substring(0, profileMaybeExt.length() - extension.length() );

		profile = new ClientProfile( str );
		File f = profile.getProfileFile();
		String errorMessage = f.exists()?null: f.getAbsolutePath();
		if (errorMessage != null) {
			System.err.println("File " + errorMessage + " not found. ");
			return false;
		} else if (! profile.isValid()) {
			System.err.println("Profile name " + str + " is not valid.");
			return false;
		}
		
		boolean overrideFlag = targetFile != null && sourceFile != null; 
		
		// An unpaired override clears both fields, so neither reaches the lock or executeSync.
		if ( (targetFile == null && sourceFile != null) || (targetFile != null && sourceFile == null)) {
			targetFile = null;
			sourceFile = null;
			ActivityLog.log(40000, this, "-sF and -tF command line arguments must be used together.");
			return false;
		}
		
		BackupRunner bm = new BackupRunner(this);
		bm.verbose = true;
		if (!profile.acquireLock(overrideFlag)) {
			ActivityLog.log(40000, this, "Unable to lock profile " + profile.getProfileName() );
			// A lock failure goes through backupCompleted with status -1, so the profile still
			// produces its failure report and may email it.
			backupCompleted(-1, 20, -1, profile.getEmailFlag(), "");
			return false;
		} else {
			boolean processed = false;
			try {
				processed = bm.executeSync(profile, sourceFile, targetFile, true);
			} catch (Throwable t) {
				ActivityLog.log(40000, this, t.getMessage(), t );
			}
			if (! profile.releaseLock()) {
				ActivityLog.log(40000, this, "Unable to release profile lock for: " + profile.getProfileName() );
			}
			return processed;
		}
	}
	
	@Override
	public final void setLogFile(File pendingFile) {
		// Outside profile runs the file is not kept, so backupCompleted never deletes a log it did
		// not receive here.
		if (profileRun) { 
			this.pendingFile = pendingFile;
		}
	}

	/**
	 * Logs every system property as a "key: value" line, sorted so the keys appear in order.
	 */
	private static void printSystemProperties() {
		Enumeration en = System.getProperties().keys();
		List props = new ArrayList();
		for (; en.hasMoreElements(); ) {
			String k =  en.nextElement().toString() ;
			String out = k + ": " + System.getProperty(k);
			props.add( out );
		}
		
		Collections.sort(props);
		
		for (int a = 0; a < props.size(); a++) {
			ActivityLog.log(20000, "EnvSettings", (String) props.get(a));
		}
		
		
	}
	
	private boolean syncFile(String source, String target, StringBuffer failReason) throws IOException {
		RsyncEngine encoder = new RsyncEngine();

		File sourceF = new File(source);
		File targetF = new File(target);
		// Without a target there is nothing to diff against, so a plain copy is made and counted
		// as success.
		if (!targetF.exists()) {
			CommonUtils.copyFile(sourceF, targetF);
			System.out.println("Target file was not available. A simple file copy was performed.");
			return true;
		}
		
		// The rebuilt file is written beside the target under a millisecond timestamp name, so the
		// final rename stays in one directory.
		File sessionFile = new File(targetF.getParent(), String.valueOf(System.currentTimeMillis()) + ".tmp");
		
		File targetCopy = TempFileManager.getInstance().newTempFile("deltaf_"); 
		long started = System.currentTimeMillis();
		// The block size is derived from both file lengths; the printed block count is computed
		// from the source length.
		int blockSize = RsyncEngine.computeBlockSize(sourceF.length(), targetF.length());
		System.out.println("Block size: " + blockSize + ", total blocks: " + RsyncEngine.countBlocks(sourceF.length(), blockSize));		
		// The target is cut into blocks and hashed, candidates are selected, and the source is
		// scanned against that same table before writeDelta reads it.
		FileBlock [] targetChain = encoder.computeBlocks(targetF, blockSize);
		Map hashTable = encoder.buildHashMap(targetChain);
		List candidates = RsyncEngine.selectCandidates(hashTable, (byte) 3);
		encoder.matchBlocks(sourceF, hashTable, blockSize, null, targetChain.length, false, true);
		OutputStream deltaDebugStream = null;
		if (debug) {
			FileOutputStream fos = new FileOutputStream("c:\\temp\\debug.txt");
			deltaDebugStream = new BufferedOutputStream(fos);
		}
		// The delta goes to a temporary file; with -debug the debug stream is filled here and
		// closed after the extra dumps.
		encoder.writeDelta(sourceF, targetCopy, hashTable, candidates, blockSize, deltaDebugStream);
		if (debug) {
			encoder.saveHashMap(hashTable,  new File("C:\\temp\\hashMap.txt"));
			CommonUtils.copyFile(targetCopy, new File("C:\\temp\\delta.txt") );
			deltaDebugStream.close();
		}
		// Target blocks and the delta are combined into the session file; the target itself is not
		// changed yet.
		encoder.applyDelta(targetChain, blockSize, targetCopy, targetF, sessionFile);
		if (serverHost != null) {
			File r = new File(serverHost);
			encoder.saveHashMap(hashTable, r);
		}
		try {
			// The rebuilt file must have the same MD5 as the source; on a mismatch the target is
			// left untouched and only the reason is recorded.
			boolean passed = DigestUtils.computeMd5(sourceF).equals(DigestUtils.computeMd5(sessionFile));
			if (passed) {
				// The target is deleted first so the session file can take its name.
				if (targetF.delete()) {
					if (sessionFile.renameTo(targetF)) {
						if (verbose) {
							System.out.println("Successfully synchronized file in " +  CommonUtils.formatDuration(System.currentTimeMillis() - started));
						}
						return true;
					} else {
						// If the rename fails the content is copied instead and the session file
						// is removed at exit, yet the method still returns false with the reason
						// filled in.
						failReason.append("Unable to rename " + sessionFile.getAbsolutePath() + " to " + targetF.getAbsolutePath() + ", will copy it.");
						CommonUtils.copyFile(sessionFile, targetF);
						sessionFile.deleteOnExit();
					}
				} else {
					failReason.append("Unable to delete target file " + targetF.getAbsolutePath());
					return false;
				}
			} else {				
				failReason.append("MD5 signatures do not match.");			
			}
		} catch (VelroniaException e) {
			// A digest error is only logged, so the method returns false with an empty reason.
			ActivityLog.log(40000, this, e.getMessage() );
		}
		return false;
	}
	
	/**
	 * Parses the console arguments and runs the requested action.
	 * 
	 * @param args command line arguments
	 * @return exit code
	 */
	public final int run(String [] args) {
		String targetF = null;
		String sourceF = null;
		int pos = 0;
		boolean compression = true;
		boolean twoway = false;
		int versioning = 0;
		boolean saveProfile = false;
		boolean createProfile = false;
		String chKey = "";
		boolean showVersion = false;
		boolean printSysProperties = false;
		boolean forceDelete = false;
		String listPath = null;

		// Flags that take a value consume the next argument only when one exists; as the last
		// argument they match no branch and run() returns 100.
		for (int a = 0; a < args.length; a++) {
			String arg = args[a];
			if (arg.startsWith("-")) {
				if (arg.equals("-h") && a + 1 < args.length) {
					serverHost = args[a+1];
					a++;
				} else if (arg.equals("-u") && a + 1 < args.length) {
					userId = args[a+1];
					a++;
				} else if (arg.equals("-sF") && a + 1 < args.length) {
					sourceFile = new File( args[a + 1]);
					a++;
				} else if (arg.equals("-tF") && a + 1 < args.length) {
					targetFile = new File( args[a + 1]);
					a++;
				} else if (arg.equals("-p") && a + 1 < args.length) {
					password = args[a+1];
					a++;
				} else if (arg.equals("-pr") && a + 1 < args.length) {
					profileName = args[a+1];
					a++;
				} else if (arg.equals("-sp") && a + 1 < args.length) {
					serverPath = args[a+1];
					a++;
				} else if (arg.equals("-ep") && a + 1 < args.length) {
					chKey = args[a+1];
					a++;
				} else if (arg.equals("-v")) {
					verbose = true;
				} else if (arg.equals("-debug")) {
					debug = true;
				} else if (arg.equals("-nocompression")) {
					compression = false;
				} else if (arg.equals("-twoway")) {
					twoway = true;
				} else if (arg.equals("-enableVersioning")) {
					versioning = 1;
				} else if (arg.equals("-saveProfile")) {
					saveProfile = true;
				} else if (arg.equals("-createProfile")) {
					createProfile = true;
				} else if (arg.equals("-deleteFilesFromServer")) {
					forceDelete = true;
				} else if (arg.equals("-ver")) {
					showVersion = true;
				} else if (arg.equals("-dir") && a + 1 < args.length) {
					listPath = args[a+1];
				} else if (arg.equals("-showenv")) {
					printSysProperties = true;
				} else if (arg.equals("-console") || arg.equals("-allowMonitoring")) {
					// Accepted and ignored here.
				} else {
					System.out.println("ERROR: Invalid parameter: " + arg );
					return 100;
				}
			} else {
				// A positional argument ending with the profile extension selects a profile run;
				// otherwise the first two become source and target and any further ones are
				// ignored.
				if (arg.endsWith(ClientProfile.profileNameExt)) {
					profileName = arg;
					profileRun = true;
				} else {
					if (pos == 0) {
						sourceF = arg;				
						pos++;
					} else if (pos == 1) {
						targetF = arg;				
						pos++;
					}
				}
			}
		}

		// Only the first requested action in this order runs; these informational actions return
		// 3.
		if (showVersion) {
			System.out.println("Syncrify client version: " + BuildInfo.getInstance().getVersionString());
			System.out.println("Copyright, Bluefield Software Ltd.");
			return 3;
		} else if (printSysProperties) {
			printSystemProperties();
			return 3;
		} else if (createProfile) {
			createProfileInteractive();
			return 3;
		} else if (listPath != null) {
			File r = new File(listPath);
			try {
				printFile(System.out, r);
			} catch (IOException e) {
				e.printStackTrace();
			}

			return 3;
		} else {
			// A profile runs only when no source or target was given; it returns 1 when processed
			// and 2 otherwise.
			if (profileRun && sourceF == null && targetF == null) {
				ActivityLog.log(20000,  this,  "Executing " + profileName);
				boolean ok = runProfile(profileName);
				ActivityLog.log(20000,  this,  "Finished executing " + profileName);
				return ok?1:2;
			} else {
				if (sourceF == null) {
					System.err.println("ERROR: Source file/folder name is missing");
					printUsage();
					return 3;
				} else if (targetF == null) {
					System.err.println("ERROR: Target server name is missing");
					printUsage();
					return 100;
				} else if (!saveProfile && serverPath == null) {		
					System.err.println("ERROR: Server path is missing");
					printUsage();
					return 100;
				}
				
				File f = new File(sourceF);
				if (!f.exists()) {
					System.out.println("ERROR: Source file: " + sourceF + " not found. Cannot continue.");
					printUsage();
					return 100;
				} else {
					
					if (verbose) {
						System.out.println("Source File: " + sourceF);
						System.out.println("Target File: " + targetF);
						System.out.println("Server path: " + serverPath);
					}
					long startTime = System.currentTimeMillis();
					
					// Any throwable from sync is logged so the elapsed time still prints; the exit
					// code is then 2 whatever the outcome.
					try {
						sync(serverPath, forceDelete, chKey, sourceF, targetF, saveProfile, twoway, versioning, compression);
					} catch(Throwable t) {
						ActivityLog.log(40000,  this,  "Top-Level exception: " + t.getMessage(), t);
					}
					
					long endTime = System.currentTimeMillis();
					
					System.out.println("Processing completed in " + CommonUtils.formatDuration(endTime - startTime));
				}
			}
		}
		return 2;
	}
	
	private void sync(String serverDir, boolean forceDelete, String chKey, String sourcePath, String targetPath, boolean saveProfile, boolean twoway, int versioning, boolean compression) {
		// Only targets starting with http: or https: in any case go to the server; every other
		// target is treated as a local file.
		if (targetPath.toLowerCase().startsWith("http:") || targetPath.toLowerCase().startsWith("https:") ) {
			// Each missing value prints usage and returns without an error code reaching run().
			if (userId == null || userId.trim().length() == 0) {
				System.err.println("User ID is missing. Cannot continue.\r\n");
				printUsage();
			} else if (password == null || password.trim().length() == 0) {
				System.err.println("Password is missing. Cannot continue.\r\n");
				printUsage();
			} else if (profileName == null || profileName.trim().length() == 0) {
				System.err.println("Profile name is missing. Cannot continue.\r\n");
				printUsage();
			} else if (!saveProfile && (serverDir == null || serverDir.trim().length() == 0)) {
				System.err.println("Server path is missing. Cannot continue.\r\n");
				printUsage();
			} else {
				File f = new File(sourcePath);
				if (!f.exists()) {
					System.err.println("Source file/folder " + sourcePath + " not found. Cannot continue.");
					printUsage();
				} else {
					if (saveProfile) {

						ClientProfile p = new ClientProfile(profileName);
						p.setCompressFiles(compression);
						// Saved settings follow the options: versioning turns off deleting from
						// the server, -twoway maps to direction 1, and the email flag is always
						// on.
						p.setDeleteFromServer(versioning == 0);
						p.setEncryptionKey(chKey);
						p.setPassword(password);
						p.setProfileName(profileName);
						p.setSendEmail(true);
						p.setServerUrl(targetPath);
						p.setDirection(twoway?1:0);
						p.setUserEmail(userId);
						p.setVersionsToKeep(versioning != 0?10000000:0);
						
						FileEntry file = new FileEntry();
						file.setName(f.getAbsolutePath());
						
						// The single included entry uses the given server path, or a unique one
						// generated when none was given.
						if (serverDir == null || serverDir.trim().length() == 0) {
							file.setPath(ClientProfile.uniqueServerPath(f, p.getIncludedObjects() ) );	
						} else {
							file.setPath(serverDir);
						}
						p.getIncludedObjects().add(file);
						p.save(false);
						System.out.println("Profile '" + profileName + "' has been saved successfully.");
					} else {	
						BackupRunner bm = new BackupRunner(this);
						int versionsToKeep = versioning != 0 ? 10000000 : 0; 
						// performBackup opens the session; runBackup and recordResult are called
						// with its id only when it is positive, so a failed open does nothing
						// further.
						int sessionID = bm.performBackup(targetPath, userId, password, 1, chKey, profileName, versionsToKeep, 0, TimeZone.getDefault().getOffset(System.currentTimeMillis()), null, false, 0, forceDelete );
						if (sessionID > 0) {
							bm.setTwoWay(twoway);
							
							bm.runBackup(new ClientProfile(profileName), sessionID, compression, userId, password, profileName, f, targetPath, serverDir, new ArrayList(), null, "", "", false, 0, 1, null, 0, 0, false );
							bm.recordResult(1, sessionID, targetPath, bm.getSummary(), userId, profileName);
						}						
					}
				}
			}
		} else {
			// Will execute a file-file sync
			try {
				// The failure reason collected by syncFile is printed only when the sync reports
				// failure.
				StringBuffer buff = new StringBuffer();
				boolean ok = syncFile(sourcePath, targetPath, buff);
				if (!ok) {
					System.out.println(buff.toString());	
				}
			} catch (IOException e) {
				System.out.println(e.getMessage());
			}
		}
	}	
	
}
