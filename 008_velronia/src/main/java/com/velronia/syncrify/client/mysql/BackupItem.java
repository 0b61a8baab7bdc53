/*
 * Holds one database object's type code, name and creation time, and builds the SQL that dumps a
 * table's rows to a file and loads them back. Both builders use the same four field and line
 * settings, so a file written by one can be read by the other. Instances sort by creation time.
 */
package com.velronia.syncrify.client.mysql;

import java.io.File;

/**
 * Describes one database object (table, view, procedure, function or trigger)
 * to back up, and builds the SELECT ... INTO OUTFILE and LOAD DATA INFILE
 * statements used to dump and restore table data.
 */
public final class BackupItem implements Comparable {

	public static final int TABLE = 1;
	public static final int VIEW = 2;
	public static final int PROCEDURE = 3;
	public static final int FUNCTION = 4;
	public static final int TRIGGER = 5;
	public static final String FORMAT_MySQL_TIME = "y-M-d hh:mm:ss.S";
	

	/**
	 * Delimits fields.
	 */
	private static String fieldTerminator        = System.getProperty("mysql.backup.fieldterminator", ",");	
	/**
	 * Char which can be enclosed optionally around a field
	 */
	private static String enclosedBy = System.getProperty("mysql.backup.enclosedby", "\"");
	/**
	 * Escape character
	 */
	private static String escapeChar = System.getProperty("mysql.backup.escapechar", "\\\\");
	/**
	 * Line terminator
	 */
	private static String lineTerminator              = System.getProperty("mysql.backup.lineterminator", "Syn_NLT\\n");
	
	/**
	 * Used only by compareTo, so items whose time is never set all compare equal.
	 */
	private long creationTime = 0;
	private String tableName = null;
	private int type;

	/**
	 * Replaces all the backward slash with front slash
	 * @param pPath
	 */
	private static String toForwardSlashes (String pPath) {
		// Turns each backslash into a forward slash, e.g. C:\tmp\t.bak becomes C:/tmp/t.bak, so
		// that MySQL does not read the backslashes as escapes inside the quoted path literal.
		StringBuffer newPath = new StringBuffer();
		for (int n=0; n<pPath.length(); n++) {
			if (pPath.charAt(n) == '\\') {
				newPath.append('/');
			} else {
				newPath.append(pPath.charAt(n));
			}
		}
		return newPath.toString();
	}

	/**
	 * Escapes a name for use between backticks in MySQL.
	 */
	static String escapeIdentifier (String pName) {
		// Doubles each backtick, e.g. a`b becomes a``b, so the name cannot close the surrounding
		// backticks early.
		return pName == null ? null : pName.replace("`", "``");
	}
	
	public final String buildDumpQuery (File pTargetFile, boolean pExportData) {		
		StringBuffer sb = new StringBuffer();
		// Removes any earlier file at this path, because INTO OUTFILE fails when the target file
		// already exists.
		pTargetFile.delete();
		
		// Only tables get a statement; every other type yields an empty string.
		if (type == TABLE) {						
			sb.append("SELECT * INTO OUTFILE '")
			.append(toForwardSlashes(pTargetFile.getAbsolutePath()))
			.append("' FIELDS TERMINATED BY '")
			.append(fieldTerminator)
			.append("' OPTIONALLY ENCLOSED BY '")
			.append(enclosedBy)
			.append("' ESCAPED BY '")
			.append(escapeChar)
			.append("' LINES TERMINATED BY '")
			.append(lineTerminator)
			.append("' FROM `")
			.append(escapeIdentifier(tableName)).
			append("`");
		}
				
		return sb.toString();
	}

	public final String buildLoadQuery (File pTargetFile) {		
		StringBuffer sb = new StringBuffer();
		
		if (type == TABLE) {
			// The clauses and values must match buildDumpQuery, or the load splits fields and
			// lines differently from how the dump wrote them.
			sb.append("LOAD DATA INFILE '")
			.append(toForwardSlashes(pTargetFile.getAbsolutePath()))
			.append("' INTO TABLE `")
			.append(escapeIdentifier(tableName))
			.append("` FIELDS TERMINATED BY '")
			.append(fieldTerminator)
			.append("' OPTIONALLY ENCLOSED BY '")
			.append(enclosedBy)
			.append("' ESCAPED BY '")
			.append(escapeChar)
			.append("' LINES TERMINATED BY '")
			.append(lineTerminator)
			.append("'");
		}
					
		return sb.toString();
	}
	
	public final File getBackupFile(File pBackupWorkDir) {
		// The file name is the table name plus ".bak", so a null name gives "null.bak".
		return new File(pBackupWorkDir, tableName + ".bak");
	}

	public final String getTableName() {
		return tableName;
	}
	
	public final int getType() {
		return type;
	}
	
	public final void setCreationTime(long pCreationTime) {
		this.creationTime = pCreationTime;
	}
	
	public final void setTableName(String pTableName) {
		this.tableName = pTableName;
	}
	
	public final void setType(int pType) {
		this.type = pType;
	}
	
	@Override
	public final int compareTo(Object pCompareWith) {		
		// Throws ClassCastException for any other type; earlier creation times sort first, e.g.
		// 100 before 200.
		BackupItem that = (BackupItem)pCompareWith;
		if (that.creationTime > this.creationTime) {
			return -1;
		} else if (that.creationTime < this.creationTime) {
			return 1;
		}
		return 0;
	}
	
}
