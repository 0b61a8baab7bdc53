/*
 * Copies SqlServerSettings into child elements of a plug-in node and back. writeSettings appends
 * one element per option in fixed order and marks the password as encrypted after
 * CommonUtils.wrapWithNoise; readSettings reads the same names and calls trimAndMirror on the
 * password only when that mark is present. Both set the inherited document field first.
 */
package com.velronia.syncrify.client.sqlserver;

import com.velronia.archive.CommonUtils;
import com.velronia.xml.XmlConfigReader;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public final class SqlServerSettingsXml extends XmlConfigReader {

	
	public void writeSettings(Document doc, Node plugInNode, SqlServerSettings settings) {
		
		this.document = doc;

        Element element;

        element = doc.createElement("friendlyName");
		element.appendChild(doc.createTextNode(settings.getFriendlyName()));
		// Each option is written as an indent node from createIndent(6) followed by its element,
		// in this fixed order.
		plugInNode.appendChild(createIndent(6));
		plugInNode.appendChild(element);

        element = doc.createElement("databaseName");
		element.appendChild(doc.createTextNode(settings.getDatabaseName()));
		plugInNode.appendChild(createIndent(6));
		plugInNode.appendChild(element);

        element = doc.createElement("fileLocation");
		element.appendChild(doc.createTextNode(settings.getFileLocation()));
		plugInNode.appendChild(createIndent(6));
		plugInNode.appendChild(element);

        element = doc.createElement("sqlserverHost");
		// The getter replaces a blank host with localhost, so this element never stores a blank
		// host.
		element.appendChild(doc.createTextNode(settings.getSqlServerHost()));
		plugInNode.appendChild(createIndent(6));
		plugInNode.appendChild(element);

        element = doc.createElement("instanceName");
		element.appendChild(doc.createTextNode(settings.getInstanceName()));
		plugInNode.appendChild(createIndent(6));
		plugInNode.appendChild(element);

        element = doc.createElement("sqlserverPort");
		// getPort turns zero or negative into 1433, so the saved port is always positive.
		element.appendChild(doc.createTextNode(settings.getPort() + ""));
		plugInNode.appendChild(createIndent(6));
		plugInNode.appendChild(element);

        element = doc.createElement("dbUser");
		element.appendChild(doc.createTextNode(settings.getDbUser()));
		plugInNode.appendChild(createIndent(6));
		plugInNode.appendChild(element);

        element = doc.createElement("dbPwd");
		// The password passes through wrapWithNoise with 10 and is tagged encrypted="true";
		// readSettings reverses it with trimAndMirror and the same 10, so both counts must change
		// together.
		element.appendChild(doc.createTextNode(CommonUtils.wrapWithNoise(settings.getDbPassword(), 10)));
		setAttribute2(element, "encrypted", "true");
		plugInNode.appendChild(createIndent(6));
		plugInNode.appendChild(element);

        element = doc.createElement("autoRestore");
		element.appendChild(doc.createTextNode(settings.isAutoRestore() + ""));
		plugInNode.appendChild(createIndent(6));
		plugInNode.appendChild(element);

        element = doc.createElement("enabled");
		element.appendChild(doc.createTextNode(settings.isEnabled() + ""));
		plugInNode.appendChild(createIndent(6));
		plugInNode.appendChild(element);

        element = doc.createElement("retainWorkFiles");
		element.appendChild(doc.createTextNode(settings.isRetainWorkFiles() + ""));
		plugInNode.appendChild(createIndent(6));
		plugInNode.appendChild(element);

		plugInNode.appendChild(createIndent(5));
	}

	/**
	 * Reads the plug-in settings from the given node.
	 * @param doc
	 * @param plugInNode
	 * @param settings
	 */
	public void readSettings(Document doc, Node plugInNode, SqlServerSettings settings) {
		this.document = doc;
		// Text elements go straight to the setters; the host and port defaults are applied later
		// by the settings getters, not here.
		settings.setDatabaseName(getElementText(plugInNode, "databaseName"));
		settings.setFileLocation(getElementText(plugInNode, "fileLocation"));
		settings.setFriendlyName(getElementText(plugInNode, "friendlyName"));
		settings.setSqlServerHost(getElementText(plugInNode, "sqlserverHost"));
		settings.setInstanceName(getElementText(plugInNode, "instanceName"));
		settings.setPort(getElementInt(plugInNode, "sqlserverPort", 1433));
		settings.setDbPassword(getElementText(plugInNode, "dbPwd"));
		settings.setDbUser(getElementText(plugInNode, "dbUser"));
		// Booleans are true only for the exact text "true"; autoRestore falls back to false,
		// enabled and retainWorkFiles to true. E.g. "TRUE" or "yes" reads as false.
		settings.setAutoRestore(getElementTextOrDefault(plugInNode, "autoRestore", "false").equals("true"));
		settings.setEnabled(getElementTextOrDefault(plugInNode, "enabled", "true").equals("true"));
		settings.setRetainWorkFiles(getElementTextOrDefault(plugInNode, "retainWorkFiles", "true")
				.equals("true"));

		// has the user password been encrypted?
		Node passNode = findElement(plugInNode, "dbPwd", 3);
		// The raw password was set above; this step replaces it only when the dbPwd element
		// carries an encrypted attribute whose trimmed text is "true", so a plain-text password
		// without the attribute is kept as read.
		if (passNode != null) {
			StringBuffer encryptedValue = new StringBuffer();
			if (appendAttribute(passNode, "encrypted", encryptedValue)) {
				String enc = encryptedValue.toString().trim();
				if (enc.equals("true")) {
					settings.setDbPassword(CommonUtils.trimAndMirror(settings.getDbPassword(), 10));
				}
			}
		}
	}
}
