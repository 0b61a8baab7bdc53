/*
 * Backs up and restores the MySQL databases named in the settings over JDBC. For each database,
 * backupDatabase opens a connection and then calls loadTableList, which collects tables, views,
 * procedures, functions and triggers, sorts them, and writes two scripts into a per-database work
 * folder: schema.sql with the CREATE statements and restoreDB.sql with load statements.
 * dumpTableData then runs one dump statement per table into data files in the same folder.
 * performRestore replays schema.sql and then restoreDB.sql, or deletes the work folders, depending
 * on the level. The JDBC driver is loaded once per process through a static flag, its jar can be
 * downloaded into extLibs, and helper methods test connections, list databases and fill an HTML
 * template.
 */
package com.velronia.syncrify.client.plugin.mysql;

import com.velronia.commons.util.GenericUtils;
import com.velronia.syncrify.client.ClientEnvironment;
import com.velronia.syncrify.client.ClientProfile;
import com.velronia.syncrify.client.Messages;
import com.velronia.syncrify.client.BackupListener;
import com.velronia.syncrify.client.plugin.DatabasePlugin;
import com.velronia.syncrify.client.plugin.RestorePlugin;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;

import jdbc.DriverLoader;
import com.velronia.syncrify.c.DriverWrapper;

import com.velronia.logging.Logger2;

import com.velronia.common.listener.ProgressListener;
import com.velronia.syncrify.client.HttpPoster;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

import com.velronia.crypto.FileUtils;
import app.util.FileUtils2;

public final class MySQLPlugin extends DatabasePlugin implements RestorePlugin{

	private static final String urlPrefix;
	private static final String driverClassName;
	/**
	 * Shared by all instances and set only after registration succeeds, so a failed driver load is
	 * attempted again on the next openConnection call.
	 */
	private static boolean driverRegistered = false;
	
	static {
		urlPrefix = System.getProperty("starting.url.for.mysql", "jdbc:mysql://");
		driverClassName = System.getProperty("driver.class.for.mysql", "com.mysql.jdbc.Driver");
	}
	
	/**
	 * Settings used by every operation; readConfig fills this object in place, while setConfig
	 * replaces it.
	 */
	private MySQLSettings config = new MySQLSettings();
	private String serverUrl;

	/**
	 * Returns false only when an SQLException escapes, appending its message to errorMessage when
	 * one is given. loadTableList must run before dumpTableData because it fills the list the dump
	 * iterates.
	 */
	private boolean backupDatabase(StringBuffer errorMessage, BackupListener viewer, String dbName){
		try {
			
			Connection dbConn = openConnection( config.getHostName(), config.getPort(), dbName, config.getUserId(), config.getPassword());
			List <DbObject>availableTables = new ArrayList<DbObject>();
			
			if (viewer != null) viewer.displayStatus(Messages.getInstance().getFormatted("STS_PROCESSING", "DDL"));
			
			loadTableList(dbConn, availableTables, dbName);													// Fetch list of all tables			
			dumpTableData(dbConn, availableTables, viewer, dbName);
 
			File anyFile = getSchemaFile( dbName);
			// Stamps schema.sql with the current time after the data dump finishes, not when the
			// script was written.
			anyFile.setLastModified(System.currentTimeMillis());
			
			dbConn.close();
			return true;
			
		} catch (SQLException e) {
			if (errorMessage != null){
				errorMessage.append(e.getMessage());
			}
			Logger2.log(Logger2.ERROR, this, "Unable to backup MySQL server. " + e.getMessage(), e);
			return false;
		}
	}

