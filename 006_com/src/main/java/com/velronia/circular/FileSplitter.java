package com.velronia.circular;

import com.velronia.archive.CommonUtils;
import com.velronia.core.archive.RegexNameFilter;
import com.velronia.logging.Logger2;
import com.velronia.a.listener.CountListener;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

/**
 * Split the file into parts.
 */
public final class FileSplitter {

	private CountListener progressListener = null;

	private String outputDir = null; // Where would the output files be
										// written
	private static boolean verbose = false;

	/**
	 * Constructor
	 * 
	 * @param countListener
	 *            Progress listener (not retained)
	 */
	public FileSplitter(CountListener countListener) {
		// Both fields start null whatever is passed, so progress callbacks in split never fire
		// unless the field is set elsewhere.
		this.progressListener = null;
		this.outputDir = null;
	}

	/**
	 * How many parts will there be for the given file length
	 * 
	 * @param fileLength
	 *            File length
	 * @param partSize
	 *            Split file size
	 * @return Count of parts that the file will be split into
	 */
	public static int countParts(long fileLength, long partSize) {
		long remainder, fileSize = fileLength;
		// Ceiling division, e.g. 10000 bytes with 4096 per part gives 2 full parts plus 1 for the
		// 1808-byte remainder, 3 in all. partSize must not be zero.
		int parts = (int) (fileSize / partSize);
		if ((remainder = (fileSize % partSize)) > 0) {
			parts++;
		}
		return parts;
	}

	/**
	 * Get output directory. When a part file is created, it will be created in
	 * this directory. Null is possible.
	 * 
	 * @return the outputDir
	 */
	public final String getOutputDir() {
		return outputDir;
	}

	/**
	 * The output directory is where the parts would be created. Default is null
	 * and the part are created in the same directory where the input file
	 * exists.
	 * 
	 * @param outputDir
	 *            the outputDir to set
	 */
	public final void setOutputDir(String outputDir) {
		this.outputDir = outputDir;
	}

	/**
	 * Delete existing parts
	 * 
	 * @param fileName
	 *            File
	 * @param relativePath
	 *            Base name of the parts
	 */
	public final void deleteParts(String fileName, String relativePath) {
		RegexNameFilter filter = new RegexNameFilter(true);
		// Matches names ending in relativePath, an underscore, then "NofM", the format split uses
		// for part names.
		filter.addInclude("(.)*\\" + relativePath + "_[\\d]+of[\\d]+\\z");

		File[] matchedFiles = null;
		if (outputDir == null || outputDir.length() == 0) {
			// A bare name resolves against the current directory, where split writes its parts.
			File parent = new File(fileName).getAbsoluteFile().getParentFile();
			matchedFiles = parent.listFiles(filter);
		} else {
			matchedFiles = new File(outputDir).listFiles(filter);
		}

		if (matchedFiles == null) {
			return;
		}
		for (int i = 0; i < matchedFiles.length; i++) {
			matchedFiles[i].delete();
		}

	}

