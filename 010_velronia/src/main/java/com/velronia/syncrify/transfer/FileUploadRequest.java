package com.velronia.syncrify.transfer;

import com.velronia.ajaxfe.netutil.RegexUtil;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.GenericUtils;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.syncrify.core.ActiveFileHolders;
import com.velronia.syncrify.core.ChunkTransfer;
import com.velronia.syncrify.core.Job;
import com.velronia.syncrify.core.RequestStatistics;
import com.velronia.syncrify.core.ServerState;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.servlet.http.HttpServletRequest;

/**
 * Receives a file uploaded by the client and stores it in the target location of the
 * active file. The last modified time of the stored file is set to the value held by
 * the active file.
 */
public final class FileUploadRequest extends ProtocolMessage {

	private long expectedSize;
	private long bytesReceived;
	private String statusMessage;
	private int resultCode;

	/**
	 * readBody moves the state from READY_TO_READ to UPLOAD_IN_PROGRESS, then to
	 * RECEIVED_SUCCESSFULLY or RECEIVED_PARTIALLY, and handle picks its reply from it. If no
	 * active file is found, the state stays READY_TO_READ and handle replies with resultCode.
	 */
	private int state = READY_TO_READ;
	private final static int READY_TO_READ = 1;
	private final static int UPLOAD_IN_PROGRESS = 2;
	private final static int RECEIVED_SUCCESSFULLY = 3;
	private final static int RECEIVED_PARTIALLY = 4;

	private String threadName;

	/**
	 * Constructor
	 */
	public FileUploadRequest(final int jobNumber, final long timestamp) {
		super(jobNumber, timestamp);
	}

	/**
	 * Returns the current thread name when the server mode is 2 or higher, otherwise the
	 * thread name that was set, or an empty string.
	 *
	 * @see com.velronia.syncrify.transfer.ProtocolMessage#getPayload()
	 */
	@Override
	protected final String getPayload() {

		if (ServerState.getInstance().getMode() >= 2) {
			return Thread.currentThread().getName();
		} else {
			if (threadName == null) {
				return "";
			}
			return threadName;
		}
	}

	/**
	 * @see com.velronia.syncrify.transfer.ProtocolMessage#getProtocolId()
	 */
	@Override
	public final int getProtocolId() {
		return 4;
	}

	/**
	 * Moves the partially received data to the target file and writes whether this
	 * was successful.
	 *
	 * @param os Output stream
	 * @param status Status code
	 * @param thr The thread name
	 * @see com.velronia.syncrify.transfer.ProtocolMessage#writeResponse(java.io.OutputStream, int,
	 *      java.lang.String)
	 */
	@Override
	public final void writeResponse(final OutputStream os, final int status, final String thr) {

		// Handles data that arrived as a chunk for thread thr: the chunk replaces the target file,
		// and the active file is released afterwards.
		ChunkTransfer at = ActiveFileHolders.getInstance().findActiveFile(super.jobNumber, thr, timestamp, true);
		if (at == null) {
			LoggingFW.log(40000, this, "Unable to fetch the active file for jobNumber: " + super.jobNumber);
			return;
		}

		Job job = ActiveFileHolders.getInstance().getJob(super.jobNumber);
		if (job != null) {
			job.logMessage("Merging partial data for: " + at.getTargetFile().getAbsolutePath());
		}

		// Recorded before the move, while the target still has its old length.
		recordSizeChange(at.getTargetFile().length(), at.getChunkFile(timestamp, 4).length());

		// Keep track of ongoing progress
		ActiveFileHolders.getInstance().updateJobBytes(super.jobNumber, at.getChunkFile(timestamp, 4).length());

		RequestStatistics.getInstance().record(4);

		StringResponse sr;
		// The target's time is set only when the move succeeds. On failure the client gets status
		// 2 and the chunk stays where it is.
		if (GenericUtils.moveFile(at.getChunkFile(timestamp, 4), at.getTargetFile())) {

			sr = new StringResponse(super.jobNumber, timestamp);
			sr.parseFileNumber("Successfully copied file to the server.");
			try {
				sr.writeHeader(os);
			} catch (IOException e) {
				LoggingFW.log(40000, this, e.getMessage());
			}

			at.getTargetFile().setLastModified(at.getFileSize());
		} else {

			StatusResponse statusResponse = new StatusResponse(super.jobNumber, timestamp);
			statusResponse.setStatus(2, "Unable to rename downloaded file.");
			try {
				statusResponse.writeHeader(os);
			} catch (IOException e) {
				LoggingFW.log(40000, this, e.getMessage());
			}
		}

		// Released after either outcome of the move, but not when no active file was found above.
		ActiveFileHolders.getInstance().removeActiveFile(super.jobNumber, thr);
	}

	/**
	 * Writes the result of the upload to the client.
	 *
	 * @see com.velronia.syncrify.transfer.ProtocolMessage#handle(HttpServletRequest, InputStream,
	 *      OutputStream)
	 */
	@Override
	public final void handle(final HttpServletRequest hsr, final InputStream is, final OutputStream os) {
		// Only a complete upload releases the active file. A partial one stays registered while
		// the reply asks the client to retry.
		if (state==RECEIVED_SUCCESSFULLY) {
			StringResponse sr = new StringResponse(super.jobNumber, timestamp);
			sr.parseFileNumber(statusMessage.toString());
			sr.writeHeader(os);

			// The upload is complete, release the active file
			ActiveFileHolders.getInstance().removeActiveFile(super.jobNumber, super.getStringOption(0, "T0"));

		} else if (state == RECEIVED_PARTIALLY) {
			StatusResponse statusResponse = new StatusResponse(super.jobNumber, timestamp);
			statusResponse.setStatus(2, "PleaseRetry - " + statusMessage.toString());
			statusResponse.writeHeader(os);

		} else {
			StatusResponse sr = new StatusResponse(super.jobNumber, timestamp);
			sr.setStatus(resultCode, statusMessage.toString());
			sr.writeHeader(os);
		}
	}

