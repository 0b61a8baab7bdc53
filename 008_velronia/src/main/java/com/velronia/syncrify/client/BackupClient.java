package com.velronia.syncrify.client;

import com.velronia.archive.core.Constants;
import com.velronia.archive.diff.BlockMatch;
import com.velronia.commons.synamerge.ChecksumBlock;
import com.velronia.archive.diff.DiffEngine;
import com.velronia.archive.errors.ArchiveException;
import com.velronia.http.BaseHttpClient;
import com.velronia.http.HttpExchange;
import com.velronia.archive.FileEncryptor;
import com.velronia.archive.GlobalUtils;
import com.velronia.archive.ParamParser;
import com.velronia.archive.TempFileManager;
import com.velronia.logging.ActivityLog;
import com.velronia.cache.BuildInfo;
import com.velronia.syncrify.protocol.FileEntry;
import com.velronia.syncrify.protocol.FileRequest;
import com.velronia.syncrify.protocol.FileSignature;
import com.velronia.syncrify.protocol.FileTimestamp;
import com.velronia.syncrify.protocol.ProtocolMessage;
import com.velronia.syncrify.protocol.SyncTokenMessage;
import com.velronia.syncrify.support2.Md5Cache;
import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

// Backup client: compares remote copies, sends the profile, uploads deltas,
// and restores or deletes local files.
public final class BackupClient implements Constants, ClientCallbacks {

	static {
		// This runs once, before any instance exists, so every client shares the cache setting.
		Md5Cache.cacheEnabled 	= true;
		// The home directory string is joined directly with "sigCache".
		Md5Cache.cacheDirectory = ClientHome.getInstance().getHomeDir() + "sigCache";
	}
	
	/**
	 * The default is 1024^4 = 1,099,511,627,776 bytes. A non-numeric "max.file.part" property
	 * throws at class load.
	 */
	private static long maxFilePartSize 	=  Long.parseLong(System.getProperty("max.file.part", ""+(1024l * 1024l * 1024l * 1024l))); // 1 TB

	private ClientStatus 			stats 				= new ClientStatus();	
 	private int 					clientVersion 		= 433;  
 	private ClientProfile 			profile 			= null;  
 	private int 					phase 				= 1;  
 	private boolean 				cancelled 			= false;  
 	private boolean 				running 			= true;  
 	private boolean 				paused2 			= false;  
 	private boolean 				failed 			= false;  
 	private int 					processedCount;         
 	private boolean 				useLocalCache  	    = false;
	private long 					totalBytes 			= 0;
 	private String 					errorMessage;  
 	private int 					retryCount 			= 0;
 	private String 					extraTags 			= "";
 	
 	private boolean 				aborted 			= false;
 	private boolean 				active 				= false;
 	private int 					errorCount      	= 0;
	protected boolean 				paused  			= false;
	private TransferListener    	progressReporter	= null; 
	private long 					lastAbortCheck		= 0;
	private long 					batchStartTime		= 0;
	private int  					lastResponseCode	= -1;
	
	public BackupClient(TransferListener progressReporter) { 
		super();
		sleepBeforeRetry();
		// A null listener is replaced with a default viewer, so progressReporter is set for the
		// rest of the shown code.
		this.progressReporter = progressReporter != null ? progressReporter : new DefaultSyncrifyViewer();
		// Apply the proxy configuration
		ClientProfile2.getInstance().applyProxySettings(false);
	}


