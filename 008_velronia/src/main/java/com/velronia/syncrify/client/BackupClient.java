package com.velronia.syncrify.client;

import com.velronia.archive.DigestUtils;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.archive.Base64;
import com.velronia.commons.util.FileNameFilter;
import com.velronia.archive.FileEncryptor;
import com.velronia.archive.FileLocker;
import com.velronia.archive.CommonUtils;
import com.velronia.commons.util.OsDetector;
import com.velronia.commons.util.GenericUtils;
import com.velronia.archive.ParamParser;
import com.velronia.archive.TempFileManager;
import com.velronia.archive.TokenList;
import com.velronia.archive.ZipArchiver;
import com.velronia.commons.synamerge.SyncBlock;
import com.velronia.commons.synamerge.ChecksumBlock;
import com.velronia.commons.synamerge.RsyncDelta;
import com.velronia.cache.BuildInfo;
import core.LogSource;
import com.velronia.circular.BlockSignature;
import com.velronia.circular.RsyncEngine;
import com.velronia.circular.FileSplitter;
import com.velronia.fileattr.FileAttributeHandler;
import com.velronia.http.BaseHttpClient;
import com.velronia.http.HttpExchange;
import com.velronia.logging.ActivityLog;
import com.velronia.a.listener.StringListener;
import com.velronia.syncrify.client.plugin.RestorePlugin;
import com.velronia.syncrify.protocol.ActionResultsResponse;
import com.velronia.syncrify.protocol.ChangeDataRequest;
import com.velronia.syncrify.protocol.FileEntryRequest;
import com.velronia.syncrify.protocol.BackupSummaryRequest;
import com.velronia.syncrify.protocol.BlockSignatureResponse;
import com.velronia.syncrify.protocol.DeltaUploadCommand;
import com.velronia.syncrify.protocol.TokenRequest;
import com.velronia.syncrify.protocol.FileData;
import com.velronia.syncrify.protocol.FileMetadataMessage2;
import com.velronia.syncrify.protocol.FileInfoRecord;
import com.velronia.syncrify.protocol.FileListRequest;
import com.velronia.syncrify.protocol.FileRequest;
import com.velronia.syncrify.protocol.FileSignature;
import com.velronia.syncrify.protocol.FileStatusEntry;
import com.velronia.syncrify.protocol.FileTimestamp;
import com.velronia.syncrify.protocol.SeedingRequest;
import com.velronia.syncrify.protocol.InitialJobRequest;
import com.velronia.syncrify.protocol.PartialDataChunk;
import com.velronia.syncrify.protocol.ProtocolMessage;
import com.velronia.syncrify.protocol.StatusResponse;
import com.velronia.syncrify.protocol.SummaryFileTransfer;
import com.velronia.syncrify.protocol.SyncTokenMessage;
import com.velronia.syncrify.protocol.TextMessage;
import com.velronia.syncrify.protocol.TokenMessage;
import com.velronia.syncrify.protocol.TransferInfo;
import com.velronia.syncrify.support2.LocalMonitorClient;
import com.velronia.syncrify.support2.Md5Cache;
import com.velronia.syncrify.support2.ServerVersionFile;
import config.FileVersion;
import errors.SyncException;
import com.velronia.syncrify.support2.SyncOptions;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

// Backup client: compares remote copies, sends the profile, uploads deltas,
// and restores or deletes local files.
/**
 * Interfaces with the Syncrify server for backup purposes.
 */
/**
 * Client side of a Syncrify backup: sends file lists and file data to the
 * server.
 */
/**
 * <p>This class uploads files to Syncrify Server</p>
 */
public final class BackupClient implements LogSource, ClientCallbacks, StringListener {

	static {
		// Runs once when the class loads, so every instance shares these Md5Cache settings; the
		// folder name sigCache is appended to the home directory string without adding a
		// separator.
		Md5Cache.cacheEnabled 	= true;
		Md5Cache.cacheDirectory = ClientHome.getInstance().getHomeDir() + "sigCache";
	}

	/**
	 * The default of 1099511627776 bytes is 1024^4. A system property value that is not a whole
	 * number makes Long.parseLong throw while the class loads.
	 */
	// Largest file that is sent in one piece; bigger files are split into parts.
	// Read from the max.file.part system property.
	/**
	 * Largest part of a file that is handled at once. It can be set with the
	 * -Dmax.file.part=? VM switch.
	 */
	// Overridden with -Dmax.file.part
	private static long maxFilePartSize 	=  Long.parseLong(System.getProperty("max.file.part", ""+(1024l * 1024l * 1024l * 1024l))); // 1 TB

	/**
	 * Contains what happened.
	 */
	/**
	 * Totals of the log entries processed so far.
	 */
	private TransferStats 			stats 				= new TransferStats();	

	// Build number reported by the server
 	private int 					serverBuildNumber 		= 433;  

 	/**
 	 * Set by both runBackup methods. isAbortRequested uses its profile name to find the .abort
 	 * file and skips that check while this is null.
 	 */
 	private ClientProfile 			profile 			= null;  

 	/**
 	 * Selects what reportProgress sends: 2, 3 and 4 map to the fixed percentages 1, 3 and 5, 5
 	 * computes a share of processed files, and 0 shows errorMessage. Other values, such as the
 	 * starting 1 or the 6 set after a folder, send nothing.
 	 */
 	private int 					phase 				= 1;  

 	private boolean 				cancelled 			= false;  

 	/**
 	 * Copied from the profile before each entry in backupJob and sendFilesToServer, then handed to
 	 * BackupJob2 and, in sendFileListForMatching, turned into flag 1 of the file-list request.
 	 */
 	private boolean 				deleteFromServer 			= true;  

 	/**
 	 * Set in the four-argument runBackup from the flag that the server info reply stores through
 	 * setCompressionEnabled; when true, a profile set to direction 2 is switched to direction 0
 	 * before the run starts.
 	 */
 	private boolean 				serverToClientDisabled 			= false;  

 	/**
 	 * Sticky error flag. reportError sets it, and so does any server error message whose second
 	 * protocol number is 3. isCancelled returns it, and the file-list, folder and chunk loops
 	 * check it so they stop. Only the four-argument runBackup clears it, at its start.
 	 */
 	private boolean 				failed 			= false;  

 	/**
 	 * Number of entries handled in the current folder. It is reset before each folder scan in
 	 * backupFileOrDirectory, raised by processFile and addMatchingFiles, and used as the numerator
 	 * of the phase 5 percentage in reportProgress.
 	 */
 	private int 					processedCount;         

 	/**
 	 * Starts from the profile setting and can be switched on by the seventh token of the batch
 	 * reply. It is switched off when delete-after-backup is active, for two-way sync, and when
 	 * encryption is combined with the disabling property. isLocalCacheCheckEnabled reports it to
 	 * the scanner.
 	 */
 	private boolean 				useLocalCache  	    = false;

	/**
	 * Holds the second token of the batch-start reply parsed as a long. The code compares it with
	 * System.currentTimeMillis() minus 30 days, so it is used as a time in milliseconds;
	 * getTotalBytes returns stats.totalBytes, not this field.
	 */
	private long	totalBytes 	= 0L;

 	/**
 	 * Latest error text. reportProgress shows it in phase 0, backupJob and processSeedList display
 	 * it, and processFileList writes it as a failure entry once failed is set.
 	 */
 	private String 					errorMessage;  

 	/**
 	 * Third token of the batch-start reply. A value of 0 makes sendBackupRequest fail. A value
 	 * below 2, together with an old totalBytes value, makes backupJob refuse profiles that use
 	 * encryption, versions, two-way sync or plugins. A value of 1 is reported as 2 in the
 	 * completion call when totalBytes is recent.
 	 */
 	private int 					retryCount 			= 0;

 	/**
 	 * Eighth token of the batch-start reply with every ``` turned into |; backupJob appends it to
 	 * each entry's selection filter.
 	 */
 	private String 					extraTags 			= "";

 	/**
 	 * True when the sixth token of the batch-start reply is "1"; backupJob then zips the session
 	 * log file and sends it along with the backup summary instead of sending the summary alone.
 	 */
 	private boolean 				aborted 			= false;

 	/**
 	 * Copied from the profile per entry, as deleteFromServer is; passed to BackupJob2 and turned
 	 * into flag 2 of the file-list request.
 	 */
 	private boolean 				bidirectional 				= false;

 	/**
 	 * Denominator of the phase 5 percentage in reportProgress; set from the server's action count
 	 * in processFileList or from the selected-file count in setTotalFiles.
 	 */
 	private int 					totalFileCount      	= 0;

	/**
	 * Only when true are step-by-step status messages passed to setMessage.
	 */
	protected boolean 				showStatus  			= false;

	/**
	 * The constructor replaces a null listener with a default viewer, and no shown code sets this
	 * field again, so it is not null after construction.
	 */
	private BackupListener    	progressReporter	= null; 

	/**
	 * Time of the last look for the .abort file; isAbortRequested checks the disk at most once
	 * every 10,000 ms and treats the file as absent in between.
	 */
	private long lastAbortCheck = 0L;

	/**
	 * Set when the settings reply of a batch-start request has been parsed. Together with
	 * lastResponseCode it gives the run-time limit that isAbortRequested checks; while this is 0
	 * that limit is off.
	 */
	private long batchStartTime = 0L;

	/**
	 * Ninth token of the batch-start reply, logged as maxRuntimeForJob and used as minutes. With
	 * 60, isAbortRequested returns true once 3,600,000 ms have passed since batchStartTime; -1 or
	 * 0 turns the limit off.
	 */
	private int  					lastResponseCode	= -1;
	
	/**
	 * Construction first sleeps for the configured retry delay, so creating a client can block,
	 * and then applies the shared profile's proxy settings to the process.
	 */
	public BackupClient(BackupListener progressReporter) { 
		super();
		sleepBeforeRetry();
		this.progressReporter = progressReporter != null ? progressReporter : new DefaultSyncrifyViewer();
		// Apply the proxy configuration
		com.velronia.syncrify.common.ClientProfile.getInstance().applyProxySettings(false);
	}


	/**
	 * Asks the server for its size and timestamp of one file and classifies the answer. It returns
	 * 0 for any error or unexpected reply and 1 when the server has no status. It returns 2 when
	 * the sizes match and the times differ by less than the padding, 3 when the local time is the
	 * same or newer, and 4 when the server copy is newer. backupFileOrDirectory skips the file on
	 * 2, treats 1 as absent on the server and may restore on 4; from backupJob, the last argument
	 * carries the profile time-zone offset.
	 */
	private int compareRemoteFile(int request, String uid, String pwd, String remoteDir, String localRootDir, File logicalFile, String backupServer, int timeZoneOffset) {
		URLConnection connection = null ;
		// Compare the server file with the local file 
 
		try {
			// Read timeout of 60,000 ms; each call opens its own connection and writes exactly one
			// request message.
			connection 					= openConnection(backupServer, 60000);   
			OutputStream outStream 		= connection.getOutputStream() ;  

			// Prepare the request header information
			FileRequest requestHeader = new FileRequest(request, 0L); 
			requestHeader.setPassword(pwd);
			requestHeader.setProfileName(remoteDir);
			requestHeader.setUserId(uid);
			requestHeader.setSessionId(request);
			requestHeader.setFileInfo(localRootDir, logicalFile, logicalFile, logicalFile, false);
			requestHeader.write(outStream); 

			// The waiting status is shown only while showStatus is set.
			if (showStatus){
				setMessage(1, Messages.getInstance().getString("STS_WAITING_FOR_RESPONSE")) ;  
			} 
				 

			//  now get the response from the server
			ProtocolMessage protocol = null;
			InputStream inStream = connection.getInputStream() ;  
 			try {
				// read, unlike the readMessage used elsewhere, can throw VelroniaException, which
				// is handled below as result 0.
				protocol = ProtocolMessage.read(inStream); 
				// Operation code 1 carries an error text in a SyncTokenMessage. The text is shown
				// at level 3 and, when its second protocol number is 3, it is also stored as the
				// fatal error that stops the run.
				if (protocol.getOperationCode() == 1) {
					SyncTokenMessage tokenMessage = (SyncTokenMessage)protocol;
					setMessage(3, tokenMessage.getSyncToken());
					
					if (tokenMessage.getProtocolNumber2() == 3){
						errorMessage = tokenMessage.getSyncToken();
						failed = true;
					}
					return 0; 
					
				} else if (protocol.getOperationCode() != 21) {
					ActivityLog.log(ActivityLog.ERROR, this, "Invalid response received from the server. Protocol number: " + protocol.getOperationCode());
					setMessage(4, "Invalid response received from the server. Protocol number: " + protocol.getOperationCode());
					return 0; 
				}
 
				FileTimestamp fileStatus= (FileTimestamp) protocol;
				// A size and a timestamp that are both -1 mean the server holds no status for this
				// file, so it counts as new.
				if (fileStatus.getSize() == -1l && fileStatus.getTimestamp() == -1l ){
					// No status is available on the server
					return 1; 
				}
				
				// Dates closer than the padding count as the same date
				int padding = Integer.parseInt(System.getProperty("syncrify.fileDateCompPadding","4000"));  
				// The offset is subtracted so that the local time is compared in the server's
				// terms. Example with the default padding of 4,000 ms: local 1,000,000, offset 0
				// and server 1,003,000 give a gap of 3,000, which counts as the same date, and
				// with equal sizes the result is 2.
				long clientFileTime				= logicalFile.lastModified() 	- timeZoneOffset;
				boolean isSameDate 				= Math.abs(clientFileTime - fileStatus.getTimestamp()) < padding ? true : false;
				boolean isSameSize 				= fileStatus.getSize() == logicalFile.length();
				
				if ( isSameDate && isSameSize ){
					return 2; 
				}
				else if (clientFileTime >= fileStatus.getTimestamp()) {
					return 3; 
				}
				
				return 4; 
				
			} catch (VelroniaException exception) {
				ActivityLog.log(ActivityLog.ERROR, this, exception.getMessage(), exception);
				return 0; 
			}

		} catch (IOException caughtException) {
			ActivityLog.log(ActivityLog.ERROR, this, "Unable to patch " + logicalFile.getAbsolutePath() + " - " + caughtException.getMessage()); 
			return 0; 
		}
	}
 

	/**
	 * Registers this client with the server's license check. It posts the host name, the client id
	 * when known, a network address and the client build. It returns true only for the replies "1"
	 * and "2", or for a re-registration answered with Ok or with Ok- and a new id.
	 */
	private boolean sendProfile(String backupServer ) {
		Map postParams = new HashMap(5); 
		postParams.put("hn", com.velronia.syncrify.common.ClientProfile.getInstance().getHostName());
		if (com.velronia.syncrify.common.ClientProfile.getInstance().getClientId() != null && com.velronia.syncrify.common.ClientProfile.getInstance().getClientId().length() > 0){
			postParams.put("cid", com.velronia.syncrify.common.ClientProfile.getInstance().getClientId());
		}
		
		String nic = com.velronia.syncrify.common.ClientProfile.getInstance().getMacNIC(); 
		// A configured value that starts with "skipit-" is used as the address directly, so
		// "skipit-00AA11" sends "00AA11"; otherwise the address of the configured interface is
		// looked up.
		if (nic != null && nic.startsWith("skipit-")){
			nic = nic.substring(7); 
			
		} else {
			nic = BaseHttpClient.getMacAddressFor(com.velronia.syncrify.common.ClientProfile.getInstance().getMacNIC());
		}
		
		// An empty address is replaced by a fixed value so that the nic parameter is not sent
		// blank.
		if (nic.length() == 0){
			nic = "1234567890FF";
		}
		postParams.put("cbuild", "" + BuildInfo.getInstance().getBuildNumber()); 
		postParams.put("nic", nic);
		
		String s = null; 
		
		try {
			SyncrifyHttpClient x = new SyncrifyHttpClient();
			s = x.postFormAsString(backupServer, postParams);   

			if (s == null){
				ActivityLog.log(ActivityLog.ERROR, this, "Unable send profile to server. Server returned null"); 
				return false;
			}
			
			s = s.trim(); 
			// Replies are compared after trimming, and "1" and "2" are both accepted.
			if (s.equals("1") || s.equals("2")){
 				return true; 
				
 			} else if (s.equals("0")){
 				
 				// For a reply of "0" the message for error key 2 is shown in the status area and
 				// the check fails.
 				String msg = Messages.getInstance().getString(Messages.getErrorKey(2));
 				progressReporter.displayStatus(msg);
 				
				return false;
				
			} else if (s.equals("3")){
				// Ask the server to register the profile again
				postParams.put("st", "p"); 
				// The second post reuses every earlier parameter plus st=p, through a new client
				// object.
				x = new SyncrifyHttpClient();
				s = x.postFormAsString(backupServer, postParams);  
				
				if (s == null){
					ActivityLog.log(ActivityLog.ERROR, this, "Unable send profile to server. Server returned null"); 
					return false;
				}
				
				// A reply starting with Ok- carries a new client id after the three-character
				// prefix. The id is stored and saved in the shared profile, so later runs send it
				// as cid.
				if (s.trim().startsWith("Ok-")){
					String clientId = s.substring(3); 
					com.velronia.syncrify.common.ClientProfile.getInstance().setClientId(clientId);
					com.velronia.syncrify.common.ClientProfile.getInstance().save();
					return true; 
					
				} else {
					// A plain Ok is accepted without a new id. Any other reply is logged with the
					// server's text appended and fails the check.
					if (s.trim().equalsIgnoreCase("Ok")) {
						return true; 
					}
					ActivityLog.log(ActivityLog.ERROR, this, GenericUtils.decode(".smdhkb ` qdsrhfdq ns fmhxqs dkhgv qnqqd m` cdmqtsdq qduqdR") + s);
					return false; 
				}
				
			} else if (s.equals("4")){
				// A reply of "4" is logged and shown with the same error-key-2 message as "0".
				ActivityLog.log(ActivityLog.ERROR, this, GenericUtils.decode("fmhtmhsmnb dqneda rdrmdbhk k`mnhscc` dr`gbqtO .rdrmdbhk en stn m`q qduqdr xehqbmxR"));
				progressReporter.displayStatus(Messages.getInstance().getString(Messages.getErrorKey(2)));
				return false;
				
			} else {
				ActivityLog.log(ActivityLog.ERROR, this, "Server returned an unexpected response. " + s);
				progressReporter.displayStatus(Messages.getInstance().getString("ERROR_UNEXPECTED_RESP_FROM_SERVER"));
				return false; 
			}
			
		} catch (IOException caughtException) {
			ActivityLog.log(ActivityLog.ERROR, this, "Unable to connect to the server. Ensure you are using the correct client version and the server URL is correct." );
			progressReporter.displayStatus(Messages.getInstance().getString("ERROR_UNEXPECTED_RESP_FROM_SERVER"));
			return false; 
			
		}  
	}

	/**
	 * Needs a server build of 500 or higher. Every Throwable, including the ArchiveExceptions
	 * thrown here, leaves as an VelroniaException with the original message. Only a protocol 19
	 * reply produces a patch; any other non-error reply returns without doing anything.
	 */
	public final void uploadDelta(ClientProfile profile, File logicalFile, File fileToDownload, String remoteDir, DiffReportCallback backupLogEntry, String encryptionKey) throws VelroniaException{
		// The build number is fetched fresh here instead of read from serverBuildNumber, so this
		// works without an open batch.
		int buildNum = new ServerRequestClient().fetchBuildNumber(profile.getServerUrlForHost(progressReporter.getPreferredHostIndex()));
		if (buildNum < 500){
			throw new VelroniaException(Messages.getInstance().getString("ERROR_FEATURE_NOT_SUPPORTED"));
		}
			
		String backupServer = buildBatchUrl(profile.getServerUrlForHost(progressReporter.getPreferredHostIndex()));  
		URLConnection connection;
		
		try {
			// The read timeout of 86,400,000 ms (24 hours) allows for a slow server reply on large
			// files.
			connection = openConnection(backupServer, 86400000);   
			OutputStream destStream = connection.getOutputStream();  
			
			// Prepare the request header information
			FileMetadataMessage2 fileEntry = new FileMetadataMessage2(0, 0L);
			File encrFile = null;
			File filePendingUpload = logicalFile;
			
			// With a key, an encrypted temp copy is compared instead. It gets the original
			// modification time so the header carries the same date as the plain file.
			if (encryptionKey != null && encryptionKey.trim().length() != 0){
				FileEncryptor encryptor = new FileEncryptor ();
				try {    
					encrFile = TempFileManager.getInstance().newTempFile("encr");
					progressReporter.displayError(Messages.getInstance().getFormatted("STS_ENCRYPTING", logicalFile.getName()) + "...");
					encryptor.process(logicalFile, encrFile, encryptionKey, true);
					encrFile.setLastModified(logicalFile.lastModified());
					filePendingUpload = encrFile;
					progressReporter.displayError("");
					
				} catch (Throwable e) {
					// Any encryption failure deletes the partial temp file and ends the call with
					// an exception that names the file.
					ActivityLog.log(ActivityLog.ERROR, this, "Unable to encrypt " + logicalFile.getName() + ". " + e.getMessage());
					if (encrFile != null){
						encrFile.delete();
					}
					throw new VelroniaException("Unable to encrypt " + logicalFile.getName() + ". " + e.getMessage(), e);
				}
			}
			
			fileEntry.setUserId(profile.getUserEmail());
			fileEntry.setPassword(profile.getWorkingPassword());
			fileEntry.setProfileName(profile.getProfileName());
			fileEntry.setModifiedTime(logicalFile.lastModified());
			// The header names the remote directory, the file to compare and the file whose size
			// is sent, which is the encrypted copy when a key was given.
			fileEntry.setFileInfo(remoteDir, fileToDownload, logicalFile, filePendingUpload); 
			fileEntry.send(destStream); 

			// markTime steps 0, 1 and 2 bracket the request, the reply and the end of matching in
			// the report.
			backupLogEntry.markTime(0);
			backupLogEntry.setStatus(Messages.getInstance().getString("STS_WAITING_FOR_RESPONSE")); 

			// now get the response from the server
			ProtocolMessage protocol = null;
			InputStream inStream = connection.getInputStream() ;  
			
			protocol = ProtocolMessage.readMessage(inStream, null);
			// Both streams are closed as soon as the single reply is read; all further work is
			// local.
			destStream.close();
			inStream.close();

			backupLogEntry.markTime(1);
			
			// If protocol ID is 1, then the response token will represent an error message
			// If there is an error message then throw an exception
			if (protocol.getOperationCode() == 1) { 
				SyncTokenMessage tokenMessage = (SyncTokenMessage)protocol;
				throw new VelroniaException(tokenMessage.getSyncToken());
 
			} else if (protocol.getOperationCode() == 19) {
				// A code 19 reply carries the server's block checksums, the block size in
				// getCount, and the server file's size and modification time.
				FileSignature fileSignature = (FileSignature) protocol;
				
				RsyncDelta syncrifyDiffUtil = new RsyncDelta();
				// The registry entry created here is removed once the report is built.
				syncrifyDiffUtil.setStatus(FileEntryRegistry.getInstance().addEntry(filePendingUpload));
				int blockSize = fileSignature.getCount();
				
				
				ChecksumBlock[] checksumBlocks = fileSignature.getBlocks();
				if (checksumBlocks == null){
					throw new VelroniaException("Unable to read checksum blocks from the server, likely due to a network problem.");
				}
				
				Map blockMap = syncrifyDiffUtil.indexByChecksum(checksumBlocks);   // Hash the checksumBlocks - now we have a hashed Map
				ActivityLog.log(ActivityLog.DEBUG, "SyncrifyClientBase", "Hashed blocks size: " + blockMap.size());
				
				// The flattened and sorted block list is what findMatches marks and generateDelta
				// writes; its size before and after matching is logged.
				List blocksAfterMatch = RsyncDelta.flattenAndSort(blockMap, (byte) 3);
				
				String fName = logicalFile.getName();
				// The progress reporter is passed on only when the compared file exceeds
				// 73,400,320 bytes (70 MiB); smaller files match without progress updates.
				MatchProgressReporter r = new MatchProgressReporter(this,fName, backupLogEntry);  
				
				int originalBlockCount = blocksAfterMatch.size();
				long serverFileSize = fileSignature.getFileSize();
				int clientBlockCount = checksumBlocks.length;
				long clientFileSize = filePendingUpload.length();
				// Checks whether the server size fills its blocks exactly. Block size 4,096 with
				// 10 blocks and a 40,960-byte file gives 0, while a 40,000-byte file gives 960.
				// Zero makes the next flag true, and findMatches receives its negation.
				long differenceInBlock = (long) blockSize * clientBlockCount - serverFileSize;
				
				boolean blockSizeIntegrityNotMatched = differenceInBlock == 0 ? true : false;
				
				
				// The last two arguments here are the negated flag and false, while
				// uploadChangedFile's call passes false and true.
				syncrifyDiffUtil.findMatches(filePendingUpload, blockMap, blockSize, filePendingUpload.length() > 73400320L ? r : null, checksumBlocks.length, !blockSizeIntegrityNotMatched, false ); 

				File patchedFile = TempFileManager.getInstance().newTempFile("delta_diff");
				File debugPatchFile = TempFileManager.getInstance().newTempFile("debug_diff");
				
				// Now send the patched file - convert the blocksAfterMatch into a patch file 
				BufferedOutputStream debugOutput = new BufferedOutputStream(new FileOutputStream(debugPatchFile, false));

				// debugOutput receives writePatch's second output, written to the debug temp file. It
				// is closed right after.
				syncrifyDiffUtil.generateDelta(filePendingUpload, patchedFile, blockMap, blocksAfterMatch, blockSize, debugOutput);
				
				debugOutput.close();  

				ActivityLog.log(ActivityLog.DEBUG, "SyncrifyClientBase", "Total blocks on server: " + originalBlockCount);
				ActivityLog.log(ActivityLog.DEBUG, "SyncrifyClientBase", "Block count after match: " + blocksAfterMatch.size());
				ActivityLog.log(ActivityLog.DEBUG, "SyncrifyClientBase", "Block size: " + blockSize);

				backupLogEntry.setBlockSize(blockSize);
				backupLogEntry.setDeltaSize(patchedFile.length());
				backupLogEntry.setClientTime(filePendingUpload.lastModified());  
				// The server time is shifted by the profile time-zone offset so that it is
				// reported in local terms beside the client time.
				backupLogEntry.setServerTime( fileSignature.getLastModified()+ profile.getTimeZoneOffset() );
				backupLogEntry.setClientSize(filePendingUpload.length());
				backupLogEntry.setServerSize(fileSignature.getFileSize());
				backupLogEntry.setTotalBlocks(blocksAfterMatch.size());
				
				// Record the blocks to report
				for (int i = 0; i < blocksAfterMatch.size(); i ++) {
					if (!((SyncBlock)blocksAfterMatch.get(i)).getMatch()) {
						ActivityLog.log(ActivityLog.DEBUG, "SyncrifyClientBase", "Block number: " + (i + 1) +  (((SyncBlock)blocksAfterMatch.get(i)).isExactMatch() ? " Match " : " No Match") );
						backupLogEntry.getNonMatchingBlocks().add ( Integer.valueOf(i + 1));
					}
				}
				backupLogEntry.markTime(2);
				backupLogEntry.buildReport();
				

				// The registry entry and the encrypted temp copy are cleaned up on this code 19
				// path.
				FileEntryRegistry.getInstance().removeEntry(filePendingUpload);
				
				if (encrFile != null){
					encrFile.delete(); 
				}
			}
			
		} catch (Throwable caughtException) {
			throw new VelroniaException(caughtException.getMessage(), caughtException);
		}
	}


	/**
	 * Fills a restore target from a local file instead of the server. It creates the parent
	 * folders, copies the file, keeps the source modification time and writes a type 8 entry with
	 * the size, or a type 6 entry with zero bytes on IOException.
	 */
	private void sendRestoredFile(File sourceFile, DataOutputStream dos, File localFile ){
		try{
			// A failed mkdirs is only logged, and the copy is still attempted.
			if (!localFile.getParentFile().exists()){
				if (!localFile.getParentFile().mkdirs()){
					ActivityLog.log(ActivityLog.ERROR, this, "Unable to create folder: " + localFile);
				}
			}
			CommonUtils.copyFile(sourceFile, localFile);
			localFile.setLastModified(sourceFile.lastModified());
			BackupLogEntry logEntryOut = new BackupLogEntry(localFile.getAbsolutePath(), 8, localFile.length());
			logEntryOut.writeTo(dos, stats);
			
		} catch(IOException caughtException){
			BackupLogEntry logEntryOut = new BackupLogEntry(localFile.getAbsolutePath(), 6, 0L);
			logEntryOut.writeTo(dos, stats);
			ActivityLog.log(ActivityLog.ERROR, this, "Unable to copy " + sourceFile + " to " + localFile + ". Error: " + caughtException.getMessage());
		} 

	}


	/* (non-Javadoc)
	 * @see com.velronia.syncrify.client.ClientCallbacks#decrementThreadCount()
	 */
	@Override
	public final synchronized void decrementThreadCount(){		
 		// Both thread-count callbacks in this class set the BackupStatus running flag to false; no
 		// count is kept here.
 		BackupStatus.getInstance().setRunning(false);
	}


