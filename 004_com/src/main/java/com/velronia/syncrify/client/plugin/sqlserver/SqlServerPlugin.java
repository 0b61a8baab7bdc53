package com.velronia.syncrify.client.plugin.sqlserver;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.syncrify.client.ClientEnvironment;
import com.velronia.syncrify.client.Messages;
import com.velronia.syncrify.client.ClientProfile;
import com.velronia.syncrify.client.BackupListener;
import com.velronia.syncrify.client.HttpPoster;
import com.velronia.syncrify.client.plugin.DatabasePlugin;
import com.velronia.syncrify.client.plugin.RestorePlugin;

import java.io.File;
import java.io.FilenameFilter;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import com.velronia.common.listener.ProgressListener;


import jdbc.DriverLoader;
import com.velronia.syncrify.c.DriverWrapper;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

import app.util.FileUtils2;

public class SqlServerPlugin extends DatabasePlugin implements RestorePlugin {

    /**
     * Both values can be overridden by system properties. A replacement prefix must still fit the
     * form <prefix>host:port/db built in getConnection.
     */
    private static final String DRIVER_CLASS = System.getProperty("driver.class.for.sqlserver","net.sourceforge.jtds.jdbc.Driver");
    private static final String URL_PREFIX = System.getProperty("starting.url.for.sqlserver", "jdbc:jtds:sqlserver://");

    /**
     * This flag is static, so one registration serves every plugin instance in the JVM. It is set
     * only after a successful registration, so a failed attempt is retried on the next connection.
     */
    private static boolean driverRegistered = false; // Indicate whether driver has been registered with DriverManager

    private SQLServerSettings params = new SQLServerSettings();
    private String serverUrl;

    /**
     * While this is null, getFileFilter returns null.
     */
    private String fileNameToRestore; // Name of the file to be restored, used by the restore file filter

    /**
     * Returns the default backup file path template of this plugin, creating its folder if needed
     * @return
     */
    public static String getDefaultBackupPath() {
        // The $DBNAME placeholder is replaced per database when the path is resolved.
        final File parentDir = new File( ClientEnvironment.getInstance().getConfigFolder(), "MSSQLServer");
        if( !parentDir.exists() )
            parentDir.mkdirs();

        final File f = new File( parentDir, "$DBNAME.bak");
        return f.getAbsolutePath();
    }

    /**
     * Downloads requisite jars to JAR folder.
     * @param aServerURL URL address of the back-end server
     * @return true if jar file has been downloaded and exists in JAR folder.
     */
    private boolean downloadDriverJar(final String aServerURL, final StringBuffer errorMessage){

        boolean bAnswer = false;

        // Find the scripts path
        File f = new File( ClientEnvironment.getInstance().getConfigFolder(), "extLibs");
        if( !f.exists() )
            f.mkdirs();

        f = new File( f, System.getProperty("jarfile.for.sqlserver", "jtds.jar")); // jtds.jar or sqljdbc4.jar
        // Any existing file with this name counts as present, and its contents are not checked.
        if( !f.exists() ) { // Look in JAR folder

            f.getParentFile().mkdirs(); // If necessary, make the missing directories

            // Try to get it from the server
            String strURL = aServerURL + "/app?operation=dnci&type=pl_mssql";
            // The back-end server is tried first, then the public URL. errorMessage is never
            // cleared, so it collects the messages of both failed attempts. A download reported as
            // successful but leaving no file also falls through to the public URL.
            if( !new HttpPoster().download(f, strURL, errorMessage,
                    new ProgressListener() { @Override public void onProgress(final int percent) {} }) ) {
                LoggingFW.log( LoggingFW.ERROR, "SQLServerPlugin", "Unable to download jtds.jar. Error: "
                        + errorMessage.toString());

            } else {
                if( f.exists() )
                    return true;
            }

            // If  we were unable to get it from the server, let's attempt to get it from the internet.
            if( !new HttpPoster().download(f, "https://downloads.example/files/jtds.jar", errorMessage,
                    new ProgressListener() { @Override public void onProgress(final int percent) {} }) ) {
                LoggingFW.log( LoggingFW.ERROR, "SQLServerPlugin", "Unable to download jtds.jar. Error: "
                        + errorMessage.toString());
            } else {
                bAnswer = f.exists();
            }
        } else {
            bAnswer = true;
        }

        return bAnswer;
    }

