package com.velronia.commons.synamerge;
import b.ProgressListener;

import com.velronia.circular.ProgressReporter;
import com.velronia.ajaxfe.netutil.RegexUtil;
import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.FileCipher;
import com.velronia.commons.util.logging.LoggingFW;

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

public final class RsyncDelta {
	
	private ProgressReporter status = null;

	/**
	 * Sets the holder that keeps the progress of the next findMatches call.
	 */
	public final void setStatus(ProgressReporter status) {
		this.status = status;
	}
	
	
	 /**
 	 * Compares two byte arrays and responds with true if they both have the same content
 	 * @param a1 - First byte array
 	 * @param a2 - Second byte array
 	 * @return true if both arrays are equal
	 */
	private static boolean arraysEqual(byte[] a1, byte[] a2) {
		if(a1.length != a2.length) {
			return false;
		}
		for(int i = 0; i < a1.length; i++) {
			if(a1[i] != a2[i]) return false;
		}
		return true;
	}
	
	
	
	/**
	 * Calculates server side checksum.
	 * @param file The file to be read from
	 * @param bufferSize Can be any non-zero value
	 * @return Array containing ChecksumBlock objects
	 * @throws IOException
	 */
	public final ChecksumBlock[] computeChecksums(File file, int bufferSize) throws IOException {
		// Block count is rounded up so a trailing partial block gets its own entry; with a 2500
		// byte file and a block size of 1000 this gives 3 blocks and an initial capacity of 60
		// bytes.
		int numberOfBlocksExpected = ceilDiv(file.length(), bufferSize);
		ByteArrayOutputStream baos = new ByteArrayOutputStream(numberOfBlocksExpected * 20);	// MD5's digest is 16 bytes long and adler CHK would be 4 bytes long 
		return writeChecksums(baos, file, bufferSize);
	}
	
	
	
	/**
	 * Calculates server side checksum.
	 * @param os The stream to write checksums into
	 * @param file The file to read from
	 * @param bufferSize represents the block size
	 * @return Array containing ChecksumBlock objects
	 * @throws IOException
	 */
	public final ChecksumBlock[] writeChecksums(OutputStream os, File file, int bufferSize) throws IOException {
		// The count is written first so the reader knows how many 20 byte records follow: 4 bytes
		// of Adler checksum, then 16 bytes of MD5.
		int numberOfBlocksExpected = ceilDiv(file.length(), bufferSize);
		
		// Write total number of blocks to the output stream
		os.write(RegexUtil.intToBytes(numberOfBlocksExpected));
		
		// Every slot is pre-filled, so for a zero-length file the returned array is empty and only
		// the count of 0 is written.
		ChecksumBlock [] checksumBlocks = new ChecksumBlock[numberOfBlocksExpected];
		for(int i = 0; i < numberOfBlocksExpected; i ++) {
			checksumBlocks[i] = new ChecksumBlock();
		}

		FileInputStream fis = new FileInputStream(file);
		
		byte[] data = new byte[bufferSize];
		AdlerCheckSum adlerCheckSum = new AdlerCheckSum();
		MessageDigest md5 = null;
		try {
			md5 = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e1) {
			LoggingFW.log(LoggingFW.WARN, this, "MD5 algorithm was NOT found, which is weird.");
		}
		int i = 0; // block index
		int bytesRead;
		// Each pass reads at most one block; a short read is treated as the end of the file.
		while ( (bytesRead = fis.read(data)) != -1 ) {
			// The buffer is shrunk to the bytes actually read, because the MD5 below is taken over
			// the whole array; otherwise stale bytes from the previous block would change the
			// digest.
			if(bytesRead < bufferSize) {
				// Read less than desired; to keep the size of the array the same as number of bytes read, create a copy.
				byte [] b1 = new byte[bytesRead];
				System.arraycopy(data, 0, b1, 0, bytesRead);
				data = b1;	// data now holds only data[0..bytesRead - 1]
			}
			
			adlerCheckSum.reset();
			adlerCheckSum.update(data, 0, bytesRead);
			int adlerCS = adlerCheckSum.getValue();
			os.write(RegexUtil.intToBytes(adlerCS));	// This is adler checksum
			
			// Save the adler checksum in the active object as well
			checksumBlocks[i].adlerChecksum = adlerCS;
			
			md5.reset();
			md5.update(data);
			byte [] md5Value = md5.digest();		// returns md5 digest
			
			// Write MD5 digest to the output stream
			os.write(md5Value);
			
			// Save MD5 value in the active object
			System.arraycopy(md5Value, 0, checksumBlocks[i].md5Checksum, 0, 16);
			i++;
			
			// A short read ends the loop, so a partial block can only ever be the last entry.
			if(bytesRead < bufferSize) {
				break;
			}
		}
		fis.close();
		
		return checksumBlocks;
	}
	
	
	
	/**
	 * This method takes in a map containing Lists of SyncBlock objects and converts it to a sorted flat list.
	 * @param hm HashMap containing lists of BlockMatchEntries.
	 * @param type Not used at all
	 * @return List of SyncBlock objects
	 */
	public static List flattenAndSort(Map hm, byte type) {
		// Entries from every Adler bucket are merged into one list; the sort order comes from
		// SyncBlock's natural ordering.
		Iterator it = hm.values().iterator();
		List alMain = new ArrayList(100);
		while(it.hasNext()) {
			List al = (List) it.next();
			for(int i = 0; i < al.size(); i++) {
				alMain.add((SyncBlock)al.get(i));
			}
		}
		Collections.sort(alMain);
		return alMain;
	}
	
	
	