	/**
	 * Turns a restored, encrypted file back into plain form in place. It decrypts to
	 * name.decrypted, deletes the encrypted file and renames the result back. It then copies
	 * ownership from the profile file and restores the timestamp. Failures write a type 6 entry
	 * and return false.
	 */
	private boolean decryptRestoredFile(File restoredFile, String encryptionKey, DataOutputStream dos, ClientProfile clientProfile){
		FileEncryptor encryptor = new FileEncryptor ();
		String origFileName = restoredFile.getAbsolutePath();
		try {    
			File toFile = new File(origFileName + ".decrypted");
			progressReporter.displayError(Messages.getInstance().getFormatted("STS_DECRYPTING", restoredFile.getName()) );
			encryptor.process(restoredFile, toFile, encryptionKey, false);
			
			// The timestamp must be read before restoredFile is deleted, because a deleted file has none.
			long fileModTime = restoredFile.lastModified();
			restoredFile.delete();
			
			// When the rename fails, the decrypted data stays under name.decrypted and the
			// original path has already been deleted.
			if(toFile.renameTo(restoredFile)){
				restoreOwnership(clientProfile.getProfileFile(), restoredFile);
				restoredFile.setLastModified(fileModTime);
				
				// The name.original copy that encryptFile made before patching is removed once
				// decryption has succeeded.
				File f3 = new File(origFileName + ".original");
				f3.delete(); 
			} else {
				ActivityLog.log(ActivityLog.ERROR, this, "Unable to rename " + restoredFile.getName());
				new BackupLogEntry(Messages.getInstance().getFormatted("ERROR_UNABLE_TO_RENAME", restoredFile.getAbsolutePath()), 6, 0L).writeTo(dos, stats);
				return false;
				
			} 
		} catch (Throwable caughtException) {
			ActivityLog.log(ActivityLog.ERROR, this, "Error occurred while decrypting restored file " + caughtException.getMessage() + ". The original file has been saved as "+origFileName+".original");
			String errMsg =  Messages.getInstance().getFormatted("ERROR_DECRYPTING_RESTORED_FILE",origFileName );
			new BackupLogEntry(errMsg, 6, 0L).writeTo(dos, stats);
			return false;
		}
		return true;
	}
 
	/**
	 * Deletes the local file when the server holds the same content for it.
	 */
	private void deleteIfMatches(String backupServerURL, String backupSet, String uid, String pwd, String encryptionKey, String remotePath, String cloneRoot, File logicalFile, String filePendingUpdationMD5){
		// A file that is already gone needs nothing more.
		if (!logicalFile.exists()) return; 
		
		ServerRequestClient serverRequestClient = new ServerRequestClient();
		boolean sameFileOnServer; 
		
		try {
			// The server compares its copy with the local file. For jobs with a key, the caller
			// passes the MD5 of an encrypted copy of the file.
			sameFileOnServer = serverRequestClient.isUpToDate(backupServerURL, cloneRoot,  backupSet, uid, pwd, encryptionKey, logicalFile, remotePath, filePendingUpdationMD5);
		} catch (IOException caughtException) {
			// A failed comparison keeps the file; deletion follows only a positive answer from the
			// server.
			ActivityLog.log(ActivityLog.ERROR, this, "Unable to match MD5 with server. Local file: " + logicalFile + ". Skipping delete.");
			return;
		}

		if (!sameFileOnServer) return;
		
		ActivityLog.log(ActivityLog.DEBUG, "SyncrifyClientBase", "DAB - Deleting " + logicalFile.getAbsolutePath());
		if (!logicalFile.delete()){
			ActivityLog.log(ActivityLog.ERROR, this, "DAB - Unable to delete " + logicalFile);
		}
	}
	
 
	@Override
	public final void deleteFilesAfterBackup(String restoreFromDirectory, BackupJob2 job){
		ActivityLog.log(ActivityLog.DEBUG, this, "Will delete files from: " + restoreFromDirectory);
		
		File localFolder = new File(restoreFromDirectory);
		// listFiles returns null when the path is not a readable directory, and then nothing is
		// deleted.
		File[] fileArray = localFolder.listFiles(new ParamParser().parseParams(job.getSelectionFilter(), 3));
		File currFile;

		if (fileArray != null){
			for (int i = 0; i < fileArray.length; i++){
				currFile = fileArray[i];
				if (currFile.isFile()){
					String filePendingUpdationMD5 = "";
					// With an encryption password, each file is encrypted to a temp file only to
					// compute the MD5 the server is asked about; the temp file is deleted right
					// after.
					if(job.getEncryptionPassword() != null && job.getEncryptionPassword().length() > 0){
						try{
							FileEncryptor encryptor = new FileEncryptor();
							File toFile = TempFileManager.getInstance().newTempFile("durB");
							encryptor.process(currFile, toFile, job.getEncryptionPassword(), true);
							filePendingUpdationMD5 =  DigestUtils.computeMd5(toFile);
							toFile.delete();
						} catch(Exception caughtException){
							ActivityLog.log(ActivityLog.ERROR, this, "Unable to encrypt " + currFile + ". Error: " + caughtException.getMessage());
						}
					}
					deleteIfMatches(job.getRemoteServer(), job.getProfileName(), job.getUid(), job.getPassword(), job.getEncryptionPassword(), job.getServerPath(), job.getFolderToBackup().getAbsolutePath(), currFile, filePendingUpdationMD5);
					
				} else if (currFile.isDirectory()){
					// Remove empty folders
					File[] children;
					// Only folders with no entries at all are removed; a folder that holds an
					// empty subfolder stays.
					if (currFile != null && currFile.isDirectory() && (children = currFile.listFiles()) != null && children.length == 0){
						CommonUtils.deleteRecursively(currFile);
					}
				}
			}
		}
	}
	
	
	/**
	 * Downloads one whole file with the dnwa operation into localFile and returns the byte count.
	 * It returns -2 when the existing file cannot be removed first, and -1 when the server lacks
	 * the file or any other error occurs. Afterwards it copies ownership and sets the server
	 * timestamp plus the profile offset.
	 */
	private long restoreFile(BackupJob2 job, File localFile){		 		
 		String relativePath =  ClientProfile.relativePathFor(job.getFolderToBackup().getAbsolutePath(), job.getServerPath(), localFile);
 		  
 		// The server name uses forward slashes and is prefixed with the profile name and a $, so
 		// profile Work and path docs\a.txt give Work$docs/a.txt.
 		relativePath = relativePath.replace('\\', '/');
 		String url = job.getRemoteServer() + "/app"; 
 		String remoteFileName = job.getProfileName() + "$" + relativePath;

 		Map postParams = new HashMap();
 		postParams.put("operation", "dnwa");
 		postParams.put("fn", remoteFileName);
 		postParams.put("uid", job.getUid());
 		postParams.put("pwd", job.getPassword());
		 
 		OutputStream os = null;
		try {
 			// If the file exists on the client, delete it
			if (localFile.exists()){
				if (!localFile.delete()){
					ActivityLog.log(ActivityLog.ERROR, this, "Unable to restore " + localFile.getAbsolutePath() + ". Could not delete the existing file"); 
					return -2L; 
				}
			}

			SyncrifyHttpClient httpClient = new SyncrifyHttpClient();
			InputStream is = null; 
 			// The output file is created before the request is sent, so an empty file exists at
 			// the path even when the download then fails.
 			os = new FileOutputStream(localFile);
			HttpExchange xchange = httpClient.postFormExchange(url, postParams, 60000);
			is = xchange.getInputStream();
			
			long bytesCopies = 0;
			
			byte[] buff = new byte[4096];
			int bytesWritten;
			long timer = 0;
			
			// A progress message is set every 50 reads, which with the 4,096-byte buffer is at
			// most 204,800 bytes apart.
			while((bytesWritten = is.read(buff)) != -1){
				bytesCopies += bytesWritten;
				if (bytesWritten > 0) {
					os.write(buff, 0, bytesWritten);
				}
				
				timer ++;
				if (timer % 50 == 0){
					setMessage(1, Messages.getInstance().getFormatted("STS_RESTORING", localFile.getName(), CommonUtils.formatByteSize(bytesCopies)));
				}
			}
			
			// The response stream, the request writer and the file are all closed before the
			// timestamp lookup.
			is.close(); 
			xchange.getWriter().close();
			os.close();
			
 			// After the file is fully downloaded, fix its attributes
			try {

				ServerRequestClient serverRequestClient = new ServerRequestClient();
 				// A second request fetches the server's file info. A null answer or an IOException
 				// leaves the downloaded file with its current timestamp.
 				FileStatus serverFile = serverRequestClient.fetchFileInfo(job.getRemoteServer(), job.getProfileName(), job.getUid(), job.getPassword(), job.getEncryptionPassword(), relativePath);

				if (serverFile != null){ 
					restoreOwnership(job.getProfile().getProfileFile(), localFile);
  					// The profile time-zone offset is added to the server time, as uploadDelta
  					// does when it reports server times.
  					localFile.setLastModified(serverFile.getLastModified() + job.getProfile().getTimeZoneOffset());
				} else {
					ActivityLog.log(ActivityLog.ERROR, this, "ServerFileParser after restore is null.");
				}
				
			} catch (IOException caughtException) {
				ActivityLog.log(ActivityLog.ERROR, this, "Unable to fetch file information. " + caughtException.getMessage()); 
			} 
 			
			return bytesCopies;
			
		} catch (Throwable caughtException) {
			// A FileNotFoundException means the server has no such path, and it is logged with the
			// remote name.
			if (caughtException instanceof FileNotFoundException){
				ActivityLog.log(ActivityLog.ERROR, this, "File not found on server. Remote path: " + remoteFileName);
				return -1L;
			} 

			ActivityLog.log(ActivityLog.ERROR, this, "Unable to restore " + localFile.getAbsolutePath() + ", Error: " + caughtException.getMessage());
			
		} 
		finally{
			// The output stream is closed again here, so an exception during the copy does not
			// leave it open.
			try{
				if(os != null){os.close();}
			} catch(IOException ioe){
			}
		}
		return -1L;
	}
	
	/**
	 * Restores one file, using an older server version when one is requested.
	 *
	 * @return 0 on error, 1 when the file was copied from the local drive,
	 *         2 when it was downloaded from the server, 3 when it was skipped
	 */
	private int downloadFileVersion(	File sourceFile,
																			ClientProfile profile,
																			BackupJob fileEntry,
																			DataOutputStream dis,
																			File destinationFile,
																			FileStatus fileStatus,
																			RestoreOptions restoreDateRange,
																			boolean checkOldVersionsOnly) {
		
		
		new ServerRequestClient();
		// A positive date to go back means an older version was asked for; 0 means the current
		// copy.
		boolean restoringVersion = restoreDateRange.getDateToGoBack() > 0L;
		
		VersionClient fileVersionClient = ServerRequestClient.createFileInfo(profile, fileEntry.getPath(), sourceFile);
		
		try {
			// With no versions on the server, or no date requested, the file comes from the
			// current copy or the local drive.
			List entries = fileVersionClient.listVersions(false);
			if (entries == null || entries.size() == 0 || !restoringVersion) {
				// Under SKIP_NEWER_FILES, a server copy modified after the requested date is left
				// alone and 3 is returned.
				if (restoringVersion && restoreDateRange.getOptions() == RestoreOptions.SKIP_NEWER_FILES && fileStatus.getLastModified() > restoreDateRange.getDateToGoBack()) {
					ActivityLog.log(ActivityLog.DEBUG, "SyncrifyClientBase", "No need to download " + destinationFile + ". Server copy is newer than requested version.");
					return 3;
				}
				
				// pullFiles sets checkOldVersionsOnly when the server listing already matches the
				// local file. The local copy is then used unless it is newer than the date or is
				// already the target.
				if (checkOldVersionsOnly) {
	                if (sourceFile.lastModified() >= restoreDateRange.getDateToGoBack() && restoreDateRange.getDateToGoBack() != 0L) {
	                	ActivityLog.log(ActivityLog.DEBUG, "SyncrifyClientBase", "No need to download " + destinationFile + ". File on server is newer than requested version.");
	                	// Time at which local version was modified is at least what's asked for.
						// Ignore it.
	                	return 3;
	                }
	                
	                if (sourceFile.equals(destinationFile)) {
	                	ActivityLog.log(ActivityLog.DEBUG, "SyncrifyClientBase", "No need to download " + destinationFile + ". Source and target are same.");
	                	return 3;
	                }
					// Copying the matching local file to the restore target avoids a download and
					// returns 1.
					sendRestoredFile(sourceFile, dis, destinationFile);
					ActivityLog.log(ActivityLog.DEBUG, "SyncrifyClientBase", "No need to download " + destinationFile + ". Copying from local drive.");
					return 1;
				}
				// Otherwise the current server copy is fetched through restoreFile and reported as
				// 2.
				restoreFile(profile, sourceFile, destinationFile, fileVersionClient.getRelativePath(), dis, null, profile.getEncryptionKey());
				return 2;
			}

			// At this point, we know there are older versions, which might need
			// to be built
			FileVersion selectedEntry = VersionClient.findClosestVersion(
					restoreDateRange.getDateToGoBack(), entries,
					profile.getTimeZoneOffset());

			// No version is older than the date under COPY_NEWER_FILES. With no date the current
			// copy is fetched; otherwise the local file is copied to the target.
			if (selectedEntry == null	&& restoreDateRange.getOptions() == RestoreOptions.COPY_NEWER_FILES) {
				if (restoreDateRange.getDateToGoBack() == 0L) {
					if (checkOldVersionsOnly) {
						ActivityLog.log(ActivityLog.DEBUG, "SyncrifyClientBase", "No need to download " + destinationFile + ". File on server is same as client.");
						return 3;
					}
					restoreFile(profile, sourceFile, destinationFile, fileVersionClient.getRelativePath(), dis, null, profile.getEncryptionKey());
					return 2;
				}
				// A source equal to its target cannot be copied in this branch, so 0 is returned
				// with an error log.
				if (sourceFile.equals(destinationFile)) {
					ActivityLog.log(ActivityLog.ERROR, this, "BUG: Source and destination files are same when restoring a folder. " + sourceFile);
					return 0;
				}
				sendRestoredFile(sourceFile, dis, destinationFile);
				return 1;				
			}
			
			// Versions exist, but none is old enough, so nothing is restored and 3 is returned.
			if (selectedEntry == null && entries.size() > 0) {
				ActivityLog.log(ActivityLog.DEBUG, this, "No need to download " + destinationFile + ". Versions are available but none have an older date than desired value");
				return 3;
			}
			
			if (selectedEntry == null && restoreDateRange.isVersioningEnabled()) {
				if (checkOldVersionsOnly) {
					sendRestoredFile(sourceFile, dis, destinationFile);
					return 1;
				}
				restoreFile(profile, sourceFile, destinationFile, fileVersionClient.getRelativePath(), dis, null, profile.getEncryptionKey());
				return 2;
			}
			
			if (selectedEntry == null) {
				return 3;
			}

			ActivityLog.log(ActivityLog.DEBUG, "SyncrifyClientBase", "Asking server to build an older version for " + sourceFile);
			// download asks the server to rebuild the chosen version. The rebuilt copy is then
			// fetched from the same server folder under a name made of buildVersionLabel for the
			// version followed by the file name.
			if (fileVersionClient.download(selectedEntry.getVersionNumber())) {
				// Version built on server
				ActivityLog.log(ActivityLog.DEBUG, "SyncrifyClientBase", sourceFile + " was built on server. Will now download it.");
				boolean restored = downloadAndDecrypt(profile, sourceFile, destinationFile, new File(new File(fileVersionClient.getRelativePath()).getParentFile(),  
								ServerVersionFile.buildVersionLabel(selectedEntry.getVersionNumber()) + new File(fileVersionClient.getRelativePath()).getName()).getPath(), dis, profile.getEncryptionKey());
				// A failed download of the rebuilt version writes a type 6 entry. Only a
				// successful one asks the server to clean up its rebuilt copy.
				if (restored == false) {
					 BackupLogEntry lg = new BackupLogEntry(destinationFile.getAbsolutePath(), 6, 0L);
					 lg.writeTo(dis, this.stats);
				}
				if (restored) {
					fileVersionClient.cleanup(selectedEntry.getVersionNumber());
					return 2;
				} else {
					ActivityLog.log(ActivityLog.ERROR, this, "Unable to download an older version for " + sourceFile + ", which was rebuilt on the server.");
					return 0;
				}
			} else {
				// The server failed to rebuild the requested version.
				ActivityLog.log(ActivityLog.ERROR, this, "Unable to rebuild version " + selectedEntry.getVersionNumber() + " of " + destinationFile);
				return 0;
			}
		} catch (IOException e1) {
			 BackupLogEntry lg = new BackupLogEntry(destinationFile.getAbsolutePath(), 6, 0L);
			 lg.writeTo(dis, this.stats);
			 return 0;
		}
	}
	
	/**
	 * Encrypts a local file in place before a patch-based restore. It writes name.encrypted,
	 * renames the original to name.original, moves the encrypted file to the original name and
	 * restores the old timestamp; decryptRestoredFile later removes name.original. Any failure
	 * returns false with a type 6 entry.
	 */
	private boolean encryptFile(File sourceFile, String encryptionKey, DataOutputStream dos) {
		FileEncryptor crypt = new FileEncryptor();
		try {
			String originalFileName = sourceFile.getAbsolutePath();
			File encryptedFile = new File(originalFileName + ".encrypted");
			long originalModTime = sourceFile.lastModified();
			
			// Send status update so user knows what is going on.
			this.progressReporter.displayError(Messages.getInstance().getFormatted("STS_ENCRYPTING", sourceFile.getName()));
			
			crypt.process(sourceFile, encryptedFile, encryptionKey, true);
			// If the first rename fails, the original stays untouched and name.encrypted is left
			// beside it.
			if (!sourceFile.renameTo(new File(originalFileName + ".original"))) {
				ActivityLog.log(ActivityLog.ERROR, this, "Unable to rename " + sourceFile.getName());
				BackupLogEntry lg = new BackupLogEntry(Messages.getInstance().getFormatted("ERROR_UNABLE_TO_RENAME", sourceFile.getAbsolutePath()), 6, 0L);
				lg.writeTo(dos, stats);
				return false;
			}
			// Now that the old file has been renamed, rename new file
			if (!encryptedFile.renameTo(new File(originalFileName))) {
			// However, by now the sourceFile has been renamed and user will have to manually rename the originalFileName
				ActivityLog.log(ActivityLog.ERROR, this, "Unable to rename " + encryptedFile.getAbsolutePath() + " to " + originalFileName + ". You will have to manually rename this file.");
				BackupLogEntry lg = new BackupLogEntry(Messages.getInstance().getFormatted("ERROR_UNABLE_TO_RENAME", sourceFile.getAbsolutePath()), 6, 0L);
				lg.writeTo(dos, stats);
				return false;
			}
			// The timestamp saved before encryption is applied to the new file at the original
			// path.
			sourceFile = new File(originalFileName);
			sourceFile.setLastModified(originalModTime);
			return true;
		} catch (Throwable e1) {
			ActivityLog.log(ActivityLog.ERROR, this, "Unable to encrypt " + sourceFile.getName() + ". ERROR: " + e1.getMessage());
			BackupLogEntry lg = new BackupLogEntry(Messages.getInstance().getFormatted("ERROR_UNABLE_TO_ENCRYPT", sourceFile.getAbsolutePath(), e1.getMessage()), 6, 0L);
			lg.writeTo(dos, stats);
			return false;
		}
	}
	
	/**
	 * Tells the server that the batch is over. It sends the job number, the byte total and two
	 * text fields that callers fill with the user email and the profile name; connectionModel is 1
	 * after a backup and 2 after a restore. Any reply counts as success. A failure sets phase 0
	 * and errorMessage and returns false.
	 */
	public final boolean sendBatchEnd(int connectionModel, int ticketId, String batchOwner, long accumulatedSize, String requestToken, String deviceId) {
				
		String urlStr = buildBatchUrl(batchOwner);
		
		try {
			ActivityLog.log(ActivityLog.DEBUG, "SyncrifyClientBase", "Ending batch: JobNumber: " + ticketId
					+ ", Remote Server: " + batchOwner
					+ ", total bytes: " + accumulatedSize);
			// Read timeout of 600,000 ms (ten minutes).
			URLConnection conn = openConnection(urlStr, 600000);
			OutputStream outputStream = conn.getOutputStream();
			TransferInfo ti = new TransferInfo(ticketId);
			ti.setSize(accumulatedSize);
			ti.setToken(requestToken);
			ti.setName(deviceId);
			ti.setProtocolNumber(connectionModel);
			ti.send(outputStream);
			ActivityLog.log(ActivityLog.DEBUG, "SyncrifyClientBase", "Data sent for to server for job end");
			
			InputStream inputStream = conn.getInputStream();
			// The reply is read only to complete the exchange; its type is not examined.
			ProtocolMessage.readMessage(inputStream, null);
			outputStream.close();
			inputStream.close();
			ActivityLog.log(ActivityLog.DEBUG, "SyncrifyClientBase", "Job ended successfully");
			return true;
		} catch (ConnectException ce) {
			this.phase = 0;
			this.errorMessage = Messages.getInstance().getFormatted("ERROR_UNABLE_TO_CONNECT_FIREWALL", batchOwner);
			this.setMessage(3, errorMessage);
			return false;
		} catch (MalformedURLException e1) {
			errorMessage = Messages.getInstance().getFormatted("ERROR_UNABLE_TO_CONNECT_SHOW_ERROR", e1.getMessage());
			this.phase = 0;
			this.reportProgress();
			ActivityLog.log(ActivityLog.ERROR, this, "Unable to connect to the server. Cannot send job completion message to server.", e1);
			return false;
		} catch (IOException e1) {
			errorMessage = Messages.getInstance().getFormatted("ERROR_UNABLE_TO_CONNECT_SHOW_ERROR", e1.getMessage());
			this.phase = 0;
			this.reportProgress();
			ActivityLog.log(ActivityLog.ERROR, this, "IOException - Unable to connect to the server. Cannot send job completion message to server.", e1);
			return false;
		} catch (Throwable e1) {
			errorMessage = Messages.getInstance().getFormatted("ERROR_UNABLE_TO_CONNECT_SHOW_ERROR", e1.getMessage());
			this.phase = 0;
			this.reportProgress();
			ActivityLog.log(ActivityLog.ERROR, this, "Generic Exception -Unable to connect to the server. Cannot send job completion message to server.", e1);
			return false;			
		}
	}
	
	/**
	 * For two-way sync, adds to the local profile the folders that the server's copy of this
	 * profile lists but the local one lacks. It fetches that copy with the fpx operation. For each
	 * new server path it creates the local folder and adds the entry, then saves the profile once
	 * at the end.
	 */
	private void addServerProfileEntries(ClientProfile profile) {
		boolean serverToClientEnabled = !ClientConfig.getInstance().isServerToClientDisabled();
		if (serverToClientEnabled == false) {
			// If this is set to false, then don't even try.
			return;
		}
		String profileOnServer = null;
		new ServerRequestClient();
		String url = ServerRequestClient.buildOperationUrl(profile.getServerUrlForHost(progressReporter.getPreferredHostIndex()), "fpx");
		profileOnServer = fetchProfile(url, profile.getUserEmail(), profile.getWorkingPassword(), profile.getServerFileName());
		// Replies of 10 characters or fewer are treated as no profile; this covers the "100" that
		// fetchProfile returns after a network error.
		if (profileOnServer == null || profileOnServer.trim().length() <= 10) {
			return;
		}
		ClientProfile serverPorfile = new ClientProfile(null);
		boolean ok = serverPorfile.loadFromXml(profileOnServer);
		if (!ok) {
			return;
		}
		List list = serverPorfile.getIncludedObjects();
		boolean updateClient = false;
		for (int i = 0; i < list.size(); i++) {
			String serverPath = ((BackupJob)list.get(i)).getServerPath();
			if (serverPath == null || serverPath.length() <= 0) {
				continue;
			}
			if (profile.findIncludedByServerPath(serverPath) == null) {
				try {
					// A path the server does not know is skipped. If the check itself fails, the
					// entry is still added.
					FileStatus fs = new ServerRequestClient().fetchFileInfo(
							profile.getServerUrlForHost(progressReporter.getPreferredHostIndex()), 
							profile.getProfileName(), 
							profile.getUserEmail(), 
							profile.getWorkingPassword(), 
							profile.getEncryptionKey(), 
							serverPath);
					if (fs == null) {
						continue;
					}
				} catch (IOException e) {
					ActivityLog.log(ActivityLog.ERROR, this, "Unable to see if a path exists on the server. " + e.getMessage());
				}
					
				String localFileName = ((BackupJob)list.get(i)).getPath();
				File localFile = new File(localFileName);
				if (!localFile.exists()) {
					// The local path is created as a directory, so the backup that follows finds
					// it existing.
					if (!localFile.mkdirs()) {
						ActivityLog.log(ActivityLog.ERROR, this, "Unable to create directory for: " + localFileName);
					}
				}
				profile.getIncludedObjects().add((BackupJob)list.get(i));
				updateClient = true;
			}
		}
		if (updateClient) {
			ActivityLog.log(ActivityLog.INFO, this, "Profile on the server add more entries. Saving profile on the client.");
			profile.save(false);
		}
	}

	
	/**
	 * Posts uid, pwd and fileName as a UTF-8 form and returns the server's text, or "100" when the
	 * post fails.
	 */
	public final String fetchProfile(String url, String userEmail, String authInfo, String uuid) {
		String result;
		try {
			Map getParams = new HashMap();
			getParams.put("uid", userEmail);
			getParams.put("pwd", authInfo);
			getParams.put("fileName", uuid);
			SyncrifyHttpClient http = new SyncrifyHttpClient();
			result = http.postFormWithCharset(url, getParams, "UTF-8");
		} catch (IOException e) {
			ActivityLog.log(ActivityLog.ERROR, this, "Unable to fetch existing profile from the server. Ensure server is running on the other end.");
			result = "100";
		}
		return result;
	}

	@Override
	public final TransferStats getTransferStats() {
		return this.stats;
	}

	/**
	 * Starts at 433 and is changed by the settings reply of a batch or by fetchServerInfo.
	 */
	@Override
	public final int getServerBuildNumber() {
		return this.serverBuildNumber;
	}

	/**
	 * Every protocol exchange in this class opens a new connection through this helper;
	 * readTimeout is in milliseconds.
	 */
	private static HttpURLConnection openConnection(String urlStr, int readTimeout) throws IOException {
		SyncrifyHttpClient hc = new SyncrifyHttpClient();
		return hc.openWithTimeout(urlStr, 1, readTimeout);
	}

	/**
	 * Builds the batch endpoint without doubling the slash, so srv and srv/ both give
	 * srv/app?operation=br.
	 */
	private static String buildBatchUrl(String batchOwner) {
		if (batchOwner.endsWith("/")) {
			return batchOwner + "app?" + "operation" + "=" + "br";
		}
		return batchOwner + "/app?" + "operation" + "=" + "br";
	}

	/**
	 * Reads the server's info line, split on |. Token 0 is the build number, token 2 turns
	 * encryption on when it is "1", and token 3 sets the compression flag, which runBackup reads
	 * as server-to-client disabled. A reply with fewer than 3 tokens is taken as build 614 without
	 * encryption. serverBuildNumber is updated, and null is returned only on IOException.
	 */
	public final SyncOptions fetchServerInfo(String url) {
		String requestUrl = url + "/app?operation=version&st=info";
		try {
			SyncrifyHttpClient httpClient = new SyncrifyHttpClient();
			String response = httpClient.fetchString(requestUrl);
			// A null reply is handled like an empty one.
			if (response == null) {
				response = "";
			}
			TokenList tl = new TokenList(response.trim(), "|");
			SyncOptions sv = new SyncOptions();
			if (tl.size() < 3) {
				sv.setMode(614);
				serverBuildNumber = 614;
				sv.setEncryptionEnabled(false);
			} else if (tl.size() >= 3) {
				try {
					sv.setMode(Integer.parseInt(tl.getValue(0)));
					serverBuildNumber = sv.getMode();
				} catch (NumberFormatException e) {
					ActivityLog.log(ActivityLog.ERROR, this, "Invalid build number returned by the server. " + e.getMessage());
				}

				// The second value is read but not used.
				String tmp = tl.getValue(1);
				tmp.equals("1");

				tmp = tl.getValue(2);
				// Encryption is on only when token 2 is exactly "1".
				if (tmp.equals("1")) {
					sv.setEncryptionEnabled(true);
				} else {
					sv.setEncryptionEnabled(false);
				}
				
				tmp = tl.getValue(3);
				if (tmp.equals("1")) {
					sv.setCompressionEnabled(true);
				} else {
					sv.setCompressionEnabled(false);
				}
			}
			return sv;
		} catch (IOException e) {
			ActivityLog.log(ActivityLog.ERROR, this, "Unable to contact server: " + url + ". " + e.getMessage());
		}
		return null;
	}

	@Override
	public final int getLimit() {
		// Returns the number of files counted in stats.
		return this.stats.fileCount;
	}

	/**
	 * Returns the byte total from stats, not the totalBytes field, which holds a value from the
	 * batch reply.
	 */
	public final long getTotalBytes() {
		return this.stats.totalBytes;
	}

	/**
	 * Sums the transferred bytes of the collected log entries, so parts logged with 100 and 250
	 * bytes give 350; splitAndUpload uses it for the whole file's entry.
	 */
	private static long totalSize(List errorLogs) {
		long tmpSize = 0L;
		for (int i = 0; i < errorLogs.size(); i++) {
			tmpSize += ((BackupLogEntry) errorLogs.get(i)).getTransferredByteCount();
		}
		return tmpSize;
	}

	/**
	 * Reads the file list the server wrote to a temp file and processes each entry.
	 * The temp file is deleted afterwards.
	 */
	private void processFileList(BackupJob2 job, ActionResultsResponse actionResultList) throws IOException {
		// The reply's list sits in a temp file that is read back as UTF strings, one per entry.
		File infoFT = actionResultList.getTempFile();
		
		DataInputStream dis = new DataInputStream(new BufferedInputStream(new FileInputStream(infoFT)));
		String lastReadLine = null;

		// The action count sets both the loop bound and the progress denominator, and phase 5
		// makes reportProgress show a share of processed entries.
		this.totalFileCount = actionResultList.getActionCount();
		this.phase = 5;
		
		int i = 0;
		for (i = 0; i < totalFileCount; i++) {
			 if (isAbortRequested()) {
				 break;
			 }
			// Once a fatal server error has set failed, its message is written as one type 6 entry
			// and the rest of the list is skipped.
			if (failed == true) {
				BackupLogEntry lg = new BackupLogEntry();
				lg.setAbsFileName(this.errorMessage);
				lg.setBackupType(6);
				lg.setTransferredByteCount(0L);
				lg.writeTo(job.getLogWriter(), this.stats);
 				break;
			}
			try {
				lastReadLine = dis.readUTF();
			} catch (EOFException e) {
				ActivityLog.log(ActivityLog.WARN, this, "Reading temp file ended prematurely while reading file list from server.");
				break;
			}
			if (lastReadLine == null) {
				ActivityLog.log(ActivityLog.WARN, this, "Encountered a null line while reading file list from server. Will skip it.");
			} else {
				FileStatusEntry fileStatusParser = new FileStatusEntry();
				fileStatusParser.parseLine(lastReadLine);
				processFile(job, fileStatusParser);
			}
		}
		// The temp file is closed and deleted after the loop, also when the loop ended early on
		// abort or failure.
		dis.close();
		infoFT.delete();
	}

