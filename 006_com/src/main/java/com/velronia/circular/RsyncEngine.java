package com.velronia.circular;

import com.velronia.archive.CryptHeader;
import com.velronia.archive.DigestUtils;
import com.velronia.logging.Logger2;
import com.velronia.a.error.ConfigException;
import com.velronia.commons.exception.VelroniaException;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * This class implements the binary delta/binary patch mechanism.
 * 
 */
public final class RsyncEngine {
  
	private ProgressReporter status = null; // receives progress updates
  
	/**
	 * Byte-by-byte comparison. Arrays of different length are never equal, so a 16-byte digest can
	 * only equal another 16-byte digest.
	 */
	private static boolean arraysEqual(byte[] b1, byte[] b2){
    if (b1.length != b2.length) return false;
    
    for (int i=0; i < b1.length; i++){
      if (b1[i] != b2[i]) return false;  
    }

    return true;
  }
  
	/**
	 * Computes the block checksums for a file
	 * @param file : File to find block signatures (checksum) for 
	 * @param blockSize : Size of a block
	 * @return array of BlockSignature objects. One for each block of the file
	 * @throws IOException
	 */
  public final BlockSignature[] computeChecksums(File file, int blockSize) throws IOException{
		long size = file.length();
    // Capacity guess only: each signature takes 20 bytes, a 4-byte rolling checksum plus a 16-byte
    // MD5.
    int checksumCount = RsyncEngine.blockCount(size, blockSize);
		// The bytes written to this buffer are discarded; the caller only gets the returned array.
		ByteArrayOutputStream out = new ByteArrayOutputStream(checksumCount * 20);
		return this.writeChecksums(out, file, blockSize);
  }
	
	/**
	 * Computes the block checksums for a file and writes the block count and the checksums to a stream
	 * @param stream
	 * @param file
	 * @param blockSize
	 * @return
	 * @throws IOException
	 */
	public final BlockSignature[] writeChecksums(OutputStream stream, File file, int blockSize) throws IOException{
    long size = file.length();
    int checksumCount = RsyncEngine.blockCount(size, blockSize);

		stream.write(CryptHeader.intToBytes(checksumCount));
		BlockSignature[] checksumPairs = new BlockSignature[checksumCount];
		for (int i=0; i < checksumCount; i++){ 
			checksumPairs[i] = new BlockSignature();
		}
    
    FileInputStream fIn    = new FileInputStream(file);
    byte[] blockContents = new byte[blockSize];
    int numOfBytesRead;
		RollingChecksum roller=null;
		MessageDigest digest=null;
    try{ 
      roller = new RollingChecksum();
      digest = MessageDigest.getInstance("MD5");
		}
		catch (NoSuchAlgorithmException e){
			// MD5 is always expected to be available
      Logger2.log(Logger2.WARN, this, "MD5 algorithm was NOT found, which is weird.");
		}
		
		// The loop assumes each read fills the whole buffer until the last block. A short read
		// before end of file would be taken as the tail block and end the scan early.
		for (int i=0; (numOfBytesRead = fIn.read(blockContents)) != -1; i++) {
			// The final block can be shorter than blockSize. The buffer is trimmed so that the MD5
			// covers only the real bytes.
			if (numOfBytesRead < blockSize){
        byte[] tempBuffer = new byte[numOfBytesRead];
        System.arraycopy(blockContents, 0, tempBuffer, 0, numOfBytesRead);
        blockContents = tempBuffer;
      }
      
      // reset() is needed per block: each signature covers one block alone, not a running total.
      roller.reset();
      roller.update(blockContents, 0, numOfBytesRead);
      int rh = roller.getChecksum();
			
      stream.write(CryptHeader.intToBytes(rh)); 
			checksumPairs[i].rolling = rh;

			// Compute MD5
			digest.reset();
      digest.update(blockContents);
      byte[] md5Bytes = digest.digest();
			stream.write(md5Bytes);
			System.arraycopy(md5Bytes, 0, checksumPairs[i].strong, 0, 16);			
			
			// A short block can only be the last one, so stop here. A file whose length is an
			// exact multiple of blockSize instead ends on the -1 read.
			if (numOfBytesRead < blockSize){
        break;
      }
		}
		
		fIn.close();
		return checksumPairs;
	}
	
	/**
	 * Flattens the match table into a sorted list.
	 * @param matches
	 * @param flag
	 * @return
	 */
  public static List flattenMatches(Map matches, byte flag){
		Iterator blockIter = matches.values().iterator();
		List block = new ArrayList(100);
		while (blockIter.hasNext()){
      
			List blockList = (List) blockIter.next();
      for (int i=0; i < blockList.size(); i++){
        BlockMatch blockMatch = (BlockMatch) blockList.get(i);
        block.add(blockMatch);
      }
    }
    Collections.sort(block);
    return block;
  }