	/**
	 * This method first adds each checksum into its respective bucket. This is stored in a HashMap that has ArrayList as the second element
	 * @param alSeverBlockChecksums Contains server's checksum
	 * @return HashMap with key being the Adler checksum and its value being a List of SyncBlock objects.
	 */
	public final Map indexByChecksum(ChecksumBlock[] alSeverBlockChecksums) {
		int numberOfBlocks = alSeverBlockChecksums.length;
		
		// Buckets are keyed by Adler checksum. Blocks sharing a checksum land in the same list,
		// and their order matches the server block index, so a bucket's first entry has the lowest
		// index.
		HashMap hmBuckets = new HashMap(numberOfBlocks < 100 ? numberOfBlocks : (numberOfBlocks * 90 / 100));	// Initial capacity is 90 percent of the block count
		for(int i = 0; i < numberOfBlocks; i ++) {
			List al = (List) hmBuckets.get(new Integer(alSeverBlockChecksums[i].adlerChecksum));
			
			SyncBlock be = new SyncBlock();
			be.serverBlockIndex = i;
			be.digest = alSeverBlockChecksums[i].md5Checksum;
			
			if(al == null) {
				al = new ArrayList(10);
				hmBuckets.put(new Integer(alSeverBlockChecksums[i].adlerChecksum), al);
			}
			
			al.add(be);
		}
		
		return hmBuckets;
	}
	
	
	
	/**
	 * Determines the Rsync Block Size.
	 * Files smaller than 1000 times the maximum block count (system property max.rsync.block.array.size, 65000 by default)
	 * use a block size of 1000; larger files use the file size divided by the maximum block count.
	 * @param sizeOfClientData Size of client data to be sent for block matching
	 * @param sizeOfServerData Size of server data for which block checksums were obtained
	 * @return block size
	 */
	public static int computeBlockSize(long sizeOfClientData, long sizeOfServerData) {
		// Rsync must use more or less the same block size for server and its client to work properly. 
		long fileSize = sizeOfClientData > sizeOfServerData ? sizeOfClientData : sizeOfServerData;
		
		// Maximum number of blocks
		int MAX_INTEGER = Integer.parseInt(System.getProperty("max.rsync.block.array.size", "65000"));
		
		// Here MAX_INTEGER * 1000 is int arithmetic; with the default 65000 it is 65,000,000
		// bytes. At or above that size the block size grows so that the block count stays near
		// MAX_INTEGER; for example, 130,000,000 / 65000 gives 2000.
		if(fileSize < MAX_INTEGER * 1000) {
			// When divided by 1000, the result will be less than MAX_INTEGER. We will use 1000 as the constant block size for all the smaller files.
			return 1000;
		}
		
		// Dividing by MAX_INTEGER keeps the number of blocks at MAX_INTEGER
		long blockSize = fileSize / MAX_INTEGER;
		// The larger of the two sizes is used so that both sides agree on one block size.
		return (int) blockSize;
	}
	
	
	
	/**
	 * Returns the end offset (startOffset + blockLength) of the highest client block that has a
	 * usable mapping, or -1 when there is none.
	 */
	private long findLastMatchOffset(List clientServerBlockMappings, List alBlockMatchResults) {
		// Walk backwards to find the last client block that has a server mapping
		for(int i = clientServerBlockMappings.size() - 1; i >= 0; i--) {
			if( ((Integer)clientServerBlockMappings.get(i)).intValue() >= 0) {
				int serverBlockIndex = ((Integer)clientServerBlockMappings.get(i)).intValue();
				// A server index outside the result list is logged and skipped, and the scan moves
				// on to earlier client blocks.
				if(serverBlockIndex < alBlockMatchResults.size()) {
					long lastOffsetRead = ((SyncBlock)alBlockMatchResults.get(serverBlockIndex)).startsAt;
					if (lastOffsetRead >= 0) {
						lastOffsetRead += ((SyncBlock)alBlockMatchResults.get(serverBlockIndex)).length;
						return lastOffsetRead;
					}
				} else {
					LoggingFW.log(LoggingFW.WARN, this, "Server block index is greater than size of the holder array containing MD5AndIndexHolder objects.");
				}
				
			}
		}
		return -1;
	}


	
	/**
	 * Rounds a / b up, for example 2500 / 1000 gives 3. Here b must be non-zero, or the modulo
	 * throws ArithmeticException.
	 */
	private static int ceilDiv(long a, int b) {
		if (a % b == 0) {
			// Result of number of blocks is an integer, no approximation needed
			return (int)(a / b);
		}
		return (int)(a / b) + 1;
	}


	
	
