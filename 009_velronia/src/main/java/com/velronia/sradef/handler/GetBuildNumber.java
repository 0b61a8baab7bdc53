/*
 * Replies with VersionManager's build number as plain text, turned into a string by appending it
 * to an empty StringBuilder.
 */
package com.velronia.sradef.handler;

import com.velronia.sradef.servlet.base.AbstractPageHandler;
import com.velronia.sradef.util.VersionManager;

public class GetBuildNumber extends AbstractPageHandler {

	/* (non-Javadoc)
	 * @see com.velronia.sradef.servlet.base.AbstractPageHandler#handle()
	 */
	@Override
	public boolean handle() {
		
		displayText(new StringBuilder()
			.append (VersionManager.getInstance().getBuildNumber())
			.toString());
		return true;
	}

}