	/**
	 * Read the input stream and save the content to the target file of the active file.
	 * Set status accordingly.
	 *
	 * @see com.velronia.syncrify.transfer.ProtocolMessage#readBody(InputStream)
	 */
	@Override
	protected final void readBody(final InputStream is) throws VelroniaException, IOException {

		expectedSize = readLong(is);

		// The lookup key must match the one removeActiveFile uses in handle; otherwise the entry
		// is never released.
		ChunkTransfer at = ActiveFileHolders.getInstance().findActiveFile(super.jobNumber, super.getStringOption(0, "T0"), timestamp, true);
		Job job = ActiveFileHolders.getInstance().getJob(jobNumber);
		if (at != null) {
			at.createParentDirs();

			// The existing target is deleted first, so previousFileSize below is 0 whenever the
			// delete succeeds.
			if (at.getTargetFile().exists()) {
				LoggingFW.log(30000, this, at.getTargetFile() + " exists. Will delete it.");
				at.getTargetFile().delete();
			}
			checkDiskSpace(at.getTargetFile(), true);

			long previousFileSize = at.getTargetFile().length();

			FileOutputStream fos = new FileOutputStream(at.getTargetFile());
			BufferedOutputStream bos = new BufferedOutputStream(fos);

			// Read binary data from the client input stream and write it to the target stream

			int v;
			bytesReceived = 0;
			this.state = UPLOAD_IN_PROGRESS;
			long t0 = System.currentTimeMillis();

			try {
				// Reads one byte at a time up to expectedSize, and bytes beyond that stay on the
				// stream. An early end stops the loop with bytesReceived < expectedSize. If
				// expectedSize is 0, nothing is read and the upload counts as complete with an
				// empty file.
				for (long x = 0; x < expectedSize; x++) {
					if ((v = is.read()) != -1) {
						bos.write(v);
						bytesReceived++;

						// Throttle to the bandwidth limit of the job
						if (job != null && job.getBandwidthLimit() > 0) {
							// Receives the cumulative byte count and the start time t0, not a
							// per-byte amount.
							RegexUtil.throttleBandwidth(job.getBandwidthLimit(), bytesReceived, t0);
						}
					} else {
						LoggingFW.log(30000, this, "Input stream from the client ended prematurely...");
						break;
					}
				}

				bos.close();
				fos.close();

			} catch (IOException ioe) {
				// The partly written file is removed. The resulting status is still decided below
				// by comparing bytesReceived with expectedSize.
				LoggingFW.log(40000,this, "Unable to read data for " + at.getTargetFile().getAbsolutePath() + ". Error: "+ioe.getMessage());

				bos.close();
				fos.close();

				if (!at.getTargetFile().delete()) {
					LoggingFW.log(30000, this, "Unable to get entire file but could not delete existing copy. File: " + at.getTargetFile().getAbsolutePath());
				}

			}

			recordSizeChange(previousFileSize, at.getTargetFile().length());
			at.getTargetFile().setLastModified(at.getFileSize());

			ActiveFileHolders.getInstance().updateJobBytes(super.jobNumber, bytesReceived);

			// If we successfully transferred the bytes, bytesReceived and expectedSize will match
			if (bytesReceived == expectedSize) {
				statusMessage = expectedSize + " bytes were successfully transferred";
				this.state = RECEIVED_SUCCESSFULLY;
				return;
			} else {

				// The target keeps the bytes that did arrive; only its time is reset.
				statusMessage = "File was sent partially. Expected size in bytes: " + expectedSize
						 + ", actual size in bytes: " + bytesReceived;
				this.state = RECEIVED_PARTIALLY;
				this.resultCode = 2;

				// Reset the last modified time of the incomplete file
				at.getTargetFile().setLastModified(0);
			}
		} else {
			// The state stays READY_TO_READ, so handle writes status 2 with this message.
			statusMessage = "Unable to save file that is being sent by the client. SyncToken is invalid.";

			LoggingFW.log(30000,this, "Unable to find an activeFile for syncToken " + timestamp);
			this.resultCode = 2;
		}
	}

	/**
	 * @param thr The thread name
	 * @see com.velronia.syncrify.transfer.ProtocolMessage#setPayload(java.lang.String)
	 */
	@Override
	protected final void setPayload(final String thr) {
		this.threadName = thr;
	}

	/**
	 * @see com.velronia.syncrify.transfer.ProtocolMessage#writeBody(java.io.OutputStream)
	 */
	@Override
	protected final void writeBody(final OutputStream os) {

		try {
			writeLong(os, this.expectedSize);

			FileInputStream fis = new FileInputStream((File) null);
			BufferedInputStream bis = new BufferedInputStream(fis);

			byte[] buffer = new byte[1024];
			int bytesRead;
			while ((bytesRead = bis.read(buffer)) != -1) {
				os.write(buffer, 0, bytesRead);
			}
			bis.close();
			fis.close();

		} catch (Throwable e) {
			// Passes checked exceptions through unchanged, although writeBody declares none.
			throw sneakyThrow(e);
		}
	}

	// Rethrows the throwable without wrapping it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
		// The cast to T is unchecked and erased, so any Throwable passes through. The return type
		// only lets callers write "throw".
		throw (T) thrown;
	}
}
