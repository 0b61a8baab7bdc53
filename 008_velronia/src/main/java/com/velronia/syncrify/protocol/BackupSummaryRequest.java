package com.velronia.syncrify.protocol;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.archive.CommonUtils;
import com.velronia.archive.TempFileManager;
import com.velronia.archive.ZipArchiver;
import com.velronia.logging.ActivityLog;
import com.velronia.syncrify.support2.ActiveJobs;
import com.velronia.syncrify.support2.ClientBackupLog;
import com.velronia.syncrify.support2.JobDataHolder;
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
 * Carries the backup summary of a job. The summary file travels as a ZIP
 * archive, which is extracted and processed on the receiving side.
 */
public class BackupSummaryRequest extends ProtocolMessage {

	/**
	 * Total bytes sent with the summary
	 */
	private long totalBytes;

	/**
	 * Summary time. It is only read from protocol version 795 onwards and is
	 * -1 otherwise, in which case it is not written.
	 */
	private long summaryTime;

	/**
	 * Count of error files on the client. It is only read from protocol
	 * version 626 onwards and is -1 otherwise.
	 */
	private int errorCount;

	/**
	 * Number of files in the job. The summary file is only sent when this
	 * value is not 0.
	 */
	private long fileCount;

	/**
	 * File passed in to indicate the summary file
	 */
	private File summaryFile;

	/**
	 * Job removed from the active jobs while reading the payload
	 */
	private JobDataHolder summaryJob;

	/**
	 * Construct an instance with the specified protocol version and session ID.
	 * 
	 * @param protocolVersion
	 * @param sessionId
	 */
	public BackupSummaryRequest(int protocolVersion, long sessionId) {
		super(protocolVersion, sessionId);
	}

	@Override
	protected final String getExtraInfo() {
		return "";
	}

	/**
	 * Returns the request type of this message.
	 */
	@Override
	public int getOperationCode() {
		// Operation code 25. readPayload only warns about a missing job when this returns 25, so
		// subclasses that override it stay silent.
		return 25;
	}

	@Override
	public final void writeStatus(OutputStream out, int statusCode, String statusMessage){}

	@Override
	public final void process(HttpServletRequest req, InputStream in, OutputStream out) throws IOException{
		final StringResponse resp = new StringResponse(jobNumber, syncToken);
		resp.setMessage("OK");
		resp.send(out);
	}

	/**
	 * Process the summary files extracted from the received archive. Each file
	 * is written to the client backup log and deleted afterwards.
	 */
	protected void processSummaryFiles(List list) {
		// readPayload has already taken the job out of the active jobs and kept it in summaryJob.
		// The lookup here only runs when that returned nothing.
		final JobDataHolder job = summaryJob != null ? summaryJob : ActiveJobs.getInstance().removeJob(jobNumber);
		if (job == null) {
			// No job to process the summary files
			return;
		}
		// Any count other than one is only warned about. Every extracted file is still written to
		// the log.
		if (list.size() != 1) {
			ActivityLog.log(ActivityLog.WARN, this, "Summary file is not one. Total files: " + list.size());
		}
		for (int i = 0; i < list.size(); i++) {
			final File f = new File((String) list.get(i));
			ClientBackupLog.getInstance().writeBackupLog(f, null, null, System.currentTimeMillis());
			// Each extracted file is deleted once logged, so nothing is left beside the temporary
			// ZIP.
			f.delete();
		}
	}

