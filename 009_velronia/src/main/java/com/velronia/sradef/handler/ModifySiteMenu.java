/*
 * Lets a site administrator edit the link menus embedded in a site's header and footer files. On
 * first entry, or when no "sb" operation is given, the menus declared by "Menu=" lines in the
 * template metadata are located between their named start and end comment markers, their anchors
 * are parsed into link items, and the list is kept in the session under "Menus". Later requests
 * with an "sb" operation look up one menu in that session list by name and change its items.
 * saveMenus then rebuilds each menu's HTML and splices it back between its markers, and the
 * configure page is shown again. Every edit reads the session list, so loadMenusFromTemplate must
 * have run earlier in the same session.
 */
package com.velronia.sradef.handler;

import com.velronia.ajaxfe.netutil.RegexUtil;
import com.velronia.commons.util.TokenList;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.regex.RegexMatch;
import com.velronia.sradef.servlet.base.AbstractPageHandler;
import com.velronia.sradef.site.LinkParser;
import com.velronia.sradef.site.MenuItem;
import com.velronia.sradef.util.SiteProfileManager;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ModifySiteMenu extends AbstractPageHandler {

	/**
	 * The literal text "MenuName" is replaced by a menu's name to form its opening marker, so a
	 * menu named Top is bounded by <!--Menu_Start_Top-->.
	 */
	public static final String MENU_START_STRING ="<!--Menu_Start_MenuName-->";
	public static final String MENU_END_STRING ="<!--Menu_End_MenuName-->";
	public static final String MENU_SEPERATOR_STRING ="_SEPERATOR_";
	/**
	 * Set at the start of handle from the request's site directory; loadMenus,
	 * loadMenusFromTemplate and saveMenus read it, so they rely on handle having run first in the
	 * same request.
	 */
	private String siteName = "";
	
	/**
	 * Fills "existingPageOptions" with a blank option followed by the options from
	 * fillPageOptions, then shows the add form; the edit operation sets mId, menuText and menuLink
	 * before calling this, so the same form opens prefilled.
	 */
	private void showAddForm() {
		StringBuffer   sb       = new StringBuffer();
		String         siteName = SiteProfileManager.getInstance().getSiteDirectory (request);
		
		sb.append("<option value=\"\">-------------------</option>\r\n");
		fillPageOptions (siteName, sb, 0, 3, true);
		
		request.setAttribute("existingPageOptions", sb.toString());
		dispatchToJsp ("AddSiteMenu.jsp");
	}
	
	/**
	 * Every operation that succeeds ends here, with the HTML preview switched on.
	 */
	private void showConfigureForm() {
		request.setAttribute("showHtmlPreview", "true" );
		dispatchToJsp ("ConfigureSiteMenu.jsp");
	}	
	
	/**
	 * Builds the closing marker the same way menuStartTag builds the opening one, for example
	 * <!--Menu_End_Top--> for Top.
	 */
	private static String menuEndTag (String menuName) {
		return MENU_END_STRING.replaceAll ("MenuName", menuName);
	}
	
	/**
	 * Renders a menu's items back to HTML. Returns "" when the menu has no item list, and null
	 * when a non-empty wrapper template lacks <!--ACTUAL_MENU--> (indexOf gives -1 and substring
	 * throws); saveMenus skips any menu that comes back null.
	 */
	private String buildMenuHtml (MenuItem menu) {
		List<LinkParser>   menuItems  = menu.getChildren();

		if (null == menuItems) {
			return "";
		}
		
		// A non-editable menu keeps its original markup: the j-th anchor in the stored text is
		// swapped for the href and text of the j-th child, so the HTML around the anchors and both
		// markers survive, and the child list must be at least as long as the anchor count.
		if  (false  == menu.isEditable()) {
			java.util.List<RegexMatch>  matches =  new java.util.ArrayList<RegexMatch>();
			RegexMatch       match                  =  null;
			String           matchedText            =  null;
			String           anchorTag              =  null;
			
			MenuItem         menu1                  =  menu;
			String           text                   = menu1.getSuffix();

			// Find the anchor tags in the menu text
			RegexUtil.findMatches(text, "<a[\\s\\S]*?</a>", matches);
			for (int j=0; j< matches.size(); j++) {
				 match       =  matches.get(j);
				 matchedText =  match.getMatchedText();
				 anchorTag   =  "";

				 // The class attribute is added only for a non-empty style; in the replacement
				 // below, Pattern.quote and Matcher.quoteReplacement make both the old anchor and
				 // the new HTML literal, so characters such as $ or ? in a URL are not read as
				 // regex syntax.
				 if (menu1.getStyle() != null && !menu1.getStyle().equals("")) {
					 anchorTag = " class=\"" + menu1.getStyle() + "\"";
				 }
				 
				 // Build the anchor tag and dump it in the same order as the origin
				 text  = text.replaceFirst(Pattern.quote(matchedText), Matcher.quoteReplacement ("<a href=\"" + ((LinkParser)menu1.getChildren().get(j)).getHref() + "\"" + anchorTag + ">" + ((LinkParser)menu1.getChildren().get(j)).getText() + "</a>"));
			}
			
			return text;
		}

		// counter puts the footer text before every item except the first, so three items come out
		// as item, sep, item, sep, item.
		int    counter     =  0;
		String wrapperText =  menu.getTemplate();
		String sepText     =  menu.getFooter();
		String preText     =  "";
		String proText     =  "";
			
		// An editable menu's template is split at <!--ACTUAL_MENU-->: the text before it wraps the
		// front of each anchor and the text after it wraps the back, so
		// "<li><!--ACTUAL_MENU--></li>" yields one <li>…</li> per link; an empty template leaves
		// both parts empty.
		if  (!wrapperText.equals("")) {
		    
			try {
				preText =  wrapperText.substring(0, wrapperText.indexOf("<!--ACTUAL_MENU-->"));
				proText =  wrapperText.substring(wrapperText.indexOf("<!--ACTUAL_MENU-->") + "<!--ACTUAL_MENU-->".length());
			} catch (Exception ex) {
				LoggingFW.log(LoggingFW.ERROR, this, "Unable to fetch menu pro and pre string", ex);
				return null;
			}
		}
	
		String         menuName      =  menu.getName();
		String         menuStartKey  =  menuStartTag (menuName);
		String         menuEndKey    =  menuEndTag   (menuName);

		StringBuilder  sb            =  new StringBuilder();
		LinkParser       itemData      =  null;			
		// The output carries the menu's own start and end markers, so saveMenus and a later load
		// can find this block again.
		sb.append(menuStartKey);

		StringBuilder itemText;
		for (int i=0; i<menuItems.size(); i++) {

			itemData    =  menuItems.get(i);
			if (counter > 0) sb.append(sepText);
			counter++;

			sb.append(preText);

			itemText  = new StringBuilder("<a href=\"");
			itemText.append(itemData.getHref()).append("\"");
			
			if  (menu.getStyle() != null && !menu.getStyle().equals("")) {
				itemText.append(" class=\"").append(menu.getStyle()).append("\"");
			}

			itemText.append(">").append(itemData.getText()).append("</a>");

			sb.append(itemText.toString());

			sb.append(proText);
		}

		sb.append(menuEndKey);

		return sb.toString();
	
	}
	
	private static String menuStartTag (String menuName) {
		return MENU_START_STRING.replaceAll ("MenuName", menuName);
	}
	
	/**
	 * Returns the menu with the given name
	 * @param menuName
	 * @return
	 */
	private MenuItem findMenu (String menuName) {
		// Linear search by exact name over the session list, returning null when no menu matches;
		// the "Menus" attribute must already be set, since the list is used without a null check.
		List<MenuItem> currentMenus =  (ArrayList<MenuItem>) request.getSession(true).getAttribute ("Menus");
		                                
		for (int i=0; i<currentMenus.size(); i++) {
			if (currentMenus.get(i).getName().equals(menuName)) {
				return currentMenus.get(i);
			}
		}
		
		return null;
	}
	
	/**
	 * Loads all menus for the site
	 * @return
	 */
	private List loadMenus () {
		// Splits the template metadata on CRLF, builds a MenuItem from each line starting with
		// "Menu=" and keeps those that report isValid; it returns null rather than an empty list
		// when none qualify.
		String siteTemplate = SiteProfileManager.getInstance().getTemplateMeta (siteName);
		if (null == siteTemplate) {
			return null;
		}
			
		List<MenuItem>   menus        =  new ArrayList<MenuItem>();
		TokenList        menuTokens   =  new TokenList (siteTemplate, "\r\n");
		MenuItem         menu         =  null;
		
		for  (int i=0; i<menuTokens.size(); i++) {
			if (menuTokens.getToken(i).startsWith("Menu=") == false) {
				continue;
			}

			menu =  new MenuItem (menuTokens.getToken(i));
			if (menu.isValid()) {
				menus.add(menu);
			}
		}
		
		if  (menus.size() > 0 ) {
			return menus;
		} else {
			return null;
		}
	}	
		
	@Override
	public boolean handle() {

		// Must be set before any helper runs, since the helpers read the field rather than the
		// request.
		siteName          = SiteProfileManager.getInstance().getSiteDirectory (request);
		
		if  (SiteProfileManager.getInstance().isImageSite (request)) {
			displayError ("Error", "You cannot modify menu for the defult site");
			return true;
		}
		
		String operation = request.getParameter ("sb");

		// A missing session list or a missing "sb" always reloads menus from the template, which
		// replaces any in-session state, and then falls through to the configure form; operations
		// are dispatched only once a list exists.
		if (request.getSession(true).getAttribute ("Menus") == null || operation == null) {		
			if  (false == loadMenusFromTemplate()) {
				displayError ("Error", "You cannot modify the top level menu for this site. This could happen if you are using a custom template.");
				return true;
			}
		} else {
		    if (operation.equals("add")) {
		        showAddForm();
		        return true;
		    } else 	if (operation.equals ("edit")) {
				String menuName   = request.getParameter ("name");
				// A missing or non-numeric id throws NumberFormatException here.
				int    menuId     = Integer.parseInt (request.getParameter ("id"));				
				MenuItem menu     = findMenu (menuName);
				List     menuItems = null;
				LinkParser menu2Edit = null;
				
				if (null == menu) {
					LoggingFW.log (LoggingFW.WARN, this, "Given menu name was not found in the memory collection. Menu Name:" + menuName + ", Site Name:" + siteName);
				} else {
					menuItems = menu.getChildren(); 
					if  (null != menuItems) {
						for (int i=0 ; i<menuItems.size(); i++) {
							// Items are matched by their stored position, not by list index,
							// because sorting reorders the list without renumbering the items.
							if (((LinkParser)menuItems.get(i)).getPosition() == menuId) {
								menu2Edit = (LinkParser)menuItems.get(i);
								break;
							}
						}
					} else {
						LoggingFW.log(LoggingFW.WARN, this, "Unable to get list of menus for Menu Name:" + menuName + ", Site Name:" + siteName);
					}
				}

				if (menu2Edit == null) {
					LoggingFW.log (LoggingFW.WARN, this, "Unable to perform menu edit operation, see earlier errors");
				} else {
					request.setAttribute ("mId"      , "" + menu2Edit.getPosition());
					request.setAttribute ("menuText" , "" + menu2Edit.getText());
					request.setAttribute ("menuLink" , "" + menu2Edit.getHref());
				}
				// The form is shown even when no item matched; it simply opens without prefilled
				// values.
				showAddForm();
				return true;
    		} else 	if (operation.equals ("delete")) {
				deleteMenuItem();
				return true;
    		} else 	if (operation.equals ("Save")) {
				String menuName = request.getParameter ("txt_menuName");			
				String text     = request.getParameter ("txt_menuText");
				String link     = request.getParameter ("txt_menuLink");
				// Label and URL must both be non-empty before anything is looked up or changed.
				if  (null  == text || null == link || text.isEmpty() || link.isEmpty()) {
				    displayError ("Error", "Link label or Link URL cannot be left blank");
				    return true;
				}
				
				// The name must refer to a loaded menu, because the result is used without a null
				// check.
				MenuItem   menu      = findMenu (menuName);
				List<LinkParser> menuItems = menu.getChildren();
				if  (null == menuItems) {
					menuItems = new ArrayList<LinkParser>();
				}
				// The new id is one more than the highest existing position, with a minimum of 1:
				// positions 0, 3 and 1 give max(1,1)=1, max(1,4)=4, max(4,2)=4, so the new id is
				// 4, and an empty list gives 1.
				int             maxId = 1;
				if (menuItems != null) {
					if  (menuItems.size() == 0) {
						maxId = 1;
					} else {
						for (int k=0; k<menuItems.size(); k++) {
							maxId = Math.max (maxId, menuItems.get(k).getPosition() + 1);
						}
					}
				}				
		
				// Add to the menu items and save it.
				menuItems.add (new LinkParser (text, link, maxId));
				saveMenus();
				showConfigureForm();
				return true;
    		} else 	if (operation.equals ("Update")) {
				updateMenuItem();
				return true;
    		} else 	if (operation.equals ("reset")) {
				// Reset puts back the block captured at load time (the menu's suffix), in the
				// header if the marker is found there and otherwise in the footer. Only the
				// changed file is written, and the items are then re-extracted so that memory
				// matches the restored markup.
				boolean headerChanged      = false;
				boolean footerChanged      = false;
				String  header             = SiteProfileManager.getInstance().getHeader   (siteName);				
				String  footer             = SiteProfileManager.getInstance().getFooter   (siteName);
				
				String  menuName           = request.getParameter ("name");
				MenuItem   originalMenu      = findMenu (menuName);
				String     menuStartKey      = menuStartTag (menuName);
				String     menuEndKey        = menuEndTag   (menuName);
				String     originalMenuText  = originalMenu.getSuffix();
				

				if (header.indexOf (menuStartKey) != -1) {
					// (?s) lets the dot cross newlines, and the tempered group stops at the first
					// end marker, so each match runs from one start marker to its nearest end
					// marker; quoteReplacement keeps $ and \ in the menu HTML literal.
					String  fullTag =  "(?s)" + menuStartKey + "(?:(?!" + menuEndKey + ").)*" + menuEndKey;
					header = header.replaceAll (fullTag, Matcher.quoteReplacement (originalMenuText));
					headerChanged = true;
				} else 	if  (footer.indexOf (menuStartKey) != -1) {
					String  fullTag =  "(?s)" + menuStartKey + "(?:(?!" + menuEndKey + ").)*" + menuEndKey;
					footer = footer.replaceAll (fullTag, Matcher.quoteReplacement (originalMenuText));
					footerChanged = true;
				}

				if  (headerChanged) {
					SiteProfileManager.getInstance().writeHeader(header, siteName);					
				}
				
				if  (footerChanged) {
					SiteProfileManager.getInstance().writeFooter(footer, siteName);					
				}
				// The items are parsed again from the restored text, so ids are match indexes once
				// more.
				originalMenu.setChildren (extractMenuItems (originalMenu));

				showConfigureForm();
				return true;
    		} else 	if (operation.equals ("sort")) {
				moveMenuItem();
				return true;
    		} else 	if (operation.equals ("refresh")) {
				// Nothing to do; just show the configure form again.
	        } else {
	            // An unrecognised operation returns without rendering a page, while "refresh"
	            // falls through to the configure form.
	            return true;
	        }
		}
		
		showConfigureForm();
		return true;
	}
	
	/**
	 * Extracts the anchor tags of the given menu's text as menu items.
	 * @param menu
	 * @return
	 */
	private static List extractMenuItems (MenuItem menu) {
		// Finds anchors in the menu's captured text, using the menu's path as a custom regex when
		// it is non-empty and otherwise a non-greedy <a…</a> pattern. The match index j becomes
		// each item's id, so a skipped match leaves a gap: if match 1 holds no anchor, the ids are
		// 0 and 2.
		String                        menuRegex  = menu.getPath();
		String                        matchedText = null;
		java.util.List<RegexMatch>    matches     = new java.util.ArrayList<RegexMatch>();
		List<LinkParser>                menuItems   = new ArrayList<LinkParser>();
		RegexMatch                    match       = null;
		
		if (menuRegex.equals("")) {
			RegexUtil.findMatches(menu.getSuffix(), "<a[\\s\\S]*?</a>", matches);
		} else {
			RegexUtil.findMatches(menu.getSuffix(), menuRegex, matches);
		}
		
		for  (int j=0; j<matches.size(); j++) {
			  match       =  matches.get(j);
			  matchedText = match.getMatchedText();
	
			  // Only "<a" followed by a space counts, so a match whose tag name is followed by
			  // another character is skipped.
			  if  (matchedText.indexOf("<a ") == -1) {
					// Not an anchor tag
					continue;
			  }
			  
			  // Keep only the anchor portion of the match; the match index becomes the item id
			  String thisMenu = matchedText.substring (matchedText.indexOf("<a"), matchedText.indexOf("</a>") + "</a>".length());
			  menuItems.add (new LinkParser (j, thisMenu));
		}
		
		return menuItems;

	}


	/**
	 * Loads the menus defined in the site template and stores them in the session.
	 * @return
	 */
	private boolean loadMenusFromTemplate() {

		// Without template metadata there is nothing to edit, and handle shows an error.
		if  (null == SiteProfileManager.getInstance().getTemplateMeta(siteName)) {
			LoggingFW.log (LoggingFW.WARN, this, "Template.meta file is not found for site:" + siteName);
			return false;
		}

		// Let's get the menus -- All the menus
		List<MenuItem> menus = loadMenus();
		
		if (null == menus) {
			LoggingFW.log(LoggingFW.WARN, this, "Menus are not properly defined in template.meta file for site:" + siteName);
			return false;
		}
		
		// The loop walks backwards so that menus.remove(i) never shifts entries that are still to
		// be visited.
		for (int i=menus.size()-1; i>=0; i--) {
			MenuItem         menu           = menus.get(i);
			String           menuName       = menu.getName();			
			String           menuStartKey   = menuStartTag (menuName);
			String           menuEndKey     = menuEndTag   (menuName);		    
			// The header is searched first; the footer is used only when the header lacks the
			// start marker.
			String           allText        = SiteProfileManager.getInstance().getHeader(siteName);
			String           menuText       = null;
			
			if (allText.indexOf (menuStartKey) == -1) {
				allText                         = SiteProfileManager.getInstance().getFooter (siteName);
			}
			
			if  (allText.indexOf (menuStartKey) == -1) {
				LoggingFW.log (LoggingFW.WARN, this, "Menu keyword not found for site:" + siteName + ", actual keyword:" + menuStartKey);
				menuText = null;
			} else {
				int pos1 = allText.indexOf(menuStartKey);
				// The end marker is searched from the start marker's position, so an end marker
				// appearing earlier in the file is ignored; the captured text includes both
				// markers.
				int pos2 = allText.indexOf(menuEndKey, pos1);
				
				if  (pos1 == -1 || pos2 == -1) {
					LoggingFW.log(LoggingFW.WARN, this, "Menu keyword boundary not found for site:" + siteName + ", actual keyword:" + menuStartKey + "," + menuEndKey);
					menuText = null;
				} else {
					menuText = allText.substring (pos1, pos2 + menuEndKey.length());
				}
			}
			
			if (null == menuText) {
				menus.remove(i);
				LoggingFW.log(LoggingFW.WARN, this, "Removing Menu for site as no matching menu text was found. Site:" + siteName + ", menu name:" + menuName);
			} else {
				menu.setSuffix (menuText);
				menu.setChildren (extractMenuItems (menu));				
			}

		}
		
		// If every declared menu was dropped, the method fails and the session is left unchanged.
		if (menus.size() == 0) {
			LoggingFW.log (LoggingFW.WARN, this, "Menus were found, but their placholder in header and footer file is either missing or incorrect");
			return false;
		}
		request.getSession(true).setAttribute ("Menus", menus);
		
		return true;
	}
	
	/**
	 * Deletes an existing menu
	 */
	private void deleteMenuItem() {
		// Removes only the first item whose position matches, saves only when the menu has an item
		// list, and shows the configure form in every case.
		int    menuId     = Integer.parseInt (request.getParameter ("id"));				
		MenuItem menu     = findMenu (request.getParameter ("name"));
		List     menuItems  = menu.getChildren();
		
		if (menuItems != null) {
			for  (int j=0; j<menuItems.size(); j++) {
				if ((((LinkParser)menuItems.get(j)).getPosition()) == menuId) {
					menuItems.remove(j);
					break;
				}
			}		
			saveMenus();
		}
		showConfigureForm();		
	}

	
	/**
	 * Writes all menus held in the session back into the header/footer file.
	 * The name of each menu is used to determine its start and end tags.
	 */
	private void saveMenus() {
		// Rebuilds every session menu and replaces its marker block in the header or footer text
		// held in memory; each file is written at most once, and only when at least one block in
		// it was replaced.
		boolean headerChanged = false;
		boolean footerChanged = false;
		String menuText       = null;
		String menuStartKey   = null;
		String menuEndKey     = null;
		MenuItem originalMenu = null;
		String   menuName     = null;
		
		String  header         = SiteProfileManager.getInstance().getHeader   (siteName);				
		String  footer         = SiteProfileManager.getInstance().getFooter   (siteName);
		List<MenuItem> menus          =  (ArrayList<MenuItem>) request.getSession().getAttribute ("Menus");
		
		for (int i=menus.size()-1; i>=0; i--) {
			originalMenu = menus.get(i);			
			menuName     = originalMenu.getName();
			menuStartKey = menuStartTag (menuName);
			menuEndKey   = menuEndTag   (menuName);
			menuText     = buildMenuHtml (originalMenu);
			if  (menuText == null) {
				continue;
			}
			
			// When a marker appears in both files, only the header copy is replaced.
			if ((header.indexOf (menuStartKey) != -1)) {
				String  fullTag =  "(?s)" + menuStartKey + "(?:(?!" + menuEndKey + ").)*" + menuEndKey;
				header = header.replaceAll (fullTag, Matcher.quoteReplacement (menuText));
				headerChanged = true;
			} else 	if ((footer.indexOf(menuStartKey) != -1)) {
				String  fullTag =  "(?s)" + menuStartKey + "(?:(?!" + menuEndKey + ").)*" + menuEndKey;
				footer = footer.replaceAll (fullTag, Matcher.quoteReplacement (menuText));
				footerChanged = true;
			}

		}

		if  (headerChanged) {
			SiteProfileManager.getInstance().writeHeader(header, siteName);
		}
		if  (footerChanged) {
			SiteProfileManager.getInstance().writeFooter(footer, siteName);
		}
	}
	
	/**
	 * Moves a menu item one position up or down.
	 */
	private void moveMenuItem()
	{
		// Swaps the item with its neighbour in list order: "up" swaps with the previous item and
		// any other direction with the next one. Positions stay unchanged, and buildMenuHtml emits
		// items in list order, so the swap changes the order on the page.
		String   menuName    =  request.getParameter ("name");
		int      menuId      =  Integer.parseInt (request.getParameter ("id"));
		String   direction   =  request.getParameter ("direction");				
		MenuItem  menu        =  findMenu (menuName);
		List      menuItems   =  menu.getChildren();
		LinkParser  tempItem    =  null;		
		
		// With no items or a single item, nothing moves and no page is rendered.
		if  (menuItems.size() == 0 || menuItems.size() == 1) {
		    return;
		}
		  
		for (int j=0; j<menuItems.size(); j++) {
			if ((((LinkParser)menuItems.get(j)).getPosition()) != menuId) {
				continue;
			} else {
				if  (direction.equals("up")) {
					tempItem = (LinkParser)menuItems.get(j-1);
					menuItems.set(j-1, menuItems.get(j));
					menuItems.set(j, tempItem);
				} else {
					tempItem = (LinkParser)menuItems.get(j+1);
					menuItems.set(j+1, menuItems.get(j));
					menuItems.set(j, tempItem);			
				}
				break;
			}
		}		
		saveMenus();
		showConfigureForm();
	}

	/**
	 * Updates the text and link of an existing menu item.
	 */
	private void updateMenuItem() {
		// Blank input shows an error before any lookup, leaving memory and files untouched.
		String    menuName   =  request.getParameter ("txt_menuName");
		String    text       =  request.getParameter ("txt_menuText");
		String    link       =  request.getParameter ("txt_menuLink");
		int       menuId     =  Integer.parseInt (request.getParameter ("id"));
		if (null == text || null == link || text.isEmpty() || link.isEmpty()) {
		    displayError ("Error", "Link label or Link URL cannot be left blank");
			return;
		}
		
		MenuItem   menu       =  findMenu (menuName);
		List       menuItems  =  menu.getChildren();		
		
		// There is no break, so every item with the matching position gets the new text and link
		// before the save.
		for (int i=0; i<menuItems.size(); i++) {
			if  (((LinkParser)menuItems.get(i)).getPosition() == menuId) {
				((LinkParser)menuItems.get(i)).setText(text);
				((LinkParser)menuItems.get(i)).setHref(link);
			}
		}

		saveMenus();
		showConfigureForm();
	}
}
