package com.velronia.syncrify.client.plugin.sqlserver;

import com.velronia.syncrify.client.ClientEnvironment;
import com.velronia.syncrify.client.BackupListener;
import com.velronia.syncrify.client.BackupProfile;
import com.velronia.syncrify.client.Messages;
import com.velronia.syncrify.client.plugin.DatabasePlugin;
import com.velronia.syncrify.client.plugin.RestorePlugin;

import jdbc.DriverLoader;
import com.velronia.syncrify.c.DriverWrapper;

import java.io.File;
import java.io.FilenameFilter;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import net.FileDownloader;

import com.velronia.logging.Logger2;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

import app.util.FileUtils2;

public final class SqlServerPlugin
	extends DatabasePlugin
	implements RestorePlugin {

	/**
	 * Both values can be overridden by system properties, which are read once when the class
	 * loads.
	 */
	private static final String driverClassName = System.getProperty( "driver.class.for.sqlserver", "net.sourceforge.jtds.jdbc.Driver");
	private static final String startingUrl     = System.getProperty( "starting.url.for.sqlserver", "jdbc:jtds:sqlserver://");
	
	/**
	 * Shared by all instances and set only after registration succeeds, so a failed attempt is
	 * retried on the next connection.
	 */
	private static boolean driverRegistered     = false;
	
	private SQLServerSettings settings         = new SQLServerSettings();
	
	private String fileNameToRestore;

	/**
	 * Passing createMissingFolder as true creates the parent folder of the temp file path if it
	 * does not exist.
	 */
	private File resolveBackupFile( boolean createMissingFolder, String databaseName){
		File parent = getFolder();
		
		if( createMissingFolder && !parent.exists()){
			parent.mkdirs();
		}
		// Replace $ with _ before the database name becomes part of the file name
		if( databaseName.indexOf( '$') != -1){
			databaseName = databaseName.replace('$', '_');
		}
		
		String fileLocation = FileUtils2.replace( settings.getTempFilePath(), "$DBNAME", databaseName);
		return new File(fileLocation);
	}
	
	/**
	 * Returns the dump file for the given database.
	 * 
	 * @param databaseName Database name to dump. If it's null, the temp file path from the settings is used as it is. 
	 * @return Back-up file
	 */
	@Override
	public final File resolveDumpFile(String databaseName){

		if( databaseName == null){
			return new File(settings.getTempFilePath());
		}else{
			// Unlike resolveBackupFile, this inserts the name unchanged, so '$' is kept.
			String fileLocation = FileUtils2.replace( settings.getTempFilePath(), "$DBNAME", databaseName);
			return new File(fileLocation);
		}
	}

	private Connection openConnection(
		String dbServerHost,
		int dbServerPort,
		String dbName,
		String instanceName,
		String user,
		String password
	) throws SQLException {

		// Register the driver if it has not been already
		if( !driverRegistered){

			try{
				Class<?> driverClass = DriverLoader.getInstance().loadDriverClass( driverClassName);
				DriverManager.registerDriver( new DriverWrapper( (Driver)driverClass.newInstance()));
				Logger2.log( 10000, "SQLServerPlugin", "New JDBC driver registered.");
				driverRegistered = true;
			}catch(SQLException sqle ){
				Logger2.log( 40000, "SQLServerPlugin", "SQL error while loading JDBC driver." + sqle.getMessage(), sqle);
			}catch( ClassNotFoundException cnfe){
				Logger2.log( 40000, "SQLServerPlugin", "Unable to locate " + driverClassName + ". " + cnfe.getMessage());
			}catch( InstantiationException ie){
				Logger2.log( 40000, "SQLServerPlugin", "Instantiation exception while loading JDBC driver. " + ie.getMessage());
			}catch( IllegalAccessException iae){
				Logger2.log( 40000, "SQLServerPlugin", "Illegal access exception while loading JDBC driver. " + iae.getMessage());
			}
		}

		// the following is for connecting to MS SQL server
		String dbURL = startingUrl + dbServerHost + ":" + dbServerPort + "/" + dbName; 
		
		// A null or whitespace-only instance name is left out of the URL.
		if( instanceName != null && instanceName.trim().length() > 0){
			dbURL += ";instance="+ instanceName;
		}
		
		return DriverManager.getConnection(dbURL, user, password);
	}
	
	/**
	 * Returns a filter that matches the file to restore, or null if none was set. 
	 */
	@Override
	public final FilenameFilter getFileFilter(){
		if( fileNameToRestore == null){
			return null;	
		}
		FilenameFilter answer;
		// The filter reads fileNameToRestore each time accept is called, so a later
		// setFileNameToRestore changes what an existing filter matches.
		answer = new FilenameFilter() {

			@Override
			public final boolean accept(File dir, String name) {
				return name.equalsIgnoreCase( fileNameToRestore);
			}
		};
		return answer;
	}

	@Override
	public final File getFolder(){
		// Returns null when the temp file path has no parent folder.
		return new File(settings.getTempFilePath()).getParentFile();
	}
	
	@Override
	public final String getSubPath(){
		return settings.getName();
	}

	public final SQLServerSettings getSettings(){
		return settings;
	}
	
	/**
	 * Controls the order in which restore devices get listed in the user interface
	 */
	@Override
	public final int getSortOrder(){
		return 1;
	}
	
	/**
	 * This name appears in the restore panel. 
	 */
	@Override
	public final String getDisplayName(){
		return "MSSQLServer";
	}
	
	/**
	 * Return description of this plugin. This is different from getPluginName() which returns
	 * the file name(s) of the database(s) being backed-up.
	 * 
	 * @return String description
	 */
	@Override
	public final String getDescription(){
		return Messages.getInstance().getString( "BTN_RESTORE") + " MS SQL";	
	}

	/**
	 * Returns the backup file names of all configured databases, separated by '|'.
	 */
	@Override
	public final String getPluginName(){
		
		StringBuffer buffer = new StringBuffer();

		// Example: databases "A" and "B$1" with temp path "/tmp/$DBNAME.bak" give "A.bak|B_1.bak".
		// An empty list gives "".
		for( String oneDb : settings.getDatabaseNames()){
			if( buffer.length() > 0 ){
				buffer.append( '|');
			}
			
			// Passing false means building the name never creates folders.
			File backupFile = resolveBackupFile(false, oneDb);
			buffer.append(backupFile.getName());
		}

		return buffer.toString();
	}

	/**
	 * Downloads the JDBC driver jar into the extLibs folder unless it already exists.
	 * 
	 * @param serverUrl	Base URL of the server the driver is first requested from.
	 * @return True if the jar file is available, false otherwise.
	 */
	public final boolean downloadJdbcDriver( String serverUrl){

		StringBuffer error = new StringBuffer();
		
		boolean answer = false;

		File libsDir = new File( ClientEnvironment.getInstance().getConfigFolder(), "extLibs");
		if( !libsDir.exists()){
			libsDir.mkdirs();
		}
		
		// The jar name can be overridden by a system property. An existing jar is used as it is
		// and is never downloaded again.
		File jarFile = new File( libsDir, System.getProperty( "jarfile.for.sqlserver", "jtds.jar"));
		if( !jarFile.exists()){
			jarFile.getParentFile().mkdirs();
			
			String urlStr = serverUrl +"/app?operation=dnci&type=pl_mssql";

			// Download progress is not reported, so every callback is empty.
			BackupListener backupListener = new BackupListener(){
				
				/*
				 * (non-Javadoc)
				 * @see com.velronia.syncrify.client.BackupListener#onBytesCompleted(long)
				 */
				public final void onBytesCompleted(long bytesSoFar) {
				}

				/*
				 * (non-Javadoc)
				 * @see com.velronia.syncrify.client.BackupListener#onBytesInTotal(long)
				 */
				public final void onBytesInTotal(long totalBytes) {
				}

				/*
				 * (non-Javadoc)
				 * @see com.velronia.syncrify.client.BackupListener#onCancel(boolean)
				 */
				public final void onCancel(boolean cancel) {
				}

				/*
				 * (non-Javadoc)
				 * @see com.velronia.syncrify.client.BackupListener#onFileNameChange(java.lang.String)
				 */
				public final void onFileNameChange(String text) {
				}

				/*
				 * (non-Javadoc)
				 * @see com.velronia.syncrify.client.BackupListener#onFilesCompleted(int)
				 */
				public final void onFilesCompleted(int filesSoFar) {
				}

				/*
				 * (non-Javadoc)
				 * @see com.velronia.syncrify.client.BackupListener#onFilesInTotal(int)
				 */
				public final void onFilesInTotal(int totalFiles) {
				}

				/*
				 * (non-Javadoc)
				 * @see com.velronia.syncrify.client.BackupListener#onLoggedIn(boolean, java.lang.String)
				 */
				public final void onLoggedIn(boolean success, String reason) {
				}

				/*
				 * (non-Javadoc)
				 * @see com.velronia.syncrify.client.BackupListener#onNewFileTransferred(int, java.lang.String)
				 */
				public final void onNewFileTransferred(int batchSize, String absPathOfTransferredFile) {
				}

				/*
				 * (non-Javadoc)
				 * @see com.velronia.syncrify.client.BackupListener#onSuccess()
				 */
				public final void onSuccess() {
				}
			};

			// A download that reports success but leaves no file counts as a failure.
			if(!FileDownloader.download( jarFile, urlStr, error, backupListener)){
				Logger2.log(40000, "SQLServerPlugin", "Unable to download jtds.jar. Error: "+ error.toString());
			}else if( jarFile.exists()){
				answer = true;
			}
			
			// Fall back to the public download location.
			if( !answer){
				urlStr = "https://downloads.example/files/jtds.jar"; 
				
				if(!FileDownloader.download( jarFile, urlStr, error, backupListener)){
					Logger2.log(40000, "SQLServerPlugin", "Unable to download jtds.jar. Error: "+ error.toString());
					answer = false;
				}else{
					answer = jarFile.exists();
				}
			}
		}else{
			answer = true;
		}
		
		if( !answer){
			Logger2.log(40000, "SQLServerPlugin", error.toString());
		}
		
		return answer;
	}
	
	/**
	 * Determines if the plugin can be used. Normally it's always set to true, unless
	 * the plugin has been disabled by the user. 
	 * 
	 * @return True if this plugin can be used, false otherwise.
	 */
	@Override
	public final boolean isEnabled() {
		return settings.isEnabled();
	}
	
	/**
	 * Reads the MS SQL Server configuration from the XML config file.
	 * 
	 * @param document XML DOM document of the XML config file.
	 * @param node Node to be read
	 * 
	 * @return Always true
	 * 
	 */
	@Override
	public final boolean readConfig( Document document, Node node) {
		
		// Read settings from XML and set them in the settings class
		SqlServerXmlConfig xmlConfig;
		xmlConfig = new SqlServerXmlConfig();
		xmlConfig.readSettings( document, node, settings);
		
		return true;
	}
	
	/**
	 * Removes every single quote, for example "O'Brien" becomes "OBrien". The result is used only
	 * for the backup set NAME.
	 */
	private static String stripQuotes( String input){
		StringBuffer answer = new StringBuffer( input.length() + 1);
		
		for( int i=0; i < input.length(); i++){
			char oneChar = input.charAt(i);
			switch( oneChar){
			case '\'':
				break;
			default:
				answer.append(oneChar);
			}
		}
			
		return answer.toString(); 
	}

	// Escapes a name placed inside [ ] in a statement
	private static String escapeIdentifier( String input){
		// Example: "a]b" becomes "a]]b", which is written as [a]]b].
		return input.replace( "]", "]]");
	}

	// Escapes a value placed inside N' ' in a statement
	private static String escapeLiteral( String input){
		// Example: "C:\it's" becomes "C:\it''s", which keeps the path inside a single N'...'
		// literal.
		return input.replace( "'", "''");
	}

	/**
	 * Writes the MS SQL Server configuration to the XML config file.
	 * 
	 * @param document
	 * @param parentNode
	 * 
	 * @return Always true
	 * 
	 */
	@Override
	public final boolean writeConfig( Document document, Node parentNode){

		// Write setting in settings class to the XML
		SqlServerXmlConfig xmlConfig;
		xmlConfig = new SqlServerXmlConfig();
		xmlConfig.writeSettings( document, parentNode, settings);
		
		return true;
	}
	
	/**
	 * Enables or disables this plugin.
	 * 
	 * @param active
	 */
	@Override
	public final void setActive(boolean active){
		settings.setEnabled(active);
	}
	
	/**
	 * Sets a new settings object to be used.
	 */
	public final void setSettings(SQLServerSettings newSettings){
		settings = newSettings;
	}	
	
	/**
	 * Starts the backup process.
	 */
	@Override
	public final boolean performBackup(
		BackupProfile backupProfile,
		int syncDirection, 
		StringBuffer errorMessages,
		BackupListener backupListener,
		int serversBuildNumber){

		// For directions 1 and 2, no backup runs and the method reports success.
		if( syncDirection != 1 && syncDirection != 2){

			int successCount = 0;
			
			for( String oneDatabaseName: settings.getDatabaseNames()){
			
				if( backupDatabase( errorMessages, oneDatabaseName)){
					successCount++;
				}
			}
			
			// Returns true if at least one database was backed up. If no databases are configured,
			// it returns false.
			return successCount > 0 ? true : false;
		}
		
		return true;
	}

	/**
	 * @param errorMessages
	 * @param currentDatabaseName
	 */
	private boolean backupDatabase(StringBuffer errorMessages, String currentDatabaseName) {

		StringBuffer sqlstr  = new StringBuffer(241);
		StringBuffer sqlstr4Log = new StringBuffer();
		
		// The folder is created here because the server writes the backup to this path.
		File targetFile = resolveBackupFile(true, currentDatabaseName);

         // WITH INIT overwrites any backup sets already in the file, so each run holds only the
         // latest full backup.
         sqlstr.append("BACKUP DATABASE [").append(escapeIdentifier(currentDatabaseName)).append("] TO  \r\n");
		 sqlstr.append("           DISK = N'").append(escapeLiteral(targetFile.getAbsolutePath())).append("' \r\n");
		 sqlstr.append("           WITH  INIT ,  NOUNLOAD ,  NAME = N'")
		 	   .append( stripQuotes(currentDatabaseName)).append(" backup',  \r\n");
		 sqlstr.append("           NOSKIP ,  STATS = 10,  NOFORMAT");
		 
		 // Has no INIT option, so the log backup is appended to the same file after the full
		 // backup.
		 sqlstr4Log.append("BACKUP LOG [").append(escapeIdentifier(currentDatabaseName)).append("] TO \r\n");
		 sqlstr4Log.append("           DISK = N'").append(escapeLiteral(targetFile.getAbsolutePath())).append("' \r\n");
		 
		 
		Logger2.log(10000, "SQLServerPlugin", sqlstr.toString());
		try{
			// This connects to the database that is being backed up.
			Connection dbConn = openConnection(
					settings.getHost(),
					settings.getPort(),
					currentDatabaseName,
					settings.getInstanceName(),
					settings.getUserId(),
					settings.getPassword());
			
			// The old file is removed before the backup statement runs.
			targetFile.delete();

			Logger2.log( 10000, "SQLServerPlugin", "Running query to backup database");
			executeStatement( dbConn, sqlstr.toString());
			// This runs only in full recovery mode and always after the full backup.
			if( settings.isFullRecoveryMode()){
				executeStatement( dbConn, sqlstr4Log.toString());
			}
			Logger2.log( 10000, "SQLServerPlugin", "Query ran fine. Closing connection");
			dbConn.close();
		}catch( SQLException e){
			if( errorMessages != null){
				errorMessages.append(e.getMessage());
			}
			Logger2.log(40000, "SQLServerPlugin", "Unable to backup SQL server. "+ e.getMessage());
			
			return false;
		}
		return true;
	}

	/**
	 * Restores each configured database.
	 */
	@Override
	public final boolean performRestore( int syncDirection, ResultStatus resultStatus, StringBuffer errorMessages, BackupListener backupListener){

		Logger2.log(10000, "SQLServerPlugin", "Inside tearDown routine");

		int successCount = 0;
		
		// If no databases are configured, the method returns false.
		for( String oneDatabaseName: settings.getDatabaseNames()){
		
			if( restoreDatabase( syncDirection, errorMessages, oneDatabaseName)){
				successCount++;
			}
		}
		
		return successCount > 0 ? true : false;
	}

	/**
	 * Restores the MS SQL back-end databases. 
	 * 
	 * @param syncDirection
	 * @param errorMessages
	 * @param currentDatabaseName
	 * @return
	 */
	private boolean restoreDatabase(int syncDirection, StringBuffer errorMessages, String currentDatabaseName) {

		// Restore runs only for directions other than 0 and 1.
		if( syncDirection != 1 && syncDirection != 0){
						
			// When auto restore is disabled, this counts as a success and still creates the backup
			// folder.
			if( !settings.isAutoRestore()){
				Logger2.log( 20000, "SQLServerPlugin", "Auto restore is disabled. User must manually restore " +
					"the database file from "+ resolveBackupFile( true, currentDatabaseName).getAbsolutePath());
				return true;
			}
	
			// SINGLE_USER WITH ROLLBACK IMMEDIATE disconnects other sessions and rolls back their
			// open transactions, so RESTORE can get exclusive access.
			String singleUser = "ALTER DATABASE ["+ escapeIdentifier(currentDatabaseName) + "] SET SINGLE_USER WITH ROLLBACK IMMEDIATE";
			String multiUser  = "ALTER DATABASE ["+ escapeIdentifier(currentDatabaseName) + "] SET MULTI_USER";
	
			String sqlstr ="RESTORE DATABASE ["+ escapeIdentifier(currentDatabaseName) + "] FROM DISK = N'" + escapeLiteral(resolveBackupFile( true, currentDatabaseName).getAbsolutePath())+"' ";
			Logger2.log( 10000, "SQLServerPlugin", sqlstr);
	
			Connection dbConn;
				
			// Connect to MASTER database so that we can switch the current DB in single user mode and 
			// bring it back to the multi user mode.
			try{
				// The session connects to master because a database cannot be restored while the
				// restoring session is using it.
				dbConn = openConnection(
					settings.getHost(),
					settings.getPort(),
					"master",
					settings.getInstanceName(),
					settings.getUserId(),
					settings.getPassword());
					
				Logger2.log( 10000, "SQLServerPlugin", "Connection established to the database");
					
				boolean restored = true;
				try{
					Logger2.log( 10000, "SQLServerPlugin", "Running query to bring SQL server to single user mode");
					executeStatement( dbConn, singleUser);
				
					Logger2.log( 10000, "SQLServerPlugin", "Running query to restore database");
					executeStatement( dbConn, sqlstr.toString());

				}catch( SQLException e){
					Logger2.log( 40000, "SQLServerPlugin", "Unable to backup SQL server. "+ e.getMessage());
					if( errorMessages != null){
						errorMessages.append(e.getMessage());
					}
					restored = false;
				}
				// This runs even after a failed restore, so the database is not left in
				// single-user mode. If this statement fails, the outer catch returns false.
				Logger2.log( 10000, "SQLServerPlugin", "Running query to bring database to mutliuser mode");
				executeStatement( dbConn, multiUser);
				Logger2.log( 10000, "SQLServerPlugin", "Queries ran fine. Closing connection");
				dbConn.close();
				return restored;
			}catch( SQLException e){
				Logger2.log(40000, "SQLServerPlugin", "Unable to backup SQL server. "+ e.getMessage());
				if( errorMessages != null){
					errorMessages.append(e.getMessage());
				}
				Logger2.log(10000, "SQLServerPlugin", "Could not restore due to a previous error.");
				return false;
			}
		}

		// For direction 0, the local backup file is deleted unless the user chose to keep work
		// files. For direction 1, nothing happens.
		if( syncDirection == 0 && !settings.isRetainWorkFiles()){
			File workFile = resolveBackupFile(false, currentDatabaseName);
			Logger2.log(10000, "SQLServerPlugin", "Deleting work-file: "+ workFile.getAbsolutePath());
			workFile.delete();
		}
		Logger2.log(10000, "SQLServerPlugin", "Direction is either two-way sync or backup. Auto restore won't occur");
		
		return true;
	}
	
	/**
	 * This method is used to test if the specified database server info is valid. It should
	 * not throw any exceptions. Exceptions should be trapped and error message be returned.
	 * 
	 * @return			String If an error occurs, the error message is returned. If the connection was
	 * 					established successfully, null is returned.
	 */
	public final String testConnection( String syncrifyServerUrl, String dbServerHost, int dbServerPort, String dbName,
		String instanceName, String user, String password){
		
		// The driver jar is fetched first so openConnection can load the driver class. The result
		// is ignored, and any failure shows up as the connection error.
		downloadJdbcDriver( syncrifyServerUrl);
		
		try{
			StringBuffer sqlstr = new StringBuffer(48);
			sqlstr.append("select * \r\n");
			sqlstr.append("from sysobjects\r\n");
			// The condition matches no rows, so this only checks that a statement can be run on
			// the connection.
			sqlstr.append("where 1 = 0");
	
			Connection dbConn = openConnection(dbServerHost, dbServerPort, dbName, instanceName, user, password);
			executeStatement( dbConn, sqlstr.toString());
			dbConn.close();

		}catch( SQLException e){
			String message = e.getMessage();
			Logger2.log(40000, "SQLServerPlugin", e.getMessage());
			return message;
		}
		
		return null;
	}
	
	/**
	 * Returns a collection of names of the databases maintained by the MS SQL server
	 * 
	 * @return Database names, or null if they could not be read
	 */
	public final List<String> listDatabaseNames( String syncrifyServerUrl, String dbServerHost, int dbServerPort,
			String instanceName, String user, String password){

		downloadJdbcDriver( syncrifyServerUrl);
		
		List<String> dbNames = new ArrayList<String>();
		// Any Throwable gives null, which the caller can tell apart from an empty list.
		try{
			StringBuffer sqlstr = new StringBuffer(48);
			sqlstr.append("select name from master..sysdatabases\r\n");

			Connection dbConn = openConnection(dbServerHost, dbServerPort, "master", instanceName, user, password);
			List<String[]> list = queryRows( dbConn, sqlstr.toString());
			String[] oneRow;
			for( Iterator<String[]> iterator = list.iterator(); iterator.hasNext();){
				oneRow = (String[]) iterator.next();
				if( oneRow.length > 0){
					// Only the first column, the database name, is kept.
					dbNames.add( oneRow[0]);
				}
			}
			dbConn.close();
		}catch( Throwable t){
			Logger2.log(40000, "SQLServerPlugin", "Unable to get database names from the back-end server. "+ t.getMessage());
			return null;
		}
		return dbNames;
	}
	
	/**
	 * Returns the configured name of this plugin.
	 */
	@Override
	public final String toString(){
		return settings.getName();
	}
	
	public final void setFileNameToRestore(String fileNameToRestore) {
		this.fileNameToRestore = fileNameToRestore;
	}
	
	/**
	 * Returns an HTML description of this plugin and its settings.
	 */
	@Override
	public final String getIdentifier() {
		
		// The resource is looked up relative to this class's package. If it is missing, an empty
		// description is returned.
		InputStream input =  this.getClass().getResourceAsStream("QuickInfoSQLServer.htm");
		if( input == null){
			Logger2.log( 40000, this, "Unable to read QuickInfoSQLServer.htm from JAR");
			return "";
		}
		
		String template = FileUtils2.readAll( input);
		
		Hashtable<String, String> keywords = new Hashtable<String, String>();
		keywords.put("PluginType", "MSSQLServer");
		
		keywords.put("lblFriendlyName", Messages.getInstance().getString("LBL_FRIENDLY_NAME"));
		keywords.put("lblHost", Messages.getInstance().getString("LBL_SQL_HOST"));
		keywords.put("lblPort", Messages.getInstance().getString("LBL_SQL_PORT"));
		keywords.put("lblDatabase", Messages.getInstance().getString("LBL_SQL_DATABASE"));
		keywords.put("lblLogin", Messages.getInstance().getString("LBL_SQL_LOGIN"));
		keywords.put("lblInstance", Messages.getInstance().getString("LBL_SQL_INSTANCE_NAME"));
		keywords.put("lblPath", Messages.getInstance().getString("LBL_TEMP_FILE_PATH"));

		keywords.put("txtFriendlyName", this.settings.getName());
		keywords.put("txtHost", this.settings.getHost());
		keywords.put("txtPort", this.settings.getPort() + "");
		keywords.put("txtDatabase", this.settings.getDatabaseName());
		keywords.put("txtLogin", this.settings.getUserId());
		keywords.put("txtInstance", this.settings.getInstanceName());
		keywords.put("txtPath", this.settings.getTempFilePath());
		
		// Keywords are replaced in the template using "##" as the delimiter.
		return FileUtils2.replaceKeywords( template, keywords, "##");
	}
}
