package com.velronia.commons.synamerge;
import b.ProgressListener;

import com.velronia.ajaxfe.netutil.RegexUtil;
import com.velronia.ajaxfe.netutil.NewCustomerHolder;
import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.FileCipher;
import com.velronia.commons.util.logging.LoggingFW;

import lombok.SneakyThrows;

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
* 
* Utility methods for computing block checksums of a file, matching blocks between two files
* and writing and applying the resulting block instructions. 
* 
*/
public final class ChecksumUtils {
	
	private NewCustomerHolder context = null;
	private boolean adlerZeroExhausted = false;	// True when we've attempted to look for free blocks that match the adler of 0 to no avail 
	
	/**
	 * Given the MD5 signature of the block on the server, this method tries to find that signature 
	 * in the array we built on the client. 
	 * @param array1
	 * @param array2
	 * @return
	 */
	private static boolean arraysEqual(byte [] array1, byte [] array2) {
		// MD5 digests differing in length are never equal. Otherwise the arrays are compared byte
		// by byte.
		if ( array1.length != array2.length) 
			return false;
		for (int i=0; i < array1.length; i++) {
			if ( array1[i] != array2[i] ) 
				return false;
		}
		return true;
	}
	
	/**
	 * Given the file and block size, it computes the checksum of each block.  
	 * @param file
	 * @param blockSize
	 * @return
	 */
	public final ChecksumBlock [] computeChecksums(File file, int blockSize) {
		int numberOfBlocks;
		long length;

		length = file.length();
		// A partial last block counts as a block: 2500 bytes at blockSize 1000 gives 3.
		numberOfBlocks = (length % blockSize == 0) ? (int)(length / blockSize) : (int)(length / blockSize) + 1;
		
		return writeChecksums(new ByteArrayOutputStream(numberOfBlocks * (4+16)), file, blockSize);
	}

	/**
	 * Given an output stream, an input file and block size, this method writes the checksums of its blocks 
	 * on to the output stream.   
	 * @param os				- Output stream where checksums are written to for each block
	 * @param file				- Computes the checksum of each block in this file
	 * @param blockSize			- Size of the block
	 * 
	 * @return The checksums computed by this method
	 */
	@SneakyThrows
	public final ChecksumBlock [] writeChecksums(OutputStream os, File file, int blockSize) {
		// Stream layout: a 4-byte block count, then 4 bytes of adler and 16 bytes of MD5 per
		// block. A 2500-byte file with blockSize 1000 writes 4 + 3 * 20 = 64 bytes. An empty file
		// writes only a count of 0 and returns an empty array.
		ChecksumBlock[] r;
		int  blockNo, i, offset, numberOfBlocks;
		InputStream is;
		long  length;
		AdlerCheckSum adlerChecksum;
		byte [] md5Checksum = null, buffer;
		MessageDigest md;

		length = file.length();
		numberOfBlocks = (length % blockSize == 0) ? (int)(length / blockSize) : (int)(length / blockSize) + 1;
		
		// At the start of this block, the stream will contain the number of blocks so that when the client 
		// is reading the stream, it knows exactly how many block MD5 signatures to read without
		// risking the presence of false end of stream.   
		os.write(RegexUtil.intToBytes(numberOfBlocks));			
		
		r = new ChecksumBlock[numberOfBlocks];
		for( i=0; i < r.length; i++) 
			r[i] = new ChecksumBlock();

		is = new FileInputStream(file);
	
		buffer = new byte[blockSize];		
		adlerChecksum = new AdlerCheckSum();

		try { md = MessageDigest.getInstance("MD5"); } 
		catch (NoSuchAlgorithmException e) {
			LoggingFW.log( LoggingFW.WARN, this, "MD5 algorithm was NOT found, which is weird.");
			md = null;
		}
		
		blockNo = 0;
		try {
			while( true)  {
				if ( (offset = is.read(buffer)) == -1) 
					return r;

				// The last block is copied into an exact-length array, so its adler and MD5 cover
				// only real bytes. The loop then ends after this block.
				if ( offset < blockSize) {	// The last block may be shorter than blockSize
					byte [] temp = new byte[offset];
					System.arraycopy(buffer, 0, temp, 0, temp.length);
					buffer = temp;					
				}
					
				adlerChecksum.reset();
				adlerChecksum.update(buffer, 0, buffer.length);
				r[blockNo].adlerChecksum = adlerChecksum.getValue();
				
				// Write the signature on the bus
				os.write(RegexUtil.intToBytes(r[blockNo].adlerChecksum));
				
				md.reset(); md.update(buffer); 
				md5Checksum = md.digest();

				// Write the signature on the bus
				os.write(md5Checksum);				
				System.arraycopy(md5Checksum, 0, r[blockNo].md5Checksum, 0, 16);
				blockNo++;
				
				if ( offset < blockSize) 
					break;
			}

		} catch( IOException io) {
			throw io;
		} finally {
			is.close();
		}
		return r;
	}

