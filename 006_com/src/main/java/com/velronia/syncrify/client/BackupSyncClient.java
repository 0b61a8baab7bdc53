package com.velronia.syncrify.client;

import com.velronia.circular.BlockMatch;
import com.velronia.circular.BlockSignature;
import com.velronia.circular.FileSplitter;
import com.velronia.circular.RsyncEngine;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.a.listener.StringListener;
import com.velronia.http.HttpConnection;
import com.velronia.archive.Base64;
import com.velronia.archive.CommonUtils;
import com.velronia.archive.DigestUtils;
import com.velronia.archive.FileEncryptor;
import com.velronia.archive.FileLocker;
import com.velronia.archive.FilterParser;
import com.velronia.archive.HostInfo;
import com.velronia.archive.PatternFilenameFilter;
import com.velronia.archive.ZipArchiver;
import com.velronia.logging.Logger2;
import com.velronia.sync.FileSyncEntry;
import com.velronia.version.BuildInfo;
import com.velronia.syncrify.client.plugin.RestorePlugin;
import com.velronia.syncrify.protocol.BackupSummaryMessage;
import com.velronia.syncrify.protocol.DeltaFromClientMessage;
import com.velronia.syncrify.protocol.MetaSaveRequest;
import com.velronia.syncrify.protocol.FileAppendRequest;
import com.velronia.syncrify.protocol.FileChangeMessage;
import com.velronia.syncrify.protocol.FileEntry;
import com.velronia.syncrify.protocol.FileListMessage;
import com.velronia.syncrify.protocol.FileMetadataMessage2;
import com.velronia.syncrify.protocol.FileRecordMessage;
import com.velronia.syncrify.protocol.FileReplaceRequest;
import com.velronia.syncrify.protocol.FileRequestMessage;
import com.velronia.syncrify.protocol.FileSetMessage;
import com.velronia.syncrify.protocol.FileSignatureMessage;
import com.velronia.syncrify.protocol.FileStatusMessage;
import com.velronia.syncrify.protocol.InitialFolderRequest;
import com.velronia.syncrify.protocol.JobRequestMessage;
import com.velronia.syncrify.protocol.ListingMessage;
import com.velronia.syncrify.protocol.PartialDataMessage;
import com.velronia.syncrify.protocol.ProgressMessage;
import com.velronia.syncrify.protocol.ProtocolMessage;
import com.velronia.syncrify.protocol.SeedingRequest;
import com.velronia.syncrify.protocol.StatusRequest;
import com.velronia.syncrify.protocol.StringMessage;
import com.velronia.syncrify.protocol.SummaryMessage;
import com.velronia.syncrify.protocol.SyncTokenMessage;
import com.velronia.syncrify.backupsupport.FileSignatureCache;
import com.velronia.syncrify.backupsupport.SyncFlags;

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

import lombok.SneakyThrows;

/**
 * It is responsible for communicating with the Syncrify server. 
 * 
 * It encrypts and decrypts when necessary. It does both incremental and full
 * backup.
 */
public final class BackupSyncClient implements StringListener, ProgressMonitor {

	static {
		// Runs once when the class loads, before any instance exists, so every client in the
		// process shares one signature cache; the folder name is appended to getHomePath() with no
		// separator added in between.
		FileSignatureCache.enabled = true;
		FileSignatureCache.cacheDirectory = HomeFolder.getInstance().getHomePath() + "sigCache";
	}
		
	/**
	 * Size in bytes above which backupSingleFile hands a file to splitLargeFile instead of
	 * uploading it in one piece. The default 1099511627776 is 2^40 bytes, and the max.file.part
	 * system property can override it. It is read only once, at class load, and a non-numeric
	 * value makes Long.parseLong throw during class initialization.
	 */
	private static long maxFilePartSize = Long.parseLong( System.getProperty( "max.file.part", "1099511627776"));
	
	/**
	 * Running totals for the whole run: every ReportLine.writeTo call receives this object, the
	 * code here adds byte counts to timestamp and file counts to count, and sendBackupSummary
	 * sends timestamp, count and index to the server as bytes, files and errors.
	 */
	private CacheCounts totals = new CacheCounts();
    
    /**
     * Server build number. It stays at 433 until startBatchRetry reads token 4 of the batch reply.
     * Branches compare it against 435, 492, 502, 529, 540, 545 and 626, so those comparisons only
     * reflect the real server after a batch has been started.
     */
    private int serverBuild = 433;
    /**
     * Phase read by reportProgress: 0 shows lastMessage as an error, 2, 3 and 4 give fixed
     * percentages, 5 scales filesProcessed against totalFileCount, and any other value reports
     * nothing.
     */
    private int stage = 1;
        
    private boolean pending = false;  
    /**
     * Copied from the profile before each item is backed up, and sent as flag 1 of the folder
     * request in gatherAndSendFileList.
     */
    private boolean deleteRemoteFiles = true;
    /**
     * Set in runBackup from the server's first info flag; when true, a profile whose direction is
     * 2 is switched to 0 before the run.
     */
    private boolean forceDirection = false;
    /**
     * Set when the server sends an error token whose protocol number is 3, or when a startup step
     * fails. receiveFileList and backupProfile stop on it, and runBackup skips every later step
     * once it is true.
     */
    private boolean serverAborted = false;
    /**
     * Entries handled in the current folder. backupItem resets it to 0 for each folder, and
     * reportProgress divides it by totalFileCount.
     */
    private int filesProcessed;
    /**
     * Set from the profile in runBackup, may be turned on by token 6 of the batch reply, and is
     * forced back off afterwards when encryption or two-way sync is configured.
     */
    private boolean useLocalCache = false;
	/**
	 * Value of token 1 of the batch reply, in milliseconds. It is compared with the current time
	 * minus 2592000000 ms (30 days) both in the feature check in backupProfile and in the mode
	 * passed to backupCompleted.
	 */
	private long lastSyncTime = 0;
	/**
	 * Last error or abort text; reportProgress shows it when stage is 0, and several callers pass
	 * it to displayError.
	 */
	private String lastMessage;
	/**
	 * Token 2 of the batch reply. The value 0 refuses the batch, and a value below 2 together with
	 * an old lastSyncTime blocks profiles that use encryption, versions, two-way sync or plugins.
	 */
	private int serverMode = 0;
	/**
	 * Token 7 of the batch reply, with "```" replaced by "|"; backupProfile appends it to each
	 * item's selection filter.
	 */
	private String extraExclusions = "";
	/**
	 * True when token 5 of the batch reply is "1"; it makes backupProfile zip the run's log into
	 * the summary it sends.
	 */
	private boolean sendLogWithSummary = false;
	/**
	 * Copied from the profile's two-way setting before each item, and sent as flag 2 of the folder
	 * request.
	 */
	private boolean syncAttributes = false;
	/**
	 * Number of entries expected in the current folder, set from the received file list or from
	 * sendFileCount; reportProgress uses it as the denominator.
	 */
	private int totalFileCount = 0;
	/**
	 * When true, level 1 status messages reach the listener and several steps report their
	 * timings; when false, level 1 messages are dropped.
	 */
	protected boolean verboseStatus = false;
	/**
	 * Never null once the constructor finishes, because a missing listener is replaced there.
	 */
	private BackupListener progressListener;
	    
    public BackupSyncClient( BackupListener progressListener ) {
    
		// A null listener is replaced with DefaultBackupListener, so the many unguarded
		// progressListener calls below cannot hit a null reference.
		if( progressListener == null ) {
			progressListener = new DefaultBackupListener();
		}
        this.progressListener = progressListener;
        
        // The result is discarded; the call only makes sure the shared configuration instance
        // exists before any request reads host name, client id or NIC settings from it.
        ClientConfig.getInstance();
    }

    /**
     * Compares a file on the client with that on the server 
     * @param jobNumber
     * @param syncUserName
     * @param syncUserPassword
     * @param profilePath
     * @param serverPath
     * @param srcFile
     * @param connTarget
     * @param timezone
     * @return returns 0 if could not communicate to the server, 1 if file does not exist on the
     * server, 2 if file matches with server copy, 3 if file needs to be updated on the server,
     * 4 if a conflict is detected.
     */
    private int compareFileWithServer( int jobNumber, String syncUserName, String syncUserPassword, String profilePath, String serverPath, File srcFile, String connTarget, int timezone ) {

    	// One request and one reply: a FileRequestMessage that describes srcFile is sent, and the
    	// reply's operation code decides the result. Code 1 is an error token and code 21 is a
    	// file status. Any other code, an IOException or a VelroniaException gives 0, which
    	// backupItem treats like "not compared" and answers by uploading with shouldExist left
    	// true.
    	try {
        	URLConnection uc = openConnection( connTarget );
        	OutputStream out = uc.getOutputStream();
        	FileRequestMessage rm = new FileRequestMessage( jobNumber, 0 );
        	
        	rm.setPassword( syncUserPassword );
        	rm.setProfileName( profilePath );
        	rm.setUserId( syncUserName );

        	rm.setJobNumber( jobNumber );
        	rm.initialize( serverPath, srcFile, srcFile, srcFile, false );
        	
			rm.send( out );
			if( verboseStatus ) {
				this.reportStatus( 1, Messages.getInstance().getString( "STS_WAITING_FOR_RESPONSE" ));
			}
			InputStream in = uc.getInputStream();
			try {
				ProtocolMessage msg = ProtocolMessage.readMessage( in, null );
				if( msg.getOperationCode() == 1 ) {
					SyncTokenMessage stm= (SyncTokenMessage) msg;
					reportStatus( 3, stm.getSyncToken());
		        	// Protocol number 3 on the error token marks a server-side abort; saving its
		        	// text and setting serverAborted makes backupProfile stop after the current
		        	// item and show that text.
		        	if( stm.getProtocolNumber2() == 3 ) {
		        		lastMessage = stm.getSyncToken();
		        		serverAborted = true;
		        	}
					return 0;
				}
				if( msg.getOperationCode() != 21 ) {
					Logger2.log( 40000, this, "Invalid response received from the server. Protocol number: " + msg.getOperationCode());
					reportStatus( 4, "Invalid response received from the server. Protocol number: " + msg.getOperationCode());
					return 0;
				}
				FileStatusMessage fsm = (FileStatusMessage) msg;
				// A size and a time both equal to -1 is how the reply marks a file the server does
				// not have.
				if( fsm.getSize() == -1 && fsm.getModifiedTime() == -1 ) {
					return 1;
				}
				// The tolerance in milliseconds is read again on every call (default 4000).
				// Example: a converted local time of 10 000 000, a server time of 10 003 000 and
				// equal sizes give a difference of 3000, below 4000, so the result is 2 (match).
				// The same times with different sizes fall through to the newer-or-older test
				// below.
				int padding = Integer.parseInt(System.getProperty("syncrify.fileDateCompPadding", "4000"));
				// Subtracting the offset puts the local time on the server's clock; this is the
				// inverse of the offset that is added when restored files get their server
				// timestamps.
				long ft = srcFile.lastModified() - timezone;
				if( Math.abs( ft - fsm.getModifiedTime()) < padding && fsm.getSize() == srcFile.length() ) {
					return 2;
				}
				// A converted local time equal to or later than the server's means the client copy
				// should replace it (3). An older local copy that still differs is a conflict (4),
				// which backupItem resolves by restoring only in sync modes 1 and 2.
				if( ft >= fsm.getModifiedTime()) {
					return 3;
				} 
				return 4;  // - conflict.
			} catch( VelroniaException e ) {
				Logger2.log( 40000, this, e.getMessage(), e);
				return 0;
			}
		} catch (IOException e) {
			Logger2.log( 40000, this, "Unable to patch " + srcFile.getAbsolutePath() + " - " + e.getMessage());
			return 0;
		}
    }
    
    
    /**
     * Sends basic information about the computer to the server. In return,
     * the server sends back a code signaling whether the client is accepted.
     * @param protocol
     */
    private boolean sendClientProfile( String protocol ) {
    	// The form carries hn (host name), cid (client id, only when one is stored), cbuild
    	// (client build) and nic; it is posted to the URL the caller built, which runBackup gives
    	// operation=click.
    	Map params = new HashMap( 5 );

    	params.put( "hn", ClientConfig.getInstance().getHostName());
    	if( ClientConfig.getInstance().getClientId() != null && ClientConfig.getInstance().getClientId().length() > 0 ) {
    		params.put( "cid", ClientConfig.getInstance().getClientId());
    	}
    	// When no interface matches the configured NIC setting, a fixed value is sent instead, so
    	// the nic parameter is never empty.
    	String m = HostInfo.findInterfaceByMac( ClientConfig.getInstance().getNicSetting());
    	if( m.length() == 0 ) {
    		m = "1234567890FF";
    	}
    	params.put( "cbuild", String.valueOf( BuildInfo.getInstance().getBuildNumber()));
    	params.put( "nic", m );
        

		try {
			ServerConnection conn = new ServerConnection();
			String code = conn.postFormText(protocol, params );
			if( code == null ) {
	            Logger2.log( 40000, this, "Unable send profile to server. Server returned null");
	            return false;
			}
			code = code.trim();
			// Server codes: "1" or "2" means accepted, "0" or "4" means refused, and "3" triggers
			// a second post with st=p whose "Ok-" reply carries a key that is saved to ClientConfig.
			if( code.equals( "1") || code.equals( "2" )) {
				return true;
			} else if( code.equals( "0" )) {
	            progressListener.displayError( Messages.getInstance().getString( Messages.getErrorKey( 2 )));
				return false;
			} else if( code.equals( "3" )) {
				// The second post reuses every earlier parameter and adds st=p, on a new
				// ServerConnection.
				params.put( "st", "p" );
				conn = new ServerConnection();
				code = conn.postFormText(protocol, params );
				// Everything after the first three characters of the reply is stored as the client
				// id and the configuration is saved at once, so later runs send it as cid.
				// Example: a reply "Ok-K7" stores "K7".
				if( code.trim().startsWith( "Ok-" )) {
					String laKey = code.substring( 3 );
					ClientConfig.getInstance().setClientId( laKey );
					ClientConfig.getInstance().save();
					return true;
				} else {
					// A bare "Ok" (any case) is accepted without storing an id.
					if( code.trim().equalsIgnoreCase( "Ok")) {
						return true;
					}
		            // The logged prefix is produced at run time from the literal by
		            // CommonUtils.shiftCharsUp, and the server's reply is appended to it.
		            Logger2.log( 40000, this, CommonUtils.shiftCharsUp(".smdhkb ` qdsrhfdq ns fmhxqs dkhgv qnqqd m` cdmqtsdq qduqdR") + code );
				}
				return false;
			} else if( code.equals( "4" )) {
	            Logger2.log( 40000, this, CommonUtils.shiftCharsUp("fmhtmhsmnb dqneda rdrmdbhk k`mnhscc` dr`gbqtO .rdrmdbhk en stn m`q qduqdr xehqbmxR"));
				progressListener.displayError( Messages.getInstance().getString( Messages.getErrorKey( 2 )));
				return false;
			} else {
	            Logger2.log( 40000, this, "Server returned an unexpected response. " + code);
				progressListener.displayError( Messages.getInstance().getString( "ERROR_UNEXPECTED_RESP_FROM_SERVER" ));
				return false;
			}
		} catch (IOException e) {
        	Logger2.log( 40000, this, "Unable to connect to the server. Ensure you are using the correct client version and the server URL is correct.");
			progressListener.displayError( Messages.getInstance().getString( "ERROR_UNEXPECTED_RESP_FROM_SERVER" ));
			return false;
		}
    }
    