    /**
     * Returns the path of the backup file for the given database name.
     * @param aCreateFolder set true to indicate this method to create
     * the missing folder
     * @param aDBName name of the database in SQL server,
     * the back-up file of which will return
     * @return File, backup file for the database in SQL server
     */
    private File resolveBackupFile(final boolean aCreateFolder, final String aDBName) {

        final File f = getFolder();
        if( aCreateFolder )
            if (!f.exists())
                f.mkdirs();

        // A '$' in the database name becomes '_' before substitution. For example, the template
        // .../MSSQLServer/$DBNAME.bak with Sales$2 gives Sales_2.bak.
        final String dbName = aDBName.replace('$', '_');

        String b4Sub = params.getTempFilePath();
        b4Sub = FileUtils2.replace(b4Sub, "$DBNAME", dbName);

        return new File( b4Sub );
    }

    /**
     * Returns path for file to be used as back-up of given database
     * @return path for the given database
     */
    @Override
    public File resolveDumpFile(final String aDBName) {

        // With no name, the template is returned with $DBNAME still in it.
        if( aDBName == null)
            return new File( params.getTempFilePath() );

        // Unlike resolveBackupFile, the name is substituted unchanged here. A name with '$'
        // therefore yields a different path than the one backupDatabase writes.
        String b4Sub = params.getTempFilePath();
        b4Sub = FileUtils2.replace(b4Sub, "$DBNAME", aDBName);

        return new File( b4Sub );
    }

    /**
     * Returns database connection for the given parameters.
     * @param serverName host name of MS SQLServer
     * @param portNumber port of instance where database resides
     * @param dbName name of the database
     * @param instanceName name of the instance where database resides. Leave this parameter null in case of default instance.
     * @param userName login id, i.e., sa
     * @param password password for sa
     * @return database connection for the given parameters
     */
    private Connection getConnection(final String serverName, final int portNumber, final String dbName,
            final String instanceName, final String userName, final String password) throws SQLException {

        registerDriver(); // Make sure JDBC driver is registered

        // For example, host db1, port 1433, database Sales and instance SQLEXPRESS give
        // <prefix>db1:1433/Sales;instance=SQLEXPRESS. A blank instance is left out.
        String connURL = URL_PREFIX + serverName +":"+ portNumber +"/"+ dbName;
        if (instanceName != null && instanceName.trim().length() > 0)
            connURL += ";instance=" + instanceName;

        return DriverManager.getConnection( connURL, userName, password);
    }

    /**
     * Returns an instance of file name filter, which the callee uses to probe for files to be restored
     * @return
     */
    @Override
    public FilenameFilter getFileFilter() {

        // No filter is returned until a file name has been assigned.
        if( fileNameToRestore == null )
            return null;

        final FilenameFilter fnf = new FilenameFilter() {
            // The match ignores case.
            @Override public boolean accept(final File dir, final String name) { return name.equalsIgnoreCase( fileNameToRestore ); }
        };
        return fnf;
    }

    /**
     * Returns backup folder for SQL Server database plugin
     * @return
     */
    @Override
    public File getFolder() {
        // This is null when the template path has no parent directory.
        return new File( params.getTempFilePath() ).getParentFile();
    }

    /**
     * Returns the friendly name of this plugin's configuration
     */
    @Override
    public String getSubPath() {
        return params.getFriendlyName();
    }

    /**
     * Returns JDBC connection parameters used by this plugin
     * @return JDBC connection parameters used by this plugin
     */
    public SQLServerSettings getSettings() {
        return params;
    }

    /**
     * Indicates number of parameters is needed by this plugin.
     * @return
     */
    public int getRequiredParameterCount() {
        return 1;
    }

