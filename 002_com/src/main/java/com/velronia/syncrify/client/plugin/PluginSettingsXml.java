package com.velronia.syncrify.client.plugin;

import com.velronia.xml.XmlConfigReader;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Reads and writes a plug-in's settings as child elements of its node in the profile, one to a
 * line.
 */
public class PluginSettingsXml extends XmlConfigReader {

	protected final void add(Node root, String name, String value) {
		Element elem = document.createElement(name);
		elem.appendChild(document.createTextNode(value == null ? "" : value));
		root.appendChild(createIndent(6));
		root.appendChild(elem);
	}
}
