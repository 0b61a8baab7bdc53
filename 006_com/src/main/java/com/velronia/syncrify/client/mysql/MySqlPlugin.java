/*
 * Backs up a MySQL database over JDBC into script files and can replay them to restore it. A
 * backup pass lists tables and views from the table status, then procedures, functions and
 * triggers, and sorts them. It writes a schema script that drops and recreates the database
 * followed by each object's DDL, and a restore script with one restore statement per table. It
 * then runs each table's export statement. A restore pass runs the schema script and then the
 * restore script through runScript, and pass 0 can delete the work folder. All methods read one
 * shared MySqlSettings instance, and the JDBC driver is registered once per class through a static
 * flag.
 */
package com.velronia.syncrify.client.mysql;

import com.velronia.archive.CacheEntry;
import com.velronia.archive.CommonUtils;
import com.velronia.logging.Logger2;
import com.velronia.syncrify.client.BackupListener;
import com.velronia.syncrify.client.HomeFolder;
import com.velronia.syncrify.client.MessageBundle;
import com.velronia.syncrify.client.plugin.RestorePlugin;
import com.velronia.syncrify.client.plugin.DatabasePlugin;
import com.velronia.syncrify.client.plugin.DatabasePlugin.ScriptResult;
import com.velronia.syncrify.extension.DriverWrapper;
import com.velronia.syncrify.extension.ExtensionClassLoader;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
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

public final class MySqlPlugin extends DatabasePlugin implements RestorePlugin {

	/**
	 * Both system properties are read once, when the class loads, so changing them later has no
	 * effect.
	 */
	private static final String urlPrefix = System.getProperty( "starting.url.for.mysql","jdbc:mysql://");				
	private static final String driverClassName = System.getProperty( "driver.class.for.mysql","com.mysql.jdbc.Driver");
	/**
	 * Static, so it is shared by every plugin instance; it is set only after registration
	 * succeeds, so a failed attempt is retried on the next connection.
	 */
	private static boolean driverRegistered = false;
	private MySqlSettings settings = new MySqlSettings();
		
	/**
	 * Returns true when DDL and data were both written; any SQLException, including a wrapped
	 * IOException from script writing, appends its message to sbError when given and returns
	 * false.
	 */
	private boolean backup( StringBuffer sbError, BackupListener l) {
		try {
			
			Connection			con 	= this.openConnection( settings.getHost(), settings.getPort(), settings.getDatabaseName(), settings.getUser(), settings.getPassword() );
			List<DbObject>		list 	= new ArrayList<DbObject>();
			
			if ( l != null) {
				l.showError( MessageBundle.getInstance().getFormatted("STS_PROCESSING", "DDL"));
			}
			// Must run before dumpTableData, because it fills the list that dumpTableData walks;
			// with an empty list no table is exported.
			writeDdlScripts( con, list );
			dumpTableData( con, list, l );
			
			con.close();
			return true;

		} catch ( SQLException e ) {
			if ( sbError != null ) sbError.append( e.getMessage());
			Logger2.log( 40000, this, "Unable to backup MySQL server. " + e.getMessage(), e );
			return false;
		}
	}
	
