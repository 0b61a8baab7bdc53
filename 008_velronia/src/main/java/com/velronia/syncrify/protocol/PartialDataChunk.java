package com.velronia.syncrify.protocol;


import com.velronia.commons.exception.VelroniaException;
import com.velronia.archive.CommonUtils;
import com.velronia.archive.TempFileManager;
import com.velronia.archive.ZipArchiver;
import com.velronia.logging.ActivityLog;
import com.velronia.syncrify.support2.ActiveJobs;
import com.velronia.syncrify.support2.ChunkFile;
import com.velronia.syncrify.support2.JobDataHolder;
import com.velronia.syncrify.client.ClientConfig;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * <p>
 * One chunk of file data. When read, the data is appended to the chunk file of
 * the active file that belongs to the job and sync token. The data may be
 * zipped.
 * </p>
 */
public final class PartialDataChunk extends ProtocolMessage {

	/**
	 * Example: a 12 MB file gives chunkCount 3 with 5 MB chunks; exactly 10 MB gives 2, and size 0
	 * gives 0.
	 */
	public static int maxChunkSize = 5 * 1024 * 1024;

	private int protocolNumber;

	private int totalChunks;

	private int currentChunk;

	private int chunkSize;

	private int zippedFlag;

	public PartialDataChunk( int jobNumber, long syncToken) {
		super( jobNumber, syncToken);
	}

	public static int chunkCount(long fileSize) {
		if (( fileSize % maxChunkSize) == 0) {
			return ( int) (fileSize / maxChunkSize);
		} else {
			return ( int) (fileSize / maxChunkSize) + 1;
		}
	}

	private String threadName;

	@Override
	protected final String getExtraInfo() {
		// At verbose log levels the name of the current thread is used
		if ( ClientConfig.getInstance().getThreadCount() >= 2) {
			return ( Thread.currentThread().getName());
		}

		return threadName == null ? "" : threadName;
	}

	@Override
	public final int getOperationCode() {
		return 8;
	}

