package com.velronia.syncrify.client.plugin;

import com.velronia.syncrify.client.BackupJob;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

import app.util.FileUtils2;
import com.velronia.logging.Logger2;

/**
 * Base class for database plug-ins, offering helpers to run SQL statements and scripts.
 */
public abstract class DatabasePlugin {

	/**
	 * Builds a backup job for the folder of this plug-in
	 * @return a backup job
	 */
	public final BackupJob buildHolder() {
		// For a directory the sub path narrows the job to the plug-in's files; otherwise the path
		// names a single file and the sub path is empty.
		File folder = getFolder();

		BackupJob backupJob = new BackupJob(folder.getAbsolutePath(), folder.isDirectory()?
				getSubPath() : "", getPluginName());
		backupJob.setPluginBased(true);
		// Marked as plug-in based and temporary because it exists only to locate the dump.
		backupJob.setTemporary(true);

		return backupJob;
	}


	/**
	 * @return the folder where the dump file will be stored
	 */
	public abstract File getFolder();


	/**
	 * @return the sub path used when the folder is a directory
	 */
	public abstract String getSubPath();


	/**
	 * @return the name of the plugin
	 */
	public abstract String getPluginName();


	/**
	 * Executes a statement that returns nothing back
	 * @param conn the connection object
	 * @param sqlStmt the statement to execute
	 * @return Always true unless an exception is thrown
	 * @throws SQLException any SQL exception
	 */
	protected static boolean executeStatement (Connection conn, String sqlStmt) throws SQLException {
		// Logged at level DEBUG under the "SQLQueries" category before running. An exception from
		// execute skips stmt.close().
		Logger2.log(Logger2.DEBUG, "SQLQueries", sqlStmt);
		Statement stmt = conn.createStatement();
		stmt.execute(sqlStmt);
		stmt.close();
		return true;
	}


	/**
	 * Runs a query that returns a result set and returns its rows
	 * @param conn the connection object
	 * @param sqlStmt the statement to run
	 * @return a list of rows, each an array of column values
	 * @throws SQLException any SQL exception
	 */
	protected static List<String[]> queryRows (Connection conn, String sqlStmt) throws SQLException {
		Logger2.log(Logger2.DEBUG, "SQLQueries", sqlStmt);
		Statement stmt = conn.createStatement();
		ResultSet rs = stmt.executeQuery(sqlStmt);

		// Rows are read through FileUtils2.toRows with the argument 100.
		List<String[]> data = FileUtils2.toRows (rs, 100);
		rs.close();
		stmt.close();
		return data;
	}
	
    
    /**
     * Reads the specified schemaFile and executes all its statements. Statements are separated
     * by the key word "GO" on a line of its own and lines starting with "--" are skipped. It returns
     * two numbers, the count of executed statements and the number of failed ones. Failure of any
     * statement will not abort the whole process.
     * @param conn connection to the database
     * @param schemaFile the file holding the schema
     * @return a result holder holding the results of running the script
     */
    protected final ScriptResult runScript(final Connection conn, final File schemaFile) {
        ScriptResult result = new ScriptResult();

        try {
        	String thisLine;
            LineNumberReader lr = new LineNumberReader(new FileReader(schemaFile));
            StringBuffer query = new StringBuffer();
            // Lines are joined with CRLF until a line reading only "go", in any case, ends the
            // statement. Comment lines are dropped only when "--" starts the trimmed line.
            while ((thisLine = lr.readLine()) != null) {
                // Loop through each line of the file skipping comments, seperating statements. Then
            	// run each one.
                if (! thisLine.trim().startsWith("--")) {
                    if(thisLine.trim().equalsIgnoreCase("go")) {
                        runAndCount(conn, result, query.toString());
                        query.setLength(0);
                    } else {
                        query.append (thisLine).append("\r\n");
                    }
                }
            }
            // The text after the last "go" runs too, so a script need not end with "go".
            runAndCount(conn, result, query.toString());
            lr.close();
        } catch (IOException e) {
            // return the counts gathered so far
        }

        return result;
    }
	
    
    /**
     * Blank statements are skipped and not counted. Any other statement always adds to executed,
     * even when it fails, so failed never exceeds executed.
     */
    private void runAndCount(final Connection conn, final ScriptResult result, String statement) {
        if (statement.trim().length() > 0) {
			try {
				executeStatement(conn, statement);
			} catch (SQLException e) {
				Logger2.log(Logger2.ERROR, this, "Error executing: " + statement + " - " + e.getMessage());
				result.failed++;
			} finally { 
	            result.executed++;
			}
		}

    }
	
    
    /**
     * A class holding the results of running the database setup script
     */
	public final class ScriptResult {
        public int executed;
        public int failed;
    }

}