	/**
	 * Returns 0 on any error or token reply, 1 when the server has no status, 2 when size matches
	 * and dates are within the padding, 3 when the local file is as new or newer, and 4 when the
	 * server copy is newer.
	 */
	private int compareRemoteFile(int request, String uid, String pwd, String remoteDir, String localRootDir, File logicalFile, String backupServer, int timeZoneOffset) {
		URLConnection connection = null ;
		// Compare the server file with the local file 
 
		try {
			connection 					= openConnection(backupServer, 60000);   
			OutputStream outStream 		= connection.getOutputStream() ;  

			// Prepare the request header information
			FileRequest requestHeader = new FileRequest(request, 0L); 
			requestHeader.setPassword(pwd);
			requestHeader.setRemoteDir(remoteDir);
			requestHeader.setUserId(uid);
			requestHeader.setRequestType(request);
			requestHeader.setFiles(localRootDir, logicalFile, logicalFile, logicalFile, false);
			requestHeader.writeTo(outStream); 

			// The waiting status is shown only while paused.
			if (paused){
				logMessage(1, Messages.getInstance().getString("STS_WAITING_FOR_RESPONSE")) ;  
			} 
				 

			//  now get the response from the server
			ProtocolMessage protocol = null;
			InputStream inStream = connection.getInputStream() ;  
 			try {
				protocol = ProtocolMessage.read(inStream); 
				if (protocol.getProtocolId() == 1) {
					SyncTokenMessage tokenMessage = (SyncTokenMessage)protocol;
					logMessage(3, tokenMessage.getToken());
					
					if (tokenMessage.getTokenType() == 3){
						errorMessage = tokenMessage.getToken();
						failed = true;
					}
					// A token reply always yields 0. failed and errorMessage are set only for
					// token type 3.
					return 0; 
					
				} else if (protocol.getProtocolId() != 21) {
					ActivityLog.log(40000, this, "Invalid response received from the server. Protocol number: " + protocol.getProtocolId());
					logMessage(4, "Invalid response received from the server. Protocol number: " + protocol.getProtocolId());
					return 0; 
				}
 
				FileTimestamp fileStatus= (FileTimestamp) protocol;
				// Only both values at -1 mean "no status". A single -1 falls through to the normal
				// comparison.
				if (fileStatus.getSize() == -1l && fileStatus.getTimestamp() == -1l ){
					// No status is available on the server
					return 1; 
				}
				
				// Dates closer than the padding count as the same date
				int padding = Integer.parseInt(System.getProperty("syncrify.fileDateCompPadding","4000"));  
				// The local time is shifted by timeZoneOffset before comparing. With the default
				// padding of 4000 ms, a local time of 10,000 and a server time of 13,500 differ by
				// 3,500 and count as the same date.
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
				
			} catch (ArchiveException exception) {
				ActivityLog.log(40000, this, exception.getMessage(), exception);
				return 0; 
			}

		} catch (IOException caughtException) {
			ActivityLog.log(40000, this, "Unable to patch " + logicalFile.getAbsolutePath() + " - " + caughtException.getMessage()); 
			return 0; 
		}
	}
 