    /**
	 * Generates block signatures on the client and compares them with the server copy.
	 * The results, i.e. block count etc., are reported to the monitor.
	 */
	public final void compareBlocksWithServer(ClientProfile profile, File file, File folder, String serverPath, DiffReportCallback monitor, String encryptionKey) throws VelroniaException {
		
		// Block comparison needs server build 500 or later; an older server is refused with a
		// VelroniaException before any request about the file is sent.
		ServerFetcher fb = new ServerFetcher();
		
		int iver = fb.fetchBuildNumber( profile.getServerUrlForHost( progressListener.getPreferredHostIndex()));
		if( iver < 500 ) {
            throw new VelroniaException( Messages.getInstance().getString( "ERROR_FEATURE_NOT_SUPPORTED" ));
		}

		String connTarget = buildAppUrl( profile.getServerUrlForHost( progressListener.getPreferredHostIndex()));
		try {
        	URLConnection uc = openConnection( connTarget);
        	OutputStream out = uc.getOutputStream();
        	FileMetadataMessage2 rm = new FileMetadataMessage2( 0, 0 );
    		File tempEncFile = null;
    		File uploadFile = file;
    		// With a non-blank key, the comparison uses an encrypted temporary copy, because
    		// backupSingleFile uploads encrypted bytes when a key is set. If encryption fails, the
    		// error is only logged and the plain file is compared instead.
    		if( encryptionKey != null && encryptionKey.trim().length() != 0 ) {
    			FileEncryptor encryptor = new FileEncryptor();
    			
    			// - Encrypt file to a temporary location
    			try {
    			    tempEncFile = File.createTempFile( "encr", null );
    			    tempEncFile.deleteOnExit();
    			    progressListener.displayStatus( Messages.getInstance().getFormatted( "STS_ENCRYPTING", file.getName())+ "...");
    				encryptor.process(file, tempEncFile, encryptionKey, true );
    				// The encrypted copy keeps the original's modification time, so time-based
    				// decisions see the same value for both files.
    				tempEncFile.setLastModified( file.lastModified());
    				uploadFile = tempEncFile;
    				progressListener.displayStatus( "");
    			} catch (Exception ex ) {
    				Logger2.log( 40000, this, "Unable to encrypt " + file.getName() + ". " + ex.getMessage());
    			}
    		}
			rm.setUserId( profile.getUserEmail());
			rm.setPassword( profile.getWorkingPassword());
			rm.setProfileName( profile.getProfileName());
			rm.setModifiedTime( file.lastModified());
			
    		rm.setFileInfo( serverPath, folder, file, uploadFile );
			rm.send( out );
			
			monitor.markTime( 0 );
			monitor.setStatus( Messages.getInstance().getString( "STS_WAITING_FOR_RESPONSE" ));
			InputStream in = uc.getInputStream();
			// The single reply is read before either stream is closed; closing the output first
			// could end the exchange before the reply arrives.
			ProtocolMessage msg = ProtocolMessage.readMessage( in, null );
			out.close();
			in.close();
			monitor.markTime( 1 );
			// Code 1 becomes an exception that carries the server's text. Code 19 carries the
			// server's block size (getAction) and block signatures. Any other code falls through,
			// and the monitor then gets no report.
			if( msg.getOperationCode() == 1 ) {
				SyncTokenMessage stm= (SyncTokenMessage) msg;
				throw new VelroniaException( stm.getSyncToken());
			} else if( msg.getOperationCode() == 19 ) {
				
				FileSetMessage replyMessage = (FileSetMessage) msg;

	    		RsyncEngine engine = new RsyncEngine();
	    		// The file is registered so the engine can report on it; the matching removeEntry
	    		// call comes after the report has been built.
	    		engine.setStatus( FileEntryRegistry.getInstance().addEntry( uploadFile ));
	    		
	    		int blockSize = replyMessage.getAction();
	    		BlockSignature[] signatures = replyMessage.getEntries();
	            
	    		Map blocksByWeakChecksum = engine.indexByWeakChecksum( signatures );
					
	            Logger2.log( 10000, "SyncrifyClientBase", "Hashed blocks size: " + blocksByWeakChecksum.size());					

	            List matchedBlocks = RsyncEngine.flattenMatches( blocksByWeakChecksum, (byte) 3 );
	            
	            String fileName = file.getName();
	            
	            MatchProgressReporter progressReporter = new MatchProgressReporter( this, fileName, monitor );
	            		            
	            int blockCount = matchedBlocks.size();
	            long actualRemoteSize = replyMessage.getLength();
	            int remoteBlockCount = signatures.length;
	            long localSize = uploadFile.length();
	            // The number of bytes by which the server file falls short of filling its last
	            // block. Example: block size 4096 and 3 blocks with a server length of 12288 give
	            // 0, so duplicate is true; a length of 10000 gives 2288. findMatches receives the
	            // negation of duplicate.
	            long bytesLeftOut = (long) blockSize * remoteBlockCount - actualRemoteSize;
	            boolean duplicate = bytesLeftOut == 0;

				// A progress reporter is passed only for files larger than 73400320 bytes (70
				// MiB); smaller files are matched without progress callbacks.
				engine.findMatches(uploadFile, blocksByWeakChecksum, blockSize, uploadFile.length() > 73400320L ? progressReporter : null, signatures.length, !duplicate, false );

            	// Both temporary files are marked deleteOnExit. writeDelta fills deltaFile with
            	// the delta and streams its block map into tempOut, and only deltaFile's length is
            	// reported to the monitor.
            	File deltaFile = File.createTempFile( "delta_diff", null );
            	File blockmapFile = File.createTempFile( "debug_diff", null );
            	deltaFile.deleteOnExit();
            	blockmapFile.deleteOnExit();

		        OutputStream tempOut = new BufferedOutputStream( new FileOutputStream( blockmapFile, false ));
            	engine.writeDelta(uploadFile, deltaFile, blocksByWeakChecksum, matchedBlocks, blockSize, tempOut );
            	tempOut.close();
	            
	            Logger2.log( 10000, "SyncrifyClientBase", "Total blocks on server: " + blockCount );
	            Logger2.log( 10000, "SyncrifyClientBase", "Block count after match: " + matchedBlocks.size());

	            Logger2.log( 10000, "SyncrifyClientBase", "Block size: " + blockSize );
	            monitor.setBlockSize( blockSize );
	            monitor.setDeltaSize( deltaFile.length());
	            monitor.setClientTime( uploadFile.lastModified());
	            // The server timestamp is shifted by the profile's time-zone offset so it can be
	            // compared directly with the local modification time.
	            monitor.setServerTime( replyMessage.getFileTimestamp() + profile.getTimeZoneOffset());
	            monitor.setClientSize( uploadFile.length());
	            monitor.setServerSize( replyMessage.getLength());
	            monitor.setTotalBlocks( matchedBlocks.size());
	            // Block numbers are reported starting at 1: if the entry at index 2 is not
	            // matched, 3 is added to the non-matching list.
	            for( int l = 0; l < matchedBlocks.size(); l++ ) {
					if( !((BlockMatch) matchedBlocks.get( l )).getMatch()) {
			            Logger2.log( 10000, "SyncrifyClientBase", "Block number: "  + ( l + 1 ) + (((BlockMatch) matchedBlocks.get( l )).isExactMatch() ? " Match "  : " No Match" ));
			            monitor.getNonMatchingBlocks().add( new Integer( l + 1 ));
					}            	
	            }
	            
	            monitor.markTime( 2 );
	            
	            // markTime slots 0, 1 and 2 mark the request sent, the reply received and the
	            // matching finished, in that order, before the report is built.
	            monitor.buildReport();
	            
	            FileEntryRegistry.getInstance().removeEntry( uploadFile );
    			if( tempEncFile != null ) {
    				tempEncFile.delete();
    			}
			}
			
		} catch (Exception e) {

			// Every failure, including I/O and casts, is rethrown wrapped as VelroniaException so
			// callers handle a single type.
			throw new VelroniaException( e.getMessage(), e );
			
		}
	}

    
    public final synchronized void resetMonitor() {
    	// Synchronized on this client, so it cannot interleave with notifyMonitor on the same
    	// instance.
    	ClientStatusManager.getInstance().completeFolder();
    }

    
    /**
     * 
     * @param entryFile
     * @param encKey
     * @param outHandler
     * @return Returns true if decryption worked correctly.
     */
    private boolean decryptRestoredFile( File entryFile, String encKey, DataOutputStream outHandler ) {
    	// Decrypts in place. The plaintext is written to name.decrypted, the encrypted file is
    	// deleted, the decrypted file is renamed over it and the earlier modification time is put
    	// back. A rename failure or an exception writes a status 6 report line and returns false.
    	FileEncryptor encryptor = new FileEncryptor();
    	String targetFilename = entryFile.getAbsolutePath();
        try {
        	File tempFile1 = new File( targetFilename + ".decrypted" );
        	progressListener.displayStatus( Messages.getInstance().getFormatted( "STS_DECRYPTING", entryFile.getName()));
    		encryptor.process(entryFile, tempFile1, encKey, false );
    		// The modification time is read before the delete, because it cannot be read from a
    		// deleted file.
    		long lm = entryFile.lastModified();
    		entryFile.delete();
    		if( tempFile1.renameTo( entryFile )) {
    			entryFile.setLastModified( lm );
    		} else {
    			Logger2.log( 40000, this, "Unable to rename " + entryFile.getName());
    			ReportLine rline = new ReportLine( Messages.getInstance().getFormatted( "ERROR_UNABLE_TO_RENAME", entryFile.getAbsolutePath()), 6, 0 );
    			rline.writeTo( outHandler, totals );
    			return false;
    		}
    		// Removes the name.original copy that encryptLocalFile left behind, now that the round
    		// trip has finished.
    		new File( targetFilename + ".original" ).delete();
    		
		} catch (Exception ex1) {
			Logger2.log( 40000, this, "Error occurred while decrypting restored file " + ex1.getMessage() + ". The original file has been saved as " + targetFilename + ".original");
			String msg = Messages.getInstance().getFormatted( "ERROR_DECRYPTING_RESTORED_FILE", targetFilename );
			ReportLine rline = new ReportLine( msg, 6, 0 );
			rline.writeTo( outHandler, totals );
			return false;
		} 
		return true;
    }
    
    
    /**
     * Copies raw bytes for the specified file.
     * 
     * @param bp
     * @param target
     * @return Returns the number of bytes downloaded, -2 if the existing file cannot be deleted, -1 if download failed.
     */
    private long downloadFile( BackupDefinition bp, File target ) {
        
		// The server path is the target's path relative to the base file and auth token, with
		// backslashes turned into forward slashes so the server always receives "/" separators.
		// Example: remote URL "P" and relative path "docs\a.txt" give fn "P$docs/a.txt".
		final String srcCompressed = ClientProfile.relativePathFor( bp.getBaseFile().getAbsolutePath(), bp.getAuthToken(), target );
		final String relativePath = srcCompressed.replace( '\\', '/' );
		final String protocol = bp.getUserEmail() + "/app";
		final String fName = bp.getRemoteUrl() + "$" + relativePath;
		
    	Map req = new HashMap();
    	// The request uses operation dnwa, with the profile label as uid and getHost() as pwd, the
    	// same mapping restoreFile and backupSingleFile use.
    	req.put( "operation", "dnwa" );
    	req.put( "fn", fName );
    	req.put( "uid", bp.getProfileLabel());
    	req.put( "pwd", bp.getHost());
		try {

			// An existing target is deleted before the request is sent; if it cannot be deleted,
			// -2 is returned without contacting the server.
			if( target.exists() ) {
				if( !target.delete() ) {
					Logger2.log( 40000, this, "Unable to restore " + target.getAbsolutePath() + ". Could not delete the existing file" );
					return -2;
				}
	
			}

			ServerConnection conn = new ServerConnection();
			
			FileOutputStream fos = new FileOutputStream( target );
			HttpConnection hc = conn.openPostForm( protocol, req );
			long totalBytesRead = 0;
			byte[] chunk = new byte[1024 * 4];
			int bytesRead;
			long counter = 0;
			// Copies the response in 4 KiB reads, writing only the bytes actually read and
			// counting them toward the return value.
			while ((bytesRead = hc.getInput().read(chunk)) != -1) {
				totalBytesRead += bytesRead;
				if( bytesRead > 0 ) {
					fos.write( chunk, 0, bytesRead );
				}

				counter++;
				// Progress is reported every 50 reads, which is roughly every 200 KiB when each
				// read fills the buffer.
				if( counter % 50 == 0 ) {
					reportStatus( 1, Messages.getInstance().getFormatted( "STS_RESTORING", target.getName(), CommonUtils.formatByteSize( totalBytesRead )));
				}
			}
        	fos.close();
        	
        	hc.getInput().close();
        	hc.getOutput().close();
        	

        	// A second request fetches the server's record for the same relative path so that the
        	// restored file gets the server's time plus the time-zone offset. A failure here is
        	// only logged, and the byte count is still returned.
        	try {
				ServerFetcher finder = new ServerFetcher();
    			FileSyncEntry nfl = finder.fetchFileInfo( bp.getUserEmail(), bp.getRemoteUrl(), bp.getProfileLabel(), bp.getHost(), bp.getProfileName(), relativePath );
        		// A null record leaves the file with the time at which it was written locally.
        		if( nfl != null ) {
        			target.setLastModified( nfl.getModifiedTime() + bp.getCredentials().getTimeZoneOffset());
        		} else {
        			Logger2.log( 40000, this, "ServerFileParser after restore is null." );
        		}
			} catch( IOException e) {
				Logger2.log( 40000, this, "Unable to fetch file information. " + e.getMessage());
			}
			return totalBytesRead;
		} catch( Exception e) {
			Logger2.log( 40000, this, "Unable to restore " + target.getAbsolutePath() + ", Error: " + e.getMessage());
			return -1;
		}
    }
    
    /**
     * Encrypts the specified file. The original file is renamed to file name.original and the 
     * encrypted file is renamed to the original file.
     * 
     * @param entryFile
     * @param encKey
     * @param outHandler
     * @return Returns true if encryption worked correctly.
     */
    private boolean encryptLocalFile( File entryFile, String encKey, DataOutputStream outHandler ) {
    	// Order of steps: encrypt to name.encrypted, rename the original to name.original, rename
    	// the encrypted file to the original name, then restore the modification time.
    	// decryptRestoredFile later deletes name.original. If the second rename fails, the
    	// plaintext is left only under name.original.
    	FileEncryptor encryptor = new FileEncryptor();
    	try {
    		String targetFilename = entryFile.getAbsolutePath();
    		File tempFile = new File( targetFilename + ".encrypted" );
    		long lm = entryFile.lastModified();
    		progressListener.displayStatus( Messages.getInstance().getFormatted( "STS_ENCRYPTING", entryFile.getName()) );
    		encryptor.process(entryFile, tempFile, encKey, true );
    		// restoreFile calls this before computing signatures, so the signatures describe
    		// encrypted bytes, the same form backupSingleFile uploads.
    		File originalFile = new File( targetFilename + ".original");
    		if( !entryFile.renameTo( originalFile )) {
    			Logger2.log( 40000, this, "Unable to rename " + entryFile.getName());
    			ReportLine rline = new ReportLine( Messages.getInstance().getFormatted( "ERROR_UNABLE_TO_RENAME", entryFile.getAbsolutePath()), 6, 0 );
    			rline.writeTo( outHandler, totals );
    			return false;
    		}
    		if( !tempFile.renameTo( new File( targetFilename ))) {
    			Logger2.log( 40000, this, "Unable to rename " + tempFile.getAbsolutePath() + " to " + targetFilename + ". You will have to manually rename this file.");
    			ReportLine rline = new ReportLine( Messages.getInstance().getFormatted( "ERROR_UNABLE_TO_RENAME", entryFile.getAbsolutePath()), 6, 0 );
    			rline.writeTo( outHandler, totals );
    			return false;
    		}
    		
    		// entryFile is rebuilt from the saved path, because the old File object was used for
    		// the rename, and the saved time is applied to the new encrypted file.
    		entryFile = new File( targetFilename );
    		entryFile.setLastModified( lm );
		} catch (Exception ex1) {
			Logger2.log( 40000, this, "Unable to encrypt " + entryFile.getName() + ". ERROR: " + ex1.getMessage());
			ReportLine rline = new ReportLine( Messages.getInstance().getFormatted( "ERROR_UNABLE_TO_ENCRYPT", entryFile.getAbsolutePath(), ex1.getMessage()), 6, 0 );
			rline.writeTo( outHandler, totals );
			return false;
		} 
		return true;
    }

    
    public final boolean endJob( int status, int jobNumber, String protocol, long timestamp, String userEmail, String profileName ) {
    	String connTarget = buildAppUrl( protocol );
    	try {
    		// The timestamp argument carries the byte total for the job, as the log line shows,
    		// and is sent as bytes transferred; status becomes the job type (backupProfile and
    		// seedProfile pass 1, restoreSingleFile passes 2).
    		Logger2.log( 10000, "SyncrifyClientBase", "Ending batch: JobNumber: " + jobNumber + ", Remote Server: " + protocol +", total bytes: " + timestamp );
    		URLConnection uc = openConnection( connTarget );
        	OutputStream out = uc.getOutputStream();
        	MetaSaveRequest ejm = new MetaSaveRequest( jobNumber );
   			ejm.setBytesTransferred( timestamp );
   			ejm.setUserEmail( userEmail );
   			ejm.setProfileName( profileName );
   			ejm.setJobType( status );
			ejm.send( out );
    		Logger2.log( 10000, "SyncrifyClientBase", "Data sent for to server for job end" );

			InputStream in = uc.getInputStream();
			// The reply is read only so the exchange completes; its content is not inspected, so
			// any readable reply counts as success.
			ProtocolMessage.readMessage( in, null );

			out.close();
			in.close();
        	Logger2.log( 10000, "SyncrifyClientBase", "Job ended successfully" );
			return true;
    	} catch( ConnectException e2 ) {
    		stage = 0;
            lastMessage = Messages.getInstance().getFormatted( "ERROR_UNABLE_TO_CONNECT_FIREWALL", protocol  );
            reportStatus( 3, lastMessage );
			return false;
    	} catch( MalformedURLException e2 ) {
    		lastMessage = Messages.getInstance().getFormatted( "ERROR_UNABLE_TO_CONNECT_SHOW_ERROR", e2.getMessage() );
    		stage = 0;
    		reportProgress();
    		Logger2.log( 40000, this, "Unable to connect to the server. Cannot send job completion message to server.", e2);
			return false;
    	} catch( IOException e2 ) {
    		lastMessage = Messages.getInstance().getFormatted( "ERROR_UNABLE_TO_CONNECT_SHOW_ERROR", e2.getMessage() );
    		stage = 0;
    		reportProgress();
    		Logger2.log( 40000, this, "IOException - Unable to connect to the server. Cannot send job completion message to server.", e2);
			return false;
    	} catch( VelroniaException e2 ) {
    		lastMessage = Messages.getInstance().getFormatted( "ERROR_UNABLE_TO_CONNECT_SHOW_ERROR", e2.getMessage() );
    		stage = 0;
    		reportProgress();
    		Logger2.log( 40000, this, "Velronia Exception -Unable to connect to the server. Cannot send job completion message to server.", e2);
			return false;
    	} catch( Exception e2 ) {
    		lastMessage = Messages.getInstance().getFormatted( "ERROR_UNABLE_TO_CONNECT_SHOW_ERROR", e2.getMessage() );
    		stage = 0;
    		reportProgress();
    		Logger2.log( 40000, this, "Generic Exception -Unable to connect to the server. Cannot send job completion message to server.", e2);
			return false;
    	}
    }
    
    
    /**
     * Adds the entries found in the server copy of the profile that the client profile
     * does not have, and saves the client profile if anything was added.
     * @param cp
     */
    private void mergeServerProfile( ClientProfile cp ) {
        
        // Fetches the server copy with operation fpx. A reply of 10 characters or fewer after
        // trimming counts as no profile, and that includes the "100" that fetchServerProfile
        // returns on an I/O error.
        String fromServer2 = fetchServerProfile( buildOperationUrl( cp.getServerUrlForHost( progressListener.getPreferredHostIndex()), "fpx" ), cp.getUserEmail(), cp.getWorkingPassword(), cp.getServerFileName());
        if( fromServer2 == null || fromServer2.trim().length() <= 10 ) {
        	return;
        }
        // The server copy is parsed into a separate profile that is only read from, so a bad
        // server copy cannot change the client profile.
        ClientProfile sp = new ClientProfile( null );
        if( !sp.loadFromXml( fromServer2 )) {
        	return;
        }
        
        List l = sp.getIncludedObjects();
        boolean changed = false;
        // Only server entries with a non-empty server path are considered, and they are matched by
        // server path. Example: the server has "Docs" and "Photos" and the client has only "Docs",
        // so the "Photos" entry is appended and a directory is created at its local path.
        for( int i = 0; i < l.size(); i++ ) {
            String sname = ((BackupJob) l.get( i )).getServerPath();
            if( sname == null || sname.length() <= 0 ) {
            	continue;
            }

            if( cp.findIncludedByServerPath( sname) == null ) {
                String path = ((BackupJob) l.get( i )).getPath();
                
                // - Create necessary folders for the server to copy file in
                File tempF = new File( path );
                if( !tempF.exists() ) {
                	if( !tempF.mkdirs() ) {
                        Logger2.log( 40000, this, "Unable to create directory for: " + path );
                	}
                }
                cp.getIncludedObjects().add( (BackupJob) l.get( i ));
                changed = true;
            }
        }
        
        // The client profile is saved only when an entry was added, so an unchanged profile is not
        // rewritten.
        if( changed ) {
            Logger2.log( 20000, this, "Profile on the server add more entries. Saving profile on the client." );
            cp.save(false);
        }
    }
    
    /**
     * Fetches profile from the server.
     * @param protocol
     * @param filename
     * @return
     */
    public final String fetchServerProfile( String protocol, String userEmail, String userPassword, String filename ) {
        // Posts uid, pwd and fileName with a UTF-8 charset. Whatever text comes back is returned
        // as it is, and an IOException becomes "100".
        String fromServer;
    	try {
    		Map params = new HashMap();
    		params.put( "uid", userEmail );
    		params.put( "pwd", userPassword );
    		params.put( "fileName", filename );
    	
			ServerConnection conn = new ServerConnection();
			fromServer = conn.postFormWithCharset(protocol, params, "UTF-8" );             
        } catch( IOException e ) {
            Logger2.log( 40000, this, "Unable to fetch existing profile from the server. Ensure server is running on the other end." );
            fromServer = "100";
        }
        return fromServer;
    }
    

	/**
	 * @param targetProtocol
	 * @return
	 * @throws IOException
	 */
	private static HttpURLConnection openConnection( String targetProtocol) throws IOException {
		// Every exchange in this class gets its own ServerConnection and connection, used for
		// exactly one request and its reply.
		ServerConnection connMgr = new ServerConnection();
		HttpURLConnection con = connMgr.openConnection2( targetProtocol, 1 );
		return con;
	}
    
    /**
     * @param protocol
     * @return
     */
    private static String buildAppUrl( String protocol ) {
        String connTarget;

        // Avoids a doubled slash. Example: "X/" and "X" both become "X/app?operation=br".
        if( protocol.endsWith( "/")) {
            connTarget = protocol + "app?operation=br";
        } else {
            connTarget = protocol + "/app?operation=br";
        }
        return connTarget;
        
    }


    /**
     * @param protocol
     * @param operation
     * @return
     */
    protected static String buildOperationUrl(String protocol, String operation ) {
        String connTarget;
        
        // Same joining rule as buildAppUrl, but with any operation. Example: ("X", "fpx") gives
        // "X/app?operation=fpx".
        if( protocol.endsWith( "/")) {
            connTarget = protocol + "app?operation=" + operation;
        } else {
            connTarget = protocol + "/app?operation=" + operation;
        }
        return connTarget;
    }
    
    /**
     * Fetches information flags from the server.
     * @param protocol
     * @return
     */
    public final SyncFlags fetchServerInfo( String protocol ) {
        // Unlike buildAppUrl, the path is appended directly, without checking for a trailing
        // slash.
        String infoUrl = protocol + "/app?operation=version&st=info";
        String str = "";
        try {
            ServerConnection conn = new ServerConnection();
            str = conn.fetchText( infoUrl );
            if( str == null ) {
            	str = "";
            }
            // The reply is split on "|". With fewer than 3 tokens, only the second flag is set, to
            // false. Otherwise token 0 must parse as an integer (a failure is only logged), token
            // 2 becomes the second flag and token 3 the first flag. runBackup uses the first flag
            // to force the direction.
            DigestUtils dutils = new DigestUtils( str.trim(), "|");
            SyncFlags f = new SyncFlags();
            
            if( dutils.size() < 3 ) {
                f.setSecondFlag( false );
            } else if( dutils.size() >= 3 ) {

                try {
                    Integer.parseInt( dutils.getToken( 0 ));
                } catch( NumberFormatException e3 ) {
                    Logger2.log( 40000, this, "Invalid build number returned by the server. " + e3.getMessage());
                }
                dutils.getToken( 1 ).equals( "1" );
                f.setSecondFlag( dutils.getToken( 2).equals( "1" ));
                f.setFirstFlag( dutils.getToken( 3 ).equals( "1" ));
            }
            return f;
        } catch (IOException e) {
            Logger2.log( 40000, this, "Unable to contact server: "  + protocol + ". " + e.getMessage());
        }
		// Returned only after an IOException; runBackup treats null as "no forced direction".
		return null;
    }
    
    /**
     * @return Returns the total bytes involved in this backup.
     */
    public final long getTotalBytes() {
        // timestamp in totals holds bytes, not a time; every step adds sizes to it.
        return totals.timestamp;
    }

    /**
     * Sums up the size of all ReportLine objects in the list.
     * @param list
     * @return
     */
    private static long sumFileSizes(List list) {
        // splitLargeFile uses this to add up the report lines uploadPart collected for each part;
        // an empty list gives 0.
        long total = 0;
        for( int i = 0; i < list.size(); i++ ) {
            total += ((ReportLine) list.get( i )).getSize();
        }
        return total;
    }
        
    /**
     * Reads the file list received from the server and processes each entry.
     * @param bp
     * @param response1
     * @throws IOException
     */
    private void receiveFileList( BackupDefinition bp, FileListMessage response1 ) throws IOException {
    	// The file list arrives in a temporary file, stored as one UTF string per entry;
    	// getSentCount gives the number of entries to read.
    	File tempFile1 = response1.getTempFile();
    	DataInputStream in = new DataInputStream( new BufferedInputStream( new FileInputStream( tempFile1 )));
    	
    	totalFileCount = response1.getSentCount();
		// Stage 5 makes reportProgress scale filesProcessed against totalFileCount from here on.
		this.stage = 5;
		int loopCount1 = 0;
		// The loop ends early on a user or monitor abort, on serverAborted (after writing one
		// status 6 line that carries lastMessage), or on a premature end of file.
		while( loopCount1 < totalFileCount ) {
	        if( isAborted()) {
	        	break;
	        }
	        if( serverAborted ) {
        		ReportLine rl = new ReportLine();
        		rl.setPath( lastMessage );
        		rl.setStatus( 6 );
        		rl.setSize( 0 );
        		rl.writeTo( bp.getOutputStream(), totals );
    			break;
    		}

			String line;
			try {
				line = in.readUTF();
			} catch( EOFException ex ) {
				Logger2.log( 30000, this, "Reading temp file ended prematurely while reading file list from server." );
				break;
			}
			if( line == null ) {
				Logger2.log( 30000, this, "Encountered a null line while reading file list from server. Will skip it." );
			} else {
				final FileEntry ce = new FileEntry();
				ce.parseLine( line );
				// Each entry is processed as soon as it is read; processRemoteEntry's return code
				// is ignored here, so one failed entry does not stop the list.
				this.processRemoteEntry( bp, ce);
			}
			loopCount1++;
			
		}
		
		in.close();
		// The temporary list is deleted after the stream is closed, on every way out of the loop.
		tempFile1.delete();
    }

    
    public final void addProgress( int progress, boolean ping ) {
    	// ProgressMonitor callback: the count is added to filesProcessed and the percentage is
    	// recomputed; the ping argument is not used.
    	filesProcessed += progress;
    	reportProgress();
    }
    
