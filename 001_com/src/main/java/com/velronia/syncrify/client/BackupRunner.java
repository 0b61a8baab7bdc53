package com.velronia.syncrify.client;

import netutil.AddressUtils;
import app.build.SigningConfig;
import app.sysutil.FileEncryptor;
import app.crypt.FilterParser;
import app.sysutil.FileNameFilter;
import com.velronia.crypto.FileUtils;
import app.sysutil.PlatformUtils;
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

public final class BackupRunner implements logging.LogSource, ClientCallbacks {

	static {
		SigningConfig.enabled = true;
		// No separator is added, so this names a subfolder only if getDataFolder() already ends
		// with one. It runs once, when the class loads.
		SigningConfig.cacheFolder = new StringBuilder(String.valueOf(AppEnvironment.getInstance().getDataFolder())).append("sigCache").toString();
	}
	
	protected boolean showStatus = false;

	private BackupListener statusListener;
	private TransferStats transferStats = new TransferStats();
	private int serverBuildNumber = 433;
	/**
	 * Read once at class load; the default is 1024^4 bytes. A non-numeric property fails class
	 * initialisation.
	 */
	private static long maxFilePartSize = Long.parseLong(System.getProperty("max.file.part", "1099511627776"));
	
	private BackupProfile currentProfile = null;
	private int jobState = 1;
	private boolean cancelRequested = false;
	
	private boolean autoRetry = true;

	private boolean processing = false;
	private String batchId;
	
	private boolean serverRejected = false;

	private int lastResultCode;

	private boolean folderCacheEnabled = false;

	private boolean done = false;

	private long totalBytes = 0;
	
	
	private String errorMessage;
	private int attemptCount = 0;

	private BackupResult backupQueue;

	private BackupResult cachedProfileData;
	private String extraSelectionFilter = "";