	/**
	 * Convenience method for preparing an index of the signatures
	 * @param checksums
	 * @return
	 */
	public final Map indexByWeakChecksum(BlockSignature[] checksums){
		// Capacity hint only. For example, 1000 checksums give an initial capacity of 900.
		int listSize = checksums.length < 100 ? checksums.length : checksums.length * 90 /100;
		HashMap table = new HashMap(listSize);
		int numberOfChecksums = checksums.length;
		for(int i = 0; i < numberOfChecksums; ++i){     
      List blockMatchableList = (List) table.get(new Integer(checksums[i].rolling));
      BlockMatch newMatch = new BlockMatch();
      newMatch.serverIndex = i;
      newMatch.data = checksums[i].strong;
      if (blockMatchableList == null){
        blockMatchableList = new ArrayList(10);
        table.put(new Integer(checksums[i].rolling), blockMatchableList);  
      }
      blockMatchableList.add(newMatch);
		}	
		return(table);
	}
	
	/**
   * Returns a block size based on the length of the larger file.
   * @param clientFileSize
   * @param serverFileSize
   * @return
   */
  public static int computeBlockSize(long clientFileSize, long serverFileSize){
    long fSize = clientFileSize > serverFileSize ? clientFileSize : serverFileSize;

    int maxBlocks = Integer.parseInt(System.getProperty("max.rsync.block.array.size", "65000"));
    long blockSize;
    // maxBlocks * 1000 is int arithmetic, so it overflows if the property is set above roughly
    // 2,147,483.
    if (fSize < maxBlocks * 1000){
      blockSize = 1000;
    }
    else{
      blockSize = fSize / maxBlocks;
    }
		
    return (int)blockSize;
  }//end of method
  
	/**
	 * Finds the position right after the last matched block
	 * @param blockIndices
	 * @param matchHolders
	 * @return
	 */
  private long lastMatchedPosition(List blockIndices, List matchHolders){
    for (int i=blockIndices.size()-1; i >= 0; i--){
      if (((Integer)blockIndices.get(i)).intValue() < 0) continue; // -1 integer is simply added to hold the position
      int prevIndex =  ((Integer)blockIndices.get(i)).intValue();
      if (prevIndex < matchHolders.size()){
        if (((BlockMatch)matchHolders.get(prevIndex)).startsAt >= 0){
          return ((BlockMatch)matchHolders.get(prevIndex)).startsAt + ((BlockMatch)matchHolders.get(prevIndex)).length;
        }
      }
      else{
        Logger2.log(Logger2.WARN, this, "Server block index is greater than size of the holder array containing MD5AndIndexHolder objects.");
      }
    }
    return -1;
  }
	/**
   * Determines the number of blocks a file will be divided into.
   * @param size
   * @param blockSize
   * @return
	*/
	public static int blockCount(long size, int blockSize){
		if (size % blockSize == 0){
      return (int)(size/blockSize);
    }
		return (int)(size/blockSize) + 1;
	}

	/**
	 * Reads the layout produced by writeChecksums. Returns null on a negative count, a truncated
	 * stream or an I/O error, so callers must check for null.
	 */
	public final BlockSignature[] readChecksums(InputStream stream){
		int totalBlocks = 0, readBlocks = 0;
		try{
			// readInt returns -2000 on end of stream, so an empty stream ends up in the
			// negative-count error.
			totalBlocks = RsyncEngine.readInt(stream);  // Read in the number of blocks
			if (totalBlocks < 0){
				throw new VelroniaException("Invalid block count " + totalBlocks + ".");
			}
			// Grow the list as signatures arrive instead of trusting the announced count up front
			List checksumList = new ArrayList(Math.min(totalBlocks, 1024));
			
			for (int i=0; i < totalBlocks; i++){
				BlockSignature signature = new BlockSignature();
				// A rolling value cut short becomes -2000 instead of raising an error; only a
				// truncated MD5 is detected.
				signature.rolling = RsyncEngine.readInt(stream);
        byte[] md5bytes = new byte[16];
        for (int j=0; j < md5bytes.length; j++){
					int b = stream.read();
					if (b == -1){
            throw new VelroniaException("Expected to read md5 signature but data ended prematurely.");  
          }
          md5bytes[j] = (byte)b;
				}
        
        System.arraycopy(md5bytes, 0, signature.strong, 0, 16);
				checksumList.add(signature);
				++readBlocks;
			}				
			return (BlockSignature[]) checksumList.toArray(new BlockSignature[checksumList.size()]);
		}
		catch (VelroniaException ex){
			Logger2.logException(Logger2.ERROR, this, "Error occurred after reading " + readBlocks + " blocks. Total blocks " + totalBlocks + ". " + ex.getMessage(), ex);
		}
		catch (IOException ex){
			Logger2.logException(Logger2.ERROR, this, "Error occurred after reading " + readBlocks + " blocks. Total blocks " + totalBlocks + ". " + ex.getMessage(), ex);
		}
		return null;
	}

