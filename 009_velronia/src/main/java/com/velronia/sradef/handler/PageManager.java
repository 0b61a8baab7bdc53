package com.velronia.sradef.handler;

import com.velronia.ajaxfe.netutil.RegexUtil;
import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.util.GenericUtils;
import com.velronia.commons.util.TokenList;
import com.velronia.commons.util.regex.RegexMatch;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.sradef.db.ExMAPPING;
import com.velronia.sradef.db.ExSITE;
import com.velronia.sradef.db.ExSITEADMIN;
import com.velronia.sradef.db.CategoryOptions;
import com.velronia.sradef.handler.css.CssHandler;
import com.velronia.sradef.servlet.base.AbstractPageHandler;
import com.velronia.sradef.util.PageRenderer;
import com.velronia.sradef.util.SiteProfileManager;

import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

/**
 * This class handles the creation, modification and deletion of pages
 */
public class PageManager extends AbstractPageHandler {
	/**
	 * Demo sites (type "D") other than the default site may hold at most this many pages. The
	 * new-page form is refused once the count reaches it, so with 9 pages the form still opens and
	 * the 10th can be saved.
	 */
	public static final int MAX_PAGES_DURING_TRIAL = 10;

	/**
	 * Checks if the page being saved contains any links that are not allowed. If so, the list of these links is
	 * displayed on the trial limits page.
	 * 
	 * @return True if the page contains no disallowed links
	 */
	private boolean checkPageLinks() {
	
		// The failure text is HTML: an intro that opens a list, one list item per host added by
		// collectDisallowedLinks, and a closing tag added only on failure.
		StringBuffer sb = new StringBuffer();
		sb.append ("<p>Your page contains following link(s), which are not allowed.<br><br><ul>");
		boolean bFlag = collectDisallowedLinks(sb);
		
		// On failure the trial-limits page has already been dispatched, so callers must return
		// without rendering anything else.
		if (!bFlag) {
			request.setAttribute("failureReason", sb.toString() + " </ul>");
			dispatchToJsp("TrialLimitsReached.jsp");
			return false;
		}

		return true;
	}

	/**
	 * Scans the links and images of the page body for external hosts. Every external host found is appended to the
	 * given StringBuffer as a list item. Only demo sites are checked.
	 * 
	 * @param sb
	 * @return True if no links to external sites were found
	 */
	private boolean collectDisallowedLinks(StringBuffer sb) {

		// Only a non-default site with account type "D" has its body scanned; every other site
		// passes unchecked.
		ExSITE site = SiteProfileManager.getInstance().getSite(request);
		if (site.isDefaultSite()) return true;		// No checks for the root site
		
		if (!"D".equals(site.getAccountType())) {
			return true;
		}

		// The body is read straight from the request, before the save paths strip CSS boundaries.
		String html = request.getParameter("actualBodyText");
		// The lazy [\s\S]*? ends each match at the first '>', so a tag spread over several lines
		// still matches as one opening tag, e.g. "<a href='x'>text</a>" yields "<a href='x'>".
		List links 	= findRegexMatches(html, "<a [\\s\\S]*?>");
		List images = findRegexMatches(html, "<img [\\s\\S]*?>");
		String domain 	= null;

		boolean success = true;
		// Every offending tag is listed, not only the first, so a host used by three tags appears
		// three times.
		for (int i=0; i<links.size(); i++) {
			if ((domain = extractExternalDomain((String)links.get(i))) != null) {
				sb.append ("<li>").append(domain).append ("</li>");
				success = false;
			}
		}

		// Check images in your webpage
		for (int i=0; i<images.size(); i++) {
			if ((domain = extractExternalDomain((String)images.get(i))) != null) {
				sb.append ("<li>").append(domain).append ("</li>");
				success = false;
			}
		}

		return success;
    }

	private String buildParentPageOptions(String siteName, ExMAPPING currentMapping) {
		StringBuffer sb = new StringBuffer();
		// A null mapping (a new page) gives id 0, so the placeholder stays the first option.
		int nCurrentId = currentMapping==null? 0 : currentMapping.getId();		

		String defaultOption = "<option value='0'>---------</option>\r\n";
		// When the edited page has a parent, that parent replaces the placeholder as the first
		// option, which a select shows as chosen by default.
		if (nCurrentId > 0) {		// if editing
			ExMAPPING parentMapping = currentMapping.getParent();
			if (parentMapping != null)
				defaultOption = "<option value='" + parentMapping.getId().toString() + "'>" + parentMapping.getShortSubject() + "</option>\r\n";
		}
		sb.append (defaultOption);

		fillPageOptions (siteName, sb, nCurrentId, 1, true);
		
		return sb.toString();
	}

