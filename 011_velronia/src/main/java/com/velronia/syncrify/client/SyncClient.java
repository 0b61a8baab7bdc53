/*
 * Runs a client-side backup and restore against an HTTP sync server. backupProfile checks the
 * server version and gets a sync token through requestStatus, then hands each included path to
 * syncEntry, which sends directories to syncDirectory and files to patchFile. Most exchanges open
 * a new connection through openConnection2, write one protocol message plus any payload, and read
 * one reply with Message.readMessage. Files are uploaded in one of three ways: as a first copy, as
 * an appended tail, or as a block delta against the server's signatures, with large payloads split
 * by sendChunks; restoreFile pulls a patch from the server and applies it locally. Per-entry
 * outcomes collect in results, and stage, currentIndex and totalEntries drive the progress values
 * that reportStatus passes to the listener.
 */
package com.velronia.syncrify.client;

import com.velronia.circular.BlockSignature;
import com.velronia.common.delta.DataReader;
import com.velronia.common.exceptions.ProtocolException;
import com.velronia.crypto.FileUtils;
import com.velronia.common.util.Md5Hasher;
import sysutil.HashUtils;
import com.velronia.common.util.log.ErrorLogger;
import com.velronia.syncrify.config.SyncConfig;
import com.velronia.syncrify.protocol.DirectoryListing;
import com.velronia.syncrify.protocol.EntryList;
import com.velronia.syncrify.protocol.FileEntry;
import com.velronia.syncrify.protocol.FileStatus;
import com.velronia.syncrify.protocol.Message;
import com.velronia.syncrify.protocol.MessageType13;
import com.velronia.syncrify.protocol.MessageType14;
import com.velronia.syncrify.protocol.MessageType3;
import com.velronia.syncrify.protocol.MessageType4;
import com.velronia.syncrify.protocol.MessageType6;
import com.velronia.syncrify.protocol.MessageType7;
import com.velronia.syncrify.protocol.MessageType8;
import com.velronia.syncrify.protocol.NameMessage;
import com.velronia.syncrify.protocol.SessionInfo;
import com.velronia.syncrify.protocol.SyncRequest;
import com.velronia.syncrify.protocol.TextMessage;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.ConnectException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * This is the main class in the synchronization process. This class takes the input specified, scans the list of files on the local machine,
 * determines various changes and send requests to the server to start the synchronization.
 * 
 */
public final class SyncClient {

	static {
		// Runs once when the class loads, before any instance exists, so every client shares a
		// config that is enabled and keeps its signature cache in a folder under the user's home
		// directory.
		SyncConfig.enabled = true;
		SyncConfig.cacheDir = System.getProperty("user.home") + FileUtils.separator + ".syncrify" + FileUtils.separator + "sigCache";
	}
	
	
	/**
	 * Flag to show extra information as the synchronization process is taking place.
	 */
	protected boolean verbose = false;

	private boolean aborted = false;

	
	/**
	 * Sent as flag 1 with the directory listing.
	 */
	private boolean compress = true;

	/**
	 * Sent as flag 2 with the directory listing.
	 */
	private boolean purgeOnSync = false;

	/**
	 * Receives every message, progress value, state change and result batch; methods call it
	 * without a null check, so it must be non-null before any call.
	 */
	private SyncProgressListener listener;

	/**
	 * Current phase read by reportStatus: 0 means failed and errorMessage is shown, 2 to 5 map to
	 * progress values, and 6 is set after a directory finishes; 1 and 6 report nothing.
	 */
	private int stage = 1;

	/**
	 * Text handed to onStatusChanged when stage is 0; each failure path sets it before calling
	 * reportStatus.
	 */
	private String errorMessage;
	
	/**
	 * Progress counters for stage 5: totalEntries is the size of the entry list the server returns
	 * for a directory, and currentIndex is the loop position within it.
	 */
	private int totalEntries = 0, currentIndex = 0;

	/**
	 * Holds SyncItemInfo outcomes for the entry being synced; backupProfile passes them to the
	 * listener and then clears them after each included path.
	 */
	private List results = new ArrayList();

	/**
	 * Sends a status message for the given sync token to the server.
	 */
	public final void sendRequest(int ctype, int syncToken, String serverUrl, long bytesTransferred, String userName, String hostName) {
		// The report goes to the backup endpoint packed into FileStatus slots: bytesTransferred
		// goes in the last-modified slot and ctype in the count slot. backupProfile sends ctype 1
		// and backupSingleFile sends 2.
		String url = buildBackupUrl(serverUrl);
		URLConnection connection;

		try {
			connection = openConnection2(url);

			OutputStream out = connection.getOutputStream();

			FileStatus status = new FileStatus(syncToken);
			status.setLastModified(bytesTransferred);
			status.setChecksum(userName);
			status.setName(hostName);
			status.setCount(ctype);
			status.write(out);

			InputStream inputStream = connection.getInputStream();
			// The reply is read only to complete the exchange; its content is discarded.
			Message.readMessage(inputStream);

			// Close the stream
			out.close();
			inputStream.close();
		} catch (ConnectException e) {
			// Each failure is reported through stage 0 and the method just returns, so the caller
			// gets no signal that the status was not delivered.
			stage = 0;
			errorMessage = "Unable to connect to the target server: " + serverUrl + ". Please ensure the server is running and a firewall on either end is not blocking the traffic.";
			reportStatus();
			log(3, errorMessage);
			return;
		} catch (MalformedURLException e) {
			errorMessage = "Unable to connect to the server. " + e.getMessage();
			stage = 0;
			reportStatus();
			ErrorLogger.log(40000, this, errorMessage, e);
			return;
		} catch (IOException e) {
			errorMessage = "Unable to connect to the server. " + e.getMessage();
			stage = 0;
			reportStatus();
			ErrorLogger.log(40000, this, errorMessage, e);
			return;
		} catch (ProtocolException e) {
			errorMessage = "Unable to connect to the server. " + e.getMessage();
			stage = 0;
			reportStatus();
			ErrorLogger.log(40000, this, errorMessage, e);
			return;
		}
	}

	/**
	 * Main constructor that takes a listener to call back to.
	 * 
	 * @param listener
	 */
	public SyncClient(SyncProgressListener listener) {
		this.listener = listener;
	}

