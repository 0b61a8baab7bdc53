/*
 * Holds process-wide settings loaded from StaticConfig.xml, and the data-path rule that the other
 * config classes use. The single instance is created on the first getInstance call, and its
 * constructor runs load. load reads a run of keys from the file and sets the loaded flag from
 * rdbmsEnabled. It also collects one ValueHolder for each element child of the startups section
 * and of the cleanups section into two lists.
 */
package com.velronia.syncrify.config;

import com.velronia.sradef.site.ValueHolder;
import com.velronia.crypto.FileUtils;
import logging.Logger;
import com.velronia.commons.util.xml.XmlConfig;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class StaticConfig extends XmlConfig {
  /**
   * Set only from the rdbmsEnabled key: true unless the value is exactly "false". It stays false
   * if load returns before reaching that key.
   */
  private boolean loaded;
  private List startups = new ArrayList(10);
  private List cleanups = new ArrayList(10);
  /**
   * Created on the first getInstance call. Because the constructor runs load, the file is read
   * once for each instance created.
   */
  private static StaticConfig instance = null;

  public static StaticConfig getInstance() {
    if (instance == null) {
      instance = new StaticConfig();
    }
    return instance;
  }

  private StaticConfig()
  {
    load();
  }

  /**
   * The system property, empty by default, is followed by config and the platform separator. A
   * property of /opt/app/ gives /opt/app/config/, and no property gives the relative path config/.
   * Nothing is inserted between the two, so the property has to end with a separator.
   */
  public final String getDataPath() {
    String dataPath = System.getProperty("sradef.data.path", "");
    return dataPath.concat("config").concat(FileUtils.fileSeparator);
  }

  public final boolean isLoaded() {
    return this.loaded;
  }

  private boolean load() {
    String fileName = getDataPath().concat("StaticConfig.xml");

    File file = new File(fileName);
    if (!file.exists()) {
      return false;
    }

    if (!readConfigFile(fileName)) {
      return false;
    }
    try
    {
      getEmbeddedNodeValue("applicationTitle");
      getEmbeddedNodeValue("controllerPath", "FrontController");
      this.loaded = (!getEmbeddedNodeValue("rdbmsEnabled").equals("false"));
      getEmbeddedNodeValue("vmParams");
      getEmbeddedNodeValue("dbDriver");
      getEmbeddedNodeValue("dbPassword");
      getEmbeddedNodeValueInt("dbPort", 4401);
      getEmbeddedNodeValue("dbName");
      getEmbeddedNodeValue("dbShutdownUrl");
      getEmbeddedNodeValue("dbUrl");
      getEmbeddedNodeValue("dbUser");
      getEmbeddedNodeValueInt("dbType", 2);
      getEmbeddedNodeValue("dynamicPages").equals("true");
      getEmbeddedNodeValue("dynamicPath", "dynamicFiles");

      getEmbeddedNodeValue("versionCheckUrl");
      getEmbeddedNodeValue("patchOneUrl");
      getEmbeddedNodeValue("patchTwoUrl");

      getEmbeddedNodeValue("operationFilter");
      getEmbeddedNodeValue("hostBased").equals("true");
      getEmbeddedNodeValue("sslEnabled").equals("true");
      getEmbeddedNodeValue("ajpEnabled").equals("true");
      getEmbeddedNodeValue("initializeDbAtStartup").equals("true");

      getEmbeddedNodeValue("valveClassName");
      getEmbeddedNodeValue("perlPath");

      // Both task sections are looked up with depth argument 3. Every element child, whatever its
      // tag, adds one ValueHolder, and text nodes are skipped.
      Node startups = goDeepAndGetElementNode("startups", 3);
      NodeList list = startups.getChildNodes();
      for (int x = 0; x < list.getLength(); x++) {
        Node n = list.item(x);
        if (n.getNodeType() == Node.ELEMENT_NODE) {
          Element element = (Element)n;
          ValueHolder task = new ValueHolder();
          element.getAttribute("class");

          if (element.hasAttribute("threaded"))
          {
            element.getAttribute("threaded").equalsIgnoreCase("true");
          }

          // Entries are appended in document order; if a failure occurs partway through, the
          // entries already added stay in the list.
          this.startups.add(task);
        }
      }

      Node cleanups = goDeepAndGetElementNode("cleanups", 3);
      NodeList list2 = cleanups.getChildNodes();
      for (int x = 0; x < list2.getLength(); x++) {
        Node n = list2.item(x);
        if (n.getNodeType() == Node.ELEMENT_NODE) {
          Element element = (Element)n;
          ValueHolder task = new ValueHolder();
          element.getAttribute("class");
          this.cleanups.add(task);
        }
      }

      return true;
    }
    catch (Exception e) {
      // Any failure while reading keys or task lists is logged at level ERROR and the load reports
      // false.
      Logger.log(Logger.ERROR, this, e.getMessage());
    }return false;
  }
}