	/**
	 * This method reads in checksums from an input stream and generates ChecksumBlock objects.
	 * @param is Input stream to read from
	 * @return Array of ChecksumBlock objects, or null if reading fails
	 */
	public final ChecksumBlock[] readChecksums(InputStream is) {
		
		int totalBlocksExpected = 0;
		int blocksRead = 0;
		
		try {
			// readInt returns -2000 on EOF, so a truncated header fails the negative check and is
			// reported as an invalid block count.
			totalBlocksExpected = readInt(is);
			if(totalBlocksExpected < 0) {
				throw new VelroniaException("Invalid number of blocks: " + totalBlocksExpected);
			}
			// Blocks are collected as they arrive so that memory grows only with the data actually received
			List checksumBlocks = new ArrayList();
			
			// One MD5 scratch buffer is reused for every block; setMd5Checksum is relied on to
			// take its own copy.
			byte []  md5 = new byte[16];
			for(int i = 0; i < totalBlocksExpected; i ++) {
				ChecksumBlock checksumBlock = new ChecksumBlock();
				int adlerChecksum = readInt(is);
				checksumBlock.adlerChecksum = adlerChecksum;
				
				for(int j = 0; j < 16; j++) {
					int blk = is.read();
					if(blk == -1) {
						throw new VelroniaException("Expected to read md5 signature but data ended prematurely.");
					}
					md5[j] = (byte) blk;
				}

				checksumBlock.setMd5Checksum(md5);
				checksumBlocks.add(checksumBlock);
				blocksRead++;
			}
			
			return (ChecksumBlock[]) checksumBlocks.toArray(new ChecksumBlock[checksumBlocks.size()]);

		} catch (VelroniaException e) {
				LoggingFW.log(LoggingFW.ERROR, this, "Error occurred after reading " + blocksRead + " blocks. Total blocks " + totalBlocksExpected + ". " + e.getMessage(), e);
		} catch (IOException e) {
				LoggingFW.log(LoggingFW.ERROR, this, "Error occurred after reading " + blocksRead + " blocks. Total blocks " + totalBlocksExpected + ". " + e.getMessage(), e);
		}
		
		// Any read failure is logged and turned into null, so callers must check for null rather
		// than catch an exception.
		return null;
	}



	/**
	 * Reads block commands from the input stream and rebuilds the file into the output stream.
	 * @return Total number of bytes consumed from the delta
	 */
	public final long applyDelta(int blockSize, InputStream is, RandomAccessFile origFile, OutputStream os, ProgressListener pl) throws VelroniaException, IOException {
		
		int step = 1;
		
		long totalBytes = 0;
		
		// Each command is a 20 byte header: block to copy, target block, copy type (4 bytes each),
		// then an 8 byte data length. The loop stops when readInt reports EOF with -2000.
		while(true) {
			if(pl != null) {
				pl.onProgress(step);
			}
			step++;
			
			int orgBlockNum = readInt(is);
			if(orgBlockNum == -2000) break;
			
			int setBlockNum = readInt(is);
			if(orgBlockNum == -2000) break;
			
			int copyInstructons = readInt(is);
			if(orgBlockNum == -2000) break;
			
			long totalBytesToRead = readLong(is);
			
			// The 12 added here is part of the returned byte total; it is not the 20 byte header
			// size that writeBlockCommand counts.
			totalBytes += totalBytesToRead + 12;
			
			LoggingFW.log(LoggingFW.DEBUG, this, "Original block number = " + orgBlockNum + ", new block number = " + setBlockNum + ", insertion point = " + copyInstructons + ", dataLength = " + totalBytesToRead);
			
			switch(copyInstructons) {
				case 1:	// data from client, before
				case 2:	// data from client, itself
					// Read the data from input stream
					copyBytes(is, os, totalBytesToRead);

					// Set data for the exact block in the last file
					if(setBlockNum >= 0) {
						// The multiplication is done in long so that a large block number times
						// the block size cannot overflow int. A negative position is logged and
						// that command is skipped.
						long fp = (long)setBlockNum * blockSize;
						
						if(fp < 0) {
							LoggingFW.log(LoggingFW.WARN, this, "File position is invalid. Block number " + setBlockNum + ", block size = " + blockSize);
							continue;
						}
						
						origFile.seek(fp);
						copyFromFile(origFile, os, blockSize);
					}
					
					break;
				case 3:	// data from client, after
					copyBytes(is, os, totalBytesToRead);
					
					break;
				// Unknown copy types fall through the switch and are ignored, without consuming
				// their data bytes.
				case 4:	// existing data is kept; nothing to copy
					break;
			}
			
		} // End of while(true)
		os.flush();
		return totalBytes;
	}



	/**
	 * A length of Long.MAX_VALUE means copy until end of stream. Any other length that hits EOF
	 * early throws.
	 */
	private static void copyBytes(InputStream is, OutputStream os, long totalBytesToRead) throws VelroniaException, IOException {
		for(long i = 0; i < totalBytesToRead; i++) {
			
			int b = is.read();
			if(b== -1) {
				// Long.MAX_VALUE means everything till the end of the stream may be read
				if(totalBytesToRead == Long.MAX_VALUE) {
					break;
				}
				
				throw new VelroniaException("The input file ended prematurely on the server's end...");
			}
			os.write(b);
		}
	}



