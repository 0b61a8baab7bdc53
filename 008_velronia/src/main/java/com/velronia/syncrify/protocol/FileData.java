package com.velronia.syncrify.protocol;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.archive.CommonUtils;
import com.velronia.logging.ActivityLog;
import com.velronia.syncrify.support2.ActiveJobs;
import com.velronia.syncrify.support2.ChunkFile;
import com.velronia.syncrify.client.ClientConfig;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * <p>
 * A wrapper class, which holds the variable length file content. The contents
 * of the file are sent as a raw binary stream.
 * </p><p>
 * When read, the received bytes are appended to the active file of the job.
 * </p>
 */
public final class FileData extends ProtocolMessage {
	/**
	 * Declared number of raw content bytes. readPayload reads it first, and the copy loop reads at
	 * most this many bytes.
	 */
	private long length = 0;
	private long bytesWritten;
	private String threadName;
	
	/**
	 * Creates an instance of {@link FileData}
	 * @param jobNumber
	 * @param syncToken
	 */
	public FileData(int jobNumber, long syncToken) {
		super(jobNumber, syncToken);
	}
	
	@Override protected final String getExtraInfo() {
		// With two or more client threads the current thread's name is used. Otherwise it is the
		// name set by setPayload, or "" when none was set.
		if (ClientConfig.getInstance().getThreadCount() >= 2)
			return Thread.currentThread().getName();
		else {
			return this.threadName==null?"":this.threadName;
		}
	}
	
	@Override public final int getOperationCode() {
		return 7;
	}

	@Override protected final void readPayload(InputStream inStream) throws VelroniaException, IOException {
		// The length is read before the active file is looked up.
		this.length = readLong(inStream); // This is a long integer
		
		// Get active file object. 
		ChunkFile activeFile = ActiveJobs.getInstance().getActiveFile(jobNumber, getFieldOrDefault(0, "T0"), syncToken, true);
		if (activeFile != null) {
			
			// When versions are kept, write a marker into the version file and keep the original date
			if (ActiveJobs.getInstance().getVersionsToKeep(this.jobNumber)>0) {
				// A numbered version file is written only when the existing file has content. The
				// marker file keeps that file's current modification time.
				if (activeFile.getFile().length() > 0) {
					long temp = activeFile.getFile().lastModified();
					File versionFile = this.nextNumberedFile(activeFile.getFile(), 0);
					CommonUtils.writeBytes(versionFile, "1".getBytes());
					versionFile.setLastModified(temp);
				}
			} 
			
			// Expecting to receive raw binary content
			activeFile.createParentDirs();
			
			// Prepare to append
			checkDiskSpace(activeFile.getFile(), true);
			// Size before appending. recordSizeChange gets the before and after sizes, so 100
			// bytes plus 40 appended gives 100 and 140.
			long startLen = activeFile.getFile().length();
			FileOutputStream fos = new FileOutputStream(activeFile.getFile(), true);
			BufferedOutputStream bos = new BufferedOutputStream(fos);
			
			this.bytesWritten = 0;
			// Bytes are copied one at a time. If the stream ends early, the copy stops and
			// bytesWritten stays below length.
			for (long i=0; i < this.length; i++) {
				int b = inStream.read();
				if (b == -1) {
					ActivityLog.log(ActivityLog.WARN, this, "Input stream from the client ended prematurely...");
					break;
				}
				bos.write(b);
				this.bytesWritten ++;
			}
			
			// Close the streams
			bos.close();
			fos.close();
			recordSizeChange(startLen, activeFile.getFile().length());
	
			// Reset back the date stamp
			activeFile.getFile().setLastModified(0);
			// The sync token gets the byte count actually written, not the declared length.
			ActiveJobs.getInstance().setSyncToken(jobNumber, this.bytesWritten);
			if (bytesWritten == this.length) {
				new StringBuilder(String.valueOf(this.length)).append(" bytes were successfully transferred");
			} else {
				new StringBuilder("File was sent partially. Expected size in bytes: ").append(this.length)
						.append(", actual size in bytes: ").append(this.bytesWritten);
			}
		} else {
			ActivityLog.log(ActivityLog.WARN, this, "Unable to find an activeFile for syncToken "+this.syncToken);
		}
	}
	
	public final void setLength(long length) {
		this.length = length;
	}
	
	@Override protected final void setPayload(final String threadName) {
		this.threadName = threadName;
	}

	@Override protected final void writePayload(final OutputStream outStream) throws IOException {
		// Only the length goes into this payload. readPayload reads it back as a long before
		// copying raw bytes.
		writeLong(outStream, this.length);
	}
}