	/**
	 * The server replies "1" or "2" to accept and "0" or "4" to reject. "3" triggers a second
	 * registration post, and anything else is treated as unexpected.
	 */
	private boolean sendProfile(String backupServer ) {
		Map postParams = new HashMap(5); 
		postParams.put("hn", ClientProfile2.getInstance().getMacHN());
		if (ClientProfile2.getInstance().getClientId() != null && ClientProfile2.getInstance().getClientId().length() > 0){
			postParams.put("cid", ClientProfile2.getInstance().getClientId());
		}
		
		String nic = ClientProfile2.getInstance().getMacNIC(); 
		// With the "skipit-" prefix, the rest of the value (after 7 characters) is sent as-is
		// instead of being resolved to an adapter address.
		if (nic != null && nic.startsWith("skipit-")){
			nic = nic.substring(7); 
			
		} else {
			nic = BaseHttpClient.getMacAddressFor(ClientProfile2.getInstance().getMacNIC());
		}
		
		// A fixed placeholder is sent so the "nic" parameter is never empty.
		if (nic.length() == 0){
			nic = "1234567890FF";
		}
		postParams.put("cbuild", "" + BuildInfo.getInstance().getBuildNumber()); 
		postParams.put("nic", nic);
		
		String s = null; 
		
		try {
			SyncrifyHttpClient x = new SyncrifyHttpClient();
			s = x.post(backupServer, postParams);   

			if (s == null){
				ActivityLog.log(40000, this, "Unable send profile to server. Server returned null"); 
				return false;
			}
			
			s = s.trim(); 
			if (s.equals("1") || s.equals("2")){
 				return true; 
				
 			} else if (s.equals("0")){
 				
 				String msg = Messages.getInstance().getString(Messages.getErrorKey(2));
 				progressReporter.showStatus(msg);
 				
				return false;
				
			} else if (s.equals("3")){
				// Ask the server to register the profile again
				postParams.put("st", "p"); 
				x = new SyncrifyHttpClient();
				s = x.post(backupServer, postParams);  
				
				if (s == null){
					ActivityLog.log(40000, this, "Unable send profile to server. Server returned null"); 
					return false;
				}
				
				// The text after "Ok-" becomes the new client id and is saved. A plain "Ok" is
				// accepted without changing the id.
				if (s.trim().startsWith("Ok-")){
					String clientId = s.substring(3); 
					ClientProfile2.getInstance().setClientId(clientId);
					ClientProfile2.getInstance().save();
					return true; 
					
				} else {
					if (s.trim().equalsIgnoreCase("Ok")) {
						return true; 
					}
					ActivityLog.log(40000, this, GlobalUtils.decode(".smdhkb ` qdsrhfdq ns fmhxqs dkhgv qnqqd m` cdmqtsdq qduqdR") + s);
					return false; 
				}
				
			} else if (s.equals("4")){
				ActivityLog.log(40000, this, GlobalUtils.decode("fmhtmhsmnb dqneda rdrmdbhk k`mnhscc` dr`gbqtO .rdrmdbhk en stn m`q qduqdr xehqbmxR"));
				progressReporter.showStatus(Messages.getInstance().getString(Messages.getErrorKey(2)));
				return false;
				
			} else {
				ActivityLog.log(40000, this, "Server returned an unexpected response. " + s);
				progressReporter.showStatus(Messages.getInstance().getString("ERROR_UNEXPECTED_RESP_FROM_SERVER"));
				return false; 
			}
			
		} catch (IOException caughtException) {
			ActivityLog.log(40000, this, "Unable to connect to the server. Ensure you are using the correct client version and the server URL is correct." );
			progressReporter.showStatus(Messages.getInstance().getString("ERROR_UNEXPECTED_RESP_FROM_SERVER"));
			return false; 
			
		}  
	}

