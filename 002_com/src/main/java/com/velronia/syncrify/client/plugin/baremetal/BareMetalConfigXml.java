package com.velronia.syncrify.client.plugin.baremetal;

import com.velronia.syncrify.client.prepost.PrePostSettings;
import com.velronia.syncrify.client.prepost.PrePostXmlSerializer;
import com.velronia.syncrify.client.plugin.PluginSettingsXml;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Reads and writes the bare-metal plug-in's drives, with the settings of its backup script, as
 * child elements of its node in the profile.
 */
public final class BareMetalConfigXml extends PluginSettingsXml {

	public final void save(Document doc, Node root, BareMetalParams params, PrePostSettings script) {
		this.document = doc;
		add(root, "sourceDrive", params.getSourceDrive());
		add(root, "destinationDrive", params.getDestinationDrive());
		new PrePostXmlSerializer().writeSettings(doc, root, script);
	}

	public final void load(Document doc, Node root, BareMetalParams params, PrePostSettings script) {
		this.document = doc;
		params.setSourceDrive(getElementText(root, "sourceDrive"));
		params.setDestinationDrive(getElementText(root, "destinationDrive"));
		new PrePostXmlSerializer().readSettings(doc, root, script);
	}
}