	private void writeDdlScripts( Connection con, List<DbObject> list ) throws SQLException {

		// 1. Collect all the object names & their type 
		List lTableAndView = queryRows( con, "SHOW TABLE STATUS FROM " + settings.getDatabaseName() );
		for ( int i=0; i<lTableAndView.size(); i++ ) {
			
			DbObject dbo = new DbObject();
			// Column 0 of SHOW TABLE STATUS is the object name and column 1 the engine.
			dbo.setName((( String[])lTableAndView.get( i ))[ 0 ] );
			String sEngine = (( String[])lTableAndView.get( i ))[ 1 ];
			// A null engine marks a view (type 2); it gets the current time, since the
			// creation-time column is not parsed for it.
			if ( sEngine == null ) {
				// No engine means the object is a view
				dbo.setType( 2 );
				dbo.setTimestamp( System.currentTimeMillis());
				
			} else {
				dbo.setType( 1 );
				if ( sEngine.equalsIgnoreCase("InnoDB")) {
					// no engine-specific handling
				} else if ( sEngine.equalsIgnoreCase("myisam")) {
					// no engine-specific handling
				}
				
				// Column 11 of SHOW TABLE STATUS is the creation time; if it is null or fails to
				// parse, the error is only logged and the timestamp stays unset.
				String sDate  = (( String[])lTableAndView.get( i ))[ 11 ];
				try {
					SimpleDateFormat sdf = new SimpleDateFormat("y-M-d hh:mm:ss.S");
					dbo.setTimestamp( sdf.parse( sDate ).getTime());
					
				} catch ( Exception e ) {
					Logger2.log( 40000, this, "Creation date is invalid: [" + sDate + "] - " + e.getMessage());
				}
					
			}
			list.add( dbo );
		}
		
		// 2. Collect all the stored procedures, functions, & triggers
		loadRoutines( con, list, 1 );
		// Routine kinds load in a fixed order: procedures (1), then functions (2), then triggers
		// (3); the sort below decides the final order.
		loadRoutines( con, list, 2 );
		loadRoutines( con, list, 3 );
		
		// 3. Sort all the objects
		Collections.sort( list );
		
		// 4. Write the schema script (drop and create the database, then the create statement of every object)
		//		and the restore script for the table data
		File fSchemaFile 			= this.getSchemaFile();
		// Both scripts live in the subfolder named after the database, and getSubDirectory creates
		// that subfolder if it is missing.
		File fRestoreMysqlExecutable= this.getRestoreScriptFile();
		try {
			FileOutputStream fostream=new FileOutputStream( fSchemaFile );
			BufferedOutputStream bos  =new BufferedOutputStream( fostream );
			
			FileOutputStream fostreamRestoreExe = new FileOutputStream( fRestoreMysqlExecutable );
			BufferedOutputStream bosRestoreExe   = new BufferedOutputStream( fostreamRestoreExe );
			
			// Write the create schema statement
			List lSchema = queryRows( con, "SHOW CREATE DATABASE " + settings.getDatabaseName());
			// If SHOW CREATE DATABASE returns no row, no drop, create or use header is written,
			// and the script starts directly with object DDL.
			if ( lSchema != null && lSchema.size() > 0 ) {
				bos.write( ( "use mysql\r\ngo\r\nDROP DATABASE " + settings.getDatabaseName() + "\r\ngo\r\n").getBytes());
				// Column 1 of SHOW CREATE DATABASE holds the CREATE DATABASE statement.
				bos.write( (( String[])lSchema.get( 0))[ 1 ].getBytes());
				bos.write( ( "\r\ngo\r\nuse " + settings.getDatabaseName()).getBytes());
			}
			
			// Write every object
			for ( int i=0; i<list.size(); i++ ) {
				int iType = ((DbObject)list.get( i )).getType();

				String sql = null;
				// Type codes: 1 table, 2 view, 3 procedure, 4 function, 5 trigger; backticks in
				// names are doubled so the quoted identifier stays intact.
				if ( iType == 1 ) {
					sql = "SHOW CREATE TABLE `" + ((DbObject)list.get( i )).getName().replace( "`", "``" ) + "`";
				} else if ( iType == 2 ) {
					sql = "SHOW CREATE VIEW `" + ((DbObject)list.get( i )).getName().replace( "`", "``" ) + "`"; 
				} else if ( iType == 3 ) {
					sql = "SHOW CREATE PROCEDURE `" + ((DbObject)list.get( i )).getName().replace( "`", "``" ) + "`"; 
				} else if ( iType == 4 ) {
					sql = "SHOW CREATE FUNCTION `" + ((DbObject)list.get( i )).getName().replace( "`", "``" ) + "`"; 
				} else if ( iType == 5 ) {
					sql = "SHOW CREATE TRIGGER `" + ((DbObject)list.get( i )).getName().replace( "`", "``" ) + "`";
				} 
				
				// An unknown type writes nothing to either script.
				if ( sql == null ) continue;
				
				// The separator is written before each object's DDL, so the database header and
				// every DDL block end up in separate batches.
				bos.write( "\r\ngo\r\n".getBytes());
				// The check uses the list index, not the count of tables written; if a view sorts
				// first, the first table's restore statement is still preceded by a separator.
				if ( iType == 1 && i > 0 ) {
					bosRestoreExe.write( "\r\ngo\r\n".getBytes());
				}
				
				// Run the show create statement to get the object's DDL
				List lShort = queryRows( con, sql );
				for ( int j=0; j < lShort.size(); j++ ) {
					
					// Table and view DDL is on column #2
					if ( iType == 1 || iType == 2 ) {
						// SHOW CREATE TABLE and SHOW CREATE VIEW return the DDL in column 1; for
						// routines and triggers, column 1 is the SQL mode and the DDL is in column
						// 2.
						bos.write( (( String[])lShort.get( j ))[ 1 ].getBytes());
						
					// Procedure, function and trigger DDL is on column #3	
					} else if ( iType == 3 || iType == 4 || iType == 5 ) {
						bos.write( (( String[])lShort.get( j ))[ 2 ].getBytes());
					}
				}
				// Write the restore statement of the table
				if ( ((DbObject)list.get( i )).getType() == 1 ) {
					// Uses the same getDataFile location as dumpTableData, so the restore
					// statement reads the file that the export wrote.
					bosRestoreExe.write( ((DbObject)list.get( i )).getRestoreStatement( ((DbObject)list.get( i )).getDataFile( getSubDirectory( settings.getDatabaseName() )) ).getBytes());
				}
					
			}
			
			bos.close();
			fostream.close();
			bosRestoreExe.close();
			fostreamRestoreExe.close();
			
		} catch ( IOException e ) {
			Logger2.log( 40000, this, "Unable to save DDL script to " + fSchemaFile.getAbsolutePath() + " - " + e.getMessage());
			// Wrapped as SQLException so that backup's single catch reports the failure.
			throw new SQLException( "Unable to save DDL script to " + fSchemaFile.getAbsolutePath() + " - " + e.getMessage(), e );
		}	
		return;
	}
	
