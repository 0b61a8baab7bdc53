/*
 * Loads application settings once from StaticConfig.xml in the config folder and serves them
 * through getters, many of which substitute a built-in default when the file left a value blank or
 * zero. The single shared instance is created on the first getInstance call, and its constructor
 * runs loadConfig. If the file is missing or fails to parse, fields keep their Java defaults and
 * the getters' fallbacks take over. Folder paths start from the sradef.data.path system property.
 * The startup and cleanup class lists read from the file become Runnable objects only when their
 * getters are called.
 */
package com.velronia.sradef.config;

import com.velronia.commons.util.GenericUtils;
import com.velronia.commons.util.xml.XmlConfig;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.upload.NamedMapping;
import com.velronia.sradef.util.VersionManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reads the static configuration
 */
public class StaticConfig extends XmlConfig {
    private String applicationTitle;
    private boolean ajpEnabled;
    /**
     * These are the values for dbType; getDbType treats an unset 0 as DBTYPE_NETWORKED.
     */
    public static final int DBTYPE_EMBEDDED = 1;
    public static final int DBTYPE_NETWORKED = 2;

    private String controllerPath;
    private String dbDriver;
    private String dbPassword;
    private int dbPort;
    private String dbName;
    private String dbShutdownUrl;
    private String dbUrl;
    private String dbUser;
    private int dbType;
    private boolean initializeDbAtStartup;
    private String perlPath;
    private boolean sslEnabled;

    // Fully qualified name of the valve class
    private String valveClassName;

    // Dynamic files
    private boolean dynamicPages;

    // Folder holding the dynamic files, "dynamicFiles" unless configured otherwise
    private String dynamicPath;

    // URL used to check the latest version
    private String versionCheckUrl;

    // URL of patch #1
    private String patchOneUrl;

    // URL of patch #2
    private String patchTwoUrl;

    // Host-based / subdomain
    private boolean hostBased;

    // Enables or disables RDBMS usage
    private boolean rdbmsEnabled;

    // List class names of those class that are to be instantiated upon the startup
    private List startupObjects = new ArrayList(10);

    // List class names of those class that are to be instantiated upon the cleanup
    private List cleanupObjects = new ArrayList(10);

    // Additional VM parameters, like -Xmx512
    private String vmParams;
    // Designated class to filter the operations for the end user
    private String operationFilter;

    /**
     * Created lazily on the first getInstance call; every later call returns the same object, so
     * the file is read once per process.
     */
    private static StaticConfig instance = null;
    public static StaticConfig getInstance() {
        if (instance == null) {
            instance = new StaticConfig();
        }
        return instance;
    }
    
    private StaticConfig() {
        // The boolean result is dropped, so a missing or broken file leaves an instance that
        // relies only on getter defaults.
        loadConfig();
    }

    public List getAllCleanupObjects() {
        return instantiateObjects(cleanupObjects, "Cleanup");
    }

    /**
     * Creates a new instance of each listed class on every call, using its no-argument constructor
     * and keeping the configured order. Classes that cannot be found or constructed, and objects
     * that are not Runnable, are logged with the given name as a prefix and left out. The result
     * can therefore be shorter than the list, or empty.
     */
    private List instantiateObjects(List objects, String name) {
        List retVal = new ArrayList(objects.size());
        for (int i=0; i < objects.size(); i++) {
            NamedMapping nMap = (NamedMapping) objects.get(i);
            try {
                // Instantiate the class
                Object o = Class.forName(nMap.getClassName()).newInstance();                
                if (o instanceof Runnable) {
                    retVal.add((Runnable) o);
                } else {
                    LoggingFW.log(LoggingFW.ERROR, this, name + " class " + nMap.getClassName() +
                            " does not implement the Runnable interface");
                }
            } catch (ClassNotFoundException cnfe) {
                LoggingFW.log(LoggingFW.ERROR, this, name + " class not found. Cannot instantiate " + nMap.getClassName());
                continue;
            } catch (Exception e) {
                LoggingFW.log(LoggingFW.ERROR, this, "Error instantiating " + name + " class. " +
                        nMap.getClassName() + ". " + e.getMessage());
                continue;
            }
        }
        return retVal;
    }

