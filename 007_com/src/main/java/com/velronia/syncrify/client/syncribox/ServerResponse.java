package com.velronia.syncrify.client.syncribox;

import logging.Logger;
import app.xml.XmlReader;

import org.w3c.dom.Node;

/**
 * Reads the code, message and payload from the response element of a server reply in XML.
 */
public final class ServerResponse extends XmlReader {

	private String xmlText;
	
	public ServerResponse(String xmlText){
		super(xmlText, "UTF-8"); /* Pass in XML text */
		this.xmlText = xmlText;
	}

	public int getResponseCode(){
		if(!isParsed()){
			// -3 means the reply could not be parsed; the same value is used when the code is not
			// a number.
			return -3; /* Unable to parse the XML text correctly */
		}

		Node response = findElement("response", 2);
		StringBuffer sb = new StringBuffer();
		sb.append(getNodeText(response, "code"));

		try{
			return Integer.parseInt(sb.toString());
		}catch(Exception e){
			Logger.log(Logger.ERROR, this, "Response code is not in expected format: [" + sb.toString() + "]");
			return -3;  /* Unable to parse the XML text correctly */
		}
	}
	
	public String getResponseMessage(){
		if(!isParsed()){
			// The message and payload getters return an empty string instead of null when parsing
			// fails.
			return ""; 
		}
		
		Node response = findElement("response", 2);
		try{
			return getNodeText(response, "message");
		}catch(Exception e){
			Logger.log(Logger.ERROR, this, "Unable to find response message in server response. " + xmlText);
			return ""; /* Unable to parse the XML text correctly */	
		}
		
	}

	public String getResponsePayload(){
		if(!isParsed()){
			return ""; 
		}
		
		Node response = findElement("response", 2);
		try{
			return getNodeText(response, "payload");
		}catch(Exception e){
			Logger.log(Logger.ERROR, this, "Unable to find response message in server response. " + xmlText);
			return ""; /* Unable to parse the XML text correctly */	
		}
	}
	
}