	/**
	 * Fetch the list of all tables in the database and save the list in <code>availableTables</code> array. 
	 * In addition save the create scripts of each table in a file
	 */
	private void loadTableList(Connection dbConn, List <DbObject>availableTables, String dbName) throws SQLException {
		
		// The list gets tables and views first, then procedures, functions and triggers; it is
		// sorted before any script is written.
		Logger2.log(Logger2.DEBUG, "MySQLPlugin", "About to fetch tables and views");
		
		// ***************************
		String sqlstr = "SHOW TABLE STATUS FROM `" + dbName + "`";
		List <String[]>results = queryRows(dbConn, sqlstr);
		// Column 1 holds the engine (NULL for views), column 11 the creation time
			
		// Object types: 1 = table, 2 = view, 3 = procedure, 4 = function, 5 = trigger
		DbObject oneTable;	
		// Engine is NULL only for views, so they get the current time; tables parse column 11. If
		// parsing fails, the error is logged and the object is still added with no timestamp set.
		for (int i=0; i<results.size(); i++){
			oneTable = new DbObject();
			oneTable.setName( results.get(i)[0]);
			String engine = results.get(i)[1];
			if (engine == null){												// A view
				oneTable.setType(2);
				oneTable.setTimestamp(System.currentTimeMillis());
			}else{
				oneTable.setType(1);
				String strCreationDate = results.get(i)[11];
				try{
					SimpleDateFormat formatter = new SimpleDateFormat ("y-M-d hh:mm:ss.S");
					Date creationDate = formatter.parse(strCreationDate);
					oneTable.setTimestamp(creationDate.getTime());
				}catch (Throwable th){
					Logger2.log(Logger2.ERROR, this, "Creation date is invalid: [" + strCreationDate + "] - "+ th.getMessage() );
				}
			}
			availableTables.add( oneTable);
		}
		
		// ***************************
		Logger2.log(Logger2.DEBUG, "MySQLPlugin", "About to fetch Procedures");
		// loadRoutines codes 1, 2 and 3 map to object types 3, 4 and 5 respectively.
		loadRoutines (dbConn, availableTables, 1, dbName);
		
		// ***************************
		Logger2.log(Logger2.DEBUG, "MySQLPlugin", "About to fetch Functions");
		loadRoutines (dbConn, availableTables, 2, dbName);
		
		// ***************************
		Logger2.log(Logger2.DEBUG, "MySQLPlugin", "About to fetch Triggers");
		loadRoutines (dbConn, availableTables, 3, dbName);
		
		// Sorted with DbObject's own ordering; the resulting order fixes the order of CREATE
		// statements in schema.sql and of entries in restoreDB.sql.
		Collections.sort( availableTables);												// Sort the list of objects
		
		FileOutputStream destFile 		= null;
		BufferedOutputStream schema 	= null;
		FileOutputStream anyFileStream	= null;
		BufferedOutputStream anyFile 	= null;
		
		try {
			// Both files live in getWorkDir(dbName), which creates the folder if missing; existing
			// files are overwritten on each backup.
			File ddlScriptsFile = getSchemaFile( dbName);
			destFile 	 = new FileOutputStream(ddlScriptsFile);
			schema 		 = new BufferedOutputStream(destFile);
			
			File restoreFile = getRestoreFile( dbName);
			anyFileStream 	 = new FileOutputStream(restoreFile);
			anyFile 		 = new BufferedOutputStream(anyFileStream);
			
			String header = "-- Following script created on " + FileUtils2.getTimestamp() + "\r\n" + "\r\n";
			schema.write(header.getBytes());
			
			List<String[]> ddlStatements = queryRows(dbConn, "SHOW CREATE DATABASE `" + dbName + "`");
			// When the server returns the database definition, schema.sql switches to mysql, drops
			// the database, recreates it from column 1 of the first row and switches back to it,
			// each step separated by a line holding only go.
			if (ddlStatements != null && ddlStatements.size() > 0){
				header  = "use mysql" + "\r\n" + "go" + "\r\n" +
					      "DROP DATABASE `" + dbName + "`" + "\r\n" + "go"+ "\r\n";
				schema.write(header.getBytes());
				String dbCreationScript = (ddlStatements.get(0))[1];
				schema.write(dbCreationScript.getBytes());
				header  = "\r\n" + "go" + "\r\n" + "use `" + dbName + "`" ;
			    schema.write(header.getBytes());
			}
		    
			
			for (int i=0;i<availableTables.size(); i++){
 
				int objType = availableTables.get(i).getType();
 
				// Reset per object so that an unknown type leaves it null and the object is
				// skipped entirely.
				sqlstr = null;
				
				if (objType == 1){
					sqlstr = "SHOW CREATE TABLE `" + availableTables.get(i).getName() + "`";
				}else if (objType == 2){
					sqlstr = "SHOW CREATE VIEW `" + availableTables.get(i).getName() + "`";
				}else if (objType == 3){
					sqlstr = "SHOW CREATE PROCEDURE `" + availableTables.get(i).getName() + "`";
				}else if (objType == 4){
					sqlstr = "SHOW CREATE FUNCTION `" + availableTables.get(i).getName() + "`";
				}else if (objType == 5){
					sqlstr = "SHOW CREATE TRIGGER `" + availableTables.get(i).getName() + "`";
				}
			    
				if (sqlstr != null){
					// Every object's script is preceded by a go separator, so the first one
					// follows the use statement written above.
					schema.write( ("\r\n" + "go" + "\r\n").getBytes());
					
					// The i > 0 check counts position in the whole sorted list, not the number of
					// tables written so far.
					if ( objType == 1 ) {
						// Add a 'go' between create script of any two tables except  if it is first table
						if (i > 0) anyFile.write( ("\r\n" + "go" + "\r\n").getBytes());				
					}
						
					ddlStatements = queryRows(dbConn, sqlstr);
					for (int j=0; j<ddlStatements.size(); j++){
						// Tables and views have their CREATE text in column 1; routine rows with
						// fewer than three columns or a null third column add nothing.
						if (objType == 1 || objType == 2){
							header = ddlStatements.get(j)[1];
							schema.write( header.getBytes());
						}else if (objType == 3 || objType == 4  || objType == 5) {
							// For procedures, functions and triggers the code is in the third column
							String [] pcode = ddlStatements.get(j);
							if (pcode.length >= 3 && pcode[2] != null){
								header = ddlStatements.get(j)[2];
								schema.write( header.getBytes());
							}
						}
					}
					
					if ( availableTables.get(i).getType() == 1){				// Only tables get a restore script
						// The load statement references the same data file path that dumpTableData
						// passes to getDumpStatement, so a restore reads the files the dump
						// produced.
						String restoreCommands = availableTables.get(i).getLoadStatement(availableTables.get(i).getDataFile( getWorkDir( dbName)));
						anyFile.write(restoreCommands.getBytes());
					}
				}
			}
			
			anyFile.close();
			anyFileStream.close();
			schema.close();
			destFile.close();
			
		} catch (IOException e) {
			// Any write failure is logged and rethrown as SQLException, so backupDatabase reports
			// it through its single catch.
			Logger2.log(Logger2.ERROR, this, "Unable to save DDL script to " + getSchemaFile( dbName).getAbsolutePath() + " - " + e.getMessage());
			throw new SQLException("Unable to save DDL script to " + getSchemaFile( dbName).getAbsolutePath() + " - " + e.getMessage(), e);
		}
	}
	
	
	/**
	 * Dumps the data of each table into the work folder
	 * @param dbConn
	 * @param availableTables
	 */
	private void dumpTableData(Connection dbConn, List <DbObject>availableTables, BackupListener viewer, String dbName) throws SQLException{
		
		Logger2.log(Logger2.DEBUG, "MySQLPlugin", "Table dump started for MySQL");

		// Only tables (type 1) are dumped; views and routines exist in schema.sql alone.
		for (int i=0; i<availableTables.size(); i++){
	
			if (availableTables.get(i).getType() == 1){
				String sqlstr2 = availableTables.get(i).getDumpStatement(availableTables.get(i).getDataFile( getWorkDir( dbName)), true);
			
				if (viewer != null) viewer.displayStatus(Messages.getInstance().getFormatted("STS_PROCESSING", availableTables.get(i).getName()));
				Logger2.log(Logger2.DEBUG, "MySQLPlugin", "Executing: " + sqlstr2);
				executeStatement(dbConn, sqlstr2);
			}		
		}
	}