	/**
	 * Needs a server build of 500 or higher. Every Throwable, including the ArchiveExceptions
	 * thrown here, leaves as an ArchiveException with the original message. Only a protocol 19
	 * reply produces a patch; any other non-error reply returns without doing anything.
	 */
	public final void uploadDelta(ClientProfile profile, File logicalFile, File fileToDownload, String remoteDir, BackupMode backupLogEntry, String encryptionKey) throws ArchiveException{
		int buildNum = new ServerRequestClient().fetchBuildNumber(profile.getServerUrlPart(progressReporter.getThreadCount()));
		if (buildNum < 500){
			throw new ArchiveException(Messages.getInstance().getString("ERROR_FEATURE_NOT_SUPPORTED"));
		}
			
		String backupServer = buildBatchUrl(profile.getServerUrlPart(progressReporter.getThreadCount()));  
		URLConnection connection;
		
		try {
			// 86,400,000 ms is 24 hours, allowing for large uploads.
			connection = openConnection(backupServer, 86400000);   
			OutputStream destStream = connection.getOutputStream();  
			
			// Prepare the request header information
			FileEntry fileEntry = new FileEntry(0, 0L);
			File encrFile = null;
			File filePendingUpload = logicalFile;
			
			// A non-blank key means the encrypted temp copy is diffed and uploaded instead of the
			// plain file.
			if (encryptionKey != null && encryptionKey.trim().length() != 0){
				FileEncryptor encryptor = new FileEncryptor ();
				try {    
					encrFile = TempFileManager.getInstance().newTempFile("encr");
					progressReporter.showError(Messages.getInstance().getFormatted("STS_ENCRYPTING", logicalFile.getName()) + "...");
					encryptor.transform(logicalFile, encrFile, encryptionKey, true);
					// The temp copy takes the original timestamp so the values reported for it
					// match the source file.
					encrFile.setLastModified(logicalFile.lastModified());
					filePendingUpload = encrFile;
					progressReporter.showError("");
					
				} catch (Throwable e) {
					ActivityLog.log(40000, this, "Unable to encrypt " + logicalFile.getName() + ". " + e.getMessage());
					// The partial encrypted file is removed before rethrowing.
					if (encrFile != null){
						encrFile.delete();
					}
					throw new ArchiveException("Unable to encrypt " + logicalFile.getName() + ". " + e.getMessage(), e);
				}
			}
			
			// The profile's email, password and name travel in these fields as the protocol
			// expects them.
			fileEntry.setSignature(profile.getUserEmail());
			fileEntry.setBackupName(profile.getPassword());
			fileEntry.setDigest(profile.getProfileName());
			fileEntry.setLastModified(logicalFile.lastModified());
			fileEntry.init(remoteDir, fileToDownload, logicalFile, filePendingUpload); 
			fileEntry.writeTo(destStream); 

			backupLogEntry.setState(0);
			backupLogEntry.setStatusText(Messages.getInstance().getString("STS_WAITING_FOR_RESPONSE")); 

			// now get the response from the server
			ProtocolMessage protocol = null;
			InputStream inStream = connection.getInputStream() ;  
			
			protocol = ProtocolMessage.read(inStream);
			// Only one reply message is read, so both streams are closed right after it.
			destStream.close();
			inStream.close();

			backupLogEntry.setState(1);
			
			// If protocol ID is 1, then the response token will represent an error message
			// If there is an error message then throw an exception
			if (protocol.getProtocolId() == 1) { 
				SyncTokenMessage tokenMessage = (SyncTokenMessage)protocol;
				throw new ArchiveException(tokenMessage.getToken());
 
			} else if (protocol.getProtocolId() == 19) {
				FileSignature fileSignature = (FileSignature) protocol;
				
				DiffEngine syncrifyDiffUtil = new DiffEngine();
				syncrifyDiffUtil.setSourceHash(FileHasher.getInstance().hashFor(filePendingUpload));
				int blockSize = fileSignature.getCount();
				
				
				ChecksumBlock[] checksumBlocks = fileSignature.getBlocks();
				if (checksumBlocks == null){
					throw new ArchiveException("Unable to read checksum blocks from the server, likely due to a network problem.");
				}
				
				Map blockMap = syncrifyDiffUtil.hashBlocks(checksumBlocks);   // Hash the checksumBlocks - now we have a hashed Map
				ActivityLog.log(10000, "SyncrifyClientBase", "Hashed blocks size: " + blockMap.size());
				
				List blocksAfterMatch = DiffEngine.toBlockList(blockMap, (byte) 3);
				
				String fName = logicalFile.getName();
				MatchProgressReporter r = new MatchProgressReporter(this,fName, backupLogEntry);  
				
				int originalBlockCount = blocksAfterMatch.size();
				long serverFileSize = fileSignature.getFileSize();
				int clientBlockCount = checksumBlocks.length;
				long clientFileSize = filePendingUpload.length();
				// Zero only when the blocks exactly cover the server file, e.g. 4096 * 3 - 12288 =
				// 0; with a 10000-byte server file it is 4096 * 3 - 10000 = 2288, meaning the last
				// block is partial. matchBlocks receives true in the partial case.
				long differenceInBlock = (long) blockSize * clientBlockCount - serverFileSize;
				
				boolean blockSizeIntegrityNotMatched = differenceInBlock == 0 ? true : false;
				
				
				// A progress reporter is attached only for files over 73,400,320 bytes (70 MiB).
				syncrifyDiffUtil.matchBlocks(filePendingUpload, blockMap, blockSize, filePendingUpload.length() > 73400320L ? r : null, checksumBlocks.length, !blockSizeIntegrityNotMatched, false ); 

				File patchedFile = TempFileManager.getInstance().newTempFile("delta_diff");
				File patchedFile2 = TempFileManager.getInstance().newTempFile("debug_diff");
				
				// Now send the patched file - convert the blocksAfterMatch into a patch file 
				BufferedOutputStream output2 = new BufferedOutputStream(new FileOutputStream(patchedFile2, false));

				// output2 receives writePatch's second output, written to the debug temp file. It
				// is closed right after.
				syncrifyDiffUtil.writePatch(filePendingUpload, patchedFile, blockMap, blocksAfterMatch, blockSize, output2);
				
				output2.close();  

				ActivityLog.log(10000, "SyncrifyClientBase", "Total blocks on server: " + originalBlockCount);
				ActivityLog.log(10000, "SyncrifyClientBase", "Block count after match: " + blocksAfterMatch.size());
				ActivityLog.log(10000, "SyncrifyClientBase", "Block size: " + blockSize);

				backupLogEntry.setBlockSize(blockSize);
				backupLogEntry.setPatchSize(patchedFile.length());
				backupLogEntry.setLocalModified(filePendingUpload.lastModified());  
				backupLogEntry.setServerModified( fileSignature.getLastModified()+ profile.getTimeZoneOffset() );
				backupLogEntry.setLocalSize(filePendingUpload.length());
				backupLogEntry.setServerSize(fileSignature.getFileSize());
				backupLogEntry.setChangedBlockCount(blocksAfterMatch.size());
				
				// Record the blocks to report
				for (int i = 0; i < blocksAfterMatch.size(); i ++) {
					if (!((BlockMatch)blocksAfterMatch.get(i)).isIgnored()) {
						ActivityLog.log(10000, "SyncrifyClientBase", "Block number: " + (i + 1) +  (((BlockMatch)blocksAfterMatch.get(i)).isMatched() ? " Match " : " No Match") );
						backupLogEntry.getUnmatchedBlocks().add ( Integer.valueOf(i + 1));
					}
				}
				backupLogEntry.setState(2);
				backupLogEntry.complete();
				

				// The hash for this file is released only after the patch has been written.
				FileHasher.getInstance().release(filePendingUpload);
				
				if (encrFile != null){
					encrFile.delete(); 
				}
			}
			
		} catch (Throwable caughtException) {
			throw new ArchiveException(caughtException.getMessage(), caughtException);
		}
	}


