package com.velronia.syncrify.client.plugin.mysql;

import com.velronia.archive.CommonUtils;
import com.velronia.syncrify.client.plugin.PluginSettingsXml;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Reads and writes the MySQL plug-in's settings as child elements of its node in the profile.
 * The password is stored wrapped in noise and marked encrypted.
 */
public final class MySQLXmlHandler extends PluginSettingsXml {

	public final void save(Document doc, Node root, MySQLSettings settings) {
		this.document = doc;
		add(root, "friendlyName", settings.getFriendlyName());
		add(root, "databaseName", settings.getDatabaseName());
		add(root, "fileLocation", settings.getFileLocation());
		add(root, "sqlserverHost", settings.getHostName());
		add(root, "sqlserverPort", "" + settings.getPort());
		add(root, "dbUser", settings.getUserId());
		add(root, "dbPwd", CommonUtils.wrapWithNoise(settings.getPassword(), 10));
		setAttribute2(root.getLastChild(), "encrypted", "true");
		add(root, "autoRestore", "" + settings.isAutoRestore());
		add(root, "enabled", "" + settings.isEnabled());
		add(root, "retainWorkFiles", "" + settings.isRetainWorkFiles());
		root.appendChild(createIndent(5));
	}

	public final void load(Document doc, Node root, MySQLSettings settings) {
		this.document = doc;
		settings.setFriendlyName(getElementText(root, "friendlyName"));
		settings.setDatabaseName(getElementText(root, "databaseName"));
		settings.setFileLocation(getElementText(root, "fileLocation"));
		settings.setHostName(getElementText(root, "sqlserverHost"));
		settings.setPort(getElementInt(root, "sqlserverPort", 3306));
		settings.setUserId(getElementText(root, "dbUser"));
		settings.setPassword(getElementText(root, "dbPwd"));
		settings.setAutoRestore(getElementTextOrDefault(root, "autoRestore", "false").equals("true"));
		settings.setEnabled(getElementTextOrDefault(root, "enabled", "true").equals("true"));
		settings.setRetainWorkFiles(getElementTextOrDefault(root, "retainWorkFiles", "true").equals("true"));

		Node elemPwd = findElement(root, "dbPwd", 3);
		StringBuffer sb = new StringBuffer();
		if (elemPwd != null && appendAttribute(elemPwd, "encrypted", sb) && sb.toString().trim().equals("true")) {
			settings.setPassword(CommonUtils.trimAndMirror(settings.getPassword(), 10));
		}
	}
}
