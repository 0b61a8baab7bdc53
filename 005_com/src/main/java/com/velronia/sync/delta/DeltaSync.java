/*
 * Implements a block-based delta transfer between a server copy and a client copy of a file. The
 * server side writes a block count and, for each block, a rolling checksum and an MD5
 * (writeSignatures); the client reads them back (readSignatures) and groups them by rolling
 * checksum (indexByChecksum). findMatches then slides a window over the client file and, through
 * tryMatchBlock, fills in the BlockMatch objects held in that map, so the map is state shared by
 * the later steps. flattenMatches and writeDelta turn those matches into commands with literal
 * bytes, and applyDelta/applyDeltaCommands replay them against the original file to build the new
 * one. Ints and longs in the streams are read back big-endian by readInt and readLong.
 */
package com.velronia.sync.delta;
import com.velronia.circular.BlockSignature;

import com.velronia.circular.BlockSignature;
import com.velronia.circular.ProgressListener;
import com.velronia.circular.RollingChecksum;
import com.velronia.util.buffers.CircularBuffer;
import com.velronia.crypto.CipherHeader;
import logging.Logger;
import com.velronia.common.exceptions.BufferException;
import com.velronia.commons.exception.VelroniaException;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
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
 * Declares no fields, so every method works only on its arguments and the objects they reference,
 * and one instance can serve any number of calls.
 */
public final class DeltaSync {

    /**
     * MD5 of the given bytes; null when the platform has no MD5, so that nothing matches.
     */
    private static byte[] md5Of(byte[] data) {
        try {
            // A new MessageDigest is fetched on every call, so no digest state carries over from
            // one block to the next.
            return MessageDigest.getInstance("MD5").digest(data);
        } catch (NoSuchAlgorithmException ex) {
            return null;
        }
    }


    /**
     * Returns true only when the two arrays have the same length and every byte matches. A length
     * mismatch returns false before any byte is compared. tryMatchBlock uses it to confirm an MD5
     * after a rolling checksum hit.
     */
    private static boolean arraysEqual(byte a1[], byte a2[]){
        if(a1.length != a2.length) return false;
        for(int t = 0; t < a1.length; t++){
            if(a1[t] != a2[t]) return false;  
        }
        return true;
    }
    
    /**
     * Writes the number of blocks of the file to the output stream, followed by the rolling checksum and the
     * MD5 checksum of every block, and returns the signatures.
     */
    public final BlockSignature[] writeSignatures(OutputStream out, File file, int blockSize) throws IOException {
        
        long length = file.length();
        // blockCount rounds up, so a partial tail counts as a block: 2500 bytes with blockSize
        // 1000 gives 3.
        int numBlocks = blockCount(length, blockSize);
        
        //
        // Write number of blocks first
        //
        out.write(CipherHeader.intToBytes(numBlocks));
        
        //
        // Then the checksums 
        //
        int i, read;
        
        // One signature per block. Each is created up front so the loop can store straight into
        // signatures[i].rolling and signatures[i].strong, which must hold at least 16 bytes for
        // the MD5 copy below.
        BlockSignature signatures[] = new BlockSignature[numBlocks]; 
        
        for(i = 0; i < numBlocks; i++) {
            signatures[i] = new BlockSignature();
        }
        
        FileInputStream fin = new FileInputStream(file);
        
        byte[] buf = new byte[blockSize];
        int checksum;
        byte md5[];
        
        RollingChecksum rollingChecksum = new RollingChecksum();
        MessageDigest md = null;
        
        try {
            md = MessageDigest.getInstance("MD5");
        }
        catch (NoSuchAlgorithmException ex) {
            Logger.log(Logger.WARN, this, "MD5 algorithm was NOT found, which is weird.");
        }
        
        //
        // Send checksum and md5 checksums for every block
        //
        i = 0; 
        
        // Each record written here is a 4-byte rolling checksum followed by a 16-byte MD5, after
        // the 4-byte block count. readSignatures reads exactly this layout.
        while((read = fin.read(buf)) != -1){
            // On a short read, buf is replaced by a trimmed copy so that md.update(buf) hashes
            // only the bytes actually read. For example, the last block of a 2500-byte file is 500
            // bytes, not 1000 with stale data.
            if(read < blockSize){
                byte temp[] = new byte[read];
                System.arraycopy(buf, 0, temp, 0, read);
                buf = temp;
            }
            // Reset per block so each checksum covers one block alone, matching the checksum
            // findMatches computes for a single window.
            rollingChecksum.reset();
            rollingChecksum.update(buf, 0, read);
            
            // 
            // Write rolling checksum
            //
            checksum = rollingChecksum.getChecksum();
            out.write(CipherHeader.intToBytes(checksum));
            // The same value is kept in the returned signature, so the caller gets what was sent
            // without reading it back.
            signatures[i].rolling = checksum;
            
            // 
            // Write MD5 checksum
            //
            md.reset();
            md.update(buf);
            md5 = md.digest();
            out.write(md5);
            // MD5 output is 16 bytes, which fixes the copy length and the record size.
            System.arraycopy(md5, 0, signatures[i].strong, 0, 16);
            
            i++;
            
            // A short read can only be the last block, and buf has already shrunk to that length,
            // so the loop stops here.
            if(read < blockSize) break;
        }
            
        fin.close();
        
        return signatures;
    }
    
    
    /**
     * The input map contains objects of type List. The list object in turn contains BlockMatch objects.
     * Returns all of them in one sorted list.
     */
    public static List flattenMatches(Map checksumsMap, byte clientOrServerSense){
        
        // Each map value is a List of BlockMatch objects sharing one rolling checksum. All of them
        // are copied into one list.
        Iterator iterator = checksumsMap.values().iterator();
        
        List flattenedList = new ArrayList(100);

        while(iterator.hasNext()){
            List outerList = (List) iterator.next();
            for(int t = 0; t < outerList.size(); t++){
                flattenedList.add(outerList.get(t));
            }
        }
        // Uses BlockMatch's natural ordering, so the elements must be Comparable. writeDelta and
        // findLastMatchEnd look entries up by server block index. That matches list position when
        // the order is by serverBlockIndex, because indexByChecksum creates exactly one entry for
        // each index 0..n-1.
        Collections.sort(flattenedList);
        return flattenedList;
    }
    