	/**
	 * Applies the given regular expression pattern and placed all matching groups in a List and returns it.
	 * 
	 * @param srcString
	 * @param pattern
	 * @return
	 */
	private static List findRegexMatches (String srcString, String pattern) {
		List returnVal = new ArrayList(10);
		List tmpVector = new ArrayList(20);
		
		// Only the first count entries of tmpVector are read as matches.
		int count = RegexUtil.findAllMatches(srcString, pattern, tmpVector);
		RegexMatch matchResult;
		for (int i=0; i<count; i++) {
			matchResult = (RegexMatch)tmpVector.get(i);
			// A match whose text lookup throws NullPointerException is dropped instead of ending
			// the scan.
			try {
				returnVal.add(matchResult.getText());
			} catch (NullPointerException e) {
				// do nothing
			}
		}
		
		return returnVal;
	}

	/**
	 * Returns a short name that can uniquely identify the page. Note that the short name also must not conflict with
	 * any other short names in the DB. Therefore, the following logic will be implemented
	 * 
	 * <p>
	 * 1. If shortName is provided, then use it. Otherwise the provided subject will be normalized and used in this regard.
	 * 2. If the short name is an integer, append an underscore before returning it. 
	 * 3. If the token formed from shortName is already used by someother page, append a digit to it for uniqueness.
	 * 
	 * @param shortName
	 * @param subject
	 * @return
	 */
	private String generateShortName (String shortName, String subject, String siteName) {
		// Bounds the uniqueness probe: the bare name and suffixes 1 to 9999 are tried. If all are
		// taken, an error is logged and the bare name is returned.
		final int MAX_TRIES	 = 10000;

		if (shortName == null) shortName = "";
		shortName = GenericUtils.collapseWhitespace (shortName, true);

		if (shortName.length() == 0) {
			subject = GenericUtils.normalize(subject);

			TokenList tokenizer = new TokenList(subject, " ");
			StringBuffer sb = new StringBuffer();
			int count = 0;

			// Only words longer than three characters are used, at most three of them, joined
			// without spaces. E.g. "How to bake fresh bread at home" gives "bakefreshbread" if
			// normalize leaves those words unchanged. A one-word subject skips the loop.
			if (tokenizer.size() > 1) {			// We need to create short name
				for (int i=0; i<tokenizer.size(); i++) {
					if (tokenizer.getToken(i).length() > 3) {
						count++;
						sb.append(tokenizer.getToken(i));
					}
					
					if (count > 2) break;		// short name is built from at most three words
				}
			}
			// With fewer than two long words, including any one-word subject, the whole normalized
			// subject becomes the name.
			if (count < 2) {		// fewer than 2 long words found in the subject, make subject itself a short-name.
				shortName = GenericUtils.collapseWhitespace(subject, true);
			} else {
				shortName = sb.toString();
			}
		}
		
		// Falls back to "page" when neither the given name nor the subject yields any text.
		if (shortName == null || shortName.isEmpty()) shortName = "page";
		// A purely numeric name gets a trailing underscore, e.g. "404" becomes "404_", and
		// collisions then give "404_1", "404_2".
		if (GenericUtils.isInteger(shortName)) {
			shortName += "_";
		}
		
		// Probes in order "name", "name1", "name2" and returns the first not used on this site. If
		// "contact" and "contact1" exist, "contact2" is returned.
		String token = shortName;
		int enclosed = 1;

		do {
			ExMAPPING rexMapping = new ExMAPPING(dbConnection);
			try {
				if (!rexMapping.findByShortName(token, siteName)) return token;	// Found a unique token
				token = shortName + enclosed;
			} catch (SQLException e) {
				LoggingFW.log(LoggingFW.ERROR, this, e.getMessage(),e);
				continue;
			}
		} while (++enclosed <= MAX_TRIES);
		
		LoggingFW.log(LoggingFW.ERROR, this, "Narrowly avoided an infinite loop.", new Throwable());
		return shortName;
    }

