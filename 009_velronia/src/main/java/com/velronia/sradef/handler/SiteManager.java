/*
 * Answers its operation by always showing the internal server error page and returning true.
 */
package com.velronia.sradef.handler;

import com.velronia.sradef.servlet.base.AbstractPageHandler;

/**
 * 
 * <p>Title: sradefwb</p>
 */
public class SiteManager extends AbstractPageHandler {
	
	/**
	 * @see com.velronia.sradef.servlet.base.AbstractPageHandler#handle()
	 */
	public boolean handle(){
		displayInternalServerError();
		return true;
	}

}
