/*
 * Ends the web session by invalidating it, then redirects the browser to /app; an IOException from
 * the redirect is only logged.
 */
package com.velronia.syncrify.handler;

import com.velronia.commons.util.logging.LoggingFW;

import java.io.IOException;

/**
 * Used by the web interface of Syncrify.
 */
public class Logout extends SyncrifyHandler {
	@Override
	public void dealWithIt() {
		request.getSession().invalidate();
		try {
			response.sendRedirect("/app");
		} catch (IOException e) {
			LoggingFW.log(LoggingFW.ERROR, this, e.getMessage(), e);
		}
	}
	
}