	/**
	 * Displays the form for a new page
	 * 
	 * @param siteName
	 * @return
	 */
	private boolean displayPageForm(String siteName) {
		CategoryOptions ptc = new CategoryOptions(dbConnection);
		request.setAttribute ("categoryOptions", ptc.buildRootOptions(siteName));
		request.setAttribute ("parentPagesOptions", buildParentPageOptions(siteName, null));
		if (request.getParameter("shortName") != null) {
			request.setAttribute("shortName", request.getParameter("shortName"));
		}

		String content = GenericUtils.escapeHtml(SiteProfileManager.getInstance().getDefaultBody(siteName));
		request.setAttribute("content"	, content);
		request.setAttribute("siteName"	, siteName);
		request.setAttribute("subject"	, "Page title");
		dispatchToJsp("CreateNewPage.jsp");
		return true;
	}

	@Override
	public boolean handle() {

		String pType 	= request.getParameter("pType");
		String siteName	= SiteProfileManager.getInstance().getSiteDirectory(request);

		// Display new page form
		if (pType == null) {
			// Demo sites cannot have more pages than allowed during the trial
			ExSITE site = SiteProfileManager.getInstance().getSite(request);
			// Same trial rule as collectDisallowedLinks. The page count is checked when the empty
			// form is requested.
			if (!site.isDefaultSite() && "D".equals(site.getAccountType())) {
				int nCount = site.countMappings(dbConnection);
				if (nCount >= MAX_PAGES_DURING_TRIAL) {
					dispatchToJsp("TrialLimitsReached.jsp");
					return true;
				}
			}
			
			return displayPageForm(siteName);
		}

		if (pType.equals("newSave")) {
			String subject 		= request.getParameter ("txt_subject");
			String description 	= request.getParameter ("txt_metaDescription");
			String keywords 	= request.getParameter ("txt_metaKeywords"	);
			String body 		= request.getParameter ("actualBodyText"	);
			String categoryId	= request.getParameter ("sel_category"		);
			String shortName 	= request.getParameter ("shortName"			);
			int    parentId		= 0;
			
			// A missing or non-numeric parentId leaves 0, the value of the blank "---------"
			// option.
			if (GenericUtils.isInteger(request.getParameter ("parentId")))
				parentId = Integer.parseInt( request.getParameter ("parentId") );

			// Validate user input
			if (!validatePageForm (subject, shortName, siteName, null)) {
				saveLastSelectedTab();
				return true;
			}
			if (!checkPageLinks()) {
				saveLastSelectedTab();
				return true;
			}

			// If css editor was used, strip css boundaries
			if (request.getParameter("lastSelectedTab").equals("0"))
				body = CssHandler.stripCssBoundaries(body);

			// The unique name is generated only after validation passes, so rejected forms cause
			// no lookups.
			shortName = generateShortName(shortName, subject, siteName);
			int newPageId = saveNewPage(dbConnection, siteName, subject, description, keywords, body, categoryId, shortName, parentId);
			// saveNewPage returns -1 when the insert fails. The body is kept in the session under
			// LastPageContent so the typed text is retained.
			if (newPageId > 0) {
				request.setAttribute("pageId", String.valueOf (newPageId));
				worker.forward("viewPage", request, response);
				
			} else {
				request.setAttribute("message", "Unable to create content folder");
				request.getSession().setAttribute("LastPageContent", body);
				request.setAttribute("siteName", siteName);
			}
			
			saveLastSelectedTab();
			return true;
		}

		if (pType.equals("existingSave")) {
			// subject, keywords, description, body, sel_category, pageId
			String subject		= request.getParameter("txt_subject");
			String pageId		= request.getParameter ("pageId"		);
			String shortName 	= request.getParameter ("shortName"	);

			int nPageId = 0;
			try {
				nPageId= Integer.parseInt(pageId);
			} catch (NumberFormatException e) {
				displayError("Unable to save", "Invalid page id provided");
				saveLastSelectedTab();
				return true;
			}

			// Make sure the page contains no disallowed links
			if (!checkPageLinks()) {
				saveLastSelectedTab();
				return true;
			}

			// Find the page in the DB for updation
			ExMAPPING mapping = new ExMAPPING (dbConnection);
			try {
				if (!mapping.loadById(new Integer(nPageId))) {
					displayError("Unable to save", "Invalid page id provided");
					saveLastSelectedTab();
					return true;
				}
			} catch (SQLException e) {
				displayInternalServerError();
				saveLastSelectedTab();
				return true;
			}

			// The page must belong to the current site
			if (StaticConfig.getInstance().isHostBased() && !SiteProfileManager.getInstance().isImageSite(request)) {
				String siteNameFromMapping = mapping.getSitename();
				boolean bOwnSite = (siteName == null || siteName.length() == 0)
						? (siteNameFromMapping == null || siteNameFromMapping.length() == 0)
						: siteName.equals(siteNameFromMapping);
				if (!bOwnSite) {
					displayError("Unable to save", "No page found for the given site");
					saveLastSelectedTab();
					return true;
				}
			}

			if (!validatePageForm (subject, shortName, siteName, mapping)) {
				saveLastSelectedTab();
				return true;
			}
			
			int nParentId = 0;
			if (GenericUtils.isInteger(request.getParameter("parentId")))
				nParentId = Integer.parseInt (request.getParameter("parentId"));

			try {
				String body;
				mapping.setDescription	( request.getParameter("txt_metaDescription")			);
				mapping.setKeyword		( request.getParameter("txt_metaKeywords")				);
				mapping.setSubject		( subject	 											);
				// The name is regenerated only when it differs from the stored one, so
				// resubmitting an unchanged name does not pick up a suffix for colliding with the
				// page itself.
				if (!mapping.getShortname().equals(shortName)) {
					shortName = generateShortName(shortName, subject, siteName);
					mapping.setShortname	( shortName												);
				}

				mapping.setCatid	( Integer.parseInt (request.getParameter("sel_category")));
				mapping.setLastmodified	( new Timestamp(System.currentTimeMillis()) 			);
				mapping.setParentid		( new Integer(nParentId)								);
				// The site name is stored only in host-based mode, and an empty one is stored as
				// null, the same rule as saveNewPage.
				if (StaticConfig.getInstance().isHostBased()) {
					if (siteName == null || siteName.length() == 0) {
						mapping.setSitename(null);
					} else {
						mapping.setSitename	( siteName );
					}
				} else {
					mapping.setSitename	( null );
				}
				
				// A false from updateRow is turned into SQLException to share the logged error
				// path. The body file is written only after the row update succeeds.
				if (!mapping.updateRow()) throw new SQLException("Unable to update page " + nPageId);
				body = request.getParameter("actualBodyText");

				// If css editor was used, strip css boundaries
				if (request.getParameter("lastSelectedTab").equals("0"))
					body = CssHandler.stripCssBoundaries(body);

				// Update content folder
				PageRenderer renderer = new PageRenderer();
				renderer.saveWithBackup(nPageId, body, siteName);

				request.setAttribute("pageId", pageId);
				worker.forward("viewPage", request, response);

			} catch (SQLException e) {
				LoggingFW.log(LoggingFW.ERROR, this, "Error occured while retrieving page details for id" + nPageId, e);
				displayError("Unable to save", "Internal server error. Refer to log files for details.");
			}
			
			saveLastSelectedTab();
			return true;
		}

		if (pType.equals("modify")) {
			String pageId	 = request.getParameter ("pageId" ); 
			int nPageId = 0;
			try {
				nPageId= Integer.parseInt(pageId);
			} catch (NumberFormatException e) {
				displayError("Unable to save", "Invalid page id provided");
				return true;
			}

			// Find the page in the DB for updation
			ExMAPPING mapping = new ExMAPPING (dbConnection);
			try {
				mapping.loadById(new Integer(nPageId));
			} catch (NumberFormatException e) {
				LoggingFW.log(LoggingFW.ERROR, this, "Invalid PAge ID found", e);
				return true;
			} catch (SQLException e) {
				// If we have not found the page, there is no point going any further
				LoggingFW.log(LoggingFW.ERROR, this, "Error occured while retrieving page details for id" + nPageId, e);
				return true;
			}
			
			PageRenderer renderer = new PageRenderer();
			
			// Determine the last tab selected vs. preference
			String lastSelectedTab = AppConfig.getInstance().getStringValue("lastSelectedTab");
			ExSITEADMIN adminUser;
			
			// When the logged-in admin has preferences, they override the application-wide tab:
			// formatted editor gives "0", otherwise "1".
			if ((adminUser=(ExSITEADMIN)request.getSession().getAttribute("AdminUser")) != null) {
				if (adminUser.getPreferences() != null) {
					lastSelectedTab = adminUser.getPreferences().isFormattedEditor()? "0" : "1";
				}
			}
			
			request.setAttribute("id"		 , String.valueOf(nPageId) );
			request.setAttribute("subject"	 , mapping.getSubject	() );
			request.setAttribute("keywords" 	 , mapping.getKeyword	() );
			request.setAttribute("description", mapping.getDescription() );
			request.setAttribute("shortName"	 , mapping.getShortname	() );
			request.setAttribute("lastSelectedTab", lastSelectedTab );

			String content = renderer.renderMapping(dbConnection, mapping, false, request, null);
			// Convert to HTML entities
			content = GenericUtils.escapeHtml(content);
			request.setAttribute("content"	, content);
			request.setAttribute("siteName"	, siteName);
			
			CategoryOptions ptc = new CategoryOptions(dbConnection);
			request.setAttribute ("categoryOptions", ptc.buildOptions(mapping.getCatid().intValue(), siteName));
			request.setAttribute ("parentPagesOptions", buildParentPageOptions(siteName, mapping));

			dispatchToJsp("CreateNewPage.jsp");
			return true;
		}

		if (pType.equals("remove")) {
			String pageId = request.getParameter("pageId");
			if (pageId == null || pageId.length() == 0)
				displayError("Incomplete request", "Your request was incomplete. Please try again.");
			else {
				String question = "This will permanently delete the page. You are sure?";
				// This step only asks for confirmation; the "yes" link carries the same pageId to
				// "removec", which does the deletion.
				String answer  = StaticConfig.getInstance().getControllerPath() + "?operation=pageManager&pType=removec&pageId=" + pageId;
				String cancel = StaticConfig.getInstance().getControllerPath() + "?operation=cms";
				askQuestion (question, answer, cancel);
			}
			return true;
		}

		if (pType.equals("removec")) {
			String pageId = request.getParameter("pageId");
			// Only null is rejected here. An empty or non-numeric id fails in new Integer and is
			// reported by the NumberFormatException branch.
			if (pageId == null) {		// of coures, pageId cannot be blank
				displayError("Error", "Requested page id is invalid");
				return true;
			}

			ExMAPPING map = new ExMAPPING (dbConnection);
			PageRenderer renderer = new PageRenderer();
			try {
				if (map.loadById(new Integer(pageId))) {
					boolean bProceed = true;
					// In host-based mode, outside the image site, a page may be deleted only from
					// its own site.
					if (StaticConfig.getInstance().isHostBased()) {
						if (!SiteProfileManager.getInstance().isImageSite(request)) {
							String siteNameFromMapping = map.getSitename();
							bProceed = siteName.equals(siteNameFromMapping);
						}
					}
					
					if (bProceed) {
						// The content file is removed before the row. File.delete reports failure
						// by returning false, which is not checked, so a missing file does not
						// stop the row deletion.
						String fileName = renderer.profileDirectory(siteName) + pageId + ".txt";
						File f = new File(fileName);
						f.delete();
						map.deleteRow();
						worker.forward("cms", request, response);
					} else {
						displayError("Error", "No page found for the given site");
					}
					
				} else {
					displayError("Error", "Page not found");
				}
			} catch (NumberFormatException e) {
				displayError("Error", "Requested page id is not valid");
			} catch (SQLException e) {
				LoggingFW.log(LoggingFW.ERROR, this, e.getMessage(), e);
				displayInternalServerError();
			}
		} else {
			// Any unrecognised pType ends here, since every earlier branch returns.
			displayInternalServerError();
		}
		
		return true;
	}

