package com.velronia.syncrify.client;

import app.build.JobMonitorClient;
import app.sysutil.FileEncryptor;
import app.crypt.FilterParser;
import app.sysutil.FileNameFilter;
import com.velronia.crypto.FileUtils;
import app.sysutil.PlatformUtils;
import app.crypt.TempFileManager;
import logging.Logger;
import core.LogSource;
import parser.RecordParseException;
import protocol.BatchResponse;
import protocol.BlockListResponse;
import protocol.BusyResponse;
import protocol.ChunkLimits;
import com.velronia.syncrify.protocol.ErrorResponse;
import protocol.FileListEntry;
import com.velronia.syncrify.protocol.ProtocolMessage;
import protocol.UploadHeader;
import netutil.AddressUtils;
import checksum.BlockMatchHolder;
import com.velronia.commons.synamerge.ChecksumBlock;
import checksum.ChecksumCalculator;
import checksum.MatchProgressListener;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.MalformedURLException;
import java.net.URLConnection;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

public final class BackupRunner implements LogSource, ClientCallbacks
{
    /**
     * Maximum size of one file part, read from the max.file.part system property.
     */
    static private long				maxFilePartSize		= Long.parseLong(System.getProperty("max.file.part", "1099511627776"));						// 1TB
																																																																				
    private TransferStats			transferStats			= new TransferStats();
    private BackupProfile			currentProfile		= null;
    /**
     * Read by updateProgress: 2 to 5 are job phases, and 0 shows errorMessage.
     */
    private int								jobState						= 1;
    private boolean		      cancelRequested		= false;
    private boolean					autoRetry					= true;
    private boolean					processing					= false;
    private boolean					serverRejected		= false;
    /**
     * Number of entries processed so far. Drives the percentage in state 5.
     */
    private int		       lastResultCode;
    private boolean					folderCacheEnabled	= false;
    private boolean     			done					= false;
    private long						totalBytes				= 0;
    private String					errorMessage;																																		// generated error, if any
    private int							attemptCount			= 0;
    private RwMetadata		 			backupQueue;
    private RwMetadata		 			cachedProfileData;
    private String					extraSelectionFilter	= "";
    private int							totalFileCount		= 0;																													// total number of files involved in a job
    protected boolean	showStatus			= false;
    private BackupListener				statusListener;

    /**
     * Build numbers above 492 enable the server pinger during block matching.
     */
    private int					serverBuildNumber	= 433;

    private long				lastAbortCheck			= 0;
    private long				lastBatchTime	= 0;
    /**
     * Server timeout in minutes. Zero or below disables the timeout check.
     */
    private int					lastStatus		= -1;

