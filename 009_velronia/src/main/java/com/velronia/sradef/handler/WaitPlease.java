/*
 * Always forwards to Waiting.jsp and reports the request as handled.
 */
package com.velronia.sradef.handler;

import com.velronia.sradef.servlet.base.AbstractPageHandler;

public class WaitPlease extends AbstractPageHandler {

	
	@Override
	public boolean handle() {
		dispatchToJsp("Waiting.jsp");
		return true;
		
	}

}
