/*
 * Runs the command-line client. runConsole parses the arguments into fields and locals, then picks
 * one mode: print the version or the environment, run the interactive encrypt/decrypt tools, build
 * a profile from prompts, list a directory, run a saved profile, save a profile template, start an
 * HTTP backup job, or sync local files with a block delta. As a BackupListener it receives
 * BackupRunner callbacks and prints them to the console unless a profile is being run. In profile
 * mode it keeps the log file given through setLogFile. backupCompleted then turns that log into a
 * summary, may email it, appends it to the profile log and deletes the file. The fields filled by
 * argument parsing are read later by runProfile, syncFile and the listener methods, so parsing
 * must come first.
 */
package com.velronia.syncrify.client;

import com.velronia.version.BuildInfo;
import com.velronia.circular.BlockMatch;
import com.velronia.circular.BlockSignature;
import com.velronia.circular.RsyncEngine;
import com.velronia.commons.exception.VelroniaException;
import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;
import logging.Logger;
import network.FileNameUtil;
import b.ProgressListener;
import app.crypt.AesFileCrypter;
import com.velronia.commons.util.GenericUtils;
import com.velronia.crypto.FileUtils;
import app.crypt.TempFileManager;

/**
 * The listener's abort checks always return false, so a console run cannot be cancelled through
 * this object.
 */
public final class ConsoleClient implements BackupListener {

	/**
	 * enableLogOutput comes from -v and adds paths and timings to the output; debugMode comes from
	 * -debug and makes syncFile write extra dump files.
	 */
	private boolean enableLogOutput = false, debugMode = false;
	/**
	 * hashMapFile comes from -h, and syncFile writes its match log there when it is set;
	 * profileName comes from -pr or from a positional argument that ends with the profile
	 * extension.
	 */
	private String hashMapFile = null,  userId = null, password = null, profileName = null;
	/**
	 * Set only by runProfile and null before that; emailTheLog checks for null, and
	 * getPreferredHostIndex passes it on as it is.
	 */
	private ClientProfile profile;
	/**
	 * Recorded only in profile mode, and deleted by emailTheLog once the summary has been built
	 * from it.
	 */
	private File backupLogFile;
	private String serverPath;
	/**
	 * Set only by a positional argument that ends with the profile extension, not by -pr; when
	 * true it hides info and status output and turns on log emailing and saving.
	 */
	private boolean runProfileMode = false;
	/**
	 * Filled from -sF and -tF; runProfile accepts both or neither, and a single one aborts the
	 * run.
	 */
	private File selectedTargetFile = null, selectedSourceFile = null;

	/**
	 * Add a backup folder to the include list
	 * @param list List of included folders
	 * @param pathToAddToList String
	 */
	private void addIncludedPath(List<BackupJob> list, String pathToAddToList) {
		// minLength 0, so a blank answer is accepted and stored as an empty filter.
		String filter = promptValue("Filter (blank if none):", "", 0);
		File file = new File(pathToAddToList);
		
		BackupJob bf = new BackupJob();
		bf.setPath(file.getAbsolutePath());
		// The new job is not yet in the list, so uniqueServerPath only sees the jobs added before
		// it.
		bf.setServerPath(ClientProfile.uniqueServerPath(file, list));
		bf.setSelectionFilter(filter);
		list.add(bf);
	}

	@Override
	public void backupCompleted(int status, long timeElapsed, int errorCount, int emailNotificationOption, String emailRecipient) {		
		// runProfile also calls this directly with status -1 when the profile lock cannot be
		// taken.
		Logger.log(Logger.INFO, this, "Backup completed in "+ FileUtils.formatDuration(timeElapsed));
		if(runProfileMode) {
			// Outside profile mode only the completion time is logged; no summary is built, saved
			// or mailed.
			emailTheLog(profileName, status, timeElapsed, errorCount, emailNotificationOption, emailRecipient);
		}
	}