	/**
	 * Copies data from input file and writes it to the output stream. Reading begins right away from the current file
	 * position of the RandomAccessFile object
	 * @param in Source file to read data from
	 * @param out Where to write data
	 * @param maxBytesToRead Number of bytes to read. If value is -1, then method will keep on reading till the EOF is reached
	 * @return Total number of bytes read from the input file
	 * @throws IOException for I/O errors
	 */
	private long copyFromFile(RandomAccessFile in, OutputStream out, long maxBytesToRead) throws IOException {
		long totalBytesRead = 0;
		int bufferSize = 4096;
		
		byte[] data = new byte[bufferSize];
		int bytesRead;
		
		if(maxBytesToRead != -1) {
			// Read in only these many bytes.
			int totalPendingBytes = 0;
			for(;;) {
				// The loop reads in chunks of at most 4096 bytes and trims the last chunk so that
				// exactly maxBytesToRead bytes are copied unless EOF comes first.
				if(totalBytesRead + bufferSize < maxBytesToRead) {
					totalPendingBytes = bufferSize;
				} else {
					totalPendingBytes = (int)(maxBytesToRead - totalBytesRead);
				}
				
				// To exit from this infinite loop
				if(totalPendingBytes == 0) {
					break;
				}
				
				if(totalPendingBytes < 0 ) {
					LoggingFW.log(LoggingFW.WARN, this, "Number of bytes left to read is in negative. Total bytes needed to be read = " + ", read so far = " + totalBytesRead + ", byte left to be read = " + totalPendingBytes);
				}
				
				bytesRead = in.read(data, 0, totalPendingBytes);
				
				if(bytesRead == -1) {
					break;
				}
				out.write(data,0,bytesRead);
				totalBytesRead += bytesRead;
			}
			
		} else {
			// Read entire file till no more data is available
			while((bytesRead=in.read(data)) != -1) {
				out.write(data,0,bytesRead);
				totalBytesRead += bytesRead;
			}
			
		}
		return totalBytesRead;
	}
	

	
	
	/**
	 * On EOF this returns -2000 instead of throwing; callers treat -2000 as end of stream. A real
	 * value of -2000 on the wire cannot be told apart from EOF.
	 */
	public static int readInt(InputStream is) throws IOException {
		byte [] b = new byte[4];
		for(int i = 0; i < 4; i++) {
			int bb = is.read();
			if(bb == -1) {
				return -2000;
			}
			b[i] = (byte) bb;
		}
		return RegexUtil.bytesToInt(b);
	}
	
	
	
	/**
	 * Unlike readInt, EOF here throws, because a missing length means the header is incomplete.
	 */
	public static long readLong(InputStream is) throws VelroniaException, IOException {
		byte [] b = new byte[8];
		for(int i = 0; i < 8; i++) {
			int bb = is.read();
			if(bb == -1) {
				throw new VelroniaException("EOF reached.");
			}
			b[i] = (byte) bb;
		}
		return RegexUtil.bytesToLong(b);
	}
	
	
	
	
	/**
	 * Will try to match checksums in the clientCircularByteBuffer with the one in checksumLookupBuckets. If found, 
	 * it won't try to match further.
	 * @param dataLengthRead Number of bytes in the buffer
	 * @param bufferSize Block size
	 * @param checksumLookupBuckets Server checksums keyed by Adler checksum
	 * @param circularBuffer Current client data
	 * @return Returns true if a match is found, otherwise false.
	 */
	private boolean matchBlock(int dataLengthRead, int bufferSize, Map checksumLookupBuckets, CircularByteBuffer circularBuffer, AdlerCheckSum adler, long bytesReadTillNow, long sequentialNonMatchingBytes) {
		
		// The rolling Adler checksum narrows the search to one bucket; the MD5 comparison is then
		// done only inside that bucket.
		int adlerCheckSum = adler.getValue();
		
		// See if we can match the buffer against a server block
		List alCheckSums = (List) checksumLookupBuckets.get(new Integer(adlerCheckSum));
		if(alCheckSums == null) {
			// There is no record of this Adler checksum on the server
			return false;
			
		} else if(hasZeroLengthBlock(alCheckSums)) {
			
			// Found match in adler checksum, so lets try out MD5 now
			byte [] data = FileCipher.md5Bytes(circularBuffer.toArray());
			
			// Compare MD5 signatures of one block against all blocks from the server
			for(int i = 0; i < alCheckSums.size(); i++ ) {
				// Check if the block is already marked as a match but is already being used
				if(((SyncBlock)alCheckSums.get(i)).match == false && ((SyncBlock)alCheckSums.get(i)).base == 0) {
					
					// See if we have a match on MD5
					if(arraysEqual(data, ((SyncBlock)alCheckSums.get(i)).digest)) {
						((SyncBlock)alCheckSums.get(i)).base = sequentialNonMatchingBytes;
						// Shift records how many non-matching bytes came before this match;
						// pending is set only for a match with no gap.
						if(sequentialNonMatchingBytes > 0) {
							((SyncBlock)alCheckSums.get(i)).match = false;
						} else {
							((SyncBlock)alCheckSums.get(i)).match = true;
						}
						
						int serverBlockIndex = ((SyncBlock)alCheckSums.get(i)).serverBlockIndex;
						int clientBlockIndex;
						// The client block index is derived from the stream position;
						// bytesReadTillNow is the index of the last byte read. For example, with
						// block 1000 and position 1999, a full block gives (2000 / 1000) - 1 = 1.
						if(bufferSize != dataLengthRead) {
							// Partial block at the end of the data
							clientBlockIndex = (int) ((bytesReadTillNow + 1)/ bufferSize);
						} else {
							clientBlockIndex = (int) ((bytesReadTillNow + 1)/ dataLengthRead) - 1;
						}
						
						((SyncBlock)alCheckSums.get(i)).clientBlockIndex = clientBlockIndex;

						// Start of the matched window. For example, position 1999 with length 1000
						// gives 1000. It is clamped at 0.
						long startingByteLocationOnClient = bytesReadTillNow - dataLengthRead + 1;
						if(startingByteLocationOnClient < 0) {
							startingByteLocationOnClient = 0;
						}
						((SyncBlock)alCheckSums.get(i)).startsAt = startingByteLocationOnClient;
						((SyncBlock)alCheckSums.get(i)).length = dataLengthRead;
						
						if(LoggingFW.isDebugEnabled(this)) {
							LoggingFW.log(LoggingFW.DEBUG, this, "Server Block: " + serverBlockIndex + ", clientBlockIndex = " + clientBlockIndex + ", startingByteLocationOnClient = " + startingByteLocationOnClient + ", blockLenght = " + dataLengthRead);
						}
						
						// The window is emptied after a match, so the next match can only start
						// after this block ends.
						circularBuffer.reset();
						return true;
					}
				}
			}
		} else {
			return false;
		}

		return false;
	}