    public final synchronized void notifyMonitor() {
    	// Synchronized on this client, like resetMonitor.
    	ClientStatusManager.getInstance().queueFolder();
    }
    
    /**
     * Checks if the user has aborted the backup. Will always return false
     * if progressListener is null.
     * @return true if aborted, false if not. 
     */
    public final boolean isAborted() {
    	// A stop from the monitoring side is checked before the listener, and it is logged each
    	// time this method sees it.
    	if( ClientStatusManager.getInstance().isStopped()) {
    		Logger2.log( 20000, this, "Session aborted from monitoring server" );
    		return true;
    	}
        if( progressListener != null ) {
            return progressListener.isBackupAborted();
        }
        return false;
        
    }

    /**
     * @return Returns true if file resolves to folder itself or to a location below it.
     */
    private static boolean isInsideFolder( File folder, File file ) {
        try {
            // Canonical paths resolve ".." and links, so an entry such as "../etc/x" under base
            // /data becomes /etc/x and fails the prefix test. A null folder is resolved against
            // the current directory.
            String base = ( folder == null ? new File( "" ) : folder ).getCanonicalPath();
            String target = file.getCanonicalPath();
            // The separator is appended so a sibling such as /data2/x does not pass as inside
            // /data. An IOException gives false, so a path that cannot be resolved counts as
            // outside.
            String prefix = base.endsWith( File.separator ) ? base : base + File.separator;
            return target.equals( base ) || target.startsWith( prefix );
        } catch( IOException e ) {
            return false;
        }
    }

    /**
     * @param file
     * @param excluded
     * @return Returns true if file matches one of the items
     * in the excluded collection or file does not match filter criteria.
     */
    private static boolean isExcluded(File file, List excluded, String baseDirectory) {
        // A null file is never excluded.
        if( file == null ) {
        	return false;
        }
        // - Check if exclusion criteria is provided
        if( ( excluded == null || excluded.size() == 0 ) && (baseDirectory == null || baseDirectory.trim().length() == 0)) {
        	return false;
        }
        
        String fn = file.getAbsolutePath();
        if( excluded != null ) {
	        for( int i = 0; i < excluded.size(); i++ ) {
	            // A plain prefix test on the absolute path: an entry "C:\a" also excludes
	            // "C:\ab\x".
	            if( fn.startsWith( (String) excluded.get( i ))) {
	                return true;
	            }
	        }
        }
        // - Check for filter related exclusions
        if( baseDirectory != null && baseDirectory.length() > 0 ) {
        	// The filter string (baseDirectory, which processRemoteEntry fills from
        	// getUserPassword()) is parsed again on every call, and a file the filter rejects
        	// counts as excluded.
        	FilterParser fp = new FilterParser();
        	PatternFilenameFilter filter = fp.buildFilter( baseDirectory, 1 );
        	if( !filter.accept( file.getParentFile(), file.getName())) {
        		return true;
        	}
        }
        
        return false;
    }

 
	public final boolean isUsingLocalCache() {
		return useLocalCache;
	}
	
    /**
     * Reports a status or a message by delegating to the listener. Levels 3 and 4 are
     * also written to the log.
     * 
     * @param level
     * @param message
     */
    public final void reportStatus( int level, String message ) {
    	
        // Level 0 is neither shown nor logged, level 1 is shown only in verbose mode, and levels 2
        // and above are always shown.
        if( verboseStatus && level == 1) {
        	progressListener.displayStatus( message );
        }
        if( level >= 2) {
        	progressListener.displayStatus( message );
        }
        if( level == 3 ) {
    		Logger2.log( 40000, this, message );
        }
        if( level == 4 ) {
    		Logger2.log( 40000, this, message );
        }
    }

    private void reportProgress() {
    	// Stages 2, 3 and 4 map to fixed values of 1, 3 and 5 percent.
    	if( stage == 2 ) {
    		progressListener.updatePercentComplete( 1 );
    	} else if( stage == 3 ) {
    		progressListener.updatePercentComplete( 3 );
    	} else if( stage == 4 ) {
    		progressListener.updatePercentComplete( 5 );
    	} else if( stage == 5 ) {
    		// No file finished yet shows 6 percent, and all files finished shows 100 before any
    		// division takes place.
    		if( filesProcessed == 0 ) {
    			progressListener.updatePercentComplete( 6 );
    			return;
    		}
    		if( filesProcessed == totalFileCount ) {
    			progressListener.updatePercentComplete( 100 );
    			return;
    		}
    		
    		// Without a known total there is nothing to divide by, so no update is sent.
    		if( totalFileCount <= 0 ) {
    			return;
    		}
    		// Maps the share of files done onto 6 to 100 with integer arithmetic. Example: 50 of
    		// 200 files gives p1 = 25, then 25 * 94 / 100 = 23, plus 6 = 29 percent.
    		int p1 = ( filesProcessed * 100) / totalFileCount;
    		int p2 = (p1 * 94) / 100;
    		p2 += 6;
    		progressListener.updatePercentComplete( p2 );
    	} else if( stage == 0 ) {
    		// Stage 0 is the error state: every failure handler sets lastMessage before calling
    		// this, so the text shown is the latest error.
    		progressListener.displayError( lastMessage );
    	}
    }

    /**
     * Tries to append the client file to the remote file first. 
     * If that is not possible, it matches blocks with the server copy
     * and sends the deltas to the server.
     *
     * @return Returns the number of bytes sent to the server.
     */
    @SneakyThrows
    private long matchAndUploadPatch( int jobNumber, boolean twoWay, File srcFile, File deltaFile, String rmURL, ListingMessage listingMessage, long syncToken ) {
		// The listing gives the server's block size through getCount and its block signatures
		// through getEntries. The method first tries an append, then matches blocks and uploads
		// the delta either as chunks or in one request, and returns the number of bytes it counted
		// as sent.
		RsyncEngine engine = new RsyncEngine();
		
		int blockSize = listingMessage.getCount();
		BlockSignature[] signatures = listingMessage.getEntries();
		// The local file (deltaFile here) is registered for status tracking, and it is removed
		// again on every way out, including the finally block.
		engine.setStatus( FileEntryRegistry.getInstance().addEntry( deltaFile ));
		if( signatures == null ) {
			reportStatus( 3, Messages.getInstance().getString( "ERROR_INVALID_BLOCKS" ));
		}
		
		if( Logger2.isEnabled( "SyncrifyClientBase" )) {
    		Logger2.log( 10000, "SyncrifyClientBase", "Block size for " + srcFile.getName() + ": " + blockSize + ", total blocks: " + signatures.length );
		}
		
		long startTime = System.currentTimeMillis();
		
		Logger2.log( 10000, "SyncrifyClientBase", "Check if append is applicable." );

		// When the local file only grows beyond the server copy with an identical start,
		// appendToRemote sends just the new tail and block matching is skipped.
		boolean appendable = appendToRemote( jobNumber, twoWay, deltaFile, rmURL, listingMessage, syncToken );
		
		if( appendable ) {
			// getLastModified of the listing is the server length, so the difference is the
			// appended tail. Example: 1 500 000 local bytes against 1 000 000 on the server
			// reports 500 000.
			long leftOut2 = deltaFile.length() - listingMessage.getLastModified();
			if( verboseStatus ) {
    			long duration = System.currentTimeMillis();
    			reportStatus( 1, Messages.getInstance().getFormatted( "STS_FILE_APPENDED", CommonUtils.formatDuration( duration - startTime ), leftOut2 ));
			}
			FileEntryRegistry.getInstance().removeEntry( deltaFile);
			return leftOut2;
		}
		
		Logger2.log( 10000, "SyncrifyClientBase", "Will match blocks for " + srcFile.getAbsolutePath() );
		
		Map blocksByWeakChecksum = engine.indexByWeakChecksum( signatures );
		
        final List matchedBlocks = RsyncEngine.flattenMatches( blocksByWeakChecksum, (byte) 3 );
        
		long fgen1 = System.currentTimeMillis();
        String fileName = srcFile.getName();
        
        MatchProgressListener matchListener = new MatchProgressListener( this, fileName );
        ServerPinger serverPinger = null;
        // For server builds above 492, a ServerPinger for this job and token starts before the
        // long matching step and is always stopped in the finally block.
        if( this.serverBuild > 492 ) {
			serverPinger = new ServerPinger( jobNumber, syncToken, rmURL );
        	serverPinger.start();
          	Logger2.log( 10000, "SyncrifyClientBase", "Pinging the server during matching process." );
        }
		long fpatch1 = 0;
		long leftOut = 0;
		try {
            Logger2.log( 10000, "SyncrifyClientBase", "Searching blocks on client." );

            // Progress callbacks are passed only for files larger than 73400320 bytes (70 MiB).
            engine.findMatches(deltaFile, blocksByWeakChecksum, blockSize, deltaFile.length() > 73400320L ? matchListener : null, signatures.length, false, true );
            
			long fgen2 = System.currentTimeMillis();
			if( verboseStatus ) {
				this.reportStatus( 1, Messages.getInstance().getFormatted( "STS_MATCHING_DONE", CommonUtils.formatDuration( fgen2 - fgen1 )));
			}

			Logger2.log( 10000, "SyncrifyClientBase", "Matching complete." );

			fpatch1 = System.currentTimeMillis();
			// The choice depends on the size of the local file being sent (deltaFile), not on the
			// size of the delta still to be written. Larger files get a temporary delta uploaded
			// with uploadInChunks under action code 6; smaller ones stream the delta directly
			// through uploadPatchSingle.
			if( deltaFile.length() > PartialDataMessage.chunkSize ) {
				Logger2.log( 10000, "SyncrifyClientBase", "Uploading patch file in multiple attempts" );
				// If an abort happens after matching, nothing is uploaded and 0 bytes are
				// reported.
				if( isAborted()) {
					leftOut = 0;
				} else {
					File tempDelta = File.createTempFile( "delta", null );
					engine.writeDelta( deltaFile, tempDelta, blocksByWeakChecksum, matchedBlocks, blockSize, null );
					long length = tempDelta.length();
					Logger2.log( 10000, "SyncrifyClientBase", "Uploading delta file. Size: " + tempDelta.length());
					uploadInChunks( jobNumber, twoWay, tempDelta, tempDelta, rmURL, syncToken, length, 6, 0 );
					tempDelta.delete();
					leftOut = length;
				}
			} else {
				Logger2.log( 10000, "SyncrifyClientBase", "Uploading patch file in single attempt" );
				leftOut = uploadPatchSingle(jobNumber, srcFile, deltaFile, rmURL, syncToken, engine, blockSize, blocksByWeakChecksum, matchedBlocks);
			}
			Logger2.log( 10000, "SyncrifyClientBase", "Patch uploaded." );
    		FileEntryRegistry.getInstance().removeEntry( deltaFile );
		} catch (IOException e) {
	        // The IOException passes on unchanged; @SneakyThrows lets checked exceptions from the
	        // steps above leave without a throws clause, and uploadPart catches them.
	        throw e;
		} finally {
			if( serverPinger != null ) {
				serverPinger.stop();
			}
			Logger2.log( 10000, "SyncrifyClientBase", "Pinger stopped after patching." );
    		// Runs after any exception as well, so the pinger and the registry entry never outlive
    		// the patch attempt.
    		FileEntryRegistry.getInstance().removeEntry( deltaFile );
		}
		long fpatch2 = System.currentTimeMillis();
		if( verboseStatus ) {
			this.reportStatus( 1, Messages.getInstance().getFormatted( "STS_MERGING_DONE", CommonUtils.formatDuration( fpatch2 - fpatch1 ), leftOut));
		}
		
		return leftOut;
    }
    

	/**
	 * Sends the whole patch to the server in a single request.
	 * @return Returns the number of bytes sent.
	 */
	@SneakyThrows
	private long uploadPatchSingle( int jobNumber, final File srcFile, File deltaFile, String rmURL, long syncToken, final RsyncEngine engine, final int remoteBlockSize, final Map blocksByWeakChecksum, final List matchedBlocks ) {
		// If the run was aborted, no connection is opened and 0 bytes are reported.
		if( isAborted()) {
			return 0;
		}
		long leftOut = 0;

		RandomAccessFile deltaStream = new RandomAccessFile( deltaFile, "r" );
		URLConnection uc = openConnection( rmURL );
		OutputStream out = uc.getOutputStream();
		DeltaFromClientMessage rm = new DeltaFromClientMessage( jobNumber, syncToken );
		rm.send( out );
		
		// - Write all data to the actual socket
		leftOut = 12;
		// The delta is produced from the matched blocks and written straight into the request
		// after the DeltaFromClientMessage header, with no temporary delta file.
		leftOut += engine.writeDeltaStream( srcFile.lastModified(), deltaStream, out, matchedBlocks, deltaFile.length(), null );
		
		InputStream in = uc.getInputStream();
		try {
			ProtocolMessage msg = ProtocolMessage.readMessage( in, null );
			
			// Code 16 means the server is still applying the delta; waitForServerResponse polls
			// until a final reply arrives.
			if( msg.getOperationCode() == 16 ) {
				msg = waitForServerResponse( rmURL, jobNumber );
			}

			// Replies are only reported, never thrown: code 1 may set serverAborted, code 5 shows
			// its text, and anything else reports an invalid response. The byte count is returned
			// in every case.
			if( msg.getOperationCode() == 1 ) {
				SyncTokenMessage stm= (SyncTokenMessage) msg;
				reportStatus( 3, stm.getSyncToken());
	        	if( stm.getProtocolNumber2() == 3 ) {
	        		lastMessage = stm.getSyncToken();
	        		serverAborted = true;
	        	}
				
			} else if( msg.getOperationCode() == 5 ) {
				String txt = ((StringMessage) msg).getValue();
				if( txt != null && txt.length() > 0 ) {
					reportStatus( 1, txt );
				}
			} else {
				reportStatus( 3, Messages.getInstance().getString( "ERROR_INVALID_RESPONSE_FROM_SRVR" ));
			}
				
		} catch( VelroniaException e ) {
			reportStatus( 3, e.getMessage() );
		}
		out.close();
		in.close();
		deltaStream.close();
		return leftOut;
	}

    
    /**
     * Processes one entry of the file list received from the server depending upon
     * the action field in the entry.
     * 
     * @param bp
     * @param response
     * @return Returns 1 if aborted, 2 if processing failed, 0 otherwise.
     */
    public final int processRemoteEntry( BackupDefinition bp, FileEntry response ) {
    	
    	// The monitoring status is updated before any checks, so even skipped entries show up as
    	// the current path and count as processed.
    	ClientStatusManager.getInstance().setCurrentFolder( response.getPath());
    	ClientStatusManager.getInstance().incrementFilesProcessed();
        Logger2.log( 10000, "SyncrifyClientBase", "Processing: " + bp.getBaseFile() + " - " + response.getPath() + " [" + response.describeAction() + "] ");
    	
        File entry = new File( bp.getBaseFile(), response.getPath());
        // Both resolved paths must stay inside their roots: the entry under the base file, and the
        // same relative path under the target folder. An entry that escapes is skipped and returns
        // 2, but it still counts toward progress.
        if( !isInsideFolder( bp.getBaseFile(), entry ) || !isInsideFolder( bp.getTargetDir(), new File( bp.getTargetDir(), response.getPath()))) {
        	Logger2.log( 40000, this, response.getPath() + " does not resolve to a location inside " + bp.getBaseFile() + ". It will be skipped." );
        	filesProcessed++;
        	reportProgress();
        	if( isAborted()) {
        		return 1;
        	}
        	return 2;
        }
        // Entries that are excluded locally count as processed and return 0 (or 1 on abort), so
        // they are not reported as failures.
        if( isExcluded( entry, bp.getFileList(), bp.getUserPassword())) {
        	
        	filesProcessed++;
        	reportProgress();
        	
        	if( isAborted()) {
        		return 1;
        	} else {
        		return 0;
        	}
        }

		boolean result = true;
        // Action 1 is a match, reported with status 2 and no bytes.
        if( response.getAction() == 1 ) {

        	// -- Do nothing
    		if( verboseStatus ) {
        		reportStatus( 1, Messages.getInstance().getFormatted( "STS_MATCHED", bp.getTargetDir().getAbsolutePath()));
    		}
    		ReportLine rl = new ReportLine( response.getPath(), 2, 0 );
    		rl.writeTo( bp.getOutputStream(), totals );
    		totals.timestamp +=  rl.getSize();
    		progressListener.fileProcessed( bp.getBaseFile().getAbsolutePath(), response.getAction(), 0 );
            
        } else if( response.getAction() == 4 ) {
        	
    		// Action 4 is only reported, with status 4, and counted; nothing is deleted on the
    		// client here.
    		if( verboseStatus ) {
    			reportStatus( 1, Messages.getInstance().getFormatted( "STS_DELETING", response.getPath()));
    		}
    		ReportLine rl = new ReportLine( entry.getAbsolutePath(), 4, 0 );
    		rl.writeTo( bp.getOutputStream(), totals );
    		totals.timestamp +=  rl.getSize();
    		progressListener.fileProcessed( bp.getBaseFile().getAbsolutePath(), response.getAction(), 0 );

    		totals.count++;
        } else if( response.getAction() == 0 ) {
        	// Action 0 is logged only, and result stays true, so it is not treated as a failure.
        	Logger2.log( 40000, this, response.getPath() + " is not considered a valid file name on the server. One possible reason for such error is an OS mismatch." );
        } else if( response.getAction() == 5 ) {
        	// Action 5 restores from the server. Only a positive byte count counts as success, so
        	// a restore that returns 0 (for example, an unchanged file) makes this entry return 2.
        	long total = restoreFile( bp, entry, new File( bp.getBaseFile(), response.getPath()), bp.getOutputStream());
			result = total > 0;
            totals.timestamp += total;
   			progressListener.fileProcessed( entry.getAbsolutePath(), response.getAction(), total );
   			totals.count++;
        } else {
            Logger2.log( 10000, "SyncrifyClientBase", "Data holder: " + response.getAction());
    		if( verboseStatus ) {
    			reportStatus( 1, Messages.getInstance().getFormatted( "STS_TRANSFERRING", response.getPath()));
    		}

    		// Every other action uploads the file found under the target folder. Action 3 passes
    		// checkIfExists as false, and all other actions pass true.
    		result = backupSingleFile( bp, new File( bp.getTargetDir(), response.getPath()), response.getAction() != 3 );
            Logger2.log( 10000, "SyncrifyClientBase", "Done remote copying file" );
    		totals.count++;
        }
        
        filesProcessed++;
    	reportProgress();
        
        // An abort takes precedence over a failure, so the caller sees 1 even when the entry also
        // failed.
        if( isAborted()) {
        	return 1;
        } else if( !result ) {
            return 2;
        }
        return 0;
    }

	

	/**
	 * Asks the server for the delta status every 15 seconds until it replies with
	 * something other than a ping.
	 * @param rmURL
	 * @param jobNumber
	 * @throws VelroniaException
	 * @throws IOException
	 */
	private ProtocolMessage waitForServerResponse(String rmURL, int jobNumber ) throws VelroniaException, IOException  {
		// Each pass opens a new connection, sends a StatusRequest with status 6 and reads the
		// reply. Any code other than 16 is returned at once. Between passes the thread sleeps 15
		// s, and after 36000000 ms (10 hours) the method throws. An interrupted sleep returns the
		// last reply, which is still a code 16 message.
		int loop1 = 0;
		long start = System.currentTimeMillis();
		ProtocolMessage msg;
		do {
			URLConnection uc = openConnection( rmURL );
			OutputStream out = uc.getOutputStream();
			StatusRequest blockFetchRequest = new StatusRequest( jobNumber, 0 );
			blockFetchRequest.setStatus( 6 );
			
			blockFetchRequest.send( out );

			InputStream in = uc.getInputStream();
			msg = ProtocolMessage.readMessage( in, null );
			out.close();
			in.close();
			if( msg.getOperationCode() != 16 ) {
				return msg;
			}
			// The pass counter is appended to the server's status text for the monitor. Example:
			// the third pass shows "<text> - 3".
			if( progressListener != null ) {
				loop1++;
				progressListener.displayStatus( Messages.getInstance().getString( "STS_WAITING_FOR_RESPONSE" ));
				ClientStatusManager.getInstance().setCurrentTopLevelFolder(((StatusRequest) msg).getMessage() + " - " + loop1);
			}
			try {
				Thread.sleep( 15000 );
			} catch (InterruptedException e1) {
				return msg;
			}
		} while( System.currentTimeMillis() <= ( start + 36000000L ));
		throw new VelroniaException( "Waited for server response for 10 hours. Timing out." );
	}


    /**
     * @param string
     */
    public final void setAbortMessage(String string) {
    	// Setting both lastMessage and serverAborted makes the next check in receiveFileList or
    	// backupProfile stop and show this text.
    	this.lastMessage = string;
    	serverAborted = true;
    }

    /**
     * Removes the selected entries from the profile.
     * @param row
     */
    private static void removeDeletedEntries( ClientProfile row ) {
        // Walks backwards so that removing an entry does not shift the indices still to be
        // visited.
        for( int i = row.getIncludedObjects().size() - 1; i >= 0; i-- ) {
            if( ((BackupJob) row.getIncludedObjects().get( i)).isTemporary()) {
                row.getIncludedObjects().remove( i );
            }
        }
    }

