/*
 * Copies the configured database driver, full connection URL, user and password into the session
 * under manual_ keys, then redirects the browser to /RunQuery.jsp.
 */
package com.velronia.sradef.handler;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.sradef.servlet.base.AbstractPageHandler;

import java.io.IOException;

/**
 * Stores the database connection settings in the session and redirects to the query page.
 */
public class ManualQueryRunner extends AbstractPageHandler {

	/** {@inheritDoc} */
	@Override
	public boolean handle() {

		request.getSession().setAttribute("manual_dbDriver", StaticConfig.getInstance().getDbDriver());
		request.getSession().setAttribute("manual_dbUrl", StaticConfig.getInstance().getFullConnectionUrl());
		request.getSession().setAttribute("manual_dbUser", StaticConfig.getInstance().getDbUser());
		request.getSession().setAttribute("manual_dbPassword", StaticConfig.getInstance().getDbPassword());

		try {
			// A failed redirect is only logged, and handle still returns true.
			response.sendRedirect("/RunQuery.jsp");
		} catch (IOException e) {
			LoggingFW.log(LoggingFW.ERROR, this, e.getMessage(), e);
		}
		return true;
	}
}