    /**
     * Builds the lookup table for findMatches. It maps each rolling checksum to every server block
     * that has that checksum, and each block gets its own BlockMatch holding the block index and
     * MD5. The returned map is the one later passed to findMatches, flattenMatches and
     * writeMatchReport, and those BlockMatch objects are updated in place as matches are found.
     */
    public final Map indexByChecksum(BlockSignature[] signatures) {
        
        int numBlocks = signatures.length;
        
        // Only an initial capacity hint, and HashMap grows as needed. Under 100 blocks it uses the
        // block count; otherwise 90%, e.g. 1000 blocks gives 900.
        int optBuckets = numBlocks < 100 ? numBlocks : numBlocks * 90 / 100;
                
        Map map = new HashMap(optBuckets);
        List matches;
        
        for(int i = 0; i < numBlocks; i++) {
            
            // Different blocks can share a rolling checksum, so each key holds a list rather than
            // one match.
            matches = (List) map.get(new Integer(signatures[i].rolling));
            
            BlockMatch match = new BlockMatch();
            // The array position is the server block number, later used to copy that block from
            // the original file.
            match.serverBlockIndex = i;
            // Refers to the signature's own array rather than a copy.
            match.md5 = signatures[i].strong;
            
            if(matches == null){
                matches = new ArrayList(10);
                map.put(new Integer(signatures[i].rolling), matches);
            }
            matches.add(match);
        }
        
        return map;
    }
    
    /**
     * Chooses the block size from the larger of the two file lengths.
     */
    public static int chooseBlockSize(long sourceFileLen, long targetFileLen){
        
        // The larger length decides, so both sides pick the same size for one file pair.
        long temp = sourceFileLen > targetFileLen ? sourceFileLen : targetFileLen;
        
        // For example, 40,000,000 bytes falls here and gives 1000-byte blocks.
        if(temp < 65000000){            // Upto 65 MB
            return 1000;                // Block size = 1000 bytes
        }
        
        // Above the threshold, the size grows so the count stays near 1000 blocks: 130,000,000
        // bytes gives 2000. Lengths of 4,225,000,000 bytes (65000 × 65000) or more are capped at
        // 65000.
        temp = temp / 65000;
        
        if(temp < 65000) {
            return (int) temp;
        } else {
            return 65000;
        }
    }
    
    /**
     * Walks the client-to-server block mapping backwards and returns the client file position just past the last
     * matched block, or -1 if there is none.
     */
    private long findLastMatchEnd(List previousConfirmedMismatches, List blockMatchesArray){
        // Entries of the mapping list are server block indexes, with -1 for client blocks that map
        // to nothing.
        int iServerBlockNumber;
        
        // Scans from the last client block backwards. The first mapped entry whose match has a
        // non-negative clientFilePosition gives the result: a block at position 3000 with length
        // 1000 returns 4000.
        for(int t = previousConfirmedMismatches.size() - 1; t >= 0; t--){
            if(((Integer) previousConfirmedMismatches.get(t)).intValue() >= 0){
                iServerBlockNumber = ((Integer) previousConfirmedMismatches.get(t)).intValue();
                // Guards the lookup by server index. An out-of-range index is only logged, and the
                // scan goes on with earlier client blocks.
                if(iServerBlockNumber < blockMatchesArray.size()){
                    if((((BlockMatch) blockMatchesArray.get(iServerBlockNumber)).clientFilePosition >= 0)){
                        return ((BlockMatch) blockMatchesArray.get(iServerBlockNumber)).clientFilePosition + ((BlockMatch) blockMatchesArray.get(iServerBlockNumber)).blockLength;
                    }
                } else {
                    String str = "Server block index is greater than size of the holder array containing MD5AndIndexHolder objects.";
                    Logger.log(Logger.WARN, this, str);
                }
            }
        }
        return -1;
    }
    
    /**
     * Ceiling division: 2500/1000 gives 3, 2000/1000 gives 2, and a length of 0 gives 0. A
     * blockSize of 0 throws ArithmeticException from the remainder.
     */
    public static int blockCount(long length, int blockSize){
        if(length % blockSize == 0){
            return (int) (length / blockSize);
        } else {
            return (int) (length / blockSize) + 1;
        }
    }

