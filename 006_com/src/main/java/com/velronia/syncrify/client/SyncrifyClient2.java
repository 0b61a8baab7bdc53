/*
 * Parses console arguments and then does one of several jobs. It can print the version or system
 * properties, build a profile interactively, run a saved profile backup, save a profile template,
 * back up one path to a remote URL, or sync two local files through a block-signature delta.
 * During a profile run the backup client calls back into this class as its BackupListener. run and
 * chooseServer set profileMode, profile and serverIndex, which the callbacks later read.
 * profileMode must be set before setLogFile is called, or the log file is not kept.
 */
package com.velronia.syncrify.client;

import com.velronia.archive.CommonUtils;
import com.velronia.archive.DigestUtils;
import com.velronia.circular.BlockSignature;
import com.velronia.circular.RsyncEngine;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.logging.Logger2;
import com.velronia.version.BuildInfo;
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
 * Acts both as the command-line entry logic and as the listener that receives progress and
 * completion callbacks from BackupSyncClient.
 */
public final class SyncrifyClient2 implements BackupListener {

	/**
	 * Set by -v; enables the source/target echo in run and the timing line in syncFile.
	 */
	private boolean verbose = false;
	/**
	 * Set by -debug; makes syncFile write extra dump files to fixed C:\temp paths.
	 */
	private boolean debug = false;
	/**
	 * Set by -h; when non-null, syncFile writes the engine's match log to this path after
	 * patching.
	 */
	private String hashFilePath = null;
	private String userId = null;
	private String password = null;
	/**
	 * Set by -pr or by a positional argument ending in .syncrify; in the second case it keeps the
	 * suffix, which run strips before loading.
	 */
	private String profileName = null;
	/**
	 * Loaded only in profile mode and stays null otherwise, so backupCompleted checks it before
	 * building an email.
	 */
	private ClientProfile profile;
	/**
	 * Kept only in profile mode through setLogFile; backupCompleted reads it into the report and
	 * then deletes it.
	 */
	private File logFile;
	private String serverPath;
	/**
	 * True only when a positional argument ends in .syncrify; it silences console output in
	 * displayInfoMessage and displayStatus and enables the reporting in backupCompleted.
	 */
	private boolean profileMode = false;
	/**
	 * Filled from -tF and -sF; a profile run needs both or neither, otherwise both are reset to
	 * null and no backup runs.
	 */
	private File targetFile = null;
	private File sourceFile = null;
	/**
	 * Index into the comma-separated server URL list, picked by chooseServer; it stays 0 when
	 * there is one URL or no server answers.
	 */
	private int serverIndex = 0;

	/**
	 * Prompts for a filter and adds the path to the list of backup entries.
	 */
	private void addBackupPath(List paths, String basePath) {
		// A minimum length of 0 accepts a blank answer, which is stored as an empty selection
		// filter.
		String filter = promptValue("Filter (blank if none):", "", 0);
		File file = new File(basePath);
		BackupJob data = new BackupJob();
		data.setPath(file.getAbsolutePath());
		// The list of entries added so far is passed so the new server path is computed against
		// them; the entry itself is appended only afterwards.
		data.setServerPath(ClientProfile.uniqueServerPath(file, paths));
		data.setSelectionFilter(filter);
		paths.add(data);
	}