	/**
	 * Records the chosen editor tab in the admin's preferences when available. Otherwise it goes
	 * to the application-wide config, except the value "-1", which is not stored.
	 */
	private void saveLastSelectedTab() {
		String lastSelectedTab = request.getParameter("lastSelectedTab");
		ExSITEADMIN adminUser = (ExSITEADMIN)request.getSession().getAttribute("AdminUser");
		if (lastSelectedTab != null && adminUser != null && adminUser.getPreferences() != null) {
			// "0" is stored as the formatted editor; any other value as not formatted.
			adminUser.getPreferences().setFormattedEditor((lastSelectedTab.equals("0")? true : false), dbConnection, adminUser.getSaid());
		} else if (lastSelectedTab != null && !lastSelectedTab.equals("-1")) {
			try {
				AppConfig.getInstance().setConfigValue("lastSelectedTab", lastSelectedTab);
			} catch (InvalidInputException e) {
				LoggingFW.log(LoggingFW.ERROR, this, e.getMessage(), e);
			}
		}
	}

	/**
	 * Inserts the row first because the content file is keyed by the new page id. Returns that id,
	 * or -1 when the insert fails, in which case no file is written.
	 */
	public static int saveNewPage(Connection conn, String siteName, String subject, String description, String keywords, String body, String categoryId, String shortName,
			int parentId) {
		ExMAPPING mapping = new ExMAPPING(conn);
		mapping.setSubject(subject);
		mapping.setKeyword(keywords);
		mapping.setDescription(description);
		mapping.setCatid(new Integer(categoryId));
		mapping.setShortname(shortName);
		mapping.setParentid(new Integer(parentId));
		
		if (StaticConfig.getInstance().isHostBased()) {
			if (siteName == null || siteName.length() == 0) {
				mapping.setSitename(null);
			} else {
				mapping.setSitename( siteName );
			}
		} else {
			mapping.setSitename(null);
		}

		if (mapping.insertRow()) {
			int pageId = mapping.getId();
			PageRenderer renderer = new PageRenderer();
			renderer.saveWithBackup(pageId, body, siteName);
			
			return pageId;
		}
		
		return -1;
	}
	