    @Override
    public String getDisplayName() {
        return "MSSQLServer"; // Internal name of the plugin
    }

    /**
     * Returns button-text to show on the right of the tree-control
     */
    @Override
    public String getDescription() {
        return Messages.getInstance().getString("BTN_RESTORE") + " MS SQL";
    }

    /**
     * Returns names of the files that must exist in order to restore, separated by '|'
     */
    @Override
    public String getPluginName() {

        final StringBuffer sb = new StringBuffer();

        final List<String> dbNames = params.getDatabaseNames();

        // Names are joined with '|', for example Sales.bak|HR.bak. An empty list gives "". No
        // folder is created here.
        for( final String oneDB : dbNames ) {

            if( sb.length() > 0 ) sb.append('|');
            final File backupFile = resolveBackupFile(false, oneDB);
            sb.append( backupFile.getName() );
        }
        return sb.toString();
    }

    /**
     * Downloads requisite files from server
     * @return
     */
    public boolean downloadRequiredFiles(final String aServerURL) {
        boolean bAns;
        StringBuffer error = new StringBuffer();
        bAns = downloadDriverJar(aServerURL, error);

        if( !bAns ) LoggingFW.log(LoggingFW.ERROR, "SQLServerPlugin", error.toString());
        return bAns;
    }

    /**
     * Indicates whether this plugin is enabled.
     *
     * @return
     */
    @Override
    public boolean isEnabled() {
        return params.isEnabled();
    }

    /**
     * Register the JDBC Driver with DriverManager
     */
    private void registerDriver() {

        if( driverRegistered ) // Already registered, simply return
            return;

        // Failures are only logged. The following DriverManager.getConnection then throws
        // SQLException unless another registered driver accepts the URL.
        try {
            final Class<?> driverClass = DriverLoader.getInstance().loadDriverClass(DRIVER_CLASS);
            final Driver driver = (Driver) driverClass.newInstance() ;

            DriverManager.registerDriver(new DriverWrapper(driver));
            LoggingFW.log( LoggingFW.DEBUG, "SQLServerPlugin", "New JDBC driver registered.");

            driverRegistered = true;

        } catch (SQLException ex) {
            LoggingFW.log(LoggingFW.ERROR, "SQLServerPlugin", "SQL error while loading JDBC driver."+ ex.getMessage() ,ex);
        } catch (final ClassNotFoundException former) {
            LoggingFW.log(LoggingFW.ERROR, "SQLServerPlugin", "Unable to locate "+ DRIVER_CLASS +". " + former.getMessage());
        } catch (final InstantiationException e)  {
            LoggingFW.log(LoggingFW.ERROR, "SQLServerPlugin", "Instantiation exception while loading JDBC driver. " + e.getMessage());
        } catch (final IllegalAccessException e)  {
            LoggingFW.log(LoggingFW.ERROR, "SQLServerPlugin", "Illegal access exception while loading JDBC driver. " + e.getMessage());
        }
    }

    /**
     * Serializes the element of the given document with information given in the currently assigned JDBC parameters
     * @param doc
     * @param elem
     * @return
     */
    @Override
    public boolean writeConfig(final Document doc, final Node elem) {
        final SqlServerXmlConfig af = new SqlServerXmlConfig();
        af.writeSettings(doc, elem, params);
        return true;
    }

    /**
     * Utility method to strip out single quotes.
     * @param aStr
     * @return
     */
    private String stripQuotes(final String aStr) {

        final StringBuffer sb = new StringBuffer(aStr.length() + 1);
        for( int i = 0; i < aStr.length(); i ++) {

            final char c = aStr.charAt(i);
            switch (c) {
                case '\'' : //  Single quote, not adding
                    break;
                default : sb.append(c);
            }
        }

        return sb.toString();
    }

    /**
     * Escapes a name for use inside square brackets in T-SQL.
     */
    private static String escapeIdentifier(final String name) {
        // Doubling ']' keeps the whole name inside the brackets. For example, a]b becomes [a]]b].
        return name.replace("]", "]]");
    }