    // Instantiates and returns the startup objects that implement Runnable
    public List getAllStartupObjects() {
        return instantiateObjects(startupObjects, "Startup");
    }

    public String getApplicationTitle() {
        return applicationTitle;
    }

    public String getApplicationTitleWithVersion() {
        return applicationTitle + " - Version: " + VersionManager.getInstance().getFullVersion();
    }

    /**
     * Returns the folder, ending with a separator, which hosts all the user configuration files
     */
    public String getConfigFolder() {
        // With an empty data folder this yields the relative config folder plus a separator,
        // resolved against the working directory.
        return getDataFolder() + "config" + GenericUtils.FILE_SEPARATOR;
    }

    public String getControllerPath() {
        return controllerPath;
    }

    /**
     * Example: with sradef.data.path set to /srv/app and a / separator, the result is /srv/app/.
     * When the property is unset or empty, the empty string is returned with no separator, so
     * callers build paths relative to the working directory.
     */
    public String getDataFolder() {
        String retVal = System.getProperty("sradef.data.path", "");
        if (retVal.isEmpty()) {
            return retVal;
        }

        return retVal + GenericUtils.FILE_SEPARATOR;
    }

    /**
     * This getter and those for name, shutdown URL, type, URL and VM parameters replace a null or
     * blank value with a default and store it in the field, so the default sticks for later calls.
     */
    public String getDbDriver() {
        if (dbDriver == null || dbDriver.trim().length() == 0) {
            dbDriver = "org.apache.derby.jdbc.ClientDriver";
        }
        return dbDriver;
    }

    public String getDbName() {
        if (dbName == null || dbName.trim().length() == 0) {
            dbName = "Sradef";
        }
        return dbName;
    }

    /**
     * Unlike the getters around it, the password and user fallbacks are returned without being
     * stored, so the field stays blank.
     */
    public String getDbPassword() {
        if (dbPassword != null && dbPassword.trim().length() != 0) {
            return dbPassword;
        }
        return "manager";
    }

    public int getDbPort() {
        // Only 0 is replaced; a negative port is kept, and getFullConnectionUrl then leaves the
        // port out.
        if (dbPort == 0) {
            dbPort = 4401;
        }
        return dbPort;
    }

    public String getDbShutdownUrl() {
        if (dbShutdownUrl == null || dbShutdownUrl.trim().length() == 0) {
            dbShutdownUrl = "jdbc:derby:mjDB;shutdown=true";
        }
        return dbShutdownUrl;
    }

    public int getDbType() {
        if (dbType == 0) {
            dbType = DBTYPE_NETWORKED;
        }
        return dbType;
    }

    public String getDbUrl() {
        if (dbUrl == null || dbUrl.trim().length() == 0) {
            dbUrl = "jdbc:derby://localhost";
        }
        return dbUrl;
    }

    public String getDbUser() {
        if (dbUser != null && dbUser.trim().length() != 0) {
            return dbUser;
        }
        return "system";
    }

    public String getDynamicPath() {
        return dynamicPath;
    }

    public String getFullConnectionUrl() {
        if (getDbPort() > 0) {
            return getDbUrl() + ":" + getDbPort() + "/" + getDbName() + ";create=true";
        }
        return getDbUrl() + "/" + getDbName() + ";create=true";
    }

    public String getOperationFilterClass() {
        return operationFilter;
    }