	@Override
	public final boolean isCancelled() {
		// Reports the failed flag, so a fatal server error counts as cancelled for the callers of
		// this interface.
		return failed;
	}

	@Override
	public final void addMatchingFiles(int length, boolean finished) {
		// Adds the number of files the caller reports to processedCount and refreshes the progress
		// display; finished is not used.
		processedCount += length;
		this.reportProgress();
	}

	@Override
	public final synchronized void incrementThreadCount() {
		BackupStatus.getInstance().setRunning(false);
	}

	@Override
	public final boolean isAbortRequested() {
		// Checks the abort sources in this order: the monitoring server's flag in BackupStatus, a
		// .abort file, the job's run-time limit, and finally the listener's own flag.
		if (BackupStatus.getInstance().isAbortRequested()) {
			ActivityLog.log(ActivityLog.INFO, this, "Session aborted from monitoring server");
			return true;
		}
		// Look for a "<profile>.abort" file in the settings folder, at most every 10 seconds
		boolean abortFileFound;
		// The disk is checked at most every 10,000 ms, and only when a profile is set.
		if (profile != null && System.currentTimeMillis() - this.lastAbortCheck > 10000L) {
			this.lastAbortCheck = System.currentTimeMillis();
			File abortFile = new File(ClientHome.getInstance().getHomeDir(), this.profile.getProfileName() + ".abort");
			// The abort file counts only if it can be deleted, so it stops one run and is gone for
			// the next; finding it also marks BackupStatus as aborted.
			if (abortFile.exists() && abortFile.delete()) {
				BackupStatus.getInstance().setAborted(true);
				abortFileFound = true;
			} else {
				abortFileFound = false;
			}
		} else {
			abortFileFound = false;
		}
		if (abortFileFound) {
			ActivityLog.log(ActivityLog.INFO, this, "Backup aborted using .abort file.");
			return true;
		}
		// The run-time limit comes in minutes from the batch reply; a batchStartTime of 0 or a
		// limit that is not positive turns it off. With a 90-minute limit the job aborts once
		// 5,400,000 ms have passed.
		if (batchStartTime > 0L && lastResponseCode > 0 && batchStartTime + 60000L * lastResponseCode < System.currentTimeMillis()) {
			ActivityLog.log(ActivityLog.INFO, this, "Aborting job due to server timeout");
			return true;
		}
		if (progressReporter != null) {
			return progressReporter.isBackupAborted();
		}
		return false;
	}
	
	/**
	 * Decides whether a file is skipped. System metadata files always are; otherwise the excluded
	 * paths are checked first and then the selection filter. With the exception /data/tmp, both
	 * /data/tmp and /data/tmp/x are excluded, but /data/tmpfile is not.
	 */
	private static boolean isExcludedPath(File f, List exceptions, String filterString) {
		if (BaseHttpClient.isSystemMetadataFile(f.getName())) {
			return true;
		}
		// With no exceptions and a blank filter nothing else is excluded.
		if ((exceptions == null || exceptions.size() == 0) && (filterString == null || filterString.trim().length() == 0)) {
			return false;
		}
		String currentPath = f.getAbsolutePath();

		for (int i = 0; exceptions != null && i < exceptions.size(); i++) {
			String tmp = (String) exceptions.get(i);
			// An exception that already ends in the separator is a plain prefix. Without it the
			// separator is added, so sibling names that share the prefix are not caught.
			if (tmp.endsWith(CommonUtils.FILE_SEPARATOR)) {
				if (currentPath.startsWith(tmp)) {
					return true;
				}
			} else {
				if (currentPath.startsWith(tmp +CommonUtils.FILE_SEPARATOR)) {
					return true;
				} else if (currentPath.equals(tmp)) {
					return true;
				}
			}
		}
		//
		// Check if the file is excluded by the filter
		//
		if (filterString != null && filterString.length() > 0) {
			ParamParser parser = new ParamParser();
			FileNameFilter ff = parser.parseParams(filterString, 1);
			// The filter is parsed in mode 1, and a name it rejects is excluded.
			if (!ff.accept(f.getParentFile(), f.getName())) {
				return true;
			}
		}
		return false;
	}

	@Override
	public final boolean isLocalCacheCheckEnabled() {
		return this.useLocalCache;
	}

	@Override
	public final void setMessage(int level, String msg) {

		if (showStatus && level == 1) {
			this.progressReporter.displayError(msg);
		}

		if (level >= 2) {
			this.progressReporter.displayError(msg);
		}

		if (level == 3) {
			ActivityLog.log(ActivityLog.ERROR, this, msg);
		}

		if (level == 4) {
			ActivityLog.log(ActivityLog.ERROR, this, msg);
		}
	}

	/**
	 * Maps the phase to a percentage for the listener. In phase 5 the file share is scaled into 6
	 * to 100: 50 of 200 files gives 25, which times 94/100 is 23, so 29 is sent. No files sends 6,
	 * and all files send 100.
	 */
	private void reportProgress() {
		if (this.phase == 2) {
			this.progressReporter.updatePercentComplete(1);
		} else if (this.phase == 3) {
			this.progressReporter.updatePercentComplete(3);
		} else if (this.phase == 4) {
			this.progressReporter.updatePercentComplete(5);
		} else if (this.phase == 5) {
			if (this.processedCount == 0) {
				this.progressReporter.updatePercentComplete(6);
			} else if (this.processedCount == this.totalFileCount) {
				this.progressReporter.updatePercentComplete(100);
			} else if (totalFileCount <= 0) {
				// Reached only when some files were processed but the total is unknown, so no
				// percentage is computed.
				return;
			} else {
				int percentage = (this.processedCount * 100) / this.totalFileCount;
				percentage = (percentage * 94) / 100;
				this.progressReporter.updatePercentComplete(percentage + 6);
			}
		} else if (this.phase == 0) { // Error
			// Phase 0 shows errorMessage in the status area.
			this.progressReporter.displayStatus(this.errorMessage);
		}
	}

	
	/**
	 * Reports the details of an ongoing backup operation to the local job monitor for display to the user. 
	 * 
	 * @param jobId the job id for which to report the status
	 * @param profile the job for which the client is running now
	 * @param verbose whether to trace using verbose debug setting
	 * @param jobMonitorMsgAttempts the number of prior attempts to send a message. Start with 0.
	 * If not successful after 5 attempts, makes an entry in the log to that effect.
	 */
	private void notifyJobMonitor(int jobId, ClientProfile profile, boolean verbose, int jobMonitorMsgAttempts) {

		// Job monitor messages are skipped on Linux and when the disable.messages.to.jobMonitor
		// property is "true".
		if ( OsDetector.isLinux() ) {
			return;
		}
		if ( System.getProperty("disable.messages.to.jobMonitor", "false").equals("true")) {
			return ;
		}
		/*
		 * If communication with local job monitor is not successful after five attempts, 
		 * make an entry in the log and return.
		 */
		if (jobMonitorMsgAttempts >= 5) {
			ActivityLog.instance.log(ActivityLog.ERROR, this, "Unable to communicate with local job monitor 5 consecutive times. Giving up." );
			return;
		}

		String serverUrl = profile.getServerUrlForHost(progressReporter.getPreferredHostIndex());

		VersionInfo vi = new VersionInfo(verbose, jobId, profile.getUserEmail(), serverUrl, 
				profile.getProfileName()
				);

		LocalMonitorClient lmc = new LocalMonitorClient();
		boolean msgSent = false;
		try {
			// Waits up to 3,000 ms for the local monitor. An answer with revision 0 and a path
			// starting with "Ok " marks the job as monitored.
			vi = lmc.sendMonitorRequest(vi, 3000, true);
			if ( vi.getRevision() == 0 && vi.getPath().startsWith("Ok ")) {
				BackupStatus.getInstance().setMonitored(true, jobId, profile.getProfileName());
				msgSent = true;
			} else {
				if ( verbose ) {
					ActivityLog.instance.log(ActivityLog.INFO, this, 
							"Undesired server response: " + vi.toString());
				} else {
					ActivityLog.instance.log(ActivityLog.DEBUG, "SyncrifyClientBase", 
							"Undesired server response: " + vi.toString());
				}
			}
		} catch (Throwable e) {
			if ( verbose ) {
				ActivityLog.instance.log(ActivityLog.WARN, this, 
						"Unable to communicate with local job monitor. " +
								e.getMessage());
			} else {
				ActivityLog.instance.log(ActivityLog.DEBUG, "SyncrifyClientBase", 
						"Unable to communicate with local job monitor. " +
								e.getMessage());
			}
		}
		if ( ! msgSent ) {
			// A failed attempt retries by recursion with the count raised. The callers shown start
			// at 1, so at most four attempts are made before the give-up message at 5.
			notifyJobMonitor(jobId, profile, verbose, jobMonitorMsgAttempts + 1);
		}
	}

	/**
	 * Patches a changed file on the server, appending to it when possible.
	 *  
	 * @param processedCount the total number of files processed so far
	 * @param verbose
	 * @param sourceFile
	 * @param patchFile
	 * @param serverUrl
	 * @param bi
	 * @param syncToken
	 * @throws IOException 
	 */
	private long uploadChangedFile(int processedCount, boolean verbose, File sourceFile, File patchFile, String serverUrl, 
			BlockSignatureResponse bi, long syncToken) throws IOException  {

		// The caller passes the job number as processedCount, the compression flag as verbose and
		// the file actually read, which may be an encrypted temp copy, as patchFile; sourceFile is
		// the original and only names messages.
		RsyncEngine patchCreator = new RsyncEngine();

		int blockSize = bi.getCount();
		BlockSignature[] blocks = bi.getBlocks();

		patchCreator.setStatus( FileEntryRegistry.getInstance().addEntry(patchFile) );

		// A missing signature is only reported at level 3, and the method goes on.
		if ( blocks == null ) {
			// Can not patch a file without block signature
			setMessage(3, Messages.getInstance().getString("ERROR_INVALID_BLOCKS")); 
		}
		if ( ActivityLog.instance.isEnabled("SyncrifyClientBase")) {
			ActivityLog.instance.log(ActivityLog.DEBUG, "SyncrifyClientBase", "Block size for " + sourceFile.getName() + ": " + blockSize +
					", total blocks: " + blocks.length );
		}
		Map map;

		long patchCreationStartTime = System.currentTimeMillis(); // To calculate the time spent on appending

		// Does the file support append?
		ActivityLog.instance.log(ActivityLog.DEBUG, "SyncrifyClientBase", "Check if append is applicable.");
		// The append path runs first. A result of 1 means the new tail was appended, 2 means the
		// append failed and -1 is returned, and 0 means block matching is needed.
		int appendStatus = uploadChangedFile(processedCount, verbose, patchFile, serverUrl, bi, syncToken);
		if ( appendStatus == 1 ) {
			long patchFileSize = patchFile.length();

			/*
			 * Return the number of bytes appended to the caller.
			 */
			long sentBytes = patchFileSize - bi.getTimestamp();
			if ( showStatus ) {
				long patchCreationEndTime = System.currentTimeMillis();
				setMessage(1, Messages.getInstance().getFormatted("STS_FILE_APPENDED",
						CommonUtils.formatDuration(patchCreationEndTime - patchCreationStartTime), Long.valueOf(sentBytes)) );
			}
			FileEntryRegistry.getInstance().removeEntry(patchFile);
			return sentBytes;

		}
		if ( appendStatus == 2 ) {
			return -1;
		}

		/* 	
		 * Retrieve the block signature and search the file for any of those blocks. 
		 */
		ActivityLog.instance.log(ActivityLog.DEBUG, "SyncrifyClientBase", "Will match blocks for " + sourceFile.getAbsolutePath() );
		// The server blocks are indexed by weak checksum for findMatches.
		map = patchCreator.indexByWeakChecksum(blocks);

		List sortedKeys = RsyncEngine.flattenMatches( map, (byte) 3);
		long matchStartTime = System.currentTimeMillis();

		int stage = 3; 
		String taskName = sourceFile.getName();
		MatchStatusUpdater tracker = new MatchStatusUpdater(this, taskName);
		ServerPinger pinger = null;
		// The pinger runs only when serverBuildNumber is above 492. It keeps the server session alive
		// during long matching runs.
		if ( serverBuildNumber > 492 ) {
			// The pinger gets the job number and the sync token, and the finally block stops it
			// whatever happens.
			pinger = new ServerPinger(processedCount, syncToken, serverUrl);
			pinger.start(); // Keeps pinging the server while matching
			ActivityLog.instance.log(ActivityLog.DEBUG, "SyncrifyClientBase", "Pinging the server during matching process.");
		}
		long messageSentTime;
		long sentBytes;
		try {
			ActivityLog.instance.log(ActivityLog.DEBUG, "SyncrifyClientBase", "Searching blocks on client.");
			// Progress tracking is used only for files over 73,400,320 bytes.
			patchCreator.findMatches(patchFile, map, blockSize,
					patchFile.length() > 73400320L ? tracker: null, // Only track files over 70 MB
							blocks.length, 
							false,
							true);
			stage = 4; // Matching done

			long patchCreationExpectedTime = System.currentTimeMillis();
			if ( showStatus ) {
				setMessage(1, Messages.getInstance().getFormatted("STS_MATCHING_DONE", CommonUtils.formatDuration(patchCreationExpectedTime - matchStartTime)) );
			}
			ActivityLog.instance.log(ActivityLog.DEBUG, "SyncrifyClientBase", "Matching complete.");

			messageSentTime = System.currentTimeMillis();

			// The choice uses the length of the uploaded file, not of the delta. For files longer
			// than one chunk, the delta is written to a temp file and sent in chunks; smaller ones
			// are streamed in a single request.
			if ( patchFile.length() > PartialDataChunk.maxChunkSize ) {
				stage = 5; // Synchronizing (when patch file is large)
				ActivityLog.instance.log(ActivityLog.DEBUG, "SyncrifyClientBase", 
				"Uploading patch file in multiple attempts");
				sentBytes = uploadDeltaFile(processedCount, verbose, patchFile, serverUrl, syncToken, 
						patchCreator, blockSize, map, sortedKeys);
			} else {
				stage = 6; // Synchronizing (when patch file is small)
				ActivityLog.instance.log(ActivityLog.DEBUG, "SyncrifyClientBase", 
				"Uploading patch file in single attempt");
				sentBytes = uploadPatchOnce(processedCount, sourceFile, patchFile, serverUrl, 
						syncToken, patchCreator, blockSize, map, sortedKeys);
			}
			ActivityLog.instance.log(ActivityLog.DEBUG, "SyncrifyClientBase", "Patch uploaded.");

			FileEntryRegistry.getInstance().removeEntry(patchFile);
		} catch ( IOException e) {
			ActivityLog.instance.log(ActivityLog.ERROR, this, 
					"Error while patching. SyncToken: " + syncToken + ", state: " + stage + ". " +  e.getMessage() );
			throw e ;
		} finally {
			// Runs on every exit, so the pinger is stopped and the registry entry removed even
			// when matching throws.
			if ( pinger != null ) {
				pinger.stop();
			}
			ActivityLog.instance.log(ActivityLog.DEBUG, "SyncrifyClientBase", "Pinger stopped after patching.");
			FileEntryRegistry.getInstance().removeEntry(patchFile);
		}

		/*
		 * Return the size of the patch to the caller.
		 */
		long mergeDoneTime = System.currentTimeMillis();
		if ( showStatus ) {
			setMessage(1, Messages.getInstance().getFormatted("STS_MERGING_DONE", CommonUtils.formatDuration(mergeDoneTime - messageSentTime), Long.valueOf(sentBytes)) );
		}
		return sentBytes;
	}

	/**
	 * Uploads patch file in multiple attempts
	 * @param processedCount the total number of files processed so far
	 * @param verbose
	 * @param sourceFile
	 * @param serverURI
	 * @param syncToken
	 * @param creator
	 * @param blockSize
	 * @param map
	 * @param l
	 * @return
	 * @throws IOException
	 */
	private long uploadDeltaFile(int processedCount, boolean verbose, File sourceFile, String serverURI, 
			long syncToken, RsyncEngine creator, int blockSize, Map map, List l) throws IOException {

		// An abort returns 0, which patchFile logs as a zero-byte patch.
		if ( isAbortRequested() ) {
			return 0;
		}


		File tempLogFile = TempFileManager.getInstance().newTempFile("delta");
		// The whole delta is written to a temp file first, so its size is known and it can be read
		// back in chunks.
		creator.writeDelta(sourceFile, tempLogFile, map, l, blockSize, null);

		long tempLogFileSize 	= tempLogFile.length();

		long sentBytes = 0;
		sentBytes += tempLogFileSize;

		ActivityLog.instance.log(ActivityLog.DEBUG, "SyncrifyClientBase", "Uploading delta file. Size: " + tempLogFile.length());

		int uploadStatus;
		// Protocol 6 marks these chunks as a delta, which is read from its first byte.
		try {
			// Upload the patch
			uploadStatus = sendChunks(processedCount, verbose, tempLogFile, tempLogFile, serverURI, syncToken, tempLogFileSize, 
					6, 0L);
		} catch (IOException e) {
			ActivityLog.instance.log(ActivityLog.ERROR, this, "Unable to upload delta file for " 
					+ sourceFile.getAbsolutePath() +". DeltaSize: " + CommonUtils.formatByteSize(tempLogFileSize) 
					+ ", syncToken: " + syncToken );
			throw e;
		}
		// Delete the temporary log
		tempLogFile.delete(); 

		// A chunk that failed after its retries (2) or a stop (3) gives -1, while an abort (1)
		// still returns the delta size.
		if ( uploadStatus == 2 || uploadStatus == 3 ){
			return -1; // Failed
		}
		return sentBytes;
	}

	/**
	 * Uploads patch file in single attempt
	 * @param processedCount the total number of files processed so far
	 * @param sourceFile
	 * @param patchFile 
	 * @param serverUrl
	 * @param syncToken
	 * @param patchCreator
	 * @param blockSize
	 * @param map
	 * @param sortedKeys
	 * @return
	 * @throws IOException
	 */
	private long uploadPatchOnce(int processedCount, File sourceFile, File patchFile, String serverUrl, 
			long syncToken, RsyncEngine patchCreator, int blockSize, Map map, List sortedKeys) throws IOException {
		// An abort returns 0 before any connection is opened.
		if ( isAbortRequested() ) {
			return 0;
		}

		RandomAccessFile sourceRaf = new RandomAccessFile(patchFile, "r");

		// The read timeout of 86,400,000 ms covers the time the server takes to merge the patch.
		URLConnection conn = openConnection(serverUrl, 86400000);
		OutputStream out = conn.getOutputStream();

		// The command carries the job number and the sync token, and the delta data follows
		// directly on the same stream.
		DeltaUploadCommand cpr = new DeltaUploadCommand(processedCount, syncToken);
		cpr.send(out);

		// Write the data directly on the output stream
		long sentBytes = 12 + patchCreator.writeDeltaStream(sourceFile.lastModified(), sourceRaf, out, sortedKeys, 
				patchFile.length(), null);

		InputStream iSt =conn.getInputStream();
		try { 
			ProtocolMessage bm = ProtocolMessage.readMessage(iSt, null);
			// Code 16 means the server is still merging, and waitForServerResponse polls until a
			// final reply arrives.
			if ( bm.getOperationCode() == 16 ) {
				// Waiting for response from server
				bm = waitForServerResponse( serverUrl, processedCount );
			}
			// An error reply either sets the fatal flag or makes the result -1, which patchFile
			// logs as a failure.
			if ( bm.getOperationCode() == 1 ) {

				SyncTokenMessage syncTokenMsg = (SyncTokenMessage) bm;
				setMessage(3, syncTokenMsg.getSyncToken());
				if ( syncTokenMsg.getProtocolNumber2() == 3 ) {
					errorMessage = syncTokenMsg.getSyncToken();
					failed = true;
				} else {
					sentBytes = -1;
				}
			} else if ( bm.getOperationCode() == 5 ) {

				String ignore = ((TextMessage) bm).getText();
				if ( ignore != null && ignore.length() > 0 ) {
					setMessage(1, ignore );
				}
			} else {
				setMessage(3, Messages.getInstance().getString("ERROR_INVALID_RESPONSE_FROM_SRVR"));
			}

		} catch (VelroniaException e) { 
			setMessage(3, e.getMessage() );
		}
		
		out.close();
		iSt.close();

		sourceRaf.close();
		
		return sentBytes;
	}

	/**
	 * Backs up a single entry of the file list.
	 * 
	 * @return 0 to go on, 1 if aborted, 2 if the caller should process the same entry again
	 */
	@Override
	public final int processFile(BackupJob2 bj, FileStatusEntry fse) {

		// Do not update the locking file if requested
		if ( System.getProperty("do.not.update.lock.file", "MISSING").equals("MISSING") ) {
			// The lock file is touched for every entry unless the do.not.update.lock.file property
			// is set, to any value.
			bj.getProfile().touchLockFile();
		}

		// BackupStatus gets the current path and a heartbeat for the monitor.
		BackupStatus.getInstance().setCurrentFile(fse.getPath() );
		BackupStatus.getInstance().pulse();

		if ( ActivityLog.instance.isEnabled("SyncrifyClientBase")) {
			ActivityLog.instance.log(ActivityLog.DEBUG, "SyncrifyClientBase", "Processing: " + 
					bj.getFolderToBackup() + " - " + 
					fse.getPath() + " [" + fse.getStatusText() + "] " );
		}

		// Entry paths are relative to the job's folder.
		File fileToBackup = new File(bj.getFolderToBackup(), fse.getPath() );

		// A directory listed as existing only on the server is never treated as excluded
		boolean dirBecauseFileIsMissing = false;
		if ( fileToBackup.isDirectory() && fse.getStatus() == 6 ) {
			dirBecauseFileIsMissing = true;
		}

		int statusToBeReturned;
		// Excluded entries are still counted so the percentage can reach 100, and the result
		// depends only on an abort request.
		if ( dirBecauseFileIsMissing == false && isExcludedPath(fileToBackup, bj.getExcludedFiles(), bj.getSelectionFilter())) {
			processedCount++;
			reportProgress();
			statusToBeReturned = isAbortRequested()?1:0;
		} else {
			boolean continueToNext = true;

			// Status codes from the server list: 1 same, 4 deleted, 0 invalid name, 5 server copy
			// to restore here, and 6 only on the server; any other code is uploaded.
			if ( fse.getStatus() == 1 ) { // Matches
				if ( showStatus ) {
					setMessage(1, Messages.getInstance().getFormatted("STS_MATCHED", bj.getFolderToBackup().getAbsolutePath() ));
				}
				BackupLogEntry ble = new BackupLogEntry( fse.getPath(), 2, 0 );
				ble.writeTo(bj.getLogWriter(), stats);
				stats.byteCount +=  ble.getTransferredByteCount();
				progressReporter.fileProcessed(bj.getFolderToBackup().getAbsolutePath(), fse.getStatus(), 0);

			} else if ( fse.getStatus() == 4 ) { // Deleted
				if ( showStatus ) {
					setMessage(1,  Messages.getInstance().getFormatted("STS_DELETING", fse.getPath() ));
				}
				BackupLogEntry ble = new BackupLogEntry(fileToBackup.getAbsolutePath(), 4, 0 );
				ble.writeTo(bj.getLogWriter(), stats);
				stats.byteCount +=  ble.getTransferredByteCount();
				progressReporter.fileProcessed(bj.getFolderToBackup().getAbsolutePath(), fse.getStatus(), 0);
				stats.fileCount ++;

			} else if ( fse.getStatus() == 0 ) { // Invalid name
				ActivityLog.instance.log(ActivityLog.ERROR, this, 
						fse.getPath() + " is not considered a valid file name on the server. " +
				"One possible reason for such error is an OS mismatch.");

			} else if ( fse.getStatus() == 5 && ! isWithinFolder(bj.getFolderToBackup(), fileToBackup) ) {
				ActivityLog.instance.log(ActivityLog.ERROR, this, 
						fse.getPath() + " does not resolve to a location inside " + 
						bj.getFolderToBackup().getAbsolutePath() + ". Not restoring it.");
			} else if ( fse.getStatus() == 5 ){
				// File exists but needs patching

				// Actual bytes transferred over the network
				long bytesTransferred = restoreJob( bj, fileToBackup, new File(bj.getFolderToBackup(), fse.getPath()), 
						bj.getLogWriter() ); 

				// Only a positive byte count moves on. A result of 0 or less returns 2, so the
				// caller can process the entry again.
				continueToNext = bytesTransferred > 0;

				stats.byteCount +=  bytesTransferred;

				// Update status with the amount of bytes transferred over the network
				progressReporter.fileProcessed(fileToBackup.getAbsolutePath(), fse.getStatus(), 
						bytesTransferred);

				stats.fileCount ++;

			} else if ( fse.getStatus() == 6 ) { // Exists on the server only

				// Files that exist only on the server are removed locally when the profile deletes
				// from server, after the same containment check.
				if ( bj.getProfile().isDeleteFromServer() && ! isWithinFolder(bj.getFolderToBackup(), fileToBackup) ) {
					ActivityLog.instance.log(ActivityLog.ERROR, this, 
							fse.getPath() + " does not resolve to a location inside " + 
							bj.getFolderToBackup().getAbsolutePath() + ". Not deleting it.");
				} else if ( bj.getProfile().isDeleteFromServer() ) { // Delete files?
					if ( fileToBackup.isDirectory() ) {
						CommonUtils.deleteRecursively(fileToBackup);
					} else {
						fileToBackup.delete();
					}
					ActivityLog.instance.log(ActivityLog.DEBUG, "SyncrifyClientBase", "Deleting " + fileToBackup.getAbsolutePath() + 
					". Someone other machine deleted this file. TWS is on with delete option");
					BackupLogEntry ble = new BackupLogEntry(fileToBackup.getAbsolutePath(), 4, 0 );
					ble.writeTo(bj.getLogWriter(), stats);
					stats.fileCount ++;
				}
			} else {
				ActivityLog.instance.log(ActivityLog.DEBUG, "SyncrifyClientBase", "Data holder: " + fse.getStatus());
				// File does not exist on destination

				if ( showStatus ) {
					setMessage(1, Messages.getInstance().getFormatted("STS_TRANSFERRING", fse.getPath() ));
				}

				// Status 3 means the server has a copy to compare against; every other code that
				// reaches here sends the file as new.
				continueToNext = backupSingleFile( bj, new File(bj.getFolderToBackup(), fse.getPath()),
						fse.getStatus() != 3 // Does not support append?
				); 
				ActivityLog.instance.log(ActivityLog.DEBUG, "SyncrifyClientBase", "Done remote copying file");
				stats.fileCount ++;
			}

			processedCount++;
			reportProgress();
			// An abort takes precedence over a request to repeat the entry.
			if ( isAbortRequested() ) {
				statusToBeReturned = 1; // Abort
			} else if ( ! continueToNext ) {
				statusToBeReturned = 2; // Force the caller to call this method again with the same entry.
			} else {
				statusToBeReturned = 0;
			}
		}

		/**
		 * If processing went without a problem and if this is the root path
		 * then delete the files that should not be backed up from the server.
		 */
		if ( statusToBeReturned == 0 && bj.getCurrentTopLevelFolder() == 0 && bj.getProfile().isDeleteFromServer()) {
			File f = new File( bj.getFolderToBackup(), fse.getPath());

			deleteIfMatches( bj.getRemoteServer(), bj.getProfileName(), bj.getUid(), bj.getPassword(),
					bj.getEncryptionPassword(), bj.getServerPath(), bj.getFolderToBackup().getAbsolutePath(), f, bj.getMd5OfEncryptedFile());
		}
		return statusToBeReturned;
	} 

	/**
	 * Waits for the server till it responds back. Keeps retrying until the server answers, an error or 
	 * network problem occurs, the thread is interrupted or ten hours have passed.
	 * 
	 * @param uri
	 * @param syncToken
	 * @return
	 * @throws IOException
	 * @throws VelroniaException 
	 */
	private ProtocolMessage waitForServerResponse(String uri, int syncToken) throws VelroniaException, IOException {
		// Polls every 15,000 ms with a status request of code 6 until the reply is no longer a
		// busy message (code 16).
		long startWaitTime = System.currentTimeMillis();
		int iterationCount = 0;
		while ( true ) {
			// Each poll opens a new connection with a read timeout of 600,000 ms.
			URLConnection conn = openConnection(uri, 600000); // 10 min
			OutputStream out = conn.getOutputStream();

			StatusResponse sr = new StatusResponse(syncToken, 0);
			sr.setCode( 6 );
			sr.send(out);

			InputStream iSt =conn.getInputStream();

			ProtocolMessage bm = ProtocolMessage.readMessage(iSt, null);

			out.close();
			iSt.close();

			if ( bm.getOperationCode() == 16 ) {
				if ( progressReporter != null ) {
					iterationCount++;
					progressReporter.displayStatus( Messages.getInstance().getString("STS_WAITING_FOR_RESPONSE"));
					BackupStatus.getInstance().setStatus( ((StatusResponse) bm).getMessage() + " - " + iterationCount);
				}
				// Sleep for 15 seconds and retry receiving.
				try { 
					// An interrupt returns the last busy reply instead of waiting further.
					Thread.sleep(15000); // 15 seconds
				} catch (InterruptedException e) {
					return bm;
				}
			} else {
				return bm;
			}

			/*
			 *  If still waiting for the server after 10 hours, give up
			 */
			if ( System.currentTimeMillis() > startWaitTime + 36000000 ) {
				throw new VelroniaException("Waited for server response for 10 hours. Timing out.");
			}
		}
	}

