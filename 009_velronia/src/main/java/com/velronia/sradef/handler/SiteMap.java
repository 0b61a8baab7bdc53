/*
 * Lists the current site's pages ordered by CATTREE: it runs a select on a MapCategoryCursor and
 * hands the cursor to SiteMap.jsp as existingPages. A SQL failure is logged and shows the internal
 * server error page.
 */
package com.velronia.sradef.handler;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.sradef.db.MapCategoryCursor;
import com.velronia.sradef.servlet.base.AbstractPageHandler;
import com.velronia.sradef.util.SiteProfileManager;

import java.sql.SQLException;

public class SiteMap extends AbstractPageHandler {
	
	/**
	 * Retrieves all existing pages within this site and presents that to the JSP
	 * 
	 * @see com.velronia.sradef.servlet.base.AbstractPageHandler#handle()
	 */
	public boolean handle(){
		
		MapCategoryCursor pages = new MapCategoryCursor(dbConnection);
		String sitename = null;
		
		try {
			sitename = SiteProfileManager.getInstance().getSiteDirectory(request);
			// In host-based mode only rows for the request's site directory are selected, or rows
			// with a null SITENAME when it is empty; single quotes are doubled so a name stays one
			// SQL literal. Otherwise every row is selected.
			if (StaticConfig.getInstance().isHostBased()){
				if (sitename == null || sitename.length() == 0)
					pages.select(" SITENAME is null" + " order by CATTREE");
				else
						pages.select(" SITENAME = '" + sitename.replace("'", "''") + "' order by CATTREE");
			}
			else
				pages.select(" 1 = 1" + " order by CATTREE");
			
		} catch (SQLException e) {
			LoggingFW.log(LoggingFW.ERROR, this, e.getMessage(), e);
			displayInternalServerError();
			return true;
		}
		
		request.setAttribute("existingPages", pages);
		dispatchToJsp("SiteMap.jsp");
		return true;
		
	} // handle()

}
