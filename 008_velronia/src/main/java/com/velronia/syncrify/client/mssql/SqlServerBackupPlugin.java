package com.velronia.syncrify.client.mssql;

import com.velronia.archive.CommonUtils;
import com.velronia.logging.ActivityLog;
import jdbc.DriverLoader;
import com.velronia.syncrify.jdbc.DriverShim;
import com.velronia.syncrify.client.Messages;
import com.velronia.syncrify.client.ClientHome;
import com.velronia.syncrify.client.BackupListener;
import com.velronia.syncrify.client.plugin.RunStatus;
import com.velronia.syncrify.client.plugin.SqlScriptPlugin;
import com.velronia.syncrify.client.plugin.RestorePlugin;

import java.io.File;
import java.io.FilenameFilter;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public final class SqlServerBackupPlugin extends SqlScriptPlugin implements RestorePlugin {
	
	private static final String urlPrefix ;
	private static final String driverClassName;
	
	static {
		driverClassName = System.getProperty("driver.class.for.sqlserver", "net.sourceforge.jtds.jdbc.Driver");						
		urlPrefix = System.getProperty("starting.url.for.sqlserver", "jdbc:jtds:sqlserver://"); 		
	}
	
	private static boolean driverLoaded = false;
	
	private SqlServerSettings settings = new SqlServerSettings();	
	
	/**
	 * Creates backup file object for current profile
	 */
	private File backupFile(boolean createParent) {
		
		File file = getSourceFile();
		
		if (createParent && !file.exists()) {			
			file.mkdirs();
		}
		
		file = new File(file, removeQuotes(settings.getDatabaseName()) + ".bak");
		return file;
	}
	
	/**
	 * Returns the configured backup file location
	 */
	@Override
	public final File getTargetFolder() {
		return new File(settings.getBackupPath());
	}
	
	private Connection openConnection(String serverName, int port, String databaseName, String instanceName, String userName, String password) 
		throws SQLException {
		
		if (!driverLoaded) {
			try {
				Driver driver = (Driver) DriverLoader.getInstance().loadClass(driverClassName).newInstance();				
				DriverManager.registerDriver(new DriverShim(driver));
				ActivityLog.log(10000, "SQLServerPlugin", "New JDBC driver registered.");
				driverLoaded = true;
				
			} catch (SQLException e) {
				ActivityLog.log(40000, this, "SQL error while loading JDBC driver." + e.getMessage(), e);
			} catch (ClassNotFoundException e) {
				ActivityLog.log(40000, this, "Unable to locate " + driverClassName + ". " + e.getMessage());
			} catch (InstantiationException e) {
				ActivityLog.log(40000, this, "Instantiation exception while loading JDBC driver. " + e.getMessage());
			} catch (IllegalAccessException e) {
				ActivityLog.log(40000, this, "Illegal access exception while loading JDBC driver. " + e.getMessage());
			}							
		}
		
		String url = urlPrefix + serverName + ":" + port + "/" + databaseName;
		
		if (instanceName != null && instanceName.trim().length() > 0) {
			url += ";instance=" + instanceName;
		}		
		
		return DriverManager.getConnection(url, userName, password);		
	}

	/**
	 * No file filter is used by this plug-in
	 */
	@Override
	public final FilenameFilter getFileFilter() {
		return null;
	}

	/**
	 * Returns the folder that holds the backup file
	 */
	@Override
	public final File getSourceFile() {
		return new File(settings.getBackupPath()).getParentFile();
	}

	@Override
	public final String getSubPath() {
		return settings.getName();
	}
	
	/**
	 * Returns the settings object
	 */
	public final SqlServerSettings getSettings() {		
		return settings;
	}

	@Override
	public final int getTypeId() {
		return 1;
	}
	
	@Override
	public final String getPluginName() {
		return "MSSQLServer";
	}	
	
	/**
	 * Returns the restore menu name 
	 */
	@Override
	public final String getExtraArgs() {
		return Messages.getInstance().getString("BTN_RESTORE") + " MS SQL";
	}
	
	/**
	 * Returns the name of the backup file
	 */
	@Override
	public final String getFilePattern() {		
		return backupFile(false).getName();
	}
	
	/** 
	 * Downloads the JDBC driver if it is missing
	 */
	public final boolean ensureDriverLibrary(String serverUrl) {
		
		StringBuffer errbuf = new StringBuffer();
		String serverBaseUrl = serverUrl;
		boolean success = false;
		
		File libDir = new File(ClientHome.getInstance().getHomeDir(), "extLibs");
		if (!libDir.exists()) {
			libDir.mkdirs();
		}
		
		File file = new File(libDir, System.getProperty("jarfile.for.sqlserver", "jtds.jar"));
		if (!file.exists()) {
			
			file.getParentFile().mkdirs();
			
			if (!CommonUtils.downloadUrl(file, serverBaseUrl + "/app?operation=dnci&type=pl_mssql", errbuf, new ServerDownloadListener(this))) {
				ActivityLog.log(40000, this, "Unable to download jtds.jar. Error: " + errbuf.toString());
			} else {
				 /*
				  * Even after the download is complete, 
				  * there is no guarantee that the downloaded file is okay. Check for its existence
				  */					
				success = file.exists();
			}
			
			/*
			 * Try to download from our main web server
			 */
			if (!success) {
				
				String url = "https://downloads.example/files/client/jtds.jar";
				if (!CommonUtils.downloadUrl(file, url, errbuf, new DirectDownloadListener(this))) {
					ActivityLog.log(40000, this, "Unable to download jtds.jar. Error: " + errbuf.toString());
					success = false;
				} else {
					success = file.exists();
				}
			}
				
		} else {
			success = true;
		}
		
		/*
		 * If the driver file is still missing, it means we couldn't download it 
		 * from either our main server or from the primary server.
		 */
		if (!success) { 
			 ActivityLog.log(40000, this, errbuf.toString());
		}
		
		return success;		
	}

	/**
	 * Returns true if the plug-in should be used. False, otherwise 
	 */
	@Override
	public final boolean isEnabled() {
		return settings.isEnabled();
	}

	/**
	 * Reads the settings of this plug-in from the XML node
	 */
	@Override
	public final boolean readConfig(Document document, Node node) {		
		SqlServerConfigHelper helper = new SqlServerConfigHelper();
		helper.readSettings(document, node, settings);		
		return true;
	}
	
	private static String removeQuotes(String inStr) {
		StringBuffer buf = new StringBuffer(inStr.length() + 1);

		for (int i = 0; i < inStr.length(); i++) {
			char ch = inStr.charAt(i);
			
			switch (ch) {
				case '\'':
					break;
				default:	
					buf.append(ch);
			}			
		}
		
		return buf.toString();
	}		
	
	/**
	 * Writes the configuration for this plug-in to the specified XML node in the DOM
	 */
	@Override
	public final boolean writeConfig(Document document, Node node) {		
		SqlServerConfigHelper helper = new SqlServerConfigHelper();
		helper.writeSettings(document, node, settings);
		return true;
	}

	/**
	 * Enables or disables the plug-in
	 */
	@Override
	public final void setEnabled(boolean enabled) {
		settings.setEnabled(enabled);
	}

	public final void setSettings(SqlServerSettings settings) {
		this.settings = settings;
	}

	/**
	 * Indicates what it needs to be done before each synchronization starts.
	 * Return false if the plug-in can't perform the required task.
	 */
	@Override
	public final boolean setupPlugin(int errorCode, StringBuffer errors, BackupListener transferListener) {
		
		if (errorCode == 1 || errorCode == 2) {
			return true;
		}
		
		StringBuffer sbuf = new StringBuffer(241);
		File file = backupFile(true);

		sbuf.append("BACKUP DATABASE [").append(settings.getDatabaseName().replace("]", "]]")).append("] TO  \r\n");
		sbuf.append("           DISK = N'").append(file.getAbsolutePath().replace("'", "''")).append("' \r\n");
		sbuf.append("           WITH  INIT ,  NOUNLOAD ,  NAME = N'").append(removeQuotes(settings.getDatabaseName())).append(" backup',  \r\n");
		sbuf.append("           NOSKIP ,  STATS = 10,  NOFORMAT");		
		
		ActivityLog.log(10000, "SQLServerPlugin", sbuf.toString());
		
		try {
			
			Connection connection = openConnection(settings.getServerName(), settings.getPort(), settings.getDatabaseName(), settings.getInstanceName(), settings.getUserName(), settings.getPassword());
			
			/*
			 * Remove the previous backup file before the server writes a new one
			 */
			file.delete();
			executeStatement(connection, sbuf.toString());
			connection.close();
			
		} catch (SQLException e) {			
			errors.append(e.getMessage());
			ActivityLog.log(40000, this, "Unable to backup SQL server. " + e.getMessage());
			return false;
		}
		
		return true;
	}

	/**
	 * Indicates what it needs to be done after each synchronization ends.
	 * Return false if the plug-in can't perform the required task.
	 */
	@Override
	public final boolean tearPlugin(int errorCode, RunStatus runStatus, StringBuffer errors, BackupListener transferListener) {
		
		if (errorCode == 1) {			
			return true;
		} else if (errorCode == 0) {
			
			if (!settings.isKeepWorkFile()) {
				File file = backupFile(false);
				ActivityLog.log(10000, this, "Deleting work-file: " + file.getAbsolutePath());
				file.delete();
			}
			return true;
		}
		
		if (!settings.isAutoRestore()) {
			
			File file = backupFile(true);			
			ActivityLog.log(20000, this, "Auto restore is disabled. User must manually restore the database file from " + file.getAbsolutePath() );
			return true;
		}		
				
		String singleUseUrl = "ALTER DATABASE [" +settings.getDatabaseName().replace("]", "]]") + "] SET SINGLE_USER WITH ROLLBACK IMMEDIATE";
		String multiUseUrl = "ALTER DATABASE [" +settings.getDatabaseName().replace("]", "]]") + "] SET MULTI_USER";
		
		StringBuffer restoreUrl = new StringBuffer();
		restoreUrl.append("RESTORE DATABASE [").append(settings.getDatabaseName().replace("]", "]]")).append("] FROM DISK = N'");
		restoreUrl.append(backupFile(true).getAbsolutePath().replace("'", "''")).append("' ");
		
		ActivityLog.log(10000, "SQLServerPlugin", restoreUrl.toString());
		boolean restored = true;
		
		try {
			
			Connection connection = openConnection(settings.getServerName(), settings.getPort(), "master", settings.getInstanceName(), settings.getUserName(), settings.getPassword());
			
			try {
				executeStatement(connection, singleUseUrl);
				executeStatement(connection, restoreUrl.toString());
			} catch (SQLException e) {
				ActivityLog.log(40000, this, "Unable to backup SQL server. " + e.getMessage());
				errors.append(e.getMessage());
				restored = false;
			}
			
			executeStatement(connection, multiUseUrl);
			connection.close();
			if (!restored) {
				return false;
			}
			
		} catch (SQLException e) {
			ActivityLog.log(40000, this, "Unable to backup SQL server. " + e.getMessage());
			errors.append(e.getMessage());
			return false;
		}
		
		return true;
	}
	
	/**
	 * 
	 * @param serverUrl Server URL (that can be used to grab the driver file)
	 * @param serverName SQL server
	 * @param port Port number on which the server listens
	 * @param databaseName Name of database
	 * @param instanceName (Optional) name of database instance
	 * @param userName Database user name
	 * @param password Password for database user name
	 * @return null if test is successful. Error message, otherwise
	 */
	public final String testConnection(String serverUrl, String serverName, int port, String databaseName, String instanceName, String userName, String password) {
		
		ensureDriverLibrary(serverUrl);
		
		try {
			
			StringBuffer sbuf = new StringBuffer(48);
			sbuf.append("select * \r\n");
			sbuf.append("from sysobjects\r\n");
			sbuf.append("where 1 = 0");
			
			Connection connection = openConnection(serverName, port, databaseName, instanceName, userName, password);
			executeStatement(connection, sbuf.toString());
			connection.close();
			
		} catch (SQLException e) {
			ActivityLog.log(40000, this, e.getMessage());
			return e.getMessage();
		}
		
		return null;
	}
	
	@Override
	public final String toString() {
		return settings.getName();
	}
}
