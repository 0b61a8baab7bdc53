package com.velronia.syncrify.support2;

import com.velronia.archive.TempFileManager;
import com.velronia.syncrify.cache.TransferChunk;

import java.io.File;

/**
 * Holds the list of chunks of a file that is being transferred
 */
public final class ChunkFile {
	/**
	 * The array is handed out as is by getChunks, so callers share it with this object.
	 */
	private TransferChunk[] chunks; // Each chunk represents a portion of the file.
	private File myFile;

	/**
	 * Only decremented in finalize; nothing shown increments it.
	 */
	private static long instanceCount = 0;

	/** Returns an array containing the chunks of this file */
	public final TransferChunk[] getChunks() {
		return this.chunks;
	}

	/** Returns the file whose chunks are held here */
	public final File getFile() {
		return this.myFile;
	}

	/**
	 * Returns this file itself for index 4. Otherwise, returns the file that holds the chunk with the given id
	 */
	public final File getChunkFile(long id, int index) {
		// Index 4 writes the data straight into this file, with no separate chunk file.
		if (index == 4) {
			return myFile;
		}
		
		/*
		 * By default the chunks are kept in the temporary directory. Otherwise they are kept in the folder of this file.
		 */
		if ( System.getProperty( "use.temp.dir.for.chunks", "true" ).equalsIgnoreCase( "true" ) ) {		
			return TempFileManager.getInstance().getNamedTempFile( id + ".chunk", true );
		} else {
			return new File( myFile.getParent(), id + ".chunk" );
		}
	}

	/*
	 * Create the parent folder if it does not already exist
	 */
	public final void createParentDirs() {
		// Assumes myFile is set and has a parent; a bare file name yields a null parent here.
		File parent = myFile.getParentFile();
		if (!parent.exists()) {
			parent.mkdirs();
		}
	}

	/**
	 * Sets the chunks. The passed in array is kept as is.
	 */
	public final void setChunks(TransferChunk[] theChunks) {
		chunks = theChunks;
	}

	@Override
	public final void finalize() {
		instanceCount--;
	}

}