	/**
	 * @see com.velronia.syncrify.protocol.ProtocolMessage#readFrom(InputStream)
	 */
	@Override
	protected void readPayload(InputStream inputStream) throws VelroniaException, IOException {
		// Read order must match writePayload: total bytes, file count, summary time (795+), error
		// count (626+), summary length, then the ZIP bytes.
		totalBytes = readLong(inputStream);
		fileCount = readLong(inputStream);
		if (clientVersion >= 795) {
			summaryTime = readLong(inputStream);
		} else {
			summaryTime = -1L;
		}
		if (clientVersion >= 626) {
			errorCount = readInt(inputStream);
		} else {
			errorCount = -1;
		}
		ActivityLog.log(ActivityLog.DEBUG, "BackupSummaryRequest", "Total errors on client: " + errorCount);
		long summaryLength = readLong(inputStream);
		ActivityLog.log(ActivityLog.DEBUG, "BackupSummaryRequest", "Length of summary file: " + summaryLength);
		// The job is removed before the summary bytes are read and kept for processSummaryFiles.
		final JobDataHolder job = ActiveJobs.getInstance().removeJob(jobNumber);
		summaryJob = job;
		if (job == null) {
			if (getOperationCode() == 25) {
				// Subclasses with another request type do not report a
				// missing job
				ActivityLog.log(ActivityLog.WARN, this, "Unable to locate job: " + jobNumber);
			}
		}

		if (summaryLength > 0) {
			summaryFile = TempFileManager.getInstance().createTempFile("rsum", true, ".zip");
			BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(summaryFile));
			// 52428800 is 50 * 1024 * 1024. At 50 MB or more, the bytes are neither copied nor
			// extracted, and only the empty temporary file is created and then deleted.
			if (summaryLength < 52428800) {
				// read if the file is less than 50 MB. Otherwise ignore
				copyStream(inputStream, bos, (int) summaryLength, 0);
				bos.close();

				final List list = new ArrayList();
				// Entries are extracted into the temporary ZIP's folder. The list receives their
				// paths as Strings, which processSummaryFiles casts back.
				ZipArchiver.extractEntries(summaryFile.getAbsolutePath(), summaryFile.getParentFile().getAbsolutePath() + CommonUtils.FILE_SEPARATOR, null, list);
				processSummaryFiles(list);
			}
			// The temporary ZIP is deleted whether or not it was extracted.
			summaryFile.delete();
		} else {
			ActivityLog.log(ActivityLog.DEBUG, "BackupSummaryRequest", "Size of summary file is 0");
		}
	}

	/**
	 * Does nothing for this request.
	 */
	@Override
	protected final void setPayload(String source) {
	}

	/**
	 * Set summary time (in ms) sent from the client.
	 * 
	 * @param summaryTime
	 */
	public final void setSummaryTime(long summaryTime) {
		this.summaryTime = summaryTime;
	}

	/**
	 * Set total bytes
	 * 
	 * @param totalBytes
	 *            total bytes
	 */
	public final void setTotalBytes(long totalBytes) {
		this.totalBytes = totalBytes;
	}

	/**
	 * Set error count
	 * 
	 * @param errorCount
	 */
	public final void setErrorCount(int errorCount) {
		this.errorCount = errorCount;
	}

	/**
	 * Set the number of files
	 * 
	 * @param fileCount
	 *            number of files
	 */
	public final void setFileCount(long fileCount) {
		this.fileCount = fileCount;
	}

	/**
	 * Set summary file
	 * 
	 * @param file
	 */
	public final void setSummaryFile(File file) {
		this.summaryFile = file;
	}

	/**
	 * @see com.velronia.syncrify.protocol.ProtocolMessage#writeTo(OutputStream)
	 */
	@Override
	protected void writePayload(OutputStream outputStream) throws IOException {
		writeLong(outputStream, totalBytes);
		writeLong(outputStream, fileCount);
		// A summary time of -1 means none, and no value is written for it.
		if (summaryTime != -1) {
			writeLong(outputStream, summaryTime);
		}
		writeInt(outputStream, errorCount);

		// A length is always written. It is 0 when there are no files, no summary file, or the
		// file is missing, and the receiver then skips extraction.
		if (fileCount != 0 && summaryFile != null) {
			if (!summaryFile.exists()) {
				writeLong(outputStream, 0L);
				ActivityLog.log(ActivityLog.ERROR, this, "Summary file " + summaryFile.getAbsolutePath() + " is not found. Won't be sent to the server.");
				return;
			} else {
				// The length goes out before the bytes because the receiver copies exactly this
				// many bytes.
				writeLong(outputStream, summaryFile.length());
			}
			try {
				ActivityLog.log(ActivityLog.DEBUG, "BackupSummaryRequest", "Length of summary file: " + summaryFile.length() + " bytes.");
				CommonUtils.copyFileToStream(summaryFile, outputStream);
			} catch (IOException e) {
				ActivityLog.log(ActivityLog.ERROR, this, "Unable to write entire summary file. " + e.getMessage());
			}
		} else {
			writeLong(outputStream, 0L);
		}
	}

}
