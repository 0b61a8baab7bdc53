/*
 * Runs a whois query for the ip request parameter and writes the raw reply back as plain text;
 * without the parameter it shows an error page.
 */
package com.velronia.sradef.handler;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.net.WhoisClient;
import com.velronia.sradef.servlet.base.AbstractPageHandler;

import java.io.IOException;
import java.io.OutputStream;

public class WhoisLookup extends AbstractPageHandler {

	
	@Override
	public boolean handle() {

		String ip = request.getParameter("ip");
		if( ip == null ){
			displayError("Error", "A required parameter is missing.");
			return true;
		}
		
		WhoisClient wclnt = new WhoisClient();
		String raw = wclnt.lookup(ip, null);
		
		response.setContentType("text/plain");
		try {
			OutputStream os = response.getOutputStream();
			// getBytes() uses the platform default charset; write failures are only logged.
			os.write( raw.getBytes());
			os.flush();
		} catch (IOException e) {
			LoggingFW.log( LoggingFW.ERROR, this, e.getMessage(), e);
		}
		
		return true;
		
	}

}
