package com.velronia.commons.synamerge;

import com.velronia.commons.b.ProgressCallback;
import b.ProgressListener;
import com.velronia.commons.util.FileNameFilter;
import com.velronia.commons.util.GenericUtils;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

/**
 * A utility class for breaking a large file into multiple parts and merging 
 * the parts back together. This class copies the files using RandomAccessFile 
 * in 4KB increments. 
 */
public final class FileSplitter {

	
	private ProgressCallback progressListener = null;
	private String name;
	long bytesWritten = 0;
	private static boolean verbose = false;
	
	
	public FileSplitter(ProgressCallback progressListener){
		this.progressListener = progressListener;
		name = null;
	}
	
	
	
	/**
	 * The result is name + originalFileName + "_" + currentPart + "of" + totalParts. For example,
	 * "/a/b.dat", "x", 2, 3 gives "/a/b.datx_2of3".
	 */
	private String buildPartName(String name, String originalFileName, int currentPart, int totalParts){
		String partName = originalFileName + "_" + currentPart + "of" + totalParts;
		return name + partName;
	}
	
	/**
	 * Returns the total M from the "_NofM" suffix of a part name.
	 */
	private static int totalFromSuffix(File part){
		String partFileName = part.getName();
		return Integer.parseInt(partFileName.substring(partFileName.lastIndexOf("of") + 2));
	}
	
	/**
	 * Returns the list of parts with a specified base name.
	 */
	private File[] listParts(String originalFileName, String originalFileName_NoPath){
		// See what all the part files exist
		FileNameFilter filter = new FileNameFilter(true);
		// The pattern is anchored at the end of the name, so a name like "x_1of2.bak" is not taken
		// as a part.
		filter.addInclude("(.)*\\" + originalFileName_NoPath + "_[\\d]+of[\\d]+\\z"); 	// End of string only
		
		File existingParts[] = new File(originalFileName).getParentFile().listFiles(filter);
		
		return existingParts;
	}
	
	/**
	 * Merges all the parts belonging to the specified <code>sourceFilePart</code> into the 
	 * file <code>mergeFileName</code>.
	 */
	public final void merge(String mergeFileName, String sourceFilePart, File origFile, boolean isFirst, ProgressListener listener) throws IOException {
		File mergedFile = new File(mergeFileName);
		// Any old destination is removed first so that renaming the first part onto it can
		// succeed.
		if (mergedFile.exists()) mergedFile.delete();
				
		String originalFileName = new File(mergeFileName).getAbsolutePath();
		// Collect the parts
		File existingParts[] = listParts(originalFileName, sourceFilePart);
		// listFiles returns null when the parent cannot be listed. In that case nothing is merged.
		if (existingParts == null) return;
		bytesWritten = 0;
		BufferedOutputStream bos = null;
		for (int i=0; i<existingParts.length; i++){

			ProgressForwarder forwarder = new ProgressForwarder(this, listener);
			// Part names are rebuilt from the index rather than taken from the listing, so parts
			// are joined in numeric order. The total is taken from the suffix of the parts on disk.
			String partName = buildPartName(originalFileName, sourceFilePart, i + 1, totalFromSuffix(existingParts[0]));
			File filePart = new File(partName);

			if (i == 0){
			    // The first part! Rename the part so it becomes the destination file
				if (filePart.renameTo(mergedFile)){
					bytesWritten += mergedFile.length();
					bos = new BufferedOutputStream(new FileOutputStream(mergedFile, true));	// Switch fp to "appending mode"
					continue;
				} else {
					// When the rename fails, the first part is copied like the others through the
					// fall-through below.
					bos = new BufferedOutputStream(new FileOutputStream(mergedFile));
				} 
			}
		
			// Merge!
			GenericUtils.copyFileToStream(filePart, bos, forwarder);
			bytesWritten += filePart.length();
			filePart.delete(); // Cleanup! Delete all the parts
		}
		
		if (bos != null)
			bos.close(); // Finally, close the destination file
	}

