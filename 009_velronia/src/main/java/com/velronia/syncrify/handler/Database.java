/*
 * Runs the admin page that moves user storage into a relational database (MySQL, or SQL Server
 * through jTDS) and back out again. The "st" request parameter picks the step. "selectDBType"
 * makes sure the driver jar is present and shows the connection form. "createTable" stores the
 * connection settings, tests the pool, creates the user table if it is missing, can copy existing
 * users into it, and then points the user and sync manager settings at SyncrifyDBManager.
 * "removeRdbms" copies users back to local storage and clears every database setting. With no step
 * given, the page shows either the first setup page or the status page. All steps share the
 * AppConfig singleton and the SyncrifyDBPool.
 */
package com.velronia.syncrify.handler;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.net.httpclient.HttpDownloader;
import com.velronia.commons.util.database.ConnectionPool;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.config.ConfigHolder;
import com.velronia.syncrify.api.db.ExSynusers;
import com.velronia.syncrify.api.db.SyncrifyDBManager;
import com.velronia.syncrify.api.db.SyncrifyDBPool;
import com.velronia.syncrify.api.db.UserRecordQuery;
import com.velronia.syncrify.bean.UserBean;
import com.velronia.syncrify.extension.ExtensionClassLoader;
import com.velronia.syncrify.users.DefaultUserHolder;
import com.velronia.syncrify.users.UserManager;
import com.velronia.syncrify.users.UserManagerFactory;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.List;

public class Database extends SyncrifyHandler{
	