    /**
     * Reads the stream written by writeSignatures: a block count, then a 4-byte rolling checksum
     * and 16-byte MD5 per block. Any read failure or truncation is logged with the number of
     * blocks read so far, and null is returned instead of an exception, so callers must check for
     * null.
     */
    public final BlockSignature[] readSignatures(InputStream in) {
        
        int totalBlocks = 0, totalBlocksRead = 0;
        
        try{
            // readInt returns -2000 on end of stream, so an empty or cut-off header produces a
            // negative count and is rejected just below.
            int numBlocks = readInt(in);
            totalBlocks = numBlocks;
            if(numBlocks < 0) {
                throw new VelroniaException("Invalid number of blocks: " + numBlocks);
            }
            // Capacity is capped at 1024, so a large declared count does not preallocate a large
            // list before any records arrive. The list grows as records are read.
            List signatureList = new ArrayList(Math.min(numBlocks, 1024));
                
            int checksum;
            int i;
            int t;
            
            byte[] md5 = new byte[16];
            
            i = 0;
            
            while(i < numBlocks) {
                // A stream ending here makes readInt return -2000 rather than throw. The next
                // in.read() then returns -1 and the MD5 loop throws.
                checksum = readInt(in);
                
                BlockSignature signature = new BlockSignature();
                signature.rolling = checksum;
                
                //
                // Read md5 checksum
                //
                t = 0;
                // Reads the MD5 one byte at a time, so a stream that ends partway through is
                // caught at the first missing byte.
                while(t < 16) {
                    int byt = in.read();
                    if(byt == -1) {
                        throw new VelroniaException("Expected to read md5 signature but data ended prematurely.");
                    }
                    md5[t] = (byte) byt;
                    t++;
                }
                
                System.arraycopy(md5, 0, signature.strong, 0, 16);
                signatureList.add(signature);
                
                i++;
                
                totalBlocksRead++;
            }
            
            // The typed array gives callers BlockSignature[] instead of Object[].
            return (BlockSignature[]) signatureList.toArray(new BlockSignature[signatureList.size()]);
        }
        catch (VelroniaException ex) {
            String str = "Error occurred after reading " + totalBlocksRead + " blocks. Total blocks " + totalBlocks + ". " + ex.getMessage();
            Logger.log(Logger.ERROR, this, str, ex);
            return null;
        }
        catch (IOException ex) {
            String str = "Error occurred after reading " + totalBlocksRead + " blocks. Total blocks " + totalBlocks + ". " + ex.getMessage();
            Logger.log(Logger.ERROR, this, str, ex);
            return null;
        }
    }

    /**
     * Rebuilds the new file into finalDestination from the delta file and the original file
     * orgplain. Signature data is not used here: block positions come from block index ×
     * blockSize. The destination is overwritten, and on success its modified time is set to the
     * value carried at the start of the delta.
     */
    public final void applyDelta(BlockSignature[] signatures, int blockSize, File deltaFile, File orgplain, File finalDestination) throws IOException {
        
        FileInputStream fin = new FileInputStream(deltaFile);
        BufferedInputStream delta = new BufferedInputStream(fin);
        // Random access lets each command seek straight to the referenced block of the original.
        RandomAccessFile orginalFile = new RandomAccessFile(orgplain, "r");
        
        // Opening with FileOutputStream creates or truncates the destination before any command is
        // read.
        FileOutputStream fout = new FileOutputStream(finalDestination); 
        BufferedOutputStream out = new BufferedOutputStream(fout);
        
        //
        // Read last modified date from the delta file
        //
        long lastModifiedDate = 0;
        // Holding the exception lets the streams below be closed before it is rethrown as an
        // IOException.
        VelroniaException failure = null;
        
        //
        // Read the delta instructions from the delta file and create a new file
        //
        try{
            // The delta file begins with the modified time as a long, and the commands follow. If
            // a VelroniaException occurs, the output is left partly written and still closed, its
            // date is not set, and an IOException is thrown.
            lastModifiedDate = readLong(delta);
            applyDeltaCommands(blockSize, delta, orginalFile, out);
        }
        catch (VelroniaException ex) {
            Logger.log(Logger.ERROR, this, ex.getMessage(), ex);
            failure = ex;
        }
        
        //
        // Cleanup
        //
        delta.close();
        // Closing the buffered stream first pushes its remaining bytes into fout.
        out.close();
        fout.close();
        fin.close();
        orginalFile.close();
        // Only the message is carried into the IOException, so the time is not set on a failed
        // rebuild.
        if(failure != null) {
            throw new IOException(failure.getMessage());
        }
        //
        // Change the modified date of the final file to the one read from the delta file
        //
        finalDestination.setLastModified(lastModifiedDate);
    }