	/**
	 * Restores one server folder into restoredEntry, recursing into subfolders when the target is
	 * recursive, and tallies results in a SyncCounter. Each file restored, copied or skipped
	 * raises the count, and each failure raises the total.
	 */
	private SyncCounter pullFiles(int processedCount, int dirCount, 
			String serverUrl, ClientProfile profile, File mirrorEntry, File restoredEntry, 
			RestoreOptions restoreTarget, DataOutputStream dos, FilenameFilter filter) {

		ServerRequestClient requestClient = new ServerRequestClient();

		// A blank URL falls back to the host returned by getServerUrlForHost(-1).
		if ( serverUrl == null || serverUrl.trim().length() == 0 ) {
			serverUrl = profile.getServerUrlForHost(-1);
		}
		// The profile entry that owns mirrorEntry supplies the local root and the server path used
		// to compute this folder's server path.
		BackupJob istd = profile.findIncludedByLocalPath(mirrorEntry.getAbsolutePath());
		String serverFolderPath = ClientProfile.relativePathFor(istd.getPath(), istd.getServerPath(), restoredEntry );

		try {
			String resultStr = requestClient.fetchFileList(serverUrl, profile.getProfileName(), profile.getUserEmail(), 
					profile.getWorkingPassword(), profile.getUserEmail(), serverFolderPath, false, true);
			List files = requestClient.parseLines(resultStr);
			FileStatus[] fsArray = (FileStatus[]) files.toArray(new FileStatus[0]);

			SyncCounter sc = new SyncCounter();

			// Go for one entry at a time
			for ( int i=0; i< fsArray.length; i++ ) {
				if ( progressReporter.isBackupAborted() ) {
					break;
				}
				File fileToRestore = new File( restoredEntry, fsArray[i].getFileName() );
				// Names that resolve outside the target folder are counted as failures and
				// skipped.
				if ( ! isWithinFolder(restoredEntry, fileToRestore) ) {
					ActivityLog.instance.log(ActivityLog.ERROR, this, 
							fsArray[i].getFileName() + " does not resolve to a location inside " + 
							restoredEntry.getAbsolutePath() + ". Skipping it.");
					sc.incrementTotal();
					continue;
				}
				
				/**
				 *  Check for the file filters. This is filter by name
				 */
				if ( filter != null ) {
					// Files that the plugin's name filter rejects are skipped without being
					// counted.
					if ( ! filter.accept(fileToRestore.getParentFile(), fileToRestore.getName() )) {
						continue; // skip this one. It is ignorable.
					}
				}
				// Subfolders recurse with the same settings, and without recursive restore they
				// are ignored.
				if ( fileToRestore.isDirectory() || fsArray[i].isFolder() ) {
					if ( restoreTarget.isRecursive() ) {
						SyncCounter childSc = pullFiles( processedCount, dirCount+1, serverUrl, // Recursive call
								profile, mirrorEntry, fileToRestore, restoreTarget, dos, filter);
						sc.add(childSc);
					}
				} else {
					progressReporter.displayStatus(Messages.getInstance().getFormatted(
							"STS_RESTORING_ALONE",  fileToRestore.getName() ));

					String startMessage ="Restoring " + fsArray[i].getPath(); 
					/**
					 * Inform the server about restoring something. Only done if the server version is on par;
					 * failures are logged but do not stop the restore.
					 */
					if ( serverBuildNumber >= 711 ) {
						// Servers from build 711 get a start message naming the file; a network
						// error here is logged and the restore goes on.
						String m = startMessage;
						try {
							// Send a message to the server that restore process started.
							String uri = buildBatchUrl(serverUrl);
							HttpURLConnection conn = openConnection(uri, 60000);
							TokenMessage msg = new TokenMessage(processedCount, 0);
							
							msg.setToken(m);
							msg.setClientVersion(BuildInfo.getInstance().getBuildNumber());
							
							msg.send(conn.getOutputStream()); // writes into the output stream of HttpURLConnection
							
							InputStream iSt = conn.getInputStream();
							ProtocolMessage response = ProtocolMessage.readMessage(iSt, null);
							if ( response.getOperationCode() == 1 ) {
								setMessage(3, ((SyncTokenMessage) response).getSyncToken());
							}
						} catch (MalformedURLException e) {
							ActivityLog.instance.log(ActivityLog.ERROR, this, "Unable to ping server with message. URL is not correct: " + e.getMessage() );
						} catch (IOException e) {
							ActivityLog.instance.log(ActivityLog.ERROR, this, "Unable to ping server with message due to a network problem. " + e.getMessage() );
						}
					}
					
					int copyStatus = 0;

					
					// The path below the original folder is kept: original /data and file
					// /data/a/b.txt give /a/b.txt, which becomes /r/a/b.txt when restoring to /r.
					String relativePath = fileToRestore.getAbsolutePath().substring(
							restoreTarget.getOriginalFolderPath().length());
					File restoredFile = null;
					if ( restoreTarget.isRestoreFolderChanged() ) {
						// Restore files to the specified location
						restoredFile = new File( restoreTarget.getRestoreFolderPath(), relativePath );
					} else {
						// Restore files to the original location
						restoredFile = fileToRestore;
					}

					
					// When the server entry already matches the local file, downloadFileVersion
					// only looks at older versions or a local copy.
					if (fsArray[i].matchesLocalFile(fileToRestore, profile.getTimeZoneOffset())) {
						copyStatus = downloadFileVersion(fileToRestore, profile, istd, dos, restoredFile, 
								fsArray[i], restoreTarget, true);
					} else {
						copyStatus = downloadFileVersion(fileToRestore, profile, istd, dos, restoredFile, fsArray[i], 
								restoreTarget, false );
					}
					// Results 1, 2 and 3 all count as done, and only 0 is a failure.
					if ( copyStatus != 0 ) { // No errors
						sc.incrementCount();
					} else {
						sc.incrementTotal();
					}
				}
			}
			return sc;
		} catch (IOException e) {
			// A failed listing returns a counter built with 1.
			ActivityLog.instance.log(ActivityLog.ERROR, this, 
					"Unable to pull files from the server. " + e.getMessage() );
			return new SyncCounter(1);
		}
	}

	/**
	 * Logs that this file is currently being transferred.
	 * @param fileName
	 * @param bj
	 */
	@Override
	public final void onFolderFailed(String fileName, BackupJob2 bj) {
		// Writes a type 6 failure entry with zero bytes for the given name to the job log.
		BackupLogEntry ble = new BackupLogEntry( fileName, 6, 0 );
		ble.writeTo( bj.getLogWriter(), stats );
	}

	/**
	 * Marks this client as failed.
	 * @param message
	 */
	@Override
	public final void reportError( String message ) {
		// Stores the message and sets failed, which stops every loop that checks that flag.
		errorMessage = message;
		failed = true;
	}