	/**
	 * Entry point for every request; each branch ends by dispatching to a JSP, showing an error,
	 * or redirecting.
	 */
	@Override
	protected void dealWithIt() {
		
		// The breadcrumb HTML is set before branching, so it is present on every page this handler
		// renders.
		request.setAttribute ("breadcrumbs", new StringBuilder()
		.append("<a href='app'>Home</a> &raquo; ")
		.append("<a href='app?operation=isp'>ISP Tools</a> &raquo; ")
		.append("RDBMS configuration").toString());
		
		// A missing "st" falls through to the final branch, which shows either setup or status
		// depending on stored configuration.
		String state = request.getParameter("st");
		
		//
		// Request from the first page of setup wizard
		//
		if(state != null && state.equals("selectDBType")){
			
			request.setAttribute("hideForms", "true"); 
			
			boolean fileLoaded = false;
			StringBuffer errMsg = new StringBuffer();
			String dbType = request.getParameter("dbType");
			// Only "mysql" and "mssql" set fileLoaded; any other value leaves it false, so the
			// error page is shown.
			if(dbType.equals("mysql")) {

				fileLoaded = ensureJarExists(errMsg, "mysql.jar");
				request.setAttribute("dbServerPort", "3306");
			
			}else if (dbType.equals("mssql")) {
				
				fileLoaded = ensureJarExists(errMsg, "jtds.jar");
				request.setAttribute("dbServerPort", "1433");
			}
			
			if (fileLoaded){
				
				// Pre-fill settings if a DB is already configured.
				populateDbSettings();
				
				dispatchToJsp("DBSetupSecondPage.jsp");
			
			}else{
				// errMsg holds whatever text the download step appended on failure.
				displayError("Error", 
						"Unable to download necessary file from Examplesoft's web site. " + errMsg.toString());
			}
			
		}else if (state != null && state.equals("createTable")) {
			
			//
			// Request to create table
			//
			
			String dbType 		= request.getParameter("dbType");
			String dbServerHost = request.getParameter("dbServerHost");
			String dbServerPort = request.getParameter("dbServerPort");
			String dbUid 		= request.getParameter("dbUID");
			String dbPwd 		= request.getParameter("dbPWD");
			String dbName 		= request.getParameter("dbName");
			
			String dbDriver 	= null;
			String dbUrl 		= null;
			if (dbType.equals("mysql")) {
				dbDriver = "com.mysql.jdbc.Driver";
				dbUrl = "jdbc:mysql://" + dbServerHost + ":" + dbServerPort + "/" + dbName;
				
			}else {
				dbDriver = "net.sourceforge.jtds.jdbc.Driver";
				dbUrl = "jdbc:jtds:sqlserver://" + dbServerHost + ":" + dbServerPort + "/" + dbName;
				
			}
			
			// Write driver name and connection string assuming that the connection will be successful
			try {

				// When setConfigValue returns false, the key is added as a string value instead;
				// each of the four settings follows this pattern.
				if (!AppConfig.getInstance().setConfigValue("syncdbDriverClass", dbDriver))
					AppConfig.getInstance().addConfigValue ("syncdbDriverClass", dbDriver, ConfigHolder.CT_STRING);

				if (!AppConfig.getInstance().setConfigValue("syncdbUrl", dbUrl))
					AppConfig.getInstance().addConfigValue ("syncdbUrl", dbUrl, ConfigHolder.CT_STRING);

				if (!AppConfig.getInstance().setConfigValue("syncdbUser", dbUid))
					AppConfig.getInstance().addConfigValue ("syncdbUser", dbUid, ConfigHolder.CT_STRING);

				if (!AppConfig.getInstance().setConfigValue("syncdbPwd", dbPwd))
					AppConfig.getInstance().addConfigValue ("syncdbPwd", dbPwd, ConfigHolder.CT_STRING);
				
			} catch (InvalidInputException e) {
				// A config error is only logged; the connection test below still runs.
				LoggingFW.log(LoggingFW.ERROR, this, e.getMessage());
			}
			
			// Check if connection can be established
			ConnectionPool pool = SyncrifyDBPool.fillPool();
			if (pool != null) {
				Connection c = null;
				try {
					
					// The copy of existing users happens only when exportExisting is exactly "1".
					boolean exportDataInExisting = (request.getParameter("exportExisting") != null && request.getParameter("exportExisting").equals("1"));
					
					c = SyncrifyDBPool.fillPool().borrowConnection(null); // null => use default schema
					try {
						//
						// Ensure table exists. 
						//
						String [] tableTypes = {"TABLE", "VIEW"};
						// The lookup matches tables and views with the handler's table name, so an
						// existing view of that name also counts as present and no create is
						// issued.
						ResultSet rs = c.getMetaData().getTables(null, null, getTableName(), tableTypes);
						if (!rs.next()) {
	
							// LOGINEMAIL is the primary key, so a second row with the same login
							// fails on insert.
							StringBuilder tableBuuilder = new StringBuilder()
							.append("create table ").append(getTableName())
							.append(" ( \r\n LOGINEMAIL varchar(200) primary key,\r\n")
							.append(" PASSWORD varchar(50),\r\n FULLNAME varchar(200),\r\n")
							.append(" REPPATH varchar(255),\r\n ALLOWEDIP varchar(255),\r\n")
							.append(" DISKQUOTA varchar(50),\r\n NUMVER integer,\r\n")
							.append(" DRDAYS integer,\r\n CREATEDON datetime,\r\n")
							.append(" ISACTIVE char(1) default 'Y',\r\n SELFILTER varchar(255),\r\n")
							.append(" BANDWIDTH integer\r\n")
							.append(", DISKUSED bigint")
							.append(" )"); 
	
							String strCreate = tableBuuilder.toString();
							Statement st = c.createStatement();
							st.executeUpdate(strCreate);
							st.close();
							
						}else{
							LoggingFW.log(LoggingFW.INFO, this, "Table " + getTableName() + " already exists");
						}
						
						// Link the POJO to the table 
						ExSynusers tbl = new ExSynusers(c);
						// Runs whether the table was just created or already existed.
						tbl.ensureOptionalFields();
						
						if(exportDataInExisting){
							// Export current data into it.
							copyUsersToDatabase(c);
						}
						
					}finally {
						// Releasing in finally returns the connection to the pool even when the
						// create, the field check or the copy throws.
						SyncrifyDBPool.fillPool().releaseConnection(c);
					}
				
				}catch (SQLException ex) {
					
					// Since there was an error, ensure that future executions do not use these settings
					try {

						// Only the driver and URL are blanked; blanking the driver makes the
						// default branch show the first setup page again.
						AppConfig.getInstance().setConfigValue ("syncdbDriverClass", "");
						AppConfig.getInstance().setConfigValue ("syncdbUrl", "");

					} catch (InvalidInputException e1) {
					}
					
					LoggingFW.log(LoggingFW.ERROR, 
							this, 
							"Error ensure table exists. " + ex.getMessage());
					
					StringBuilder errMsgBuilder = new StringBuilder()
					.append("Unable to verify the existence of table in the database.<br><br> ")
					.append(SyncrifyDBPool.getLastError());
					
					displayError("Database error", errMsgBuilder.toString());
					// Returning here skips the manager switch and saveConfig, so the user and sync
					// managers stay as they were.
					return;
				}
				
				// The managers are switched only after the table has been verified without an
				// SQLException.
				try {
					
					// Change the configuration to point to the RDBMS related classes
					if (!AppConfig.getInstance().setConfigValue ("CustomUserManagerClass", SyncrifyDBManager.class.getName()))
						AppConfig.getInstance().addConfigValue ("CustomUserManagerClass", SyncrifyDBManager.class.getName(), ConfigHolder.CT_STRING);

					if (!AppConfig.getInstance().setConfigValue ("SyncManager", SyncrifyDBManager.class.getName()))
						AppConfig.getInstance().addConfigValue ("SyncManager", SyncrifyDBManager.class.getName(), ConfigHolder.CT_STRING);
					
				} catch (InvalidInputException e) {
					LoggingFW.log(LoggingFW.ERROR, this, e.getMessage());
				}
				
				// Persists both the connection settings and the manager switch made above.
				AppConfig.getInstance().saveConfig();
				
				showStatus();
			
			}else {
				// Clear the driver settings
				try {

					AppConfig.getInstance().setConfigValue ("syncdbDriverClass", "");
					AppConfig.getInstance().setConfigValue ("syncdbUrl", "");

				} catch (InvalidInputException e) {
				}
				
				displayError("No connection", 
					"Could not establish connection to the database. " +
					"Ensure parameters are correctly specified. <br><br>" + 
					SyncrifyDBPool.getLastError());
			}
			
		} else if (state != null && state.equals("removeRdbms")) {
			
			removeRdbmsDependency();
			
		}else {
			
			// An empty driver class means no database is configured, so the wizard starts;
			// otherwise the status page is shown.
			String dbDriver = AppConfig.getInstance().getStringValue("syncdbDriverClass", "");
			if (dbDriver.length() == 0) {
				
				request.setAttribute("hideForms", "true");
				
				dispatchToJsp("DBSetupFirstPage.jsp");
				
			}else {
				
				showStatus();
				
			}
		}
	}
	