	/**
	 * Runs the export statement of every table on the server.
	 *  
	 * @param con
	 * @param list
	 */
	private void dumpTableData( Connection con, List<DbObject> list, BackupListener l ) throws SQLException {
		
		for ( int i=0; i<list.size(); i++ ) {
			// Only tables (type 1) are exported; views, routines and triggers exist only as DDL.
			if ( (( DbObject )list.get( i )).getType() != 1 ) continue;
			
			// Build the export statement of the table
			String sql = (( DbObject )list.get( i )).getBackupStatement((( DbObject )list.get( i )).getDataFile( getSubDirectory( settings.getDatabaseName() )), true );
			if ( l != null ) {
				l.showError( MessageBundle.getInstance().getFormatted("STS_PROCESSING", (( DbObject )list.get( i )).getName()));
			}
			executeStatement( con, sql );
			
		}
	
	}
	
	/**
	 * pType 1, 2 and 3 select procedures, functions and triggers and map them to object types 3, 4
	 * and 5; any other value is logged and adds nothing.
	 */
	private void loadRoutines( Connection con, List<DbObject> list, int pType ) throws SQLException {

		String sql;		
		if ( pType == 1 ) {
			// The database name is placed inside a quoted string literal here, but used bare in
			// SHOW TRIGGERS FROM.
			sql = "SHOW PROCEDURE STATUS WHERE Db = '" + settings.getDatabaseName() + "'";
		} else if ( pType == 2 ) {
			sql = "SHOW FUNCTION STATUS WHERE Db = '" + settings.getDatabaseName() + "'";
		} else if ( pType == 3 ) {
			sql = "SHOW TRIGGERS FROM " + settings.getDatabaseName();
		} else {
			Logger2.log( 40000, this, "Invalid pType encountered.");
			return;
		}
		
		List lProcedures = queryRows( con, sql );
		for ( int i=0; i<lProcedures.size(); i++ ) {

			DbObject dbo = new DbObject();
			if ( pType == 1 ) {
				dbo.setType( 3 );
				// In procedure and function status rows, column 0 is the database and column 1 the
				// name; in SHOW TRIGGERS, column 0 is the trigger name.
				dbo.setName((( String[])lProcedures.get( i ))[ 1 ] );
			} else if ( pType == 2 ) {
				dbo.setType( 4 );
				dbo.setName((( String[])lProcedures.get( i ))[ 1 ] );
			} else if ( pType == 3 ) {
				dbo.setType( 5 );
				dbo.setName((( String[])lProcedures.get( i ))[ 0 ] );
			}
			
			// The modified date is read from column # 4
			String sDate = (( String[])lProcedures.get( i ))[ 4 ];
			try {
				// Triggers are not dated from the result; they get a time far past the current time
				// so that they sort after the other objects
				if ( pType == 3 ) {
					// 11 days is 950,400,000 ms, and times 1000 gives 950,400,000,000 ms, about 30
					// years past the current time.
					long lAddedMsPer11Days = 11L * 24 * 3600 * 1000; 
					dbo.setTimestamp( System.currentTimeMillis() + lAddedMsPer11Days * 1000 );
				} else {
					// 10 days times 1000 adds 864,000,000,000 ms, about 27 years past the modified
					// time, so routines fall between the tables and views and the triggers in
					// timestamp.
					long lAddedMsPer10Days = 10L * 24 * 3600 * 1000;
					SimpleDateFormat sdf = new SimpleDateFormat("y-M-d hh:mm:ss.S");
					dbo.setTimestamp( sdf.parse( sDate ).getTime() + lAddedMsPer10Days * 1000 );
				}
			} catch ( Exception e ) {
				Logger2.log( 40000, this, "Creation date is invalid: [" + sDate + "] - " + e.getMessage());
			}
			list.add( dbo );
		}
		
		return;
	}
	
	
	/**
	 * Opens a connection to the MySQL server, registering the JDBC driver on first use.
	 */
	private Connection openConnection( String host, int port, String dbName, String user, String pwd ) throws SQLException {
		
		// If registration fails, the error is only logged; getConnection below then throws
		// SQLException when no registered driver accepts the URL.
		if ( ! driverRegistered ) {
			try {
				Class 		driverClass = ExtensionClassLoader.getInstance().loadClass( driverClassName );
				Driver 		dMySQL      = (Driver) driverClass.newInstance();
				// DriverManager only hands out drivers visible to the caller's class loader, so a
				// driver loaded through ExtensionClassLoader is registered through a
				// DriverWrapper.
				DriverManager.registerDriver(new DriverWrapper( dMySQL ));
				Logger2.log( 10000, "MySQLPlugin", "New JDBC driver registered." );
				driverRegistered = true;
				
				
			} catch ( SQLException e ) {
				Logger2.log( 40000, this, "SQL error while loading JDBC driver." + e.getMessage(), e );
				
			} catch ( ClassNotFoundException e ) {
				Logger2.log( 40000, this, "Unable to locate " + driverClassName + ". " + e.getMessage());
				
			} catch (InstantiationException e) {
				Logger2.log( 40000, this, "Instantiation exception while loading JDBC driver. " + e.getMessage());

			} catch (IllegalAccessException e) {
				Logger2.log( 40000, this, "Illegal access exception while loading JDBC driver. " + e.getMessage());

			}
		}

		
		String sUrl =  urlPrefix + host + ":" + port + "/" + dbName;
		Connection		con = DriverManager.getConnection( sUrl, user, pwd);
		return con;
	}
	
