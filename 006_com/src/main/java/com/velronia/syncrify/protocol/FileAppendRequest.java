/*
 * Appends a length-prefixed run of bytes to the server file that JobRegistry holds as active for
 * this job and sync token; on the sending side it writes just that length. readPayload reads the
 * size and finds the active file. It may first write a version marker, then copies up to
 * expectedSize bytes from the stream onto the end of the file. Last, it reports the file's growth
 * and the received count to the registry. A stream that ends early leaves a partial append, not an
 * exception.
 */
package com.velronia.syncrify.protocol;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.archive.CommonUtils;
import com.velronia.archive.HostInfo;
import com.velronia.logging.Logger2;
import com.velronia.syncrify.backupsupport.JobRegistry;
import com.velronia.syncrify.client.ClientConfig;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class FileAppendRequest extends ProtocolMessage {

	/**
	 * Sent as-is by writePayload, so a request whose size was never set announces 0 bytes.
	 */
	private long expectedSize = 0L;
	private long bytesReceived;
	private String threadName;

	public FileAppendRequest(int jobNumber, long syncToken) {
		super(jobNumber, syncToken);  
	}

	/**
	 * With two or more client threads the current thread's name is used; otherwise it is the name
	 * passed to setPayload, or an empty string when none was set.
	 */
	@Override
	protected final String getExtraInfo() {

		if (ClientConfig.getInstance().getThreadCount()>= 2) {
			return Thread.currentThread().getName();
		}
		
		return (threadName == null) ? "" : threadName;
	}
	
	@Override
	public final int getOperationCode() {
		return 7;
	}

	@Override
	protected final void readPayload(InputStream in) throws VelroniaException, IOException {

		// The size must be read first: it bounds the byte loop below and is compared with the
		// count actually received.
		this.expectedSize = readLong(in); 
		HostInfo activeFile = JobRegistry.getInstance().getActiveFile(jobNumber, getFieldOrDefault(0, "T0"), syncToken, true);
		
		if (activeFile != null) {
			// Record a version file first when versions are kept and the file has content
			if (JobRegistry.getInstance().getVersionsToKeep(this.jobNumber) > 0 && activeFile.getBaseFile().length() > 0) {
				long oldTimestamp = activeFile.getBaseFile().lastModified();
				File backup = nextNumberedFile(activeFile.getBaseFile(), 0);
				// The version file holds only the text "1"; its timestamp is set afterwards
				// because writing the file stamps it with the current time.
				CommonUtils.writeBytes(backup, "1".getBytes());
				backup.setLastModified(oldTimestamp);
			}
			
			activeFile.ensureParentDir();
			checkDiskSpace(activeFile.getBaseFile(), true);
		
			// Taken before the stream is opened so the growth can be reported; e.g. a 100-byte
			// file that receives 50 bytes gives recordSizeChange(100, 150).
			long fileLengthPrior = activeFile.getBaseFile().length();
			// Opened in append mode, so existing content stays and the new bytes go after it.
			FileOutputStream fos = new FileOutputStream(activeFile.getBaseFile(), true);
			BufferedOutputStream bos = new BufferedOutputStream(fos);
			bytesReceived = 0;
		
			long i;
			// Reads one byte per call; with expectedSize 0 or less nothing is read, and on end of
			// stream bytesReceived stays below expectedSize.
			for (i = 0; i < expectedSize; i++)
			{
				int c = in.read();
			    if (c == -1) {
			    	Logger2.log(Logger2.WARN, this, "Input stream from the client ended prematurely...");
			    	break;
			    }
				bos.write(c);				
				bytesReceived++;
			}
		
		    // Closing the buffered stream flushes its remaining bytes, which must happen before
		    // the file length is measured for recordSizeChange.
		    bos.close();
		    fos.close();

		    recordSizeChange(fileLengthPrior, activeFile.getBaseFile().length());	    
		    
		    activeFile.getBaseFile().setLastModified(activeFile.getLength());

			// Adds the bytes actually received, not the announced size.
			JobRegistry.getInstance().addReceivedBytes(this.jobNumber, this.bytesReceived);
			
			if (bytesReceived == expectedSize) {
				new StringBuilder(String.valueOf(expectedSize)).append(" bytes were successfully transferred").toString();
			} else {
				new StringBuilder("File was sent partially. Expected size in bytes: ").append(expectedSize).append(", actual size in bytes: ").append(bytesReceived).toString();
			}
	    
		} else {
			Logger2.log(Logger2.WARN, this, "Unable to find an activeFile for syncToken " + syncToken);
		}

	}

	public final void setExpectedSize(long size) {
		expectedSize = size;
	}
	
	@Override
	protected final void setPayload(String options) {
		this.threadName = options;
		
	}

	@Override
	protected final void writePayload(OutputStream out) throws IOException {

		// Only the size goes out here; the bytes that readPayload then expects are not written by
		// this method.
		writeLong(out, this.expectedSize);
	}
}
