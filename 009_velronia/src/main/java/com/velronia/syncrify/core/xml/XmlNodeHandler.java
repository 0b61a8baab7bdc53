package com.velronia.syncrify.core.xml;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * One link in a chain of handlers tried against DOM nodes, ordered by getPriority.
 */
public interface XmlNodeHandler {
		
	/** 
	 * Checks whether this handler can process the given node.
	 * */
	public boolean matches( Document document, Node node );
	
	/**
	 * Human readable name for the handler.
	 * */
	public String getName();
	
	/** 
	 * Priority this handler has in the chain.
	 * */
	public int getPriority();

}
