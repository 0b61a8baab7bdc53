/*
 * Builds and parses version file names of the form name.version_length_revision_synver, where
 * length is the file size in bytes. buildVersionFile and toVersionFile produce such names next to
 * the original file. The String constructor checks a name against versionFilePattern and reads the
 * three numbers back. compareTo orders instances by version number, highest first.
 */
package com.velronia.syncrify.core;

import com.velronia.ajaxfe.netutil.RegexUtil;
import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.util.DelimitedString;

import java.io.File;

public class VersionFile implements Comparable {
	public static String versionSuffix = "_synver";
	
	private int versionNo;
	private long fileLength;
	private int revision;
	private long modifiedTime;
		
	/**
	 * Example: report.doc of 2048 bytes with version 3 and revision 0 gives
	 * report.doc.3_2048_0_synver in the same folder. The length is read from disk at call time, so
	 * a missing file yields 0.
	 */
	public static File buildVersionFile(File file, int versionNo, int revision) {
		return new File(file.getParentFile(), file.getName() 
				+ '.'
				+ versionNo 
				+ '_'
				+ file.length()
				+ '_'
				+ revision
				+ versionSuffix);
	}

	/**
	 * -1 marks each number as not yet known.
	 */
	public VersionFile() {
		super();
		versionNo = -1;
		fileLength = -1;
		revision = -1;
	}
	
	public VersionFile(String filename) throws InvalidInputException {
		super();
		String s = versionFilePattern();
		// The pattern is searched for anywhere in the name, so any name containing the
		// three-number tag passes this check.
		if ( !RegexUtil.regexSearch(filename, s, false)) 
			throw new InvalidInputException(filename + " does not appear to be a valid version file.");
		int n;
		if ( (n = filename.lastIndexOf('.')) == -1)
			throw new InvalidInputException(filename + " does not appear to be a valid version file. Ending dot not found");
		
		// The text after the last dot, e.g. "3_2048_0_synver", is split on underscores; tokens 0
		// to 2 are parsed, and any parse failure becomes InvalidInputException.
		String v = filename.substring(n+1);
		DelimitedString ds = new DelimitedString(v, "_");
		try {
			versionNo = Integer.parseInt(ds.getToken(0));
			fileLength = Long.parseLong(ds.getToken(1));
			revision = Integer.parseInt(ds.getToken(2));
		} catch (Exception e) {
			throw new InvalidInputException(filename + " does not appear to be a valid version file." + e.getMessage());
		}
	}
	
	/**
	 * Returns the revision number
	 */
	public final int getRevision() {
		return revision;
	}
	
	public final long getFileLength() {
		return fileLength;
	}
	
	/**
	 * Given a file, returns a File instance representing the matching version file, built from this
	 * version's number, file length and revision.
	 */
	public final File toVersionFile(File f) {
		return new File(f.getParentFile(), 
			 f.getName() 
			 + '.'
			 + versionNo 
			 + '_'
			 + fileLength
			 + '_'
			 + revision
			 + versionSuffix);
	}
	
	/**
	 * Matches a dot, three digit groups joined by underscores, and the suffix.
	 */
	public static String versionFilePattern() {
		return "\\.[\\d]+_[\\d]+_[\\d]+" + versionSuffix;
	}

	public final int getVersionNo() {
		return versionNo;
	}
	
	public final void resetRevision(int revision) {
		this.revision = 0;
	}
	
	public final void setModifiedTime(long ts) {
		modifiedTime = ts;
	}
	
	public final void setFileLength(long fileLength) {
		this.fileLength = fileLength;
	}
	
	public final void resetVersionNo(int versionNo) {
		this.versionNo = -1;
	}

	@Override
	public String toString() {
		return versionNo + "_" + fileLength + "_" + modifiedTime;
	}

	/**
	 * Higher versions sort first: this version 5 against another version 3 gives -1. Equal
	 * versions compare as 0, whatever their length or revision.
	 */
	@Override
	public int compareTo(Object o) {
		VersionFile v = (VersionFile) o;
		if ( v.versionNo < this.versionNo)
			return -1;
		if( v.versionNo > this.versionNo)
			return 1;
		
		return 0;
	}
}