	/**
	 * Despite the name, this returns true when any entry has not been matched yet.
	 */
	private static boolean hasZeroLengthBlock(List alCheckSums) {
		// True if at least one entry still has a block length of 0, i.e. is not matched yet
		boolean atleastAMatchIsPending = false;
		for(int i = 0; i < alCheckSums.size(); i ++ ) {
			if(((SyncBlock)alCheckSums.get(i)).length == 0) {
				atleastAMatchIsPending = true;
				break;
			}
		}
		return atleastAMatchIsPending;
	}



	/**
	 * Will try to match checksums in the clientCircularByteBuffer with the one in checksumLookupBuckets. If found, it won't try to match further.
	 * @return Number of blocks matched
	 */
	public final int findMatches(File sourceFile, Map hmChecksumsFromServer, int bufferSize, com.velronia.circular.ProgressListener listener, int totalBlocksOnServerSide, boolean localFileSystem, boolean statollServer) throws IOException {
		
		FileInputStream fis = new FileInputStream(sourceFile);
		BufferedInputStream is = new BufferedInputStream(fis);
		
		long lastStatus = 0;
		if(status != null) {
			// These setters carry the start time, block size and server block count.
			status.setPartSize(System.currentTimeMillis());
			status.onPartCreated(sourceFile);
			status.setPercent(bufferSize);
			status.setPartIndex(totalBlocksOnServerSide);
		}
		
		// The first full block primes both the window and the checksum. A file shorter than one
		// block returns 0 matches before any matching is tried.
		byte [] data = new byte[bufferSize];
		for(int i = 0; i < bufferSize; i++ ) {
			int b = is.read();
			if(b == -1) {
				fis.close();
				return 0;
			}
			data[i] = (byte) b;
		}
		
		// There are two counters: bytesRead is a zero-based position used for offsets, and
		// bytesReadTillNow is a byte count used for the 1 MB check.
		long bytesReadTillNow = bufferSize;
		final long fileSize = sourceFile.length();
		
		
		CircularByteBuffer clientCircularByteBuffer;
		try {
			clientCircularByteBuffer = new CircularByteBuffer(bufferSize, data);
		} catch (InvalidInputException e) {
			LoggingFW.log(1, this, e.getMessage(), e);
			return 0; // Nothing to match
		}
		

		int totalBlocksMatched = 0;
		
		AdlerCheckSum adlerCheckSum = new AdlerCheckSum();
		adlerCheckSum.update(data, 0, bufferSize);	// data at this point is same as circularBuffer
		long bytesRead = bufferSize - 1;
		long sequentialNonMatchingBytes = 0;
		int blockCount = (int) (fileSize / bufferSize);
		while(true) {
			int dataLengthRead;
			// Matching is only tried on a full window. After a match resets the buffer, it has to
			// refill by bufferSize bytes first.
			if( (dataLengthRead = clientCircularByteBuffer.size()) == bufferSize) {
				if(listener != null) {
					listener.onProgress(blockCount, (int) (bytesReadTillNow / bufferSize));
				}
				if(matchBlock(bufferSize, bufferSize, hmChecksumsFromServer, clientCircularByteBuffer, adlerCheckSum, bytesRead, sequentialNonMatchingBytes)) {
					totalBlocksMatched++;
					if(status != null) {
						status.setBytesDone(0);
						status.setPartCount(totalBlocksMatched);
					}
					sequentialNonMatchingBytes = 0;
				} else {
					if(dataLengthRead >= bufferSize) {
						sequentialNonMatchingBytes++;
					}
				}
			}
			
			int b = is.read();
			if(b == -1) {
				if(clientCircularByteBuffer.size() != 0) {
					// At EOF the leftover partial window is fed into the checksum again before one
					// last match attempt.
					adlerCheckSum.update(clientCircularByteBuffer.toArray(), 0, clientCircularByteBuffer.toArray().length);	// data at this point is same as circularBuffer
					
					if(matchBlock(clientCircularByteBuffer.size(), bufferSize, hmChecksumsFromServer, clientCircularByteBuffer, adlerCheckSum, bytesRead, sequentialNonMatchingBytes)) {
						totalBlocksMatched++;
					}
				}
				break;
			}
			bytesRead++;
			bytesReadTillNow++;
			byte currentByte = (byte) b;
			// Appending evicts the oldest byte once the buffer is full, so the buffer is the
			// sliding window the rolling checksum tracks.
			clientCircularByteBuffer.append(currentByte); // This automatically replaces the oldest byte of the buffer

			adlerCheckSum.update(currentByte);
			
			if(status != null && lastStatus < System.currentTimeMillis() - 5000) {
				lastStatus = System.currentTimeMillis();
				status.setBytesDone(sequentialNonMatchingBytes);
				status.setTotalSize(bytesReadTillNow);
			}
			
			// Every megabyte, check whether block matching is still worth it
			boolean keepOn = true;
			// The check runs only on exact 1 MB multiples of bytes read, so the cost of
			// analyzePerformance is spread out.
			if(bytesReadTillNow % (1024 * 1024) == 0) {
				keepOn = analyzePerformance(sourceFile, totalBlocksMatched, bufferSize, sequentialNonMatchingBytes, totalBlocksOnServerSide);
			}
			
			if(keepOn == false) {
				break;
			}
		}
		
		// Close the input file
		is.close();
		
		return totalBlocksMatched;
	}