	@SuppressWarnings("unchecked")
	private void loadRoutines(Connection dbConn, List <DbObject>availableTables, int pType, String dbName) throws SQLException {
		List <String[]>results;
		String sqlstr; 
 
		// Any pType other than 1, 2 or 3 is logged and adds nothing to the list.
		if (pType == 1){
			sqlstr = "SHOW PROCEDURE STATUS WHERE Db = '" + dbName + "'";
		}else if (pType == 2){
			sqlstr = "SHOW FUNCTION STATUS WHERE Db = '" + dbName + "'";
		}else if (pType == 3){
			sqlstr = "SHOW TRIGGERS FROM `" + dbName + "`";
		}else{
			Logger2.log(Logger2.ERROR, this, "Invalid pType encountered.");
			return;
		}
		Logger2.log(Logger2.DEBUG, "MySQLPlugin", "About to run: " + sqlstr);
		
		results = queryRows(dbConn, sqlstr);
		
		DbObject oneProc;
		
		// Procedure and function names are in column 1 and their creation time in column 4;
		// triggers always get the current time plus the offset, whatever column 4 holds.
		for (int i=0; i<results.size(); i++){
			oneProc = new DbObject();
			if (pType == 1){
				oneProc.setType(3);
				oneProc.setName( results.get(i)[1]);
			}else if (pType == 2){
				oneProc.setType(4);
				oneProc.setName( results.get(i)[1]);
			}else if ( pType == 3){
				oneProc.setType(5);
				oneProc.setName( results.get(i)[0]);		// The trigger name is in the first column
			}
			String strCreationDate = results.get(i)[4];
			try{
				if (pType == 3){
					// Shift the timestamp far ahead of the other objects
					oneProc.setTimestamp(System.currentTimeMillis() + 950400000000L);		
				}else{
					SimpleDateFormat formatter = new SimpleDateFormat ("y-M-d hh:mm:ss.S");
					Date creationDate = formatter.parse(strCreationDate);
					// The fixed offset is added to the parsed time; if parsing fails, the object
					// is added with no timestamp set.
					oneProc.setTimestamp(creationDate.getTime() + 864000000000L);
				}
			}catch (Throwable th){
				Logger2.log(Logger2.ERROR, this, "Creation date is invalid: [" + strCreationDate + "] - "+ th.getMessage() );
			}
			availableTables.add(oneProc);
		}
				
	}
	
