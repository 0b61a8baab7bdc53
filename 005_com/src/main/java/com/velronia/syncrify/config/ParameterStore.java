/*
 * Reads and writes the application's runtime parameters in AppConfig.xml, inside the config folder
 * whose path StaticConfig builds. loadParameters turns each complete parameter element under
 * parameters into a ConfigHolder and adds its name, value and type to the given AppConfig.
 * saveParameters builds a new document from that AppConfig's holders and writes the whole file
 * again. Both work on the XmlConfig document this class inherits, so a save replaces whatever a
 * load on the same instance had parsed.
 */
package com.velronia.syncrify.config;

import logging.Logger;
import com.velronia.commons.util.xml.XmlConfig;

import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.config.ConfigHolder;
import java.io.File;
import java.util.Iterator;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class ParameterStore extends XmlConfig {
  /**
   * Built again on each call, so it follows the sradef.data.path system property, which
   * getDataPath reads every time.
   */
  private static String getConfigPath()
  {
    return StaticConfig.getInstance().getDataPath().concat("AppConfig.xml");
  }

  public final boolean loadParameters(AppConfig theValues)
  {
    File file = new File(getConfigPath());
    // A missing file returns false before any parsing is tried.
    if (!file.exists()) {
      return false;
    }

    if (!readConfigFile(getConfigPath())) {
      return false;
    }
    try
    {
      // Any exception from this lookup or from the loop below is caught at the end, so the load
      // then returns false; values added before the failure stay in theValues.
      Node parameters = goDeepAndGetElementNode("parameters", 2);

      NodeList list = parameters.getChildNodes();
      // Only element children are used; text nodes such as whitespace between elements are
      // skipped.
      for (int x = 0; x < list.getLength(); x++) {
        Node n = list.item(x);
        if (n.getNodeType() == Node.ELEMENT_NODE) {
          Element element = (Element)n;

          // All three attributes are required; a node that lacks any of them is logged and
          // skipped, and the load goes on.
          if ((element.hasAttribute("name")) && (element.hasAttribute("value")) && (element.hasAttribute("type")))
          {
            ConfigHolder parameter = new ConfigHolder();
            parameter.setName(element.getAttribute("name"));
            parameter.setValue(element.getAttribute("value"));
            try {
              // A non-numeric type such as "abc" falls back to type 1, so the value is still
              // added.
              parameter.setType(Short.parseShort(element.getAttribute("type")));
            } catch (NumberFormatException e) {
              Logger.log(Logger.WARN, this, "Invalid type specified for " + parameter.getName() + " parameter");
              parameter.setType((short)1);
            }
            theValues.addConfigValue(parameter.getName(), parameter.getValue(), parameter.getType());

          }
          else
          {
            Logger.log(Logger.WARN, this, "Incomplete parameter node found in XML. Will skip it");
          }
        }

      }

      return true;
    } catch (Exception e) {
      Logger.log(Logger.ERROR, this, e.getMessage());
    }return false;
  }

  public final boolean saveParameters(AppConfig theValues)
  {
    Logger.log(Logger.DEBUG, this, "About to a save profile. File name is " + getConfigPath());
    // Starting a new document means the file is written only from theValues; nothing from an
    // earlier load is kept.
    document = createNewDocument();

    Node configNode = document.createElement("Configuration");
    document.appendChild(configNode);

    Node parametersNode = document.createElement("parameters");

    // Padding nodes are placed before each child and before each closing tag, with the argument
    // matching the depth: 1 inside Configuration, 2 inside parameters, 0 before the root closes.
    configNode.appendChild(extraPadding(1));
    configNode.appendChild(parametersNode);

    Iterator iterator = theValues.getHolders().values().iterator();

    while (iterator.hasNext()) {
      ConfigHolder parameter = (ConfigHolder)iterator.next();
      Element element = document.createElement("parameter");
      element.setAttribute("name", parameter.getName());
      element.setAttribute("value", parameter.getValue());
      // The short type is written as decimal text, e.g. 1 becomes "1", which is the form
      // loadParameters reads back with Short.parseShort.
      element.setAttribute("type", parameter.getType() + "");

      parametersNode.appendChild(extraPadding(2));
      parametersNode.appendChild(element);
    }

    parametersNode.appendChild(extraPadding(1));
    configNode.appendChild(extraPadding(0));

    saveDocument(getConfigPath());
    return true;
  }
}
