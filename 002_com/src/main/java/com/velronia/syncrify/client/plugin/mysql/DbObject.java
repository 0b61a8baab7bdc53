package com.velronia.syncrify.client.plugin.mysql;

import java.io.File;

/**
 * A table, view, procedure, function or trigger of a MySQL database (type 1 to 5), with the time
 * it was created; objects sort by that time, so the schema script recreates them in order.
 */
public final class DbObject implements Comparable<DbObject> {

	private String name;
	private int type;
	private long timestamp;

	public final String getName() {
		return name;
	}

	public final void setName(String name) {
		this.name = name;
	}

	public final int getType() {
		return type;
	}

	public final void setType(int type) {
		this.type = type;
	}

	public final void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	/**
	 * @return the file in the work folder that holds the rows of this table
	 */
	public final File getDataFile(File workFolder) {
		return new File(workFolder, name + ".dat");
	}

	private static String sqlPath(File file) {
		return file.getAbsolutePath().replace('\\', '/').replace("'", "''");
	}

	/**
	 * @return the statement that writes the rows of this table to the data file; MySQL refuses to
	 *         overwrite a file, so an old one is deleted first when asked
	 */
	public final String getDumpStatement(File dataFile, boolean deleteOldFile) {
		if (deleteOldFile) dataFile.delete();
		return "SELECT * INTO OUTFILE '" + sqlPath(dataFile) + "' FROM `" + name + "`";
	}

	/**
	 * @return the restore script lines that load the data file back into this table
	 */
	public final String getLoadStatement(File dataFile) {
		return "LOAD DATA INFILE '" + sqlPath(dataFile) + "' INTO TABLE `" + name + "`\r\nGO\r\n";
	}

	@Override
	public final int compareTo(DbObject other) {
		return Long.compare(timestamp, other.timestamp);
	}
}
