package com.velronia.syncrify.client.plugin.sqlserver;

import com.velronia.archive.CommonUtils;
import com.velronia.syncrify.client.plugin.PluginSettingsXml;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Reads and writes the SQL Server plug-in's settings as child elements of its node in the profile.
 * The password is stored wrapped in noise and marked encrypted.
 */
public final class SqlServerXmlConfig extends PluginSettingsXml {

	public final void writeSettings(Document doc, Node root, SQLServerSettings settings) {
		this.document = doc;
		add(root, "friendlyName", settings.getFriendlyName());
		add(root, "databaseName", settings.getDatabaseName());
		add(root, "fileLocation", settings.getTempFilePath());
		add(root, "sqlserverHost", settings.getHost());
		add(root, "instanceName", settings.getInstanceName());
		add(root, "sqlserverPort", "" + settings.getPort());
		add(root, "dbUser", settings.getUserId());
		add(root, "dbPwd", CommonUtils.wrapWithNoise(settings.getPassword(), 10));
		setAttribute2(root.getLastChild(), "encrypted", "true");
		add(root, "autoRestore", "" + settings.isAutoRestore());
		add(root, "fullRecoveryMode", "" + settings.isFullRecoveryMode());
		add(root, "enabled", "" + settings.isEnabled());
		add(root, "retainWorkFiles", "" + settings.isRetainWorkFiles());
		root.appendChild(createIndent(5));
	}

	public final void readSettings(Document doc, Node root, SQLServerSettings settings) {
		this.document = doc;
		settings.setFriendlyName(getElementText(root, "friendlyName"));
		settings.setDatabaseName(getElementText(root, "databaseName"));
		settings.setTempFilePath(getElementText(root, "fileLocation"));
		settings.setHost(getElementText(root, "sqlserverHost"));
		settings.setInstanceName(getElementText(root, "instanceName"));
		settings.setPort(getElementInt(root, "sqlserverPort", 1433));
		settings.setUserId(getElementText(root, "dbUser"));
		settings.setPassword(getElementText(root, "dbPwd"));
		settings.setAutoRestore(getElementTextOrDefault(root, "autoRestore", "false").equals("true"));
		settings.setFullRecoveryMode(getElementTextOrDefault(root, "fullRecoveryMode", "false").equals("true"));
		settings.setEnabled(getElementTextOrDefault(root, "enabled", "true").equals("true"));
		settings.setRetainWorkFiles(getElementTextOrDefault(root, "retainWorkFiles", "true").equals("true"));

		Node elemPwd = findElement(root, "dbPwd", 3);
		StringBuffer sb = new StringBuffer();
		if (elemPwd != null && appendAttribute(elemPwd, "encrypted", sb) && sb.toString().trim().equals("true")) {
			settings.setPassword(CommonUtils.trimAndMirror(settings.getPassword(), 10));
		}
	}
}