    /**
     * Returns the fully qualified path for where the images shall be stored in the hosting machine.
     * @param relative If true, it'd append the document root accordingly to get the path on the disk
     */
    public String getImagesFolder(boolean relative) {
        // Example with relative false and a / separator: htdocs followed by /webapps/ROOT/images/
        // gives htdocs/webapps/ROOT/images/. The result always ends with a separator.
        String wr = getWebRootDir(relative);
        return wr + GenericUtils.FILE_SEPARATOR + "webapps" + GenericUtils.FILE_SEPARATOR + "ROOT"
                + GenericUtils.FILE_SEPARATOR + "images" + GenericUtils.FILE_SEPARATOR;
    }

    public File getPatchesFolder() {
        File f;
        // getInstance returns this same singleton, so both branches read the same data folder;
        // with none set, the File is the relative path patches in the working directory.
        if (getInstance().getDataFolder().isEmpty()) {
            f = new File("patches");
        } else {
            f = new File(getInstance().getDataFolder(), "patches");
        }
        return f;
    }

    public String getPatchesRootUrl() {
        if (patchOneUrl == null) {
            return "";
        }

        // Keeps everything up to and including the last slash, so a/b/one.zip gives a/b/. A value
        // with no slash, or whose only slash is its first character, yields the empty string.
        int i = patchOneUrl.lastIndexOf('/');
        if (i > 0) {
            return patchOneUrl.substring(0, i + 1);
        }
        return "";
    }

    public String getPatchOneUrl() {
        return patchOneUrl;
    }

    public String getPatchTwoUrl() {
        return patchTwoUrl;
    }

    public String getPerlPath() {
        return perlPath;
    }

    public String getValveClassName() {
        return valveClassName;
    }

    public String getVersionCheckUrl() {
        return versionCheckUrl;
    }
    public String getVmParams() {
        if (vmParams== null || vmParams.trim().length() == 0) {
            vmParams = "-Xmx512m -DLoggingConfiguration=logconfig.xml";
        }
        return vmParams;
    }

    /**
     * Returns the fully qualified path of the folder hosting the root HTML document.
     * @param relative If true, it calculates the document root directory and appends the path as specified in the config file.
     */
    public String getWebRootDir(boolean relative) {
        // When relative, a webrootDir system property overrides the computed default, which is
        // htdocs under the data folder or, when there is none, under user.dir. When not relative,
        // the plain name htdocs is returned.
        if (relative) {
            String dataFolder = getDataFolder();
            if (dataFolder != null && dataFolder.length() > 0) {
                return System.getProperty("webrootDir", dataFolder + "/htdocs");
            }
            return System.getProperty("webrootDir", System.getProperty("user.dir") + "/htdocs");
        }
        return "htdocs";
    }

    public boolean isAjpEnabled() {
        return ajpEnabled;
    }

    public boolean isDev() {
        // Checked against the working directory on every call, so creating or deleting the file
        // changes the result without a restart.
        File f = new File("devMachine.txt");
        return f.exists();
    }

    public boolean isDynamicPages() {
        return dynamicPages;
    }

    public boolean isHostBased() {
        return hostBased;
    }

    public boolean isInitializeDbAtStartup() {
        return initializeDbAtStartup;
    }

    public boolean isRdbmsEnabled() {
        return rdbmsEnabled;
    }

    public boolean isSslEnabled() {
        return sslEnabled;
    }