	@Override
	protected final void readPayload(InputStream in) throws VelroniaException, IOException {

		protocolNumber = readInt(in);
		totalChunks = readInt(in);
		currentChunk = readInt(in);
		chunkSize = readInt(in);
		zippedFlag = readInt(in);

		ChunkFile active;
		try {
			// The active file must already exist for this job, header value and sync token; on a
			// runtime failure the protocol and job numbers are logged and the exception is
			// rethrown.
			active = ActiveJobs.getInstance().getActiveFile(this.jobNumber, getFieldOrDefault( 0, "T0"), this.syncToken, true);
		} catch ( RuntimeException e) {
			ActivityLog.log( ActivityLog.ERROR, this, "Actual protocol number: " + this.protocolNumber + ", Job number: " + this.jobNumber);
			throw e;
		}
		long started = System.currentTimeMillis();

		if (active != null) {

			// Removes the job from ActiveJobs; the returned holder is not used in this method.
			JobDataHolder job = ActiveJobs.getInstance().removeJob(this.jobNumber);

			active.createParentDirs();

			ChunkFile chunkFile = active;
			FileOutputStream fos = null;
			FileOutputStream sfos = null;

			checkDiskSpace(chunkFile.getFile(), true);
			// Opened in append mode, so chunks must arrive in order to rebuild the file.
			fos = new FileOutputStream(chunkFile.getChunkFile( this.syncToken, protocolNumber), true);
			BufferedOutputStream bos = new BufferedOutputStream(fos);
			BufferedOutputStream sdo = bos;

			long tot = 0;
			boolean hasError = false;
			try {

			// Is the received chunk zipped?
			if ( zippedFlag > 0) {
				File tempFile = null;

				// Get a temp file
				tempFile = TempFileManager.getInstance().newTempFile( "syncr");

				// Read the zip data from stream
				sfos = new FileOutputStream( tempFile);
				sdo = new BufferedOutputStream( sfos);
				try {
					
					// Read data from input stream and write into binary temporary file
					copyStream( in, sdo, zippedFlag, 0);
					
				} catch ( Exception e) {
					ActivityLog.log( ActivityLog.WARN, this, "Unable to read entire zipped data from client. " + e.getMessage() + ", processing: "
							+ null);
				}
				sdo.close();
				sfos.close();

				// Unzip into a second temporary file, then copy that file to
				// the chunk file
				File unzippedFile = TempFileManager.getInstance().newTempFile( "syncru");
				FileInputStream fis = new FileInputStream( tempFile);
				BufferedInputStream bis = new BufferedInputStream( fis);
				FileOutputStream unzippedFos = new FileOutputStream( unzippedFile);
				BufferedOutputStream unzippedBos = new BufferedOutputStream( unzippedFos);
				try {
					ZipArchiver.extractEntry( bis, unzippedBos, "PDChunk.dat");
				} catch ( VelroniaException e) {
					ActivityLog.log( ActivityLog.WARN, this, "Unable to extract zipped data. " + e.getMessage() + ", processing: "
							+ null);
					hasError = true;
				}
				unzippedBos.close();
				unzippedFos.close();
				bis.close();
				fis.close();

				// Extracted file is written to stream
				if ( !hasError) {
					CommonUtils.copyFileToStream(unzippedFile, bos);
					// For zipped chunks the count is the extracted size, which is what gets
					// compared with chunkSize.
					tot += unzippedFile.length();
				}

				// Clean up temporary files
				if ( !tempFile.delete()) {
					ActivityLog.log( ActivityLog.WARN, this, "Unable to delete temporary file. " + tempFile.getName());
				}
				if ( !unzippedFile.delete()) {
					ActivityLog.log( ActivityLog.WARN, this, "Unable to delete temporary file. " + unzippedFile.getName());
				}

			} else { // Data chunk is not zipped
				File tf = TempFileManager.getInstance().newTempFile( "syncr");
				try {
					// Get a temp file
					sfos = new FileOutputStream( tf);
					sdo = new BufferedOutputStream( sfos);

					// Data is staged in a temp file first, so a partly read chunk is not appended
					// to the chunk file.
					tot += copyStream( in, sdo, this.chunkSize, 0);
					sdo.close();
					sfos.close();

					CommonUtils.copyFileToStream( tf, bos);

				} catch (Exception e) {
					ActivityLog.log(ActivityLog.WARN, this, "Unable to read entire data from client. " + e.getMessage() + ", processing: "
							+ null);
					hasError = true;
				} finally {
					// Clean up the local file
					tf.delete();
				}
			}

			} finally {
			bos.close();
			fos.close();
			}

			// For protocol 4, the chunk file's modified time is reset to 0 after every write.
			if (protocolNumber == 4) {
				chunkFile.getChunkFile(this.syncToken, protocolNumber).setLastModified(0L);
			}

			// Did we have a graceful termination of receiving data from the
			// client side?
			if (hasError) {
				throw new VelroniaException("Unable to get entire client data, most likely due to a network problem.",
						4);

			} else if (tot != this.chunkSize) {

				ActivityLog.log(ActivityLog.WARN, this, "Unable to fetch the entire chunk from the client.");

			}
		} else{
			// Without an active file the chunk bytes are read from the stream and discarded.
			ActivityLog.log(ActivityLog.WARN, this, "Unable to find an activeFile for syncToken " + this.syncToken + ", jobNumber: " + this.jobNumber + ", TotalChunks: " + this.totalChunks + ", currentChunk: " + this.currentChunk + ", protocolNumber: " + this.protocolNumber);
			int skipBytes = zippedFlag > 0 ? zippedFlag : this.chunkSize;
			try {
				copyStream( in, new BufferedOutputStream( new OutputStream() {
					@Override
					public void write( int b) {
					}
				}), skipBytes, 0);
			} catch ( Exception e) {
				throw new VelroniaException("Unable to get entire client data, most likely due to a network problem.",
						4);
			}
		}
		ActivityLog.log(ActivityLog.DEBUG, "PartialData", "Processed one chunk in " + CommonUtils.formatDuration(System.currentTimeMillis() - started) +
				" Actual protocol #: " + this.protocolNumber + ", chunk " + currentChunk + " of " + totalChunks);
	}

	public final void setProtocolNumber(int protocolNumber) {
		this.protocolNumber = protocolNumber;
	}

	/**
	 * <p>
	 * Size of the zipped data in bytes; 0 when the chunk is not zipped.
	 * </p>
	 * 
	 * @param s
	 *            int size of the zipped data
	 */
	public final void setZippedFlag(int zippedFlag) {
		this.zippedFlag = zippedFlag;
	}

	public final void setCurrentChunk(int currentChunk) {
		this.currentChunk = currentChunk;
	}

	/**
	 * The value is the byte count of this chunk, not of the whole file.
	 */
	public final void setChunkSize(int totalFileSize) {
		this.chunkSize = totalFileSize;
	}

	public final void setTotalChunks(int totalChunks) {
		this.totalChunks = totalChunks;
	}

	@Override
	protected final void setPayload(String threadName) {
		this.threadName = threadName;
	}

	@Override
	protected final void writePayload(OutputStream out) throws IOException {
		writeInt(out, protocolNumber);
		writeInt(out, totalChunks);
		writeInt(out, currentChunk);
		writeInt(out, chunkSize);
		writeInt(out, zippedFlag);
	}

}