	@Override
	public final File resolveDumpFile( String dbName){
		// A null name falls back to the configured single database; with location /bk and name
		// sales both give /bk/sales/schema.sql, the path getSchemaFile writes, but this method
		// does not create the folder.
		if (dbName == null){
			return new File( config.getFileLocation(), config.getDatabaseName() + "/schema.sql");
		} else {
			return new File( config.getFileLocation(), dbName + "/schema.sql");
		}
	}

	private Connection openConnection(String dbServerHost, int dbServerPort, String dbName, String login, String password) throws SQLException{
	
		// The driver class comes from DriverLoader, not the classpath, and is registered wrapped
		// in DriverWrapper. Failures are only logged, so getConnection then fails with an
		// SQLException if no registered driver accepts the URL.
		if (! driverRegistered){
			try {
				Class driverClass = DriverLoader.getInstance().loadClass(driverClassName);
				
				Driver myDriver = (Driver) driverClass.newInstance();

				DriverManager.registerDriver(new DriverWrapper( myDriver));
				
				Logger2.log(Logger2.DEBUG, "MySQLPlugin", "New JDBC driver registered.");
				driverRegistered = true;

			} catch (SQLException e) {
				Logger2.log(Logger2.ERROR, this, "SQL error while loading JDBC driver." + e.getMessage(), e);
			} catch (ClassNotFoundException e) {
				Logger2.log(Logger2.ERROR, this, "Unable to locate " + driverClassName + ". " + e.getMessage());
			} catch (InstantiationException e) {
				Logger2.log(Logger2.ERROR, this, "Instantiation exception while loading JDBC driver. " + e.getMessage());
			} catch (IllegalAccessException e) {
				Logger2.log(Logger2.ERROR, this, "Illegal access exception while loading JDBC driver. " + e.getMessage());
			}
		}
		
		// listDatabases passes an empty database name, so the URL then ends with a slash.
		String connectionURL = urlPrefix + dbServerHost + ":" + dbServerPort + "/" + dbName;
		return DriverManager.getConnection(connectionURL, login, password);
	}

