package com.velronia.syncrify.firewall;

import com.velronia.commons.util.xml.StringXmlConfig;

/**
 * Response from FirewallManager when a script is executed to manipulate the firewall settings. It holds the
 * result code and the XML document built from the script output.
 * 
 *
 */

public final class FirewallResponse {

	private int code;
	/**
	 * Stays null when only the code constructor is used, as for runScript failures.
	 */
	private StringXmlConfig document = null;	
	
	/*
	 * @param code - code for this response
	 * @see #FirewallResponse(int, StringXmlConfig)
	 */
	public FirewallResponse(int code){
		this.code = code;
	}

	/**
	 * Initialize based on an XML document
	 * 
	 * @param code - result code of the script
	 * @param document - xml document that was generated as the response from the scripts 
	 */
	public FirewallResponse(int code, StringXmlConfig document){
		this.code = code;
		this.document = document;
		
	}
	
	public final int getCode() {
		return code;
	}

	@Override
	public final String toString(){
		// null document gives a fixed text instead of printing XML.
		if (document == null) return "Empty response";
		return document.printDocument();
	}
}
