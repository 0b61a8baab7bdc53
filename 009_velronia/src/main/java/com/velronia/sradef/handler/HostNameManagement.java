package com.velronia.sradef.handler;

import com.velronia.ajaxfe.netutil.RegexUtil;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.db.ExDOMAINS;
import com.velronia.sradef.db.ExDOMAINS;
import com.velronia.sradef.servlet.base.AbstractPageHandler;
import com.velronia.sradef.util.SiteProfileManager;
import com.velronia.sradef.util.SkinConfig;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Lists, adds and removes host names. An empty site name means the administrator, who sees and
 * manages every row.
 */
public class HostNameManagement extends AbstractPageHandler {
	
	/**
	 * The limit counts only the site's own names, not names under the built-in host domain.
	 */
	private static int hostLimit = 3;
	
	private void listHostNames() {
		String siteName = SiteProfileManager.getInstance().getSiteDirectory(request);
		
		ExDOMAINS q = new ExDOMAINS (dbConnection);
		
		if (siteName == null) {
			siteName = "";
		}
		
		int count = 0;
		
		try {
			if (siteName.isEmpty()) {
				count = q.countRows ("");
			} else {
				// Single quotes are doubled so the site name stays one SQL string literal.
				String where = new StringBuilder ("SITENAME = '")
					.append (siteName.replace ("'", "''"))
					.append ("'")
					.toString ();
				count =  q.countRows (where);;
			}
		} catch (SQLException e) {
			LoggingFW.log (40000, this, e.getMessage (), e);
			displayInternalServerError();
			return;
		}

		List domainNamesList = new ArrayList();
		if (count > 0) {
			ExDOMAINS d;
			do {
				// The do-while relies on count > 0 to guarantee that next() has a row. For a site,
				// names ending in the built-in domain (ignoring case) are hidden.
				d = q.next();
				//  Host names under the built-in domain are not listed for a site
				if (siteName.isEmpty() || // Is an admin in which case all hostnames should be listed
					d.getHostName() != null && 
					d.getHostName().toLowerCase ().endsWith (SkinConfig.getInstance().getHostDomainName().toLowerCase ()) == false) { 
					domainNamesList.add (d.getHostName().toLowerCase ());
				}
			} while (q.hasNext());
		}
		
		Collections.sort (domainNamesList);
		
		// Decide if we should allow additional host names and set it as attribute
		boolean allowAddition = false;
		// For example, a site with 3 own names gets no add option, while the administrator always
		// gets one.
		if (siteName.isEmpty() ||			// SuperVisor
			domainNamesList.size() < hostLimit) {	
			allowAddition = true;
		}
		
		// Set various attributes for the JSTL tags
		request.setAttribute ("domainNames", domainNamesList);
		request.setAttribute ("showSiteName", siteName.isEmpty());		// Adminsitrator has "" for site name
		request.setAttribute ("allowAddition", allowAddition);
		request.setAttribute ("totalLimit", hostLimit);
		// For the administrator the site name is empty, so this becomes "." followed by the
		// domain.
		request.setAttribute ("builtinHostName", new StringBuilder(siteName)
			.append(".")
			.append(SkinConfig.getInstance().getHostDomainName())
			.toString());
		
		if (siteName != null && siteName.isEmpty() == false) {
			request.setAttribute("siteName", siteName);
		} else {
			request.setAttribute("siteName", "abc.com");
		}
		
		dispatchToJsp ("HostNamesForSite.jsp");
	}
	
	/* (non-Javadoc)
	 * @see com.velronia.sradef.servlet.base.AbstractPageHandler#handle()
	 */
	@Override
	public boolean handle() {
		String subType = (String) (request.getParameter("st"));
		RegexUtil.showTip (request, "TipHostNameManagment.tip");
		
		// subType indicates sub-operations to be performed:
		// 		(empty)			List all host names for current site
		//		addnew			Add a new host name
		//		removeHost		Remove a host name
		
		if (subType == null || subType.isEmpty ()) {
			// Default
			listHostNames ();
		} else if (subType.equals ("addnew")) {
			String siteName = SiteProfileManager.getInstance().getSiteDirectory(request);
			String newHostName = request.getParameter ("newHostName");
			if (newHostName != null && newHostName.isEmpty () == false) {
				String workingSiteName = null;
				if (siteName != null && siteName.isEmpty () == false) {
					// Has an existing site name, so it is being managed by the end user
					workingSiteName = siteName;
				} else {
					// Got a new site name so it is being managed by the admin
					workingSiteName = request.getParameter ("newSiteName");
				}
				// The limit is enforced here only for a site, and a site at the limit just gets
				// the list again. The administrator adds without a limit, and newSiteName may be
				// null when that parameter is absent.
				if (siteName != null && siteName.isEmpty () == false) {
					try {
						if (countSiteHostNames (siteName) >= hostLimit) {
							listHostNames();
							return true;
						}
					} catch (SQLException e) {
						LoggingFW.log (40000, this, e.getMessage (), e);
						displayInternalServerError();
						return true;
					}
				}
				ExDOMAINS d = new ExDOMAINS(dbConnection);
				d.setTimestamp(new Timestamp (System.currentTimeMillis())); // Default timestamp
				d.setHostName (newHostName);
				d.setSiteName (workingSiteName);
				d.save();
				listHostNames();
			} else {
				listHostNames();
			}
		} else if (subType.equals ("removeHost")) {
			// Remove the specified hostname
			removeHostName ();
		} else {
			displayError("Error", "Invalid sub-type specified for the operation");
		}		
		return true;
	}

	private int countSiteHostNames(String siteName) throws SQLException {
		int hosts = 0;
		// Applies the same suffix rule as the list, so the add check and the add option agree.
		PreparedStatement ps = dbConnection.prepareStatement ("select HOSTNAME from DOMAINS where SITENAME = ?");
		try {
			ps.setString (1, siteName);
			ResultSet rs = ps.executeQuery ();
			while (rs.next ()) {
				String hostName = rs.getString (1);
				if (hostName != null &&
					hostName.toLowerCase ().endsWith (SkinConfig.getInstance().getHostDomainName().toLowerCase ()) == false) {
					hosts++;
				}
			}
		} finally {
			ps.close ();
		}
		return hosts;
	}

	private void removeHostName() {
		String siteName = SiteProfileManager.getInstance().getSiteDirectory(request);
		String hostName = request.getParameter("hname");
		if (hostName == null || hostName.isEmpty()) {
			listHostNames();
			return;
		}
		
		try {
			// A site deletes only the row matching both its name and the host. The administrator
			// deletes every row with that host name, across all sites.
			if (siteName != null && siteName.isEmpty() == false) {
				ExDOMAINS d = new ExDOMAINS(dbConnection);
				if (d.find(siteName, hostName)) {
					d.delete();
				}
			} else {
				ExDOMAINS q = new ExDOMAINS(dbConnection);
				int count = q.countRows(new StringBuilder("HOSTNAME = '")
					.append(hostName.replace("'", "''"))
					.append("'")
					.toString());
				if (count > 0) {
					do {
						ExDOMAINS d = q.next();
						d.delete();
					} while (q.hasNext());
				}
			}
		} catch (SQLException e) {
			// An SQL error is only logged, and the list is shown afterwards anyway.
			LoggingFW.log(40000, this, e.getMessage(), e);
		}
		
		listHostNames();

	}

}
