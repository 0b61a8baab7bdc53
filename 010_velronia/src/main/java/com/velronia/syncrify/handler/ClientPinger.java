package com.velronia.syncrify.handler;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.servlet.handler.TextRequestHandler;
import com.velronia.syncrify.core.ClientPingManager;
import com.velronia.syncrify.ping.PingMessage;

@SuppressWarnings("serial")
public class ClientPinger extends TextRequestHandler {

	@Override
	public boolean handle() {
		String cmd;
		// Only st=sp is handled, and any other request gets an empty response.
		if ((cmd = request.getParameter("st")) == null || !cmd.equals("sp"))
			// Ignore any other form
			return true;
		String pingData = request.getParameter("pd");
		PingMessage pingObj = new PingMessage();
		pingObj.setPingData(pingData);
		pingObj.setRemoteAddress(request.getRemoteAddr());
		LoggingFW.log(10000, this, pingData);
		
		// Basic validation 
		if(!pingObj.isValid()){
			LoggingFW.log(20000, this, "Invalid ping sent from " + request.getRemoteAddr() + ". Data: " + pingData );
			// Do not register this, it is garbage
			// However, send a reply to client so client thinks everything is okay
			PingMessage invalidPing = new PingMessage();
			// An invalid ping is not registered, but the client still receives a normal empty ping
			// reply.
			displayXML(invalidPing.toXml());
			return true;
		}
		
		PingMessage response = ClientPingManager.getInstance().register(pingObj);
		// A null result from the manager is answered with an empty ping, so the client always gets
		// XML.
		if (response == null) {
			response = new PingMessage();
		}
		String xml = response.toXml();
		displayXML(xml);
		return true;
	}
}
