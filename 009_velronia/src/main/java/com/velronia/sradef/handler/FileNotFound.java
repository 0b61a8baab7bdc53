/*
 * Renders FileNotFound.jsp with the request attribute pageBase set from getPageUrlHost, and
 * reports the request as handled.
 */
package com.velronia.sradef.handler;

import com.velronia.sradef.servlet.base.AbstractPageHandler;

public class FileNotFound extends AbstractPageHandler {

	/* (non-Javadoc)
	 * @see com.velronia.sradef.servlet.base.AbstractPageHandler#handle()
	 */
	@Override
	public boolean handle() {
		String pageBase = getPageUrlHost ();
		
		request.setAttribute ("pageBase", pageBase);
		dispatchToJsp ("FileNotFound.jsp");
		return true;
	}


}
