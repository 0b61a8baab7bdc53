package com.velronia.sradef.handler;

import com.velronia.commons.util.GenericUtils;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.regex.RegexMatch;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.sradef.db.ExCATEGORY;
import com.velronia.sradef.db.ExMAPPING;
import com.velronia.sradef.servlet.base.AbstractPageHandler;
import com.velronia.sradef.apps.CustomAppRegistry;
import com.velronia.sradef.util.PageRenderer;
import com.velronia.sradef.util.SiteProfileManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletResponse;

public class ViewPage extends AbstractPageHandler {

	

	/** Handle display of dynamic page
	 * 
	 * This method adds the following attributes
	 * 
	 * 	- pageTitle:		Page title
	 * 	- metaDescription:	Page's meta description
	 * 	- metaKeywords:		Page's meta keywords
	 * 	- currentPageId:	Page ID of the rendered content
	 * 	- currentPageShortName:	Page Short Name of the rendered content 
	 * 
	 */ 

	// id = ID or Short Name of a page provided as URL parameter
	@Override
	public boolean handle() {

		String displayHtml = null;
		// The pageId request attribute takes precedence over the id parameter, and Home is used
		// when neither is set.
		String pid = (String) request.getAttribute("pageId");
		String siteDirectory = SiteProfileManager.getInstance().getSiteDirectory(request);
		String currentSite = siteDirectory;

		// Either fetchFromRootSite or tipPage makes the mapping lookup use the root site, named ""
		// here; the category lookup below still uses siteDirectory.
		int fetchFromRootSiteInstead = request.getAttribute("fetchFromRootSite") != null ? 1 : 0;
		fetchFromRootSiteInstead = request.getAttribute("tipPage") == null ? fetchFromRootSiteInstead : 1;
		currentSite = fetchFromRootSiteInstead == 1 ? "" : currentSite;

		String ctrlrPath = StaticConfig.getInstance().getControllerPath();

		if( pid == null ) pid = request.getParameter("id");
		if( pid == null )	pid = "Home";		// default to home page

		if( LoggingFW.isDebugEnabled(this)){
			LoggingFW.log( LoggingFW.DEBUG , this, new StringBuilder("Current site name: ").append(currentSite)
					.append(" and ID = ").append(pid).toString() );
		}

		PageRenderer pr;

		ExMAPPING mapp = ( pr = new PageRenderer()).findMapping(dbConnection, pid, currentSite );
		if( mapp == null || (mapp != null && mapp.getAccesskey() == null || mapp.getAccesskey().trim().isEmpty())){

			// go ahead

		} else { // the page is protected; make sure accessKey is present

			// A protected page shows PageAccessKey.jsp until its key arrives in accessKey or is
			// already among the comma-separated keys in the session.
			String akey = request.getParameter("accessKey");
			String akeyInSession = (String)request.getSession().getAttribute("accessKeysInSession");
			if( akey == null ){

				if( akeyInSession == null ){

					request.setAttribute("pageId", mapp.getId());
					dispatchToJsp("PageAccessKey.jsp");
					return true;

				} else { // check if this key matches with that one

					List akeysList = GenericUtils.parseCommaSeparated(akeyInSession); 
					if( akeysList.contains( mapp.getAccesskey()) ){

						// go ahead 

					} else { // step in allow user to key in the key :-)

						request.setAttribute("pageId", mapp.getId());
						dispatchToJsp("PageAccessKey.jsp");
						return true;
						
					}

				}

			} else {

				// A correct key is appended to the session list, so each page's key is needed only
				// once per session.
				if( mapp.getAccesskey().equals(akey) ){

					// save the key in session and go ahead

					if( akeyInSession == null ){
						request.getSession().setAttribute("accessKeysInSession", akey);
					} else {
						request.getSession().setAttribute("accessKeysInSession", new StringBuilder(akeyInSession).append(",").append( akey ).toString() );
					}


				} else {

					request.setAttribute("errorMessage", "Invalid access key. Please try again.");
					request.setAttribute("pageId", mapp.getId());
					dispatchToJsp("PageAccessKey.jsp");
					return true;
					
				}

			}

		}

		// With no mapping, a non-empty category is shown first, then a create-page prompt for
		// permitted users, otherwise a 404.
		if( mapp == null ){ // no mapping found; check if a category with this name exists

			ExCATEGORY mainCategory;
			if( ( mainCategory = pr.findCategory(dbConnection, pid, siteDirectory) ) != null ){
				if( (displayHtml = ( pr = new PageRenderer()).buildCategoryHtml(dbConnection, mainCategory, pid, siteDirectory) )!= null
						&& displayHtml.length() > 0 ){
					request.setAttribute("pageUrls", displayHtml);
					dispatchToJsp("DisplayCategory.jsp");
					return true;
				}
			}

			boolean mayExist = false;
			// On host-based setups, image sites need access bit 0x10 and other sites bit 2;
			// otherwise any access level above zero is enough.
			if( StaticConfig.getInstance().isHostBased()){
				if( worker.getAccessLevel() > 0 ){

					if( SiteProfileManager.getInstance().isImageSite(request)){ // Currently an Image Hosting site
						if( (worker.getAccessLevel() & 0x10 ) == 16 ){
							mayExist = true;
						}
					} else {
						if( (worker.getAccessLevel() & 2 ) == 2 ){
							mayExist = true;
						}
					}

				}
			} else {
				if( worker.getAccessLevel() > 0 ){
					mayExist = true;
				}
			}

			if( mayExist ){

				String shn = pid;
				boolean askCreate = true;
				// Numeric ids are taken as page IDs, so they get a 404 rather than a create
				// prompt.
				if( GenericUtils.isInteger(pid)){ // if a page id was given
					askCreate = false; // don't ask him to create it
				}

				if( askCreate ){
					askQuestion("This page does not exist. Would you like to create it?", new StringBuilder(String.valueOf(ctrlrPath)).append("?operation=pageManager&shortName=").append(shn).toString(),
							new StringBuilder(String.valueOf(ctrlrPath)).append("?operation=cms").toString());

					return true;
				}

			}

			try {
				response.sendError(HttpServletResponse.SC_NOT_FOUND);
			} catch (IOException e) {
				LoggingFW.log(LoggingFW.ERROR, this, e.getMessage(), e);
			}
			return true;

		}

		LoggingFW.log( LoggingFW.DEBUG , this, "Mapping ID: " + mapp.getId().toString());
		request.setAttribute("pageTitle", mapp.getSubject());
		request.setAttribute("metaDescription", mapp.getDescription());
		request.setAttribute("metaKeywords", mapp.getKeyword());
		request.setAttribute("currentPageId", mapp.getId().toString());
		request.setAttribute("currentPageShortName", mapp.getShortname());

		String lversionS = request.getParameter("lversion");
		String raw = pr.renderMapping( dbConnection, mapp, true, request, lversionS );
		if( raw == null ){
			raw = "Page could not be found";            	

		}

		// Resolve request generic tags
		displayHtml = CustomAppRegistry.getInstance().resolveRequest( dbConnection, mapp.getId().intValue(), 
				mapp.getId().intValue(), mapp.getCreatedon().getTime(), mapp.getLastmodified().getTime(),
				raw, currentSite, request );
		// Pages fetched from the root site get their .htm links rewritten.
		if( fetchFromRootSiteInstead == 1 ){ displayHtml = rewriteHtmlLinks( displayHtml ); }
		request.setAttribute("pageContents", displayHtml );

		// tipPage takes precedence over hideHeaderFooter.
		if( request.getAttribute("tipPage") != null ){
			dispatchToJsp("TipPage.jsp");
		} else {
			if( request.getAttribute("hideHeaderFooter") == null ){
				dispatchToJsp("DynamicPage.jsp");        				
			} else {
				dispatchToJsp("DynamicPageWithoutHeaderFooter.jsp");        				
			}
		}

		return true;

	}

	/**
	 * Changes the ending of each href to a word-character .htm name into .hlp, so href="faq.htm
	 * becomes href="faq.hlp; the length stays the same, so later match offsets stay valid.
	 */
	private static String rewriteHtmlLinks( String raw ){

		String regex = "href=['\"][\\w]*\\.htm";
		List matches = new ArrayList();
		if( com.velronia.ajaxfe.netutil.RegexUtil.findMatches( raw, regex, matches) == 0)
			return raw;

		// turn the "tm" ending of each matched link into "lp"
		StringBuffer sb = new StringBuffer(raw);
		for( int i=0; i<matches.size(); i++ ){
			int offset = ((RegexMatch)matches.get(i)).getEnd();
			sb.setCharAt(offset-1, 'p');
			sb.setCharAt(offset-2, 'l');
		}

		return sb.toString();

	}

}
