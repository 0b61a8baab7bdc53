/*
 * Runs a client-side backup against a remote server over HTTP, and can also restore single files
 * from it. runBackup does the steps in order: version check, licence check, profile upload, and
 * startBackup, whose session id is passed into every later request. backupFiles then hands each
 * included path to backupPath. Directories go to sendFileList and single files go to backupItem,
 * which may encrypt the file and then either splits it or calls uploadFile. The server's reply
 * decides whether a file is skipped, sent whole, appended or sent as a delta. Progress, abort
 * state, the last error text and the byte total live in instance fields shared by all these
 * methods, and sendMessage closes the session at the end.
 */
package com.velronia.syncrify.client;

import com.velronia.circular.BlockSignature;
import com.velronia.sync.delta.DeltaSync;
import com.velronia.circular.FileSplitter;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.crypto.Base64Codec;
import com.velronia.crypto.FileEncryptor;
import com.velronia.crypto.FileUtils;
import sysutil.HashUtils;
import com.velronia.crypto.HostInfo;
import logging.Logger;
import com.velronia.syncrify.syncstate.FileHashCache;
import com.velronia.syncrify.protocol.FileAppendHeader;
import com.velronia.syncrify.protocol.FileDeltaHeader;
import com.velronia.syncrify.protocol.ChunkTransfer;
import com.velronia.syncrify.protocol.ClientInfoHeader;
import com.velronia.syncrify.protocol.FileActionEntry;
import com.velronia.syncrify.protocol.VersionedFileName;
import com.velronia.syncrify.protocol.DirectoryListing;
import com.velronia.syncrify.protocol.ActiveFileList;
import com.velronia.syncrify.protocol.FileStatusRequest;
import com.velronia.syncrify.protocol.FileContentHeader;
import com.velronia.syncrify.protocol.SessionRequest;
import com.velronia.syncrify.protocol.FilePatch;
import com.velronia.syncrify.protocol.ProtocolHeader;
import com.velronia.syncrify.protocol.DeltaRequest;
import com.velronia.syncrify.protocol.FileListReply;
import com.velronia.syncrify.protocol.TimedRequest;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Many methods write the fields below and later steps read them, so one run's state lives on the
 * instance; the raw Map and List types used throughout are what the unchecked suppression covers.
 */
@SuppressWarnings("unchecked")
public final class BackupEngine {
	/**
	 * Read from the system property max.file.part, with a default of 1073741824 bytes (1 GiB);
	 * backupItem splits only files strictly longer than this, and a non-numeric property makes
	 * class initialization throw NumberFormatException.
	 */
	private static long maxFilePartSize = Long.parseLong(System.getProperty("max.file.part", "1073741824"));

	static {
		// Setup defaults
		FileHashCache.cacheEnabled = true;
		// Applied once when the class loads, before any instance exists: signature caching is
		// turned on and pointed at a sigCache folder under the user's home directory.
		FileHashCache.cacheDirectory =  System.getProperty("user.home") + FileUtils.fileSeparator + ".syncrify" + FileUtils.fileSeparator + "sigCache";
	}
	/**
	 * When true, level-1 messages from log reach the listener, and uploadFile, sendFileList and
	 * appendFile emit extra progress and timing messages.
	 */
	protected boolean verbose = false;
	private boolean paused = false;
	/**
	 * Copied from profile.isDeleteFromServer in backupFiles before each job; sendFileList turns it
	 * into flag 1 on the directory listing request.
	 */
	private boolean recursive = true;
	/**
	 * Copied per job in backupFiles; sendFileList turns it into flag 2, while the per-file methods
	 * use their own compress parameter.
	 */
	private boolean compress = false;
	/**
	 * Selects what reportProgress shows; 0 marks an error and makes reportProgress pass
	 * lastMessage to listener.onFileError, and 2 to 6 are progress stages.
	 */
	private int phase = 1;
	/**
	 * Set from the server's file count in sendFileList and used as the denominator of the phase-5
	 * percentage.
	 */
	private int fileCount = 0;
	/**
	 * Index of the listing entry last processed by sendFileList; reportProgress reads it in phase
	 * 5.
	 */
	private int currentIndex;
	/**
	 * Grows by the size of each BackupRecord written during a run, and backupFiles reports it to
	 * the server through sendMessage.
	 */
	private long bytesSent = 0; // total number of bytes sent to the server by this client

	/**
	 * Temporary file that backupFiles' DataOutputStream writes BackupRecords into; runBackup hands
	 * it to the listener whether or not the run succeeds.
	 */
	private File logFile = null;
	/**
	 * Holds the latest error text; reportProgress shows it in phase 0, and backupFiles and
	 * sendFileList report or record it when aborted is set.
	 */
	private String lastMessage;

	private SyncCallbacks listener; // Will be used to relay messages for the UI to be able to interact

	/**
	 * Reset at the start of runBackup; once set, backupFiles stops after the current job and
	 * sendFileList writes a type-6 record and leaves its loop.
	 */
	private boolean aborted = false; // mainly used to stop when the server returns an error
	
	
	/**
	 * The listener is dereferenced without null checks throughout, so a null listener throws
	 * NullPointerException at the first callback.
	 */
	public BackupEngine(SyncCallbacks listener) {
		this.listener = listener;
	}


	/**
	 * Posts the host name as "hn" and reads a one-value reply. "1" or "2" returns true. "3" asks
	 * the user through listener.isExcluded; if that returns true the form is posted again with
	 * st=p and true is returned whatever that reply says. "4" and any other reply are shown to the
	 * listener and return false, and an IOException also returns false.
	 */
	private boolean checkLicense(String uploadProfileUrl) {
		Map params = new HashMap(5);
		params.put("hn", HostInfo.getLocalHostName());
		try {
			String ret = FileUtils.postForm(uploadProfileUrl, params);
			if (ret==null) {
				Logger.log(Logger.ERROR, this, "Unable send profile to server. Server returned null");
				return false;
			}
			ret = ret.trim();
			if (ret.equals("1") || ret.equals("2")) { 
				return true;
			} else if (ret.equals("3")) {
				// This machine is not registered yet, ask the user whether to register it
				if (listener.isExcluded("Syncrify server's licensing is based on client machine license. Would you like to register this as a valid client?")) {
					// The same map is reposted, so the second request carries hn as well as st=p.
					params.put("st", "p");
					String msg = FileUtils.postForm(uploadProfileUrl, params);
					if (msg.trim().equalsIgnoreCase("ok")) {
						return true;
					} else {
						Logger.log(Logger.ERROR, this, "Server returned an error while trying to register a client. " + msg);
						return true;
					}
				} else {
					return false;
				}
			} else if (ret.equals("4")) {
				listener.onFileError("Syncrify server ran out of client licenses. Please purchase additional licenses before registering this client");
				return false;
			} else {
				Logger.log(Logger.ERROR, this, "Server returned an unexpected response. " + ret);
				listener.onFileError("Server returned an unexpected response");
				return false;
			}
		} catch (IOException ioe) {
			String msg = "Unable to connect to the server. Ensure you are using the correct client version and the server URL is correct.";
			Logger.log(Logger.ERROR, this, msg);
			listener.onFileError(msg);
			return false;
		}
	}

	/**
	 * Sends a message to the server. Used at the end of a backup cycle and after restoring a file.
	 */
	public final void sendMessage(int messageType, int sessionId, String serverUrl, long bytesTransferred, String unm, String pwd) {
		// Opens a fresh connection and writes a SessionRequest carrying the session id, message
		// type and byte count. backupFiles sends type 1 at the end of a run and backupFile sends
		// type 2 after a restore. Failures set phase 0 and store lastMessage; the ConnectException
		// path logs through log level 3 without calling reportProgress.
		String backupUrl = getBackupUrl(serverUrl);
		try {
			URLConnection conn = BackupEngine.openConnection2(backupUrl);
			
			OutputStream out = conn.getOutputStream();

			SessionRequest cmdHeader = new SessionRequest(sessionId);
			cmdHeader.setBytesTransferred(bytesTransferred);
			cmdHeader.setUserName(unm);
			cmdHeader.setProfileName(pwd);
			cmdHeader.setMessageType(messageType);

			cmdHeader.write(out);
			InputStream in = conn.getInputStream();
			// The reply is read only to finish the exchange and its content is ignored; with
			// URLConnection, asking for the input stream is what completes the request.
			ProtocolHeader.readHeader(in);
			out.close();
			in.close();
		} catch (ConnectException e) {
			phase = 0;
			lastMessage = "Unable to connect to the target server: " + serverUrl + ". Please ensure the server is running and a firewall on either end is not blocking the traffic.";
			log(3, lastMessage);
		} catch (MalformedURLException e) {
			lastMessage = "Unable to connect to the server. " + e.getMessage();
			phase = 0;
			reportProgress();
			Logger.logException(Logger.ERROR, this, lastMessage,e);			
		} catch (IOException e) {
			lastMessage = "Unable to connect to the server. " + e.getMessage();
			phase = 0;
			reportProgress();
			Logger.logException(Logger.ERROR, this, lastMessage,e);
		} catch (VelroniaException e) {
			lastMessage = "Unable to connect to the server. " + e.getMessage();
			phase = 0;
			reportProgress();
			Logger.logException(Logger.ERROR, this, lastMessage,e);
		}
	}

	
	/**
	 * Fetches the profile stored on the server.
	 * @return profile data, or "100" if the server could not be reached
	 */
	public final String fetchProfile(String url, String unm, String pwd, String fileName) {
		// The url must already carry a query string because every parameter here starts with '&'.
		// uid and pwd are URL-encoded as UTF-8 while fileName is appended as given.
		String ret;
		try {
			 ret = FileUtils.fetchUrlText(url + "&uid=" + URLEncoder.encode(unm, StandardCharsets.UTF_8) + "&pwd=" + URLEncoder.encode(pwd, StandardCharsets.UTF_8) + "&fileName=" + fileName);
		} catch (VelroniaException e) {
			Logger.log(Logger.ERROR, this, "Unable to fetch existing profile from the server. Make sure a server is running on the other end.");
			ret = "100";
		}
		return ret;
	}

