/*
 * Maps PrePostSettings to and from child elements of a plugin node. writeSettings appends six
 * named elements, each preceded by an indent node, and ends with one more indent. readSettings
 * looks the elements up by name, so their order in the file does not matter.
 */
package com.velronia.syncrify.client.prepost;

import com.velronia.xml.XmlConfigReader;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public final class PrePostXmlSerializer extends XmlConfigReader  {

	public final void writeSettings(Document document, Node parent, PrePostSettings settings) {
		Element userNode;
		// Recorded in the inherited document field before any of the inherited helpers are called.
		this.document = document;

		userNode = document.createElement("friendlyName");
		userNode.appendChild(document.createTextNode(settings.getFriendlyName()));
		parent.appendChild(createIndent(6));
		parent.appendChild(userNode);

		userNode = document.createElement("enabled");
		// Booleans and the direction are written as their string forms, such as "true" or "2",
		// which readSettings parses back.
		userNode.appendChild(document.createTextNode("" + settings.isEnabled()));
		parent.appendChild(createIndent(6));
		parent.appendChild(userNode);

		userNode = document.createElement("logPath");
		userNode.appendChild(document.createTextNode(settings.getLogPath()));
		parent.appendChild(createIndent(6));
		parent.appendChild(userNode);

		userNode = document.createElement("scriptPath");
		userNode.appendChild(document.createTextNode(settings.getScriptPath()));
		parent.appendChild(createIndent(6));
		parent.appendChild(userNode);

		userNode = document.createElement("direction");
		userNode.appendChild(document.createTextNode("" + settings.getDirection()));
		parent.appendChild(createIndent(6));
		parent.appendChild(userNode);

		userNode = document.createElement("preScript");
		userNode.appendChild(document.createTextNode("" + settings.isPreScript()));
		parent.appendChild(createIndent(6));
		parent.appendChild(userNode);




		parent.appendChild(createIndent(5));
	}
	public final void readSettings(Document document, Node parent, PrePostSettings settings) {
		
		this.document = document;
		
		settings.setFriendlyName(getElementText(parent, "friendlyName"));
		// A missing enabled or preScript element defaults to "true". The comparison is
		// case-sensitive, so any other text, even "TRUE", reads as false. A missing direction
		// reads as 0.
		settings.setEnabled(getElementTextOrDefault(parent, "enabled", "true").equals("true"));
		settings.setDirection(getElementInt(parent, "direction", 0));
		settings.setLogPath(getElementText(parent, "logPath"));
		settings.setScriptPath(getElementText(parent, "scriptPath"));
		settings.setPreScript(getElementTextOrDefault(parent, "preScript", "true").equals("true"));

	}


}
