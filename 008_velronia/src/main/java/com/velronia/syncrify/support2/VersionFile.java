/*
 * Describes one stored version of a file, encoded in a sibling name as
 * name.version_length_build_synver. Static helpers build such names and the regex matching the
 * suffix. The String constructor parses the numbers back out, and VersionFileLister supplies the
 * timestamp from the file's modification time. Instances sort by version number.
 */
package com.velronia.syncrify.support2;

import com.velronia.a.error.ConfigException;
import com.velronia.http.BaseHttpClient;
import com.velronia.archive.CommonUtils;
import com.velronia.archive.TokenList;
import com.velronia.syncrify.client.Messages;

import java.io.File;

public class VersionFile implements Comparable {

	private static String versionSuffix = "_synver";
	protected int version;
	protected long length;
	private int build;
	protected long timestamp;

	public static File buildVersionFile(File sourceFile, int version, int build) {
		// Length is read from the source file now: report.doc of 2048 bytes at version 3, build 12
		// becomes report.doc.3_2048_12_synver.
		return new File(sourceFile.getParentFile(), sourceFile.getName() + "." + version + "_" + sourceFile.length() + "_" + build + versionSuffix);
	}
	public static String getVersionFileRegex() {
		// Matches a dot followed by three underscore-separated digit groups and the suffix.
		return "\\.[\\d]+_[\\d]+_[\\d]+" + versionSuffix;
	}

	public VersionFile() {
		// A version of -1 marks the current file rather than a stored version, as getDescription
		// shows.
		version = -1;
		length = -1;
		build = -1;
	}
	public VersionFile(String serverVersionFileName) throws ConfigException {
		String regEx = VersionFile.getVersionFileRegex();
		if (!BaseHttpClient.regexSearch(serverVersionFileName, regEx, false)) {
			throw new ConfigException(serverVersionFileName + " does not appear to be a valid version file.");
		}
		int lastDotPos;
		// The suffix holds no dot, so the last dot starts the version block:
		// a.b.txt.3_2048_12_synver yields tokens 3, 2048, 12 and synver.
		lastDotPos = serverVersionFileName.lastIndexOf('.');

		if (lastDotPos == -1) {
			throw new ConfigException(serverVersionFileName + " does not appear to be a valid version file. Ending dot not found");
		}
		String versionInformation = serverVersionFileName.substring(lastDotPos + 1);
		TokenList tList = new TokenList(versionInformation, "_");
		try {
			version = Integer.parseInt(tList.getValue(0));
			length = Long.parseLong(tList.getValue(1));
			build = Integer.parseInt(tList.getValue(2));
		} catch(Exception e) {
			throw new ConfigException(serverVersionFileName + " does not appear to be a valid version file." + e.getMessage());
		}
	}
	public final String getDescription() {
		if (version == -1) { // -1 signifies the current file
			return CommonUtils.formatDateMinute(timestamp) + " - " + Messages.getInstance().getString("VDLG_CURRENT");
		} else {
			return CommonUtils.formatDateMinute(timestamp) + " - " + Messages.getInstance().getString("VDLG_VERSION") + " " + version;
		}
	}
	public final long getOffsetTime(int offsetInSeconds) {
		return timestamp + offsetInSeconds;
	}
	public final long getLength() {
		return length;
	}
	public final File getVersionFileFor(File targetFile) {
		return new File(targetFile.getParentFile(), targetFile.getName() + "." + version + "_" + length + "_" + build + versionSuffix);
	}
	public final int getVersion() {
		return version;
	}
	public final void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}
	@Override
	public String toString() {
		return version + "_" + length + "_" + timestamp;
	}
	/* Overriding: public int compareTo(Object o) in Comparable	 */
	@Override
	public int compareTo(Object o) {
		// Compares the other object's version against this one's, so sorting puts higher versions
		// first; versions 2 and 5 sort as 5, 2.
		VersionFile vA = (VersionFile) o;
		VersionFile vB = this;
		if (vA.version < vB.version) {
			return -1;
		} else if (vA.version > vB.version) {
			return 1;
		} else {
			return 0;
		}
	}
}