	/**
	 * Opens connection to the remote server, the one where backup will be stored. This also publishes necessary header parameters required for the
	 * syncrify server.
	 * 
	 * @param targetURL
	 * @return
	 * @throws IOException
	 */
	private static URLConnection openConnection2(String targetURL) throws IOException {

		// Turns on both output and input so one connection carries a request body and its reply,
		// and turns off caching so each reply comes from the server. Callers write the whole
		// message before asking for the input stream, and a new connection is opened for every
		// exchange.
		URL url = new URL(targetURL);
		URLConnection urlConnection = url.openConnection();

		urlConnection.setDoInput(true);
		urlConnection.setDoOutput(true);
		urlConnection.setUseCaches(false);
		urlConnection.setDefaultUseCaches(false);
		urlConnection.setRequestProperty("Content-Type", "application/octet-stream");

		return urlConnection;
	}

	/**
	 * Utility method that builds the complete URL to which requests has to be sent in order to backup a file/folder. Note that there is a
	 * difference in URL built by this method and buildUspsUrl(). This URL only builds backup/restore URLs.
	 * 
	 * @param urlString
	 * @return
	 */
	private static String buildBackupUrl(String urlString) {

		String url = null;

		// Adds the operation path whether or not the base ends in a slash: base "srv" and base
		// "srv/" both give "srv/app?operation=br". A null base throws NullPointerException.
		if (urlString.endsWith("/")) {
			url = urlString + "app?operation=br";
		} else {
			url = urlString + "/app?operation=br";
		}

		return url;
	}

	/**
	 * Utility method that builds the complete URL to which requests has to be sent for other operations.
	 */
	protected static String buildUspsUrl(String urlString) {

		String url = null;

		// Same slash handling as buildBackupUrl, but for the usps operation.
		if (urlString.endsWith("/")) {
			url = urlString + "app?operation=usps";
		} else {
			url = urlString + "/app?operation=usps";
		}

		return url;
	}

	/**
	 * Adds up the size of each SyncItemInfo in results. Because backupProfile clears results after
	 * each included path, the total covers only what was recorded since the last clear. An empty
	 * list gives 0.
	 */
	public final long getBytesTransferred() {
		long b = 0;
		for (int i = 0; i < results.size(); i++) {
			b += ((SyncItemInfo) results.get(i)).getSize();
		}
		return b;
	}

	/**
	 * Utility method that logs messages to the listener.
	 * 
	 * @param code
	 * @param message
	 */
	protected final void log(int code, String message) {

		// Code 1 is shown only in verbose mode, codes 2 and above always, and codes 0 or below
		// never, so the log(0, ...) calls in sendChunks and sendInitialCopy produce no output.
		if (verbose && code == 1) {
			listener.onMessage(message);
		}
		if (code >= 2) {
			listener.onMessage(message);
		}
	}

	/**
	 * Reports the current stage to the listener as a progress value or as an error message.
	 */
	private void reportStatus() {
		// Stages 2, 3 and 4 map to the fixed values 1, 3 and 5.
		if (stage == 2) {
			listener.onCountChanged(1);
		} else if (stage == 3) {
			listener.onCountChanged(3);

		} else if (stage == 4) {
			listener.onCountChanged(5);

		} else if (stage == 5) {
			// Index 0 reports 6, the start of the range used by stage 5.
			if (currentIndex == 0) {
				listener.onCountChanged(6);
			} else if (currentIndex == totalEntries) {
				listener.onCountChanged(100);
			} else {
				// Scales the position into 6..100 with integer division at both steps:
				// currentIndex 3 of totalEntries 10 gives n = 30 and v = 30*94/100+6 = 28+6 = 34.
				int n = currentIndex * 100 / totalEntries;
				int v = n * 94 / 100 + 6;
				listener.onCountChanged(v);
			}
		} else if (stage == 0) {
			// Stage 0 sends errorMessage as status text instead of a number.
			listener.onStatusChanged(errorMessage);
		}
	}

	/**
	 * Uploads a merge for a file that fits in one request. A MessageType6 header carries the
	 * server timestamp, then DataReader writes the file's data, guided by blocksInfo and the file
	 * length, onto the same stream. The returned count adds 12 to what writeFileData reports. The
	 * reply is only logged, so patchFile still records the entry after a text reply or a protocol
	 * error.
	 */
	private long sendBlocks(int syncToken, File localFile, String url, long lastModified, DataReader dr, int blockSize, Map clientMD5s, List blocksInfo) throws IOException {

		RandomAccessFile raFile = new RandomAccessFile(localFile, "r");
		URLConnection connection = openConnection2(url);
		OutputStream out = connection.getOutputStream();

		MessageType6 msgMerge = new MessageType6(syncToken, lastModified);
		msgMerge.write(out);

		long bytesSent = 12;
		bytesSent += dr.writeFileData(localFile.lastModified(), raFile, out, blocksInfo, localFile.length(), null);
		// The file is closed before the reply is read, because all of its data has already been
		// written.
		raFile.close();

		InputStream inputStream = connection.getInputStream();

		try {
			// Type 1 is a server error text, always shown. Type 5 carries an optional note, shown
			// only in verbose mode. Any other type is reported as invalid.
			Message response = Message.readMessage(inputStream);
			if (response.getType() == 1) {
				TextMessage txtResponse = (TextMessage) response;
				String e = txtResponse.getText();
				log(3, e);
			} else if (response.getType() == 5) {
				NameMessage nameMessage = (NameMessage) response;
				String message = nameMessage.getName2();
				if (message != null && message.length() > 0) {
					log(1, message);
				}
			} else {
				log(3, "Invalid response received from the server.");
			}
		} catch (ProtocolException e) {
			log(3, e.getMessage());
		}

		// Close the stream
		out.close();
		inputStream.close();
		return bytesSent;
	}

	/**
	 * Restores a single file of the selected profile from the server.
	 * 
	 * @param syncToken
	 * @param profile
	 * @param file
	 * @param message
	 * @return
	 */
	public final boolean backupSingleFile(int syncToken, SyncProfile profile, File file, StringBuffer message) {

		// The file must map to an entry in the profile; otherwise no server is contacted and false
		// is returned.
		SyncPath syncPath = profile.findEntry(file);
		if (syncPath == null) {
			ErrorLogger.log(40000, this, "Unable to find the selected file in the profile. Cannot continue.");
			return false;
		}

		String serverUrl = profile.getServerUrl();
		String password = profile.getPassword();
		String profileName = profile.getProfileName();
		String url = profile.getLocalPath();

		// Request a sync token from the server
		int syncToken2 = requestStatus(url, serverUrl, password, 1);
		// A negative token means requestStatus has already reported the failure through stage 0.
		if (syncToken2 < 0) {
			return false;
		}

		File lpf = new File(syncPath.getLocalPath());

		// Returns -1 on a transfer failure and 0 if the local file could not be created; a
		// transfer failure is passed to sendRequest below as zero bytes.
		long bytesTransferred = restoreFile(syncToken2, serverUrl, password, profileName, syncPath.getServerPath(), lpf, file, profile.getLocalPath(), message);

		sendRequest(2, syncToken2, profile.getLocalPath(), Math.max(bytesTransferred, 0), profile.getServerUrl(), profile.getProfileName());
		// Success is any non-negative count, so a file that matched or was absent on the server
		// also returns true.
		return bytesTransferred >= 0;

	}