	/**
	 * On success, copies the file, keeps its timestamp and reports state 8 with its length. On
	 * IOException it reports state 6 with size 0. A failed mkdirs is only logged, and the copy
	 * then fails into the state 6 branch.
	 */
	private void sendRestoredFile(File f2, DataOutputStream dos, File localFile ){
		try{
			if (!localFile.getParentFile().exists()){
				if (!localFile.getParentFile().mkdirs()){
					ActivityLog.log(40000, this, "Unable to create folder: " + localFile);
				}
			}
			GlobalUtils.copyFileBytes(f2, localFile, -1L);
			localFile.setLastModified(f2.lastModified());
			BackupLogEntry logEntryOut = new BackupLogEntry(localFile.getAbsolutePath(), 8, localFile.length());
			logEntryOut.writeTo(dos, stats);
			
		} catch(IOException caughtException){
			BackupLogEntry logEntryOut = new BackupLogEntry(localFile.getAbsolutePath(), 6, 0L);
			logEntryOut.writeTo(dos, stats);
			ActivityLog.log(40000, this, "Unable to copy " + f2 + " to " + localFile + ". Error: " + caughtException.getMessage());
		} 

	}


	/* (non-Javadoc)
	 * @see com.velronia.syncrify.client.ClientCallbacks#release()
	 */
	@Override
	public final synchronized void release(){		
		if(progressReporter != null){
			TransferListener listener = progressReporter;
		}
 		AppContext.getInstance().shutdown();
	}