	private boolean aborted = false;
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
			if (!PlatformUtils.isWindows()) return candidateFile; // if not windows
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
			AppLog.Logger.log(40000, "SyncrifyClientBase", new StringBuilder(String.valueOf("Unable to extract actual path from VSS path. Reporting folder: ")).append(folderForReporting).append(", candidate: ").append(candidateFile).toString());
			return candidateFile; // return same file that was passed to us
		}
	}
	
	  public static HttpURLConnection openConnection(String url, int timeout) throws MalformedURLException, IOException {
		    ServerPoster client;
		    HttpURLConnection connection = (client = new ServerPoster()).openConnection(url, 1, timeout);
		    return connection;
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
		  AppLog.Logger.log(20000, "SyncrifyClientBase", new StringBuilder("Sleeping for ").append(val).append(" ms. SleepTimeBeforeRetrying is set to ").append(val).toString());
		  FileUtils.sleep(val);
	  }	

	/**
	 * Creates a runner that reports to the given viewer; a null viewer is replaced by a silent one.
	 */
	public BackupRunner(BackupListener viewer) {
		// Lets the rest of the class call the listener without null checks.
		if (viewer == null) viewer = new NullClientViewer();
		statusListener = viewer; // this allows us to invoke methods of the viewer
		// Every new runner clears this flag on the shared config.
		ClientConfig.getInstance().setMemoryResident(false);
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
			protocol.FileUploadRequest req;
			(req = new protocol.FileUploadRequest(sessCode, 0L)).setPassword(password);
			req.setProfileName(backupProfileName);
			req.setUserId(userName);
			req.setJobNumber(sessCode);
			req.setFiles(fileOnServer, localFile, localFile, localFile, false);
			req.writeTo(os);
			
			// Now read what server has to say...
			if (showStatus) logMessage(1, Messages.getInstance().getString("STS_WAITING_FOR_RESPONSE"));

			InputStream is = con.getInputStream();
			
			protocol.ServerResponse resp;
			try {
				resp = protocol.ServerResponse.read(is);
				if (resp.getProtocolNumber() == 1)
				{
					protocol.ErrorResponse errResp;
					logMessage(3, (errResp = (protocol.ErrorResponse) resp).getErrorMessage());
					// Only error code 3 marks the server as rejecting and keeps its message; other
					// error codes are just logged.
					if (errResp.getErrorCode() == 3)
					{
						errorMessage = errResp.getErrorMessage();
						serverRejected = true;
					}
					return 0; // if error e.g. server observed a timeout error etc.
				}
				else if (resp.getProtocolNumber() == 21)
				{
					protocol.FileStatusResponse fsr;
					// Only both values at -1 means absent. A single -1 falls through to the normal
					// comparison.
					if ((fsr = (protocol.FileStatusResponse) resp).getFileSize() == -1 && fsr.getLastModified() == -1)
						return 1; // file does not exist on the server

					int fileDateCompPadding = Integer.parseInt(System.getProperty("syncrify.fileDateCompPadding", "4000"));
					long localLmd = localFile.lastModified() - serverTimeZoneDiff;
					// Local time is shifted by the server's zone difference before comparing, and
					// a gap under the padding (4000 ms by default) counts as equal. Example: local
					// 10,000,500 and server 10,003,000 differ by 2500, so the times match.
					boolean lmdSame = java.lang.Math.abs(localLmd - fsr.getLastModified()) < fileDateCompPadding;

					// Both time and size must agree for 2. With a size mismatch, the sign of the
					// time gap alone picks 3 or 4, even when the gap is inside the padding.
					if (lmdSame && fsr.getFileSize() == localFile.length())
						return 2; // nothing to do
					else if (localLmd >= fsr.getLastModified()) // if local is newer or equal to remote
						return 3; // calculate signature file

					return 4; // remote is newer, skip this file
				}
				else
				{
					AppLog.Logger.log(40000, this, new StringBuilder("Invalid response received from the server. Protocol number: ").append(resp.getProtocolNumber()).toString());
					logMessage(4, new StringBuilder("Invalid response received from the server. Protocol number: ").append(resp.getProtocolNumber()).toString());
					return 0;
				}
			}
			catch (errors.RecordParseException ex)
			{
				AppLog.Logger.log(40000, this, ex.getMessage(), ex);
				return 0;
			}
		}
		catch (IOException io)
		{
			AppLog.Logger.log(40000, this, new StringBuilder("Unable to patch ").append(localFile.getAbsolutePath()).append(" - ").append(io.getMessage()).toString());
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
			nic = AddressUtils.getMacAddress(ClientConfig.getInstance().getNicSetting());
		// An empty lookup result is replaced by a fixed value so "nic" is never empty.
		if (nic.length() == 0) // if we were unable to get the MAC address i.e. it is empty string
			nic = "1234567890FF";
		params.put("cbuild", new StringBuilder().append(build.BuildInfo.getInstance().getBuildNumber()).toString());
		params.put("nic", nic);

		try
		{
			String response;
			if ((response = new ServerPoster().post(serverUrl, params)) == null)
			{
				AppLog.Logger.log(40000, this, "Unable send profile to server. Server returned null");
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
				String errorMsg = Messages.getInstance().getString(Messages.keyFor(2));
				statusListener.displayError(errorMsg);
				return false;
			}
			else if (response.equals("3"))
			{
				// retry with status 'p'; the server may hand out a new client ID
				params.put("st", "p");
				// The text after "Ok-" becomes the saved client ID. A bare "Ok" keeps the current
				// one.
				if ((response = new ServerPoster().post(serverUrl, params)).trim().startsWith("Ok-"))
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
					AppLog.Logger.log(40000, this, new StringBuilder(String.valueOf(FileUtils.decode(".smdhkb ` qdsrhfdq ns fmhxqs dkhgv qnqqd m` cdmqtsdq qduqdR"))).append(response).toString());
					return false;
				}
			}
			else if (response.equals("4"))
			{
				AppLog.Logger.log(40000, this, FileUtils.decode("fmhtmhsmnb dqneda rdrmdbhk k`mnhscc` dr`gbqtO .rdrmdbhk en stn m`q qduqdr xehqbmxR"));
				statusListener.displayError(FileUtils.decode("fmhtmhsmnb dqneda rdrmdbhk k`mnhscc` dr`gbqtO .rdrmdbhk en stn m`q qduqdr xehqbmxR"));
				return false;
			}
			else // any other response is unexpected
			{
				AppLog.Logger.log(40000, this, new StringBuilder("Server returned an unexpected response. ").append(response).toString());
				statusListener.displayError(Messages.getInstance().getString("ERROR_UNEXPECTED_RESP_FROM_SERVER"));
				return false;
			}
		}
		catch (IOException err)
		{
			AppLog.Logger.log(40000, this, new StringBuilder("Unable to connect to the server. Ensure you are using the correct client version and the server URL is correct. ").append(err.getMessage()).toString());
			statusListener.displayError(Messages.getInstance().getString("ERROR_UNEXPECTED_RESP_FROM_SERVER"));
			return false;
		}
	}
	  	
	/**
	 * Compares a local file against its copy on the server block by block and reports the result to the view.
	 */
	public final void uploadDeltaFile(BackupProfile profile, File fileOnClient, File topFolder, String fileOnServer, ProgressView theView, String serverPassword) throws errors.RecordParseException
	{
		// First ensure that the server is capable of managing delta updates
		int serverBuild;
		// Servers below build 500 are refused before any connection for the upload is opened.
		if ((serverBuild = (new ServerClient()).getServerBuild(profile.getServerUrl(statusListener.getPreferredHostIndex()))) < 500)
			throw new errors.RecordParseException(Messages.getInstance().getString("ERROR_FEATURE_NOT_SUPPORTED"));

		// Step 0) Prepare upload request 
		String extraSelectionFilter;
		// This local shadows the field of the same name and holds the browse URL; the field is
		// untouched.
		extraSelectionFilter = buildBrowseUrl(profile.getServerUrl(statusListener.getPreferredHostIndex()));		
		try
		{
			URLConnection con;
			OutputStream os 	= (con = openConnection(extraSelectionFilter, 86400000/*24 hours*/)).getOutputStream();
			protocol.DeltaUploadRequest req 	= new protocol.DeltaUploadRequest(0, 0L);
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
					AppLog.Logger.log(40000, this, new StringBuilder("Unable to encrypt ").append(fileOnClient.getName()).append(". ").append(t.getMessage()).toString());
					throw new errors.RecordParseException(new StringBuilder("Unable to encrypt ").append(fileOnClient.getName()).append(". ").append(t.getMessage()).toString(), t);
				}
			}
			else
				clientFileToUse = fileOnClient; // no encryption password, use the file as it is

			req.setProfileName(profile.getName());
			req.setUserId(profile.getUserId());
			req.setPassword(profile.getPassword());
			// The original file's time is sent even when the encrypted copy is uploaded.
			req.setOriginalLastModified(fileOnClient.lastModified()); // send original file LMD

			req.setFiles(fileOnServer, topFolder, fileOnClient, clientFileToUse); 		// send both encr and original names
			req.writeTo(os);
			

			theView.milestoneAchived(0); // request is uploaded
			theView.updateStatus(Messages.getInstance().getString("STS_WAITING_FOR_RESPONSE"));
			InputStream is = con.getInputStream();

			// Read the server's response: either an error or the checksum blocks of the file on the server
			protocol.ServerResponse resp 	= protocol.ServerResponse.read(is);
			// The request stream stays open until the response has been read.
			os.close();
			is.close();

			theView.milestoneAchived(1); // we got server response
			if (resp.getProtocolNumber() == 1)
			{
				protocol.ErrorResponse errResp = (protocol.ErrorResponse) resp;
				// Unlike sendPatchRequest, any error code aborts here.
				throw new errors.RecordParseException(errResp.getErrorMessage()); // at this stage we won't care for error code
			}
			else if (resp.getProtocolNumber() == 19)
			{
				protocol.ChecksumBlocksResponse res = (protocol.ChecksumBlocksResponse) resp;
				
				// Next: Calculate checksum for TempClientFile and Match
				checksum.ChecksumCalculator cs = new checksum.ChecksumCalculator();
				cs.setSource(TempFileManager.getInstance().acquire(clientFileToUse));
				
				int blockSize = res.getBlockSize();
				Map<Integer, List<checksum.BlockMatchHolder>> clientBlocks;
				checksum.ChecksumBlock[] serverBlocks;
				
				// A null block list aborts the comparison.
				if ((serverBlocks = res.getBlocks()) == null)
					throw new errors.RecordParseException("Unable to read checksum blocks from the server, likely due to a network problem.");

				clientBlocks = cs.hashBlocks(serverBlocks); // from server
				AppLog.Logger.log(10000, "SyncrifyClientBase", new StringBuilder("Hashed blocks size: ").append(clientBlocks.size()).toString());

				List<checksum.BlockMatchHolder> matchResult = checksum.ChecksumCalculator.buildHolders(clientBlocks, (byte) 3);
				// Now match blocks...
				checksum.MatchProgressListener searchStatus = new checksum.MatchProgressListener(){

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
				long lengthAtServerSnapshot = res.getFileLength();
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
				cs.matchBlocks(clientFileToUse, clientBlocks, blockSize, (clientFileToUse.length() > (long) 70 * 1024 * 1024 ? searchStatus : null), serverBlocks.length, !serverCloneOnSnapshot, false);
				File finalDeltaFile 				= TempFileManager.getInstance().createTempFile("delta_diff");
				File debugDeltaFile 				= TempFileManager.getInstance().createTempFile("debug_diff");
				OutputStream debugFos = new BufferedOutputStream(new FileOutputStream(debugDeltaFile,false)); 		

				cs.writeDelta(clientFileToUse, finalDeltaFile, clientBlocks, matchResult, blockSize, debugFos);
				
				debugFos.close();
				AppLog.Logger.log(10000, "SyncrifyClientBase", new StringBuilder("Total blocks on server: ").append(totalServerBlocks).toString());
				AppLog.Logger.log(10000, "SyncrifyClientBase", new StringBuilder("Block count after match: ").append(matchResult.size()).toString());
				AppLog.Logger.log(10000, "SyncrifyClientBase", new StringBuilder("Block size: ").append(blockSize).toString());
				
				theView.setBlockSize(blockSize);
				theView.setDeltaSize(finalDeltaFile.length());
				theView.setLMDOnClient(clientFileToUse.lastModified());

				// The server time is shifted by the profile's offset for display. sendPatchRequest
				// instead subtracts from the local time.
				theView.setLMDOnServer(res.getLastModified() + profile.getTimeZoneOffset());
				theView.setSizeOnClient(clientFileToUse.length());
				theView.setSizeOnServer(res.getFileLength());
				theView.setTotalBlocks(matchResult.size());
				// Every block that is not ignored is added, matched or not, by its 1-based index.
				for (int i = 0; i < matchResult.size(); i++)
				{
					if ((matchResult.get(i)).isIgnored() == false)
					{
						AppLog.Logger.log(10000, "SyncrifyClientBase", new StringBuilder("Block number: ").append(i + 1).append((matchResult.get(i)).isMatch()? " Match " : " No Match").toString());
						theView.getUnMatchingBlockList().add(new Integer(i + 1));
					}						
				}
				theView.milestoneAchived(2); // compare is done now
				theView.buildResults();
				
				// Pairs with the acquire above; the encrypted temp file is deleted only after the
				// release.
				TempFileManager.getInstance().release(clientFileToUse);
				if (clientFileEncr != null) clientFileEncr.delete(); // delete if encryption was used
			}
		}
		catch (Throwable io)
		{
			// Every failure is wrapped, including the RecordParseExceptions thrown above, which
			// get wrapped a second time.
			throw new errors.RecordParseException(io.getMessage(), io);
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
					AppLog.Logger.log(40000, this, new StringBuilder("Unable to create folder: ").append(destFile).toString());
			}
			FileUtils.copy(src, destFile, -1L); // step - copy file to destination
			// The copy takes the source's timestamp before the entry is logged with the
			// destination length.
			destFile.setLastModified(src.lastModified());

			new VersioningWarning(destFile.getAbsolutePath(), 8, destFile.length()).writeTo(backupLog, transferStats); // log into backup log					
		}
		catch (IOException io)
		{						
			new VersioningWarning(destFile.getAbsolutePath(), 6, 0L).writeTo(backupLog, transferStats); // log into backup log					
			AppLog.Logger.log(40000, this, new StringBuilder("Unable to copy ").append(src).append(" to ").append(destFile).append(". Error: ").append(io.getMessage()).toString());
		}
	}
		
	/**
	 * Decrements the viewer's thread count, then shuts down the shared status reporter.
	 */
	@Override
	public final synchronized void release()
	{
		if (statusListener != null) statusListener.decrementThreadCount();
		
		StatusReporter.getInstance().shutdown();
	}
	
	/**
	 * True when the file was decrypted or needed no decryption. False on rename failure or any
	 * error, in which case the restored file and the temporary copy are deleted.
	 */
	private boolean decryptRestoredFile(File restoredFile, String password, DataOutputStream backupLog, BackupProfile profWhileBackingUp) 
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
				if (AddressUtils.getInstance().rename(tempFile, restoredFile))
				{
					copyFileOwnership(profWhileBackingUp.getFileOwner(), restoredFile);
					restoredFile.setLastModified(lmd);
					// The .original copy is removed only after a successful rename.
					new File(new StringBuilder(String.valueOf(decFile)).append(".original").toString()).delete(); // the .original file may not exist - in that case ignore the deletion
				}				
				else
				{
					AppLog.Logger.log(40000, this, new StringBuilder("Unable to rename ").append(restoredFile.getName()).toString());
					new VersioningWarning(Messages.getInstance().format("ERROR_UNABLE_TO_RENAME", restoredFile.getAbsolutePath()), 6, 0L).writeTo(backupLog, transferStats); // log into backup log
					return false;
				}
			}
			else if (tn == -1)
				throw new errors.RecordParseException(new StringBuilder("Unable to check if the new incoming file is encrypted or not. File name: ").append(restoredFile).toString());									
			else
				new File(new StringBuilder(String.valueOf(decFile)).append(".original").toString()).delete();	// no decryption needed, clean up .original			
		}
		catch (Throwable t)
		{
			AppLog.Logger.log(40000, this, new StringBuilder("Error occurred while decrypting restored file ").append(t.getMessage()).toString());
			if (tempFile != null) 
				tempFile.delete();
			restoredFile.delete();
			new VersioningWarning(Messages.getInstance().format("ERROR_DECRYPTING_RESTORED_FILE", decFile), 6, 0L).writeTo(backupLog, transferStats); // log into backup log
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
			match = sc.verifyMd5(serverUrl, localFolderName, backupProfileName, userName, password, serverPassword, fileOnClient, serverFolder, sourceFileSignature);
			if (!match) return;  // bail out if it does not match
			
			AppLog.Logger.log(10000, "SyncrifyClientBase", new StringBuilder("DAB - Deleting ").append(fileOnClient.getAbsolutePath()).toString());
			if (!fileOnClient.delete()) // step - delete the source file on client
				AppLog.Logger.log(40000, this, new StringBuilder("DAB - Unable to delete ").append(fileOnClient).toString());			
		}
		catch (IOException e)
		{
			AppLog.Logger.log(40000, this, new StringBuilder("Unable to match MD5 with server. Local file: ").append(fileOnClient).append(". Skipping delete.").toString());
			return;
		}
	}
		
	/**
	 * Only direct entries of destFolder are visited. Files are checked against the server, and
	 * empty subfolders are removed, with no recursion.
	 */
	@Override
	public final void deleteFilesFromFolder(String destFolder, BackupDefinition folder)
	{			
		AppLog.Logger.log(10000, this, new StringBuilder("Will delete files from: ").append(destFolder).toString());
		
		File rootFolder 					= new File(destFolder);
		FilterParser fff 		= new FilterParser();
		FileNameFilter fnf 			= fff.create(folder.getFilter(), 3);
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
				if (folder.getEncryptionKey() != null && folder.getEncryptionKey().length() > 0)
				try
				{
					FileEncryptor sc = new FileEncryptor();
					File clientFileEncr = TempFileManager.getInstance().createTempFile("durB");
					sc.process(fileOnClient, clientFileEncr, folder.getEncryptionKey(), true);
					sourceFileSignature = FileEncryptor.md5(clientFileEncr);
					clientFileEncr.delete();
				}
				catch (Exception t)
				{
					AppLog.Logger.log(40000, this, new StringBuilder("Unable to encrypt ").append(fileOnClient).append(". Error: ").append(t.getMessage()).toString());
				}
				deleteIfMd5Matches(folder.getServerUrl(), folder.getProfileName(), folder.getUserId(), folder.getPassword(), folder.getEncryptionKey(), folder.getServerPath(), folder.getTopFolder().getAbsolutePath(), fileOnClient, sourceFileSignature);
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
						FileEncryptor.deleteFolder(fileOnClient);
					}
				}
			}
		}
	}

}