	/**
	 * @param syncToken
	 * @param serverUrl
	 * @param password
	 * @param profileName
	 * @param serverPath
	 * @param lpf
	 * @param file
	 * @param localPath
	 * @param message
	 * @return number of bytes transferred.
	 */
	private long restoreFile(int syncToken, String serverUrl, String password, String profileName, String serverPath, File lpf, File file, String localPath, StringBuffer message) {

		// Requests go to the backup endpoint built from localPath, the same base used for the
		// other exchanges.
		String url = buildBackupUrl(localPath);

		long bytesTransferred = 0;

		// Create the file if it does not exist
		if (!file.exists()) {
			try {
				file.createNewFile();
			} catch (IOException e) {
				ErrorLogger.log(40000, this, e.getMessage(), e);
				message.append(file.getAbsolutePath() + " - " + "unable to create newly downloaded file.").append("\r\n");
				return 0;
			}
		}

		try {
			URLConnection connection = openConnection2(url);

			OutputStream outputStream = connection.getOutputStream();

			DataReader dr = new DataReader();

			// The block size is computed from the current local length, passed as both arguments.
			// The same value has to be used for the signatures and later for applyPatch.
			int requirdBlockSize = DataReader.calculateBlockSize(file.length(), file.length());

			MessageType13 ogr2 = new MessageType13(syncToken, 0);
			ogr2.setPassword(password);
			ogr2.setProfileName(profileName);
			ogr2.setServerUrl(serverUrl);
			ogr2.setSyncToken(syncToken);
			ogr2.setBlockSize(requirdBlockSize);
			ogr2.setChecksum(HashUtils.hashFile(file));
			ogr2.setPaths(serverPath, lpf, file);
			ogr2.write(outputStream);

			// Signatures for the local blocks follow the header on the same stream. They are kept
			// because applyPatch needs them to rebuild the file from the server's patch.
			BlockSignature[] signature = ogr2.writeSignatures(outputStream, file, dr, requirdBlockSize);

			InputStream inputStream = connection.getInputStream();
			Message response = Message.readMessage(inputStream);

			// Close the stream
			outputStream.close();
			inputStream.close();

			// A reply of any other type leaves the file untouched and returns 0.
			if (response.getType() == 14) {

				MessageType14 res = (MessageType14) response;

				if (res.getStatus() == 2) {

					// The temp file is created in the file's own directory so the final rename
					// stays on one file system.
					File temp = File.createTempFile("sync", ".tmp", file.getAbsoluteFile().getParentFile());

					dr.applyPatch(signature, requirdBlockSize, res.getPatchFile(), file, temp);
					// The original is deleted before the rename, because File.renameTo may fail on
					// some platforms when the target exists. If either step fails, the patched
					// data stays in the temp file and only a log entry records it.
					if (!file.delete()) {
						ErrorLogger.log(40000, this, "Could not delete the original file on client. Could not restore.");
					} else {
						if (!temp.renameTo(file)) {
							ErrorLogger.log(40000, this, "Unable to rename patched temp file to the actual file.");
						} else {
							file.setLastModified(res.getLastModified());
						}
					}

					// The bytes counted are the length reported by the server, not the size of the
					// rebuilt file.
					bytesTransferred = res.getLength();

					// The downloaded patch is removed after use, whether or not the rename
					// succeeded.
					res.getPatchFile().delete();
					message.append(file.getAbsolutePath() + " - restored.").append("\r\n");

				} else if (res.getStatus() == 3) {
					// Status 3 means the two copies already agree, so only the timestamp is taken
					// from the server.
					message.append(file.getAbsolutePath() + " - matched.").append("\r\n");
					file.setLastModified(res.getLastModified());
				} else if (res.getStatus() == 1) {
					message.append(file.getAbsolutePath() + " - does not exist on server.").append("\r\n");
				}

			}

		} catch (IOException e) {
			ErrorLogger.log(40000, this, "Unable to restore " + file.getAbsolutePath() + " - " + e.getMessage());
			// -1 marks a transfer failure for callers; backupSingleFile reports it as 0 bytes.
			return -1;
		} catch (ProtocolException e) {
			ErrorLogger.log(40000, this, "Unable to restore " + file.getAbsolutePath() + " - " + e.getMessage());
			return -1;
		}

		return bytesTransferred;

	}

	/**
	 * Posts the credentials, subject and body as form parameters to the address in eic. Returns
	 * true only when the trimmed reply equals ok in any letter case; a null or any other reply is
	 * logged and gives false. An IOException from the post reaches the caller.
	 */
	protected final boolean sendEmail(String eic, String userName, String password, String subject, String body) throws IOException {
		Map props = new HashMap(5);
		props.put("uid", userName);
		props.put("pwd", password);
		props.put("subject", subject);
		props.put("body", body);

		String result = FileUtils.postParameters(eic, props);
		if (result == null) {
			ErrorLogger.log(40000, this, "Unable to send email. Server returned null");
			return false;
		} else if (result.trim().equalsIgnoreCase("ok")) {
			return true;
		} else {
			ErrorLogger.log(40000, this, "Unable to send email. " + result);
			return false;
		}
	}

