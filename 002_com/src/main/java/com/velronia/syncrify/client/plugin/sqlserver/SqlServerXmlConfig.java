package com.velronia.syncrify.client.plugin.sqlserver;

import com.velronia.syncrify.client.plugin.PluginSettingsXml;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Reads and writes the SQL Server plug-in's settings as child elements of its node in the profile.
 * The password is stored wrapped in noise and marked encrypted.
 */
public final class SqlServerXmlConfig extends PluginSettingsXml {

	public final void writeSettings(Document doc, Node root, SQLServerSettings s) {
		saveDatabase(doc, root, s, s::getDatabaseName, s::getTempFilePath, s::getHost, s::getInstanceName, s::getPort,
				s::getUserId, s::getPassword, s::isAutoRestore, s::isFullRecoveryMode, s::isRetainWorkFiles);
	}

	public final void readSettings(Document doc, Node root, SQLServerSettings s) {
		loadDatabase(doc, root, s, 1433, s::setDatabaseName, s::setTempFilePath, s::setHost, s::setInstanceName, s::setPort,
				s::setUserId, s::setPassword, s::setAutoRestore, s::setFullRecoveryMode, s::setRetainWorkFiles);
	}
}
