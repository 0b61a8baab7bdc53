package com.velronia.commons.util.xml;

import com.velronia.commons.util.GenericUtils;
import com.velronia.commons.util.logging.LoggingFW;

final public class StringXmlConfig extends XmlConfig {

	/**
	 * Handles XML content within a String
	 * @param xmlString
	 */
	public StringXmlConfig( String xmlString ) {
		super();
		// Blank input leaves document null; hasDocument reports this.
		if( xmlString == null || xmlString.trim().length() == 0 )
			return;
		boolean success = readConfig( GenericUtils.toInputStream( xmlString ) );
		if( !success )
			LoggingFW.log(LoggingFW.ERROR, this, "Unable to read the following XML data. \r\n\r\n" + xmlString );
	}
	
	/**
	 * Returns the value of the Node with a given name or empty String
	 * @param name
	 */
	public final String getNodeValueByName( String name ) {
		// Guard needed because the lookup below dereferences document.
		if( document == null ) return "";
		return getEmbeddedNodeValue( name );
	}
	
	public final boolean hasDocument() {
		if( document != null )
			return true;
		return false;
	}

}