	/**
	 * Each protocol exchange in this class uses one new connection configured this way: writable
	 * and readable, caching off, with a binary content type.
	 */
	private static URLConnection openConnection2(String url) throws IOException {
		URL u = new URL(url);
		URLConnection ret = u.openConnection();
		ret.setDoInput(true);
		ret.setDoOutput(true);
		ret.setUseCaches(false);
		ret.setDefaultUseCaches(false);
		ret.setRequestProperty("Content-Type", "application/octet-stream");
		return ret;
	}

	/**
	 * Gets the URL that will be used to connect to the server
	 */
	private static String getBackupUrl(String serverUrl) {
		if (serverUrl.endsWith("/")) {
			return serverUrl + "app?operation=br";
		} else {
			return serverUrl + "/app?operation=br";
		}
	}

	/**
	 * Builds up the URL that will be used to perform the requested operation on the server. 
	 */
	protected static String buildOperationUrl(String url, String operation) {
		String ret = url;
		if (ret.endsWith("/")) {
			ret += "app?operation=" + operation;
		} else {
			ret += "/app?operation=" + operation;
		}
		return ret;
	}

	
	/**
	 * Returns number of bytes transferred to the server
	 */
	public final long getBytesSent() {
		return bytesSent;
	}
	
	/**
	 * Sums the size of all the records found in the list
	 */
	private static long totalSize(List list) {
		// Every element must be a BackupRecord or the cast throws ClassCastException; an empty
		// list gives 0.
		long sum = 0;
		for (int i=0; i<list.size(); i++) {
			sum += ((BackupRecord) list.get(i)).getSize();
		}
		return sum;
	}


	/**
	 * Level 1 reaches the listener only when verbose is set, levels 2 and above always do, and
	 * level 3 is also written to the Logger as ERROR. Level 0 therefore produces no output, and
	 * level 4 reaches only the listener.
	 */
	protected final void log(int level, String msg) {
		if (verbose && level == 1) {
			listener.onFileSkipped(msg); 
		}
		if (level>=2) {
			listener.onFileSkipped(msg);
		}
		if (level == 3) {
			Logger.log(Logger.ERROR, this, msg);
		}
	}


	/**
	 * Maps phase to a progress value: 2 gives 1, 3 gives 3, 4 gives 5, phase 5 scales from 6 to
	 * 100, and phase 0 reports lastMessage as an error. Other phases such as 1 and 6 report
	 * nothing.
	 */
	private void reportProgress() {
		if (phase==2) {
			listener.setTotal(1); 
		} else if (phase==3) {
			listener.setTotal(3);
		} else if (phase==4) {
			listener.setTotal(5);
		} else if (phase ==5) {
			if (currentIndex==0) { 
				listener.setTotal(6);
			} else if (currentIndex==fileCount) { 
				listener.setTotal(100);
			} else {
				// Files take the 94 points above the fixed 6, e.g. currentIndex 3 of fileCount 10
				// gives rawTotal 30, currentFiles 30*94/100 = 28, and setTotal(34).
				int rawTotal = currentIndex * 100 / fileCount;
				int currentFiles = rawTotal * 94 / 100;
				listener.setTotal(currentFiles + 6);
			}
		} else if (phase==0) {
			listener.onFileError(lastMessage);
		}		
	}

	/**
	 * Sends the delta between the local file and the server's copy in a single request.
	 * 
	 * @return number of bytes sent
	 */
	private long sendFileBlocks(int sessionId, File file, String serverUrl, long magicKey, DeltaSync delta, int blockSize, Map oldArray, List byteMatches) throws IOException {
		// Returns 0 without contacting the server when the user has cancelled. Otherwise one
		// request carries a FilePatch header followed by the delta built from byteMatches, and the
		// returned count is 12 header bytes plus what writeDelta reports. Server errors are logged
		// and do not change the return value.
		if (listener.isCancelled()) {
			return 0;
		}
		RandomAccessFile newFileByteStream = new RandomAccessFile(file, "r");
		
		URLConnection conn = openConnection2(serverUrl);
		OutputStream out = conn.getOutputStream();

		FilePatch fp = new FilePatch(sessionId, magicKey);
		fp.write(out);
		long totalSent = 12; // size of fp
		// writeDelta receives the file's modification time, a random-access reader over the file,
		// and the matches found earlier by findMatches; its return value is added to the 12 header
		// bytes.
		totalSent += delta.writeDelta(file.lastModified(),  newFileByteStream, out, byteMatches, file.length(), null);

		InputStream in = conn.getInputStream();
		try {
			// A type-1 reply is handled as an error name, and only error version 3 sets aborted
			// and lastMessage. Type 5 carries an optional message shown at level 1, and any other
			// type is logged as invalid.
			ProtocolHeader response = ProtocolHeader.readHeader(in);
			if (response.getType() == 1) {
				VersionedFileName errorHeader = (VersionedFileName) response;
				log(3, errorHeader.getName());
				if (errorHeader.getVersion()==3) {
					lastMessage = errorHeader.getName();
					aborted = true;
				}
			} else if (response.getType() == 5) {
				// We got the response that we were waiting for, log the response
				TimedRequest cmdHeader = (TimedRequest) response;
				String msg = cmdHeader.getMessage();
				if (msg!=null && msg.length()>0) {
					log(1, msg); 
				}
			} else {
				log(3, "Invalid response received from the server.");
			}
		} catch (VelroniaException e) {
			log(3, e.getMessage());
		}
		

		out.close();
		in.close();
		newFileByteStream.close();
		return totalSent;
	}

	