    /**
     * Escapes a value for use inside a quoted T-SQL string literal.
     */
    private static String escapeLiteral(final String value) {
        // Doubling quotes keeps the path inside N'...'. For example, C:\O'Brien\x.bak becomes
        // N'C:\O''Brien\x.bak'.
        return value.replace("'", "''");
    }

    @Override
    public boolean readConfig(final Document doc, final Node elem) {
        final SqlServerXmlConfig af = new SqlServerXmlConfig();
        af.readSettings(doc, elem, params);
        return true;
    }

    @Override
    public void setActive(final boolean aOn) {
        params.setEnabled(aOn);
    }

    /**
     * Assigns the given JDBC parameters
     * @param mb
     */
    public void setSettings(final SQLServerSettings mb) {
        // The given object is stored, not copied, so later changes made by the caller affect this
        // plugin.
        params = mb;
    }

    /** Server the driver jar is downloaded from, for the settings dialog. */
    public void setServerUrl(final String serverUrl) {
        this.serverUrl = serverUrl;
    }

    public String getServerUrl() {
        return serverUrl;
    }

    /**
     * Starts the backup
     * @param aProfile
     * @param direction
     * @param errorMessage
     * @param syncViewer
     * @param serversBuildNumber
     * @return
     */
    @Override
    public boolean performBackup(final ClientProfile aProfile,
            final int direction,
            final StringBuffer errorMessage, final BackupListener syncViewer, final int serversBuildNumber) {

        // Directions 1 and 2 skip the backup and report success. Every other value, including 0,
        // backs up each listed database.
        if( direction == 1 || direction == 2 ) // Don't kick off this process for sync.
            return true;

        int successCount = 0;

        final List<String> dbNames = params.getDatabaseNames();

        for( final String oneDB : dbNames ) {

            final boolean bOnDB = backupDatabase( errorMessage, oneDB );
            if( bOnDB ) ++ successCount;

        }

        // The result is true when at least one database succeeded, and false for an empty list.
        // errorMessage collects every failure's message with no separator.
        if( successCount > 0 ) // Consider start-up successful as long as at least 1 database was backed up.
            return true;
        else return false;
    }

    /**
     * Performs the backup operation of the specified database
     * @param errorMessage
     * @param dbNameToBackup
     * @return true if backup operation of the given database completed successfully, false otherwise.
     */
    private boolean backupDatabase(final StringBuffer errorMessage, final String dbNameToBackup) {

        final StringBuffer sb = new StringBuffer(241);
        final StringBuffer sb2 = new StringBuffer();

        final File targetFile = resolveBackupFile(true, dbNameToBackup );

        sb.append("BACKUP DATABASE ["); sb.append( escapeIdentifier(dbNameToBackup) ); sb.append("] TO  "); sb.append("\r\n");
        sb.append("           DISK = N'"); sb.append( escapeLiteral(targetFile.getAbsolutePath()) ); sb.append("' "); sb.append("\r\n");
        // In the NAME literal, quotes are dropped rather than doubled. For example, the backup set
        // name of O'Brien becomes "OBrien backup".
        sb.append("           WITH  INIT ,  NOUNLOAD ,  NAME = N'"); sb.append( stripQuotes(dbNameToBackup) ); sb.append(" backup',  "); sb.append("\r\n");
        // STATS = 10 makes the server report progress every 10 percent.
        sb.append("           NOSKIP ,  STATS = 10,  NOFORMAT");

        // BACKUP LOG has no INIT, so SQL Server appends it after the full backup in the same file.
        // That file then holds two backup sets. The RESTORE below names no FILE, so it reads the
        // first set, the full backup.
        sb2.append("BACKUP LOG ["); sb2.append( escapeIdentifier(dbNameToBackup) ); sb2.append("] TO ");sb2.append("\r\n");
        sb2.append("           DISK = N'"); sb2.append( escapeLiteral(targetFile.getAbsolutePath()) ); sb2.append("' "); sb2.append("\r\n");

        LoggingFW.log(LoggingFW.DEBUG, "SQLServerPlugin", sb.toString()); //$NON-NLS-1$

        Connection c = null;
        try {

            // The connection targets the database being backed up, so its name goes into the URL.
            c = getConnection(params.getHost(), params.getPort(), dbNameToBackup,  // Connect to database being backed-up vs. "master"
                params.getInstanceName(), params.getUserId(), params.getPassword() );

            // Delete the file that will be used to backup the Database
            targetFile.delete();

            // The old backup file was deleted only after the connection succeeded, so a failed
            // connect leaves the previous file in place. INIT below would also overwrite existing
            // backup sets in the file.
            LoggingFW.log(LoggingFW.DEBUG, "SQLServerPlugin", "Running query to backup database");
            executeStatement( c, sb.toString());

            // BACKUP LOG is only valid when the database is not in simple recovery, so it is gated
            // by this setting. If the log backup fails, this database counts as failed even though
            // the full backup file was already written.
            if( params.isFullRecoveryMode() ) {
                executeStatement( c, sb2.toString());
            }

            LoggingFW.log(LoggingFW.DEBUG, "SQLServerPlugin", "Query ran fine. Closing connection");
            c.close();

            return true;
        } catch (final SQLException e) {

            if( errorMessage != null )
                errorMessage.append( e.getMessage() );

            LoggingFW.log( LoggingFW.ERROR, "SQLServerPlugin", "Unable to backup SQL server. " + e.getMessage());
            return false;
        }

    }