	private File getSubDirectory( String subFolder ) {
		
		File f = new File( settings.getFileLocation(), subFolder );
		// The result of mkdirs is not checked; a folder that cannot be created shows up later as
		// an IOException when the scripts are written.
		if ( !f.exists()) f.mkdirs();
		
		return f;
	}
	
	/**
	 * @return the backupDirectory
	 */
	@Override
	public final File getBackupDirectory() {
		// Returns a fresh File each call and does not create the folder; backupDatabase does that.
		return new File( settings.getFileLocation());
	}

	private File getSchemaFile() {
		File folder = getSubDirectory( settings.getDatabaseName());
		return new File( folder, "schema.sql" );
	}
	
	private File getRestoreScriptFile() {
		File folder = getSubDirectory( settings.getDatabaseName());
		return new File( folder, "restoreDB.sql" );
	}

	/**
	 * @return the name
	 */
	@Override
	public final String getName() {
		return settings.getFriendlyName();
	}

	public final MySqlSettings getSettings() {
		return settings;
	}

	public final String getTypeName() {
		return "MySQLServer";
	}

	@Override
	public final String getDescription() {
		return "";
	}

	public final int getPluginType() {
		return 3;
	}

	public final boolean isEnabled() {
		return settings.isEnabled();
	}

	/**
	 * Fills the existing settings object in place and always reports success.
	 */
	public final boolean loadFromXml( Document doc, Node root ) {

		MySqlSettingsXml xml = new MySqlSettingsXml();
		xml.readSettings( doc, root, settings );

		return true;
	}

