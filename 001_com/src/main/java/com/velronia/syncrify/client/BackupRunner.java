package com.velronia.syncrify.client;

import com.velronia.http.BaseHttpClient;
import app.crypt.HostInfo;
import network.FileNameUtil;
import com.velronia.syncrify.core.Md5Calculator;
import com.velronia.crypto.FileEncryptor;
import com.velronia.commons.util.Md5Util;
import com.velronia.archive.DigestUtils;
import com.velronia.commons.util.GenericUtils;
import app.crypt.FilterParser;
import com.velronia.commons.util.FileNameFilter;
import com.velronia.crypto.FileUtils;
import app.util.OsUtils;
import app.crypt.TempFileManager;
import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URLConnection;
import java.util.List;
import java.util.Map;
import logging.Logger;
import core.LogSource;
import com.velronia.a.listener.StringListener;
import com.velronia.commons.exception.VelroniaException;
import errors.SyncException;
import config.FileVersion;
import app.sync.support.LicenseInfo;
import com.velronia.syncrify.protocol.ProtocolMessage;
import util.Tokenizer;
import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.net.ConnectException;
import java.util.HashMap;
import app.sync.support.UdpMessenger;
import com.velronia.syncrify.protocol.ErrorResponse;
import com.velronia.syncrify.protocol.TokenRequest;
import com.velronia.syncrify.protocol.TokenMessage;
import com.velronia.syncrify.protocol.FileRecordMessage;
import com.velronia.syncrify.protocol.FileRequestMessage;
import com.velronia.syncrify.protocol.FileData;
import com.velronia.syncrify.protocol.FileReplaceRequest;
import com.velronia.syncrify.protocol.PartialDataChunk;
import com.velronia.syncrify.protocol.TransferInfo;
import com.velronia.syncrify.protocol.FileStatusEntry;
import com.velronia.syncrify.protocol.FileHolderList;
import com.velronia.syncrify.protocol.SyncResponse;
import com.velronia.syncrify.protocol.FileInfoResponse;
import com.velronia.syncrify.protocol.FileTransferInfo;
import com.velronia.syncrify.protocol.StringResponse;
import com.velronia.syncrify.protocol.AsyncPollingResponse;
import com.velronia.syncrify.protocol.DeltaUploadCommand;
import com.velronia.commons.synamerge.SyncBlock;
import com.velronia.commons.synamerge.ChecksumBlock;
import com.velronia.commons.synamerge.RsyncDelta;
import com.velronia.circular.ProgressListener;
import com.velronia.circular.RsyncEngine;
import com.velronia.circular.BlockSignature;
import com.velronia.syncrify.protocol.FileMetadataMessage2;
import com.velronia.syncrify.protocol.FileSignatureMessage;
import com.velronia.syncrify.protocol.FileChangeMessage;
import java.io.RandomAccessFile;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.io.FilenameFilter;
import fileops.FileAccessChecker;
import com.velronia.syncrify.client.plugin.RestorePlugin;
import java.util.Iterator;
import com.velronia.syncrify.protocol.BackupSummaryRequest;
import com.velronia.syncrify.protocol.SummaryMessage;
import com.velronia.syncrify.protocol.SeedingRequest;
import com.velronia.version.BuildInfo;
import com.velronia.archive.ZipArchiver;
import com.velronia.syncrify.protocol.JobRequestMessage;
import com.velronia.circular.FileSplitter;
import com.velronia.crypto.Base64Codec;
import com.velronia.archive.FileLocker;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import com.velronia.syncrify.protocol.FileListRequest;
import java.net.UnknownHostException;
import app.build.BuildSettings;
import fileops.FileOperations;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;



/**
 * Client-side job that transfers files between this client and a Syncrify server.
 *
 * Runs backup work against the server and tracks its progress. It passes itself as the callback to
 * FileListRequest and ClientTransferManager.
 *
 * Run state lives in fields shared between steps. runBackup resets only serverRejected and
 * currentProfile, so attemptCount, totalBytes, batchId, serverBuildNumber and the others keep the
 * previous run's values until the server reply overwrites them.
 *
 * Handles the actual backup/restore operation.
 * 
 */
public final class BackupRunner implements LogSource, ClientCallbacks, StringListener {

	static {
		Md5Calculator.useSignatureCache = true;
		// No separator is added, so this names a subfolder only if getDataFolder() already ends
		// with one. It runs once, when the class loads.
		Md5Calculator.signatureCacheFolder = new StringBuilder(String.valueOf(ClientEnvironment.getInstance().getConfigFolder())).append("sigCache").toString();
	}
	
	/** Flag to indicate whether status messages should be displayed or not. */
	protected boolean showStatus = false;

	/** An interactive run (started from a window) shows its status messages. */
	public final void setShowStatus(boolean showStatus) {
		this.showStatus = showStatus;
	}

	/** Listener that displays status messages */
	BackupListener statusListener;
	// Track backup stats
	private TransferStats transferStats = new TransferStats();
	// Build number of the server, used to decide whether certain features
	// (such as pinging during the matching process) are available.
	/**
	 * Defaults to 433, which is below every build threshold checked here (626, 795, 958). Until it
	 * is updated, all of those features stay off.
	 */
    /**
     * Build numbers above 492 enable the server pinger during block matching.
     */
	private int serverBuildNumber = 433;
	/**
	 * The default is 1099511627776 bytes, which is 1024^4. A value that is not a number makes
	 * class initialization fail.
	 */
	/**
	 * Defaults to 1099511627776 bytes, which is 2^40. A non-numeric "max.file.part" property
	 * throws NumberFormatException while the class loads.
	 */
  // If a file is larger than this then it will be split on server and on client into smaller parts.
  // Default is 1024GB, practically no limit. It is transmitted to the server in bytes.
	/**
	 * The default is 1024^4 = 1,099,511,627,776 bytes. The L suffixes keep the product from
	 * overflowing int. A non-numeric property throws NumberFormatException when the class loads.
	 */
	/**
	 * Maximum size of one file part.
	 */
	/**
	 * The maximum size of a single file part, in bytes. It can be configured by using a VM parameter called
	 * -Dmax.file.part=xxxxx. The default is 1TB.
	 * 
	 */
    /**
     * Maximum size of one file part, read from the max.file.part system property.
     */
	/**
	 * Read once at class load from the system property "max.file.part". The default 1024^4 is
	 * 1,099,511,627,776 bytes. A non-numeric value makes class initialization fail.
	 */
	/**
	 * Read once at class load; the default is 1024^4 bytes. A non-numeric property fails class
	 * initialisation.
	 */
	private static long maxFilePartSize = Long.parseLong(System.getProperty("max.file.part", "1099511627776"));
	
	/** The currently associated backup profile */
	private ClientProfile currentProfile = null;
	/**
	 * State of this job. Values used here: 1 initial, 3 gathering the file list, 4 list sent,
	 * 6 finished, 0 failed or aborted. Read by updateProgress: 2 to 5 are job phases, and 0 shows
	 * errorMessage.
	 */
	private int jobState = 1;
	private boolean cancelRequested = false;
	
	private boolean deleteFromServer = true;

	private boolean processing = false;
	private String batchId;
	
	/**
	 * Set when the server returns an error of code 3; remaining transfers are aborted. When true,
	 * processing of the file list stops and the error message is logged.
	 */
	private boolean serverRejected = false;

    /**
     * Number of entries processed so far. Drives the percentage in state 5.
     */
	private int processedCount;

	private boolean folderCacheEnabled = false;

	private boolean forceSingleThread = false;

	private long totalBytes = 0;
	
	
	/** If an error occurs when copying, we store it here */
	private String errorMessage;
	private int attemptCount = 0;

	private RwpHolder rwpData;

	private RwpHolder cachedRwpData;
	private String extraSelectionFilter = "";

	protected boolean synchronizeFiles = false;
	private boolean paused = false;
	private int errorCount = 0;
	private long startTime = 0L;
	private long endTime = 0L;
	private int hostIndex = -1;

	/**
	 * Maps a shadow-copy path back onto the reporting folder's drive. Example: reporting
	 * D:\Data\Profiles\P2 and candidate \\?\X\Data\Profiles\P2\a.txt give
	 * D:\Data\Profiles\P2\a.txt. On any mismatch or exception the candidate is returned unchanged.
	 */
	private static File resolveVssPath(File folderForReporting, File candidateFile)
	{
		try
		{
			if (!OsUtils.isWindows()) return candidateFile; // if not windows
			if (folderForReporting == null || candidateFile == null) return candidateFile;
			
			String candFile;
			if (!(candFile = candidateFile.getAbsolutePath()).startsWith("\\\\?\\")) return candidateFile; // if not shadow copy

			String repFile;
			if ((repFile = folderForReporting.getAbsolutePath()).charAt(1) != ':') return candidateFile; // if can't find ":" in selection
			String drive = repFile.substring(0, 2); // gives "D:"
			String rep = repFile.substring(2); // gives "\Data\Profiles\P2"
			
			// remove all before 'Profiles\P2' from file
			int pos;
			// The first occurrence wins, so a repeated folder name earlier in the shadow path cuts
			// at the wrong place.
			if ((pos = candFile.indexOf(rep)) < 0) return candidateFile;
			String rem = candFile.substring(pos); // we have \Profiles\P2\file.ext
			return new File(new StringBuilder(String.valueOf(drive)).append(rem).toString());
		}
		catch (Throwable t)
		{
			Logger.log(Logger.ERROR, "SyncrifyClientBase", new StringBuilder(String.valueOf("Unable to extract actual path from VSS path. Reporting folder: ")).append(folderForReporting).append(", candidate: ").append(candidateFile).toString());
			return candidateFile; // return same file that was passed to us
		}
	}
	
	  public static HttpURLConnection openConnection(String url, int timeout) throws MalformedURLException, IOException {
		    return new HttpPoster().openConnection(url, 1, timeout);
	}
	  
	/**
	 * Avoids a double slash: a base with or without a trailing "/" yields the same URL.
	 */
	public static String buildBrowseUrl(String url)
	  {
	    if (url.endsWith("/")) {
	      return new StringBuilder(String.valueOf(url)).append("app?operation=br").toString();
	    }
	    return new StringBuilder(String.valueOf(url)).append("/app?operation=br").toString();
	  }
	  
	  public static void sleepBeforeRetry()
	  {
		  int val;
		  // A zero or negative setting disables the wait.
		  if ((val = ClientConfig.getInstance().getSleepTimeBeforeRetrying()) <= 0) return;
		  Logger.log(Logger.INFO, "SyncrifyClientBase", new StringBuilder("Sleeping for ").append(val).append(" ms. SleepTimeBeforeRetrying is set to ").append(val).toString());
		  FileUtils.sleep(val);
	  }	

	/**
	 * Creates a runner that reports to the given viewer; a null viewer is replaced by a silent one.
	 */
	public BackupRunner(BackupListener viewer) {
		// Lets the rest of the class call the listener without null checks.
		if (viewer == null) viewer = new DefaultSyncrifyViewer();
		statusListener = viewer; // this allows us to invoke methods of the viewer
		// Every new runner applies the proxy settings of the client's configuration.
		com.velronia.syncrify.common.ClientProfile.getInstance().applyProxySettings(false);
	}
	
	/**
	 * Returns 0 on any error or unknown response, 1 when the server has no such file, 2 when
	 * nothing changed, 3 when the local copy is newer or equally new, and 4 when the server copy
	 * is newer.
	 */
	private int sendPatchRequest(int sessCode, String userName, String password, String backupProfileName, String fileOnServer, File localFile, String serverUrl, int serverTimeZoneDiff)
	{
		try
		{
			URLConnection con;
			OutputStream os = (con = openConnection(serverUrl, 60000)).getOutputStream();
			FileRequestMessage req;
			(req = new FileRequestMessage(sessCode, 0L)).setPassword(password);
			req.setProfileName(backupProfileName);
			req.setUserId(userName);
			req.setJobNumber(sessCode);
			req.initialize(fileOnServer, localFile, localFile, localFile, false);
			req.send(os);
			
			// Now read what server has to say...
			if (showStatus) setMessage(1, Messages.getInstance().getString("STS_WAITING_FOR_RESPONSE"));

			InputStream is = con.getInputStream();
			
			ProtocolMessage resp;
			try {
				resp = ProtocolMessage.read(is);
				if (resp.getOperationCode() == 1)
				{
					ErrorResponse errResp;
					setMessage(3, (errResp = (ErrorResponse) resp).getMessage());
					// Only error code 3 marks the server as rejecting and keeps its message; other
					// error codes are just logged.
					if (errResp.getStatus() == 3)
					{
						errorMessage = errResp.getMessage();
						serverRejected = true;
					}
					return 0; // if error e.g. server observed a timeout error etc.
				}
				else if (resp.getOperationCode() == 21)
				{
					FileInfoResponse fsr;
					// Only both values at -1 means absent. A single -1 falls through to the normal
					// comparison.
					if ((fsr = (FileInfoResponse) resp).getLength() == -1 && fsr.getLastModified() == -1)
						return 1; // file does not exist on the server

					int fileDateCompPadding = Integer.parseInt(System.getProperty("syncrify.fileDateCompPadding", "4000"));
					long localLmd = localFile.lastModified() - serverTimeZoneDiff;
					// Local time is shifted by the server's zone difference before comparing, and
					// a gap under the padding (4000 ms by default) counts as equal. Example: local
					// 10,000,500 and server 10,003,000 differ by 2500, so the times match.
					boolean lmdSame = java.lang.Math.abs(localLmd - fsr.getLastModified()) < fileDateCompPadding;

					// Both time and size must agree for 2. With a size mismatch, the sign of the
					// time gap alone picks 3 or 4, even when the gap is inside the padding.
					if (lmdSame && fsr.getLength() == localFile.length())
						return 2; // nothing to do
					else if (localLmd >= fsr.getLastModified()) // if local is newer or equal to remote
						return 3; // calculate signature file

					return 4; // remote is newer, skip this file
				}
				else
				{
					Logger.log(Logger.ERROR, this, new StringBuilder("Invalid response received from the server. Protocol number: ").append(resp.getOperationCode()).toString());
					setMessage(4, new StringBuilder("Invalid response received from the server. Protocol number: ").append(resp.getOperationCode()).toString());
					return 0;
				}
			}
			catch (VelroniaException ex)
			{
				Logger.log(Logger.ERROR, this, ex.getMessage(), ex);
				return 0;
			}
		}
		catch (IOException io)
		{
			Logger.log(Logger.ERROR, this, new StringBuilder("Unable to patch ").append(localFile.getAbsolutePath()).append(" - ").append(io.getMessage()).toString());
		}
		return 0;
	}
		
	/**
	 * Registers this client with the server.
	 * @return whether or not the registration was successful
	 */
	private boolean registerWithServer(String serverUrl) {
		java.util.Map<String, String> params;
		(params = new java.util.HashMap<String, String>(5)).put("hn", ClientConfig.getInstance().getHostName()); // hostname
		// The client ID is sent only when it is non-empty.
		if (ClientConfig.getInstance().getClientId() != null && ClientConfig.getInstance().getClientId().length() > 0)
			params.put("cid", ClientConfig.getInstance().getClientId()); // client ID
		
		String nic; // use MAC address of this machine or a preset value if it is set
		// After the 7-character "skipit-" prefix, the rest is used verbatim instead of looking up
		// an address.
		if ((nic = ClientConfig.getInstance().getNicSetting()) != null && nic.startsWith("skipit-"))
			nic = nic.substring(7);
		else
			nic = HostInfo.getMacAddress(ClientConfig.getInstance().getNicSetting());
		// An empty lookup result is replaced by a fixed value so "nic" is never empty.
		if (nic.length() == 0) // if we were unable to get the MAC address i.e. it is empty string
			nic = "1234567890FF";
		params.put("cbuild", new StringBuilder().append(BuildInfo.getInstance().getBuildNumber()).toString());
		params.put("nic", nic);

		try
		{
			String response;
			if ((response = new HttpPoster().post(serverUrl, params)) == null)
			{
				Logger.log(Logger.ERROR, this, "Unable send profile to server. Server returned null");
				return false;
			}
			response = response.trim();

			// On "1" or "2", an existing client ID is kept. Otherwise a new one is made from the
			// current millisecond time and saved.
			if (response.equals("1") || response.equals("2"))
			{
				// if we already have a client ID, keep using it
				if (ClientConfig.getInstance().getClientId() != null && !ClientConfig.getInstance().getClientId().isEmpty())
				{
					return true;
				}

				ClientConfig.getInstance().setClientId(new StringBuilder().append(System.currentTimeMillis()).toString());
				ClientConfig.getInstance().save();
				return true;
			}
			else if (response.equals("0"))
			{
				String errorMsg = Messages.getInstance().getString(Messages.getErrorKey(2));
				statusListener.displayError(errorMsg);
				return false;
			}
			else if (response.equals("3"))
			{
				// retry with status 'p'; the server may hand out a new client ID
				params.put("st", "p");
				// The text after "Ok-" becomes the saved client ID. A bare "Ok" keeps the current
				// one.
				if ((response = new HttpPoster().post(serverUrl, params)).trim().startsWith("Ok-"))
				{
					String clid = response.substring(3);
					ClientConfig.getInstance().setClientId(clid);
					ClientConfig.getInstance().save();
					return true;
				}
				else if (response.trim().equalsIgnoreCase("Ok"))
					return true;
				else
				{
					Logger.log(Logger.ERROR, this, new StringBuilder(String.valueOf(FileUtils.decode(".smdhkb ` qdsrhfdq ns fmhxqs dkhgv qnqqd m` cdmqtsdq qduqdR"))).append(response).toString());
					return false;
				}
			}
			else if (response.equals("4"))
			{
				Logger.log(Logger.ERROR, this, FileUtils.decode("fmhtmhsmnb dqneda rdrmdbhk k`mnhscc` dr`gbqtO .rdrmdbhk en stn m`q qduqdr xehqbmxR"));
				statusListener.displayError(FileUtils.decode("fmhtmhsmnb dqneda rdrmdbhk k`mnhscc` dr`gbqtO .rdrmdbhk en stn m`q qduqdr xehqbmxR"));
				return false;
			}
			else // any other response is unexpected
			{
				Logger.log(Logger.ERROR, this, new StringBuilder("Server returned an unexpected response. ").append(response).toString());
				statusListener.displayError(Messages.getInstance().getString("ERROR_UNEXPECTED_RESP_FROM_SERVER"));
				return false;
			}
		}
		catch (IOException err)
		{
			Logger.log(Logger.ERROR, this, new StringBuilder("Unable to connect to the server. Ensure you are using the correct client version and the server URL is correct. ").append(err.getMessage()).toString());
			statusListener.displayError(Messages.getInstance().getString("ERROR_UNEXPECTED_RESP_FROM_SERVER"));
			return false;
		}
	}
	  	
	/**
	 * Compares a local file against its copy on the server block by block and reports the result to the view.
	 */
	public final void uploadDeltaFile(ClientProfile profile, File fileOnClient, File topFolder, String fileOnServer, BlockDiffListener theView, String serverPassword) throws VelroniaException
	{
		// First ensure that the server is capable of managing delta updates
		int serverBuild;
		// Servers below build 500 are refused before any connection for the upload is opened.
		if ((serverBuild = (new ServerClient()).fetchBuildNumber(profile.getServerUrlForHost(statusListener.getPreferredHostIndex()))) < 500)
			throw new VelroniaException(Messages.getInstance().getString("ERROR_FEATURE_NOT_SUPPORTED"));

		// Step 0) Prepare upload request 
		String extraSelectionFilter;
		// This local shadows the field of the same name and holds the browse URL; the field is
		// untouched.
		extraSelectionFilter = buildBrowseUrl(profile.getServerUrlForHost(statusListener.getPreferredHostIndex()));		
		try
		{
			URLConnection con;
			OutputStream os 	= (con = openConnection(extraSelectionFilter, 86400000/*24 hours*/)).getOutputStream();
			FileMetadataMessage2 req 	= new FileMetadataMessage2(0, 0L);
			File clientFileEncr 						= null;  // placeholder for encrypted file
			File clientFileToUse 						= null;  // input file to checksum logic, it could be the same as fileOnClient or it could be a temporary Encr file that was just created
			String clientPassword;
			// A blank or whitespace-only password means no encryption, and the original file is
			// compared.
			if (serverPassword != null && serverPassword.trim().length() != 0)
			{
				FileEncryptor sc = new FileEncryptor();
				try
				{
					clientPassword = serverPassword;
					clientFileEncr = TempFileManager.getInstance().createTempFile("encr");
					statusListener.displayStatus(new StringBuilder(String.valueOf(Messages.getInstance().format("STS_ENCRYPTING", fileOnClient.getName()))).append("...").toString());
					sc.process(fileOnClient, clientFileEncr, clientPassword, true);
					// The encrypted copy keeps the original time so timestamp comparisons are
					// unaffected.
					clientFileEncr.setLastModified(fileOnClient.lastModified());
					clientFileToUse = clientFileEncr; // we will use encr files for upload
					statusListener.displayStatus("");
				}
				catch (Throwable t)
				{
					// The partial temp file is removed and the method fails instead of sending
					// plain data.
					if (clientFileEncr != null) clientFileEncr.delete(); // encryption failed, do not go on with the plain file
					Logger.log(Logger.ERROR, this, new StringBuilder("Unable to encrypt ").append(fileOnClient.getName()).append(". ").append(t.getMessage()).toString());
					throw new VelroniaException(new StringBuilder("Unable to encrypt ").append(fileOnClient.getName()).append(". ").append(t.getMessage()).toString(), t);
				}
			}
			else
				clientFileToUse = fileOnClient; // no encryption password, use the file as it is

			req.setProfileName(profile.getProfileName());
			req.setUserId(profile.getUserEmail());
			req.setPassword(profile.getWorkingPassword());
			// The original file's time is sent even when the encrypted copy is uploaded.
			req.setModifiedTime(fileOnClient.lastModified()); // send original file LMD

			req.setFileInfo(fileOnServer, topFolder, fileOnClient, clientFileToUse); 		// send both encr and original names
			req.send(os);
			

			theView.milestoneAchived(0); // request is uploaded
			theView.updateStatus(Messages.getInstance().getString("STS_WAITING_FOR_RESPONSE"));
			InputStream is = con.getInputStream();

			// Read the server's response: either an error or the checksum blocks of the file on the server
			ProtocolMessage resp 	= ProtocolMessage.read(is);
			// The request stream stays open until the response has been read.
			os.close();
			is.close();

			theView.milestoneAchived(1); // we got server response
			if (resp.getOperationCode() == 1)
			{
				ErrorResponse errResp = (ErrorResponse) resp;
				// Unlike sendPatchRequest, any error code aborts here.
				throw new VelroniaException(errResp.getMessage()); // at this stage we won't care for error code
			}
			else if (resp.getOperationCode() == 19)
			{
				FileTransferInfo res = (FileTransferInfo) resp;
				
				// Next: Calculate checksum for TempClientFile and Match
				RsyncDelta cs = new RsyncDelta();
				cs.setStatus(FileEntryRegistry.getInstance().addEntry(clientFileToUse));
				
				int blockSize = res.getBlockSize();
				Map<Integer, List<SyncBlock>> clientBlocks;
				ChecksumBlock[] serverBlocks;
				
				// A null block list aborts the comparison.
				if ((serverBlocks = res.getBlocks()) == null)
					throw new VelroniaException("Unable to read checksum blocks from the server, likely due to a network problem.");

				clientBlocks = cs.indexByChecksum(serverBlocks); // from server
				Logger.log(Logger.DEBUG, "SyncrifyClientBase", new StringBuilder("Hashed blocks size: ").append(clientBlocks.size()).toString());

				List<SyncBlock> matchResult = RsyncDelta.flattenAndSort(clientBlocks, (byte) 3);
				// Now match blocks...
				ProgressListener searchStatus = new ProgressListener(){

					@Override
					public final void onProgress(int totalBlocks, int pos)
					{
						// Nothing is reported until both counts are positive, which also avoids
						// dividing by zero.
						if (totalBlocks > 0 && pos > 0)
						{
							// Integer percent, e.g. block 250 of 1000 shows 25.
							String msg = Messages.getInstance().format("STS_MATCHING_BLOCKS_FOR", fileOnClient.getName(), Integer.valueOf(pos * 100 / totalBlocks));
							theView.updateStatus(msg);
						}
					}
				};
				
				int totalServerBlocks = matchResult.size();
				long lengthAtServerSnapshot = res.getFileSize();
				int blocksAtServerSnapshot = serverBlocks.length;
				clientFileToUse.length();
				long lastBlockSizeAtServerSnapshot;
				// Zero only when the server's blocks cover its file length exactly, i.e. the last
				// block is full. Example: block size 4096, 3 blocks, length 12288 gives 0 and
				// true; length 10000 gives 2288 and false. The long cast keeps the product from
				// overflowing int on large files. The negation of this flag is what matchBlocks
				// receives.
				boolean serverCloneOnSnapshot = (lastBlockSizeAtServerSnapshot = (long) blockSize * blocksAtServerSnapshot - lengthAtServerSnapshot) == 0L;
				
				// progress is only reported for files larger than 70 MB
				cs.findMatches(clientFileToUse, clientBlocks, blockSize, (clientFileToUse.length() > (long) 70 * 1024 * 1024 ? searchStatus : null), serverBlocks.length, !serverCloneOnSnapshot, false);
				File finalDeltaFile 				= TempFileManager.getInstance().createTempFile("delta_diff");
				File debugDeltaFile 				= TempFileManager.getInstance().createTempFile("debug_diff");
				OutputStream debugFos = new BufferedOutputStream(new FileOutputStream(debugDeltaFile,false)); 		

				cs.generateDelta(clientFileToUse, finalDeltaFile, clientBlocks, matchResult, blockSize, debugFos);
				
				debugFos.close();
				Logger.log(Logger.DEBUG, "SyncrifyClientBase", new StringBuilder("Total blocks on server: ").append(totalServerBlocks).toString());
				Logger.log(Logger.DEBUG, "SyncrifyClientBase", new StringBuilder("Block count after match: ").append(matchResult.size()).toString());
				Logger.log(Logger.DEBUG, "SyncrifyClientBase", new StringBuilder("Block size: ").append(blockSize).toString());
				
				theView.setBlockSize(blockSize);
				theView.setDeltaSize(finalDeltaFile.length());
				theView.setLMDOnClient(clientFileToUse.lastModified());

				// The server time is shifted by the profile's offset for display. sendPatchRequest
				// instead subtracts from the local time.
				theView.setLMDOnServer(res.getLastModified() + profile.getTimeZoneOffset());
				theView.setSizeOnClient(clientFileToUse.length());
				theView.setSizeOnServer(res.getFileSize());
				theView.setTotalBlocks(matchResult.size());
				// Every block that is not ignored is added, matched or not, by its 1-based index.
				for (int i = 0; i < matchResult.size(); i++)
				{
					if ((matchResult.get(i)).getMatch() == false)
					{
						Logger.log(Logger.DEBUG, "SyncrifyClientBase", new StringBuilder("Block number: ").append(i + 1).append((matchResult.get(i)).isExactMatch()? " Match " : " No Match").toString());
						theView.getUnMatchingBlockList().add(new Integer(i + 1));
					}						
				}
				theView.milestoneAchived(2); // compare is done now
				theView.buildResults();
				
				// Pairs with the acquire above; the encrypted temp file is deleted only after the
				// release.
				FileEntryRegistry.getInstance().removeEntry(clientFileToUse);
				if (clientFileEncr != null) clientFileEncr.delete(); // delete if encryption was used
			}
		}
		catch (Throwable io)
		{
			// Every failure is wrapped, including the RecordParseExceptions thrown above, which
			// get wrapped a second time.
			throw new VelroniaException(io.getMessage(), io);
		}
	}
		
	private void copyFileWithLog(File src, DataOutputStream backupLog, File destFile)
	{
		try
		{
			// A failed mkdirs is only logged; the copy is still attempted and its failure lands in
			// the catch.
			if (!destFile.getParentFile().exists())
			{
				boolean folderCreated = destFile.getParentFile().mkdirs(); // Step - create Destination folder
				if (!folderCreated)
					Logger.log(Logger.ERROR, this, new StringBuilder("Unable to create folder: ").append(destFile).toString());
			}
			FileUtils.copyFile(src, destFile); // step - copy file to destination
			// The copy takes the source's timestamp before the entry is logged with the
			// destination length.
			destFile.setLastModified(src.lastModified());

			new BackupLogEntry(destFile.getAbsolutePath(), 8, destFile.length()).writeTo(backupLog, transferStats); // log into backup log					
		}
		catch (IOException io)
		{						
			new BackupLogEntry(destFile.getAbsolutePath(), 6, 0L).writeTo(backupLog, transferStats); // log into backup log					
			Logger.log(Logger.ERROR, this, new StringBuilder("Unable to copy ").append(src).append(" to ").append(destFile).append(". Error: ").append(io.getMessage()).toString());
		}
	}
		
	/**
	 * Decrements the viewer's thread count, then tells BackupStatus that the worker is done.
	 */
	@Override
	public final synchronized void decrementThreadCount()
	{
		if (statusListener != null) statusListener.decrementThreadCount();
		
		BackupStatus.getInstance().shutdown();
	}
	
	/**
	 * True when the file was decrypted or needed no decryption. False on rename failure or any
	 * error, in which case the restored file and the temporary copy are deleted.
	 */
	private boolean decryptRestoredFile(File restoredFile, String password, DataOutputStream backupLog, ClientProfile profWhileBackingUp) 
	{
		FileEncryptor enc = new FileEncryptor();
		String decFile = restoredFile.getAbsolutePath();
		File tempFile = null;
		try 
		{
			if (restoredFile.getName().startsWith("AIM-FRONT")) System.out.println("Hello");
			tempFile = new File(new StringBuilder(String.valueOf(decFile)).append(".decrypted").toString());
			statusListener.displayStatus(Messages.getInstance().format("STS_DECRYPTING", restoredFile.getName()));

			// Check if the file still needs decryption. -1 means we are unable to figure that out							
			int tn;
			if ((tn = enc.getEncryptionStatus(restoredFile)) == 1) // yes, we need to decrypt this file
			{
				enc.process(restoredFile, tempFile, password, false); // create decrypted version
				// The timestamp must be read before the delete, because it cannot be recovered
				// afterwards. The delete also frees the name for the rename.
				long lmd = restoredFile.lastModified();
				restoredFile.delete();
				if (FileNameUtil.getFileOperations().moveFile(tempFile, restoredFile))
				{
					copyFileOwnership(profWhileBackingUp.getProfileFile(), restoredFile);
					restoredFile.setLastModified(lmd);
					// The .original copy is removed only after a successful rename.
					new File(new StringBuilder(String.valueOf(decFile)).append(".original").toString()).delete(); // the .original file may not exist - in that case ignore the deletion
				}				
				else
				{
					Logger.log(Logger.ERROR, this, new StringBuilder("Unable to rename ").append(restoredFile.getName()).toString());
					new BackupLogEntry(Messages.getInstance().format("ERROR_UNABLE_TO_RENAME", restoredFile.getAbsolutePath()), 6, 0L).writeTo(backupLog, transferStats); // log into backup log
					return false;
				}
			}
			else if (tn == -1)
				throw new VelroniaException(new StringBuilder("Unable to check if the new incoming file is encrypted or not. File name: ").append(restoredFile).toString());									
			else
				new File(new StringBuilder(String.valueOf(decFile)).append(".original").toString()).delete();	// no decryption needed, clean up .original			
		}
		catch (Throwable t)
		{
			Logger.log(Logger.ERROR, this, new StringBuilder("Error occurred while decrypting restored file ").append(t.getMessage()).toString());
			if (tempFile != null) 
				tempFile.delete();
			restoredFile.delete();
			new BackupLogEntry(Messages.getInstance().format("ERROR_DECRYPTING_RESTORED_FILE", decFile), 6, 0L).writeTo(backupLog, transferStats); // log into backup log
			return false;
		}
		return true;
	}
	
	/**
	 * The local file is deleted only when the server confirms the signature. A missing file or an
	 * I/O error leaves it in place.
	 */
	private void deleteIfMd5Matches(String serverUrl, String backupProfileName, String userName, String password, String serverPassword, String serverFolder, String localFolderName, File fileOnClient, String sourceFileSignature)
	{
		
		if (!fileOnClient.exists()) return;
		
		boolean match 		= false;
	
		// Send signature to server for validation
		ServerClient sc = new ServerClient();
		try
		{		
			match = sc.isUpToDate(serverUrl, localFolderName, backupProfileName, userName, password, serverPassword, fileOnClient, serverFolder, sourceFileSignature);
			if (!match) return;  // bail out if it does not match
			
			Logger.log(Logger.DEBUG, "SyncrifyClientBase", new StringBuilder("DAB - Deleting ").append(fileOnClient.getAbsolutePath()).toString());
			if (!fileOnClient.delete()) // step - delete the source file on client
				Logger.log(Logger.ERROR, this, new StringBuilder("DAB - Unable to delete ").append(fileOnClient).toString());			
		}
		catch (IOException e)
		{
			Logger.log(Logger.ERROR, this, new StringBuilder("Unable to match MD5 with server. Local file: ").append(fileOnClient).append(". Skipping delete.").toString());
			return;
		}
	}
		