	/**
	 * Patches in the changes on the client's end
	 * @param checksums
	 * @param blockSize
	 * @param existingFile
	 * @param deltaFile
	 * @param outFile
	 * @throws IOException
	 */	
	public final void patchFile(BlockSignature[] checksums, int blockSize, File existingFile, File deltaFile, File outFile) throws IOException {
		
		FileInputStream existing   = new FileInputStream(existingFile);
    BufferedInputStream existingFileStream = new BufferedInputStream(existing);
		RandomAccessFile deltas = new RandomAccessFile(deltaFile, "r");
		FileOutputStream out = new FileOutputStream(outFile);
    BufferedOutputStream bout = new BufferedOutputStream(out);
		long serverModifiedTime = 0L;
		VelroniaException failure = null;
		
		try{
			serverModifiedTime = readLong(existingFileStream);  // read in last modified time, which is supposed to be the first data point transmitted
			applyDelta(blockSize, existingFileStream, deltas, bout, null); // creates outFile on the local drive
		}
		catch (VelroniaException ece){
			Logger2.logException(Logger2.ERROR, this, ece.getMessage(), ece);
			failure = ece;
		}
		existingFileStream.close();
		bout.close();
		out.close();
		existing.close();
		deltas.close();
		if (failure != null){
			outFile.delete();
			throw new IOException(failure.getMessage(), failure);
		}
		// Only reached once the header and commands were read.
		outFile.setLastModified(serverModifiedTime); // Time given to the outfile which is the time given by the server
	}
  
  /**
   * This method builds the new file using the original block sequence number and the original file from the server and delta file which specifies the flow of the file.
   */
  public final long applyDelta(int blockSizeInFile, InputStream in, RandomAccessFile origFile, OutputStream out, ProgressReporter status) 
  throws VelroniaException, IOException{
    
    int origBlockNumber;
		int newBlockNumber;
		int insertionPoint;
    
		// Same value readInt returns at end of input.
		int SENTINEL = -2000;
		long totalBytesForActions = 0;

		
		// Start processing data
    while (true){
      // *********************** Read in task data from instruction header - 12 bytes  **********************       
      origBlockNumber = RsyncEngine.readInt(in);  // Read in the original block number
      if (origBlockNumber == SENTINEL){
          break;  		// Reached end of the stream
      }
      newBlockNumber = RsyncEngine.readInt(in);  
      insertionPoint = RsyncEngine.readInt(in); // Action code of this instruction
      long totalBytesToRead = RsyncEngine.readLong(in);

      // Cannot fire, because the same check already ran before the other fields were read.
      if (origBlockNumber == SENTINEL){ break; } // Break if sentinel  	
			
			// This counts 12 header bytes, although a header is 20 bytes (three ints plus a long).
			totalBytesForActions += 12 + totalBytesToRead;
			Logger2.log(Logger2.DEBUG, this, "Original block number = " + origBlockNumber + ", new block number = " + newBlockNumber + ", insertion point = " + insertionPoint + ", dataLength = " + totalBytesToRead);
      
      // *************************************** PROCESS TASK *************************************
      if (insertionPoint == 4){
        // Delete: just skip it
      }
			else if (insertionPoint == 3){
				copyBytes(in, out, totalBytesToRead);
			}
			else if (insertionPoint == 1 || insertionPoint == 2){
				copyBytes(in, out, totalBytesToRead);
				// Pull up the original block from the server side and write it out    
				if (newBlockNumber >= 0){
					// Widened to long first so large block numbers don't overflow an int product.
					long position = (long)newBlockNumber * blockSizeInFile;
					if (position < 0){
						Logger2.log(Logger2.WARN, this, "File position is invalid. Block number " + newBlockNumber + ", block size = " + blockSizeInFile);
						continue;
					}
					origFile.seek(position);
					copyFromFile(origFile, out, blockSizeInFile);
				}
			}
    }//end while

		out.flush();
		return totalBytesForActions;
  }  
  
	/**
	 * Copies the given number of bytes from the input to the output. 
	 * @param in
	 * @param out
	 * @param bytesToRead
	 * @throws VelroniaException
	 * @throws IOException
	 */
  private static void copyBytes(InputStream in, OutputStream out, long bytesToRead) throws VelroniaException, IOException{
		long totalBytesRead = 0;
		while (totalBytesRead < bytesToRead){
			int iRead = in.read();
      
      // A length of Long.MAX_VALUE means copy until the end of the stream
      if (iRead == -1){
				if((bytesToRead == Long.MAX_VALUE)){ break; } 
				throw new VelroniaException("The input file ended prematurely on the server's end...");
      }

      out.write(iRead);
      ++totalBytesRead;
    }    
  }
	
