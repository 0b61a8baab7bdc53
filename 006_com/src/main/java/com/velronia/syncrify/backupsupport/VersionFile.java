package com.velronia.syncrify.backupsupport;

import com.velronia.a.error.ConfigException;
import com.velronia.archive.DigestUtils;
import com.velronia.sync.FileSyncEntry;

import java.io.File;

/**
 * This is a bean class to hold version file information. The version file name
 * has the form: originalName.number_length_verLength_synver
 */
public class VersionFile implements Comparable {
	/**
	 * Appended after the numeric fields; both createVersionFile and getVersionPattern depend on
	 * it, so changing it orphans existing version files.
	 */
	private static String versionSuffix="_synver";
	
	/**
	 * Static method to compute the version file name based on the actual file,
	 * version number and length
	 * 
	 * @param orgFile Original file
	 * @param verNum Version number
	 * @param verLength Version length
	 * @return Version file
	 */
	public static File createVersionFile(File orgFile, int verNum, int verLength) {
		// Example: "a.txt" of 500 bytes, version 3, verLength 120 gives "a.txt.3_500_120_synver"
		// beside the original.
		return new File( orgFile.getParentFile(), orgFile.getName() + "." + String.valueOf(verNum) + "_" + orgFile.length() + "_" + String.valueOf(verLength) + versionSuffix );
	}
	
	public static String getVersionPattern() {
		// Matches the suffix that createVersionFile appends: a dot, three digit groups separated
		// by underscores, then the version suffix.
		return "\\.[\\d]+_[\\d]+_[\\d]+"+versionSuffix;
	}
	
	protected int number=-1;
	protected long length=-1;
	protected long base;
	private int verLength=-1;

	public VersionFile(String verFileName) throws ConfigException {
		String vp = VersionFile.getVersionPattern();
		String vName = verFileName;

		// Make sure the name matches the version pattern.
		if ( !FileSyncEntry.regexSearch( verFileName, vp, false ) ) {
			throw new ConfigException( verFileName + " does not appear to be a valid version file.");
		}

		// Okay, now find where the last dot is in the version file.
		int i = verFileName.lastIndexOf('.');
		if (i == -1) {
			throw new ConfigException( verFileName + " does not appear to be a valid version file. Ending dot not found" );
		}

		// The text after the last dot holds the three numbers; for "a.txt.3_500_120_synver" this
		// is "3_500_120_synver".
		verFileName = verFileName.substring(i+1);
		DigestUtils d = new DigestUtils( verFileName, "_");
		try {
			// Tokens 0, 1 and 2 are number, length and verLength; any parse failure becomes a
			// ConfigException that names the whole file.
			number = Integer.parseInt( d.getToken(0));
			length = Long.parseLong( d.getToken(1));
			verLength = Integer.parseInt( d.getToken(2));
		} catch (Exception e) {
			throw new ConfigException( vName + " does not appear to be a valid version file." + e.getMessage() );
		}
	}
	
	/**
	 * Initializes the version with NEGATIVE number and length
	 */
	public VersionFile() {
		// nothing to do.  -1 value will indicate that it is not initialized.
	}
	
	/**
	 * Returns the base plus the given offset.
	 * 
	 * @param offset Offset to add to the base.
	 * @return base + offset
	 */
	public final long offsetBy( int offset) {
		// The int offset is widened before the addition, so a large base does not overflow at int
		// range.
		return this.base + offset;
	}
	
	/**
	 * This method will return the length stored in the version file name.
	 * 
	 * @return Length of the versioned file.
	 */
	public final long getLength() {
		return this.length;
	}
	
	public final File versionFileFor(File orgFile) {
		// Unlike createVersionFile, this uses the stored length rather than the current size of
		// orgFile, so it rebuilds the name this object was parsed from.
		return new File( orgFile.getParentFile(), orgFile.getName() + "." + String.valueOf(number) + "_" + length + "_" + String.valueOf(verLength) + versionSuffix );
	}

	public final int getNumber() {
		return this.number;
	}
	
	public final void setBase( long theBase) {
		this.base=theBase;
	}
	
	public String toString() {
		StringBuffer sb = new StringBuffer();
		// Prints base rather than verLength, so the output is not a version file name.
		sb.append(this.number).append("_").append(this.length).append("_").append(this.base);
		return sb.toString();
	}
	
	/**
	 * Sorting in the decending order... highest version number will be at the top
	 */
	public int compareTo( Object o) {
		// Comparing with an object that is not a VersionFile throws ClassCastException.
		VersionFile v = (VersionFile)o;
		// Reversed compare: a higher number sorts first, and equal numbers compare as 0 whatever
		// their lengths.
		if ( v.number < this.number) {
			return -1;
		} else if ( v.number > this.number) {
			return 1;
		} else {
			return 0;
		}
	}
}