	/**
	 * Builds the backup summary and chooses a subject and recipient from the outcome. It sends the
	 * email only when both the profile and the notification option allow it, and always appends
	 * the summary to the profile log.
	 */
	private void emailTheLog(String profileName, int status, long timeElapsed, int errorCount,
			int emailNotificationOption, String emailRecipient) {
		
		BackupLogBuilder logBuilder = new BackupLogBuilder();
		long now = System.currentTimeMillis();
		// The start time is derived as now minus the elapsed time; with the 20 ms that a failed
		// lock passes in, the summary covers the last 20 ms.
		BackupLog bs = logBuilder.createBackupLog(profile, status, backupLogFile, now - timeElapsed, now, true, errorCount, ClientConfig.getInstance().isSummarizedReports());
		String backupSummary = bs.getText();
		ServerClient serverClient = new ServerClient();
		// With no profile, the email part is skipped, but the summary is still saved and the log
		// file still deleted.
		if(profile != null) {
			String backupLogRecipient = profile.getEmailRecipients(); 
			String backupLogFrom = ServerClient.buildOperationUrl(profile.getServerUrlForHost(getPreferredHostIndex()), "usps");
			final EmailSubjects ns = serverClient.fetchCesConfig(profile.getServerUrlForHost(getPreferredHostIndex()));
			String backupLogSubject;
			// Three cases: status >= 0 with no errors uses the success subject and the profile's
			// recipients; status >= 0 with errors uses the error subject; a negative status uses
			// the failure subject. In the last two cases a non-empty emailRecipient replaces the
			// profile's recipients.
			if(status >= 0) {
				if(bs.hasErrors() == false) {
					backupLogSubject = ns.getSuccessSubject(profile);
				} else {
					backupLogSubject = ns.getErrorSubject(profile);
					if(emailRecipient != null && emailRecipient.isEmpty()==false) {
						backupLogRecipient = emailRecipient;
					}
				}
			} else {
				backupLogSubject = ns.getFailureSubject(profile);
				if(emailRecipient != null && emailRecipient.isEmpty()==false) {
					backupLogRecipient = emailRecipient;
				}
			}

			final boolean successful;
			// Uses the same test as the success-subject branch, so the subject and the send
			// decision always agree on the outcome.
			if(status >= 0 && bs.hasErrors() == false) {
				successful = true;
			} else {
				successful = false;
			}

			// Option 0 always sends; the error and success options send only for the matching outcome
			final boolean sendEmail;
			if(emailNotificationOption == 0) {
				sendEmail = true;
			} else if(emailNotificationOption == ClientConfig.E_ON_BACKUP_ERROR) {
				if(successful) {
					sendEmail = false;
				} else {
					sendEmail = true;
				}
			} else if(emailNotificationOption == ClientConfig.E_ON_BACKUP_SUCCESS) {
				if(successful) {
					sendEmail = true;
				} else {
					sendEmail = false;
				}
			} else {
				// Any option value other than 0 and the two named ones sends nothing.
				sendEmail = false;
			}
			
			// Mail goes out only when the profile's own send flag is on as well as the option
			// check.
			if(profile.isSendEmail() && sendEmail==true) {
				// This runner gets no listener and is used only for its sendEmail method.
				BackupRunner backupRunner = new BackupRunner(null);
				backupRunner.sendEmail(backupLogFrom, profile.getUserEmail(), profile.getWorkingPassword(), 
						backupLogRecipient, backupLogSubject, backupSummary, false, false);
			}
		}
		
		// The summary is written after two CRLF line breaks and a dashed separator so that runs
		// appended to the same profile log stay apart.
		String NL = "\r\n";
		StringBuffer sb = new StringBuffer(32000);
		sb.append(NL).append(NL).
		append("-------------------------------------------------------------------------").append(NL);
		sb.append(backupSummary);

		BackupLogBuilder.saveProfileLog(profileName, sb);
		
		// The file is deleted only after createBackupLog above has been given it.
		if(backupLogFile != null) {
			Logger.log(Logger.DEBUG, this, "Deleting log file: " + backupLogFile);
			backupLogFile.delete();
		}
	}

	@Override
	public void decrementThreadCount() {		
	}

	/**
	 * Handles -dir. A missing path writes "Invalid path." in the platform default charset and
	 * flushes; an existing one is passed to AesFileCrypter to write the listing.
	 */
	private static void listDirectory(OutputStream os, File f) throws IOException {
		if (f.exists() == false) {
			String msg ="Invalid path.";
			os.write(msg.getBytes());			
			os.flush();
			return;
		}
		
		AesFileCrypter.writeDirectoryListing(f, os);
	}

	@Override
	public void displayError(String e) {
		// Errors go to stderr even in profile mode, while info and status messages are suppressed
		// there.
		System.err.println(e);
	}

	@Override
	public void displayInfoMessage(String e) {
		if(runProfileMode==false) {
			System.out.println(e);
		}
	}

	/**
	 * Keep track of the status and display it on the console, unless a profile is being run.
	 */
	@Override
	public void displayStatus(String status) {
		// The status is stored in ClientStatus even when printing is suppressed, so it can still
		// be tracked.
		ClientStatus.getInstance().setStatus(status);
		if(runProfileMode==false) {
			System.out.println(status);
		}
	}

	@Override
	public void fileProcessed(String fileName, int fileAction, long fileSize) {
		// Action codes: 4 is deleted, 3 is the whole file sent, 5 is restored and 2 is a partial
		// file; any other code prints nothing.
		if(fileAction == 4) {
			System.out.println(fileName + " - deleted");
		} else if(fileAction == 3) {
			System.out.println(fileName + " - entire file (" + fileSize +" bytes)");
		} else if(fileAction == 5) {
			System.out.println(fileName + " - restored");
		} else if(fileAction == 2) {
			System.out.println(fileName + " - partial file (" + fileSize +" bytes)");
		}
	}

	/**
	 * Pads an empty string to width 25 and adds one more space when that gives anything, so
	 * headers and messages line up after the 25-column prompt captions.
	 */
	private static String getIndent() {		
		String s =  GenericUtils.padRight("", 25, ' ');
		if(s.length()>0) {
			s += " ";
		}
		return s;
	}

	@Override
	public int getPreferredHostIndex() {
		return ServerSelector.getInstance().getPreferredHostIndex(profile);
	}

	@Override
	public void incrementThreadCount() {
	}

	@Override
	public boolean isBackupAborted() {
		return false;
	}

	@Override
	public boolean isRestoreAborted() {
		return false;
	}

	private void printHeader(String s) {
		// The dash lines are s.length() characters long, so they match the width of the header
		// text.
		System.out.println(getIndent() + GenericUtils.padLeft("", s.length(), '-'));
		System.out.println(getIndent() + s);
		System.out.println(getIndent() + GenericUtils.padLeft("", s.length(), '-'));
	}