	/**
	 * Returns a list of the SyncBlock objects held in the lists of the map, sorted.
	 * @param map	- Map whose contents should be sorted and returned; must contain List(s)
	 * @param boh	- Unused 
	 * @return List	- Sorted list of SyncBlock objects
	 */
	public static List sortedHolders(Map map, byte boh) {
		Iterator i = map.values().iterator();
		List sortedHolders, temp;
		int j;
		
		sortedHolders = new ArrayList(100);
		// All lists in the map are flattened into one list. Collections.sort needs every SyncBlock
		// to be mutually comparable.
		while( i.hasNext() ) {
			temp = (List) i.next();
			for( j=0; j < temp.size(); j++) {
				SyncBlock b = (SyncBlock) temp.get(j);
				sortedHolders.add(b);
			}  
		}
		Collections.sort(sortedHolders); 
		return sortedHolders;
	}
	
	/**  
	 * The checksum array computed by the ChecksumUtils should be placed in a map so that 
	 * the lookup (for whether the adler digest is present on the hashmap) shall be fast. There
	 * can be tens of thousands of checksums on the client side depending on the file size and
	 * and thus a linear search for finding the signature on the map shall be extremely slow.  
	 * @param digests
	 * @return
	 */
	public final Map indexByAdler(ChecksumBlock[] digests ) {
		List temp;
		HashMap map;
		
		// Initial capacity is 90% of the number of blocks once there are 100 or more blocks.
		int i, capacity = (digests.length < 100) ? digests.length 
														: digests.length * 90 / 100;
		
		map = new HashMap(capacity);
		for( i=0; i < digests.length; i++) {

			SyncBlock p , b;

			b = new SyncBlock(); 
			b.serverBlockIndex = i; 
			b.digest = digests[i].md5Checksum;
				
			p = b;
			
			// Different blocks can share an adler value, so each key holds a list. MD5 decides
			// between the blocks in that list.
			temp = (List) map.get(new Integer(digests[i].adlerChecksum));
			if( temp == null) {
				temp = new ArrayList(10);
				map.put(new Integer(digests[i].adlerChecksum), temp);
			}				
			temp.add(p);		
		}

		return map;
	}
	
	/**
	 * Compute the size of the block depending on the biggest of source and target file size.
	 * @param sourceFileSize	
	 * @param targetFileSize
	 * @return blockSize
	 */
	public static int computeBlockSize( long sourceFileSize, long targetFileSize) {
		long biggestFileSize;
		biggestFileSize = sourceFileSize > targetFileSize ? sourceFileSize : targetFileSize;
		int maxBlockArraySize = Integer.parseInt( System.getProperty( "max.rsync.block.array.size", "65000"));
		// Blocks stay at 1000 bytes until the larger file exceeds maxBlockArraySize thousand
		// bytes. After that the block count stays near maxBlockArraySize. With the default 65000,
		// a 130,000,000-byte file gets blocks of 2000.
		if (biggestFileSize < (maxBlockArraySize * 1000) )
			return 1000;
		return (int) (biggestFileSize / maxBlockArraySize);
		
	}
	
	private long findLastMatchedOffset( List mapping, List mdindex) {
		// The mapping is walked from the end, and the result is the byte just after the last
		// placed block (startsAt + length). It returns -1 when no entry is placed or none has a
		// start of 0 or more.
		for( int i=mapping.size()-1; i >= 0; i-- ) {
			if ( ((Integer) mapping.get(i)).intValue() >= 0 ) {
				int temp;
				long r;
				
				temp = ((Integer) mapping.get(i)).intValue();
				
				if( temp < mdindex.size() ) {
					if( (r = ((SyncBlock)mdindex.get(temp)).startsAt) >= 0 )
						return r + ((SyncBlock)mdindex.get(temp)).length;
				} else {
					LoggingFW.log( LoggingFW.WARN, this, "Server block index is greater than size of the " +
							"holder array containing MD5AndIndexHolder objects.");
				}
			}
		}
		return -1;		
	}
	
