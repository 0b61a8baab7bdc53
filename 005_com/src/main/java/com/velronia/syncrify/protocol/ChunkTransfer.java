/*
 * Carries one chunk of a file upload: a header of five ints (protocol number, total chunks, chunk
 * index, chunk length, compressed length) followed by the chunk bytes. On receipt, readBody finds
 * the ActiveFile registered for this session and timestamp, inflates the chunk when it arrived
 * zipped, and appends the bytes to that file's chunk file, so chunks have to arrive in index
 * order. chunkCountFor tells a sender how many chunks a file of a given size needs at the current
 * chunkSize.
 */
package com.velronia.syncrify.protocol;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.archive.ZipArchiver;
import com.velronia.crypto.FileUtils;
import logging.Logger;
import com.velronia.syncrify.syncstate.JobRegistry;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import sync.engine.state.ActiveFile;

public final class ChunkTransfer extends ProtocolHeader {

	/** Maximum size of a chunk; used to compute the number of chunks for a file */
	public static int chunkSize = 5*1024*1024;// 5MB

	/** Defines the size of current chunk */
	private int chunkLength;
	/**
	 * Zero means the chunk bytes follow uncompressed and chunkLength of them are read; a positive
	 * value means that many zipped bytes follow instead.
	 */
	private int compressedLength;// Length of the compressed chunk; 0 when the chunk is not compressed
	private int chunkIndex;
	private int totalChunks;
	
	/** Protocol number as it is sent by the client */
	private int protocolNumber;


    /** 
     * @param sessionNumber
     * @param timestamp
     */
    public ChunkTransfer( final int sessionNumber, final long timestamp) {
        super(sessionNumber, timestamp);
    }


    /** Returns the number of chunks to be requested by the client based on the total number of bytes
	 * @param fileSize
	 * @return
	 */
	public static int chunkCountFor( final long fileSize) {
		int chunks;
		// A size that divides exactly needs no partial chunk: 10485760 bytes gives 2 chunks,
		// 10485761 bytes gives 3, and 0 bytes gives 0. The quotient is cast to int, so the result
		// is only right while it fits an int.
		if( fileSize % chunkSize == 0) {
			chunks	= (int) (fileSize/ chunkSize);
		} else {
			chunks = (int) (fileSize / chunkSize) + 1;
		}		
		return chunks;
	}

    
    @Override
    protected final String getExtraData() {
        return "";
    }

    @Override
    public final int getType() {
        return 8;
    }

    @Override
    protected final void readBody( final InputStream dis) throws VelroniaException, IOException {
    	this.protocolNumber = readInt( dis);
		this.totalChunks = readInt( dis);
		this.chunkIndex = readInt( dis);
		this.chunkLength = readInt( dis);
		this.compressedLength = readInt( dis);
        // The ActiveFile is looked up by session and by this message's timestamp; when none is
        // found the chunk is neither read nor written and only a warning is logged.
        ActiveFile af = JobRegistry.getInstance().getSyncToken(  this.sessionId, this.timestamp, true);
        FileOutputStream fos;
        long size = 0;
        long start = System.currentTimeMillis();
		if( af != null) {
	        // Write to temp file
			af.touch();
	        checkDiskSpace( af.getFile());	        
			// Opened in append mode, so each chunk is added after the previous ones in the chunk
			// file kept for this timestamp.
			fos = new FileOutputStream( af.getChunkFile( this.timestamp), true);
			BufferedOutputStream bos = new BufferedOutputStream( fos);
			try {
			// The compressed bytes are staged in one temp file, the zip entry named PDChunk.dat is
			// extracted into a second temp file, and that is then appended to the chunk file.
			if( this.compressedLength > 0) {
				File compressedFile = File.createTempFile("syncr", null);
				FileOutputStream fosCompressed = new FileOutputStream( compressedFile);
				BufferedOutputStream bosCompressed = new BufferedOutputStream( fosCompressed);				
				copyBytes( dis, bosCompressed, this.compressedLength);
				bosCompressed.close();
				fosCompressed.close();
				
				File uncompressedFile = File.createTempFile("syncru", null);
				FileInputStream fisCompressed = new FileInputStream( compressedFile);
				BufferedInputStream bisCompressed = new BufferedInputStream( fisCompressed);				
				FileOutputStream fosUncompressed = new FileOutputStream( uncompressedFile);
				BufferedOutputStream bosUncompressed = new BufferedOutputStream( fosUncompressed);
				String nameDecompressed = "PDChunk.dat";
				ZipArchiver.extractEntry( bisCompressed, bosUncompressed, nameDecompressed);
				bosUncompressed.close();
				fosUncompressed.close();
				bisCompressed.close();
				fisCompressed.close();
				
				FileUtils.copyFileTo( uncompressedFile, bos);
				// size becomes the inflated length, which is what the check below compares with
				// chunkLength.
				size = uncompressedFile.length();
				if( !compressedFile.delete()) {
					Logger.log( Logger.WARN, this, "Unable to delete temporary file. "+ compressedFile.getName());
				}
				if( !uncompressedFile.delete()) {
					Logger.log( Logger.WARN, this, "Unable to delete temporary file. "+ uncompressedFile.getName());
				}
				
			} else {
				// Just directly copy to BOS
				size += copyBytes( dis, bos, this.chunkLength);
			}
			} finally {
			// Closed in finally so the chunk file is released even when copying or extraction
			// throws; closing bos flushes its buffer before fos is closed.
			bos.close();
			fos.close();
			}

			// A short count is only logged; whatever bytes were already appended stay in the chunk
			// file.
			if( size != this.chunkLength) {
				Logger.log( Logger.ERROR, this, "Unable to fetch the entire chunk from the client.");
				
			} else {
				if( this.chunkIndex == this.totalChunks) {
				}
			}
		} else {
			Logger.log( Logger.WARN, this, "Unable to find an activeFile for syncToken "+ this.timestamp);
		}
		Logger.log( Logger.DEBUG, this, "Processed one chunk in "+ FileUtils.formatDuration( System.currentTimeMillis()- start) +" Actual protocol #: "+ this.protocolNumber
				+", chunk "+ this.chunkIndex +" of "+ this.totalChunks);
		
	}


	/**
	 * @param protocolNumber The protocolNumber to set.
	 */
	public final void setProtocolNumber( final int protocolNumber) {
		this.protocolNumber = protocolNumber;
	}


	/**
	 * @param compressedLength
	 */
	public final void setCompressedLength( final int compressedLength) {
		this.compressedLength = compressedLength;
	}

	/**
	 * @param chunkIndex
	 */
	public final void setChunkIndex( final int chunkIndex) {
		this.chunkIndex = chunkIndex;
	}

	/**
	 * @param chunkLength
	 */
	public final void setChunkLength( final int chunkLength) {
		this.chunkLength = chunkLength;
	}

	/**
	 * @param totalChunks
	 */
	public final void setTotalChunks( final int totalChunks) {
		this.totalChunks = totalChunks;
	}
	
    @Override
    protected final void writeBody(final OutputStream dos) throws IOException {
		// The field order here must match readBody exactly. Only these five ints are written; the
		// reader then expects chunkLength raw bytes, or compressedLength zipped bytes when that is
		// positive, to follow on the stream.
		writeInt( dos, this.protocolNumber);
		writeInt( dos, this.totalChunks);
		writeInt( dos, this.chunkIndex);
		writeInt( dos, this.chunkLength);
		writeInt( dos, this.compressedLength);
    }
}
