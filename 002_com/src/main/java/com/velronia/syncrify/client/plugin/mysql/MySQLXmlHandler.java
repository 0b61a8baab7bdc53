package com.velronia.syncrify.client.plugin.mysql;

import com.velronia.syncrify.client.plugin.PluginSettingsXml;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Reads and writes the MySQL plug-in's settings as child elements of its node in the profile.
 * The password is stored wrapped in noise and marked encrypted.
 */
public final class MySQLXmlHandler extends PluginSettingsXml {

	public final void save(Document doc, Node root, MySQLSettings s) {
		saveDatabase(doc, root, s, s::getDatabaseName, s::getFileLocation, s::getHostName, null, s::getPort, s::getUserId,
				s::getPassword, s::isAutoRestore, null, s::isRetainWorkFiles);
	}

	public final void load(Document doc, Node root, MySQLSettings s) {
		loadDatabase(doc, root, s, 3306, s::setDatabaseName, s::setFileLocation, s::setHostName, null, s::setPort, s::setUserId,
				s::setPassword, s::setAutoRestore, null, s::setRetainWorkFiles);
	}
}