	public static void printUsage() {
		System.out.println("java -jar syncrifyClient.jar -console [OPTIONS] [SourceFile] [TargetFile|RomoteURL]\r\n" +
				"java -jar syncrifyClient.jar -console [OPTIONS] [SourceDirectory] [TargetDirectory|RemoteURL]\r\n"+
				"\r\n"+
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
				"\t-itools:  Interactive tools\r\n" +
				"\t-v:  Verbose\r\n"
		);
	}

	/**
	 * Prompts a user to enter a path they wish to exclude
	 * @param includedFileHolders
	 * @return List of paths wished to be excluded from the backup
	 */
	private List<ServerFileKey> promptExcludedPaths(List<BackupJob> includedFileHolders) {
		// Asks for up to 50 excluded paths. It stops at the first blank or "x" entry, or when the
		// user declines a path that does not exist, since promptPath returns null in each of those
		// cases.
		printHeader("Specify folders/file to exclude");

		List<ServerFileKey> al = new ArrayList<>();
		for(int i=0; i< 50; i++) {
			String excludedPath = promptPath("Excluded path:", "");
			if(excludedPath == null) {
				break;
			} else {
				ServerFileKey ef = new ServerFileKey();
				ef.setExcludedFileName(excludedPath);

				// The match is by string prefix. An excluded path such as C:\data2\a takes the
				// server path of a job at C:\data. When several jobs match, the last one in the
				// list wins. Jobs with no server path are ignored.
				for(BackupJob bf: includedFileHolders) {
					if(bf.getServerPath() != null && !bf.getServerPath().isEmpty()) {
						if(excludedPath.startsWith(bf.getPath())) {
							ef.setServerPath(bf.getServerPath());
						}
					}
				}
				al.add(ef);
			}
		}
		return al;
	}

	/**
	 * One "Path:" prompt, then up to 50 "Additional path:" prompts until the first blank or
	 * declined entry.
	 */
	private List<BackupJob> promptIncludedPaths() {
		printHeader("Specify folders/file you want to backup");

		List<BackupJob> al = new ArrayList<>();

		String s = promptPath("Path:", "");
		// Even when the first path is declined, the loop still offers additional paths, so the
		// list can end up empty.
		if(s != null) {
			addIncludedPath(al, s);
		}

		String t;

		for(int i=0; i< 50; i++) {
			t = promptPath("Additional path:", "");
			if(t == null || t.length() == 0) {
				break;
			} else {
				addIncludedPath(al, t);
			}
		}
		return al;
	}

	/**
	 * Returns null for a blank entry or "x"/"X". A path that does not exist is kept only if the
	 * user answers y.
	 */
	private String promptPath(String caption, String defaultValue) {
		String s = promptValue(caption, defaultValue, 0);

		if(s.equalsIgnoreCase("x")==true || s.length()==0) {
			return null;

		}  else {
			File f = new File(s);
			if(f.exists() == false) {
				System.out.println(getIndent() + "You entered a non-existing path. Would you like to add it anyway?");

				// minLength 1 makes a blank answer re-prompt rather than count as a no.
				String answer = promptValue("Y or N:", "", 1);
				if(answer.equalsIgnoreCase("y") == false) {
					return null;
				}
			} 
		}
		return (s);
	}

	/**
	 * Create profile from a set of questions. Ask the user all the necessary questions and
	 * create a profile with default values on the ones that we do not ask
	 */
	private void createProfile() {
		printHeader("Creating a new profile");
		// minLength 1 forces a name, but after 30 rejected entries promptValue returns "", which
		// then goes into profileExists.
		String  profileName = promptValue("Profile name:", "", 1);
		
		// An existing profile is never overwritten; the user is pointed to its file and nothing is
		// saved.
		if(ClientProfile.profileExists(profileName)) {
			ClientProfile bp = new ClientProfile(profileName);
			System.out.println("Error: Profile already exists with this name. Refer to " + 
					bp.getProfileFile().getAbsolutePath());
			return;
		}

		String url = "";
		String uid = "";
		String pwd = "";
		
		// Minimum lengths are 7 for the URL, 3 for the email and 1 for the password, each checked
		// only by length.
		url = promptValue("Server URL:", "", 7);
		uid = promptValue("Login email:", "", 3);
		pwd = promptValue("Password:", "", 1);

		ClientProfile bp = new ClientProfile(profileName);
		bp.setServerUrl(url);
		bp.setUserEmail(uid);
		bp.setPassword(pwd);
		
		List<BackupJob> includedFileHolders = promptIncludedPaths();
		bp.setIncludedObjects(includedFileHolders);
		bp.setExcludedObjects(promptExcludedPaths(bp.getIncludedObjects()));
		
		printHeader("Advanced options. Default value appears in brackets");
		// Each answer is compared to "Y" ignoring case, so anything else, including "yes", means
		// false; a blank answer takes the default shown.
		bp.setCompressFiles("Y".equalsIgnoreCase(promptValue("Compress data:", "Y", 1)));
		bp.setDeleteFromServer("Y".equalsIgnoreCase(promptValue("Delete files:", "Y", 1)));
		bp.setUseVss("Y".equalsIgnoreCase(promptValue("Backup locked files:", "N", 1)));
		boolean bE = "Y".equalsIgnoreCase(promptValue("Enable versioning:", "N", 1));
		// Versioning is stored as a count of versions to keep: 10000000 when on, 0 when off.
		bp.setVersionsToKeep(bE ? 10000000 : 0);
		bp.setSendEmail("Y".equalsIgnoreCase(promptValue("Send email:", "Y", 1)));
		bp.setEmailRecipients(promptValue("Email recipient:", "", 0));
		String encryptionKey = promptValue("Encryption key:", "", 0);
		
		// A longer key is cut to its first 16 characters; for example, a 20-character key keeps
		// characters 0 to 15. A blank answer is stored as an empty key.
		if(encryptionKey != null && encryptionKey.length() > 16) {
			encryptionKey = encryptionKey.substring(0, 16);
			System.out.println("Encryption key cannot be more than 16 characters. It has been trimmed.");
			
		}
		bp.setEncryptionKey(encryptionKey);
		bp.save(false);
		System.out.println("Profile saved to " + bp.getProfileFile().getAbsolutePath());
	}