	/**
	 * Displays the current state
	 */
	private void showStatus() {
		
		// If openConnection returns null, no attributes are set but DBStatus.jsp is still
		// dispatched.
		Connection c = null;
		try {
			
			c = openConnection();
			if (c != null) {
			
				request.setAttribute("totalConnections",   SyncrifyDBPool.fillPool().getConnectionCount());
				// countInUse includes the connection borrowed just above, so one is subtracted to
				// report only other users' connections.
				request.setAttribute("inUseConnections",   SyncrifyDBPool.fillPool().countInUse() -1); // -1 for the connection we are holding
				request.setAttribute("rdbmsName", 	 	   c.getMetaData().getDatabaseProductName());
				request.setAttribute("tableName", 	 	   getTableName());
		
				populateDbSettings();
				
				// Count records
				UserRecordQuery urq = new UserRecordQuery (c);
				// loadRecords is called with an empty string and its return value is shown as the
				// user count.
				int rcount = urq.loadRecords("");
				request.setAttribute("totalUsers", String.valueOf(rcount));
			}
			
		} catch (SQLException e) {
			LoggingFW.log(LoggingFW.ERROR, this, e.getMessage());
		}finally {
			// The release happens only for a connection actually borrowed.
			if (c !=null){
				SyncrifyDBPool.fillPool().releaseConnection(c);
			}
		}

		dispatchToJsp("DBStatus.jsp");		
	}
	
	/**
	 * Downloads the appropriate driver from the vendor's web site. 
	 * 
	 * @param sb to store the error msg in case of error.
	 * @param jarFileName name of the driver jar file
	 * @return true if successful, false otherwise. 
	 */
	public boolean ensureJarExists(StringBuffer sb, String jarFileName){
		
		// The jar goes into the extension library directory; an existing file is accepted as is,
		// without any check of its contents.
		File dbDriver = new File (ExtensionClassLoader.getExtLibsDir(), jarFileName);
		if (!dbDriver.exists()) {
			
			// Creates the directory so the download has somewhere to write.
			dbDriver.getParentFile().mkdirs();
			
			// On failure the downloader's message is in sb, which the caller also shows to the
			// user.
			if (!HttpDownloader.downloadFile(
					dbDriver, 
					"https://downloads.example/files/drivers/" + jarFileName, 
					sb, 
					new NoOpProgressListener(this))) {
				
				LoggingFW.log(LoggingFW.ERROR, this, "Unable to download " + jarFileName + ". Error: " + sb.toString());
				return false;
			}

			// Even a reported successful download counts only if the file now exists on disk.
			return dbDriver.exists();
			
		}else {
			return true;
		}
	}
	