	/**
	 * Restores an individual file of the profile from the server. 
	 * 
	 * @return false if the file is not part of the profile, the server refused the session or the transfer failed, true otherwise
	 */
	public final boolean backupFile(int sessionId, ClientProfile profile, File path, StringBuffer message) {
		// Despite its name, this restores one file. It finds the profile job that covers path,
		// opens a session with a folder count of 1, runs restoreFile, and then closes the session
		// with message type 2.
		BackupJob inc = profile.findIncludedHolder(path);
		if (inc==null) {
			Logger.log(Logger.ERROR, this, "Unable to find the selected file in the profile. Cannot continue.");
			return false;
		}
		
		int code = startBackup(profile.getServerUrl(), profile.getUserEmail(), profile.getWorkingPassword(), 1, profile.getEncryptionKey(), profile.getProfileName());
		if (code<0) {
			return false;
		}
		
		File src = new File(inc.getPath());
		long bytesSent = restoreFile(code, profile.getUserEmail(), profile.getWorkingPassword(), profile.getProfileName(), inc.getServerPath(), src, path, profile.getServerUrl(), message);
		
		// restoreFile returns -1 on failure, so the count is clamped, e.g. -1 sends 0 bytes and
		// makes the method return false.
		sendMessage(2, code, profile.getServerUrl(), Math.max(bytesSent, 0), profile.getUserEmail(), profile.getProfileName());
		return bytesSent >= 0;
	}
	
	
	/**
	 * Downloads specified file from the server and puts it on the client at the specified location.
	 */
	private long restoreFile(int sessionId, String userId, String password, String profileName, String serverPath, File root, File pathToDownload, String serverUrl, StringBuffer message) {
		// Sends the local file's hash and block signatures in a DeltaRequest, and the server
		// answers with a type-14 FileDeltaHeader. Change type 2 patches the file, 3 means it
		// already matches, and 1 means the server has no copy. The method returns the delta size
		// for a patch and 0 for the other outcomes, including a failure to create the local file.
		// IO and protocol errors return -1.
		String backupUrl = getBackupUrl(serverUrl);

		long bytesSent = 0;
		
		// A missing target is created empty, so the block size and signatures below are computed
		// for a zero-length file.
		if (!pathToDownload.exists()) {
			try {
				pathToDownload.createNewFile();
			} catch (IOException e) {
				Logger.logException(Logger.ERROR, this, e.getMessage(), e);
				message.append(pathToDownload.getAbsolutePath()).append(" - unable to create newly downloaded file.").append("\r\n");
				return bytesSent;
			}		
		}
		
		try {
			URLConnection conn = BackupEngine.openConnection2(backupUrl);
			OutputStream out = conn.getOutputStream();

			DeltaSync delta = new DeltaSync();
			// Both size arguments are the local length, because the server copy's size is not
			// known yet.
			int blockSize = DeltaSync.chooseBlockSize(pathToDownload.length(), pathToDownload.length());
			
			DeltaRequest cmdHeader = new DeltaRequest(sessionId, 0L);
			cmdHeader.setPassword(password);
			cmdHeader.setProfileName(profileName);
			cmdHeader.setUserId(userId);
			cmdHeader.setSessionId(sessionId);	
			cmdHeader.setPatchIndex(blockSize);
			cmdHeader.setChecksum(HashUtils.hashFile(pathToDownload));
			cmdHeader.setFileInfo(serverPath, root, pathToDownload);
			cmdHeader.write(out);			
			// computeChunks writes the local block signatures after the header and returns them;
			// they are kept so that applyDelta can combine them with the server's delta.
			BlockSignature[] interestedBlocks = cmdHeader.computeChunks(out, pathToDownload, delta, blockSize);
			
			InputStream in = conn.getInputStream();
			ProtocolHeader response = ProtocolHeader.readHeader(in);
			out.close();
			in.close();
			
			if (response.getType()==14) {
				FileDeltaHeader changesHeader = (FileDeltaHeader) response;
				if (changesHeader.getChangeType() == 2) {
					// The temporary file is created in the target's own directory so that the
					// later renameTo stays within one directory.
					File tmp = File.createTempFile("sync", ".tmp", pathToDownload.getAbsoluteFile().getParentFile());
					delta.applyDelta(interestedBlocks, blockSize, changesHeader.getTempFile(), pathToDownload, tmp);
					// The original is deleted before the rename because File.renameTo onto an
					// existing file behaves differently across platforms; the timestamp is set
					// only when both steps succeed.
					if (pathToDownload.delete()) {
						if (tmp.renameTo(pathToDownload)) {
							pathToDownload.setLastModified(changesHeader.getBaseTimestamp());
						} else {
							Logger.log(Logger.ERROR, this, "Unable to rename patched temp file to the actual file.");
						}
					} else {
						Logger.log(Logger.ERROR, this, "Could not delete the original file on client. Could not restore.");
					}
					bytesSent = changesHeader.getDeltaSize();
					// The server's delta is held in a temporary file owned by the header, and it
					// is removed once it has been applied.
					changesHeader.getTempFile().delete();
					message.append(pathToDownload.getAbsolutePath()).append(" - restored.").append("\r\n");
				} else if (changesHeader.getChangeType() == 3) {
					message.append(pathToDownload.getAbsolutePath()).append(" - matched.").append("\r\n");
					pathToDownload.setLastModified(changesHeader.getBaseTimestamp());
				} else if (changesHeader.getChangeType() == 1) {
					message.append(pathToDownload.getAbsolutePath()).append(" - does not exist on server.").append("\r\n");
				}
			}
			
		} catch (IOException e) {
			Logger.log(Logger.ERROR, this, "Unable to restore " + pathToDownload.getAbsolutePath() + " - " + e.getMessage());
			bytesSent = -1;
		} catch (VelroniaException e) {
			Logger.log(Logger.ERROR, this, "Unable to restore " + pathToDownload.getAbsolutePath() + " - " + e.getMessage());
			bytesSent = -1;
		}
		return bytesSent;
	}