    /**
     * Reads the delta commands from the input and writes the rebuilt file to the destination. Returns the total
     * number of bytes counted for the commands and their data.
     */
    public final long applyDeltaCommands(int blockSize, InputStream in, RandomAccessFile orginalFile, OutputStream finalDestinationFile) 
        throws VelroniaException, IOException {
        
        // Running total returned to the caller. It adds each command's data length and a fixed
        // header allowance.
        long totalbytesconsumedasPartOfEntireDeltaInstructionSet = 0;

        int originalBlockIndex, newBlockIndex, instruction;
        long fileLengthToReceiveFromClient;

        while(true){
            // -2000 is readInt's end-of-stream value. The writer emits no end marker, so reaching
            // the end of the delta ends the loop normally. A stored first field of -2000 reads the
            // same as the end.
            originalBlockIndex = readInt(in);
            if(originalBlockIndex == -2000) break;
            newBlockIndex = readInt(in);
            // This repeats the check on originalBlockIndex, so an end of stream while reading the
            // second or third int is not caught here. readLong then throws VelroniaException.
            if(originalBlockIndex == -2000) break;
            instruction = readInt(in);
            if(originalBlockIndex == -2000) break;
            // Number of literal bytes that follow this header in the stream.
            fileLengthToReceiveFromClient = readLong(in);
            
            //
            // We add 12 bytes to account for three integers, plus the amount of payload
            //
            totalbytesconsumedasPartOfEntireDeltaInstructionSet = totalbytesconsumedasPartOfEntireDeltaInstructionSet + fileLengthToReceiveFromClient + 12;
            
            // The four fields come in the order writeBlockCommand writes them: server index,
            // second index, instruction, length.
            Logger.log(Logger.DEBUG, this, "Original block number = " + originalBlockIndex + ", new block number = " + newBlockIndex 
                  + ", insertion point = " + instruction + ", dataLength = " + fileLengthToReceiveFromClient);

            
            // Instructions 1 and 2 copy the literal bytes and then one original block. Instruction
            // 3 copies the literal bytes only. Any other value writes nothing.
            switch(instruction){
                case 1:
                case 2:
                    //
                    // Write the data sent by the client, then the referenced block from the original file
                    //
                    DeltaSync.copyBytes(in, finalDestinationFile, fileLengthToReceiveFromClient);
                    // A negative second index means there is no original block to append. The
                    // trailing type-3 command from writeDelta carries -1 there.
                    if(newBlockIndex >= 0){
                        // The cast happens before multiplying, so 3,000,000 × 1000 is computed in
                        // long and does not wrap as an int.
                        long filePosition = (long) newBlockIndex * blockSize;
                        if(filePosition < 0){
                            String str = "File position is invalid. Block number " + newBlockIndex + ", block size = " + blockSize;
                            Logger.log(Logger.WARN, this, str);
                        } else {
                            orginalFile.seek(filePosition);
                            // Copies up to one block. At the end of the original, fewer bytes come
                            // out: block 2 of a 2500-byte file with blockSize 1000 seeks to 2000
                            // and copies 500.
                            copyFileBytes(orginalFile, finalDestinationFile, blockSize);
                        }
                    }
                    break;
                    
                case 3:
                    copyBytes(in, finalDestinationFile, fileLengthToReceiveFromClient);
                    break;
            }
        }

        // Flushes but does not close. The caller owns the destination stream.
        finalDestinationFile.flush();

        return totalbytesconsumedasPartOfEntireDeltaInstructionSet;

    }

    /**
     * Copies the given number of bytes from the input stream to the output stream.
     */
    private static void copyBytes(InputStream in, OutputStream out, long fileLength) 
        throws VelroniaException, IOException {
        
        // Copies one byte per iteration. A length of 0 or less copies nothing. Long.MAX_VALUE
        // means "until end of stream", so end of input ends that case normally, while any other
        // length that runs out throws.
        for(long i = 0; i < fileLength; i++){
            int byt = in.read();
            if(byt == -1){
                if(fileLength == Long.MAX_VALUE) {
                    break;
                } else {
                    throw new VelroniaException("The input file ended prematurely on the server's end...");
                }
            } else {
                out.write(byt);
            }
        }
    }
    
    
    /**
     * Reads fileLength bytes (or everything up to the end when it is -1) from the input file, writes them to the
     * output stream and returns the number of bytes copied.
     */
    private long copyFileBytes(RandomAccessFile input, OutputStream actual, long fileLength) throws IOException{
        
        int bytesRead;
        long bytesRem;
        long totalRead;


        // Data moves in 4096-byte chunks.
        byte[] buffer = new byte[4096];
        totalRead = 0;
        
        if(fileLength != -1){
            while(true){
                // Takes a full chunk unless less than 4096 bytes remain. For fileLength 1000, the
                // first pass reads 1000 bytes and the second computes 0 and stops.
                if(totalRead + 4096 < fileLength){
                    bytesRem = 4096;
                } else {
                    bytesRem = (int) (fileLength - totalRead);
                }
    
                if(bytesRem == 0) break;
                if(bytesRem < 0){
                    Logger.log(Logger.WARN, this, "Number of bytes left to read is in negative. Total bytes needed to be read = , read so far = " + totalRead + ", byte left to be read = " + bytesRem);
                }
                bytesRead = input.read(buffer, 0, (int) bytesRem);
                // End of file stops the copy early, and the shorter count is returned without an
                // error.
                if(bytesRead == -1) {
                    break; 
                }
                totalRead += bytesRead;
                actual.write(buffer, 0, bytesRead);
            }
        } else {
            // A length of -1 copies everything from the current file pointer to the end.
            while((bytesRead = input.read(buffer)) != -1){
                totalRead += bytesRead;
                actual.write(buffer, 0, bytesRead);
            }
        }
    
        return totalRead;
    }