	/**
	 * Reads the number of blocks followed by the adler-32 and MD5 checksums of each block from
	 * the input stream into an array and returns it back to the caller.
	 * 
	 * @param is
	 * @return
	 */
	public final ChecksumBlock [] readChecksums(InputStream is) {
		ChecksumBlock [] r;
		int blockNo, i, j, _adler;
		int numberOfBlocks = 0, numberOfBlocksRead = 0;
		byte [] md5Bytes = new byte[16];
		
		try {
			// At the start of this block, the stream will contain the number of blocks so that when the server 
			// is reading the stream, it knows exactly how many block MD5 signatures to read without
			// risking the presence of false end of stream.
			numberOfBlocks = readInt(is);
			// A negative count cannot be valid. Failures are logged and return null, not thrown,
			// so callers must check for null.
			if( numberOfBlocks < 0)
				throw new VelroniaException("Invalid number of blocks: " + numberOfBlocks);
			List blocks = new ArrayList();

			blockNo = 0;
			while( blockNo < numberOfBlocks )  {
				ChecksumBlock block = new ChecksumBlock();
				
				_adler = readInt(is);
				block.adlerChecksum = _adler;									// When read, this header contains the adler-32 digest of the block "blockNo"

				for( j=0; j < 16; j++) { 
					if( (_adler = is.read()) == -1)										// When read, this header contains the MD5 digest of the block "blockNo"
						throw new VelroniaException("Expected to read md5 signature but data ended prematurely.");
					md5Bytes[j] = (byte) _adler;	
				}				
				System.arraycopy( md5Bytes, 0, block.md5Checksum, 0, 16);									
				blocks.add(block);
				blockNo++;
				numberOfBlocksRead = blockNo;
			}
			r = (ChecksumBlock[]) blocks.toArray(new ChecksumBlock[blocks.size()]);
			return r;			

		} catch( VelroniaException e) { 
			LoggingFW.log( LoggingFW.ERROR, this, "Error occurred after reading " + numberOfBlocksRead + 
							" blocks. Total blocks " + numberOfBlocks + ". " + e.getMessage(), e);			
			return null; 
		} catch( IOException io) { 
			LoggingFW.log( LoggingFW.ERROR, this, "Error occurred after reading " + numberOfBlocksRead + 
					" blocks. Total blocks " + numberOfBlocks + ". " + io.getMessage(), io);
			return null; 
		}
	}
	
	/**
	 * This method applies the delta onto the blocks present on the server and writes out the 
	 * final file.
	 * @param blockSize      - Size of a block in the original file
	 * @param in             - A stream which contains the block instructions and data
	 * @param randomFile     - The original file
	 * @param out            - A stream which will receive the new content; Destination stream
	 * @param updater        - Optional listener notified on every iteration
	 */
	public final long applyDelta(int blockSize, InputStream in, RandomAccessFile randomFile, OutputStream out, 
									ProgressListener updater) 
			throws VelroniaException, IOException {
		int insertionPoint, oldBlock, newBlock, iteration = 1;
		long dataLength, totalBytesExpected = 0;

		// Records are read in the order writeBlockInstruction writes them: three 4-byte ints, then
		// an 8-byte length, then the data. The stream must already be past the 8-byte modification
		// time that writeDelta writes first.
		while( true ) {

			if( updater != null)
				updater.onProgress(iteration);	// Let listener know the current iteration

			iteration++;
			
			oldBlock = readInt(in);
			// readInt returns -2000 at end of stream, so the loop stops only when the input ends
			// at a record boundary.
			if( oldBlock == -2000)
				break;
			
			newBlock = readInt(in);				
			if( oldBlock == -2000)
				break;
			
			insertionPoint = readInt(in);
			if( oldBlock == -2000)
				break;

			dataLength = readLong(in);
			totalBytesExpected += dataLength + 12;
			LoggingFW.log( LoggingFW.DEBUG, "ChecksumUtils", "Original block number = " + oldBlock + ", new block number = " + newBlock +
					", insertion point = " + insertionPoint + ", dataLength = " + dataLength);
			
			if( insertionPoint == 1 || insertionPoint == 2) {
				
				// 1 - Insert received data before the data block referenced by the specified oldData
				// 2 - Replace the data block referenced by the old Data with the received data 
			
				copyStream(in, out, dataLength); 
				
				if( newBlock >= 0 ) { // Else this block in the original file has been deleted
					// The multiplication is done in long because block 3,000,000 times 1000 is
					// larger than an int can hold.
					long position = (long) newBlock * blockSize;
					if( position < 0L) {
						LoggingFW.log( LoggingFW.WARN, this, "File position is invalid. Block number " + newBlock + 
								", block size = " + blockSize);
						continue;
					}
					randomFile.seek(position);
					copyFromFile(randomFile, out, blockSize);
				}
			}
			else {
				// Instruction 3 copies only the received data. Any other value, including 4,
				// copies nothing.
				switch( insertionPoint) {
			
					case 3:
						// 3 - Insert the received data after the data block 
						copyStream(in, out, dataLength);
						break;
				}
			}
		}
		out.flush();
		return totalBytesExpected;
	}
	
	private static void copyStream( InputStream in, OutputStream out, long totalBytesToRead) 
				throws VelroniaException, IOException {
		
		for( long i=0; i < totalBytesToRead; i++) {
			int c;
			if( (c = in.read()) == -1) {
				// A length of Long.MAX_VALUE means copy until end of stream, with no error at the
				// end.
				if( totalBytesToRead == Long.MAX_VALUE ) 
					break;
				throw new VelroniaException("The input file ended prematurely on the server's end. Expected data length: " 
						+ totalBytesToRead + ", actual length: " + i);
			}
				
			out.write( c );
		}
		return;
	}
	