  /**
	 * Copies bytes from the current position of the file to the output; everything up to the end of the file when the count is -1
	 * @param file
	 * @param out
	 * @param totalBytesToRead
	 * @return number of bytes copied
	 */
	private long copyFromFile(RandomAccessFile file, OutputStream out, long totalBytesToRead) throws IOException{ 
		long totalBytesRead = 0;
		int byteToReadThisTime;
		byte[] buffer = new byte[4096];

		if (totalBytesToRead != -1) {
			while(true)  { 			
					if(totalBytesRead + buffer.length < totalBytesToRead) {
						byteToReadThisTime = buffer.length;
					} else {
						// The narrowing cast is safe because the else-branch is only reached when
						// the remainder is at most 4096.
						byteToReadThisTime = (int)(totalBytesToRead - totalBytesRead);
					}
		
					if(byteToReadThisTime == 0) {
						break;
					}
					
					if (byteToReadThisTime < 0) {
						Logger2.log(Logger2.WARN, this, "Number of bytes left to read is in negative. Total bytes needed to be read = , read so far = " + totalBytesRead + ", byte left to be read = " + byteToReadThisTime);
					}
					
					int numOfBytesRead = file.read(buffer, 0, byteToReadThisTime);
					
					// Stops at end of file, so a final short block copies fewer bytes than
					// requested.
					if(numOfBytesRead == -1) {
						break;
					}
					
					out.write(buffer,0, numOfBytesRead);
					totalBytesRead += numOfBytesRead;
			}
			
		} else {
			
			int numOfBytesRead = 0;
			 while((numOfBytesRead = file.read(buffer)) != -1) {
				out.write(buffer, 0, numOfBytesRead);
				totalBytesRead += numOfBytesRead;
			}			
		}
		return totalBytesRead;
	}
	
	/**
	 * Reads 4 bytes into a single int; returns -2000 at the end of the stream
	 * @param in
	 * @return
	 */
	public static int readInt(InputStream in) throws IOException{
		byte[] buffer = new byte[4];
		for (int i=0; i < 4; i++){
			int iRead = in.read();
			if (iRead == -1){
        return -2000;
      }
			buffer[i] = (byte)iRead;
		}
		if (buffer != null && buffer.length == 4){
			return (0xff & buffer[0]) << 24 | (0xff & buffer[1]) << 16 | (0xff & buffer[2]) << 8 | (0xff & buffer[3]);
		}
		return 0x0;
	}
	
	
	/**
	 * Reads 8 bytes into a single long
	 */
  public static long readLong(InputStream in) throws VelroniaException, IOException{
    byte[] buffer = new byte[8];
		for (int i=0; i < 8; i++){
			int iRead = in.read();
			if (iRead == -1){
				throw new VelroniaException("EOF reached.");
			}
			
			buffer[i] = (byte)iRead;
		}
		if (buffer != null && buffer.length == 8){
		return 
        (long)(0xff & buffer[0]) << 56 | 
        (long)(0xff & buffer[1]) << 48 | 
        (long)(0xff & buffer[2]) << 40 | 
        (long)(0xff & buffer[3]) << 32 | 
        (long)(0xff & buffer[4]) << 24 | 
				(long)(0xff & buffer[5]) << 16 | 
        (long)(0xff & buffer[6]) << 8 | 
        (long)(0xff & buffer[7]);
		}
		return 0x0;
  }
  
  
  /**
	 * Clears all previous match
	 * @param matches
	 */
  public static void resetMatches(Map matches){
		Iterator blocks = matches.values().iterator();
		while (blocks.hasNext()){
			List matchList = (List)blocks.next();
			for (int i=0; i < matchList.size(); i++){
				BlockMatch blockMatch = (BlockMatch)matchList.get(i);
        blockMatch.match       = false;
        blockMatch.startsAt    = -1;
        blockMatch.length = 0;
        blockMatch.clientIndex = -2;
			}
		}
	}

	/**
	 * Writes out the match-log to the disk. For debugging, this helps.
	 * @param matches
	 * @param matchFile
	 * @throws IOException
	 */
	public final void writeMatchLog(Map matches, File matchFile) throws IOException{
    // Sorted order so the log lists blocks consistently.
    List blockList = flattenMatches(matches, (byte) 3);
		FileOutputStream fout = new FileOutputStream(matchFile);
    BufferedOutputStream bout = new BufferedOutputStream(fout);
		byte[] crlf = "\r\n".getBytes();
    for (int i=0; i < blockList.size(); i++){
      bout.write(
				("Server block index: " + ((BlockMatch)blockList.get(i)).serverIndex + 
         " Client block index: " + ((BlockMatch)blockList.get(i)).clientIndex + 
         " Dangling bytes: "     + ((BlockMatch)blockList.get(i)).offset + 
				 ", client file position: " + ((BlockMatch)blockList.get(i)).startsAt + 
				 (((BlockMatch)blockList.get(i)).match ? "" : " NOMATCH")).getBytes());
			bout.write(crlf);
		}
		bout.close();
	}

	
  /**
 	* Writes the delta of the new file out to the delta file.
 	*/
  public final void writeDelta(File newFile, File deltaFile, Map matches, List blockList, int blockSize, OutputStream logStream){
    try{
      FileOutputStream   fout      = new FileOutputStream(deltaFile, false);
      RandomAccessFile   baseFile  = new RandomAccessFile(newFile, "r"); // new file on the client
      BufferedOutputStream bout    = new BufferedOutputStream(fout);
       
      writeDeltaStream(newFile.lastModified(), baseFile, bout, blockList, newFile.length(), logStream);
      baseFile.close();
      bout.close();
      fout.close();  
    }
    catch (Throwable thrown){
      throw rethrow(thrown);
    }
  }//end of method