    /**
     * Applies the backed-up data to SQL Server
     *
     * @param direction
     * @param status
     * @param errorMessage
     * @param syncViewer
     * @param serversBuildNumber
     * @return
     */
    @Override
    public boolean performRestore(final int direction, final RestorePlugin.ResultStatus status,
            final StringBuffer errorMessage, final BackupListener syncViewer) {

        LoggingFW.log(LoggingFW.DEBUG, "SQLServerPlugin", "Inside tearDown routine");

        int successCount = 0;

        final List<String> dbNames = params.getDatabaseNames();

        for( final String oneDB : dbNames ) {
            final boolean bOnDB = restoreDatabase( direction, errorMessage, oneDB );
            if( bOnDB ) ++ successCount;
        }

        // The result is true if any database restored or was skipped, and false for an empty list.
        if( successCount > 0 )
            return true;
        else return false;
    }

    /**
     * Tears down the given database.
     *
     * @param direction
     * @param errorMessage
     * @param dbNameToRestore
     */
    private boolean restoreDatabase(final int direction, final StringBuffer errorMessage, final String dbNameToRestore) {

        // Directions 0 and 1 never restore. Every other value restores each database unless auto
        // restore is off.
        if( direction != 1 && direction != 0 ) {

            if( !params.isAutoRestore() ) {

                LoggingFW.log(LoggingFW.INFO, "SQLServerPlugin",
                        "Auto restore is disabled. User must manually restore the database file from "
                        + resolveBackupFile(true, dbNameToRestore).getAbsolutePath() );
                // Skipping the restore still counts as a success for performRestore.
                return true;
            }

            // Other sessions are disconnected and their open transactions rolled back, because
            // RESTORE needs exclusive access to the database. The connection goes to master, since
            // a session cannot restore the database it is using.
            String singleUserMode = "ALTER DATABASE [" + escapeIdentifier(dbNameToRestore) + "] SET SINGLE_USER WITH ROLLBACK IMMEDIATE";
            String multiUserMode = "ALTER DATABASE [" + escapeIdentifier(dbNameToRestore) + "] SET MULTI_USER";

            final String sb = "RESTORE DATABASE ["+ escapeIdentifier(dbNameToRestore) +"] FROM DISK = N'" +
                escapeLiteral(resolveBackupFile(true, dbNameToRestore).getAbsolutePath()) + "' " ;

            LoggingFW.log(LoggingFW.DEBUG, "SQLServerPlugin", sb);

            Connection c;
            boolean restoreFailed = false;
            try {
                c = getConnection(params.getHost(), params.getPort(), "master",  // Connect to "master"
                    params.getInstanceName(), params.getUserId(), params.getPassword() );
                LoggingFW.log(LoggingFW.DEBUG, "SQLServerPlugin", "Connection established to the database");

                // This inner try lets MULTI_USER still run after a failed single-user switch or
                // restore. Without it the database would stay in single-user mode. If MULTI_USER
                // itself fails, the outer catch returns false.
                try {
                    LoggingFW.log(LoggingFW.DEBUG, "SQLServerPlugin", "Running query to bring SQL server to single user mode");
                    executeStatement( c, singleUserMode);

                    LoggingFW.log(LoggingFW.DEBUG, "SQLServerPlugin", "Running query to restore database");
                    executeStatement( c,  sb );
                } catch (final SQLException e) {
                    LoggingFW.log( LoggingFW.ERROR, "SQLServerPlugin", "Unable to backup SQL server. " + e.getMessage());
                    if( errorMessage != null )
                        errorMessage.append( e.getMessage() );
                    restoreFailed = true;
                }


                LoggingFW.log(LoggingFW.DEBUG, "SQLServerPlugin", "Running query to bring database to mutliuser mode");
                executeStatement( c, multiUserMode);

                LoggingFW.log(LoggingFW.DEBUG, "SQLServerPlugin", "Queries ran fine. Closing connection");
                c.close();
                if( restoreFailed )
                    return false;

            } catch (final SQLException e) {
                LoggingFW.log( LoggingFW.ERROR, "SQLServerPlugin", "Unable to backup SQL server. " + e.getMessage());
                if( errorMessage != null )
                    errorMessage.append( e.getMessage() );

                LoggingFW.log(LoggingFW.DEBUG, "SQLServerPlugin", "Could not restore due to a previous error.");
                return false;
            }

        } else {

            // Only direction 0 deletes the local backup file, and only when work files are not
            // retained.
            if( direction == 0 && !params.isRetainWorkFiles() ) {
                final File workFile = resolveBackupFile( false, dbNameToRestore );
                LoggingFW.log(LoggingFW.DEBUG, "SQLServerPlugin", "Deleting work-file: " + workFile.getAbsolutePath() );
                workFile.delete();
            }
            LoggingFW.log(LoggingFW.DEBUG, "SQLServerPlugin", "Direction is either two-way sync or backup. Auto restore won't occur");
        }

        return true;
    }