	// Copies up to totalBytesToRead bytes (all remaining bytes when -1) and returns the number of bytes copied.
	private long copyFromFile( RandomAccessFile in, OutputStream out, long totalBytesToRead)
			throws IOException {
		
		long totalBytesRead = 0;
		int c, byteSize = 4096;
		byte [] buffer = new byte[byteSize];
		
		// A length of -1 copies everything that remains. Otherwise bytes are copied in 4096-byte
		// chunks: 10000 bytes go as 4096, 4096 and 1808. A short read at end of file stops early.
		if( totalBytesToRead != -1L) {
			while( true) {
				if( (totalBytesRead + byteSize) < totalBytesToRead)
					c = byteSize;
				else
					c = (int)(totalBytesToRead - totalBytesRead);
				
				if( c == 0) break;
				
				if (c < 0) {
					LoggingFW.log( LoggingFW.WARN, this, "Number of bytes left to read is in negative." 
							+ " Total bytes needed to be read = , read so far = " + totalBytesRead + ", " +
							"byte left to be read = " + c);
				}
				
				if( (c = in.read(buffer, 0, c)) == -1)
					break;
				
				out.write( buffer, 0, c );
				totalBytesRead += c;
			}
				
		} else {
			while( true) {
				if( (c = in.read(buffer)) == -1)
					break;

				out.write( buffer, 0, c );
				totalBytesRead += c;
			}
		}
		
		return totalBytesRead;
	}
	
	public static int readInt( InputStream  in) throws IOException {
		int c;
		byte [] bytes = new byte[4];
		for( int i=0; i < bytes.length; i++) {
			if(( c = in.read()) == -1) {
				// End of stream is reported as -2000, not as an exception, so a stored value of
				// -2000 cannot be told apart from end of stream. Bytes are big-endian: 00 00 01 02
				// gives 258.
				return -2000;
			}
			bytes[i] = (byte)c;
		}
		return  (((0xFF & bytes[0]) << 24 ) |
	            ((0xFF & bytes[1] )    << 16) |
	            ((0xFF & bytes[2] )    << 8 ) |
	            (0xFF & bytes[3])    );	
	}

	public static long readLong( InputStream in) 
			throws VelroniaException, IOException {
		int c;
		byte [] bytes = new byte[8];
		for( int i=0; i < bytes.length; i++) {
			if(( c = in.read()) == -1)
				throw new VelroniaException("EOF reached.");
			bytes[i] = (byte)c;
		}
		
		return  (((long) (0xFF & bytes[0]) << 56 ) |
	            ((long) (0xFF & bytes[1] )    << 48) |
	            ((long) (0xFF & bytes[2] )    << 40 ) |
	            ((long) (0xFF & bytes[3] )    << 32 ) |
	            ((long) (0xFF & bytes[4] )    << 24 ) |
	            ((long) (0xFF & bytes[5] )    << 16 ) |
	            ((long) (0xFF & bytes[6] )    << 8 ) |
	            (long)  (0xFF & bytes[7])     );		
	}
	
	/**
	 * This puts every holder back in the unmatched state so the map can be scanned again. length 0
	 * lets hasUnmatchedHolder treat the holder as free, and clientBlockIndex -2 fails the checks
	 * for 0 or more in writeDelta.
	 */
	public static void resetHolders( Map blocksOfHolders) {
		Iterator i = blocksOfHolders.values().iterator();
		List temp;
		SyncBlock value;
		while( i.hasNext() ) {
			temp = (List) i.next();
			for( int h=0; h < temp.size(); h++) {
				value = (SyncBlock) temp.get(h);
				value.match = false;
				value.startsAt = -1;
				value.length = 0;
				value.clientBlockIndex = -2;				
			} 
		}
	}
	