	/**
	 * Shows the caption padded to 25 columns and re-prompts while the answer is shorter than
	 * minLength, up to 30 times.
	 */
	private static String promptValue(String caption, String defaultValue, int minLength) {
		for(int j=0; j<30; j++) {
			String str = FileUtils.promptWithDefault(GenericUtils.padRight(caption, 25, ' '), defaultValue);
			// After 30 rejected entries the method gives up and returns "", so callers must handle
			// an empty result even when minLength > 0.
			if(str.length() < minLength) {
				System.out.println(GenericUtils.padRight("", 25, ' ') + " Incorrect value. Try again...");
			} else {
				return str;
			}
		}
		return "";
	}

	@Override
	public void restoreCompleted(int filesDeleted, int errorCount, long timeElapsed, File backupLogFile) {
	}

	private boolean runProfile(String profileName) {
		// Drops the file extension, so "-pr"/positional values must end with
		// ClientProfile.profileNameExt; a shorter string makes substring throw
		// StringIndexOutOfBoundsException.
		profileName = profileName.substring(0, profileName.length()-ClientProfile.profileNameExt.length());
		profile = new ClientProfile(profileName);
		String nonExistingFile = null;
		{
			File f = profile.getProfileFile();
			nonExistingFile = f.exists()?null:f.getAbsolutePath();
		}
		
		if(nonExistingFile != null) {
			displayError("File " + nonExistingFile + " not found. ");
			return false;
			
		}
		
		if(profile.isValid() == false) {
			displayError("Profile name "+profileName+" is not valid.");
			return false;
		}

		// Computed before the pairing check. If exactly one of -sF and -tF was given, both are
		// cleared and the run stops before the lock is taken.
		final boolean backupIsBeingRunOnSelectedFolder =  (selectedTargetFile != null && selectedSourceFile != null);
		if((selectedTargetFile == null && selectedSourceFile != null) || (selectedTargetFile != null && selectedSourceFile == null)) {
			selectedSourceFile = selectedTargetFile =  null; 
			Logger.log(Logger.ERROR, this, "-sF and -tF command line arguments must be used together.");
			return false;
		}

		BackupRunner backupRunner = new BackupRunner(this);
		// quietMode is set on this runner only, so the profile run does not print as an
		// interactive run would.
		backupRunner.quietMode = true;

		// The lock request passes whether only a selected folder is being backed up.
		if(profile.acquireLock(backupIsBeingRunOnSelectedFolder) == false) {
			Logger.log(Logger.ERROR, this, "Unable to lock profile " + profile.getProfileName());
			// When ignoreLockedProfileError.txt exists in the config folder, a lock failure is
			// only logged. Otherwise it is reported as a failed backup: status -1 gives the
			// failure subject, and the empty recipient keeps the profile's own recipients.
			if(new File(ClientEnvironment.getInstance().getConfigFolder(), "ignoreLockedProfileError.txt").exists()) {
				return false;
			}
			backupCompleted(-1, 20, -1, profile.getEmailFlag(), "");
			return false;
		}

		boolean backupSuccessful = false;
		try {
			// Success means runBackup returned a value of 0 or more. Any Throwable is logged and
			// counts as failure, and the lock release below still runs.
			backupSuccessful = backupRunner.runBackup(profile, selectedSourceFile, selectedTargetFile, true) >= 0;
		} catch (Throwable e) {
			Logger.logException(Logger.ERROR, this,"Inside ConsoleClient - " + e.getMessage(),e);
		}
		
		// A failed release is only logged; the run's result is not changed by it.
		if(profile.releaseLock() == false) {
			Logger.log(Logger.ERROR, this,"Unable to release profile lock for: " + profile.getProfileName());
		}

		return backupSuccessful;
	}

	@Override
	public void setLogFile(File logFile) {
		// Outside profile mode the log file is not kept, so nothing later deletes it from here.
		if(runProfileMode) {
			backupLogFile = logFile;
		}
	}

	/**
	 * Logs every system property as "key: value", sorted alphabetically by that text, under the
	 * EnvSettings tag.
	 */
	private static void printEnvironment() {
		Properties p = System.getProperties();
		Enumeration<Object> enumeration  = p.keys();
		List<String> al = new ArrayList<>();
		while(enumeration.hasMoreElements()) {
			String key = enumeration.nextElement().toString();
			al.add(key +": "+System.getProperty(key));
		}
		Collections.sort(al);

		for(int i=0; i< al.size(); i++) {
			Logger.log(Logger.INFO, "EnvSettings", al.get(i));       	
		}
	}

