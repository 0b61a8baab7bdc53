/*
 * Backs up a MySQL database into a local work folder and can replay that backup into the server.
 * On setup, a JDBC connection is opened and exportSchema lists tables, views, procedures,
 * functions and triggers, sorts them, and writes schema.sql with their CREATE text plus
 * restoreDB.sql with one load statement per table. dumpTableData then runs one dump statement per
 * table into that table's file under the database folder. On teardown the two scripts are run in
 * order through runScript, or the folder is deleted. Connection details live in a MySqlSettings
 * object that readConfig and writeConfig fill from and save to an XML DOM node.
 */
package com.velronia.syncrify.client.mysql;

import com.velronia.archive.CommonUtils;
import com.velronia.logging.ActivityLog;
import jdbc.DriverLoader;
import com.velronia.syncrify.jdbc.DriverShim;
import com.velronia.syncrify.client.Messages;
import com.velronia.syncrify.client.ClientHome;
import com.velronia.syncrify.client.BackupListener;
import com.velronia.syncrify.client.plugin.RunStatus;
import com.velronia.syncrify.client.plugin.DatabasePlugin.ScriptResult;
import com.velronia.syncrify.client.plugin.SqlScriptPlugin;
import com.velronia.syncrify.client.plugin.RestorePlugin;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public final class MySqlPlugin extends SqlScriptPlugin implements RestorePlugin {
	
	/**
	 * Both defaults can be overridden with JVM system properties, so a different URL scheme or
	 * driver class needs no code change.
	 */
	private static final String jdbcUrlPrefix = System.getProperty("starting.url.for.mysql", "jdbc:mysql://");
	private static final String driverClassName = System.getProperty("driver.class.for.mysql", "com.mysql.jdbc.Driver");
	
	/**
	 * Static, so it is shared by every instance; it is set only after a successful registration,
	 * so a failed load is retried on the next openConnection call.
	 */
	private static boolean driverRegistered = false;	
	private MySqlSettings settings = new MySqlSettings();

	/**
	 * Returns the schema script of the configured database.
	 */
	@Override
	public File getTargetFolder() {
		// Points at the same path as getSchemaFile, but unlike that method it does not create the
		// database folder.
		return new File(settings.getWorkFolder(), settings.getDatabaseName() + "/schema.sql" );
	}


	/**
	 * exportSchema must run before dumpTableData, because it fills itemList with the tables that
	 * the dump loop walks. Any SQLException, including a wrapped IOException from writing the
	 * scripts, lands in the catch, which adds the message to err and returns false.
	 */
	private boolean backupDatabase(StringBuffer err,BackupListener tl) {		
		try {
			Connection con = openConnection(settings.getHost(),settings.getPort(), settings.getDatabaseName(), settings.getUserId(), settings.getPassword());
			ArrayList itemList = new ArrayList();
			
			if (null != tl) {
				tl.displayError(Messages.getInstance().getFormatted("STS_PROCESSING", "DDL"));
			}
			exportSchema(con, itemList);
			dumpTableData(con, itemList, tl);
			// Stamp the schema file with the current time
			File file = getSchemaFile();
			// Sets the schema file's modification time to the end of the dump.
			file.setLastModified(System.currentTimeMillis());
			con.close();			
			return true;			
		} catch (SQLException sqlex) {
			
			if (null != err) {
				err.append(sqlex.getMessage());						
			}			
			ActivityLog.log(40000, this, "Unable to backup MySQL server. " + sqlex.getMessage(), sqlex);
			return false;
		}
	}
	
	/**
	 * Collects tables, views, procedures, functions and triggers and writes the
	 * schema script and the data restore script.
	 * @param con
	 * @param pList
	 * @throws SQLException
	 */
	private void exportSchema (Connection con, List pList) throws SQLException {
		ActivityLog.log(10000, "MySQLPlugin", "About to fetch tables and views");
		// In each SHOW TABLE STATUS row, column 0 is the name, column 1 is the engine, which is
		// null for views, and column 11 is the creation time.
		List tableStatusList = executeQuery(con, "SHOW TABLE STATUS FROM `" + BackupItem.escapeIdentifier(settings.getDatabaseName())+"`");		
		for(int lIndex=0; lIndex < tableStatusList.size(); lIndex++) {			
			BackupItem fItem = new BackupItem();
			fItem.setTableName(((String[])tableStatusList.get(lIndex))[0]);
			String engineType = ((String[])tableStatusList.get(lIndex))[1];
			if (engineType == null) {	// views
				fItem.setType(BackupItem.VIEW);								
				fItem.setCreationTime(System.currentTimeMillis());

			} else { // all other tables
				fItem.setType(BackupItem.TABLE);
				
				String mySQLCreationTime  = ((String[])tableStatusList.get(lIndex))[11];
				try {
					SimpleDateFormat sdf = new SimpleDateFormat(BackupItem.FORMAT_MySQL_TIME);
					// If the text does not parse, the error is logged and the item keeps whatever
					// creation time BackupItem starts with. The item is still added to the list.
					fItem.setCreationTime(sdf.parse(mySQLCreationTime).getTime());
				} catch (Throwable t) {
					ActivityLog.log(40000, this, "Creation date is invalid: [" + mySQLCreationTime + "] - " + t.getMessage());
				}
			}				
			pList.add(fItem);
		}
		
		ActivityLog.log(10000, "MySQLPlugin", "About to fetch Procedures");
		fetchRoutines(con, pList, 1);
		ActivityLog.log(10000, "MySQLPlugin", "About to fetch Functions");
		fetchRoutines(con, pList, 2);
		ActivityLog.log(10000, "MySQLPlugin", "About to fetch Triggers");
		fetchRoutines(con, pList, 3);		
		// Sorting relies on BackupItem's ordering. The creation times set above and in
		// fetchRoutines are what place views, routines and triggers relative to tables.
		Collections.sort(pList);

		File schemaFile = getSchemaFile ();
		File restoreFile = getRestoreFile();
		try {
			FileOutputStream fos = new FileOutputStream(schemaFile);
			BufferedOutputStream bos = new BufferedOutputStream(fos);
			
			FileOutputStream fos2 = new FileOutputStream(restoreFile);
			BufferedOutputStream bos2 = new BufferedOutputStream(fos2);		
			bos.write(("-- Following script created on " + CommonUtils.currentTimestamp() + "\r\n\r\n").getBytes());
			
			// write restore script for mysql
			List sModelList = executeQuery(con, "SHOW CREATE DATABASE `" + BackupItem.escapeIdentifier(settings.getDatabaseName()) + "`");
			// The DROP/CREATE/use header is written only when SHOW CREATE DATABASE returns a row.
			// Replaying schema.sql therefore drops the whole database before re-creating it.
			if (sModelList != null && sModelList.size() > 0) {	
				bos.write(("use mysql\r\ngo\r\n" + "DROP DATABASE `" + BackupItem.escapeIdentifier(settings.getDatabaseName()) +"`\r\ngo\r\n").getBytes());				
				bos.write(((String[])sModelList.get(0))[1].getBytes());					
				bos.write(("\r\ngo\r\n" + "use `" +BackupItem.escapeIdentifier(settings.getDatabaseName())+"`").getBytes());				
			}				
							
			for(int lIndex=0; lIndex < pList.size(); lIndex++) {
				String sqlStatement=null;
				int type = ((BackupItem)pList.get(lIndex)).getType();
				if( type ==BackupItem.TABLE)
					sqlStatement="SHOW CREATE TABLE `" + BackupItem.escapeIdentifier(((BackupItem)pList.get(lIndex)).getTableName()) + "`";
				else if( type ==BackupItem.VIEW)
					sqlStatement="SHOW CREATE VIEW `" + BackupItem.escapeIdentifier(((BackupItem)pList.get(lIndex)).getTableName()) + "`";
				else if( type ==BackupItem.PROCEDURE)
					sqlStatement="SHOW CREATE PROCEDURE `" + BackupItem.escapeIdentifier(((BackupItem)pList.get(lIndex)).getTableName()) + "`";
				else if( type ==BackupItem.FUNCTION)
					sqlStatement="SHOW CREATE FUNCTION `" + BackupItem.escapeIdentifier(((BackupItem)pList.get(lIndex)).getTableName()) + "`";
				else if( type ==BackupItem.TRIGGER)
					sqlStatement="SHOW CREATE TRIGGER `" + BackupItem.escapeIdentifier(((BackupItem)pList.get(lIndex)).getTableName()) + "`";

				if (sqlStatement != null)
				{
					// Each object's CREATE text is preceded by a "go" line, which splits
					// schema.sql into one batch per object.
					bos.write("\r\ngo\r\n".getBytes());
					// The check tests the item's position in the sorted list, not among tables. A
					// table at index 0 gets no separator before its load statement, while every
					// later table does.
					if (type==BackupItem.TABLE && lIndex > 0)
					{
						// batch separator
						bos2.write("\r\ngo\r\n".getBytes());						
					}
					List lList = executeQuery(con, sqlStatement);
					for(int lInnerIndex=0; lInnerIndex < lList.size(); lInnerIndex++) {
						// SHOW CREATE TABLE and SHOW CREATE VIEW return the CREATE text in column
						// 1. The routine and trigger forms put an sql_mode column first, so their
						// text is in column 2.
						if (type == BackupItem.TABLE || type == BackupItem.VIEW)
							bos.write(((String[])lList.get(lInnerIndex))[1].getBytes());	
						else if (type == BackupItem.PROCEDURE || type == BackupItem.FUNCTION || type == BackupItem.TRIGGER)
							bos.write(((String[])lList.get(lInnerIndex))[2].getBytes());	
					}
					// need to write load data infile statement to restore model while restoring data
					if (((BackupItem)pList.get(lIndex)).getType() == BackupItem.TABLE)
					{
						// The load statement reads from the same per-table backup file that
						// dumpTableData writes, so both must resolve through getDatabaseDir with
						// the same database name.
						bos2.write(((BackupItem)pList.get(lIndex)).buildLoadQuery(((BackupItem)pList.get(lIndex)).getBackupFile(getDatabaseDir(settings.getDatabaseName()))).getBytes());
					}
				}
			}
			// The streams are closed only on the success path. The restore stream is closed before
			// the schema stream.
			bos2.close();
			fos2.close();
			bos.close();
			fos.close();
					
		} catch (IOException ioex) {		
			ActivityLog.log(40000, this, "Unable to save DDL script to " + schemaFile.getAbsolutePath() + " - " + ioex.getMessage());		
			// Rethrown as SQLException so that backupDatabase's single catch also reports
			// file-write failures.
			throw new SQLException("Unable to save DDL script to " + schemaFile.getAbsolutePath() + " - " + ioex.getMessage(), ioex);
		}
	}
	
	private void dumpTableData(Connection con,List itemList,BackupListener tl) throws SQLException {
		ActivityLog.log(10000, "MySQLPlugin", "Table dump started for MySQL");
		for (int lIndex = 0; lIndex < itemList.size(); lIndex++) {
			if (((BackupItem) itemList.get(lIndex)).getType() == BackupItem.TABLE) {
				// Only TABLE items are dumped, and each dump query targets that table's backup
				// file. The table name is sent to the listener as a progress message before the
				// statement runs.
				String sql = ((BackupItem) itemList.get(lIndex)).buildDumpQuery(((BackupItem) itemList.get(lIndex)).getBackupFile(getDatabaseDir(settings.getDatabaseName())),true);					
				if (null != tl)
					tl.displayError(Messages.getInstance().getFormatted("STS_PROCESSING", ((BackupItem) itemList.get(lIndex)).getTableName()));
				ActivityLog.log(10000, "MySQLPlugin", "Executing: " + sql);
				executeStatement(con, sql);
			}
		}
	}

	private void fetchRoutines(Connection con, List pList, int pType) throws SQLException {
		String sqlStatement=null;
		// pType 1, 2 and 3 select procedures, functions and triggers. Any other value is logged
		// and adds nothing to the list.
		if (pType == 1)
			sqlStatement = "SHOW PROCEDURE STATUS WHERE Db = '" + escapeLiteral(settings.getDatabaseName()) + "'";
		else if (pType == 2)
			sqlStatement = "SHOW FUNCTION STATUS WHERE Db = '" + escapeLiteral(settings.getDatabaseName()) + "'";
		else if (pType == 3)
			sqlStatement = "SHOW TRIGGERS FROM `" + BackupItem.escapeIdentifier(settings.getDatabaseName()) + "`";
		else 
		{
			ActivityLog.log(40000, this, "Invalid pType encountered.");
			return;
		}
		ActivityLog.log(10000, "MySQLPlugin", "About to run: " + sqlStatement);
		List lList = executeQuery(con, sqlStatement);
		for(int lInnerIndex=0; lInnerIndex < lList.size(); lInnerIndex++) {			
			BackupItem fItem = new BackupItem();
			
			if (pType == 1)
			{
				fItem.setType(BackupItem.PROCEDURE);
				// Status rows for procedures and functions carry the routine name in column 1.
				// Trigger rows carry the name in column 0.
				fItem.setTableName(((String[])lList.get(lInnerIndex))[1]);
			}
			else if (pType == 2)
			{
				fItem.setType(BackupItem.FUNCTION);
				fItem.setTableName(((String[])lList.get(lInnerIndex))[1]);
			}
			else if (pType == 3)
			{
				fItem.setType(BackupItem.TRIGGER);
				fItem.setTableName(((String[])lList.get(lInnerIndex))[0]);
			}
			// This column is read for every row but parsed only for procedures and functions.
			// Triggers ignore it.
			String mySQLCreationTime  = ((String[])lList.get(lInnerIndex))[4];
			try {
				if (pType == 3)
					fItem.setCreationTime(System.currentTimeMillis() + 86400000L * 11000L);  // Triggers get a time far in the future so they sort last
				else 					
				{
					long t = new SimpleDateFormat(BackupItem.FORMAT_MySQL_TIME).parse(mySQLCreationTime).getTime();					
					// 86400000 ms is one day, so the offset is 864,000,000,000 ms. A routine
					// created at time T sorts as T plus about 27 years, after tables created at
					// ordinary times.
					t += 86400000L * 10000L; // Incrementing time by 10000 days.
					fItem.setCreationTime(t);
				}
			} catch (Throwable t) {
				ActivityLog.log(40000, this, "Creation date is invalid: [" + mySQLCreationTime + "] - " + t.getMessage());
			}			
			// Items whose date failed to parse are still added, without the offset.
			pList.add(fItem);
		}
	}

	/**
	 * Escapes a value for use inside a single-quoted MySQL string literal.
	 */
	private static String escapeLiteral(String pValue) {
		// Backslashes are doubled first, then each single quote is doubled, so O'B\x becomes
		// O''B\\x. A null name yields null, which the caller concatenates as the text "null".
		return pValue == null ? null : pValue.replace("\\", "\\\\").replace("'", "''");
	}

	
	@Override
	public FilenameFilter getFileFilter() {
		return null;
	}

	@Override
	public File getSourceFile() {		
		return new File(settings.getWorkFolder());
	}
	
	/**
	 * Creates the folder on first use, so getSchemaFile and getRestoreFile always return paths
	 * whose parent exists. The result of mkdirs is not checked.
	 */
	private File getDatabaseDir (String pDbName) {
		File dbdir = new File (settings.getWorkFolder(), pDbName);
		if( !dbdir.exists() ) dbdir.mkdirs();
		return dbdir;
	}

	@Override
	public String getSubPath() {
		return settings.getSubPath();
	}
	
	private File getRestoreFile()
	{
		return new File(getDatabaseDir(settings.getDatabaseName()),"restoreDB.sql");
	}
	
	public MySqlSettings getSettings() {
		return settings;
	}

	@Override
	public int getTypeId() {
		return 3;
	}

	@Override
	public String getPluginName() {
		return "MySQLServer";
	}
	
	@Override
	public String getExtraArgs() {
		return Messages.getInstance().getString("BTN_RESTORE") + " MySQL";
	}
	
	private File getSchemaFile () {		
		return new File(getDatabaseDir(settings.getDatabaseName()),"schema.sql");
	}

	@Override
	public String getFilePattern() {
		return "";
	}
	
	/**
	 * Register the driver lazily on the first call; each load failure is only logged. The later
	 * getConnection call then fails with its own SQLException if no driver accepts the URL.
	 */
	private Connection openConnection(String pHost,int pPort,String pDbName,String pUid,String pPwd) throws SQLException {
		if (!driverRegistered) {
			try {
				Driver mySQLDriver = (Driver)DriverLoader.getInstance().loadClass(driverClassName).newInstance();
				DriverManager.registerDriver(new DriverShim(mySQLDriver));
				ActivityLog.log(10000, "MySQLPlugin", "New JDBC driver registered.");
				driverRegistered = true;
			} catch (SQLException sqlex) {
				ActivityLog.log(40000, this, "SQL error while loading JDBC driver." + sqlex.getMessage(), sqlex);
			} catch (ClassNotFoundException cnfex) {
				ActivityLog.log(40000, this, "Unable to locate " + driverClassName + ". "+ cnfex.getMessage());
			} catch (InstantiationException iex) {
				ActivityLog.log(40000, this, "Instantiation exception while loading JDBC driver. " + iex.getMessage());
			} catch (IllegalAccessException ilex) {
				ActivityLog.log(40000, this, "Illegal access exception while loading JDBC driver. " + ilex.getMessage());
			}			
		}
		
		String connURL = jdbcUrlPrefix + pHost + ":" + pPort + "/" + pDbName;
		return DriverManager.getConnection(connURL, pUid, pPwd);
	}

	/**
	 * Downloads the MySQL driver JAR from the primary server using
	 * &lt;primary server&gt;/app?operation=dnci&amp;type=pl_mysql.
	 * If that fails, a fixed fallback URL is tried.
	 *  
	 * @param pPrimaryServerBaseURL
	 */
	public boolean downloadDriverJar (String pPrimaryServerBaseURL) {
		// err gathers the messages of both download attempts, so the final log shows the primary
		// failure and the fallback failure together.
		boolean driverDownloaded = false;
		StringBuffer err = new StringBuffer();
	
		File extlibs = new File (ClientHome.getInstance().getHomeDir(),"extLibs");
		if (!extlibs.exists()) {
			extlibs.mkdirs();
		}
		
		// The JAR name can be changed with a system property. An existing file counts as success
		// without any check of its contents.
		File driver = new File (extlibs, System.getProperty ("jarfile.for.mysql", "mysql.jar"));
		if (!driver.exists()) {
			driver.getParentFile().mkdirs();
			String urlStr = pPrimaryServerBaseURL + "/app?operation=dnci&type=pl_mysql";			
			
			if (!CommonUtils.downloadUrl(driver, urlStr, err, new MysqlJarPrimaryListener(this))) {
				ActivityLog.log(40000, this, "Unable to download mysql.jar. Error: " + err.toString());
			} else {
				// A reported success still counts only if the file now exists on disk.
				if (driver.exists()) {
					driverDownloaded = true;
				}
			}

			// If not downloaded from the primary server, try the fallback URL
			if (!driverDownloaded) {
				urlStr="https://downloads.example/files/Syncrify/mysql.jar";
				if (!CommonUtils.downloadUrl(driver,urlStr,err,new MysqlJarFallbackListener(this) )) {
					ActivityLog.log(40000, this, "Unable to download mysql.jar. Error: " + err.toString());
				} else {
					driverDownloaded = driver.exists();
				}				
			}
		} else {
			driverDownloaded = true;
		}
		
		if (!driverDownloaded) {
			ActivityLog.log(40000, this, err.toString());			
		}			
		return driverDownloaded;				
	}
	
	@Override
	public boolean isEnabled() {
		return settings.isEnabled();
	}

	@Override
	public boolean readConfig(Document pDoc, Node pHook) {
		MySqlConfig fdc = new MySqlConfig();
		// Loads the values into the existing settings object rather than a new one. The method
		// returns true whatever load does.
		fdc.load(pDoc, pHook, settings);
		return true;		
	}
	
	private boolean restoreDatabase(StringBuffer err)
	{				
		try {
			Connection con = openConnection(settings.getHost(), settings.getPort(), settings.getDatabaseName(), settings.getUserId(), settings.getPassword());

			File file = getSchemaFile();
			// The following statement re-creates database and all tables in it.
			ScriptResult result = runScript(con, file);
			// Failed statements are only logged. The method still returns true, and returns false
			// only when a SQLException escapes.
			if (result.failed > 0)
				ActivityLog.log(40000, this, result.failed + " errors occurred running " + file.getAbsolutePath());
			
			// The following script will load data into the tables
			file = getRestoreFile();
			result = runScript(con, file);
			if (result.failed > 0)
				ActivityLog.log(40000, this, result.failed + " errors occurred running " + file.getAbsolutePath());
			
			con.close();
			return true;			
		} catch (SQLException sqlex) {			
			if (null != err) {
				err.append(sqlex.getMessage());						
			}			
			ActivityLog.log(40000, this, "Unable to backup MySQL server. " + sqlex.getMessage(), sqlex);
			return false;
		}
	}

	@Override
	public boolean writeConfig(Document pDoc, Node pHook) {
		MySqlConfig fdc = new MySqlConfig();
		fdc.save(pDoc, pHook, settings);
		return true;	
	}

	@Override
	public void setEnabled(boolean pEnabled) {
		settings.setEnabled(pEnabled);
	}

	public void setSettings(MySqlSettings settings) {
		this.settings = settings;
	}

	@Override
	public boolean setupPlugin(int pWhen, StringBuffer err,BackupListener tl) {		
		// For pWhen 1 or 2 nothing is backed up and the call succeeds. Every other value creates
		// the work folder if needed and runs a full backup.
		if (pWhen == 1 || pWhen == 2) {
			return true;
		}
	
		File source = getSourceFile();
		if (!source.exists()) {
			source.mkdirs();
		}
		return backupDatabase(err,tl);
	}

	@Override
	public boolean tearPlugin(int pWhen, RunStatus pStatus, StringBuffer err,BackupListener tl) {
		// pWhen 1 does nothing. pWhen 0 cleans up the work files. Any other value restores the
		// database if auto-restore is on, and otherwise only logs where the files are.
		if (pWhen != 1 && pWhen != 0) {
			if (settings.isAutoRestore()) {
				return restoreDatabase(err);
			} else {
				ActivityLog.log(20000, this, "Auto restore is disabled. User must manually restore the database file from " + getDatabaseDir(settings.getDatabaseName()).getAbsolutePath());
			}
		} else if (pWhen == 0) {
			// keep the files if the user asked us to
			if (settings.isKeepWorkFiles() == false) {
				File dbbkpdir = getDatabaseDir(settings.getDatabaseName());
				ActivityLog.log(10000, "MySQLPlugin", "Deleting work-file: " + dbbkpdir.getAbsolutePath());
				// The whole per-database folder is removed, including schema.sql, restoreDB.sql
				// and the table dumps.
				CommonUtils.deleteRecursively(dbbkpdir);				
			}
		}
		return true;
	}
	
	/**
	 * Returns null when the connection and a SHOW TABLES query succeed, and the SQLException
	 * message otherwise. The download result is not checked, so a missing driver appears as the
	 * connection error.
	 */
	public String testConnection(String dlServer,String pHost,int pPort,String pDbName,String pUid,String pPwd) {
		// Makes sure, JAR file is there.
		downloadDriverJar (dlServer);
		
		try {
			StringBuffer sql = new StringBuffer(48);
			sql.append("SHOW TABLES FROM ");
			sql.append("`" + BackupItem.escapeIdentifier(pDbName) + "`");
			Connection con = openConnection(pHost,pPort,pDbName,pUid,pPwd);
			ActivityLog.log(10000, "MySQLPlugin", "Executing for connTest: " + sql);
			executeStatement(con, sql.toString());
			con.close();
			return null;
		} catch (SQLException sqlex) {
			ActivityLog.log(40000, this, sqlex.getMessage());
			return sqlex.getMessage();
		}		
	}
	

	@Override
	public String toString() {
		// Returns the configured sub-path rather than the database name, so the plugin displays
		// under that path.
		return settings.getSubPath();
	}
	

}