	/**
	 * This is the main method that takes a profile and performs the backup.
	 */
	public final void backupProfile(SyncProfile profile) {

		long start = System.currentTimeMillis();
		// State -1 opens and closes the run; in between, the listener receives the index of each
		// included path as it is processed.
		listener.onStateChanged(-1);

		// We need to get a list of files with their paths so we can act on them
		// later
		List included = profile.getIncludedObjects();
		List excluded = profile.getExcludedObjects();
		long bytesTransferredTotal = 0;
		boolean success = true;

		int syncToken = 0;

		// Check to see if the client machine can talk to the server and has a
		// valid URL
		if (checkServerVersion(profile.getLocalPath())) {
			// The number of included paths goes in the slot that requestStatus names
			// protocolVersion.
			syncToken = requestStatus(profile.getLocalPath(), profile.getServerUrl(), profile.getPassword(), included.size());
		}

		// Only a positive token starts the loop: requestStatus returns -1 on error, and a reply
		// code of 0 is treated the same way.
		if (syncToken > 0) {
			for (int i = 0; i < included.size(); i++) {

				File file = new File(((SyncPath) included.get(i)).getLocalPath());

				// Exclusions are matched by exact absolute path string with List.contains, so an
				// entry is skipped only when its path string is identical.
				if (excluded.contains(file.getAbsolutePath())) {
					continue;
				}
				// These fields are read later by syncDirectory as flags 1 and 2 of the directory
				// listing, so they must be set before syncEntry runs.
				compress = profile.isDeleteFromServer();
				purgeOnSync = profile.isSynchronizing();

				String serverPath = ((SyncPath) included.get(i)).getServerPath();

				listener.onStateChanged(i);

				// The first failed entry stops the loop. The paths after it are skipped, but the
				// final status report is still sent.
				if (!syncEntry(syncToken, profile.isCompressionEnabled(), profile.getServerUrl(), profile.getPassword(), profile.getProfileName(), file, profile.getLocalPath(), serverPath, excluded)) {
					success = false;
					break;
				}

				// Show the results
				bytesTransferredTotal += getBytesTransferred();
				listener.onItemsLoaded(results);
				results.clear();
			}
			// The byte total is reported once, after the loop, even when the loop broke early.
			sendRequest(1, syncToken, profile.getLocalPath(), bytesTransferredTotal, profile.getServerUrl(), profile.getProfileName());
		} else {
			success = false;
		}

		listener.onStateChanged(-1);
		// Progress is set to 100 whatever the outcome; onProgress then receives the success flag
		// and the elapsed milliseconds.
		listener.onCountChanged(100);

		long end = System.currentTimeMillis();
		String msg = "Backup completed in " + FileUtils.formatDuration(end - start);
		listener.onMessage(msg);
		listener.onProgress(success, end - start);
	}

	/**
	 * Opens a session on the backup endpoint and returns the reply's code as the sync token. A
	 * text reply (type 1) is a refusal: its text becomes errorMessage and -1 is returned, as for
	 * every network or protocol failure. uid, hostName and protocolVersion are written into
	 * SessionInfo as given, so callers decide what they carry.
	 */
	protected final int requestStatus(String path, String uid, String hostName, int protocolVersion) {
		String strServer = buildBackupUrl(path);

		try {
			URLConnection conn;

			conn = openConnection2(strServer);

			OutputStream out = conn.getOutputStream();

			SessionInfo session = new SessionInfo();
			session.setUserName(uid);
			session.setHostName(hostName);
			session.setProtocolVersion(protocolVersion);
			session.write(out);

			InputStream inputStream = conn.getInputStream();
			Message response = Message.readMessage(inputStream);

			// Close the stream
			out.close();
			inputStream.close();

			if (response.getType() == 1) {
				errorMessage = ((TextMessage) response).getText();
				stage = 0;
				reportStatus();
				log(3, errorMessage);
				return -1;
			} else {
				return response.getCode();
			}

		} catch (ConnectException e) {
			stage = 0;
			errorMessage = "Unable to connect to the target server: " + path + ". Please ensure the server is running and a firewall on either end is not blocking the traffic.";
			reportStatus();
			log(3, errorMessage);
			return -1;
		} catch (MalformedURLException e) {
			errorMessage = "Unable to connect to the server. " + e.getMessage();
			stage = 0;
			reportStatus();
			ErrorLogger.log(40000, this, errorMessage, e);
			return -1;
		} catch (IOException e) {
			errorMessage = "Unable to connect to the server. " + e.getMessage();
			stage = 0;
			reportStatus();
			ErrorLogger.log(40000, this, errorMessage, e);
			return -1;
		} catch (ProtocolException e) {
			errorMessage = "Unable to connect to the server. " + e.getMessage();
			stage = 0;
			reportStatus();
			ErrorLogger.log(40000, this, errorMessage, e);
			return -1;
		}
	}

	/**
	 * Performs or transfers an individual file or a directory from the client to the server. If the source is a file, a specific file on the
	 * server side is patched or transferred. If the source is a directory, its file list is sent to the server and each returned entry is
	 * processed.
	 * 
	 * 
	 * @param syncToken
	 * @param isCompressionEnabled
	 * @param serverUrl
	 * @param password
	 * @param profileName
	 * @param lpFile
	 * @param basePath
	 * @param serverPath
	 * @param excluded
	 *            files or folders that are not backed up
	 * @return
	 */
	public final boolean syncEntry(int syncToken, boolean isCompressionEnabled, String serverUrl, String password, String profileName, File lpFile, String basePath, String serverPath, List excluded) {

		// A directory goes through one listing exchange and then per-entry transfers; a single
		// file goes straight to patchFile with a null root directory.
		String url = buildBackupUrl(basePath);
		if (lpFile.isDirectory()) {
			return syncDirectory(syncToken, isCompressionEnabled, serverUrl, password, profileName, lpFile, basePath, url, serverPath, excluded);
		} else {
			return patchFile(syncToken, isCompressionEnabled, serverUrl, password, profileName, serverPath, null, lpFile, basePath, url);
		}
	}