	/**
	 * Brings target up to date with src: for a directory by recursion, for a new target by a plain
	 * copy, otherwise by building a block delta of src against target and patching. The MD5 of the
	 * patched copy is checked against src before it replaces the target. A false return means
	 * appErr holds the reason.
	 */
	private boolean syncFile(String src, String target, StringBuffer appErr) throws IOException {				
		RsyncEngine delta = new RsyncEngine();

		File srcFile = new File(src);
		File targetFile = new File(target);
		
		// A source directory (the usage's [SourceDirectory] [TargetDirectory]) is synced file by
		// file into the target directory.
		File children[] = srcFile.listFiles();
		if(children != null) {
			targetFile.mkdirs();
			boolean allSynced = true;
			for(File child: children) {
				// The &= runs every child even after one fails, and the whole result is false if
				// any child failed.
				allSynced &= syncFile(child.getPath(), new File(targetFile, child.getName()).getPath(), appErr);
			}
			return allSynced;
		}

		if(targetFile.exists() == false) {
			// Target file does not exist. So simply copy it
			FileUtils.copyFile(srcFile, targetFile);
			System.out.println("Target file was not available. A simple file copy was performed.");
			return true;
		}
		
		// The temp file will now contain the updated file
		File temp = new File(targetFile.getParent(), "" + System.currentTimeMillis() + ".tmp");
		// f receives the delta stream, which patchFile reads back.
		File f = TempFileManager.getInstance().createTempFile("deltaf_");

		long t1 = System.currentTimeMillis(); 
		// The block size depends on both file lengths; the printed block count is for the source
		// length.
		int blockSize = RsyncEngine.computeBlockSize(srcFile.length(), targetFile.length());
		System.out.println("Block size: " + blockSize +", total blocks: " + RsyncEngine.blockCount(srcFile.length(), blockSize));
		
		// Calculate the blocks of the target file
		BlockSignature bla[] = delta.computeChecksums(targetFile, blockSize);			

		// Convert the block array into a map
		Map<Integer, List<BlockMatch>> hm = delta.indexByWeakChecksum(bla);

		// This list is built from hm before findMatches scans the source, and is then handed to
		// writeDelta.
		List<BlockMatch> blocksNotFoundInSource = RsyncEngine.flattenMatches(hm, (byte) 3);
		
		delta.findMatches(srcFile, hm, blockSize, null, bla.length, false, true);

		OutputStream debugOS = null;
		// Debug dumps go to fixed C:\temp paths, so -debug assumes that folder exists.
		if(debugMode) {
			debugOS = new BufferedOutputStream(new FileOutputStream("c:\\temp\\debug.txt"));
		}
		delta.writeDelta(srcFile, f, hm, blocksNotFoundInSource, blockSize, debugOS);
		
		if(debugMode){
			delta.writeMatchLog(hm, new File("C:\\temp\\hashMap.txt"));
			FileUtils.copyFile(f, new File("C:\\temp\\delta.txt"));
			// debugOS is closed only after writeDelta has used it and the debug copies have been
			// written.
			debugOS.close();
		}

		// Rebuild the file from the target's blocks and the delta into the temp file
		delta.patchFile(bla, blockSize, f, targetFile, temp);

		// The -h file gets the same match log as the debug dump, written after patching.
		if(hashMapFile != null) {
			delta.writeMatchLog(hm, new File(hashMapFile));
		}

		// Compare the MD5 of the rebuilt file with the source before replacing the target
		try {
			String md5Source = AesFileCrypter.md5File(srcFile);
			String recalculated = AesFileCrypter.md5File(temp);
			boolean md5Matched = md5Source.equals(recalculated);		

			// On a mismatch the target is left untouched and the error is reported through appErr.
			if(md5Matched == false) {
				appErr.append("MD5 signatures do not match.");
				return false;
				
			} else {
				// The target is deleted first because on some platforms renameTo fails when the
				// destination exists.
				if(targetFile.delete() == false) {
					appErr.append("Unable to delete target file " + targetFile.getAbsolutePath());
					return false;
				}
				// If the rename fails, the content is still copied into place, but false is
				// returned so the caller prints the note in appErr; the temp file is removed at
				// JVM exit.
				if(temp.renameTo(targetFile) == false) {
					appErr.append("Unable to rename ").append(temp.getAbsolutePath()).append(" to ").append(targetFile.getAbsolutePath() + ", will copy it.");
					FileUtils.copyFile(temp, targetFile);
					temp.deleteOnExit();
					return false;
				}

				if(enableLogOutput==true) {
					long t2 = System.currentTimeMillis();
					System.out.println("Successfully synchronized file in " + FileUtils.formatDuration(t2 -t1));
				}
				return true;
			}

		} catch (VelroniaException e) {
			// The exception message is logged here, not put into appErr, so the caller prints an
			// empty message.
			Logger.log(Logger.ERROR, this, e.getMessage());
			return false;
		} 
	}
	/**
	 * Returns 1 for a successful profile run and 2 for a failed one. Informational modes and a
	 * missing source return 3. An unknown option or most other validation failures return 100. Any
	 * HTTP backup or local sync that gets past the early checks returns 2 whatever its outcome.
	 */
	public int runConsole(String argv[]) {
		String source = null, destination = null;

		int paramNo = 0;
		boolean useCompression = true, enableVersioning = false, twoway = false, saveProfile = false, createProfile = false;
		String encryptionPassword = "";
		boolean showVersion = false, showenv = false;
		boolean deleteFilesFromServer = false;
		String dir= null;
		boolean itools = false;
		
		// Options that take a value use the next argument only when it exists. Given "-u" as the
		// last argument, its test fails, it reaches the final branch as an unknown option, and 100
		// is returned.
		for(int i=0; i<argv.length; i++) {
			String s = argv[i];
			if(s.startsWith("-")) {

				if(s.equals("-h") && (i+1)<argv.length) {
					hashMapFile = argv[i+1];
					i++;
				} else if(s.equals("-u") && (i+1)<argv.length) {
					userId = argv[i+1];
					i++;
				} else if(s.equals("-sF") && (i+1)<argv.length) {		// Selected source file
					selectedSourceFile = new File(argv[i+1]);
					i++;
				} else if(s.equals("-tF") && (i+1)<argv.length) {	// Selected target file
					selectedTargetFile = new File(argv[i+1]);
					i++;
				} else if(s.equals("-p") && (i+1)<argv.length) {
					password = argv[i+1];
					i++;
				} else if(s.equals("-pr") && (i+1)<argv.length) {
					profileName = argv[i+1];
					i++;
				} else if(s.equals("-sp") && (i+1)<argv.length) {
					serverPath = argv[i+1];
					i++;
				} else if(s.equals("-ep") && (i+1)<argv.length) {
					encryptionPassword = argv[i+1];
					i++;
				}  else if(s.equals("-v")) {
					enableLogOutput =  true;

				} else if(s.equals("-itools")) {
					itools =  true;

				} else if(s.equals("-debug")) {
					debugMode =  true;

				} else if(s.equals("-nocompression")) {
					useCompression =  false;

				} else if(s.equals("-twoway")) {
					twoway =  true;

				} else if(s.equals("-enableVersioning")) {
					enableVersioning =  true;

				} else if(s.equals("-saveProfile")) {
					saveProfile =  true;

				} else if(s.equals("-createProfile")) {
					
					createProfile =  true;

				} else if(s.equals("-deleteFilesFromServer")) {
					deleteFilesFromServer =  true;

				} else if(s.equals("-ver")) {
					showVersion =  true;

				} else if(s.equals("-dir") && (i+1)<argv.length) {
					dir = argv[i+1];
				} else if(s.equals("-showenv")) {
					showenv =  true;
				} else if(s.equals("-console")==false && s.equals("-allowMonitoring")==false && s.equals("-skipRedir")==false) {
					System.out.println("ERROR: Invalid parameter: " +s);
					return 100;
				}
				continue;

			}

			// A positional argument ending with the profile extension selects profile mode. Other
			// positional arguments become the source and then the destination, and any beyond two
			// are ignored.
			if(s.endsWith(ClientProfile.profileNameExt)) {
				profileName    = s;
				runProfileMode = true;
				
			} else if(paramNo== 0) {
				source = s;
				paramNo ++;
				
			} else if(paramNo== 1) {
				destination = s;
				paramNo ++;
			}
		}

		// The mode checks run in a fixed order: version, environment, interactive tools, profile
		// creation, directory listing, then profile run, and each returns before the source and
		// target checks.
		if(showVersion) {
			System.out.println("Syncrify client version: " + BuildInfo.getInstance().getVersion());
			System.out.println("Copyright, Example Software Corp.");
			return 3;
		}

		if(showenv) {
			printEnvironment();
			return 3;
		}
		
		if(itools) {
			runInteractiveTools();
			return 3;
		}
		
		if(createProfile) {
			createProfile();
			return 3;
		}

		if(dir != null) {
			try {
				listDirectory(System.out, new File(dir));
			} catch (IOException e) {
				e.printStackTrace();
			}
			return 3;
		}

		// A profile runs only when no source or destination was given. Otherwise the code goes on
		// to sync with runProfileMode still true, which silences info and status output.
		if(runProfileMode == true && source==null && destination==null) {			
			Logger.log(Logger.INFO, this, "Executing " + profileName);
			boolean runSuccessful = runProfile(profileName);
			Logger.log(Logger.INFO, this, "Finished executing " + profileName);
			if(runSuccessful) {
				return 1;
			} else {
				return 2;
			}
		} 

		// A missing source returns 3, while a missing destination returns 100.
		if(source == null) {
			System.err.println("ERROR: Source file/folder name is missing");
			printUsage();
			return 3;
		}

		if(destination == null) {
			System.err.println("ERROR: Target server name is missing");
			printUsage();
			return 100;
		}

		// The scheme test ignores case; without -saveProfile an HTTP destination needs -sp.
		if(saveProfile == false && serverPath == null && (destination.toLowerCase().startsWith("http:") || destination.toLowerCase().startsWith("https:"))) {
			System.err.println("ERROR: Server path is missing");
			printUsage();
			return 100;
		}

		File sourceFile = new File(source);
		if(!sourceFile.exists()) {
			System.out.println("ERROR: Source file: "+source+" not found. Cannot continue.");
			printUsage();
			return 100;
		}
		
		if(enableLogOutput==true) {
			System.out.println("Source File: " + source);
			System.out.println("Target File: " + destination);
			System.out.println("Server path: " + serverPath);
		}

		long t1 = System.currentTimeMillis();
		
		try {
			String serverUrl;
			if((destination.toLowerCase().startsWith("http:") || destination.toLowerCase().startsWith("https:"))) {
				serverUrl = destination;
			} else {
				serverUrl = "";
			}
			// An http: or https: destination starts a server backup; anything else is treated as a
			// local path for syncFile.
			boolean httpBackupRequired = serverUrl.length()>0;
			if(httpBackupRequired) {

				// Each failed check here prints usage and falls through to the timing line, so
				// these cases return 2, not 100.
				if(userId==null || userId.trim().length()==0) {
					System.err.println("User ID is missing. Cannot continue.\r\n");
					printUsage();

				} else {
					if(password==null || password.trim().length()==0) {
						System.err.println("Password is missing. Cannot continue.\r\n");
						printUsage();

					} else {
						if(profileName==null || profileName.trim().length()==0) {
							System.err.println("Profile name is missing. Cannot continue.\r\n");
							printUsage();

						} else {
							if(saveProfile == false && (serverPath==null || serverPath.trim().length() ==0)) {
								System.err.println("Server path is missing. Cannot continue.\r\n");
								printUsage();
							} else {
								File sourceFile2 = new File(source);
								if(sourceFile2.exists() == false) {
									System.err.println("Source file/folder "+source +" not found. Cannot continue.");
									printUsage();
								} else {

									if(saveProfile == true) {
										ClientProfile bp = new ClientProfile(profileName);										
										int limit = enableVersioning?10000000:0;
										bp.setCompressFiles(useCompression);
										// Versioning turns off deleting from the server; without
										// versioning, deletes are mirrored.
										bp.setDeleteFromServer(enableVersioning ?false:true);
										bp.setEncryptionKey(encryptionPassword);
										bp.setPassword(password);
										bp.setProfileName(profileName);
										bp.setSendEmail(true);
										bp.setServerUrl(destination);
										// Direction 1 means two-way sync and 0 means one-way.
										bp.setDirection(twoway?1:0);
										bp.setUserEmail(userId);
										bp.setVersionsToKeep(limit);

										BackupJob bf = new BackupJob();
										bf.setPath(sourceFile2.getAbsolutePath());

										// An explicit -sp is used as it is; otherwise a unique
										// server path is derived from the source folder.
										if(serverPath!=null && serverPath.trim().length()!=0 ) {
											bf.setServerPath(serverPath);
										} else {
											bf.setServerPath(ClientProfile.uniqueServerPath(sourceFile2, bp.getIncludedObjects()));
										}

										bp.getIncludedObjects().add(bf);
										bp.save(false);
										System.out.println("Profile '" + profileName + "' has been saved successfully.");
									} else {

										BackupRunner backupRunner = new BackupRunner(this);
										int jobNumber = 0;
										int limit = enableVersioning?10000000:0;
										int backupOptions = 0;
										// The zone's offset from UTC in milliseconds at this
										// moment, including daylight saving; for UTC+2 it is
										// 7200000.
										int tzOffset = TimeZone.getDefault().getOffset(System.currentTimeMillis());
										DataOutputStream backupLogWriter = null;
										boolean useVss=false;
										int singleItemType = 0;
										ArrayList excludedFiles = new ArrayList();

										{
											int direction = twoway ? 1 : 0;
											
											DataOutputStream jobLogWriter = null;
											boolean serverToClient = false;
											
											jobNumber = backupRunner.startBackupJob(
													destination, userId, password, 1, encryptionPassword, profileName, 
													limit, 
													tzOffset, 
													backupOptions, 
													jobLogWriter,
													serverToClient,
													direction,
													deleteFilesFromServer, 
													singleItemType
													);

											// backupPath and endBatchJob run only when startBackupJob
											// returns a positive job number.
											if(jobNumber>0) {
												boolean singleFolderBackupRecursive = false;
												backupRunner.backupPath(new ClientProfile(profileName), jobNumber, useCompression, userId, password/*not encryptionPassword*/, profileName,  
														sourceFile2,  destination/*targetServer*/, serverPath, excludedFiles, backupLogWriter, "",
														"", useVss, tzOffset, 1, null, direction, 0, singleFolderBackupRecursive);

												// Closes the job by reporting the runner's
												// transferred byte count for it.
												backupRunner.endBatchJob(1, jobNumber, destination, backupRunner.getBytesTransferred(), userId, profileName);
											}

										}
									}
								}
							}
						}
					}
				}

			} else {
				String message = "";
				try {
					StringBuffer appErr = new StringBuffer();
					// A false result prints the reason gathered in appErr; an IOException prints
					// its message instead.
					boolean synOk = syncFile(source, destination, appErr);
					if(synOk==false) {
						message = appErr.toString();                
						System.out.println(message);
					}
				}
				catch(IOException ex) {
					message = ex.getMessage();
					System.out.println(message);
				}
			}
		} catch (Throwable e) {
			// Any failure is logged here, and the method still prints the elapsed time and returns
			// 2.
			Logger.logException(Logger.ERROR, this, "Top-Level exception: " + e.getMessage(), e);
		}

		long t2 = System.currentTimeMillis();
		System.out.println("Processing completed in " + FileUtils.formatDuration(t2 -t1));

		return 2;
	}

