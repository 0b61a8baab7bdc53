package com.velronia.syncrify.client.plugin.exchange;

import com.velronia.syncrify.client.prepost.PrePostSettings;
import com.velronia.syncrify.client.prepost.PrePostXmlSerializer;
import com.velronia.syncrify.client.plugin.PluginSettingsXml;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Reads and writes the Exchange plug-in's settings, with the settings of its export script, as
 * child elements of its node in the profile.
 */
public final class ExchangeXmlHelper extends PluginSettingsXml {

	public final void writeSettings(Document doc, Node root, ExchangeSettings settings, PrePostSettings script) {
		this.document = doc;
		add(root, "sharedFolderName", settings.getSharedFolderName());
		add(root, "sharedFolderPath", settings.getSharedFolderPath());
		add(root, "exchangePath", settings.getExchangePath());
		new PrePostXmlSerializer().writeSettings(doc, root, script);
	}

	public final void readSettings(Document doc, Node root, ExchangeSettings settings, PrePostSettings script) {
		this.document = doc;
		settings.setSharedFolderName(getElementText(root, "sharedFolderName"));
		settings.setSharedFolderPath(getElementText(root, "sharedFolderPath"));
		settings.setExchangePath(getElementText(root, "exchangePath"));
		new PrePostXmlSerializer().readSettings(doc, root, script);
	}
}
