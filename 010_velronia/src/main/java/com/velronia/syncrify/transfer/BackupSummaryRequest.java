/*
 * Carries a client's end-of-backup summary as protocol message 25: a timestamp, a file count, an
 * error total and an optional zip of summary files. writeBody sends these fields followed by the
 * zip length and bytes, and readBody reads them back in that order. readBody stores the counts on
 * the job found by jobNumber, unzips the zip into its temp copy's folder and passes the extracted
 * paths to processSummaryFiles, which files each one as a job report. handle just replies with an
 * OK StringResponse.
 */
package com.velronia.syncrify.transfer;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.FileLocator;
import com.velronia.commons.util.GenericUtils;
import com.velronia.archive.ZipArchiver;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.syncrify.core.ActiveFileHolders;
import com.velronia.syncrify.core.Job;
import com.velronia.syncrify.core.ReportManager;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

public class BackupSummaryRequest extends ProtocolMessage {

	/** Zip file holding the summary */
	private File summaryFile;

	private long timestamp2;
	
	/** Total errors that occurred. If -1, then total error was not sent by client */
	private int totalErrors;

	/**
	 * Number of files on the client; when zero, writeBody sends no summary even if one is set.
	 */
	private long fileCount;
	
	public BackupSummaryRequest(int jobNumber, long version) {
		super(jobNumber, version);
	}

	@Override
	protected final String getPayload() {
		return "";
	}

	@Override
	public int getProtocolId() {
		return 25;
	}

	@Override
	public final void writeResponse(OutputStream outputStream, int noOfSteps, String syncToken) {
	}

	@Override
	public final void handle(HttpServletRequest req, InputStream is, OutputStream os) {
		StringResponse stringResponse = new StringResponse(jobNumber, timestamp);
		stringResponse.parseFileNumber("OK");
		stringResponse.writeHeader(os);
	}
	
	protected void processSummaryFiles(List listSummaryFiles) {
		Job job = ActiveFileHolders.getInstance().getJob(jobNumber);
		if (job == null) {
			return;
		}
		
		// Several files or none only raise a warning; each extracted file is still processed.
		if (listSummaryFiles.size() != 1) {
			LoggingFW.log(30000, this, "Summary file is not one. Total files: " + listSummaryFiles.size());			
		}
		
		// There should be only one file or none at all
		for (int i = 0; i < listSummaryFiles.size(); i++) {
			File sumFile = new File((String) listSummaryFiles.get(i));
			// The report is given the time elapsed since the job started, and the extracted file
			// is deleted afterwards.
			job.addReport(ReportManager.getInstance().archiveClientBackupLog(sumFile, job.getUserName(), job.getProfileName(), System.currentTimeMillis() - job.getStartTime()));
			sumFile.delete();
		}
	}
	
	@Override
	protected void readBody(InputStream is) throws VelroniaException, IOException {
		timestamp2 = readLong(is);
		fileCount = readLong(is);
		// Clients on protocol 626 or later send the error total; for older ones -1 marks it as not
		// sent.
		if (protocolVersion >= 626) {
			totalErrors = readInt(is);
		} else {
			totalErrors = -1;
		}
		
		LoggingFW.log(10000, "BackupSummaryRequest", "Total errors on client: " + totalErrors);

		long summaryFileLength = readLong(is);
		LoggingFW.log(10000, "BackupSummaryRequest", "Length of summary file: " + summaryFileLength);

		Job job = ActiveFileHolders.getInstance().getJob(jobNumber);
		
		if (job == null) {
			if (this.getProtocolId() == 25) {
				LoggingFW.log(30000, this, "Unable to locate job: " + jobNumber);
			}
		} else {
			job.setTotalErrors(totalErrors);
			// The long count is cast to int, so values above Integer.MAX_VALUE wrap.
			job.setFileCount((int) fileCount);
		}
		
		if (summaryFileLength > 0) {
			
			this.summaryFile = FileLocator.getInstance().createTempFile("rsum", true, ".zip");
			BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(summaryFile));
			
			// Only summaries under 50 MiB (52,428,800 bytes) are copied and unzipped; otherwise
			// the empty temp file is just deleted below.
			if (summaryFileLength < 50 * 1024 * 1024) {
				copyStream(is, bos, (int) summaryFileLength, 0);
				bos.close();
				
				List listSummaryFiles = new ArrayList();
				ZipArchiver.unzip(summaryFile.getAbsolutePath(), summaryFile.getParentFile().getAbsolutePath() + GenericUtils.separator, null, listSummaryFiles);
				processSummaryFiles(listSummaryFiles);
				
			} 
			summaryFile.delete();
		} else {
			LoggingFW.log(10000, "BackupSummaryRequest", "Size of summary file is 0");
		}
	}

	@Override
	protected final void setPayload(String payload) {
	}

	@Override
	protected void writeBody(OutputStream os) {

		writeLong(os, timestamp2);
		writeLong(os, fileCount);
		writeInt(os, totalErrors);

		// A zero length tells readBody that no zip follows, matching its summaryFileLength > 0
		// check.
		if (fileCount == 0 || summaryFile == null) {									// No data to follow
			writeLong(os, 0L); 
		} else {
			// A missing file is still announced as length 0 so that the fields readBody expects
			// are all written.
			if (!summaryFile.exists()) {
				writeLong(os, 0L);
				LoggingFW.log(40000, this, "Summary file " + summaryFile.getAbsolutePath() + " is not found. Won't be sent to the server.");
				return;
			}
			
			writeLong(os, summaryFile.length());		
			
			try {
				LoggingFW.log(10000, "BackupSummaryRequest", "Length of summary file: " + summaryFile.length() + " bytes.");
				GenericUtils.copyFileTo(summaryFile, os);		// Send the summary file to the server. 	
			} catch (IOException e) {
				LoggingFW.log(40000, this, "Unable to write entire summary file. " + e.getMessage());
			}
		}
	}

}