	/**
	 * Shows the menu until X, or a blank entry since X is the default; any other entry just shows
	 * the menu again.
	 */
	private void runInteractiveTools() {
		while(true) {
			printHeader("Interactive Tools");
			System.out.println("Encrypt a file/folder:     E");
			System.out.println("Decrypt a file/folder:     D");
			System.out.println("Exit:                      X");
			
			String s= FileUtils.promptWithDefault("Selection an option: ", "X");
			if(s.equalsIgnoreCase("X")) {
				break;
			}
			
			if(s.equalsIgnoreCase("D")) {
				encryptOrDecryptPrompt(false);
			} else if(s.equalsIgnoreCase("E")) {
				encryptOrDecryptPrompt(true);
			}
		}
	}

	/**
	 * A blank path returns to the menu and a path that does not exist asks again. A password that
	 * is empty or longer than 16 characters also returns to the menu. A folder is handled as a
	 * whole, and sub-folders are included by default.
	 */
	private void encryptOrDecryptPrompt(boolean beginEncryption) {
		while(true) {
			String filePath = FileUtils.promptWithDefault("Enter the path for the file/folder: ", "");
			if(filePath.isEmpty()) {
				return;
			}
			
			File f = new File(filePath);
			if(f.exists() == false) {
				System.out.println("Invalid path. Please try again...");
				continue;
			}
			
			String password = FileUtils.promptWithDefault("Password: ", "");
			if(password.isEmpty() || password.length()>16) {
				System.out.println("Password cannot be empty or greater than 16 characters long");
				return;
			}
			
			if(f.isDirectory()) {
				String ro = FileUtils.promptWithDefault("Entered file is a folder. Would you like to include sub-directories?: ", "Y");
				processFolder(f, beginEncryption, password, ro.equalsIgnoreCase("y"));
				return;
			}
					
			processFile(f, password, beginEncryption);
			break;
		}
	}