	@Override
	public final FilenameFilter getFileFilter() {
		return null;
	}

	@Override
	public final File getFolder() {
		return new File(config.getFileLocation());
	}

	/**
	 * Creates the folder as a side effect; getSchemaFile and getRestoreFile go through it, so
	 * asking for either path creates the directory.
	 */
	private File getWorkDir( String dbName){
		File workDir = new File( config.getFileLocation(), dbName);
		if (! workDir.exists()) workDir.mkdirs();
		return workDir;
	}
	
	@Override
	public final String getSubPath() {
		return config.getFriendlyName();
	}
	
	/**
	 * Returns a file pointing to "restoreDB.sql" under the dbName sub-folder
	 */
	private File getRestoreFile( String dbName){
		return new File( getWorkDir( dbName), "restoreDB.sql");
	}
	
	public final MySQLSettings getConfig() {
		return config;
	}

	@Override
	public final int getSortOrder() {
		return 3;
	}

	@Override
	public final String getDisplayName() {
		return "MySQLServer";
	}

	@Override
	public final String getDescription() {
		return  com.velronia.syncrify.client.Messages.getInstance().getString("BTN_RESTORE") + " MySQL";
	}
 
	private File getSchemaFile( String dbName){
		return new File( getWorkDir( dbName), "schema.sql");
	}

	@Override
	public final String getPluginName() {
		return "";
	}

	/**
	 * Does nothing and returns true if the jar already exists. Otherwise it tries the sync server,
	 * then a fixed fallback. An attempt that reports success but leaves no file counts as failed,
	 * and errorMessage accumulates messages from both attempts.
	 */
	public final boolean downloadDriverJar(String syncDownUrlDirect){
		StringBuffer errorMessage = new StringBuffer();				

		File extLibs = new File( ClientEnvironment.getInstance().getConfigFolder(), "extLibs");
		if (! extLibs.exists()) extLibs.mkdirs();
		
		// The jar name can be overridden by system property and defaults to mysql.jar.
		File jar = new File(extLibs, System.getProperty("jarfile.for.mysql", "mysql.jar"));
		
		boolean success = true;
		if (! jar.exists()){
			jar.getParentFile().mkdirs();			
			// The download URL is syncDownUrlDirect followed by a fixed operation query.
			success = new HttpPoster().download(jar, syncDownUrlDirect + "/app?operation=dnci&type=pl_mysql", errorMessage, new ProgressListener(){
				public void onProgress(int percentageDownloaded) {
					// progress is not shown
				}				
			});
			

			if (! success){
				Logger2.log(Logger2.ERROR, this, "Unable to download mysql.jar. Error: " + errorMessage.toString());
			}else{
				if (!jar.exists()) {
					success = false;
				}
			}
			

			// Reached only when the first attempt failed or left no file.
			if (! success){
				success = new HttpPoster().download(jar, "https://downloads.example/files/app/mysql.jar", errorMessage, new ProgressListener(){
					public void onProgress(int percentageDownloaded) {
						// progress is not shown
					}				
				});
				

				if (! success){
					Logger2.log(Logger2.ERROR, this, "Unable to download mysql.jar. Error: " + errorMessage.toString());
				}else{
					if ( ! jar.exists()){
						success = false;
					}
				}
			}
		}
		
		if (! success){
			Logger2.log(Logger2.ERROR, this, errorMessage.toString());
		}
		return success; 
	}
	
	@Override
	public final boolean isEnabled() {
		return config.isEnabled();
	}

	@Override
	public final boolean readConfig(Document xmlConfig, Node node) {
		// Fills the existing config object in place and reports true regardless of what the
		// handler found.
		MySQLXmlHandler xml = new MySQLXmlHandler();
		xml.load(xmlConfig, node, config);
		return true;
	}