	/**
	 * Only direct entries of destFolder are visited. Files are checked against the server, and
	 * empty subfolders are removed, with no recursion.
	 */
	@Override
	public final void deleteFilesAfterBackup(String destFolder, BackupJob2 folder)
	{			
		Logger.log(Logger.DEBUG, this, new StringBuilder("Will delete files from: ").append(destFolder).toString());
		
		File rootFolder 					= new File(destFolder);
		FilterParser fff 		= new FilterParser();
		FileNameFilter fnf 			= fff.parse(folder.getSelectionFilter(), 3);
		File[] listOfFilesOnDestSinc 	= rootFolder.listFiles(fnf);
		// listFiles returns null when the path is not a readable folder, so nothing is done.
		if (listOfFilesOnDestSinc == null)
			return;
		
		for (int i = 0; i < listOfFilesOnDestSinc.length; i++)
		{	
			File fileOnClient;
			if ((fileOnClient = listOfFilesOnDestSinc[i]).isFile() == true) // step - check only file but not a folder
			{	
				String sourceFileSignature = "";
				// Without a key, or when encryption fails, the signature stays as initialised and
				// is passed on unchanged.
				if (folder.getEncryptionPassword() != null && folder.getEncryptionPassword().length() > 0)
				try
				{
					FileEncryptor sc = new FileEncryptor();
					File clientFileEncr = TempFileManager.getInstance().createTempFile("durB");
					sc.process(fileOnClient, clientFileEncr, folder.getEncryptionPassword(), true);
					sourceFileSignature = Md5Util.md5(clientFileEncr);
					clientFileEncr.delete();
				}
				catch (Exception t)
				{
					Logger.log(Logger.ERROR, this, new StringBuilder("Unable to encrypt ").append(fileOnClient).append(". Error: ").append(t.getMessage()).toString());
				}
				deleteIfMd5Matches(folder.getRemoteServer(), folder.getProfileName(), folder.getUid(), folder.getPassword(), folder.getEncryptionPassword(), folder.getServerPath(), folder.getFolderToBackup().getAbsolutePath(), fileOnClient, sourceFileSignature);
			}
			else if (fileOnClient.isDirectory())
			{
				File folderOnClient = fileOnClient;
				if (fileOnClient != null && folderOnClient.isDirectory())
				{
					File zeroFiles[] = null;
					// Only folders with no entries at all are deleted.
					if((zeroFiles = folderOnClient.listFiles()) != null && zeroFiles.length == 0)
					{
						GenericUtils.deleteFolder(fileOnClient);
					}
				}
			}
		}
	}

	/** Total number of files in the current job */
	private int totalFileCount = 0;
	
	// Downloads a single file from the server into actualFile. Returns the number of bytes read, -1 on error
	// or -2 when the existing file could not be deleted.
	private long downloadFile(BackupJob2 bdHolder, File actualFile) {		
		String relativePathOnServer = ClientProfile.relativePathFor(bdHolder.getFolderToBackup().getAbsolutePath(), bdHolder.getServerPath(), actualFile);
		// Separators are sent as '/' whatever the client OS, so "docs\a.txt" becomes "docs/a.txt".
		relativePathOnServer = relativePathOnServer.replace('\\', '/');
		String url = new StringBuilder(String.valueOf(bdHolder.getRemoteServer())).append("/app").toString();
		// The server path and the relative path are joined with '$'. Server path "home" and
		// "docs/a.txt" give "home$docs/a.txt".
		String path = new StringBuilder(String.valueOf(bdHolder.getServerPath())).append("$").append(relativePathOnServer).toString();

		Map<String, String> parameters = new HashMap<String, String>();
		parameters.put("operation", "dnwa");
		parameters.put("fn", path);
		parameters.put("uid", bdHolder.getUid());
		parameters.put("pwd", bdHolder.getPassword());
		FileOutputStream fOutput = null;
		long bytes = 0;
		try {
			// An existing local file is removed before anything is requested. If that fails, -2 is
			// returned without contacting the server.
			if (actualFile.exists()) {
				boolean lbDeleted = actualFile.delete();
				if (lbDeleted == false) {
					Logger.log(Logger.ERROR,this, new StringBuilder("Unable to restore ").append(actualFile.getAbsolutePath()).append(". Could not delete the existing file").toString());
					return -2;
				}
			}

			HttpPoster poster = new HttpPoster();
			// The output file is created before the request, so any failure after this point
			// returns -1 with whatever was written left on disk.
			fOutput = new FileOutputStream(actualFile);
			HttpURLConnection postAnswer = poster.post(url, parameters, 60000); 
				
			int read;
			byte []buffer = new byte[4096];
			long iteration = 0;
			while ((read = postAnswer.getInputStream().read(buffer)) != -1) {
				bytes += read;
				if (read > 0) {
					fOutput.write(buffer, 0, read);
				}
				iteration++;			
				// A status line every 50 reads, which is at most 50 × 4096 = 204,800 bytes between
				// updates.
				if (iteration%50 == 0) {
					setMessage(1,Messages.getInstance().get("STS_RESTORING", actualFile.getName(),FileUtils.formatByteSize(bytes)));
				}				
			}
			postAnswer.getInputStream().close();
			postAnswer.disconnect();
			fOutput.close();
			
			// Fetch the file information from the server.
			try {
				ServerClient sClient = new ServerClient();
				FileStatus sfp;
				// Attributes and timestamp are applied only when the server reports the file as
				// present. The timestamp is shifted by the profile's time zone offset. A failure
				// here is only logged, and the byte count is still returned.
				if ((sfp = sClient.fetchFileInfo(bdHolder.getRemoteServer(),bdHolder.getServerPath(),bdHolder.getUid(), bdHolder.getPassword(), bdHolder.getEncryptionPassword(), relativePathOnServer)) != null && ! sfp.hasError()) {
					copyFileOwnership(bdHolder.getProfile().getProfileFile(), actualFile);
					actualFile.setLastModified(sfp.getLastModified() + bdHolder.getProfile().getTimeZoneOffset());
				} else {
					Logger.log(Logger.ERROR,this,"ServerFileParser after restore is null.");
				}
			} catch (IOException ex) {
				Logger.log(Logger.ERROR,this,new StringBuilder("Unable to fetch file information. ").append(ex.getMessage()).toString());
			}
		} catch (Throwable t) {
			if (t instanceof FileNotFoundException) {
				Logger.log(Logger.ERROR,this,new StringBuilder("File not found on server. Remote path: ").append(path).toString());
			} else {
				Logger.log(Logger.ERROR,this,new StringBuilder("Unable to restore ").append(actualFile.getAbsolutePath()).append(", Error: ").append(t.getMessage()).toString());
			}
			bytes = -1;
		} finally {
			// Closes the stream on error paths. Closing again after the normal close has no
			// effect.
			try {
				if (fOutput != null) {
					fOutput.close();
				}
			} catch (IOException io) {				
			}
		}
		return bytes;
	}	

	// Restores a file, or an older version of it, to destinationFile.
	// Returns 0 on failure, 1 when copied from the local drive, 2 when downloaded from the server and 3 when nothing had to be done.
	private int restoreFileVersion(File localFileOnClient, ClientProfile oneProfile, BackupJob holder, DataOutputStream backupLogWriter, File destinationFile, FileStatus remoteFileOnServer, RestoreOptions params, boolean localFileMatchesWithServer) {				
		new ServerClient();		
		// Any positive date means an earlier version is wanted, and 0 means the current copy.
		boolean fetchOlderVersion = params.getDateToGoBack() > 0;

		VersionClient aServerFile = ServerClient.buildFileCheckCandidate(oneProfile,holder.getPath(), localFileOnClient);
		try {
			List<FileVersion> versions;
			// Taken when the server holds no versions or no older version was asked for.
			if (((versions = aServerFile.listVersions(false)) == null || versions.size() == 0) || ! fetchOlderVersion) {
				// With SKIP_NEWER_FILES, a server copy newer than the requested date is kept and nothing
				// is restored.
				if (fetchOlderVersion && params.getOptions() == RestoreOptions.SKIP_NEWER_FILES) {
					if (remoteFileOnServer.getLastModified() > params.getDateToGoBack()) {
						Logger.log(Logger.DEBUG,"SyncrifyClientBase",new StringBuilder("No need to download ").append(destinationFile).append(". Server copy is newer than requested version.").toString());
						return 3;
					}
				}
				// If the same file exists on the client side, copy it from there instead of downloading.
				if (localFileMatchesWithServer) {
					if (localFileOnClient.lastModified() >= params.getDateToGoBack() && params.getDateToGoBack() != 0) {
						Logger.log(Logger.DEBUG,"SyncrifyClientBase",new StringBuilder("No need to download ").append(destinationFile).append(". File on server is newer than requested version.").toString());
						return 3;
					} else {
						// Restoring a file onto itself is skipped rather than copied.
						if (localFileOnClient.equals(destinationFile)) {
							Logger.log(Logger.DEBUG,"SyncrifyClientBase",new StringBuilder("No need to download ").append(destinationFile).append(". Source and target are same.").toString());
							return 3;
						} else {
							copyFileWithLog(localFileOnClient,backupLogWriter, destinationFile);
							Logger.log(Logger.DEBUG,"SyncrifyClientBase",new StringBuilder("No need to download ").append(destinationFile).append(". Copying from local drive.").toString());
							return 1;
						}
					}
				} else {
					String relativePathOnServer = aServerFile.getRelativePath();
					restoreFile(oneProfile, localFileOnClient, destinationFile, relativePathOnServer, backupLogWriter, null, oneProfile.getEncryptionKey());
					return 2;
				}
			} else { // Try to download an older version
				FileVersion candidateServerFileWithOlderVersion = VersionClient.findClosestVersion(params.getDateToGoBack(), versions, oneProfile.getTimeZoneOffset());
				if (candidateServerFileWithOlderVersion == null && params.getOptions() == RestoreOptions.COPY_NEWER_FILES) {
					if (params.getDateToGoBack() == 0) {
						if (localFileMatchesWithServer) {
							Logger.log(Logger.DEBUG,"SyncrifyClientBase",new StringBuilder("No need to download ").append(destinationFile).append(". File on server is same as client.").toString());
							return 3;
						} else {
							String relativePathOnServer = aServerFile.getRelativePath();
							restoreFile(oneProfile, localFileOnClient, destinationFile, relativePathOnServer, backupLogWriter, null, oneProfile.getEncryptionKey());
							return 2;
						}
					} else {
						if (localFileOnClient.equals(destinationFile)) {
							Logger.log(Logger.ERROR,this,new StringBuilder("BUG: Source and destination files are same when restoring a folder. ").append(localFileOnClient).toString());
							return 0;
						} else {
							copyFileWithLog(localFileOnClient, backupLogWriter, destinationFile);
							return 1;
						}
					}
				} else {				
					// Versions is non-empty in this branch, so a null candidate always ends here
					// with 3 and the file left as it is.
					if (candidateServerFileWithOlderVersion == null && versions.size() > 0) {
						Logger.log(Logger.DEBUG,this,new StringBuilder("No need to download ").append(destinationFile).append(". Versions are available but none have an older date than desired value").toString());
						return 3;
					} else if (candidateServerFileWithOlderVersion == null && params.isRestoreFolderChanged()) {
						if (localFileMatchesWithServer) {
							copyFileWithLog(localFileOnClient,backupLogWriter, destinationFile);
							return 1;
						} else {
							String relativePathOnServer = aServerFile.getRelativePath();
							restoreFile(oneProfile, localFileOnClient, destinationFile, relativePathOnServer, backupLogWriter, null, oneProfile.getEncryptionKey());
							return 2;
						}
					} else if (candidateServerFileWithOlderVersion == null) {		
						return 3;
					} else { // Tell server to rebuild the older version and download it
						Logger.log(Logger.DEBUG,"SyncrifyClientBase", new StringBuilder("Asking server to build an older version for ").append(localFileOnClient).toString());
						// The server first rebuilds the chosen version. The download then names it
						// by the version prefix plus the file name, in the same server folder.
						if (aServerFile.download(candidateServerFileWithOlderVersion.getVersionId())) {
							Logger.log(Logger.DEBUG,"SyncrifyClientBase",localFileOnClient + " was built on server. Will now download it.");
							File rebuiltFile = new File(aServerFile.getRelativePath());
							boolean downloaded = restoreAndDecrypt(oneProfile, localFileOnClient, destinationFile, new File(rebuiltFile.getParentFile(), new StringBuilder(String.valueOf(FileVersion.getFilePrefix(candidateServerFileWithOlderVersion.getVersionId()))).append(rebuiltFile.getName()).toString()).getPath(),backupLogWriter, oneProfile.getEncryptionKey());
							if (! downloaded) {
								BackupLogEntry warning =  new BackupLogEntry(destinationFile.getAbsolutePath(), 6, 0L);
								warning.writeTo(backupLogWriter, transferStats);
							}
							// The version is marked restored only after a successful download. A
							// failed download has already written a status-6 warning.
							if (downloaded) {
								aServerFile.cleanup(candidateServerFileWithOlderVersion.getVersionId());
								return 2;
							}
							Logger.log(Logger.ERROR,this,new StringBuilder("Unable to download an older version for ").append(localFileOnClient).append(", which was rebuilt on the server.").toString());
							return 0;
						} else {
							Logger.log(Logger.ERROR,this, new StringBuilder("Unable to rebuild version ").append(candidateServerFileWithOlderVersion.getVersionId()).append(" of ").append(destinationFile).toString());
							return 0;
						}
					}
				}
			} 
		} catch (IOException aio) {
			// Any IOException counts as a failed restore: a warning is written and 0 is returned.
			BackupLogEntry warning =  new BackupLogEntry(destinationFile.getAbsolutePath(), 6, 0L);
			warning.writeTo(backupLogWriter, transferStats);
			return 0;
		}
	}

	/**
	 * Encrypts to a sibling "<name>.encrypted", moves the original to "<name>.original", then
	 * moves the encrypted copy onto the original name. For "a.txt" the two extra files are
	 * "a.txt.encrypted" and "a.txt.original".
	 */
	private boolean encryptFileInPlace(File fileOnClientToRestore, String encryptionPassword, DataOutputStream backupLogWriter) {						
		FileEncryptor worker = new FileEncryptor();
		try {				
			String originalFileName = fileOnClientToRestore.getAbsolutePath(); 			
			File temporaryFile = new File(new StringBuilder(String.valueOf(originalFileName)).append(".encrypted").toString());
			// Captured before any rename, because the file that ends up under the original name is
			// the newly written encrypted one.
			long lastModifiedDateForOriginalFile = fileOnClientToRestore.lastModified();
			statusListener.displayStatus(Messages.getInstance().get("STS_ENCRYPTING", fileOnClientToRestore.getName()));
			worker.process(fileOnClientToRestore,  temporaryFile, encryptionPassword, true);

			File fileWithOriginalExtension = new File(new StringBuilder(String.valueOf(originalFileName)).append(".original").toString());
			// A leftover ".original" is removed so the rename below has a free target. The result
			// of delete is not checked.
			if (fileWithOriginalExtension.exists()) {
				fileWithOriginalExtension.delete();
			}

			// Rename the original file				
			if (! fileOnClientToRestore.renameTo(fileWithOriginalExtension)) {
				Logger.log(Logger.ERROR,this,new StringBuilder("Unable to rename ").append(fileOnClientToRestore.getName()).toString());
				BackupLogEntry warning =  new BackupLogEntry(Messages.getInstance().get("ERROR_UNABLE_TO_RENAME", fileOnClientToRestore.getAbsolutePath()), 6, 0L);
				warning.writeTo(backupLogWriter, transferStats);
				return false; 
			}				
			// If this rename fails, the plain data sits under ".original" and the encrypted data
			// under ".encrypted", with nothing under the original name.
			if (! temporaryFile.renameTo(new File(originalFileName))) {
				Logger.log(Logger.ERROR,this,new StringBuilder("Unable to rename ").append(temporaryFile.getAbsolutePath()).append(" to ").append(originalFileName).append(". You will have to manually rename this file.").toString());	
				BackupLogEntry warning =  new BackupLogEntry(Messages.getInstance().get("ERROR_UNABLE_TO_RENAME", fileOnClientToRestore.getAbsolutePath()), 6, 0L);
				warning.writeTo(backupLogWriter, transferStats);
				return false;
			}
			// Restore the original last modified date.
			fileOnClientToRestore = new File(originalFileName);
			fileOnClientToRestore.setLastModified(lastModifiedDateForOriginalFile);
			return true;
		} catch (Throwable t) {
			Logger.log(Logger.ERROR,this,new StringBuilder("Unable to encrypt ").append(fileOnClientToRestore.getName()).append(". ERROR: ").append(t.getMessage()).toString());	
			BackupLogEntry warning =  new BackupLogEntry(Messages.getInstance().get("ERROR_UNABLE_TO_ENCRYPT", fileOnClientToRestore.getAbsolutePath(), t.getMessage()), 6, 0L);
			warning.writeTo(backupLogWriter, transferStats);
			return false;
		}			
	}

	/* Tells the server that a batch has ended. */
	public final boolean endBatchJob(int jobType, int jobNumber, String remoteServer, long totalBytesTransferred, String userEmail, String profileName) {		
		String url = buildBrowseUrl(remoteServer);
		try {															
			Logger.log(Logger.DEBUG,"SyncrifyClientBase",new StringBuilder("Ending batch: JobNumber: ").append(jobNumber).append(", Remote Server: ").append(remoteServer).append(", total bytes: ").append(totalBytesTransferred).toString());						
			URLConnection servletConnection = openConnection(url, 600000); // Read Timeout = 10 minutes
			OutputStream output = servletConnection.getOutputStream();
			TransferInfo jobEndHeader = new TransferInfo(jobNumber);
			jobEndHeader.setSize(totalBytesTransferred);
			jobEndHeader.setToken(userEmail);
			jobEndHeader.setName(profileName);
			jobEndHeader.setProtocolNumber(jobType);
			jobEndHeader.send(output);
			Logger.log(Logger.DEBUG,"SyncrifyClientBase","Data sent for to server for job end");
			InputStream input;
			// True is returned only after the server's reply has been read. A parse failure is
			// handled by the VelroniaException handler.
			ProtocolMessage.read((input = servletConnection.getInputStream()));
			output.close();
			input.close();
			Logger.log(Logger.DEBUG,"SyncrifyClientBase","Job ended successfully");
			return true;
		} catch (ConnectException ce) {
			jobState = 0;
			errorMessage = Messages.getInstance().get("ERROR_UNABLE_TO_CONNECT_FIREWALL", remoteServer);
			setMessage(3,errorMessage);
			return false;
		} catch (MalformedURLException mue) {
			errorMessage = Messages.getInstance().get("ERROR_UNABLE_TO_CONNECT_SHOW_ERROR", mue.getMessage());
			jobState = 0;
			updateProgress();
			Logger.log(Logger.ERROR,this, "Unable to connect to the server. Cannot send job completion message to server.", mue);
			return false;
		} catch (IOException ie) {
			errorMessage = Messages.getInstance().get("ERROR_UNABLE_TO_CONNECT_SHOW_ERROR", ie.getMessage());
			jobState = 0;
			updateProgress();										
			Logger.log(Logger.ERROR,this, "IOException - Unable to connect to the server. Cannot send job completion message to server.", ie);
			return false;
		} catch (VelroniaException sex) {
			errorMessage = Messages.getInstance().get("ERROR_UNABLE_TO_CONNECT_SHOW_ERROR", sex.getMessage());
			jobState = 0;
			updateProgress();										
			Logger.log(Logger.ERROR,this, "Velronia Exception -Unable to connect to the server. Cannot send job completion message to server.", sex);	
			return false;
		} catch (Throwable t) {
			// Any other Throwable is logged and falls through to return false.
			errorMessage = Messages.getInstance().get("ERROR_UNABLE_TO_CONNECT_SHOW_ERROR", t.getMessage());
			jobState = 0;
			updateProgress();										
			Logger.log(Logger.ERROR,this, "Generic Exception -Unable to connect to the server. Cannot send job completion message to server.", t);	
		}		
		return false;
	}

	/** Fetches the profile stored on the server and adds the folders that are missing from the local profile. */ 
	private void backupProfile(ClientProfile oneProfile) {
		// Runs only when profile sync is enabled and only for standard-type profiles.
		if (ClientConfig.getInstance().isServerToClientDisabled()) {
			return;
		}
		if (oneProfile.isSyncriBoxProfile()) {
			return;
		}

		// Step 1: Fetch the file from the server
		ServerClient sClient = new ServerClient();
		String url = ServerClient.buildOperationUrl(oneProfile.getServerUrlForHost(statusListener.getPreferredHostIndex()), "fpx");
		String profileFileFromServerText;
		// Text of 10 characters or fewer after trimming counts as no profile. This also covers the
		// "100" that fetchProfileFromServer returns when the request fails, which trims to 3
		// characters.
		if ((profileFileFromServerText = fetchProfileFromServer(url, oneProfile.getUserEmail(), oneProfile.getWorkingPassword(), oneProfile.getServerFileName())) == null || profileFileFromServerText.trim().length() <=10) {
			return;
		}

		// Step 2: Convert the string to an object so we can manipulate it.
		ClientProfile serverProfile = new ClientProfile(null);
		if (! serverProfile.loadFromXml(profileFileFromServerText)) {
			return;
		}
		List<BackupJob> includedObjectsOnTheServer = serverProfile.getIncludedObjects();

		// Step 3:  Now update profile so it reflects any new entries on the server.
		BackupJob backupFolder;
		String serverPath;
		boolean updatedWithAdditionofNewEntries = false;

		for (int i=0;i<includedObjectsOnTheServer.size();i++) {					
			backupFolder = includedObjectsOnTheServer.get(i);

			// Step 3.1: Check to see if this path is already available in the user's profile.
			if ((serverPath = backupFolder.getServerPath()) != null && serverPath.length() > 0 && oneProfile.findIncludedByServerPath(serverPath) == null) {
				try {
					sClient = new ServerClient();
					FileStatus sfp = sClient.fetchFileInfo(oneProfile.getServerUrlForHost(statusListener.getPreferredHostIndex()), oneProfile.getProfileName(), oneProfile.getUserEmail(), oneProfile.getWorkingPassword(), oneProfile.getEncryptionKey(), serverPath);
					// A missing path skips the folder, but an IOException while checking does not,
					// so the folder is still added.
					if (sfp == null || sfp.hasError()) {
						continue;
					}
				} catch (IOException ioe) {
					Logger.log(Logger.ERROR, this, new StringBuilder("Unable to see if a path exists on the server. ").append(ioe.getMessage()).toString());
				}

				// Step 3.2: Add the path to the profile.
				String candidateFileName = includedObjectsOnTheServer.get(i).getPath();
				File f;
				// A directory that cannot be created is logged, but the folder is still added to
				// the profile.
				if (! (f = new File(candidateFileName)).exists() && ! f.mkdirs()) {
					Logger.log(Logger.ERROR,this,new StringBuilder("Unable to create directory for: ").append(candidateFileName).toString());
				}

				// The server's BackupJob object itself is added to the local list.
				oneProfile.getIncludedObjects().add(includedObjectsOnTheServer.get(i));						
				updatedWithAdditionofNewEntries = true;
			}
		}			

		// The profile is saved only when at least one folder was added.
		if (updatedWithAdditionofNewEntries) {
			Logger.log(Logger.INFO,this,"Profile on the server add more entries. Saving profile on the client.");
			oneProfile.save(false);
		}		
	}

	/**
	 * Returns the response text, or "100" when the request fails with an IOException.
	 */
	public final String fetchProfileFromServer(String serverUrl, String uid, String pwd, String fileName) {
		String output;					
		try {
			Map<String, String> parameters = new HashMap<String, String> ();
			parameters.put("uid", uid);
			parameters.put("pwd", pwd);		
			parameters.put("fileName", fileName);			
			output = new HttpPoster().post(serverUrl,parameters, "UTF-8");
		} catch (IOException e) {
			Logger.log(Logger.ERROR,this,"Unable to fetch existing profile from the server. Ensure server is running on the other end.");
			output = "100";
		}							
		return output;
	}

	@Override
	public final TransferStats getTransferStats() {
		return transferStats;
	}

	@Override
	public final int getServerBuildNumber () {
		return serverBuildNumber;
	}

	/**
	 * Asks the server for build and feature flags as '|'-separated tokens. Returns null when the
	 * server cannot be reached.
	 */
	public final LicenseInfo fetchServerInfo(String serverUrl) {
		String url = new StringBuilder(String.valueOf(serverUrl)).append("/app?operation=version&st=info").toString();
		try {				
			String v;
			v = new HttpPoster().fetch(url);				
			if (v == null)
				v = "";
			Tokenizer t = new Tokenizer(v.trim(), "|");
			LicenseInfo sInfo = new LicenseInfo();
			// Fewer than three tokens, including an empty or null reply, falls back to the fixed
			// build number 614 with versions reported as unsupported.
			if (t.countTokens() < 3) {
				sInfo.setBuildNumber(614);
				serverBuildNumber = 614;
				sInfo.setVersionsSupported(false);				
			} else if (t.countTokens() >= 3) {				
				try {
					sInfo.setBuildNumber(Integer.parseInt(t.getToken(0)));
					serverBuildNumber = sInfo.getBuildNumber();	
				} catch (NumberFormatException nfe) {
					// A non-numeric build number is only logged, and serverBuildNumber keeps its
					// previous value, which is 433 until a successful call.
					Logger.log(Logger.ERROR, this, new StringBuilder("Invalid build number returned by the server. ").append(nfe.getMessage()).toString());
				}
				t.getToken(1).equals("1");
				sInfo.setVersionsSupported(t.getToken(2).equals("1"));
				sInfo.setEncryptionSupported(t.getOrDefault(3, "0").equals("1"));
												
				// -4 means the license fields are absent and -3 means they are present but not
				// numeric. A failure in either parse resets both to -3. A four-token reply such as
				// "600|1|1|0" gives build 600, versions supported, no encryption and -4 for both
				// license values.
				sInfo.setLicenseExpiry(-4L);				
				sInfo.setLicenseCount(-4);
				if (t.countTokens() >= 5) {
					try {
						sInfo.setLicenseExpiry(Long.parseLong(t.getToken(4)));
						sInfo.setLicenseCount(Integer.parseInt(t.getToken(5)));
					} catch (NumberFormatException nfe) {
						sInfo.setLicenseExpiry(-3L);				
						sInfo.setLicenseCount(-3);
					}
				}
			}
			return sInfo;			
		} catch (IOException e) {
			// On IOException null is returned and serverBuildNumber is left unchanged.
			Logger.log(Logger.ERROR, this, new StringBuilder("Unable to contact server: ").append(serverUrl).append(". ").append(e.getMessage()).toString());
		}
		return null;
	}
	
	@Override
	public final int getLimit() {
		return transferStats.filesProcessed;
	}

	public final long getBytesTransferred() {  
		return transferStats.bytesTransferred;
	}
		
	/**
	 * Sums getSize over the list, and an empty list gives 0.
	 */
	private static long sumBytes (List<BackupLogEntry> backupLogFiles) {
		long bytesTransferred = 0;
		for (int i=0;i<backupLogFiles.size();i++) {
			bytesTransferred += backupLogFiles.get(i).getTransferredByteCount();
		}
		return bytesTransferred;
	}	

	/**
	 * Reads the server's file list from the response's temp file and hands each entry to
	 * processDataHolder.
	 */
	private void processFileList(BackupJob2 bdHolder, FileHolderList folderResponse) throws FileNotFoundException, IOException {
		File fTempFile = folderResponse.getTempFile();
		DataInputStream fListFromServer =  new DataInputStream(new BufferedInputStream(new FileInputStream(fTempFile)));
		// The loop is bounded by the count in the response, not by end of file. Running out of
		// data early stops it through EOFException.
		totalFileCount = folderResponse.getFileCount();		
		jobState = 5;
		FileStatusEntry dataHolder;
		
		for (int i=0;i<totalFileCount;i++) {
			if (isAbortRequested()) {
				break;
			}
			// Once serverRejected is set, one status-6 warning carrying errorMessage is written
			// and the loop ends.
			if (!serverRejected) {
				try {
					String fileOnServer = fListFromServer.readUTF();
					if (fileOnServer == null) {
						Logger.log(Logger.WARN,this,"Encountered a null line while reading file list from server. Will skip it.");
						continue; // for
					}
					dataHolder = new FileStatusEntry();
					dataHolder.parseLine(fileOnServer);							
				} catch (EOFException eofe) {						
					Logger.log(Logger.WARN,this,"Reading temp file ended prematurely while reading file list from server.");
					break;
				}

				processFile(bdHolder, dataHolder);		
			} else {							
				BackupLogEntry errorLogHolder = new BackupLogEntry();						

				errorLogHolder.setAbsFileName(errorMessage);
				errorLogHolder.setBackupType(6);
				errorLogHolder.setTransferredByteCount(0L);
				errorLogHolder.writeTo(bdHolder.getLogWriter(), transferStats);
				break;
			}
		}
		// The temp file is closed and deleted after the loop on normal exit.
		fListFromServer.close();			
		fTempFile.delete();
	}
		
	@Override
	public final boolean isCancelled() {
		// Reports serverRejected, not cancelRequested, so a server rejection is what callers see
		// as cancellation.
		return serverRejected;
	}

	@Override
	public final void addMatchingFiles(int increaseBy, boolean updateView) {
		// processedCount accumulates the increments before the progress display is refreshed.
		processedCount += increaseBy;
		updateProgress();
	}
	
	@Override
	public final synchronized void incrementThreadCount() {
		// The listener may be unset, in which case only BackupStatus is notified.
		if (statusListener != null) {
			statusListener.incrementThreadCount();
		}
		BackupStatus.getInstance().notifyWorkStarted();
	}

    private long				lastAbortCheck			= 0;
    private long				lastBatchTime	= 0;
    /**
     * Server timeout in minutes. Zero or below disables the timeout check.
     */
    private int					serverTimeoutMinutes		= -1;

    @Override
    public final boolean isAbortRequested()
    {

	boolean b = false;

	if (BackupStatus.getInstance().isAbortRequested())
	{
	    Logger.log(Logger.INFO, this, "Session aborted from monitoring server");
	    return true;
	}

	// Check for .abort file
	if (currentProfile != null && System.currentTimeMillis() - lastAbortCheck > 10000)
	{
	    // The timestamp is updated before the file check, so the disk is probed at most once every
	    // 10 seconds.
	    lastAbortCheck = System.currentTimeMillis();
	    File file = new File(ClientEnvironment.getInstance().getConfigFolder(), currentProfile.getProfileName() + ".abort");
	    if (file.exists())
	    {
		// The abort only takes effect when the file could be deleted, so one .abort file triggers
		// it once.
		if (file.delete())
		{
		    b = true;
		    BackupStatus.getInstance().setAborted(true);
		}
	    }
	}
	if (b)
	{
	    Logger.log( Logger.INFO, this, "Backup aborted using .abort file.");
	    return true;
	}

	if (serverTimeoutMinutes > 0)
	{
	    // Example: 5 aborts once no batch arrived for 300000 ms. A
	    // lastBatchTime of 0 means no batch yet and never times out.
	    if (lastBatchTime > 0 && (lastBatchTime + 60000L * serverTimeoutMinutes) < System.currentTimeMillis())
	    {
		Logger.log( Logger.INFO, this, "Aborting job due to server timeout");
		return true;
	    }
	}

	if (this.statusListener != null)
	    return statusListener.isBackupAborted();

	return false;
    }

    /**
     * Returns true if the relative path, resolved against the base folder, stays inside that folder.
     */
    private static boolean isInsideFolder(File base, String relPath)
    {
	try
	{
	    // normalize() folds "..", so a relative path like "a/../../x" resolves outside the base
	    // and is caught. Path.startsWith compares whole name elements, so "/data2" is not inside
	    // "/data".
	    Path basePath = base.toPath().toAbsolutePath().normalize();
	    Path target = new File( base, relPath).toPath().toAbsolutePath().normalize();
	    return target.startsWith( basePath);
	}
	catch (InvalidPathException e)
	{
	    // A path the platform cannot parse is treated as outside the folder.
	    return false;
	}
    }

    private static boolean isExcluded(File file, List<String> list, String selFilter)
    {
	if (BaseHttpClient.isSystemMetadataFile(file.getName()))
	    return true;

	// With no exclusion list and a blank filter, only names ignored by AddressUtils are excluded.
	if ((list != null && list.size() != 0) || ((selFilter != null && selFilter.trim().length() != 0)))
	{
	    String filePath = file.getAbsolutePath();

	    if (list != null)
		for (int i = 0; i < list.size(); i++)
		{
		    String str = list.get(i);

		    // A pattern ending with the separator matches everything below it;
		    // otherwise it matches the path itself or anything below it.

		    if (str.endsWith(FileUtils.fileSeparator))
		    {
			if (filePath.startsWith(str))
			{
			    return true;
			}
		    }
		    else if (filePath.startsWith(str + FileUtils.fileSeparator))
		    {
			// The separator is appended so that a pattern "/data/foo" does not match
			// "/data/foobar".
			return true;
		    }
		    else if (filePath.equals(str))
		    {
			return true;
		    }
		}
	    if (selFilter != null && selFilter.length() > 0)
	    {
		// The filter is applied to the parent folder and name. A rejected name counts as excluded.
		FileNameFilter f = new FilterParser().parse( selFilter, 1);
		if (!f.accept(file.getParentFile(), file.getName()))
		{
		    return true;
		}
	    }
	    return false;
	}
	else
	    return false;
    }

    @Override
    public final boolean isLocalCacheCheckEnabled()
    {
	return folderCacheEnabled;
    }

    @Override
    public final void setMessage(int type, String message)
    {
	if (showStatus && type == 1)
	{
	    statusListener.displayStatus( message);
	}

	// Types 2 and above always reach the listener. Type 1 appears only when showStatus is on.
	if (type >= 2)
	{
	    statusListener.displayStatus( message);
	}

	if (type == 3)
	    Logger.log( Logger.ERROR, this, message);
	if (type == 4)
	    Logger.log( Logger.ERROR, this, message);
    }

