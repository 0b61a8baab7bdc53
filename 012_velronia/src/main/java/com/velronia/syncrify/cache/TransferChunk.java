/*
 * Carries the bookkeeping for one piece of a file transfer: index, id, offset and length within
 * the target file, checksum blocks, retry count, and complete and flagged marks. It also works out
 * where the chunk's bytes and merge output go, either a temp file from TempFileManager or a file
 * beside the target, depending on system properties. A public static counter tracks instances,
 * raised by the constructor and lowered in finalize.
 */
package com.velronia.syncrify.cache;

import com.velronia.commons.synamerge.ChecksumBlock;
import app.crypt.TempFileManager;

import java.io.File;

/**
 * Represents information on a file chunk.
 * 
 */
public final class TransferChunk {
    private long chunkIndex;
    private String chunkId;
    private long startOffset;
    private long length;

    private File file;
    private boolean complete = false;

    private ChecksumBlock[] checksumBlocks;
    /**
     * Lowered only when the garbage collector finalizes an instance, so it counts objects not yet
     * collected rather than ones still in use.
     */
    public static long instanceCount = 0; 
    private int retryCount;
    private boolean flagged = false;
    
    public TransferChunk(int chunkIndex) {
        super();
        this.instanceCount++;
        this.chunkIndex = chunkIndex;
    }
    
    /**
     * setFile must already have been given a file with a parent, or getParentFile returns null and
     * this throws.
     */
    public final void ensureParentDir() {
        // Ensure parent directory of file exist
        File pf = this.file.getParentFile();
        if (!pf.exists()) {
            pf.mkdirs();
        }
    }

    @Override
	public final void finalize() {
        this.instanceCount--;
    }
    
    public final ChecksumBlock[] getChecksumBlocks() {
        return checksumBlocks;
    }


    public final int getRetryCount() {
        return retryCount;
    }

    public final File getFile() {
        return file;
    }

    public final long getLength() {
        return length;
    }

    public final long getChunkIndex() {
        return this.chunkIndex;
    }
    
    public final String getChunkId() {
        return chunkId;
    }

    /**
     * @return Returns the startOffset.
     */
    public final long getStartOffset() {
        return startOffset;
    }
    
    /**
     * Attempt 4 writes straight to the target file; other attempts use a file named mainInstance +
     * '.chunk' (e.g. 42.chunk) in the temp area, or beside the target when use.temp.dir.for.chunks
     * is anything but true.
     */
    public final File getChunkFile(long mainInstance, int attempt) {
        if (attempt == 4) {
            // On attempt 4 the chunk is written to the original file
            return this.file;
        }
        
        if (System.getProperty("use.temp.dir.for.chunks", "true").equalsIgnoreCase("true")) {
            return TempFileManager.getInstance().createNamedTempFile(mainInstance + ".chunk", true);
        }
        return new File(this.file.getParent(), mainInstance + ".chunk");
    }

    public final File getMergeFile(long mainInstance) {
        // Same choice, driven by use.temp.dir.for.tmp, giving e.g. 42.merge; it passes false to
        // createNamedTempFile where the chunk file passes true.
        if (System.getProperty("use.temp.dir.for.tmp", "true").equalsIgnoreCase("true")) {
            return TempFileManager.getInstance().createNamedTempFile(mainInstance + ".merge", false);
        }
        return new File(this.file.getParent(), mainInstance + ".merge");
    }

    /**
     * @return Returns the complete.
     */
    public final boolean isComplete() {
        return complete;
    }

    public final void setChecksumBlocks(ChecksumBlock[] checksumBlocks) {
        this.checksumBlocks = checksumBlocks;
    }


    public final void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    /**
     * @param complete The complete to set.
     */
    public final void setComplete(boolean complete) {
        this.complete = complete;
    }

    public final void setFile(File file) {
        this.file = file;
    }

    public final void setLength(long length) {
        this.length = length;
    }

    public final void setChunkId(String chunkId) {
        this.chunkId = chunkId;
    }

    /**
     * @param startOffset The startOffset to set.
     */
    public final void setStartOffset(long startOffset) {
        this.startOffset = startOffset;
    }

    public final boolean isFlagged() {
        return flagged;
    }

    /**
     * Mark our chunk as flagged; the argument is ignored
     * 
     */
    public final void markFlagged(boolean flagged) {
        this.flagged = true;
    }
	
	
}