	/**
	 * Canonical paths resolve .. and links. The separator is added before the prefix test, so
	 * /data2 is not inside /data. An IOException counts as outside.
	 */
	private static boolean isWithinFolder(File baseFolder, File file) {
		try {
			String basePath = baseFolder.getCanonicalPath();
			String filePath = file.getCanonicalPath();
			String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
			return filePath.equals(basePath) || filePath.startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Removes the entries marked temporary. The loop runs backwards so that a removal does not
	 * shift entries still to be visited.
	 */
	private static void removeCompletedEntries(ClientProfile profile) {
		for ( int i=profile.getIncludedObjects().size() -1; i>=0; i-- ) {
			if ( profile.getIncludedObjects().get(i).isTemporary() ) {
				profile.getIncludedObjects().remove(i);
			}
		}
	}	

	private static long MAX_FILE_PART_SIZE = Long.parseLong(System.getProperty("max.file.part", "1099511627776"));	// 1 TB (1024 * 1024 * 1024 * 1024)

	/** Downloads file from the server and stores in the client */
	private boolean downloadFile(ClientProfile profile, File file, File folderFile, String filePath, DataOutputStream os) {
		
		// Downloads one server file with the dnwa operation into folderFile, deleting any existing
		// file first. It returns false with a log entry when that delete fails, when the user
		// aborts, or on any error.
		filePath = filePath.replace('\\', '/');
		
		String url = profile.getServerUrlForHost(-1) + "/app";
		Map paramMap = new HashMap();
		paramMap.put("operation", "dnwa");
		paramMap.put("fn", profile.getProfileName() + "$" + filePath);
		paramMap.put("uid", profile.getUserEmail());
		paramMap.put("pwd", profile.getWorkingPassword());

		HttpExchange res = null;
		try {
			// The labeled block is left as soon as the old file is deleted; an existing file that
			// cannot be removed ends the call with false.
			delete: {
				if (folderFile.exists()) {
					if (folderFile.delete()) {
						break delete;
					}
					String text = Messages.getInstance().getFormatted("ERROR_CANNOT_DELETE_B4_RESTORE", folderFile.getAbsolutePath(), file.getAbsolutePath());
					// The entries written by this method pass null instead of stats to writeTo.
					new BackupLogEntry(text, 6, 0L).writeTo(os, null);
					return false;
				}
			}

			SyncrifyHttpClient client = new SyncrifyHttpClient();
			res = client.postFormExchange(url, paramMap, 60000);
			
			File folderParent = folderFile.getParentFile();
			if (!folderParent.exists()) {
				if (!folderParent.mkdirs()) {
					ActivityLog.instance.log(ActivityLog.ERROR, this, "Unable to create folder structure for " + folderFile.getParentFile());
				}
			}
			
			FileOutputStream fos = new FileOutputStream(folderFile);
			int i = 0;
			long totalLength = 0;
			byte buf[] = new byte[4096];
			long marker = 0;
			while ((i = res.getInputStream().read(buf)) != -1) {
				totalLength += i;
				if (i > 0) {
					fos.write(buf, 0, i);
				}
				marker++;
				// The abort check runs after every read, and an aborted download leaves the
				// partial file on disk.
				if (progressReporter.isBackupAborted()) {
					String text = Messages.getInstance().getString("STS_RESTORE_ABORTED");
					new BackupLogEntry(text, 6, 0L).writeTo(os, null);
					fos.close();
					return false;
				}
				// Progress is shown every 50 reads of up to 4,096 bytes each.
				if (marker % 50 == 0) {
					progressReporter.displayError(Messages.getInstance().getFormatted("STS_RESTORING", file.getName(), CommonUtils.formatByteSize(totalLength)));
				}
			}
			fos.close();
			res.getInputStream().close();
			res.getWriter().close();

			return true;
		} catch (Throwable e) {
			String text = Messages.getInstance().getFormatted("ERROR_UNABLE_TO_RESTORE", file.getAbsolutePath(), e.getMessage());
			new BackupLogEntry(text, 6, 0L).writeTo(os, null);
			ActivityLog.instance.log(ActivityLog.ERROR, "SyncrifyClientBase", text);
			return false;
		}
	}

	/**
	 * Restores a file from the server, sending a file patch command when the
	 * local file is not empty. job must not be <code>null</code> or an
	 * exception will occur
	 *
	 * @return the restored file size, or a negative value on failure
	 */
	private long restoreJob(BackupJob2 job, File localFile, File tmpFile, DataOutputStream os) {
		// Restore flow: an empty or newly created local file, or a job of type 2, is downloaded
		// whole. Otherwise the local file's block signatures are sent to the server, which answers
		// with change data that is patched in.
		String profileName = job.getProfileName();
		String uid = job.getUid();
		String password = job.getPassword();
		String scopePath = job.getServerPath();
		File folderFile = job.getFolderToBackup();
		String serverUrl = job.getRemoteServer();
		String serverUrlPart = buildBatchUrl(serverUrl);
		String encryptionKey = job.getEncryptionPassword();

		// The value stays -2 when the reply is neither change data (14) nor an error (1), or
		// carries an unknown change count.
		long totalBytesSent = -2;

		if (progressReporter != null) {
			progressReporter.displayError("Restoring " + localFile.getAbsolutePath());
		}
		
		boolean encrypt = (encryptionKey != null && encryptionKey.trim().length() > 0);

		// A missing file is created empty so that the whole-file branch below handles it.
		if (!localFile.exists()) {
			try {
				if (localFile.getParentFile() != null) {
					localFile.getParentFile().mkdirs();
				}
				localFile.createNewFile(); // First create a zero byte file
			} catch (IOException e) {
				ActivityLog.instance.logWithCause(ActivityLog.ERROR, "SyncrifyClientBase", "Unable to create: " + localFile.getAbsolutePath() + ". " + e.getMessage(), e);
				String text = localFile.getAbsolutePath() + " - " + Messages.getInstance().getString("ERROR_CREATING_LOCAL_FILE");
				new BackupLogEntry(text, 6, 0L).writeTo(os, stats);
				return -2L;
			}
		} else {
			// An existing file is encrypted in place first, so its blocks can be compared with the
			// encrypted server copy.
			if (encrypt) {
				if (!encryptFile(localFile, encryptionKey, os)) {
					return -3;
				}
			}
		}

		// Empty local files and jobs of type 2 are restored whole
		if (localFile.length() == 0L || job.getBackupType() == 2) {
			long bytesRestored;
			// The whole file is downloaded; with a key it is then decrypted, and a type 8 entry
			// records the bytes.
			if ((bytesRestored = restoreFile(job, localFile)) >= 0L) {
				if (encrypt) {
					if (!decryptRestoredFile(localFile, encryptionKey, os, job.getProfile())) {
						return -3;
					}
				}
				new BackupLogEntry(localFile.getAbsolutePath(), 8, bytesRestored).writeTo(os, stats);
			} else if (bytesRestored < 0L) {
				String message = Messages.getInstance().getFormatted("ERROR_UNABLE_TO_RESTORE", localFile.getAbsolutePath(), "");
				new BackupLogEntry(message, 6, 0L).writeTo(os, stats);
			}
			return bytesRestored;
		}

		// The local file is not empty: ask the server for a patch against it
		try {
			RsyncEngine differ = new RsyncEngine();
			// The block size is derived from the local length, passed as both arguments.
			int blockSize = RsyncEngine.computeBlockSize(localFile.length(), localFile.length());
			FileEntryRequest msg;
			(msg = new FileEntryRequest(job.getJobNumber(), 0L)).setUserId(uid);
			msg.setPassword(password);
			msg.setProfileName(profileName);
			msg.setSessionId(job.getJobNumber());
			// The block size travels in the sequence field of the request.
			msg.setSequence(blockSize);
			// An MD5 of the whole local file goes with the request.
			String checksum = DigestUtils.computeMd5(localFile);
			msg.setChecksum(checksum);
			msg.setFileInfo(scopePath, folderFile, localFile, tmpFile, true);
			URLConnection conn;
			// Read timeout of 18,000,000 ms (five hours) for the server to build the patch.
			OutputStream out = (conn = this.openConnection(serverUrlPart, 18000000)).getOutputStream();
			msg.write(out);
			// The returned pieces must be kept, because patchFile needs the same pieces and block
			// size that the server saw.
			BlockSignature[] pieces = msg.transferParts(out, localFile, differ, blockSize);
			InputStream in;
			// The response is read before out is closed.
			ProtocolMessage protocolResponseMessage = ProtocolMessage.readMessage(in = conn.getInputStream(), null);
			out.close();
			in.close();

			// A code 14 reply carries a change count: 2 means patch data follows, 3 means the
			// files already match, and 1 means there is nothing to do.
			if (protocolResponseMessage.getOperationCode() == 14) {
				ChangeDataRequest changeResponse;
				if ((changeResponse = (ChangeDataRequest) protocolResponseMessage).getChangeCount() == 2) {
					// This branch needs serverBuildNumber of at least 435; the field starts at 433.
					if (localFile.length() == 0L && this.serverBuildNumber >= 435) {
						// If the server facilitated sending the full zero
						// byte file then we don't have to run expensive restore
						// algorithm
						// just save the file and move on
						localFile.delete();
						// Without a change file, an empty file is created.
						if (changeResponse.getChangeFile() == null) {
							localFile.createNewFile();
						} else {
							changeResponse.getChangeFile().renameTo(localFile);
						}
						totalBytesSent = localFile.length();
						// The revision field supplies the modification time set on the restored
						// file.
						localFile.setLastModified(changeResponse.getRevision());
						restoreOwnership(job.getProfile().getProfileFile(), localFile);
					} else {
						// Now we need to use Differ object to restore the
						// actual file
						// The patch is rebuilt into a temp file from the pieces sent in the
						// request. If deleting the original or renaming the temp file fails, this
						// is only logged. The restored size is still reported and the patch file
						// is still deleted.
						tmpFile = TempFileManager.getInstance().createTempFile("sync", false, null);
						// Combines the local blocks, with the same pieces and block size that were
						// sent to the server, and the server's change file into a new temp file.
						differ.patchFile(pieces, blockSize, changeResponse.getChangeFile(), localFile, tmpFile);
						// The original is deleted before the rename, and a failure at either step
						// is only logged.
						if (!localFile.delete()) {
							ActivityLog.instance.log(ActivityLog.ERROR, this, "Could not delete the original file on client. Could not restore.");
						} else {
							if (!tmpFile.renameTo(localFile)) {
								ActivityLog.instance.log(ActivityLog.ERROR, this, "Unable to rename patched temp file to the actual file.");
							} else {
								restoreOwnership(job.getProfile().getProfileFile(), localFile);
								localFile.setLastModified(changeResponse.getRevision());
							}
						}
						// The length of the change data is what went over the network, and it is
						// returned as the byte count.
						totalBytesSent = changeResponse.getChangeLength();
						changeResponse.getChangeFile().delete();
					}
					// A type 5 entry records the restored size in the job's log.
					new BackupLogEntry(localFile.getAbsolutePath(), 5, totalBytesSent).writeTo(job.getLogWriter(), stats);
				} else if (changeResponse.getChangeCount() == 3) {
					// Matching files get a type 2 entry, the server's time and a byte count of 0,
					// which processFile treats as not moving on.
					new BackupLogEntry(localFile.getAbsolutePath(), 2, 0L).writeTo(job.getLogWriter(), stats);
					localFile.setLastModified(changeResponse.getRevision());
					totalBytesSent = 0;
				} else if (changeResponse.getChangeCount() == 1) {
					totalBytesSent = 0;
				}
			} else if (protocolResponseMessage.getOperationCode() == 1) {
				// A server error text is logged, a type 6 entry goes to the given stream and -1 is
				// returned.
				String errCode = ((SyncTokenMessage) protocolResponseMessage).getSyncToken();

				ActivityLog.instance.log(ActivityLog.ERROR, this, "Unable to patch " + localFile.getAbsolutePath() + " due to a server-side error: " + errCode);

				new BackupLogEntry(localFile.getAbsolutePath(), 6, 0L).writeTo(os, stats);
				totalBytesSent = -1L;
			}
		} catch (IOException e) {
			// Network and protocol failures return -1, but the finally block still decrypts and
			// can turn the result into -3.
			ActivityLog.instance.log(ActivityLog.ERROR, this, "Unable to restore " + localFile.getAbsolutePath() + " - " + e.getMessage());
			return -1L;
		} catch (VelroniaException e) {
			ActivityLog.instance.log(ActivityLog.ERROR, this, "Unable to restore " + localFile.getAbsolutePath() + " - " + e.getMessage());
			return -1L;
		} finally {
			// Runs on every exit from the try, including the IOException and VelroniaException
			// returns. Returning -3 here replaces whatever value the try or catch was returning.
			if (encrypt) {
				if (!decryptRestoredFile(localFile, encryptionKey, job.getLogWriter(), job.getProfile())) {
					return -3;
				}
			}
			ActivityLog.instance.log(ActivityLog.DEBUG, "SyncrifyClientBase", "Processing finished for: " + localFile.getAbsolutePath() + ", job number: " + job.getJobNumber());
		}
		return totalBytesSent;
	}	

	/**
	 * Restores one file for a profile. An aborted run returns false at once. When the source and
	 * target are the same existing file, it is patched in place through restoreEncrypted;
	 * otherwise it is downloaded and decrypted. In the shown callers, transferPasswordHash is the
	 * profile's encryption key.
	 */
	public final boolean restoreFile(final ClientProfile profile, File localFile, File folderFile, String filePath, DataOutputStream os, BackupJob fileDescription, String transferPasswordHash) {		
		if (progressReporter.isBackupAborted()) {
			return false;
		}
		if (localFile.equals(folderFile) && folderFile.exists()) {
			return restoreEncrypted(profile, localFile, os, fileDescription, transferPasswordHash);
		} 
		return downloadAndDecrypt(profile, localFile, folderFile, filePath, os, transferPasswordHash);
	}

	private boolean downloadAndDecrypt(final ClientProfile profile, File localFile, File folderFile, String filePath, DataOutputStream os, String transferPasswordHash) {
		
		// Order: download, optional decryption, then a server listing that sets the timestamp; a
		// type 8 entry records the final size.
		progressReporter.displayError(Messages.getInstance().getFormatted("STS_RESTORING", localFile.getName(), "0"));
		boolean success = downloadFile(profile, localFile, folderFile, filePath, os);
		boolean encrypt = (transferPasswordHash != null && transferPasswordHash.length() > 0);
		// Decryption is skipped after an abort, after a failed download, and when no key is given.
		if (!progressReporter.isBackupAborted() && success && encrypt) {
			progressReporter.displayError(Messages.getInstance().getFormatted("STS_DECRYPTING", localFile.getName()));
			
			// We need to decrypt this file
			FileEncryptor fileEncryptor = new FileEncryptor();

			File decryptedFile = new File(folderFile.getAbsolutePath() + ".decrypted");
			try {
				fileEncryptor.process(folderFile, decryptedFile, transferPasswordHash, false);
				// The downloaded encrypted file is removed before the decrypted one takes its
				// name.
				folderFile.delete();
				if(!decryptedFile.renameTo(folderFile)) {
					String text = "Failed to rename " + decryptedFile.getAbsolutePath() + " to " + folderFile.getAbsolutePath();
					ActivityLog.instance.log(ActivityLog.ERROR, this, text);
					BackupLogEntry backupLogEntry = new BackupLogEntry(text, 6, 0L);
					backupLogEntry.writeTo(os, null);
				}
			} catch (IOException ioe) {
				ActivityLog.instance.log(ActivityLog.ERROR, this, "Unable to decrypt file after downloading it from the server. " + ioe.getMessage());
				String errorMessage = Messages.getInstance().getString("ERROR_DECRYPTING_AFTR_DOWNLOAD");
				BackupLogEntry backupLogEntry = new BackupLogEntry(errorMessage, 6, 0L);
				backupLogEntry.writeTo(os, null);
			} catch (VelroniaException ae) {
				// VelroniaException codes other than 2 are not logged here.
				if (ae.getCode() == 2) {
					ActivityLog.instance.log(ActivityLog.ERROR, this, folderFile.getAbsolutePath() + " has been downloaded from the server, but the encryption password is incorrect. You will have to manually decrypt the file using Encryption/Decryption tool");
					String errorMessage = Messages.getInstance().getFormatted("ERROR_DECRYPTING_PWD_INCORRECT", folderFile.getAbsoluteFile());
					BackupLogEntry backupLogEntry = new BackupLogEntry(errorMessage, 6, 0L);
					backupLogEntry.writeTo(os, null);
				}
			}
		}

		// The result here is the download result; decryption problems are reported only through
		// log entries.
		if (success) {
			ServerRequestClient serverRequestClient = new ServerRequestClient();
			try {
				String profileName = profile.getProfileName();
				String response;
				// Lists the single file on the server; a null reply or one starting with "ERROR: "
				// leaves the timestamp unchanged.
				if ((response = serverRequestClient.fetchFileList(profile.getServerUrlForHost(-1), profileName, profile.getUserEmail(), profile.getWorkingPassword(), profile
						.getEncryptionKey(), filePath, false, false)) != null
						&& !response.startsWith("ERROR: ")) {
					FileStatus fileStatus;
					long lmt = (fileStatus = new FileStatus(response.trim())).getLastModified();
					long serverSize = fileStatus.getSize();
					// The server's modification time is shifted by the time zone offset of a profile built from the name
					ClientProfile tmpProfile = new ClientProfile(profileName);
					// A size mismatch only produces a warning.
					if (folderFile.length() != serverSize) {
						ActivityLog.instance.log(ActivityLog.WARN, this, "The size of the restored file does not match with the server. Server size: " + serverSize + ", client size: " + folderFile.length());
					}
					restoreOwnership(profile.getProfileFile(), folderFile);
					folderFile.setLastModified(lmt + tmpProfile.getTimeZoneOffset());
				} else {
					ActivityLog.instance.log(ActivityLog.ERROR, this, "Wanted to fetch file list to set LMD, but an error was returned");
				}
			} catch (IOException ioe) {
				ActivityLog.instance.log(ActivityLog.ERROR, this, "Unable to set last modified date of the file after restore. " + ioe.getMessage());

			} catch (SyncException ae) {
				ActivityLog.instance.log(ActivityLog.ERROR, this, "Unable to set last modified date of the file after restore. Cannot parse server response. " + ae.getMessage());
			}
			progressReporter.displayError(Messages.getInstance().getFormatted("STS_RESTORED_SUCCESS", localFile.getName()));
			BackupLogEntry backupLogEntry = new BackupLogEntry(folderFile.getAbsolutePath(),
					8, folderFile.length());
			backupLogEntry.writeTo(os, null);
		} else {
			progressReporter.displayError(Messages.getInstance().getFormatted("STS_RESTORED_FAILURE", localFile.getName()));
		}
		return success;	
	}

	/**
	 * Patches an existing local file from the server inside its own batch. It encrypts the file in
	 * place when there is a key, finds the profile entry holding it and opens a server-to-client
	 * batch. It then runs restoreJob, ends the batch with model 2 and decrypts again.
	 * fileFromServer, when given, is first added to the profile's included objects.
	 */
	public final boolean restoreEncrypted(ClientProfile profile, File localFile, DataOutputStream os, BackupJob fileFromServer, String transferPasswordHash) {
		
		if (fileFromServer != null) {
			profile.getIncludedObjects().add(fileFromServer);
		}

		// Encrypt the file
		boolean encrypt = (transferPasswordHash != null && transferPasswordHash.length() > 0);
		long lmt = -2;
		String originalName = localFile.getAbsolutePath();
		File restoreTo = localFile;
		// The in-place encryption keeps the file's own timestamp, so the later comparison sees the
		// original date.
		if (encrypt && localFile.exists()) {
			lmt = localFile.lastModified();
			FileEncryptor fileEncryptor = new FileEncryptor();

			File encryptedFile = new File(originalName + ".encrypted");
			try {
				fileEncryptor.process(localFile, encryptedFile, transferPasswordHash, true);
				// The plain file is deleted before the encrypted one takes its name; a failure at
				// either step returns false with an entry.
				if (!localFile.delete()) {
					String errorMessage = Messages.getInstance().getFormatted("ERROR_UNABLE_TO_DELETE", originalName);
					BackupLogEntry backupLogEntry = new BackupLogEntry(errorMessage, 6, 0L);
					backupLogEntry.writeTo(os, null);
					return false;
				} else {
					if(!encryptedFile.renameTo(localFile)) {
						String errorMessage = Messages.getInstance().getFormatted("ERROR_UNABLE_TO_RENAME", originalName);
						BackupLogEntry backupLogEntry = new BackupLogEntry(errorMessage, 6, 0L);
						backupLogEntry.writeTo(os, null);
						return false;
					} else {
						// Keep the original modification time on the encrypted file
						localFile = new File(originalName);
						localFile.setLastModified(lmt);
					}
				}
			} catch (Throwable e) {
				String errorMessage = Messages.getInstance().getFormatted("ERROR_UNABLE_TO_ENCRYPT", originalName, e.getMessage());
				BackupLogEntry backupLogEntry = new BackupLogEntry(errorMessage, 6, 0L);
				backupLogEntry.writeTo(os, null);
				ActivityLog.instance.log(ActivityLog.ERROR, this, "Unable to encrypt " + originalName + ". Error - " + e.getMessage());
				return false;
			}
		}

		boolean success = false;

		// Get our hands on the file
		BackupJob rootFileEntry = null;
		// A file not held by any profile entry can still be restored when it sits directly in a
		// root directory, in which case a new entry is made for it.
		if ((rootFileEntry = profile.findIncludedHolder(localFile)) == null) {
			if(CommonUtils.isRootDirectory(localFile.getParentFile())) {
				rootFileEntry = new BackupJob(localFile.getAbsolutePath(), "", "");
			}
		}

		if (rootFileEntry == null) {
			ActivityLog.instance.log(ActivityLog.ERROR, this, "Unable to find the selected file in the profile. Cannot continue.");
		} else {
			// Send this file as a batch request
			int numBackupRequests = 0;
			// Opens a batch for one folder with the server-to-client flag, direction 2 and no
			// deletion; any result that is not negative continues.
			if ((numBackupRequests = sendBackupRequest(
				profile.getServerUrlForHost(progressReporter.getPreferredHostIndex()), profile.getUserEmail(), profile.getWorkingPassword(), 1,
				profile.getEncryptionKey(), profile.getProfileName(), profile.getVersionsToKeep(), profile.getTimeZoneOffset(), profile.getBackupType(), null, true,
				2, false)) >= 0 ) {

				// Now restore the file
				File targetFile = new File(rootFileEntry.getPath());
				long bytesTransferred = 0;
				// The new BackupJob2 gets the owning entry's path and server path, from which
				// restoreJob works out the file's server location.
				if ((bytesTransferred = restoreJob(new BackupJob2(this.serverBuildNumber, profile, numBackupRequests, true, profile.getUserEmail(),
						profile.getWorkingPassword(), profile.getProfileName(), targetFile, profile.getServerUrlForHost(progressReporter.getPreferredHostIndex()), "", rootFileEntry.getServerPath(), 
						null, os, profile.getEncryptionKey(), "", targetFile, false, false, -1, profile.getDirection(), profile.getBackupType(), false),
						localFile, restoreTo, os)) < 0) {
					// A negative result is logged and reported to the server as 0 bytes.
					ActivityLog.instance.log(ActivityLog.ERROR, this, "Unable to restore " + localFile.getAbsolutePath());
					bytesTransferred = 0;
				}
				// The batch is closed with model 2, the byte count, the user email and the profile
				// name.
				sendBatchEnd(2, numBackupRequests, profile.getServerUrlForHost(progressReporter
						.getPreferredHostIndex()), bytesTransferred, profile.getUserEmail(),
						profile.getProfileName());
				success = true;
			}
		}

		if (encrypt && localFile.exists()) {
			// Decrypt the file
			FileEncryptor fileEncryptor = new FileEncryptor();

			File decryptedFile = new File(originalName + ".decrypted");
			try {
				// The time is read again after the restore, so the decrypted file keeps the
				// restored date.
				lmt = localFile.lastModified();
				fileEncryptor.process(localFile, decryptedFile, transferPasswordHash, false);
				if (!localFile.delete()) {
					String errorMessage = Messages.getInstance().getFormatted("ERROR_UNABLE_TO_DELETE", originalName);
					BackupLogEntry backupLogEntry = new BackupLogEntry(errorMessage, 6, 0L);
					backupLogEntry.writeTo(os, null);
					return false;
				} else {
					if(decryptedFile.renameTo(localFile)) {
						localFile = new File(originalName);
						localFile.setLastModified(lmt);
					} else {
						String errorMessage = Messages.getInstance().getFormatted("ERROR_UNABLE_TO_RENAME", originalName);
						BackupLogEntry backupLogEntry = new BackupLogEntry(errorMessage, 6, 0L);
						backupLogEntry.writeTo(os, null);
						return false;
					}
				}
			} catch (IOException e) {
				String errorMessage = Messages.getInstance().getFormatted("ERROR_UNABLE_TO_ENCRYPT", originalName, e.getMessage());
				BackupLogEntry backupLogEntry = new BackupLogEntry(errorMessage, 6, 0L);
				backupLogEntry.writeTo(os, null);
				ActivityLog.instance.log(ActivityLog.ERROR, this, "Unable to encrypt " + originalName + ". Error - " + e.getMessage());
				return false;
			} catch (VelroniaException e) {
				// Code 2 is reported as a wrong password. For other codes the partial output is
				// deleted and the method goes on to return its earlier result.
				if (e.getCode() == 2) {
					ActivityLog.instance.log(ActivityLog.ERROR, this, "File " + originalName + " was encrypted using a different password. You will have to manually decrypt it using the correct password.");
					String errorMessage = Messages.getInstance().getFormatted("ERROR_DECRYPTING_PWD_INCORRECT", originalName);
					BackupLogEntry backupLogEntry = new BackupLogEntry(errorMessage, 6, 0L);
					backupLogEntry.writeTo(os, null);
					return false;
				}
				decryptedFile.delete();
			}
		}
		return success;
	}

	/**
	 * Runs a backup for the given profile.
	 * @return the counters of this run
	 */
	public final SyncCounter runBackup( ClientProfile profile, File selectedFile, File previousFile, RestoreOptions restoreTarget, StringBuffer errorMessage, RestorePlugin pl ){
		SyncCounter totalCounter;
		File readinessLog;
		DataOutputStream resultFileStream;
		int jobNumber;
		String doneMessage;
		
		// Restore run: checks the server, opens a server-to-client batch and pulls files with
		// pullFiles. It then runs a plugin restore step when everything went cleanly, ends the
		// batch and reports the counts. It requires server mode 211 or later.
		long startTime	= System.currentTimeMillis();
		
		// Stored so that isAbortRequested can find this profile's .abort file.
		this.profile = profile;
		
		// Get the version of the server
		SyncOptions syncOptions = fetchServerInfo( profile.getServerUrlForHost( progressReporter.getPreferredHostIndex()));
		if ( syncOptions == null ){
			errorMessage.append(Messages.getInstance().getString("ERROR_UNEXPECTED_RESP_FROM_SERVER"));
			return new SyncCounter();
		}
		if ( syncOptions.getMode() < 211 ){
			errorMessage.append(Messages.getInstance().getString("ERROR_FEATURE_NOT_SUPPORTED"));
			return new SyncCounter();
		}
		
		readinessLog = null;
		resultFileStream = null;

		try {
			// Entries for this run go to a temp session log that the listener receives for
			// viewing; if it cannot be created the stream stays null.
			readinessLog = TempFileManager.getInstance().newTempFile("sLog");
			resultFileStream = new DataOutputStream(new BufferedOutputStream( new FileOutputStream( readinessLog )));			
		} catch (IOException e) {
			ActivityLog.instance.log(ActivityLog.ERROR, this, e.getMessage(),e);			
		}
		

		// Check the server license
		new ServerRequestClient();
		// The license check uses the click operation.
		String url = ServerRequestClient.buildOperationUrl( profile.getServerUrlForHost( progressReporter.getPreferredHostIndex()), "click");

		if ( !sendProfile( url )){
			errorMessage.append( "Server license is invalid/incomplete" );
			return new SyncCounter(); 
		}

		BackupStatus.getInstance().setRunning(true);
		// The result of the batch request is used as the job number for pulling files and for
		// ending the batch.
		jobNumber = sendBackupRequest(profile.getServerUrlForHost( progressReporter.getPreferredHostIndex()), profile.getUserEmail(), 
				profile.getWorkingPassword(), profile.getIncludedObjects().size(), profile.getEncryptionKey(), profile.getProfileName(), 0, 
				profile.getTimeZoneOffset(), profile.getBackupType(), resultFileStream, true, 2, false );

		progressReporter.setLogFile(readinessLog);
		
		BackupStatus.getInstance().setServerBuild(this.serverBuildNumber);

		// Starts from the selected file as the mirrored entry and previousFile as the folder to
		// restore; the empty URL makes pullFiles use the default host.
		totalCounter = pullFiles(jobNumber, 0, "", profile, selectedFile, previousFile, restoreTarget, resultFileStream
				, ( pl == null ? null : pl.getFileFilter()) );
		
		// Tear down the plugin once the transfer is clean
		boolean isCleans = totalCounter.isClean();
		// Only a clean result runs the plugin's restore step, and its failure is written as a type
		// 6 entry.
		if (isCleans) {
			if ( pl != null ){
				StringBuffer causeOfProblem = new StringBuffer();
				progressReporter.displayError( Messages.getInstance().getFormatted( "STS_RESTORING_ALONE", 
						pl.getSubPath()));
				if(pl.performRestore( 
						2, 
						RestorePlugin.ResultStatus.TDS_UNKNOW, 
						causeOfProblem, 
						SyncrifyClient.getInstance() ) == false) {
					ActivityLog.instance.log(ActivityLog.ERROR, this, "Unable to run plugin teardown. Error: " + causeOfProblem.toString());
					BackupLogEntry logger = new BackupLogEntry(causeOfProblem.toString(), 6, 0L);
					logger.writeTo(resultFileStream, stats);
				}
			}
		}

		// Close the log file
		try {
			resultFileStream.close();
		} catch (IOException e) {
			ActivityLog.instance.log(ActivityLog.ERROR, "SyncrifyClientBase", e.getMessage(), e );
		}

		BackupStatus.getInstance().setRunning(false);

		// We are done with backup
		long totalTime = System.currentTimeMillis() - startTime;
		doneMessage = Messages.getInstance().getFormatted("STS_BACKUP_DONE", CommonUtils
				.formatDuration( totalTime ) );
		progressReporter.displayError( doneMessage );
		// The batch is ended with model 2 and 0 bytes.
		sendBatchEnd(2, jobNumber, profile.getServerUrlForHost( progressReporter.getPreferredHostIndex()), 0L, profile.getUserEmail(), profile
				.getProfileName());

		if ( retryCount == 1 ){	
			long previousValue = totalBytes;
			System.currentTimeMillis();
		}
		
		try {
			// Any exception from the listener is logged, so the counter is still returned.
			progressReporter.restoreCompleted(totalCounter.getCount(), totalCounter.getTotal(), totalTime, readinessLog );
		} catch ( Throwable t ){
			ActivityLog.instance.log(ActivityLog.ERROR, this, t.getMessage(), t);
		}
		
		return totalCounter;
	}


	/**
	 * Backs up every included object of the profile for the given job.
	 * @return false if the job could not start or stopped early
	 */
	private boolean backupJob( int jobNumber, ClientProfile profile, DataOutputStream resultFileStream, File previousFile, File selectedFile,
			File previousDir, boolean userIsStartUp ) {

		// Backs up all included entries of a started batch. It applies the retry and age rule,
		// runs plugin setup and backs up each entry in order. Afterwards it runs plugin teardown,
		// closes the session log, reports success or failure, sends the summary and ends the
		// batch. runBackup passes the exclusion file as previousFile, the inclusion file as
		// selectedFile and the session log file as previousDir.
		File file				= null;
		boolean proceedOn		= true;
		boolean logErrorMsg		= false;
		String serverRelPath; // Path of the item on the server
		String flags;
		String errorMsg;

		// Local caching is not combined with deleting files after backup.
		if ( useLocalCache && profile.isDeleteAfterBackupActive()){
			ActivityLog.instance.log(ActivityLog.INFO, this, "Cannot use local cache since Delete File After Backup is enabled.");
			useLocalCache = false;
		}
		
		if ( this.useLocalCache ){
			ActivityLog.instance.log(ActivityLog.INFO, this, "Using local cache" );
		}


		// A job number that is not positive means the batch did not start, and nothing runs.
		if (jobNumber > 0) {
			BackupStatus.getInstance().setFolderCount(profile.getIncludedObjects().size());

			// Refuse the job with a logged notice when these checks apply to a profile using
			// encryption, versions, two-way sync or plugins
			if ( retryCount < 2 && totalBytes <= (System.currentTimeMillis() - 30L * 24L * 60L * 60L * 1000L) ){
				if ( profile.hasEncryptionKey() || profile.getVersionsToKeep() > 0 || profile.isBidirectional() 
						|| profile.getPlugins().size() > 0 ){
					errorMsg = Messages.getInstance().getString( Messages.getErrorKey( 4 ));
					ActivityLog.instance.log(ActivityLog.INFO, this, errorMsg);
					BackupLogEntry limitLogger = new BackupLogEntry(errorMsg, 6, 0L);
					limitLogger.writeTo( resultFileStream, stats );
					errorMessage = errorMsg;
					// Marking the error skips the folder loop below and shows the message instead.
					logErrorMsg = true;
				}
			}
			
						
			if (!logErrorMsg){
				// Plugin setup can add entries to the included list, so it runs before the loop
				// reads the list's size.
				runPlugins(profile, selectedFile, true, RestorePlugin.ResultStatus.TDS_UNKNOW, 	resultFileStream);

				for (int i = 0; i < profile.getIncludedObjects().size(); i++) {
					BackupStatus.getInstance().setCurrentFolder(i + 1, profile.getIncludedObjects().get(i).getPath());
					file = new File(profile.getIncludedObjects().get(i)
							.getPath());
					// With two-way sync a missing entry is created as an empty directory or file
					if (file.exists() == false) {
						if (profile.isBidirectional()) {
							if (profile.getIncludedObjects().get(i).getServerPath() != null
									&& profile.getIncludedObjects().get(i).getServerPath().length() != 0) {
								// An entry with a server path becomes a folder. Without one, an
								// empty file is created with a time of 1,000 ms after the epoch.
								file.mkdirs();
							} else {
								try {
									file.createNewFile();
									file.setLastModified(1000L);
								} catch (IOException e) {
								}
							}
						}
					}
					if (file.exists() == false) {
						errorMsg = Messages.getInstance().getFormatted(
								"ERROR_FILE_NOT_FOUND", file.getAbsolutePath() );
						ActivityLog.instance.log(ActivityLog.ERROR, this, errorMsg);
						BackupLogEntry syncLogger = new BackupLogEntry(errorMsg, 6, 0L);
						syncLogger.writeTo( resultFileStream, stats );
						continue;
					}
					// Excluded top-level paths are skipped, and so is every entry once an abort is
					// requested.
					if ( profile.getExcludedObjects().contains(file.getAbsolutePath())
							|| isAbortRequested() ) {
						continue;
					}

					// When previousFile is set, only single-file entries and the entry equal to
					// selectedFile are backed up.
					if ( !( profile
							.getIncludedObjects().get(i).isSingleFile())
							&& previousFile != null
							&& !file.equals(selectedFile)) {
						ActivityLog.instance.log(ActivityLog.DEBUG, "SyncrifyClientBase", "Skipping " + file.getAbsolutePath() + ". Selected file does not belong in this top-level folder");
						continue;
					}

					// These fields are refreshed per entry because backupFileOrDirectory reads
					// them when it builds its jobs.
					deleteFromServer = profile.isDeleteFromServer();
					bidirectional = profile.isBidirectional();

					serverRelPath = profile.getIncludedObjects().get(i).getServerPath();
					flags = profile.getIncludedObjects().get(i)
							.getSelectionFilter();
					// Additional tags
					if ( extraTags != null && extraTags.trim().length() > 0 ){
						if ( flags.length() == 0 ){
							flags = extraTags;
						} else {
							flags += "|" + extraTags;
						}
					}

					// A blank server path of a folder gets a generated unique name, which is saved
					// in the profile so later runs reuse it.
					if (file.isDirectory()
							&& (serverRelPath == null || serverRelPath.trim()
									.length() == 0)) {
						// A directory entry without a server path gets a generated one
						serverRelPath = ClientProfile.uniqueServerPath(file, profile
								.getIncludedObjects());
						ActivityLog.instance.log(ActivityLog.WARN, this, "Value for serverPath is blank for "
										+ file.getAbsolutePath()
										+ ". Will generate a name for this parameter. "
										+ serverRelPath
										+ ". Profile has been modified");
						profile
								.getIncludedObjects().get(i).setServerPath(serverRelPath);
						profile.save( false );
					}

					progressReporter.updateCurrentlyRunningBackupIndex(i);
					profile.touchLockFile();
					// Arguments go by position. backupFileOrDirectory receives the server URL as
					// targetDirectory, the encryption key in its serverUrl slot and the flags in
					// its encryptionKey slot. It also receives the time-zone offset as backupMode,
					// i + 1 as compressionLevel, previousFile as listFileFromServer, the direction
					// as skipMode and the backup type as skipLagMode.
					if ( !backupFileOrDirectory(profile, 
							jobNumber, 
							profile.isCompressFilesValue(), 
							profile.getUserEmail(), 
							profile.getWorkingPassword(), 
							profile.getProfileName(), 
							file, 
							profile.getServerUrlForHost( progressReporter.getPreferredHostIndex()), 
							serverRelPath, 
							profile.getExcludedObjects(), 
							resultFileStream, 
							profile.getEncryptionKey(), 
							flags, 
							profile.isUseVss(), 
							profile.getTimeZoneOffset(), 
							i + 1, 
							previousFile, 
							profile.getDirection(),
							profile.getBackupType(),
							userIsStartUp ) ) {
						proceedOn = false;
						break;
					}
					// A fatal server error stops the remaining entries and shows its message.
					if (failed) {
						proceedOn = false;
						progressReporter.displayStatus(errorMessage);
						break;
					}
				}
				runPlugins(profile, selectedFile, false, RestorePlugin.ResultStatus.TDS_UNKNOW,	resultFileStream);

				// Temporary entries are removed from the profile after the loop.
				removeCompletedEntries( profile );
				
			} else {
				proceedOn = false;
				progressReporter.displayStatus(errorMessage);
			}

			// The session log is flushed and closed before the summary, so the zipped copy below
			// is complete.
			if (resultFileStream != null) {
				try {
					resultFileStream.flush();
					resultFileStream.close();
				} catch (IOException e) {
				}
			}
						
			profile.touchLockFile();
			
			// Success is judged only by the error count in stats, and codes 101 and 102 go to the
			// schedule check.
			if ( stats.errorCount == 0 ){
				new ScheduleFeatureCheck().reportSuccess( 
						101,
						"Backup for job number " + jobNumber + " finished successfully."
						);			
			} else {
				new ScheduleFeatureCheck().reportFailure( 
						102,
						"Backup for job number " + jobNumber + " finished with " + stats.errorCount + " error(s)"
						);			
			}
			
			ActivityLog.instance.log(ActivityLog.DEBUG, "SyncrifyClientBase", "Total files: " + stats.fileCount +", Total bytes: " + stats.totalBytes );
						
			// Send the log file to the server
			progressReporter.displayError( Messages.getInstance().getString("STS_GENERATING_SUMMARY"));
			String serverUrl = profile.getServerUrlForHost( progressReporter.getPreferredHostIndex());
			
			// Summaries are only sent at version 540 or later
			if ( this.serverBuildNumber >= 540 ){
				try {
					long nextRun;
					
					nextRun = profile.nextRunDelay(System.currentTimeMillis()); 
					
					// Delays below -10 are sent as 0.
					if ( nextRun < -10L ){
						nextRun = 0L;
					}
					
					// Zip the log and send it along
					if ( aborted ){
						File summaryFile = TempFileManager.getInstance().createTempFile( "rsum", true, ".zip" );
						ZipArchiver zipArchiver = new ZipArchiver( summaryFile.getAbsolutePath(), true );
						zipArchiver.disableFullPaths( true );
						zipArchiver.addFile( previousDir.getAbsolutePath());
						zipArchiver.finish();
					
						ActivityLog.instance.log(ActivityLog.DEBUG, "SyncrifyClientBase", "Sending backup summary to the server along with the log.");
						sendBackupSummary( jobNumber, serverUrl, summaryFile, nextRun );
						summaryFile.delete();
					} else {
						ActivityLog.instance.log(ActivityLog.DEBUG, "SyncrifyClientBase", "Sending backup log summary to the server WITHOUT the log.");
						sendBackupSummary( jobNumber, serverUrl, (File) null, nextRun );						
					}
					ActivityLog.instance.log(ActivityLog.DEBUG, "SyncrifyClientBase", "Summary sent");
				} catch (Throwable t ){
					ActivityLog.instance.log(ActivityLog.ERROR, this, "Unable to create a zipped file containing backup summary. " + t.getMessage());
				}
			}
			// Ending the batch is retried once if it fails.
			if ( !sendBatchEnd(1, jobNumber, profile.getServerUrlForHost( progressReporter.getPreferredHostIndex()), stats.totalBytes, profile.getUserEmail(), profile.getProfileName())){
				ActivityLog.instance.log(ActivityLog.INFO, this, "Unable to send end job request to the server. Will try again.");
				sendBatchEnd(1, jobNumber, profile.getServerUrlForHost( progressReporter.getPreferredHostIndex()), stats.totalBytes, profile.getUserEmail(), profile.getProfileName());
			}
			
		} else {
			proceedOn = false;
		}
		return proceedOn;
	}


	/**
	 * Runs the setup or the teardown step of each enabled plugin of the profile.
	 * 
	 * @param previousFile if not null, only the plugin with this name is run
	 * @param setup true for setup, false for teardown
	 */
	private void runPlugins( ClientProfile planList, File previousFile, boolean setup, 
										RestorePlugin.ResultStatus quitStatus, DataOutputStream writeLog ) {
		boolean status;
		BackupJob fileEntry;
		StringBuffer causeOfProblem;
		String errMessage;
		BackupLogEntry syncLogger;

		// Each enabled plugin runs in list order; with previousFile set, only the plugin whose
		// sub-path equals that file's name runs.
		for ( int i = 0; i < planList.getPlugins().size(); i++ ) {
			causeOfProblem 	= new StringBuffer();

			if( !planList.getPlugins().get(i).isEnabled()){
				continue;
			}

			if ( previousFile != null ){
				if ( !previousFile.getName().equals(planList.getPlugins().get(i).getSubPath()) ){
					continue;
				}
			} 
			
			if ( progressReporter != null ){
				progressReporter.displayError( Messages.getInstance().getFormatted( "STS_PROCESSING", 
						planList.getPlugins().get(i).getSubPath()));
			}
			
			if( setup == true ) {
				// Setup at direction 0 runs the plugin's backup and, on success, adds its holder
				// entry. For other directions the holder entry is added without running the
				// plugin.
				if ( planList.getDirection() == 0 ){  
					causeOfProblem.setLength(0);
					status = planList.getPlugins().get(i).performBackup( planList, planList.getDirection(), 
									causeOfProblem, 
									this.progressReporter, this.serverBuildNumber);
					if( status ) {
						fileEntry = planList.getPlugins().get(i).buildHolder();
						if ( fileEntry != null ){
							planList.getIncludedObjects().add( fileEntry );
						}
					} 
					else {
						errMessage = Messages.getInstance().getFormatted("ERROR_UNABLE_TO_BACKUP", 
								planList.getPlugins().get(i).getSubPath(), causeOfProblem.toString());
						ActivityLog.instance.log(ActivityLog.ERROR, this, errMessage);
						syncLogger = new BackupLogEntry(errMessage, 6, 0L);
						syncLogger.writeTo( writeLog, stats );
					}
				}
				else {
					fileEntry = planList.getPlugins().get(i).buildHolder();
					if ( fileEntry != null ){
						planList.getIncludedObjects().add( fileEntry );
					}
					
				}
			}
			else {
				// Teardown runs the plugin's restore step with the given result status and logs a
				// type 6 entry on failure.
				causeOfProblem.setLength(0);
				status = planList.getPlugins().get(i).performRestore( 
						planList.getDirection(), quitStatus, causeOfProblem, 
						this.progressReporter);
				if( status == false ) {
					errMessage = Messages.getInstance().getFormatted("ERROR_UNABLE_TO_RESTORE", 
							planList.getPlugins().get(i).getSubPath(), causeOfProblem.toString());
					ActivityLog.instance.log(ActivityLog.ERROR, this, "Unable to restore for plugin: " + errMessage );
					syncLogger = new BackupLogEntry(errMessage, 6, 0L);
					syncLogger.writeTo( writeLog, stats );
				}
			}
		}
	}

	/**
	 * Sends the given files to the server, one request per file.
	 * 
	 * @param files the entries to send
	 * @param doExcludes absolute paths to skip
	 * @param dirList collects the warnings returned by the server
	 * @return false if a request failed
	 */
	private boolean sendFilesToServer(int jobId, List files,
			List doExcludes, ClientProfile prof, StringBuffer dirList) {
		URLConnection urlConn;
		OutputStream outwardDataLine;
		InputStream inwardDataLine;
		ProtocolMessage message;
		SeedingRequest request;

		// Sends one seeding request per included entry, each over its own connection, and collects
		// the server's text replies. The first exception stops the loop with its message in
		// errorMessage. A job id that is not positive sends nothing and returns true.
		String urlStr = buildBatchUrl(prof
				.getServerUrlForHost( this.progressReporter.getPreferredHostIndex()));
		File file;
		String serverPath;
		boolean proceedOn = true;

		if (jobId > 0) {
			for (int i = 0; i < files.size(); i++) {
				file = new File(((BackupJob) files.get(i)).getPath());
				if (doExcludes.contains(file.getAbsolutePath())) {
					continue;
				}
				deleteFromServer = prof.isDeleteFromServer();
				bidirectional = prof.isBidirectional();
				serverPath = ((BackupJob) files.get(i)).getServerPath();

				// Each request uses a read timeout of 86,400,000 ms.
				try {
					urlConn = openConnection( urlStr,
							86400000 );

					outwardDataLine = urlConn.getOutputStream();

					// Each request names the local folder, its server path, the job and the
					// credentials.
					request = new SeedingRequest(jobId);
					request.setFolder(file, serverPath);
					request.setJobNumber(jobId);
					request.setPassword(prof.getWorkingPassword());
					request.setProfileName(prof.getProfileName());
					request.setRootFolder(file);
					request.setUserId(prof.getUserEmail());
					request.send(outwardDataLine);

					inwardDataLine = urlConn.getInputStream();

					message = ProtocolMessage.readMessage(inwardDataLine, null);
					outwardDataLine.close();
					inwardDataLine.close();

					// Text replies (code 5) are logged and appended to dirList, each followed by
					// CRLF.
					if (message.getOperationCode() == 5) {
						ActivityLog.instance.log(ActivityLog.INFO, this, ((TextMessage) message)
										.getText());
						dirList.append(
								((TextMessage) message).getText())
								.append("\r\n");
					}

				} catch (Throwable e) {
					this.errorMessage = e.getMessage();
					proceedOn = false;
					break;
				}
			}
		}
		return proceedOn;
	}

	/**
	 * Zips the given log file and sends it to the server as a restore summary.
	 * 
	 * @param message the server address part used to build the request URL
	 * @param rsumFile the log file to zip and send
	 */
	public final void sendRestoreSummary( String userIdValue, String password, long backupId,
										String message, File rsumFile, int type, long newestFileTime ){
		URLConnection 			urlConn;
		OutputStream 			outwardDataLine;
		InputStream 			inwardDataLine;
		ProtocolMessage			msg = null;
		String					urlStr; 
		SummaryFileTransfer 	request;
		
		try {
			// Zips the log file without full paths into a temp .zip, sends it with the restore
			// summary and then deletes the zip whatever the send result was.
			File summaryFile = TempFileManager.getInstance().createTempFile( "rsum", true, ".zip" );
			ZipArchiver zipArchiver = new ZipArchiver( summaryFile.getAbsolutePath(), true );
			zipArchiver.disableFullPaths( true );
			zipArchiver.addFile( rsumFile.getAbsolutePath());
			zipArchiver.finish();
			ActivityLog.instance.log(ActivityLog.DEBUG, "SyncrifyClientBase", "Sending backup summary to the server along with the log.");

			urlStr = buildBatchUrl( message );
			try {
				urlConn = openConnection( urlStr, 3600000 );			
				outwardDataLine = urlConn.getOutputStream();
				// Fields are filled by position: backupId becomes the start time, password goes
				// into the profile-name field, userIdValue into the user name and type into the
				// error count.
				request = new SummaryFileTransfer( 0, 0L );
				request.setStartTime( backupId );
				request.setProfileName( password );
				request.setUserName( userIdValue );
				request.setErrorCount( type );
				request.setSummaryTime( newestFileTime );
				request.setSummaryFile( summaryFile );

				// Send the agent build number to servers at version 626 or later
				if ( serverBuildNumber >= 626 ){
					request.setClientVersion( BuildInfo.getInstance().getBuildNumber());
				}
				
				request.send( outwardDataLine );			
				inwardDataLine = urlConn.getInputStream();
				msg = ProtocolMessage.readMessage( inwardDataLine, null );
				
				outwardDataLine.close();
				inwardDataLine.close();

				if ( msg.getOperationCode() == 5 ){
					ActivityLog.instance.log(ActivityLog.DEBUG, "SyncrifyClientBase", ((TextMessage)msg).getText());
				} else 	if ( msg.getOperationCode() == 1 ){
					TextMessage msgTxt = (TextMessage)msg;
					ActivityLog.instance.log(ActivityLog.WARN, "SyncrifyClientBase", "Unable to send restore summary to the server. " + msgTxt.getText() );
				}
				
			} catch (Throwable e) {
				ActivityLog.instance.log(ActivityLog.ERROR, this, "Unable to send restore summary to the server - " , e );
			}
			summaryFile.delete();
			ActivityLog.instance.log(ActivityLog.DEBUG, "SyncrifyClientBase", "Summary sent");
		} catch (Throwable t) {
			ActivityLog.instance.log(ActivityLog.ERROR, this, "Unable to create a zipped file containing backup summary. " + t.getMessage());
		}
	}

	
	/**
	 * Sends the backup summary of a job to the server.
	 * 
	 * @param message the server address part used to build the request URL
	 * @param logFile the zipped log, may be null
	 */
	private void sendBackupSummary( int jobId, String message, File logFile, long newestFileTime){
		String				urlStr;
		URLConnection 			urlConn;
		OutputStream 			outwardDataLine;
		InputStream 			inwardDataLine;
		ProtocolMessage			msg = null;
		BackupSummaryRequest	request;

		urlStr = buildBatchUrl( message );
		
		try {
			// Sends the totals from stats, the optional zipped log and the next-run value, with a
			// read timeout of 3,600,000 ms.
			urlConn = this.openConnection( urlStr, 3600000 );			
			outwardDataLine = urlConn.getOutputStream();
			
			request = new BackupSummaryRequest( jobId, 0L );
			request.setTotalBytes( stats.totalBytes );
			request.setFileCount( stats.fileCount);
			request.setErrorCount( stats.errorCount );
			request.setSummaryFile( logFile );
			
			// Send the agent build number to servers at version 626 or later
			if ( serverBuildNumber >= 626 ){
				request.setClientVersion( BuildInfo.getInstance().getBuildNumber());
			}
			
			// Servers before build 795 receive -1 instead of the next-run value.
			if ( serverBuildNumber >= 795 ){
				request.setSummaryTime( newestFileTime );
			} else {
				request.setSummaryTime( -1L );
			}
			
			request.send( outwardDataLine );			
			inwardDataLine = urlConn.getInputStream();
			msg = ProtocolMessage.readMessage( inwardDataLine, null );
			
			outwardDataLine.close();
			inwardDataLine.close();

			if ( msg.getOperationCode() == 5 ){
				ActivityLog.instance.log(ActivityLog.DEBUG, "SyncrifyClientBase", ((TextMessage)msg).getText());
			}  
		} catch ( ConnectException e ){ 
			phase = 0;
			errorMessage = Messages.getInstance().getFormatted("ERROR_UNABLE_TO_CONNECT_FIREWALL",
					message );
			setMessage( 3, errorMessage );			
		} catch (MalformedURLException e) {
			errorMessage = Messages.getInstance().getFormatted( "ERROR_UNABLE_TO_CONNECT_SHOW_ERROR",
					e.getMessage() );						
			phase = 0;
			reportProgress();
			ActivityLog.instance.log(ActivityLog.ERROR, this, "Unable to connect to the server.", e);			
		} catch (IOException e) {
			errorMessage = Messages.getInstance().getFormatted( "ERROR_UNABLE_TO_CONNECT_SHOW_ERROR",
					e.getMessage() );			
			phase = 0;
			reportProgress();
			ActivityLog.instance.log(ActivityLog.ERROR, this, "Unable to connect to the server.", e);			
		}
	}
	
	/**
	 * Same as the eight-argument sendEmail with the last two values left null.
	 */
	protected final boolean sendEmail( String url, 
							String uid, 
							String pwd, 
							String rc, 
							String subject, 
							String body ){
		return sendEmail( url, uid, pwd, rc, subject, body, null, null );
	}

	/**
	 * Asks the server to send an email and returns true only when it answers ok, ignoring case and
	 * surrounding spaces. The body is cut to 8,388,608 characters with a truncation note. An
	 * attachment with its name, and rc, are sent only when given.
	 */
	protected final boolean sendEmail(final String url, final String uid, final String pwd, final String rc, final String subject, final String body,final String attach, final String attachFilename){
		Map<String,String> map = new HashMap<String, String>(5);
		map.put("uid", uid);
		map.put("pwd", pwd);
		map.put("subject", subject);
		if(attach != null && attach.length()>0){
			map.put("at", attach);
			map.put("atfn", attachFilename);
		}
		// The limit counts characters: a body of 9,000,000 characters keeps the first 8,388,608
		// and adds CRLF and the note.
		if(body.length() > 8 * 1024 * 1024){
			map.put("body", body.substring(0, 8 * 1024 * 1024) + "\r\n"+Messages.getInstance().getString("LM_DATA_TRUNCATED"));
		}else{
			map.put("body", body);
		}
		if(rc != null && rc.length()> 0){
			map.put("rc", rc);
		}

		String response;
		try {
			response = new SyncrifyHttpClient().postFormAsString(url, map);
		} catch (IOException e) {
			// A network error becomes the response text, so it is logged below as an error.
			response = "Unable to contact server to send email. " + e.getMessage();
		}
		if(response == null){
			ActivityLog.LOG.log(ActivityLog.ERROR, this, "Unable to send email. Server returned null");
		}else if(response.trim().equalsIgnoreCase("ok")){
			ActivityLog.LOG.log(ActivityLog.INFO, this, "Backup log sent to server.");
			return true;
		}else{
			ActivityLog.LOG.log(ActivityLog.ERROR, this, response);
		}
		return false;
	}

	public final void setBidirectional(boolean bidirectional){
		this.bidirectional = bidirectional;
	}

	/**
	 * Waits the configured retry delay; zero or a negative value skips the wait. The constructor
	 * calls it, and so does each retry of a chunk or an initial copy.
	 */
	private void sleepBeforeRetry(){
		final int sleepMillis = com.velronia.syncrify.common.ClientProfile.getInstance().getSleepTimeBeforeRetrying();
		if(sleepMillis <= 0){
			return;
		}
		ActivityLog.LOG.log(ActivityLog.INFO, this, "Sleeping for " +sleepMillis + " ms. SleepTimeBeforeRetrying is set to "+sleepMillis);
		CommonUtils.sleepQuietly(sleepMillis);
	}

	/**
	 * Runs a backup for the given profile.
	 */
	public final boolean runBackup(ClientProfile profile, File exclusionFile,File inclusionFile, boolean force) {

		// Backup run: applies the direction rules, then checks the server version and license and
		// uploads the profile. It then starts the batch, runs backupJob and reports completion. An
		// earlier failure skips the work but still reports completion.
		long startTime = System.currentTimeMillis();
		this.profile = profile;
		// Clears the error flag left by a previous run on this instance.
		failed = false;

		progressReporter.updateCurrentlyRunningBackupIndex(-1);
		SyncOptions opt = fetchServerInfo(profile.getServerUrlForHost(progressReporter.getPreferredHostIndex()));
		serverToClientDisabled  	= opt != null? opt.isCompressionEnabled(): false; // the reply's fourth token: Server-to-Client disabled on the server

		// Direction 2 is server to client, 0 is client to server
		if(( com.velronia.syncrify.common.ClientProfile.getInstance().isClientToServerOnly() || serverToClientDisabled) && (profile.getDirection() == 2)){
			ActivityLog.LOG.log(ActivityLog.WARN, this, "Forcefully changing direction from ServerToClient to ClientToServer.");
			// Client-to-server-only clients, and servers that turned server-to-client off, force
			// direction 0.
			profile.setDirection(0);
		}


		// Version of Syncrify server must be >= 710 if we need to honor the 'delete files after backup' request.
		if(opt != null && opt.getMode() < 710 && profile.isDeleteFilesAfterBackup()){
			profile.setDeleteFilesAfterBackup(false);
			ActivityLog.LOG.log(ActivityLog.INFO, this, "Delete file after backup is on but the server build number is less than 710. Disabling this feature.");
		}

		if(profile.isDeleteFilesAfterBackup()){
			// The feature also needs isDeleteAfterBackupEnabled. When it is on, deleting from the
			// server and VSS are turned off, since the log messages state that neither is used
			// with delete from client.
			if(!profile.isDeleteAfterBackupEnabled()){
				ActivityLog.LOG.log(ActivityLog.WARN, this, "deleteFilesAfterBackup is enabled but EnableDeleteAfterBackup.txt is not found. Will disable it.");
				profile.setDeleteFilesAfterBackup(false);
			}else{
				if(profile.isDeleteFromServer()){
					ActivityLog.LOG.log(ActivityLog.INFO, this, "Forcefully disabling DeleteFromServer since delete from client is enabled.");
					profile.setDeleteFromServer(false);
				}
				if(profile.isUseVss()){
					ActivityLog.LOG.log(ActivityLog.INFO, this, "Cannot use VSS when delete from client is enabled");
					profile.setUseVss(false);
				}
			}
		}

		// Never true, so this check is effectively disabled. Direction 1 is two-way sync.
		if(System.currentTimeMillis() == -1L
				&&  1==profile.getDirection() &&  profile.isDeleteFromServer()){
			profile.setDeleteFromServer(false);
			ActivityLog.LOG.log(ActivityLog.WARN, this, "Both 'Two-way sync' as well as 'Delete files from server' are checked. They cannot be checked at the same time. Files won't be deleted from the server.");
		}

		int jobNumber = 0;

		// Session log for this run
		File sessionLogFile = null;
		DataOutputStream sessionLog = null;
		try {
			sessionLogFile = TempFileManager.getInstance().newTempFile("sLog");
			sessionLog = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(sessionLogFile)));
		} catch (IOException e) {
			ActivityLog.LOG.log(ActivityLog.ERROR, this, e.getMessage(),e);
		}
		final String forProfile = " Could not run backup for "+profile.getProfileName();

		// The server must answer the version query with 6.
		if(!checkServerVersion(profile.getServerUrlForHost(progressReporter.getPreferredHostIndex()))){
			failed = true;
			new ScheduleFeatureCheck().reportError(200, "Unable to connect to server: " + profile.getServerUrlForHost(progressReporter.getPreferredHostIndex()) +"."+forProfile);
		}

		ServerRequestClient sr = new ServerRequestClient();
		// The license check posts to the click operation.
		if(!failed && !sendProfile(sr.buildOperationUrl(profile.getServerUrlForHost(progressReporter.getPreferredHostIndex()), "click"))){
			failed = true;
			new ScheduleFeatureCheck().reportError(201, "Server ran out of licenses." +forProfile);
		}


		// Two-way profiles first take in the folders listed by the server's copy of the profile.
		if(!failed && profile.isBidirectional()){
			addServerProfileEntries(profile);
		}

		try {
			if(!failed){
				// 0: failed, 1: sent, 2: authentication failed, 3: rejected by the server
				int pushResult;
				// Server-to-client runs do not upload the profile and count as sent.
				if(profile.getDirection() == 2){
					// Server to client: the profile is not uploaded
					pushResult = 1;
				}else{
					String uploadUrl = ServerRequestClient.buildOperationUrl(profile.getServerUrlForHost(progressReporter.getPreferredHostIndex()), "uppr");
					String profileData = profile.readProfileXml();
					// With an encryption key, a copy of the profile is saved with the key replaced
					// by "Hidden " and the key's hashCode, and that text is uploaded. The finally
					// block puts the real key back even if saving fails.
					if(profile.hasEncryptionKey()){
						// Upload a copy of the profile in which the encryption password is replaced
						String encryptionPassword = profile.getEncryptionKey();
						profile.setEncryptionKey("Hidden " + encryptionPassword.hashCode());
						try {
							File profileFile = TempFileManager.getInstance().newTempFile("prof");
							profile.saveToFile(profileFile.getAbsolutePath());
							profileData = CommonUtils.readFile(profileFile);
							profileFile.delete();
						} finally {
							profile.setEncryptionKey(encryptionPassword);
						}
					}
					Map<String,String> map = new HashMap<String, String>(5);
					map.put("uid", profile.getUserEmail());
					map.put("pwd", profile.getWorkingPassword());
					map.put("fileName", profile.getServerFileName());
					map.put("data", profileData);
					// Uploads the profile text with the uppr operation. ok is accepted, - means
					// authentication failed, and anything else is logged.
					String response = new SyncrifyHttpClient().postFormAsString(uploadUrl, map);
					if(response == null){
						ActivityLog.LOG.log(ActivityLog.ERROR, this, "Unable send profile to server. Server returned null");
						pushResult = 0;
					}else if(response.trim().equalsIgnoreCase("ok")){
						pushResult = 1;
					}else if(response.trim().equals("-")){
						errorMessage = "Authentication failed. Ensure email and password are correctly specified.";
						phase = 0;
						ActivityLog.LOG.log(ActivityLog.ERROR, this, errorMessage);
						errorMessage = Messages.getInstance().getString("ERROR_AUTH_FAILED");
						reportProgress();
						pushResult = 2;
					}else{
						ActivityLog.LOG.log(ActivityLog.ERROR, this, "Unable to send profile to server. " + response);
						pushResult = 3;
					}
				}
				// Only an authentication failure stops the run; a null or rejected upload is
				// logged and the backup goes on.
				if(pushResult == 2){
					failed = true;
					new ScheduleFeatureCheck().reportError(202, "Authentication failed" +forProfile);
				}
			}
		} catch (IOException e) {
			ActivityLog.LOG.log(ActivityLog.ERROR, this, "Unable to send profile data to the server. "+e.getMessage());
		}

		BackupStatus.getInstance().setRunning(true);

		if(!failed){
			// Starts from the profile setting; the batch reply can switch caching on, and the
			// check below can switch it off again.
			useLocalCache = profile.isUseClientCache();
			// Now send backup request to the server
			jobNumber = sendBackupRequest(
					profile.getServerUrlForHost(progressReporter.getPreferredHostIndex()),
					profile.getUserEmail(),
					profile.getWorkingPassword(),
					profile.getIncludedObjects().size(),
					profile.getEncryptionKey(),
					profile.getProfileName(),
					profile.getVersionsToKeep(),
					profile.getTimeZoneOffset(),
					profile.getBackupType(),
					sessionLog, 
					2 == profile.getDirection(),
					profile.getDirection(),
					profile.isDeleteFromServer());


			// Two-way sync, or encryption with disable.FolderCache.WhenEncryptionIsUsed set to
			// true, disables the local cache.
			if((profile.getEncryptionKey().length() > 0 && System.getProperty("disable.FolderCache.WhenEncryptionIsUsed", "false").equals("true")) || profile.isBidirectional()){
				if(useLocalCache){
					useLocalCache = false;
					ActivityLog.LOG.log(ActivityLog.INFO, this, "Although job is configured to use local cache, it will be disabled. Two-way sync is enabled.");
				}
			}

		}


		// Server-to-client runs need build 545, and the build number is known only after the batch
		// reply.
		if(!failed && serverBuildNumber < 545 && 2 == profile.getDirection()){
			ActivityLog.LOG.log(ActivityLog.ERROR, this, "The build number of the server must be at least 545 in order to use Server to Client in the direction field.");
			errorMessage = Messages.getInstance().getString("ERROR_UNEXPECTED_RESP_FROM_SERVER");
			phase = 0;
			reportProgress();
			failed = true;
			new ScheduleFeatureCheck().reportError(203, "Cannot run Server-to-client direction with an older server." +forProfile);
		}

		// Let the progress viewer know that the sessionLog file is available for viewing
		progressReporter.setLogFile(sessionLogFile);

		boolean success;
		if(!failed){
			BackupStatus.getInstance().setServerBuild(serverBuildNumber);

			ActivityLog.LOG.log(ActivityLog.INFO, this, "Backup started for profile: "+profile.getProfileName()+". Job number: "+jobNumber);
			new ScheduleFeatureCheck().reportStarted(100, "Backup started for profile: "+profile.getProfileName()+". Job number: "+jobNumber);

			// Starts the monitor exchange at attempt 1 with verbose logging. A second, quieter
			// message is sent after the run only if the monitor accepted the first.
			notifyJobMonitor(jobNumber, profile, true, 1);
			// The exclusion file, the inclusion file and the session log file fill backupJob's
			// previousFile, selectedFile and previousDir positions.
			success = backupJob(
					jobNumber, 
					profile, 
					sessionLog, 
					exclusionFile, 
					inclusionFile,
					sessionLogFile,
					force);
			ActivityLog.LOG.log(ActivityLog.INFO, this, "Backup completed for profile: "+profile.getProfileName()+". Job number: "+jobNumber + (success? ". It was successful." : ". It failed"));

			if(BackupStatus.getInstance().isMonitored()){
				notifyJobMonitor(jobNumber, profile, false, 1);
				BackupStatus.getInstance().setMonitored(false, jobNumber, profile.getProfileName());
			}
		}else{
			success = false;
			try {
				// On a failed start the session log is closed here, because backupJob, which
				// normally closes it, did not run.
				sessionLog.close();
			} catch (IOException e) {}
		}

		BackupStatus.getInstance().setRunning(false);

		progressReporter.updateCurrentlyRunningBackupIndex(-1);
		progressReporter.updatePercentComplete(100);

		long endTime = System.currentTimeMillis();

		String message = Messages.getInstance().getFormatted("STS_BACKUP_DONE", CommonUtils.formatDuration(endTime - startTime));
		progressReporter.displayStatus(message);
		int ret = retryCount;
		// Report 2 instead of 1 when the server time stamp is within the last 30 days
		if(ret == 1 && totalBytes > System.currentTimeMillis() - 30l * 24 * 3600l * 1000){
			ret = 2;
		}
		try {
			final String profileName 	= profile.getProfileName();
			
			// A profile built from the name gets the last-run time and is saved only when it is
			// valid.
			ClientProfile tmp= new ClientProfile(profileName); 
			if(tmp.isValid()){				
				tmp.setLastRanAt(System.currentTimeMillis());
				tmp.save(false);
			}

			// Completion code 0 for success and -1 otherwise, with the elapsed time and the
			// adjusted retry count.
			progressReporter.backupCompleted(success ? 0 : -1, endTime - startTime, ret, profile.getEmailFlag(), "");
		} catch (Throwable t) {
			ActivityLog.LOG.log(ActivityLog.ERROR, this, t.getMessage(),t);
		}

		return success;
	}