	/**
	 * Decides whether block matching should go on.
	 * @param sourceFile File being matched
	 * @param totalBlocksMatched Number of blocks matched so far
	 * @param bufferSize Block size
	 * @param sequentialNonMatchingBytes Consecutive non-matching bytes
	 * @param totalBlocksOnServerSide Number of blocks on the server
	 * @return false if block matching should be aborted
	 */
	private boolean analyzePerformance(File sourceFile, int totalBlocksMatched, int bufferSize, long sequentialNonMatchingBytes, int totalBlocksOnServerSide) {
		boolean keepOn = true;
		// With no server blocks there is nothing to match. Other decisions apply only to files of
		// at least 100 MB, unless use.smart.rsync is "false".
		if(totalBlocksOnServerSide == 0) {
			keepOn = false; // Nothing to be gained from block matching code
		} else if( sourceFile.length() >= 100 * 1024 * 1024 && (System.getProperty("use.smart.rsync", "true").equals("false") == false)) {
			// Integer percentages. For example, 950 of 1000 blocks matched gives 95, which does
			// not pass the "> 95" test.
			int percentOfSameFile = 100 * totalBlocksMatched / totalBlocksOnServerSide; 
			long percentage10 = (100 * sequentialNonMatchingBytes) / sourceFile.length();
			
			if(LoggingFW.isDebugEnabled(this)) {
				LoggingFW.log(LoggingFW.DEBUG, this, "TBOS: " + totalBlocksOnServerSide + ", MC: " + totalBlocksMatched + ", BS: " + bufferSize + ", NDB: " + sequentialNonMatchingBytes + ", PMSF: " + percentOfSameFile + ", DP: " + percentage10);
			}
			
			// Matching is abandoned when the current non-matching run exceeds 10% of the file or
			// 200 MB, or when over 95% matched but a run exceeds 15 MB.
			if(percentage10 > 10 || sequentialNonMatchingBytes > 200 * 1024 * 1024) {
				LoggingFW.log(LoggingFW.INFO, this, "More than 10% or 200MB of consecutive non-matching blocks found. Aborting block matching for " + sourceFile.getName() + ". DP = " + percentage10 + ", NDB = " + sequentialNonMatchingBytes);
				keepOn = false;
			} else if( percentOfSameFile > 95 && sequentialNonMatchingBytes > 15 * 1024 * 1024) {
				LoggingFW.log(LoggingFW.INFO, this, "More than 95% of the client file matches with the server and more than 10MB of consecutive non-matching data found.Aborting block matching for " + sourceFile.getName());
				keepOn = false;
			}
		}
		return keepOn;
	}



	/**
	 * Creates a (synamerge) delta with server side file and an array of SyncBlock objects
	 * @param serverFile The new file on the server side
	 * @param oldFileOnClientSide The file the delta is written to
	 * @param alBlockMatchResults Array of SyncBlock object containing the checksum of blocks that did match
	 * @param os Not used
	 * @throws IOException in case of problems
	 */
	public final void generateDelta(File serverFile, File oldFileOnClientSide, Map hmMD5ChecksumsFromServer, List alBlockMatchResults, int blockSize, OutputStream os) throws IOException {
		// The target file is truncated (append is false), and the delta is written to it through a
		// buffered stream.
		FileOutputStream endFile = new FileOutputStream(oldFileOnClientSide, false);

		RandomAccessFile ra = new RandomAccessFile(serverFile, "r");
		BufferedOutputStream bos = new BufferedOutputStream(endFile);
		
		writeDelta(serverFile.lastModified(), ra, bos, alBlockMatchResults, serverFile.length(), null);
		
		// The buffered stream must be closed so pending bytes are flushed; closing the random
		// access file first does not affect that.
		ra.close();
		bos.close();
		endFile.close();
	}

	
	
	