	/**
	 * Copies users from file system to the database. 
	 */
	private void copyUsersToDatabase(Connection dbConn){
		
		// Users are copied only while CustomUserManagerClass is empty, that is, before the switch
		// to the database manager; on a rerun where it is already set, nothing is copied.
		String className = AppConfig.getInstance().getStringValue("CustomUserManagerClass");
		if (className == null || className.length() <= 0) {

			UserManager um = UserManagerFactory.getInstance().createUserManager();
			if (um == null) {
				LoggingFW.log(LoggingFW.ERROR, this, "User manager is NULL. Inside InitialJobRequestFromClient.");
			}

			List<UserBean> users = um.getAllUsers();
			
			for(int i=0; i<users.size(); i++) {
				// A new row object is built per user; AllowedIP is blank and CreatedOn is the copy
				// time, not the user's original creation date.
				ExSynusers eu = new ExSynusers (dbConn);
				eu.setAllowedIP("");
				eu.setCreatedOn(new Timestamp(System.currentTimeMillis()));
				eu.setDiskQuota(users.get(i).getDiskQuotaString());
				eu.setDrDays(users.get(i).getDaysForDeleteRetention());
				eu.setFullName(users.get(i).getFullName());
				eu.setLoginEmail(users.get(i).getLogin());
				eu.setNumVer(users.get(i).getNumVersionsToKeep());
				eu.setPassword(users.get(i).getPassword());
				eu.setRepPath(users.get(i).getRepositoryPath());
				
				try {
					
					// A failed insert, for example a duplicate login, is logged and the loop
					// continues with the next user.
					eu.insert();
					
				}catch(SQLException se) {
					LoggingFW.log(LoggingFW.ERROR, 
							this, 
							"Unable to insert user "
							+ users.get(i).getLogin() 
							+ " into DB. " + se.getMessage()); 
				}
			}
			
		}
	}
	
	/**
	 * Opens a connection to the DB. Caller should release it.
	 */
	private Connection openConnection() {
		
		// Returns null rather than throwing, both when the pool is null and on SQLException.
		String msg = "Could not connect to the database. ";
		try {

			ConnectionPool pool = SyncrifyDBPool.fillPool();
			if (pool == null) {
				LoggingFW.log (LoggingFW.ERROR, this, msg + "Pool is empty. " + SyncrifyDBPool.getLastError());
				return null; 
			}

			return SyncrifyDBPool.fillPool().borrowConnection(null); // null => use default schema
			
		}catch (SQLException e) {
			LoggingFW.log (LoggingFW.ERROR, this, msg + e.getMessage(), e);
			return null;
		}
	}
	
	/**
	 * Returns the name of the table where Syncrify users are saved
	 */
	private static String getTableName() {
		// The name comes from a fresh row object so the create, lookup and status code all use the
		// same table.
		return new ExSynusers().getTableName();
	}
	