    public final boolean restoreSingleFile( int jobNumber, ClientProfile profile, File serverFile, File clientFile, DataOutputStream outfile2 ) {
       
        // When no profile item holds the file but the file sits directly in a root directory, a
        // temporary item is made with the file's own path, an empty filter and an empty server
        // path.
        BackupJob parent = profile.findIncludedHolder( serverFile );
		if( parent == null && CommonUtils.isRootDirectory( serverFile.getParentFile())) {
			parent = new BackupJob();
			parent.setPath( serverFile.getAbsolutePath());
			parent.setSelectionFilter("");
			parent.setServerPath("");		
		}
		if( parent == null ) {
            Logger2.log( 40000, this, "Unable to find the selected file in the profile. Cannot continue." );
    		return false;
    	}
        
		// A separate batch with one top-level item is started for this restore; a negative job
		// number means startBatch already reported the problem.
		final int newJobNumber = startBatch( profile.getServerUrlForHost( progressListener.getPreferredHostIndex()), profile.getUserEmail(), profile.getWorkingPassword(), 1, 
        		profile.getEncryptionKey(), profile.getProfileName(), profile.getVersionsToKeep(), profile.getTimeZoneOffset(), profile.getBackupType(), null, false);
		if( newJobNumber < 0 ) {
			return false;
		}

		File serverPathFile = new File( parent.getPath());

		BackupDefinition bp = new BackupDefinition( newJobNumber, true, profile.getUserEmail(), profile.getWorkingPassword(), profile.getProfileName(), serverPathFile, 
				profile.getServerUrlForHost( progressListener.getPreferredHostIndex()), "", parent.getServerPath(), 
				null, null, profile.getEncryptionKey(), "", serverPathFile, false, false, -1, profile.getDirection(), profile.getBackupType(), false);
		
		// A negative result is logged and reported as 0 bytes. endJob is sent with status 2
		// whether or not the restore worked, and the method still returns true.
		long total = restoreFile( bp, serverFile, clientFile, outfile2 );
		if( total < 0 ) {
			Logger2.log( 40000, this, "Unable to restore " + serverFile.getAbsolutePath() );
			total = 0;
		}
		
		endJob( 2, newJobNumber, profile.getServerUrlForHost( progressListener.getPreferredHostIndex()), total, profile.getUserEmail(), profile.getProfileName());
        return true;
    }

    /**
     * Restores the target file from the server, either by applying deltas or by
     * downloading the whole file.
     * @param bp
     * @param target
     * @param source
     * @param outputStream
     * @return Returns the number of bytes restored or a negative value on failure.
     */
    private long restoreFile(BackupDefinition bp, File target, File source, DataOutputStream outputStream ) {

    	// The definition's getters carry these meanings here: profile label is the user, getHost()
    	// is the password, getRemoteUrl() is the profile, getAuthToken() is the server path,
    	// getUserEmail() is the server base URL and getProfileName() is the encryption key.
    	String syncUserName = bp.getProfileLabel();
    	String syncUserPassword = bp.getHost();
    	String profilePath = bp.getRemoteUrl();
    	String familyName = bp.getAuthToken(); 
        File br = bp.getBaseFile();
        String protocol = bp.getUserEmail();
        String encKey = bp.getProfileName();
    	String connTarget = buildAppUrl(protocol );
    	long lines = -2;
		if( progressListener != null ) {
			progressListener.displayStatus( "Restoring " + target.getAbsolutePath());
		}
		
        boolean usesEncryption = encKey != null && encKey.trim().length() > 0;
    	// A missing target is created empty, with its parent folders, so the zero-length test
    	// below sends it down the whole-file download path. An existing target is encrypted in
    	// place first when a key is set, so its signatures match the encrypted bytes the server
    	// holds.
    	if( !target.exists()) {
    		try {
    			if( target.getParentFile() != null ) {
        	    	target.getParentFile().mkdirs();
    			}
    	    	target.createNewFile();
    		} catch( IOException ex ) {
                Logger2.log( 40000, "SyncrifyClientBase", "Unable to create: " + target.getAbsolutePath() + ". " + ex.getMessage(), ex );
                ReportLine rl = new ReportLine( target.getAbsolutePath() + " - " + Messages.getInstance().getString( "ERROR_CREATING_LOCAL_FILE" ), 6, 0 );
                rl.writeTo( outputStream, totals );
                return -2;
    		} 
    	} else {
    		if( usesEncryption ) {
    			if( !encryptLocalFile( target, encKey, outputStream )) {
    				return -3;
    			}
            }
    	}
        
		// An empty target, or a definition whose getTimeout() is 2, is downloaded whole, decrypted
		// if needed and reported with status 8 and its byte count. A failed download writes a
		// status 6 line, and its negative code is returned directly.
		if( target.length() == 0 || bp.getTimeout() == 2 ) {
			if( ( lines = downloadFile( bp, target)) >= 0 ) {
				if( usesEncryption ) {
					if( !decryptRestoredFile( target, encKey, outputStream ) ) {
						return -3;
					}
				}
				ReportLine rl = new ReportLine( target.getAbsolutePath(), 8, lines );
				rl.writeTo( outputStream, totals );
			} else 	if( lines < 0 ) {
				ReportLine rl = new ReportLine( Messages.getInstance().getFormatted( "ERROR_UNABLE_TO_RESTORE", target.getAbsolutePath(), ""), 6, 0 );
				rl.writeTo( outputStream, totals );
			}
			return lines;
		}	
        
        try {
        	URLConnection uc = openConnection( connTarget);
        	OutputStream out = uc.getOutputStream();
        	
        	// - Start building signatures for client target file
        	RsyncEngine synchronizer = new RsyncEngine();
			// The block size is derived from the target's length, passed as both arguments.
			int blockSize = RsyncEngine.computeBlockSize( target.length(), target.length() );
			FileSignatureMessage sm = new FileSignatureMessage( bp.getPort(), 0L);
			sm.setPassword( syncUserPassword );
			sm.setProfileName( profilePath );
			sm.setUserId( syncUserName );

			sm.setJobNumber( bp.getPort());
			// The block size travels in the sequence number field, together with an MD5 of the
			// whole target, so the server can split its copy the same way.
			sm.setSequenceNumber(blockSize);
			sm.setMd5Signature( DigestUtils.computeMd5( target ));
				                    			
        	sm.initialize( familyName, br, target, source, true );
			sm.send( out );
        	// writeFileRecords streams one record per block after the header and returns the
        	// signatures, which patchFile needs below to rebuild the file.
        	BlockSignature[] signatures = sm.writeFileRecords( out, target, synchronizer, blockSize );
			
			InputStream in = uc.getInputStream();
			ProtocolMessage response = ProtocolMessage.readMessage( in, null );
			out.close();
			in.close();
			// Only reply code 14 is handled; any other reply leaves the result at -2.
			if( response.getOperationCode() == 14 ) {
				FileChangeMessage pm = (FileChangeMessage) response;
				       			
				if( pm.getAction() == 2 ) {
				   
					// On server builds from 435, an empty target is replaced by the server's
					// temporary file as a whole, or recreated empty when the server sent no file.
					if( target.length() == 0 && serverBuild >= 435 ) {
							target.delete();
							if( pm.getTempFile() == null ) {
								target.createNewFile();
							} else {
								pm.getTempFile().renameTo( target );
							}
							lines = target.length();
							target.setLastModified( pm.getFileTimestamp());
					} else {
						// Otherwise the local blocks and the server's temporary data are combined
						// into a new file, which replaces the target and gets the server's
						// timestamp. A failed delete or rename is only logged, and the server's
						// length is still reported.
						File tempTarget = File.createTempFile( "sync", ".tmp" );
							
						synchronizer.patchFile( signatures, blockSize, pm.getTempFile(), target, tempTarget );
						
						// - Take care of setting last modification
						if( !target.delete() ){
							Logger2.log( 40000, this, "Could not delete the original file on client. Could not restore.");
						} else if( tempTarget.renameTo( target ) ) {
							target.setLastModified( pm.getFileTimestamp());
						} else {
							Logger2.log( 40000, this, "Unable to rename patched temp file to the actual file.");
						}
						lines = pm.getLength();
						pm.getTempFile().delete();
					}
					ReportLine rl = new ReportLine( target.getAbsolutePath(), 5, lines );
					rl.writeTo( bp.getOutputStream(), totals );
				} else if( pm.getAction() == 3 ) {
					ReportLine rl = new ReportLine( target.getAbsolutePath(), 2, 0 );
					rl.writeTo( bp.getOutputStream(), totals );
					
					// Action 3 means the content already matches, so only the timestamp is copied
					// from the server.
					target.setLastModified( pm.getFileTimestamp());
					lines = 0;
				} else if( pm.getAction() == 1 ) {
					// ** do nothing;
					lines = 0;
				}
			}			
			
		} catch( IOException e2 ) {
        	Logger2.log( 40000, this, "Unable to restore " + target.getAbsolutePath() + " - " + e2.getMessage());
        	return -1;
		} catch (VelroniaException e1) {
			Logger2.log( 40000, this, "Unable to restore " + target.getAbsolutePath() + " - " + e1.getMessage());
        	return -1;
		} finally {
			// With a key, the target is decrypted back to plaintext however the try block ended. A
			// failed decryption returns -3, and because it is a return in finally, it replaces any
			// value or exception from the try block.
			if( usesEncryption ) {
		        if( !decryptRestoredFile( target, encKey, bp.getOutputStream())) {
					return -3;
		        }
			}
			
			Logger2.log( 10000, "SyncrifyClientBase", "Processing finished for: " + target.getAbsolutePath() + ", job number: " + bp.getPort());
		}
        return lines;
    }

    /**
     * Backs up every item included in the profile, then sends the summary and ends the job.
     * @return Returns true if all items were backed up.
     */
    private boolean backupProfile( int jobNumber, ClientProfile cp, DataOutputStream summaryStream, File serverFile, File clientFile, File outputFile ) {
        boolean result = true;
        if( this.useLocalCache ) {
        	Logger2.log( 20000, this, "Using local cache");
        }

		// A job number of 0 or below skips every step, including the summary and endJob, and
		// returns false.
		if( jobNumber > 0 ) {
			
			ClientStatusManager.getInstance().setTotalTopLevelFolders( cp.getIncludedObjects().size());
            
			boolean licensed = true;
			// Feature check: a server mode below 2 with a last sync older than 2592000000 ms (30
			// days) blocks profiles that use encryption, versions, two-way sync or plugins.
			// Example: mode 1, last sync 40 days ago, encryption on, so a status 6 line is
			// written, no item is backed up and the result is false.
			if( serverMode < 2 && lastSyncTime <= (System.currentTimeMillis() - 2592000000L)
					&& ( cp.hasEncryptionKey() || cp.getVersionsToKeep() > 0 || cp.isBidirectional() || cp.getPlugins().size() > 0 )) {
				String msg = Messages.getInstance().getString( Messages.getErrorKey( 4 ));
				Logger2.log( 20000, this, msg );
				ReportLine rline = new ReportLine( msg, 6, 0 );
				rline.writeTo( summaryStream, totals );
				lastMessage = msg;
				licensed = false;
			}
			if( licensed ) {	
				
				// Backup-mode plugins run before the loop. The loop re-reads the list size on
				// every pass, so items that plugins append are backed up too.
				processPlugins( cp, clientFile, true, RestorePlugin.ResultStatus.TDS_UNKNOW, summaryStream);
	
	    		for( int i = 0; i < cp.getIncludedObjects().size(); i++ ) {
	    			ClientStatusManager.getInstance().startTopLevelFolder(i + 1, ((BackupJob) cp.getIncludedObjects().get( i )).getPath());
	    			File entry = new File( ((BackupJob) cp.getIncludedObjects().get( i )).getPath());
	    			
	    			// - Create empty folder on client depending upon how it is configured in the profile
	    			if( !entry.exists() && cp.isBidirectional()) {
			    		// A missing item in a two-way profile is created first. An item with an
			    		// empty server path becomes an empty file with a 1000 ms timestamp, older
			    		// than any server copy in compareFileWithServer; any other item becomes a
			    		// directory.
			    		if( ((BackupJob) cp.getIncludedObjects().get( i )).getServerPath() == null || ((BackupJob) cp.getIncludedObjects().get( i )).getServerPath().length() == 0 ) {
			    			try {
								entry.createNewFile();
								entry.setLastModified( 1000 );
							} catch (IOException e) {
							}
			    		} else {
			    			entry.mkdirs();
			    		}
	    			}
	    			
	    			// An item that still does not exist is reported with status 6 and skipped, and
	    			// the remaining items continue.
	    			if( !entry.exists()) {
		                String lm = Messages.getInstance().getFormatted( "ERROR_FILE_NOT_FOUND", entry.getAbsolutePath() );
	                    Logger2.log( 40000, this, lm );
	                    ReportLine rline = new ReportLine( lm, 6, 0 );
	                    rline.writeTo( summaryStream, totals );
	                    continue;
	                }
	    				        			
	    			// An exact-path exclusion or an abort skips this item with continue rather
	    			// than break.
	    			if( cp.getExcludedObjects().contains( entry.getAbsolutePath()) || isAborted()) {
	    				continue;
	    			}

	               // When one server file is targeted, folder items whose path differs from
	               // clientFile are skipped, so only the matching item or single-file items run.
	               if( !((BackupJob) cp.getIncludedObjects().get( i )).isSingleFile() && serverFile != null && !entry.equals( clientFile )) {
	            	   Logger2.log( 10000, "SyncrifyClientBase", "Skipping " + entry.getAbsolutePath() + ". Selected file does not belong in this top-level folder" );
	            	   continue; 
	               }
	                // These two fields are read later by gatherAndSendFileList and backupItem, so
	                // they must be set before backupItem is called.
	                this.deleteRemoteFiles = cp.isDeleteFromServer();
	                this.syncAttributes = cp.isBidirectional();
	                
	        		String serverPathValue = ((BackupJob) cp.getIncludedObjects().get( i )).getServerPath();
	                String excl = ((BackupJob) cp.getIncludedObjects().get( i )).getSelectionFilter();
	        		// Server-supplied exclusions are joined to the item's own filter with "|".
	        		// Example: "*.tmp" plus "*.bak" gives "*.tmp|*.bak".
	        		if( this.extraExclusions != null && extraExclusions.trim().length() > 0 ) {
	        			if( excl.length() == 0 ) {
	        				excl = extraExclusions;
	        			} else {
	        				excl = excl + "|" + extraExclusions; 
	        			}
	        		}
	                
	        		// A folder with a blank server path gets a generated unique name, which is
	        		// stored in the profile and saved, so later runs reuse the same server folder.
	        		if( entry.isDirectory() && ( serverPathValue == null || serverPathValue.trim().length() == 0 )) {
	        			serverPathValue = ClientProfile.uniqueServerPath( entry, cp.getIncludedObjects());
	        			Logger2.log( 30000, this, "Value for serverPath is blank for " + entry.getAbsolutePath() + ". Will generate a name for this parameter. " + serverPathValue + ". Profile has been modified" );
	        			((BackupJob) cp.getIncludedObjects().get( i )).setServerPath( serverPathValue );
	                    cp.save(false);
	        		}
	                this.progressListener.updateCurrentlyRunningBackupIndex( i );
	                // The lock file is touched before every item and once more after the loop.
	                cp.touchLockFile();
	        		boolean backedUp = backupItem( jobNumber, cp.isCompressFilesValue(), cp.getUserEmail(), cp.getWorkingPassword(), cp.getProfileName(), entry, cp.getServerUrlForHost( progressListener.getPreferredHostIndex()), serverPathValue, cp.getExcludedObjects(), summaryStream, cp.getEncryptionKey(), excl, cp.isUseVss(), cp.getTimeZoneOffset(), i + 1, serverFile, cp.getDirection(), cp.getBackupType());
	                // The first failed item ends the loop, so the remaining items are not
	                // attempted; a server abort ends it too and shows lastMessage.
	                if( !backedUp ) {
	                    result = false;
	                    break;
	                }
	                if( serverAborted ) {
	                    result = false;
	                    this.progressListener.displayError( lastMessage );
	                    break;
	                }
	    		}
	    		// Restore-mode plugins run only after every item, and then items flagged as
	    		// temporary are dropped from the profile.
	    		processPlugins( cp, clientFile, false, RestorePlugin.ResultStatus.TDS_UNKNOW, summaryStream ) ;
	    		removeDeletedEntries( cp);
	    		
    		} else {
    			result = false;
                this.progressListener.displayError( lastMessage );
    		}
    		
    		// The summary stream writes into the temporary log that runBackup passes in as
    		// outputFile, so it is flushed and closed here before that file is zipped below.
    		if( summaryStream != null ) {
    			try {
					summaryStream.flush();
					summaryStream.close();
				} catch (IOException e) {
				}
    		}
    		cp.touchLockFile();
    		

            Logger2.log( 10000, "SyncrifyClientBase", "Total files: " + totals.count + ", Total bytes: " + totals.timestamp );
            progressListener.displayStatus( Messages.getInstance().getString( "STS_GENERATING_SUMMARY" ));

            String serverUrl = cp.getServerUrlForHost( progressListener.getPreferredHostIndex());

        	// Summaries are sent only to server builds from 540, with the zipped log only when the
        	// batch reply asked for it; any failure is logged and the job is still ended.
        	if( serverBuild >= 540 ) {
    			try {
                	if( sendLogWithSummary ) {
    	               	File tempFile1 = File.createTempFile( "rsum", ".zip" );
    	               	ZipArchiver za = new ZipArchiver( tempFile1.getAbsolutePath(), true );
    	               	za.disableFullPaths( false );
    	               	za.addFile( outputFile.getAbsolutePath());
    	               	za.finish();
    	               	Logger2.log( 10000, "SyncrifyClientBase", "Sending backup summary to the server along with the log." );
    	               	sendBackupSummary( jobNumber, serverUrl, tempFile1);
 	               		tempFile1.delete();
                	} else {
                		Logger2.log( 10000, "SyncrifyClientBase", "Sending backup log summary to the server WITHOUT the log." );
                		sendBackupSummary( jobNumber, serverUrl, null );
                	}
	                Logger2.log( 10000, "SyncrifyClientBase", "Summary sent" );
    			} catch (Exception e) {
    				Logger2.log( 40000, this, "Unable to create a zipped file containing backup summary. " + e.getMessage());
    			} 
         	} 
            // endJob is retried exactly once; a second failure is left to endJob's own reporting.
            if( !endJob( 1, jobNumber, cp.getServerUrlForHost( progressListener.getPreferredHostIndex()), totals.timestamp, cp.getUserEmail(), cp.getProfileName()) ) {
            	Logger2.log( 20000, this, "Unable to send end job request to the server. Will try again." );
            	endJob( 1, jobNumber, cp.getServerUrlForHost( progressListener.getPreferredHostIndex()), totals.timestamp, cp.getUserEmail(), cp.getProfileName());
            }
		} else {
			result = false;
		}
    	
    	return result;
    }

    
    /**
     * Runs the enabled plugins of the profile, either for backup or for restore.
     * @param br
     */
    private void processPlugins( ClientProfile br, File clientFile, boolean backup, RestorePlugin.ResultStatus transferDataSource, DataOutputStream outputFile ) {
		// Only enabled plugins run, and when clientFile is given, only the plugin whose display
		// name equals that file's name runs. Failures are written as status 6 lines through the
		// shared totals.
		for( int i = 0; i < br.getPlugins().size(); i++ ) {
			StringBuffer errMsg = new StringBuffer();
			if( ((RestorePlugin) br.getPlugins().get( i)).isEnabled() ) {
				if( clientFile == null || clientFile.getName().equals( ((RestorePlugin) br.getPlugins().get( i)).getDisplayName())) {
					if( progressListener != null ) {
						progressListener.displayStatus( Messages.getInstance().getFormatted( "STS_PROCESSING", ((RestorePlugin) br.getPlugins().get( i)).getDisplayName()));
					}
					if( backup ) {
						// In direction 0, the plugin's backup runs first and its holder item is
						// added only if that backup succeeds. In other directions, the holder is
						// added without running the plugin's backup.
						if( br.getDirection() == 0 ) {
							errMsg.setLength( 0 );
							if( ((RestorePlugin) br.getPlugins().get( i)).performBackup( br, br.getDirection(), errMsg, progressListener, this.serverBuild )) {
								BackupJob obj = ((RestorePlugin) br.getPlugins().get( i)).buildHolder();
								if( obj != null ) {
									br.getIncludedObjects().add( obj );
								}
							} else {
								String err1 = Messages.getInstance().getFormatted( "ERROR_UNABLE_TO_BACKUP", ((RestorePlugin) br.getPlugins().get( i)).getDisplayName(), errMsg.toString());
								Logger2.log( 40000, this, err1 );
								ReportLine rlt = new ReportLine( err1, 6, 0 );
								rlt.writeTo( outputFile, this.totals );
							}
						} else {
							BackupJob obj = ((RestorePlugin) br.getPlugins().get( i)).buildHolder();
							if( obj != null ) {
								br.getIncludedObjects().add( obj );
							}
						}						
					} else {
						// In restore mode, every selected plugin runs performRestore with the
						// given data source.
						errMsg.setLength( 0 );
						if( !((RestorePlugin) br.getPlugins().get( i)).performRestore( br.getDirection(), transferDataSource, errMsg, progressListener )) {
							String err2 = Messages.getInstance().getFormatted( "ERROR_UNABLE_TO_RESTORE", ((RestorePlugin) br.getPlugins().get( i)).getDisplayName(), errMsg.toString());
							Logger2.log( 40000, this, "Unable to restore for plugin: " + err2 );
							ReportLine rlt = new ReportLine( err2, 6, 0 );
							rlt.writeTo( outputFile, this.totals );
						}
					}
				}
			}
		}		
	}