	/**
	 * Sends an email through the Syncrify server
	 */
	protected final boolean sendEmail(String serverUrl, String unm, String pwd,String subject, String messageBody) throws IOException {
		// Posts the credentials, subject and body as a form; only a reply of "ok", compared after
		// trimming and ignoring case, counts as success.
		Map params = new HashMap(5);
		params.put("uid", unm);
		params.put("pwd", pwd);
		params.put("subject", subject);
		params.put("body", messageBody);
		String msg = FileUtils.postForm(serverUrl, params);
		if (msg==null) {
			Logger.log(Logger.ERROR, this, "Unable to send email. Server returned null");
			return false;
		} else if (msg.trim().equalsIgnoreCase("ok")) {
			return true;
		} else {
			Logger.log(Logger.ERROR, this, "Unable to send email. " + msg);
			return false;
		}
	} 	
	
	
	/**
	 * Run backup for the current profile and for the list of files selected for backup on the given profile.
	 */
	public final void runBackup(ClientProfile profile) {
		// The steps must run in this order: the version check, the licence check and the profile
		// upload each run only while aborted is still false, and the session id from startBackup
		// is required by backupFiles.
		long t1 = System.currentTimeMillis();
		aborted = false;
		listener.setProgress(-1);
		
		List incList = profile.getIncludedObjects();
		List exList = profile.getExcludedObjects();

		int code = 0;
		DataOutputStream dos = null;
		try {
			// Records from the whole run go into this temporary file; if it cannot be created, dos
			// stays null and the run continues.
			logFile = File.createTempFile("sLog", null);
			dos = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(logFile)));
		} catch (IOException e) {
			Logger.logException(Logger.ERROR, this, e.getMessage(), e);
		}

		
		if (!checkServerVersion(profile.getServerUrl())) {
			aborted = true;
		}
		
		if (!aborted) { 
			if (!checkLicense(buildOperationUrl(profile.getServerUrl(), "click"))) {
				aborted = true;
			}
		}
		
		
		try {
			// Step 1: Send the profile to the server
			if (!aborted) {
				String saveProfileUrl = buildOperationUrl(profile.getServerUrl(), "uppr");
				saveProfileAsBase64(profile, saveProfileUrl);
			}
			
		} catch (IOException e) {
			Logger.log(Logger.ERROR, this, "Unable to send profile data to the server. " + e.getMessage());
		}
		
		// Step 2: Ask for some permissions
		if (!aborted) {
			// The code is a session id, or -1 on failure; backupFiles proceeds only when it is
			// positive.
			code = startBackup(profile.getServerUrl(), profile.getUserEmail(), profile.getWorkingPassword(), incList.size(),profile.getEncryptionKey(), profile.getProfileName());
		}
		 
		listener.setLogFile(logFile);
		
		// Step 3: Iterate through the included files and start backing them up
		boolean allOK = false;
		if (!aborted) { 
			allOK = backupFiles(code, incList, exList, profile, dos);
		}
		
		// Completion is reported in every case, including aborted runs, in which allOK stays
		// false.
		listener.setProgress(-1);
		listener.setTotal(100);
		
		long t2 = System.currentTimeMillis();
		String msg = "Backup completed in " + FileUtils.formatDuration(t2 - t1);
		listener.onFileSkipped(msg);
		listener.onProgress(allOK, t2-t1);
	}


	/**
	 * Uploads the profile to the server. If the profile asks for its encryption key to be hidden, a copy with a
	 * masked key is sent instead.
	 */
	private void saveProfileAsBase64(ClientProfile profile, String saveProfileUrl) throws IOException {
		// When the profile has an encryption key, it is swapped for "Hidden " plus the key's
		// hashCode, written to a temporary file, read back as the payload, and then swapped back.
		// The real key is therefore never in the posted data, and the in-memory profile keeps its
		// key. A reply other than "ok" is only logged.
		String data = profile.readProfileXml();
		if (profile.hasEncryptionKey()) {
			String key = profile.getEncryptionKey();
			profile.setEncryptionKey("Hidden " + key.hashCode());
			File tmp = File.createTempFile("prof", null);
			profile.saveToFile(tmp.getAbsolutePath());
			data = FileUtils.readFileText(tmp);
			profile.setEncryptionKey(key);
			tmp.delete();
		}
		Map params = new HashMap(5);
		params.put("uid", profile.getUserEmail());
		params.put("pwd", profile.getWorkingPassword());
		params.put("fileName", profile.getServerFileName());
		params.put("data", data);
		String msg = FileUtils.postForm(saveProfileUrl, params);
		if (msg == null) {
			Logger.log(Logger.ERROR, this, "Unable send profile to server. Server returned null");
		} else if (!msg.trim().equalsIgnoreCase("ok")) {
			Logger.log(Logger.ERROR, this, "Unable to send profile to server. " + msg);
		}
	}


	/**
	 * Runs only with a positive session id and walks the included jobs in order. It stops at the
	 * first job that fails or that leaves aborted set, then closes the record stream and sends
	 * message type 1 with bytesSent. A non-positive code returns false without sending anything.
	 */
	private boolean backupFiles(int code, List incList, List exList, ClientProfile profile, DataOutputStream dos) {
		boolean ret = true; 
		if (code > 0) { 
			// We have permission from the server to backup values, start the processing
			for (int a1=0; a1<incList.size(); a1++) {
				File file = new File(((BackupJob) incList.get(a1)).getPath());
				// Exclusions are matched by exact absolute path strings, so a relative entry in
				// exList never matches.
				if (exList.contains(file.getAbsolutePath())) { continue; } // It is on the excluded table..
				// Copied onto the fields because sendFileList reads this.recursive and
				// this.compress when it builds its request flags.
				boolean recursive = profile.isDeleteFromServer();
				this.recursive = recursive;
				boolean compress = profile.isCompressFilesValue();
				this.compress = compress;
				
				String destPath = ((BackupJob) incList.get(a1)).getServerPath();
				String filePrefix = ((BackupJob) incList.get(a1)).getSelectionFilter();
				
				// The listener's progress is set to the job's index, e.g. 0 for the first included
				// path.
				listener.setProgress(a1);
				
				if (!backupPath(code, profile.isCompressFilesValue(),profile.getUserEmail(), profile.getWorkingPassword(), profile.getProfileName(), file, profile.getServerUrl(), destPath, exList, dos, profile.getEncryptionKey(), filePrefix)) {
					ret = false;
					break;
				} else if (aborted) {
					ret = false;
					listener.onFileError(lastMessage);
					break;
				}
			}
			// Disconnect the user as all the backups are done.
			if (dos!=null) {
				try {
					dos.flush();
					dos.close();
				} catch (IOException ioe) {}
			}
			sendMessage(1, code, profile.getServerUrl(), bytesSent, profile.getUserEmail(), profile.getProfileName());
		} else {
			ret = false;
		}
		return ret;
	}
	
	
	/**
	 * Sends a ClientInfoHeader with the credentials, the profile name, the number of top-level
	 * folders and the key hash. A non-empty pn enables flag 0 and sends pn.hashCode(), e.g. "abc"
	 * gives 96354; otherwise the hash is 0. The method returns the reply's session id, or -1 after
	 * an error reply or an exception.
	 */
	protected final int startBackup(String serverUrl, String unm, String pwd, int fileCount, String pn, String profileName) {
		String backupUrl = getBackupUrl(serverUrl);
		
		try {
			URLConnection conn = BackupEngine.openConnection2(backupUrl);
			OutputStream out = conn.getOutputStream();

			ClientInfoHeader cmdHeader = new ClientInfoHeader();
			cmdHeader.setUserName(unm);
			cmdHeader.setPassword(pwd);
			if (pn != null && pn.length()>0) {
				cmdHeader.enableFlag(0);
				cmdHeader.setEncryptionKeyHash(pn.hashCode());
			} else {
				cmdHeader.setEncryptionKeyHash(0);
			}
			cmdHeader.setProfileName(profileName);
			cmdHeader.setTotalTopLevelFolders(fileCount);
			
			cmdHeader.write(out);
			InputStream in = conn.getInputStream();
			ProtocolHeader response = ProtocolHeader.readHeader(in);
			out.close();
			in.close();
			if (response.getType()==1) {
				VersionedFileName errorHeader = (VersionedFileName) response;
				lastMessage = errorHeader.getName();
				// Every error reply returns -1, but only version 3 also sets aborted, which stops
				// runBackup before any files are processed.
				if (errorHeader.getVersion()==3) {
					aborted = true;
				}
				phase = 0;	
				reportProgress();
				log(3, lastMessage);
				return -1;
			} else {
				return response.getSessionId();
			}
		} catch (ConnectException e) {
			phase = 0;
			lastMessage = "Unable to connect to the target server: " + serverUrl + ". Please ensure the server is running and a firewall on either end is not blocking the traffic.";
			reportProgress();
			log(3, lastMessage);
			return -1;
		} catch (MalformedURLException e) {
			lastMessage = "Unable to connect to the server. " + e.getMessage();
			phase = 0;
			reportProgress();
			Logger.logException(Logger.ERROR, this, lastMessage,e);
			return -1;
		} catch (IOException e) {
			lastMessage = "Unable to connect to the server. " + e.getMessage();
			phase = 0;
			reportProgress();
			Logger.logException(Logger.ERROR, this, lastMessage,e);
			return -1;
		} catch (VelroniaException e) {
			lastMessage = "Unable to connect to the server. " + e.getMessage();
			phase = 0;
			reportProgress();
			Logger.logException(Logger.ERROR, this, lastMessage, e);
			return -1;
		}
	}
	
	/**
	 * Sends the passed path to the server for backup. If the path is a directory, its file list is sent to the server
	 * and every file the server asks for is processed. If the path is a file, the file is uploaded right away.
	 */
	public final boolean backupPath(int code, boolean compress, String unm, String pwd, String profileName, File path, String serverUrl, String source, List exTable, DataOutputStream dos, String pn, String selectionFilter) {
		// Directories are listed to the server, which then decides what to send; a plain file is
		// uploaded directly with no base directory.
		String backupUrl = getBackupUrl(serverUrl);
		
		if (path.isDirectory()) {
			return sendFileList(code, compress, unm, pwd, profileName, path, serverUrl, backupUrl, source, exTable, dos, pn, selectionFilter);
		} else {
			return backupItem(code, compress, unm, pwd, profileName,  source, null, path, serverUrl, backupUrl, dos, pn);			
		}
	}
	
	/**
	 * When pn is non-blank, the file is first encrypted into name.encrypted. The original is
	 * renamed to name.original and the encrypted copy takes the original name, so the upload reads
	 * ciphertext under the real name. The finally block deletes the copy and renames the original
	 * back. Each failure writes a type-6 record and returns false.
	 */
	private boolean backupItem(int code, boolean compress, String unm, String pwd, String filePrefix, String source, File apstown, File path, String serverUrl, String backupUrl, DataOutputStream dos, String pn) {
		
		// perform encryption here if it is turned on
		String fName = path.getAbsolutePath();
		File encrypted = new File(fName +".encrypted");
		long lastModified = path.lastModified();
		
		boolean encrypted1 = false;
		if (pn != null && pn.trim().length() != 0) {
			// encrypt the file and get going.
			FileEncryptor enc = new FileEncryptor();
			try {
				listener.onFileSkipped("Encrypting " + path.getName() + "...");
				enc.process(path, encrypted, pn, true);
				boolean ok = path.renameTo(new File(fName + ".original"));
				if (ok) {
					ok = encrypted.renameTo(new File(fName));
					if (!ok) {
						
						Logger.log(Logger.ERROR, this, "Unable to rename " + encrypted.getAbsolutePath() + " to " + fName + ". You will have to manually rename this file."); 
						BackupRecord record = new BackupRecord("Unable to encrypt " + path.getAbsolutePath(), 6, 0);
						record.writeTo(dos);
						return false;
					}
					path = new File(fName);
					// The encrypted copy is a new file, so the original's modification time is put
					// back on it before upload.
					path.setLastModified(lastModified);
					// files will be deleted later
					encrypted1 = true;
				} else {
					Logger.log(Logger.ERROR, this, "Unable to rename " + path.getName());
					BackupRecord record = new BackupRecord("Unable to encrypt " + path.getAbsolutePath(), 6, 0);
					record.writeTo(dos);
					return false;
				}
			} catch (Exception e) {
				Logger.log(Logger.ERROR, this, "Unable to encrypt " + path.getName());
				BackupRecord record = new BackupRecord("Unable to encrypt " + path.getAbsolutePath(), 6, 0);
				record.writeTo(dos);
				return false;
			}
		}
		
		boolean ret = true;
		try {
			
			// The comparison is strict: with the default limit, a 1073741825-byte file is split
			// and a 1073741824-byte file is uploaded whole.
			if (path.length() > maxFilePartSize) {
				ret = splitAndUpload(code, compress, unm, pwd, filePrefix, source, apstown, path, serverUrl, backupUrl, dos);
			} else {
				ret = uploadFile(code, compress, unm, pwd, filePrefix, source, apstown, path, serverUrl, backupUrl, dos, null);
			}
		} catch(Exception e) {
			Logger.log(Logger.ERROR, this, e.getMessage());
			BackupRecord record = new BackupRecord("Unable to backup " + path.getAbsolutePath() + ". " + e.getMessage(), 6, 0);
			record.writeTo(dos);
			ret = false;
		} finally {
			// delete encrypted files and rename original file back to what it was
			if (encrypted1) {
				path.delete();
				path = new File(fName +".original");
				boolean ok = path.renameTo(new File(fName));
				if (!ok) {
					Logger.log(Logger.ERROR, this, "Unable to rename " + path.getAbsolutePath() + " to " + fName);
					BackupRecord record = new BackupRecord("Unable to rename " + path.getAbsolutePath() + " to " + fName, 6, 0);
					record.writeTo(dos);
					return false;
				}
			}
		}
		return ret;
	}
	
	
	/**
	 * Splits the described file into chunks of defined size, uploads the parts and asks the server to rebuild the file. 
	 */
	private boolean splitAndUpload(int code, boolean compress, String unm, String pwd, String filePrefix, String source, File apstown, File path, String serverUrl, String backupUrl, DataOutputStream dos) {
		// Talks to the fsplit form endpoint. After st=split, a reply of "001" fails, "002" uploads
		// the whole file, and "003" continues. On "003" the file is split locally, the method
		// waits for the server's split, uploads each part, writes one parent record, and then
		// posts st=rebuild. Local parts are deleted after the rebuild request or when a part
		// upload fails.
		String splitToken = ".syn_part";
		Logger.log(Logger.DEBUG, this, "Have to split file into multiple chunks. File name: " + path.getAbsolutePath() + ", server path = " + source);
		// Send message to the server to split the file
		String cmd="";
		
		Map params = new HashMap(5);
		params.put("uid", unm);
		params.put("pwd", pwd);
		params.put("pn", filePrefix);
		try {
			// The name and server path are sent as Base64 of their UTF-8 bytes; UTF-8 is always
			// supported by Java, so the catch block cannot run.
			params.put("fn", new String(Base64Codec.encode(path.getName().getBytes("UTF-8"))));
			params.put("sp", new String(Base64Codec.encode(source.getBytes("UTF-8"))));
		} catch (UnsupportedEncodingException e1) {}

		params.put("en", "true");
		params.put("ji", code + "");
		params.put("ps", maxFilePartSize + "");
		params.put("st", "split");
		params.put("sfx", splitToken);
		// mxp tells the server how many parts to expect, as computed by FileSplitter.countParts
		// from the file length and part size.
		params.put("mxp", FileSplitter.countParts(path.length(), maxFilePartSize) + "");

		params.put("operation", "fsplit");
						
		// This endpoint takes its operation as a form field rather than in the query string.
		String splitServerUrl = serverUrl.endsWith("/") ? serverUrl + "app" :  serverUrl + "/app";
		
		try {
			cmd = FileUtils.postForm(splitServerUrl, params);
		} catch (IOException e) {
			Logger.log(Logger.ERROR, this, "Unable to split files on the server. " + e.getMessage());
			return false;
		}
		if (cmd==null) {
			Logger.log(Logger.ERROR, this, "Attempted to split file on the server but a null was recieved");
			return false;
		}
		cmd = cmd.trim();
		
		if (cmd.equals("001")) { // process error
			Logger.log(Logger.ERROR, this, "Unable to split file on the server. Code: " + cmd);
			return false;
		} else if (cmd.equals("002")) { // The server asked the client to upload this entire file
			Logger.log(Logger.DEBUG, this, "Need up upload entire file");
			return uploadFile(code, compress, unm, pwd, filePrefix, source, apstown, path, serverUrl, backupUrl, dos, null);
		} else if (cmd.equals("003")) {
			FileSplitter fs = new FileSplitter(null);

			int size = 0;

			// Actually split the file here on the client machine
			try {
				// Parts left by an earlier attempt are removed before new ones are written under
				// the same token.
				fs.deleteParts(path.getAbsolutePath(), splitToken);
				List parts = fs.split(path.getAbsolutePath(), maxFilePartSize, splitToken, code, -1);
				size = parts == null ? 0 : parts.size();
			} catch (IOException e) {
				Logger.log(Logger.ERROR, this, "Unable to split file on the client machine.");
				return false;
			}

			try {
				// waitForSplitting changes st to "status" in this same map, and later steps set it
				// again before reuse.
				if (!waitForSplitting(splitServerUrl, params)) { 
					Logger.log(Logger.ERROR, this, "Waited too long for the server to split " + path.getName() + ". Giving up.");
					return false;
				}
			} catch (IOException e) {
				Logger.logException(Logger.ERROR, this, e.getMessage(), e);
				return false;
			}

			if (size != 0) {
				Logger.log(Logger.DEBUG, this, "Successfully splitted files on both client and server.");
				// Send the file parts to the server
				List backupRecordList = new ArrayList(size);
				for (int a1=0; a1<size; a1++) {
					// The part names are rebuilt as path + ".syn_part_" + n + "of" + size, e.g.
					// "big.iso.syn_part_2of3", and must match what FileSplitter.split wrote,
					// otherwise the part upload fails.
					File part = new File(path.getAbsolutePath() + splitToken +"_" + (a1+1) + "of" + size);
					Logger.log(Logger.DEBUG, this, "Will upload: " + part.getAbsolutePath());
					// Parts are sent with a null record stream so that no per-part records reach
					// the log; their records collect in backupRecordList instead.
					if (!uploadFile(code, compress, unm, pwd, filePrefix, source, apstown, part, serverUrl, backupUrl, null, backupRecordList)) {
						Logger.log(Logger.ERROR, this, "Unable to match one part of a large file. File: " + part );
						fs.deleteParts(path.getAbsolutePath(), splitToken);
						return false;
					}
				}
				// One type-3 record stands for the whole file, and its size is the sum of the part
				// records' sizes.
				BackupRecord parentRecord = new BackupRecord();
				parentRecord.setName(path.getAbsolutePath());
				parentRecord.setType(3);
				parentRecord.setSize(totalSize(backupRecordList));
				parentRecord.writeTo(dos);
				bytesSent += parentRecord.getSize();

				try {
					// The rebuild request reuses the same map with st changed and the file's
					// modification time added.
					params.put("st", "rebuild");
					params.put("lmd", path.lastModified() + "");
					cmd = FileUtils.postForm(splitServerUrl, params);
				} catch (IOException e) {
					Logger.log(Logger.ERROR, this, "Unable to send message to rebuild file after splitting. " + e.getMessage());
					return false;
				}
				// delete all local parts
				FileSplitter fs1 = new FileSplitter(null);
				fs1.deleteParts(path.getAbsolutePath(), splitToken);
				if (cmd == null) {
					Logger.log(Logger.ERROR, this, "Unable to fetch response from server after merging parts for " + path.getAbsolutePath());
					return false;
				} else if (cmd.trim().equals("008")) {
					Logger.log(Logger.ERROR, this, "Server could not merge parts for " + path.getAbsolutePath());
					return false;
				} else {
					return true;
				}
			} else {
				Logger.log(Logger.ERROR, this, "Local file splitting did not generate any parts.");
				return false;
			}
		} else {
			Logger.log(Logger.ERROR, this, "Unable to split file on the server. Invalid code returned. Could be due to a version mismatch");
			return false;
		}
	}
	

	/**
	 * Uploads the provided file to the server
	 * @param parentRecords collects the records of the parts of a large file; null otherwise
	 */
	private boolean uploadFile(int code, boolean compress, String unm, String pwd, String filePrefix, String source, File baseDir, File path, String pathToDirectory, String backupUrl, DataOutputStream dos, List parentRecords) {
		// Sends a FileStatusRequest and acts on the reply. A type-3 reply carries a mode: 2
		// uploads the whole file, 1 records a match, and 3 appends to or patches the server's
		// copy. Each handled mode writes one BackupRecord and adds its size to bytesSent. The
		// method returns true once the exchange completes, even after an error reply, and false
		// only on cancellation or exceptions.
		try {
			if (listener.isCancelled()) return false;
			long t1 = 0;
			long t2 = 0;
			t1 = System.currentTimeMillis();
			
			URLConnection conn = BackupEngine.openConnection2(backupUrl);
			
			OutputStream out = conn.getOutputStream();

			FileStatusRequest cmdHeader = new FileStatusRequest(code, 0);
			cmdHeader.setPassword(pwd);
			cmdHeader.setProfileName(filePrefix);
			cmdHeader.setUserId(unm);
			cmdHeader.setSessionId(code);
			cmdHeader.setFileInfo(source, baseDir, path);
			cmdHeader.write(out);
			if (verbose) {
				log(1, "Waiting for server response...");
			}
			InputStream in = conn.getInputStream();
			ProtocolHeader response = ProtocolHeader.readHeader(in);
			out.close();
			in.close();
			t2 = System.currentTimeMillis();

			
			// A reply whose timestamp differs from the request's is only warned about and is still
			// processed.
			if (response != null && response.getTimestamp() != cmdHeader.getTimestamp()) { // sanity check of things
				Logger.log(Logger.WARN, this, "Server did not return the correct syncToken.");
			}
			if (verbose) {
				log(1, "Patching file " + path.getName() + "...");
			}
			if (response == null) {
				Logger.logException(Logger.ERROR, this, "Invalid protocol number.", new Throwable());
			} else if (response.getType() == 1) {
				VersionedFileName errorHeader = (VersionedFileName) response;
				
				log(3, errorHeader.getName());
				if (errorHeader.getVersion()==3) {
					lastMessage = errorHeader.getName();
					aborted = true;
				}
			} else if (response.getType() == 3) {
				FileListReply stHeader = (FileListReply) response;
				int mode = stHeader.getMode();

				if (mode == 2) {
					// The reply's timestamp is passed as magicKey to the upload requests that
					// follow for this file.
					long magicKey = response.getTimestamp();
					String fName = backupUrl; 
					File f = path;
					boolean cmp = compress;
					int cde = code;
					BackupEngine sender = this;
					long streamSize = f.length();
					// Files longer than one chunk go out as numbered chunk requests with mode 4;
					// anything up to chunkSize is sent in a single request.
					if (streamSize > ChunkTransfer.chunkSize) {
						sender.uploadChunks(cde, cmp, f, fName, magicKey, streamSize, 4, 0);
					} else {
						sender.sendInitialCopy(cde, f, fName, magicKey, streamSize);
					}
					BackupRecord backupRecord = new BackupRecord(path.getAbsolutePath(), 1, path.length());
					backupRecord.writeTo(dos);
					if (parentRecords != null) {
						parentRecords.add(backupRecord);
					}
					this.bytesSent += backupRecord.getSize();
					// Without either a record stream or a parent list, the record is printed to
					// standard output instead.
					if (parentRecords == null && dos == null) {
						System.out.println(backupRecord.toString());
					}
					
				} else if (mode == 1) {
					// A matched file produces a type-2 record of size 0, so bytesSent does not
					// change.
					BackupRecord backupRecord = new BackupRecord(path.getAbsolutePath(), 2, 0);
					backupRecord.writeTo(dos);
					if (parentRecords != null) {
						parentRecords.add(backupRecord);
					}
					this.bytesSent += backupRecord.getSize();
					if (parentRecords == null && dos == null) {
						System.out.println(backupRecord.toString());
					}

				} else if (mode == 3) {
					long fileModifiedTime = response.getTimestamp();
					FileListReply stHeader1 = stHeader;
					String patchTarget = backupUrl;
					File uploadPath = path;
					boolean compressFile = compress;
					int sessionId = code;
					BackupEngine orch = this;
					
					DeltaSync delta = new DeltaSync();
					
					// For a delta, the block size comes from the reply's flags and the server's
					// block signatures from its entries.
					int blockSize = stHeader1.getFlags();
					BlockSignature[] entries = stHeader1.getEntries();
					if (entries==null) {
						orch.log(3, "Invalid blocks returned from the remote machine.");
					}

					long t0 = System.currentTimeMillis();
					boolean done = false;
					long totalBytesSent = 0;
					// Appending is tried first. It succeeds when the server's copy is a prefix of
					// the local file, and then only the tail counts as sent, e.g. 5000 local bytes
					// against a 3000-byte server copy gives 2000.
					if ((done = orch.appendFile(sessionId, compressFile,uploadPath, patchTarget,stHeader1, fileModifiedTime))) { 
				    	totalBytesSent = uploadPath.length() - stHeader1.getSize();
						if (orch.verbose) {
							long t2a = System.currentTimeMillis();
							orch.log(1, "Local file appended in " + FileUtils.formatDuration(t2a - t0) + " Total bytes sent: " + totalBytesSent);
						}
					}
					
					if (!done) {
						// Server blocks are indexed by checksum before findMatches scans the local
						// file. The progress monitor is attached only for files over 73400320
						// bytes (70 MiB).
						Map fileBlocks = delta.indexByChecksum(entries);
						List potentialMatches = DeltaSync.flattenMatches(fileBlocks, (byte) 3);
						t1 = System.currentTimeMillis();

						String monitorName = "Matching blocks for " + uploadPath.getName() + " - ";
						ProgressForwarder monitor = new ProgressForwarder(orch, monitorName);		
						delta.findMatches(uploadPath, fileBlocks, blockSize, uploadPath.length() > 73400320L ? monitor : null);
						
						t2 = System.currentTimeMillis();
						if (orch.verbose)
							orch.log(1, "Local file matched in " + FileUtils.formatDuration(t2 - t1));

						t1 = System.currentTimeMillis();
						// For large files the delta is first written to name.delta beside the
						// file, sent in mode-6 chunks, and then deleted; smaller files send the
						// delta directly in one request through sendFileBlocks.
						if (uploadPath.length() > ChunkTransfer.chunkSize) {
							File f = uploadPath;
							boolean cmp = compressFile;
							int cde = sessionId;
							BackupEngine sender = orch;
							
							long sendBytes = 0;
							if (orch.listener.isCancelled()) {
								sendBytes = 0;
							} else {
								File tmp = new File(f.getParentFile(), f.getName() + ".delta");

								delta.createDelta(f, tmp, fileBlocks, potentialMatches, blockSize, null);
								long deltaByteCount = tmp.length(); 
								sendBytes += deltaByteCount;
								sender.uploadChunks(cde, cmp,tmp, patchTarget, fileModifiedTime, deltaByteCount, 6,0);
								tmp.delete();
							}
							
							totalBytesSent += sendBytes;
						} else {
							totalBytesSent += orch.sendFileBlocks(code, path, backupUrl, fileModifiedTime, delta, blockSize, fileBlocks, potentialMatches);
						}
						t2 = System.currentTimeMillis();
						if (orch.verbose) {
							orch.log(1, "Merged local file with server's copy in " + FileUtils.formatDuration(t2 - t1) + " Total bytes sent: " + totalBytesSent);
						}
					}

					// A type-3 record holds the bytes actually sent, i.e. the appended tail or the
					// delta size, not the file length.
					BackupRecord backupRecord = new BackupRecord(path.getAbsolutePath(), 3, totalBytesSent);
					backupRecord.writeTo(dos);
					if (parentRecords != null) {
						parentRecords.add(backupRecord);
					}
					this.bytesSent += backupRecord.getSize();
					if (parentRecords == null && dos == null) {
						System.out.println(backupRecord.toString());
					}
				} else {
					Logger.logException(Logger.ERROR, this, "Invalid status sent by the server.", new Throwable());
				}
			}
			return true;
		} catch (ConnectException e) {
			log(3, "Unable to connect to the target server: " + pathToDirectory + ". Please ensure the server is running and a firewall on either end is not blocking the traffic.");
			return false;
		} catch (MalformedURLException e) {
			Logger.logException(Logger.ERROR, this, e.getMessage(), e);
			return false;
		} catch (IOException e) {
			Logger.log(Logger.ERROR, this, "Unable to patch " + path.getAbsolutePath() + " - " + e.getMessage());
			return false;
		} catch (VelroniaException e) {
			Logger.logException(Logger.ERROR, this, e.getMessage(), e);
			return false;
		}
	}
	
	
	
	/**
	 * Sends a DirectoryListing with the flags, filter and exclusions, moving phase from 3 to 4. A
	 * type-10 reply gives a count and a temporary file of entries, which are processed in phase 5.
	 * Each entry either records a match or deletion, restores a file, or backs one up, and
	 * progress is reported after each one. The method returns false on cancellation or on
	 * connection and protocol errors.
	 */
	private boolean sendFileList(int code, boolean compress, String unm, String pwd, String profileName, File path, String serverUrl, String backupUrl,
			String source, List exTable, DataOutputStream dos, String pn, String selectionFilter) {
		try {	
			if (verbose) {
				log(1, "Sending file list...");
			}
			phase = 3;
			reportProgress();
			
			URLConnection conn = BackupEngine.openConnection2(backupUrl);
			
			OutputStream out = conn.getOutputStream();

			DirectoryListing cmdHdr = new DirectoryListing(code);
			if (recursive) { cmdHdr.addFlags(1); }
			if (this.compress) { cmdHdr.addFlags(2); }
			cmdHdr.setUserId(unm);
			cmdHdr.setPassword(pwd);
			cmdHdr.setProfileName(profileName);
			cmdHdr.setFilterSpec(selectionFilter);
			cmdHdr.setRoot(path);
			cmdHdr.setServerPath(path, source);
			cmdHdr.addExclusions(exTable);
			cmdHdr.setSessionId(code);			
			cmdHdr.write(out);
			
			InputStream in = conn.getInputStream();
			ProtocolHeader  header = ProtocolHeader.readHeader(in);
			out.close();
			in.close();
			phase = 4;
			reportProgress();
			
			if (header == null) {
				Logger.logException(Logger.ERROR, this, "Invalid protocol number.", new Throwable());
			} else if (header.getType() == 1) {
				VersionedFileName errorHeader = (VersionedFileName) header;
				log(3, errorHeader.getName());
				if (errorHeader.getVersion()==3) {
					lastMessage = errorHeader.getName();
					aborted = true;
				}
			} else if (header.getType() == 10) {
				ActiveFileList resp = (ActiveFileList) header;
				File file = resp.getTempFile();
				// Entries are read with readUTF, one per loop; the count from the header bounds
				// the loop, and an early end of file stops it.
				DataInputStream ldis = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
				
				String line;
				fileCount = resp.getCount();
				phase = 5;
				for (int a1=0; a1<fileCount; a1++) {
					if (listener.isCancelled()) {
						break;
					}
					
					// On abort, lastMessage is recorded as a type-6 record and the remaining
					// entries are skipped.
					if (aborted) {
						BackupRecord sRecord = new BackupRecord();
						sRecord.setName(lastMessage);
						sRecord.setType(6);
						sRecord.setSize(0L);
						sRecord.writeTo(dos);
						break;
					}
					
					try {						
						line = ldis.readUTF();
					} catch (EOFException e) {
						Logger.log(Logger.WARN, this, "Reading temp file ended prematurely while reading file list from server.");
						break;
					}
					if (line==null) {
						Logger.log(Logger.WARN, this, "Encountered a null line while reading file list from server. Will skip it.");
					} else {
						FileActionEntry dirEnt = new FileActionEntry();
						dirEnt.parse(line);
						// Action 1 (match) and action 4 (deletion) only write records of size 0
						// and do not touch local files.
						if (dirEnt.getAction() == 1) {
							if (verbose) {
								log(1, "File matched: " + path.getAbsolutePath());
							}

							BackupRecord sRecord = new BackupRecord(dirEnt.getName(), 2, 0);
							sRecord.writeTo(dos);
							bytesSent += sRecord.getSize();
						} else if (dirEnt.getAction()==4) {
							if (verbose) {
								log(1, "Deleting " + dirEnt.getName());
							}
							BackupRecord sRecord = new BackupRecord(dirEnt.getName(), 4, 0);
							sRecord.writeTo(dos);
							bytesSent += sRecord.getSize();
						} else if (dirEnt.getAction() == 0) {
							Logger.log(Logger.ERROR, this, dirEnt.getName() + " is not considered a valid file name on the server. One possible reason for such error is an OS mismatch.");
						} else if (!isWithinRoot(path, new File(path, dirEnt.getName()))) {
							Logger.log(Logger.ERROR, this, dirEnt.getName() + " does not resolve to a location under " + path.getAbsolutePath() + ". Will skip it.");
						} else if (dirEnt.getAction() == 5) {
							StringBuffer message = new StringBuffer();
							File file1 = new File(path, dirEnt.getName());
							// The size of the type-5 record is whatever restoreFile returns for
							// this entry.
							long bytesTransferred = restoreFile(code, unm, pwd, profileName, source, path, file1, serverUrl, message);
							BackupRecord sRecord = new BackupRecord(dirEnt.getName(), 5, bytesTransferred);
							sRecord.writeTo(dos);
							bytesSent += sRecord.getSize();
						} else {
							if (verbose) {
								log(1, "Transferring: " + dirEnt.getName());
							}
							// backupItem's result is not checked here, so one failed file does not
							// end the listing.
							backupItem(code, compress, unm, pwd, profileName, source, path, new File(path, dirEnt.getName()), serverUrl, backupUrl, dos, pn); 
						}
						// currentIndex tops out at fileCount-1, e.g. 9 of 10 shows 90; runBackup
						// sets 100 at the end.
						currentIndex = a1;
						reportProgress();
					}
				}
				ldis.close();
				file.delete();
			}
			// A user cancellation is turned into an error report and a false return even if every
			// processed entry succeeded.
			phase = 6;
			if (listener.isCancelled()) {
				phase = 0;
				lastMessage = "Backup aborted upon user's request";
				reportProgress();
				log(3, lastMessage);
				return false;
			}
			return true;
		} catch (ConnectException e) {
			phase = 0;
			lastMessage = "Unable to connect to the target server: " + serverUrl + ". Please ensure the server is running and a firewall on either end is not blocking the traffic.";
			reportProgress();
			log(3, lastMessage);
			return false;
		} catch (MalformedURLException e) {
			lastMessage = "The URL for the server is not specified correctly. " + e.getMessage();
			phase = 0;
			reportProgress();
			Logger.logException(Logger.ERROR, this, lastMessage,e);
			return false;
		} catch (UnknownHostException e) {
			lastMessage = "Unable to connect to the server. Host name cannot be resolved. " + e.getMessage();
			phase = 0;
			reportProgress();
			Logger.logException(Logger.ERROR, this, lastMessage,e);
			return false;
		} catch (FileNotFoundException e) {
			lastMessage = "Unable to communicate to the server. Make sure you are connecting to a Syncrify server. You typically get this error if you connect to a regular web server that cannot understand syncrify protocol.";
			phase = 0;
			reportProgress();
			Logger.logException(Logger.ERROR, this, lastMessage,e);
			return false;
		} catch (IOException e) {
			lastMessage = "Unable to connect to the server. " + e.getMessage();
			phase = 0;
			reportProgress();
			Logger.logException(Logger.ERROR, this, lastMessage,e);
			return false;
		} catch (VelroniaException e) {
			lastMessage = "Unable to connect to the server. " + e.getMessage();
			phase = 0;
			reportProgress();
			Logger.logException(Logger.ERROR, this, lastMessage,e);
			return false;
		}
	}

	
	
	/**
	 * @return true if the child resolves to the root itself or a location beneath it
	 */
	private static boolean isWithinRoot(File root, File child) {
		// Both paths are canonicalized, so ".." and symbolic links are resolved before comparing.
		// The separator appended to the root keeps "/data" from accepting "/database", while
		// "/data/a" passes. An IOException counts as outside.
		try {
			String rootPath = root.getCanonicalPath();
			String childPath = child.getCanonicalPath();
			String prefix = rootPath.endsWith(File.separator) ? rootPath : rootPath + File.separator;
			return childPath.equals(rootPath) || childPath.startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Append the contents of this file to the destination file on the server
	 * 
	 * @return false if the server's copy is not a prefix of the local file
	 */
	private boolean appendFile(int code, boolean compress, File file, String serverUrl, FileListReply patchInfo, long magicKey) throws IOException {
		// Returns false, so that a delta is used instead, when the local file is not longer than
		// the server's copy or when the hash of its first sizeOfMatch bytes differs from the
		// reply's label. Otherwise only the tail is sent: one FileAppendHeader request for a tail
		// shorter than a chunk, or mode-7 chunks starting at sizeOfMatch. The method returns true
		// after sending, whatever the server replies.
		try {
			long clientTotalBytes = file.length();
			long sizeOfMatch = patchInfo.getSize();
			
			if (clientTotalBytes <= sizeOfMatch) return false; // not the case for simple appending
			
			String clientPartialMD5 = HashUtils.hashFilePrefix(file, sizeOfMatch);
			if (!clientPartialMD5.equals(patchInfo.getLabel())) {
				return false;
			}
		
			// if remaining bytes are less than the chunk size, send just one chunk
			long bytesInStream = clientTotalBytes-sizeOfMatch;
			if (bytesInStream < ChunkTransfer.chunkSize) {
				long start = sizeOfMatch;
				long end = clientTotalBytes;
				long magicKey1 = magicKey;
				String serverUrl1 = serverUrl;
				File f = file;
				int cde = code;
				BackupEngine sender = this;
				
				FileAppendHeader fp = new FileAppendHeader(cde, magicKey1);
				fp.setExpectedSize(end-start); // set the target length here
				
				URLConnection conn = BackupEngine.openConnection2(serverUrl1);
				OutputStream out = conn.getOutputStream();
				
				RandomAccessFile raf = new RandomAccessFile(f, "r");
				raf.seek(start);
				
				fp.write(out);
				 
				// The tail is shorter than ChunkTransfer.chunkSize, which fits in an int, so the
				// int cast cannot overflow.
				copyBytes(raf, out, (int) (end-start));
				raf.close();
				
				InputStream in = conn.getInputStream();
				ProtocolHeader resp = ProtocolHeader.readHeader(in);
				if (resp.getType() == 1) {
					VersionedFileName errHeader = (VersionedFileName) resp;
					sender.log(3, errHeader.getName());
					if (errHeader.getVersion()==3) {
						sender.lastMessage = errHeader.getName();
						sender.aborted = true;
					}
				} else if (resp.getType() == 5) {
					// We got the response that we were waiting for, log the response
					TimedRequest cmdHeader = (TimedRequest) resp;
					String msg = cmdHeader.getMessage();
					if (msg!=null && msg.length()>0) {
						sender.log(1, msg);
					}
				} else {
					// Level 4 reaches the listener but not the error log.
					sender.log(4, "Invalid response received from the server.");
				}
				in.close();
				out.close();
			} else {
				uploadChunks(code, compress, file, serverUrl,magicKey, bytesInStream, 7, sizeOfMatch);
			}
		} catch (VelroniaException e) {
			Logger.logException(Logger.ERROR, this, e.getMessage(), e);
			return false;
		}		
		return true;
	}



	/**
	 * Uploads the file to the server in chunks, each in its own request. Chunks are zipped while compression
	 * gives a noticeable size reduction.
	 */
	private void uploadChunks(int code, boolean compress, File file, String serverUrl, long magicKey, long fileSize, int checkMode, long skipBytes) throws IOException {
		// Each chunk goes in its own request, with a header giving its 1-based index, its length
		// and the total number of chunks. With skipBytes set, reading starts at that offset, which
		// is how appendFile sends only the tail. Chunks stop early if the user cancels.
		ChunkTransfer fc = new ChunkTransfer(code, magicKey);
		
		int chunks = ChunkTransfer.chunkCountFor(fileSize);
		// Send each chunk
		RandomAccessFile raf = new RandomAccessFile(file, "r");
		
		if (skipBytes > 0) {
			// uploading an appended file
			raf.seek(skipBytes);
		}
		
		boolean sendCompressed = compress;

		int bytes2Send = 0;
		long totalBytesSent = 0;
		for (int a1=0; a1<chunks; a1++) {
			if (listener.isCancelled()) break;
			
			URLConnection conn = BackupEngine.openConnection2(serverUrl);
			OutputStream out = conn.getOutputStream();
			
			// Earlier chunks carry exactly chunkSize bytes and the last carries the remainder,
			// e.g. if chunkSize were 1000 and chunkCountFor gave 3 for 2500 bytes, the chunks
			// would carry 1000, 1000 and 500.
			if (a1 == chunks-1) {
				// We are sending the last piece of data.
				bytes2Send = (int) (fileSize - totalBytesSent);
			} else {
				bytes2Send = ChunkTransfer.chunkSize;
			}

			fc.setTimestamp(magicKey);
			fc.setProtocolNumber(checkMode);
			fc.setChunkIndex(a1+1);
			fc.setChunkLength(bytes2Send);
			fc.setTotalChunks(chunks);
			
			// The chunk is zipped into a temporary file first, because its compressed length must
			// be in the header before the data.
			if (sendCompressed) {
				File zipFile = File.createTempFile("syncr", null);
				FileOutputStream fos = new FileOutputStream(zipFile);
				ZipOutputStream zos = new ZipOutputStream(fos);
				
				ZipEntry chunk = new ZipEntry("PDChunk.dat");
				// The entry size is declared up front, so closeEntry throws ZipException if
				// copyBytes writes fewer bytes than declared.
				chunk.setSize(bytes2Send);
				
				zos.putNextEntry(chunk);
				totalBytesSent += copyBytes(raf, zos, bytes2Send);
				zos.closeEntry();
				zos.close();
				fos.close();
				fc.setCompressedLength((int) zipFile.length());

				fc.write(out);
				
				FileUtils.copyFileTo(zipFile, out);
				
				// check whether the compression was good enough or not.
				int goodCompressionReduction = bytes2Send * 90 / 100;
				// Compression is turned off for the rest of this file once a zip exceeds 90% of
				// its chunk, e.g. a 1000-byte chunk that zips to more than 900 bytes; the current
				// chunk is still sent zipped.
				if (zipFile.length() > goodCompressionReduction) {
					Logger.log(Logger.INFO, this, "No significant size reduction was achived when data is compressed. Won't compress the data any more. Actual size: " + bytes2Send + ", compressed size: " + zipFile.length());
					sendCompressed = false;
				}
				zipFile.delete();
			} else {
				fc.setCompressedLength(0);
				fc.write(out);
				
				// Without compression the raw bytes follow the header directly, and the compressed
				// length is 0.
				totalBytesSent += copyBytes(raf, out, bytes2Send);
			}
			log(1, "Waiting for server response...");
			
			InputStream in = conn.getInputStream();
			try {
				ProtocolHeader resp = ProtocolHeader.readHeader(in);
				if (resp.getType() == 1) {
					VersionedFileName errHeader = (VersionedFileName) resp;
					log(3, errHeader.getName());
					if (errHeader.getVersion()==3) {
						lastMessage = errHeader.getName();
						aborted = true;
					}
				} else if (resp.getType() == 5) {
					// We got the response that we were waiting for, log the response
					TimedRequest cmdHeader = (TimedRequest) resp;
					String msg = cmdHeader.getMessage();
					if (msg!=null && msg.length()>0) {
						// Level 0 makes log drop the message entirely.
						log(0, msg);
					}
				} else {
					log(4, "Invalid response received from the server.");
				}
			} catch (VelroniaException e) {
				Logger.logException(Logger.ERROR, this, e.getMessage(), e);			
			}
			
			in.close();
			out.close();
			// Shown as whole percent of chunks done, e.g. the second of 4 chunks gives 50%.
			int completed = (a1+1) * 100 / chunks;
			log(1, "Transferring " + file.getName() + " " + completed + "% completed.");
		}
		raf.close();
	}

	
	
	/**
	 * Sends the whole file to the server in a single request.
	 */
	private void sendInitialCopy(int code, File file, String serverUrl, long magicKey, long fileSize) throws IOException {
		
		// Nothing else writes to out, so the file's content has to go out through fp.write, and
		// the whole copy is one request; a version-3 error reply sets aborted.
		URLConnection conn = BackupEngine.openConnection2(serverUrl);
		OutputStream out = conn.getOutputStream();
		
		// Level 0 means this message is never shown.
		log(0, "Sending initial copy to the server.");
		FileContentHeader fp = new FileContentHeader(code, magicKey);
		fp.setFileSize(fileSize);
		fp.setFile(file);
		fp.write(out);
		
		InputStream in = conn.getInputStream();
		try {
			ProtocolHeader resp = ProtocolHeader.readHeader(in);
			if (resp.getType() == 1) {
				VersionedFileName errHeader = (VersionedFileName) resp;
				log(3, errHeader.getName());
				if (errHeader.getVersion()==3) {
					lastMessage = errHeader.getName();
					aborted = true;
				}
			} else if (resp.getType() == 5) {
				// We got the response that we were waiting for, log the response
				TimedRequest cmdHeader = (TimedRequest) resp;
				String msg = cmdHeader.getMessage();
				if (msg!=null && msg.length()>0) {
					log(1, msg);
				}
			} else {
				log(4, "Invalid response received from the server.");
			}
		} catch (VelroniaException e) {
			Logger.logException(Logger.ERROR, this, e.getMessage(), e);
		}
		
		out.close();
		in.close();
	}
	

	/**
	 * @return true if the version on the server matches with the client's version; false otherwise.
	 */
	private boolean checkServerVersion(String serverUrl) {
		// The path is appended without checking for a trailing slash. Only a trimmed reply that
		// parses as the integer 5 passes; a null or non-numeric reply, or a connection error, sets
		// phase 0 and returns false.
		String url = serverUrl + "/app?operation=version";
		try {
			String version = FileUtils.fetchUrlText(url);
			if (version!=null) {
				int ver = Integer.parseInt(version.trim());
				if (ver != 5) {
					lastMessage = "The version of your Syncrify client does not match with the one on the server. Please download the latest client.";
					phase = 0;	
					reportProgress();
					Logger.log(Logger.ERROR, this, lastMessage);
					return false;
				} else {
					return true;
				}				
			} else {
				lastMessage = "Remote server sent an unexpected response. Make sure you are connecting to a Syncrify server.";
				phase = 0;	
				reportProgress();
				Logger.log(Logger.ERROR, this, lastMessage);
				return false;
			}
		} catch (VelroniaException e) {
			lastMessage = "Unable to connect to the server. " + e.getMessage();
			phase = 0;	
			reportProgress();
			Logger.log(Logger.ERROR, this, lastMessage);
			return false;
		} catch (NumberFormatException e) {
			lastMessage = "Remote server sent an unexpected response. Make sure you are connecting to a Syncrify server.";
			phase = 0;	
			reportProgress();
			Logger.log(Logger.ERROR, this, lastMessage);
			return false;
		}
	}


	/**
	 * Waits for the server to split the file into multiple parts before we can request it to be merged
	 */
	private boolean waitForSplitting(String serverUrl, Map params) throws IOException {
		// Changes st in the caller's map to "status" and polls up to 1000 times. "004" or "005"
		// fails. "006" followed by "100" succeeds, and any other "006" reply sleeps 10 seconds
		// before the next poll, so the waiting is bounded at about 10000 seconds. Other replies
		// poll again without sleeping, and returning false after the last attempt means the wait
		// timed out.
		params.put("st", "status");
		// Wait for the file to be splitted on the server
		String cmd ;

		for (int a1=0; a1<1000; a1++) {
			cmd = FileUtils.postForm(serverUrl, params);
			if (cmd==null) {
				throw new IOException("Unable to connect to server when trying to receive file splitting status.");
			} else {
				if (cmd.startsWith("004") || cmd.startsWith("005")) {
					Logger.log(Logger.ERROR, this, "Inside file splitter. Server returned an error. " + cmd.trim());
					return false;
				} else if (cmd.startsWith("006")) {
					// Wait a while and try again
					cmd = cmd.trim();
					// Skips the three-digit code and the one separator after it, e.g. "006 042"
					// gives "042", which is not "100", so waiting continues.
					String partNo = cmd.substring(4);
					if (partNo.equals("100")) {
						Logger.log(Logger.INFO, this, "Server spliting is over.");
						return true;
					} else {
						// The Base64 file name placed in params by splitAndUpload is decoded back
						// only to make this log line readable.
						Logger.log(Logger.INFO, this, "Waiting for server to complete splitting " + new String(Base64Codec.decode(((String) params.get("fn")).toCharArray()), "UTF-8"));
					}
					try {
						// An interrupted sleep is ignored and polling continues.
						Thread.sleep(10000);
					} catch (InterruptedException ie) {}
				}
			}
		}
		return false;
	}
	
	
	/**
	 * Reads the number of bytes specified by numBytes from the file and writes them to the output stream
	 */
	private static long copyBytes(RandomAccessFile raf, OutputStream out, int numBytes) throws IOException {
		// Copies up to numBytes starting at the file's current position, reading through a
		// 4096-byte buffer. It stops early at end of file and returns the count actually copied,
		// logging a warning when that is short. A numBytes of 0 copies nothing and returns 0.
		byte[] buffer = new byte[4096];
		long totalBytesRead = 0;
		int bytes2Read, bytesRead;
		while(true) {
			// Full buffers are read while a whole buffer still fits below the target, then the
			// rest, e.g. 10000 bytes are read as 4096, 4096 and 1808, and the next pass computes 0
			// and stops.
			if (totalBytesRead + buffer.length < numBytes) {
				bytes2Read = buffer.length; // read the entire buffer
			} else {
				bytes2Read = (int) (numBytes - totalBytesRead);
			}
			if (bytes2Read == 0) {
				//Everything has been read
				break;
			} else if (bytes2Read < 0) { // sanity check
				Logger.log(Logger.WARN, "com.velronia.syncrify.protocol.ProtocolHeader", "Number of bytes left to read is in negative. Total bytes needed to be read = , read so far = " + totalBytesRead + ", byte left to be read = " + bytes2Read);
			}
			bytesRead = raf.read(buffer, 0, bytes2Read);
			if (bytesRead == -1) {
				// End of Stream
				break;
			}
			out.write(buffer, 0, bytesRead);
			totalBytesRead += bytesRead;
		}
		if (totalBytesRead != numBytes) {
			Logger.log(Logger.WARN, "com.velronia.syncrify.protocol.ProtocolHeader", "Unable to read entire block of data. Wanted to read " + numBytes + ", actually read " + totalBytesRead);
		}
		return totalBytesRead;
	}



}