	/**
	 * Validates the page form when the user clicks on the save button within the form. If any error is found, the
	 * request attributes are populated, the form is displayed again and false is returned.
	 * 
	 * @param subject
	 * @param shortName
	 * @param mapping
	 * @return True if no errors found. False otherwise
	 */
	private boolean validatePageForm (String subject, String shortName, String siteName, ExMAPPING mapping) {
		// Only subject and body are checked; the other fields are read just to refill the form.
		String description 	= request.getParameter ("txt_metaDescription");
		String keywords 	= request.getParameter ("txt_metaKeywords"	);
		String body 		= request.getParameter ("actualBodyText"	);
		String categoryId	= request.getParameter ("sel_category"		);
		String pageId	 	= request.getParameter ("pageId"			);
		
		// A subject of only whitespace counts as blank; the body below follows the same rule.
		if (subject == null || subject.trim().length() == 0) {
			populateRequestAttributes(subject, shortName, description, keywords, body, categoryId, pageId, siteName, mapping);
			request.setAttribute("message", "<h2>Error</h2>Subject of the page is a mandatory field and cannot be left blank.");
			dispatchToJsp("CreateNewPage.jsp");
			return false;
		}
	
		if (body == null || body.trim().length() == 0) {
			populateRequestAttributes(subject, shortName, description, keywords, body, categoryId, pageId, siteName, mapping);
			request.setAttribute("message", "<h2>Error</h2>Page body is empty. Please type some body for this page.");
			dispatchToJsp("CreateNewPage.jsp");
			return false;
		}

		return true;
	}