	/**
	 * 
	 * @param serverUrl
	 * @param email
	 * @param fldrCount	Does not include sub-folder count 
	 * @param sessionLog
	 * @return			-1 if there was an error. This can include
	 * 					    exceptions like ConnectException, etc.
	 */

	private int sendBackupRequest(final String serverUrl, final String email, final String pwd, final int fldrCount,final String encryptionKey, final String profileName, final int versionsToKeep, final int timeZoneOffset, final int backupType, DataOutputStream sessionLog, boolean waitIfBusy, boolean serverToClient, int dir, boolean deleteFromServer){
		// Opens a batch: sends the user, profile, time-zone offset, key hash and feature bits,
		// then handles the reply. An error returns -1, and a busy server is waited on or answered
		// with -10125. A settings reply updates retryCount, totalBytes, serverBuildNumber and
		// related fields. On success the reply's operation code is returned, and callers use it as
		// the job number.
		int rs = -1;

		final String batchUrl = buildBatchUrl(serverUrl);

		try {
			// Read timeout of 3,600,000 ms (one hour).
			URLConnection con 		= openConnection(batchUrl, 3600 * 1000);
			OutputStream out = con.getOutputStream();

			InitialJobRequest mess 	= new InitialJobRequest();
			if(ActivityLog.LOG.isEnabled("SyncrifyClientBase")){
				ActivityLog.LOG.log(ActivityLog.DEBUG, "SyncrifyClientBase", "Timezone on client: " + timeZoneOffset );
			}
			mess.setTimeZoneOffset(timeZoneOffset);
			mess.setUserName(email);
			mess.setPassword(pwd);
			// Only the key's hashCode is sent, with feature 0 marking encryption; no key means
			// hash 0.
			if(encryptionKey != null && encryptionKey.length() > 0){
				mess.setFeature(0);
				mess.setEncryptionKeyHash(encryptionKey.hashCode());
			}else{
				mess.setEncryptionKeyHash(0);
			}
			// Feature bits: 1 for backup type 2, 2 for type 3, 3 for server to client, 4 for
			// direction 0, 5 for direction 1 and 6 for deleting from the server.
			if(backupType == 2){
				mess.setFeature(1);
			}else if(backupType == 3){
				mess.setFeature(2);
			}

			if(serverToClient){
				mess.setFeature(3);
			}
			if(dir == 0){
				mess.setFeature(4);
			}
			if(dir == 1){
				mess.setFeature(5);
			}
			if(deleteFromServer){
				mess.setFeature(6);
			}

			ActivityLog.LOG.log(ActivityLog.DEBUG, "SyncrifyClientBase", "Header option: " + mess.getFeatureBits() );

			mess.setProfileName(profileName);
			// The folder count travels in the client-version field, while the actual build goes in
			// the client-build field.
			mess.setClientVersion(fldrCount);
			mess.setVersionsToKeep(versionsToKeep);

			mess.setClientBuild(BuildInfo.getInstance().getBuildNumber());

			mess.send(out);

			InputStream in = con.getInputStream();

			ProtocolMessage pm = ProtocolMessage.readMessage(in, null);
			out.close();in.close();

			// Type 1: error reported by the server
			if(pm.getOperationCode() == 1) {
				SyncTokenMessage tokenMessage = (SyncTokenMessage) pm;
				errorMessage = tokenMessage.getSyncToken();
				if(tokenMessage.getProtocolNumber2() == 3){
					failed = true;
				}
				phase = 0;
				reportProgress();
				setMessage(3, errorMessage);
				return -1;
			}

			// Type 16: server busy
			if(pm.getOperationCode() == 16){
				// Waiting retries up to 200 times, one minute apart. Each retry passes waitIfBusy
				// false, so a still-busy server returns -10125 and the loop continues, while any
				// other result ends the wait.
				if(waitIfBusy){
					// Wait for up to 200 minutes.
					for(int n = 0; n <200; n++){
						// Show the message received from the server in the status area
						progressReporter.displayStatus(((StatusResponse)pm).getMessage());

						try {
							ActivityLog.LOG.log(ActivityLog.INFO, this, "Server is busy. Waiting for the server to free up.");
							Thread.sleep(60 * 1000L);
						} catch (InterruptedException e) {
							// Do nothing
						}
						rs = sendBackupRequest(serverUrl, email, pwd, fldrCount, encryptionKey, profileName, versionsToKeep, timeZoneOffset, backupType, sessionLog, false, serverToClient, dir, deleteFromServer);
						if(rs != -10125){
							return rs;
						}
						// An abort stops the waiting, and failed is then set just as when all 200
						// tries are used up.
						if(progressReporter.isBackupAborted()){
							errorMessage = Messages.getInstance().getString("LM_BACKUP_ABORTED");
							break;
						}
					}
					failed = true;
					phase = 0;
					reportProgress();
					setMessage(3, "Server is busy running the same profile from another client.");
					return -1;
				}else{
					// Without waiting, -10125 tells the caller that the server is busy.
					return -10125;
				}
			}

			// Type 5: text response with the batch settings
			if(pm.getOperationCode() == 5){
				TextMessage textMessage = (TextMessage)pm;
				TokenList tz = new TokenList(textMessage.getText(), "|");
				// A settings reply needs at least four tokens separated by |; fewer means the
				// client and server versions differ.
				if(tz.size() < 4){
					errorMessage = Messages.getInstance().getString("ERROR_VERSION_MISMATCH");
					failed = true;
					phase = 0;
					reportProgress();
					setMessage(3, errorMessage);
					return -1;
				}
				try{
					// Token layout after token 0: 1 a time kept in totalBytes, 2 retryCount, 3
					// versioning on, 4 server build, 5 aborted flag, 6 local cache, 7 extra tags,
					// 8 run-time limit. For example a|T|3|1|820|0|1|p```q|60 gives retryCount 3,
					// build 820, aborted false, cache on, tags p|q and a 60-minute limit.
					retryCount = Integer.parseInt(tz.getValue(2));
					totalBytes = Long.parseLong(tz.getValue(1));

					// A retryCount of 0 fails the run with the message for error key 2.
					if(retryCount == 0){
						Messages messages = Messages.getInstance();
						errorMessage = messages.getString(Messages.getErrorKey(2));
						failed = true;
						phase = 0;
						reportProgress();
						setMessage(3, errorMessage);
						return -1;
					}
					// Keeping versions while the server reports versioning off writes a type 7
					// warning entry, when a session log exists.
					if(versionsToKeep > 0 && Integer.parseInt(tz.getOrDefault(3, "0")) == 0 && sessionLog != null){
						BackupLogEntry blog = new BackupLogEntry(Messages.getInstance().getString("ERROR_VERSIONING_NOT_ENABLED"), 7, 0L);
						blog.writeTo(sessionLog, stats);
					}

					if(tz.size() >= 5)
						this.serverBuildNumber = Integer.parseInt(tz.getOrDefault(4, "433"));
					if(tz.size() >= 6){
						aborted = tz.getOrDefault(5, "0").equals("1");
					}
					if(tz.size() >= 7 && tz.getOrDefault(6, "0").equals("1")){
						this.useLocalCache = true;
					}
					if(tz.size() >= 8){
						extraTags = tz.getOrDefault(7, "0");
						// Inside the tags, ``` stands for |, since | already separates the tokens.
						extraTags = CommonUtils.replaceAllRecursive(extraTags, "```", "|", true).trim();
					}
					if(tz.size() >= 9){
						try{
							lastResponseCode  = Integer.parseInt(tz.getOrDefault(8, "-1"));
						}catch(NumberFormatException ex){
							ActivityLog.LOG.log(ActivityLog.ERROR, this, "Invalid value specified for maxRuntimeForJob. " + tz.getValue(8) +". Error: "+ex.getMessage());
							lastResponseCode = -1;
						}
					}

					// The run-time clock starts when the settings have been parsed.
					batchStartTime = System.currentTimeMillis();
				}
				catch(Throwable t){
					ActivityLog.LOG.log(ActivityLog.ERROR, this, "Unexpected data returned from the server when starting a batch. " + textMessage.getText());
				}
			}

			// For a settings reply this is 5.
			return pm.getOperationCode();
		}catch(ConnectException ce){
			phase 		= 0;
			errorMessage = Messages.getInstance().getFormatted("ERROR_UNABLE_TO_CONNECT_FIREWALL", serverUrl);
			reportProgress();
			setMessage(3, errorMessage);
			return -1;
		}catch(MalformedURLException e){
			errorMessage = "Unable to connect to the server. " + e.getMessage();

			phase 		= 0;
			ActivityLog.LOG.log(ActivityLog.ERROR, this, errorMessage, e);
			errorMessage = Messages.getInstance().getFormatted("ERROR_UNABLE_TO_CONNECT_SHOW_ERROR", serverUrl);
			reportProgress();
			return -1;
		}catch(IOException e){
			errorMessage = "Unable to connect to the server. " + e.getMessage();

			phase 		= 0;
			ActivityLog.LOG.log(ActivityLog.ERROR, this, errorMessage, e);
			errorMessage = Messages.getInstance().getFormatted("ERROR_UNABLE_TO_CONNECT_SHOW_ERROR", serverUrl);
			reportProgress();
			return -1;
		}

	}

	/**
	 * The same request, with waiting enabled when the server is busy.
	 */
	protected final int sendBackupRequest(final String serverUrl, final String email, final String pwd, final int fldrCount,final String encryptionKey, final String profileName, final int versionsToKeep, final int timeZoneOffset, final int backupType, DataOutputStream sessionLog, boolean serverToClient, int dir, boolean deleteFromServer){
		return sendBackupRequest(serverUrl, email, pwd, fldrCount, encryptionKey, profileName, versionsToKeep, timeZoneOffset, backupType, sessionLog, true, serverToClient, dir, deleteFromServer);
	}

	private ClientProfile currentProfile = null;

	private boolean initialized = false;

	protected boolean stopped = false;

	/**
	 * Backs up a single file or a whole directory, optionally through a VSS snapshot.
	 *
	 * @param fileOrDirectory a local file or directory to backup
	 * @param serverPath a remote directory; generated from the folder name when blank
	 * @return true if the backup succeeded
	 */
	public final boolean backupFileOrDirectory(final ClientProfile callingProfile, int jobNumber, boolean fullBackup,
			String userId, String password, String profileName,
			File fileOrDirectory, String targetDirectory, String serverPath,
			List excludeList, DataOutputStream outLog, String serverUrl, 
			String encryptionKey, boolean enableVSS, int backupMode, int compressionLevel, final File listFileFromServer, int skipMode, int skipLagMode, boolean moveFiles) {		

		// Backs up one top-level entry. It can take a VSS snapshot first. A folder is then scanned
		// either by the threaded scanner or by sending its file list, while a single file is
		// handled after asking the server about it. A blank server path of a folder becomes the
		// folder's name, without saving it to the profile.
		if (fileOrDirectory.isDirectory() && (serverPath == null || serverPath.trim().length() == 0) ){
			serverPath = fileOrDirectory.getName();
			ActivityLog.log(ActivityLog.WARN, this, "Value for serverPath is blank for " + fileOrDirectory.getAbsolutePath() + ". Will generate a name for this parameter. " + serverPath);
		}
		
		// The batch URL built from targetDirectory carries every protocol message of this entry.
		String urlToPing = buildBatchUrl(targetDirectory);
		
		// Set the VSS volume
		VSSAdapter vssAdapter = null;
		ResponseStatus volName = null;
		File fileToCheck = fileOrDirectory;
		boolean lastDriveBackup = false;


		// Activate VSS if asked by the user.
		if (enableVSS) {
			ActivityLog.log(ActivityLog.DEBUG, "SyncrifyClientBase", "Using VSS...");
			try {
				if(progressReporter!=null) progressReporter.displayError(Messages.getInstance().getString("STS_INITIALIZING_VSS"));
				vssAdapter = new VSSAdapter();
				// VSS is initialized once per process through a static flag.
				if (!VSSAdapter.initialized) {
					vssAdapter.initialize(true, true);
					VSSAdapter.initialized = true;
				}
				
				if (fileOrDirectory.isFile()) { // Came here to backup just one file (not a folder)...
					
					// For a single file the snapshot covers its parent folder, and the file is
					// read from inside the snapshot.
					volName = vssAdapter.createVSSVolume(fileOrDirectory.getParentFile());
					fileToCheck = new File(volName.getTitle(), fileOrDirectory.getName());
				} else { // Its a folder...
					volName = vssAdapter.createVSSVolume(fileOrDirectory);
					
					// check if its the last (root) drive...
					if (CommonUtils.isRootDirectory(fileOrDirectory)) {
						// A root directory marks the job as a whole-drive backup.
						lastDriveBackup = true;
					}

					fileToCheck = new File(volName.getTitle() + "\\");
				}
				ActivityLog.log(ActivityLog.INFO, this, "Successfully created a VSS volume for " + fileOrDirectory.getAbsolutePath());
			} catch (ClientException e) {
				ActivityLog.log(ActivityLog.ERROR, this, "Unable to use VSS. " + e.getMessage());
				vssAdapter = null;
			} 
		}
		

		// Do the actual backup...

		boolean retVal = false;

		if (fileOrDirectory.isDirectory()) {
			// Its a directory...

			BackupJob2 job =
				new BackupJob2(serverBuildNumber, callingProfile, jobNumber, fullBackup, 
						userId, password, profileName,
						fileToCheck, targetDirectory, urlToPing, serverPath, excludeList,
						outLog, serverUrl, encryptionKey, fileOrDirectory, deleteFromServer, 
						bidirectional, compressionLevel, skipMode, skipLagMode, lastDriveBackup);

			job.setSelectedFile(listFileFromServer, moveFiles);

			// Scan the folder for changes and changed files...
			processedCount = 0;
			// The single-folder path needs serverBuildNumber of at least 529 and
			// use.singleFolder.backup equal to "true", which is its default.
			if (serverBuildNumber >= 529 && "true".equals(System.getProperty("use.singleFolder.backup", "true"))) {
				// The threaded path needs build 529 and use.singleFolder.backup set to true;
				// otherwise the file-list exchange is used.
				retVal = runBackupOperation(job);
			} else {
				retVal = sendFileListForMatching(job);	
			}

		} else {
			// Its a file.

			boolean checkFilePresence = true;
			boolean restoreFromArchive = false;
			boolean fileSkipped = false;

			// Ask the server how its copy compares to the local file.
			if (serverBuildNumber >= 502) {

				// When called from backupJob, the time-zone offset arrives here through
				// backupMode.
				int matchingCode = compareRemoteFile(jobNumber, userId, password, profileName, serverPath, fileToCheck, urlToPing, backupMode);

				if (matchingCode == 2) {
					// Nothing to send for this file.
					BackupLogEntry logEntry = new BackupLogEntry(fileToCheck.getAbsolutePath(), 2, 0L);
					logEntry.writeTo(outLog, stats);
					fileSkipped = true;

				} else if (matchingCode == 1) {
					checkFilePresence = false;

				} else if (matchingCode == 4 && (skipMode == 2 || skipMode == 1)) {
					restoreFromArchive = true;
				}
			}

			if (fileSkipped) {
				retVal = true;
			} else {
				BackupJob2 singleFileBackupJob = 
					new BackupJob2(serverBuildNumber, callingProfile, jobNumber, fullBackup, 
							userId, password, profileName,
							null, targetDirectory, urlToPing, serverPath, null,
							outLog, serverUrl, "", fileOrDirectory, false, 
							false, compressionLevel, skipMode, skipLagMode, false);
				// The file is counted as processed before it is handled.
				stats.filesProcessed++;

				if (restoreFromArchive) {

					// The same path serves as the local file and its temporary name; a negative
					// result gives a type 6 entry with just the file name.
					long sizeRestored = restoreJob(singleFileBackupJob, fileToCheck, fileToCheck, outLog);
					BackupLogEntry logEntry;
					if (sizeRestored >= 0L) {
						logEntry = new BackupLogEntry(fileToCheck.getAbsolutePath(), 5, sizeRestored);
					} else {
						logEntry = new BackupLogEntry(fileToCheck.getName(), 6, 0L);
					}
					logEntry.writeTo(singleFileBackupJob.getLogWriter(), stats);
					// Update number of bytes transferred. 
					stats.bytesTransferred += logEntry.getTransferredByteCount();

					// Tells the monitor to update the display...
					progressReporter.fileProcessed(fileToCheck.getAbsolutePath(), 5, sizeRestored);
					retVal = true;

				} else {
					// Single file backup...
					retVal = backupSingleFile(singleFileBackupJob, fileToCheck, checkFilePresence);
				}
			}

		}

		// The snapshot is released after either kind of backup.
		if (enableVSS && vssAdapter != null) {
			vssAdapter.releaseVSSVolume(volName);
		}


		// Return results:
		return retVal;
	}