	/**
	 * Writes a synamerge delta using the server file and the SyncBlock objects
	 * @param fileLastModified
	 * @param ra
	 * @param os
	 * @param alBlockMatchResults
	 * @param fileLength
	 * @param os1 Optional stream for a readable log of the commands
	 * @return Total bytes of the block commands written
	 * @throws IOException
	 */
	public final long writeDelta(long fileLastModified, RandomAccessFile ra, OutputStream os, List alBlockMatchResults, long fileLength, OutputStream os1) throws IOException {
		long totalBytes = 0;
		// The header holds the server file's last modified time as 8 bytes, ahead of all block
		// commands.
		os.write(RegexUtil.longToBytes(fileLastModified));
		
		// Step 1: Create mapping between new client side file and its corresponding server side data
		List clientServerBlockMappings = createClientServerBlockMappings(alBlockMatchResults);
			
		// Step 2: Write out diffs into output stream
		totalBytes += createFileForClient(ra, os,  alBlockMatchResults, clientServerBlockMappings, fileLength, os1);
		return totalBytes;
	}
	
	
	
	/**
	 * @param alBlockMatchResults
	 * @return List mapping each client block index to a server block index, or -1
	 */
	private List createClientServerBlockMappings(List alBlockMatchResults) {
		// Create a master ArrayList to store client-server block mapping. 
		List alClientServerMapping = new ArrayList(alBlockMatchResults.size());

		// Initialize this entire array to -1, which means that there is no client -> server mapping for this index
		for(int i = 0; i < alBlockMatchResults.size(); i++) {
			// Mapping is sized to the match count and filled with -1 (no server block). It grows
			// further if a client index lies beyond it.
			alClientServerMapping.add(new Integer(-1));
		}
		
		// Populate it with the corresponding server index for the client index
		for(int i = 0; i < alBlockMatchResults.size(); i++) {
			int clientIndex = ((SyncBlock)alBlockMatchResults.get(i)).clientBlockIndex;
			int serverIndex = ((SyncBlock)alBlockMatchResults.get(i)).serverBlockIndex;
			
			if(((SyncBlock)alBlockMatchResults.get(i)).clientBlockIndex >= alClientServerMapping.size()) {
				// Client index lies beyond the mapping; grow it up to this index
				int XDifference = ((SyncBlock)alBlockMatchResults.get(i)).clientBlockIndex - alClientServerMapping.size() + 1;
				
				// Growth pads with -1 and puts the server index only at the exact client index, so
				// every index keeps a single slot.
				for(int jj = 0; jj < XDifference; jj++ ) {
					if(alClientServerMapping.size() == ((SyncBlock)alBlockMatchResults.get(i)).clientBlockIndex) {
						alClientServerMapping.add(new Integer(((SyncBlock)alBlockMatchResults.get(i)).serverBlockIndex));	// Server Index
					} else {
						alClientServerMapping.add(new Integer(-1));	// Server Index
					}
				}
				
				LoggingFW.log(LoggingFW.DEBUG, this, "The new file on the client is much larger than the server. clientBlockIndex = " + ((SyncBlock)alBlockMatchResults.get(i)).clientBlockIndex + " and size = " + alBlockMatchResults.size());
			} else {
				// Insert the server index at the client index of the mapping;
				if(((SyncBlock)alBlockMatchResults.get(i)).clientBlockIndex >= 0) {
					alClientServerMapping.set(((SyncBlock)alBlockMatchResults.get(i)).clientBlockIndex, new Integer(((SyncBlock)alBlockMatchResults.get(i)).serverBlockIndex));	// Server Index
				}
				
				if(clientIndex >= 0) {
					// Detects a client index that later entries overwrote with a different server
					// block.
					if(((Integer)alClientServerMapping.get(clientIndex)).intValue() != serverIndex) {
						LoggingFW.log(LoggingFW.WARN, this, "ALARM, ALARM, ALARM... Inside createClientServerBlockMappings method.");
					}
				}

				
			}
		}
		return alClientServerMapping;
	}
	
	
	