	/**------------------------------------------------------------------------------------------------------
   * Writes out the delta to the OutputFile.
   * @param lastModifiedTime : Last modified time of the new file, written first
   * @param baseFile : RandomAccessFile for the base file on the client.
   * @param out : OutputStream for the deta file
   * @param blockList : matched server blocks
   * @param newFileSize : Size of the new file. It can be 0.
   * @param logStream : OutputStream where log records will be written to. Null if you don't want to specify
   * @return : total bytes written to the stream
   * @throws IOException : May occur while writing to the stream
   *------------------------------------------------------------------------------------------------------*/
	public final long writeDeltaStream(long lastModifiedTime, RandomAccessFile baseFile, OutputStream out, List blockList, long newFileSize, OutputStream logStream) 
	throws IOException{
    // Output: an 8-byte modified time, then one command per mapped client block, then an action-3
    // command for any tail.
    long sizeOfFileSent = 0;
    
		/* 1. Map each client block index to the server block index that matched it (-1 for NOMATCH).
		   2. For each mapped client block, write a command carrying the matched data.
		   3. Append whatever follows the last matched position in the client file.
    */
		out.write(CryptHeader.longToBytes(lastModifiedTime));

		List localMatches = new ArrayList(blockList.size());   // List containing the block sequence of the server file
		List serverMatchList = blockList;
		for (int i=0; i<blockList.size(); i++){
			// Starts with one NOMATCH slot per entry; it grows when a client index goes past the
			// list size.
			localMatches.add(new Integer(-1)); // -1 marks NOMATCH
		}
				
		/* As you walk the server side blocks which were found in the client file, set the block sequence in the client match table
		*/
		for (int i=0; i < serverMatchList.size(); i++){
			int x  = ((BlockMatch)serverMatchList.get(i)).clientIndex;
      int y  = ((BlockMatch)serverMatchList.get(i)).serverIndex;
			if (((BlockMatch)serverMatchList.get(i)).clientIndex >= localMatches.size()){
				// Pads with -1 up to clientIndex and puts the server index in the last slot. For
				// example, with size 5 and clientIndex 7, slots 5 and 6 get -1 and slot 7 gets
				// serverIndex.
				int extra = ((BlockMatch)serverMatchList.get(i)).clientIndex - localMatches.size() + 1;
				for (int kk=0; kk < extra; kk++){					
					if (localMatches.size() == ((BlockMatch)serverMatchList.get(i)).clientIndex){
						localMatches.add(new Integer(((BlockMatch)serverMatchList.get(i)).serverIndex));  // Last block
					}
					else{
						localMatches.add(new Integer(-1));
					}					
				}	
        Logger2.log(Logger2.DEBUG, this, "The new file on the client is much larger than the server. clientBlockIndex = " + ((BlockMatch)serverMatchList.get(i)).clientIndex + " and size = " + blockList.size());
			}
			else{					
				if (((BlockMatch)serverMatchList.get(i)).clientIndex >= 0){
          localMatches.set(((BlockMatch)serverMatchList.get(i)).clientIndex, new Integer(((BlockMatch)serverMatchList.get(i)).serverIndex));      
				}
				if (x >= 0 && ((Integer)localMatches.get(x)).intValue() != y){
          Logger2.log(Logger2.WARN, this, "ALARM, ALARM, ALARM... Inside createClientServerBlockMappings method.");  
				}
			}
		}

		for(int i=0; i < localMatches.size(); i++){
      int serverBlockIndex = ((Integer)localMatches.get(i)).intValue(); // As we go from client to server blocks, we check if there is any block reported in localMatches[]
      if (serverBlockIndex >= 0){
        // blockList is indexed by the server index, which relies on the sorted list holding one
        // entry per server block in serverIndex order.
        if (((BlockMatch)blockList.get(serverBlockIndex)).isExactMatch()){
          long sizeOfPostAppendData = ((BlockMatch)blockList.get(serverBlockIndex)).offset;    
					sizeOfFileSent  += writeBlockCommand(baseFile, out, ((BlockMatch)blockList.get(serverBlockIndex)).serverIndex, ((BlockMatch)blockList.get(serverBlockIndex)).serverIndex, 
						2, sizeOfPostAppendData, logStream, i);  
        }
        else if (((BlockMatch)blockList.get(serverBlockIndex)).match){
          if (((BlockMatch)blockList.get(serverBlockIndex)).clientIndex >= 0){
            long newOffset = ((BlockMatch)blockList.get(serverBlockIndex)).offset;
						sizeOfFileSent += writeBlockCommand(baseFile, out, ((BlockMatch)blockList.get(serverBlockIndex)).serverIndex, serverBlockIndex, 2, newOffset, logStream, i);
          }
          else{            
						Logger2.log(Logger2.WARN, this, "I should never come here because this case is handled in the next 'else' below.");
          }
            
        }
        else{ // Matched block preceded by dangling bytes
          // Positions the client file at the start of the dangling bytes that come before the
          // match, so offset bytes are sent as literal data.
          baseFile.seek(((BlockMatch)blockList.get(serverBlockIndex)).startsAt - ((BlockMatch)blockList.get(serverBlockIndex)).offset);
					sizeOfFileSent += writeBlockCommand(baseFile, out, ((BlockMatch)blockList.get(serverBlockIndex)).serverIndex, serverBlockIndex, 2, ((BlockMatch)blockList.get(serverBlockIndex)).offset, logStream, i);
        }
      }
		}//end for

		// Whatever changes that are made at the end of the client file is appended here
		long postAppendStarting = lastMatchedPosition(localMatches, serverMatchList); // Position right after the last matched block
		if (postAppendStarting == -1){  // Nothing matched
			postAppendStarting = 0;
		}
		if (postAppendStarting < newFileSize){
			long sizeOfPostAppendData = newFileSize - postAppendStarting;
			baseFile.seek(postAppendStarting);
			// The original block number used here is blockList.size(), one past the last server
			// index.
			sizeOfFileSent += writeBlockCommand(baseFile, out, blockList.size(), -1, 3, sizeOfPostAppendData, logStream, localMatches.size());
		}		
		
		return sizeOfFileSent;
	}
  