    /**
     * This method runs a "select" query against the specified database.
     * @param serverURL URL address of Syncrify server. This URL will be used if necessary drivers need to be downloaded
     * @param serverName the name or address of the server host where SQL Server is installed. 
     * @param portNumber port number from the connection
     * @param dbName Name of the database to connect
     * @param instanceName Name of the instance where the given database resides
     * @param userName User name for login
     * @param password
     * @return null if no error encountered during database connection emthod, error reason in
     * string form, otherwise.
     */
    public String testConnection(final String serverURL, final String serverName,
            final int portNumber, final String dbName, final String instanceName,
            final String userName, final String password) {

        // Get the JDBC driver, if not already downloaded
        downloadRequiredFiles(serverURL);

        // The download result is ignored, so the connection is attempted even without the jar. The
        // query returns no rows, yet it still checks the login and read access to sysobjects. The
        // method returns null on success, or the driver's message otherwise.
        try {

            final StringBuffer sb = new StringBuffer(48);
            sb.append("select * "); sb.append("\r\n"); //$NON-NLS-1$
            sb.append("from sysobjects");sb.append("\r\n");
            sb.append("where 1 = 0");

            final Connection mssqlConn = getConnection(serverName, portNumber, dbName, instanceName, userName, password);
            executeStatement( mssqlConn, sb.toString());
            mssqlConn.close();

        } catch (final SQLException e) {
            LoggingFW.log(LoggingFW.ERROR, "SQLServerPlugin", e.getMessage());
            return e.getMessage();
        }

        return null;
    }