	/**
	 * Called when backup finishes
	 */
	public void backupCompleted(int result, long startTime, int totalFiles, int type, String recipients) {
		// A negative result means the run itself failed.
		boolean success = result >= 0;

		// Logged in every mode; the report, email and log append below happen only in profile
		// mode.
		Logger2.log(20000, this, "Backup completed in " + CommonUtils.formatDuration(startTime));

		if (profileMode) {
			BackupLogger mailUtil2 = new BackupLogger();
			long endTime = System.currentTimeMillis();
			
			// The reported duration is endTime minus the given startTime, and the report text and
			// error flag both come from the returned state.
			ErrorState state = mailUtil2.createReport(success, logFile, endTime - startTime, endTime, true, totalFiles, ClientConfig.getInstance().getReportOption() );
			String content = state.getText();
	
			if (this.profile != null) {
				BackupSyncClient client = new BackupSyncClient(null);

				// Uses the host chosen by chooseServer, so the email goes through the same server
				// the backup used.
				String serverURL = BackupSyncClient.buildServerUrl(this.profile.getServerUrlForHost(this.serverIndex), "usps");
				String msg = null;
				// The subject has three cases: success, success with report errors, and failure.
				// Each uses a message template, replaced by a non-empty configured subject in
				// which ##PROFILE_NAME## is substituted.
				if (success) {
					if (!state.hasErrors()) {
				    	msg = Messages.getInstance().format("LOG_EMAIL_BACKUP_SUCCESS", this.profile.getProfileName());
				    	// Use custom message if it exists
				    	if (ClientConfig.getInstance().getSuccessEmailSubject().length() > 0) {
				    		msg = CommonUtils.replaceAll(ClientConfig.getInstance().getSuccessEmailSubject(), "##PROFILE_NAME##", this.profile.getProfileName());
				    	}
					} else {
						msg = Messages.getInstance().format("LOG_BACKUP_FINISH_SUCCESS_WITH_ERRORS", this.profile.getProfileName());
				    	if (ClientConfig.getInstance().getSuccessWithErrorsEmailSubject().length() > 0) {
				    		msg = CommonUtils.replaceAll(ClientConfig.getInstance().getSuccessWithErrorsEmailSubject(), "##PROFILE_NAME##", this.profile.getProfileName());
				    	}
					}
				} else {
					msg = Messages.getInstance().format("LOG_EMAIL_BACKUP_FAILURE", this.profile.getProfileName());
			    	if (ClientConfig.getInstance().getFailureEmailSubject().length() > 0) {
			    		msg = CommonUtils.replaceAll(ClientConfig.getInstance().getFailureEmailSubject(), "##PROFILE_NAME##", this.profile.getProfileName());
			    	}
				}

				// True only when the run succeeded and the report has no errors; for example,
				// result 0 with report errors gives false, so an on-error flag still sends mail.
				boolean success2 = success && !state.hasErrors();
				boolean sendMail = false;
		        // Type 0 always qualifies; the other two flags qualify only when they match the
		        // outcome in success2.
		        if (type == 0 ||
					(type == ClientConfig.E_ON_BACKUP_ERROR && !success2) ||
					(type == ClientConfig.E_ON_BACKUP_SUCCESS && success2) ) { 
		        	sendMail = true;
				}
				// The profile's own send-email switch must also be on; either condition alone
				// sends nothing.
				if (this.profile.isSendEmail() && sendMail) {
					client.sendEmail(serverURL, this.profile.getUserEmail(), this.profile.getWorkingPassword(), this.profile.getEmailRecipients(), msg, content);
				}
			}

			String CRLF = "\r\n"; 
			StringBuffer buffer = new StringBuffer(32000);
			// Two blank lines and a dashed rule separate this run's report from earlier entries in
			// the profile log.
			buffer.append(CRLF).append(CRLF).append("-------------------------------------------------------------------------").append(CRLF);
			buffer.append(content);
			// Write all logs to file
			BackupLogger.appendToLog(profileName, buffer);
			
			// The temporary log is deleted only after createReport has turned it into content, so
			// this step must stay last.
			if (logFile != null) {
				logFile.delete();
			}
		}
	}

	/**
	 * Chooses the first reachable server when several are configured.
	 */
	private void chooseServer() {
		// Splits the profile's server URL setting on commas into tokens.
		DigestUtils utils = new DigestUtils(profile.getServerUrl(), ",");
		// With zero or one URL there is nothing to choose, so no probe is sent and serverIndex
		// stays as it is.
		if (utils.size() <= 1) {
			return;
		}

		// Probes each URL in order with a version request; the first one that returns without an
		// IOException becomes serverIndex.
		for (int i=0; i < utils.size(); i++) {
			String url = utils.getToken(i).trim();
			String testURL = url + "/app?operation=version";
			
			// The previous server could not be reached, try the next one
			if (i > 0) {
				Logger2.log(20000, this, "Unable to connect to " + utils.getToken(i - 1).trim() + ", trying: " + url);
			}
			
			ServerConnection connection = new ServerConnection();
			try {
				connection.fetchText(testURL);
				serverIndex = i;
				return;
			} catch (IOException ex) {
				// If every probe fails, the loop ends with serverIndex unchanged, so the backup
				// still uses the first host by default.
				continue;
			}
		}
	}