	/**
	 * Decrypts into a ".decrypted" sibling, deletes the encrypted file and renames the result over
	 * it. Returns false after writing a state 6 entry when the rename or decryption fails.
	 */
	private boolean decryptRestoredFile(File f2, String encryptionKey, DataOutputStream dos, ClientProfile clientProfile){
		FileEncryptor encryptor = new FileEncryptor ();
		String origFileName = f2.getAbsolutePath();
		try {    
			File toFile = new File(origFileName + ".decrypted");
			progressReporter.showError(Messages.getInstance().getFormatted("STS_DECRYPTING", f2.getName()) );
			encryptor.transform(f2, toFile, encryptionKey, false);
			
			// The timestamp must be read before f2 is deleted, because a deleted file has none.
			long fileModTime = f2.lastModified();
			f2.delete();
			
			if(toFile.renameTo(f2)){
				restoreOwnership(clientProfile.getProfileFile(), f2);
				f2.setLastModified(fileModTime);
				
				File f3 = new File(origFileName + ".original");
				f3.delete(); 
			} else {
				ActivityLog.log(40000, this, "Unable to rename " + f2.getName());
				BackupLogEntry bl2 = new BackupLogEntry(Messages.getInstance().getFormatted("ERROR_UNABLE_TO_RENAME", f2.getAbsolutePath()), 6, 0L);
				bl2.writeTo(dos, stats);
				return false;
				
			} 
		} catch (Throwable caughtException) {
			ActivityLog.log(40000, this, "Error occurred while decrypting restored file " + caughtException.getMessage() + ". The original file has been saved as "+origFileName+".original");
			String errMsg =  Messages.getInstance().getFormatted("ERROR_DECRYPTING_RESTORED_FILE",origFileName );
			BackupLogEntry bl2 = new BackupLogEntry(errMsg, 6, 0L);
			bl2.writeTo(dos, stats);
			return false;
		}
		return true;
	}
 