    /**
     * Reads a big-endian int. Returns -2000 when the stream ends.
     */
    public static int readInt(InputStream _in) throws IOException {
        // Bytes are gathered first, so a stream that ends after one to three bytes still returns
        // -2000 and those bytes are lost.
        byte[] buf = new byte[4];
        for(int i = 0; i < 4; i++){
            int byt = _in.read();
            if(byt == -1){
                return -2000;
            }
            buf[i] = (byte) byt;
        }
        if(buf != null && buf.length == 4){
            // Big-endian: bytes 00 00 03 E8 give 1000. Masking with 0xff stops sign extension of
            // bytes above 0x7F.
            return ((0xff & buf[0]) << 24 | ((0xff & buf[1]) << 16) | (0xff & buf[2]) << 8 | (0xff & buf[3]));
        } else {
            return 0;
        }
    }

    /**
     * Same big-endian layout as readInt over eight bytes. Unlike readInt, end of stream anywhere
     * throws VelroniaException.
     */
    public static long readLong(InputStream _in) throws VelroniaException, IOException {
        byte[] buf = new byte[8];
        for(int i = 0; i < 8; i++){
            int byt = _in.read();
            if(byt == -1){
                throw new VelroniaException("EOF reached.");
            }
            buf[i] = (byte) byt;
        }
        if(buf != null && buf.length == 8){
            // Each byte is widened to long before shifting, because an int shift of 32 or more
            // would wrap its distance and corrupt the high bytes.
            return ((long) (0xff & buf[0]) << 56 | ((long) (0xff & buf[1]) << 48) | ((long )(0xff & buf[2]) << 40 ) 
                    | ((long)(0xff & buf[3]) << 32) | ((long) (0xff & buf[4]) << 24 )| ((long) (0xff & buf[5]) << 16) 
                    | ((long) (0xff & buf[6]) << 8) | ((long) (0xff & buf[7])));
        } else {
            return 0;
        }
    }

    /**
     * Writes a text report with one line per BlockMatch, in flattened sorted order. Each line
     * shows the server and client indexes, dangling bytes and client position, and unmatched
     * entries are marked NOMATCH.
     */
    public final void writeMatchReport(Map checksumsMap, File file) throws IOException {
        
        List blockMatchesArray = flattenMatches(checksumsMap, (byte) 3);
        
        //
        // Log results
        //
        FileOutputStream fout = new FileOutputStream(file);
        BufferedOutputStream out = new BufferedOutputStream(fout);
        
        // Lines end with CRLF. getBytes uses the platform's default charset.
        byte str[] = ("\r\n").getBytes();
        
        BlockMatch blockMatch;
        
        for(int t = 0; t < blockMatchesArray.size(); t++){
            blockMatch = (BlockMatch) blockMatchesArray.get(t);
            out.write(("Server block index: " + blockMatch.serverBlockIndex + " Client block index: " + blockMatch.clientBlockIndex + " Dangling bytes: " + blockMatch.danglingBytes
            + ", client file position: " + blockMatch.clientFilePosition + (blockMatch.matched ? "" : " NOMATCH")).getBytes());
            out.write(str);
        }
        // Closing the buffered stream flushes it and closes fout.
        out.close();
    }

    /**
     * Checks the current window against the server blocks. The rolling checksum selects
     * candidates, and the MD5 of the window confirms one. The first candidate with an equal MD5
     * that is not matched and has zero danglingBytes is claimed: it records the dangling bytes,
     * client block index, start position and length. On success the window is cleared and true is
     * returned.
     */
    private boolean tryMatchBlock(int alignedBlockSize, int blockSize, Map checksumsMap, CircularBuffer windowChecksum, RollingChecksum rollingChecksum,
                                    long filePosition, long restRobin) {
        
        boolean result = false;
        
        int checksum = rollingChecksum.getChecksum();
        
        List matches = (List) checksumsMap.get(new Integer(checksum));

        int i;

        // The MD5 is computed only if some candidate still has blockLength 0. Claimed entries get
        // a non-zero length below, so a fully claimed list skips the hash.
        if((matches != null) && hasEmptyBlock(matches)){
            
            byte bytes[] = md5Of(windowChecksum.toArray());
            
            for(i = 0; i < matches.size(); i++){
                if(arraysEqual(bytes, ((BlockMatch) matches.get(i)).md5)
                        && (!((BlockMatch) matches.get(i)).matched)
                        && (((BlockMatch) matches.get(i)).danglingBytes == 0)){
                    ((BlockMatch) matches.get(i)).danglingBytes = restRobin;
                    // When unmatched bytes came before this window, the entry is recorded but
                    // marked unmatched. writeDelta then sends those bytes as literal data ahead of
                    // the block.
                    if(restRobin > 0){
                        ((BlockMatch) matches.get(i)).matched = false;
                    } else {
                        ((BlockMatch) matches.get(i)).matched = true;
                    }
                    int serverBlockIndex = ((BlockMatch) matches.get(i)).serverBlockIndex;
                    int clientBlockIndex;
                    // A full window ending at filePosition 1999 with blockSize 1000 gives
                    // 2000/1000 − 1 = 1. A 500-byte tail ending at 2499 takes the other branch and
                    // gives 2500/1000 = 2.
                    if(alignedBlockSize != blockSize){
                        clientBlockIndex = (int) ((filePosition + 1) / blockSize);
                    } else {
                        clientBlockIndex = (int) ((filePosition + 1) / blockSize) - 1;
                    }
                    ((BlockMatch) matches.get(i)).clientBlockIndex = clientBlockIndex;
                    // First byte of the window in the client file: 1999 − 1000 + 1 = 1000. The
                    // value is clamped at 0.
                    long start = filePosition - alignedBlockSize + 1;
                    if (start < 0) start = 0;
                    ((BlockMatch) matches.get(i)).clientFilePosition = start;     // block start position on the client file
                    ((BlockMatch) matches.get(i)).blockLength = alignedBlockSize;
                    
                    if(Logger.canLog(this))
                    Logger.log(Logger.DEBUG, this, "Server Block: " + serverBlockIndex + ", clientBlockIndex = " + clientBlockIndex 
                            + ", startingByteLocationOnClient = " + start + ", blockLenght = " + alignedBlockSize);
                    
                    result = true;                        
                    windowChecksum.clear();       // Make sure the algorithm fetches a new block.
                    break;
                }
            }
        }
        
        return result;
    }