	private boolean matchBlock( int dataLength, int blockSize, Map adlerMap, CircularByteBuffer window, 
									AdlerCheckSum checsum, long tempRAFPointer, long nonMatchingStartPosition) {
		
		boolean foundBlock = false;
		List valuesList;
		int adler = checsum.getValue();
		// Once every holder under adler 0 has been used, windows that sum to 0 skip the map lookup
		// and the MD5 step. This matters for long runs of zero bytes. The flag is cleared at the
		// start of each scanForMatches.
		if( adler == 0 && adlerZeroExhausted) {
			return false;
		}
		if( (valuesList = (List) adlerMap.get(new Integer(adler))) != null) {
			boolean freeHolder = hasUnmatchedHolder(valuesList);
			if ( adler == 0 && !freeHolder ) {
				adlerZeroExhausted = true;						
				LoggingFW.log( LoggingFW.INFO, "ChecksumUtils", "Adler zero has been exhausted. Holder size: " + valuesList.size());
			}
			if( freeHolder) {
				byte[] digest = FileCipher.md5Bytes(window.toArray());
				
				for( int h = 0; h < valuesList.size(); h++) {

					if( ((SyncBlock)valuesList.get(h)).match == false
								&& ((SyncBlock)valuesList.get(h)).base == 0) {
						
						// base keeps how many consecutive unmatched positions came right before
						// this block. writeDelta later sends exactly that many bytes in front of
						// it. The block counts as a clean match only when base is 0.
						if( arraysEqual( digest, ((SyncBlock)valuesList.get(h)).digest)  ) {
							// The MD5 digest matched as well.
							((SyncBlock)valuesList.get(h)).base = nonMatchingStartPosition;
								 
							// Marked as matching only when no non-matching data precedes the block.
							if( nonMatchingStartPosition > 0) 
								((SyncBlock)valuesList.get(h)).match = false;
							else
								((SyncBlock)valuesList.get(h)).match = true;
							
							int serverBlockIndex = ((SyncBlock)valuesList.get(h)).serverBlockIndex;
							int clientBlockIndex;
							// The window's last byte sits at tempRAFPointer, so tempRAFPointer + 1
							// bytes have been read. A full window maps to the block it fills: with
							// blockSize 1000 and the last byte at 1999, (1999 + 1) / 1000 - 1 = 1.
							// A shorter tail window maps to the block it runs into, for example a
							// tail ending at byte 2499 gives 2500 / 1000 = 2.
							if( blockSize != dataLength) { 
								clientBlockIndex = (int)((tempRAFPointer + 1L) / blockSize);
							}
							else {
								// -1 targets the block itself as opposed to the block after it.
								clientBlockIndex = (int)((tempRAFPointer + 1L) / dataLength) - 1; 
							}	
							((SyncBlock)valuesList.get(h)).clientBlockIndex = clientBlockIndex;
							// This is the first byte of the window, for example 1999 - 1000 + 1 =
							// 1000. It is clamped at 0 so that a short tail window never gets a
							// negative start.
							long startingByteLocationOnClient = tempRAFPointer - dataLength + 1L;
							if( startingByteLocationOnClient < 0L)
								startingByteLocationOnClient = 0L;
							((SyncBlock)valuesList.get(h)).startsAt = startingByteLocationOnClient;
							((SyncBlock)valuesList.get(h)).length = dataLength;
								
							if (LoggingFW.isDebugEnabled("ChecksumUtils"))
								LoggingFW.log( LoggingFW.DEBUG, "ChecksumUtils", "Server Block: " + serverBlockIndex 
										+ ", clientBlockIndex = " +  clientBlockIndex + ", startingByteLocationOnClient = " 
										+ startingByteLocationOnClient + ", blockLenght = " + dataLength);									

							// Because the window is cleared, the next match needs blockSize fresh
							// bytes, so matched client blocks never overlap.
							foundBlock = true;
							
							// Clear the rolling window after a match
							window.reset();								
							break;
						}	
					}
				}
			}
		}
		return foundBlock;
	}
	