	public void displayError(String msg) {
		System.err.println(msg);
	}

	public void displayInfoMessage(String msg) {
		// Informational messages are printed only outside profile mode.
		if (!profileMode) {
			System.out.println(msg);
		}
	}

	/**
	 * Progress callbacks are ignored by this console listener.
	 */
	public void updateCurrentlyRunningBackupIndex(int totalFiles) {
	}

	public void updatePercentComplete(int value) {
	}

	/* (non-Javadoc)
	 * @see com.velronia.syncrify.client.BackupListener#displayStatus(java.lang.String)
	 */
	public void displayStatus(String message) {
		// Following registers an error while backup is in process.
		ClientStatusManager.getInstance().setMessage(message);
		// The message is recorded with the status manager in every mode, but printed only outside
		// profile mode.
		if (!profileMode) {
			System.out.println(message);
		}
	}

	public void fileProcessed(String message, int type, long size) {
		// Each type code is printed with its own suffix, and the byte size is shown only for
		// entire and partial files; any other code prints nothing.
		if (type == 4) { 
			System.out.println(message + " - deleted");
		} else if (type == 3) {
			System.out.println(message + " - entire file (" + size + " bytes)");
		} else if (type == 5) {
			System.out.println(message + " - restored");
		} else if (type == 2) {
			System.out.println(message + " - partial file (" + size + " bytes)");
		}
	}
	
	/**
	 * Returns a string if spaces that can be used to prefix every message in the console log. 
	 * @return  a <code>String</code> value
	 */
	private static String indentPrefix() {
		// Padding an empty string gives a blank 25-column field, and one more space aligns
		// messages with the text that follows promptValue's 25-column prompts.
		String str = CommonUtils.padLeft("", 25, ' ');
		if (str.length() > 0) {
			str += " ";
		}

		return str;
	}

	/**
	 * Lets the backup client use the same host index that chooseServer found reachable.
	 */
	public int getPreferredHostIndex() {
		return serverIndex;
	}

	/**
	 * This console client never aborts a backup or restore.
	 */
	public boolean isBackupAborted() {
		return false;
	}

	public boolean isRestoreAborted() {
		return false;
	}

	/**
	 * Restore completion and thread-count changes need no console action.
	 */
	public void restoreCompleted(int fileCount, int failureCount, long startTime, File log) {
	}

	public void incrementThreadCount() {
	}

	public void decrementThreadCount() {
	}

	/**
	 * Prints the text between two dashed rules of the same length, all indented like the prompts.
	 */
	private void printHeading(String value) {
		System.out.println(indentPrefix() + CommonUtils.padRight("", value.length(), '-'));
		System.out.println(indentPrefix() + value);
		System.out.println(indentPrefix() + CommonUtils.padRight("", value.length(), '-'));
	}