    /**
     * <p>
     * Updates the progress indicator.
     * </p>
     *  
     */
    private void updateProgress()
    {
	if (jobState == 2)
	{
	    statusListener.updatePercentComplete( 1);
	} else if (jobState == 3)
	{
	    statusListener.updatePercentComplete( 3);
	} else if (jobState == 4)
	{
	    statusListener.updatePercentComplete( 5);
	}
	
	else if (jobState == 5)
	{
	    if (processedCount == 0)							// beginning of job
		statusListener.updatePercentComplete( 6);
	    else if (processedCount == totalFileCount)
		statusListener.updatePercentComplete( 100);
	    else
	    {
		// Guards the division when the file total is unknown or zero.
		if (totalFileCount <= 0) return; // division by zero

		int percent = ((processedCount * 100) / totalFileCount);
		// Raw percent is squeezed into 6..100, because 0..5 are used by the earlier job states.
		// Example: 50 of 200 files gives 25, then 25 * 94 / 100 + 6 = 29.
		percent = ((percent * 94) / 100) + 6; // scale into the range 6..100
		
		statusListener.updatePercentComplete( percent);
	    }
	}
	else if (jobState == 0)
	    statusListener.displayError( errorMessage);
    }

    /**
     * Tells the local job monitor that a job started or ended; gives up after five failed attempts.
     */
    private void notifyJobMonitor(int jobNo, ClientProfile bp, boolean start, int trial)
    {
	while (true)
	{
	    if (OsUtils.isLinux()) break;

	    if (bp.isSyncriBoxProfile()) return;

	    if (System.getProperty("disable.messages.to.jobMonitor", "false").equals("true"))
		return;

	    if (trial >= 5)
	    {
		Logger.log( Logger.ERROR, this, "Unable to communicate with local job monitor 5 consecutive times. Giving up.");
		break;
	    }

	    String url = bp.getServerUrlForHost( statusListener.getPreferredHostIndex());
	    JobStatusMessage hb = new JobStatusMessage( start, jobNo, bp.getUserEmail(), url, bp.getProfileName());
	    UdpMessenger jobMonitorClient = new UdpMessenger();
	    boolean b = false;
	    try
	    {
		hb = jobMonitorClient.sendMessage( hb, 3000, true);

		// A null reply ends the loop without retrying.
		if (hb == null)
		    break;

		// Success requires both status 0 and a message beginning with "Ok ". Anything else is
		// logged and retried.
		if (hb.getPercentComplete() == 0 && hb.getMessage().startsWith( "Ok "))
		{
		    BackupStatus.getInstance().setMonitored(true, jobNo, bp.getProfileName());
		    b = true;
		}
		else
		{
		    if (start)
		        Logger.log(Logger.INFO, this, "Undesired server response: "
			            + hb.toString());
		    else
		        Logger.log(Logger.DEBUG, "SyncrifyClientBase", "Undesired server response: "
			            + hb.toString());
		}
	    }
	    catch (Throwable e)
	    {
		if (start)
		    Logger.log(Logger.WARN, this, "Unable to communicate with local job monitor. " + e.getMessage());
		else
		    Logger.log(Logger.DEBUG, "SyncrifyClientBase", "Unable to communicate with local job monitor. "
		            + e.getMessage());
	    }

	    if( b)
		break;

	    // Only failed attempts advance the counter. Starting from 0 this allows at most five
	    // sends.
	    trial++;
	}
    }

    private long patchFile(int jobNumber, boolean zipIt, File clientSrcFile, File tmpServerFile, String url, SyncResponse blr, long syncToken, File logFileName)
	    throws IOException
    {
	RsyncDelta csUtils = new RsyncDelta();
	int blockSize = blr.getFlags();
	ChecksumBlock[] blocks = blr.getBlocks();

	csUtils.setStatus( FileEntryRegistry.getInstance().addEntry(tmpServerFile));
	if (blocks == null)
	    setMessage( 3, Messages.getInstance().getString("ERROR_INVALID_BLOCKS"));
	if (Logger.isDebugEnabled("SyncrifyClientBase"))
	    Logger.log( Logger.DEBUG, "SyncrifyClientBase", "Block size for " + clientSrcFile.getName() + ": " + blockSize + ", total blocks: " + blocks.length);

	long startTime = System.currentTimeMillis();
	long totalLength = -1;
	Logger.log( Logger.DEBUG, "SyncrifyClientBase", "Check if append is applicable.");
	// 1 means the data was appended and no block matching is needed. 2 means the transfer gave up,
	// and -1 is returned.
	int appendResult = sendFileWithDelta( jobNumber, zipIt, tmpServerFile, url, blr, syncToken, logFileName);
	if (appendResult == 1)
	{
	    // Only the appended tail is reported. Example: a 10 MB local file against an 8 MB remote
	    // copy reports 2 MB.
	    totalLength = tmpServerFile.length() - blr.getLength();
	    if (showStatus)
	    {
		long endTime = System.currentTimeMillis();
		setMessage( 1, Messages.getInstance().getString("STS_FILE_APPENDED", FileUtils.formatDuration(endTime - startTime), totalLength));
	    }

	    FileEntryRegistry.getInstance().removeEntry( tmpServerFile);
	    return totalLength;
	}
	else if (appendResult == 2)
	    return -1;

	Logger.log( Logger.DEBUG, "SyncrifyClientBase", "Will match blocks for " + clientSrcFile.getAbsolutePath());

	Map<Integer, List<SyncBlock>> sums = csUtils.indexByChecksum( blocks);

	List<SyncBlock> list = RsyncDelta.flattenAndSort( sums, (byte) 3);
	startTime = System.currentTimeMillis();
	int pinglevel = 3;

	final String sourceFileNameOnClient = logFileName.getName();

	ProgressListener matchListener = new ProgressListener()
	{
	    @Override
	    public void onProgress(int totalSize, int processed)
	    {
		if (totalSize > 0 && processed > 0)
		{
		    if (showStatus)
		    {
			int percent = (processed * 100 / totalSize);
			String message = Messages.getInstance().getString( "STS_MATCHING_BLOCKS_FOR", sourceFileNameOnClient, percent);
			setMessage( 1, message);
		    }
		}
	    }
	};

	    ServerPinger stp = null;
	    // The pinger keeps the server session alive during long matching. It is only used for
	    // server builds above 492, which the default of 433 does not reach.
	    if (serverBuildNumber > 492)
	    {
		stp = new ServerPinger( jobNumber, syncToken, url); // ping the server while blocks are being matched
		stp.start();
		Logger.log( Logger.DEBUG, "SyncrifyClientBase", "Pinging the server during matching process.");
	    }
	    
	try
	{
	    // progress is reported only for files larger than 70 MB
	    Logger.log( Logger.DEBUG, "SyncrifyClientBase", "Searching blocks on client.");
	    // 73400320 is 70 * 1024 * 1024. Smaller files get no progress listener.
	    csUtils.findMatches( tmpServerFile, sums, blockSize, tmpServerFile.length() > 73400320L ? matchListener : null, blocks.length, false, true);
	    // pinglevel records the stage reached for the error log: 3 matching, 4 matched, 5 chunked
	    // delta upload, 6 single-request upload.
	    pinglevel = 4;
	    long endTime = System.currentTimeMillis();

	    if (showStatus)
		setMessage( 1, Messages.getInstance().getString("STS_MATCHING_DONE", FileUtils.formatDuration(endTime - startTime)));

	    if (Logger.isDebugEnabled( "SyncrifyClientBase"))
		Logger.log( Logger.DEBUG, "SyncrifyClientBase", "Matching complete for " + logFileName);

	    startTime = System.currentTimeMillis();
	    long uploaded = 0;
	    // Files above the single-upload limit are written to a delta file and sent in chunks.
	    // Smaller ones stream the patch in one request.
	    if (tmpServerFile.length() > PartialDataChunk.maxChunkSize)
	    {
		pinglevel = 5;
		Logger.log( Logger.DEBUG, "SyncrifyClientBase", "Uploading patch file in multiple attempts");
		uploaded = uploadDeltaFile( jobNumber, zipIt, tmpServerFile, url, syncToken, csUtils, blockSize, sums, list, logFileName);
	    }
	    else
	    {
		pinglevel = 6;
		Logger.log( Logger.DEBUG, "SyncrifyClientBase", "Uploading patch file in single attempt");
		uploaded = uploadPatch( jobNumber, clientSrcFile, tmpServerFile, url, syncToken, csUtils, blockSize, sums, list);
	    }

	    Logger.log( Logger.DEBUG, "SyncrifyClientBase", "Patch uploaded.");

	    FileEntryRegistry.getInstance().removeEntry( tmpServerFile);

	    long finishTime = System.currentTimeMillis();

	    if (showStatus)
		setMessage( 1, Messages.getInstance().getString("STS_MERGING_DONE", FileUtils.formatDuration(finishTime - startTime), uploaded));

	    return uploaded;
	}
	catch (IOException ioe)
	{
	    // Abort, in case of IOExceptions, don't continue with the backup.
	    Logger.log( Logger.ERROR, "SyncrifyClientBase", "Error while patching " + logFileName + ". SyncToken: " + syncToken + ", state: " + pinglevel + ". " + ioe.getMessage());
	    throw ioe;
	}
	finally
	{
	    // Stopping in finally ensures the pinger never outlives the patch, including when an
	    // IOException is rethrown.
	    if (stp != null)
	        stp.stop();
	    Logger.log( Logger.DEBUG, "SyncrifyClientBase", "Pinger stopped after patching.");
	    FileEntryRegistry.getInstance().removeEntry( tmpServerFile);
	}
    }

    private long uploadDeltaFile(int jobNumber, boolean zipIt, File clientSrcFile, String url, long syncToken, RsyncDelta csUtils, int blockSize,
	    Map<Integer, List<SyncBlock>> map, List<SyncBlock> list, File logFileName) throws FileNotFoundException, MalformedURLException, IOException
    {
	if (isAbortRequested()) return 0;
	
	long totalSent = 0;
	File delta = TempFileManager.getInstance().createTempFile( "delta");
	csUtils.generateDelta( clientSrcFile, delta, map, list, blockSize, null);

	long deltaFileSize = delta.length();
	// The reported byte count is the delta size, not the size of the source file.
	totalSent += deltaFileSize;
	Logger.log( Logger.DEBUG, "SyncrifyClientBase", "Uploading delta file. Size: " + delta.length());
	int result = 0;
	try
	{
	    result = sendChunkedFile( jobNumber, zipIt, logFileName, delta, url, syncToken, deltaFileSize, 6, 0L);
	}
	catch (IOException ioe)
	{
	    Logger.log( Logger.ERROR, "SyncrifyClientBase", "Unable to upload delta file for " + logFileName + ". DeltaSize: " + FileUtils.formatByteSize( deltaFileSize) + ", syncToken: " + syncToken);
	    throw ioe;
	}

	delta.delete();

	// Result 2 or 3 from the chunked send is reported to the caller as -1.
	if (result == 2 || result == 3)
	{
	    return -1;
	}

	return totalSent;
    }

    private long uploadPatch(int jobNumber, final File clientSrcFile, File tmpServerFile, String url, long syncToken, RsyncDelta csUtils, int blockSize,
	    Map<Integer, List<SyncBlock>> map, List<SyncBlock> list) throws FileNotFoundException, MalformedURLException, IOException
    {
	if (isAbortRequested()) return 0;
	
	RandomAccessFile rafOnServer = new RandomAccessFile( tmpServerFile, "r");

	// One request carries the whole patch, hence the one-day timeout.
	URLConnection conn = openConnection( url, 24 * 60 * 60 * 1000); // 1 day

	OutputStream ostr = conn.getOutputStream();
	DeltaUploadCommand uh = new DeltaUploadCommand( jobNumber, syncToken);
	uh.send( ostr);

	// 12 bytes of header: job number and sync token
	long totalSent = 12L + csUtils.writeDelta( clientSrcFile.lastModified(), rafOnServer, ostr, list, tmpServerFile.length(), null);
	// The response is read only after the entire patch has been written to the output stream.
	InputStream istr = conn.getInputStream();

	try
	{
	    ProtocolMessage response = ProtocolMessage.read( istr);
	    // Type 16 means busy. Polling returns the first non-busy reply, or the last busy reply if
	    // the polling thread was interrupted.
	    if (response.getOperationCode() == 16)
	    {
		// Keep polling the server while it reports busy.

		response = this.pollServerResponse( url, jobNumber);
	    }

	    if (response.getOperationCode() == 1)
	    {
		ErrorResponse er = (ErrorResponse) response;
		setMessage( 3, er.getMessage());
		// Error code 3 marks the whole job as rejected but keeps the byte count. Other errors
		// report -1.
		if (er.getStatus() == 3)
		{
		    errorMessage = er.getMessage();
		    this.serverRejected = true;
		}
		else
		    totalSent = -1;
	    }
	    else if (response.getOperationCode() == 5)
	    {
		// Log the received messages to the activity pane.
		String msgs = ((StringResponse) response).getMessage();
		if (msgs != null && msgs.length() > 0)
		    setMessage( 1, msgs);
	    }
	    else
	    {
		setMessage( 3, Messages.getInstance().getString("ERROR_INVALID_RESPONSE_FROM_SRVR"));
	    }
	}
	catch (VelroniaException rpe)
	{
	    // A ten-hour polling timeout arrives here as a VelroniaException and is only logged.
	    setMessage( 3, rpe.getMessage());
	}

	ostr.close();
	istr.close();
	rafOnServer.close();
	return totalSent;
    }

    @Override
    public final int processFile(BackupJob2 bdHolder, FileStatusEntry dataHolder)
    {
	// 0 = continue, 1 = aborted, 2 = failed
	int result = 0;

	// The lock file is refreshed unless the property is set to any value.
	if (System.getProperty("do.not.update.lock.file", "MISSING").equals("MISSING"))
	    bdHolder.getProfile().touchLockFile();

	// The entry for the backup root itself is only logged. It is not counted and does not touch
	// progress.
	if (this.rwpData != null && dataHolder.getPath().equals(this.rwpData.name))
	{
	    Logger.log(Logger.INFO, this, "Actual folder to backup: " + bdHolder.getFolderToBackup() + ", Reporting: "
		        + bdHolder.getReportFile());
	}
	else
	{
	    BackupStatus.getInstance().setCurrentFile( dataHolder.getPath());
	    BackupStatus.getInstance().pulse();

	    if (Logger.isDebugEnabled("SyncrifyClientBase"))
		Logger.log( Logger.DEBUG, "SyncrifyClientBase", "Processing: " + bdHolder.getReportFile() + " - " + dataHolder.getPath() + " [" + dataHolder.getStatusText() + "] ");

	    File cand = new File( bdHolder.getReportFile(), dataHolder.getPath());

	    // Folders reported as missing on the server are never treated as excluded.
	    boolean skipFolder = (cand.isDirectory() && dataHolder.getStatus() == 6);

	    // Both roots are checked because the entry is later resolved against the reporting folder
	    // for restores and deletes and against the source folder for uploads. A path is rejected
	    // as failed if it escapes either one.
	    if (!isInsideFolder( bdHolder.getReportFile(), dataHolder.getPath()) || !isInsideFolder( bdHolder.getFolderToBackup(), dataHolder.getPath()))
	    {
		Logger.log( Logger.ERROR, this, dataHolder.getPath() + " points outside of " + bdHolder.getReportFile().getAbsolutePath() + " and is ignored.");
		result = 2;
	    }
	    else if (!skipFolder && isExcluded( cand, bdHolder.getExcludedFiles(), bdHolder.getSelectionFilter()))
	    {
		// excluded: only counted below
	    }
	    else if (dataHolder.getStatus() == 1)
	    {
		if (showStatus)
		    setMessage( 1, Messages.getInstance().getString( "STS_MATCHED", bdHolder.getFolderToBackup().getAbsolutePath()));
		// Log cached files in backup log, which would otherwise not appear in backup log.
		dataHolder.getPath();
		BackupLogEntry be = new BackupLogEntry( dataHolder.getPath(), 2, 0L);
		be.writeTo( bdHolder.getLogWriter(), this.transferStats);
		this.transferStats.byteCount += be.getTransferredByteCount();
		this.statusListener.fileProcessed( bdHolder.getReportFile().getAbsolutePath(), dataHolder.getStatus(), 0L);
	    }
	    else if (dataHolder.getStatus() == 4)
	    {
		if (showStatus)
		    setMessage( 1, Messages.getInstance().getString( "STS_DELETING", dataHolder.getPath()));
		dataHolder.getPath();
		BackupLogEntry be = new BackupLogEntry( cand.getAbsolutePath(), 4, 0L);
		be.writeTo( bdHolder.getLogWriter(), this.transferStats);
		this.transferStats.byteCount += be.getTransferredByteCount();
		this.statusListener.fileProcessed( bdHolder.getReportFile().getAbsolutePath(), dataHolder.getStatus(), 0L);
		this.transferStats.fileCount++;
	    }
	    else if (dataHolder.getStatus() == 0)
	    {
		Logger.log( Logger.ERROR, this, dataHolder.getPath() + " is not considered a valid file name on the server. One possible reason for such error is an OS mismatch.");
	    }
	    else if (dataHolder.getStatus() == 5)
	    {
		long len = restoreWithPatching( bdHolder, cand, new File( bdHolder.getReportFile(), dataHolder.getPath()), bdHolder.getLogWriter());
		// A restored length of zero counts as a failure, the same as a negative one.
		result = len > 0 ? 0 : 2;

		if (len > 0)
		    this.transferStats.byteCount += len;
		this.statusListener.fileProcessed( cand.getAbsolutePath(), dataHolder.getStatus(), len);
		this.transferStats.fileCount++;
	    }
	    // Folder does not exist on server
	    else if (dataHolder.getStatus() == 6)
	    {
		if (bdHolder.getProfile().isDeleteFromServer())
		{
		    if (cand.isDirectory())
			GenericUtils.deleteFolder( cand);
		    else
			cand.delete();
		    Logger.log( Logger.DEBUG, "SyncrifyClientBase", "Deleting " + cand.getAbsolutePath() + ". Someone other machine deleted this file. TWS is on with delete option");
		    BackupLogEntry be = new BackupLogEntry( cand.getAbsolutePath(), 4, 0L);
		    be.writeTo( bdHolder.getLogWriter(), this.transferStats);
		    this.transferStats.fileCount++;
		}
	    }
	    else
	    {
		Logger.log( Logger.DEBUG, "SyncrifyClientBase", "Data holder: " + dataHolder.getStatus());
		if (showStatus)
		    setMessage( 1, Messages.getInstance().getString( "STS_TRANSFERRING", dataHolder.getPath()));

		dataHolder.getPath();
		cand = new File( bdHolder.getFolderToBackup(), dataHolder.getPath());
		boolean b = backupCandidateFile( bdHolder, cand, dataHolder.getStatus() != 3);
		result = b ? 0 : 2;

		Logger.log( Logger.DEBUG, "SyncrifyClientBase", "Done remote copying file");

		this.transferStats.fileCount++;
	    }

	    // Every entry except the root folder entry advances the count, including excluded,
	    // rejected and failed ones, so the percentage reaches 100 when the list is exhausted.
	    this.processedCount++;

	    updateProgress();

	    // A pending abort overrides whatever result the entry produced.
	    if (isAbortRequested())
		result = 1;
	}

	// Result stays 0 for excluded entries and for the root folder entry, so they also reach this
	// delete check. An abort (result 1) or failure (result 2) skips it.
	if (result == 0 && bdHolder.getBackupType() == 0 && bdHolder.getProfile().isDeleteFilesAfterBackup())
	{
	    File localFile = new File(bdHolder.getReportFile(), dataHolder.getPath());
	    deleteIfMd5Matches(bdHolder.getRemoteServer(), bdHolder.getProfileName(), bdHolder.getUid(), bdHolder.getPassword(),
		    bdHolder.getEncryptionPassword(), bdHolder.getServerPath(),
		    bdHolder.getReportFile().getAbsolutePath(), localFile, bdHolder.getMd5OfEncryptedFile());
	}

	return result;
    }

    /**
     * Polls the server every 15 seconds while it reports that it is busy, for at most 10 hours.
     */
    private ProtocolMessage pollServerResponse(String url, int jobNumber) throws IOException, VelroniaException
    {
	ProtocolMessage response;
	InputStream istr;
	int statusCount = 0;
	URLConnection conn;
	OutputStream ostr;
	// The ten-hour limit is checked after each 15 s sleep, allowing about 2400 polls.
	long timeSleeping = System.currentTimeMillis(); // start

	do
	{
	    // Each poll opens a fresh connection with its own 10-minute timeout.
	    conn = openConnection( url, 10 * 60 * 1000);
	    ostr = conn.getOutputStream();
	    AsyncPollingResponse sendMyRequest = new AsyncPollingResponse( jobNumber, 0L);
	    sendMyRequest.setProtocol( 6);
	    sendMyRequest.send( ostr);
	    istr = conn.getInputStream();
	    response = ProtocolMessage.read( istr);
	    ostr.close();
	    istr.close();

	    if (response.getOperationCode() != 16)
		return response;

	    if (this.statusListener != null)
	    {
		statusCount++;
		this.statusListener.displayStatus( Messages.getInstance().getString("STS_WAITING_FOR_RESPONSE"));
		BackupStatus.getInstance().setStatus( ((AsyncPollingResponse) response).getFileName() + " - " + statusCount);
	    }

	    try
	    {
		Thread.sleep( 15000);
	    }
	    catch (InterruptedException e)
	    {
		// On interrupt the last busy response is returned as is, so the caller sees type 16.
		return response;
	    }
	}
	while (System.currentTimeMillis() <= (timeSleeping + (10 * 60 * 60 * 1000))); // 10 hours

	throw new VelroniaException( "Waited for server response for 10 hours. Timing out.");
    }

	
	private final SyncTally pullFiles(int jobNumber, int level, String rootURL, ClientProfile profile, File rootFolder, File localFolder, RestoreOptions restoreParams, 
			DataOutputStream dosBackupLog, FilenameFilter fnf) {

		BackupJob bf;
		File currentFile; 
		HttpURLConnection hpc;
		ServerClient sc						= new ServerClient();
		// A blank URL is resolved once here. Recursive calls receive the resolved value.
		if (rootURL==null || rootURL.trim().length() == 0) {
			rootURL = profile.getServerUrlForHost(-1);
		}
		
		// The folder is looked up from rootFolder, so every recursion level uses the same
		// BackupJob.
		bf = profile.findIncludedByLocalPath(rootFolder.getAbsolutePath());
		String absoluteRelativeTo			= ClientProfile.relativePathFor(bf.getPath(), bf.getServerPath(), localFolder);
		SyncTally jobResult					= new SyncTally();
		
		try {

			String filteredFileList			= sc.requestFileList(rootURL, profile.getProfileName(), profile.getUserEmail(), profile.getWorkingPassword(), profile.getEncryptionKey(), absoluteRelativeTo, false, true);
			List<FileStatus> files		= sc.parseFileInfoList(filteredFileList);

			
			// The abort flag is checked before each file, and each recursive call checks it again.
			for(int i=0; i<files.size() && statusListener.isRestoreAborted() == false; i++) {

				FileStatus remotefile;	
				SyncTally subResults;
				currentFile					= new File(localFolder, files.get(i).getPath());	// remote file name should be relative to local folder
				if (isWithinFolder(localFolder, currentFile) == false) {
					Logger.log(Logger.ERROR, this, "Skipping " + files.get(i).getPath() + " as it does not resolve to a location under " + localFolder.getAbsolutePath());
					jobResult.recordFailure();
					continue;
				}
				
				if (fnf != null) {
					// Selection filter is set. Lets see if the file meets the criteria
					if (fnf.accept(currentFile.getParentFile(), currentFile.getName()) == false) {
						continue;	// file does not meet the criteria. Lets bypass this file
					}
				}
				
				// An entry is treated as a folder if either the local file or the server says it
				// is one.
				if (currentFile.isDirectory() || files.get(i).isFolder() ) {
					if (restoreParams.isRecursive()==true) {
						subResults = pullFiles(jobNumber, level+1, rootURL, profile, rootFolder, currentFile, restoreParams, dosBackupLog, fnf);
						jobResult.mergeFrom(subResults);
					}
					continue;
				}

				statusListener.displayStatus(Messages.getInstance().getString("STS_RESTORING_ALONE", currentFile.getName() ));
				String msg = "Restoring " + files.get(i).getPath();
				// The progress message is only sent to servers of build 711 or later. Any failure
				// here is only logged, and the file is still restored.
				if (serverBuildNumber >= 711) {

					String connectURL		= BackupRunner.buildBrowseUrl(rootURL);
					try {
						hpc 	= BackupRunner.openConnection(connectURL, 60000);
						TokenMessage jReq 	= new TokenMessage(jobNumber, 0);
						jReq.setToken(msg);
						jReq.setClientVersion(BuildInfo.getInstance().getBuildNumber());
						jReq.send(hpc.getOutputStream());

						ProtocolMessage sr = ProtocolMessage.read(hpc.getInputStream());
						if (sr.getOperationCode() == 1) {
							setMessage(3, ((ErrorResponse)sr).getMessage());
						}

					} catch (MalformedURLException mue) {
						Logger.log(Logger.ERROR, this, "Unable to ping server with message. URL is not correct: " + mue.getMessage());
					} catch (IOException e) {
						Logger.log(Logger.ERROR, this, "Unable to ping server with message due to a network problem. " + e.getMessage());
					} catch (VelroniaException rpe) {
						Logger.log(Logger.ERROR, this, "Unable to ping server with message due to a internal error. " + rpe.getMessage());
					}
				}				
				
				remotefile			= files.get(i); 
				
				// Place the file under the restore folder if the user picked a different one
				String relativeName	= currentFile.getAbsolutePath().substring(restoreParams.getOriginalFolderPath().length());
				File targetFile;
				if (restoreParams.isRestoreFolderChanged()) {
					targetFile		= new File(restoreParams.getRestoreFolderPath(), relativeName);
				} else {
					targetFile		= currentFile;
				}
				int nextJobResult	= 0;
				
				// Both calls differ only in the last argument, which tells whether the local file
				// already matches the server copy.
				if (remotefile.matchesLocalFile(currentFile, profile.getTimeZoneOffset())) {
					nextJobResult				= restoreFileVersion(currentFile, 
							profile, 
							bf, 
							dosBackupLog, 
							targetFile, 
							remotefile, 
							restoreParams, 
							true);	
				} else {
					nextJobResult			= restoreFileVersion(currentFile, 
							profile, 
							bf, 
							dosBackupLog, 
							targetFile, 
							remotefile, 
							restoreParams, 
							false);
				
				}
				// Zero counts as a failure and any other value as a success.
				if (nextJobResult != 0) {
					jobResult.recordItem();
				} else {
					jobResult.recordFailure();
				}
			}

		} catch (IOException e) {
			Logger.log(Logger.ERROR, this, "Unable to pull files from the server. " + e.getMessage());
			// A failed listing drops the counts already gathered at this level and returns
			// SyncTally(1) instead.
			return new SyncTally(1);
		}

		return jobResult;

	}

	/**
	 * Setting a message also marks the server as having rejected the request.
	 */
	@Override
	public final void reportError(String errorMessage) {
		
		this.errorMessage		= errorMessage;
		serverRejected			= true;
		
	}

	@Override
	public final void onFolderFailed(String candidateFileAbsolutePath, BackupJob2 bdHolder) {
		BackupLogEntry vw = new BackupLogEntry(candidateFileAbsolutePath, 6, 0);
		vw.writeTo(bdHolder.getLogWriter(), transferStats);
	}

	private static boolean isWithinFolder(File folder, File candidate) {
		java.nio.file.Path base		= folder.toPath().toAbsolutePath().normalize();
		java.nio.file.Path path		= candidate.toPath().toAbsolutePath().normalize();
		// Both paths are normalized first, so a name such as "../x" that climbs out of the folder
		// fails the prefix test. A name that resolves to the folder itself is rejected too.
		return path.startsWith(base) && path.equals(base) == false;
	}

	private static void removeMarkedFolders(ClientProfile theProfile) {

		// The loop walks backwards so that removing an entry does not shift the indexes still to
		// be visited.
		for(int i=theProfile.getIncludedObjects().size()-1; i>=0; i--) {
			if (theProfile.getIncludedObjects().get(i).isTemporary()) {
				theProfile.getIncludedObjects().remove(i);
			}
		}

	}


	private boolean downloadFile(ClientProfile bp, File fileOnClientToRestore, File actualFileOnClient, String remoteFilePath, DataOutputStream dosBackupLog) {

		// The path is sent with forward slashes. For example, profile "Docs" and "folder\a.txt"
		// give fn "Docs$folder/a.txt".
		remoteFilePath 		= remoteFilePath.replace('\\', '/');
		String serviceURL 	= bp.getServerUrlForHost(-1) + "/app";
		Map<String, String> hNameValuePair = new HashMap<String, String>();
		hNameValuePair.put("operation", "dnwa");
		hNameValuePair.put("fn", bp.getProfileName() + "$" + remoteFilePath);
		hNameValuePair.put("uid", bp.getUserEmail());
		hNameValuePair.put("pwd", bp.getWorkingPassword());

		try {

			// An existing target must be deletable before the server is contacted. Otherwise the
			// restore stops at once and returns false.
			if (actualFileOnClient.exists() == true && actualFileOnClient.delete() == false) {
				BackupLogEntry vw = new BackupLogEntry(Messages.getInstance().getString("ERROR_CANNOT_DELETE_B4_RESTORE", actualFileOnClient.getAbsolutePath(), fileOnClientToRestore.getAbsolutePath()), 
						6, 0);
				vw.writeTo(dosBackupLog, null);
				return false;
			}

			HttpPoster sp = new HttpPoster();
			HttpURLConnection postAnswer = sp.post(serviceURL, hNameValuePair, 60000);
			// A failed mkdirs is only logged. The FileOutputStream below then throws, and the
			// catch turns that into false.
			if (actualFileOnClient.getParentFile().exists() == false) {
				if (actualFileOnClient.getParentFile().mkdirs() == false) {
					Logger.log(Logger.ERROR, this, "Unable to create folder structure for " + actualFileOnClient.getParentFile());
				}
			}
			FileOutputStream fout = new FileOutputStream(actualFileOnClient);
			int bytesRead			= 0;
			long totalFileSize		= 0;
			long percent			= 0;
			byte b[] = new byte[4096];
			while ((bytesRead = postAnswer.getInputStream().read(b))!=-1) {
				totalFileSize += bytesRead;
				if (bytesRead > 0) {
					fout.write(b, 0, bytesRead);
				}
				// This counts reads, not percent. With 4096-byte reads, status is shown at most
				// every 50 reads, about 200 KB.
				percent++;
				// An abort leaves the partly written file on disk and returns false.
				if (statusListener.isRestoreAborted() == true) {
					BackupLogEntry vw = new BackupLogEntry(Messages.getInstance().getString("STS_RESTORE_ABORTED"), 6, 0);
					vw.writeTo(dosBackupLog, null);
					fout.close();
					return false;						
				}
				if (percent % 50 == 0) {
					statusListener.displayStatus(Messages.getInstance().getString("STS_RESTORING", fileOnClientToRestore.getName(), FileUtils.formatByteSize(totalFileSize)));
				}
			}							
			fout.close();	
			postAnswer.getInputStream().close();
			postAnswer.disconnect();

		} catch (Throwable e) {
			
			String errorMsg = Messages.getInstance().getString("ERROR_UNABLE_TO_RESTORE", fileOnClientToRestore.getAbsolutePath(), e.getMessage());
			BackupLogEntry vw = new BackupLogEntry(errorMsg, 6, 0);
			vw.writeTo(dosBackupLog, null);
			
			Logger.log(Logger.ERROR, "SyncrifyClientBase", errorMsg);
			return false;
		}

		return true;
	}
	