	/**
	 * Asks the server what it holds for one file, then uploads accordingly. Status 2 sends the
	 * whole file, status 1 records the file as unchanged, and status 3 tries an append before
	 * falling back to a block delta. Each outcome adds a SyncItemInfo with code 1, 2 or 3 and the
	 * bytes sent. It returns false only when an exception is caught; an error text or a null reply
	 * is logged and still returns true.
	 */
	private boolean patchFile(int syncToken, boolean isCompressionEnabled, String serverUrl, String password, String profileName, String serverPath, File rootDirectory, File lpf, String basePath, String url) {
		try {

			long start = System.currentTimeMillis();
			URLConnection connection = openConnection2(url);
			OutputStream out = connection.getOutputStream();

			SyncRequest sr = new SyncRequest(syncToken, 0);
			sr.setPassword(password);
			sr.setUser(profileName);
			sr.setServerHost(serverUrl);
			sr.setSyncToken(syncToken);
			// rootDirectory is null when syncEntry calls this for a single file, and is the listed
			// directory when syncDirectory calls it.
			sr.setPaths(serverPath, rootDirectory, lpf);
			sr.write(out);

			if (verbose) log(1, "Waiting for server response...");

			// Check the response from the server
			InputStream inputStream = connection.getInputStream();
			Message response = Message.readMessage(inputStream);

			// Close the stream
			out.close();
			inputStream.close();

			long end = System.currentTimeMillis();

			// A timestamp mismatch is only logged; processing continues, and the uploads below use
			// the timestamp from the reply.
			if (response != null && response.getTimestamp() != sr.getTimestamp()) {
				ErrorLogger.log(30000, this, "Server did not return the correct syncToken.");
			}

			if (verbose) log(1, "Patching file " + lpf.getName() + "...");

			if (response == null) {
				ErrorLogger.log(40000, this, "Invalid protocol number.", new Throwable());
			} else {

				if (response.getType() == 1) {

					log(3, ((TextMessage) response).getText());

				} else if (response.getType() == 3) {

					MessageType3 pr = (MessageType3) response;

					if (pr.getStatus() == 2) {

						
						long timestamp = response.getTimestamp();

						long fileLength = lpf.length();
						// A file larger than one chunk is sent as chunk type 4 starting at offset
						// 0; a smaller one goes in a single MessageType4 request.
						if (fileLength > MessageType8.CHUNK_SIZE) {
							sendChunks(syncToken, isCompressionEnabled, lpf, url, timestamp, fileLength, 4, 0);
						} else {
							sendInitialCopy(syncToken, lpf, url, timestamp, fileLength);
						}
		
						// The recorded size is the whole local length, which is the amount just
						// uploaded.
						SyncItemInfo item = new SyncItemInfo(lpf.getAbsolutePath(), 1, lpf.length());
						results.add(item);

						
					} else if (pr.getStatus() == 1) {

						SyncItemInfo item = new SyncItemInfo(lpf.getAbsolutePath(), 2, 0);
						results.add(item);

					} else if (pr.getStatus() == 3) {

						long timestamp = response.getTimestamp();
						MessageType3 flags = pr;

						DataReader dr = new DataReader();
						int blockSize = flags.getBlockSize();
						
						BlockSignature[] bloocks = flags.getBlocks();
						if (bloocks  == null) {
							log(3, "Invalid blocks returned from the remote machine.");
						}
						
						long bytesSend = 0;
						// First, check to see if we can just append the local
						// file on the server
						long ts1 = System.currentTimeMillis();
						// Append is tried first. It succeeds only when the server's copy matches
						// the start of the local file, and then only the tail past
						// flags.getOffset() is sent: a 5000-byte local file over a 3000-byte
						// server copy sends 2000 bytes.
						if (tryAppend(syncToken, isCompressionEnabled, lpf, url, flags, timestamp)) {
							bytesSend = lpf.length() - flags.getOffset();
							if (verbose) {
								long ts2 = System.currentTimeMillis();
								log(1, "Local file appended in " + FileUtils.formatDuration(ts2 - ts1) + " Total bytes sent: " + bytesSend);
							}
							
						} else {
							// Otherwise the server's block signatures are indexed, and the blocks
							// of type 3 are picked out as blocksInfo for writing the delta.
							Map serverBlocks = dr.indexBlocks(bloocks);
							List blocksInfo = DataReader.filterByType(serverBlocks, (byte) 3);
		
							ts1 = System.currentTimeMillis();
							String mem = "Matching blocks for " + lpf.getName() + " - ";
							ProgressReporter matchListener = new ProgressReporter(this, mem);
							// Progress callbacks are attached only for files over 73400320 bytes
							// (70 MiB); smaller files are matched without a listener.
							dr.matchBlocks(lpf, serverBlocks, blockSize, lpf.length() > 73400320L ? matchListener : null);
							long ts2 = System.currentTimeMillis();
							if (verbose) log(1, "Local file matched in " + FileUtils.formatDuration(ts2 - ts1));

							ts1 = System.currentTimeMillis();
							// The choice depends on the local file length, not the delta length.
							// For a large file, the delta is written to a sibling file with a
							// .delta suffix, sent as chunk type 6 and then deleted; a smaller file
							// streams the merge in one request through sendBlocks.
							if (lpf.length() > MessageType8.CHUNK_SIZE) {
								
								File tmpFile = new File(lpf.getParentFile(), lpf.getName() + ".delta");
								dr.writeDelta(lpf, tmpFile, serverBlocks, blocksInfo, blockSize, null);
								long length = tmpFile.length();
								bytesSend += length;
								sendChunks(syncToken, isCompressionEnabled, tmpFile, url, timestamp, length, 6, 0);
								tmpFile.delete();
	
							} else {
								bytesSend += sendBlocks(syncToken, lpf, url, timestamp, dr, blockSize, serverBlocks, blocksInfo);
							}
		
							ts2 = System.currentTimeMillis();
							
							if (verbose) log(1, "Merged local file with server's copy in " + FileUtils.formatDuration(ts2 - ts1) + " Total bytes sent: " + bytesSend);

						}

						// The recorded size is the bytes actually sent, either the tail or the
						// delta, not the file length.
						SyncItemInfo item = new SyncItemInfo(lpf.getAbsolutePath(), 3, bytesSend);
						results.add(item);

					} else {
						ErrorLogger.log(40000, this, "Invalid status sent by the server.", new Throwable());
					}
				}
			}

		} catch (ConnectException e) {
			// A network or protocol failure ends this file's sync with false; when the file came
			// through syncEntry, backupProfile then stops its loop.
			log(3, "Unable to connect to the target server: " + basePath + ". Please ensure the server is running and a firewall on either end is not blocking the traffic.");
			
			return false;
		} catch (MalformedURLException e) {
			ErrorLogger.log(40000, this, e.getMessage(), e);
			return false;
		} catch (IOException e) {
			ErrorLogger.log(40000, this, "Unable to patch " + lpf.getAbsolutePath() + " - " + e.getMessage());
			return false;
		} catch (ProtocolException e) {
			ErrorLogger.log(40000, this, e.getMessage(), e);
			return false;
		}

		return true;

	}