	/**
	 * Writes a block of updates to a stream
	 * @param baseClientFile
	 * @param out
	 * @param origBlockNumber
   * @param newBlockNumber
	 * @param insertionPoint
	 * @param totalBytesToRead
	 * @param logStream
	 * @param insertAtNewIndex
	 * @return
	 * @throws IOException
	 */
  private long writeBlockCommand(RandomAccessFile baseClientFile, OutputStream out, int origBlockNumber, int newBlockNumber, int insertionPoint, long totalBytesToRead, OutputStream logStream, int insertAtNewIndex) 
	throws IOException{
		out.write(CryptHeader.intToBytes(origBlockNumber));      // Original Block number
		out.write(CryptHeader.intToBytes(newBlockNumber));       // Server block return value     
		out.write(CryptHeader.intToBytes(insertionPoint));       // Action code
    long totalBytesRead = 0;
    
		out.write(CryptHeader.longToBytes(totalBytesToRead));    // Total bytes to read
		
    if (logStream != null){
      logStream.write(("Index: " + (insertAtNewIndex + 1) + ", Original block: " + (origBlockNumber + 1) + ", modified block: " + (newBlockNumber + 1) + ", action:" + (insertionPoint == 1 ? "BEFORE" : (insertionPoint == 2 ? "ITSELF" : (insertionPoint == 3 ? "AFTER" : (insertionPoint == 4 ? "DELETE" : "ERROR"))))+ ", totalBytesToRead: " + totalBytesToRead + "\r\n").getBytes());
    }
		
		int byteToReadThisTime;
		byte[] buffer = new byte[4096];
		
		while(true)  { 
				if(totalBytesRead + buffer.length < totalBytesToRead) {
					byteToReadThisTime = buffer.length;
				} else {
					byteToReadThisTime = (int)(totalBytesToRead - totalBytesRead);					
				}
	
				if(byteToReadThisTime == 0) {
					break;
				}
				
				if (byteToReadThisTime < 0) {
					Logger2.log(Logger2.WARN, this, "Number of bytes left to read is in negative. Total bytes needed to be read = , read so far = " + totalBytesRead + ", byte left to be read = " + byteToReadThisTime);
				}
				
				int numOfBytesRead = baseClientFile.read(buffer, 0, byteToReadThisTime);
				
				if(numOfBytesRead == -1) {
					break;
				}
				
				out.write(buffer,0, numOfBytesRead);
				totalBytesRead += numOfBytesRead;
		} //End while
		
    if (totalBytesRead != totalBytesToRead){
      Logger2.log(Logger2.WARN, this, "Unable to read entire block of data. Wanted to read " + totalBytesToRead + ", actually read " + totalBytesRead);
    }
		
    // 20 = three 4-byte ints plus one 8-byte long.
    return totalBytesToRead + 20;
  }

	/**
	 * Checks whether any block in the list has not been matched yet
	 * @param list
	 * @return
	 */
  private static boolean hasUnmatchedBlock(List list){
    for (int i=0; i < list.size(); i++){
      if (((BlockMatch)list.get(i)).length == 0){
				return true;
			}
    }
		return false;
  }

	/**
	 * Injects a status reference for keeping the progress status
	 * @param status
	 */
	public final void setStatus(ProgressReporter status){
		this.status = status;
	}

