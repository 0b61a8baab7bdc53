package config;

import java.text.DateFormat;
import java.util.Date;

import com.velronia.syncrify.client.fx.FileVersionRecord;

import errors.ParseException;

/**
 * One version of a file kept on the server, as the server lists it: a line
 * "version_size_lastModified". Version -1 is the current file. The server keeps a version under
 * the file name with the prefix "ver" + number + "_".
 */
public final class FileVersion {

	private final int versionNumber;
	private final long size;
	private final long lastModified;

	/**
	 * @param line	A line of the server's version list
	 * @throws ParseException when the line does not have the three numbers
	 */
	public FileVersion(String line) throws ParseException {
		String[] parts = line == null ? new String[0] : line.trim().split("_");
		if (parts.length != 3)
			throw new ParseException("Invalid version line: " + line);
		try {
			versionNumber = Integer.parseInt(parts[0]);
			size = Long.parseLong(parts[1]);
			lastModified = Long.parseLong(parts[2]);
		} catch (NumberFormatException e) {
			throw new ParseException("Invalid version line: " + line);
		}
	}

	/**
	 * @return	The prefix of the name the server keeps this version under, e.g. "ver7_"
	 */
	public static String versionPrefix(int versionNumber) {
		return "ver" + versionNumber + "_";
	}

	/** Same as {@link #versionPrefix(int)}. */
	public static String getFilePrefix(int versionNumber) {
		return versionPrefix(versionNumber);
	}

	public final int getVersionNumber() {
		return versionNumber;
	}

	/** Same as {@link #getVersionNumber()}. */
	public final int getVersionId() {
		return versionNumber;
	}

	/** Size of this version in bytes */
	public final long getSize() {
		return size;
	}

	/**
	 * @param timeZoneOffset	Offset of the profile's time zone, in milliseconds
	 * @return					When the version was last modified, on the client's clock
	 */
	public final long getDate(int timeZoneOffset) {
		return lastModified + timeZoneOffset;
	}

	/**
	 * @return	The text that names this version in a list
	 */
	public final String getVersionLabel() {
		String date = DateFormat.getDateTimeInstance().format(new Date(lastModified));
		return versionNumber < 0 ? "Current - " + date : "Version " + versionNumber + " - " + date;
	}

	/**
	 * @return	The row of the versions table that shows this version
	 */
	public final FileVersionRecord toRecord() {
		return new FileVersionRecord(versionNumber, lastModified, size);
	}
}