	/**
	 * Backs up one file, encrypting it first when the job has an encryption key.
	 * Files larger than the maximum part size are split before they are sent.
	 * 
	 * @param job
	 * @param fileToBackup
	 * @param fileNotOnServer
	 * @return true if the file was handled successfully
	 */
	private boolean backupSingleFile(BackupJob2 job, File fileToBackup, boolean fileNotOnServer) {

		// Single-file flow: direction 2 handling, an existence check and optional encryption to a
		// temp file. Then comes an optional lock, followed by a split upload for files above
		// maxFilePartSize or patchFile for the rest. The encrypted temp copy is deleted
		// afterwards.
		boolean requireCompression = job.isTryToCompress();
		String userId = job.getUid();
		String password = job.getPassword();
		String profileName = job.getProfileName();
		String remotePath = job.getServerPath();
		File baseDirectory = job.getFolderToBackup();
		String baseUrl = job.getRemoteServer();
		String pingUserName = job.getServerUrlForBinaryOperation();
		DataOutputStream outLog = job.getLogWriter();
		String encryptionKey = job.getEncryptionPassword();
		File listFileFromServer = job.getReportFile();

		// The backup is skipped when skip mode is 2 and the flag is false, which happens only when
		// compareRemoteFile returned 1. With deleteFromServer set, the source is deleted and a type 4
		// entry is logged; otherwise nothing is written.
		if (job.getDirection() == 2 && fileToBackup.exists() && !fileNotOnServer) {
			if (job.isDeleteFromServer()) {
				// delete file from the source
				fileToBackup.delete();
				ActivityLog.log(ActivityLog.DEBUG, "SyncrifyClientBase", "Deleting from client: " + fileToBackup.getAbsolutePath());
				BackupLogEntry logEntry = new BackupLogEntry(fileToBackup.getAbsolutePath(), 4, 0L);
				logEntry.writeTo(outLog, stats);
				return true;
			} else 
				return true;
		}

		// Tell user that the file does not exist...
		if (!fileToBackup.exists()) {
			ActivityLog.log(ActivityLog.WARN, this, "An expected file not found: " + fileToBackup.getAbsolutePath());
			BackupLogEntry logEntry = new BackupLogEntry("An expected file not found: " + fileToBackup.getAbsolutePath(), 6, 0L);
			logEntry.writeTo(outLog, stats);
			return false;
		}

		File workFile = fileToBackup;
		boolean handleEncryptedFile = false;
		ActivityLog.log(ActivityLog.DEBUG, "SyncrifyClientBase", "Processing: " + fileToBackup.getAbsolutePath() + ", job number: " + job.getJobNumber());


		// If encryption is needed, create a temp file that is encrypted and use it.
		if (encryptionKey != null && encryptionKey.trim().length() > 0) {
			FileEncryptor cryptFile = new FileEncryptor();
			try {
				ActivityLog.log(ActivityLog.DEBUG, "SyncrifyClientBase", "Encrypting " + fileToBackup.getAbsolutePath());
				File encodedFile = TempFileManager.getInstance().newTempFile("encr");
				workFile = encodedFile;
				handleEncryptedFile = true;

				progressReporter.displayError(Messages.getInstance().getFormatted("STS_ENCRYPTING", fileToBackup.getName()) + "...");
				cryptFile.process(fileToBackup, encodedFile, encryptionKey, true);
				encodedFile.setLastModified(fileToBackup.lastModified());
			} catch (Throwable e) {
				ActivityLog.log(ActivityLog.ERROR, this, "Unable to encrypt " + fileToBackup.getName() + ". " + e.getMessage());
				BackupLogEntry logEntry = new BackupLogEntry(Messages.getInstance().getFormatted("ERROR_UNABLE_TO_ENCRYPT", fileToBackup.getAbsolutePath(), e.getMessage()), 6, 0L);
				logEntry.writeTo(outLog, stats);
				return false;
			}
		}


		try {

			// Lock file prior to processing
			if (com.velronia.syncrify.common.ClientProfile.getInstance().isLockFilesBeforeBackup()) {
				FileLocker fileLocker = new FileLocker();

				// The lock is taken on the file that will be read, which is the encrypted temp
				// copy when a key is set.
				if (!fileLocker.tryLock(workFile)) {
					BackupLogEntry logEntry = new BackupLogEntry(Messages.getInstance().getFormatted("ERROR_UNABLE_TO_BACKUP", fileToBackup.getAbsolutePath(), "Unable to lock file prior to backup"), 6, 0L);
					logEntry.writeTo(outLog, stats);
					return false;
				}

			}


			boolean retVal;

			// The original's length decides: with the default limit of 1,099,511,627,776 bytes,
			// only files above 1 TiB are split.
			if (fileToBackup.length() > maxFilePartSize) {
				retVal = splitAndUpload(job.getJobNumber(), requireCompression, userId, password, profileName, remotePath, baseDirectory, fileToBackup, workFile, baseUrl, pingUserName, outLog, listFileFromServer, fileNotOnServer);
			} else {
				retVal = patchFile(job.getJobNumber(), requireCompression, userId, password, profileName, remotePath, baseDirectory, fileToBackup, workFile, baseUrl, pingUserName, outLog, null, listFileFromServer, fileNotOnServer);
			}

			if (handleEncryptedFile) {
				// When local files are deleted after backup, the MD5 of the encrypted copy is kept
				// so that deleteIfMatches can compare it with the server's data.
				if (job.getProfile().isDeleteFilesAfterBackup()) {
					// For crypto, get the encrypted workfile and find out the hash of the encrypted workfile
					job.setMd5OfEncryptedFile(DigestUtils.computeMd5(workFile));
				}
				workFile.delete();
			} 

			return retVal;
		} catch (Exception e) {
			ActivityLog.log(ActivityLog.ERROR, this, e.getMessage());
			// If we fail to process, we should know why...
			BackupLogEntry logEntry = new BackupLogEntry(Messages.getInstance().getFormatted("ERROR_UNABLE_TO_BACKUP", fileToBackup.getAbsolutePath(), e.getMessage()), 6, 0L);
			logEntry.writeTo(outLog, stats);
			return false;
		} catch (Throwable e) {
			ActivityLog.log(ActivityLog.ERROR, this, e.getMessage(), e);
			BackupLogEntry logEntry = new BackupLogEntry(Messages.getInstance().getFormatted("ERROR_UNABLE_TO_BACKUP", fileToBackup.getAbsolutePath(), e.getMessage()), 6, 0L);
			logEntry.writeTo(outLog, stats);
			return false;
		} finally {
			ActivityLog.log(ActivityLog.DEBUG, "SyncrifyClientBase", "Processing finished for: " + fileToBackup.getAbsolutePath() + ", job number: " + job.getJobNumber());
		}

	}




	/**
	 * Splits a large file on both the client and the server, uploads each part
	 * and then asks the server to rebuild the file from its parts.
	 *
	 * @param jobNumber
	 * @param requireCompression
	 * @param userId
	 * @param password
	 * @param profileName
	 * @param targetDirectory
	 * @param baseDirectory
	 * @param fileToBackup
	 * @param workFile
	 * @param serverUrl
	 * @param pingUserName
	 * @param outLog
	 * @param listFileFromServer
	 * @param fileNotOnServer
	 * @return true if all parts were sent and the server rebuilt the file
	 */
	private boolean splitAndUpload(int jobNumber, boolean requireCompression, 
			String userId, String password, String profileName, String targetDirectory,
			File baseDirectory, File fileToBackup, File workFile, String serverUrl, String pingUserName, 
			DataOutputStream outLog, File listFileFromServer, boolean fileNotOnServer) {

		// Split flow: asks the server to split its copy (fsplit), splits the local file the same
		// way and waits for the server. It then patches each part against the server's part, logs
		// the total and asks the server to rebuild. Reply 001 is an error, 002 means send the
		// whole file, and 003 means go on.
		String suffix = ".syn_part";

		ActivityLog.log(ActivityLog.DEBUG, "SyncrifyClientBase", "Have to split file into multiple chunks. File name: " + fileToBackup.getAbsolutePath() + ", server path = " + targetDirectory);

		Map serverParams = new HashMap(5);
		serverParams.put("uid", userId);
		serverParams.put("pwd", password);
		serverParams.put("pn", profileName);			
		try {
			// The file name and server path travel as Base64-encoded UTF-8 text.
			serverParams.put("fn", new String(Base64.encode(fileToBackup.getName().getBytes("UTF-8"))));
			serverParams.put("sp", new String(Base64.encode(targetDirectory.getBytes("UTF-8"))));
		} catch (UnsupportedEncodingException uee) {
			// Ignore
		}
		serverParams.put("en", "true");
		serverParams.put("ji", String.valueOf(jobNumber));
		// Part size and suffix tell the server how to cut its copy.
		serverParams.put("ps", String.valueOf(maxFilePartSize));
		serverParams.put("st", "split");
		serverParams.put("sfx", suffix);

		// Max Parts
		new FileSplitter(null);
		// mxp is the part count for the file that is sent, which is the encrypted copy when a key
		// is set.
		serverParams.put("mxp", String.valueOf(FileSplitter.countParts(workFile.length(), maxFilePartSize)));

		serverParams.put("operation", "fsplit");



		String urlToCall = (serverUrl.endsWith("/"))?serverUrl + "app":serverUrl + "/app";
		String serverResponse ;
		try{
			ActivityLog.log(ActivityLog.DEBUG, "SyncrifyClientBase", "Request sent to server to split files.");
			serverResponse = new SyncrifyHttpClient().postFormAsString(urlToCall, serverParams);
		} catch (IOException ioe) {
			ActivityLog.log(ActivityLog.ERROR, this, "Unable to split files on the server. " + ioe.getMessage());
			return false;
		}		
		if (serverResponse == null) {
			ActivityLog.log(ActivityLog.ERROR, this, "Attempted to split file on the server but a null was recieved");
			return false;
		}


		String code = serverResponse.trim();
		ActivityLog.log(ActivityLog.DEBUG, "SyncrifyClientBase", "Server's response for splitting: " + code);
		if (code.equals("001")) {
			ActivityLog.log(ActivityLog.ERROR, this, "Unable to split file on the server. Code: " + code);
			return false;
		} else if (code.equals("002")) {
			ActivityLog.log(ActivityLog.DEBUG, "SyncrifyClientBase", "Need up upload entire file");
			return patchFile(jobNumber, requireCompression, userId, password, profileName, targetDirectory, baseDirectory, fileToBackup, workFile, serverUrl, pingUserName, outLog, null, listFileFromServer, fileNotOnServer);

		} else if (code.equals("003")) {

			// Code 003 received. Continue processing...

			FileSplitter sf = new FileSplitter(null);

			// Ping server while doing this long processing
			ServerPinger jcm = null;
			// Pinging is gated on serverBuildNumber above 492.
			if (serverBuildNumber > 492) {
				// The pinger runs while the local split is made and is stopped in the finally
				// block.
				jcm = new ServerPinger(jobNumber, 12345L, pingUserName);
				jcm.start();
				ActivityLog.log(ActivityLog.DEBUG, "SyncrifyClientBase", "Pinging the server during matching process.");
			} else {
				ActivityLog.log(ActivityLog.DEBUG, "SyncrifyClientBase", "Server build is less than 492. Cannot ping.");
			}

			// Split locally...

			int count = 0;
			List splittedFiles = null;


			try {
				setMessage(1, Messages.getInstance().getFormatted("STS_SPLITTING", fileToBackup.getName()));
				sf.setOutputDir(System.getProperty("java.io.tmpdir"));
				ActivityLog.log(ActivityLog.DEBUG, "SyncrifyClientBase", "Client will split files to " + sf.getOutputDir());
				// Old parts with the same suffix are removed before splitting.
				sf.deleteParts(workFile.getAbsolutePath(), suffix);
				splittedFiles = sf.split(workFile.getAbsolutePath(), maxFilePartSize, suffix, jobNumber, -1);
				count = splittedFiles.size();
				ActivityLog.log(ActivityLog.DEBUG, "SyncrifyClientBase", "Client splitting completed " + sf.getOutputDir());
			} catch (IOException e) {
				ActivityLog.log(ActivityLog.ERROR, this, "Unable to split file on the client machine.");
				return false;
			} finally {
				if (jcm != null) {
					jcm.stop();
				}
			}


			// Wait for the server to split file...
			try {
				// Polls the server's split status; a false result means the server reported an
				// error or did not finish in time.
				if (!waitForSplitting(urlToCall, serverParams)) {
					ActivityLog.log(ActivityLog.ERROR, this, "Waited too long for the server to split " + fileToBackup.getName() + ". Giving up.");
					return false;
				}
				ActivityLog.log(ActivityLog.DEBUG, "SyncrifyClientBase", "Server splitting completed.");
			} catch (IOException ioe) {
				ActivityLog.log(ActivityLog.ERROR, this, "Error occurred while waiting for the server to split files. " + ioe.getMessage(), ioe);
				return false;
			}

			// Check if everything went fine...
			if (count == 0 || splittedFiles == null) {
				ActivityLog.log(ActivityLog.ERROR, this, "Local file splitting did not generate any parts.");
				return false;
			}


			// Now prepare for matching/uploading each file..
			ActivityLog.log(ActivityLog.DEBUG, "SyncrifyClientBase", "Successfully splitted files on both client and server.");

			List filesUploaded = new ArrayList(count);

			for (int index = 0; index < count; index++) {
				// Get the file name and perform necessary actions.
				File serverTempTargetFile = new File(fileToBackup.getAbsolutePath() + suffix + "_" + (index+1) + "of" + count);
				File localTempTargetFile = (File) splittedFiles.get(index);
				ActivityLog.log(ActivityLog.DEBUG, "SyncrifyClientBase", "Will upload: " + serverTempTargetFile.getAbsolutePath());

				// A part that fails ends the upload, so the rebuild is not requested from incomplete parts.
				if (!patchFile(jobNumber, requireCompression, userId, password, profileName, targetDirectory, baseDirectory, serverTempTargetFile, localTempTargetFile, serverUrl, pingUserName, null, filesUploaded, listFileFromServer, fileNotOnServer)) {
					ActivityLog.log(ActivityLog.ERROR, this, "Unable to match one part of a large file. File: " + serverTempTargetFile);
					// Local parts are only scheduled for deletion when the JVM exits.
					for (int i = 0; i < count; i++) ((File)splittedFiles.get(i)).deleteOnExit();
					return false;
				}

				// Schedule file to be deleted at the client's side.
				((File)splittedFiles.get(index)).deleteOnExit();
			}

			// Log an entry that work is done!
			BackupLogEntry logEntry = new BackupLogEntry();
			logEntry.setAbsFileName(fileToBackup.getAbsolutePath());
			logEntry.setBackupType(3);
			logEntry.setTransferredByteCount(totalSize(filesUploaded));
			logEntry.writeTo(outLog, stats);
			stats.bytesTransferred += logEntry.getTransferredByteCount();


			// Send a request to rebuild the file on the server...
			String serverStatus;

			try{
				// The same parameters are reused, with st switched to rebuild and the original
				// modification time added.
				serverParams.put("st", "rebuild");
				serverParams.put("lmd", String.valueOf(fileToBackup.lastModified()));


				serverStatus = new SyncrifyHttpClient().postFormAsString(urlToCall, serverParams);
			}catch (IOException ioe) {
				ActivityLog.log(ActivityLog.ERROR, this, "Unable to send message to rebuild file after splitting. " + ioe.getMessage());
				return false;
			}

			if (serverStatus == null) {
				ActivityLog.log(ActivityLog.ERROR, this, "Unable to fetch response from server after merging parts for " + fileToBackup.getAbsolutePath());
				return false;
			}

			// Only 008 is treated as a failed rebuild; any other reply counts as success.
			if (serverStatus.trim().equals("008")) {
				ActivityLog.log(ActivityLog.ERROR, this, "Server could not merge parts for " + fileToBackup.getAbsolutePath());
				return false;
			}
			return true;
		} else {
			ActivityLog.log(ActivityLog.ERROR, this, "Unable to split file on the server. Invalid code returned. Could be due to a version mismatch");
			return false;
		}
	}

	/**
	 * Sends one file to the server, either in full or as a patch against the
	 * copy the server already has.
	 * 
	 * @return false if an error occurred.
	 */
	private boolean patchFile(int syncToken, boolean serverPingRequired, String userId, String password,
			String profileName, String serverPath, File rootDir, File startDirectoryObj, File file,
			String destinationURL, String serverURL, DataOutputStream stream, List results, File destFile,
			boolean forceUpload) {

		// Callers fill the parameters by position. syncToken is the job number, serverPingRequired
		// the compression flag, startDirectoryObj the original file and file the data actually
		// read, such as an encrypted copy or a part. destinationURL appears only in messages,
		// serverURL is the connection endpoint and destFile is the job's report file.
		int step = 0;
		BackupLogEntry bEntry = null;
		long startTime = System.currentTimeMillis();
		try {
			if (isAbortRequested()) {
				ActivityLog.instance.log(ActivityLog.DEBUG, "SyncrifyClientBase",
						"Backup aborted by the client");
				return false;
			}

			// If the destination is the root directory itself, the file's own
			// path is used.
			String filePath;
			// Reference comparison: the file's own path is used only when the same File object was
			// passed for both.
			if (rootDir == destFile) {
				filePath = startDirectoryObj.getAbsolutePath();
			} else if (destFile.isFile()) {
				// The destination is a single file
				filePath = destFile.getAbsolutePath();
			} else {
				// Compute the relative path of the file
				String relativePath = startDirectoryObj.getAbsolutePath().substring(rootDir.getAbsolutePath()
						.length());
				File rFile = new File(destFile, relativePath);
				filePath = rFile.getAbsolutePath();
			}

			ActivityLog.instance.log(ActivityLog.DEBUG, "SyncrifyClientBase",
					"Inside startRemoteCopyFileOnePartOnly. Processing: " + filePath);

			// Time the initial query to the server.
			long rt2 = System.currentTimeMillis();

			// Read timeout of 3,600,000 ms for the server's first answer.
			URLConnection connection = openConnection(serverURL, 3600000);
			OutputStream os = connection.getOutputStream();

			FileInfoRecord blockSigRequest = new FileInfoRecord(syncToken, 0L);
			blockSigRequest.setUserId(password);
			blockSigRequest.setPassword(profileName);
			blockSigRequest.setProfileName(userId);
			blockSigRequest.setSessionId(syncToken);

			if (forceUpload) {
				ActivityLog.instance.log(ActivityLog.DEBUG, "SyncrifyClientBase",
						"Calculating MD5 signature on the client.");
			}
			// forceUpload marks the file as new to the server, and the debug line above notes that
			// the MD5 is then computed on the client.
			blockSigRequest.setFileInfo(serverPath, rootDir, startDirectoryObj, file, forceUpload);

			// step records how far the exchange got, and it appears in the I/O error message.
			step = 1;
			blockSigRequest.write(os);
			if (showStatus) {
				setMessage(1, Messages.getInstance().getString("STS_WAITING_FOR_RESPONSE"));
			}
			ActivityLog.instance.log(ActivityLog.DEBUG, "SyncrifyClientBase",
					"Initial request sent to server.");

			step = 2;
			InputStream is = connection.getInputStream();

			step = 3;
			ProtocolMessage response = ProtocolMessage.readMessage(is, null);
			os.close();
			is.close();

			long rt3 = System.currentTimeMillis();
			ActivityLog.instance.log(ActivityLog.DEBUG, "SyncrifyClientBase", "Initial query took: "
					+ (rt3 - rt2) + " ms.");

			// A mismatched token only produces a warning.
			if (response.getTimestamp() != blockSigRequest.getTimestamp()) {
				ActivityLog.instance.log(ActivityLog.WARN, this,
						"Server did not return the correct syncToken.");
			}

			if (showStatus) {
				setMessage(1, Messages.getInstance().getFormatted("STS_PATCHING_FILE", startDirectoryObj.getName()));
			}

			// The server is still busy; wait for its final response
			if (response.getOperationCode() == 16) {

				// Busy replies (16) are polled with waitForResponse until a final answer arrives.
				step = 4;
				response = waitForResponse(syncToken, serverURL, response, blockSigRequest.getTimestamp());
			}
			ActivityLog.instance.log(ActivityLog.DEBUG, "SyncrifyClientBase",
					"Response handler's protocol: " + response.getOperationCode());

			// For error replies, protocol number 3 is fatal and sets failed, and 2 writes a type 6
			// entry; either way the file fails.
			if (response.getOperationCode() == 1) {
				SyncTokenMessage errResponse = (SyncTokenMessage) response;
				setMessage(3, errResponse.getSyncToken());
				if (errResponse.getProtocolNumber2() == 3) {
					errorMessage = errResponse.getSyncToken();
					failed = true;
				} else if (errResponse.getProtocolNumber2() == 2) {
					bEntry = new BackupLogEntry(filePath, 6, 0L);
					bEntry.writeTo(stream, stats);
				}

				ActivityLog.instance.log(ActivityLog.DEBUG, "SyncrifyClientBase",
						"An error occurred: " + errorMessage);
				return false;
			}

			if (response.getOperationCode() == 3) {

				BlockSignatureResponse blockSigResponse = (BlockSignatureResponse) response;

				// Status returned by the server:
				// 2 - file is not known to the server and has to be sent,
				// 1 - file matches the server copy,
				// 3 - file differs and has to be updated.
				if (blockSigResponse.getType() == 2) {
					ActivityLog.instance.log(ActivityLog.DEBUG, "SyncrifyClientBase", "File "
							+ filePath + " does not exist on the server.");
					step = 5;
					long serverSyncToken = response.getTimestamp();
					// Files longer than PartialDataChunk.maxChunkSize are sent in parts; a file
					// of exactly that size or less goes in one request.
					long length = file.length();
					// Large files are sent in parts, smaller ones in a single request
					int returnStatus = length > PartialDataChunk.maxChunkSize
							? sendChunks(syncToken, serverPingRequired, startDirectoryObj, file, serverURL,
									serverSyncToken, length, 4, 0L)
							: sendInitialCopy(syncToken, file, serverURL, serverSyncToken, length, 0);
					// Return code 0 is a full copy, logged as type 1 with the file length, while 2
					// or 3 is a failure.
					if (returnStatus == 0) {
						bEntry = new BackupLogEntry(filePath, 1, file.length());
						bEntry.writeTo(stream, stats);
						if (results != null) {
							results.add(bEntry);
						}
						stats.bytesTransferred += bEntry.getTransferredByteCount();
						// With neither a log stream nor a result list, the entry is printed to
						// standard output.
						if (results == null && stream == null) {
							// If there is no logging or collection of results,
							// then at least print it to the output.
							System.out.println(bEntry.toString());
						}
						progressReporter.fileProcessed(startDirectoryObj.getAbsolutePath(), 3, bEntry.getTransferredByteCount());
						return true;
					} else if (returnStatus == 2 || returnStatus == 3) {
						bEntry = new BackupLogEntry(filePath, 6, 0L);
						bEntry.writeTo(stream, stats);
						progressReporter.fileProcessed(startDirectoryObj.getAbsolutePath(), 3, bEntry.getTransferredByteCount());
						return false;
					}
				} else if (blockSigResponse.getType() == 1) {
					ActivityLog.instance.log(ActivityLog.DEBUG, "SyncrifyClientBase",
							filePath + " matches with server copy.");
					step = 6;
					bEntry = new BackupLogEntry(filePath, 2, 0L);
					bEntry.writeTo(stream, stats);
					if (results != null) {
						results.add(bEntry);
					}
					stats.bytesTransferred += bEntry.getTransferredByteCount();

					if (results == null && stream == null) {
						// If there is no logging or collection of results,
						// then at least print it to the output.
						System.out.println(bEntry.toString());
					}

				} else if (blockSigResponse.getType() == 3) {
					step = 7;
					ActivityLog.instance.log(ActivityLog.DEBUG, "SyncrifyClientBase", filePath
							+ " needs to be updated.");
					// A result that is not negative is the number of bytes sent, logged as type 3.
					// A negative result logs a type 6 entry and returns false.
					long c2sPatchLen = uploadChangedFile(syncToken, serverPingRequired, startDirectoryObj, file,
							serverURL, blockSigResponse, response.getTimestamp());

					boolean doFullCopy = false;
					if (c2sPatchLen >= 0L) {
						bEntry = new BackupLogEntry(filePath, 3, c2sPatchLen);
					} else {
						bEntry = new BackupLogEntry(filePath, 6, 0L);
						doFullCopy = true;
					}
					bEntry.writeTo(stream, stats);
					if (results != null) {
						results.add(bEntry);
					}
					stats.bytesTransferred += bEntry.getTransferredByteCount();

					if (results == null && stream == null) {
						// If there is no logging or collection of results,
						// then at least print it to the output.
						System.out.println(bEntry.toString());
					}
					progressReporter.fileProcessed(startDirectoryObj.getAbsolutePath(), 2, bEntry.getTransferredByteCount());
					return !doFullCopy;
				} else {
					ActivityLog.instance.log(ActivityLog.ERROR, this,
							"Invalid status sent by the server.", new Throwable());
				}
			}
			return true;
		} catch (ConnectException e) {
			setMessage(3, "Unable to connect to the target server: "
					+ destinationURL
					+ ". "
					+ "Please ensure the server is running and a firewall on either end is not "
					+ "blocking the traffic.");
			return false;
		} catch (MalformedURLException e) {
			ActivityLog.instance.log(ActivityLog.ERROR, this, e.getMessage(), e);
			return false;
		} catch (IOException e) {
			// I/O errors write a type 6 entry for the original file, and the log gives the step
			// and the elapsed time.
			bEntry = new BackupLogEntry(startDirectoryObj.getAbsolutePath(), 6, 0L);
			bEntry.writeTo(stream, stats);

			ActivityLog.instance.log(ActivityLog.ERROR, this,
					"Unable to patch due to I/O error. State: " + step + ". " + startDirectoryObj.getAbsolutePath()
							+ " - " + e.getMessage() + ". Error occurred after "
							+ CommonUtils.formatDuration(System.currentTimeMillis() - startTime));
			return false;
		} catch (VelroniaException e) {
			ActivityLog.instance.log(ActivityLog.ERROR, this, e.getMessage(), e);
			return false;
		} catch (Throwable e) {
			// Unexpected errors are logged and end with false below.
			ActivityLog.instance.log(ActivityLog.ERROR, this,
					"Unexpected error occurred when patching " + startDirectoryObj.getAbsolutePath() + ". Error: "
							+ e.getMessage(), e);
		}
		return false;
	}