    /**
     * Loads the configuration from StaticConfig.xml in the config folder
     */
    private boolean loadConfig() {
        
        String fileName = getConfigFolder() + "StaticConfig.xml";
        
        
        File f = new File(fileName);

        // Both early returns leave every field untouched, so the getters fall back to their
        // defaults.
        if (!f.exists()) {
            return false;
        }
        
        if (!readConfigFile(fileName)) {
            return false;
        }

        try {
            Node node;
            Element e;
            NamedMapping nMap;
            
            applicationTitle = getEmbeddedNodeValue("applicationTitle");
            controllerPath = getEmbeddedNodeValue("controllerPath", "FrontController");
            // The flags are parsed differently: rdbmsEnabled is on unless the text is exactly
            // false, while dynamicPages, hostBased, sslEnabled, ajpEnabled and
            // initializeDbAtStartup are on only for an exact, case-sensitive true.
            rdbmsEnabled = !getEmbeddedNodeValue("rdbmsEnabled").equals("false");
            vmParams = getEmbeddedNodeValue("vmParams");
            dbDriver = getEmbeddedNodeValue("dbDriver");
            dbPassword = getEmbeddedNodeValue("dbPassword");
            // The port is filled with 4401 here when absent, so getFullConnectionUrl includes a
            // port unless the file sets a negative one.
            dbPort = getEmbeddedNodeValueInt("dbPort", 4401);
            dbName = getEmbeddedNodeValue("dbName");
            dbShutdownUrl = getEmbeddedNodeValue("dbShutdownUrl");
            dbUrl = getEmbeddedNodeValue("dbUrl");
            dbUser = getEmbeddedNodeValue("dbUser");
            dbType = getEmbeddedNodeValueInt("dbType", DBTYPE_NETWORKED);
            dynamicPages = getEmbeddedNodeValue("dynamicPages").equals("true");
            dynamicPath = getEmbeddedNodeValue("dynamicPath", "dynamicFiles");
            versionCheckUrl = getEmbeddedNodeValue("versionCheckUrl");
            patchOneUrl = getEmbeddedNodeValue("patchOneUrl");
            patchTwoUrl = getEmbeddedNodeValue("patchTwoUrl");
            operationFilter = getEmbeddedNodeValue("operationFilter");
            hostBased = getEmbeddedNodeValue("hostBased").equals("true");
            sslEnabled = getEmbeddedNodeValue("sslEnabled").equals("true");
            ajpEnabled = getEmbeddedNodeValue("ajpEnabled").equals("true");
            initializeDbAtStartup = getEmbeddedNodeValue("initializeDbAtStartup").equals("true");
            valveClassName = getEmbeddedNodeValue("valveClassName");
            perlPath = getEmbeddedNodeValue("perlPath");

            // Get the startup specific elements
            node = goDeepAndGetElementNode("startups", 3);
            NodeList nl = node.getChildNodes();             // Retrieve the children of the startup managed listeners
            for (int i = 0; i < nl.getLength(); i++) {
                node = nl.item(i);
                // Only element children become entries; whitespace text and comments between them
                // are skipped. A missing class attribute gives an empty name from DOM
                // getAttribute, and instantiateObjects later logs that as a class it cannot find.
                if (node.getNodeType() == Node.ELEMENT_NODE) {
                    e = (Element) node;
                    nMap = new NamedMapping();
                    nMap.setClassName(e.getAttribute("class"));
                    // The threaded attribute is read but its value is not used
                    if (e.hasAttribute("threaded")) {
                        e.getAttribute("threaded").equalsIgnoreCase("true");
                    }
                    startupObjects.add(nMap);
                }
            }
            node = goDeepAndGetElementNode("cleanups", 3);
            nl = node.getChildNodes();             // Retrieve the children of the cleanup managed listeners
            for (int i = 0; i < nl.getLength(); i++) {
                node = nl.item(i);
                if (node.getNodeType() == Node.ELEMENT_NODE) {
                    e = (Element) node;
                    nMap = new NamedMapping();
                    nMap.setClassName(e.getAttribute("class"));
                    cleanupObjects.add(nMap);
                }
            }
            return true;
        } catch (Exception e) {
            LoggingFW.log(LoggingFW.ERROR, this, e.getMessage());
            return false;
        }
    }

    public void setApplicationTitle(String s) {
        // getApplicationTitleWithVersion reads this same field on each call, so the new title
        // shows up there too.
        applicationTitle = s;
    }
    
    public void setInitializeDbAtStartup(boolean checkedValue) {
        initializeDbAtStartup = checkedValue;
    }
}