    @Override
    public final boolean shouldAbort()
    {

	boolean b = false;

	if (ActiveTaskRegistry.getInstance().isAbortRequested())
	{
	    Logger.log(20000, this, "Session aborted from monitoring server");
	    return true;
	}

	// Check for .abort file
	if (currentProfile != null && System.currentTimeMillis() - lastAbortCheck > 10000)
	{
	    // The timestamp is updated before the file check, so the disk is probed at most once every
	    // 10 seconds.
	    lastAbortCheck = System.currentTimeMillis();
	    File file = new File(RealtimeFile.getInstance().getWorkFolder(), currentProfile.getProfileName() + ".abort");
	    if (file.exists())
	    {
		// The abort only takes effect when the file could be deleted, so one .abort file triggers
		// it once.
		if (file.delete())
		{
		    b = true;
		    ActiveTaskRegistry.getInstance().setAborted(true);
		}
	    }
	}
	if (b)
	{
	    Logger.log( 20000, this, "Backup aborted using .abort file.");
	    return true;
	}

	// lastStatus holds the server timeout in minutes
	if (lastStatus > 0)
	{
	    // lastStatus is in minutes. Example: 5 aborts once no batch arrived for 300000 ms. A
	    // lastBatchTime of 0 means no batch yet and never times out.
	    if (lastBatchTime > 0 && (lastBatchTime + 60000L * lastStatus) < System.currentTimeMillis())
	    {
		Logger.log( 20000, this, "Aborting job due to server timeout");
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
	if (AddressUtils.isIgnoredName(file.getName()))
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

		    if (str.endsWith(FileUtils.PATH_SEPARATOR))
		    {
			if (filePath.startsWith(str))
			{
			    return true;
			}
		    }
		    else if (filePath.startsWith(str + FileUtils.PATH_SEPARATOR))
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
		FileNameFilter f = new FilterParser().create( selFilter, 1);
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
    public final boolean isStopped()
    {
	return folderCacheEnabled;
    }

    @Override
    public final void logMessage(int type, String message)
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
	    Logger.log( 40000, this, message);
	if (type == 4)
	    Logger.log( 40000, this, message);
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
	    if (lastResultCode == 0)							// beginning of job
		statusListener.updatePercentComplete( 6);
	    else if (lastResultCode == totalFileCount)
		statusListener.updatePercentComplete( 100);
	    else
	    {
		// Guards the division when the file total is unknown or zero.
		if (totalFileCount <= 0) return; // division by zero

		int percent = ((lastResultCode * 100) / totalFileCount);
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
    private void notifyJobMonitor(int jobNo, BackupProfile bp, boolean start, int trial)
    {
	while (true)
	{
	    if (PlatformUtils.isJobMonitorUnavailable()) break;

	    if (bp.getProfileType() == BackupProfile.UNMONITORED_TYPE) return;

	    if (System.getProperty("disable.messages.to.jobMonitor", "false").equals("true"))
		return;

	    if (trial >= 5)
	    {
		Logger.log( 40000, this, "Unable to communicate with local job monitor 5 consecutive times. Giving up.");
		break;
	    }

	    String url = bp.getServerUrl( statusListener.getPreferredHostIndex());
	    JobMonitorRequest hb = new JobMonitorRequest( start, jobNo, bp.getAccountName(), url, bp.getProfileName());
	    JobMonitorClient jobMonitorClient = new JobMonitorClient();
	    boolean b = false;
	    try
	    {
		hb = jobMonitorClient.send( hb, 3000, true);

		// A null reply ends the loop without retrying.
		if (hb == null)
		    break;

		// Success requires both status 0 and a message beginning with "Ok ". Anything else is
		// logged and retried.
		if (hb.getStatusCode() == 0 && hb.getMessage().startsWith( "Ok "))
		{
		    ActiveTaskRegistry.getInstance().setMonitored(true, jobNo, bp.getProfileName());
		    b = true;
		}
		else
		{
		    if (start)
		        Logger.log(20000, this, "Undesired server response: "
			            + hb.toString());
		    else
		        Logger.log(10000, "SyncrifyClientBase", "Undesired server response: "
			            + hb.toString());
		}
	    }
	    catch (Throwable e)
	    {
		if (start)
		    Logger.log(30000, this, "Unable to communicate with local job monitor. " + e.getMessage());
		else
		    Logger.log(10000, "SyncrifyClientBase", "Unable to communicate with local job monitor. "
		            + e.getMessage());
	    }

	    if( b)
		break;

	    // Only failed attempts advance the counter. Starting from 0 this allows at most five
	    // sends.
	    trial++;
	}
    }

    private long patchFile(int jobNumber, boolean zipIt, File clientSrcFile, File tmpServerFile, String url, BlockListResponse blr, long syncToken, File logFileName)
	    throws IOException
    {
	ChecksumCalculator csUtils = new ChecksumCalculator();
	int blockSize = blr.getBlockSize();
	ChecksumBlock[] blocks = blr.getBlocks();

	csUtils.attach( TempFileManager.getInstance().acquire(tmpServerFile));
	if (blocks == null)
	    logMessage( 3, Messages.getInstance().getString("ERROR_INVALID_BLOCKS"));
	if (Logger.isDebugEnabled("SyncrifyClientBase"))
	    Logger.log( 10000, "SyncrifyClientBase", "Block size for " + clientSrcFile.getName() + ": " + blockSize + ", total blocks: " + blocks.length);

	long startTime = System.currentTimeMillis();
	long totalLength = -1;
	Logger.log( 10000, "SyncrifyClientBase", "Check if append is applicable.");
	// 1 means the data was appended and no block matching is needed. 2 means the transfer gave up,
	// and -1 is returned.
	int appendResult = sendFileWithDelta( jobNumber, zipIt, tmpServerFile, url, blr, syncToken, logFileName);
	if (appendResult == 1)
	{
	    // Only the appended tail is reported. Example: a 10 MB local file against an 8 MB remote
	    // copy reports 2 MB.
	    totalLength = tmpServerFile.length() - blr.getRemoteLength();
	    if (showStatus)
	    {
		long endTime = System.currentTimeMillis();
		logMessage( 1, Messages.getInstance().getString("STS_FILE_APPENDED", FileUtils.formatDuration(endTime - startTime), totalLength));
	    }

	    TempFileManager.getInstance().release( tmpServerFile);
	    return totalLength;
	}
	else if (appendResult == 2)
	    return -1;

	Logger.log( 10000, "SyncrifyClientBase", "Will match blocks for " + clientSrcFile.getAbsolutePath());

	Map<Integer, List<BlockMatchHolder>> sums = csUtils.hashBlocks( blocks);

	List<BlockMatchHolder> list = ChecksumCalculator.collectHolders( sums, (byte) 3);
	startTime = System.currentTimeMillis();
	int pinglevel = 3;

	final String sourceFileNameOnClient = logFileName.getName();

	MatchProgressListener matchListener = new MatchProgressListener()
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
			logMessage( 1, message);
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
		Logger.log( 10000, "SyncrifyClientBase", "Pinging the server during matching process.");
	    }
	    
	try
	{
	    // progress is reported only for files larger than 70 MB
	    Logger.log( 10000, "SyncrifyClientBase", "Searching blocks on client.");
	    // 73400320 is 70 * 1024 * 1024. Smaller files get no progress listener.
	    csUtils.searchBlocks( tmpServerFile, sums, blockSize, tmpServerFile.length() > 73400320L ? matchListener : null, blocks.length, false, true);
	    // pinglevel records the stage reached for the error log: 3 matching, 4 matched, 5 chunked
	    // delta upload, 6 single-request upload.
	    pinglevel = 4;
	    long endTime = System.currentTimeMillis();

	    if (showStatus)
		logMessage( 1, Messages.getInstance().getString("STS_MATCHING_DONE", FileUtils.formatDuration(endTime - startTime)));

	    if (Logger.isDebugEnabled( "SyncrifyClientBase"))
		Logger.log( 10000, "SyncrifyClientBase", "Matching complete for " + logFileName);

	    startTime = System.currentTimeMillis();
	    long uploaded = 0;
	    // Files above the single-upload limit are written to a delta file and sent in chunks.
	    // Smaller ones stream the patch in one request.
	    if (tmpServerFile.length() > ChunkLimits.SINGLE_UPLOAD_LIMIT)
	    {
		pinglevel = 5;
		Logger.log( 10000, "SyncrifyClientBase", "Uploading patch file in multiple attempts");
		uploaded = uploadDeltaFile( jobNumber, zipIt, tmpServerFile, url, syncToken, csUtils, blockSize, sums, list, logFileName);
	    }
	    else
	    {
		pinglevel = 6;
		Logger.log( 10000, "SyncrifyClientBase", "Uploading patch file in single attempt");
		uploaded = uploadPatch( jobNumber, clientSrcFile, tmpServerFile, url, syncToken, csUtils, blockSize, sums, list);
	    }

	    Logger.log( 10000, "SyncrifyClientBase", "Patch uploaded.");

	    TempFileManager.getInstance().release( tmpServerFile);

	    long finishTime = System.currentTimeMillis();

	    if (showStatus)
		logMessage( 1, Messages.getInstance().getString("STS_MERGING_DONE", FileUtils.formatDuration(finishTime - startTime), uploaded));

	    return uploaded;
	}
	catch (IOException ioe)
	{
	    // Abort, in case of IOExceptions, don't continue with the backup.
	    Logger.log( 40000, "SyncrifyClientBase", "Error while patching " + logFileName + ". SyncToken: " + syncToken + ", state: " + pinglevel + ". " + ioe.getMessage());
	    throw ioe;
	}
	finally
	{
	    // Stopping in finally ensures the pinger never outlives the patch, including when an
	    // IOException is rethrown.
	    if (stp != null)
	        stp.stop();
	    Logger.log( 10000, "SyncrifyClientBase", "Pinger stopped after patching.");
	    TempFileManager.getInstance().release( tmpServerFile);
	}
    }

    private long uploadDeltaFile(int jobNumber, boolean zipIt, File clientSrcFile, String url, long syncToken, ChecksumCalculator csUtils, int blockSize,
	    Map<Integer, List<BlockMatchHolder>> map, List<BlockMatchHolder> list, File logFileName) throws FileNotFoundException, MalformedURLException, IOException
    {
	if (shouldAbort()) return 0;
	
	long totalSent = 0;
	File delta = TempFileManager.getInstance().createTempFile( "delta");
	csUtils.writeDelta( clientSrcFile, delta, map, list, blockSize, null);

	long deltaFileSize = delta.length();
	// The reported byte count is the delta size, not the size of the source file.
	totalSent += deltaFileSize;
	Logger.log( 10000, "SyncrifyClientBase", "Uploading delta file. Size: " + delta.length());
	int result = 0;
	try
	{
	    result = sendChunkedFile( jobNumber, zipIt, logFileName, delta, url, syncToken, deltaFileSize, 6, 0L);
	}
	catch (IOException ioe)
	{
	    Logger.log( 40000, "SyncrifyClientBase", "Unable to upload delta file for " + logFileName + ". DeltaSize: " + FileUtils.formatSize( deltaFileSize) + ", syncToken: " + syncToken);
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

    private long uploadPatch(int jobNumber, final File clientSrcFile, File tmpServerFile, String url, long syncToken, ChecksumCalculator csUtils, int blockSize,
	    Map<Integer, List<BlockMatchHolder>> map, List<BlockMatchHolder> list) throws FileNotFoundException, MalformedURLException, IOException
    {
	if (shouldAbort()) return 0;
	
	RandomAccessFile rafOnServer = new RandomAccessFile( tmpServerFile, "r");

	// One request carries the whole patch, hence the one-day timeout.
	URLConnection conn = openConnection( url, 24 * 60 * 60 * 1000); // 1 day

	OutputStream ostr = conn.getOutputStream();
	UploadHeader uh = new UploadHeader( jobNumber, syncToken);
	uh.writeTo( ostr);

	// 12 bytes of header: job number and sync token
	long totalSent = 12L + csUtils.writePatch( clientSrcFile.lastModified(), rafOnServer, ostr, list, tmpServerFile.length(), null);
	// The response is read only after the entire patch has been written to the output stream.
	InputStream istr = conn.getInputStream();

	try
	{
	    ProtocolMessage response = ProtocolMessage.read( istr);
	    // Type 16 means busy. Polling returns the first non-busy reply, or the last busy reply if
	    // the polling thread was interrupted.
	    if (response.getType() == 16)
	    {
		// Keep polling the server while it reports busy.

		response = this.pollServerResponse( url, jobNumber);
	    }

	    if (response.getType() == 1)
	    {
		ErrorResponse er = (ErrorResponse) response;
		logMessage( 3, er.getDescription());
		// Error code 3 marks the whole job as rejected but keeps the byte count. Other errors
		// report -1.
		if (er.getErrorCode() == 3)
		{
		    errorMessage = er.getDescription();
		    this.serverRejected = true;
		}
		else
		    totalSent = -1;
	    }
	    else if (response.getType() == 5)
	    {
		// Log the received messages to the activity pane.
		String msgs = ((BatchResponse) response).getMessages();
		if (msgs != null && msgs.length() > 0)
		    logMessage( 1, msgs);
	    }
	    else
	    {
		logMessage( 3, Messages.getInstance().getString("ERROR_INVALID_RESPONSE_FROM_SRVR"));
	    }
	}
	catch (RecordParseException rpe)
	{
	    // A ten-hour polling timeout arrives here as a RecordParseException and is only logged.
	    logMessage( 3, rpe.getMessage());
	}

	ostr.close();
	istr.close();
	rafOnServer.close();
	return totalSent;
    }

    @Override
    public final int processDataHolder(BackupDefinition bdHolder, FileListEntry dataHolder)
    {
	// 0 = continue, 1 = aborted, 2 = failed
	int result = 0;

	// The lock file is refreshed unless the property is set to any value.
	if (System.getProperty("do.not.update.lock.file", "MISSING").equals("MISSING"))
	    bdHolder.getProfile().touchLockFile();

	// The entry for the backup root itself is only logged. It is not counted and does not touch
	// progress.
	if (this.backupQueue != null && dataHolder.getPath().equals(this.backupQueue.folderPath))
	{
	    Logger.log(20000, this, "Actual folder to backup: " + bdHolder.getSourceFolder() + ", Reporting: "
		        + bdHolder.getReportingFolder());
	}
	else
	{
	    ActiveTaskRegistry.getInstance().setCurrentFile( dataHolder.getPath());
	    ActiveTaskRegistry.getInstance().pulse();

	    if (Logger.isDebugEnabled("SyncrifyClientBase"))
		Logger.log( 10000, "SyncrifyClientBase", "Processing: " + bdHolder.getReportingFolder() + " - " + dataHolder.getPath() + " [" + dataHolder.getDetails() + "] ");

	    File cand = new File( bdHolder.getReportingFolder(), dataHolder.getPath());

	    // Folders reported as missing on the server are never treated as excluded.
	    boolean skipFolder = (cand.isDirectory() && dataHolder.getStatus() == 6);

	    // Both roots are checked because the entry is later resolved against the reporting folder
	    // for restores and deletes and against the source folder for uploads. A path is rejected
	    // as failed if it escapes either one.
	    if (!isInsideFolder( bdHolder.getReportingFolder(), dataHolder.getPath()) || !isInsideFolder( bdHolder.getSourceFolder(), dataHolder.getPath()))
	    {
		Logger.log( 40000, this, dataHolder.getPath() + " points outside of " + bdHolder.getReportingFolder().getAbsolutePath() + " and is ignored.");
		result = 2;
	    }
	    else if (!skipFolder && isExcluded( cand, bdHolder.getExcludedFiles(), bdHolder.getSelectionFilter()))
	    {
		// excluded: only counted below
	    }
	    else if (dataHolder.getStatus() == 1)
	    {
		if (showStatus)
		    logMessage( 1, Messages.getInstance().getString( "STS_MATCHED", bdHolder.getSourceFolder().getAbsolutePath()));
		// Log cached files in backup log, which would otherwise not appear in backup log.
		dataHolder.getPath();
		BackupLogEntry be = new BackupLogEntry( dataHolder.getPath(), 2, 0L);
		be.write( bdHolder.getBackupLog(), this.transferStats);
		this.transferStats.byteCount += be.getSize();
		this.statusListener.fileProcessed( bdHolder.getReportingFolder().getAbsolutePath(), dataHolder.getStatus(), 0L);
	    }
	    else if (dataHolder.getStatus() == 4)
	    {
		if (showStatus)
		    logMessage( 1, Messages.getInstance().getString( "STS_DELETING", dataHolder.getPath()));
		dataHolder.getPath();
		BackupLogEntry be = new BackupLogEntry( cand.getAbsolutePath(), 4, 0L);
		be.write( bdHolder.getBackupLog(), this.transferStats);
		this.transferStats.byteCount += be.getSize();
		this.statusListener.fileProcessed( bdHolder.getReportingFolder().getAbsolutePath(), dataHolder.getStatus(), 0L);
		this.transferStats.fileCount++;
	    }
	    else if (dataHolder.getStatus() == 0)
	    {
		Logger.log( 40000, this, dataHolder.getPath() + " is not considered a valid file name on the server. One possible reason for such error is an OS mismatch.");
	    }
	    else if (dataHolder.getStatus() == 5)
	    {
		long len = restoreWithPatching( bdHolder, cand, new File( bdHolder.getReportingFolder(), dataHolder.getPath()), bdHolder.getBackupLog());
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
		if (bdHolder.getProfile().isDeleteSyncEnabled())
		{
		    if (cand.isDirectory())
			FileEncryptor.deleteFolder( cand);
		    else
			cand.delete();
		    Logger.log( 10000, "SyncrifyClientBase", "Deleting " + cand.getAbsolutePath() + ". Someone other machine deleted this file. TWS is on with delete option");
		    BackupLogEntry be = new BackupLogEntry( cand.getAbsolutePath(), 4, 0L);
		    be.write( bdHolder.getBackupLog(), this.transferStats);
		    this.transferStats.fileCount++;
		}
	    }
	    else
	    {
		Logger.log( 10000, "SyncrifyClientBase", "Data holder: " + dataHolder.getStatus());
		if (showStatus)
		    logMessage( 1, Messages.getInstance().getString( "STS_TRANSFERRING", dataHolder.getPath()));

		dataHolder.getPath();
		cand = new File( bdHolder.getSourceFolder(), dataHolder.getPath());
		boolean b = backupCandidateFile( bdHolder, cand, dataHolder.getStatus() != 3);
		result = b ? 0 : 2;

		Logger.log( 10000, "SyncrifyClientBase", "Done remote copying file");

		this.transferStats.fileCount++;
	    }

	    // Every entry except the root folder entry advances the count, including excluded,
	    // rejected and failed ones, so the percentage reaches 100 when the list is exhausted.
	    this.lastResultCode++;

	    updateProgress();

	    // A pending abort overrides whatever result the entry produced.
	    if (shouldAbort())
		result = 1;
	}

	// Result stays 0 for excluded entries and for the root folder entry, so they also reach this
	// delete check. An abort (result 1) or failure (result 2) skips it.
	if (result == 0 && bdHolder.getBackupType() == 0 && bdHolder.getProfile().isDeleteAfterBackup())
	{
	    File localFile = new File(bdHolder.getReportingFolder(), dataHolder.getPath());
	    deleteIfMd5Matches(bdHolder.getJobNumber(), bdHolder.getUserId(), bdHolder.getPassword(),
		    bdHolder.getProfileName(), bdHolder.getServerPath(), bdHolder.getServerUrl(),
		    bdHolder.getReportingFolder().getAbsolutePath(), localFile, bdHolder.getTimeZoneOffset());
	}

	return result;
    }

    /**
     * Polls the server every 15 seconds while it reports that it is busy, for at most 10 hours.
     */
    private ProtocolMessage pollServerResponse(String url, int jobNumber) throws IOException, RecordParseException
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
	    BusyResponse sendMyRequest = new BusyResponse( jobNumber, 0L);
	    sendMyRequest.setState( 6);
	    sendMyRequest.writeTo( ostr);
	    istr = conn.getInputStream();
	    response = ProtocolMessage.read( istr);
	    ostr.close();
	    istr.close();

	    if (response.getType() != 16)
		return response;

	    if (this.statusListener != null)
	    {
		statusCount++;
		this.statusListener.displayStatus( Messages.getInstance().getString("STS_WAITING_FOR_RESPONSE"));
		ActiveTaskRegistry.getInstance().setWaitStatus( ((BusyResponse) response).getWaitStatus() + " - " + statusCount);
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

	throw new RecordParseException( "Waited for server response for 10 hours. Timing out.");
    }
}
