/*
 * Invalidates the session, then forwards to the operation named by the defaultOperation setting,
 * with 0 passed as its default.
 */
package com.velronia.sradef.handler;

import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.servlet.base.AbstractPageHandler;

public class Logout extends AbstractPageHandler {

	/* (non-Javadoc)
	 * @see com.velronia.sradef.servlet.base.AbstractPageHandler#handle()
	 */
	@Override
	public boolean handle() {
		request.getSession().invalidate();   // Throws away all the information
		String oper = AppConfig.getInstance().getStringValue ("defaultOperation", "0");
		worker.forwardOperation (oper, request, response);
		
		return true;
	}
}
