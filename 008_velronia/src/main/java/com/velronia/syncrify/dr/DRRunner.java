package com.velronia.syncrify.dr;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.archive.Job;
import com.velronia.archive.Threader;
import com.velronia.logging.ActivityLog;
import com.velronia.core.jobs.JobRunner;
import com.velronia.a.error.ConfigException;
import com.velronia.cache.BuildInfo;
import com.velronia.syncrify.client.SyncrifyHttpClient;
import com.velronia.syncrify.protocol.DRFileCopyRequest;
import com.velronia.syncrify.protocol.PartialDataChunk;
import com.velronia.syncrify.protocol.ProtocolMessage;
import com.velronia.syncrify.protocol.SyncTokenMessage;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.URLConnection;

/*
 * Uploads files to a DR backup server in chunks
 */
public final class DRRunner implements JobRunner {

	public DRRunner(int threads) {
		try {
			new Threader(this, threads);
		} catch (ConfigException e) {
			ActivityLog.log(ActivityLog.ERROR, this, "Unable to use threads in DRRunner");
		}
	}

	/*
	 * Uploads one chunk of the file to the server's "app?operation=br" endpoint.
	 * Returns the bytes written when the server confirms the upload, -2 when the server answers
	 * with a token, -1 on an I/O error and 0 otherwise.
	 */
	private long uploadChunk(File fo, String server, RandomAccessFile raf, int chunkSize, int chunkNumber, int totalChunks, int pathFlag) {
		OutputStream out = null;
		long bytesUploaded = 0;
		DRFileCopyRequest copyReq = new DRFileCopyRequest(0);
		try {
			String url = server;
			// Appends the endpoint with exactly one slash between the server and the path.
			if (server.endsWith("/")) {
				url += "app?operation=br";
			} else {
				url += "/app?operation=br";
			}

			SyncrifyHttpClient client = new SyncrifyHttpClient();
			// Open timeout of 60,000 ms (60 seconds).
			URLConnection conn = client.openWithTimeout(url, 1, 60000);
			
			// Chunk numbers on the wire start at 1, while the caller counts from 0.
			copyReq.setCurrentChunk(chunkNumber + 1);
			copyReq.setChunkSize(chunkSize);
			copyReq.setTotalChunks(totalChunks);
			copyReq.setClientVersion(BuildInfo.getInstance().getBuildNumber());
			copyReq.setFileName(fo.getPath());
			copyReq.setFileSize(fo.length());
			copyReq.setLastModified(fo.lastModified());
			copyReq.setOptions(pathFlag);
			
			out = conn.getOutputStream();
			copyReq.send(out);
			
			// Reads chunkSize bytes from the current raf position, which moves the file pointer
			// forward.
			long bytesWritten = ProtocolMessage.copyBytes(raf, out, chunkSize);
			
			InputStream in = conn.getInputStream();
			ProtocolMessage pm = ProtocolMessage.readMessage(in, null);
			if (pm.getOperationCode() == 1) {
				// Server answered with a token
				((SyncTokenMessage) pm).getSyncToken();
				bytesUploaded = -2;
			} else if (pm.getOperationCode() == 5) {
				// File has been uploaded
				bytesUploaded = bytesWritten;
			} else {
				ActivityLog.log(ActivityLog.ERROR, "DRRunner", "Invalid response received from backup server");
			}
			
			in.close();
			out.close();
		} catch (IOException e) {
			ActivityLog.log(ActivityLog.ERROR, "DRRunner", e.getMessage());
			return -1;
		}
		return bytesUploaded;
	}

	/*
	 * Sends the file to the given server
	 * @param fo File object to send to the backup server
	 * @param server Server to which the backup should go
	 */
	public final boolean backupFile(File fo, String server, int pathFlag) {
		if (!fo.exists()) {
			return false;
		}

		boolean success = true;

		RandomAccessFile raf = null;
		MonitoredFile mfo = DRMonitor.getInstance().addFile(fo);

		try {
			raf = new RandomAccessFile(fo, "r");
			int chunks = 0;
			int failedAttemts = 0;
			long totalBytesUploaded = 0;
			int chunkSize = 0;
			long byteOffsetBeforeRead;
			long bytesUploaded;

			// Do some calculation in terms of how many chunks we should divide it up in
			if (fo.length() == 0) { // Special condition where file is 0 KB. We must send it over as well
				ActivityLog.log(ActivityLog.DEBUG, "DRRunner", "Copying a 0 length file: " + fo);
				uploadChunk(fo, server, raf, chunkSize, 0, 0, pathFlag);
			} else {
				new PartialDataChunk(0, 0L);
				// Number of chunks the file is split into
				chunks = PartialDataChunk.chunkCount(fo.length());
			}

			for (int i = 0; i < chunks; i++) {

				if (i == chunks - 1) { // Last chunk
					// The last chunk takes the remainder, based on how many bytes were confirmed
					// so far.
					chunkSize = (int) (fo.length() - totalBytesUploaded);
				} else {
					chunkSize = PartialDataChunk.maxChunkSize;
				}

				// The offset is saved so that a failed chunk can be read again from the same
				// place.
				byteOffsetBeforeRead = raf.getFilePointer();

				bytesUploaded = uploadChunk(fo, server, raf, chunkSize, i, chunks, pathFlag); // Number of bytes uploaded

				// A return of 0 or less counts as a failure: the chunk is retried
				// from the same offset.
				if (bytesUploaded > 0) { // Great. It worked out

					failedAttemts = 0;
					totalBytesUploaded += bytesUploaded;
				} else { // -1: I/O error, -2: server answered with a token, 0: unexpected response

					// The counter resets after each successful chunk, so the limit of 5 retries
					// applies to each chunk separately.
					if (failedAttemts < 5) {
						// Retry the same chunk up to 5 times

						// Seek back to where this chunk started, otherwise we'll skip this chunk
						raf.seek(byteOffsetBeforeRead);

						i--; // so that this chunk is attempted all over again
						failedAttemts++;
					} else {
						success = false;
						ActivityLog.log(ActivityLog.WARN, this, "Unable to copy " + fo + ". Made " + failedAttemts + " attempts without success.");
						break;
					}
				}

				mfo.setBytesTransferred(totalBytesUploaded);
			} // EndForLoop
		} catch (IOException e) {
			ActivityLog.log(ActivityLog.ERROR, "DRRunner", e.getMessage(), e);
			success = false;
		} catch (Throwable e) {
			ActivityLog.log(ActivityLog.ERROR, "DRRunner",
					"Caught an unexpected error in DRRunner: " + e.getMessage(), e);
			success = false;
		} finally {
			try {
				if (raf != null) {
					raf.close();
				}
			} catch (IOException e) {
			}

			// Always unregisters the file, even on failure, so the monitor does not keep stale
			// entries.
			DRMonitor.getInstance().removeFile(mfo);
		}

		return success;
	}

	@Override
	public final void execute(Job jobType) {
		DRRunnerEvent dre = (DRRunnerEvent) jobType;
		backupFile(null, null, 0);
	}
}
