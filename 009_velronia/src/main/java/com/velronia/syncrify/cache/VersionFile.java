package com.velronia.syncrify.cache;

import com.velronia.ajaxfe.netutil.RegexUtil;
import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.util.TokenList;

import java.io.File;

/**
 * A version file. Its name is built as:
 * OriginalFileName + . + VersionNumber + _ + OriginalFileSize + _ + BlockSize + versionSuffix
 */
public class VersionFile implements Comparable {

	public static String versionSuffix = "_synver";
	private int versionNumber;
	private int blockSize;
	private long originalSize;
	private long modifiedTime;

	/**
	 * Builds the version file name for <code>file</code> using its current length as the
	 * original size.
	 */
	public static File versionFileFor(File file, int versionNumber, int blockSize) {
		// The current file length is baked into the name, so this must be called before the file
		// changes; e.g. version 3 of a 1024-byte "a.txt" with 512-byte blocks is
		// "a.txt.3_1024_512_synver".
		return new File(file.getParentFile(), file.getName() + "." + versionNumber + "_" + file.length() + "_" + blockSize + versionSuffix);
	}

	public VersionFile() {
		// -1 marks every field as not parsed from a version file name.
		versionNumber = -1;
		originalSize = -1;
		blockSize = -1;
	}

	/**
	 * Accepts a valid version-file name (special format; see description above) and extracts 
	 * various pieces of information which are used to rebuild/restore the file to the 
	 * specified version
	 * 
	 * @param	fileName	Name of a version file that will be used to extract information
	 * from it.
	 * @throws	InvalidInputException	If the file name format is invalid.
	 */
	public VersionFile(String fileName) throws InvalidInputException {

		String pattern = VersionFile.versionPattern();
		// The name must contain the version pattern; the match is not anchored to the start, so
		// any prefix is allowed.
		if (!RegexUtil.regexSearch(fileName, pattern, false)) {
			throw new InvalidInputException(fileName + " does not appear to be a valid version file.");
		}

		int lastIndexOf;
		// The last dot precedes "<version>_<size>_<block>_synver", so dots in the original name do
		// not disturb parsing.
		if ((lastIndexOf = fileName.lastIndexOf('.')) == -1)
			throw new InvalidInputException(fileName + " does not appear to be a valid version file. Ending dot not found");

		String versionPart = fileName.substring(lastIndexOf + 1);
		// Splitting "3_1024_512_synver" on "_" gives 3, 1024 and 512; the trailing "synver" token
		// is ignored.
		TokenList tl = new TokenList(versionPart, "_");
		try {
			versionNumber = Integer.parseInt(tl.getToken(0));
			originalSize = Long.parseLong(tl.getToken(1));
			blockSize = Integer.parseInt(tl.getToken(2));

		}
		catch (Exception e) {
			// Any parse or token error, such as a number too large for an int, is reported as an
			// invalid name.
			throw new InvalidInputException(fileName + " does not appear to be a valid version file." + e.getMessage());
		}
	}
	
	/**
	 * Returns the block size used on the original file to create version files. If blockSize
	 * is positive, the version file is a delta. In case blockSize is 0, the version file
	 * is a plain copy.
	 */
	public final int getBlockSize() {
		return blockSize;
	}

	/**
	 * Returns the original size of the file. This information is used when rebuilding
	 * files
	 */
	public final long getOriginalSize() {
		return originalSize;
	}

	/**
	 * Returns a file name by converting <code>model</code> to the version filename.
	 * The structure of the version file name is as follows:
	 * <br>Version filename: OriginalFileName + . + VersionNumber + _ + OriginalFileSize + _ + BlocksSize + suffix
	 * 
	 * @param	model	Original file reference used to build the name of the version file
	 */
	public final File toVersionFile(File model) {
		// Produces the same name versionFileFor would have built when the version was created,
		// provided originalSize and blockSize are unchanged.
		return new File(model.getParentFile(), model.getName() + "." + versionNumber + "_" + originalSize + "_" + blockSize + versionSuffix);
	}

	/**
	 * All version files follow a defined pattern. This method builds that pattern and returns
	 * that in form of a string.
	 *  
	 * @return	A pattern which can be used to match version files.
	 */
	public static String versionPattern() {		
		// Changing versionSuffix changes which files every filter and parser recognizes.
		return "\\.[\\d]+_[\\d]+_[\\d]+" + VersionFile.versionSuffix;
	}
	/**
	 * Version number of this version file
	 * @return -1 if this version file name is invalid
	 */
	public final int getVersionNumber() {
		return versionNumber;
	}

	/**
	 * Sets the block size to 0; the argument is ignored.
	 */
	public final void resetBlockSize(int i) {
		this.blockSize = 0;
	}

	/**
	 * Resets the version number to -1; the argument is ignored.
	 */
	public final void resetVersionNumber(int versionNumber) {	
		this.versionNumber = -1;
	}

	/**
	 * @param modifiedTime the modifiedTime to set
	 */
	public final void setModifiedTime(long modifiedTime) {
		this.modifiedTime = modifiedTime;
	}

	/**
	 * @param originalSize the originalSize to set
	 */
	public final void setOriginalSize(long originalSize) {
		this.originalSize = originalSize;
	}
	
	@Override
	public String toString() {
		return this.versionNumber + "_" + this.originalSize + "_" + this.modifiedTime;
	}

	@Override
	public int compareTo(Object obj) {
		VersionFile vf = (VersionFile) obj;
		// Reversed order: higher version numbers sort first.
		if (vf.versionNumber < this.versionNumber) 
			return -1;
		else if (vf.versionNumber > this.versionNumber) 
			return 1;
		else
			return 0;
	}
}