	private void removeRdbmsDependency() {
	
		// Fetch all users, and persist in the file system
		String confirmed 	= request.getParameter("chkConfirmed");
		// The checkbox only has to be present; any value counts as confirmation.
		if(confirmed == null) {
			request.setAttribute("infoMessage", "You must check the confirmation box to avoid unintended modifications.");
			showStatus();
			return;
		}
		
		// Fetch all existing users
		UserManager um = UserManagerFactory.getInstance().createUserManager();
		if (um == null) {
			LoggingFW.log(LoggingFW.ERROR, this, "User manager is NULL. Cannot remove RDBMS dependency.");
			request.setAttribute("infoMessage", "Unable to fetch existing users. Cannot switch persistence mode");
			showStatus();
			return;
		}
				
		// Read all users from the current user manager
		List<UserBean> users = um.getAllUsers();
		
		try {

			// Clears all four connection settings and both manager class names, then saves, before
			// any user is written locally.
			AppConfig.getInstance().setConfigValue ("syncdbDriverClass", "");
			AppConfig.getInstance().setConfigValue ("syncdbUrl", 	"");
			AppConfig.getInstance().setConfigValue ("syncdbPwd", 		"");
			AppConfig.getInstance().setConfigValue ("syncdbUser", 		"");

			// Reset the user manager and sync manager classes
				AppConfig.getInstance().setConfigValue ("CustomUserManagerClass", "");
			AppConfig.getInstance().setConfigValue ("SyncManager", "");
				
			AppConfig.getInstance().saveConfig();
				
			// The local copy runs only when a user list was obtained; the database settings are
			// already cleared either way.
			if (users != null) { // we successfully read users

				// Create a new local user manager
				UserManager localUserManager = UserManagerFactory.getInstance().createUserManager();
				for (int i=0; i<users.size(); i++) {
					DefaultUserHolder udb = new DefaultUserHolder();
					udb.setFullName(users.get(i).getFullName());
					udb.setLogin(users.get(i).getLogin());
					udb.setPassword(users.get(i).getPassword());
					udb.setRepositoryPath(users.get(i).getRepositoryPath());
					udb.setNumVersionsToKeep(users.get(i).getNumVersionsToKeep());
					udb.setDiskQuota(users.get(i).getDiskQuotaString());
					udb.setRequiredBandwidthInKBPS(users.get(i).getBandwidth());
					udb.setCreationDate(System.currentTimeMillis());
					udb.setActive(users.get(i).isActive());
					udb.setSelFilter(users.get(i).getSelFilter());
					udb.setReportRecipient(users.get(i).getReportRecipient());
					// A login that already exists locally is updated in place with the same
					// fields, except creation date and report recipient; a new login is added with
					// the current time as creation date.
					DefaultUserHolder duh = localUserManager.fetchUserHolder(users.get(i).getLogin(), null);
					if (duh == null){
						localUserManager.addUser(udb);
					}else{
						//
						// User already exists.
						//

						duh.setFullName(users.get(i).getFullName());
						duh.setLogin(users.get(i).getLogin());
						duh.setPassword(users.get(i).getPassword());
						duh.setRepositoryPath(users.get(i).getRepositoryPath());
						duh.setNumVersionsToKeep(users.get(i).getNumVersionsToKeep());
						duh.setDiskQuota(users.get(i).getDiskQuotaString());
						duh.setActive(users.get(i).isActive());
						duh.setSelFilter(users.get(i).getSelFilter());
						duh.setRequiredBandwidthInKBPS(users.get(i).getBandwidth());
					}
				}
				// Saved once after all users are added or updated.
				localUserManager.save();
				

			}else {
				LoggingFW.log(LoggingFW.WARN, this, "Unable to connect to database. Could not inflate local storage with data from the RDBMS.");
			}
		} catch (InvalidInputException e) {
			LoggingFW.log(LoggingFW.ERROR, this, "Unable to remove RDBMS dependency. Error: " + e.getMessage(), e);
		}
		
		// Redirect to Home page
		try {
			// Redirects to the home page in every case, including after a config error.
			response.sendRedirect("app");
		} catch (IOException e) {
			LoggingFW.log(LoggingFW.ERROR, this, e.getMessage(), e);
		}
	}
	
	/**
	 * Populates essential RDBMS configuration settings in case the 
	 * admin is rerunning the RDBMS setup. 
	 */
	private void populateDbSettings(){
		String url = AppConfig.getInstance().getStringValue ("syncdbUrl");
		if (url != null && url.length() > 0) {
			//jdbc:mysql://127.0.0.1:3306/syncrify
			
			try{
				int indexOfScape = url.indexOf("://");
				if (indexOfScape > 0) {
					String alternateUrl = "http" + url.substring(indexOfScape);
					URL parsedUrl = new URL(alternateUrl);
					request.setAttribute("dbServerHost", parsedUrl.getHost());
					// URL.getPort returns -1 when the stored URL has no explicit port.
					request.setAttribute("dbServerPort", parsedUrl.getPort());
					String path = parsedUrl.getPath();
					if (path != null){
						request.setAttribute("dbName", parsedUrl.getPath().substring(1)); // skip leading slash
					}
				}
			}catch (MalformedURLException me) {
				LoggingFW.log(LoggingFW.WARN, this, "Invalid URL for DB Connection. " + 
						me.getMessage());
				// We can still move forward
			}
		}
		// User and password are set even when no URL is stored; they may then be null.
		request.setAttribute("dbUID", AppConfig.getInstance().getStringValue ("syncdbUser"));
		request.setAttribute("dbPWD", AppConfig.getInstance().getStringValue ("syncdbPwd"));
	}
}