	public static void printUsage() {
		System.out.println(
				"java -jar syncrifyClient.jar -console [OPTIONS] [SourceFile] [TargetFile|RomoteURL]\r\n" +
				"java -jar syncrifyClient.jar -console [OPTIONS] [SourceDirectory] [TargetDirectory|RemoteURL]\r\n\r\n" +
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
	 * Collects excluded paths until promptPath returns null (blank, x, or a declined non-existing
	 * path), with at most 50 prompts.
	 */
	private List readExcludedPaths() {
		printHeading("Specify folders/file to exclude");
		List list = new ArrayList();
		// Add excluded paths (ask for file names to exclude)
        int i = 0;
		while (true) {
	        // The post-increment allows exactly 50 passes before stopping.
	        if (i++ >= 50) {
	        	break;
	        }
			String path = promptPath("Excluded path:", "");
			if (path == null) {
				break;
			}

			list.add(path);
		}

		return list;
	}
	
	/**
	 * The first path is optional; if it is rejected, the prompts for additional paths still
	 * follow, up to 50 of them.
	 */
	private List readIncludedPaths() {
		printHeading("Specify folders/file you want to backup");
		ArrayList backupPaths = new ArrayList();
		// Read backup paths
        String basePath = promptPath("Path:", "");
        if (basePath != null) {
            addBackupPath(backupPaths, basePath);
        }
        int i = 0;
		while (true) {
	        if (i++ >= 50) {
	        	break;
	        }
			String path = promptPath("Additional path:", "");
			if (path == null || path.length() == 0) {
				break;
			}
			addBackupPath(backupPaths, path);
		}

		return backupPaths;
	}
	
	/**
	 * Returns null for a blank answer or x. A path that does not exist is returned only when the
	 * user confirms with y.
	 */
	private String promptPath(String prompt, String defaultValue) {
		String path = promptValue(prompt, defaultValue, 0);
		if (path.equalsIgnoreCase("x") || path.length() == 0) {	// x: exit
			return null;
		}
		// Check if the specified path exists!
		File file = new File(path);
		if (!file.exists()) {
			System.out.println(indentPrefix() + "You entered a non-existing path. Would you like to add it anyway?");
			// A minimum length of 1 forces an answer, and anything other than y or Y counts as no.
			String answer = promptValue("Y or N:", "", 1);
			if (answer.equalsIgnoreCase("y")) {
				return path;
			}
			
			return null;
		}

		return path;
	}

	/**
	 * Asks for the profile name, server, credentials, included and excluded paths and advanced
	 * options in that order, then saves a new profile file.
	 */
	private void createProfile() {
		printHeading("Creating a new profile");
        String profileName2 = promptValue("Profile name:", "", 1);
        boolean exists = false;
        // The duplicate check ignores case; a name that is blank after trimming skips the check.
        if (profileName2 != null && profileName2.trim().length() != 0) {
        	List profiles = ClientProfile.listProfiles(false);
        	if (profiles != null) {
        		for (int i = 0; i < profiles.size(); i++) {
        			if (((String) profiles.get(i)).equalsIgnoreCase(profileName2)) {
        				exists = true;
        				break;
        			}
        		}
        	}
        }
        // An existing profile stops the run before any further prompts, so nothing is overwritten.
        if (exists) {
    		ClientProfile tmpProfile = new ClientProfile(profileName2);
        	System.out.println("Error: Profile already exists with this name. Refer to " + tmpProfile.getProfileFile().getAbsolutePath());
        	return;
        }
        
        // Minimum lengths of 7, 3 and 1 reject answers shorter than that, re-prompting up to
        // promptValue's attempt limit.
        String url = promptValue("Server URL:", "", 7);        
        String loginEmail = promptValue("Login email:", "", 3);
        String password2 = promptValue("Password:", "", 1);
        ClientProfile profileData = new ClientProfile(profileName2);
        profileData.setServerUrl(url);
        profileData.setUserEmail(loginEmail);
        profileData.setPassword(password2);
        
        List backupPaths = readIncludedPaths();
        profileData.setIncludedObjects(backupPaths);
        
        List excludedPaths = readExcludedPaths();
        profileData.setExcludedObjects(excludedPaths);

        // Configure Advanced parameters
		printHeading("Advanced options. Default value appears in brackets");

		// Each advanced option is read as a yes/no answer; only y in either case means yes.
		String compress = promptValue("Compress data:", "Y", 1);        
		profileData.setCompressFiles(compress.equalsIgnoreCase("y"));

		String delete = promptValue("Delete files:", "Y", 1);        
		profileData.setDeleteFromServer(delete.equalsIgnoreCase("y"));

		String locked = promptValue("Backup locked files:", "N", 1);        
		profileData.setUseVss(locked.equalsIgnoreCase("y"));

		String versioning = promptValue("Enable versioning:", "N", 1);        
		// Yes keeps up to 10000000 versions and no keeps 0, the same values run uses for
		// -enableVersioning.
		profileData.setVersionsToKeep(versioning.equalsIgnoreCase("y") ? 10000000 : 0);

		String email = promptValue("Send email:", "Y", 1);        
		profileData.setSendEmail(email.equalsIgnoreCase("y"));

		String emailRecipient = promptValue("Email recipient:", "", 0);        
		profileData.setEmailRecipients(emailRecipient);

		String encryp = promptValue("Encryption key:", "", 0);        
		profileData.setEncryptionKey(encryp);

		profileData.save(false);
		System.out.println("Profile saved to " + profileData.getProfileFile().getAbsolutePath());
	}

	/**
	 * Re-prompts until the answer has at least minLen characters. After 30 rejected attempts it
	 * returns an empty string, so callers that require input can still receive one.
	 */
	private static String promptValue(String prompt, String def, int minLen) {
		int i = 0;
		while (true) {
	        if (i++ >= 30) {
	        	break;
	        }
			// The prompt is right-aligned in a 25-column field, and def is passed to the prompt as
			// its default.
			String val = CommonUtils.prompt(CommonUtils.padLeft(prompt, 25, ' '), def);
			if (val.length() >= minLen) {
				return(val);
			}
			System.out.println(CommonUtils.padLeft("", 25, ' ') + " Incorrect value. Try again...");
		}

		return(""); 
	}

	/**
	 * Call back from the backup process when we just create the log file. 
	 * @param file
	 */
	public void setLogFile(File file) {
		// The log file is kept only in profile mode, which is the only mode in which backupCompleted
		// reads and deletes it.
		if (profileMode) {
			this.logFile = file;
		}
	}
	
	/**
	 * Gathers every system property as key: value, sorts the strings alphabetically and logs each
	 * one under EnvSettings.
	 */
	private static void printSystemProperties() {
		Enumeration enu = System.getProperties().keys();
		List list = new ArrayList();
		
		while (enu.hasMoreElements()) {
			String key = enu.nextElement().toString();
			list.add(key + ": " + System.getProperty(key));
		}
		Collections.sort(list);
		for (int i = 0; i < list.size(); i++) {
			Logger2.log(20000, "EnvSettings", (String)list.get(i));
		}
	}

	/**
	 * Synchronizes the source and target files and returns true if the files were properly synchronized
	 * otherwise false. Following operations are performed:<ul>
	 * <li>A delta of the source file against the target is built using temporary files.</li>
	 * <li>When the result is correct then the original target file is deleted and the temp file is renamed
	 *     to target file.</li>
	 * </ul>
	 * @param sourceName
	 * @param targetName
	 * @param errors a <code>StringBuffer</code> to hold errors (if any)
	 * @return   a <code>boolean</code> value
	 * @throws IOException
	 */
	private boolean syncFile(String sourceName, String targetName, StringBuffer errors) throws IOException {
		// Builds a delta between source and target, applies it to a temporary file, checks it with
		// MD5 and only then replaces the target.
		RsyncEngine engine = new RsyncEngine();

		File sourceFile = new File(sourceName);
		File targetFile = new File(targetName);

		// A missing target is handled by a plain copy, reported as success without any checksum
		// comparison.
		if (!targetFile.exists()) {
			CommonUtils.copyFile(sourceFile, targetFile);
			System.out.println("Target file was not available. A simple file copy was performed.");
			return true;
		}
		
		// Create a temporary file
		File tmpFile = new File(targetFile.getParent(), System.currentTimeMillis() + ".tmp");
		// The delta file lives in the system temp directory and is removed when the JVM exits.
		File deltaFile = File.createTempFile("deltaf_", null);		
		deltaFile.deleteOnExit();
		
		long st = System.currentTimeMillis();

		// Create a block signature of the target file after identifying the block size.
		int blockSize = RsyncEngine.computeBlockSize(sourceFile.length(), targetFile.length());
		System.out.println("Block size: " + blockSize + ", total blocks: " + RsyncEngine.blockCount(sourceFile.length(), blockSize));
		// Signatures are taken from the blocks of the existing target; the source is then searched
		// for blocks that match them.
		BlockSignature[] blockSignatures = engine.computeChecksums(targetFile, blockSize);

		Map hashMap = engine.indexByWeakChecksum(blockSignatures);
		List copyList = RsyncEngine.flattenMatches(hashMap, (byte)3);
		engine.findMatches(sourceFile, hashMap, blockSize, null, blockSignatures.length, false, true);
	
		OutputStream debugStream = null;
		// With -debug the streams open fixed paths under C:\temp; if that directory is missing,
		// the IOException propagates to run.
		if (debug) {
			debugStream = new FileOutputStream("c:\\temp\\debug.txt");
			debugStream = new BufferedOutputStream(debugStream);
		}

		// Now, generate the delta file which will be used to create a target file.
		engine.writeDelta(sourceFile, deltaFile, hashMap, copyList, blockSize, debugStream);

		if (debug) {
			engine.writeMatchLog(hashMap, new File("C:\\temp\\hashMap.txt"));
			CommonUtils.copyFile(deltaFile, new File("C:\\temp\\delta.txt"));
			debugStream.close();
		}

		// Rebuilds the new content into tmpFile from the target's blocks and the delta, leaving
		// the target unchanged until the MD5 check passes.
		engine.patchFile(blockSignatures, blockSize, deltaFile, targetFile, tmpFile);

		if (hashFilePath != null) {
			engine.writeMatchLog(hashMap, new File(hashFilePath));
		}

		try {
			String msgBadFile = "MD5 signatures do not match.";
			// The rebuilt file must hash the same as the source; otherwise the target is kept and
			// the mismatch message is added to errors.
			String st1 = DigestUtils.computeMd5(sourceFile);
			String st2 = DigestUtils.computeMd5(tmpFile);
			if (st1.equals(st2)) {
				// The target is deleted first because File.renameTo onto an existing file fails on
				// some platforms.
				if (!targetFile.delete()) {
					errors.append("Unable to delete target file " + targetFile.getAbsolutePath());
					return false;
				}
				// Rename file to whatever the original name is.
				if (!tmpFile.renameTo(targetFile)) {
					// After the fallback copy the method still reaches the final return false, so
					// the caller prints this message even though the target now holds the new
					// content.
					errors.append("Unable to rename " + tmpFile.getAbsolutePath() + " to " + targetFile.getAbsolutePath() + ", will copy it.");
					// Copy content of the temporary file into the target file
					CommonUtils.copyFile(tmpFile, targetFile);
					tmpFile.deleteOnExit();
				} else {
					if (verbose) {
						System.out.println("Successfully synchronized file in " + CommonUtils.formatDuration(System.currentTimeMillis() - st));
					}
					return true;
				}
			} else {
				errors.append(msgBadFile);
			}
		} catch (VelroniaException ex) {
			Logger2.log(40000, this, ex.getMessage());
			return false;
		}

		return false;
	}

	public void run(String[] args) {
		String sourceName = null, targetName = null;
		int uriIndex = 0;
		boolean twoWay = false;
		boolean compress = true;
		int versioning = 0;
		int saveProfile = 0;
		boolean createProfile = false;
		String encryptionKey = "";
		boolean printVersion = false;
		boolean printEnv = false;

		// Options that take a value need a following argument. For example, a trailing -u matches
		// none of the branches and ends in the invalid-parameter error.
		for (int i=0; i < args.length; i++) {
			String arg = args[i];
			if (arg.startsWith("-")) {
				if (arg.equals("-h") && i + 1 < args.length) {
					hashFilePath = args[i + 1];
					i++;
				} else if (arg.equals("-u") && i + 1 < args.length) {
					this.userId = args[i + 1];
					i++;
				} else if (arg.equals("-sF") && i + 1 < args.length) {
					this.sourceFile = new File(args[i + 1]);
					i++;
				} else if (arg.equals("-tF") && i + 1 < args.length) {
					this.targetFile = new File(args[i + 1]);
					i++;
				} else if (arg.equals("-p") && i + 1 < args.length) {
					this.password = args[i + 1];
					i++;
				} else if (arg.equals("-pr") && i + 1 < args.length) {
					this.profileName = args[i + 1];
					i++;
				} else if (arg.equals("-sp") && i + 1 < args.length) {
					this.serverPath = args[i + 1];
					i++;
				} else if (arg.equals("-ep") && i + 1 < args.length) {
					encryptionKey = args[i + 1];
					i++;
				} else if (arg.equals("-v")) {
					verbose = true;
				} else if (arg.equals("-debug")) {
					debug = true;
				} else if (arg.equals("-nocompression")) {
					compress = false;
				} else if (arg.equals("-twoway")) {
					twoWay = true;
				} else if (arg.equals("-enableVersioning")) {
					versioning = 1;
				} else if (arg.equals("-saveProfile")) {
					saveProfile = 1;
				} else if (arg.equals("-createProfile")) {
					createProfile = true;
				} else if (arg.equals("-ver")) {
					printVersion = true;
				} else if (arg.equals("-showenv")) {
					printEnv = true;
				} else if (arg.equals("-console") || arg.equals("-allowMonitoring")) {
				} else {
					System.out.println("ERROR: Invalid parameter: " + arg);
					return;
				}
			} else {
				// This is the main argument. Essentially we should be done with arguments
				if (arg.endsWith(".syncrify")) {// User specified the profile name
					this.profileName = arg;
					this.profileMode = true;
				} else if (uriIndex == 0) {
					sourceName = arg;
					uriIndex++;
				} else if (uriIndex == 1) {
					targetName = arg;
					uriIndex++;
				}
			}
		}

		// Version, environment and profile creation are checked in that order, and each returns
		// before any sync work.
		if (printVersion) {
			System.out.println("Syncrify client version: " + BuildInfo.getInstance().getVersion());
			System.out.println("Copyright, Example Software, Inc.");			
			return;
		}

		if (printEnv) {
			printSystemProperties();
			return;
		}
		

		// Create a new profile if requested
		if (createProfile) {
			createProfile();
			return;
		}
        
		// Profile mode runs only when no source or target was given; otherwise the run falls
		// through to the ordinary source/target checks.
		if (profileMode && sourceName == null && targetName == null) {
			Logger2.log(20000, this, "Executing " + profileName);
			// Strips the suffix, so daily.syncrify loads the profile named daily.
			String profileName2 = profileName.substring(0, profileName.length() - ".syncrify".length());
			profile = new ClientProfile(profileName2);

			File profileFile = profile.getProfileFile();
			// The message holds the profile path only when the file is missing.
			String mssg = profileFile.exists() ? null : profileFile.getAbsolutePath();
			if (mssg != null) {
				System.err.println("File " + mssg + " not found. ");
			} else if (!this.profile.isValid()) {
				System.err.println("Profile name " + profileName2 + " is not valid.");
			} else {
				// Choosing the server before the backup starts lets getPreferredHostIndex report
				// the reachable host.
				chooseServer();
				BackupSyncClient backupSyncClient = new BackupSyncClient(this);
				backupSyncClient.verboseStatus = false;
				
				boolean lockAcquired = profile.acquireLock(false);
				if (!lockAcquired) {
					Logger2.log(40000, this, "Unable to lock profile " + profile.getProfileName());
					// A failed lock still goes through backupCompleted with a failed result, so the
					// failure report and any failure email are produced.
					this.backupCompleted(-1, 20, -1, profile.getEmailFlag(), null);
				} else {
					// The check is true when exactly one of -sF and -tF was given; the lock is
					// then released without running a backup.
					if ( (targetFile == null && sourceFile != null) ||
						 (targetFile != null && sourceFile == null) ) {
						targetFile = sourceFile = null;
						Logger2.log(40000, this, "-sF and -tF command line arguments must be used together.");
						profile.releaseLock();
					} else {
						// Any exception from the backup is only logged, so the lock is always
						// released afterwards.
						try {
							backupSyncClient.runBackup(profile, this.sourceFile, this.targetFile);
						} catch (Exception ex) {
				    		Logger2.log(40000, this, ex.getMessage(), ex);
						}
	
						boolean success = profile.releaseLock();
						if (!success) {
							Logger2.log(40000, this, "Unable to release profile lock for: " + profile.getProfileName());
						}
					}
				}
			}
			Logger2.log(20000, this, "Finished executing " + profileName);
			return;
		} else if (sourceName == null) {
			System.err.println("ERROR: Source file/folder name is missing");
			printUsage();
			return;
		} else if (targetName == null) {
			System.err.println("ERROR: Target server name is missing");
			printUsage();
			return;
		} else if (saveProfile == 0 && this.serverPath == null && (targetName.toLowerCase().startsWith("http:") || targetName.toLowerCase().startsWith("https:"))) {
			System.err.println("ERROR: Server path is missing");
			printUsage();
			return;
		}

		File file = new File(sourceName);
		if (!file.exists()) {
			System.out.println("ERROR: Source file: " + sourceName + " not found. Cannot continue.");
			printUsage();
			return;
		}

		if (verbose) {
			System.out.println("Source File: " + sourceName);
			System.out.println("Target File: " + targetName);
			System.out.println("Server path: " + this.serverPath);
		}

		long st = System.currentTimeMillis();

		// If the target name starts with http then sync this file with the server. Otherwise open the target file
		// as a local file and sync
		boolean isRemote = targetName.toLowerCase().startsWith("http:") || targetName.toLowerCase().startsWith("https:");
		if (isRemote) {
			// Confirm user ID and password
			if (this.userId == null || this.userId.trim().length() == 0) {
				System.err.println("User ID is missing. Cannot continue.\r\n");
				printUsage();
			} else if (this.password == null || this.password.trim().length() == 0) {
				System.err.println("Password is missing. Cannot continue.\r\n");
				printUsage();
			} else if (this.profileName == null || this.profileName.trim().length() == 0) {
				System.err.println("Profile name is missing. Cannot continue.\r\n");
				printUsage();
			} else if (saveProfile == 0 && (this.serverPath == null || this.serverPath.trim().length() == 0)) {
				System.err.println("Server path is missing. Cannot continue.\r\n");
				printUsage();
			} else {
				File srcFile = new File(sourceName);
				if (!srcFile.exists()) {
					System.err.println("Source file/folder " + sourceName + " not found. Cannot continue.");
					printUsage();
				} else {
					// The template is built only from the arguments. Delete-from-server is on when
					// versioning is off, direction 1 means two-way, and send-email is always on.
					if (saveProfile != 0) {
						// Save profile and quit. Don't do any work
						ClientProfile profile2 = new ClientProfile(this.profileName);					
						profile2.setCompressFiles(compress);
						profile2.setDeleteFromServer(versioning == 0);
						profile2.setEncryptionKey(encryptionKey);
						profile2.setPassword(this.password);
						profile2.setProfileName(this.profileName);
						profile2.setSendEmail(true);
						profile2.setServerUrl(targetName);
						profile2.setDirection(twoWay ? 1 : 0);
						profile2.setUserEmail(this.userId);
						profile2.setVersionsToKeep(versioning != 0 ? 10000000 : 0);

						BackupJob etry = new BackupJob();
						etry.setPath(srcFile.getAbsolutePath());
						// Without -sp the server path is derived from the source against the
						// profile's current entries, before the new entry is added.
						if (this.serverPath == null || this.serverPath.trim().length() == 0) { 
					        etry.setServerPath(ClientProfile.uniqueServerPath(srcFile, profile2.getIncludedObjects()));
						} else {
							etry.setServerPath(this.serverPath);
						}
						profile2.getIncludedObjects().add(etry);

						profile2.save(false);
						System.out.println("Profile '" + profileName + "' has been saved successfully.");
					} else {
						BackupSyncClient client = new BackupSyncClient(this);

						int totalFiles = 0;
						List paths = new ArrayList();

						int versionLimit = versioning != 0 ? 10000000 : 0;
						// The batch is started with the default time zone's current UTC offset in
						// milliseconds, and the returned count decides whether any item is sent.
						totalFiles = client.startBatch(targetName, this.userId, this.password, 1, encryptionKey, profileName, versionLimit, 0, TimeZone.getDefault().getOffset(System.currentTimeMillis()), null, false);

						// When the count is zero or negative, nothing is backed up and the job is
						// not ended.
						if (totalFiles > 0) {
							client.setSyncAttributes(twoWay);
							client.backupItem(totalFiles, compress, this.userId, this.password, profileName, srcFile, targetName, this.serverPath, paths, null, "", "", false, 0, 1, null, 0, 0);
							client.endJob(1, totalFiles, targetName, client.getTotalBytes(), this.userId, profileName);
						}
					}
				}
			}
		} else {
			// Local file name has been specified
			try {
				// A failed local sync prints the collected errors, and an IOException prints only
				// its message.
				StringBuffer errors = new StringBuffer();
				boolean success = syncFile(sourceName, targetName, errors);
				if (!success) {
					System.out.println(errors.toString());
				}
			} catch (IOException ex) {
				System.out.println(ex.getMessage());
			}
		}

		// Every branch that reaches this point prints the elapsed time, including the remote
		// validation failures above, which print usage but do not return.
		long et = System.currentTimeMillis();
		System.out.println("Processing completed in " + CommonUtils.formatDuration(et - st));
	}
}
