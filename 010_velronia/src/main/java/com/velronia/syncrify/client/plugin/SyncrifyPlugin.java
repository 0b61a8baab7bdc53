package com.velronia.syncrify.client.plugin;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * A plugin exposes a priority and a name, and applies itself from a source document onto a target
 * node.
 */
public interface SyncrifyPlugin {

	/**
	 * @return The priority of the plugin
	 */
	public int getPriority();
	
	/**
	 * @return The name of the plugin
	 */
	public String getName();
	
	/**
	 * Applies the plugin.
	 * 
	 * @param srcDoc The source document
	 * @param targetDoc The target node
	 * @return 
	 */
	public boolean apply(Document srcDoc, Node targetDoc);
}