	/**
	 * Sends a seeding request to the server for every included item that is not excluded.
	 *
	 * @return Returns false if it encounters a problem in communicating with the
	 * server.
	 */
	private boolean seedFilesToServer( int jobNumber, List nfl, List br, ClientProfile sp, StringBuffer errorMessage ) {

		// Seeding uses the app URL with operation=br for the preferred host.
		String protocol = buildAppUrl( sp.getServerUrlForHost( progressListener.getPreferredHostIndex()));

    	// A job number of 0 or below sends nothing and still returns true.
    	if( jobNumber > 0 ) {
            for( int i = 0; i < nfl.size(); i++ ) {
				File entry = new File( ((BackupJob) nfl.get( i )).getPath());
                // Items whose absolute path is in the excluded list are skipped.
                if( br.contains( entry.getAbsolutePath())) {
                	continue;
    			}
                
                this.deleteRemoteFiles = sp.isDeleteFromServer();
                this.syncAttributes = sp.isBidirectional();
                
				String familyName = ((BackupJob) nfl.get( i )).getServerPath();
           		try {
					URLConnection uc = openConnection( protocol );
	            	OutputStream po = uc.getOutputStream();
	
					SeedingRequest rm2 = new SeedingRequest( jobNumber );
					rm2.setFolder(entry, familyName);
					rm2.setJobNumber( jobNumber );
					rm2.setPassword( sp.getWorkingPassword());
					rm2.setProfileName( sp.getProfileName()  );
					rm2.setRootFolder( entry );
					rm2.setUserId( sp.getUserEmail());
					rm2.send( po );
					InputStream in = uc.getInputStream();
					ProtocolMessage msg = ProtocolMessage.readMessage( in, null );
					po.close();
					in.close();
					
	       			// Code 5 replies are logged and collected, one per line with CRLF, into
	       			// errorMessage, which seedProfile shows after seeding ends.
	       			if( msg.getOperationCode() == 5 ) {
	       				Logger2.log( 20000, this, ((StringMessage) msg).getValue());
	       				if( errorMessage != null ) {
	       					errorMessage.append( ((StringMessage) msg).getValue()).append("\r\n");
	       				}
	       			}
				} catch( Exception ex2 ) {
					// The first exception stops seeding, and its message is kept for seedProfile
					// to display.
					lastMessage = ex2.getMessage();
					return false;
				}
            }
            return true;
		}
            
		return true;
	}

				

	public final void sendRestoreSummary( String targetId, String uid, long other, String targetId2, File summary, int jobNumber, long timestamp ) {
		try {
			// The summary file is zipped into a temporary archive before anything is sent; if
			// zipping fails, nothing is sent and only a log entry remains.
			File dataFile = File.createTempFile( "rsum", ".zip" );
			ZipArchiver za = new ZipArchiver( dataFile.getAbsolutePath(), true );
			za.disableFullPaths( false );
			za.addFile( summary.getAbsolutePath());
			za.finish();
			Logger2.log( 10000, "SyncrifyClientBase", "Sending backup summary to the server along with the log." );
			
			String rmURL = buildAppUrl( targetId2 );
			try {
				URLConnection uc = openConnection( rmURL );
				OutputStream out = uc.getOutputStream();
				// The arguments are used as follows: targetId is the user id, uid is the profile
				// name, other is the start time, jobNumber is the file count, timestamp is the
				// byte total and targetId2 is the server URL.
				SummaryMessage rm = new SummaryMessage( 0, 0 );
				rm.setStartTime(other);
				rm.setProfileName(uid);
				rm.setUserId( targetId );
				rm.setFileCount( jobNumber );
				rm.setTotalBytes( timestamp );
				rm.setSummaryFile( dataFile );
				rm.send( out );
				InputStream in = uc.getInputStream();
				ProtocolMessage response = ProtocolMessage.readMessage( in, null );
				out.close();
				in.close();
				if( response.getOperationCode() == 5 ) {
					Logger2.log( 10000, "SyncrifyClientBase", ((StringMessage) response).getValue());
				} else if( response.getOperationCode() == 1 ) {
					StringMessage response2 = (StringMessage) response;
					Logger2.log( 30000, "SyncrifyClientBase", "Unable to send restore summary to the server. " + response2.getValue());
				}
			} catch( Exception ex2 ) {
				Logger2.log( 40000, this, "Unable to send restore summary to the server - ", ex2 );
			}
			// The archive is deleted whether or not the send worked, because send errors are
			// caught in the inner block.
			dataFile.delete();
			Logger2.log( 10000, "SyncrifyClientBase", "Summary sent" );
		} catch (Exception e) {
			Logger2.log( 40000, this, "Unable to create a zipped file containing backup summary. " + e.getMessage());
		} 
		
	}

	/**
	 * @param jobNumber
	 * @param profilePath
	 * @param summaryFile
	 */
	private void sendBackupSummary( int jobNumber, String profilePath, File summaryFile ) {
        // Sends the shared totals: timestamp as bytes, count as files and index as errors; a null
        // summaryFile sends the summary without a log.
        String rmURL = buildAppUrl( profilePath );
		try {
			URLConnection uc = openConnection( rmURL );
			OutputStream out = uc.getOutputStream();
			BackupSummaryMessage rm = new BackupSummaryMessage( jobNumber, 0 );
			rm.setTotalBytes(this.totals.timestamp );
			rm.setFileCount( this.totals.count );
			rm.setErrorCount(this.totals.index);
			rm.setSummaryFile( summaryFile );		
			// The client build is added only for server builds from 626.
			if( serverBuild >= 626 ) {
				rm.setClientVersion( BuildInfo.getInstance().getBuildNumber());
			}
			rm.send( out );
			InputStream in = uc.getInputStream();
			ProtocolMessage response = ProtocolMessage.readMessage( in, null );
			out.close();
			in.close();
			if( response.getOperationCode() == 5 ) {
				Logger2.log( 10000, "SyncrifyClientBase", ((StringMessage) response).getValue());
			}
		} catch (ConnectException ex ) {
    		// Failures set stage 0 and lastMessage for display but do not change the run's result,
    		// since backupProfile has already decided it.
    		this.stage = 0;
            this.lastMessage = Messages.getInstance().getFormatted( "ERROR_UNABLE_TO_CONNECT_FIREWALL", profilePath  );
            this.reportStatus( 3, lastMessage );
		} catch( MalformedURLException ex1 ) {
            this.lastMessage = Messages.getInstance().getFormatted( "ERROR_UNABLE_TO_CONNECT_SHOW_ERROR", ex1.getMessage() );
            this.stage = 0;
            this.reportProgress();
			Logger2.log( 40000, this, "Unable to connect to the server.", ex1);
		} catch( IOException ex1 ) {
            this.lastMessage = Messages.getInstance().getFormatted( "ERROR_UNABLE_TO_CONNECT_SHOW_ERROR", ex1.getMessage() );
            this.stage = 0;
            this.reportProgress();
			Logger2.log( 40000, this, "Unable to connect to the server.", ex1);
		} catch( VelroniaException ex ) {
            this.lastMessage = Messages.getInstance().getFormatted( "ERROR_UNABLE_TO_CONNECT_SHOW_ERROR", ex.getMessage() );
            this.stage = 0;
            this.reportProgress();
			Logger2.log( 40000, this, "Unable to connect to the server.", ex);
		}
	}

	protected final boolean sendEmail(String protocol, String userId, String password, String emails, String subject, String msg ) {
		// The form carries uid, pwd, subject and body, plus rc only when recipients are given.
		Map params = new HashMap( 5 );
		params.put( "uid", userId );
		params.put( "pwd", password );
		params.put( "subject", subject );
		// - Limit the body to 8388608 characters.
		if( msg.length() > 0x800000 ) {
			msg = msg.substring( 0, 0x800000 ) + "\r\n" + Messages.getInstance().getString( "LM_DATA_TRUNCATED" );
		} 
		params.put( "body", msg );
		if( emails != null && emails.length() > 0 ) {
			params.put( "rc", emails );
		}
		String status;
		try {
			ServerConnection conn = new ServerConnection();
			status = conn.postFormText(protocol, params );
		} catch( IOException e ) {
			// An IOException becomes the status text, so it is logged by the same branch as a
			// rejected reply.
			status = "Unable to contact server to send email. " + e.getMessage();
		}
		
		if( status == null ) {
			Logger2.log( 40000, this, "Unable to send email. Server returned null");
		} else {
			// Only "ok" (any case, surrounding whitespace ignored) counts as sent.
			if( status.trim().equalsIgnoreCase( "ok" )) {
				Logger2.log( 20000, this, "Backup log sent to server.");
				return true;
			} else {
				Logger2.log( 40000, this, status);
			}	
		}
		return false;
	}

	
	/**
	 * 
	 * @param syncAttributes The syncAttributes to set.
	 */
	public final void setSyncAttributes(boolean syncAttributes) {
		this.syncAttributes = syncAttributes;
	}

	
	/**
     * Runs a backup for each item in the profile.
     * 
     * @param clientProfile
     */
    public final void runBackup( ClientProfile clientProfile, File serverFile, File outputFile ) {
    	
		// Start time for the duration shown at the end and passed to backupCompleted.
		final long startTime = System.currentTimeMillis();
		
        serverAborted = false;
        
		this.progressListener.updateCurrentlyRunningBackupIndex( -1 );
		
		// A null result (server not reachable) leaves forceDirection false.
		SyncFlags sflags = fetchServerInfo( clientProfile.getServerUrlForHost( progressListener.getPreferredHostIndex()));
		this.forceDirection = sflags != null && sflags.getFirstFlag();
		// When either the configuration or the server flag forbids direction 2, the direction is
		// set to 0 before the profile is uploaded or any batch starts.
		if( (ClientConfig.getInstance().isServerToClientDisabled() || this.forceDirection) && clientProfile.getDirection() == 2 ) {
			Logger2.log( 20000, this, "Forcefully changing direction from ServerToClient to ClientToServer." );
			clientProfile.setDirection( 0 );
		}

		// Direction 1 cannot be combined with deleting from the server, so deletion is turned off
		// for this run.
		if( clientProfile.getDirection() == 1 && clientProfile.isDeleteFromServer()) {
			clientProfile.setDeleteFromServer( false );
			Logger2.log( 30000, this, "Both 'Two-way sync' as well as 'Delete files from server' are checked. They cannot be checked at the same time. Files won't be deleted from the server." );
		}
		
		int jobNumber = 0;
		DataOutputStream out1 = null;

		File tFile = null;
        try {
            // Every report line of the run is written to this temporary file; the listener
            // receives it as the log file, and it is deleted only when the JVM exits.
            tFile = File.createTempFile( "sLog", null );
        	out1 = new DataOutputStream(  new BufferedOutputStream( new FileOutputStream( tFile )));
        } catch (IOException e) {
            Logger2.log( 40000, this, e.getMessage(), e );
        }
        
		// Startup checks run in order (protocol version, client registration, then profile merge),
		// and each one runs only if no earlier step set serverAborted.
		if( !this.checkServerVersion( clientProfile.getServerUrlForHost( progressListener.getPreferredHostIndex()))) {
			serverAborted = true;
		}
    		
        if( !serverAborted ) {
			if( !this.sendClientProfile( buildOperationUrl( clientProfile.getServerUrlForHost( progressListener.getPreferredHostIndex()), "click" ))) {
				serverAborted = true;
			}
		}

        // - Merge the profile on the server into the one on the client.
        if( !serverAborted && clientProfile.isBidirectional()) {
        	mergeServerProfile( clientProfile );
        }
    	
        // - Upload profile to the server.
        try {
        	if( !serverAborted ) {
        		int code;
    			// Direction 2 skips uploading the profile and counts as success.
    			if( clientProfile.getDirection() == 2 ) {
    				code = 1;
    			} else {
	                String protocol = buildOperationUrl( clientProfile.getServerUrlForHost( progressListener.getPreferredHostIndex()), "uppr" );
	                String data = clientProfile.readProfileXml();
	                if( clientProfile.hasEncryptionKey()) {
	                	// -- Upload a copy of the profile in which the encryption key is replaced
	                	String key = clientProfile.getEncryptionKey();
	                	// The real key is swapped for "Hidden " plus its hash code only while the
	                	// temporary copy is saved, then put back, so the uploaded profile never
	                	// contains the key itself.
	                	clientProfile.setEncryptionKey( "Hidden " + key.hashCode());
	                	File tempProfile = File.createTempFile( "prof", null );
	                	clientProfile.saveToFile( tempProfile.getAbsolutePath());
	                	data = CommonUtils.readFile( tempProfile );
	                	clientProfile.setEncryptionKey( key );
	                	tempProfile.delete();
	                }
	                Map params = new HashMap( 5 );
	                params.put( "uid", clientProfile.getUserEmail());
	                params.put( "pwd", clientProfile.getWorkingPassword());
	                params.put( "fileName", clientProfile.getServerFileName());
	                params.put( "data", data );
	                // "ok" gives code 1, "-" gives code 2 (authentication failed), null gives 0
	                // and any other text gives 3. Only code 2 aborts the run; the other failures
	                // are logged and the backup goes on.
	                String status = new ServerConnection().postFormText( protocol, params );
	                if( status == null ) {
	                	Logger2.log( 40000, this, "Unable send profile to server. Server returned null");
	                	code = 0;
	                } else if( status.trim().equalsIgnoreCase( "ok" )) {
	                	code = 1;
	                } else if( status.trim().equals( "-" )) {
	                	this.lastMessage = "Authentication failed. Ensure email and password are correctly specified.";
	                	this.stage = 0;
	                	Logger2.log( 40000, this, this.lastMessage );
	                	this.lastMessage = Messages.getInstance().getString( "ERROR_AUTH_FAILED" );
	                	this.reportProgress();
	                	code = 2;
	                } else {
	                	Logger2.log( 40000, this, "Unable to send profile to server. " + status );
	                	code = 3;
	                }
    			}
                if( code == 2 ) {
                	serverAborted = true;
                }
        	}
        } catch( IOException ex ) {
            // A failed upload of the profile is logged only and does not stop the backup.
            Logger2.log( 40000, this, "Unable to send profile data to the server. " + ex.getMessage());
        } 

        ClientStatusManager.getInstance().setConnected( true );
        boolean result;
        
    	if( !serverAborted ) {
    		// The profile's setting is read before startBatch, which may turn the flag on from the
    		// server's reply. The check after startBatch turns it off again for encrypted or
    		// two-way profiles, so it has to come after the call.
    		this.useLocalCache = clientProfile.isUseClientCache();
    		jobNumber = startBatch( clientProfile.getServerUrlForHost( progressListener.getPreferredHostIndex()), clientProfile.getUserEmail(), clientProfile.getWorkingPassword(), clientProfile.getIncludedObjects().size(), clientProfile.getEncryptionKey(), clientProfile.getProfileName(), clientProfile.getVersionsToKeep(), clientProfile.getTimeZoneOffset(), clientProfile.getBackupType(), out1, clientProfile.getDirection() == 2 );
            if( ( clientProfile.getEncryptionKey().length() > 0 || clientProfile.isBidirectional()) && this.useLocalCache ) {
            	this.useLocalCache = false;
            	Logger2.log( 20000, this, "Although job is configured to use local cache, it will be disabled. Either encryption or two-way sync is enabled.");
            }
    	}
        
        if( !serverAborted ) {
        	// serverBuild is only known after startBatch, so this check on direction 2 has to
        	// follow it.
        	if( this.serverBuild < 545 && clientProfile.getDirection() == 2 ) {
        		// -- Server-to-client sync is implemented from build 545 onwards
        		Logger2.log( 40000, this, "The build number of the server must be at least 545 in order to use Server to Client in the direction field." );
	            this.lastMessage = Messages.getInstance().getString( "ERROR_UNEXPECTED_RESP_FROM_SERVER" );
	            this.stage = 0;
	            this.reportProgress();
        		serverAborted = true;
        	}
        }
        // The listener receives the log file even when the run was aborted before any item.
        progressListener.setLogFile( tFile );

        
    	if( !serverAborted ) {
    		ClientStatusManager.getInstance().setServerVersion( serverBuild );
			Logger2.log( 20000, this, "Backup started for profile: " + clientProfile.getProfileName() + ". Job number: " + jobNumber );
			// The temporary log is passed as the last argument, which backupProfile zips into the
			// summary.
			result = backupProfile( jobNumber,  clientProfile, out1, serverFile, outputFile, tFile );
			Logger2.log( 20000, this, "Backup completed for profile: " + clientProfile.getProfileName() + ". Job number: " + jobNumber + (result ? ". It was successful." : ". It failed"));
        } else {
        	result = false;
			try {
				// The report stream is closed here only on the aborted path; otherwise
				// backupProfile closes it.
				out1.close();
			} catch (IOException e) {
			}
        }
    	
    	ClientStatusManager.getInstance().setConnected( false );
        
        this.progressListener.updateCurrentlyRunningBackupIndex( -1 );
        
        this.progressListener.updatePercentComplete( 100 );
		final long endTime = System.currentTimeMillis();
        final String msg = Messages.getInstance().getFormatted( "STS_BACKUP_DONE", CommonUtils.formatDuration( endTime - startTime ) );
		this.progressListener.displayStatus( msg );
		
		// Mode 1 with a sync within the last 2592000000 ms (30 days) is reported to the listener
		// as mode 2.
		int actualServerMode = this.serverMode;
		if( actualServerMode == 1 && this.lastSyncTime > ( System.currentTimeMillis() - 2592000000L )) {
			actualServerMode = 2;
		}
        try {
			// Listener errors are logged so they cannot hide the end of the run.
			this.progressListener.backupCompleted( result ? 0 : -1, endTime - startTime, actualServerMode, clientProfile.getEmailFlag(), null);
        } catch( Exception ex ) {
        	Logger2.log( 40000, this, ex.getMessage(), ex );
        }
        
        tFile.deleteOnExit();
    }


	/**
	 * Starts a batch on the server.
	 * @return Returns the job number or -1 on failure.
	 */
	protected final int startBatch( String targetId, String uid, String pwd, int count, String encKey, String profileName, int versionsToKeep, int myOffset, int direction, DataOutputStream totalReport, boolean twoway ) {
		// Always allows waiting for a busy server; seedProfile calls startBatchRetry directly to
		// skip that wait.
		return startBatchRetry( targetId, uid, pwd, count, encKey, profileName, versionsToKeep, myOffset, direction, totalReport, true, twoway );
	}
	
