/*
 * Reads and writes AppConfig.xml in the config folder for AppConfig. readConfig copies each
 * complete parameter element under the parameters node into the given AppConfig through
 * addConfigValue, so a repeated name keeps its first value. saveConfig rebuilds the document from
 * scratch out of the current table and saves it.
 */
package com.velronia.sradef.config;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.xml.XmlConfig;

import java.io.File;
import java.util.Collection;
import java.util.Iterator;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class AppConfigAdapter extends XmlConfig {

	/**
	 * Folder and file name are joined without an added separator.
	 */
	static String getConfigFilePath() {
		return  new StringBuilder(String.valueOf(StaticConfig.getInstance().getConfigFolder())).append("AppConfig.xml").toString();
	}

	public boolean readConfig(AppConfig config) {
		if (!new File(getConfigFilePath()).exists())
			return false;
		if (!readConfigFile(getConfigFilePath()))
			return false;

		try {
			Node node = goDeepAndGetElementNode("parameters", 2);
			NodeList otherChildNodes = node.getChildNodes();
			for (int z = 0; z < otherChildNodes.getLength(); z++) {
				Node anotherNode = otherChildNodes.item(z);
				if (anotherNode.getNodeType() != Node.ELEMENT_NODE)
					continue;

				Element currentElem = (Element) anotherNode;
				// An element that lacks any of name, value or type is skipped with a warning.
				if (currentElem.hasAttribute("name") && currentElem.hasAttribute("value") && currentElem.hasAttribute("type")) {
					ConfigHolder holder = new ConfigHolder();
					holder.setName(currentElem.getAttribute("name"));
					holder.setValue(currentElem.getAttribute("value"));
					try {
						// A non-numeric type falls back to string. A numeric one outside 1 to 4,
						// say 7, makes addConfigValue throw, and the outer catch then returns
						// false with earlier parameters already added.
						holder.setType(Short.parseShort(currentElem.getAttribute("type")));
					} catch (NumberFormatException nfe) {
						LoggingFW.log(LoggingFW.WARN, this, "Invalid type specified for " + holder.getName() + " parameter");
						holder.setType(ConfigHolder.CT_STRING);
					}
					config.addConfigValue(holder.getName(), holder.getValue(), holder.getType());
				} else
					LoggingFW.log(LoggingFW.WARN, this, "Incomplete parameter node found in XML. Will skip it");
			}
		} catch (Exception excep) {
			LoggingFW.log(LoggingFW.ERROR, this, excep.getMessage());
			return false;
		}
		return true;
	}

	public boolean saveConfig(AppConfig config) {
		LoggingFW.log(LoggingFW.DEBUG, this, "About to a save profile. File name is " + getConfigFilePath());
		Node parametersNode;

		// Builds a Configuration root holding a parameters element, with one parameter element per
		// holder and extraPadding nodes at depths 0 to 2 placed between them.
		document = createNewDocument();
		Node rootNode = document.createElement("Configuration");
		document.appendChild(rootNode);

		parametersNode = document.createElement("parameters");
		rootNode.appendChild(extraPadding(1));
		rootNode.appendChild(parametersNode);

		// Now create and append values node
		Collection values = config.getHolders().values();
		Iterator iterator = values.iterator();
		ConfigHolder holder;
		Element element;
		while (iterator.hasNext()) {
			holder = (ConfigHolder)iterator.next();
			element = document.createElement("parameter");
			element.setAttribute("name", holder.getName());
			element.setAttribute("value", holder.getValue());
			// The type is written as its decimal code, which readConfig parses back with
			// Short.parseShort.
			element.setAttribute("type", new StringBuilder().append(holder.getType()).toString());
			parametersNode.appendChild(extraPadding(2));
			parametersNode.appendChild(element);
		}
		parametersNode.appendChild(extraPadding(1));
		rootNode.appendChild(extraPadding(0));


		saveDocument(getConfigFilePath());
		// Returns true whatever saveDocument did.
		return true;
	}


}