  /**---------------------------------------------------------------------------------------------------------------------
   * Try to find matches and update the blockIndex for each block in the client file.
   * @param fileReadForBlockGeneration : File to scan for matching blocks
   * @param matches: Map containing rolling hash as key and the server block information as its value
   * @param blockSize : Size of each block
   * @param listener: Callback for progress update
   * @param totalBlockOnServer : Number of blocks in the server file
   * @param stopAtTotal : stop once all server blocks but the last have matched
   * @param mayConfirm : periodically check whether continuing the matching is worthwhile
   * @return : number of matched blocks
   *---------------------------------------------------------------------------------------------------------------------*/
  public final int findMatches(File fileReadForBlockGeneration, Map matches, int blockSize, ProgressListener listener, int totalBlockOnServer, boolean stopAtTotal, boolean mayConfirm){
    final int TEST_PERIOD = 1024 * 1024; // Check once per megabyte read
		
    BufferedInputStream inFromFileToIndex = null;
    try{

			inFromFileToIndex = new BufferedInputStream(new FileInputStream(fileReadForBlockGeneration));

			// Prepare for progress update
			long lastStatus = 0;
			if (status != null){
				// These setters, named for other values, carry the start time, block size and server
				// block count.
				status.setPartSize(System.currentTimeMillis());
				status.onPartCreated(fileReadForBlockGeneration);
				status.setPercent(blockSize);
				status.setPartIndex(totalBlockOnServer);
			}

      byte[] initialBlockRead = new byte[blockSize];

      for (int i=0; i < blockSize; i++){
        int chint = inFromFileToIndex.read();
        if (chint == -1){
          inFromFileToIndex.close();  
          return 0;
        }
        initialBlockRead[i] = (byte)chint;  
      }

      // the initial block filled with all
      CircularBuffer buffer = null;
      try{      
				buffer = new CircularBuffer(blockSize, initialBlockRead);
      }
      catch (ConfigException cexe){
        Logger2.logException(1, this, cexe.getMessage(), cexe);
				return 0;
      }
      
      int matchCount = 0;
      RollingChecksum rollingChecksum = new RollingChecksum();
      rollingChecksum.update(initialBlockRead, 0, blockSize);

			long fileLength = blockSize;

			long danglingBytes = 0;

			long fileIndex = initialBlockRead.length - 1;
			// Only whole blocks are counted; this is passed on as the progress total.
			int blockCount = (int)(fileReadForBlockGeneration.length() / blockSize);
      while (true){
        int bSize = buffer.size();
				if (bSize == blockSize){

					if (listener != null){
						listener.onProgress(blockCount, (int)(fileLength/blockSize));
					}

					// Optionally stop once all server blocks but the last have matched
					if (stopAtTotal == false || (matchCount < totalBlockOnServer - 1)){
						if (tryMatchBlock(blockSize, blockSize, matches, buffer, rollingChecksum, fileIndex, danglingBytes)){
							++matchCount;
							if (status != null){
								status.setBytesDone(0);
								status.setPartCount(matchCount);
							}
							danglingBytes = 0; // reset
						} else {
							// Always true inside this branch: each unmatched window position adds
							// one dangling byte.
							if(bSize >= blockSize){ 
								danglingBytes++;
							}
						}
					} else {
            Logger2.log(Logger2.INFO, this, "Have to break after last block. MC = " + matchCount + ", TB - 1 = " + totalBlockOnServer);
						break; // Have to break after last block
          }
        }
				
				int iRead = inFromFileToIndex.read();
        if (iRead == -1){  
          //test whether there were leftout bytes that didn't fill up the buffer completely
					if (buffer.size() != 0){
            rollingChecksum.update(buffer.getContents(), 0, buffer.getContents().length);
						// We check to see whether the tail-bytes matches with the server-side block. Note that the size of the block can
						// be less than blockSize
						if (tryMatchBlock(buffer.size(), blockSize, matches, buffer, rollingChecksum, fileIndex, danglingBytes)){
              ++matchCount;
            }
          }
					break;
        }
        
				byte chReadFromFile = (byte)iRead;
				++fileIndex;
				++fileLength;
        buffer.append(chReadFromFile);
        rollingChecksum.roll(chReadFromFile);
				
				if (status != null){
					if (lastStatus < System.currentTimeMillis() - 5000){ // 5000 ms has elapsed from last update
						lastStatus = System.currentTimeMillis();
						
						status.setBytesDone(danglingBytes);
						status.setTotalSize(fileLength);
					}
				}
				
        // Runs only at exact multiples of 1 MB read, as a cheap throttle.
        if (mayConfirm && fileLength % TEST_PERIOD == 0){
					if (checkIfSeemsSufficient(fileReadForBlockGeneration, danglingBytes, blockSize, matchCount, totalBlockOnServer) == false){
						break;
					}
				}
      }//end while

			inFromFileToIndex.close();
			return matchCount;

    }
    catch (Throwable exthrown){
      throw rethrow(exthrown);
    }
  }//end of method

