package com.velronia.syncrify.protocol;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.synamerge.ChecksumBlock;
import com.velronia.commons.synamerge.ChecksumUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.servlet.http.HttpServletRequest;

/**
 * As a response to the file download request, this class returns the file size, 
 * block size of the checksums being returned and the checksums for each block.
 */
public final class FileTransferInfo extends ProtocolMessage {
	private long fileSize;
	private long lastModified;
	private int  blockSize;
	private ChecksumBlock[] blocks;
	
	/**
	 * Constructor.
	 */
	public FileTransferInfo(int jobNumber, long syncToken) {
		super(jobNumber, syncToken);
	}
	
	@Override
	protected final String getExtraInfo() {		
		return "";
	}
	
	/**
	 * @see com.velronia.syncrify.protocol.ProtocolMessage#getOperationCode()
	 */
	@Override
	public final int getOperationCode() {
		return 19;
	}

	/**
	 * @see com.velronia.syncrify.protocol.ProtocolMessage#writeStatus(java.io.OutputStream, int, java.lang.String)
	 */
	@Override
	public final void writeStatus(OutputStream outputStream, int statusType, String statusMessage) {
		//Not being used.
	}
	
	/**
	 * @see com.velronia.syncrify.protocol.ProtocolMessage#process(HttpServletRequest, InputStream, OutputStream) 
	 */
	@Override
	public final void process(HttpServletRequest request, InputStream inputStream, OutputStream outputStream) {
		//Not being used.
	}
	

	/**
	 * Reads the check sum information returned by the server:
	 * <li> block size</li>
	 * <li> file size</li>
	 * <li> last modification time</li>
	 * <li> all checksums</li>
	 */
	@Override
	protected final void readPayload(InputStream inputStream) throws VelroniaException, IOException {
		// The fields are read as block size, file size, timestamp and then checksums, matching
		// writePayload followed by the checksums that FileDownloadRequest writes afterwards.
		blockSize 	 = readInt(inputStream);
		fileSize  	 = readLong(inputStream);
		lastModified = readLong(inputStream);
		
		ChecksumUtils c = new ChecksumUtils();
		blocks = c.readChecksums(inputStream);
	}
		
	/**
	 * @see com.velronia.syncrify.protocol.ProtocolMessage#setPayload(java.lang.String)
	 */
	@Override
	protected final void setPayload(String payload) {
		//Does nothing at this point.
	}
	

	/**
	 * Writes the file information. It includes:
	 * <li> block size</li>
	 * <li> file size</li>
	 * <li> last modification time</li>
	 *
	 */
	@Override
	protected final void writePayload(OutputStream outputStream) throws IOException {
		// Only the header is written here; the checksums are written separately by the sender
		// after send().
		writeInt(outputStream, blockSize);
		writeLong(outputStream, fileSize);
		writeLong(outputStream, lastModified);
	}
	
	/**
	 * Sets the block size.
	 */
	public final void setBlockSize(int size) {
		blockSize = size;
	}

	public final int getBlockSize() {
		return blockSize;
	}

	/** The checksum blocks of the file on the server that follow the header. */
	public final ChecksumBlock[] getBlocks() {
		return blocks;
	}
	
	/**
	 * Sets the file size.
	 */
	public final void setFileSize(long length) {
		fileSize = length;
	}

	public final long getFileSize() {
		return fileSize;
	}
	
	public final void setLastModified(long l) {
		lastModified = l;
	}

	public final long getLastModified() {
		return lastModified;
	}
}