	/**
	 * Starts a batch on the server. When the server is busy with the same profile and run is
	 * true, it retries once a minute, up to 200 times.
	 * @return Returns the job number, -1 on failure or -10125 if the server is busy and run is false.
	 */
	private int startBatchRetry( String targetId, String uid, String pwd, int count, String encKey, String profileName, int versionsToKeep, int myOffset, int direction, DataOutputStream totalReport, boolean run, boolean twoway ) {
		final String rmURL = buildAppUrl( targetId );
		
		try {
			URLConnection uc = openConnection( rmURL );
			OutputStream out = uc.getOutputStream();
			JobRequestMessage rm = new JobRequestMessage();
			
			if( Logger2.isEnabled( "SyncrifyClientBase" )) {
				Logger2.log( 10000, "SyncrifyClientBase", "Timezone on client: " + myOffset );
			}
			rm.setTimeZoneOffset( myOffset );
			rm.setUserId( uid );
			rm.setPassword( pwd );
			// With a key, flag 0 is set and only the key's hash code is sent, never the key
			// itself.
			if( encKey != null && encKey.length() > 0 ) {
				rm.setFlag( 0 );
				rm.setEncryptionKeyHash( encKey.hashCode());
			} else {
				rm.setEncryptionKeyHash( 0 );
			}
	
			// Direction 2 sets flag 1, direction 3 sets flag 2, and a two-way run also sets flag
			// 3; the logged header shows the combined flags.
			if( direction == 2 ) {
				rm.setFlag( 1 );
			} else if( direction == 3 ) {
				rm.setFlag( 2 );
			}
			if( twoway ) {
				rm.setFlag( 3 );
			}
			Logger2.log( 10000, "SyncrifyClientBase", "Header option: " + rm.getFlags());
			rm.setProfileName( profileName );
			rm.setTotalTopLevelFolders( count );
			rm.setVersionsToKeep( versionsToKeep );
			rm.setClientBuild( BuildInfo.getInstance().getBuildNumber());
			rm.send( out );
			InputStream in = uc.getInputStream();
			ProtocolMessage response = ProtocolMessage.readMessage( in, null );
			out.close();
			in.close();
			// Code 1 is an error token: the run gets -1, and serverAborted is set only when the
			// protocol number is 3.
			if( response.getOperationCode() == 1 ) {
				SyncTokenMessage stm= (SyncTokenMessage) response;
				lastMessage = stm.getSyncToken();
	        	if( stm.getProtocolNumber2() == 3 ) {
	        		serverAborted = true;
	        	}
	    		this.stage = 0;
	            this.reportProgress();
	            reportStatus( 3, lastMessage );
	        	return -1;
			}
			// Code 16 means another client is running the same profile.
			if( response.getOperationCode() == 16 ) {

				// -- Another client is running the same profile.
				if( run ) {
					// Up to 200 retries, each one minute apart. Every retry is a nested call with
					// run false, which returns -10125 while the server is still busy and any other
					// value, success or failure, once it is not. Example: a server free after
					// three minutes gives the job number on the third retry.
					for( int l = 0; l < 200; l++ ) {
						this.progressListener.displayStatus( ((StatusRequest) response).getMessage());
						try {
							Logger2.log( 20000, this, "Server is busy. Waiting for the server to free up." );
							Thread.sleep( 60 * 1000 );
						} catch (InterruptedException e1) {
						}
						int newJobNumber = startBatchRetry( targetId, uid, pwd,  count, encKey, profileName, versionsToKeep, myOffset, direction, totalReport, false, twoway );
						if( newJobNumber != -10125 ) {
							return newJobNumber;
						}
						// A user abort ends the waiting early; the code after the loop then marks
						// the run aborted.
						if( this.progressListener.isBackupAborted()) {
			        		lastMessage = Messages.getInstance().getString( "LM_BACKUP_ABORTED" );
							break;
						}
					}
	        		serverAborted = true;
		    		this.stage = 0;
		            this.reportProgress();
		            reportStatus( 3, "Server is busy running the same profile from another client." );
					return -1;
				}
				// With run false, the busy state goes back to the retry loop or to seedProfile as
				// -10125.
				return -10125;				
			}
			if( response.getOperationCode() == 5 ) {
				StringMessage rmsg = (StringMessage) response;
				// Token layout of the reply, as read here: 1 is the last sync time, 2 the server
				// mode, 3 the versioning flag, 4 the server build, 5 whether to send the log, 6
				// local cache, 7 extra exclusions. Fewer than 4 tokens counts as a version
				// mismatch.
				DigestUtils tokens = new DigestUtils( rmsg.getValue(), "|" );
				if( tokens.size() < 4 ) {
            		lastMessage = Messages.getInstance().getString( "ERROR_VERSION_MISMATCH" );
            		serverAborted = true;
		    		this.stage = 0;
		            this.reportProgress();
		            reportStatus( 3, lastMessage );

		            return -1;
				}
				try {
					// The mode is parsed before the sync time, so a bad token 2 leaves
					// lastSyncTime unchanged. Any parse error is only logged, and the job number
					// is still returned.
					serverMode = Integer.parseInt( tokens.getToken( 2 ));
					lastSyncTime = Long.parseLong( tokens.getToken( 1 ));
					if( serverMode == 0 ) {
	            		lastMessage = Messages.getInstance().getString( Messages.getErrorKey( 2 ));
	            		serverAborted = true;
	            		this.stage = 0;
	                    this.reportProgress();
	                    reportStatus( 3, lastMessage );
			            return -1;
					}

					// Versions requested while token 3 is 0 (or missing) write a status 7 warning,
					// but only when a report stream was given.
					if( versionsToKeep > 0 && Integer.parseInt( tokens.getTokenOrDefault( 3, "0" )) == 0 && totalReport != null ) {
            			final ReportLine rline = new ReportLine( Messages.getInstance().getString( "ERROR_VERSIONING_NOT_ENABLED" ), 7, 0 );
                		rline.writeTo( totalReport, this.totals );
					}

					// -- Read server build if present
					if( tokens.size() >= 5 ) {
						this.serverBuild = Integer.parseInt( tokens.getTokenOrDefault( 4, "433" ));
					}

					if( tokens.size() >= 6 ) {
		        		sendLogWithSummary = tokens.getTokenOrDefault( 5, "0" ).equals( "1" );
					}
					
					if( tokens.size() >= 7 && tokens.getTokenOrDefault( 6, "0" ).equals( "1" ) ) {
						useLocalCache = true;
					}					
					if( tokens.size() >= 8 ) {
						extraExclusions = tokens.getTokenOrDefault( 7, "0" );
						// Every "```" in token 7 becomes "|", the separator used for filters.
						// Example: "a```b" becomes "a|b".
						extraExclusions = CommonUtils.replaceAllRecursive(extraExclusions, "```", "|", true).trim();
					}					
					
				} catch( Exception ex ) {
					Logger2.log( 40000, this, "Unexpected data returned from the server when starting a batch. " + rmsg.getValue());
				}
			}
			// The job number comes from the reply header for any code not handled above.
			return response.getJobNumber();
		} catch( ConnectException ex ) {
    		// Every connection failure sets stage 0, reports lastMessage as an error and falls
    		// through to -1.
    		this.stage = 0;
    		lastMessage = Messages.getInstance().getFormatted( "ERROR_UNABLE_TO_CONNECT_FIREWALL", targetId );
    		this.reportProgress();
    		this.reportStatus( 3, lastMessage );
		} catch( MalformedURLException ex1 ) {
    		lastMessage = "Unable to connect to the server. " + ex1.getMessage();
    		this.stage = 0;
    		Logger2.log( 40000, this, lastMessage, ex1);
    		lastMessage = Messages.getInstance().getFormatted( "ERROR_UNABLE_TO_CONNECT_SHOW_ERROR", targetId );
    		this.reportProgress();
		} catch( IOException ex ) {
    		lastMessage = "Unable to connect to the server. " + ex.getMessage();
    		this.stage = 0;
    		Logger2.log( 40000, this, lastMessage, ex);
    		lastMessage = Messages.getInstance().getFormatted( "ERROR_UNABLE_TO_CONNECT_SHOW_ERROR", targetId );
    		this.reportProgress();
		} catch( VelroniaException ex ) {
    		lastMessage = "Unable to connect to the server. " + ex.getMessage();
    		this.stage = 0;
    		Logger2.log( 40000, this, lastMessage, ex);
    		lastMessage = Messages.getInstance().getFormatted( "ERROR_UNABLE_TO_CONNECT_SHOW_ERROR", targetId );
    		this.reportProgress();
		}
		return -1;
	}
    
    /**
     * Backs up one top-level file or folder of a profile, optionally through a VSS volume.
     * @return Returns true if the item was processed successfully.
     */
    public final boolean backupItem( int jobNumber, boolean compress, String userId, String password, String profileName, File source, String targetId, String serverPath, List excl, DataOutputStream totalReport, String encKey, String extraExcl, boolean useVss, int myOffset, int index, File tFile, int syncMode, int fileVersions ) {
        // A folder with a blank server path uses its own name for this call only; unlike
        // backupProfile, this value is not saved to the profile.
        if( source.isDirectory() && ( serverPath == null || serverPath.trim().length() == 0 )) {
    		serverPath = source.getName();
			Logger2.log( 30000, this, "Value for serverPath is blank for " + source.getAbsolutePath() + ". Will generate a name for this parameter. " + serverPath );
        }
        String connTarget = buildAppUrl( targetId );
        VSSAdapter sa = null;
        ResponseStatus gutZe = null;
        File nativeFile = source;
        boolean removeLtrs = false;
        // With VSS, files are read from a shadow copy. A file uses a shadow of its parent folder
        // and keeps its name; a folder uses the root of its own shadow. If the adapter fails, the
        // failure is logged and the original paths are used.
        if( useVss ) {
        	Logger2.log( 10000, "SyncrifyClientBase", "Using VSS...");
        	try {
        		if( progressListener != null ) {
        			progressListener.displayStatus( Messages.getInstance().getString( "STS_INITIALIZING_VSS" ));
        		}
        		sa = new VSSAdapter();
        		// The adapter is initialized once per JVM, tracked by its static initialized flag.
        		if( !VSSAdapter.initialized ) {
            		sa.initialize( true, true );
            		VSSAdapter.initialized = true;
        		}
    			if( source.isFile()) {
    				gutZe = sa.createVSSVolume( source.getParentFile());
    				nativeFile = new File( gutZe.getTitle(), source.getName());
    			} else {
    				gutZe = sa.createVSSVolume( source);
        			if( CommonUtils.isRootDirectory( source )) {
        				// For a drive root, removeLtrs is passed to BackupDefinition so paths lose
        				// the shadow volume's drive letter.
        				removeLtrs = true;
        			}
    				// The shadow volume's title is used as the drive part, and a backslash is
    				// appended to make the root folder path.
    				String driveLetter = gutZe.getTitle(); 
    				nativeFile = new File( driveLetter + "\\");
    			}
    			Logger2.log( 20000, this, "Successfully created a VSS volume for " + source.getAbsolutePath() );
    		} catch (ClientException ex1) {
    			Logger2.log( 40000, this, "Unable to use VSS. " + ex1.getMessage());
    			sa = null;
    		}
        }
        boolean result;
		// The choice between folder and file is made on the original source, not on the shadow
		// path.
		if( source.isDirectory()) {
        	BackupDefinition bp = new BackupDefinition( jobNumber, compress, userId, password, profileName, nativeFile, targetId, connTarget, serverPath, excl, totalReport, encKey, extraExcl, source, this.deleteRemoteFiles, this.syncAttributes, index, syncMode, fileVersions, removeLtrs );
        	bp.setReportFile(tFile);
            this.filesProcessed = 0;
            // Single-folder backup is used for server builds from 529 unless the
            // use.singleFolder.backup property is anything other than "true"; otherwise the older
            // file-list exchange runs.
            if( this.serverBuild >= 529 && System.getProperty("use.singleFolder.backup", "true").equals("true")) {
            	result = runSingleFolderBackup( bp );
            } else {
            	result = gatherAndSendFileList( bp );
            }
        } else {
	        boolean shouldExist = true;
	        boolean okToUpdate = false;
	        int match = 0;
            // Files are compared only on server builds from 502; on older builds match stays 0 and
            // the file is uploaded with shouldExist true.
            if( this.serverBuild >= 502 ) {
		        match = compareFileWithServer( jobNumber, userId, password, profileName, serverPath, nativeFile, connTarget, myOffset );
		        if( match == 1 ) {
		            shouldExist = false;
		        }
		        // A conflict in sync mode 1 or 2 restores the server copy over the local one
		        // instead of uploading.
		        if( match == 4 && ( syncMode == 2 || syncMode == 1 )) {
	            	okToUpdate = true;
		        }
            }
            // A matching file is only reported, with status 2; nothing is sent.
            if( match == 2 ) {
	            new ReportLine( nativeFile.getAbsolutePath(), 2, 0 ).writeTo( totalReport, this.totals );
	            result = true;
            } else {
		        BackupDefinition bp = new BackupDefinition( jobNumber, compress, userId, password, profileName, null, targetId, connTarget, serverPath, null, totalReport, encKey, "", source, false, false, index, syncMode, fileVersions, false );
	            // The file is counted before the upload or restore, so a failed attempt is still
	            // counted.
	            this.totals.count++;
		        
	            if( okToUpdate ) {
	            	long lines12;
	            	ReportLine rline;
	        		// The restore target and source are the same local path; a failure writes a
	        		// status 6 line with just the file name.
	        		if( ( lines12 = restoreFile( bp, nativeFile, nativeFile, totalReport )) >= 0 ) {
	        			rline = new ReportLine( nativeFile.getAbsolutePath(), 5, lines12 );
	        		} else {
	        			rline = new ReportLine( nativeFile.getName(), 6, 0 );
	        		}
	        		rline.writeTo( bp.getOutputStream(), totals );
	        		totals.timestamp +=  rline.getSize();
	        		progressListener.fileProcessed( nativeFile.getAbsolutePath(), 5, lines12 );
	            	result = true;
	            } else {
	                result = backupSingleFile(bp, nativeFile, shouldExist);
	            }        	
            }
        }
        // The shadow volume is released only when the adapter survived setup; a release failure is
        // logged only.
        if( useVss && sa != null ) {
    		try {
    			sa.releaseVSSVolume(gutZe);
    		} catch (ClientException ex) {
    			Logger2.log( 40000, this, "Unable to release VSS: " + ex.getMessage());
    		}
        }
        
        return result;
    }
  
    /**
     * Backs up a single file, encrypting it first when an encryption key is set.
     * @param bp
     * @param fileToBackup
     * @param checkIfExists
     */
    private boolean backupSingleFile(BackupDefinition bp, File fileToBackup, boolean checkIfExists ) {
		// The definition's getters carry these meanings here: isSkipUnchanged is used as twoWay
		// (later the starting compression flag in uploadInChunks), getProfileDir() is the request
		// URL, getProfileName() is the key and getPort() is the job number.
		final boolean twoWay = bp.isSkipUnchanged();
		final String syncUserName = bp.getProfileLabel();
		final String syncUserPassword = bp.getHost();
		final String profilePath = bp.getRemoteUrl();
		final String familyName = bp.getAuthToken(); 
        final File targetFolder = bp.getTargetDir();
        final String protocol = bp.getUserEmail();
        final String rmURL = bp.getProfileDir();
        final DataOutputStream dout = bp.getOutputStream();
        final String encKey = bp.getProfileName();
        final File srcFolder = bp.getBaseFile();

		// A definition whose getTimeout() is 2, for a file that exists but is not expected on the
		// server, is never uploaded. When isDryRun() is true, the local file is deleted and
		// reported with status 4; either way the method returns true.
		if( bp.getTimeout() == 2 && fileToBackup.exists() && !checkIfExists ) {
			if( bp.isDryRun()) {
				fileToBackup.delete();
				Logger2.log( 10000, "SyncrifyClientBase", "Deleting from client: " + fileToBackup.getAbsolutePath());
		    	ReportLine rline = new ReportLine( fileToBackup.getAbsolutePath(), 4, 0 );
		    	rline.writeTo( dout, totals );
		    	return true;
			} else {
				return true;
			}
		} else if( !fileToBackup.exists()) {
			// Any other missing file is a failure, reported with status 6.
			Logger2.log( 30000, this, "An expected file not found: " + fileToBackup.getAbsolutePath());
			ReportLine rl = new ReportLine( "An expected file not found: " + fileToBackup.getAbsolutePath(), 6, 0 );
			rl.writeTo( dout, totals );
			return false;
		}
		
		File tempEncFile = fileToBackup;
		boolean encryptionUsed = false;
		Logger2.log( 10000, "SyncrifyClientBase", "Processing: " + fileToBackup.getAbsolutePath() + ", job number: " + bp.getPort());
		// With a key, the encrypted copy is what gets uploaded, and it keeps the original's
		// timestamp. deleteOnExit covers the paths that return before the explicit delete below.
		if( encKey != null && encKey.trim().length() > 0 ) {
			FileEncryptor encryptor = new FileEncryptor();

			try {
		    	Logger2.log( 10000, "SyncrifyClientBase", "Encrypting " + fileToBackup.getAbsolutePath());
				tempEncFile = File.createTempFile( "encr", null );
				tempEncFile.deleteOnExit();
				encryptionUsed = true;
				progressListener.displayStatus(Messages.getInstance().getFormatted( "STS_ENCRYPTING", fileToBackup.getName()) + "...");
				encryptor.process(fileToBackup, tempEncFile, encKey, true );
				tempEncFile.setLastModified( fileToBackup.lastModified());
			} catch (Exception ex2) {
				Logger2.log( 40000, this, "Unable to encrypt " + fileToBackup.getName() + ". " + ex2.getMessage());
				ReportLine rline = new ReportLine( Messages.getInstance().getFormatted( "ERROR_UNABLE_TO_ENCRYPT", fileToBackup.getAbsolutePath(), ex2.getMessage()), 6, 0 );
				rline.writeTo( dout, totals );
				return false;
			} 
		}
		
		try {
		
	        // With file locking enabled, tryRelease is called on the file about to be sent, and a
	        // false result aborts this file with status 6.
	        if( ClientConfig.getInstance().isFileLockingEnabled()) {
				FileLocker lm = new FileLocker();
				if( !lm.tryRelease(tempEncFile)) {
					ReportLine rl = new ReportLine( Messages.getInstance().getFormatted( "ERROR_UNABLE_TO_BACKUP", fileToBackup.getAbsolutePath(), "Unable to lock file prior to backup" ), 6, 0 );
					rl.writeTo( dout, totals );
					return false;
				}
	        }
	        
			boolean result;
		  	// The plain file's size, not the encrypted copy's, decides whether the file is split.
		  	if( fileToBackup.length() > maxFilePartSize ) {
		  		result = splitLargeFile( bp.getPort(),twoWay, syncUserName, syncUserPassword, profilePath, familyName, targetFolder, fileToBackup, tempEncFile, protocol, rmURL, dout, srcFolder, checkIfExists );
		  	} else {
		  		result = uploadPart( bp.getPort(), twoWay, syncUserName, syncUserPassword, profilePath, familyName, targetFolder, fileToBackup, tempEncFile, protocol, rmURL, dout, null, srcFolder, checkIfExists );
		  	}
			if( encryptionUsed ) {
				tempEncFile.delete();
			}
			return result;
		} catch( Exception e ) {
			Logger2.log( 40000, this, e.getMessage());
			ReportLine rl = new ReportLine( Messages.getInstance().getFormatted( "ERROR_UNABLE_TO_BACKUP", fileToBackup.getAbsolutePath(), e.getMessage() ), 6, 0 );
			rl.writeTo( dout, totals );
			return false;
		} catch( Throwable e ) {
			// Errors (Throwable) are caught as well, so one file that fails this way does not end
			// the whole run.
			Logger2.log( 40000, this, e.getMessage(), e );
			ReportLine rl = new ReportLine( Messages.getInstance().getFormatted( "ERROR_UNABLE_TO_BACKUP", fileToBackup.getAbsolutePath(), e.getMessage() ), 6, 0 );
			rl.writeTo( dout, totals );
			return false;
		} finally {
			Logger2.log( 10000, "SyncrifyClientBase", "Processing finished for: " + fileToBackup.getAbsolutePath() + ", job number: " + bp.getPort());
		}
	}


	/**
     * Splits a large file into parts on both the client and the server, uploads each part
     * and asks the server to rebuild the file.
     */
    private boolean splitLargeFile(int jobNumber, boolean twoWay, String syncUserName, String syncUserPassword, String profilePath, String familyName, File targetFolder, File fileToBackup2, File tempFile, String protocol, String rmURL, DataOutputStream dout, File srcFolder, boolean checkIfExists ) {
        String postfix = ".syn_part";
		Logger2.log( 10000, "SyncrifyClientBase", "Have to split file into multiple chunks. File name: " + fileToBackup2.getAbsolutePath() + ", server path = " + familyName );
	   	Map params = new HashMap( 5 );
	   	params.put( "uid", syncUserName );
	   	params.put( "pwd", syncUserPassword );
	   	params.put( "pn", profilePath );
	   	
	   	try {
			// File name and server path are sent Base64-encoded from UTF-8 bytes, and the part
			// count is computed from the encrypted copy's length.
			params.put( "fn", new String( Base64.encode( fileToBackup2.getName().getBytes( "UTF-8"))));
			params.put( "sp", new String( Base64.encode( familyName.getBytes( "UTF-8"))));
		} catch (UnsupportedEncodingException e1) {
			// -- Does not happen with UTF-8
		}
	   	params.put( "en", "true" );
	   	params.put( "ji", jobNumber + "" );
	   	params.put( "ps", maxFilePartSize + "" );
	   	params.put( "st", "split" );
	   	params.put( "sfx", postfix );
	   	params.put( "mxp", new FileSplitter( null ).countParts( tempFile.length(), maxFilePartSize ) + "" );
	   	params.put( "operation", "fsplit" );
	   	String connTarget = protocol.endsWith( "/") ? (protocol + "app") : (protocol + "/app" );
		String str;
		try {
			Logger2.log( 10000, "SyncrifyClientBase", "Request sent to server to split files." );
			ServerConnection conn = new ServerConnection(); 
			str = conn.postFormText(connTarget, params );
		} catch (IOException e) {
			Logger2.log( 40000, this, "Unable to split files on the server. " + e.getMessage());
			return false;
		}
		if( str == null ) {
			Logger2.log( 40000, this, "Attempted to split file on the server but a null was recieved");
			return false;
		}
		str = str.trim();
		Logger2.log( 10000, "SyncrifyClientBase", "Server's response for splitting: " + str );
		// Reply 001 means the server cannot split, 002 means the whole file should be uploaded
		// normally, and 003 means both sides split; any other reply fails.
		if( str.equals( "001" )) {
			Logger2.log( 40000, this, "Unable to split file on the server. Code: " + str );
			return false;
		}
		if( str.equals( "002" )) {
			Logger2.log( 10000, "SyncrifyClientBase", "Need up upload entire file" );		
			return uploadPart( jobNumber, twoWay, syncUserName, syncUserPassword, profilePath, familyName, targetFolder, fileToBackup2, tempFile,  protocol, rmURL, dout, null, srcFolder, checkIfExists );
		}
		if( str.equals( "003" )) {
			FileSplitter splitter = new FileSplitter( null );
	        ServerPinger serverPinger = null;
            if( this.serverBuild > 492 ) {
            	// The pinger here uses the fixed token 12345 rather than a sync token from the
            	// server.
            	serverPinger = new ServerPinger( jobNumber, 12345, rmURL );
            	serverPinger.start();
              	Logger2.log( 10000, "SyncrifyClientBase", "Pinging the server during matching process." );
            } else {
              	Logger2.log( 10000, "SyncrifyClientBase", "Server build is less than 492. Cannot ping." );
            }
			List partsToQueue;
			int partCount;
            try {
				this.reportStatus( 1, Messages.getInstance().getFormatted( "STS_SPLITTING", fileToBackup2.getName()));

				splitter.setOutputDir( System.getProperty( "java.io.tmpdir"));
				Logger2.log( 10000, "SyncrifyClientBase", "Client will split files to " + splitter.getOutputDir());
				// Parts left over from an earlier attempt are deleted before splitting into the
				// system temporary folder.
				splitter.deleteParts( tempFile.getAbsolutePath(), postfix);
				
				partsToQueue = splitter.split( tempFile.getAbsolutePath(), maxFilePartSize, postfix, jobNumber, -1 );
				partCount = partsToQueue.size();

				Logger2.log( 10000, "SyncrifyClientBase", "Client splitting completed " + splitter.getOutputDir());
			} catch( IOException ex ) {
				Logger2.log( 40000, this, "Unable to split file on the client machine.");
				return false;
			} finally {
				if( serverPinger != null ) {
					serverPinger.stop();
				}
	        }
			try {
				// The client splits first and then waits for the server's split to finish; both
				// must be done before any part is uploaded.
				if( !waitForSplit( connTarget, params )) {
					Logger2.log( 40000, this, "Waited too long for the server to split " + fileToBackup2.getName() + ". Giving up." );
					return false;
				}
				Logger2.log( 10000, "SyncrifyClientBase", "Server splitting completed." );
			} catch( IOException ex ) {
				Logger2.log( 40000, this, "Error occurred while waiting for the server to split files. " + ex.getMessage(), ex );
				return false;
			}
			if( partCount != 0 && partsToQueue != null ) {
				Logger2.log( 10000, "SyncrifyClientBase", "Successfully splitted files on both client and server." );
				List status = new ArrayList( partCount );  
				boolean partFailed = false;
				for( int k = 0; k < partCount; k++ ) {
					// The name is built from the part index. Example: the first of 3 parts of
					// "big.iso" is "big.iso.syn_part_1of3". Each part goes with a null report
					// stream and the shared status list, so only one combined line is written
					// below.
					File actualSrcPart = new File( fileToBackup2.getAbsolutePath() + postfix+ "_" + ( k + 1 ) + "of" + partCount );
					File partToQueue = (File) partsToQueue.get( k );
					Logger2.log( 10000, "SyncrifyClientBase", "Will upload: "  + actualSrcPart.getAbsolutePath());
					// A failed part is logged and the loop continues, but no rebuild request is
					// sent afterwards.
					if( !uploadPart( jobNumber, twoWay, syncUserName, syncUserPassword, profilePath, familyName, targetFolder, actualSrcPart, partToQueue, protocol, rmURL, null, status, srcFolder, checkIfExists )) {
						Logger2.log( 40000, this, "Unable to match one part of a large file. File: " + actualSrcPart );
						partFailed = true;
					}
					((File) partsToQueue.get( k)).deleteOnExit();
				}
				// A failed part does not stop the other uploads, but the rebuild request is never
				// sent.
				if( partFailed ) {
					return false;
				}
		        // One status 3 line with the sum of the parts' reported sizes stands for the whole
		        // file.
		        ReportLine rline = new ReportLine();
		        rline.setPath( fileToBackup2.getAbsolutePath());

		        rline.setStatus( 3 );
		        rline.setSize( sumFileSizes( status ));
		        rline.writeTo( dout, totals );
		        totals.timestamp +=  rline.getSize();
				
				try {
					// The shared parameters are reused; waitForSplit changed st to "status", so it
					// is set to "rebuild" here together with the file's modification time.
					params.put( "st", "rebuild" );
					params.put( "lmd", fileToBackup2.lastModified() + "" );
					ServerConnection conn = new ServerConnection(); 
					str = conn.postFormText(connTarget, params );
				} catch (IOException e) {
					Logger2.log( 40000, this, "Unable to send message to rebuild file after splitting. " + e.getMessage());
					return false;
				}
				if( str == null ) {
					Logger2.log( 40000, this, "Unable to fetch response from server after merging parts for " + fileToBackup2.getAbsolutePath());
					return false;
				}
				// Only "008" is taken as a failed merge; any other non-null reply, untrimmed,
				// counts as success.
				if( str.equals( "008" )) {
					Logger2.log( 40000, this, "Server could not merge parts for " + fileToBackup2.getAbsolutePath());
					return false;
				}
				return true;
			}
			Logger2.log( 40000, this, "Local file splitting did not generate any parts." );
			return false;
		}
		Logger2.log( 40000, this, "Unable to split file on the server. Invalid code returned. Could be due to a version mismatch");
		return false;
    }

