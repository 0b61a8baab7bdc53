package com.velronia.syncrify.protocol;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.GenericUtils;
import com.velronia.commons.util.TempFileManager;
import com.velronia.archive.ZipArchiver;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.syncrify.cache.BackupReporter;
import com.velronia.syncrify.cache.JobDataHolder;
import com.velronia.syncrify.cache.JobRegistry;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

/**
 * The class gets sent to the server as well as used on the client.
 * The server use is when the server processes the summary file that is sent from a backup session.  
 */
public class BackupSummaryRequest extends ProtocolMessage {

	private long totalBytes;
	private int errorCount;
	private long fileCount;
	private File summaryFile;
	private long skippedCount;
	
	/**
	 * CONSTRUCTOR
	 * @param clientVersion
	 * @param syncToken
	 */
	public BackupSummaryRequest(int clientVersion, long syncToken){
		super(clientVersion, syncToken);
	}
	
	@Override
	protected final String getExtraInfo() {
		return "";
	}

	@Override
	public int getOperationCode() {
		return 25;
	}

	@Override
	public final void writeStatus(OutputStream out, int statusCode, String statusMessage){}

	@Override
	public final void process(HttpServletRequest req, InputStream in, OutputStream out) throws IOException{
		// The reply is always OK; the summary counters and archive are handled while reading the
		// payload, before this runs.
		final StringResponse resp = new StringResponse(jobNumber, syncToken);
		resp.setMessage("OK");
		resp.send(out);
	}

	/**
	 * Each extracted summary file goes to the reporter and is then deleted. If the job is unknown,
	 * nothing is processed and the extracted files stay on disk.
	 */
	protected void processSummaryFiles(List summaryFiles) {
		JobDataHolder jdh = JobRegistry.getInstance().getJob(jobNumber);
		if (jdh == null){
			return;
		}
		
		// Any count other than one is only logged. Every file is still processed, and the client
		// host from the last one wins.
		if (summaryFiles.size() != 1){
			LoggingFW.log(30000, this, "Summary file is not one. Total files: " + summaryFiles.size());
		}
		
		for (int i = 0; i < summaryFiles.size(); i++){		

			File summaryFile = new File((String)summaryFiles.get(i));
			// Elapsed time is now minus the job start time. For example, a job started at 1,000
			// and processed at 61,000 reports 60,000 ms.
			final String clientHost = BackupReporter.getInstance().processSummaryFile(summaryFile, jdh.getUserEmail(), jdh.getProfileName(), System.currentTimeMillis() - jdh.getStartTime());
			jdh.setClientHost(clientHost);
			
			summaryFile.delete();	// We are no longer interested in the summary log file.
		}
	}

	/**
	 * Reads remaining information from the incoming stream.
	 * @param in
	 */
	@Override
	protected void readPayload(InputStream in) throws VelroniaException, IOException{
		totalBytes = readLong  (in);
		fileCount = readLong   (in);
		// Clients before version 795 do not send the skipped count, so -1 marks it as absent.
		if (clientVersion >= 795){
			skippedCount = readLong   (in);
		}else{
			skippedCount = -1;
		}
		
		// The error count is only sent by clients at protocol version 626 or later
		if (clientVersion >= 626){
			errorCount = readInt  (in);
		}else{
			errorCount = -1;
		}
		LoggingFW.log(10000, "BackupSummaryRequest", "Total errors on client: " + errorCount);
		// The archive length is read even when the job is unknown, so the stream is positioned at
		// the archive bytes that follow.
		long summaryFileSize = readLong(in);
		LoggingFW.log(10000, "BackupSummaryRequest", "Length of summary file: " + summaryFileSize);

		JobDataHolder jdh = JobRegistry.getInstance().getJob(jobNumber);
		if (jdh == null){
			if (getOperationCode() == 25){
				LoggingFW.log(30000, this, "Unable to locate job: " + jobNumber);
			}
		}else{
			jdh.setUnchangedFiles(errorCount);
			jdh.setTotalFiles((int)fileCount);
			jdh.setLastCheckTime(skippedCount);
		}
		
		// The summary file is sent as a zip archive following the counters
		if (summaryFileSize > 0){
			summaryFile = TempFileManager.getInstance().createTempFile("rsum", true, ".zip");
			BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(summaryFile));
			
			// Copy the summary file sent across to a temporary folder...
			// Currently we are not dealing with very large zip file during this copy operation
			if (summaryFileSize < (50 * 1024 * 1024)){
				copyStream(in, bos, (int)summaryFileSize, 0);
				bos.close();
				
				// Extract zip contents
				List summaryFiles = new ArrayList();
				// Entries are extracted next to the temp zip, and their paths are collected as
				// strings into summaryFiles.
				ZipArchiver.extractEntries(summaryFile.getAbsolutePath(), summaryFile.getParentFile().getAbsolutePath() + GenericUtils.FILE_SEPARATOR, null, summaryFiles);
				processSummaryFiles(summaryFiles);
			}else{
				bos.close();
			}
			// Delete the processed zip file
			summaryFile.delete();
		}else{
			LoggingFW.log(10000, "BackupSummaryRequest", "Size of summary file is 0");
		}
	}

	@Override
	protected final void setPayload(String payload){}

	/**
	 * Field order must match readPayload: total bytes, file count, optional skipped count, error
	 * count, then the summary length and its bytes.
	 */
	@Override
	protected void writePayload(OutputStream out) throws IOException{
		// Total bytes processed on the client
		writeLong(out, totalBytes);
		
		// Total files processed in the backup session
		writeLong(out, fileCount);

		// Total files skipped in the backup session
		if (skippedCount != -1){
			writeLong(out, skippedCount);
		}
		
		// Number of errors reported by the client during the backup session
		writeInt(out, errorCount);
		
		// Write contents of summary file
		if (fileCount == 0 || summaryFile == null){
			writeLong(out, 0);	// nothing to write for the summary file

		}else if (!summaryFile.exists()){
			writeLong(out, 0);	// nothing to write for the summary file
			//In this case size of the summary file will be zero.
			LoggingFW.log(40000, this, "Summary file " + summaryFile.getAbsolutePath() + " is not found. Won't be sent to the server.");
		}else{
			writeLong(out, summaryFile.length());
			LoggingFW.log(10000, "BackupSummaryRequest", "Length of summary file: " +  summaryFile.length() + " bytes.");
			// Read summary file from storage and write it directly to the server
			try{
				// The length has already been written by this point, so a failed copy is only
				// logged.
				GenericUtils.copyFileBytes(summaryFile, out);
			}catch(IOException ioe){
				LoggingFW.log(40000, this, "Unable to write entire summary file. " + ioe.getMessage());
			}
		}
	}

}