	/**
	 * Deletes all parts that belong to the specified <code>originalFileName</code>.  
	 */
	public final void deleteParts(String originalFileName, String originalFileName_NoPAth){
		File existingParts[] = listParts(originalFileName, originalFileName_NoPAth);

		for (int i=0; i<existingParts.length; i++)
			existingParts[i].delete();
	}
	
	
	/**
	 * Splits the specified <code>originalFileName</code> into multiple parts whose sizes are determined by
	 * the other parameters. The parts are named after the original file, followed by 
	 * <code>destFolder</code> and a suffix such as "_1of2", "_2of2". 
	 * @param originalFileName The path name of the original file
	 * @param partMaxSize The preferred size of each part, truncated to a multiple of 4KB. 
	 * @param destFolder The name inserted between the original file name and the part suffix. 
	 * @param callbackIndex The index passed to the progress callback
	 * @param maxParts The maximum number of parts; 0 means don't split, a negative value means no limit 
	 * @return The list of files created, or null if the file was not split. 
	 */
	public final List split(String originalFileName, long partMaxSize, String destFolder, int callbackIndex, int maxParts) throws IOException {
		
		// Only whole 4096-byte blocks are written before a part is closed, so the part size must
		// be a multiple of 4096. For example, 10000 becomes 8192. A size below 4096 becomes one
		// 4096-byte block.
		long r = partMaxSize % 4096;
		if ( r > 0){
			partMaxSize -= r;  // Truncate the partition size at 4KB block. We will write bytes in 4KB blocks anyway. 
		}
		if (partMaxSize == 0){
			partMaxSize = 4096;
		}
		
		File originalFile = new File(originalFileName);
		
		if (!originalFile.exists())
			return null;
		
		
		/* HANDLER CASE - IF MAX PART IS 0, WHICH MEANS DON'T SPLIT */
		if (maxParts == 0){
			LoggingFW.log(LoggingFW.WARN, this, "Won't split anything. Max part is set to 0");
			return null;
		}
		
		long originalFileSize = originalFile.length();
		// A file exactly the size of one part still goes through the split and yields a single
		// part.
		if (partMaxSize > originalFileSize){
			LoggingFW.log(LoggingFW.WARN, this, "File splitter called on a file that is smaller than max part size. No action taken.");
			return null;
		}
		
		///////////////////////////////////////////////////////////////////////////////////////////////////
		// Determine the number of files to be created. 
		///////////////////////////////////////////////////////////////////////////////////////////////////
		
		int totalComputedFiles = (int)(originalFileSize / partMaxSize);
		long rem = originalFileSize % partMaxSize;
		if (rem > 0)
			totalComputedFiles++;		//The last file is formed when the size of the original file is not 
										//perfectly divisible of the partition size. 

		int maxBlocksPerFile = (int)(partMaxSize / 4096);

		/* Create all the files in the same directory */
		List<File> destFiles = new ArrayList<File>();
		RandomAccessFile rafReadSource = new RandomAccessFile(originalFile, "r");

		byte block[] = new byte[4096];
		int currentSplitFile = 1;
		int currentSplitBlockIndex = 1;
		BufferedOutputStream bos = null;

		/* 
		 * This method relies on two main pieces of logic:
		 * 
		 *    - read from the input stream in 4K blocks
		 *    - write in the max allowed size, per file 
		 */
		if (maxParts > 0){
			// A positive limit overrides the computed count. The "_NofM" suffix then uses maxParts
			// as M, even when fewer parts get written.
			totalComputedFiles = maxParts;
		}

		boolean isSafe = true;
		long bytesRead = 0; 
		do {
			// A block index of 1 means a new part begins here. The previous stream is closed first
			// so that each part is flushed before the next one opens.
			if (currentSplitBlockIndex == 1){
				// Determine the next part to be generated
				
				String newPartName = buildPartName(originalFileName, destFolder, currentSplitFile, totalComputedFiles);
				if (bos != null) 
					bos.close();

				// Create the next part
				File newPartFile = new File(newPartName);
				destFiles.add(newPartFile);
				bos = new BufferedOutputStream(new FileOutputStream(newPartFile));

			}

			// Read a block at a time
			if (originalFileSize - bytesRead < 4096){
				int finalReadLength = (int)(originalFileSize - bytesRead);
				rafReadSource.readFully(block, 0, finalReadLength);
				isSafe = false;
				bytesRead += finalReadLength;
				bos.write(block, 0, finalReadLength); 
			} else {
				rafReadSource.readFully(block, 0, 4096);
				bytesRead += 4096;
				bos.write(block);
			}

			// See if the limit has reached

			if (currentSplitBlockIndex == maxBlocksPerFile){				// We have reached the split file size limit
				
				// The last part absorbs all remaining data only when maxParts is reached.
				// Otherwise a file that ends exactly on a part boundary stops here without opening
				// an empty extra part.
				if (bytesRead == originalFileSize)							// The whole file has been read
					break;
				
				if (maxParts > 0 && currentSplitFile >= maxParts)			// We are in limited max parts mode and have reached max parts
					currentSplitBlockIndex++;
				else {
					currentSplitFile++;
					currentSplitBlockIndex = 1;
				}
			}
			else 
				currentSplitBlockIndex++;
			
			// Progress is reported only on 200KB boundaries, which are multiples of 4096, so calls
			// are throttled.
			if (progressListener != null && bytesRead % (204800) == 0)
				progressListener.onProgress(callbackIndex, (int)(((double)bytesRead / (double)originalFileSize) * 100));

		} while (isSafe);

		if (progressListener != null)
			progressListener.onProgress(callbackIndex, 100);
		
		if (bos != null) 
			bos.close();

		if (destFiles.size() != totalComputedFiles){
			// With a positive limit, having fewer parts than maxParts is expected and is not
			// logged.
			if (maxParts < 0 || destFiles.size() > totalComputedFiles){
				LoggingFW.log(LoggingFW.WARN, this, "Number of split files mismatch. Expected: " + totalComputedFiles + ", actual: " + destFiles.size() + ", File: " + originalFile.getAbsolutePath() + ", size: " + originalFile.length() + ", maxSize = " + partMaxSize + ", maxParts = " + maxParts, new Throwable());
			}
		} 

		rafReadSource.close();
		
		return destFiles;
	}
	
	
}