	/**
	 * This method restores full or partial copy of the file on client. 
	 * 
	 * @param	bdHolder					the wrapper object that holds all the required data
	 * @param 	fileOnClientToRestore		the file on client that is being restored
	 * @param 	actualFileToRestore			the actual file that would be restored
	 * @param	dosBackupLog				the backup log writer
	 * @return the number of restored bytes, zero if nothing had to be restored, or a negative value if the file could not be restored
	 */
	private long restoreWithPatching(BackupJob2 bdHolder, File fileOnClientToRestore, File actualFileToRestore, DataOutputStream dosBackupLog) {

		// Default result, returned when the server sends an unexpected response type or an
		// unhandled patch status.
		long result					= -2;
		String uid					= bdHolder.getUid();
		String pwd					= bdHolder.getPassword();
		String profileName			= bdHolder.getProfileName();
		String oneRemoteFolder		= bdHolder.getServerPath();
		File oneLocalFolder			= bdHolder.getFolderToBackup();
		String remoteServer			= bdHolder.getRemoteServer();
		String encryptionPassword	= bdHolder.getEncryptionPassword();		
		
		String serviceURL 			= BackupRunner.buildBrowseUrl(remoteServer);
				
		if (statusListener != null) {
			statusListener.displayStatus("Restoring " + fileOnClientToRestore.getAbsolutePath());
		}

		boolean fileEncryptionRequired			= false;
		HttpURLConnection hpc;
		OutputStream bos;
		InputStream bis;

		// A null, empty or whitespace-only password means the file is handled as plain data.
		if (encryptionPassword==null || encryptionPassword.trim().length() == 0) {
			fileEncryptionRequired	= false;
		} else {
			fileEncryptionRequired	= true;
		}


		// Check if the file exists on target. If not, create it
		if (fileOnClientToRestore.exists() == false) {
			try {

				// Create enclosing folders, so that subsequent processes can process without issue
				if (fileOnClientToRestore.getParentFile() != null) {
					fileOnClientToRestore.getParentFile().mkdirs();	// creat the folder structure
				}

				// Create the file. 
				fileOnClientToRestore.createNewFile();				//create a placeholder file

			} catch (IOException ioe) {
				Logger.logException(Logger.ERROR, "SyncrifyClientBase", "Unable to create: " + fileOnClientToRestore.getAbsolutePath()
						+ ". " + ioe.getMessage(), ioe);
				BackupLogEntry vw = new BackupLogEntry(fileOnClientToRestore.getAbsolutePath() + " - " + Messages.getInstance().getString("ERROR_CREATING_LOCAL_FILE"), 6, 0);
				vw.writeTo(dosBackupLog, transferStats);
				return -2;
			}
		} else {
			// If the file already exists, encrypt it first, so that the block checksums sent to the server
			// are those of the encrypted file.
			if (fileEncryptionRequired == true && encryptFileInPlace(fileOnClientToRestore, encryptionPassword, dosBackupLog) == false) {
				return -3;					
			}	
		}
		
		
		// Empty files and full restore jobs download the whole file
		if (fileOnClientToRestore.length() == 0 || bdHolder.getBackupType() == 2) {
				
			long fileSize 					= downloadFile(bdHolder, fileOnClientToRestore);

			if (fileSize >= 0) {

				// Decrypt the file that has been restored from the server
				if (fileEncryptionRequired == true) {
					if (decryptRestoredFile(fileOnClientToRestore, encryptionPassword, dosBackupLog, bdHolder.getProfile()) == false) {
						return -3;					
					}
				}

				BackupLogEntry vw = new BackupLogEntry(fileOnClientToRestore.getAbsolutePath(), 8, fileSize);
				vw.writeTo(dosBackupLog, transferStats);

				return fileSize;

			} else if (fileSize < 0) {
				BackupLogEntry vw = new BackupLogEntry(Messages.getInstance().getString("ERROR_UNABLE_TO_RESTORE", fileOnClientToRestore.getAbsolutePath(), ""), 6, 0);
				vw.writeTo(dosBackupLog, transferStats);							
				return fileSize;
			}
			
		}

		try {

			// File needs to be restored, either partially or fully. Proceed with making contact to server. 
			
			RsyncEngine cc = new RsyncEngine();
			// The file length is passed as both arguments, so the block size depends only on the
			// size of the local file.
			int checksumBlockSize = RsyncEngine.computeBlockSize( fileOnClientToRestore.length(), fileOnClientToRestore.length() );

			FileSignatureMessage aProfileData = new FileSignatureMessage(bdHolder.getJobNumber(), 0);
			aProfileData.setPassword(pwd);
			aProfileData.setProfileName(profileName);
			aProfileData.setUserId(uid);
			aProfileData.setJobNumber(bdHolder.getJobNumber());
			aProfileData.setSequenceNumber(checksumBlockSize);
			aProfileData.setMd5Signature( Md5Util.computeMd5(fileOnClientToRestore) );		// find checksum of file on client and send it to server so it can compare with its own and find if the file has changed on server
			aProfileData.initialize( oneRemoteFolder, oneLocalFolder, fileOnClientToRestore, actualFileToRestore, true );

			// 18000000 ms is a five hour timeout, which leaves the server time to compare
			// checksums on large files.
			hpc							= BackupRunner.openConnection(serviceURL, 18000000);
			bos							= hpc.getOutputStream();

			aProfileData.send(bos);										// send profile data to server

			// The returned blocks describe the file as it is now. The file must stay unchanged
			// until applyPatch rebuilds it from these blocks and the server's patch.
			BlockSignature blocks[] = aProfileData.writeFileRecords(bos, fileOnClientToRestore, cc, checksumBlockSize);		// send checksum data from fileOnClient

			// File has been sent to server. Now, waiting for response
			bis							= hpc.getInputStream();
			ProtocolMessage sr	= ProtocolMessage.read(bis);
			// The request stream is closed only after the response has been read.
			bos.close();
			bis.close();

			if (sr.getOperationCode() == 14) {

				FileChangeMessage patchResponse = (FileChangeMessage) sr;

				if (patchResponse.getAction() == 2) {

					// A zero-length local file is replaced by the patch file as a whole, and only
					// for server builds 435 and later.
					if (fileOnClientToRestore.length() == 0 && serverBuildNumber >= 435) {
						
						// If the client file is of zero length, we need to restore fully
						fileOnClientToRestore.delete();
						if (patchResponse.getTempFile() == null) {
							fileOnClientToRestore.createNewFile();
						} else {
							patchResponse.getTempFile().renameTo(fileOnClientToRestore);
						}
						result			= fileOnClientToRestore.length();
						fileOnClientToRestore.setLastModified(patchResponse.getFileTimestamp());
						
						copyFileOwnership(bdHolder.getProfile().getProfileFile(), fileOnClientToRestore);
						
					} else {

						// Following is the intermediary temp file
						File tempFile			= TempFileManager.getInstance().createTempFile("sync", false, null);	
						// The intermediary temp file is produced in the following call
						cc.patchFile(blocks, checksumBlockSize, patchResponse.getTempFile(), fileOnClientToRestore, tempFile);	
						// Now, we are ready to delete the old file, so that we can replace it with new one
						if (fileOnClientToRestore.delete() == false) {
							Logger.log(Logger.ERROR, this, "Could not delete the original file on client. Could not restore.");
						} else {
							if (tempFile.renameTo(fileOnClientToRestore) == false)  {
								Logger.log(Logger.ERROR, this, "Unable to rename patched temp file to the actual file.");
							} else {
								copyFileOwnership(bdHolder.getProfile().getProfileFile(), fileOnClientToRestore);
								fileOnClientToRestore.setLastModified(patchResponse.getFileTimestamp());
							}
						}
						// In the patch path the result is the server's data size, not the length
						// of the rebuilt file.
						result							= patchResponse.getLength();
						// The patch file is removed even when the delete or rename above failed,
						// in which case the old content stays in place.
						patchResponse.getTempFile().delete();
					}

					BackupLogEntry vw = new BackupLogEntry(fileOnClientToRestore.getAbsolutePath(), 5, result);
					vw.writeTo(bdHolder.getLogWriter(), transferStats);
					
					return result;
					
				} else if (patchResponse.getAction() == 3) {
					// File on client is the same as on server, so the last modified of the file can be set to the same as that on server
					BackupLogEntry vw = new BackupLogEntry(fileOnClientToRestore.getAbsolutePath(), 2, 0);
					vw.writeTo(bdHolder.getLogWriter(), transferStats);
					fileOnClientToRestore.setLastModified(patchResponse.getFileTimestamp());
					
					result 		= 0;
				} else if (patchResponse.getAction() == 1) {
					result		= 0;
				}
				return result;
				
			} else if (sr.getOperationCode() == 1){						

				// Error returned by the server
				String serverMsg = ((ErrorResponse) sr).getMessage();									
				Logger.log(Logger.ERROR, this, "Unable to patch " + fileOnClientToRestore.getAbsolutePath() + " due to a server-side error: " + serverMsg);
				BackupLogEntry vw = new BackupLogEntry(fileOnClientToRestore.getAbsolutePath(), 6, 0);
				vw.writeTo(dosBackupLog, transferStats);

			} else {

				return result;
			}


		} catch (IOException e) {
			Logger.log(Logger.ERROR, this, "Unable to restore " + fileOnClientToRestore.getAbsolutePath() + " - " + e.getMessage());
		} catch (VelroniaException rpe) {
			Logger.log(Logger.ERROR, this, "Unable to restore " + fileOnClientToRestore.getAbsolutePath() + " - " + rpe.getMessage());
		} finally {

			// This finally runs on every exit from the try, including the returns in the patch
			// branch, so an encrypted file is always decrypted again. A failed decryption replaces
			// whatever value was being returned with -3.
			if (fileEncryptionRequired == true && decryptRestoredFile(fileOnClientToRestore, encryptionPassword, bdHolder.getLogWriter(), bdHolder.getProfile()) == false) {
				return -3;					
			}

			Logger.log(Logger.DEBUG, "SyncrifyClientBase", "Processing finished for: " + fileOnClientToRestore.getAbsolutePath() + ", job number: " + bdHolder.getJobNumber());
		}

		// Reached after an I/O or parse exception, or after an error response from the server.
		return -1;

	}
	
	/**
	 * This method does the following: 
	 * 1. Downloads the file from the server
	 * 2. Converts to plain text if it was encrypted at client
	 */
	public final boolean restoreFile(ClientProfile profile, File selectedFile, File actualFile, String remoteFilePath, 
			DataOutputStream dosBackupLog, BackupJob bf, String encryptionPasswordDuringRestore) {

		if (statusListener.isRestoreAborted() == true) {
			return false;
		}
		
		// we want absolute files for both selected and actual. If they are different, then requested is 'Version restore'
		// And if they are same, then the request is 'Restore selected file'
		if (selectedFile.equals(actualFile) && actualFile.exists()) {
			// request is same for both actual file and the version kept at the server. Restore after patching
			return restoreSelectedFile(profile, selectedFile, dosBackupLog, bf, encryptionPasswordDuringRestore);
		} else {
			// request is to select a file (remoteFileSpec), and save it at a different location (targetFileSpec).
			return restoreAndDecrypt(profile, selectedFile, actualFile, remoteFilePath, dosBackupLog, encryptionPasswordDuringRestore);
		}

	}

	private boolean restoreAndDecrypt(ClientProfile profile, File restoreMe, File targetRestoredFile,
			String remoteFilePath, DataOutputStream dosBackupLog, String encryptionPasswordDuringRestore) {

		statusListener.displayStatus(Messages.getInstance().getString("STS_RESTORING", restoreMe.getName(), "0"));
		boolean answer					= downloadFile(profile, restoreMe, targetRestoredFile, remoteFilePath, dosBackupLog);
		boolean haveToDecrypt 			= false;
		
		// An empty or null password skips decryption even if the downloaded file is encrypted.
		haveToDecrypt					= (encryptionPasswordDuringRestore != null && encryptionPasswordDuringRestore.length() > 0);

		if (statusListener.isRestoreAborted() == false && answer == true && haveToDecrypt == true) {
			// here is the local decryption logic. download the file, and if successful, decrypt it.
			// If unsuccessful, give back a suitable message

			statusListener.displayStatus(Messages.getInstance().getString("STS_DECRYPTING", restoreMe.getName()));
			FileEncryptor fe	= new FileEncryptor();
			File tempDecryptedFile 		= new File(targetRestoredFile.getAbsolutePath() + ".decrypted");

			try {

				// if file is encrypted, then we should replace targetRestoredFile with the decrypted file
				// otherwise, we should not do anything.
				if (fe.getEncryptionStatus(targetRestoredFile) == 1) {

					fe.process(targetRestoredFile, 	tempDecryptedFile, 	encryptionPasswordDuringRestore, false);
					// The downloaded file is deleted before the rename. If the rename fails, only
					// the decrypted copy remains, for example "/r/a.txt.decrypted".
					targetRestoredFile.delete();									// delete the original file that was there
					if (FileNameUtil.getFileOperations().moveFile(tempDecryptedFile, targetRestoredFile) == false) {
						String aMsg = "Failed to rename " + tempDecryptedFile.getAbsolutePath() + " to " + targetRestoredFile.getAbsolutePath();
						Logger.log(Logger.ERROR, this, aMsg);
						BackupLogEntry vw = new BackupLogEntry(aMsg, 6, 0);
						vw.writeTo(dosBackupLog, null);
					}
				}

			} catch (IOException ioe) {
				String aMsg = "Unable to decrypt file after downloading it from the server. " + ioe.getMessage();
				Logger.log(Logger.ERROR, this, aMsg);
				aMsg = Messages.getInstance().getString("ERROR_DECRYPTING_AFTR_DOWNLOAD");
				BackupLogEntry vw = new BackupLogEntry(aMsg, 6, 0);
				vw.writeTo(dosBackupLog, null);
			} catch (VelroniaException rpe) {
				// Only error code 2 is reported. Other parse errors leave no log entry, and answer
				// stays true.
				if (rpe.getCode() == 2) {
					String aMsg = targetRestoredFile.getAbsolutePath() + " has been downloaded from the server, but the encryption password is incorrect. You will have to manually decrypt the file using Encryption/Decryption tool";
					Logger.log(Logger.ERROR, this, aMsg);
					aMsg = Messages.getInstance().getString("ERROR_DECRYPTING_PWD_INCORRECT", targetRestoredFile.getAbsoluteFile());
					BackupLogEntry vw = new BackupLogEntry(aMsg, 6, 0);
					vw.writeTo(dosBackupLog, null);			
				}
			}
		}
		
		// attempts to set last modified date of the file
		if (answer == true) {
			try {
				ServerClient sc = new ServerClient();
				String tempRemoteFilePath			= remoteFilePath;
				String lmdFileList;

				String profileSpecification 		= profile.getProfileName();

				lmdFileList							= sc.requestFileList( profile.getServerUrlForHost(-1), 
						profileSpecification, 
						profile.getUserEmail(), 
						profile.getWorkingPassword(), 
						profile.getEncryptionKey(), 
						tempRemoteFilePath,
						false,
						false);						

				// A reply that starts with "ERROR: " is treated as a failed lookup, and the
				// timestamp is left unchanged.
				if (lmdFileList != null && lmdFileList.startsWith("ERROR: ") == false) {
					FileStatus fileInfo = new FileStatus(lmdFileList.trim());
					long lmd			= fileInfo.getLastModified();
					long fileLength		= fileInfo.getSize();
					
					// This profile is built from the name alone so that its time offset can be
					// read.
					ClientProfile dummyProfile = new ClientProfile(profileSpecification);	// this is to obtain the time difference between client and server 

					// A size mismatch is only logged, and the restore still counts as successful.
					if (targetRestoredFile.length() != fileLength) {
						Logger.log(Logger.WARN, this, "The size of the restored file does not match with the server. Server size: " + fileLength + ", client size: " + targetRestoredFile.length());
					}
					
					copyFileOwnership(profile.getProfileFile(), targetRestoredFile);
					targetRestoredFile.setLastModified(lmd + dummyProfile.getTimeZoneOffset());														// set the local date/time equal to the one set on server
					
				} else {
					Logger.log(Logger.ERROR, this, "Wanted to fetch file list to set LMD, but an error was returned");
				}

			} catch (IOException e) {
				Logger.log(Logger.ERROR, this, "Unable to set last modified date of the file after restore. " + e.getMessage());
			} catch (SyncException e) {
				Logger.log(Logger.ERROR, this, "Unable to set last modified date of the file after restore. Cannot parse server response. " + e.getMessage());
			}
		}

		
		
		if (answer == true) {
			statusListener.displayStatus(Messages.getInstance().getString("STS_RESTORED_SUCCESS", restoreMe.getName()));						
			BackupLogEntry vw = new BackupLogEntry(targetRestoredFile.getAbsolutePath(), 8, targetRestoredFile.length());
			vw.writeTo(dosBackupLog, null);			
		} else {
			statusListener.displayStatus(Messages.getInstance().getString("STS_RESTORED_FAILURE", restoreMe.getName()));
		}
		
		return answer;
	}
	protected boolean quietMode = false;

	/**
	 * Restores a single file, which has been selected by the user.
	 * 
	 * @param oneProfile
	 *            profile
	 * @param selectedFile
	 *            the file, which has been selected by the user
	 * @param logFile
	 *            the log-file object
	 * @param restoreTLF
	 *            a top-level folder that is added to the profile before restoring, or null
	 * @param password
	 *            the password used to decrypt the restored file, or null
	 * @return true if it was successful. Otherwise false
	 */
	public final boolean restoreSelectedFile(ClientProfile oneProfile, File selectedFile, DataOutputStream logFile,
			BackupJob restoreTLF, String password) {
		int errorCode = -1;
		if (restoreTLF != null) {
			oneProfile.getIncludedObjects().add(restoreTLF);
		}
		boolean decrypt = password != null && password.length() > 0;
		String filePath = selectedFile.getAbsolutePath();
		File actualFile = selectedFile;
		if (decrypt && selectedFile.exists()) {
			// Transforming and renaming gives the file a new modification time. The old time is
			// put back after the rename so timestamp comparisons during the restore still match.
			long time = selectedFile.lastModified();
			FileEncryptor encryptor = new FileEncryptor();

			// The local file is put into encrypted form before the restore and turned back after
			// it. Between the two steps the restore sees the same form that the server stores.
			File dcryptedFile = new File(filePath + ".encrypted");
			try {
				// encrypt and rename
				encryptor.process(selectedFile, dcryptedFile, password, true);
				// If the plain file cannot be deleted, the encrypted copy is left beside it under
				// the .encrypted name.
				boolean isDeleted = selectedFile.delete();
				if (isDeleted == false) {
					BackupLogEntry entry = new BackupLogEntry(Messages.getInstance().get("ERROR_UNABLE_TO_DELETE", filePath), 6, 0);
					entry.writeTo(logFile, null);
					return false;
				}

				boolean renamed = dcryptedFile.renameTo(selectedFile);
				if (renamed == false) {
					BackupLogEntry entry = new BackupLogEntry(Messages.getInstance().get("ERROR_UNABLE_TO_RENAME", filePath), 6, 0);
					entry.writeTo(logFile, null);
					return false;
				} else {
					selectedFile = new File(filePath); // file is renamed. Let's get another file handle
					selectedFile.setLastModified(time);
				}

			} catch (Throwable e) {
				BackupLogEntry entry = new BackupLogEntry(Messages.getInstance().get("ERROR_UNABLE_TO_ENCRYPT", filePath, e.getMessage()), 6, 0);
				entry.writeTo(logFile, null);
				Logger.log(Logger.ERROR, this, "Unable to encrypt " + filePath + ". Error - " + e.getMessage());
				return false;
			}
		}

		File localTLF = actualFile;
		File restoreFilePath = selectedFile;
		boolean tdsSuccessful = true;

		BackupJob tlf = oneProfile.findIncludedHolder(restoreFilePath);
		// A file outside every profile folder but directly under a filesystem root gets a temporary
		// entry with a blank filter and server path. This entry is not added to the profile.
		if (tlf == null && FileUtils.isRootDirectory(restoreFilePath.getParentFile())) {
			tlf = new BackupJob();
			tlf.setPath(restoreFilePath.getAbsolutePath());
			tlf.setSelectionFilter("");
			tlf.setServerPath("");
		}
		if (tlf == null) {
			Logger.log(Logger.ERROR, this, "Unable to find the selected file in the profile. Cannot continue.");
			tdsSuccessful = false;
		} else {
			int jobNumber = startBackupJob(oneProfile.getServerUrlForHost(statusListener.getPreferredHostIndex()),
					oneProfile.getUserEmail(), oneProfile.getWorkingPassword(), 1, oneProfile.getEncryptionKey(),
					oneProfile.getProfileName(), oneProfile.getVersionsToKeep(), oneProfile.getTimeZoneOffset(),
					oneProfile.getBackupType(), null, true, 2, false, 2);
			// A negative job number means no job was started, so nothing is restored and
			// endBatchJob is not called.
			if (jobNumber < 0) {
				tdsSuccessful = false;
			} else {
				File localSrc = new File(tlf.getPath());
				BackupJob2 bdf = new BackupJob2(serverBuildNumber, oneProfile, jobNumber,
						true, oneProfile.getUserEmail(), oneProfile.getWorkingPassword(), oneProfile.getProfileName(),
						localSrc, oneProfile.getServerUrlForHost(statusListener.getPreferredHostIndex()), "",
						tlf.getServerPath(), null, logFile, oneProfile.getEncryptionKey(), "", localSrc, false, false,
						-1, oneProfile.getRansomwareState(), oneProfile.getBackupType(), false);

				// A negative count marks a failed transfer. It is reported to the server as 0
				// bytes so the job is still ended.
				long bytesReceived = restoreWithPatching(bdf, restoreFilePath, localTLF, logFile);
				if (bytesReceived < 0) {
					Logger.log(Logger.ERROR, this, "Unable to restore " + restoreFilePath.getAbsolutePath());
					bytesReceived = 0;
				}

				endBatchJob(2, jobNumber, oneProfile.getServerUrlForHost(statusListener.getPreferredHostIndex()), bytesReceived,
						oneProfile.getUserEmail(), oneProfile.getProfileName());
			}
		}

		// This runs whether or not the restore succeeded, as long as the file exists. Only files
		// that detectType reports as type 1 are decrypted; other files are left as they are.
		if (decrypt && selectedFile.exists()) {
			// decrypt and rename
			boolean decryptSuccessful = false;
			FileEncryptor encryptor = new FileEncryptor();
			File dcryptedFile = new File(filePath + ".decrypted");
			try {
				int fileType = encryptor.getEncryptionStatus(selectedFile);
				if (fileType == 1) {
					long time = selectedFile.lastModified();
					encryptor.process(selectedFile, dcryptedFile, password, false);
					boolean isDeleted = selectedFile.delete();
					if (isDeleted == false) {
						BackupLogEntry entry = new BackupLogEntry(Messages.getInstance().get("ERROR_UNABLE_TO_DELETE", filePath),
								6, 0);
						entry.writeTo(logFile, null);
						return false;
					}

					decryptSuccessful = FileNameUtil.getFileOperations().moveFile(dcryptedFile, selectedFile);

					if (decryptSuccessful == false) {
						BackupLogEntry entry = new BackupLogEntry(Messages.getInstance().get("ERROR_UNABLE_TO_RENAME", filePath),
								6, 0);
						entry.writeTo(logFile, null);
						return false;
					} else {
						File selectedFile2 = new File(filePath); // file is
						// renamed.
						// Let's get another file handle
						selectedFile2.setLastModified(time);
					}
				}
			} catch (IOException e) {
				BackupLogEntry entry = new BackupLogEntry(Messages.getInstance().get("ERROR_UNABLE_TO_ENCRYPT", filePath, e.getMessage()),
						6, 0);
				entry.writeTo(logFile, null);
				Logger.log(Logger.ERROR, this, "Unable to encrypt " + filePath + ". Error - " + e.getMessage());
				return false;
			} catch (VelroniaException e) {

				// Code 2: the file was encrypted with a password other than the one given

				if (e.getCode() == 2) {
					String message = "File " + filePath
							+ " was encrypted using a different password. You will have to manually decrypt it using the correct password.";
					Logger.log(Logger.ERROR, this, message);

					message = Messages.getInstance().get("ERROR_DECRYPTING_PWD_INCORRECT", filePath);
					BackupLogEntry entry = new BackupLogEntry(message, 6, 0);
					entry.writeTo(logFile, null);
					return false;
				} else {
					// For any other parse code the partial .decrypted file is removed. The result
					// then depends only on tdsSuccessful.
					dcryptedFile.delete();
				}
			}
		}

		if (tdsSuccessful) {
			errorCode = 0;
		}

		// True only when the folder entry was found and the job was started. The number of bytes
		// received does not affect it.
		return errorCode == 0;
	}