	/**
	 * Sends a listing request for the directory and then works through the server's reply entry by
	 * entry. In a type 10 reply, each path carries an action code in its date field: 1 matched, 4
	 * deleted, 5 restore from the server, 0 invalid, and anything else upload through patchFile. A
	 * path that resolves outside rootDirectory is rejected before any file access. A failure on
	 * one entry neither stops the loop nor makes this method return false.
	 */
	private boolean syncDirectory(int syncToken, boolean isCompressionEnabled, String serverUrl, String password, String profileName, File rootDirectory, String basePath, String url, String serverPath, List excluded) {
		try {

			if (verbose) log(1, "Sending file list...");

			// Stage 3 before sending and stage 4 after the reply show progress values of 3 and
			// then 5.
			stage = 3;
			reportStatus();

			URLConnection connection = openConnection2(url);

			OutputStream out = connection.getOutputStream();

			DirectoryListing dl = new DirectoryListing(syncToken);

			// Set up the flags
			if (compress) {
				dl.addFlags(1);
			}
			if (purgeOnSync) {
				dl.addFlags(2);
			}

			dl.setTargetName(serverUrl);
			dl.setSourcePath(password);
			dl.setDestPath(profileName);
			dl.setRootDirectory(rootDirectory);
			dl.setDisplayName(rootDirectory, serverPath);
			dl.addExclusions(excluded);
			dl.setSyncToken(syncToken);
			dl.write(out);

			// Check the response from the server
			InputStream inputStream = connection.getInputStream();
			Message response = Message.readMessage(inputStream);

			// Close the stream
			out.close();
			inputStream.close();

			stage = 4;
			reportStatus();

			if (response == null) {
				ErrorLogger.log(40000, this, "Invalid protocol number.", new Throwable());
			} else {

				if (response.getType() == 1) {
					log(3, ((TextMessage) response).getText());

				} else if (response.getType() == 10) {

					// Process the items that you have received

					EntryList lst = (EntryList) response;
					List entries = lst.getEntries();

					// totalEntries must be set before any stage 5 report, because reportStatus
					// divides by it.
					totalEntries = entries.size();
					stage = 5;
					for (int i = 0; i < entries.size(); i++) {

						if (((FileEntry) entries.get(i)).getDate() == 1) {

							if (verbose) log(1, "File matched: " + rootDirectory.getAbsolutePath());

							// A matched entry is recorded with code 2 and no bytes, as patchFile
							// does for an unchanged file.
							SyncItemInfo item = new SyncItemInfo(((FileEntry) entries.get(i)).getPath(), 2, 0);
							results.add(item);

						} else if (((FileEntry) entries.get(i)).getDate() == 4) {

							if (verbose) log(1, "Deleting " + ((FileEntry) entries.get(i)).getPath());

							SyncItemInfo item = new SyncItemInfo(((FileEntry) entries.get(i)).getPath(),
									4, 0);
							results.add(item);

						} else if (((FileEntry) entries.get(i)).getDate() == 0) {
							ErrorLogger.log(40000, this, "Invalid entry encountered", new Throwable());
						} else if (((FileEntry) entries.get(i)).getDate() == 5) {
							StringBuffer message = new StringBuffer();
							File file = new File(rootDirectory, ((FileEntry) entries.get(i)).getPath());
							// Server-supplied paths are resolved against rootDirectory and
							// checked, so a path such as ../x that leaves the directory is logged
							// and skipped instead of being written.
							if (!isInsideDirectory(rootDirectory, file)) {
								ErrorLogger.log(40000, this, "Invalid entry encountered: " + ((FileEntry) entries.get(i)).getPath());
							} else {
								long bytes = restoreFile(syncToken, serverUrl, password, profileName, serverPath, rootDirectory, file, basePath, message);
								
								// Each restored entry is recorded with code 5 and the count that
								// restoreFile returned.
								SyncItemInfo item = new SyncItemInfo(((FileEntry) entries.get(i)).getPath(), 5, bytes);
								results.add(item);
							}
						} else {

							File entryFile = new File(rootDirectory, ((FileEntry) entries.get(i)).getPath());
							if (!isInsideDirectory(rootDirectory, entryFile)) {
								ErrorLogger.log(40000, this, "Invalid entry encountered: " + ((FileEntry) entries.get(i)).getPath());
							} else {

								if (verbose) log(1, "Transferring: " + ((FileEntry) entries.get(i)).getPath());

								// patchFile records its own result; the loop moves on whatever it
								// returns.
								patchFile(syncToken, isCompressionEnabled, serverUrl, password, profileName, serverPath, rootDirectory, entryFile, basePath, url);
							}

						}

						// currentIndex holds the position just processed: after entry 4 of 10 it
						// is 4, so reportStatus computes 4*100/10 = 40 and then 40*94/100+6 = 37+6
						// = 43.
						currentIndex = i;
						reportStatus();
					}
				}
			}

			// Stage 6 marks a finished directory; reportStatus has no case for it.
			stage = 6;
		} catch (ConnectException e) {
			stage = 0;
			errorMessage = "Unable to connect to the target server: " + basePath + ". Please ensure the server is running and a firewall on either end is not blocking the traffic.";
			reportStatus();
			log(3, errorMessage);

			return false;
		} catch (MalformedURLException e) {
			errorMessage = "The URL for the server is not specified correctly. " + e.getMessage();
			stage = 0;
			reportStatus();
			ErrorLogger.log(40000, this, errorMessage, e);

			return false;
		} catch (UnknownHostException e) {
			// UnknownHostException and FileNotFoundException are subclasses of IOException, so
			// their catches must stay ahead of the IOException one to keep their own messages.
			errorMessage = "Unable to connect to the server. Host name cannot be resolved. " + e.getMessage();
			stage = 0;
			reportStatus();
			ErrorLogger.log(40000, this, errorMessage, e);

			return false;
		} catch (FileNotFoundException e) {
			// HttpURLConnection raises FileNotFoundException for a 404 reply, and this branch
			// reports that as a server that does not speak the protocol.
			errorMessage = "Unable to communicate to the server. Make sure you are connecting to a Syncrify server. You typically get this error if you connect to a regular web server that cannot understand syncrify protocol.";
			stage = 0;
			reportStatus();
			ErrorLogger.log(40000, this, errorMessage, e);

			return false;
		} catch (IOException e) {
			errorMessage = "Unable to connect to the server. " + e.getMessage();
			stage = 0;
			reportStatus();
			ErrorLogger.log(40000, this, errorMessage, e);

			return false;
		} catch (ProtocolException e) {
			errorMessage = "Unable to connect to the server. " + e.getMessage();
			stage = 0;
			reportStatus();
			ErrorLogger.log(40000, this, errorMessage, e);

			return false;
		}

		return true;

	}

