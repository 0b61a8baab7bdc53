package com.velronia.syncrify.cache;

import com.velronia.commons.synamerge.ChecksumBlock;
import com.velronia.commons.util.TempFileManager;

import java.io.File;

/**
 * Keeps track of the state of each file that is synchronized.
 *
 */
public final class FileSyncState {					

	private String name;
	private long size;
	private long timestamp;
	private File file; 

	private boolean done;
	
	private boolean merged;	
	private int blockCount;
	private ChecksumBlock[] blocks;

	/**
	 * Incremented per construction and decremented in finalize, so it counts instances not yet
	 * reclaimed; updates are not synchronized.
	 */
	public static long activeCount = 0;
	
	private long index;
	

	public FileSyncState(int index) {
		activeCount++;
		System.currentTimeMillis();
		// The int index is widened and stored as a long.
		this.index = index;
	}
	
	/**
	 * Used so that we can safely write the chunk file
	 *
	 */
	public final void ensureParentDir() {
		// Requires setFile to have been called with a file that has a parent; otherwise this
		// throws.
		File parent = file.getParentFile();
		if (!parent.exists()) {		
			parent.mkdirs();
		}
	} // ensureParentDir()

	@Override
	public final void finalize() {
		activeCount--;
	} // finalize(

	public final ChecksumBlock[] getBlocks() {
		return blocks;
	}

	public final int getBlockCount() {
		return blockCount;
	}

	public final File getFile() {
		return file;
	}

	public final long getTimestamp() {
		return timestamp;
	}

	public final long getIndex() {
		return index;
	}

	public final String getName() {
		return name;
	}

	public final long getSize() {
		return size;
	}

	/**
	 * Returns the chunk file for the given key.
	 * 
	 * @param key
	 * @param algoVersion If 4, the file itself is returned; otherwise a chunk file is
	 * created in the temp dir or next to the file, depending on the system property
	 * use.temp.dir.for.chunks.
	 * @return
	 */
	public final File chunkFile(long key, int algoVersion) {
		// Algorithm version 4 writes chunks straight into the target file instead of a separate
		// chunk file.
		if (algoVersion == 4) {
			return file;
		}
		else {		
			// Any value other than "true", case-insensitive, places the chunk next to the target
			// file as "<key>.chunk".
			String prop = System.getProperty("use.temp.dir.for.chunks", "true");
			File chunkFile;			
			if (prop.equalsIgnoreCase("true")) {
				chunkFile = TempFileManager.getInstance().createTmpFileNamed(key + ".chunk", true);
			}
			else {
				chunkFile = new File(file.getParent(), key + ".chunk");
			}
			return chunkFile;						
		}		
	}

	/**
	 * Returns the merge file for the given key, created in the temp dir or next to the
	 * file, depending on the system property use.temp.dir.for.tmp.
	 * 
	 * @param key
	 * @return
	 */
	public final File mergeFile(long key) {
		// Any value other than "true", case-insensitive, places the merge file next to the target
		// file as "<key>.merge".
		String prop = System.getProperty("use.temp.dir.for.tmp", "true");
		File mergeFile;
		if (prop.equalsIgnoreCase("true")) {
			mergeFile = TempFileManager.getInstance().createTmpFileNamed(key + ".merge", false);
		}
		else {
			mergeFile = new File(file.getParent(), key + ".merge");
		}
		return mergeFile;						
	}
	
	/**
	 * @return the merged
	 */
	public final boolean isMerged() {
		return merged;
	}
	
	/**
	 * @param blocks the blocks to set
	 */
	public final void setBlocks(ChecksumBlock[] blocks) {
		this.blocks = blocks;
	}
	
	/**
	 * @param blockCount the blockCount to set
	 */
	public final void setBlockCount(int blockCount) {
		this.blockCount = blockCount;
	}
	
	/**
	 * @param merged the merged to set
	 */
	public final void setMerged(boolean merged) {
		this.merged = merged;
	}
	
	/**
	 * @param file the file to set
	 */
	public final void setFile(File file) {
		this.file = file;
	}
	
	/**
	 * @param timestamp the timestamp to set
	 */
	public final void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}
	
	/**
	 * @param name the name to set
	 */
	public final void setName(String name) {
		this.name = name;
	}
	
	/**
	 * @param size the size to set
	 */
	public final void setSize(long size) {
		this.size = size;
	}
	
	
	/**
	 * @return the finished
	 */
	public final boolean isDone() {
		return done;
	}
	
	
	/**
	 * Marks this state as done; the argument is ignored.
	 */
	public final void setDone(boolean finished) {
		// Once set, done cannot be cleared through this setter.
		this.done = true;
	}
	
	
} // Module storing sync state of each file