    /**
     * Returns names of active databases in the given instance.
     * @param serverURL syncrify server URL. If necessary JDBC driver will be downloaded from the server
     * @param serverName
     * @param portNumber
     * @param instanceName
     * @param userName
     * @param password
     * @return names of active databases in this instance, null if there was problem while
     * getting the names of active databases from the back-end SQL server
     */
    public List<String> getDatabaseNames(final String serverURL, final String serverName, final int portNumber,
            final String instanceName, final String userName, final String password) {

        // Get the JDBC driver, if not already downloaded
        downloadRequiredFiles(serverURL);

        // The download result is ignored. sysdatabases also lists the system databases.
        final List<String> dbNames = new ArrayList<String>();

        try {

            final StringBuffer sb = new StringBuffer(48);
            sb.append("select name from master..sysdatabases"); sb.append("\r\n"); //$NON-NLS-1$

            final Connection mssqlConn = getConnection(serverName, portNumber, "master", instanceName, userName, password);
            final List<String[]> qAnswer = queryRows( mssqlConn, sb.toString());

            for( final String[] oneRow : qAnswer ) {
                // Rows without columns are skipped.
                if( oneRow.length > 0 ) dbNames.add( oneRow[0] );
            }

            mssqlConn.close();

            return dbNames;

        } catch (final Throwable e) {
            LoggingFW.log(LoggingFW.ERROR, "SQLServerPlugin", 
                    "Unable to get database names from the back-end server. " + e.getMessage());
            return null;
        }
    }

    /**
     * Controls the order in which restore devices get listed in the user interface
     */
    @Override
    public int getSortOrder() {
        return 1;
    }

    /**
     * Returns the quick info html of this plugin
     */
    @Override
    public String getIdentifier() {
        return getQuickInfo(true);
    }

    /**
     * Returns the friendly name of this plugin's configuration
     */
    @Override
    public String toString() {
        return params.getFriendlyName();
    }

    /**
     * Assigns name of the file to be restored.
     * @param fileNameToRestore
     */
    public void setFileNameToRestore(final String fileNameToRestore) {
        this.fileNameToRestore = fileNameToRestore;
    }

    /**
     * Returns a quick info html string
     * @return
     */
    public String getQuickInfo(final boolean fullPage){

        // fullPage selects which resource is read. If the resource is missing, the result is an
        // empty string.
        final InputStream is = getClass().getResourceAsStream( fullPage ? "QuickInfoSQLServer.htm" : "QuickInfoSQLServerNH.htm");
        if( is == null ) {
            LoggingFW.log(LoggingFW.ERROR, this, "Unable to read QuickInfoSQLServer.htm from JAR");
            return "";
        }

        String html = FileUtils2.readStream( is );

        // Hashtable rejects null values, so each setting read below must be non-null, or put
        // throws NullPointerException.
        final Hashtable<String, String> parameters = new Hashtable<String, String>();
        parameters.put("PluginType", getDisplayName());
        parameters.put("lblFriendlyName", Messages.getInstance().getString("LBL_FRIENDLY_NAME"));
        parameters.put("lblHost", Messages.getInstance().getString("LBL_SQL_HOST"));
        parameters.put("lblPort", Messages.getInstance().getString("LBL_SQL_PORT"));
        parameters.put("lblDatabase", Messages.getInstance().getString("LBL_SQL_DATABASE"));
        parameters.put("lblLogin", Messages.getInstance().getString("LBL_SQL_LOGIN"));
        parameters.put("lblInstance", Messages.getInstance().getString("LBL_SQL_INSTANCE_NAME"));
        parameters.put("lblPath", Messages.getInstance().getString("LBL_TEMP_FILE_PATH"));

        parameters.put("txtFriendlyName", getSettings().getFriendlyName());
        parameters.put("txtHost", getSettings().getHost());
        parameters.put("txtPort", "" + getSettings().getPort());
        parameters.put("txtDatabase", getSettings().getDatabaseName());
        parameters.put("txtLogin", getSettings().getUserId());
        parameters.put("txtInstance", getSettings().getInstanceName());
        parameters.put("txtPath", getSettings().getTempFilePath());
        html = FileUtils2.replaceKeywords(html, parameters, "##" );

        return html;
    }
}