	/**
	 * Split the given file into parts. The system will automatically determine
	 * the number of parts needed by dividing the file size by the part size.
	 * 
	 * @param fileName
	 *            File to split
	 * @param maxPartSize
	 *            Max part size
	 * @param relativePath
	 *            Base name for the parts
	 * @param startingPartIndex
	 *            Not used; parts are numbered from 1
	 * @param maxParts
	 *            Not used
	 * @return Parts that are created
	 * @throws IOException
	 */
	public final List split(final String fileName, long maxPartSize,
			final String relativePath, final int startingPartIndex,
			final int maxParts) throws IOException {
		long maxSizeForCalc = maxPartSize;
		long remainder;
		// round the size down to a multiple of 4K, keeping at least one 4K block
		if ((remainder = maxSizeForCalc % 4096) > 0) {
			maxSizeForCalc = maxSizeForCalc - remainder;
		}
		if (maxSizeForCalc == 0) {
			maxSizeForCalc = 4096;
		}
		File file = new File(fileName);
		if (!file.exists()) {
			return null;
		}

		long length = file.length();
		// A file smaller than one part is not split and the caller gets null, same as for a
		// missing file.
		if (maxSizeForCalc > length) {
			Logger2
					.log(
							Logger2.WARN,
							this,
							"File splitter called on a file that is smaller than max part size. No action taken.");
			return null;
		}
		final int expectedParts = countParts(length, maxSizeForCalc);
		final int blocksPerPart = (int) (maxSizeForCalc / 0x1000);

		int j = 1; // part number
		List partFiles = new ArrayList();
		RandomAccessFile raf = new RandomAccessFile(file, "r");

		int ii = 1; // block index
		byte[] data = new byte[0x1000]; // one block at a time only

		long off = 0;
		boolean endOfFileCheck = false;
		String partName = null;
		OutputStream os = null;
		while (true) {
			// Block counter ii resets to 1 at each part boundary, which opens the next part file
			// and closes the previous stream.
			if (ii == 1) { // the first block kicks off a file
				partName = new StringBuilder().append(relativePath).append(
						"_").append(j).append("of").append(expectedParts)
						.toString();
				if ((outputDir != null) && (outputDir.length() != 0)) {
					File parent = new File(fileName).getParentFile();
					if (parent == null) {
						// With no parent directory the output directory is ignored and the part
						// lands beside the input name.
						partName = fileName + partName;
					} else if (!outputDir.endsWith("\\")
							&& !outputDir.endsWith("/")) {
						partName = outputDir + CommonUtils.FILE_SEPARATOR
								+ new File(fileName).getName() + partName;
					} else {
						partName = outputDir + new File(fileName).getName()
								+ partName;
					}
				} else { // Use the given base name as is
					partName = fileName + partName;
				}

				if (os != null) {
					os.close();
				}
				File partFile = new File(partName);
				partFiles.add(partFile);
				os = new BufferedOutputStream(new FileOutputStream(partFile));
			}

			// Final short block: reads only the bytes left and flags the loop to end after this
			// pass.
			if (length - off < 0x1000) {
				int len = (int) (length - off); // The last block
				raf.readFully(data, 0, len);
				endOfFileCheck = true;
				off = off + len;
				os.write(data, 0, len);
			} else {
				raf.readFully(data);
				off = off + 0x1000;
				os.write(data);
			}

			if (ii == blocksPerPart) {
				// A part that fills exactly at end of file stops here, so no empty extra part is
				// opened.
				if (off != length) {
					j++; // next key/name
					ii = 1; // start over with the first block
				} else {
					break;
				}
			} else {
				ii++; // look for the next block
			}

			if (this.progressListener != null) {
				int percentCount = (int) ((((double) off / (double) length) * 100.0D));

				// Reports only when off is a multiple of 204800, which happens every 50 full
				// 4096-byte blocks.
				if ((off % 204800) == 0) { // only every 200 KB
					this.progressListener.onCount(percentCount);
				}
			}

			if (endOfFileCheck == true) {
				break;
			}

		}

		if (this.progressListener != null) {
			this.progressListener.onCount(100);
		}

		if (os != null) {
			os.close();
		}

		// Count can differ from countParts only if the loop's part boundaries disagree with the
		// rounded part size; it is logged, not thrown.
		if (partFiles.size() != expectedParts) {
			Logger2
					.log(Logger2.WARN,
							this,
							new StringBuilder().append(
									"Number of split files mismatch. Expected: ")
									.append(expectedParts).append(
											", actual: ").append(
											partFiles.size()).append(", File: ")
									.append(file.getAbsolutePath()).append(
											", size: ").append(file.length())
									.append(", maxSize = ").append(
											maxSizeForCalc).append(
											", maxParts = ").append(-1)
									.toString(), new Throwable());
		}
		raf.close();
		return partFiles;
	}

}