	/**
	 * Scan the client's file for any blocks that exist on the server and return the number of "hits" on to
	 * the caller. 
	 * */
	public final int scanForMatches(File fromFile, Map mdindices, int blockSize, NewCustomerHolder c, int totalBlocksOnServer, 
										boolean minimumBlocks, boolean windowsClient) throws IOException {
		byte[] buffer;
	    int singleByteRead, totalMatchesFound;
		long tempRAFPointer, nonMatchingStartPosition;
		
		FileInputStream fis = new FileInputStream(fromFile);
		BufferedInputStream bis = new BufferedInputStream(fis);
		AdlerCheckSum adlerChecksum;	
		
		buffer = new byte[blockSize];
		for( int i=0; i < buffer.length; i++) {
			// A file shorter than one block cannot contain a whole server block, so it reports no
			// matches.
			if( (singleByteRead = bis.read()) == -1) {
				fis.close(); bis.close();
				return 0;			
			}
			buffer[i] = (byte) singleByteRead;		
		}
	
		// This counts the bytes read so far, so tempRAFPointer - 1 is the index of the window's
		// last byte.
		tempRAFPointer = buffer.length;			
		long fileLength = fromFile.length();
		CircularByteBuffer window;
		try {
			window = new CircularByteBuffer(blockSize, buffer);
		} catch (InvalidInputException e) {
			LoggingFW.log( 1, this, e.getMessage(), e);
			bis.close();
			return 0;
		}

		int tempOffset = 0, dataLength;
		totalMatchesFound = 0;
		adlerChecksum = new AdlerCheckSum();
		/*
		 * A window of blockSize bytes is rolled over the file one byte at a time. The adler digest
		 * of the window is looked up in the map and candidates are confirmed with the MD5 digest.
		 */	
		// nonMatchingStartPosition counts the consecutive positions that did not match since the last match.
		nonMatchingStartPosition = 0;
		adlerChecksum.update( buffer, 0, buffer.length);
		
		adlerZeroExhausted = false;
		
		while( true) {
			
			dataLength = window.size();
			if( dataLength == blockSize) {
				if( matchBlock( dataLength, blockSize, mdindices, window, adlerChecksum, tempRAFPointer - 1L,
						nonMatchingStartPosition) ) {
					totalMatchesFound += 1;
					// nonMatchingStartPosition grows by one for each byte offset that fails, not
					// for each block, and goes back to 0 after a match.
					nonMatchingStartPosition = 0;
				} else {
					if( dataLength >= blockSize) {
						nonMatchingStartPosition++;
					}					
				}
			}
			
			// At end of file, any bytes left in the window get one last attempt, so a shorter
			// final block can still match.
			if( (singleByteRead = bis.read()) == -1) {
				if( window.size() != 0) {
					adlerChecksum.update( window.toArray(), 0 , window.toArray().length);
					
					if( matchBlock( window.size(), blockSize, mdindices, window, adlerChecksum, tempRAFPointer - 1L, 
									nonMatchingStartPosition) )
						totalMatchesFound += 1;	
					
				}
				break;
			}
		
			tempOffset = singleByteRead;								
			tempRAFPointer += 1;
			
			// Adds a new byte in the tail and drops the starting byte automatically if size 
			// of window is >= maximum size.
			window.append( (byte)tempOffset);

			adlerChecksum.update( (byte)tempOffset);												
								
			// Every megabyte, decide whether further matching is worthwhile
			if( tempRAFPointer % (1024 * 1024) == 0) {
				long totalBytesOnDisk;
				// This stops the scan when the server has no blocks, and it also keeps the
				// percentage below from dividing by zero.
				if ( totalBlocksOnServer == 0) {
					break;
				}
				else if( (totalBytesOnDisk = fromFile.length()) < 100 * 1024 * 1024 || System.getProperty("use.smart.rsync",
						"true").equals("false") ) 
					continue;
				// Both values are percentages. For example, 300 MiB of unmatched positions in a
				// 500 MiB file gives 60, which is above the default 50 and stops the scan.
				int matchState = totalMatchesFound * 100 / totalBlocksOnServer;
				long unexploredDataLength = nonMatchingStartPosition * 100L / fromFile.length();
				
				if (LoggingFW.isDebugEnabled(this) ) {
					LoggingFW.log( LoggingFW.DEBUG, "ChecksumUtils", 
									"TBOS: " + totalBlocksOnServer + ", MC: " + totalMatchesFound + ", BS: " + blockSize +
									", NDB: " + nonMatchingStartPosition + ", PMSF: " + matchState + ", DP: " + unexploredDataLength);					
				}
					
				int MAX_THRESHOLD_MEGABYTES = Integer.parseInt( System.getProperty("max.disk.threshold.smart.matching", "6000"));
				int MAX_THRESHOLD_PERCENTAGE = Integer.parseInt( System.getProperty("max.dangling.threshold.smart.matching", "50"));
				// Either limit ends the scan early. Blocks that were not matched are then sent as
				// data, not located.
				if( unexploredDataLength > MAX_THRESHOLD_PERCENTAGE || nonMatchingStartPosition > (long)1024 * (long)1024 * MAX_THRESHOLD_MEGABYTES ) {
					LoggingFW.log( LoggingFW.INFO, this, "More than " + MAX_THRESHOLD_PERCENTAGE + "% or " 
										+ MAX_THRESHOLD_MEGABYTES + "MB of consecutive non-matching blocks found. " +
										"Aborting block matching for " + fromFile.getName() + ". DP = " 
										+ unexploredDataLength + ", NDB = " + nonMatchingStartPosition);
					break;
				}
				
				if (matchState > 95 && nonMatchingStartPosition > (long)1024 * (long)1024 * MAX_THRESHOLD_MEGABYTES ) {
					LoggingFW.log( LoggingFW.INFO, this, "More than 95% of the client file matches with the server and " +
							"more than 1.5GB of consecutive non-matching data found." +
							"Aborting block matching for " + fromFile.getName());
					break;
				}
			}			
		}

		bis.close();
		return totalMatchesFound;					
	}

	/**
	 * Writes the block instructions and data for deltaFile, based on the given blocks, into newFile.
	 * @param deltaFile
	 * @param newFile
	 * @throws IOException
	 */
	public final void generateDelta(File deltaFile, File newFile, Map adler2MD5Map, List md5Blocks, int blockSize, OutputStream initialProgressListener) 
			throws IOException {
		
		FileOutputStream fos = new FileOutputStream(newFile, false);
		RandomAccessFile original = new RandomAccessFile(deltaFile, "r");
		BufferedOutputStream bos = new BufferedOutputStream(fos);
		
		writeDelta( deltaFile.lastModified(), original, bos, md5Blocks, deltaFile.length(), null);
		
		// bos is closed before fos so its buffered bytes reach the file.
		original.close(); bos.close(); fos.close();				
		return;
	}
	