	/**
	 * schema.sql runs before restoreDB.sql because the load statements need the tables it creates.
	 * Script errors are counted and logged but do not make the result false; only an SQLException
	 * does.
	 */
	private boolean restoreDatabase(StringBuffer errorMessage, String dbName){
		try {
			Connection dbConn = openConnection( config.getHostName(), config.getPort(), dbName, config.getUserId(), config.getPassword());

			File anyFile = getSchemaFile( dbName);
			ScriptResult scriptResult = runScript(dbConn, anyFile);
			if (scriptResult.failed > 0) {
				Logger2.log(Logger2.ERROR, this, scriptResult.failed + " errors occurred running " + anyFile.getAbsolutePath());
			}
			
			anyFile = getRestoreFile( dbName);
			scriptResult = runScript(dbConn, anyFile);
			if (scriptResult.failed > 0) {
				Logger2.log(Logger2.ERROR, this, scriptResult.failed + " errors occurred running " +  anyFile.getAbsolutePath());
			}
			
			dbConn.close();
			return true;
			
		} catch (SQLException e) {
			if (errorMessage != null){
				errorMessage.append(e.getMessage());
			}
			Logger2.log(Logger2.ERROR, this, "Unable to backup MySQL server. " + e.getMessage(), e);
			return false;
		}
	}
	
	@Override
	public final boolean writeConfig(Document xmlConfig, Node node) {
		MySQLXmlHandler xml = new MySQLXmlHandler();
		xml.save(xmlConfig, node, config);
		return true;
	}

	@Override
	public final void setActive(boolean cond) {
		config.setEnabled(cond);
	}
	
	public final void setConfig( MySQLSettings config) {
		this.config = config;
	}

	/** Server the driver jar is downloaded from, for the settings dialog. */
	public final void setServerUrl(String serverUrl) {
		this.serverUrl = serverUrl;
	}

	public final String getServerUrl() {
		return serverUrl;
	}

	
	/**
	 * Returns true if at least one database was backed up, e.g. with three databases and one
	 * failure it returns true; an empty database list returns false.
	 */
	@Override
	public final boolean performBackup(ClientProfile profile, int incrLevel, StringBuffer errorMessage, BackupListener viewer, int serversBuildNumber){
		
		// Directions 1 and 2 dump nothing
		if (incrLevel == 1 || incrLevel == 2){
			return true;
		}
	 
		// The base folder is created up front; each database's work folder is created later by
		// getWorkDir.
		File f = getFolder();
		if (! f.exists()){
			f.mkdirs();
		}
		
		List<String> databases = config.getDatabaseNameList();
		
		int successCntr = 0;
		
		for (String aDatabase : databases){
			if (backupDatabase(errorMessage, viewer, aDatabase)){
				successCntr++;
			}
		}
		if (successCntr > 0){
			return true;
		}else{
			return false;
		}
		
	}

	@Override
	public final boolean performRestore(int incrLevel, ResultStatus rs, StringBuffer errorMessage, BackupListener viewer){
		List<String> databases = config.getDatabaseNameList();
		
		int successCntr = 0;
		
		// Levels other than 0 and 1 restore when auto restore is on and otherwise only log where
		// the files are. Levels 0 and 1 always count as success, and level 0 also removes the work
		// folder unless work files are retained.
		for (String aDatabase : databases){
			boolean success;
			if (incrLevel != 1 && incrLevel != 0){
				if (! config.isAutoRestore()){
					File f = getWorkDir( aDatabase);				
					Logger2.log(Logger2.INFO, this,"Auto restore is disabled. User must manually restore the database file from " + f.getAbsolutePath());
					success = true;
				} else {
					success = restoreDatabase(errorMessage, aDatabase);
				}
			} else {
				if (incrLevel == 0 && ! config.isRetainWorkFiles()){
					// getWorkDir creates the folder if it is missing, so deleteFolder always
					// receives an existing directory.
					File f = getWorkDir( aDatabase);
					Logger2.log(Logger2.DEBUG, "MySQLPlugin", "Deleting work-file: " + f.getAbsolutePath());
					GenericUtils.deleteFolder(f);
				}
				success = true;
			}
			
			if (success){
				successCntr++;
			}
		}
		// As in performBackup, one successful database is enough for true, and an empty list gives
		// false.
		if (successCntr > 0){
			return true;
		}else{
			return false;
		}
	}