	/**
	 * @param serverFileAsRandomInputFile
	 * @param os 
	 * @param alBlockMatchResults
	 * @param alClientServerMapping
	 * @throws IOException
	 */
	private long createFileForClient(RandomAccessFile serverFileAsRandomInputFile, OutputStream os, List alBlockMatchResults, List alClientServerMapping, long fileLength, OutputStream os1) throws IOException {
		long totalBytes = 0;
		int blockToMirrorFrom;

		for(int i = 0; i < alClientServerMapping.size(); i++) {
			blockToMirrorFrom = ((Integer)alClientServerMapping.get(i)).intValue();
			if(blockToMirrorFrom >= 0) {
				// Non-negative value indicates we have a mapping match
				if(((SyncBlock)alBlockMatchResults.get(blockToMirrorFrom)).isExactMatch() ) {
					long shift = ((SyncBlock)alBlockMatchResults.get(blockToMirrorFrom)).base;
					
					totalBytes += writeBlockCommand(serverFileAsRandomInputFile, os, ((SyncBlock)alBlockMatchResults.get(blockToMirrorFrom)).serverBlockIndex, ((SyncBlock)alBlockMatchResults.get(blockToMirrorFrom)).serverBlockIndex, 2, shift, os1, i);
					
				} else if (((SyncBlock)alBlockMatchResults.get(blockToMirrorFrom)).match) {
					if( ((SyncBlock)alBlockMatchResults.get(blockToMirrorFrom)).clientBlockIndex >= 0) {
						long shift = ((SyncBlock)alBlockMatchResults.get(blockToMirrorFrom)).base;
						totalBytes += writeBlockCommand(serverFileAsRandomInputFile, os, ((SyncBlock)alBlockMatchResults.get(blockToMirrorFrom)).serverBlockIndex, blockToMirrorFrom, 2, shift, os1, i);
					} else {
						LoggingFW.log(LoggingFW.WARN, this, "I should never come here because this case is handled in the next 'else' below.");
					}
				} else {
					
					// Move the file pointer back by the shift amount before copying the block
					serverFileAsRandomInputFile.seek(((SyncBlock)alBlockMatchResults.get(blockToMirrorFrom)).startsAt - ((SyncBlock)alBlockMatchResults.get(blockToMirrorFrom)).base);
					long shift = ((SyncBlock)alBlockMatchResults.get(blockToMirrorFrom)).base;
					
					totalBytes += writeBlockCommand(serverFileAsRandomInputFile, os, ((SyncBlock)alBlockMatchResults.get(blockToMirrorFrom)).serverBlockIndex, blockToMirrorFrom, 2, shift, os1, i);
				}
			}
		
		}
		
		// Now send all the data after the last matched location
		long lastOffsetRead = findLastMatchOffset(alClientServerMapping, alBlockMatchResults);
		if(lastOffsetRead == -1) {
			lastOffsetRead = 0;
		}
		if(lastOffsetRead < fileLength) {
			// Total number of bytes that need to be sent
			long amountToBypass = fileLength - lastOffsetRead;
					
			serverFileAsRandomInputFile.seek(lastOffsetRead);	// This will reset the file pointer for this block
			totalBytes += writeBlockCommand(serverFileAsRandomInputFile, os, alBlockMatchResults.size(), -1, 3, amountToBypass, os1, alClientServerMapping.size());
		}
		return totalBytes;

	}
	
	
	
	/**
	 * Writes one block command followed by the data read from the current position of oldFile.
	 * @param totalBytesToRead Number of bytes to copy from oldFile
	 * @param os1 Optional stream for a readable log of the command
	 * @return totalBytesToRead plus the 20 byte command header
	 */
	private long writeBlockCommand(RandomAccessFile oldFile, OutputStream os, int orginalBlockNumberToBeCopied, int newBlockNumberToBeWritten, int iDetermineCopyType, long totalBytesToRead, OutputStream os1, int index) throws IOException {
		// First four bytes represent which block to use from the origFile, next 4 bytes represent the block number in the new copy
		// after that, next 4 bytes represent where to copy (before, at, after)
		// then 8 bytes with the amount of data that follows
		
		os.write(RegexUtil.intToBytes(orginalBlockNumberToBeCopied));
		os.write(RegexUtil.intToBytes(newBlockNumberToBeWritten));
		os.write(RegexUtil.intToBytes(iDetermineCopyType));
		os.write(RegexUtil.longToBytes(totalBytesToRead));
		
		if(os1 != null) {
			StringBuilder sb = new StringBuilder("Index: ");
			sb.append(index + 1);
			sb.append(", Original block: ");
			sb.append(orginalBlockNumberToBeCopied + 1);
			sb.append(", modified block: ");
			sb.append(newBlockNumberToBeWritten + 1);
			sb.append(", action:");
			sb.append(
				iDetermineCopyType == 1  ? "BEFORE" :
					iDetermineCopyType == 2  ? "ITSELF" :
						iDetermineCopyType == 3  ? "AFTER" :
							iDetermineCopyType == 4  ? "DELETE" : "ERROR"
			);
			sb.append(", totalBytesToRead: ");
			sb.append(totalBytesToRead);
			sb.append("\r\n");
			
			os1.write(sb.toString().getBytes());
		}
		
		// Now lets send the actual data to the server side client
		int totalBytesToTransfer = 4096;
		int totalPendingBytes;
		long totalBytesRead = 0;
		
		byte [] data = new byte[totalBytesToTransfer];
		int bytesRead;
		// Read in only these many bytes.
		for(;;) {
			
			// The copy loop works in 4096 byte chunks, with the last chunk trimmed to the
			// remaining length. It stops early at EOF, and the shortfall is only logged.
			if(totalBytesRead + totalBytesToTransfer < totalBytesToRead) {
				totalPendingBytes = totalBytesToTransfer;
			} else {
				totalPendingBytes = (int)(totalBytesToRead - totalBytesRead);
			}
			
			// To exit from this infinite loop
			if(totalPendingBytes == 0) {
				break;
			}
			
			if(totalPendingBytes < 0 ) {
				LoggingFW.log(LoggingFW.WARN, this, "Number of bytes left to read is in negative. Total bytes needed to be read = " + ", read so far = " + totalBytesRead + ", byte left to be read = " + totalPendingBytes);
			}
			
			bytesRead = oldFile.read(data, 0, totalPendingBytes);
			
			if(bytesRead == -1) {
				break;
			}
			os.write(data,0,bytesRead);
			totalBytesRead += bytesRead;
		}
		if(totalBytesRead != totalBytesToRead) {
			LoggingFW.log(LoggingFW.WARN, this, "Unable to read entire block of data. Wanted to read " + totalBytesToRead + ", actually read " + totalBytesRead);
		}
		
		return totalBytesToRead + 20;
	}
	
	
	
}