	private void processFolder(File selectedFileFolder, boolean beginEncryption, String password,
			boolean processRecursively) {
		
		// listFiles gives null when the folder cannot be read, and that folder is then skipped
		// without a message.
		File fileList[] = selectedFileFolder.listFiles();
		if(fileList == null) {
			return;
		}
		
		for(int i=0; i<fileList.length; i++) {
			if(fileList[i].isDirectory()) {
				// Sub-folders are skipped entirely when recursion was declined.
				if(processRecursively) {
					processFolder(fileList[i], beginEncryption, password, processRecursively);
				}
				
			} else {
				String action;
				if(beginEncryption) {
					action =  "Encrypting: ";
				} else {
					action =  "Decrypting: ";
				}
				System.out.print(action + fileList[i] + " ");
				processFile(fileList[i], password, beginEncryption);
				System.out.println(" Done.");
			}
		}		
	}
	
	private void processFile(File inputFile, String password, boolean beginEncryption) {
			
		// The listener prints one dot each time the reported percentage rises and ends the line at
		// 100, so repeated or falling values print nothing.
		AesFileCrypter fp = new AesFileCrypter(new ProgressListener() {
			
			private int lastPercent=0;
			
			@Override
			public void updatePercentDone(int taskNumber, int percentDone) {
				if(percentDone > lastPercent) {
					System.out.print(".");
					lastPercent = percentDone;
					if(percentDone == 100) {
						System.out.println("");
					}
				}
			}
		});
	
		try {
			// Only encryption checks first: a positive result from checkEncryption with the
			// password's hash skips a file that is already encrypted. Decryption has no such
			// check.
			if(beginEncryption && fp.checkEncryption(inputFile, password.hashCode()) > 0) {
				System.out.print(" " + Messages.getInstance().format("LOG_ALREADY_ENCRYPTED", inputFile.getAbsolutePath()));
				return;
			}
			
			// The result is written to a temp file and then moved over the input, so the input is
			// replaced only after crypt has finished.
			File destinationFile = TempFileManager.getInstance().createTempFile("enc", false, null);
			fp.crypt(inputFile, destinationFile, password, beginEncryption);
			
			// The modification time is saved before the delete and set again afterwards, so the
			// processed file keeps its old date.
			long lastModifiedDate = inputFile.lastModified();
			if(inputFile.delete() == false) {
				Logger.log(Logger.ERROR, this, "Unable to delete " + inputFile.getAbsolutePath());
				System.out.println(Messages.getInstance().format("ERROR_CANNOT_DELETE_B4_RESTORE", inputFile.getAbsolutePath(), inputFile.getName()));
			}
				
			// The move is still attempted when the delete failed; each failure is logged and shown
			// to the user separately.
			if(FileNameUtil.getFileOperations().moveFile(destinationFile, inputFile) == false) { 
				Logger.log(Logger.ERROR, this, "Unable to rename " + destinationFile.getAbsolutePath() + " to " + inputFile.getAbsolutePath());
				String msg = Messages.getInstance().format("ERROR_UNABLE_TO_RENAME", inputFile.getAbsoluteFile());
				System.out.println(msg);
			}
			
			inputFile.setLastModified(lastModifiedDate);
	
		} catch (IOException e) {
			// An IOException or VelroniaException is logged and reported with the file path, and
			// processing moves on to the next file.
			Logger.log(Logger.ERROR, this, "IOException: " + e.getMessage());
			System.out.println(Messages.getInstance().format("ERROR_UNABLE_TO_RESTORE", inputFile.getAbsolutePath(), e.getMessage()));
			return;
			
		} catch (VelroniaException e) {
			Logger.log(Logger.ERROR, this, "VelroniaException: " + e.getMessage());
			System.out.println(Messages.getInstance().format("ERROR_UNABLE_TO_RESTORE", inputFile.getAbsolutePath(),e.getMessage()));
			return;
		}
	}

	/**
	 * Nothing to render in console mode.
	 */
	@Override
	public void updateCurrentlyRunningBackupIndex(int currentlyRunningBackupIndex) {
		
	}

	/**
	 * Nothing to render in console mode.
	 */
	@Override
	public void updatePercentComplete(int currentPercentComplete) {
		
	}
}