	/**
	 * Determines whether block matching should go on.
	 */
	private boolean checkIfSeemsSufficient(File fileReadForBlockGeneration, long totalDanglingBytes, int blockSize, int matchCount, int totalBlockOnServer){
		final long MAX_NON_MATCHING = 200 * 1024 * 1024; // Largest run of consecutive non-matching bytes allowed
		
		if (totalBlockOnServer == 0){ // none in the server
			return false;
		}
		
		// if the file size is less than 100MB, let it go thru
		if (fileReadForBlockGeneration.length() < 100 * 1024 * 1024){ // less than 100M
			return true;
		}	
		
		// the user wants to use comparison irrespective of the size
		if (System.getProperty("use.smart.rsync", "true").equals("false")){ // use=true by default. Configuration
			return true;
		}
		
		int percentMatchSoFar = matchCount * 100 / totalBlockOnServer; // the percent of blocks that matched so far
		// This is a share of the whole file. For example, 12 MB dangling in a 100 MB file gives
		// 12, which is over 10 and aborts.
		long dangPercent      = 100 * totalDanglingBytes / fileReadForBlockGeneration.length();
		if (Logger2.isDebugEnabled(this)){
			Logger2.log(Logger2.DEBUG, this, "TBOS: " + totalBlockOnServer + ", MC: " + matchCount + ", BS: " + blockSize + ", NDB: " + totalDanglingBytes + ", PMSF: " + percentMatchSoFar + ", DP: " + dangPercent);
		}
		
		// more than 10% dangling OR more than 200 MB consecutively dangling - there is a break
		if (dangPercent > 10 || totalDanglingBytes > MAX_NON_MATCHING){
			Logger2.log(Logger2.INFO, this, "More than 10% or " + (MAX_NON_MATCHING /(1024*1024)) + "MB of consecutive non-matching blocks found. Aborting block matching for " + fileReadForBlockGeneration.getName() + ". DP = " + dangPercent + ", NDB = " + totalDanglingBytes);
			return false;
		}
		
		// # matches so far > 95% and dangle > 15MB, then abort 
		if (percentMatchSoFar > 95 && totalDanglingBytes > (15 * 1024 * 1024)){
			Logger2.log(Logger2.INFO, this, "More than 95% of the client file matches with the server and more than 10MB of consecutive non-matching data found." +
			 "Aborting block matching for " + fileReadForBlockGeneration.getName());
			return false;
		}
		return true;
	}

	/**
	 * Given a block checksum information, try to find the block on the user's end and record info. accordingly
	 * @param blockLength
	 * @param blockSize
	 * @param matches
	 * @param buffer
	 * @param rollingChecksum
	 * @param fileIndex
	 * @param danglingBytes
	 * @return
	 */
	private boolean tryMatchBlock(int blockLength, int blockSize, Map matches, CircularBuffer buffer, 
    RollingChecksum rollingChecksum, long fileIndex, long danglingBytes){

		int rh = rollingChecksum.getChecksum();
    List matchList = (List)matches.get(new Integer(rh));

    if (matchList != null && hasUnmatchedBlock(matchList)){
      byte[] blockData = buffer.getContents();
      byte[] md5 = DigestUtils.md5Bytes(blockData);
		
      for (int i=0; i < matchList.size(); i++){
        // Only entries still marked unmatched with offset 0 are tried, so each server block is
        // claimed at most once.
        if (((BlockMatch)matchList.get(i)).match == false){ // check only unmatched blocks                    
          if (((BlockMatch)matchList.get(i)).offset == 0){ // check only the first match          
            if (RsyncEngine.arraysEqual(md5, ((BlockMatch)matchList.get(i)).data)){
							// So at this point we know we have a valid match. Update the server and client block indexes
							((BlockMatch)matchList.get(i)).offset = danglingBytes; // The offset is the number of bytes to take out from the client file so as to reuse the matched block
							
							// A match preceded by dangling bytes stays marked unmatched;
							// writeDeltaStream uses that to send the offset bytes before it.
							if (danglingBytes > 0){
								((BlockMatch)matchList.get(i)).match = false;
							}
							else{
                ((BlockMatch)matchList.get(i)).match = true; // mark this as matched but maintain 'offset' as 0
              }
              int serverBlockIndex = ((BlockMatch)matchList.get(i)).serverIndex; 							
							int clientBlockIndex;

							// A shorter tail block lies after the last full block
              if (blockSize != blockLength){
								// A tail block lies after the last full one. For example,
								// fileIndex 2499 with blockSize 1000 gives index 2.
								clientBlockIndex = (int)((1 + fileIndex) / blockSize);
							}
							else{
								// For example, fileIndex 1999 with blockLength 1000 gives (2000 /
								// 1000) - 1 = 1.
								clientBlockIndex = (int)((1 + fileIndex) / blockLength) - 1;
							}
              ((BlockMatch)matchList.get(i)).clientIndex = clientBlockIndex;

							long startingByteLocationOnClient = (fileIndex - blockLength + 1);
							if (startingByteLocationOnClient < 0) startingByteLocationOnClient = 0;
              ((BlockMatch)matchList.get(i)).startsAt    = startingByteLocationOnClient; // Keeping track of the starting position of each match
							((BlockMatch)matchList.get(i)).length      = blockLength;
              
							if (Logger2.isDebugEnabled(this)){
								Logger2.log(Logger2.DEBUG, this, "Server Block: " + serverBlockIndex + ", clientBlockIndex = " + clientBlockIndex + ", startingByteLocationOnClient = " + startingByteLocationOnClient + ", blockLenght = " + blockLength);
							}
              buffer.clear();				
              return true;
            }
          }
        }
      }      
    }
		return false;
	}//end method

	/**
	 * Throws the given throwable without declaring it.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// Unchecked cast erased at runtime, so any Throwable escapes without being declared; the
		// return type only lets callers write "throw".
		throw (T) thrown;
	}
		
}//end class
