/*
 * Shows and saves a page's meta keywords, description and access key. With no "st" it finds the
 * page mapping for "id" in the current site directory, builds an option list of the site's
 * existing access keys, and dispatches the form. With st="save" it writes the submitted values to
 * the mapping row and forwards to "viewPage". Other st values do nothing.
 */
package com.velronia.sradef.handler;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.db.AccessKeyList;
import com.velronia.sradef.db.ExMAPPING;
import com.velronia.sradef.servlet.base.AbstractPageHandler;
import com.velronia.sradef.util.PageRenderer;
import com.velronia.sradef.util.SiteProfileManager;

import java.sql.SQLException;
import java.util.List;

public class AdvancedPageOptions extends AbstractPageHandler {
	/**
	 * Replaces the five HTML-special characters so a key cannot end the value attribute or open a
	 * tag: a"b becomes a&quot;b.
	 */
	private static String escapeHtml(String s) {
		StringBuilder out = new StringBuilder(s.length() + 16);
		for (int i = 0; i < s.length(); i++) {
			char ch = s.charAt(i);
			switch (ch) {
			case '&': out.append("&amp;"); break;
			case '<': out.append("&lt;"); break;
			case '>': out.append("&gt;"); break;
			case '"': out.append("&quot;"); break;
			case '\'': out.append("&#39;"); break;
			default: out.append(ch);
			}
		}
		return out.toString();
	}

	@Override
	public boolean handle() {

		String pageId = request.getParameter("id");
		String st = request.getParameter("st");
		if (st == null) {
			String pgId = pageId;
			AdvancedPageOptions c = this;
			if (pgId == null) {
				c.displayError("Missing parameter", "A required parameter is missing from your request");
				return true;
			}
			PageRenderer render = new PageRenderer();
			String siteroot = SiteProfileManager.getInstance().getSiteDirectory(c.request);
			// The mapping is null when the id matches no page in this site directory.
			ExMAPPING mapping = render.findMapping(c.dbConnection, pgId, siteroot);
			if (mapping == null) {
				c.displayError("Missing parameter", "A required parameter is missing or is incorrect from your request");
				return true;
			}

			mapping.getAccesskey();

			c = this;
			AccessKeyList akList = new AccessKeyList(c.dbConnection);
			siteroot = SiteProfileManager.getInstance().getSiteDirectory(c.request);
			// The select list is built only when keys exist; null entries are skipped, and the
			// empty first option lets the user choose none.
			List<String> keys = akList.getKeys(siteroot);
			if (keys != null && keys.size() != 0) {
				StringBuffer b = new StringBuffer(512);
				b.append("<option value=\"\">----- Select existing keys -----</option>\r\n");
				for (int index = 0; index < keys.size(); index++) {
					if (keys.get(index) != null) {
						String key = escapeHtml(keys.get(index));
						b.append("<option value=\"").append(key).append("\">").append(key).append("</option>\r\n");
					}
				}
				c.request.setAttribute("existingKeys", b.toString());
			}
			// Prefills the form with the page's current values.
			request.setAttribute("shortName", mapping.getShortname());
			request.setAttribute("keywords", mapping.getKeyword());
			request.setAttribute("description", mapping.getDescription());
			request.setAttribute("accessKey", mapping.getAccesskey());
			dispatchToJsp("AdvancedPageOptionsForm.jsp");
		} else if (st.equals("save")) {
			String pgId = pageId;
			AdvancedPageOptions c = this;
			if (pgId == null) {
				c.displayError("Missing parameter", "A required parameter is missing from your request");
				return true;
			}
			PageRenderer render = new PageRenderer();
			String siteroot = SiteProfileManager.getInstance().getSiteDirectory(c.request);
			ExMAPPING mapping = render.findMapping(c.dbConnection, pgId, siteroot);
			if (mapping == null) {
				c.displayError("Missing parameter", "A required parameter is missing or is incorrect from your request");
				return true;
			}

			// Submitted values are written to the mapping without checks.
			String keywords = c.request.getParameter("metaKeywords");
			String description = c.request.getParameter("metaDescription");
			String accessKey = c.request.getParameter("accessKey");

			mapping.setKeyword(keywords);
			mapping.setDescription(description);
			mapping.setAccesskey(accessKey);

			try {
				// A false result is turned into an SQLException so both failure kinds are logged
				// and answered with an error page.
				if (!mapping.updateRow()) throw new SQLException("Unable to update page " + pageId);
				request.setAttribute("pageId", pageId);
				// On success the page id is passed to the "viewPage" handler.
				worker.forward("viewPage", request, response);
			} catch (SQLException e) {
				LoggingFW.log(LoggingFW.ERROR, c, e.getMessage(), e);
				c.displayInternalServerError();
			}
		}
		return true;
	}
}
