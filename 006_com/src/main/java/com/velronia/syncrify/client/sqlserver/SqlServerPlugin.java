package com.velronia.syncrify.client.sqlserver;

import com.velronia.archive.CommonUtils;
import com.velronia.logging.Logger2;
import com.velronia.syncrify.client.BackupListener;
import com.velronia.syncrify.client.HomeFolder;
import com.velronia.syncrify.client.plugin.RestorePlugin;
import com.velronia.syncrify.client.plugin.DatabasePlugin;
import com.velronia.syncrify.extension.DriverWrapper;
import com.velronia.syncrify.extension.ExtensionClassLoader;

import java.io.File;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public final class SqlServerPlugin extends DatabasePlugin implements RestorePlugin {

	private static final String driverClassName 					= System.getProperty("driver.class.for.sqlserver", "net.sourceforge.jtds.jdbc.Driver");				
	private static final String urlPrefix 							= System.getProperty("starting.url.for.sqlserver", "jdbc:jtds:sqlserver://");			
	private static       boolean driverRegistered   				= false;

	private SqlServerSettings settings;

	public SqlServerPlugin() {
		this.settings 	= new SqlServerSettings();
	}
	
	public void setSettings(SqlServerSettings settings) {
		this.settings = settings;
	}
	
	public boolean isEnabled(){
		return settings.isEnabled();
	}
	
	@Override
	public String toString() {
		return settings.getFriendlyName();
	}

	public SqlServerSettings getSettings() {
		return settings;
	}
	
	public void setEnabled(boolean enabled) {
		settings.setEnabled(enabled);
	}
	
	public boolean loadSettings(Document doc, Node plugInNode) {
		SqlServerSettingsXml psxml = new SqlServerSettingsXml();
		psxml.readSettings(doc, plugInNode, settings);
		return true;
	}
	
	public boolean saveSettings(Document doc, Node plugInNode) {
		SqlServerSettingsXml psxml = new SqlServerSettingsXml();
		psxml.writeSettings(doc, plugInNode, settings);
		return true;
	}	

	/**
	 * Writes the database to the backup file with a BACKUP DATABASE statement.
	 * Modes 1 and 2 skip the backup.
	 * 
	 * @param pro            A numeric value representing the progress mode.
	 * @param error          String buffer to collect the error message, may be null
	 * @param backupListener Not used
	 */
	public final boolean backupDatabase(int pro, StringBuffer error, BackupListener backupListener) {

		if (pro == 1 || pro == 2)
			return true;

		StringBuffer command = new StringBuffer(241);
		File backupFile = getBackupFile(true);
		
		command.append("BACKUP DATABASE [").append(escapeName(settings.getDatabaseName())).append("] TO  ").append("\r\n");
		command.append("           DISK = N'").append(escapeLiteral(backupFile.getAbsolutePath())).append("' ").append("\r\n");
		command.append("           WITH  INIT ,  NOUNLOAD ,  NAME = N'").append(escapeLiteral(settings.getDatabaseName())).append(" backup',  ").append("\r\n");
		command.append("           NOSKIP ,  STATS = 10,  NOFORMAT");

		Logger2.log(10000, "SQLServerPlugin", command.toString());
		
		try {
			Connection conn = openConnection(settings.getSqlServerHost(), settings .getPort(), settings.getDatabaseName(), 
					settings.getInstanceName(), settings.getDbUser(), settings.getDbPassword());
			
			// Delete old backup image
			backupFile.delete();	
			executeSql(conn, command.toString());
			conn.close();
		} catch (SQLException e) {
			if (error != null) {
				error.append(e.getMessage());
			}
			Logger2.log(40000, this, "Unable to backup SQL server. " + e.getMessage());
			return false;
		}			
		return true;
	}


	/**
	 * Restores the database from the backup file when auto restore is enabled.
	 * Modes 0 and 1 run no restore; in mode 0 the work file is deleted unless it is retained.
	 * 
	 * @param pro 	A numeric value representing the progress mode.
	 * 
	 * @param sb                          String buffer to collect error description, may be null
	 * @param backupListener    Not used
	 * @return false if the connection or the final statement failed
	 */
	public final boolean restoreDatabase(int pro, StringBuffer sb, BackupListener backupListener) {
		
		if (pro == 0 || pro == 1) {
			// Delete the backup file
			if (pro == 0 && !settings.isRetainWorkFiles()) {
				File file = getBackupFile(false);
				Logger2.log(10000, this, "Deleting work-file: " + file.getAbsolutePath());
				file.delete();							
			}
			return true;
		}
		
		if (settings.isAutoRestore() == false) {

			Logger2.log(20000, this,
					"Auto restore is disabled. User must manually restore the database file from "
							+ getBackupFile(true).getAbsolutePath());
			
			return true;
		}
		
		String pre = "ALTER DATABASE [" + escapeName(settings.getDatabaseName()) + "] SET SINGLE_USER WITH ROLLBACK IMMEDIATE";
		String post = "ALTER DATABASE [" + escapeName(settings.getDatabaseName()) + "] SET MULTI_USER";

		String cmd = "RESTORE DATABASE [" + escapeName(settings.getDatabaseName()) + "] FROM DISK = N'"
				+ escapeLiteral(getBackupFile(true).getAbsolutePath()) + "' ";

		Logger2.log(10000, "SQLServerPlugin", cmd);
		
		try {
			Connection conn = openConnection(settings.getSqlServerHost(), settings.getPort(), "master", settings
					.getInstanceName(), settings.getDbUser(), settings.getDbPassword());
			
			boolean restored = true;
			try {
				executeSql(conn, pre);
				executeSql(conn, cmd.toString());
			} catch (SQLException e) {
				Logger2.log(40000, this, "Unable to backup SQL server. " + e.getMessage());
				if (sb != null) {
					sb.append(e.getMessage());
				}
				restored = false;
			}
			
			executeSql(conn, post);
			conn.close();
			if (restored == false) {
				return false;
			}
		} catch (SQLException e) {
			Logger2.log(40000, this, "Unable to backup SQL server. " + e.getMessage());
			if (sb != null) {
				sb.append(e.getMessage());
			}			
			return false;
		}			
		return true;
	}

	public String testConnection(String baseURL, String sqlServerHost, int port, String databaseName, String instanceName, String username, String password) {
		ensureJdbcDriver(baseURL);
		
		Connection conn;
		StringBuffer command = new StringBuffer(48);
		command.append("select * ").append("\r\n");
		command.append("from sysobjects").append("\r\n");
		command.append("where 1 = 0");
		
		try {
			conn = openConnection(sqlServerHost, port, databaseName, instanceName, username, password);
			executeSql(conn, command.toString());
			conn.close();
		} catch (SQLException e) {
			Logger2.log(40000, this, e.getMessage());
			return e.getMessage();
		}
		
		// NULL value means no error occured.
		return null;
	}

	
	
	/**
	 * Ensures that the JTDS driver is placed in extLibs folder. If the 
	 * driver is not found, it downloads it from the server.
	 * 
	 * @param baseURL
	 */
	public boolean ensureJdbcDriver(String baseURL) {
		boolean ok = false;
		StringBuffer error = new StringBuffer();
		
		// If the driver is not place in extLibs, we are expected to fetch it from the server
		File dir = new File(HomeFolder.getInstance().getHomePath(), "extLibs");
		if (dir.exists() == false) 
			dir.mkdirs();
		
		File file = new File(dir, System.getProperty("jarfile.for.sqlserver", "jtds.jar"));
		if (file.exists() == false) {
			
			// Need to download jtds.jar
			file.getParentFile().mkdirs();
			if (CommonUtils.downloadFile(file, baseURL + "/app?operation=dnci&type=pl_mssql", error, new JtdsDownloadListener(this)) == false) {
                Logger2.log(40000, this, "Unable to download jtds.jar. Error: " + error.toString());
			} else if (file.exists()) {
				return true;
			}
			
			
			// Try an alternate location
			if (CommonUtils.downloadFile(file, "https://downloads.example/files/app/jtds.jar", error, new JtdsFallbackDownloadListener(this)) == false) {
                Logger2.log(40000, this, "Unable to download jtds.jar. Error: " + error.toString());
			} else {
				ok = file.exists();
			}				
		} else {
			ok = true;
		}
		if (ok == false) {
			Logger2.log(40000, this, error.toString());
		}
		
		return ok;
	}
	
	
	
	private Connection openConnection(String sqlServerHost, int port, String dbName, String instanceName, String dbUser, String dbPwd) throws SQLException {

		// The driver is registered only once
		if (driverRegistered == false) {
		
			try {
				ExtensionClassLoader cls = ExtensionClassLoader.getInstance();
                Class driverClass = cls.loadClass(driverClassName);
                
                Driver d = (Driver) driverClass.newInstance();
                DriverManager.registerDriver(new DriverWrapper(d));
                Logger2.log(10000, "SQLServerPlugin", "New JDBC driver registered.");
                driverRegistered = true;
			} catch (SQLException e) {
				Logger2.log(40000, this, "SQL error while loading JDBC driver." + e.getMessage(), e);
			} catch (ClassNotFoundException e) {
                Logger2.log(40000, this, "Unable to locate " + driverClassName + ". " + e.getMessage());
			} catch (InstantiationException e) {
                Logger2.log(40000, this, "Instantiation exception while loading JDBC driver. " + e.getMessage());
			} catch (IllegalAccessException e) {				
                Logger2.log(40000, this, "Illegal access exception while loading JDBC driver. " + e.getMessage());
			}
		}
		// Generates the URL like this: 
        // jdbc:jtds:sqlserver://host:1433/dbname;instance=INSTANCE
		String url = urlPrefix + sqlServerHost +":" + port + "/" + dbName;
		if (instanceName != null && instanceName.trim().length() > 0)
			url = url + ";instance=" + instanceName;		
		return DriverManager.getConnection(url, dbUser, dbPwd);
	}

	// Doubles closing brackets so the name stays inside [ ]
	private static String escapeName(String name) {
		return name == null ? null : name.replace("]", "]]");
	}

	// Doubles single quotes so the value stays inside N' '
	private static String escapeLiteral(String value) {
		return value == null ? null : value.replace("'", "''");
	}

	/**
	 * The real backup file. This is not to be confused with backup dir. The file name
	 * has the .bak extension.
	 */
	private File getBackupFile(boolean create) {
		
		File backupDir = getBackupDir();
		if (create && (backupDir.exists() == false)) {
			backupDir.mkdirs();
		}
		return new File(backupDir, settings.getDatabaseName() + ".bak");
	}

	@Override
	public File getBackupDir() {
		return new File(settings.getFileLocation()).getParentFile();
	}

	@Override
	public String getBackupFileName() {
		return getBackupFile(false).getName();
	}
	public int getPluginType() {
		return 1;
	}
	@Override
	public String getFriendlyName() {
		return settings.getFriendlyName();
	}
	public String getTypeName() {
		return "MSSQLServer";
	}
}
