/*
 * Reads StaticConfig.xml from the config folder when the shared instance is first created, and
 * exposes its settings through getters. The private constructor calls load(), which copies each
 * XML node into a field and collects the class names listed under the startups and cleanups
 * sections. If the file is missing or unreadable, the fields keep their Java defaults, so the
 * getters' fallbacks apply. Database getters substitute built-in values for blank settings, and
 * getFullConnectionUrl assembles the JDBC URL from them. Startup and cleanup entries become
 * Runnable objects only when getAllStartupObjects or getAllCleanupObjects is called.
 */
package com.velronia.sradef.config;

import com.velronia.commons.util.GenericUtils;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.xml.XmlConfigFile;
import com.velronia.sradef.site.ValueHolder;
import com.velronia.sradef.util.VersionManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class StaticConfig extends XmlConfigFile {
  /**
   * Values for dbType, where 0 means unset and getDbType reads it as networked.
   */
  public static final int DBTYPE_EMBEDDED = 0x1;
  public static final int DBTYPE_NETWORKED = 0x2;

  private String applicationTitle;

  private boolean ajpEnabled;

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

  private String valveClassName;

  private boolean dynamicPages;

  private String dynamicPath;

  private String versionCheckUrl;

  private String patchOneUrl;

  private boolean hostBased;

  private String patchTwoUrl;

  private boolean rdbmsEnabled;

  private String vmParams;

  /**
   * Hold ValueHolder entries whose value is a class name, added by load in document order.
   */
  private List startupEntries = new ArrayList(10);

  private List cleanupEntries = new ArrayList(10);

  private String operationFilter;

  /**
   * Set by getInstance and shared by all later callers.
   */
  private static StaticConfig instance = null;

  /**
   * Each call builds fresh instances, and nothing is cached between calls.
   */
  public List getAllCleanupObjects() {
    return instantiateEntries(cleanupEntries, "Cleanup");
  }

  /**
   * 
   * This method instantiates each entry's class and takes care of any error.
   * Only instances implementing Runnable are returned.
   */
  private List instantiateEntries(List entries, String type) {
    List out = new ArrayList(entries.size());
    for (int i = 0; i < entries.size(); i++) {
      ValueHolder vh = (ValueHolder) entries.get(i);
      Object object = null;
      try {
        // Needs the named class to be loadable and to have an accessible no-argument constructor.
        // Any failure is logged and that entry is skipped, so the result can be shorter than the
        // list but keeps its order.
        object = Class.forName(vh.getValue()).newInstance();
        if (object instanceof Runnable) {
          out.add((Runnable) object);
        } else {
          LoggingFW.log(
              40000,
              this,
              type      + " class " + vh.getValue()
                      + " does not implement the Runnable interface");
        }
      } catch (ClassNotFoundException e) {
        LoggingFW.log(40000, this, type + " class not found. Cannot instantiate "
          + vh.getValue());
      } catch (Exception e) {
        LoggingFW.log(
            40000,
            this,
            "Error instantiating " + type + " class. " + vh.getValue() + ". " + e.getMessage());
      }
    }

    return out;
  }

  /**
   * Returns the list of runnables defined in startup section of
   * StaticConfig.xml
   * 
   * @return
   */
  public List getAllStartupObjects() {
    return instantiateEntries(startupEntries, "Startup");
  }

  public String getApplicationTitle() {
    return applicationTitle;
  }

  /**
   * For example, a title of Admin gives "Admin - Version: " followed by the full version string,
   * and a null title prints as null.
   */
  public String getApplicationTitleWithVersion() {
    return applicationTitle + " - Version: " + VersionManager.getInstance().getFullVersion();
  }

  public String getConfigFolder() {
    // The data path property is joined without adding a separator, so it must end with one. With
    // "data/" the result is "data/config/", and with the property unset it is "config/", relative
    // to the working directory.
    String root = getDataFolder();
    String webInf = root + "config" + GenericUtils.FILE_SEPARATOR + "";
    return webInf;
  }

  public String getControllerPath() {
    return controllerPath;
  }

  public String getDataFolder() {
    // Read on every call, but load uses it only once, when the instance is created.
    String folder = System.getProperty("sradef.data.path", "");
    return folder;
  }

  /**
   * @return the jdbcDriver
   */
  public String getDbDriver() {
    // Blank or missing values fall back to the Derby client driver, and that default is then
    // stored in the field.
    if (dbDriver == null || dbDriver.trim().length() == 0) {
      dbDriver = "org.apache.derby.jdbc.ClientDriver";
    }
    return dbDriver;
  }

  /**
   * @return the dbName
   */
  public String getDbName() {
    if (dbName == null || dbName.trim().length() == 0) {
      dbName = "Sradef";
    }
    return dbName;
  }

  /**
   * @return the dbPassword
   */
  public String getDbPassword() {
    // Unlike most getters here, the default is returned without being stored in the field, and
    // getDbUser behaves the same way.
    if (dbPassword == null || dbPassword.trim().length() == 0) {
      return "manager";
    }
    return dbPassword;
  }

  /**
   * @return the dbPort
   */
  public int getDbPort() {
    // A port of 0, as left when nothing was loaded, becomes 4401 and is stored.
    if (dbPort == 0) {
      dbPort = 4401;
    }
    return dbPort;
  }

  /**
   * @return the dbShutdownUrl
   */
  public String getDbShutdownUrl() {
    if (dbShutdownUrl == null || dbShutdownUrl.trim().length() == 0) {
      dbShutdownUrl = "jdbc:derby:mjDB;shutdown=true";
    }
    return dbShutdownUrl;
  }

  /**
   * @return the dbType
   */
  public int getDbType() {
    // Values other than 0 are returned as they are, even if they match neither constant.
    if (dbType == 0) {
      dbType = DBTYPE_NETWORKED;
    }
    return dbType;
  }

  /**
   * @return the baseDbUrl
   */
  public String getDbUrl() {
    if (dbUrl == null || dbUrl.trim().length() == 0) {
      dbUrl = "jdbc:derby://localhost";
    }
    return dbUrl;
  }

  /**
   * @return the dbUser
   */
  public String getDbUser() {
    if (dbUser == null || dbUser.trim().length() == 0) {
      return "system";
    }
    return dbUser;
  }

  public String getDynamicPath() {
    return dynamicPath;
  }

  /**
   * @return the Connection URL
   */
  public String getFullConnectionUrl() {
    if (getDbPort() > 0) {
      return getDbUrl() + ":" + getDbPort() + "/" + getDbName() + ";create=true";
    } else {
      return getDbUrl() + "/" + getDbName() + ";create=true";
    }
  }

  public String getOperationFilterClass() {
    return operationFilter;
  }

  /**
   * In non-classic mode, on a system whose separator is '/', this yields
   * htdocs/webapps/ROOT/images/.
   */
  public String getImagesFolder(boolean forClassic) {
    return getWebRootDir(forClassic) + GenericUtils.FILE_SEPARATOR + "webapps" + GenericUtils.FILE_SEPARATOR
      + "ROOT" + GenericUtils.FILE_SEPARATOR + "images" + GenericUtils.FILE_SEPARATOR + "";
  }

  public String getPatchesRootUrl() {
    // Returns patchOneUrl up to and including its last '/', so a/b/p1.zip gives a/b/. A value with
    // no slash, or with its only slash at index 0, gives an empty string.
    if (patchOneUrl == null) {
      return "";
    } else {
      int i = patchOneUrl.lastIndexOf('/');
      if (i > 0) {
        return patchOneUrl.substring(0, i + 1);
      }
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
    // A blank value falls back to a default heap and logging setting, which is then stored in the
    // field.
    if (vmParams == null || vmParams.trim().length() == 0) {
      vmParams = "-Xmx512m -DLoggingConfiguration=logconfig.xml";
    }
    return vmParams;
  }

  /**
   * @return the webRootDir
   */
  public String getWebRootDir(boolean forClassic) {
    // Classic mode uses the webrootDir system property, or else htdocs under the working
    // directory. Otherwise the bare relative path htdocs is returned.
    if (forClassic) {
      return System.getProperty("webrootDir", System.getProperty("user.dir") + "/htdocs");
    } else {
      return "htdocs";
    }
  }

  public boolean isAjpEnabled() {
    return ajpEnabled;
  }

  public boolean isDev() {
    // Checked against the working directory on each call, so creating or removing the file changes
    // the answer immediately.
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
   * Loads StaticConfig.xml from the config folder.
   * 
   * @return true if the file was read and parsed
   */
  private boolean load() {
    String fileName = getConfigFolder() + "StaticConfig.xml";

    // If the file doesn't exists, we'd rather not continue on...
    File f = new File(fileName);
    // A missing file returns false before any parsing, so every field keeps its Java default.
    if (!f.exists()) {
      return false;
    }

    if (!readConfigFile(fileName)) {
      return false;
    }

    try {
      applicationTitle = getEmbeddedNodeValue("applicationTitle");
      controllerPath = getEmbeddedNodeValue("controllerPath", "FrontController");
      // Any value other than exactly false enables the RDBMS. The flags below, by contrast, are
      // set only by exactly true, matched case-sensitively.
      rdbmsEnabled = !getEmbeddedNodeValue("rdbmsEnabled").equals("false");

      vmParams = this.getEmbeddedNodeValue("vmParams");

      dbDriver = this.getEmbeddedNodeValue("dbDriver");
      dbPassword = this.getEmbeddedNodeValue("dbPassword");
      // Integer nodes take fallbacks of 4401 and DBTYPE_NETWORKED here, matching the getters'
      // defaults.
      dbPort = getEmbeddedNodeValueInt("dbPort", 4401);
      dbName = this.getEmbeddedNodeValue("dbName");
      dbShutdownUrl = this.getEmbeddedNodeValue("dbShutdownUrl");
      dbUrl = this.getEmbeddedNodeValue("dbUrl");
      dbUser = this.getEmbeddedNodeValue("dbUser");
      dbType = getEmbeddedNodeValueInt("dbType", DBTYPE_NETWORKED);

      dynamicPages = getEmbeddedNodeValue("dynamicPages").equals("true") ? true : false;
      dynamicPath = getEmbeddedNodeValue("dynamicPath", "dynamicFiles");
      versionCheckUrl = this.getEmbeddedNodeValue("versionCheckUrl");
      patchOneUrl = this.getEmbeddedNodeValue("patchOneUrl");
      patchTwoUrl = this.getEmbeddedNodeValue("patchTwoUrl");
      operationFilter = this.getEmbeddedNodeValue("operationFilter");

      hostBased = getEmbeddedNodeValue("hostBased").equals("true") ? true : false;
      sslEnabled = this.getEmbeddedNodeValue("sslEnabled").equals("true") ? true : false;
      ajpEnabled = this.getEmbeddedNodeValue("ajpEnabled").equals("true") ? true : false;
      initializeDbAtStartup =
        this.getEmbeddedNodeValue("initializeDbAtStartup").equals("true") ? true : false;
      valveClassName = this.getEmbeddedNodeValue("valveClassName");
      perlPath = this.getEmbeddedNodeValue("perlPath");

      ValueHolder vh;
      // Only element children are taken, so text and comment nodes between entries are ignored.
      // Each entry's class attribute becomes one ValueHolder.
      Node startups = goDeepAndGetElementNode("startups", 3);
      NodeList startupNodes = startups.getChildNodes();
      int i;
      Node n;
      for (i = 0; i < startupNodes.getLength(); i++) {
        n = startupNodes.item(i);
        if (n.getNodeType() == Node.ELEMENT_NODE) {
          Element e = (Element) n;
          vh = new ValueHolder();
          vh.setValue(e.getAttribute("class"));
          boolean threaded = false;
          if (e.hasAttribute("threaded")) {
            threaded = e.getAttribute("threaded").equalsIgnoreCase("true");
          }
          startupEntries.add(vh);
        }
      }

      Node cleanups = goDeepAndGetElementNode("cleanups", 3);
      NodeList cleanupNodes = cleanups.getChildNodes();
      for (i = 0; i < cleanupNodes.getLength(); i++) {
        n = cleanupNodes.item(i);
        if (n.getNodeType() == Node.ELEMENT_NODE) {
          Element e = (Element) n;
          vh = new ValueHolder();
          vh.setValue(e.getAttribute("class"));
          cleanupEntries.add(vh);
        }
      }

    } catch (Exception e) {
      // Any exception is logged and makes load return false, but fields and list entries assigned
      // before the failure keep their values.
      LoggingFW.log(40000, this, e.getMessage());
      return false;
    }
    return true;
  }

  /**
   * @param applicationTitle
   *        the applicationTitle to set
   */
  public void setApplicationTitle(String applicationTitle) {
    this.applicationTitle = applicationTitle;
  }

  /**
   * @param initializeDbAtStartup
   *        the initializeDbAtStartup to set
   */
  public void setInitializeDbAtStartup(boolean initializeDbAtStartup) {
    // Changes only the in-memory value, because nothing here writes StaticConfig.xml back.
    this.initializeDbAtStartup = initializeDbAtStartup;
  }

  private StaticConfig()
  {
    // The result is ignored, so a failed load still yields an instance whose getters fall back to
    // their defaults.
    load();
  }

  /**
   * Always return the same instance
   * 
   * @return
   */
  public static StaticConfig getInstance() {
    // The instance is created by the first call that finds it null and is reused afterwards.
    if (instance == null) {
      instance = new StaticConfig();

    } // if
    return instance;
  } // getInstance

} // StaticConfig