	/**
     * Sends the file information to the server and, depending upon the reply, uploads the
     * whole file, reports a match or uploads a patch.
     */
    private boolean uploadPart( int jobNumber, boolean twoWay, String syncUserName, String syncUserPassword, String profilePath, String familyName, File targetFolder, File fileToBackup2, File tempFile, String protocol, String rmURL, DataOutputStream dout, List patternTable, File srcFolder, boolean checkIfExists ) {
        try {
        	
        	if( isAborted()) {
    			Logger2.log( 10000, "SyncrifyClientBase", "Backup aborted by the client" );
        		return false;
        	}
        	
			final String remotePath;
        	// The path used in reports. When targetFolder and srcFolder are the same object
        	// (compared with ==, not equals), it is the file's own path. A single-file srcFolder
        	// is used directly. Otherwise the file's path below targetFolder is moved under
        	// srcFolder. Example: target C:\snap, file C:\snap\a\b.txt, src D:\data gives
        	// D:\data\a\b.txt.
        	if( targetFolder == srcFolder ) {
        		remotePath = fileToBackup2.getAbsolutePath();
        	} else if( srcFolder.isFile()) {
        		remotePath = srcFolder.getAbsolutePath();
        	} else {
	            final String lp = fileToBackup2.getAbsolutePath().substring( targetFolder.getAbsolutePath().length());
	            remotePath = new File( srcFolder, lp ).getAbsolutePath();
        	}
        	
			final long startT = System.currentTimeMillis();
        	URLConnection uc = openConnection( rmURL );
        	OutputStream out = uc.getOutputStream();
			FileRecordMessage syncMeNow = new FileRecordMessage( jobNumber, 0 );
			
			syncMeNow.setPassword( syncUserPassword );
			syncMeNow.setProfileName( profilePath );
			syncMeNow.setUserId( syncUserName );
		
			syncMeNow.setJobNumber( jobNumber );
			
			if( checkIfExists ) {
				Logger2.log( 10000, "SyncrifyClientBase", "Calculating MD5 signature on the client." );
			}
			// The record describes the server path, folder, original file and the bytes to send;
			// with checkIfExists true, an MD5 is computed on the client.
			syncMeNow.initialize( familyName, targetFolder, fileToBackup2, tempFile, checkIfExists );
			
			syncMeNow.send( out );
			if( verboseStatus ) {
				reportStatus( 1, Messages.getInstance().getString( "STS_WAITING_FOR_RESPONSE" ));
			}
			
			Logger2.log( 10000, "SyncrifyClientBase", "Initial request sent to server." );
			
			InputStream in = uc.getInputStream();
			ProtocolMessage response11 = ProtocolMessage.readMessage( in, null );
			out.close();
			in.close();
			final long finishT = System.currentTimeMillis();
        	Logger2.log( 10000, "SyncrifyClientBase", "Initial query took: " + ( finishT - startT ) + " ms.");

			
			// A token mismatch is only logged, and the reply is still processed.
			if( response11.getTimestamp() != syncMeNow.getTimestamp()) {
				Logger2.log( 30000, this, "Server did not return the correct syncToken.");
			}
			if( verboseStatus ) {
				reportStatus( 1, Messages.getInstance().getFormatted( "STS_PATCHING_FILE", fileToBackup2.getName()));
			}
			
			// Code 16 means the server needs more time; pollServerResponse waits for the final
			// reply.
			if( response11.getOperationCode() == 16 ) {
				response11 = pollServerResponse( jobNumber, rmURL, response11, syncMeNow.getTimestamp());
			}
			Logger2.log( 10000, this, "Reponse handler: " + response11.getOperationCode() );

       		// An error token fails this file, and a protocol number of 3 also stops the whole run.
       		if( response11.getOperationCode() == 1 ) {
       			SyncTokenMessage stm = (SyncTokenMessage) response11;
    			reportStatus( 3, stm.getSyncToken());
    	        if( stm.getProtocolNumber2() == 3 ) {
    	        	this.lastMessage = stm.getSyncToken();
    	        	serverAborted = true;
    	        }
    	        Logger2.log( 10000, "SyncrifyClientBase", "An error occurred: " + lastMessage );
       			return false;
       		} else if( response11.getOperationCode() == 3 ) {
		        ListingMessage request2 = (ListingMessage) response11;

		        // Listing type 2 means the server has no copy: files larger than one chunk go
		        // through uploadInChunks with action code 4, and smaller ones go as a single
		        // FileReplaceRequest.
		        if( request2.getType() == 2 ) {
		        	Logger2.log( 10000, "SyncrifyClientBase", "File " + remotePath + " does not exist on the server.");
		        	final long synctoken = response11.getTimestamp();
		        	long remoteFileSize = tempFile.length();
		        	if( remoteFileSize > PartialDataMessage.chunkSize ) {
		        		uploadInChunks( jobNumber, twoWay, fileToBackup2, tempFile, rmURL, synctoken, remoteFileSize, 4, 0 );
		        	} else {
		        		uploadInitialCopy( jobNumber, tempFile, rmURL, synctoken, remoteFileSize );
		        	}
					// New files are reported with status 1 and the size of the bytes actually
					// sent, which is the encrypted size when a key is set.
					ReportLine rline = new ReportLine( remotePath, 1, tempFile.length());
			        rline.writeTo( dout, totals );
			        if( patternTable != null ) {
			        	patternTable.add( rline );
			        }
			        totals.timestamp +=  rline.getSize();
			        // With neither a report stream nor a list, the line is printed to standard
			        // output instead.
			        if( patternTable == null && dout == null ) {
			        	System.out.println( rline.toString());
			        }
			        progressListener.fileProcessed( fileToBackup2.getAbsolutePath(), 3, rline.getSize());
		        } else if( request2.getType() == 1 ) {
		        	// Type 1 means the server copy matches; nothing is sent and no bytes are
		        	// reported.
		        	Logger2.log( 10000, "SyncrifyClientBase", remotePath + " matches with server copy.");
		        	ReportLine rline = new ReportLine( remotePath, 2, 0 );
			        rline.writeTo( dout, totals );
			        if( patternTable != null ) {
			        	patternTable.add( rline );
			        }
			        totals.timestamp +=  rline.getSize();
			        if( patternTable == null && dout == null ) {
			        	System.out.println( rline.toString());
			        }
		        } else if( request2.getType() == 3 ) {
		        	Logger2.log( 10000, "SyncrifyClientBase", remotePath + " needs to be updated.");
		        	// Type 3 means the server copy differs, so a patch is uploaded and reported
		        	// with status 3 and the bytes counted as sent.
		        	long bytesLeftOut = matchAndUploadPatch( jobNumber, twoWay, fileToBackup2, tempFile, rmURL, request2, response11.getTimestamp());

		        	ReportLine rline = new ReportLine( remotePath, 3, bytesLeftOut );
			        rline.writeTo( dout, totals );
			        if( patternTable != null ) {
			        	patternTable.add( rline );
			        }
			        totals.timestamp +=  rline.getSize();
			        if( patternTable == null && dout == null ) {
			        	System.out.println( rline.toString());
			        }
			        progressListener.fileProcessed( fileToBackup2.getAbsolutePath(), 2, rline.getSize());
		        } else {
					// An unknown type is logged with a stack trace, but the method still returns
					// true.
					Logger2.log( 40000, this, "Invalid status sent by the server.", new Throwable());
		        }
       		}
			
		} catch( ConnectException ex ) {
			reportStatus( 3, "Unable to connect to the target server: " + protocol + ". " + "Please ensure the server is running and a firewall on either end is not blocking the traffic." );
			return false;
		} catch( MalformedURLException ex1 ) {
			Logger2.log( 40000, this, ex1.getMessage(), ex1);
			return false;
		} catch( IOException ex1 ) {
			// Only I/O failures write a status 6 report line; the other failures are logged only.
			ReportLine rline = new ReportLine( fileToBackup2.getAbsolutePath(), 6, 0 );
	        rline.writeTo( dout, totals );	            
	        
			Logger2.log( 40000, this, "Unable to patch " + fileToBackup2.getAbsolutePath() + " - " + ex1.getMessage());
			return false;
		} catch( VelroniaException ex1 ) {
			Logger2.log( 40000, this, ex1.getMessage(), ex1);
			return false;
		} catch( Exception ex1 ) {
			Logger2.log( 40000, this, "Unexpected error occurred when patching " + fileToBackup2.getAbsolutePath() + ". Error: " + ex1.getMessage(), ex1);
			return false;
		}
		return true;
    }
    
    
    /**
     * Runs on the client side. It scans the file system recursively and sends the information back to the server.
     * @param bp
     * @return
     */
    private boolean gatherAndSendFileList( BackupDefinition bp ) {
        HttpURLConnection uc;
        try {
        	
        	if( verboseStatus ) {
        		reportStatus( 1, Messages.getInstance().getString( "STS_GATHERING_FILE_LIST" ));
        	}
        	
        	// Stage 3 shows 3 percent while the local folder is scanned.
        	stage = 3;
        	reportProgress();
        	InitialFolderRequest rm2 = new InitialFolderRequest( bp.getPort());
        	// Flag 1 asks the server to delete files missing on the client, and flag 2 asks it to
        	// sync attributes.
        	if( this.deleteRemoteFiles  ) {
        		rm2.addFlags( 1 );
        	}
        	if( this.syncAttributes ) {
        		rm2.addFlags( 2 );
        	}
        	// This client receives the scan's progress callbacks (addProgress) while the request
        	// is being built.
        	rm2.setProgressListener( this );
        	rm2.setUserId( bp.getProfileLabel());
        	rm2.setPassword( bp.getHost());
        	rm2.setProfileName( bp.getRemoteUrl());
        	rm2.setFilterSpec( bp.getUserPassword());
        	rm2.setRootFolder(bp.getTargetDir());
        	rm2.setDisplayName(bp.getTargetDir(), bp.getAuthToken());
        	rm2.addExcludedPaths( bp.getFileList());
           	rm2.setJobNumber( bp.getPort());
        	
        	ServerPinger serverPinger = null;
            if( this.serverBuild > 492 ) {
            	serverPinger = new ServerPinger( bp.getPort(), 0, bp.getProfileDir());
            	serverPinger.start();
              	Logger2.log( 10000, "SyncrifyClientBase", "Pinging the server during matching process." );
            } 

            
            // The request is written to a temporary file first, with the pinger running during the
            // scan, so its exact length is known before any connection is opened.
            File listFile = File.createTempFile( "flist", null );
            try {
	            BufferedOutputStream bros = new BufferedOutputStream( new FileOutputStream( listFile ));
				rm2.send( bros );
            	Logger2.log( 10000, "SyncrifyClientBase", "Closing BOS");
	            bros.close();
            } finally {
	            if( serverPinger != null ) {
	            	serverPinger.stop();
	            }
            }
            // Errors collected during the scan are written to the report and then cleared.
            if( rm2.getErrors().size() > 0 ) {
            	for( int i = 0; i < rm2.getErrors().size(); i++ ) {
            		ReportLine rl = (ReportLine) rm2.getErrors().get( i );
            		rl.writeTo( bp.getOutputStream(), totals );
            	}
            	rm2.getErrors().clear();
            }
            uc = openConnection( bp.getProfileDir() );
            // The known length lets HttpURLConnection stream the body instead of holding the whole
            // list in memory.
            uc.setFixedLengthStreamingMode( (int) listFile.length());
            OutputStream po = uc.getOutputStream();

			if( verboseStatus ) {
				reportStatus( 1, Messages.getInstance().getString( "STS_SENDING_FILE_LIST" ));
			}
			CommonUtils.copyFileToStream( listFile, po );
			
            if( listFile.delete()) {
            	Logger2.log( 10000, "SyncrifyClientBase", "Delete temp file for BOS");
    		} else {
				Logger2.log( 30000, this, "Unable to delete temporary file for BOS. " + listFile.getAbsolutePath());
    		}
            
        	InputStream in = uc.getInputStream();
			ProtocolMessage response = ProtocolMessage.readMessage( in, null );
			po.close();
			in.close();

			if( progressListener != null ) {
				progressListener.displayStatus(  Messages.getInstance().getString( "STS_FILE_LIST_SENT" ));
			}
			// Stage 4 shows 5 percent once the list has been sent.
			stage = 4;
			reportProgress();
			
			if( response == null ) {
               	Logger2.log( 40000, this, "Invalid protocol number.", new Throwable());
			} else {
				
				// While the server replies 16, the client asks again with status 10 every 3 s.
				// After 18000000 ms it throws; an interrupted sleep leaves a code 16 reply, which
				// matches neither branch below.
				if( response.getOperationCode() == 16 ) {
					long start = System.currentTimeMillis();
					while( true ) {
						URLConnection uc1 = openConnection( bp.getProfileDir() );
						OutputStream po1 = uc1.getOutputStream();
						StatusRequest blockFetchRequest = new StatusRequest( bp.getPort(), 0 );
						blockFetchRequest.setStatus( 10 );
						
						blockFetchRequest.send( po1 );

						InputStream in1 = uc1.getInputStream();
						response = ProtocolMessage.readMessage( in1, null );
						po1.close();
						in1.close();
						if( response.getOperationCode() != 16 ) {
							break;
						}
						if( progressListener != null ) {
							progressListener.displayStatus( ((StatusRequest) response).getMessage());
						}
						try {
							Thread.sleep( 3000 );
						} catch (InterruptedException e1) {
							break;
						}
						if( System.currentTimeMillis() > ( start + 18000000L )) {
							throw new VelroniaException( "Waited for server response for 2 hours. Timing out." );
						}
					}
				}
		
				if( response.getOperationCode() == 1 ) {
					SyncTokenMessage stm = (SyncTokenMessage) response;
					reportStatus( 3, stm.getSyncToken());
					if( stm.getProtocolNumber2() == 3 ) {
		        		lastMessage = stm.getSyncToken();
		        		serverAborted = true;
		        	}
				} else if( response.getOperationCode() == 10 ) {

                	// Code 10 carries the server's decisions per file, which receiveFileList
                	// applies one by one.
                	FileListMessage response1 = (FileListMessage) response;
					progressListener.displayStatus(  Messages.getInstance().getString( "STS_RECEIVING_FILE_LIST" ));
					
			        this.receiveFileList( bp, response1 );
                }
			}
        	
      	    // Stage 6 makes reportProgress report nothing, so the last percentage stays visible.
      	    stage = 6;
        	
            if( !isAborted()) {
            	return true;
            }
        	stage = 0;
    		lastMessage = Messages.getInstance().getString( "LM_BACKUP_ABORTED" );
    		
    		reportProgress();
            reportStatus( 3, lastMessage );
            return false;
            
		} catch( ConnectException ex ) {
    		stage = 0;
            lastMessage = Messages.getInstance().getFormatted( "ERROR_UNABLE_TO_CONNECT_FIREWALL", bp.getUserEmail()); 
            reportProgress();
            reportStatus( 3, lastMessage );
            return false;
		} catch( MalformedURLException ex1 ) {
    		lastMessage = Messages.getInstance().getFormatted( "ERROR_UNABLE_TO_CONNECT_SHOW_ERROR", ex1.getMessage() );
    		stage = 0;
            reportProgress();
			Logger2.log( 40000, this, "The URL for the server is not specified correctly. " + ex1.getMessage(), ex1);
			return false;
		} catch( UnknownHostException ex1 ) {
    		// The more specific IOException subclasses must be caught before IOException itself,
    		// or the code would not compile; each one sets stage 0 and shows its own message.
    		lastMessage = Messages.getInstance().getFormatted( "ERROR_UNABLE_TO_CONNECT_SHOW_ERROR", ex1.getMessage() );
    		stage = 0;
            reportProgress();
			Logger2.log( 40000, this, "Unable to connect to the server. Host name cannot be resolved. " + ex1.getMessage(), ex1);
			return false;
		} catch( FileNotFoundException ex1 ) {
    		lastMessage = Messages.getInstance().getFormatted( "ERROR_UNABLE_TO_CONNECT_SHOW_ERROR", ex1.getMessage() );
    		stage = 0;
            reportProgress();
			Logger2.log( 40000, this, "Unable to communicate to the server. Make sure you are connecting to a Syncrify server. You typically get this error if you connect to a regular web server that cannot understand syncrify protocol.", ex1);
			return false;
		} catch( IOException ex1 ) {
			lastMessage = Messages.getInstance().getFormatted( "ERROR_UNABLE_TO_CONNECT_SHOW_ERROR", ex1.getMessage() );
    		stage = 0;
            reportProgress();
			Logger2.log( 40000, this, "Unable to connect to the server. " + ex1.getMessage(), ex1);
			return false;
		} catch( VelroniaException e1 ) {
    		lastMessage = Messages.getInstance().getFormatted( "ERROR_UNABLE_TO_CONNECT_SHOW_ERROR", e1.getMessage() );
    		stage = 0;
            reportProgress();
			Logger2.log( 40000, this, "Unable to connect to the server. " + e1.getMessage(), e1);
			return false;
		} catch( Exception ex1 ) {
    		lastMessage = Messages.getInstance().getFormatted( "ERROR_UNABLE_TO_CONNECT_SHOW_ERROR", ex1.getMessage() );
    		stage = 0;
            reportProgress();
            Logger2.log( 40000, this, "Unable to connect to the server. " + ex1.getMessage(), ex1);
            return false;
		}
	}
    
    public final void seedProfile( ClientProfile sp ) {
        // Start time for the duration shown in the completion message.
        final long startTime = System.currentTimeMillis();
		List fl = sp.getIncludedObjects();

		List yap = sp.getExcludedObjects();

		if( !this.checkServerVersion(sp.getServerUrlForHost( progressListener.getPreferredHostIndex()))) {
			return;
		}
		
		// run is false, so a busy server gives -10125 at once instead of the minute-by-minute
		// wait.
		final int jobNumber = this.startBatchRetry( sp.getServerUrlForHost( progressListener.getPreferredHostIndex()), sp.getUserEmail(), sp.getWorkingPassword(), fl.size(), sp.getEncryptionKey(), sp.getProfileName(), sp.getVersionsToKeep(), sp.getTimeZoneOffset(), sp.getBackupType(), null, false, false );
		if( jobNumber < 0 ) {
			if( jobNumber == -10125 ) {
				lastMessage = "Server is busy running the same profile from another client.";
			}
			progressListener.displayError( lastMessage );
			return;
		}

		StringBuffer errorMessage = new StringBuffer();
		// A seeding failure is shown, but the job is still ended on the server.
		if( !this.seedFilesToServer(jobNumber, fl, yap, sp, errorMessage )) {
            progressListener.displayError( lastMessage );
		}
		endJob( 1, jobNumber, sp.getServerUrlForHost( progressListener.getPreferredHostIndex()), 0, sp.getUserEmail(), sp.getProfileName());
		long endTime = System.currentTimeMillis();
		String cuString = Messages.getInstance().getFormatted("STS_SEEDING_COMPLETE", CommonUtils.formatDuration( endTime - startTime ));
		// Messages the server returned during seeding follow the completion text after a blank
		// line.
		cuString = cuString + "\r\n\r\n" + errorMessage.toString();
        progressListener.displayStatus( cuString );
        progressListener.displayInfoMessage( cuString );
    }    