	/**
	 * Returns the host of the given link if it points to an external site
	 * 
	 * @param url
	 * @return The external host, or null if the link is not external
	 */
	private static String extractExternalDomain(String url) {

		if (url == null || url.isEmpty()) return null;
		
		String tmpString = url.toLowerCase();

		if (tmpString.indexOf("http://") == -1 && tmpString.indexOf("https://") == -1){
			return null;
		}

		String pattern = "http[s]?://[^(\\s|/):\"'?#]*";		// Extract host name from the link text
		
		// Check host
		String host = RegexUtil.extractRegexMatch(tmpString, pattern);
		// endsWith means any subdomain of these hosts is treated as internal too.
		if (	host.endsWith("webhost.example")	||
				host.endsWith("w3.org"			) 	||
				host.endsWith("localhost"))		{
			return null;
		}
		
		return host;
	}

	/**
	 * As part of the validation process, if there are any errors in the form, then the form must be redisplayed. This
	 * method poulates the form with already entered values.
	 * 
	 * @param	subject
	 * @param	shortName
	 * @param 	description
	 * @param 	keywords
	 * @param 	body
	 * @param 	categoryId
	 * @param 	pageId,
	 * @param 	siteName
	 */
	private void populateRequestAttributes (String subject, String shortName, String description, String keywords, String body, String categoryId, String pageId, String siteName, ExMAPPING mapping) {
		
		request.setAttribute("id"			, pageId	);
		request.setAttribute("subject"		, subject	);
		request.setAttribute("keywords"	 	, keywords 	);
		request.setAttribute("description"	, description);
		request.setAttribute("shortName"	, shortName	);

		// The body goes into the session as LastPageContent, the same key used when an insert
		// fails, rather than into a request attribute.
		request.getSession().setAttribute("LastPageContent", body	);
		request.setAttribute("siteName"		, siteName				);
		
		CategoryOptions ptc = new CategoryOptions(dbConnection);
		// sel_category must parse as an int for the form to be redisplayed.
		request.setAttribute ("categoryOptions", ptc.buildOptions(Integer.parseInt(categoryId), siteName));
		request.setAttribute ("parentPagesOptions", buildParentPageOptions(siteName, mapping));
	}
	

}