	/**
	 * Saves the current settings to the XML document.
	 * 
	 * @param doc
	 * @param root
	 */
	public final boolean saveToXml( Document doc, Node root ) {

		MySqlSettingsXml xml = new MySqlSettingsXml();
		xml.writeSettings( doc, root, this.settings );

		return true;
	}

	
	public final void setEnabled( boolean enabled ) {
		settings.setEnabled( enabled );
	}

	/**
	 * @param settings the settings to set
	 */
	public final void setSettings( MySqlSettings settings ) {
		// Replaces the shared settings; every later backup, restore or path lookup uses the new
		// object.
		this.settings = settings;
	}

	public final boolean backupDatabase(int backupPass, StringBuffer sbError, BackupListener l) {
		
		// Passes 1 and 2 do nothing and report success; the backup runs on any other pass number.
		if ( backupPass == 1 ||
				backupPass == 2 ) {
			return true;
		}
		
		File f = getBackupDirectory();
		if ( !f.exists()) {
			f.mkdirs();
		}
		return backup( sbError, l );
	}
	
	public final boolean restoreDatabase( int restorePass, StringBuffer sbError, BackupListener l) {
		
		// Restore from the files
		if ( restorePass != 1 && restorePass != 0 ) {
			if ( !settings.isAutoRestore()) {
				Logger2.log( 20000, this, "Auto restore is disabled. User must manually restore the database file from " + this.getSubDirectory( settings.getDatabaseName()).getAbsolutePath());
				return true;
			}
			return restore( sbError );
		}

		// Delete the work files unless they are to be retained
		if ( restorePass == 0 && ! settings.isRetainWorkFiles()) {
			File fDir = this.getSubDirectory( settings.getDatabaseName());
			Logger2.log( 10000, this, "Deleting work-file: " + fDir.getAbsolutePath());
			CacheEntry.deleteRecursively( fDir );
		}
		
		return true;
	}
	