	/**
	 * Returns null on success and the SQLException message otherwise. The download result is
	 * ignored, so a missing driver shows up as the connection error.
	 */
	public final String testConnection( String syncDownUrlDirect, String dbServerHost, int dbServerPort, String dbName, String login, String password){
		downloadDriverJar( syncDownUrlDirect);		
		
		try {
			// ***************************	
			StringBuffer sqlstr = new StringBuffer(48);
			sqlstr.append("SHOW TABLES FROM `").append(dbName).append("`");
			Connection dbConn = openConnection( dbServerHost, dbServerPort, dbName, login, password);		
			Logger2.log(Logger2.DEBUG, "MySQLPlugin", "Executing for connTest: " + sqlstr);
			executeStatement(dbConn, sqlstr.toString());
			dbConn.close();
			return null;
			
		} catch (SQLException e) {
			Logger2.log(Logger2.ERROR, this, e.getMessage());
			return e.getMessage();
		}
	}
	
	@Override
	public final String toString() {
		return config.getFriendlyName();
	}
	
	/**
	 * Lists databases available for backup
	 */
	public final List<String> listDatabases(String syncDownUrlDirect, String dbServerHost, int dbServerPort, String login, String password){
		// Returns null on any failure, distinct from an empty list when the server reports no
		// databases. It connects without selecting a database.
		downloadDriverJar( syncDownUrlDirect);		
		
		List<String> databases = new ArrayList<String>();
		try {
			// ***************************	
			StringBuffer sqlstr = new StringBuffer(48);
			sqlstr.append("show databases").append("\r\n");
			Connection dbConn = openConnection( dbServerHost, dbServerPort, "", login, password);		
			List <String[]>results = queryRows(dbConn, sqlstr.toString());
	 
			for (String[] database : results){
				// Rows with no columns are skipped; the database name is the first column.
				if (database.length > 0){
					databases.add(database[0]);
				}
			}
			dbConn.close();
			return databases;
			
		} catch (Throwable e) {
			Logger2.log(Logger2.ERROR, "MySQLPlugin", "Unable to get database names from the back-end server. " + e.getMessage());
			return null;
		}
	}
	
	/**
	 * Loads the template from the class's own package and returns an empty string if it is
	 * missing. Keywords marked with "##" are replaced by localized labels and current settings
	 * values.
	 */
	@Override
	public final String getIdentifier(){
		String identifier ="";
		
		InputStream in = null;
		String qi = "QuickInfoMySQL.htm";
		
		in = this.getClass().getResourceAsStream( qi);
		
		if (in == null){
			Logger2.log(Logger2.ERROR, this, "Unable to read " + qi + " from JAR");
		}else{
		
			String template = FileUtils2.readStream(in);

			// Replacement pairs for the template
			Hashtable <String, String>replPairs = new Hashtable<String, String> ();
			replPairs.put("PluginType", "MySQLServer");
			replPairs.put("lblFriendlyName", Messages.getInstance().getString("LBL_FRIENDLY_NAME"));
			replPairs.put("lblHost", Messages.getInstance().getString("LBL_SQL_HOST"));
			replPairs.put("lblPort", Messages.getInstance().getString("LBL_SQL_PORT"));
			replPairs.put("lblDatabase", Messages.getInstance().getString("LBL_SQL_DATABASE"));
			replPairs.put("lblLogin", Messages.getInstance().getString("LBL_SQL_LOGIN"));
			replPairs.put("lblPath", Messages.getInstance().getString("LBL_TEMP_FILE_PATH"));
			
			replPairs.put("txtFriendlyName", config.getFriendlyName());
			replPairs.put("txtHost", config.getHostName());
			// The port is turned into a string by concatenation, since the map holds only strings.
			replPairs.put("txtPort", "" + config.getPort());
			replPairs.put("txtDatabase", config.getDatabaseName());
			replPairs.put("txtLogin", config.getUserId());
			replPairs.put("txtPath", config.getFileLocation());
			
			identifier = FileUtils2.replaceKeywords(template, replPairs, "##");
		}			
	
		return identifier;
	}
}