	/**
	 * Backs up a folder using the single folder backup of the server.
	 */
	private boolean runSingleFolderBackup(BackupDefinition bp) {

		if( verboseStatus ) {
			reportStatus( 1, Messages.getInstance().getString( "STS_GATHERING_FILE_LIST" ));
		}
        stage = 3;
    	reportProgress();
    	
		// This client is passed twice, presumably once as the status listener and once as the
		// progress monitor, so the runner reports through the same counters and listener.
		FolderBackupRunner v = new FolderBackupRunner( bp, this, this );
		try {
			v.backup();
			// Stage 6 means reportProgress reports nothing more for this folder.
			stage = 6;
			return true;
			
		} catch( IOException ex1 ) {
			lastMessage = Messages.getInstance().getFormatted( "ERROR_UNABLE_TO_CONNECT_SHOW_ERROR", ex1.getMessage() );
    		stage = 0;
            reportProgress();
			Logger2.log( 40000, this, "Unable to connect to the server. " + ex1.getMessage(), ex1);
			return false;
		} catch( VelroniaException e1 ) {
    		lastMessage = Messages.getInstance().getFormatted( "ERROR_UNABLE_TO_CONNECT_SHOW_ERROR", e1.getMessage() );
    		stage = 0;
            reportProgress();
			Logger2.log( 40000, this, "Unable to connect to the server. " + e1.getMessage(), e1);
			return false;
		} catch( Exception ex1 ) {
    		lastMessage = Messages.getInstance().getFormatted( "ERROR_UNABLE_TO_CONNECT_SHOW_ERROR", ex1.getMessage() );
    		stage = 0;
            reportProgress();
			Logger2.log( 40000, this, "Generic error occurred. " + ex1.getMessage(), ex1);
			return false;
		}
	}
	
	/**
	 * Appends the part of the client file that is beyond the length of the server file,
	 * if the leading part of both files is the same.
	 * 
	 * @return Returns true if the file was appended.
	 */
	@SneakyThrows
	private boolean appendToRemote( int jobNumber, boolean twoWay, File tempFile, String url, ListingMessage listing, long syncToken ) {

		try {
	
			// The listing's getLastModified() is used as the server file's length and its
			// getPath() as the MD5 of the server copy.
			long clientLen = tempFile.length();
			long serverLen = listing.getLastModified();
			
			// The file must be longer than the server copy, or there is nothing to append.
			if( clientLen <= serverLen ) {
				return false;
			}

			// Only the first serverLen bytes are hashed. Example: 1 000 000 server bytes and a 1
			// 200 000-byte local file with the same first 1 000 000 bytes qualify, and 200 000
			// bytes are appended.
			String clientMD5 = DigestUtils.computeMd5( tempFile, serverLen );
			
			if( !clientMD5.equals( listing.getPath())) {
				return false;
			}
			
			long diff = clientLen - serverLen;
			// A tail shorter than one chunk is sent as a FileAppendRequest followed by raw bytes;
			// a longer one goes through uploadInChunks with action code 7, reading from serverLen.
			if( diff < PartialDataMessage.chunkSize ) {

				FileAppendRequest uploader = new FileAppendRequest( jobNumber, syncToken );
				uploader.setExpectedSize( clientLen - serverLen );
				URLConnection uc = openConnection( url );
				OutputStream out = uc.getOutputStream();
				RandomAccessFile ruf = new RandomAccessFile( tempFile , "r" );
				ruf.seek(serverLen);
				uploader.send( out );
				// The cast cannot overflow because diff is below chunkSize, which is an int.
				copyFileBytes(ruf, out, (int) ( clientLen - serverLen ));
				ruf.close();
				
				InputStream in = uc.getInputStream();
		        ProtocolMessage response = ProtocolMessage.readMessage( in, null );
		        if( response.getOperationCode() == 1 ) {
					SyncTokenMessage stm= (SyncTokenMessage) response;

	    			reportStatus( 3, stm.getSyncToken());
		        	if( stm.getProtocolNumber2() == 3 ) {
		        		lastMessage = stm.getSyncToken();
		        		serverAborted = true;
		        	}
		        } else if( response.getOperationCode() == 5 ) {
		        	String msg = ((StringMessage) response).getValue();
		        	if( msg != null && msg.length() > 0 ) {
		        		reportStatus( 1, msg );
		        	}
		        	
				} else {
					reportStatus( 4, "Invalid response received from the server." );
				}
				in.close();
				out.close();
			} else {
				uploadInChunks( jobNumber, twoWay, tempFile, tempFile, url, syncToken, diff, 7, serverLen );
			}
			
			// true means the append was attempted, whatever reply arrived; a server error is only
			// reported.
			return true;
    	} catch( VelroniaException ex ) {
			Logger2.log( 40000, this, ex.getMessage(), ex);
			return false;
    	}
	}


	public final void sendFileCount(BackupDefinition profile, int count) {
		// Stage 4 shows 5 percent once, then stage 5 lets reportProgress scale the later file
		// counts against this total.
		totalFileCount = count;
		stage = 4;
		reportProgress();
		stage = 5;
        URLConnection uc;
		
		try {
			uc = openConnection( profile.getProfileDir() );
	        OutputStream po = uc.getOutputStream();
	        // The count and the definition's buffer size are sent together to the server.
	        ProgressMessage rrrm = new ProgressMessage( profile.getPort(), 0 );
			rrrm.setTimestamp2( count );
			rrrm.setChunkCount( profile.getBufferSize());
			rrrm.send( po );
	        InputStream in = uc.getInputStream();
			try {
		       ProtocolMessage response = ProtocolMessage.readMessage( in, null );
		       if( response.getOperationCode() == 1 ) {
					SyncTokenMessage stm= (SyncTokenMessage) response;
					reportStatus( 3, stm.getSyncToken());
		        	if( stm.getProtocolNumber2() == 3 ) {
		        		lastMessage = stm.getSyncToken();
		        		serverAborted = true;
		        	}
		        } else if( response.getOperationCode() == 5 ) {
		        	String msg = ((StringMessage) response).getValue();
		        	if( msg != null && msg.length() > 0 ) {
		        		// Level 0 messages are neither shown nor logged by reportStatus.
		        		reportStatus( 0, msg );
		        	}
		        	
				} else {
					reportStatus( 4, "Invalid response received from the server." );
				}
		        
			} catch (VelroniaException e1) {
				Logger2.log( 40000, this, e1.getMessage(), e1);
			}
			po.close();
			in.close();

	    } catch( IOException e ) {
			Logger2.log( 40000, this, "Unable to send total file count to the server. " + e.getMessage());
		}

	}


	public final void onMessage(String msg) {
		// StringListener callback: these messages reach the listener only in verbose mode.
		if( verboseStatus ) {
			reportStatus( 1, msg );
		}
	}

	/**
	 * Sends remoteFileSize bytes of tempFile in chunks, one connection per chunk, each with a
	 * PartialDataMessage header that carries the action code, the 1-based chunk index and the
	 * total count. A positive serverFileLength starts reading at that offset, as the append path
	 * needs. An abort stops between chunks.
	 */
	@SneakyThrows
	private void uploadInChunks(int jobNumber, boolean twoWay, File origSrcFile, File tempFile, String url, long lastTime, long remoteFileSize, int actionCode, long serverFileLength ) {
		
		PartialDataMessage msg1 = new PartialDataMessage( jobNumber, lastTime );
		
		int chunkCount = PartialDataMessage.countChunks( remoteFileSize );
		RandomAccessFile ruf = new RandomAccessFile( tempFile, "r" );
		if( serverFileLength > 0 ) {
			ruf.seek( serverFileLength );
		}
		
		// Compression starts on only when twoWay is true, and it is switched off for the remaining
		// chunks once one compresses poorly.
		boolean compress = twoWay;
		final String origEncoded = origSrcFile.getName() + ".";

		reportStatus( 1, Messages.getInstance().getFormatted( "STS_TRANSFERRING", origEncoded ));

		long uploaded = 0;
		for( int i = 0; i < chunkCount; i++ ) {
        	if( isAborted()) {
        		return;
        	}
			
			URLConnection uc = openConnection( url );
			OutputStream out = uc.getOutputStream();

			int chunkLength;
			
			// Every chunk is full except the last, which takes the remainder. Example: 2.5 chunks
			// of data gives two full chunks and a last one of half a chunk. uploaded counts bytes
			// read from the file, not compressed bytes.
			if( i == chunkCount - 1 ) {
				chunkLength = (int) (remoteFileSize - uploaded);
			} else {
				chunkLength = PartialDataMessage.chunkSize;
			}
			msg1.setTimestamp( lastTime );
			msg1.setProtocolNumber( actionCode );
			msg1.setChunkIndex( i + 1 );
			msg1.setChunkLength( chunkLength );
			msg1.setTotalChunks( chunkCount );
			// A compressed chunk is zipped into a temporary file as the single entry PDChunk.dat,
			// and the header carries the zip's length before the zip bytes follow. An uncompressed
			// chunk sends length 0 and copies raw bytes straight from the file.
			if( compress ) {

				File cmTemp = File.createTempFile( "syncr", null );
				FileOutputStream fos = new FileOutputStream( cmTemp );
				ZipOutputStream zos = new ZipOutputStream( fos );
				ZipEntry zipEntry = new ZipEntry( "PDChunk.dat" );	
				zipEntry.setSize( chunkLength );
				zos.putNextEntry( zipEntry );
				
				uploaded += copyFileBytes(ruf, zos, chunkLength);
				zos.closeEntry();				
				zos.close();
				fos.close();
				
				msg1.setCompressedLength( (int) cmTemp.length());
				msg1.send( out );
				CommonUtils.copyFileToStream( cmTemp, out );
				
				// A chunk that stays above 90 percent of its size turns compression off for the
				// rest. Example: 1 000 000 bytes zipped to 950 000 exceeds 900 000, so later
				// chunks go raw.
				int threshold = (chunkLength * 90) / 100;
				if( cmTemp.length() > threshold ) {
	    			Logger2.log( 10000, "SyncrifyClientBase", "No significant size reduction was achieved when data is compressed. Won't compress the data any more. Actual size: " + chunkLength + ", compressed size: " + cmTemp.length() );
					compress = false;
				}
				cmTemp.delete();
				
			} else {
				msg1.setCompressedLength( 0 );
				
				msg1.send( out );
				uploaded += copyFileBytes(ruf, out, chunkLength);
			}
			
			if( i == ( chunkCount - 1 )) {
				reportStatus( 1, Messages.getInstance().getString( "STS_MERGING_ON_SERVER" ));
			}
			InputStream in = uc.getInputStream();
			
			try {
				ProtocolMessage response = ProtocolMessage.readMessage( in, null );
				
				// Code 16 with status 6 means the server is still merging, so
				// waitForServerResponse waits; other code 16 replies are only logged.
				if( response.getOperationCode() == 16 ) {
					if( ((StatusRequest) response).getStatus() == 6 ) {
						response = waitForServerResponse( url, jobNumber );
					} else {
						Logger2.log( 30000, this, "Expected protocol should be DELTA_FROM_CLIENT_TO_SERVER.");
					}
				}
				
				if( response.getOperationCode() == 1 ) {
					SyncTokenMessage stm= (SyncTokenMessage) response;

					reportStatus( 3, stm.getSyncToken());
		        	if( stm.getProtocolNumber2() == 3 ) {
		        		lastMessage = stm.getSyncToken();
		        		serverAborted = true;
		        	}
		        } else if( response.getOperationCode() == 5 ) {
		        	String msg = ((StringMessage) response).getValue();
		        	if( msg != null && msg.length() > 0 ) {
		        		reportStatus( 0, msg );
		        		Logger2.log( 10000, "SyncrifyClientBase", "Response from server: " + msg);
		        	}
		        	
				} else {
					reportStatus( 4, "Invalid response received from the server." );
				}
			} catch( VelroniaException e ) {
				Logger2.log( 40000, this, e.getMessage(), e);
			}
			in.close();
			out.close();
			// Integer percentage of chunks sent. Example: after chunk 1 of 3, 33.
			int percent = ( (i + 1) * 100 ) / chunkCount;
			reportStatus( 1, Messages.getInstance().getFormatted( "STS_TRANSFERRING_WITH_PERCENT", origSrcFile.getName(), percent ));
		}
		
		ruf.close();
	}
	
	private void uploadInitialCopy( int jobNumber, File tempFile, String url, long lastTime, long remoteFileSize ) throws IOException {

        // Sends the whole file in one FileReplaceRequest; uploadPart uses this only for files no
        // larger than one chunk.
        URLConnection uc = openConnection( url );
        OutputStream out = uc.getOutputStream();
		
		// Level 0, so this text is neither shown nor logged.
		reportStatus( 0, "Sending initial copy to the server." );
		FileReplaceRequest request = new FileReplaceRequest( jobNumber, lastTime );
		request.setExpectedSize( remoteFileSize );
		request.setTargetFile( tempFile );
		request.send( out );
        InputStream in = uc.getInputStream();
		try {
	        ProtocolMessage response = ProtocolMessage.readMessage( in, null );
	        if( response.getOperationCode() == 1 ) {
				SyncTokenMessage stm= (SyncTokenMessage) response;
				reportStatus( 3, stm.getSyncToken());
	        	if( stm.getProtocolNumber2() == 3 ) {
	        		lastMessage = stm.getSyncToken();
	        		serverAborted = true;
	        	}
	        } else if( response.getOperationCode() == 5 ) {
	        	String msg = ((StringMessage) response).getValue();
	        	if( msg != null && msg.length() > 0 ) {
	        		reportStatus( 1, msg);
	        	}
	        } else {
				reportStatus( 4, "Invalid response received from the server." );
			}
	        
		} catch( VelroniaException e ) {
			Logger2.log( 40000, this, e.getMessage(), e);
		}
		out.close();
		in.close();
	}


	/**
	 * 
	 * @return Returns true if the server reports the same protocol version as
	 * this client, false otherwise.
	 */
	private boolean checkServerVersion(String protocol) {
        // The version reply must be exactly the protocol number 6 after trimming. Example: "6\n"
        // passes, "7" is a version mismatch, and a non-number or null is an unexpected response.
        protocol = protocol + "/app?operation=version";
        String str2;
		try {
			ServerConnection conn = new ServerConnection();
			str2 = conn.fetchText( protocol );
            if( str2 != null ) {
                int sb = Integer.parseInt( str2.trim());
                if( sb != 6 ) {
                    lastMessage = Messages.getInstance().getString( "ERROR_VERSION_MISMATCH" );
                    stage = 0;
                    reportProgress();
                    Logger2.log( 40000, this, "The version of your Syncrify client does not match with the one on the server. Please download the latest client." );
                    return false;
                }
            } else {
                lastMessage = Messages.getInstance().getString( "ERROR_UNEXPECTED_RESP_FROM_SERVER" );
                stage = 0;
                reportProgress();
                Logger2.log( 40000, this, "Remote server sent an unexpected response. Make sure you are connecting to a Syncrify server." );
                return false;
            }
        } catch( IOException e ) {
    		lastMessage = Messages.getInstance().getFormatted( "ERROR_UNABLE_TO_CONNECT_SHOW_ERROR", e.getMessage() );
    		stage = 0;
    		reportProgress();
        	Logger2.log( 40000, this, "Unable to connect to the server. " + e.getMessage());
            return false;
        } catch( NumberFormatException ex ) {
            lastMessage = Messages.getInstance().getString( "ERROR_UNEXPECTED_RESP_FROM_SERVER" );
            stage = 0;
            reportProgress();
            Logger2.log( 40000, this, "Remote server sent an unexpected response. Make sure you are connecting to a Syncrify server." );
            return false;
        }
        return true;
	}
	
	/**
	 * Pings the server to check if the request has been serviced, in which case it returns the message
	 * from the server, or it still needs more time to run, in which case it sleeps for 5 seconds and pings
	 * the server again.
	 * 
	 * @param jobNumber
	 * @param urlPart
	 * @param msgX
	 * @param syncToken 
	 * @return Returns the first reply from the server that is not a ping.
	 */
	private ProtocolMessage pollServerResponse( int jobNumber, String urlPart, ProtocolMessage msgX, long syncToken ) throws VelroniaException, IOException {

		// Polls until the server stops replying 16, throwing after 18000000 ms. The spinner index
		// is advanced before use, so the first poll shows "/".
		long start = System.currentTimeMillis();
		final String[] strings = { "|", "/", "--", "\\" };
		
		int position = 0;
		
		do {
			try {
				// The first poll waits 5 s, because the caller has just received a code 16; an
				// interrupt returns that last code 16 reply.
				Thread.sleep( 5000 );
			} catch (InterruptedException e1) {
				return msgX;
			}
			
			position++;
			if( position >= strings.length ) {
				position = 0;
			}
			
			URLConnection uc = openConnection( urlPart );
			OutputStream out = uc.getOutputStream();
			// Each poll carries the file's sync token with status 2, so the server can tell which
			// pending request is meant.
			StatusRequest blockFetchRequest = new StatusRequest( jobNumber, syncToken );
			blockFetchRequest.setStatus( 2 );
			
			blockFetchRequest.send( out );

			InputStream in = uc.getInputStream();
			msgX = ProtocolMessage.readMessage( in, null );
			
			out.close();
			in.close();
			if( msgX.getOperationCode() != 16 ) {
				Logger2.log( 10000, this, "Breaking async loop" );
				return msgX;
			}
				
			if( progressListener != null ) {
				progressListener.displayStatus( Messages.getInstance().getString( "STS_WAITING_FOR_RESPONSE" ) + " " + strings[ position ] );
				ClientStatusManager.getInstance().setCurrentTopLevelFolder(((StatusRequest) msgX).getMessage() + " - " + strings[ position] );
			}
		} while( System.currentTimeMillis() <= ( start + 18000000L ));

		throw new VelroniaException( "Waited for server response for 2 hours. Timing out." );
	}

	private boolean waitForSplit( String protocol, Map params ) throws IOException {
		// This overwrites st in the shared parameter map, which splitLargeFile later replaces with
		// "rebuild".
		params.put( "st", "status" );
		final int loop1 = 1000;
		
		// At most 1000 polls. Only progress replies sleep 10 s between polls, so replies that are
		// not recognized make the next poll immediately.
		for( int i = 0; i < loop1; i++ ) {
			
			ServerConnection conn = new ServerConnection();
			String status = conn.postFormText(protocol, params );
			
			// A null reply is raised as an IOException, which splitLargeFile turns into a failed
			// backup of the file.
			if( status == null ) {
				throw new IOException( "Unable to connect to server when trying to receive file splitting status." ); 
			}
			if( status.startsWith( "004" ) || status.startsWith( "005" )) {
				Logger2.log( 40000, this, "Inside file splitter. Server returned an error. " + status.trim());
				return false;
			}
			// Characters after the first four carry the percentage. Example: a reply of "006" plus
			// one separator and "100" means the split is done.
			if( status.startsWith( "006" )) {
				status = status.trim().substring( 4 );
				if( status.equals( "100" )) {
					// -- returns 100 percent. Implies done splitting
					Logger2.log( 10000, "SyncrifyClientBase", "Server spliting is over.");
					return true;
				}
				
				// The Base64 file name is decoded back from UTF-8 only for this log line.
				Logger2.log( 10000, "SyncrifyClientBase", "Waiting for server to complete splitting " + new String( Base64.decode( ((String) params.get( "fn" )).toCharArray() ), "UTF-8") );
				try {
					Thread.sleep( 10000 );
				} catch (InterruptedException e1) {
				}
			}
		}
		return false;
	}
	
    private static long copyFileBytes(RandomAccessFile rfile, OutputStream out, int bytesToCopy) throws IOException {
    	
    	// Copies exactly bytesToCopy bytes unless the file ends first, never reading past the
    	// requested amount.
    	int totalBytesNeeded = bytesToCopy;
    	long totalBytesRead = 0;
    	byte[] buffer = new byte[ 4096 ];
    	int amountToRead;
    	int byteCount;
    	while( true ) {
    		// Full 4096-byte reads are used until less than one buffer remains. Example: 10000
    		// bytes are read as 4096, 4096 and then 1808.
    		if( ( totalBytesRead + buffer.length ) < ( totalBytesNeeded )) {
    			amountToRead = buffer.length;
    		} else {
    			amountToRead = (int) ( totalBytesNeeded - totalBytesRead ); 
    		}
    		if( amountToRead == 0  ) {
    			break;
    		} 
    		
        	if( amountToRead < 0 ) {
        		Logger2.log( 30000, "ProtocolHeader", "Number of bytes left to read is in negative. Total bytes needed to be read = " + ", read so far = " + totalBytesRead + ", byte left to be read = " + amountToRead );
        	}
    		
    		// End of file stops early; the shortfall is logged below and the smaller count is
    		// returned.
    		if( ( byteCount = rfile.read( buffer, 0, amountToRead )) == -1 ) {
				break;
			} 
			out.write( buffer, 0, byteCount );
			
			totalBytesRead = totalBytesRead + byteCount;
		}
    	// Callers add the returned count to their totals, so a short copy shows up as fewer bytes.
    	if( totalBytesRead != totalBytesNeeded ) {
    		Logger2.log( 30000, "ProtocolHeader", "Unable to read entire block of data. Wanted to read " + totalBytesNeeded + ", actually read " + totalBytesRead );
    	}
    	
    	return totalBytesRead;
    }
}