	/**
	 * Returns true if send file list is successful.
	 * 
	 * @param job
	 *            the job whose file list is sent to the server.
	 */
	private boolean sendFileListForMatching(BackupJob2 job) {
		// Older folder path: writes the full local file list to a temp file and streams it with a
		// fixed length. It then waits while the server builds its answer and processes the
		// returned action list entry by entry.
		File listFile = null;
		ServerPinger serverPinger = null;
		try {
			if (showStatus) {
				setMessage(1, Messages.getInstance().getString("STS_GATHERING_FILE_LIST"));
			}

			// Phase 3 now and phase 4 after sending show 3 and 5 percent.
			phase = 3;
			reportProgress();

			// Send list of all files collected on the client from the disk
			FileListRequest flo = new FileListRequest(job.getJobNumber());
			// Flag 1 asks for deletion from the server and flag 2 for two-way sync.
			if (deleteFromServer) {
				flo.addFlags(1);
			}
			if (bidirectional) {
				flo.addFlags(2);
			}

			// Listing progress reaches onMessage.
			flo.setProgressListener(this);
			flo.addExclusions(job.getExcludedFiles());
			flo.setProfileName(job.getProfileName());
			flo.setUserId(job.getUid());
			flo.setPassword(job.getPassword());
			flo.setRootFolder(job.getFolderToBackup());
			flo.setFolder(job.getFolderToBackup(), job.getServerPath());
			flo.setFilter(job.getSelectionFilter());
			flo.setJobNumber(job.getJobNumber());

			// If the client version is greater than 492 then ping the server
			// while the file list is written.
			if (serverBuildNumber > 492) {
				serverPinger = new ServerPinger(job.getJobNumber(), 0L, job.getServerUrlForBinaryOperation());
				serverPinger.start();
				ActivityLog.instance.log(ActivityLog.DEBUG, "SyncrifyClientBase",
						"Pinging the server during matching process.");
			}

			// Writing the list to a file first gives its exact length, which
			// setFixedLengthStreamingMode needs before any byte is sent.
			listFile = TempFileManager.getInstance().newTempFile("flist");
			try {
				BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(listFile));
				flo.send(bos);
				ActivityLog.instance.log(ActivityLog.DEBUG, "SyncrifyClientBase", "Closing BOS");
				bos.close();
			} finally {
				// The pinger stops once the list is written, also when writing fails.
				if (serverPinger != null) {
					serverPinger.stop();
				}
			}

			// Write the errors collected while listing files to the job log
			// and then clear them
			if (flo.getErrors().size() > 0) {
				int xCount = 0;
				for (xCount = 0; xCount < flo.getErrors().size(); xCount++) {
					BackupLogEntry bEntry = (BackupLogEntry) flo.getErrors().get(xCount);
					bEntry.writeTo(job.getLogWriter(), stats);
				}
				flo.getErrors().clear();
			}

			HttpURLConnection connection = openConnection(job.getServerUrlForBinaryOperation(), 3600000);
			// The list length is cast to int for the streaming mode.
			connection.setFixedLengthStreamingMode((int) listFile.length());
			OutputStream os = connection.getOutputStream();

			if (showStatus) {
				setMessage(1, Messages.getInstance().getString("STS_SENDING_FILE_LIST"));
			}
			CommonUtils.copyFileToStream(listFile, os);

			if (listFile.delete()) {
				ActivityLog.instance.log(ActivityLog.DEBUG, "SyncrifyClientBase",
						"Delete temp file for BOS");
			} else {
				ActivityLog.instance.log(ActivityLog.WARN, this,
						"Unable to delete temporary file for BOS. " + listFile.getAbsolutePath());
			}

			InputStream is = connection.getInputStream();
			ProtocolMessage response = ProtocolMessage.readMessage(is, null);
			os.close();
			is.close();

			if (progressReporter != null) {
				progressReporter.displayStatus(Messages.getInstance().getString("STS_FILE_LIST_SENT"));
			}
			phase = 4;
			reportProgress();

			// A missing reply is logged, and the method still returns true unless an abort is
			// requested.
			if (response == null) {
				ActivityLog.instance.log(ActivityLog.ERROR, this, "Invalid protocol number.",
						new Throwable());
			} else {
				//
				// Wait for the generation of file list from server to finish
				//
				if (response.getOperationCode() == 16) {
					long startWaitTime = System.currentTimeMillis();
					while (true) {
						connection = openConnection(job.getServerUrlForBinaryOperation(), 600000);
						os = connection.getOutputStream();
						StatusResponse sr = new StatusResponse(job.getJobNumber(), 0L);
						sr.setCode(10);
						sr.send(os);

						is = connection.getInputStream();
						response = ProtocolMessage.readMessage(is, null);
						os.close();
						is.close();

						if (response.getOperationCode() == 16) {
							if (progressReporter != null) {
								progressReporter.displayStatus(((StatusResponse) response).getMessage());
							}
						} else {
							break;
						}

						try {
							Thread.sleep(3000L);
						} catch (InterruptedException e) {
							break;
						}
						if (System.currentTimeMillis() > startWaitTime + 18000000L) {
							throw new VelroniaException(
									"Waited for server response for 2 hours. Timing out.");
						}
					}
				}

				// Server returns an error message
				if (response.getOperationCode() == 1) {
					// Display the message in the status box
					SyncTokenMessage errResponse = (SyncTokenMessage) response;
					setMessage(3, errResponse.getSyncToken());

					if (errResponse.getProtocolNumber2() == 3) {
						errorMessage = errResponse.getSyncToken();
						failed = true;
					}
				} else if (response.getOperationCode() == 10) {
					progressReporter
							.displayStatus(Messages.getInstance().getString("STS_RECEIVING_FILE_LIST"));
					processFileList(job, (ActionResultsResponse) response);
				}
			}

			phase = 6;
			if (isAbortRequested()) {
				phase = 0;
				errorMessage = Messages.getInstance().getString("LM_BACKUP_ABORTED");
				reportProgress();
				setMessage(3, errorMessage);
				return false;
			}

			return true;
		} catch (ConnectException e) {
			phase = 0;
			String msg = Messages.getInstance().getFormatted(
					"ERROR_UNABLE_TO_CONNECT_FIREWALL", job.getRemoteServer());
			errorMessage = msg;
			reportProgress();
			setMessage(3, errorMessage);
		} catch (MalformedURLException e) {
			String msg = Messages.getInstance().getFormatted(
					"ERROR_UNABLE_TO_CONNECT_SHOW_ERROR", e.getMessage());
			errorMessage = msg;
			phase = 0;
			reportProgress();
			ActivityLog.instance.log(ActivityLog.ERROR, this,
					"The URL for the server is not specified correctly. " + e.getMessage(), e);
		} catch (UnknownHostException e) {
			String msg = Messages.getInstance().getFormatted(
					"ERROR_UNABLE_TO_CONNECT_SHOW_ERROR", e.getMessage());
			errorMessage = msg;
			phase = 0;
			reportProgress();
			ActivityLog.instance.log(ActivityLog.ERROR, this,
					"Unable to connect to the server. Host name cannot be resolved. "
							+ e.getMessage(), e);
		} catch (FileNotFoundException e) {
			String msg = Messages.getInstance().getFormatted(
					"ERROR_UNABLE_TO_CONNECT_SHOW_ERROR", e.getMessage());
			errorMessage = msg;
			phase = 0;
			reportProgress();
			ActivityLog.instance
					.log(ActivityLog.ERROR,
							this,
							"Unable to communicate to the server. Make sure you are connecting to a Syncrify server. You typically get this error if you connect to a regular web server that cannot understand syncrify protocol.",
							e);
		} catch (IOException e) {
			String msg = Messages.getInstance().getFormatted(
					"ERROR_UNABLE_TO_CONNECT_SHOW_ERROR", e.getMessage());
			errorMessage = msg;
			phase = 0;
			reportProgress();
			ActivityLog.instance.log(ActivityLog.ERROR, this,
					"Unable to connect to the server. " + e.getMessage(), e);
		} catch (VelroniaException e) {
			String msg = Messages.getInstance().getFormatted(
					"ERROR_UNABLE_TO_CONNECT_SHOW_ERROR", e.getMessage());
			errorMessage = msg;
			phase = 0;
			reportProgress();
			ActivityLog.instance.log(ActivityLog.ERROR, this,
					"Unable to connect to the server. " + e.getMessage(), e);
		} catch (Throwable e) {
			String msg = Messages.getInstance().getFormatted(
					"ERROR_UNABLE_TO_CONNECT_SHOW_ERROR", e.getMessage());
			errorMessage = msg;
			phase = 0;
			reportProgress();
			ActivityLog.instance.log(ActivityLog.ERROR, this,
					"Unable to connect to the server. " + e.getMessage(), e);
		}
		return false;
	}

	public final void processSeedList(ClientProfile profile) {
		long start = System.currentTimeMillis();
		List includes = profile.getIncludedObjects();
		List excludes = profile.getExcludedObjects();

		if (!checkServerVersion(profile.getServerUrlForHost(progressReporter.getPreferredHostIndex()))) {
			return;
		}

		int syncToken = sendBackupRequest(profile.getServerUrlForHost(progressReporter.getPreferredHostIndex()),
				profile.getUserEmail(), profile.getWorkingPassword(), includes.size(), profile.getEncryptionKey(),
				profile.getProfileName(), profile.getVersionsToKeep(), profile.getTimeZoneOffset(),
				profile.getBackupType(), null, false, false, 0, true);
		if (syncToken < 0) {
			if (syncToken == -10125) {
				errorMessage = "Server is busy running the same profile from another client.";
			}
			progressReporter.displayError(errorMessage);
			return;
		}

		StringBuffer statusMessage = new StringBuffer();
		if (!sendFilesToServer(syncToken, includes, excludes, profile, statusMessage)) {
			progressReporter.displayError(errorMessage);
		}
		sendBatchEnd(1, syncToken, profile.getServerUrlForHost(progressReporter.getPreferredHostIndex()), 0L,
				profile.getUserEmail(), profile.getProfileName());

		long end = System.currentTimeMillis();
		String header = Messages.getInstance().getFormatted("STS_SEEDING_COMPLETE",
				CommonUtils.formatDuration(end - start));
		statusMessage = new StringBuffer(header).append("\r\n\r\n").append(statusMessage.toString());
		progressReporter.displayStatus(statusMessage.toString());
		progressReporter.displayInfoMessage(statusMessage.toString());
	}

	/**
	 * Returns true upon successful backup.
	 * 
	 * @return true if the backup is successful.
	 */
	private boolean runBackupOperation(BackupJob2 job) {

		BackupLogEntry bEntry = null;
		if (showStatus) {
			setMessage(1, Messages.getInstance().getString("STS_GATHERING_FILE_LIST"));
		}

		phase = 3;
		reportProgress();

		ClientThreadManager threadRunner = new ClientThreadManager(job, this, this);
		try {
			// The job's folder is the profile's included folder at the 1-based index it was given.
			threadRunner.startBackup(job.getProfile().getIncludedObjects().get(job.getCurrentTopLevelFolder() - 1).isDynamic());

			phase = 6;
			return true;
		} catch (IOException e) {
			String msg = Messages.getInstance().getFormatted(
					"ERROR_UNABLE_TO_CONNECT_SHOW_ERROR", e.getMessage());
			errorMessage = msg;
			phase = 0;
			reportProgress();
			ActivityLog.instance.log(ActivityLog.ERROR, this,
					"Unable to connect to the server. " + e.getMessage(), e);
		} catch (VelroniaException e) {
			String msg = Messages.getInstance().getFormatted(
					"ERROR_UNABLE_TO_CONNECT_SHOW_ERROR", e.getMessage());
			errorMessage = msg;
			phase = 0;

			// For error code 100 the message names the failing entry; record
			// it in the job log.
			if (e.getCode() == 100) {
				bEntry = new BackupLogEntry(e.getMessage(), 6, 0L);
				bEntry.writeTo(job.getLogWriter(), stats);
			}

			reportProgress();
			ActivityLog.instance.log(ActivityLog.ERROR, this,
					"Unable to connect to the server. " + e.getMessage(), e);
		} catch (Throwable e) {
			String msg = Messages.getInstance().getFormatted(
					"ERROR_UNABLE_TO_CONNECT_SHOW_ERROR", e.getMessage());
			errorMessage = msg;
			phase = 0;
			reportProgress();
			ActivityLog.instance.log(ActivityLog.ERROR, this, "Generic error occurred. " + e.getMessage(),
					e);
		}
		return false;
	}

	private FileTransferProgress currentRecord = null;


	/**
	 * Uploads a changed file by appending only the bytes the server does not have yet.
	 *
	 * @param resourceID the resource ID
	 * @param compress whether chunks are compressed before they are sent
	 * @param file the file
	 * @param syncURL the sync URL
	 * @param requestID the server's description of its copy
	 * @param syncToken sync token
	 * @return int - 0 if the file has to be sent as usual, 1 if appended, 2 on failure
	 * @throws IOException
	 */
	private int uploadChangedFile(int resourceID, boolean compress, File file, String syncURL,
			BlockSignatureResponse requestID, long syncToken) throws IOException {
		try {
			File parent = file.getParentFile();
			String appendExceptions = com.velronia.syncrify.common.ClientProfile.getInstance().getAppendExceptions();
			FileNameFilter filter = new ParamParser().parseParams(appendExceptions, 1);
			if (!filter.accept(parent, file.getName())) {
				// Not the one to be appended
				return 0;
			}
			
			long lengthOfServerFile 		= file.length();
			long	 commonBytes 				= requestID.getTimestamp();
			if (lengthOfServerFile <= commonBytes) {
				return 0; // Client side file is not longer than the server side copy
			}
			String md5 = DigestUtils.computeMd5(file, commonBytes);
			if (!md5.equals(requestID.getName())) { // Name holds the MD5 of the first bytes
				return 0; // File contents is different, send as usual
			}
			long goingToSend = lengthOfServerFile - commonBytes;
			if (goingToSend < PartialDataChunk.maxChunkSize) {
				FileData data = new FileData(resourceID, syncToken);
				data.setLength(lengthOfServerFile - commonBytes);
				URLConnection aConnection = openConnection(syncURL, 600000);
				OutputStream out = aConnection.getOutputStream();
				// Send only what's missing from the server 
				
				RandomAccessFile raf = new RandomAccessFile(file, "r");
				// Seek to the point server needs
				raf.seek(commonBytes);
				data.send(out);
				copyStream(raf, out, (int) (lengthOfServerFile - commonBytes));
				raf.close();
				
				// Now get the response from server.
				InputStream in = aConnection.getInputStream();
				ProtocolMessage response;
				boolean success = true;
				if ((response = ProtocolMessage.readMessage(in, null)).getOperationCode() == 1) {
					SyncTokenMessage responseFromServer = (SyncTokenMessage) response;
					setMessage(3, responseFromServer.getSyncToken());
					if (responseFromServer.getProtocolNumber2() == 3) {
						errorMessage = responseFromServer.getSyncToken();
						failed = true;
					} else if (responseFromServer.getProtocolNumber2() == 2) {
						ActivityLog.log(ActivityLog.ERROR, this, "Unable to send entire data to the server. " + responseFromServer.getSyncToken());
						success = false;
					}
				} else if (response.getOperationCode() == 5) {
					String msg = ((TextMessage) response).getText();
					if (msg != null && msg.length() > 0) {
						setMessage(1, msg);
					}
				} else {
					setMessage(4, "Invalid response received from the server.");
				}
				in.close();
				out.close();
				
				if (!success) {
					return 2;
				}
			} else {
				// Send using PDChunk
				int rc = sendChunks(resourceID, compress, file, file, syncURL, syncToken, goingToSend, 7, commonBytes);
				return rc != 2 && rc != 3 ? 1 : 2;
			}	
		} catch (VelroniaException ex) {
			ActivityLog.log(ActivityLog.ERROR, this, ex.getMessage(), ex);
			return 0; // This will create a new copy
		}
		return 1; // Uploaded successfully
	}

	/**
	 * Copies the ownership of one file to another
	 *
	 * @param fileOld the file whose owner is copied
	 * @param file the file that gets the owner
	 */
	private void restoreOwnership(File fileOld, File file) {
		if (fileOld.exists() && file.exists()) {
			if (System.getProperty("ignore.file.ownership.during.restore", "false").equals("true")) {
				return; // The user doesn't want to do this bit
			}
			FileAttributeHandler fileAttributeHandler = BaseHttpClient.createSleepStrategy();
			try {
				fileAttributeHandler.transferOwner(file, fileOld);
			} catch (Throwable t) {
				ActivityLog.log(ActivityLog.WARN, this, "Unable to update ownership of " + file + ". Error - " + t.getMessage());
			}
		}
	}

	@Override
	public final void setTotalFiles(BackupJob2 job, int selectedFileCount) {
		// Essentially POST the number of files selected
		totalFileCount = selectedFileCount;
		phase = 4;
		reportProgress();
		phase = 5;
		try {
			URLConnection aConnection = openConnection(job.getServerUrlForBinaryOperation(), 60000);
			OutputStream out = aConnection.getOutputStream();

			TokenRequest request = new TokenRequest(job.getJobNumber(), 0L);
			request.setToken(selectedFileCount);
			request.setCount(job.getCurrentTopLevelFolder());
			request.send(out);

			InputStream in = aConnection.getInputStream();
			ProtocolMessage response;
			try {
				if ((response = ProtocolMessage.read(in)).getOperationCode() == 1) {
					SyncTokenMessage responseFromServer = (SyncTokenMessage) response;
					setMessage(3, responseFromServer.getSyncToken());
					if (responseFromServer.getProtocolNumber2() == 3) {
						errorMessage = responseFromServer.getSyncToken();
						failed = true;
					}
				} else if (response.getOperationCode() == 5) {
					String msg = ((TextMessage) response).getText();
					if (msg != null && msg.length() > 0) {
						setMessage(0, msg);
					}
				} else {
					setMessage(4, "Invalid response received from the server.");
				}
			} catch (VelroniaException ex) {
				ActivityLog.log(ActivityLog.ERROR, this, ex.getMessage(), ex);
			}
			out.close();
			in.close();
		} catch (IOException ex) {
			ActivityLog.log(ActivityLog.ERROR, this, "Unable to send total file count to the server. " + ex.getMessage());
		}
	}

	@Override
	public final void onMessage(String notificationMessage) {
		// Forwarded at level 1 only while showStatus is true, otherwise dropped.
		if (showStatus) {
			setMessage(1, notificationMessage);
		}
	}

	// Returns 0 on success, 1 when aborted, 2 when a chunk failed after all retries, 3 when the transfer has to stop.
	private int sendChunks(int resourceID, boolean compress, File file, File sourceFile,
			String syncURL, long syncToken, long allBytesThatGoToServer, int protocol, long startFrom) throws IOException {
		PartialDataChunk pdChunk = new PartialDataChunk(resourceID, syncToken);
		// Total number of chunks that need to be sent up to the server.
		int maximumChunks = PartialDataChunk.chunkCount(allBytesThatGoToServer);
		int rc = 0;
	
		RandomAccessFile raf = new RandomAccessFile(sourceFile, "r");
		if (startFrom > 0) {
			// Seek to the point server asked to read
			raf.seek(startFrom);
		}
		// Flag for data compression during PDC transport
		boolean dataCompression = compress;

		setMessage(1, Messages.getInstance().getFormatted("STS_TRANSFERRING", file.getName() + "."));

		long currentbytes = 0;
		int attempt = 0;
		for (int ii = 0; ii < maximumChunks; ii++) {
			if (isAbortRequested()) {
				return 1;
			}
			if (failed) {
				rc = 3;
				break;
			}

			if (ActivityLog.isDebugFlagSet("SleepFor01Seconds")) {
				CommonUtils.sleepQuietly(30000);
			}
			if (ActivityLog.isDebugFlagSet("SleepFor05Seconds")) {
				CommonUtils.sleepQuietly(30000);
			}
			if (ActivityLog.isDebugFlagSet("SleepFor10Seconds")) {
				CommonUtils.sleepQuietly(10000);
			}
			if (ActivityLog.isDebugFlagSet("SleepFor30Seconds")) {
				CommonUtils.sleepQuietly(30000);
			}
			if (ActivityLog.isDebugFlagSet("SleepFor60Seconds")) {
				CommonUtils.sleepQuietly(30000);
			}
			
			long currentFilePointer = raf.getFilePointer();
			long currentBytesBackup = currentbytes;

			ActivityLog.log(ActivityLog.DEBUG, "SyncrifyClientBase", "Processing chunk number " + ii);
			URLConnection aConnection = openConnection(syncURL, 600000);
			OutputStream out = aConnection.getOutputStream();
			int chunkSize = ii == maximumChunks - 1 ? (int) (allBytesThatGoToServer - currentbytes) : PartialDataChunk.maxChunkSize;
			pdChunk.setTimestamp(syncToken);
			pdChunk.setProtocolNumber(protocol);
			pdChunk.setCurrentChunk(ii + 1); // Chunk numbers are 1 base
			pdChunk.setChunkSize(chunkSize);
			pdChunk.setTotalChunks(maximumChunks);

			if (dataCompression) {
				File zippedFile = TempFileManager.getInstance().newTempFile("syncr");
				FileOutputStream fileout = new FileOutputStream(zippedFile);
				ZipOutputStream zos = new ZipOutputStream(fileout);
				ZipEntry entry = new ZipEntry("PDChunk.dat");
				entry.setSize(chunkSize);
				zos.putNextEntry(entry);
				long bytesSent = copyStream(raf, zos, chunkSize);
				currentbytes += bytesSent; // Set the size for the next iteration
				zos.closeEntry();
				zos.close();
				fileout.close();
				pdChunk.setZippedFlag((int) zippedFile.length());
				pdChunk.send(out);

				ActivityLog.log(ActivityLog.DEBUG, "SyncrifyClientBase", "About to send " + zippedFile.length() + " bytes to the server.");
				CommonUtils.copyFileToStream(zippedFile, out);

				// If compression saved less than 10%, we won't compress any more.
				if (zippedFile.length() > (chunkSize * 90 / 100)) {
					ActivityLog.log(ActivityLog.DEBUG, "SyncrifyClientBase", "No significant size reduction was achieved when data is compressed. " +
							"Won't compress the data any more. Actual size: " + chunkSize + ", compressed size: " + zippedFile.length());
					dataCompression = false; // From next chunk, no data compression
				}
				zippedFile.delete();
			} else { // No Data compression
				pdChunk.setZippedFlag(0);
				pdChunk.send(out);
				// Copy from raf to out
				ActivityLog.log(ActivityLog.DEBUG, "SyncrifyClientBase", "About to send " + chunkSize + " bytes to the server.");
				long bytesSent = copyStream(raf, out, chunkSize);
				currentbytes += bytesSent;
			}
			if (ii == maximumChunks - 1) {
				// This is the last chunk that was sent to the server
				setMessage(1, Messages.getInstance().getString("STS_MERGING_ON_SERVER"));
			}
		
			// Now get response from server
			InputStream in = aConnection.getInputStream();
			ProtocolMessage response;
			int state = 3;
			ActivityLog.log(ActivityLog.DEBUG, "SyncrifyClientBase", chunkSize + " bytes sent succesfully. Reading response...");

			try {
				if ((response = ProtocolMessage.readMessage(in, null)).getOperationCode() == 16) {
					if (((StatusResponse) response).getCode() == 6) {
						state = 4;
						// Wait for response from server
						response = waitForServerResponse(syncURL, resourceID);
					} else {
						ActivityLog.log(ActivityLog.WARN, this, "Expected protocol should be " +
								"DELTA_FROM_CLIENT_TO_SERVER.");
					}
				}
				if (response.getOperationCode() == 1) {
					SyncTokenMessage responseFromServer = (SyncTokenMessage) response;
					if (responseFromServer.getSyncToken() != null) {
						if (responseFromServer.getSyncToken().startsWith("PleaseRetry")) {
							// Retry for a number of times
							if (attempt < 5) {
								sleepBeforeRetry();
								ii--; // Going to retry this
								attempt++;
								in.close();
								out.close();
								// Seek file to the respective points in streams
								raf.seek(currentFilePointer);
								currentbytes = currentBytesBackup;
								ActivityLog.log(ActivityLog.INFO, this, "Unable to send entire chunk, will retry. File name: " + file.getName() + ", attempt #: " + attempt);
								continue;
							} else {
								rc = 2; // Skip this one and move on
								ActivityLog.log(ActivityLog.ERROR, this, "5 unsuccessful attempts were made to sending chunk for " + file.getName() + ". Giving up.");
							}
						}
					}
					setMessage(3, responseFromServer.getSyncToken());
					if (responseFromServer.getProtocolNumber2() == 3) {
						errorMessage = responseFromServer.getSyncToken();
						failed = true;
					} else if (responseFromServer.getProtocolNumber2() == 2 && rc == 0) {
						rc = 3;
						break;
					}
				} else if (response.getOperationCode() == 5) {
					String msg = ((TextMessage) response).getText();
					if (msg != null && msg.length() > 0) {
						setMessage(0, msg);
						ActivityLog.log(ActivityLog.DEBUG, "SyncrifyClientBase", "Response from server: " + msg);
					}
				} else {
					setMessage(4, "Invalid response received from the server.");
				}
			} catch (VelroniaException ex) {
				ActivityLog.log(ActivityLog.ERROR, this, ex.getMessage(), ex);
			} catch (IOException iox) {
				ActivityLog.log(ActivityLog.ERROR, this, "Unable to send a file in multiple attempts due to a network problem. State = " + state + ", retry attempt number: " + attempt + ", syncToken: " + syncToken);
				throw iox;
			}
			in.close();
			out.close();
			int percentComplete = (((ii + 1) * 100) / maximumChunks);
			setMessage(1, Messages.getInstance().getFormatted("STS_TRANSFERRING_WITH_PERCENT", file.getName(), percentComplete));
		}
		raf.close();
		return rc;
	}

	private int sendInitialCopy(int resourceID, File file, String syncURL, long syncToken, long fileSize, int retryAttempt) throws IOException {

		int rc = 0;

		// Send the request to the server.
		URLConnection aConnection = openConnection(syncURL, 600000);
		OutputStream out = aConnection.getOutputStream();

		setMessage(0, "Sending initial copy to the server.");
		FileData request = new FileData(resourceID, syncToken);
		request.setLength(fileSize);
		request.send(out);
		// Write file contents onto the stream
		CommonUtils.copyFileToStream(file, out);

		// Get response from the server
		InputStream in = aConnection.getInputStream();
		ProtocolMessage response;
		try {
			if ((response = ProtocolMessage.read(in)).getOperationCode() == 1) {
				SyncTokenMessage responseFromServer = (SyncTokenMessage) response;
				if (responseFromServer.getSyncToken().startsWith("PleaseRetry") && retryAttempt < 5) {
					out.close();
					in.close();
					// Make sure we sleep for some time before we retry
					sleepBeforeRetry();
					ActivityLog.log(ActivityLog.INFO, this, "Unable to upload " + file.getName() + ", will retry. Attempt number: " + (retryAttempt + 1));
					rc = sendInitialCopy(resourceID, file, syncURL, syncToken, fileSize, retryAttempt + 1);
				} else {
					if (retryAttempt >= 5) {
						rc = 2; // Skip this one and move on
					}
					setMessage(3, responseFromServer.getSyncToken());
					if (responseFromServer.getProtocolNumber2() == 3) {
						errorMessage = responseFromServer.getSyncToken();
						failed = true;
					}
				}
			} else if (response.getOperationCode() == 5) {
				String msg = ((TextMessage) response).getText();
				if (msg != null && msg.length() > 0) {
					setMessage(1, msg);
				}
			} else {
				setMessage(4, "Invalid response received from the server.");
			}
		} catch (VelroniaException ex) {
			ActivityLog.log(ActivityLog.ERROR, this, ex.getMessage(), ex);
		}
		out.close();
		in.close();

		return rc;
	}

	private boolean checkServerVersion(String currentServer) {
		String postDest = currentServer + "/app?operation=version";

		try {
			String version = new SyncrifyHttpClient().fetchString(postDest);
			if (version != null) {
				int versionInTheServer = -1;
				if ((versionInTheServer = Integer.parseInt(version.trim())) != 6) {
					errorMessage = Messages.getInstance().getString("ERROR_VERSION_MISMATCH");
					phase = 0;
					reportProgress();
					ActivityLog.log(ActivityLog.ERROR, this, "The version of your Syncrify client does not match with the one on the server. Please download the latest client.");
					return false;
				}
			} else {
				errorMessage = Messages.getInstance().getString("ERROR_UNEXPECTED_RESP_FROM_SERVER");
				phase = 0;
				reportProgress();
				ActivityLog.log(ActivityLog.ERROR, this, "Remote server sent an unexpected response. Make sure you are connecting to a Syncrify server.");
				return false;
			}
		} catch (IOException iox) {
			errorMessage = Messages.getInstance().getFormatted("ERROR_UNABLE_TO_CONNECT_SHOW_ERROR", iox.getMessage());
			phase = 0;
			reportProgress();
			ActivityLog.log(ActivityLog.ERROR, this, "Unable to connect to the server. " + iox.getMessage());
			return false;
		} catch (NumberFormatException nfx) {
			errorMessage = Messages.getInstance().getString("ERROR_UNEXPECTED_RESP_FROM_SERVER");
			phase = 0;
			reportProgress();
			ActivityLog.log(ActivityLog.ERROR, this, "Remote server sent an unexpected response. Make sure you are connecting to a Syncrify server.");
			return false;
		}
		return true;
	}

	/*
	 * Msg passed as argument is the server's first ack. It is returned as is if
	 * the wait is interrupted. We wait for 5 hours before failing.
	 */
	private ProtocolMessage waitForResponse(int resourceID, String syncURL, ProtocolMessage response, long syncToken) throws VelroniaException, IOException {

		URLConnection aConnection;
		long beginTime = System.currentTimeMillis();
		String[] splash = new String[] {"|", "/", "--", "\\"};
		int index = 0;
		int hits = 0;
		while (true) {
			try {
				Thread.sleep(5000);
			} catch (InterruptedException e1) {
				// An interrupt ends the wait and returns the last message received, or response as
				// passed if no poll finished.
				break;
			}
			if (++index >= 4) {
				index = 0;
			}
			long atttemptStart = System.currentTimeMillis();
			try {
				hits++;
				atttemptStart = System.currentTimeMillis();
				aConnection = openConnection(syncURL, 600000);
				OutputStream out = aConnection.getOutputStream();

				StatusResponse sRequest = new StatusResponse(resourceID, syncToken);
				sRequest.setCode(2);
				sRequest.send(out);

				InputStream in = aConnection.getInputStream();
				// Receive the response from the server.
				response = ProtocolMessage.readMessage(in, null);
				out.close();
				in.close();
			} catch (IOException iox) {
				ActivityLog.log(ActivityLog.ERROR, this, "Network error occurred after waiting " +
						(System.currentTimeMillis() - atttemptStart) + 
						" ms. for a response. LoopCount: " + hits + ". " +
						"Error: " + iox.getMessage());
				throw iox;
			}
			if (response.getOperationCode() != 16) {
				ActivityLog.log(ActivityLog.DEBUG, "SyncrifyClientBase", "Breaking async loop");
				break;
			}
			if (progressReporter != null) {
				String msg = Messages.getInstance().getString("STS_WAITING_FOR_RESPONSE");
				progressReporter.displayError(msg + " " + splash[index]);
				BackupStatus.getInstance().setStatus(((StatusResponse) response).getMessage() + " - " + splash[index]);
			}
			if (System.currentTimeMillis() > (beginTime + (1000 * 60 * 60 * 5))) { // Wait for 5 hours
				throw new VelroniaException("Waited for server response for 2 hours. Timing out.");
			}
		}
		return response;
	}

	private boolean waitForSplitting(String postDestination, Map rowOfValues) throws IOException {
		// Add st=status command to the map
		rowOfValues.put("st", "status");
		int ix = 0;
		while (ix < 1000) {

			String response = new SyncrifyHttpClient().postFormAsString(postDestination, rowOfValues);
			if (response == null) {
				throw new IOException("Unable to connect to server when trying to receive file splitting status.");
			} else if (response.startsWith("004") || response.startsWith("005")) {
				ActivityLog.log(ActivityLog.ERROR, this, "Inside file splitter. Server returned an error. " + response.trim());
				return false;
			} else if (response.startsWith("006")) {
				String str = response.trim();
				str = str.substring(4);
				if (str.equals("100")) {
					ActivityLog.log(ActivityLog.DEBUG, "SyncrifyClientBase", "Server spliting is over.");
					return true; // Server finished splitting the files
				}
				ActivityLog.log(ActivityLog.DEBUG, "SyncrifyClientBase", "Waiting for server to complete splitting " + new String(Base64.decode((((String) rowOfValues.get("fn")).toCharArray())), "UTF-8"));
				try {
					Thread.sleep(10000);
				} catch (InterruptedException e1) {
				}
			}
			ix++;
		}
		return false;
	}

	private static long copyStream(RandomAccessFile is, OutputStream os, int size) throws IOException {
		return ProtocolMessage.copyBytes(is, os, size);
	}
}