    /**
     * Slides a blockSize window one byte at a time over the client file and counts the windows
     * claimed by tryMatchBlock. The matches themselves are written into the BlockMatch objects of
     * checksumsMap, which flattenMatches and writeDelta read afterwards. After a match, the window
     * is cleared and must refill before the next attempt. Any bytes left at end of file are tried
     * as one short block.
     */
    public final int findMatches(File clientFile, Map checksumsMap, int blockSize, ProgressListener monitor) 
        throws IOException {
         
        FileInputStream fin = new FileInputStream(clientFile);
        BufferedInputStream bufferedInputStream = new BufferedInputStream(fin);

        // Read the first block from the client file
        
        byte[] data = new byte[blockSize];        
        
        // A client file shorter than one block returns 0 before any match is tried.
        for(int i = 0; i < blockSize; i++) {
            int read = bufferedInputStream.read();
            
            if(read == -1){
                fin.close();
                return 0;
            }
            
            data[i] = (byte) read;
        }
        
        long totalBytesProcessed = blockSize;
        
        // Used only for progress: a 2500-byte file with 1000-byte blocks reports 2 blocks.
        int totalBlocks = (int) (clientFile.length() / totalBytesProcessed);
            
        CircularBuffer windowChecksum;
        
        try{
            windowChecksum = new CircularBuffer(blockSize, data);
        } 
        catch (BufferException ex) {
            // If the window cannot be built, the error is logged and 0 matches are reported.
            Logger.log(1, this, ex.getMessage(), ex);
            return 0;
        }
        
        int matches = 0;
        
        RollingChecksum rollingChecksum = new RollingChecksum();
        
        // Checksum of the first full window, the same kind writeSignatures computes for each
        // server block.
        rollingChecksum.update(data, 0, blockSize);
        
        // Zero-based offset of the newest byte in the window, and the position tryMatchBlock works
        // back from.
        long filePosition = blockSize - 1;
        // Counts bytes passed since the last match, which become literal data in the delta.
        long danglingBytes = 0;
         
        while(true){
            
            int currentBufferIndex = windowChecksum.size();

            // Matching is tried only when the window holds exactly one block.
            if (currentBufferIndex == blockSize) {
                
                if (monitor != null) {
                    monitor.onProgress(totalBlocks, (int) (totalBytesProcessed / blockSize));
                }
                
                // A success resets the dangling count. A failure adds one, because the window will
                // slide past one more unmatched byte.
                if(tryMatchBlock(blockSize, blockSize, checksumsMap, windowChecksum, rollingChecksum, filePosition, danglingBytes)){
                    matches++; 
                    danglingBytes = 0;
                }  
                else if (currentBufferIndex >= blockSize) {
                    // No match, so the window moves on by one byte that stays unmatched
                    danglingBytes += 1;
                }
            }
            
            int read = bufferedInputStream.read();
            
            if (read == -1) {
                //
                // Try to match the remaining bytes that did not fill a whole block
                //
                if(windowChecksum.size() != 0 && tryMatchBlock(windowChecksum.size(), blockSize, checksumsMap, windowChecksum, rollingChecksum, filePosition, danglingBytes)){
                    matches++; 
                }
                // Closing the buffered stream also closes fin.
                bufferedInputStream.close();
                return matches;
            }
            byte byt = (byte) read;
            // Keeps filePosition equal to the offset of the byte just added to the window.
            filePosition += 1;
            totalBytesProcessed += 1;
    
            // Append this byte to both checksums; the window drops its oldest byte.
            
            windowChecksum.add(byt);
            rollingChecksum.roll(byt);
        }
    }

    /**
     * Writes the delta for the client file alive into the file modified, which is opened without
     * append so it is overwritten. out receives the readable report and may be null. The file's
     * modified time and length are passed to writeDelta.
     */
    public final void createDelta(File alive, File modified, Map csums, List blockMatchesArray, int blockSize, OutputStream out) 
        throws IOException {
                
        FileOutputStream fout = new FileOutputStream(modified, false);
        RandomAccessFile fileOnClient = new RandomAccessFile(alive, "r");
        
        BufferedOutputStream modifiedFile = new BufferedOutputStream(fout);
        
        writeDelta(alive.lastModified(), fileOnClient, modifiedFile, blockMatchesArray, alive.length(), out);
           
        fileOnClient.close();
        // Closing the buffered stream flushes the delta and closes fout.
        modifiedFile.close();
    }

