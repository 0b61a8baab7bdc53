package com.velronia.syncrify.cache;

import com.velronia.ajaxfe.netutil.RegexUtil;
import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.synamerge.ChecksumBlock;
import com.velronia.commons.synamerge.ChecksumUtils;
import com.velronia.commons.util.FileNameFilter;
import com.velronia.commons.util.GenericUtils;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class VersionManager2 {

	/**
	 * <b>deleteVersions</b>
	 * This method should be called if a file has been completely deleted.
	 * it will delete all the versions of the file
	 * @param	file			Original file whose versions need to be deleted
	 */
	public static void deleteVersions(File file) {

		File parent = file.getParentFile();

		if (parent == null)
			return;

		// Only names made of this file's name, regex-escaped, followed by the version suffix
		// pattern are matched, so other files in the directory are left alone.
		File[] versions = parent.listFiles(escapedVersionFilter(file.getName()));

		// listFiles returns null when the parent is not a readable directory; nothing is deleted
		// then.
		if (versions == null)
			return;

		// Each delete result is ignored; a version that cannot be removed is left behind without
		// notice.
		for (int i = 0; i < versions.length; i++) 
			versions[i].delete();			
	}
	

	/**
	 * <b>versionFilter</b>
	 * @return a FilenameFilter object that will find all files with the above version pattern suffix
	 */
	public static FilenameFilter versionFilter() {

		FileNameFilter fnf = new FileNameFilter();
		fnf.setRegex(true);
		fnf.setFileType(3);
		fnf.addInclude(VersionFile.versionPattern());
		return fnf;
	}

	/**
	 * Given the passed in partial name of a file, this method will escape any special character
	 * like brackets, dot, plus, etc and then append the rest of the version file pattern
	 * <p>
	 * E.g. Pass in a file name like, [ab.txt], this method will return a File Name filter
	 * that will escape the characters to be \[ab\.txt\] plus the version file pattern
	 * 
	 * <p>The returned FilenameFilter will accept all files that match this filter
	 * 
	 * @param	partialName	Partial file name; the original file whose versions have to be found.
	 */
	public static FilenameFilter escapedVersionFilter(String partialName) {

		// Null and empty names fall through unchanged, so the include pattern becomes the version
		// pattern alone.
		if (partialName == null)
			partialName = null;
		else if (partialName.length() == 0)
			partialName = "";
		else {			
			StringBuffer sb = new StringBuffer(partialName.length() + 20);
			char[] chars = partialName.toCharArray();

			for (int i = 0; i < chars.length; i++) {			
				// Each listed character would otherwise act as a regex operator; "a+b.txt" becomes
				// "a\+b\.txt" before the suffix pattern is appended.
				switch (chars[i]) {

				case '.':
				case '[':
				case ']':
				case '(':
				case ')':
				case '?':
				case '+':
				case '$':
				case '{':
				case '}':
				case '|':			
					sb.append('\\').append(chars[i]);
					break;
				default:
					sb.append(chars[i]);

				} // switch
			} // for i
			partialName = sb.toString();
		} // else		

		FileNameFilter fnf = new FileNameFilter();
		fnf.setRegex(true);
		fnf.setFileType(3);

		// The escaped name is joined directly to the pattern, which starts with an escaped dot, so
		// "f.txt" matches "f.txt.3_1024_512_synver".
		fnf.addInclude(partialName + VersionFile.versionPattern());

		return fnf;
	}

	/**
	 * Builds a filter for deleted files.
	 * 
	 * @param	dirOrFile		If not null or not empty, it is used as a wildcard to match
	 * file and directory names.
	 * 
	 * @return	If dirOrFile is null or empty, a filter that accepts all files except version
	 * files and names ending with ._synDeletedFile or ._synDeletedDir; otherwise a filter
	 * matching dirOrFile.
	 */
	public static FilenameFilter deletedFileFilter(String dirOrFile) {

		FileNameFilter fnf = new FileNameFilter();
		fnf.setRegex(true);
		fnf.setFileType(3);
		// With no name given, every entry is accepted except version files and deletion markers.
		if (dirOrFile == null || dirOrFile.length() <= 0) {
			fnf.addExclude(VersionFile.versionPattern());
			fnf.addExclude("\\._synDeletedFile");
			fnf.addExclude("\\._synDeletedDir");
			fnf.setAcceptAll(true);
		}
		else {
			// A given name is treated as a wildcard and may also match directories.
			fnf.addInclude(FileNameFilter.wildcardToRegex(dirOrFile));
			fnf.setIncludeDirectories(true);
		}		
		return fnf;
	}

	/**
	 * Rebuilds the file as it was at <code>fromVersion</code> by applying the version files,
	 * newest first, and renames the result to <code>restoreToFile</code>.
	 *
	 * @param	file			The current file whose versions are applied
	 * @param	restoreToFile	Destination of the rebuilt file
	 * @param	fromVersion		Oldest version number to apply; all versions at or above
	 * this number are applied.
	 *
	 * @return	null	if the file was rebuilt successfully. In case of error, error String is returned.
	 */
	public final String rebuildVersions(File file, File restoreToFile, int fromVersion) {

		List versions;
		if ((versions = listVersions(file)) == null) {
			return "Unable to retrieve versions for " + file;
		}

		List tmpFiles = new ArrayList();
		File tmpFile, originalFile = file;
		tmpFile = new File(file.getAbsolutePath() + ".tmp");
		tmpFiles.add(tmpFile.getAbsolutePath());
		int i;

		for (i = 0; i < versions.size(); i++) {
			// The list is sorted newest first, so versions below fromVersion are passed over
			// without being applied.
			if (((VersionFile) versions.get(i)).getVersionNumber() >= fromVersion ) {
				ChecksumUtils cu = new ChecksumUtils();					
				try {

					if (((VersionFile) versions.get(i)).getBlockSize() > 0) {
						// The computed checksums are not used further here; only the delta stream
						// and block size drive the rebuild.
						ChecksumBlock[] chkSums = cu.computeChecksums(originalFile, ((VersionFile) versions.get(i)).getBlockSize());
						int blockSize = ((VersionFile) versions.get(i)).getBlockSize();
						File deltaFile = ((VersionFile) versions.get(i)).toVersionFile(file);
						FileInputStream fileDeltaStream = null;					
						RandomAccessFile originalFileReaderStream = null;	// Original		(used to build temp .tmp file)
						FileOutputStream tmpFileOuputStream = null; 		// Temp
						BufferedInputStream fileDelta = null;				// Delta
						BufferedOutputStream tmpFileWriterStream = null;	// Temp

						long timestamp = 0;

						try {
							fileDeltaStream = new FileInputStream(deltaFile);
							fileDelta = new BufferedInputStream(fileDeltaStream);

							originalFileReaderStream = new RandomAccessFile(originalFile, "r");

							tmpFileOuputStream = new FileOutputStream(tmpFile);					
							tmpFileWriterStream = new BufferedOutputStream(tmpFileOuputStream);
							// The delta begins with a long timestamp, which must be read before
							// applyDelta consumes the rest and is later set as the temp file's
							// modification time.
							timestamp = ChecksumUtils.readLong(fileDelta);

							cu.applyDelta(blockSize, fileDelta, originalFileReaderStream, tmpFileWriterStream, null);
						} 
						catch (VelroniaException e) {
							// A failure while applying a delta is only logged and the loop
							// continues with whatever was written.
							LoggingFW.log(LoggingFW.ERROR, cu, e.getMessage(), e);
						}

						fileDelta.close();
						tmpFileWriterStream.close();

						tmpFileOuputStream.close();
						fileDeltaStream.close();
						originalFileReaderStream.close();					

						tmpFile.setLastModified(timestamp);
					}
					else {
						// Negative block sizes, including the -1 of an unparsed VersionFile, are
						// rejected here.
						if (((VersionFile) versions.get(i)).getBlockSize() != 0) {

							deleteTempFiles(tmpFiles);
							LoggingFW.log(LoggingFW.ERROR, this, "Invalid block size specified for a version file: " + file.getAbsolutePath());
							return "Unable to rebuild previous versions. Block size is invalid.";
						}
						// Block size is 0; the version is a plain copy of the first originalSize bytes
						GenericUtils.copyFileChannel(originalFile, tmpFile, ((VersionFile) versions.get(i)).getOriginalSize());
					}					

					// To recover the next version, apply the previous delta to the one that
					// was just recovered in next iteration
					originalFile = tmpFile;

					// The version equal to fromVersion is the last one rebuilt; every earlier
					// step gets a fresh temp file for the next step
					if (((VersionFile) versions.get(i)).getVersionNumber() != fromVersion) {
						tmpFile = new File(file.getAbsolutePath() + ".tmp" + i); 
						tmpFiles.add(tmpFile.getAbsolutePath());
					}

				}
				catch (IOException e) {
					deleteTempFiles(tmpFiles);
					LoggingFW.log(LoggingFW.ERROR, this, e.getMessage());
					return "Unable to rebuild previous versions. Error details: " + e.getMessage();
				}

			} // if version is above or equal to fromVersion
			LoggingFW.log(LoggingFW.DEBUG, "VersionFile", "Version: " + ((VersionFile) versions.get(i)).getVersionNumber() + ", original size: "
					+ ((VersionFile) versions.get(i)).getOriginalSize());
		}

		// The rename happens only if a step produced output; on rename failure the error is logged
		// but null is still returned.
		if (tmpFile.exists()) { // file now exists
			if (!RegexUtil.createPlatformAdapter().move(tmpFile, restoreToFile)) {
				LoggingFW.log(LoggingFW.ERROR, this, "Unable to rename " + tmpFile.getAbsolutePath() + " to " + restoreToFile.getAbsolutePath());
			}
		}
		// Removing the recorded temp files after the rename keeps the renamed result while
		// clearing intermediate steps.
		deleteTempFiles(tmpFiles);
		return null;
	}

	private static void deleteTempFiles(List tmpFiles) {
		for (int j = 0; j < tmpFiles.size(); j++) {
			(new File((String) tmpFiles.get(j))).delete();
		}
	}

	/**
	 * Finds all the versions of the <code>file</code> and returns them in a sorted
	 * order
	 * @return	List containing all the versions of <code>file</code>, or null if the
	 * file does not exist or its directory cannot be listed
	 */
	public final List listVersions(File file) {

		if (!file.exists())
			return null;

		List versions = new ArrayList();
		File[] fileList;

		// Version files live beside the original in its parent directory.
		if ((fileList = file.getParentFile().listFiles(escapedVersionFilter(file.getName()))) == null)
			return null;


		for (int i = 0; i < fileList.length; i++) {
			try {				
				// Matching names that fail to parse are logged and skipped rather than failing the
				// listing.
				VersionFile vf = new VersionFile(fileList[i].getName());
				vf.setModifiedTime(fileList[i].lastModified());
				versions.add(vf);
			} catch (InvalidInputException e) {
				// Not a valid version file
				LoggingFW.log(LoggingFW.ERROR, this, e.getMessage());
			}
		}
		// compareTo orders by version number descending, so index 0 holds the newest version.
		Collections.sort(versions);

		return versions;
	}  
}