	/**
	 * Script errors are counted and logged, but the method still returns true; only an
	 * SQLException makes it return false.
	 */
	private boolean restore( StringBuffer          sbError  ) {
		
		try {
			Connection conn = this.openConnection( settings.getHost(), settings.getPort(), settings.getDatabaseName(), settings.getUser(), settings.getPassword() );

			// ***** Restore the DDL (schema) *****
			File fDdlFile = this.getSchemaFile();
			// The schema runs first, so the tables exist before restoreDB.sql loads their data.
			ScriptResult sysout = runScript( conn, fDdlFile );
			if ( sysout.errorCount > 0 ) {
				Logger2.log( 40000, this, String.valueOf( sysout.errorCount ) + " errors occurred running " + fDdlFile.getAbsolutePath());
			}
			
			// ***** Restore the table data ****
			File fExeScript = this.getRestoreScriptFile();
			sysout = runScript( conn, fExeScript );
			if ( sysout.errorCount > 0 ) {
				Logger2.log( 40000, this, String.valueOf( sysout.errorCount ) + " errors occurred running " + fExeScript.getAbsolutePath());
			}
			
			conn.close();
			return true;
			
		} catch ( SQLException e ) {
			if ( sbError != null ) sbError.append( e.getMessage());
			Logger2.log( 40000, this, "Unable to backup MySQL server. " + e.getMessage(), e );
			return false;
		}
		
		
	}

	/**
	 * Returns null when the query succeeds, otherwise the SQLException message; the download
	 * result is not checked, so a missing driver shows up as the connection error.
	 */
	public final String testConnection( String mysqlJdbcUrl, String host, int port, String dbName, String user, String pwd) {

		// Download JDBC driver
		downloadDriver( mysqlJdbcUrl );
		
		try {
			
			// And try to just issue a query
			StringBuffer sbSQL = new StringBuffer( 48 );
			sbSQL.append( "SHOW TABLES FROM " ).append( dbName );
			Connection conn = this.openConnection( host, port, dbName, user, pwd);
			executeStatement( conn, sbSQL.toString() );
			conn.close();
			
		} catch ( SQLException e ) {
			Logger2.log( 40000, this, e.getMessage());
			return e.getMessage();
		}
		
		return null;
	}
	
	/**
	 * Returns true when the driver jar exists afterward; an existing jar skips downloading
	 * entirely.
	 */
	public final boolean downloadDriver( String url ) {
		
		StringBuffer sbError = new StringBuffer();

		// Create the extLibs directory
		File f = new File( HomeFolder.getInstance().getHomePath(), "extLibs" );
		if ( ! f.exists()) {
			f.mkdirs();
		}
		
		// Download the JAR
		boolean bDriverInPlace = false;
		// The jar name comes from a system property, defaulting to mysql.jar, inside extLibs under
		// the home folder.
		File fJar = new File( f, System.getProperty( "jarfile.for.mysql","mysql.jar"));
		if ( ! fJar.exists()) {
		
			fJar.getParentFile().mkdirs();
			
			boolean bSuccess = CommonUtils.downloadFile( fJar, url + "/app?operation=dnci&type=pl_mysql", sbError, new PrimaryDownloadListener( this ));
			if ( ! bSuccess ) {
				Logger2.log( 40000, this, "Unable to download mysql.jar. Error: " + sbError.toString());
			} else {
				// A reported success only counts if the file is actually present afterward.
				bDriverInPlace = fJar.exists();
			}
	
			// The mirror is tried only when the primary download left no jar; sbError collects the
			// messages from both attempts.
			if ( ! bDriverInPlace ) {
				// Try downloading from the mirror
				bSuccess = CommonUtils.downloadFile( fJar, "https://downloads.example/files/mysql.jar", sbError, new MirrorDownloadListener( this ));
				if ( ! bSuccess ) {
					Logger2.log( 40000, this, "Unable to download mysql.jar. Error: " + sbError.toString());
				} else {
					bDriverInPlace = fJar.exists();
				}
			}
			
		} else {
			bDriverInPlace = true;
		}
		
		if ( ! bDriverInPlace ) Logger2.log( 40000, this, sbError.toString());
		return bDriverInPlace;
	}
	

	@Override
	public final String toString() {
		// Same value as getName, the friendly name from the settings.
		return settings.getFriendlyName();
	}
	
	
}