	private long writeDelta( long lastModified, RandomAccessFile dataSource, OutputStream bos, List blocksOfHolders,  long fileSize, OutputStream initialProgressListener) 
			throws IOException {
		
		long index, dataLength, totalBytesSent = 0;

		// The blocks may be overlapping and/or random. Build a mapping of client blocks
		// to server blocks first.
		bos.write( RegexUtil.longToBytes(lastModified));	

		ChecksumUtils checksum = this;
		List currentClientBlockToServerMapping = new ArrayList(blocksOfHolders.size());
		for( int i=0; i < blocksOfHolders.size(); i++) 
			currentClientBlockToServerMapping.add(new Integer(-1));	// Provide default value

		for( int i=0; i < blocksOfHolders.size(); i++) {
			
			int oldClientBlockIndex = ((SyncBlock)blocksOfHolders.get(i)).clientBlockIndex;
			int oldServerBlockIndex = ((SyncBlock)blocksOfHolders.get(i)).serverBlockIndex;
			
			// The mapping list is grown up to the client block index, with -1 in the gaps. For
			// example, with size 3 and clientBlockIndex 5, indexes 3 and 4 get -1 and index 5 gets
			// the server block.
			if( ((SyncBlock)blocksOfHolders.get(i)).clientBlockIndex >= currentClientBlockToServerMapping.size()) {
				
				// New file is much larger in size so it might mean extending the total number of
				// blocks by more than 1
				int numberOfBlocksToGrow = ((SyncBlock)blocksOfHolders.get(i)).clientBlockIndex - 
										currentClientBlockToServerMapping.size() + 1;
				for( int j=0; j < numberOfBlocksToGrow; j++) {
					if( currentClientBlockToServerMapping.size() == ((SyncBlock)blocksOfHolders.get(i)).clientBlockIndex)
						currentClientBlockToServerMapping.add(new Integer(((SyncBlock)blocksOfHolders.get(i)).serverBlockIndex));
					else
						currentClientBlockToServerMapping.add(new Integer(-1));
				}					
				LoggingFW.log( LoggingFW.DEBUG, "ChecksumUtils", "The new file on the client is much larger than the " + 
								"server. clientBlockIndex = " + ((SyncBlock)blocksOfHolders.get(i)).clientBlockIndex +
								" and size = " + blocksOfHolders.size());
			} else {

				if(((SyncBlock)blocksOfHolders.get(i)).clientBlockIndex >= 0) // Basic condition; sanity check
					currentClientBlockToServerMapping.set(((SyncBlock)blocksOfHolders.get(i)).clientBlockIndex, 
							new Integer(((SyncBlock)blocksOfHolders.get(i)).serverBlockIndex));


				if( oldClientBlockIndex >= 0
						&& ((Integer) currentClientBlockToServerMapping.get(oldClientBlockIndex)).intValue() != oldServerBlockIndex) {
					// Another block already claimed this client block; only a warning is logged.
					LoggingFW.log( LoggingFW.WARN, checksum, "ALARM, ALARM, ALARM... Inside createClientServerBlockMappings method.");
				}					
			}
		}

		// Each block is sent with one of the following instructions.  
	    /* 1 - Insert received data before the data block referenced by the specified oldData
	       2 - Replace the data block referenced by the old Data with the received data 
           3 - Insert the received data after the data block 
           4 - Delete the data block 
           * 
		 Mapped blocks are always sent with instruction 2; the remaining data at the end of the
		 file is sent with instruction 3.
		 */		
		List mapping = currentClientBlockToServerMapping;
		
		for( int i=0; i < mapping.size(); i++) {
			int temp;
			// Each entry is a server block index that is also used as a position in
			// blocksOfHolders. That works only while position i in that list holds server block i.
			// An entry of -1 marks a client block with no match, and nothing is sent for it here.
			if( (temp = ((Integer) mapping.get(i)).intValue()) >= 0) {

				if((( (SyncBlock)blocksOfHolders.get(temp)).match)
						&& ((SyncBlock)blocksOfHolders.get(temp)).serverBlockIndex ==
							((SyncBlock)blocksOfHolders.get(temp)).clientBlockIndex) {

					long base = ((SyncBlock)blocksOfHolders.get(temp)).base;

					totalBytesSent +=
					writeBlockInstruction( dataSource, bos, ((SyncBlock)blocksOfHolders.get(temp)).serverBlockIndex, // Original block number
							((SyncBlock)blocksOfHolders.get(temp)).serverBlockIndex, // New block number
							2,   // 1 - before, 2 - replace, 3 - after, 4 - delete
							base, initialProgressListener, i);
				}
				else if (((SyncBlock)blocksOfHolders.get(temp)).match) {
					if (((SyncBlock)blocksOfHolders.get(temp)).clientBlockIndex >= 0) {
						long base = ((SyncBlock)blocksOfHolders.get(temp)).base;
						
						totalBytesSent +=
						writeBlockInstruction( dataSource, bos, ((SyncBlock)blocksOfHolders.get(temp)).serverBlockIndex, // Original block number
															temp, // New block number
															2,   // 1 - before, 2 - replace, 3 - after, 4 - delete 
															base, 
															initialProgressListener, i);
					} else {
						LoggingFW.log( LoggingFW.WARN, this, "I should never come here because this case is handled in the next 'else' below.");
					}
				}
				else {
					// Block does not match, so send the non-matching data that precedes it.
					dataSource.seek(((SyncBlock)blocksOfHolders.get(temp)).startsAt - ((SyncBlock)blocksOfHolders.get(temp)).base);
	
					// The seek just above moves back base bytes from startsAt, so only the
					// unmatched bytes before this block are sent. For example, startsAt 5000 and
					// base 200 send bytes 4800 to 4999.
					totalBytesSent +=
					writeBlockInstruction( dataSource, bos, ((SyncBlock)blocksOfHolders.get(temp)).serverBlockIndex, // Original block number
															temp, // New block number
															2,   // 1 - before, 2 - replace, 3 - after, 4 - delete 
															((SyncBlock)blocksOfHolders.get(temp)).base, 
															initialProgressListener, i);
				}							
			}
		}

		// Everything after the end of the last placed block is sent as one trailing instruction 3.
		// If no block was placed, the whole file is sent from offset 0.
		long offset = (index=findLastMatchedOffset(mapping, blocksOfHolders)) == -1 ? 0 : index;
	
		if( offset < fileSize) {

			dataLength = fileSize - offset;

			dataSource.seek(offset);
			totalBytesSent +=
			writeBlockInstruction( dataSource, bos, blocksOfHolders.size(), -1, 3, 
											dataLength, initialProgressListener, mapping.size()); 

		}
		return totalBytesSent;
	}
	

	
	private long writeBlockInstruction( RandomAccessFile dataSource, OutputStream bos, 
				int originalBlock, int newBlock, int action, long totalBytesToWrite, OutputStream initialProgressListener, int iteration) 
					throws IOException {
		
		// Each record starts with a 20-byte header (4 + 4 + 4 + 8), in the order applyDelta reads
		// it.
		bos.write(RegexUtil.intToBytes(originalBlock));				
		bos.write(RegexUtil.intToBytes(newBlock));
		bos.write(RegexUtil.intToBytes(action));
		bos.write(RegexUtil.longToBytes(totalBytesToWrite));			
		
		// Index and block numbers in the progress text are shown starting from 1.
		if( initialProgressListener != null)
			initialProgressListener.write(("Index: " + (iteration + 1) + ", Original block: " + (originalBlock + 1) + 
					", modified block: " + (newBlock + 1) + ", action:" + ( action == 1 ? "BEFORE" : 
						(action == 2 ? "ITSELF" : (action == 3 ? "AFTER" :  (action == 4 ? "DELETE" : "ERROR")))) + ", totalBytesToRead: " +
						totalBytesToWrite + "\r\n").getBytes());
		
		int byteSize = 4096, totalBytesRead = 0, c;
		long totalBytesHandled = 0;
		byte [] buffer = new byte[byteSize];

			while( true) {
				if( (totalBytesHandled + byteSize) < totalBytesToWrite)
					c = byteSize;
				else {
					c = (int) (totalBytesToWrite - totalBytesHandled);
				}
				
				if( c == 0) break;
				
				if( c < 0) {
					LoggingFW.log( LoggingFW.WARN, this, "Number of bytes left to read is in negative." 
							+ " Total bytes needed to be read = , read so far = " + totalBytesHandled + ", " +
							"byte left to be read = " + c);
				}
				
				if( (totalBytesRead = dataSource.read(buffer, 0, c)) == -1)
					break;
				
				bos.write( buffer, 0, totalBytesRead );
				totalBytesHandled += totalBytesRead;
			}
		
		if( totalBytesHandled != totalBytesToWrite)
			LoggingFW.log( LoggingFW.WARN, this, "Unable to read entire block of data. Wanted to read " 
					+ totalBytesToWrite + ", actually read " + totalBytesHandled);
		
		// The return value is the requested length plus the 20-byte header, even when fewer data
		// bytes could be read.
		return totalBytesToWrite + 20;
	}

	// Returns true if any block in the list has not been matched yet (its length is still 0).
	private static boolean hasUnmatchedHolder(List valuesList) {
		for( int i=0; i < valuesList.size(); i++) 
			if( ((SyncBlock)valuesList.get(i)).length == 0)
				return true;
		return false;
	}	
}