	/**
	 * Returns true when the server's copy matches the start of the local file and the tail has
	 * been sent. The test hashes the first offset bytes of the local file and compares the result
	 * with the server's checksum; a local file no longer than the offset, or any mismatch, returns
	 * false so patchFile falls back to a delta. A ProtocolException is logged and returns false,
	 * while an IOException reaches patchFile.
	 */
	private boolean tryAppend(int syncToken, boolean isCompressionEnabled, File lpf, String url, MessageType3 flags, long timestamp) throws IOException {

		try {

			long length = lpf.length();
			long offset = flags.getOffset();
	
			// Equal lengths also return false, since there would be no tail to send.
			if (length <= offset) {
				return false;
			}
	
			// Compare the local checksum at the server's offset with the server's checksum
			String chk1 = HashUtils.hashFilePrefix(lpf, offset);
			String chk2 = flags.getChecksum();
	
			if (!chk1.equals(chk2)) {
				return false;
			}

			long totalBytesRemaining = length - offset;
			
			if (totalBytesRemaining < MessageType8.CHUNK_SIZE) {
		
				// All bytes match, all we have to do is append the local file to the backup
				MessageType7 msgAppend = new MessageType7(syncToken, timestamp);
				msgAppend.setLength(length - offset);
				URLConnection connection = openConnection2(url);
				OutputStream outputStream = connection.getOutputStream();
	
				// Send the bytes
				RandomAccessFile raFile = new RandomAccessFile(lpf, "r");
				// The file is positioned at the offset before anything is written, so only the
				// bytes past the server's copy follow the header.
				raFile.seek(offset);
				msgAppend.write(outputStream);
				// The cast to int keeps the full value, because this branch runs only for tails
				// below CHUNK_SIZE, which is an int.
				copyBytes(raFile, outputStream, (int) (length - offset));
				raFile.close();
	
				InputStream inputStream = connection.getInputStream();
				Message response = Message.readMessage(inputStream);
				if (response.getType() == 1) {
					TextMessage txtResponse = (TextMessage) response;
					String e = txtResponse.getText();
					log(3, e);
				} else if (response.getType() == 5) {
					NameMessage nameMessage = (NameMessage) response;
					String message = nameMessage.getName2();
					if (message != null && message.length() > 0) {
						log(1, message);
					}
				} else {
					log(4, "Invalid response received from the server.");
				}
	
				// Close the stream
				inputStream.close();
				outputStream.close();
	
			} else {
				// The offset is passed on so sendChunks seeks past the part already on the server
				// and splits only the remaining bytes.
				sendChunks(syncToken, isCompressionEnabled, lpf, url, timestamp, totalBytesRemaining, 7, offset);
			} 
				
		} catch (ProtocolException e) {
			ErrorLogger.log(40000, this, e.getMessage(), e);
			return false;
		}

		return true;
	}

	/**
	 * Sends the data in chunks to the server. The data can be the initial file sent by the client to the server or the data that has been
	 * patched on the client. This method does not take the name of the file rather a File object that specifies a local copy of the file
	 * that has to be uploaded to the server.
	 * 
	 * 
	 * @param lpf
	 * @param url
	 * @param timestamp
	 * @param bytesRemaining
	 * @param chunkType
	 *            4 for an initial copy, 6 for a patch, 7 for an append
	 * @throws IOException
	 */
	private void sendChunks(int syncToken, boolean isCompressionEnabled, File lpf, String url, long timestamp, long bytesRemaining, int chunkType, long offset) throws IOException {

		// One MessageType8 header object is reused for every chunk, and its fields are reset
		// before each one.
		MessageType8 iChunk = new MessageType8(syncToken, timestamp);
		// The chunk count comes from the bytes remaining, not the file length, so an appended tail
		// is split on its own.
		int totalChunks = MessageType8.calculateChunkCount(bytesRemaining);

		// Send the data chunk by chunk
		RandomAccessFile raFile = new RandomAccessFile(lpf, "r");
		// A positive offset skips the part already on the server. Every later read continues in
		// sequence from there, so chunks must be sent in order.
		if (offset > 0) {
			raFile.seek(offset);
		}
		// A local copy of the flag lets compression be switched off partway through without
		// changing the caller's setting.
		boolean compressionEnabled = isCompressionEnabled;
		long position = 0;
		for (int i = 0; i < totalChunks; i++) {

			URLConnection connection = openConnection2(url);
			OutputStream outputStream = connection.getOutputStream();
			int actualLength;
			// Every chunk except the last is CHUNK_SIZE bytes; the last takes whatever remains
			// after position, which counts the bytes actually copied.
			if (i == totalChunks - 1) { // Last one
				actualLength = (int) (bytesRemaining - position);
			} else {
				actualLength = MessageType8.CHUNK_SIZE;
			}

			iChunk.setTimestamp(timestamp);
			iChunk.setChunkType(chunkType);
			// Chunk indexes start at 1 and count up to totalChunks.
			iChunk.setChunkIndex(i + 1);
			iChunk.setChunkSize(actualLength);
			iChunk.setChunkCount(totalChunks);

			if (compressionEnabled) {
				// A compressed chunk is zipped into a temp file first, so its compressed length is
				// known and can go in the header ahead of the data.
				File lpRemoteCopy = File.createTempFile("syncr", null);

				OutputStream objStream;
				objStream = new FileOutputStream(lpRemoteCopy);
				ZipOutputStream zipStream = new ZipOutputStream(objStream);
				ZipEntry e = new ZipEntry("PDChunk.dat");
				e.setSize(actualLength);
				zipStream.putNextEntry(e);
				position += copyBytes(raFile, zipStream, actualLength);
				zipStream.closeEntry();
				zipStream.close();
				objStream.close();

				iChunk.setDataLength((int) lpRemoteCopy.length());
				iChunk.write(outputStream);
				FileUtils.writeFileTo(lpRemoteCopy, outputStream);

				// Check for reduction in size...
				int tolerance = 90 * actualLength / 100;
				if (lpRemoteCopy.length() > tolerance) {
					ErrorLogger.log(20000, this, "No significant size reduction was achived when data is compressed. Won't compress the data any more. Actual size: " + actualLength + ", compressed size: " + lpRemoteCopy.length());
					compressionEnabled = false;
				}
				lpRemoteCopy.delete();

			} else {

				// Write the header information (chunk intro)
				iChunk.setDataLength(0);
				iChunk.write(outputStream);

				position += copyBytes(raFile, outputStream, actualLength);
			}

			log(1, "Waiting for server response...");

			InputStream inputStream = connection.getInputStream();

			// Check the server's response
			try {
				Message response = Message.readMessage(inputStream);
				if (response.getType() == 1) {
					TextMessage txtResponse = (TextMessage) response;
					String e = txtResponse.getText();
					log(3, e);
				} else if (response.getType() == 5) {
					NameMessage nameMessage = (NameMessage) response;
					String message = nameMessage.getName2();
					if (message != null && message.length() > 0) {
						log(0, message);
					}
				} else {
					log(4, "Invalid response received from the server.");
				}
			} catch (ProtocolException e) {
				// A protocol error in a reply is logged, and the transfer goes on with the next
				// chunk.
				ErrorLogger.log(40000, this, e.getMessage(), e);
			}

			// Close the stream
			inputStream.close();
			outputStream.close();

			// The percent uses integer division, so chunk 1 of 3 logs 33%.
			int percent = (i + 1) * 100 / totalChunks;
			log(1, "Transferring " + lpf.getName() + " " + percent + "% completed.");
		}

		raFile.close();

	}