	/**
	 * Deletes the local file when the server holds the same content for it.
	 */
	private void deleteIfMatches(String backupServerURL, String backupSet, String uid, String pwd, String encryptionKey, String remotePath, String cloneRoot, File logicalFile, String filePendingUpdationMD5){
		// Deletes happen only after the server confirms a match. A missing file or a lookup
		// IOException returns without deleting.
		if (!logicalFile.exists()) return; 
		
		ServerRequestClient serverRequestClient = new ServerRequestClient();
		boolean sameFileOnServer; 
		
		try {
			sameFileOnServer = serverRequestClient.isUpToDate(backupServerURL, cloneRoot,  backupSet, uid, pwd, encryptionKey, logicalFile, remotePath, filePendingUpdationMD5);
		} catch (IOException caughtException) {
			ActivityLog.log(40000, this, "Unable to match MD5 with server. Local file: " + logicalFile + ". Skipping delete.");
			return;
		}

		if (!sameFileOnServer) return;
		
		ActivityLog.log(10000, "SyncrifyClientBase", "DAB - Deleting " + logicalFile.getAbsolutePath());
		if (!logicalFile.delete()){
			ActivityLog.log(40000, this, "DAB - Unable to delete " + logicalFile);
		}
	}
	
 
	@Override
	public final void deleteFilesFrom(String restoreFromDirectory, BackupJob job){
		ActivityLog.log(10000, this, "Will delete files from: " + restoreFromDirectory);
		
		File localFolder = new File(restoreFromDirectory);
		// listFiles is not recursive and returns null when the folder is missing or unreadable, so
		// nothing is processed in that case.
		File[] fileArray = localFolder.listFiles(new ParamParser().parseParams(job.getFilterParams(), 3));
		File currFile;

		if (fileArray != null){
			for (int i = 0; i < fileArray.length; i++){
				currFile = fileArray[i];
				if (currFile.isFile()){
					// The MD5 stays empty when there is no key or when encryption fails.
					String filePendingUpdationMD5 = "";
					if(job.getEncryptionKey() != null && job.getEncryptionKey().length() > 0){
						try{
							FileEncryptor encryptor = new FileEncryptor();
							File toFile = TempFileManager.getInstance().newTempFile("durB");
							encryptor.transform(currFile, toFile, job.getEncryptionKey(), true);
							filePendingUpdationMD5 =  FileEncryptor.md5Hex(toFile);
							toFile.delete();
						} catch(Exception caughtException){
							ActivityLog.log(40000, this, "Unable to encrypt " + currFile + ". Error: " + caughtException.getMessage());
						}
					}
					deleteIfMatches(job.getServerUrl(), job.getBackupSet(), job.getUserId(), job.getPassword(), job.getEncryptionKey(), job.getRemotePath(), job.getLocalRoot().getAbsolutePath(), currFile, filePendingUpdationMD5);
					
				} else if (currFile.isDirectory()){
					// Remove empty folders
					File[] children;
					// Only folders that are already empty are removed. A folder with any entry is
					// kept.
					if (currFile != null && currFile.isDirectory() && (children = currFile.listFiles()) != null && children.length == 0){
						FileEncryptor.deleteRecursively(currFile);
					}
				}
			}
		}
	}
	
	
	/**
	 * Returns the bytes downloaded. Returns -2 when an existing file cannot be deleted, and -1
	 * when the file is not found on the server or on any other failure.
	 */
	private long restoreFile(BackupJob job, File f2){		 		
 		String s2 =  ClientProfile.resolvePath(job.getLocalRoot().getAbsolutePath(), job.getRemotePath(), f2);
 		  
 		s2 = s2.replace('\\', '/');
 		String url = job.getServerUrl() + "/app"; 
 		// For example, set "docs" and path "a\b.txt" give "docs$a/b.txt".
 		String remoteFileName = job.getBackupSet() + "$" + s2;

 		Map postParams = new HashMap();
 		postParams.put("operation", "dnwa");
 		postParams.put("fn", remoteFileName);
 		postParams.put("uid", job.getUserId());
 		postParams.put("pwd", job.getPassword());
		 
 		OutputStream os = null;
		try {
 			// If the file exists on the client, delete it
			if (f2.exists()){
				if (!f2.delete()){
					ActivityLog.log(40000, this, "Unable to restore " + f2.getAbsolutePath() + ". Could not delete the existing file"); 
					return -2L; 
				}
			}

			SyncrifyHttpClient httpClient = new SyncrifyHttpClient();
			InputStream is = null; 
 			os = new FileOutputStream(f2);
			HttpExchange xchange = httpClient.execute(url, postParams, 60000);
			is = xchange.getInputStream();
			
			long bytesCopies = 0;
			
			byte[] buff = new byte[4096];
			int bytesWritten;
			long timer = 0;
			
			while((bytesWritten = is.read(buff)) != -1){
				bytesCopies += bytesWritten;
				if (bytesWritten > 0) {
					os.write(buff, 0, bytesWritten);
				}
				
				timer ++;
				// The status updates every 50 reads, which is at most 50 * 4096 = 204,800 bytes
				// between updates.
				if (timer % 50 == 0){
					logMessage(1, Messages.getInstance().getFormatted("STS_RESTORING", f2.getName(), GlobalUtils.formatByteSize(bytesCopies)));
				}
			}
			
			is.close(); 
			xchange.getOutputStream().close();
			os.close();
			
 			// After the file is fully downloaded, fix its attributes
			try {

				ServerRequestClient serverRequestClient = new ServerRequestClient();
 				FileStatus serverFile = serverRequestClient.fetchFileInfo(job.getServerUrl(), job.getBackupSet(), job.getUserId(), job.getPassword(), job.getEncryptionKey(), s2);

				if (serverFile != null){ 
					restoreOwnership(job.getProfile().getProfileFile(), f2);
  					// Adds the offset back, the reverse of the subtraction in compareRemoteFile.
  					f2.setLastModified(serverFile.getModifiedTime() + job.getProfile().getTimeZoneOffset());
				} else {
					ActivityLog.log(40000, this, "ServerFileParser after restore is null.");
				}
				
			} catch (IOException caughtException) {
				ActivityLog.log(40000, this, "Unable to fetch file information. " + caughtException.getMessage()); 
			} 
 			
			return bytesCopies;
			
		} catch (Throwable caughtException) {
			// Not-found is logged separately so it can be told apart from I/O failures, though
			// both return -1.
			if (caughtException instanceof FileNotFoundException){
				ActivityLog.log(40000, this, "File not found on server. Remote path: " + remoteFileName);
				return -1L;
			} 

			ActivityLog.log(40000, this, "Unable to restore " + f2.getAbsolutePath() + ", Error: " + caughtException.getMessage());
			
		} 
		finally{
			try{
				if(os != null){os.close();}
			} catch(IOException ioe){
			}
		}
		return -1L;
	}
}