	/**
	 * This function restores all or selected files and folders.
	 * 
	 * @param oneProfile
	 *            profile
	 * @param restoreTLF
	 *            the top-level folder of the selected file or folder
	 * @param selectedFile
	 *            the file or folder to restore
	 * @param result
	 *            restore parameters
	 * @param errorReason
	 *            receives the reason when the restore cannot be started
	 * @param selectedPlugin
	 *            the plugin selected by the user
	 * @return jobResult
	 */
	public final SyncTally runSelectedRestore(ClientProfile oneProfile, File restoreTLF, File selectedFile,
			RestoreOptions result, StringBuffer errorReason, RestorePlugin selectedPlugin) {
		File logFilePath = null;
		SyncTally jobResult = null;
		DataOutputStream logFile;
		long start = System.currentTimeMillis();
		this.currentProfile = oneProfile;
		LicenseInfo sInfo = this.fetchServerInfo(oneProfile.getServerUrlForHost(statusListener.getPreferredHostIndex()));
		if (sInfo == null) {
			errorReason.append(Messages.getInstance().get("ERROR_UNEXPECTED_RESP_FROM_SERVER"));
			return new SyncTally();
		}
		// Servers older than build 211 cannot restore a selection. The reason goes to errorReason
		// and an empty SyncTally is returned.
		if (sInfo.getBuildNumber() < 211) {
			errorReason.append(Messages.getInstance().get("ERROR_FEATURE_NOT_SUPPORTED"));
			return new SyncTally();
		}

		logFile = null;
		try {
			// A failure here is only logged, and logFile stays null.
			logFilePath = TempFileManager.getInstance().createTempFile("sLog");
			logFile = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(logFilePath)));
		} catch (IOException e) {
			Logger.log(Logger.ERROR, this, e.getMessage(), e);
		}

		ServerClient serverApi = new ServerClient();
		String pingURL = ServerClient.buildOperationUrl(oneProfile.getServerUrlForHost(statusListener.getPreferredHostIndex()), "click");
		boolean licensed = registerWithServer(pingURL);
		// The license is checked before a job is started, so a rejected server leaves no open job.
		if (licensed == false) {
			errorReason.append("Server license is invalid/incomplete");
			return new SyncTally();
		}

		// The running flag is set only after both early returns, so those returns never leave it
		// set. It is cleared after the log is closed.
		BackupStatus.getInstance().setRunning(true);
		int jobNumber = startBackupJob(oneProfile.getServerUrlForHost(statusListener.getPreferredHostIndex()), oneProfile.getUserEmail(), oneProfile.getWorkingPassword(),
				oneProfile.getIncludedObjects().size(), oneProfile.getEncryptionKey(), oneProfile.getProfileName(), 0, oneProfile.getTimeZoneOffset(),
				oneProfile.getBackupType(), logFile, true, 2, false, 1);
		statusListener.setLogFile(logFilePath);
		BackupStatus.getInstance().setServerBuild(this.serverBuildNumber);

		FilenameFilter fileFilter = selectedPlugin == null ? null : selectedPlugin.getFileFilter();
		jobResult = pullFiles(jobNumber, 0, "", oneProfile, restoreTLF, selectedFile, result, logFile, fileFilter);

		/*
		 * Let the selected plugin run its restore step once the files are in place.
		 */
		if (jobResult.allSucceeded() && selectedPlugin != null) {
			// The plugin's restore step runs only after all files were pulled successfully. Its
			// failure is logged but does not change jobResult.
			StringBuffer errorBuffer = new StringBuffer();
			this.statusListener.displayStatus(Messages.getInstance().get("STS_RESTORING_ALONE", selectedPlugin.getDisplayName()));
			boolean tdsSuccess = selectedPlugin.performRestore(2, RestorePlugin.ResultStatus.TDS_UNKNOW, errorBuffer,
					SyncrifyClient.getInstance());
			if (!tdsSuccess) {
				Logger.log(Logger.ERROR, this, "Unable to run plugin teardown. Error: " + errorBuffer.toString());
				BackupLogEntry logEntry = new BackupLogEntry(errorBuffer.toString(), 6, 0);
				logEntry.writeTo(logFile, transferStats);
			}
		}
		try {
			logFile.close();
		} catch (IOException e) {
			Logger.log(Logger.ERROR, "SyncrifyClientBase", e.getMessage(), e);
		}

		BackupStatus.getInstance().setRunning(false);
		long finish = System.currentTimeMillis();
		final String s_Finish = Messages.getInstance().get("STS_BACKUP_DONE", (FileUtils.formatDuration(finish - start)));
		statusListener.displayStatus(s_Finish);

		// tell server about it
		endBatchJob(2, jobNumber, oneProfile.getServerUrlForHost(statusListener.getPreferredHostIndex()), 0, oneProfile.getUserEmail(),
				oneProfile.getProfileName());

		// A failing listener is only logged so the job result is still returned.
		try {
			statusListener.restoreCompleted(jobResult.getCount(), jobResult.getSuccesses(), finish - start, logFilePath);
		} catch (Throwable t) {
			Logger.log(Logger.ERROR, this, t.getMessage(), t);
		}

		return jobResult;
	}

	/**
	 * Backs up every top-level item of the profile and reports the finished job to the server.
	 * 
	 * @return the number of errors, or -1 if the backup did not run to the end
	 */
	private int backupProfileFiles(int jobId, ClientProfile thisProfile, DataOutputStream logFile,
			File oneBackupDefinition, File destinationFolder, File logPath, boolean recursive) {
		int errorCode = 0;

		// Changes the field itself, so the local cache stays off for later runs on this instance
		// too.
		if (this.folderCacheEnabled && thisProfile.isDeleteFilesAfterBackup() == true) {
			Logger.log(Logger.INFO, this, "Cannot use local cache since Delete File After Backup is enabled.");
			this.folderCacheEnabled = false;
		}
		if (this.folderCacheEnabled) {
			Logger.log(Logger.INFO, this, "Using local cache");
		}

		// A job id of zero or less ends the method before anything is logged, run or saved.
		if (jobId <= 0) {
			return -1;
		}

		boolean ransomwareDetected = false;
		BackupStatus.getInstance().setFolderCount(thisProfile.getIncludedObjects().size());

		/*
		 * Refuse to run when the last sync is older than 30 days and the profile uses any of the checked options.
		 */
		boolean process = true;
		// Checked only while attemptCount is below 2 and totalBytes is at or below now minus
		// 2592000000 ms (30 × 86,400,000 ms, which is 30 days). When that holds, a profile using
		// mirror deletes, archive days, create-missing-folders or cleanup rules does not run and
		// the result is -1.
		if (attemptCount < 2
				&& this.totalBytes <= (System.currentTimeMillis() - 2592000000L)) {
			if (thisProfile.hasEncryptionKey() || thisProfile.getVersionsToKeep() > 0 || thisProfile.isBidirectional()
					|| thisProfile.getPlugins().size() > 0) {
				String message = Messages.getInstance().get(Messages.getErrorKey(4));
				Logger.log(Logger.INFO, this, message);
				BackupLogEntry logEntry = new BackupLogEntry(message, 6, 0);
				logEntry.writeTo(logFile, transferStats);
				this.errorMessage = message;
				process = false;
				errorCode = -1;
				statusListener.displayError(errorMessage);
			}
		}
		if (process) {
			ServerPinger serverPinger = null;
			try {
				// keep pinging the server while files are being matched
				if (this.serverBuildNumber > 492) {
					serverPinger = new ServerPinger(jobId, 0, thisProfile.getServerUrlForHost(statusListener.getPreferredHostIndex()));
					serverPinger.start();
					Logger.log(Logger.DEBUG, "SyncrifyClientBase", "Pinging the server during matching process.");
				}

				runPlugins(thisProfile, destinationFolder, true, RestorePlugin.ResultStatus.TDS_UNKNOW, logFile);
			} finally {
				if (serverPinger != null) {
					serverPinger.stop();
				}
			}
			this.cachedRwpData = thisProfile.getRansomwareHolder();

			// Ransomware metadata is fetched only when prevention mode is not 2. Otherwise
			// rwpData keeps its earlier value.
			if (thisProfile.getRansomwareState() != 2) {
				this.rwpData = fetchRansomwareMetadata(thisProfile);
			}

			/*
			 * Let's process each backup entry - one at a time.
			 */
			for (int i = 0; i < thisProfile.getIncludedObjects().size(); i++) {
				BackupStatus.getInstance().setCurrentFolder(i + 1, thisProfile.getIncludedObjects().get(i).getPath());
				File oneBackupFolder = new File(thisProfile.getIncludedObjects().get(i).getPath());

				boolean missing = false;
				// With no server path the item is treated as a single file: an empty file is
				// created with a time of 1000 ms after the epoch. Otherwise the item is a
				// directory and is created with mkdirs.
				if (!oneBackupFolder.exists() && thisProfile.isBidirectional() == true) {
					if (thisProfile.getIncludedObjects().get(i).getServerPath() == null
							|| thisProfile.getIncludedObjects().get(i).getServerPath().length() == 0) {
						try {
							oneBackupFolder.createNewFile();
							oneBackupFolder.setLastModified(1000); // one
							// second
							// since
							// 1/1/1970
						} catch (IOException e) {
						}
					} else {
						oneBackupFolder.mkdirs();
					}
					missing = true;
				}

				// Items still absent are skipped. Only a failed creation is logged, and a folder
				// missing with the option off is skipped silently.
				if (!oneBackupFolder.exists()) {
					if (missing == true) {
						String message = Messages.getInstance().get("ERROR_FILE_NOT_FOUND", oneBackupFolder.getAbsolutePath());
						Logger.log(Logger.ERROR, this, message);
						BackupLogEntry logEntry = new BackupLogEntry(message, 6, 0);
						logEntry.writeTo(logFile, this.transferStats);
					}
					continue;
				}

				// Uses continue rather than break, so once shouldAbort is true every remaining
				// folder is skipped one by one.
				if (thisProfile.isIncludedFileExcluded(thisProfile.getIncludedObjects().get(i)) == true || isAbortRequested()) {
					continue; // skip disabled folders
				}

				// When a definition file is given, only the top-level folder equal to
				// destinationFolder is processed. Single-file entries are never skipped here.
				if (thisProfile.getIncludedObjects().get(i).isSingleFile() == false && oneBackupDefinition != null
						&& !oneBackupFolder.equals(destinationFolder)) {
					/*
					 * A file or folder was selected; skip top-level folders that do not hold it.
					 */
					Logger.log(Logger.DEBUG, "SyncrifyClientBase",
							"Skipping " + oneBackupFolder.getAbsolutePath()
									+ ". Selected file does not belong in this top-level folder");
					continue;
				}

				FileAccessChecker sChecker = new FileAccessChecker();
				String errorCause = null;
				if ((errorCause = FileAccessChecker.checkFileAccess(oneBackupFolder)) != null) {
					String currentUser = System.getProperty("user.name", "Unknown");
					String message = "Read error 20015 occurred on folder "
							+ oneBackupFolder.getAbsolutePath() + " when accessed by " + currentUser
							+ ". Cause: " + errorCause + ".";
					Logger.log(Logger.ERROR, this, message);
					message = Messages.getInstance().get("ERROR_ACCESS_DENIED", oneBackupFolder.getAbsolutePath(),
							currentUser);
					BackupLogEntry logEntry = new BackupLogEntry(message, 6, 0);
					logEntry.writeTo(logFile, this.transferStats);
					continue;
				}

				// The bait check covers only folders, and only when ransomware metadata was
				// fetched.
				if (rwpData != null && thisProfile.getIncludedObjects().get(i).isSingleFile() == false
						&& handleRansomwareBait(oneBackupFolder, thisProfile.getServerUrlForHost(statusListener.getPreferredHostIndex()))) {
					// Nothing in this folder is backed up when ransomware is suspected
					String message = "Possible ransomware detected. Skipping backup for " + oneBackupFolder;
					BackupLogEntry logEntry = new BackupLogEntry(message, 6, 0);
					logEntry.writeTo(logFile, this.transferStats);
					ransomwareDetected = true;
					continue;
				}

				this.deleteFromServer = thisProfile.isDeleteFromServer();
				this.synchronizeFiles = thisProfile.isBidirectional();

				String serverPath = thisProfile.getIncludedObjects().get(i).getServerPath();
				String selectionFilter = thisProfile.getIncludedObjects().get(i).getSelectionFilter();
				// The extra filter is appended with a pipe. For example, "*.doc" plus "*.xls"
				// gives "*.doc|*.xls", and an empty folder filter is simply replaced.
				if (this.extraSelectionFilter != null && this.extraSelectionFilter.trim().length() > 0) {
					if (selectionFilter.length() == 0) {
						selectionFilter = this.extraSelectionFilter;
					} else {
						selectionFilter += "|" + this.extraSelectionFilter;
					}
				}

				/* Generate a server path for a folder that has none */
				if (oneBackupFolder.isDirectory()
						&& (serverPath == null || serverPath.trim().length() == 0)) {
					serverPath = ClientProfile.uniqueServerPath(oneBackupFolder, thisProfile.getIncludedObjects());
					Logger.log(Logger.WARN, this,
							"Value for serverPath is blank for " + oneBackupFolder.getAbsolutePath()
									+ ". Will generate a name for this parameter. " + serverPath
									+ ". Profile has been modified");
					thisProfile.getIncludedObjects().get(i).setServerPath(serverPath);
					thisProfile.setDirty(true);

				}

				/* Let's sync files within the folder/file */
				statusListener.updateCurrentlyRunningBackupIndex(i);
				thisProfile.save(false);
				boolean useVSS = thisProfile.isUseVss();
				// A single-file entry can switch VSS off even when the profile enables it.
				if (thisProfile.getIncludedObjects().get(i).isSingleFile()
						&& thisProfile.getIncludedObjects().get(i).isSkipVss()) {
					useVSS = false;
				}

				List<String> patterns = thisProfile.excludedPathsFor(thisProfile.getIncludedObjects().get(i));
				boolean bSuccess = backupPath(thisProfile, jobId, thisProfile.isCompressFilesValue(), thisProfile.getUserEmail(),
						thisProfile.getWorkingPassword(), thisProfile.getProfileName(), oneBackupFolder,
						thisProfile.getServerUrlForHost(statusListener.getPreferredHostIndex()), serverPath, patterns, logFile,
						thisProfile.getEncryptionKey(), selectionFilter, useVSS, thisProfile.getTimeZoneOffset(), i + 1,
						oneBackupDefinition, thisProfile.getRansomwareState(), thisProfile.getBackupType(),
						recursive);
				// A failed path or a server rejection stops the whole loop, and the result becomes
				// -1.
				if (bSuccess == false) {
					errorCode = -1;
					break;
				} else if (serverRejected) {
					errorCode = -1;
					statusListener.displayError(errorMessage);
					break;
				}
			}

			/* every folder is ready: switch ransomware prevention to active */
			if (rwpData != null && rwpData.checkCount > 0 && rwpData.placedCount == rwpData.checkCount) {
				rwpData.state = RwpHolder.RwpState.ACTIVE; // update state before storing
				thisProfile.setRansomwareFileMeta(rwpData.serialize());
				Logger.log(Logger.INFO, this, "Switch ransomware prevention state to ACTIVE for profile: "
						+ thisProfile.getProfileName());
			}

			runPlugins(thisProfile, destinationFolder, false, RestorePlugin.ResultStatus.TDS_UNKNOW, logFile);
			removeMarkedFolders(thisProfile);
		}

		// This method closes the caller's log stream, so the stream cannot be written after it
		// returns.
		if (logFile != null) {
			try {
				logFile.flush();
				logFile.close();
			} catch (IOException e) {
			} // ignore if unable to close
		}

		// let's save the current copy of the profile
		thisProfile.save(false);

		/* send notification */
		if (this.transferStats.errorCount == 0) {
			new EventNotifier().notifySuccess(101,
					"Backup for job number " + jobId + " finished successfully.");
		} else {
			new EventNotifier().notifyFailure(102,
					"Backup for job number " + jobId + " finished with " + this.transferStats.errorCount + " error(s)");
		}
		// Returns -1 when the run stopped early. Otherwise it returns the error count from
		// transferStats. The notification above uses only the error count.
		int errorCount = (errorCode >= 0 ? this.transferStats.errorCount : errorCode);

		/* Summary data to notify the server... */
		Logger.log(Logger.DEBUG, "SyncrifyClientBase",
				"Total files: " + this.transferStats.fileCount + ", Total bytes: " + this.transferStats.byteCount);

		/*
		 * The summary report needs server build 540 or later.
		 */
		statusListener.displayStatus(Messages.getInstance().get("STS_GENERATING_SUMMARY"));
		String serverUrl = thisProfile.getServerUrlForHost(statusListener.getPreferredHostIndex());
		File logCopy = null;
		if (this.serverBuildNumber >= 540) {
			try {
				/*
				 * A zipped copy of the log is sent. If the log file is gone afterwards, it is put back from the copy.
				 */
				long autoClearLog = thisProfile.nextRunDelay(System.currentTimeMillis());
				// Any clear time below -10 is sent as 0.
				autoClearLog = (autoClearLog < -10) ? 0 : autoClearLog;

				// The log is attached only when paused is set. A copy is zipped so the real log
				// file is not the one being read.
				if (this.paused) {
					logCopy = TempFileManager.getInstance().createTempFile("copy");
					FileNameUtil.getFileOperations().copyFolder(logPath, logCopy);

					File file = TempFileManager.getInstance().createTempFile("rsum", true, ".zip");

					ZipArchiver zipper = new ZipArchiver(file.getAbsolutePath(), true);
					zipper.disableFullPaths(true);
					zipper.addFile(logCopy.getAbsolutePath());
					zipper.finish();

					Logger.log(Logger.DEBUG, "SyncrifyClientBase",
							"Sending backup summary to the server along with the log. File exists: "
									+ logPath.exists() + ", size: " + logPath.length());
					submitSummaryFile(jobId, serverUrl, file, autoClearLog);

					Logger.log(Logger.DEBUG, "SyncrifyClientBase", "Summary sent. File exists: " + logPath.exists()
							+ ", size: " + logPath.length());
					file.delete();

					// If the log vanished while the summary was sent, the copy is moved back into
					// its place and kept. Otherwise the copy is deleted.
					if (logCopy.exists()) {
						boolean deleteLogFile = true;
						if (!logPath.exists()) {
							Logger.log(Logger.DEBUG, "SyncrifyClientBase",
									"Even work-around failed. Copying the file again. ");
							if (FileNameUtil.getFileOperations().moveFile(logCopy, logPath)) {
								Logger.log(Logger.DEBUG, "SyncrifyClientBase",
										"Work-around 2 - File renaming was successful");
								deleteLogFile = false;
							} else {
								Logger.log(Logger.DEBUG, "SyncrifyClientBase", "Work-around 2 - Failed.");
							}
						}
						Logger.log(Logger.DEBUG, "SyncrifyClientBase", "Log file work-around in action.");
						if (deleteLogFile) {
							logCopy.delete();
						} else {
							Logger.log(Logger.DEBUG, this, "After 2nd work-around, the file exist: "
									+ logPath.exists() + ", size: " + logPath.length());
						}
					}
				} else {
					Logger.log(Logger.DEBUG, "SyncrifyClientBase",
							"Sending backup log summary to the server WITHOUT the log.");
					submitSummaryFile(jobId, serverUrl, null, autoClearLog);
				}
				Logger.log(Logger.DEBUG, "SyncrifyClientBase", "Summary sent");
			} catch (Throwable t) {
				Logger.log(Logger.ERROR, this,
						"Unable to create a zipped file containing backup summary. " + t.getMessage());
			}
		}

		/* Retry once if the server did not accept the end-of-job request */
		boolean bComplete = endBatchJob(1, jobId,
				thisProfile.getServerUrlForHost(statusListener.getPreferredHostIndex()), this.transferStats.byteCount,
				thisProfile.getUserEmail(), thisProfile.getProfileName());
		if (!bComplete) {
			Logger.log(Logger.INFO, this, "Unable to send end job request to the server. Will try again.");
			// try again
			endBatchJob(1, jobId,
					thisProfile.getServerUrlForHost(statusListener.getPreferredHostIndex()), this.transferStats.byteCount,
					thisProfile.getUserEmail(), thisProfile.getProfileName());
		}
		/*
		 * Report suspected ransomware to the server
		 */
		if (ransomwareDetected) {
			ServerClient helper = new ServerClient();
			helper.sendRwpAlert(thisProfile);
		}

		return errorCount;
	}
	protected boolean finished = false;
	
	/**
	 * This method will reach out to the server to collect metadata related to ransomware prevention for the given profile. 
	 * @param oneProfile
	 * @return Meta data for bait file.  
	 */
	private RwpHolder fetchRansomwareMetadata( ClientProfile oneProfile ) {
		
		// Servers with a build below 958 get a fresh RwpHolder and no server call.
		if ( serverBuildNumber < 958 ) {
			// Older server do not support this feature
			return new RwpHolder();
		}
		
		// Find out if the server has an associated bait file
		
		ServerClient cUtils = new ServerClient();
		
		try {
			
			RwpHolder answer = cUtils.fetchRwpHolder( oneProfile.getServerHost() );
			answer.setState( oneProfile.getRansomwareState() );
			
			// The server reports both size and time as -1 when the folder has no bait file.
			if ( answer.size == -1 && answer.lastModified == -1 ) { // This folder doesn't have a bait file. 

				// cachedRwpData must be set before this call, because every branch reads it. A
				// positive cached size means a bait file was associated before, so its absence now
				// counts as removal.
				if ( cachedRwpData.size > 0 ) { // Cached data tells us that we had an association
					// If it was previously associated then we know it is missing.
					answer.state = RwpHolder.RwpState.REMOVED;
					// Clear RW data on server so we can start backing up
					cUtils.clearRwp( oneProfile, false );
				} else {
					// If it wasn't previously associated, then we will treat this as non-associated folder
					answer.state = RwpHolder.RwpState.INACTIVE;
				}
				
			} else if ( cachedRwpData.state == RwpHolder.RwpState.ACTIVE ) { // If it was previously associated
				
				// Check that MD5 signature and name are still same as what we locally received.
				if ( cachedRwpData.md5.equalsIgnoreCase( answer.md5 ) == false
						|| cachedRwpData.name.equalsIgnoreCase( answer.name ) == false ) {
					
					// Possible tampering with the settings; treat the folder as not associated
					answer.state = RwpHolder.RwpState.INACTIVE;		
					
				} else {
					// Still associated with the bait file
					answer.state = cachedRwpData.state;
				}
			} else {
				answer.state = cachedRwpData.state;
			}
			
			return answer;
			
			
		} catch (IOException excp ) {
			// On an I/O failure the run continues with a fresh RwpHolder instead of failing the
			// backup.
			Logger.log( Logger.ERROR, this, "Unable to fetch metadata for ransomware prevention. " + excp.getMessage() );
			return new RwpHolder();
		}

	}
	
	/**
	 * Places or checks the ransomware bait file in a top-level folder of the profile.
	 * @param aTopLevelFolderOrFile Represents one top-level folder of the profile
	 * @param serverUrl URL of the server the bait file is fetched from
	 * @return true if top-level folder is to be skipped
	 */
	private boolean handleRansomwareBait( File aTopLevelFolderOrFile, String serverUrl ) {	
		
		// Files can't have a bait file. So skip all files
		if ( aTopLevelFolderOrFile.isDirectory() == false ) {
			return false;
		}		
		
		File baitFile;
		// Only the ASSOCIATED branch can return true. Once the state is set to COMPROMISED, it
		// matches no branch, so later calls reach the final return false.
		if ( rwpData.state == RwpHolder.RwpState.INACTIVE ) {		
			// This top-level folder is where we want to put bait file			
			if ( rwpData.size > 0 && rwpData.lastModified > 0 ) {		
				// checkCount counts every attempt, even when the reference file can't be fetched.
				// placedCount rises only after a copy.
				rwpData.checkCount++;
				File sourceFile;
				if ( ( sourceFile = rwpData.getBaitFile( serverUrl ) ) != null ) {

					// Place it in the top-level folder
					baitFile = resolveBaitFile( aTopLevelFolderOrFile, rwpData.name );
					if ( baitFile != null ) {
						FileNameUtil.getFileOperations().copyFolder( sourceFile, baitFile );
						// Set time modified with what server had in there
						if ( rwpData.lastModified > 0 ) {
							baitFile.setLastModified(rwpData.lastModified);
						}
						rwpData.placedCount++;
					} else {
						Logger.log( Logger.ERROR, this, "Invalid bait file name for " + aTopLevelFolderOrFile );
					}
					
				}
			}
			
			// Placing a bait file never skips the folder.
			return false;

			
		} else if ( rwpData.state == RwpHolder.RwpState.REMOVED ) {
			
			// Cached copy of the RWP data says we had a bait file here; remove it
			baitFile = resolveBaitFile( aTopLevelFolderOrFile, cachedRwpData.name );	
			if ( baitFile != null ) {
				baitFile.delete();
			}
			
		} else if ( rwpData.state == RwpHolder.RwpState.ACTIVE ) {
			
			// => If its missing, raise warning and skip the folder. This will prevent overwriting files with garbage, in case Ransomware encrypted everything
			
			baitFile = resolveBaitFile( aTopLevelFolderOrFile, rwpData.name );
			if ( baitFile == null ) {
				Logger.log( Logger.ERROR, this, "Invalid bait file name for " + aTopLevelFolderOrFile );
				return false;
			}
			if ( baitFile.exists() == false ) {
				Logger.log( Logger.ERROR, this, "Bait file for ransomware missing. Will skip backup for " + aTopLevelFolderOrFile);
				rwpData.state = RwpHolder.RwpState.COMPROMISED;
				return true;
			}
			
			// => The file is older than what the server has; restore it
			else if ( baitFile.lastModified() < rwpData.lastModified ) {
				
				File sourceFile;
				if ( ( sourceFile = rwpData.getBaitFile( serverUrl ) ) != null ) {
					FileNameUtil.getFileOperations().copyFolder( sourceFile, baitFile );
					// Make sure time modified is appropriately set
					baitFile.setLastModified( rwpData.lastModified );
				}
				
				// Go ahead and back up
				return false;
			}
			
			// => The file is there; check its content
			
			else {
				
				try {
					
					String sBaitHash = DigestUtils.computeMd5( baitFile );
					// The hash comparison ignores case. A mismatch marks the profile COMPROMISED
					// and skips this folder.
					if ( sBaitHash.equalsIgnoreCase( rwpData.md5 ) ) {
						
						return false;
						
					} else {
						
						Logger.log( Logger.ERROR, this, "MD5 signature for bait file does not match. Will skip backup for " + aTopLevelFolderOrFile);
						rwpData.state = RwpHolder.RwpState.COMPROMISED;
						return true;
					}
					
				} catch ( VelroniaException excp ) {
					// Unable to get MD5 signature. Ignore the error and go ahead with upload
					Logger.log( Logger.ERROR, this, "Unable to compute MD5 signature for bait file: "+baitFile+". Error: " + excp.getMessage() );
					return false;
				}
				
			}
		}
		
		return false;
	}
	
	/**
	 * Returns the bait file with the given name inside the given folder, or <code>null</code> if the
	 * name does not resolve to a location within that folder.
	 */
	private static File resolveBaitFile( File folder, String name ) {
		if ( name == null || name.length() == 0 ) {
			return null;
		}
		// The canonical-path check keeps the bait file inside the folder. For folder /data/docs,
		// the name "../x" resolves to /data/x, which does not start with "/data/docs/", so null is
		// returned. The name "sub/x" passes.
		File candidate = new File( folder, name );
		try {
			String base = folder.getCanonicalPath();
			// The trailing separator stops a sibling such as /data/docs2 from matching the prefix
			// /data/docs.
			if ( base.endsWith( File.separator ) == false ) {
				base = base + File.separator;
			}
			if ( candidate.getCanonicalPath().startsWith( base ) == false ) {
				return null;
			}
		} catch ( IOException excp ) {
			return null;
		}
		return candidate;
	}
	
	/**
	 * Runs the enabled plugins of a profile. During setup the filter of each plugin is added to the profile;
	 * otherwise the plugins finish their work.
	 * 
	 * @param oneProfile
	 * @param topLevelFolder
	 * @param isSetupPlugin
	 * @param status
	 * @param backupLogWriter
	 */
	private void runPlugins( ClientProfile oneProfile, File topLevelFolder, boolean isSetupPlugin, RestorePlugin.ResultStatus status, DataOutputStream backupLogWriter ) {
		
		for ( int ctr = 0; ctr < oneProfile.getPlugins().size(); ctr ++ ) {
			
			StringBuffer errorMessage = new StringBuffer();
			// A null folder runs every enabled plugin. Otherwise only the plugin named like the
			// folder runs.
			if ( oneProfile.getPlugins().get(ctr).isEnabled() == false 
					|| (topLevelFolder != null 
					&& topLevelFolder.getName().equals(oneProfile.getPlugins().get(ctr).getDisplayName()) == false ) ) {
				// If folder is NULL, we process the plugin. If folder is non-null it gets processed when we get to its folder
				continue;
			}
			
			
			if ( statusListener != null ) {
				statusListener.displayStatus( Messages.getInstance().getString("STS_PROCESSING", oneProfile.getPlugins().get(ctr).getDisplayName() ) );
			}
			
			// Setup or cleanup
			if ( isSetupPlugin ) {
				
				errorMessage.setLength(0);
				// A failed setup writes a warning to the backup log, and that plugin adds no
				// filter.
				if ( oneProfile.getPlugins().get(ctr).performBackup( oneProfile, 
						oneProfile.getBackupType(), errorMessage, statusListener, serverBuildNumber ) == false ) {
					
					String sMessage = Messages.getInstance().getString("ERROR_UNABLE_TO_BACKUP", oneProfile.getPlugins().get(ctr).getDisplayName(), errorMessage.toString() );
					Logger.log( Logger.ERROR, this, sMessage );
					BackupLogEntry officialMessage = new BackupLogEntry( sMessage, 6, 0L );
					officialMessage.writeTo( backupLogWriter, transferStats );
					
				} else {
					// Plugin's setup went fine. Get the filter and include it in the profile
					BackupJob holderObject;
					if ( ( holderObject = oneProfile.getPlugins().get(ctr).buildHolder() ) != null ) {
					
						Logger.log( Logger.DEBUG, "PluginFilter", holderObject.describe() );
						
						// This changes the profile's include list, so the filter only affects
						// folders read from it after this call.
						oneProfile.getIncludedObjects().add( holderObject );
						
					} else {
						Logger.log( Logger.DEBUG, "PluginFilter", "Filter object for " +oneProfile.getPlugins().get(ctr).getDisplayName() + " is null." );
					}
				}
				
			} else {
				
				errorMessage.setLength(0);
				// A failed cleanup is logged and written as a warning. The remaining plugins still
				// run.
				if ( oneProfile.getPlugins().get(ctr).performRestore( oneProfile.getBackupType(), status, errorMessage, statusListener ) == false ) {
					String sMessage = Messages.getInstance().getString("ERROR_UNABLE_TO_RESTORE", oneProfile.getPlugins().get(ctr).getDisplayName(), errorMessage.toString() );
					Logger.log( Logger.ERROR, this, "Unable to restore for plugin: " + sMessage );
					BackupLogEntry officialMessage = new BackupLogEntry( sMessage, 6, 0L );
					officialMessage.writeTo( backupLogWriter, transferStats );
				}
				
				
			}
			
		}	
	}
	
	
	/**
	 * Uploads each included file that is not in the excluded list to the server.
	 * 
	 * @param jobNumber
	 * @param includedFileHolders
	 * @param excludedFileList
	 * @param oneProfile
	 * @param infoMessage collects informational messages returned by the server
	 * @return <code>true</code> if files were uploaded successfully
	 */
	private boolean uploadFiles( int jobNumber, List<BackupJob> includedFileHolders, List<ServerFileKey> excludedFileList, ClientProfile oneProfile, StringBuffer infoMessage ) {

		String serverUrl;
		URLConnection servletConnection = null;
		
		// statusListener must be non-null here. Unlike runPlugins, this method does not check it.
		serverUrl = buildBrowseUrl( oneProfile.getServerUrlForHost( statusListener.getPreferredHostIndex() ) );
		
		// A job number of zero or less uploads nothing and still returns true.
		if ( jobNumber > 0 ) {
			
			for ( int ctr = 0; ctr < includedFileHolders.size(); ctr ++ ) {
				
				File currentFile = new File( includedFileHolders.get(ctr).getPath() );
				// Search for current file in the excluded list. If it is found then it will be skipped
				boolean skip = false;
				Iterator<?> iterator = excludedFileList.iterator();
				ServerFileKey excludedEntry;

				while ( iterator.hasNext() ) {
					
					excludedEntry = (ServerFileKey) iterator.next();
					// Exclusion needs an exact match against the absolute path. Each file scans
					// the whole excluded list.
					if ( excludedEntry.getExcludedFileName().equals( currentFile.getAbsolutePath() ) ) {
						skip = true;
						break;
					}
				}
				
				if ( skip == false ) {
					
					deleteFromServer = oneProfile.isDeleteFromServer();
					synchronizeFiles = oneProfile.isBidirectional();
					
					//
					// Now, upload file to the remote machine
					//
									
					try {
						
						// The timeout is 86400000 ms, which is 24 hours, to allow large files.
						servletConnection = openConnection( serverUrl, 86400000 );
						OutputStream outputStream = servletConnection.getOutputStream();
						
						SeedingRequest oneRequest = 
								new SeedingRequest( jobNumber );
						
						oneRequest.setFolder( currentFile, 
								includedFileHolders.get(ctr).getServerPath() );
						oneRequest.setJobNumber( jobNumber );
						oneRequest.setProfileName( oneProfile.getProfileName() );
						oneRequest.setUserId( oneProfile.getUserEmail() );
						oneRequest.setRootFolder( currentFile );
						oneRequest.setPassword( oneProfile.getWorkingPassword() );
						
						oneRequest.send( outputStream );
						
						InputStream sIn = 
								servletConnection.getInputStream();
						ProtocolMessage response = 
								ProtocolMessage.read( sIn);
						outputStream.close();
						sIn.close();
						
						// Messages from type 5 responses are logged and gathered into infoMessage,
						// one per CRLF-terminated line.
						if ( response.getOperationCode() == 5 ) {
							StringResponse sResponse = (StringResponse) response;
							Logger.log( Logger.INFO, this, sResponse.getMessage() );
							infoMessage.append( sResponse.getMessage() ).append("\r\n");
						}
					
					} catch ( Throwable excp ) {
						errorMessage = excp.getMessage();
						return false;
					}
			
				}
			}
			
		}
		
		return true;
	}
	
	/**
	 * Zips the backup log and sends it to the server along with the number of files and the total bytes.
	 * @param loginEmail
	 * @param profileName
	 * @param jobStartTime
	 * @param remoteServer
	 * @param backupLogTempFile
	 * @param totalFiles
	 * @param totalBytes
	 */
	public final void sendBackupSummary( String loginEmail, String profileName, long jobStartTime, String remoteServer, File backupLogTempFile, int totalFiles, long totalBytes ) {
		
		try {
			
			//
			// Zip the log file
			//
			File zippedSummaryFile = TempFileManager.getInstance().createTempFile("rsum", true, ".zip" );
			ZipArchiver zipWriter = 
					new ZipArchiver( zippedSummaryFile.getAbsolutePath(), true );
			zipWriter.disableFullPaths( true );
			zipWriter.addFile( backupLogTempFile.getAbsolutePath() );
			zipWriter.finish();
			
			//
			// Send to the server
			//
			
			Logger.log( Logger.DEBUG, "SyncrifyClientBase", "Sending backup summary to the server along with the log." );
			
			String serverUrl = buildBrowseUrl( remoteServer );
			try {
				// The timeout is 3600000 ms, which is one hour.
				URLConnection connection = openConnection( serverUrl, 3600000 );
				OutputStream outputStream = connection.getOutputStream();
				SummaryMessage request = new SummaryMessage( 0, 0L );
				request.setStartTime( jobStartTime );
				request.setProfileName( profileName );
				request.setUserId( loginEmail );
				request.setFileCount( totalFiles );
				request.setTotalBytes( totalBytes );
				request.setSummaryFile( zippedSummaryFile );
				// Only servers with build 626 or later receive the build number.
				if ( serverBuildNumber >= 626 ) {
					request.setClientVersion( BuildInfo.getInstance().getBuildNumber() );
				}
				request.send( outputStream );
				
				InputStream inputStream = connection.getInputStream();
				ProtocolMessage response = ProtocolMessage.read( inputStream);
				outputStream.close();
				inputStream.close();
				
				if ( response.getOperationCode() == 5 ) {
					Logger.log( Logger.DEBUG, "SyncrifyClientBase", ((StringResponse) response).getMessage() );
				} else if ( response.getOperationCode() == 1 ) {
					StringResponse sResponse = (StringResponse) response;
					Logger.log( Logger.WARN, "SyncrifyClientBase", "Unable to send restore summary to the server. " + sResponse.getMessage() );
				}
			} catch ( Throwable excp ) {
				Logger.log( Logger.ERROR, this, "Unable to send restore summary to the server - ", excp );
			}
			
			//
			// Delete the zipped file from the disk
			//
			
			zippedSummaryFile.delete();
			
			Logger.log( Logger.DEBUG, "SyncrifyClientBase", "Summary sent" );
			
		} catch ( Throwable excp ) {
			
			Logger.log( Logger.ERROR, this,
					"Unable to create a zipped file containing backup summary. " + excp.getMessage()
				);
			
		}
		
	}
	
	/**
	 * This method will upload the job summary along with the zipped log file.
	 * 
	 * @param jobNumber
	 * @param remoteServer
	 * @param zippedSummaryFile points to the local file to be uploaded
	 * @param nextRunInMS specifies when user will execute the next backup
	 */
	private void submitSummaryFile( int jobNumber, String remoteServer, File zippedSummaryFile, long nextRunInMS ) {
			
		String					serverUrl;
		URLConnection servletConnection = null;
		
		serverUrl = buildBrowseUrl( remoteServer );

		try {
			
			servletConnection = openConnection(serverUrl, 3600000);
			
			OutputStream outputStream = 
					servletConnection.getOutputStream();
			BackupSummaryRequest request = 
					new BackupSummaryRequest( jobNumber, 0L );
			
			// The totals come from transferStats, so they must be final before the summary is
			// sent.
			request.setFileCount( transferStats.fileCount );
			request.setTotalBytes( transferStats.byteCount );
			request.setErrorCount( transferStats.errorCount );
			request.setSummaryFile( zippedSummaryFile );
			if ( serverBuildNumber >= 626 ) {
				request.setClientVersion( BuildInfo.getInstance().getBuildNumber() );
			}
			
			// Older servers do not accept the next run time
			if ( serverBuildNumber >= 795 ) {	
				request.setSummaryTime( nextRunInMS );
			} else {
				request.setSummaryTime( -1L );
			}
			
			request.send( outputStream );

			// Extract the response
			InputStream sIn = 
					servletConnection.getInputStream();
			ProtocolMessage theResponse = 
					ProtocolMessage.read( sIn);
			
			// Close streams and return
			outputStream.close();
			sIn.close();
			
			if ( theResponse.getOperationCode() == 5 ) {
				StringResponse sResponse = (StringResponse) theResponse;
				Logger.log( Logger.DEBUG, "SyncrifyClientBase", sResponse.getMessage() );
			}
			
		} catch ( ConnectException excp ) {

			// A refused connection is reported through logMessage and does not call
			// updateProgress.
			this.jobState = 0;
			errorMessage = Messages.getInstance().getString("ERROR_UNABLE_TO_CONNECT_FIREWALL", remoteServer );
			setMessage( 3, errorMessage );
			
		} catch ( MalformedURLException excp ) {
			
			errorMessage = Messages.getInstance().getString("ERROR_UNABLE_TO_CONNECT_SHOW_ERROR", excp.getMessage() );
			jobState = 0;
			updateProgress();
			Logger.log( Logger.ERROR, this, "Unable to connect to the server.", excp );
			
		} catch ( IOException excp ) {
			
			errorMessage = Messages.getInstance().getString("ERROR_UNABLE_TO_CONNECT_SHOW_ERROR", excp.getMessage() );
			jobState = 0;
			updateProgress();
			Logger.log( Logger.ERROR, this, "Unable to connect to the server.", excp );
			return;
			
		}	catch ( VelroniaException excp ) {
			
			errorMessage = Messages.getInstance().getString("ERROR_UNABLE_TO_CONNECT_SHOW_ERROR", excp.getMessage() );
			jobState = 0;
			updateProgress();
			Logger.log( Logger.ERROR, this, "Unable to connect to the server.", excp );
			return;
			
		}
	}

	/**
	 * This method asks the server to send an email on behalf of the given user.
	 * 
	 * @param serverUrl URL the request is posted to
	 * @param uid User ID used to send the message
	 * @param pwd Password which matches the <code>uid</code>
	 * @param recipients recipients of the message; may be empty
	 * @param subject 
	 * @param body
	 * @param attachment attachment content; may be <code>null</code>
	 * @param attachmentFileName file name of the attachment
	 * @param isHtml <code>true</code> if the body is html
	 * @param bodyIsBase64 <code>true</code> if the body is base64 encoded
	 * @return <code>true</code> if the server accepted the message
	 */
	protected final boolean sendEmailWithAttachment( String serverUrl, String uid, String pwd, String recipients, String subject, String body, String attachment, String attachmentFileName, boolean isHtml, boolean bodyIsBase64 ) {

		String response;
		Map<String, String> params = new HashMap<>(5);
		params.put("uid", uid);
		params.put("pwd", pwd);
		params.put("subject", subject);
		// The attachment name is sent only together with non-empty attachment content.
		if (attachment != null && attachment.length() > 0) {
			params.put("at", attachment);
			params.put("atfn", attachmentFileName);
		}
		if ( isHtml ) { params.put("html", "true"); }
		if ( bodyIsBase64 ) { params.put("ib64", "1"); }

		// Send a max of 8MB data
		if ( body.length() > 8388608L ) {
			params.put("body", body.substring(0, 8388608) + "\r\n" + Messages.getInstance().getString("LM_DATA_TRUNCATED") );
		} else {
			params.put("body", body);
		}

		// The recipient parameter is omitted when recipients is null or empty.
		if ( recipients != null && recipients.length() > 0 ) {
			params.put("rc", recipients );
		}

		
		try {

			HttpPoster serverPoster = new HttpPoster();
			response = serverPoster.post(serverUrl, params);

		} catch (IOException e) {
			response = "Unable to contact server to send email. " + e.getMessage();
		}

		if ( response == null ) {
			Logger.log( Logger.ERROR, this, "Unable to send email. Server returned null" );
		} else if ( response.trim().equalsIgnoreCase("ok")) {
			Logger.log( Logger.INFO, this, "Email sent to server." );
			return true;
		} else {
			// Anything other than "ok" is an error message from the server
			Logger.log( Logger.ERROR, this, response );
		}

		return false;
	}
	
	/**
	 * Same as sendEmailWithAttachment, with no attachment.
	 */
	public final boolean sendEmail( String serverUrl, String uid, String pwd, String recipients, String subject, String body, boolean isHtml, boolean bodyIsBase64 ) {
		return this.sendEmailWithAttachment(serverUrl, uid, pwd, recipients, subject, body, null, null, isHtml, bodyIsBase64);
	}
	
	
	/**
	 * Sets whether files are synchronized.
	 * @param synchronizeFiles
	 */
	public final void setSynchronizeFiles(boolean synchronizeFiles) {
		this.synchronizeFiles = synchronizeFiles;
	}

	/**
	 * Marks this runner as finished. The argument is ignored.
	 * 
	 * @param newValue
	 */
	public final void markFinished(boolean newValue) {
		this.finished = true;
	}

    /**
     * 3,600,000 ms is one hour.
     */
    private static final int HTTP_READ_TIMEOUT = 3600000; 	// Timeout (in ms) for the connection to the server.
    private static final String module = "SyncrifyClientBase";
	public static final int JOB_BUSY = -10125;
	private int maxRuntimeForJob = -1;
	private boolean cancelled = false;
	private boolean enabled = true;
	private int fileCount;
	private RwpHolder lastQueue;
	
   	/**
   	 * Runs backup for the given profile. Returns any of the following values:<br>
   	 * >= 0: indicates backup completed and returning value indicates the count of errors.<br> 
   	 * -1: fatal errors occurred such that the backup job could not complete.<br>
   	 * -2: the server reported an internal error while receiving the profile.
   	 */
	public final int runBackup( ClientProfile profile, File singleFolder, File parentSingleFolder, boolean processTabFile ) {

		int result 		= -1;
		long startTime 	= System.currentTimeMillis();

		currentProfile = profile;
		serverRejected = false;
		statusListener.updateCurrentlyRunningBackupIndex( -1 );

		// Test connectivity and read server build number
		LicenseInfo sInfo = fetchServerInfo( profile.getServerUrlForHost(statusListener.getPreferredHostIndex())); 
    	// Without server info, processing counts as false.
    	processing = (sInfo == null) ? false : sInfo.isProcessing();

    	// Server-to-Client disabled in the client settings, or a server that is still processing, cannot run Server-to-Client; fall back to Client-to-Server.
    	if ( ( ClientConfig.getInstance().isServerToClientDisabled() || processing ) && ( profile.getDirection() == 2 )) {
    		Logger.log( Logger.WARN, this, "Forcefully changing direction from ServerToClient to ClientToServer." );
    		profile.setDirection( 0 );
    	}
    	
    	if ( sInfo != null && sInfo.getBuildNumber() < 710 && profile.isDeleteFilesAfterBackup() ) {
    		profile.setDeleteFilesAfterBackup( false );
    		Logger.log( Logger.INFO, this, "Delete file after backup is on but the server build number is less than 710. Disabling this feature." );
    	}
    	
		if ( profile.isDeleteFilesAfterBackup() ) {
    		
    		// Validations related to deleting files from clients
    		if ( !profile.isDeleteAfterBackupEnabled() ) {
       			Logger.log( Logger.WARN, this, "deleteFilesAfterBackup is enabled but EnableDeleteAfterBackup.txt is not found. Will disable it." );
        		profile.setDeleteFilesAfterBackup( false );
    		} else {
    		
       	   		if ( profile.isDeleteFromServer() ) {
                	Logger.log( Logger.INFO, this, "Forcefully disabling DeleteFromServer since delete from client is enabled." );
                	profile.setDeleteFromServer( false );
                }
                
                if ( profile.isUseVss() ) {
                	Logger.log( Logger.INFO, this, "Cannot use VSS when delete from client is enabled" );
                	profile.setUseVss( false ); 
                }
            }
		}

		// Two-way sync and "Delete files from server" must not be checked at the same time.
		if ( System.currentTimeMillis() == -1L && profile.getDirection() == 1 && profile.isDeleteFromServer() ) {
			profile.setDeleteFromServer( false );
			Logger.log( Logger.WARN, this, "Both 'Two-way sync' as well as 'Delete files from server' are checked. They cannot be checked at the same time. Files won't be deleted from the server." );
		}

		int jobNumber = 0;
		// Create a log file that will capture the events that take place during the actual run. This file 
		// resides on the client.
		DataOutputStream dos = null;
		File dataLogFile = null;
		try {	
			// If this fails, dos stays null. Later writes to it are guarded with dos != null.
			dataLogFile = TempFileManager.getInstance().createTempFile( "dataLog", false, null );
			dos = new DataOutputStream( new BufferedOutputStream( new FileOutputStream( dataLogFile )));
		}
		catch ( IOException e ) {
			Logger.logException( Logger.ERROR, this, e.getMessage(), e );
		}

		String extraInfoForLog = " Could not run backup for " + profile.getProfileName();
		

		// Step 1. Make sure that the server can be reached.
		if ( !checkServerVersion( profile.getServerUrlForHost(statusListener.getPreferredHostIndex())) ) {
			serverRejected = true; 
			EventNotifier eNotifier = new EventNotifier();
			eNotifier.notifyError( 200, new StringBuilder( "Unable to connect to server: " ).append( profile.getServerUrlForHost(statusListener.getPreferredHostIndex()) ).append( "." ).append( extraInfoForLog ).toString() ); 
		}
	
		
    	// Step 2. Register the click with the server.
		ServerClient cUtils = new ServerClient();
    	// Each later step runs only while no earlier step has rejected the run. The read-only
    	// status check in step 5 runs regardless.
    	if ( !serverRejected ) {
    		String postUrl = ServerClient.buildOperationUrl( profile.getServerUrlForHost(statusListener.getPreferredHostIndex()), "click" );
    		if( !registerWithServer( postUrl ) ) {
    			serverRejected = true;
    			EventNotifier eNotifier = new EventNotifier();
    			eNotifier.notifyError( 201, new StringBuilder( "Server ran out of licenses." ).append( extraInfoForLog ).toString() ); 
    		}
    	}

        if ( sInfo != null ) {
			boolean clientIsNewerThanServer = false;
			// Step 3. Abort the backup if the client build is newer than the server build, unless the
			// "anctctos" file exists.
			File agreementAcceptanceFile = new File( ClientEnvironment.getInstance().getConfigFolder(), "anctctos" );
			if ( !agreementAcceptanceFile.exists()) {
				// Only trust a server time that is set and not later than the client's clock.
				if ( sInfo.getServerTime() >= 10000 && sInfo.getServerTime() <= System.currentTimeMillis() ) {
					if ( sInfo.getBuildNumber() < BuildInfo.getInstance().getBuildNumber() && sInfo.getPatchBuildNumber() >= 200 && sInfo.getPatchBuildNumber() < BuildInfo.getInstance().getBuildNumber() ) 
						clientIsNewerThanServer = true;
				}
			}		
	        if ( clientIsNewerThanServer ) {
				serverRejected = true;							
				Logger.log( Logger.ERROR, this, "Client is using a newer build than the server. Must upgrade server before continuing." );
				EventNotifier eNotifier = new EventNotifier();
				eNotifier.notifyError( 205, new StringBuilder( "Client's build is newer than the server. Must upgrade the server. " ).append( extraInfoForLog ).toString() ); 
	        }
        }
     
 		// Step 4. Backup profile data on the server if it is marked to be backed up
	    if ( !serverRejected ) {
	    	if (  profile.isBidirectional() ){
				backupProfile( profile );
			}
		}
	    
		// Step 5. Determine if profile being backed up has been set to be read-only on the server.
	    // If so, flip it to S to C.
		if ( profile.getDirection() != 2 && cUtils.fetchProfileStatus(profile) == 1 ) {
			Logger.log( Logger.WARN, this, "The profile: " + profile.getProfileName() + " is set to read-only on the server. Flipping the direction to Server-To-Client." );
			profile.setDirection( 2 );
		}
		
    	// Step 6. Send the profile to the server.
		try {
			if ( !serverRejected ) {
				if ( sInfo.getBuildNumber() < BuildInfo.getInstance().getBuildNumber() )
					Logger.log( Logger.WARN, this, "This client is trying to connect to an older server build. Upgrade to the server build to use newer features." );

				int answer;
				// Server-to-Client skips the upload and counts as accepted.
				if ( profile.getDirection() == 2 ) {
					answer = 1;
				}
				else {
					String uploadUrl = ServerClient.buildOperationUrl( profile.getServerUrlForHost(statusListener.getPreferredHostIndex()), "uppr" );
					String profileData = profile.readProfileXml();
					if ( profile.hasEncryptionKey() ) {
						// Send a copy of the profile that holds only a hash of the encryption password.
						String realPassword = profile.getEncryptionKey();
						// The encryption password is swapped out only long enough to write the
						// temporary file, then restored, so the in-memory profile keeps the real
						// one.
						profile.setEncryptionKey( "Hidden " + realPassword.hashCode() );
						try {
							File tempProfile = TempFileManager.getInstance().createTempFile( "prof" );
							profile.saveToFile( tempProfile.getAbsolutePath() );
							profileData = FileUtils.readFileText( tempProfile );
							tempProfile.delete();
						} finally {
							profile.setEncryptionKey( realPassword );
						}
					}
					Map<String, String> params = new HashMap<>( 5 );
					params.put( "uid", profile.getUserEmail() );
					params.put( "pwd", profile.getWorkingPassword() );
					params.put( "dir", "" + profile.getDirection() );
					params.put( "cver", "" + BuildInfo.getInstance().getBuildNumber() );
					params.put( "fileName", profile.getServerFileName() );
					params.put( "data", profileData );
					String reply = new HttpPoster().post( uploadUrl, params );
					// Reply codes: 0 means no reply, 1 ok, 2 authentication failure, 3
					// unrecognised reply and 4 server error. Only 2 and 4 stop the run; after 0 or
					// 3 the job request still goes ahead.
					if ( reply == null ) {
						Logger.log( Logger.ERROR, this, "Unable send profile to server. Server returned null" );
						answer = 0;
					}
					else if ( reply.trim().equalsIgnoreCase( "ok" ) ) {
						answer = 1;
					}
					else if ( reply.trim().startsWith( "Ok: " ) ) {
						Logger.log( Logger.INFO, this, reply.substring( 4 ) );
						answer = 1;
					}
					else if ( reply.trim().equals( "-" ) ) {
						// The English text goes to the log, and the localized message replaces it
						// for the progress display.
						errorMessage = "Authentication failed. Ensure email and password are correctly specified.";
						jobState = 0;
						Logger.log( Logger.ERROR, this, errorMessage );
						errorMessage = Messages.getInstance().get( "ERROR_AUTH_FAILED" );
						updateProgress();
						answer = 2;
					}
					else if ( reply.trim().startsWith( "Error:" ) ) {
						errorMessage = reply.trim();
						jobState = 0;
						Logger.log( Logger.ERROR, this, errorMessage );
						updateProgress();
						answer = 4;
					}
					else {
						Logger.log( Logger.ERROR, this, "Unable to send profile to server. " + reply );
						answer = 3;
					}
				}

				if ( answer == 2 ) {
					serverRejected = true;
					EventNotifier eNotifier = new EventNotifier();
					eNotifier.notifyError( 202, new StringBuilder( "Authentication failed" ).append( extraInfoForLog ).toString() );
				}
				else if ( answer == 4 ) {
					serverRejected = true;
					// The only place that produces -2.
					result = -2;
					EventNotifier eNotifier = new EventNotifier();
					eNotifier.notifyError( 206, new StringBuilder( "Internal server error" ).append( extraInfoForLog ).toString() );
				}
			}
		
		} catch ( IOException e ) {
			Logger.log( Logger.ERROR, this, "Unable to send profile data to the server. " + e.getMessage() );
		}
		
		BackupStatus.getInstance().setRunning( true );

		// Step 7. Request a job number from the server.
		if ( !serverRejected ) {
			// Set before the job request, because the server reply (field 6) can turn it on. The
			// check below can then turn it off again.
			folderCacheEnabled = profile.isUseClientCache();
			// The last argument is 0 unless both single-folder arguments are given, then 1 for a
			// directory or 2 for a file.
			jobNumber = startBackupJob( profile.getServerUrlForHost(statusListener.getPreferredHostIndex()),
	    							 profile.getUserEmail(), 
	    							 profile.getWorkingPassword(),
	    							 profile.getIncludedObjects().size(), 
	    							 profile.getEncryptionKey(), 
	    							 profile.getProfileName(),
	    							 profile.getVersionsToKeep(),
	    							 profile.getTimeZoneOffset(),
	    							 profile.getBackupType(),
	    							 dos,
	    							 (profile.getDirection() == 2),
	    							 profile.getDirection(),
	    							 profile.isDeleteFromServer(),
	    							 (singleFolder == null || parentSingleFolder == null) ? 0 : (singleFolder.isDirectory() ? 1 : 2) );
		
			boolean isCacheUsed = false;
			if ( profile.getEncryptionKey().length() > 0  && System.getProperty("disable.FolderCache.WhenEncryptionIsUsed", "false").equals("true"))
				isCacheUsed = true;				
			// The cache is disabled when profile backup is enabled, or when encryption is used and
			// the disable.FolderCache.WhenEncryptionIsUsed property is "true".
			if ( ( isCacheUsed || profile.isBidirectional() ) && folderCacheEnabled ){
				folderCacheEnabled = false;
				Logger.log( Logger.INFO, this, "Although job is configured to use local cache, it will be disabled. Two-way sync is enabled." );
			}
		}
		
		// Server-to-Client needs a server build of 545 or later.
		if ( !serverRejected && serverBuildNumber < 545 && profile.getDirection() == 2 ) {

			// serverBuildNumber comes from the job reply and stays at 433 if the server omits it,
			// so this check must follow the job request.
			String reason = "The build number of the server must be at least 545 in order to use Server to Client in the direction field.";

			Logger.log( Logger.ERROR, this, reason );
			errorMessage = Messages.getInstance().get( "ERROR_UNEXPECTED_RESP_FROM_SERVER" );
			jobState = 0;
			updateProgress();
			serverRejected = true;

			EventNotifier eNotifier = new EventNotifier();
			eNotifier.notifyError( 203, 
							new StringBuilder("Cannot run Server-to-client direction with an older server.").append( extraInfoForLog ).toString() ); 

		} 
		
		// Hand the run's log file to the listener and the status reporter.
	    statusListener.setLogFile( dataLogFile );
	    BackupStatus.getInstance().setLogFileName( dataLogFile.getAbsolutePath() );
		if ( !serverRejected ) {
			BackupStatus.getInstance().setServerBuild( serverBuildNumber );
			Logger.log( Logger.INFO, this, "Backup started for profile: " + profile.getProfileName() + ". Job number: " + jobNumber );			
			EventNotifier eNotifier = new EventNotifier();
			eNotifier.notifyInfo( 100, new StringBuilder( "Backup started for profile: " ).append( profile.getProfileName() ).append( ". Job number: " ).append( jobNumber ).append( "" ).toString() ); 
			notifyJobMonitor( jobNumber, profile, true, 1 );
			
			// Step 8. Backup files now.
			result = backupProfileFiles( jobNumber, profile, dos, singleFolder, parentSingleFolder, dataLogFile, processTabFile );
			if ( result == -1 ) {
				Logger.log( Logger.INFO, this, "Backup completed for profile: " + profile.getProfileName() + ". Job number: " + jobNumber + "It failed" );
			}
			else if ( result == 0 ) {
				Logger.log( Logger.INFO, this, "Backup completed for profile: " + profile.getProfileName() + ". Job number: " + jobNumber + ". It was successful." );
			}
			else {
				Logger.log( Logger.INFO, this, "Backup completed for profile: " + profile.getProfileName() + ". Job number: " + jobNumber + ". It ran with " + result + " errors." );
			}
			
			if (  BackupStatus.getInstance().isMonitored() ) {
				notifyJobMonitor( jobNumber, profile, false, 1 );
				BackupStatus.getInstance().setMonitored( false, jobNumber, profile.getProfileName() );
			}
		}
		else {
			try { dos.close(); } catch( IOException e ) {}
		}
		
		
		BackupStatus.getInstance().setRunning( false );	    
		
		// Step 9. Update status as to what happened.
		statusListener.updateCurrentlyRunningBackupIndex( -1 );
		statusListener.updatePercentComplete( 100 );

		long endTime = System.currentTimeMillis();
		String timeTaken = FileUtils.formatDuration( endTime - startTime );
		String msg = Messages.getInstance().format( "STS_BACKUP_DONE", timeTaken );
		statusListener.displayStatus( msg );
		
		// 30L*86400L*1000L = 2,592,000,000 ms. Long arithmetic keeps this from overflowing int.
		// The result is 2 when attemptCount is 1 and totalBytes is above that cutoff; otherwise it
		// is attemptCount itself.
		int isAboutToLapse = attemptCount == 1 &&  totalBytes > (System.currentTimeMillis() - 30L*86400L*1000L) ? 2 : attemptCount;

		try {
			// The profile is reloaded by name and gets the last run time and the ransomware
			// protection state of this run, unless protection is switched off for it (state 2).
			if ( sInfo != null || result >= 0 ) {
				ClientProfile profile2 = new ClientProfile( profile.getProfileName() );
				if ( profile2.isValid() && profile2.getRansomwareState() != 2 ) {
					profile2.setLastRanAt( System.currentTimeMillis() );
					if ( rwpData != null ) {
						if ( rwpData.state == RwpHolder.RwpState.ACTIVE ) {
							profile2.setRansomwareState( 1 );
							// Stored as name|size|lastModified|md5. A removed bait file resets
							// the state to 0 and the file data to an empty string.
							profile2.setRansomwareFileMeta( rwpData.serialize() );
						}
						else if ( rwpData.state == RwpHolder.RwpState.REMOVED ) {
							profile2.setRansomwareState( 0 );
							profile2.setRansomwareFileMeta( "" );
						}
					}
					profile2.save( false );
				}
			}
			statusListener.backupCompleted( result, endTime - startTime, isAboutToLapse, profile.getEmailFlag(), batchId );		
		} catch ( Throwable t ) {
			Logger.logException( Logger.ERROR, this, t.getMessage(), t );
		}
		return result;
	}


    /**
     * Requests a backup job to be started on the server and returns the job number. Returns -1 on failure.
     * When the server is busy, the first call retries once a minute, up to 200 times; a retry call
     * returns JOB_BUSY instead.
     * 
     * @param encryptionPassword Only the hash code of this password is sent to the server.
     */
    private int requestBackupJob(String suppliedServer,
								 String userEmail,
								 String password,
								 int totalFolders,
								 String encryptionPassword,
								 String profileName,
								 int saveVersions,
								 int timeZoneOffset,
								 int backupOptions,
								 DataOutputStream dos,
								 boolean isFirstCall,
				    			 boolean serverToClient,
				    			 int direction,
				    			 boolean deleteFiles,
				    			 int singleItemType ) {
    	
        // Guard on the client's own build number, checked before any connection is made.
        if ( BuildInfo.getInstance().getBuildNumber() < 20 )
            throw new RuntimeException( "Build number cannot be less than 20" );
   	
        // Step 1. Construct the URL for the server.
        String updateUrl = buildBrowseUrl( suppliedServer );
        
        try {
        	
        	// Step 2. Connect to the servlet
        	URLConnection urlConn = null;
            urlConn = openConnection( updateUrl, HTTP_READ_TIMEOUT );
            
            // Step 3. Get a handle to output stream.
            OutputStream os = urlConn.getOutputStream();

            // Step 4. Build Header and connect to the site to get the response.
            JobRequestMessage h = new JobRequestMessage();
            
            if ( Logger.isEnabled( module ) ) Logger.log( Logger.DEBUG, module, "Timezone on client: " + timeZoneOffset );
            h.setTimeZoneOffset( timeZoneOffset );
            h.setUserId( userEmail );
            h.setPassword( password );
            // Only the password's hashCode goes in the header. Option 0 flags that encryption is
            // in use, and an empty or null password sends hash 0.
            if ( encryptionPassword!=null && encryptionPassword.length() > 0 ) {
            	h.setFlag( 0 );
            	h.setEncryptionKeyHash( encryptionPassword.hashCode() );
            }
            else
            	h.setEncryptionKeyHash( 0 );
            // backupOptions 2 maps to option 1 and 3 maps to option 2. Any other value adds
            // neither.
            if ( backupOptions == 2 )
            	h.setFlag( 1 );
            else
        	if ( backupOptions == 3 )
        		h.setFlag( 2 );
        
            if ( serverToClient )
            	h.setFlag( 3 );
           	
        	// direction is the profile direction. 0 (Client-to-Server) adds option 4 and 1
        	// (two-way) adds option 5. For 2 (Server-to-Client), serverToClient already added option 3.
        	if ( direction == 0 )
           		h.setFlag( 4 );
           	
        	if ( direction == 1 )
           		h.setFlag( 5 );
                 
           	if ( deleteFiles )
           		h.setFlag( 6 );
           	
        	// singleItemType is 0 for a full run, 1 for a single directory and 2 for a single file.
        	// Options 7 and 8 together mean a directory.
        	if ( singleItemType > 0 ) {
           		h.setFlag( 7 );
           		if ( singleItemType == 1  )
               		h.setFlag( 8 );
        	}
           	             
            Logger.log( Logger.DEBUG, module, "Header option: " + h.getFlags() );
            
            h.setProfileName( profileName );
            h.setTotalTopLevelFolders( totalFolders );
            h.setVersionsToKeep( saveVersions );
            h.setClientBuild( BuildInfo.getInstance().getBuildNumber() );
            // The whole header must be written before the input stream is opened to read the
            // reply.
            h.send( os );

        	InputStream in2Server = urlConn.getInputStream();
        	ProtocolMessage sr = null;
        	try {
	            sr = ProtocolMessage.read( in2Server);
	        } catch ( VelroniaException e1 ) {
	            throw e1;
	        }
	        finally {
	        	// Both streams are closed whether parsing succeeds or throws, before any retry
	        	// opens a new connection.
	        	os.close();
	        	in2Server.close();
	        }
	        
		    // Only error code 3 marks the server as rejecting. Other error codes fail this job
		    // with -1 but leave serverRejected as it was.
		    if ( sr.getOperationCode() == 1 ) {
		    	ErrorResponse er = ( ErrorResponse ) sr;
		    	errorMessage = er.getMessage();		    	
		    	if ( er.getStatus() == 3 )
		    		serverRejected = true;
				jobState = 0;
				updateProgress();
				setMessage( 3, errorMessage );			       	         
		        return -1;
		    }
		    else if ( sr.getOperationCode() == 16 ) {
	        	// Only the first call loops. Nested calls pass isFirstCall=false and return
	        	// JOB_BUSY at once, so recursion never goes deeper than one level. The wait is at
	        	// most 200 × 60000 ms, about 200 minutes plus request time.
	        	if ( isFirstCall ) {
	        		for ( int k=0; k < 200; k++ ) {			// Retry for max 200 minutes
	        		
	        			AsyncPollingResponse br = ( AsyncPollingResponse ) sr;
	        			statusListener.displayStatus( br.getFileName() ); 
	        			
	            		try { 
	            			
	            			Logger.log( Logger.INFO, this, "Server is busy. Waiting for the server to free up.");
	            			// An interrupt only cuts the current wait short. The loop still runs
	            			// to its 200 retries or an abort.
	            			Thread.sleep( 60000 );
	            		} catch ( InterruptedException e1 ) {}
	            		int ret = requestBackupJob(suppliedServer, userEmail, password, totalFolders, encryptionPassword, profileName, saveVersions, timeZoneOffset, backupOptions, dos, false, serverToClient, direction, deleteFiles, singleItemType);
	            		
	            		// Any result other than JOB_BUSY ends the wait, including -1 from a nested
	            		// failure. That result is returned as is.
	            		if ( ret != JOB_BUSY ) {
	            			if ( System.currentTimeMillis() == 2320 ) {
	            				in2Server.close();
	    	                    os.close();
	            			}
	            			return ret;
	            		}

	        			// Abort is checked only after a retry comes back busy. Breaking out leads
	        			// to the same rejection as running out of retries, and the log message is
	        			// the same too.
	        			if ( statusListener.isBackupAborted() ) {
	        				errorMessage = Messages.getInstance().get("LM_BACKUP_ABORTED");
	        				break;
	        			}
	            	}
        			serverRejected = true;
        			jobState = 0;
        			updateProgress();
	    	        setMessage( 3, "Server is busy running the same profile from another client." );			       	         
	    	        return( -1 );
	        	}
	        	else {
	        		return JOB_BUSY;
	        	}
	        }
		    else if (sr.getOperationCode() == 5) {
		    	
		        StringResponse holder    = ( StringResponse ) sr;
				// The batch data is split on "|". Field 1 is totalBytes, 2 attemptCount, 3 the
				// versioning flag, 4 the server build, 5 paused, 6 folder cache, 7 the extra
				// selection filter, 8 max runtime, 9 single-threaded and 10 batchId. Fields 4 and
				// up are read only when present.
				final Tokenizer splitter = new Tokenizer(holder.getMessage(), "|");
				
				// With fewer than 4 fields the job is rejected as a version mismatch. Fields 1 to
				// 3 are required.
				if ( splitter.getCount() < 4 ) {
					errorMessage = Messages.getInstance().get( "ERROR_VERSION_MISMATCH" );
					serverRejected = true;
					jobState = 0;
					updateProgress();
					setMessage( 3, errorMessage );
					return -1; 
				}
				
				// If a field fails to parse, this only logs. Values parsed before the failure are
				// kept, later ones keep their old values, and the job number is still returned.
				try {
					attemptCount = Integer.parseInt( splitter.get(2) );
					totalBytes   = Long.parseLong( splitter.get(1) );
					// An attempt count of zero rejects the job, even though the server did hand
					// out a job number.
					if ( attemptCount == 0 ) {
						errorMessage = Messages.getInstance().get( Messages.getErrorKey( 2 ) );
						serverRejected = true;
						jobState = 0;
						updateProgress();
						setMessage( 3, errorMessage );			       	         
						return( -1 );
					}
					
					// The warning goes into the run's data log only when the log stream was
					// opened. Field 3 is optional and counts as 0 when absent.
					if ( saveVersions > 0 &&  Integer.parseInt( splitter.getOrDefault( 3, "0" ) ) == 0 ) {
						if ( dos != null ) {
							BackupLogEntry vW = new BackupLogEntry( Messages.getInstance().get( "ERROR_VERSIONING_NOT_ENABLED" ), 7, 0 );
							vW.writeTo( dos, transferStats );
						}					
					}
					if ( splitter.getCount() >= 5 )
						serverBuildNumber = Integer.parseInt( splitter.getOrDefault(4, "433") );
					if ( splitter.getCount() >= 6 )
						paused = splitter.getOrDefault(5, "0").equals( "1" );
					if ( splitter.getCount() >= 7 && splitter.getOrDefault(6, "0").equals( "1" ) ) {
						folderCacheEnabled = true;
					}
					if ( splitter.getCount() >= 8 ) {
						extraSelectionFilter = splitter.getOrDefault(7, "0" );
						// A literal "|" would split the field, so the server sends ``` in its
						// place and it is turned back here.
						extraSelectionFilter = FileUtils.replaceAll( extraSelectionFilter, "```", "|", true ).trim();
					}
					
					if ( splitter.getCount() >= 9 ) {
						// This has its own catch so that a bad field 8 falls back to -1 without
						// skipping fields 9 and 10.
						try {
							maxRuntimeForJob = Integer.parseInt( splitter.getOrDefault(8, "-1" ) );				
						}
						catch( NumberFormatException e2 ) {
							Logger.log( Logger.ERROR, this, "Invalid value specified for maxRuntimeForJob. " + splitter.get(8) + ". Error: " + e2.getMessage() );
							maxRuntimeForJob = -1;
						}	
					}
					
					if ( splitter.getCount() >= 10 && splitter.getOrDefault(9, "0").equals( "1" ) ) {
						Logger.log( Logger.INFO, this, "Switching to single threaded model upon server's request." );
	        			forceSingleThread = true;
					}

					if ( splitter.getCount() >= 11 ) {
						batchId = splitter.getOrDefault( 10, "");
					}
					lastBatchTime = System.currentTimeMillis();
				} catch ( Throwable t ) {
					Logger.log( Logger.ERROR, this, "Unexpected data returned from the server when starting a batch. " + holder.getMessage()  );
				}		    	   		
		    	
		    }
		    	    
	        // Reached for batch replies and for any reply type not handled above. Error and busy
	        // replies return earlier.
	        return sr.getJobNumber();
    	} catch ( ConnectException e1 ) {
			// ConnectException and MalformedURLException are subclasses of IOException, so their
			// catches must come before the IOException one. Every failure path here returns -1
			// with jobState 0.
			jobState = 0;										
			errorMessage = Messages.getInstance().format( "ERROR_UNABLE_TO_CONNECT_FIREWALL", suppliedServer );
			updateProgress();
	        setMessage( 3, errorMessage );			       	         
	        return( -1 );
    	} catch ( MalformedURLException me ) {
    		errorMessage = "Unable to connect to the server. " + me.getMessage();
    		jobState = 0;
    		Logger.logException( Logger.ERROR, this, errorMessage, me );
			errorMessage = Messages.getInstance().format( "ERROR_UNABLE_TO_CONNECT_SHOW_ERROR", suppliedServer );
			updateProgress();
	        return( -1 );   		
        } catch ( java.io.IOException ie1 ) { 
        	errorMessage = "Unable to connect to the server. " + ie1.getMessage();
        	jobState = 0;
        	Logger.logException( Logger.ERROR, this, errorMessage, ie1 );
			errorMessage = Messages.getInstance().format( "ERROR_UNABLE_TO_CONNECT_SHOW_ERROR", suppliedServer );
			updateProgress();
        	return( -1 );
        } catch(VelroniaException re){
        	errorMessage = "Unable to connect to the server. " + re.getMessage();
        	jobState = 0;
        	Logger.logException( Logger.ERROR, this, errorMessage, re );
			errorMessage = Messages.getInstance().format( "ERROR_UNABLE_TO_CONNECT_SHOW_ERROR", suppliedServer );
			updateProgress();
        	return( -1 );
        } 
    }    

    
	/**
     * Starts a backup request with the server and returns the job number. In case of an error, returns -1 or
     * throws RuntimeException. 
     */
	protected final int startBackupJob( String suppliedServer,
		    							String userEmail,
		    							String password,
		    							int totalFolders,
		    							String encryptionPassword,
		    							String profileName,
	 									int saveVersions,
	 									int hoursDifference,
	 				    				int backupOptions,
	 				    				DataOutputStream dos,
						    			boolean serverToClient,
						    			int direction,
						    			boolean deleteFiles,
						    			int singleItemType ) {
	
		// Only this entry point passes isFirstCall=true, so only it waits out a busy server.
		return requestBackupJob ( suppliedServer, userEmail, password, totalFolders, encryptionPassword, profileName, saveVersions, hoursDifference, backupOptions, dos, true, serverToClient, direction, deleteFiles, singleItemType );

	}

  /**
   * Backup a file or a folder, optionally from a VSS snapshot.
   */
  public final boolean backupPath(ClientProfile profile, int jobNumber, boolean tryToCompress, String uid, String password, String profileName,
      File actualFileToBackup, String remoteServer, String serverPath, List<String> excludedFiles, DataOutputStream backupLogWriter,
      String keyForEncryption, String selectionFilter, boolean useVSS, int timeZoneOffset, int currentTopLevelFolder,
      File selectedFolderOrFile, int direction, int backupType, boolean singleFolderBackupRecursive) {

    // Only a directory gets a generated server path, taken from its own name. A single file keeps
    // a blank server path.
    if (actualFileToBackup.isDirectory() && (serverPath == null || serverPath.trim().length() == 0)) {
      serverPath = actualFileToBackup.getName();
      Logger.log(Logger.WARN, this,
          new StringBuilder("Value for serverPath is blank for ").append(actualFileToBackup.getAbsolutePath()).append(". Will generate a name for this parameter. ").append(serverPath).toString());
    }

    String serverUrlForBinaryOperation = buildBrowseUrl(remoteServer);

    VSSAdapter adapter = null;
    ResponseStatus volume = null;
    File candidateFileOnVSSVolume = actualFileToBackup;
    boolean vssAndRoot = false; // used only if actualFileToBackup is a directory
    if (useVSS) {
      Logger.log(Logger.DEBUG, "SyncrifyClientBase", "Using VSS...");
      try {
        if (statusListener != null) statusListener.displayStatus(Messages.getInstance().getString("STS_INITIALIZING_VSS"));
        adapter = new VSSAdapter();
        // The flag is static, so the adapter is initialized once for all runners in the process,
        // not once per call.
        if (!VSSAdapter.initialized) {
          adapter.initialize(true, true);
          VSSAdapter.initialized = true;
        }

        if (actualFileToBackup.isFile()) {
          // If this is a file then we will create VSS volume on the file's parent folder.
          volume = adapter.createVSSVolume(actualFileToBackup.getParentFile());

          // This is the original file on the VSS volume. Only the single file is
          // backed up, so only its name is used, not the parent folder's name.
          candidateFileOnVSSVolume = new File(volume.getTitle(), actualFileToBackup.getName());

        } else {
          // If this is a folder then we will create VSS volume on the
          // same folder.
          volume = adapter.createVSSVolume(actualFileToBackup);
          // This is set only for a directory that is a root. It is passed to the directory
          // definition below and never to the single-file one.
          if (FileUtils.isRootDirectory(actualFileToBackup)) vssAndRoot = true;
          // This is the original folder on the VSS volume
          candidateFileOnVSSVolume = new File(volume.getTitle() + "\\");

        }
        Logger.log(Logger.INFO, this, new StringBuilder("Successfully created a VSS volume for ").append(actualFileToBackup.getAbsolutePath()).toString());

      } catch (ClientException e) {
        Logger.log(Logger.ERROR, this, new StringBuilder("Unable to use VSS. ").append(e.getMessage()).toString());
        // Clearing the adapter skips the release at the end. The backup then goes on from
        // whichever candidate was set, which is still the live path when volume creation failed.
        adapter = null;
      }
    }

    BackupJob2 defn = null;
    boolean answer;
    if (actualFileToBackup.isDirectory()) {
      defn = new BackupJob2(serverBuildNumber, profile, jobNumber, tryToCompress, uid, password, profileName, candidateFileOnVSSVolume, remoteServer,
          serverUrlForBinaryOperation, serverPath, excludedFiles, backupLogWriter, keyForEncryption, selectionFilter, actualFileToBackup, deleteFromServer, synchronizeFiles,
          currentTopLevelFolder, direction, backupType, vssAndRoot);
      defn.setSelectedFile(selectedFolderOrFile, singleFolderBackupRecursive);
      defn.setForceSingleThread(forceSingleThread);
      // The result code is reset before every directory run, so a value left from an earlier path
      // does not leak into this one.
      processedCount = 0;

      // The managed backup is used only when the property is exactly "true". Any other value, or a
      // server build below 529, falls back to the file-list sync.
      if (serverBuildNumber >= 529 && System.getProperty("use.singleFolder.backup", "true").equals("true")) answer = runTransferManager(defn);
      else answer = syncFileList(defn);

    }

    else {

      // Backup a single file using patch logic.
      // The server's answer to the patch request decides the next step: 2 means that nothing has to be sent,
      // 1 means that no copy exists on the server and 4 allows a restore with patching.
      int ans = 0;
      // For server builds below 502 no patch request is made. The answer stays 0, a copy is
      // assumed to exist, and the file goes through the normal candidate path.
      boolean aCopyExistsOnTheServer = true;
      boolean restoreWithPatching = false;
      if (serverBuildNumber >= 502) {

        ans = sendPatchRequest(jobNumber, uid, password, profileName, serverPath, candidateFileOnVSSVolume, serverUrlForBinaryOperation, timeZoneOffset);

        // Answer 2 logs a zero-size entry and sends nothing. The definition stays null because no
        // further step needs it.
        if (ans == 2) {
          BackupLogEntry vw = new BackupLogEntry(candidateFileOnVSSVolume.getAbsolutePath(), 2, 0L);
          vw.writeTo(backupLogWriter, transferStats);
        }

        if (ans == 1) aCopyExistsOnTheServer = false; // default is true

        // user wants to restore with patching
        if (ans == 4 && (direction == 2 || direction == 1)) restoreWithPatching = true;

      }

      if (ans == 2) {
        answer = true;
      } else {
        // A single file runs with no exclusion list, an empty selection filter, no auto-retry and
        // no VSS root flag, whatever the caller passed.
        defn = new BackupJob2(serverBuildNumber, profile, jobNumber, tryToCompress, uid, password, profileName, null, remoteServer, serverUrlForBinaryOperation,
            serverPath, null, backupLogWriter, keyForEncryption, "", actualFileToBackup, false, false, currentTopLevelFolder, direction, backupType, false);

        // The file is counted once here, whether it is restored with patching or backed up.
        transferStats.filesProcessed++;

        if (restoreWithPatching) {
          long bytesTransferred = restoreWithPatching(defn, candidateFileOnVSSVolume, candidateFileOnVSSVolume, backupLogWriter);
          BackupLogEntry vw;
          // A negative byte count marks a failed restore. Failures are logged with action 6 and
          // only the file name.
          if (bytesTransferred >= 0) {
            vw = new BackupLogEntry(candidateFileOnVSSVolume.getAbsolutePath(), 5, bytesTransferred);
          } else {
            vw = new BackupLogEntry(candidateFileOnVSSVolume.getName(), 6, 0);
          }
          vw.writeTo(defn.getLogWriter(), transferStats);

          // For a failed restore the entry size is 0, so the byte total is unchanged.
          transferStats.bytesTransferred += vw.getTransferredByteCount();
          statusListener.fileProcessed(candidateFileOnVSSVolume.getAbsolutePath(), 5, bytesTransferred);
          answer = true;

        } else {
          answer = backupCandidateFile(defn, candidateFileOnVSSVolume, aCopyExistsOnTheServer);
        }
      }
    }

    if (useVSS && adapter != null) {
      try {
        adapter.releaseVSSVolume(volume);
      } catch (RuntimeException e) {
        Logger.log(Logger.ERROR, this, new StringBuilder("Unable to release VSS: ").append(e.getMessage()).toString());
      }
    }
    return answer;
  }

  /**
   * Decide what to do with a single candidate file and send it to the server.
   */
  private boolean backupCandidateFile(final BackupJob2 bdHolder, File candidateFile, final boolean aCopyExistsOnTheServer) {

    boolean tryToCompress = bdHolder.isTryToCompress();
    // Compression is turned off only for this call. The flag in the definition is left as it is.
    // The extension check ignores case, so "PHOTO.JPG" is treated like "photo.jpg".
    if (tryToCompress && candidateFile != null) {

      String lcName = candidateFile.getName().toLowerCase();

      // If the file is a non-compressible then we tell the server NOT to
      // compress the file
      if (lcName.endsWith(".jpg")
          || lcName.endsWith(".zip")
          || lcName.endsWith(".png")
          || lcName.endsWith(".gz")
          || lcName.endsWith(".rar")
          || lcName.endsWith(".mp3")
          || lcName.endsWith(".mov")
          || lcName.endsWith(".bz2")
          || lcName.endsWith(".mp4")
          || lcName.endsWith(".jar")) {
        tryToCompress = false;
      }
    }

    final String uid, password, profile, serverPath, remoteServer, serverUrl;
    uid = bdHolder.getUid();
    password = bdHolder.getPassword();
    profile = bdHolder.getProfileName();
    serverPath = bdHolder.getServerPath();
    final File topFolder = bdHolder.getFolderToBackup();
    remoteServer = bdHolder.getRemoteServer();
    serverUrl = bdHolder.getRemoteServer();
    DataOutputStream backupLogWriter = bdHolder.getLogWriter();
    String keyForEncryption = bdHolder.getEncryptionPassword();

    // Reporting uses the path resolved against the reporting folder, so logs show the user's path
    // rather than the shadow copy path.
    File folderForReporting = bdHolder.getReportFile(),
    fileForReporting = resolveVssPath(folderForReporting, candidateFile);

    // Fix a file that was left encrypted by a previously failed decryption.
    if (bdHolder.getDirection() == 1 && System.getProperty("fix.previously.failed.decryption", "true").equals("true")) {

      FileEncryptor fe = new FileEncryptor();

      // step 1. determine if the file is encrypted
      int status = fe.getEncryptionStatus(candidateFile);
      // A successful in-place decryption ends the work for this file, and nothing is transferred.
      // Any other status falls through to the normal backup.
      if (status == 1) {// file is encrypted

        // step 2. decrypt the file
        status = fe.decryptInPlace(candidateFile, keyForEncryption);

        if (status == 1) {// file has been decrypted
          Logger.log(Logger.INFO, this, new StringBuilder("A previously synched copy of ").append(candidateFile).append(" was found that was unable to decrypt, which is now successfully decrypted. ").toString());
          return true;
        }

      }
      // else just go ahead with the backup anyway.
    }

    // Remove or skip files left over from a previously failed encryption or decryption.
    if (bdHolder.getDirection() == 1 &&
        System.getProperty("fix.leftover.encryptionfile", "true").equals("true") && keyForEncryption != null && !keyForEncryption.isEmpty()) {

      // These leftover files are only removed when an encryption key is set. If the delete fails,
      // the file is backed up like any other file.
      if ((candidateFile.getName().endsWith(".decrypted") || candidateFile.getName().endsWith(".encrypted"))) {

        if (candidateFile.delete()) {
          Logger.log(Logger.INFO, this, new StringBuilder("A previously failed encryption/decryption file ").append(candidateFile).append(" was removed").toString());
          return true;
        }

        // if we could not delete it, go on with the backup below

      } else if (candidateFile.getName().endsWith(".original")) {

        // Files ending in ".original" are never sent in this direction. They are reported as
        // handled.
        Logger.log(Logger.INFO, this, new StringBuilder("Skipping a previously failed encrypted file. ").append(candidateFile).toString());
        return true;

      }
    }
    // else proceed with the backup

    /************************************
     * Delete code section. Delete files from the client if this file does not exist on the server and the delete option is
     * set to true.
     ************************************/

    if (bdHolder.getDirection() == 2 && candidateFile.exists() && !aCopyExistsOnTheServer) {

      // Direction 2 with a local file that is absent on the server always returns true, whether or
      // not deletion is enabled.
      if (bdHolder.isDeleteFromServer()) {
        candidateFile.delete();
        Logger.log(Logger.DEBUG, "SyncrifyClientBase", new StringBuilder("Deleting from client: ").append(fileForReporting.getAbsolutePath()).toString());
        BackupLogEntry vw = new BackupLogEntry(fileForReporting.getAbsolutePath(), 4, 0);
        vw.writeTo(backupLogWriter, transferStats);
        return true;
      } else {
        // Deleting is not enabled, so there is nothing to do
        return true;
      }

    }

    // In rare cases, it is possible that the file is no longer present
    if (!candidateFile.exists()) {

      // A vanished file counts as a failure and is written to the log with action 6, the same
      // action used for read errors below.
      Logger.log(Logger.WARN, this, new StringBuilder("An expected file not found: ").append(fileForReporting.getAbsolutePath()).toString());

      BackupLogEntry vw = new BackupLogEntry(new StringBuilder("An expected file not found: ").append(fileForReporting.getAbsolutePath()).toString(), 6, 0);
      vw.writeTo(backupLogWriter, transferStats);

      return false;
    }

    // Report files that cannot be read.
    new FileAccessChecker();
    // A null message means the file could be read. Any text is the cause and stops this file.
    String errorMessage = FileAccessChecker.checkFileAccess(candidateFile);

    if (errorMessage != null) {

      String theUser = System.getProperty("user.name", "Unknown");
      Logger.log(Logger.ERROR, this,
          new StringBuilder("Read error 20015 occurred on file ").append(fileForReporting.getAbsolutePath()).append(" when accessed by ").append(theUser).append(". Cause: ").append(errorMessage)
          .append(".").toString());

      BackupLogEntry vw = new BackupLogEntry(new StringBuilder("Read error 20015 - ").append(fileForReporting.getAbsolutePath()).toString(), 6, 0);
      vw.writeTo(backupLogWriter, transferStats);
      return false;
    }

    // The candidate file names the file and gives its size and timestamp. The actual file holds
    // the bytes sent, which is the encrypted copy when a key is set.
    File actualFile = candidateFile, encryptedFile = null;
    FileEncryptor encryptor = null;
    boolean haveToDeleteTempFile = false;

    Logger.log(Logger.DEBUG, "SyncrifyClientBase", new StringBuilder("Processing: ").append(fileForReporting.getAbsolutePath()).append(", job number: ").append(bdHolder.getJobNumber()).toString());

    // If encrypt flag is on then we will call the encryptor to create an encrypted version of the file and then we will
    // back that up.
    if (keyForEncryption != null && keyForEncryption.trim().length() > 0) {
      encryptor = new FileEncryptor();

      try {

        Logger.log(Logger.DEBUG, "SyncrifyClientBase", new StringBuilder("Encrypting ").append(fileForReporting.getAbsolutePath()).toString());

        encryptedFile = TempFileManager.getInstance().createTempFile("encr");

        haveToDeleteTempFile = true;
        statusListener.displayStatus(new StringBuilder(String.valueOf(Messages.getInstance().getString("STS_ENCRYPTING", fileForReporting.getName()))).append("...").toString());

        encryptor.process(candidateFile, encryptedFile, keyForEncryption, true);
        // The encrypted copy takes the source's timestamp, so the server sees the original
        // modification time.
        encryptedFile.setLastModified(candidateFile.lastModified());

      } catch (Throwable t) {

        String message = Messages.getInstance().getString("ERROR_UNABLE_TO_ENCRYPT", fileForReporting.getAbsolutePath(), t.getMessage());
        Logger.log(Logger.ERROR, this, new StringBuilder("Unable to encrypt ").append(fileForReporting.getName()).append(". ").append(t.getMessage()).toString());

        BackupLogEntry vw = new BackupLogEntry(message, 6, 0);
        vw.writeTo(backupLogWriter, transferStats);

        return false;
      }
      actualFile = encryptedFile;
    }

    boolean answer = true;
    try {

      // Lock the file just before it is sent.
      if (ClientConfig.getInstance().isFileLockingEnabled()) {
        FileLocker lockUtil = new FileLocker();
        // A lock failure returns inside the try, so the finally block still logs the end of
        // processing.
        if (!lockUtil.tryLock(actualFile)) {
          String message = Messages.getInstance().getString("ERROR_UNABLE_TO_BACKUP", fileForReporting.getAbsolutePath(), "Unable to lock file prior to backup");

          BackupLogEntry vw = new BackupLogEntry(message, 6, 0);
          vw.writeTo(backupLogWriter, transferStats);

          return false;
        }
      }

      // The split decision uses the length of the unencrypted file. With the default of
      // 1099511627776 bytes (1024 GB), practically every file is patched whole.
      if (candidateFile.length() > maxFilePartSize) {
        // File will be transmitted/matched in different parts
        answer = backupLargeFile(bdHolder.getJobNumber(), tryToCompress, uid, password, profile, serverPath, topFolder, candidateFile, actualFile, remoteServer, serverUrl,
            backupLogWriter, folderForReporting, aCopyExistsOnTheServer);
      } else {
        // patch the file
        answer = patchRemoteFile(bdHolder.getJobNumber(), tryToCompress, uid, password, profile, serverPath, topFolder, candidateFile, actualFile, remoteServer, serverUrl,
            backupLogWriter, null, folderForReporting, aCopyExistsOnTheServer);
      }

      if (haveToDeleteTempFile) {
        // Record the checksum of the encrypted file before it is deleted.
        if (bdHolder.getProfile().isDeleteFilesAfterBackup()) bdHolder.setMd5OfEncryptedFile(Md5Util.getChecksum(encryptedFile));
        encryptedFile.delete();
      }

    } catch (Exception ce) {
      // Exceptions are logged by message only. Other throwables below are logged with their stack
      // trace. Both produce an action 6 entry and return false.
      Logger.log(Logger.ERROR, this, ce.getMessage());

      String message = Messages.getInstance().getString("ERROR_UNABLE_TO_BACKUP", fileForReporting.getAbsolutePath(), ce.getMessage());
      BackupLogEntry vw = new BackupLogEntry(message, 6, 0);
      vw.writeTo(backupLogWriter, transferStats);

      return false;
    }

    catch (Throwable t) {
      Logger.log(Logger.ERROR, this, t.getMessage(), t);

      String message = Messages.getInstance().getString("ERROR_UNABLE_TO_BACKUP", fileForReporting.getAbsolutePath(), t.getMessage());
      BackupLogEntry vw = new BackupLogEntry(message, 6, 0);
      vw.writeTo(backupLogWriter, transferStats);

      return false;

    } finally {

      Logger.log(Logger.DEBUG, "SyncrifyClientBase", new StringBuilder("Processing finished for: ").append(fileForReporting.getAbsolutePath()).append(", job number: ").append(bdHolder.getJobNumber()).toString());

    }

    return answer;
  }

  /**
   * Backup a file larger than the maximum part size by splitting it into parts on the server and on the client, sending
   * each part and asking the server to rebuild the file from the parts.
   */
  private boolean backupLargeFile(final int jobNumber, final boolean tryToCompress, final String uid, final String password, final String profile, final String serverPath,
      final File topFolder, final File candidateFile, final File actualFile, final String remoteServer, final String serverUrl, final DataOutputStream backupLogWriter,
      File folderForReporting, boolean aCopyExistsOnTheServer) {

    // The same suffix is sent to the server and used to build the part names. Both sides must
    // agree on it.
    String suffix = ".syn_part";
    Logger.log(Logger.DEBUG, "SyncrifyClientBase", new StringBuilder("Have to split file into multiple chunks. File name: ").append(candidateFile.getAbsolutePath()).append(", server path = ").append(serverPath).toString());

    // Ask the server to split the file. If it answers 003 then the same
    // file is split on the client too.
    Map<String, String> map = new HashMap<String, String>(5);
    map.put("uid", uid);
    map.put("pwd", password);
    map.put("pn", profile);
    try {
      // Java always supports UTF-8, so the empty catch cannot be reached here.
      map.put("fn", new String(Base64Codec.encode(candidateFile.getName().getBytes("UTF-8"))));
      map.put("sp", new String(Base64Codec.encode(serverPath.getBytes("UTF-8"))));
    } catch (UnsupportedEncodingException e) {}

    map.put("en", "true");
    map.put("ji", String.valueOf(jobNumber));
    map.put("ps", String.valueOf(maxFilePartSize));
    map.put("st", "split");
    map.put("sfx", suffix);

    // Calculate maximum number of parts this file is going to create.
    FileSplitter splitter = new FileSplitter(null);
    // The part count is computed from the length of the file actually sent, which is the encrypted
    // copy when encryption is on.
    map.put("mxp", String.valueOf(FileSplitter.countParts(actualFile.length(), maxFilePartSize)));
    map.put("operation", "fsplit");

    String url = remoteServer.endsWith("/") ? remoteServer + "app" : remoteServer + "/app";

    String code = null;
    try {
      Logger.log(Logger.DEBUG, "SyncrifyClientBase", "Request sent to server to split files.");
      HttpPoster sp = new HttpPoster();
      code = sp.post(url, map);
    } catch (IOException ioe) {
      Logger.log(Logger.ERROR, this, new StringBuilder("Unable to split files on the server. ").append(ioe.getMessage()).toString());
      return false;
    }

    if (code == null) {
      Logger.log(Logger.ERROR, this, "Attempted to split file on the server but a null was recieved");
      return false;
    }

    code = code.trim();
    Logger.log(Logger.DEBUG, "SyncrifyClientBase", new StringBuilder("Server's response for splitting: ").append(code).toString());

    // 001 means the server failed, 002 means the whole file is sent unsplit, and 003 means both
    // sides split. Any other code is treated as a failure.
    if (code.equals("001")) {
      Logger.log(Logger.ERROR, this, new StringBuilder("Unable to split file on the server. Code: ").append(code).toString());
      return false;
    }

    else if (code.equals("002")) {
      Logger.log(Logger.DEBUG, "SyncrifyClientBase", "Need up upload entire file");
      return patchRemoteFile(jobNumber, tryToCompress, uid, password, profile, serverPath, topFolder, candidateFile, actualFile, remoteServer, serverUrl,
          backupLogWriter, null, folderForReporting, aCopyExistsOnTheServer);
    }

    else if (code.equals("003")) {
      // Split file on the client
      List<File> fileParts = null;
      int size = 0;
      splitter = new FileSplitter(null);

      String value;
      ServerPinger pinger = null;
      // The pinger runs only while the client splits locally, and only for server builds above
      // 492. It is stopped in the finally block, even when splitting fails.
      if (serverBuildNumber > 492) {
        pinger = new ServerPinger(jobNumber, 12345L, serverUrl);
        pinger.start();
        value = "Pinging the server during matching process.";
        Logger.log(Logger.DEBUG, "SyncrifyClientBase", value);
      } else {
        value = "Server build is less than 492. Cannot ping.";
        Logger.log(Logger.DEBUG, "SyncrifyClientBase", value);
      }

      try {
        setMessage(1, Messages.getInstance().getString("STS_SPLITTING", candidateFile.getName()));

        // Split the file in the system's temp folder.
        splitter.setOutputDir(System.getProperty("java.io.tmpdir"));
        Logger.log(Logger.DEBUG, "SyncrifyClientBase", new StringBuilder("Client will split files to ").append(splitter.getOutputDir()).toString());
        // Old parts with the same suffix are deleted first, so parts from an earlier run cannot
        // mix with this split.
        splitter.deleteParts(actualFile.getAbsolutePath(), suffix);
        fileParts = splitter.split(actualFile.getAbsolutePath(), maxFilePartSize, suffix, jobNumber, -1);
        size = fileParts.size();
        value = new StringBuilder("Client splitting completed ").append(splitter.getOutputDir()).toString();
        Logger.log(Logger.DEBUG, "SyncrifyClientBase", value);

      } catch (IOException ioex) {
        Logger.log(Logger.ERROR, this, "Unable to split file on the client machine.");
        return false;

      } finally {
        if (pinger != null) pinger.stop();

      }

      // Wait for server to split the file
      try {
        // The wait reuses the same request map, which still carries "st" set to "split".
        if (!waitForFileSplitting(url, map)) {
          Logger.log(Logger.ERROR, this, new StringBuilder("Waited too long for the server to split ").append(candidateFile.getName()).append(". Giving up.").toString());
          return false;
        }
        Logger.log(Logger.DEBUG, "SyncrifyClientBase", "Server splitting completed.");

      } catch (IOException ioe) {
        Logger.log(Logger.ERROR, this, new StringBuilder("Error occurred while waiting for the server to split files. ").append(ioe.getMessage()).toString(), ioe);
        return false;
      }

      // Now transmit each file 1 at a time. When all parts have been uploaded then ask server to re-build the main file from the all received parts.
      if (size != 0 && fileParts != null) {
        Logger.log(Logger.DEBUG, "SyncrifyClientBase", "Successfully splitted files on both client and server.");

        // Each part writes to this list instead of the backup log. Only one combined record for
        // the whole file reaches the log.
        List<BackupLogEntry> partLog = new ArrayList<BackupLogEntry>(size);
        for (int i = 0; i < size; i++) {

          // Part names are 1-based and count the total. Part 2 of 3 of "/data/big.vhd" becomes
          // "/data/big.vhd.syn_part_2of3".
          File fileAfterSplitting = new File(new StringBuilder(String.valueOf(candidateFile.getAbsolutePath())).append(suffix).append("_").append((i + 1)).append("of").append(size)
              .toString()),
              actualSplittedFile = fileParts.get(i);

          Logger.log(Logger.DEBUG, "SyncrifyClientBase", new StringBuilder("Will upload: ").append(fileAfterSplitting.getAbsolutePath()).toString());
          // A failed part ends the upload, so the rebuild is not requested from incomplete parts.
          if (!patchRemoteFile(jobNumber, tryToCompress, uid, password, profile, serverPath, topFolder, fileAfterSplitting, actualSplittedFile, remoteServer, serverUrl, null,
              partLog, folderForReporting, aCopyExistsOnTheServer)) {
            Logger.log(Logger.ERROR, this, new StringBuilder("Unable to match one part of a large file. File: ").append(fileAfterSplitting).toString());
            for (File part : fileParts) part.deleteOnExit();
            return false;
          }
          // Local parts stay on disk until the JVM exits.
          fileParts.get(i).deleteOnExit();
        }

        // All parts have been processed, create a log record for the entire file
        BackupLogEntry vw = new BackupLogEntry();
        vw.setAbsFileName(candidateFile.getAbsolutePath());
        vw.setBackupType(3);
        // The whole-file size is the sum of the bytes recorded for each part.
        vw.setTransferredByteCount(sumBytes(partLog));
        vw.writeTo(backupLogWriter, transferStats);
        transferStats.bytesTransferred += vw.getTransferredByteCount();

        // Ask the server to re-build the file from its parts.
        String ans = null;
        try {

          // The split request map is reused. Switching the step and adding the modification time
          // asks the server to rebuild the file with the source's timestamp.
          map.put("st", "rebuild");
          map.put("lmd", String.valueOf(candidateFile.lastModified()));
          ans = new HttpPoster().post(url, map);

        } catch (IOException ioex) {

          Logger.log(Logger.ERROR, this, new StringBuilder("Unable to send message to rebuild file after splitting. ").append(ioex.getMessage()).toString());
          return false;

        }
        if (ans == null) {
          Logger.log(Logger.ERROR, this, new StringBuilder("Unable to fetch response from server after merging parts for ").append(candidateFile.getAbsolutePath()).toString());
          return false;

        } else if (ans.trim().equals("008")) {
          Logger.log(Logger.ERROR, this, new StringBuilder("Server could not merge parts for ").append(candidateFile.getAbsolutePath()).toString());
          return false;

        } else {
          // Match of a large file was successful.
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
	 * Sends one file's request and acts on the server's answer. Returns false on abort, error or
	 * failed transfer. Returns true on success and also on any status or protocol it does not
	 * recognise.
	 */
	private boolean patchRemoteFile(int jobNumber, boolean isCompressed, String uid,
			String password, String profileName, String serverPath, File folder, File localInputFile,
			File localOutputFile, String remoteServer, String serverUrl,
			DataOutputStream fileStatusReport, List<BackupLogEntry> versioningLogList, File reportThisError,
			boolean checkSeedFile) {
		
		long timePosted = System.currentTimeMillis();
		// Records how far the exchange got, so the I/O error log shows where it failed. 1 is
		// writing the request, 2 opening the reply, 3 parsing it, 4 waiting while busy, then 5, 6
		// and 7 for new, matching and changed files.
		int step = 0;
		
		// Placeholder so the catch blocks always have a non-null path to report.
		String referencePath = "NotSet";
		
		try {
			if (isAbortRequested()) {
				Logger.log(Logger.DEBUG, "SyncrifyClientBase", "Backup aborted by the client");
				return false;
			}
			
			// This compares references, not equals(). Otherwise the input path is re-rooted under
			// reportThisError; for example, folder /data, input /data/a/b.txt and reportThisError
			// /mirror give /mirror/a/b.txt. The input path must start with the folder path, or
			// substring() gives a wrong suffix or throws.
			if (folder == reportThisError) {
				referencePath = localInputFile.getAbsolutePath();
			} else {
				if (reportThisError.isFile()) {
					referencePath = reportThisError.getAbsolutePath();
				} else {
					String temp = localInputFile.getAbsolutePath().substring(folder.getAbsolutePath().length());
					referencePath = (new File(reportThisError, temp)).getAbsolutePath();
				}
			}
			
			Logger.log(Logger.DEBUG, "SyncrifyClientBase", "Inside startRemoteCopyFileOnePartOnly. Processing: " + referencePath);
			
			long operationStartTime = System.currentTimeMillis();
			
			// 3600000 ms is a one-hour timeout.
			URLConnection connection = openConnection(serverUrl, 3600000);
			OutputStream outputStr = connection.getOutputStream();
			
			FileRecordMessage request = new FileRecordMessage(jobNumber, 0L);
			request.setPassword(password);
			request.setProfileName(profileName);
			request.setUserId(uid);
			request.setSyncToken(jobNumber);
			
			if (checkSeedFile) {
				Logger.log(Logger.DEBUG, "SyncrifyClientBase", "Calculating MD5 signature on the client.");
			}
			request.initialize(serverPath, folder, localInputFile, localOutputFile, checkSeedFile);
			
			step = 1;
			request.send(outputStr);
			
			if (showStatus) {
				setMessage(1, Messages.getInstance().get("STS_WAITING_FOR_RESPONSE"));
			}
			
			Logger.log(Logger.DEBUG, "SyncrifyClientBase", "Initial request sent to server.");
			
			step = 2;
			InputStream input = connection.getInputStream();
			step = 3;
			ProtocolMessage response = ProtocolMessage.read(input);
			
			outputStr.close();
			input.close();
			
			long timeTaken = System.currentTimeMillis() - operationStartTime;
			Logger.log(Logger.DEBUG, "SyncrifyClientBase", "Initial query took: " + timeTaken + " ms.");
			
			// A token mismatch is only logged as a warning and processing continues.
			if (response.getSyncTokenValue() != request.getSyncTokenValue()) {
				Logger.log(Logger.WARN, this, "Server did not return the correct syncToken.");
			}
			
			if (showStatus) {
				setMessage(1, Messages.getInstance().format("STS_PATCHING_FILE", localInputFile.getName()));
			}
			
			// Protocol 16 is a busy reply. It is polled until a real answer arrives before the
			// checks below.
			if (response.getOperationCode() == 16) {
				step = 4;
				response = waitForServerResponse(jobNumber, serverUrl, response, request.getSyncTokenValue());
			}
			
			Logger.log(Logger.DEBUG, "SyncrifyClientBase", "Response handler's protocol: " + response.getOperationCode());
			
			// Protocol 1 is an error. Severity 3 keeps the message and marks the server as
			// rejecting. Severity 2 writes a failure entry (code 6). Other severities are only
			// logged.
			if (response.getOperationCode() == 1) {
				ErrorResponse err = (ErrorResponse)response;
				
				setMessage(3, err.getMessage());
				
				if (err.getStatus() == 3) {
					// Keep the message received from the server
					errorMessage = err.getMessage();
					serverRejected = true;
				} else if (err.getStatus() == 2) {
					BackupLogEntry warning = new BackupLogEntry(referencePath, 6, 0L);
					warning.writeTo(fileStatusReport, transferStats);
				}
				Logger.log(Logger.DEBUG, "SyncrifyClientBase", "An error occurred: " + errorMessage);
				return false;
			}
			
			// Anything other than a file status reply (protocol 3) counts as success.
			if (response.getOperationCode() != 3) {
				return true;
			}
			
			SyncResponse fileResp = (SyncResponse)response;
			// Status 2 means the file is missing on the server.
			if (fileResp.getResultCode() == 2) {
				Logger.log(Logger.DEBUG, "SyncrifyClientBase", "File " + referencePath + " does not exist on the server.");
				step = 5;
				long syncToken = response.getSyncTokenValue();
				
				// New file: send it whole, or in parts when it is larger than the single-part limit
				long fileSize = localOutputFile.length();
				int result;
				
				// The size checked is that of the output file, not the input file.
				if (fileSize > PartialDataChunk.maxChunkSize)
					result = sendChunkedFile(jobNumber, isCompressed, 
							localInputFile, localOutputFile, serverUrl, syncToken, fileSize, 4, 0L);
				else
					result = sendWholeFile(jobNumber, localOutputFile, serverUrl, syncToken, fileSize, 0);
				
				// 0 is success: the entry is recorded with code 1 and the sent byte count is added
				// to the totals.
				if (result == 0) {
					BackupLogEntry warning = new BackupLogEntry(referencePath, 1, localOutputFile.length());
					warning.writeTo(fileStatusReport, transferStats);
					if (versioningLogList != null)
						versioningLogList.add(warning);
					transferStats.totalBytes += warning.getTransferredByteCount();
					// With neither a list nor a report stream, the entry goes to standard output.
					if (versioningLogList == null && fileStatusReport == null)
						System.out.println(warning.toString());
					
					statusListener.fileProcessed(localInputFile.getAbsolutePath(), 3, warning.getTransferredByteCount());
					
					return true;
				}
				// Only 2 and 3 count as failures. Any other result returns true with no log entry.
				if (result != 2 && result != 3) {
					return true;
				}
				BackupLogEntry warning = new BackupLogEntry(referencePath, 6, 0L);
				warning.writeTo(fileStatusReport, transferStats);
				
				statusListener.fileProcessed(localInputFile.getAbsolutePath(), 3, warning.getTransferredByteCount());
				return false;
			}
			
			// Status 1 means the server copy matches. The entry is built with size 0.
			if (fileResp.getResultCode() == 1) {
				// The server copy matches, nothing to send
				Logger.log(Logger.DEBUG, "SyncrifyClientBase", referencePath + " matches with server copy.");
				step = 6;
				BackupLogEntry warning = new BackupLogEntry(referencePath, 2, 0L);
				warning.writeTo(fileStatusReport, transferStats);
				if (versioningLogList != null)
					versioningLogList.add(warning);
				
				transferStats.totalBytes += warning.getTransferredByteCount();
				if (versioningLogList == null && fileStatusReport == null)
					System.out.println(warning.toString());
				return true;
			}
			
			// An unknown status is logged with a stack trace but still counts as success.
			if (fileResp.getResultCode() != 3) {
				Logger.log(Logger.ERROR, this, "Invalid status sent by the server.", new Throwable());
				return true;
			}
			
			step = 7;
			Logger.log(Logger.DEBUG, "SyncrifyClientBase", referencePath + " needs to be updated.");
			
			// Non-negative is the byte count sent; negative means the patch failed.
			long result = patchFile(jobNumber, isCompressed, localInputFile, localOutputFile, 
					serverUrl, fileResp, response.getSyncTokenValue(), new File(referencePath));
			
			boolean showError = false;
			BackupLogEntry warning;
			if (result >= 0L)
				warning = new BackupLogEntry(referencePath, 3, result);
			else {
				warning = new BackupLogEntry(referencePath, 6, 0L);
				showError = true;
			}
			
			warning.writeTo(fileStatusReport, transferStats);
			if (versioningLogList != null)
				versioningLogList.add(warning);
			transferStats.totalBytes += warning.getTransferredByteCount();
			if (versioningLogList == null && fileStatusReport == null)
				System.out.println(warning.toString());
			
			statusListener.fileProcessed(localInputFile.getAbsolutePath(), 2, warning.getTransferredByteCount());
			
			if (showError) {
				return false;
			}
			return true;
		} catch (ConnectException e) {
			setMessage(3, "Unable to connect to the target server: " + remoteServer
					+ ". Please ensure the server is running and a firewall on either end is not blocking the traffic.");
			return false;
		} catch (MalformedURLException e) {
			Logger.log(Logger.ERROR, this, e.getMessage(), e);
			return false;
		} catch (IOException e) {
			// The I/O message is appended to the path so the report shows the cause.
			BackupLogEntry warning = new BackupLogEntry(referencePath + " - " + e.getMessage(), 6, 0L);
			warning.writeTo(fileStatusReport, transferStats);
			
			Logger.log(Logger.ERROR, this, "Unable to patch due to I/O error. State: " + step + ". " + localInputFile.getAbsolutePath() + " - " + e.getMessage() +
					". Error occurred after " + FileUtils.formatDuration(System.currentTimeMillis() - timePosted));
			return false;
		} catch (VelroniaException e) {
			Logger.log(Logger.ERROR, this, e.getMessage(), e);
			return false;
		} catch (Throwable e) {
			Logger.log(Logger.ERROR, this, "Unexpected error occurred when patching " + localInputFile.getAbsolutePath() + ". Error: " + e.getMessage(), e);
			return false;
		}
	}
	
	/**
	 * Builds the file list, sends it, waits out busy replies and processes the folder response.
	 * Every failure sets jobState to 0 and errorMessage before updateProgress, so the listener
	 * sees both together.
	 */
	private boolean syncFileList(BackupJob2 profile) {
		try {
			if (showStatus) {
				setMessage(1, Messages.getInstance().get("STS_GATHERING_FILE_LIST"));
			}
			jobState = 3;
			updateProgress();
			
			FileListRequest fileListHeader = new FileListRequest(profile.getJobNumber());
			// Option 1 asks to delete from the server what the client no longer has. Option 2 asks for a two-way sync.
			if (deleteFromServer) {
				fileListHeader.addFlags(1);
			}
			
			if (synchronizeFiles) {
				fileListHeader.addFlags(2);
			}
			fileListHeader.setProgressListener(this);
			fileListHeader.setUserId(profile.getUid());
			fileListHeader.setFilter(profile.getSelectionFilter());
			fileListHeader.setPassword(profile.getPassword());
			fileListHeader.setProfileName(profile.getProfileName());
			fileListHeader.setRootFolder(profile.getFolderToBackup());
			fileListHeader.setFolder(profile.getFolderToBackup(), profile.getServerPath());
			fileListHeader.addExclusions(profile.getExcludedFiles());
			fileListHeader.setJobNumber(profile.getJobNumber());
			
			ServerPinger pinger = null;
			// Pinging needs server build above 492. With the default of 433, it stays off until
			// the build number is updated.
			if (serverBuildNumber > 492) {
				pinger = new ServerPinger(profile.getJobNumber(), 0L, profile.getRemoteServer());
				pinger.start();
				Logger.log(Logger.DEBUG, "SyncrifyClientBase", "Pinging the server during matching process.");
			}
			
			// The list goes to a temp file first so its length is known before the request is
			// opened.
			File outputFile = TempFileManager.getInstance().createTempFile("flist");
			try {
				BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(outputFile));
				fileListHeader.send(bos);
				Logger.log(Logger.DEBUG, "SyncrifyClientBase", "Closing BOS");
				bos.close();
			} finally {
				if (pinger != null) {
					pinger.stop();
				}
			}
			
			// Entries gathered while writing the list go to the backup log. They are then cleared
			// so they are not written twice.
			if (fileListHeader.getErrors().size() > 0) {
				for (int i = 0; i < fileListHeader.getErrors().size(); i++) {
					BackupLogEntry record = (BackupLogEntry)fileListHeader.getErrors().get(i);
					record.writeTo(profile.getLogWriter(), transferStats);
				}
				fileListHeader.getErrors().clear();
			}
			
			HttpURLConnection connection = openConnection(profile.getRemoteServer(), 3600000);
			// Fixed-length streaming is used only when chunking is off.
			if (ClientConfig.getInstance().getChunkSize() <= 0) {
				connection.setFixedLengthStreamingMode((int)outputFile.length());
			}
			
			OutputStream output = connection.getOutputStream();
			if (showStatus) {
				setMessage(1, Messages.getInstance().get("STS_SENDING_FILE_LIST"));
			}
			FileUtils.copyFileTo(outputFile, output);
			
			// Failing to delete the temp file is only logged.
			if (outputFile.delete()) {
				Logger.log(Logger.DEBUG, "SyncrifyClientBase", "Delete temp file for BOS");
			} else {
				Logger.log(Logger.WARN, this, "Unable to delete temporary file for BOS. " + outputFile.getAbsolutePath());
			}
			
			InputStream input = connection.getInputStream();
			ProtocolMessage response = ProtocolMessage.read(input);
			output.close();
			input.close();
			
			if (statusListener != null) {
				statusListener.displayStatus(Messages.getInstance().get("STS_FILE_LIST_SENT"));
			}
			
			jobState = 4;
			updateProgress();
			
			if (response == null) {
				Logger.log(Logger.ERROR, this, "Invalid protocol number.", new Throwable());
			} else {
				// Check if this response indicates, the server is busy. If yes, then
				// keep on sending the request back and forth until we get a normal response.
				if (response.getOperationCode() == 16) {
					// Each poll opens a new connection with a 10-minute timeout and sends a
					// AsyncPollingResponse with status 10. Polls are 3 s apart. The loop ends on a
					// non-busy reply, on interrupt, or after maxWaitHours; for example, 2 hours is
					// 7,200,000 ms.
					long startWaiting = System.currentTimeMillis();
					
					while (true) {
						URLConnection connection2 = openConnection(profile.getRemoteServer(), 600000 /* 10 minutes */);
						OutputStream output2 = connection2.getOutputStream();
						
						AsyncPollingResponse busyResponse = new AsyncPollingResponse(profile.getJobNumber(), 0L);
						busyResponse.setProtocol(10);
						busyResponse.send(output2);
						
						InputStream input2 = connection2.getInputStream();
						response = ProtocolMessage.read(input2);
						output2.close();
						input2.close();
						
						if (response.getOperationCode() != 16) {
							break;
						}
						
						// Set the busy response as status
						if (statusListener != null) {
							statusListener.displayStatus(((AsyncPollingResponse)response).getFileName());
						}
						
						try {
							Thread.sleep(3000L);
						} catch (InterruptedException e) {
							break;
						}
						
						if (System.currentTimeMillis() > startWaiting + 3600000L * BuildSettings.serverWaitHours) {
							throw new VelroniaException("Waited for server response for 2 hours. Timing out.");
						}
					}
				}
				
				// Protocol 10 carries the folder list. Other protocols are ignored.
				if (response.getOperationCode() == 1) {
					ErrorResponse err = (ErrorResponse)response;
					setMessage(3, err.getMessage());
					
					if (err.getStatus() == 3) {
						// Keep the message received from the server
						errorMessage = err.getMessage();
						serverRejected = true;
					}
				} else if (response.getOperationCode() == 10) {
					statusListener.displayStatus(Messages.getInstance().get("STS_RECEIVING_FILE_LIST"));
					processFileList(profile, (FileHolderList)response);
				}
			}
			
			jobState = 6;
			// An abort seen at the end turns the finished state back into 0 with the aborted
			// message.
			if (!isAbortRequested()) {
				return true;
			}
			jobState = 0;
			errorMessage = Messages.getInstance().get("LM_BACKUP_ABORTED");
			updateProgress();
			setMessage(3, errorMessage);
			return false;
		} catch (ConnectException e) {
			jobState = 0;
			errorMessage = Messages.getInstance().format("ERROR_UNABLE_TO_CONNECT_FIREWALL", profile.getRemoteServer());
			updateProgress();
			setMessage(3, errorMessage);
			return false;
		} catch (MalformedURLException e) {
			errorMessage = Messages.getInstance().format("ERROR_UNABLE_TO_CONNECT_SHOW_ERROR", e.getMessage());
			jobState = 0;
			updateProgress();
			Logger.log(Logger.ERROR, this, "The URL for the server is not specified correctly. " + e.getMessage(), e);
			return false;
		} catch (UnknownHostException e) {
			errorMessage = Messages.getInstance().format("ERROR_UNABLE_TO_CONNECT_SHOW_ERROR", e.getMessage());
			jobState = 0;
			updateProgress();
			Logger.log(Logger.ERROR, this, "Unable to connect to the server. Host name cannot be resolved. " + e.getMessage(), e);
			return false;
		} catch (FileNotFoundException e) {
			errorMessage = Messages.getInstance().format("ERROR_UNABLE_TO_CONNECT_SHOW_ERROR", e.getMessage());
			jobState = 0;
			updateProgress();
			Logger.log(Logger.ERROR, this, "Unable to communicate to the server. Make sure you are connecting to a Syncrify server. You "
					+ "typically get this error if you connect to a regular web server that cannot understand syncrify protocol.", e);
			return false;
		} catch (IOException e) {
			errorMessage = Messages.getInstance().format("ERROR_UNABLE_TO_CONNECT_SHOW_ERROR", e.getMessage());
			jobState = 0;
			updateProgress();
			Logger.log(Logger.ERROR, this, "Unable to connect to the server. " + e.getMessage(), e);
			return false;
		} catch (VelroniaException e) {
			errorMessage = Messages.getInstance().format("ERROR_UNABLE_TO_CONNECT_SHOW_ERROR", e.getMessage());
			jobState = 0;
			updateProgress();
			Logger.log(Logger.ERROR, this, "Unable to connect to the server. " + e.getMessage(), e);
			return false;
		} catch (Throwable e) {
			errorMessage = Messages.getInstance().format("ERROR_UNABLE_TO_CONNECT_SHOW_ERROR", e.getMessage());
			jobState = 0;
			updateProgress();
			Logger.log(Logger.ERROR, this, "Unable to connect to the server. " + e.getMessage(), e);
			return false;
		}
	}
	
	/**
	 * Returns quietly if the server version check fails. The batch job is always ended, even when
	 * uploading fails.
	 */
	public final void seed(ClientProfile oneProfile) {
		long start = System.currentTimeMillis();
		List<BackupJob> includedFileHolders = oneProfile.getIncludedObjects();
		List<ServerFileKey> excludedFileList = oneProfile.getExcludedObjects();
		if (!checkServerVersion(oneProfile.getServerUrlForHost(statusListener.getPreferredHostIndex()))) {
			return;
		}
		// Seeding does not wait out a busy server (isFirstCall is false).
		int jobNumber = requestBackupJob(oneProfile.getServerUrlForHost(statusListener.getPreferredHostIndex()), oneProfile.getUserEmail(),
				oneProfile.getWorkingPassword(), includedFileHolders.size(), oneProfile.getEncryptionKey(),
				oneProfile.getProfileName(), oneProfile.getVersionsToKeep(), oneProfile.getTimeZoneOffset(),
				oneProfile.getBackupType(), null, false, false, 0, true, 0);
		if (jobNumber < 0) {
			if (jobNumber == JOB_BUSY) {
				errorMessage = "Server is busy running the same profile from another client.";
			}
			statusListener.displayError(errorMessage);
			return;
		}
		StringBuffer infoMessage = new StringBuffer();
		if (!uploadFiles(jobNumber, includedFileHolders, excludedFileList, oneProfile, infoMessage)) {
			statusListener.displayError(errorMessage);
		}
		endBatchJob(1, jobNumber, oneProfile.getServerUrlForHost(statusListener.getPreferredHostIndex()), 0L,
				oneProfile.getUserEmail(), oneProfile.getWorkingPassword());
		long end = System.currentTimeMillis();
		String message = Messages.getInstance().format("STS_SEEDING_COMPLETE", FileUtils.formatDuration(end - start));
		// Details collected during the upload follow the completion message after a blank line.
		message = message + "\r\n\r\n" + infoMessage.toString();
		statusListener.displayStatus(message);
		statusListener.displayInfoMessage(message);
	}
	
	/**
	 * Delegates the transfer to ClientTransferManager. On success, jobState becomes 6 without
	 * calling updateProgress.
	 */
	private boolean runTransferManager(BackupJob2 bdHolder) {
		if (showStatus) {
			setMessage(1, Messages.getInstance().get("STS_GATHERING_FILE_LIST"));
		}
		jobState = 3;
		updateProgress();
		ClientThreadManager manager = new ClientThreadManager(bdHolder, this, this);
		try {
			// The job's folder is the profile's included folder at the 1-based index it was given.
			manager.startBackup(bdHolder.getProfile().getIncludedObjects().get(bdHolder.getCurrentTopLevelFolder() - 1).isDynamic());
			jobState = 6;
			return true;
		} catch (IOException e) {
			errorMessage = Messages.getInstance().format("ERROR_UNABLE_TO_CONNECT_SHOW_ERROR", e.getMessage());
			jobState = 0;
			updateProgress();
			Logger.log(Logger.ERROR, this, "Unable to connect to the server. " + e.getMessage(), e);
			return false;
		} catch (VelroniaException e) {
			errorMessage = Messages.getInstance().format("ERROR_UNABLE_TO_CONNECT_SHOW_ERROR", e.getMessage());
			jobState = 0;
			// Only code 100 also writes a failure entry to the backup log.
			if (e.getCode() == 100) {
				BackupLogEntry warning = new BackupLogEntry(e.getMessage(), 6, 0L);
				warning.writeTo(bdHolder.getLogWriter(), transferStats);
			}
			updateProgress();
			Logger.log(Logger.ERROR, this, "Unable to connect to the server. " + e.getMessage(), e);
			return false;
		} catch (Throwable e) {
			errorMessage = Messages.getInstance().format("ERROR_UNABLE_TO_CONNECT_SHOW_ERROR", e.getMessage());
			jobState = 0;
			updateProgress();
			Logger.log(Logger.ERROR, this, "Generic error occurred while executing CTM. " + e.getMessage(), e);
			return false;
		}
	}

	/**
	 * Sends only the bytes appended to a file since the copy on the server was made. Used when the server's copy is a prefix of the local file, e.g. a file that
	 * only grows. Small deltas are sent in one request, larger ones in chunks.
	 * 
	 * @return 0 if no delta was sent or the response could not be parsed, 1 on success, 2 on failure
	 */
	private int sendFileWithDelta(int jobNumber, boolean tryToCompress, File fileToSend, String serverUrl, SyncResponse fsResponse, long syncToken, File fileForLogging)
			throws IOException {
		try {
			File f = fileToSend;

			// Only files that match the filter are sent as a delta.
			String filter = com.velronia.syncrify.common.ClientProfile.getInstance().getAppendExceptions();
			if (new FilterParser().parse(filter, 1).accept(f.getParentFile(), f.getName()) == false) {
				return 0;
			}

			long localFileSize = fileToSend.length();
			long remoteFileSize = fsResponse.getLength();
			// A delta needs the local file to be strictly longer; equal or shorter sizes return 0.
			if (localFileSize <= remoteFileSize) {
				return 0;
			}

			// The server's hash must match the hash of our first remoteFileSize bytes. Otherwise
			// the server copy is not a prefix of this file, and appending would not rebuild it, so
			// 0 is returned.
			String partialFileHash = DigestUtils.computeMd5(fileToSend, remoteFileSize);
			if (partialFileHash.equals(fsResponse.getMessage()) == false) {
				return 0;
			}

			// For example, local 1500 and remote 1000 give 500 appended bytes.
			long bytesDifference = localFileSize - remoteFileSize;

			// A difference under one chunk is sent in a single request. The int cast below holds
			// because the difference is smaller than the int chunkSize.
			if (bytesDifference < PartialDataChunk.maxChunkSize) {
				FileData deltaRequest = new FileData(jobNumber, syncToken);

				deltaRequest.setLength(localFileSize - remoteFileSize);

				URLConnection connection = openConnection(serverUrl, 10 * 60 * 1000);
				OutputStream out = connection.getOutputStream();

				RandomAccessFile rndInputFile = new RandomAccessFile(fileToSend, "r");
				// Seeking to the server's length makes only the appended bytes follow the request
				// header.
				rndInputFile.seek(remoteFileSize);
				deltaRequest.send(out);

				ProtocolMessage.copyBytes(rndInputFile, out, (int) (localFileSize - remoteFileSize));

				rndInputFile.close();

				InputStream input = connection.getInputStream();

				ProtocolMessage response = ProtocolMessage.read(input);

				// Only error code 2 turns this into failure (2). Code 3 marks the job rejected but
				// still returns 1.
				int flag = 1; // -1 - failure, 1 - success
				if (response.getOperationCode() == 1) {
					ErrorResponse errResp = (ErrorResponse) response;

					setMessage(3, errResp.getMessage());
					if (errResp.getStatus() == 3) {
						errorMessage = errResp.getMessage();
						serverRejected = true;
					} else if (errResp.getStatus() == 2) {
						Logger.log(Logger.ERROR, this, "Unable to send entire data to the server. " + errResp.getMessage());
						flag = -1;
					}
				} else {
					if (response.getOperationCode() == 5) {
						StringResponse batchResp = (StringResponse) response;
						String message = batchResp.getMessage();
						if (message != null && message.length() > 0) {
							setMessage(1, message);
						}
					} else {
						setMessage(4, "Invalid response received from the server.");
					}
				}

				input.close();
				out.close();

				if (flag == -1) {
					return 2;
				}

				return 1;
			} else {
				// The chunked path sends just the difference, starting at the server's length,
				// with protocol 7. Chunk statuses 2 and 3 both count as failure.
				int status = sendChunkedFile(jobNumber, tryToCompress, fileForLogging, fileToSend, serverUrl, syncToken, bytesDifference, 7,
						remoteFileSize);

				if (status == 2 || status == 3) {
					return 2;
				}

				return 1;
			}
		} catch (VelroniaException e) {
			Logger.log(Logger.ERROR, this, e.getMessage(), e);
		}

		return 0;
	}

	private void copyFileOwnership(File srcFile, File destFile) {
		// Retain ownership

		if (srcFile.exists() == false || destFile.exists() == false) return;

		// Setting the system property ignore.file.ownership.during.restore to "true" skips this
		// step.
		if (System.getProperty("ignore.file.ownership.during.restore", "false").equals("true") == false) {
			FileOperations fio = FileNameUtil.getFileOperations();
			try {
				fio.copyOwner(destFile, srcFile);
			} catch (Throwable t) {
				Logger.log(Logger.WARN, this, "Unable to update ownership of " + destFile + ". Error - " + t.getMessage());
			}
		}
	}

	@Override
	public final void setTotalFiles(BackupJob2 bdHolder, int totalFileCount) {
		this.totalFileCount = totalFileCount;

		// State 4 is reported to listeners before the job moves to 5 for the request itself.
		jobState = 4;
		updateProgress();
		jobState = 5;

		try {
			// This request waits one minute, where the transfers below wait ten.
			URLConnection connection = openConnection(bdHolder.getRemoteServer(), 1 * 60 * 1000);
			OutputStream out = connection.getOutputStream();

			TokenRequest fcRequest = new TokenRequest(bdHolder.getJobNumber(), 0L);
			fcRequest.setToken(totalFileCount);

			fcRequest.setCount(bdHolder.getCurrentTopLevelFolder());

			fcRequest.send(out);

			InputStream input = connection.getInputStream();

			try {
				ProtocolMessage response = ProtocolMessage.read(input);
				if (response.getOperationCode() == 1) {
					ErrorResponse errResp = (ErrorResponse) response;
					setMessage(3, errResp.getMessage());
					if (errResp.getStatus() == 3) {
						errorMessage = errResp.getMessage();
						serverRejected = true;
					}
				} else {
					if (response.getOperationCode() == 5) {
						StringResponse batchResp = (StringResponse) response;
						String message = batchResp.getMessage();
						if (message != null && message.length() > 0) {
							setMessage(0, message);
						}
					} else {
						setMessage(4, "Invalid response received from the server.");
					}
				}
			} catch (VelroniaException e) {
				Logger.log(Logger.ERROR, this, e.getMessage(), e);
			}

			out.close();
			input.close();
		} catch (java.io.IOException e) {
			Logger.log(Logger.ERROR, this, "Unable to send total file count to the server. " + e.getMessage());
		}
	}

	@Override
	public final void onMessage(String message) {
		// Messages without a level are shown only while showStatus is set.
		if (showStatus) {
			setMessage(1, message);
		}
	}

	/**
	 * Sends a file to the server in chunks, starting at the given position.
	 * 
	 * @return 0 on success, 1 if aborted, 2 if the retries for a chunk were exhausted, 3 if the server stopped the transfer
	 */
	private int sendChunkedFile(int jobNumber, boolean tryToCompress, File fileForLogging, File fileToSend, String serverUrl, long syncToken, long fileLength, int protocol,
			long startPosition) throws MalformedURLException, IOException {
		PartialDataChunk chunkRequest = new PartialDataChunk(jobNumber, syncToken);

		int totalChunks = PartialDataChunk.chunkCount(fileLength);
		int status = 0;
		int chunkNumber = 0;
		int retryCount = 0;

		RandomAccessFile rndInputFile = new RandomAccessFile(fileToSend, "r");
		// A positive start position resumes the read there, as delta transfers do.
		if (startPosition > 0) rndInputFile.seek(startPosition);

		setMessage(1, Messages.getInstance().get("STS_TRANSFERRING", fileForLogging.getName() + "."));

		long savedPointerPosition;
		long savedTransferredSoFar;

		long transferredSoFar = 0;

		// Send chunks now
		while (chunkNumber < totalChunks) {
			if (isAbortRequested()) return 1;
			if (serverRejected) {
				status = 3;
				break;
			}

			// Debug options that slow down each chunk
			if (Logger.isEnabled("SleepFor01Seconds")) {
				FileUtils.sleep(30 * 1000);
			}
			if (Logger.isEnabled("SleepFor05Seconds")) {
				FileUtils.sleep(30 * 1000);
			}
			if (Logger.isEnabled("SleepFor10Seconds")) {
				FileUtils.sleep(10 * 1000);
			}
			if (Logger.isEnabled("SleepFor30Seconds")) {
				FileUtils.sleep(30 * 1000);
			}
			if (Logger.isEnabled("SleepFor60Seconds")) {
				FileUtils.sleep(30 * 1000);
			}

			// If we run into a retry scenario, then we need these pointer positions
			savedPointerPosition = rndInputFile.getFilePointer();
			savedTransferredSoFar = transferredSoFar;

			// A new connection is opened for each chunk.
			Logger.log(Logger.DEBUG, "SyncrifyClientBase", "Processing chunk number " + chunkNumber);
			URLConnection connection = openConnection(serverUrl, 10 * 60 * 1000);
			OutputStream out = connection.getOutputStream();

			int chunkSize = PartialDataChunk.maxChunkSize;

			// The last chunk takes the remainder. For example, with a chunk size of 1000 and 2500
			// bytes over three chunks, it is 500 bytes.
			if (chunkNumber == totalChunks - 1) { // Last chunk
				chunkSize = (int) (fileLength - transferredSoFar);
			}

			chunkRequest.setSyncToken(syncToken);
			chunkRequest.setProtocolNumber(protocol);
			// Chunk numbers go to the server 1-based.
			chunkRequest.setCurrentChunk(chunkNumber + 1);
			chunkRequest.setChunkSize(chunkSize);
			chunkRequest.setTotalChunks(totalChunks);

			// The chunk is zipped into a temp file first because its compressed length must be in
			// the header before the body.
			if (tryToCompress) {
				File compressedFile = TempFileManager.getInstance().createTempFile("syncr");

				FileOutputStream tempOutputStream = new FileOutputStream(compressedFile);
				ZipOutputStream zipOutputStream = new ZipOutputStream(tempOutputStream);

				ZipEntry ze = new ZipEntry("PDChunk.dat");
				ze.setSize(chunkSize);
				zipOutputStream.putNextEntry(ze);

				transferredSoFar += ProtocolMessage.copyBytes(rndInputFile, zipOutputStream, chunkSize);
				zipOutputStream.closeEntry();

				zipOutputStream.close();
				tempOutputStream.close();

				chunkRequest.setZippedFlag((int) compressedFile.length());
				chunkRequest.send(out);

				Logger.log(Logger.DEBUG, "SyncrifyClientBase", "About to send " + compressedFile.length() + " bytes to the server.");
				FileUtils.copyFileTo(compressedFile, out);

				// If compression saves 10% or less (for example, 950 of 1000 bytes), the remaining
				// chunks are sent uncompressed.
				if (compressedFile.length() > chunkSize * 90 / 100) {
					Logger.log(Logger.DEBUG, "SyncrifyClientBase",
							"No significant size reduction was achieved when data is compressed. Won't compress the data any more. Actual size: " + chunkSize + ", compressed size: "
									+ compressedFile.length());
					tryToCompress = false;
				}

				compressedFile.delete();
			} else {
				chunkRequest.setZippedFlag(0);
				chunkRequest.send(out);

				Logger.log(Logger.DEBUG, "SyncrifyClientBase", "About to send " + chunkSize + " bytes to the server.");
				transferredSoFar += ProtocolMessage.copyBytes(rndInputFile, out, chunkSize);
			}

			if (chunkNumber == totalChunks - 1) { // Last chunk
				setMessage(1, Messages.getInstance().get("STS_MERGING_ON_SERVER"));
			}

			InputStream input = connection.getInputStream();
			ProtocolMessage response = null;

			// The state is written into the network-error log: 4 means the failure came while
			// polling a busy server, 3 means it came before.
			int state = 3; // To further notify user in case of error

			Logger.log(Logger.DEBUG, "SyncrifyClientBase", chunkSize + " bytes sent succesfully. Reading response...");

			try {
				response = ProtocolMessage.read(input);

				// Only a busy answer with protocol 6 is polled. Any other busy answer falls
				// through and is reported as invalid.
				if (response.getOperationCode() == 16) {
					AsyncPollingResponse br = (AsyncPollingResponse) response;
					if (br.getProtocol() == 6) {
						state = 4;
						response = pollServerResponse(serverUrl, jobNumber);
					} else {
						Logger.log(Logger.WARN, this, "Expected protocol should be DELTA_FROM_CLIENT_TO_SERVER.");
					}
				}
				if (response.getOperationCode() == 1) {
					ErrorResponse errResp = (ErrorResponse) response;

					// A PleaseRetry error rewinds the file and the byte count to this chunk's
					// start and resends it without advancing chunkNumber. retryCount is never
					// reset, so the five retries cover the whole file, not each chunk.
					if (errResp.getMessage() != null && errResp.getMessage().startsWith("PleaseRetry")) {
						if (retryCount < 5) {
							sleepBeforeRetry(); // give the server some time

							retryCount++;

							input.close();
							out.close();

							rndInputFile.seek(savedPointerPosition);
							transferredSoFar = savedTransferredSoFar;

							Logger.log(Logger.INFO, this, "Unable to send entire chunk, will retry. File name: " + fileForLogging.getName() + ", attempt #: " + retryCount);
							continue; // retry sending the same chunk
						}

						status = 2;
						Logger.log(Logger.ERROR, this, "5 unsuccessful attempts were made to sending chunk for " + fileForLogging.getName() + ". Giving up.");
					}

					setMessage(3, errResp.getMessage());
					// Code 3 marks the job rejected, so the next pass sets status 3 and stops.
					// Code 2 stops at once unless the retries have already set status 2.
					if (errResp.getStatus() == 3) {
						errorMessage = errResp.getMessage();
						serverRejected = true;
					} else if (errResp.getStatus() == 2) {
						if (status == 0) {
							status = 3;
							break;
						}
					}
				} else {
					if (response.getOperationCode() == 5) {
						StringResponse batchResp = (StringResponse) response;
						String message = batchResp.getMessage();
						if (message != null && message.length() > 0) {
							setMessage(0, message);
							Logger.log(Logger.DEBUG, "SyncrifyClientBase", "Response from server: " + message);
						}
					} else {
						setMessage(4, "Invalid response received from the server.");
					}
				}
			} catch (VelroniaException e) {
				Logger.log(Logger.ERROR, this, e.getMessage(), e);
			} catch (java.io.IOException ioe) {
				Logger.log(Logger.ERROR, this,
						"Unable to send a file in multiple attempts due to a network problem. State = " + state + ", retry attempt number: " + retryCount + ", syncToken: " + syncToken);
				throw ioe;
			}

			input.close();
			out.close();

			// For example, after the second of four chunks this is 2 * 100 / 4 = 50.
			int percentageComplete = (chunkNumber + 1) * 100 / totalChunks; 

			setMessage(1, Messages.getInstance().get("STS_TRANSFERRING_WITH_PERCENT", fileForLogging.getName() , percentageComplete));

			chunkNumber++;
		}

		rndInputFile.close();

		return status;
	}

	/**
	 * Sends an entire file to the server in one request, retrying up to five times when the server asks for it.
	 * 
	 * @return 0 on success, 2 when the retries were exhausted
	 */
	private int sendWholeFile(int jobNumber, File fileToSend, String serverUrl, long syncToken, long fileLength, int depth) throws MalformedURLException, IOException {
		int status = 0;

		// Send files now
		URLConnection connection = openConnection(serverUrl, 10 * 60 * 1000);
		OutputStream out = connection.getOutputStream();

		setMessage(0, "Sending initial copy to the server.");

		FileReplaceRequest wfRequest = new FileReplaceRequest(jobNumber, syncToken);
		wfRequest.setExpectedSize(fileLength);
		wfRequest.setTargetFile(fileToSend);
		wfRequest.send(out);

		InputStream input = connection.getInputStream();

		try {
			ProtocolMessage response = ProtocolMessage.read(input);
			if (response.getOperationCode() == 1) {
				ErrorResponse errResp = (ErrorResponse) response;

				// Each retry recurses with depth + 1. Depths 0 to 5 give at most six attempts.
				if (errResp.getMessage().startsWith("PleaseRetry") && depth < 5) {
					out.close();
					input.close();

					// Wait before retrying.
					sleepBeforeRetry();

					// The depth parameter limits the number of retries.
					Logger.log(Logger.INFO, this, "Unable to upload " + fileToSend.getName() + ", will retry. Attempt number: " + (depth + 1));
					status = sendWholeFile(jobNumber, fileToSend, serverUrl, syncToken, fileLength, depth + 1);
				} else {
					// At depth 5 any error, not only PleaseRetry, yields status 2.
					if (depth >= 5) status = 2;

					setMessage(3, errResp.getMessage());
					if (errResp.getStatus() == 3) {
						errorMessage = errResp.getMessage();
						serverRejected = true;
					}
				}
			} else {
				if (response.getOperationCode() == 5) {
					StringResponse batchResp = (StringResponse) response;
					String message = batchResp.getMessage();
					if (message != null && message.length() > 0) {
						setMessage(1, message);
					}
				} else {
					setMessage(4, "Invalid response received from the server.");
				}
			}
		} catch (VelroniaException e) {
			Logger.log(Logger.ERROR, this, e.getMessage(), e);
		}

		out.close();
		input.close();

		return status;
	}

	/**
	 * Tells whether this build uses the same protocol as the one on the server.
	 * 
	 * @return true if the server reports the protocol version this client expects, false otherwise
	 */
	private boolean checkServerVersion(String serverUrl) {
		String url = serverUrl + "/app?operation=version";
		
		try {
			String resp = new HttpPoster().fetch(url);
			// A null reply is treated the same as an unparseable one.
			if (resp != null) {
				int intResp = Integer.parseInt(resp.trim());
				// The server must answer exactly 6. Every failure path sets errorMessage and
				// jobState 0 and then reports progress.
				if (intResp != 6) {
					errorMessage = Messages.getInstance().get("ERROR_VERSION_MISMATCH"); 
					jobState = 0;
					updateProgress();
					Logger.log(Logger.ERROR, this, "The version of your Syncrify client does not match with the one on the server. Please download the latest client.");
					return false;
				}
				return true;
			}

			// Unable to check!
			errorMessage = Messages.getInstance().get("ERROR_UNEXPECTED_RESP_FROM_SERVER");
			jobState = 0;
			updateProgress();
			Logger.log(Logger.ERROR, this, "Remote server sent an unexpected response. Make sure you are connecting to a Syncrify server.");
			return false;
		} catch (IOException e) {
			errorMessage = Messages.getInstance().get("ERROR_UNABLE_TO_CONNECT_SHOW_ERROR", e.getMessage());
			jobState = 0;
			updateProgress();
			Logger.log(Logger.ERROR, this, "Unable to connect to the server. " + e.getMessage());
			return false;
		} catch (NumberFormatException nfe) {
			errorMessage = Messages.getInstance().get("ERROR_UNEXPECTED_RESP_FROM_SERVER"); 
			jobState = 0;
			updateProgress();
			Logger.log(Logger.ERROR, this, "Remote server sent an unexpected response. Make sure you are connecting to a Syncrify server.");
			return false;
		}
	}

	/**
	 * Polls the server every five seconds until it stops answering busy.
	 * 
	 * @return the first response that is not a busy response, or the given response if the wait is interrupted
	 */
	private ProtocolMessage waitForServerResponse(int jobNumber, String serverUrl, ProtocolMessage response, long syncToken) throws MalformedURLException, IOException,
			VelroniaException {
		long loopStartTime = System.currentTimeMillis();

		// The spinner index moves before each display, so the first shown character is "/".
		String statusChars[] = { "|", "/", "--", "\\" };
		int statusIndex = 0;

		int loopCount = 0;
		while (true) {
			try {
				Thread.sleep(5000);
			} catch (InterruptedException e) {
				// An interrupt ends the wait and returns the last response received.
				break;
			}

			statusIndex++;
			if (statusIndex >= statusChars.length) {
				statusIndex = 0;
			}

			long waitStartTime = System.currentTimeMillis();
			try {
				loopCount++;
				waitStartTime = System.currentTimeMillis();
				URLConnection connection = openConnection(serverUrl, 10 * 60 * 1000);
				OutputStream out = connection.getOutputStream();

				AsyncPollingResponse br = new AsyncPollingResponse(jobNumber, syncToken);
				br.setProtocol(2);
				br.send(out);

				InputStream input = connection.getInputStream();
				response = ProtocolMessage.read(input);

				out.close();
				input.close();
			} catch (IOException e) {
				Logger.log(Logger.ERROR, this,
						"Network error occurred after waiting " + (System.currentTimeMillis() - waitStartTime) + " ms. for a response. LoopCount: " + loopCount + ". Error: "
								+ e.getMessage());
				throw e;
			}

			// Any non-busy answer ends polling, including errors, which the caller then handles.
			if (response.getOperationCode() != 16) {
				Logger.log(Logger.DEBUG, "SyncrifyClientBase", "Breaking async loop");
				break;
			}

			if (statusListener != null) {
				statusListener.displayStatus(Messages.getInstance().get("STS_WAITING_FOR_RESPONSE") + " " + statusChars[statusIndex]);
				// The response has type 16 here, so it is a AsyncPollingResponse.
				BackupStatus.getInstance().setStatus(((AsyncPollingResponse) response).getFileName() + " - " + statusChars[statusIndex]);
			}

			// The limit is BuildSettings.serverWaitHours hours from the first poll; for example, 2
			// gives 7,200,000 ms. It is checked only after a busy answer.
			if (System.currentTimeMillis() > (loopStartTime + (60L * 60L * 1000L) * BuildSettings.serverWaitHours)) {
				throw new VelroniaException("Waited for server response for 2 hours. Timing out.");
			}

		} // While(true)

		return response;
	}

	private boolean waitForFileSplitting(String serverUrl, Map<String, String> params) throws IOException {
		// This adds st=status to the caller's map.
		params.put("st", "status");

		// At most 1000 polls. Only "006" answers sleep 10 seconds, so other answers loop at once,
		// and exhausting the polls returns false.
		for (int i = 0; i < 1000; i++) {
			String response = new HttpPoster().post(serverUrl, params);

			if (response == null) {
				throw new IOException("Unable to connect to server when trying to receive file splitting status.");
			}
			if (response.startsWith("004") || response.startsWith("005")) { // Failure or error
				Logger.log(Logger.ERROR, this, "Inside file splitter. Server returned an error. " + response.trim());
				return false;
			}
			if (response.startsWith("006")) { // Ongoing
				// After trimming, the percentage starts at index 4; for example, "006 100" gives
				// "100".
				if (response.trim().substring(4).equals("100") == true) { // percentage
					Logger.log(Logger.DEBUG, "SyncrifyClientBase", "Server spliting is over.");
					return true;
				}

				// "fn" must be present and hold Base64 of a UTF-8 name; it is used only for the
				// log line.
				String fn = new String(Base64Codec.decode((params.get("fn")).toCharArray()), "UTF-8");
				Logger.log(Logger.DEBUG, "SyncrifyClientBase", "Waiting for server to complete splitting " + fn);

				try {
					Thread.sleep(10 * 1000);
				} catch (InterruptedException e1) {
					// If it's interrupted, nothing we can do.
				}
			}
		}
		return false;
	}

}