	/**
	 * Uploads a whole file that fits in one chunk as a single MessageType4 request, which is given
	 * the File and bytesRemaining as its size. As in sendBlocks, the reply is only logged, and a
	 * ProtocolException is logged rather than raised.
	 */
	private void sendInitialCopy(int syncToken, File lpf, String url, long timestamp, long bytesRemaining) throws IOException {

		URLConnection connection = openConnection2(url);
		OutputStream outputStream = connection.getOutputStream();
		log(0, "Sending initial copy to the server.");
		MessageType4 iCopy = new MessageType4(syncToken, timestamp);
		iCopy.setFileSize(bytesRemaining);
		iCopy.setFile(lpf);
		iCopy.write(outputStream);

		InputStream inputStream = connection.getInputStream();

		// Check the server's response
		try {
			Message response = Message.readMessage(inputStream);
			if (response.getType() == 1) {
				TextMessage txtResponse = (TextMessage) response;
				String e = txtResponse.getText();
				log(3, e);
			} else if (response.getType() == 5) {
				NameMessage nameMessage = (NameMessage) response;
				String message = nameMessage.getName2();
				if (message != null && message.length() > 0) {
					log(1, message);
				}
			} else {
				log(4, "Invalid response received from the server.");
			}
		} catch (ProtocolException e) {
			ErrorLogger.log(40000, this, e.getMessage(), e);
		}

		// Close the stream
		outputStream.close();
		inputStream.close();
	}

	/**
	 * Fetches the server's version text and accepts only the value 3 after trimming. A different
	 * number, a null reply, a non-numeric reply or a ProtocolException each set stage 0 with a
	 * message and return false. Unlike buildBackupUrl, this appends /app?operation=version without
	 * checking for a trailing slash.
	 */
	private boolean checkServerVersion(String path) {

		String strServer = path + "/app?operation=version";

		try {
			String result = FileUtils.fetchString(strServer);
			if (result != null) {
				int iVersion = Integer.parseInt(result.trim());
				if (iVersion == 3) {
					return true;
				} else {
					errorMessage = "The version of your Syncrify client does not match with the one on the server. Please download the latest client.";
					stage = 0;
					reportStatus();
					ErrorLogger.log(40000, this, errorMessage);
					return false;
				}
			} else {
				errorMessage = "Remote server sent an unexpected response. Make sure you are connecting to a Syncrify server.";
				stage = 0;
				reportStatus();
				ErrorLogger.log(40000, this, errorMessage);
				return false;
			}
		} catch (ProtocolException e) {
			errorMessage = "Unable to connect to the server. " + e.getMessage();
			stage = 0;
			reportStatus();
			ErrorLogger.log(40000, this, errorMessage);
			return false;
		} catch (NumberFormatException e) {
			errorMessage = "Remote server sent an unexpected response. Make sure you are connecting to a Syncrify server.";
			stage = 0;
			reportStatus();
			ErrorLogger.log(40000, this, errorMessage);
			return false;
			
		}
	}

	/**
	 * Returns true if the given file resolves to a location inside the given directory.
	 */
	private static boolean isInsideDirectory(File directory, File file) {
		try {
			// Both paths are made canonical, so .. segments and symbolic links are resolved before
			// they are compared.
			String base = directory.getCanonicalPath();
			// The trailing separator stops a sibling from passing as a child: with base /data/a,
			// /data/ab/x fails while /data/a/x passes, and the directory itself also fails. An
			// IOException while resolving counts as outside.
			if (!base.endsWith(File.separator)) {
				base += File.separator;
			}
			return file.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Copies up to the given number of bytes from the file to the stream and returns the number of bytes copied.
	 */
	private static long copyBytes(RandomAccessFile raFile, OutputStream outputStream, int bytesToBeCopied) throws IOException {
		// Send the bytes
		long count = 0;
		int x;
		byte[] data = new byte[4096];
		// Reads in 4096-byte steps until bytesToBeCopied bytes are done or the file ends: for
		// 10000 bytes it reads 4096, 4096 and then 1808. If the file ends early, the loop stops
		// and the shortfall is logged rather than raised, so callers rely on the returned count.
		while (true) {
			// When a full buffer would reach or pass the target, only the remainder is read; that
			// remainder is 0 once the target is met, which ends the loop.
			if (count + data.length < bytesToBeCopied) {
				x = data.length;
			} else {
				x = (int) (bytesToBeCopied - count);
			}
			if (x == 0) {
				break;
			} else if (x < 0) {
				ErrorLogger.log(30000, "com.velronia.syncrify.protocol.ProtocolHeader", "Number of bytes left to read is in negative. Total bytes needed to be read = " + ", read so far = " + count + ", byte left to be read = " + x);
			}
			int n = raFile.read(data, 0, x);
			if (n == -1) {
				break;
			} else {
				outputStream.write(data, 0, n);
				count += n;
			}
		}
		if (count != bytesToBeCopied) {
			ErrorLogger.log(30000, "com.velronia.syncrify.protocol.ProtocolHeader", "Unable to read entire block of data. Wanted to read " + bytesToBeCopied + ", actually read " + count);
		}
		return count;
	}

}