    /**
     * Writes the instructions that let the server rebuild the client's file: the last modified date, then a command
     * for every mapped client block, then the rest of the client file after the last matched block.
     */
    public final long writeDelta(long alive_LastModifiedDate, RandomAccessFile alive, OutputStream modified, List matchesList, 
            long filesize, OutputStream report) throws IOException {

        // Total of data lengths plus 20 header bytes per command, as returned by
        // writeBlockCommand.
        long fileLengthToReceiveFromClient = 0;
        
        // The delta begins with the client file's modified time as a long, which applyDelta reads
        // first.
        modified.write(CipherHeader.longToBytes(alive_LastModifiedDate));


        //
        // Maps each client block index to the server block index that matched it, or -1.
        //
        List previousConfirmedMismatches = new ArrayList(matchesList.size());
        
        // Starts with one -1 per entry in matchesList, so client indexes below that count can be
        // set directly.
        for(int t = 0; t < matchesList.size(); t++){
            previousConfirmedMismatches.add(new Integer(-1));
        }
        
        int clientBlockIndex;
        int serverBlockIndex;
                
        for(int t = 0; t < matchesList.size(); t++){
            clientBlockIndex = ((BlockMatch) matchesList.get(t)).clientBlockIndex;
            serverBlockIndex = ((BlockMatch) matchesList.get(t)).serverBlockIndex;
            // A client index past the end grows the list. With size 3 and clientBlockIndex 5,
            // positions 3 and 4 get -1 and position 5 gets the server index.
            if(((BlockMatch) matchesList.get(t)).clientBlockIndex >= previousConfirmedMismatches.size()){
                //
                // The client file has grown in size
                //
                int additions = ((BlockMatch) matchesList.get(t)).clientBlockIndex - previousConfirmedMismatches.size() + 1;
                for(int y = 0; y < additions; y++){
                    if(previousConfirmedMismatches.size() == ((BlockMatch) matchesList.get(t)).clientBlockIndex){
                        previousConfirmedMismatches.add(new Integer(((BlockMatch) matchesList.get(t)).serverBlockIndex));
                    } else {
                        previousConfirmedMismatches.add(new Integer(-1));
                    }
                }
                Logger.log(Logger.DEBUG, this, "The new file on the client is much larger than the server. clientBlockIndex = " + ((BlockMatch) matchesList.get(t)).clientBlockIndex 
                        + " and size = " + matchesList.size());
            } else {
                // Negative client indexes are skipped, so those entries never enter the mapping.
                if(((BlockMatch) matchesList.get(t)).clientBlockIndex >= 0){
                    previousConfirmedMismatches.set(((BlockMatch) matchesList.get(t)).clientBlockIndex, new Integer(((BlockMatch) matchesList.get(t)).serverBlockIndex));
                }
                if((clientBlockIndex >= 0) && (((Integer) previousConfirmedMismatches.get(clientBlockIndex)).intValue() != serverBlockIndex)){
                    Logger.log(Logger.WARN, this, "ALARM, ALARM, ALARM... Inside createClientServerBlockMappings method.");
                }
            }
        }
        
        //
        // Walk through the client blocks and write a command for every one that is mapped to a server block.
        //
        for(int t = 0; t < previousConfirmedMismatches.size(); t++){
            // Client blocks still at -1 produce no command of their own.
            if(((Integer) previousConfirmedMismatches.get(t)).intValue() >= 0){
                int index = ((Integer) previousConfirmedMismatches.get(t)).intValue();
                //
                // The server block occurs in the same place as the client
                //
                if(((BlockMatch) matchesList.get(index)).matched && (((BlockMatch) matchesList.get(index)).serverBlockIndex == ((BlockMatch) matchesList.get(index)).clientBlockIndex)){
                                    
                    // tryMatchBlock sets matched only when danglingBytes was 0, so this command
                    // carries no literal bytes. The server just copies its block.
                    long restrobin = ((BlockMatch) matchesList.get(index)).danglingBytes;
                    
                    // The second field is the server index, which applyDeltaCommands uses to
                    // locate the block to copy from the original.
                    fileLengthToReceiveFromClient += writeBlockCommand(alive, modified, 
                                                                       ((BlockMatch) matchesList.get(index)).serverBlockIndex, 
                                                                       ((BlockMatch) matchesList.get(index)).serverBlockIndex, 
                                                                       2, restrobin, report);
                } else {
                    if(((BlockMatch) matchesList.get(index)).matched){
                        //
                        // The server block occurs somewhere else within the client file
                        //
                        if(((BlockMatch) matchesList.get(index)).clientBlockIndex >= 0){
                            
                            long restrobin = ((BlockMatch) matchesList.get(index)).danglingBytes;
                            
                            // index came from the mapping list, so it equals this entry's
                            // serverBlockIndex, and the server again copies that block.
                            fileLengthToReceiveFromClient += writeBlockCommand(alive, modified, 
                                                                               ((BlockMatch) matchesList.get(index)).serverBlockIndex, 
                                                                               index, 
                                                                               2, restrobin, report);
                        }
                        else {
                            Logger.log(Logger.WARN, this, "I should never come here because this case is handled in the next 'else' below.");
                        }
                    } else {
                        // An unmatched entry had unmatched bytes before its block. With
                        // clientFilePosition 1500 and danglingBytes 500, the seek goes to 1000 and
                        // bytes 1000–1499 are sent before the server appends its block.
                        int blockNumber = ((BlockMatch) matchesList.get(index)).serverBlockIndex;
                        long filePosition = (((BlockMatch) matchesList.get(index)).clientFilePosition - ((BlockMatch) matchesList.get(index)).danglingBytes);         // This is actual file position, up to the byte level
                        
                        alive.seek(filePosition);                                                                           // File position in bytes. No more block numbers.
                        
                        long restrobin = ((BlockMatch) matchesList.get(index)).danglingBytes;
                        
                        fileLengthToReceiveFromClient += writeBlockCommand(alive, modified, blockNumber, index, 2, restrobin, report);
                    }
                }
            }
        }
                       
        // End of the last mapped block in the client file, or -1 when none is mapped.
        long blockEndFilePosition = findLastMatchEnd(previousConfirmedMismatches, matchesList);
        
        
        if(blockEndFilePosition == -1) blockEndFilePosition = 0;                   // No matched block was found
        
        //
        // Send the rest of the client file after the last matched block
        //
        if(blockEndFilePosition < filesize){
            // Everything after the last mapped block is sent literally: a 4500-byte file whose
            // last block ends at 4000 sends 500 bytes.
            long lengthToSend = filesize - blockEndFilePosition;
            alive.seek(blockEndFilePosition);
            
            // Instruction 3 with second index -1 makes the receiver copy only the data and no
            // original block.
            fileLengthToReceiveFromClient += writeBlockCommand(alive, modified, matchesList.size(), -1, 3, lengthToSend, report);
        }
        
        return fileLengthToReceiveFromClient;
    }
                
