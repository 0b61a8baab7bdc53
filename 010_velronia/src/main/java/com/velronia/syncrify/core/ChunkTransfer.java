package com.velronia.syncrify.core;

import com.velronia.commons.synamerge.ChecksumBlock;
import com.velronia.commons.util.FileLocator;

import java.io.File;

/**
 * Will hold information about the file to be synced. When broken down to chunks, the chunk information
 * will go in here along with the final saved file name and a count of the chunks that
 * make up the file.
 */
public final class ChunkTransfer {

	private File targetFile;					// Final/target filename
	private ChecksumBlock[] checksumBlocks;		// List of chunks
	private int chunkCount;						// Number of chunks
	private boolean finished = false;			// Set to true once the transfer is finished
	private long fileSize;						// Size of the file in bytes
	private long syncToken;						// Compared against the token supplied when the file is looked up
	private String threadName;					// Name of the thread the file belongs to
	
	public ChunkTransfer(int chunkCount) {
		super();
		// The chunkCount argument is not stored here; setChunkCount must be called to set it.
	}
	
	/**
	 * Creates the parent directory of the target file if it does not exist.
	 */
	public final void createParentDirs() {
		// targetFile must be set first, and must have a parent, or this throws a
		// NullPointerException.
		File p = targetFile.getParentFile();
		if (p.exists() == false)
			p.mkdirs();
	}
	
	public final ChecksumBlock[] getChecksumBlocks() {
		return checksumBlocks;
	}
	public final int getChunkCount() {
		return chunkCount;
	}
	public final File getTargetFile() {
		return targetFile;
	}
	
	public final long getFileSize() {
		return fileSize;
	}
	
	public final String getThreadName() {
		return threadName;
	}
	
	public final long getSyncToken() {
		return syncToken;
	}

	/**
	 * Returns the target file for mode 4. Otherwise returns the chunk file, either in the temporary
	 * holding area or next to the target file, depending on the "use.temp.dir.for.chunks" property.
	 */
	public final File getChunkFile(long chunkNo, int mode) {
		
		// In mode 4 the data is written straight to the target file, with no separate chunk file.
		if ( mode == 4)
			return targetFile;
		
		// The property defaults to "true" when unset. Any other value puts chunkNo.chunk next to
		// the target, so two transfers into the same folder with the same chunk number share one
		// file.
		if (System.getProperty("use.temp.dir.for.chunks", "true").equalsIgnoreCase("true"))
			return FileLocator.getInstance().getTempFile(chunkNo + ".chunk", true);
		else
			return new File(targetFile.getParent(), chunkNo + ".chunk");
	}
	
	
	public final File getMergeFile(long mergeNo ) {
		// This works like the chunk file but reads its own property, "use.temp.dir.for.tmp", and
		// passes false to getTempFile.
		if ( System.getProperty("use.temp.dir.for.tmp", "true").equalsIgnoreCase("true"))
			return FileLocator.getInstance().getTempFile(mergeNo + ".merge", false);
		else
			return new File(targetFile.getParent(), mergeNo + ".merge");
	}
	
	public final boolean isFinished() {
		return finished;
	}

	public final void setChecksumBlocks(ChecksumBlock[] checksumBlocks) {
		this.checksumBlocks = checksumBlocks;
	}
	public final void setChunkCount(int chunkCount) {
		this.chunkCount = chunkCount;
	}
	public final void setFinished(boolean finished) {
		this.finished = finished;
	}
	public final void setTargetFile(File targetFile) {
		this.targetFile = targetFile;
	}
	
	
	public final void setFileSize(long fileSize) {
		this.fileSize = fileSize;
	}
	
	public final void setThreadName(String threadName) {
		this.threadName = threadName;
	}
	
	public final void setSyncToken(long syncToken) {
		this.syncToken = syncToken;
	}
	
}