    /*
     * Writes one command header and its data. Returns the total bytes of the command and data.
     */
    private long writeBlockCommand(RandomAccessFile alive, OutputStream modified, int serverBlockIndex, 
            int clientBlockIndex, int instruction, long fileBytesToReceiveFromClient, OutputStream report) 
        throws IOException {
        
        // Header order is server index, second index, instruction, then length: 4 + 4 + 4 + 8
        // bytes. applyDeltaCommands reads the fields in this order.
        modified.write(CipherHeader.intToBytes(serverBlockIndex));
        
        modified.write(CipherHeader.intToBytes(clientBlockIndex));
        
        modified.write(CipherHeader.intToBytes(instruction));
        
        modified.write(CipherHeader.longToBytes(fileBytesToReceiveFromClient));
        
        //
        // This is just for the transmission report
        //
        if(report != null){
            // The label only shapes the report text. Values outside 1–4 show as ERROR.
            String action = (instruction == 1) ? "BEFORE" : ((instruction == 2) ? "ITSELF" : ((instruction == 3) ? "AFTER" : ((instruction == 4) ? "DELETE" : "ERROR")));
            report.write(("\r\n-------------------------------------\r\nOriginal block: " + serverBlockIndex + ", modified block: " + clientBlockIndex
                    + ", action:" + action + ", totalBytesToRead: " + fileBytesToReceiveFromClient
                    + "\r\n-------------------------------------\r\n").getBytes());
        }
        
        int bytesRead;
        long bytesRem;
        long totalRead;
        byte[] buffer = new byte[4096];
        totalRead = 0;
        
        while(true) {
            // Same chunking as copyFileBytes: 4096 bytes at a time, then whatever is left.
            if(totalRead + buffer.length < fileBytesToReceiveFromClient) {
                bytesRem = buffer.length;
            } else {
                bytesRem = (int) (fileBytesToReceiveFromClient - totalRead);
            }
            
            if(bytesRem == 0) {
                break;
            }
            
            if(bytesRem < 0){
                String str = "Number of bytes left to read is in negative. Total bytes needed to be read = , read so far = " + totalRead
                              + ", byte left to be read = " + bytesRem;
                Logger.log(Logger.WARN, this, str);
            }
            
            // Reads from alive's current file pointer, so callers seek before any command that
            // carries data.
            bytesRead = alive.read(buffer, 0, (int) bytesRem);
            
            if(bytesRead == -1) {
                break;
            }
            
            totalRead += bytesRead;
            
            modified.write(buffer, 0, bytesRead);
        }
        
        // A short read is only logged. The header already announced the full length.
        if(totalRead != fileBytesToReceiveFromClient){
            Logger.log(Logger.WARN, this, "Unable to read entire block of data. Wanted to read " + fileBytesToReceiveFromClient + ", actually read " + totalRead);
        }
        
        // Returns the requested length plus the 20 header bytes, even if fewer data bytes were
        // read.
        return (fileBytesToReceiveFromClient + 4 + 4 + 4 + 8);                        // 4 + 4 + 4 + 8 = 20 bytes of block instructions + data size
    }
    
    /**
     * Returns true when any entry still has blockLength 0, meaning tryMatchBlock has not yet
     * claimed it. An empty list returns false.
     */
    private static boolean hasEmptyBlock(List blockAndMD5HoldersList){
        for(int t = 0; t < blockAndMD5HoldersList.size(); t++){
            if(((BlockMatch) blockAndMD5HoldersList.get(t)).blockLength == 0){
                return true;
            }
        }
        return false;
    }
        
}
