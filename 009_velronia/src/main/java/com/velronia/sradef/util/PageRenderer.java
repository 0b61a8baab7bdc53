package com.velronia.sradef.util;

import com.velronia.commons.util.regex.RegexMatcher;
import com.velronia.commons.util.GenericUtils;
import com.velronia.commons.util.TokenList;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.sradef.db.ExCATEGORY;
import com.velronia.sradef.db.ExMAPCATEGORY;
import com.velronia.sradef.db.ExMAPPING;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

/**
 * Renders stored pages by expanding $NAME(...) functions, builds category listings, and manages
 * per-profile page files and their backups.
 */
public final class PageRenderer {
    /**
     * Returns a snippet suitable for direct inclusion in a WHERE clause.
     * @param siteName
     * 				Name of the current site
     * @return  Returns a SQL code fragment that checks for the site name (siteName). When siteName is empty, it adds the condition for site name being 
     * 			null.
     */
    public static String siteNameClause(final String siteName) {
        
        // Null, empty and blank names all map to IS NULL, because "= NULL" never matches in SQL.
        if ((siteName==null) || (siteName.trim().length() == 0)) {
            return "SITENAME is null";
        }
        else {
            // Quotes are doubled, so a site named it's becomes 'it''s'.
            return "SITENAME = '" + siteName.replace("'", "''") + "'";
        }
    }

    /**
     * Clears the site related session attributes.
     * 
     * @param request Usually the active servlet request
     */
    public static void clearSiteSession(final HttpServletRequest request) {
        
        // getSession() creates a session if there is none, so this call always succeeds.
        request.getSession().removeAttribute ("newSiteDataHolder");
        request.getSession().removeAttribute ("sessionsite");
    }

    /**
     * Collect category links based on the recursive flag that can have a value between 1 and 3:
     *  1: Links tagged with exactly this category
     *  2: Links tagged with exactly this category, plus the categories underneath it
     *  3: Links in this category and all its subcategories, plus the categories underneath it
     * <p>
     * If the category is null, the root level (CATID = -1) is used.
     *
     * @param con          A valid connection to DB
     * @param v            A list that receives CategoryLink objects reflecting either mapping or category links
     * @param or           ORM Category variable
     * @param recursive    Value of recursive field
     * @param siteName     Name of the site we are dealing with
     * @return <b>true<b> if there were no errors
     */
    public final boolean collectCategoryLinks(final Connection con, final List v, final ExCATEGORY or, final int recursive, final String siteName) {
        
        String cattree;
        String catid;
        
        if (or == null) {
            cattree = "root";
            catid = "-1";
        }
        else {
            // The tree of this category is its parent tree plus its own id. Parent "root.3" and id
            // 7 give "root.3.7".
            cattree = or.getParenttree() + "." + or.getCatid();
            catid = or.getCatid().toString();
        }
        
        // The leading and trailing spaces let the fragment sit between other conditions. The
        // caller's order-by follows it directly.
        final String sql = " and " + siteNameClause(siteName) + " ";
        final com.velronia.sradef.db.MapCategoryCursor mcc;
        
        try {
            
            mcc = new com.velronia.sradef.db.MapCategoryCursor(con);
            
            final long starttime = System.currentTimeMillis();
            int row_count = 0;

            switch (recursive) {
                case 3:
                    // Links under this category and its children, sorted by category tree, then by subject
                    row_count = mcc.select(
                            "CATTREE like '" + cattree + "%' " + sql + "order by CATTREE, SUBJECT");
                    break;

                case 2:
                // Modes 1 and 2 read the same links. They differ only in the subcategory listing
                // added below.
                case 1:  // Fall thru

                    // Only links under this exact CATID
                    row_count = mcc.select("CATID = " + catid + sql + " order by SUBJECT");
                    break;

                default:
                    LoggingFW.log(LoggingFW.ERROR, this, "Invalid value for recursive was submitted.");
                    return false;
            }

            final long endtime = System.currentTimeMillis();

            // Only the select is timed. Building the links is not included.
            if (endtime - starttime > 10000) {
                LoggingFW.log(LoggingFW.ERROR, this,
                        "MAPCATEGORY View took more than 10 seconds to run. Category tree = " + cattree + ", SITENAME = " + sql);
            }

            // addMapCategoryLinks reads the current row before advancing, so it may only run when
            // at least one row was selected.
            if (row_count > 0) {
                // Add links pointing to mapping files to the list 'v'.
                addMapCategoryLinks(v, mcc);
            }

            // For modes 2 and 3 also list the categories whose parent tree lies under this one
            if (recursive == 2 || recursive == 3) {
                final com.velronia.sradef.db.ParentTreeCursor ptc = new com.velronia.sradef.db.ParentTreeCursor(con);

                // The same rule applies here. The do/while needs a selected row before current()
                // is read.
                if (ptc.select("PARENTTREE like '" + cattree + "%'") > 0) {
                    do {
                        final com.velronia.sradef.upload.CategoryLink cl = new com.velronia.sradef.upload.CategoryLink();
                        cl.setCategory(true);
                        cl.setCategoryTree(cattree);
                        cl.setText(ptc.current().getDescription());
                        cl.setCategoryName(ptc.current().getDescription());
                        // The link carries the mode, so following it keeps the same kind of
                        // listing.
                        cl.setHref(StaticConfig.getInstance().getControllerPath() + "?operation=showcats&cid=" + ptc.current().getCatid() + "&rcr=" + recursive);
                        v.add(cl);
                    } while (ptc.next());
                }
            }
        }
        catch (final SQLException e) {
            // Error retrieving information from the SQL
            LoggingFW.log(LoggingFW.ERROR, this, e.getMessage(), e);
            // Links added before the failure stay in v.
            return false;
        }

        return true;
    }

    /**
     * Builds an HTML listing of the mapping links of a category and its subcategories, followed by
     * the links to the categories underneath it.
     */
    public final String buildCategoryHtml(final Connection con, final ExCATEGORY or, final String CategoryName, final String SiteName) {
        
        String stype = "";

        final List categoryLinks = new ArrayList();
        // Always mode 3, so the links of every subcategory are listed, grouped by tree.
        if (collectCategoryLinks(con, categoryLinks, or, 3, SiteName) == false) {
            return "";
        }

        // The list 'categoryLinks' is now filled with category records which are formatted in HTML
        final StringBuffer sb = new StringBuffer();
        boolean subcategories = false; // Does this category have subcategories underneath?
        
        for (int i = 0; i < categoryLinks.size(); i++) {
            
            final com.velronia.sradef.upload.CategoryLink cl = (com.velronia.sradef.upload.CategoryLink) categoryLinks.get(i);

            if (cl.isCategory()) {
                
                // This is a link for a subcategory
                subcategories = true; // Change the state of this flag
                continue;
            }

            // A new heading starts whenever the tree or the name changes between consecutive
            // links.
            final String hdr = cl.getCategoryTree() + cl.getCategoryName();
            
            if (stype.equals(hdr) != true) {
                if (stype.length() > 0) {
                    sb.append("</ul>");
                }
                
                // The first group gets an h1 and every later group an h3.
                if (stype.length() == 0) {
                    sb.append("<h1>" + cl.getCategoryName() + "</h1><ul>");
                }
                else {
                    sb.append("<h3>" + cl.getCategoryName() + "</h3><ul>");
                }
                
                stype = hdr;
            }

            sb.append("<li><a href='" + cl.getHref() + "'>" + cl.getText() + "</a></li>");
        }
        sb.append("</ul>");

        // Print separate section for the subcategories, if any
        if (subcategories == true) {
            sb.append("<p><h2>Other categories</h2></p>");
        }

        // Subcategory entries are listed after all link groups, in the order they were collected.
        for (int i = 0; i < categoryLinks.size(); i++) {
            
            final com.velronia.sradef.upload.CategoryLink cl = (com.velronia.sradef.upload.CategoryLink) categoryLinks.get(i);

            if (cl.isCategory()) {
                // Display category info
                sb.append("<li><a href='" + cl.getHref() + "'>" + cl.getText() + "</a></li>");
            }
        }

        return sb.toString();
    }

    /**
     * Returns the HTML listing for the category id / name given in 'cat' param
     *
     * @param con       A valid open connection to the database
     * @param cat       Category id or name
     * @return html
     *            The resulting page in presentable form. A numeric value is treated as a category id, anything else as a category name
     */
    private String categoryHtmlFor(final Connection con, final String cat, final HttpServletRequest request) {
        
        // This message is inserted into the page in place of the function.
        if (cat == null) {
            return "Category name is invalid.";
        }

        ExCATEGORY c = null;

        String domain = null;
        if (StaticConfig.getInstance().isHostBased()) {
            domain = SiteProfileManager.getInstance().getSiteDirectory(request);
            // An empty directory becomes null, so the site clause turns into "SITENAME is null".
            // Without host-based mode the domain stays null.
            if (domain.length() == 0) {
                domain = null;
            }
        }
        
        try {
            
            // A numeric string is only ever treated as an id, never looked up as a category name.
            final int i = Integer.parseInt(cat);
            c = new ExCATEGORY(con);
            // A null category makes buildCategoryHtml fall back to the root listing (CATID -1). An
            // unknown id therefore shows the root categories rather than an error.
            if (c.load(i) == false) {
                
                // A numeric value is an id; if it isn't there, there is no category
                c = null;
            }
        }
        catch (final NumberFormatException nfe) {
            
            // this isn't an integer. We hope it is proper cat name then  
            c = findCategory(con, cat, domain);
        }
        catch (final SQLException e) {
            LoggingFW.log(LoggingFW.ERROR, this, e.getMessage(), e);
            return "Internal server error";
        }

        return buildCategoryHtml(con, c, cat, domain);
    }

    /**
     * Adds a CategoryLink for every mapping row of the cursor.
     *
     * @param v          A list that is to be populated with <b>CategoryLink</b> objects
     * @param mcc        A <b>MapCategoryCursor</b> positioned on its first row
     */
    private static void addMapCategoryLinks(final List v, final com.velronia.sradef.db.MapCategoryCursor mcc) {

        do {
            final com.velronia.sradef.upload.CategoryLink cl = new com.velronia.sradef.upload.CategoryLink();
            cl.setCategory(false);
            cl.setCategoryTree(mcc.current().getCattree());
            cl.setCategoryName(mcc.current().getCatdesc());
            cl.setText(mcc.current().getSubject());

            String href;
            final ExMAPCATEGORY mc = mcc.current();
            final AppConfig ac = AppConfig.getInstance();
            // The setting is read for every row. With it on, the href is a page-relative
            // "shortname.htm" instead of a controller URL.
            if (ac.getBooleanValue("mimicHtmlFiles")) {
                href = mc.getShortname() + ".htm";
            }
            else {
                href = StaticConfig.getInstance().getControllerPath() + "?id=" + mc.getShortname();
            }
            cl.setHref(href);

            // Add the created object to the list
            v.add(cl);
        } while (mcc.next() == true);
    }

    /**
     * Finds the category by name within the given site.
     *
     * @param con       JDBC Connection Object
     * @param catname    Category Name
     * @param SiteName Site Name (associated with the category)
     *
     * @return A valid <b>ExCATEGORY</b> Object in the case of positive match, <b>null</b> when no such record
     * exists or an error occurred
     */
    public final com.velronia.sradef.db.ExCATEGORY findCategory(final Connection con, final String catname, final String SiteName) {
        
        final com.velronia.sradef.db.ExCATEGORY c = new com.velronia.sradef.db.ExCATEGORY(con);
        
        try {
            if (c.loadByDescription(catname, SiteName) == false) {
                return null;
            }
        }
        catch (final SQLException e) {
            LoggingFW.log(LoggingFW.ERROR, this, e.getMessage(), e);
            return null;
        }

        return c;
    }

    public final String profileDirectory(final String username) {
        String dir = StaticConfig.getInstance().getDynamicPath();
        // A null or empty user name leaves the dynamic path itself as the directory.
        if ((username == null) || (username.length() <= 0)) {
            // Go to the root directory
        }
        else {
            dir += GenericUtils.FILE_SEPARATOR + "profiles" + GenericUtils.FILE_SEPARATOR + username;
        }

        final File file = new File(dir);
        if (!file.exists()) {
            file.mkdirs();
        }

        // A failed mkdirs is only logged. The path is returned either way, and later reads or
        // writes fail there.
        if (!file.exists()) {
            LoggingFW.log(LoggingFW.ERROR, this, "Unable to create " + dir);
        }
        
        // The trailing separator lets callers append file names directly.
        return file.getAbsolutePath() + GenericUtils.FILE_SEPARATOR;
    }

    /**
     * Renders the page stored for a mapping, expanding the supported $FUNCTION() placeholders.
     *
     * @param con           JDBC connection
     * @param mapping     Represents the current entity under operation
     * @param recurse     When false, the stored text is returned without expanding any functions
     * @param request      Servlet Request object
     * @param SiteName    Suffix of a backup copy to render instead of the current file, or empty / null for the current file
     *
     * @return The resulting page in presentable form, or an empty string when the file could not be read
     */
    public final String renderMapping(final Connection con, final ExMAPPING mapping, final boolean recurse, final HttpServletRequest request, final String SiteName) {
        
        // Passing false maps to depth 10000, which is above the limit of 50 checked in
        // renderBasedOnId, so the stored text comes back with no function expanded at all,
        // including the SET_ and CURRENT_ ones.
        return renderMappingAtDepth(con, mapping, recurse ? 0 : 10000, request, SiteName);
    }

    /**
     * Renders a mapping at the given include depth
     */
    private String renderMappingAtDepth(final Connection con, final ExMAPPING mapping, final int recurse, final HttpServletRequest request, final String SiteName) {
        
        final String fn = profileDirectory(mapping.getSitename());
        
        try {
            String fileString;
            // The parameter named SiteName is a backup suffix here. The profile directory always
            // comes from the mapping's own site name.
            if ((SiteName != null) && (SiteName.trim().length() > 0)) {
                // A backup copy is requested
                fileString = loadBackup(mapping.getSitename(), mapping.getId().intValue(), SiteName);
            }
            else {
                fileString = GenericUtils.readFileUtf8(fn + mapping.getId() + ".txt");
            }

            return renderBasedOnId(con, mapping.getSitename(), mapping.getId().intValue(), fileString, request, recurse);
        }
        catch (final IOException e) {
            LoggingFW.log(LoggingFW.ERROR, this, "Unable to get file Data for Id " + mapping.getId(), e);
        }

        // Only a failed read of the current file yields "". A failed backup read returns
        // loadBackup's message text, which is then rendered.
        return "";
    }

    /**
     * Reads a backup copy of a page
     *
     * @param SiteName
     *                The profile the page belongs to
     * @param id
     *                ID of the page
     * @param timestamp
     *                Suffix of the backup file
     * @return The contents of the backup file, or a message when it could not be read
     */
    private String loadBackup(final String SiteName, final int id, final String timestamp) {
        
        final String dir = profileDirectory(SiteName);
        final String fn;
        
        fn = dir + "backups" + GenericUtils.FILE_SEPARATOR + id + ".txt." + timestamp;
        
        try {
            // The timestamp comes from the caller and ends up in the path. A suffix that climbs
            // out of "backups" through separators and ".." is rejected here, and the caller gets
            // the not-found message.
            if (!isInsideDirectory(new File(dir + "backups"), new File(fn))) {
                throw new IOException("Backup file name is outside the backups directory: " + timestamp);
            }
            return GenericUtils.readFileUtf8(fn);
        }
        catch (final IOException e) {
            LoggingFW.log(LoggingFW.ERROR, this, e.getMessage(), e);
            return "The desired backup file was not found. It was probably replaced by a newer copy. Contact the support department if this problem persists.";
        }
    }

    /**
     * Retrieves a mapping first by treating code as a numeric id, and then if unsuccessful, by
     * matching it against the short name
     *
     * @param code      As described above, used for both lookups
     * @param SiteName  The site the mapping must belong to
     */
    public final ExMAPPING findMapping(final Connection con, final String code, final String SiteName) {
        
        boolean found = false;
        
        final ExMAPPING mapping = new ExMAPPING(con);
        
        try {
            // First check if this is an ID
            test:
            {
                // Non-numeric codes skip straight to the short-name lookup.
                if (GenericUtils.isInteger(code) == false) {
                    break test;
                }
                
                int i = Integer.parseInt(code);
                if (mapping.loadById(i) == false) {
                    break test;
                }
 
                // Verify that the requested site is the one we got
                if (mapping.getSitename() == null) {
                    found = (SiteName == null || (SiteName.isEmpty()));
                }
                else {
                    if (mapping.getSitename().equalsIgnoreCase(SiteName)) {
                        found = true;
                    }
                }
            }

            // Otherwise try the short name
            if ((found==false) && (50 >= code.length()) && (code.length()>0)) {
                found = mapping.findByShortName(code, SiteName);
            }
            
            if (found==true) {
                return mapping;
            }
        }
        catch (final SQLException e) {
            LoggingFW.log(LoggingFW.ERROR, this, "Error While getting info for ID:" + code, e);
            return null;
        }

        return null;
    }

    /**
     * Renders the input based on supported functions.
     *
     * @param con        A JDBC connection
     * @param SiteName
     *                 The profile the page belongs to; included files are looked up in it
     * @param id       ID of the page
     * @param fileString
     *                 The stored page text
     * @param request     Used for accessing user input fields
     * @param recurse  Current include depth; beyond 50 the text is returned unprocessed
     */
    private String renderBasedOnId(final Connection con, final String SiteName, final int id, final String fileString, final HttpServletRequest request, final int recurse) {
        
        String pageContents;
        pageContents = fileString;

        // Each INCLUDE_FILE renders the included page one level deeper. A top page at depth 0 can
        // nest includes down to depth 50, and a page at depth 51 comes back raw. This also ends a
        // page that includes itself.
        if (recurse > 50) {
            // Nested too deeply: return the text unprocessed
            return pageContents;
        }

        // SET_REQ_ATTRIBUTE and SET_SES_ATTRIBUTE run before every other pass, so CURRENT_REQ_ATTR
        // later in the same page, and pages included below, already see the values set here.
        pageContents = setRequestAttributes(pageContents, request);
        pageContents = setSessionAttributes(pageContents, request);
        
        // Insert the content of the corresponding files
        pageContents = replaceIncludeFiles(con, pageContents, recurse, SiteName, request);

        // Runs after INCLUDE_FILE so that included files get their
        // $DISPLAY_CATEGORY_LINKS expanded too
        pageContents = replaceCategoryLinks(con, pageContents, request);

        pageContents = replaceServerDate(pageContents, false);
        pageContents = replaceServerDate(pageContents, true);
        // Included pages are fully rendered before they are inserted, so their own
        // $CURRENT_PAGE_ID() already holds their own id, not this one.
        pageContents = replacePattern(pageContents, "\\$CURRENT_PAGE_ID\\(\\)", String.valueOf(id));
        // Attributes are expanded before the host, fetch and IP passes, so an attribute value
        // holding such a function is still expanded. Parameters are expanded last, so a parameter
        // value is never scanned by any other pass.
        pageContents = replaceRequestVariables(pageContents, request, true);
        pageContents = replaceHostVariables(pageContents);
        pageContents = replaceFetchUrl(pageContents);
        pageContents = replaceBlacklistedIps(pageContents);
        pageContents = replaceRequestVariables(pageContents, request, false);

        return pageContents;
    }

    /**
     * Replaces $DISPLAY_BLACKLISTED_IP() with the blacklisted IP addresses, one per line
     */
    private String replaceBlacklistedIps(String pageContents) {
        
        String fn = "\\$DISPLAY_BLACKLISTED_IP\\(\\)";
        
        final StringBuffer sb = new StringBuffer();
        
        List ipList;
        // The list is fetched even when the page has no such function. Every address is followed
        // by "<br>", and an empty list inserts nothing.
        ipList = LoginAttemptTracker.getInstance().getBlacklistedIps();
        
        for (int i = 0; i < ipList.size(); i++) {
            String ip = (String) ipList.get(i);
            sb.append(ip).append("<br>");
        }

        // Replace Blacklisted IPs
        return replacePattern(pageContents, fn, sb.toString());
    }

    /**
     * Handles $CURRENT_SERVER_DATE() or $CURRENT_SERVER_DATETIME()
     */
    private String replaceServerDate(String pageContents, boolean dateAndTime) {
        
        String datePattern;
        
        if (dateAndTime) {
            datePattern = "\\$CURRENT_SERVER_DATETIME\\(\\)";
        }
        else {
            datePattern = "\\$CURRENT_SERVER_DATE\\(\\)";
        }

        // Replaces the date
        String dateText;
        if (dateAndTime) {
            // The time is read once per pass, so every occurrence in a page shows the same value.
            dateText = GenericUtils.formatDateTime(System.currentTimeMillis());
        }
        else {
            dateText = GenericUtils.formatDate(System.currentTimeMillis());
        }
        
        pageContents = replacePattern(pageContents, datePattern, dateText);
        
        return pageContents;
    }

    private String replaceCategoryLinks(Connection con, String pageContents, HttpServletRequest request) {
        
        String pattern;
        String link;
        final List matchList = new ArrayList(10);

        // The argument cannot contain ')'. "$DISPLAY_CATEGORY_LINKS()" does not match at all,
        // because at least one character is required.
        pattern = "\\$DISPLAY_CATEGORY_LINKS\\([^\\)]+\\)";
        int matches = RegexMatcher.findAll(pageContents, pattern, matchList);

        if (matches == 0) {
            return pageContents;
        }

        final StringBuffer sb = new StringBuffer(pageContents.length() + 4096);

        int k = 0; // Starting point
        for (int i = 0; i < matchList.size(); i++) {
            
            final com.velronia.commons.util.regex.RegexMatch range = (com.velronia.commons.util.regex.RegexMatch) matchList.get(i);

            // Within the matched text this yields "(name)". A result of 2 characters or less is
            // "()", which is skipped and left in place.
            final String functionName = RegexMatcher.findFirst(range.getText(), "\\(.+\\)");
            if (functionName == null || functionName.length() <= 2) {
                continue;
            }

            // Replace the matched area with the links of the category given as parameter
            final String varName = functionName.substring(1, functionName.length() - 1);
            
            link = categoryHtmlFor(con, varName, request);

            // Matches must come in ascending, non-overlapping order. A skipped match stays as
            // text, because the next append starts at k.
            sb.append(pageContents.substring(k, range.getStart())); // Up to the location we needed to replace
            sb.append(link);
            k = range.getEnd();
        }
        
        sb.append(pageContents.substring(k)); // The rest of file is appended 'as is'
        pageContents = sb.toString();
        
        return pageContents;
    }

    /**
     * Replaces $FETCH_URL(url[, timeout]) with the contents fetched from the given URL
     */
    private static String replaceFetchUrl(String pageContents) {
        
        String pattern;
        String link;
        final List matchList = new ArrayList(10);

        // The URL and timeout cannot contain ')'. Arguments are split on ',', so a URL containing
        // a comma is cut at that comma.
        pattern = "\\$FETCH_URL\\([^\\)]*\\)";
        int matches = RegexMatcher.findAll(pageContents, pattern, matchList);
        
        if (matches == 0) {
            return pageContents;
        }

        final StringBuffer sb = new StringBuffer(pageContents.length() + 4096);

        int k = 0; // Starting point
        for (int i = 0; i < matchList.size(); i++) {
            final com.velronia.commons.util.regex.RegexMatch range = (com.velronia.commons.util.regex.RegexMatch) matchList.get(i);
            final String functionName = RegexMatcher.findFirst(range.getText(), "\\([^\\)]*\\)");
            if (functionName == null || functionName.length() <= 2) {
                continue;
            }

            // Replace the matched area with the page fetched from the URL given as parameter
            final String args = functionName.substring(1, functionName.length() - 1);
            final TokenList tl = new TokenList(args, ",");
            if (tl.size() <= 0) {
                continue;
            }
            
            // This default is kept when no second argument is given or it is not an integer.
            // Tokens after the second are ignored.
            int timeout = 72;
            try {
                if (tl.size() >= 2) {
                    timeout = Integer.parseInt(tl.getToken(1));
                }
            }
            catch (NumberFormatException nfe) {
                // OK! stick with the default timeout
            }

            final String url = tl.getToken(0);
            link = ExternalWebCache.getInstance().getPage(url, timeout);
            
            sb.append(pageContents.substring(k, range.getStart())); // Up to the location we needed to replace
            sb.append(link);
            k = range.getEnd();
        }
        
        sb.append(pageContents.substring(k)); // The rest of file is appended 'as is'
        pageContents = sb.toString();

        return pageContents;
    }

    /**
     * Replaces $HOST_VARIABLE(name) place holders with the configured values
     */
    private static String replaceHostVariables(String pageContents) {
        
        String pattern;
        String link;
        final List matchList = new ArrayList(10);

        // Only word characters are accepted as a variable name.
        pattern = "\\$HOST_VARIABLE\\([\\w]+\\)";
        int matches = RegexMatcher.findAll(pageContents, pattern, matchList);
        if (matches == 0) {
            return pageContents;
        }

        final StringBuffer sb = new StringBuffer(pageContents.length() + 4096);

        int k = 0; // Starting point
        for (int i = 0; i < matchList.size(); i++) {
            final com.velronia.commons.util.regex.RegexMatch range = (com.velronia.commons.util.regex.RegexMatch) matchList.get(i);
            final String functionName = RegexMatcher.findFirst(range.getText(), "\\([\\w]+\\)");
            if (functionName == null || functionName.length() <= 2) {
                continue;
            }

            // Replace the matched area with the value of the variable given as parameter
            final String varName = functionName.substring(1, functionName.length() - 1);
            link = SkinConfig.getInstance().getSkinProperty(varName);
            
            sb.append(pageContents.substring(k, range.getStart())); // Up to the location we needed to replace
            
            sb.append(link);
            
            k = range.getEnd();
        }
        
        sb.append(pageContents.substring(k)); // The rest of file is appended 'as is'
        
        pageContents = sb.toString();

        return pageContents;

    }

    /**
     * Support for the INCLUDE_FILE function. Functions naming an unknown file are left in place.
     */
    private String replaceIncludeFiles(Connection con, String pageContents, int recurse, String SiteName, HttpServletRequest request) {
        
        String pattern;
        String link;
        final List matchList = new ArrayList(10);

        // Ids and short names made only of word characters can be included this way.
        pattern = "\\$INCLUDE_FILE\\([\\w]+\\)";
        int matches = RegexMatcher.findAll(pageContents, pattern, matchList);
        if (matches == 0) {
            return pageContents;
        }

        final StringBuffer sb = new StringBuffer(pageContents.length() + 4096);

        int k = 0; // Starting point
        for (int i = 0; i < matchList.size(); i++) {
            final com.velronia.commons.util.regex.RegexMatch range = (com.velronia.commons.util.regex.RegexMatch) matchList.get(i);
            final String functionName = RegexMatcher.findFirst(range.getText(), "\\([\\w]+\\)");
            if (functionName == null || functionName.length() <= 2) {
                continue;
            }

            // Replace the matched area with the file indicated as parameter, rendered one level deeper
            final String varName = functionName.substring(1, functionName.length() - 1);
            // The lookup is limited to the site of the including page.
            final ExMAPPING mapping = findMapping(con, varName, SiteName);
            // An unknown name leaves the function text in place, because k is not advanced past
            // it.
            if (mapping != null) {
                // Includes always render the current file (null suffix), one level deeper, from
                // the directory of the included mapping's own site.
                link = renderMappingAtDepth(con, mapping, recurse + 1, request, null);

                sb.append(pageContents.substring(k, range.getStart())); // Up to the location we needed to replace
                sb.append(link);
                k = range.getEnd();
            }
            else {
                LoggingFW.log(LoggingFW.WARN, this, "INCLUDE_FILE function has an invalid file number. Function name: " + range.getText());
            }
        }
        
        sb.append(pageContents.substring(k)); // The rest of file is appended 'as is'
        
        pageContents = sb.toString();

        return pageContents;

    }

    /**
     * The pattern is a regex, but the replacement is inserted literally: '$' or '\' in it has no
     * group meaning, unlike String.replaceAll.
     */
    private static String replacePattern(String pageContents, String pattern, String replacement) {
        
        final List matchList = new ArrayList(10);
        int matches = RegexMatcher.findAll(pageContents, pattern, matchList);
        if (matches == 0) {
            return pageContents;
        }

        final StringBuffer sb = new StringBuffer(pageContents.length() + 4096);

        int k = 0; // Starting point
        for (int i = 0; i < matchList.size(); i++) {
            final com.velronia.commons.util.regex.RegexMatch range = (com.velronia.commons.util.regex.RegexMatch) matchList.get(i);
            // Now, replace the existing matched area
            sb.append(pageContents.substring(k, range.getStart()));
            sb.append(replacement);
            k = range.getEnd();
        }
        sb.append(pageContents.substring(k)); // The rest of file is appended 'as is'
        
        pageContents = sb.toString();
        
        return pageContents;
    }

    /**
     * Replaces $CURRENT_REQ_ATTR(name) or $CURRENT_REQ_PARAM(name) with the value of the named request
     * attribute or parameter. Missing values are replaced by an empty string.
     *
     * @param pageContents      The page text
     * @param request
     *                  The current HTTP request
     * @param attribute If true ($CURRENT_REQ_ATTR()), values are taken from the request attributes, otherwise
     *                  ($CURRENT_REQ_PARAM()) from the request parameters
     * @return pageContents           Rendered page content
     */
    private static String replaceRequestVariables(String pageContents, HttpServletRequest request, boolean attribute) {
        
        String pattern;
        String link;
        final List matchList = new ArrayList(10);

        int matches;
        
        if (attribute) {
            
            // Attributes
            pattern = "\\$CURRENT_REQ_ATTR\\([\\w]+\\)";
            matches = RegexMatcher.findAll(pageContents, pattern, matchList);
        }
        else {
            
            // Request parameter
            pattern = "\\$CURRENT_REQ_PARAM\\([\\w]+\\)";
            matches = RegexMatcher.findAll(pageContents, pattern, matchList);
        }
        
        if (matches == 0) {
            return pageContents;
        }
        
        final StringBuffer sb = new StringBuffer(pageContents.length() + 4096);

        int k = 0; // Starting point
        
        for (int i = 0; i < matchList.size(); i++) {
            
            final com.velronia.commons.util.regex.RegexMatch range = (com.velronia.commons.util.regex.RegexMatch) matchList.get(i);
            final String functionName = RegexMatcher.findFirst(range.getText(), "\\([\\w]+\\)");
            
            if (functionName == null || functionName.length() <= 2) {
                continue;
            }

            // Now, replace the existing matched area with the values from the request object
            
            final String varName = functionName.substring(1, functionName.length() - 1);
            if (attribute == true) {
                // Attribute values are inserted as stored, while parameter values are
                // HTML-escaped. A missing value becomes an empty string.
                link = (String) request.getAttribute(varName);
            }
            else {
                link = GenericUtils.escapeHtml(request.getParameter(varName));
            }
            
            if (link == null) {
                link = "";
            }

            sb.append(pageContents.substring(k, range.getStart())); // Up to the location we needed to replace
            sb.append(link);
            k = range.getEnd();
        }
        
        sb.append(pageContents.substring(k)); // The rest of file is appended 'as is'
        
        pageContents = sb.toString();
        
        return pageContents;
    }

    /**
     * Handles $SET_REQ_ATTRIBUTE(name, value): sets the request attribute and removes the function from the text.
     * Functions without exactly two arguments are left in place.
     *
     * @param pageContents      The page text
     * @param request     The HTTP request that we are dealing with
     *
     * @return The page text with the handled functions removed
     */
    private static String setRequestAttributes(String pageContents, HttpServletRequest request) {
        
        String pattern;
        final List matchList = new ArrayList(10);

        pattern = "\\$SET_REQ_ATTRIBUTE\\([^\\)]*\\)";

        int matches = RegexMatcher.findAll(pageContents, pattern, matchList);
        if (matches == 0) {
            return pageContents;
        }

        final StringBuffer sb = new StringBuffer(pageContents.length() + 4096);

        int k = 0; // Starting point
        
        for (int i = 0; i < matchList.size(); i++) {
            
            final com.velronia.commons.util.regex.RegexMatch range = (com.velronia.commons.util.regex.RegexMatch) matchList.get(i);
            
            final String functionName = RegexMatcher.findFirst(range.getText(), "\\([^\\)]*\\)");
            if (functionName == null || functionName.length() <= 2) {
                continue;
            }

            final String args = functionName.substring(1, functionName.length() - 1);
            final TokenList tl = new TokenList(args, ",");
            // Exactly two comma-separated arguments are needed. A value containing a comma yields
            // more tokens, and the function is then left in the text.
            if (tl.size() != 2) {
                continue;
            }
            
            // Attribute name, attribute value
            request.setAttribute(tl.getToken(0).trim(), tl.getToken(1).trim());
            
            // Only the text before the function is copied and k skips past it, so a handled
            // function disappears from the page. For a repeated name, the later occurrence wins.
            sb.append(pageContents.substring(k, range.getStart())); // Up to the location we needed to replace
            k = range.getEnd();
        }
        
        sb.append(pageContents.substring(k)); // The rest of file is appended 'as is'
        
        pageContents = sb.toString();
        
        return pageContents;
    }

    /**
     * Works just like setRequestAttributes but puts the values in the session instead
     */
    private static String setSessionAttributes(String pageContents, HttpServletRequest request) {
        
        String pattern;
        final List matchList = new ArrayList(10);

        pattern = "\\$SET_SES_ATTRIBUTE\\([^\\)]*\\)";
        
        int matches = RegexMatcher.findAll(pageContents, pattern, matchList);
        if (matches == 0) {
            return pageContents;
        }

        final StringBuffer sb = new StringBuffer(pageContents.length() + 4096);

        int k = 0; // Starting point
        
        for (int i = 0; i < matchList.size(); i++) {
            
            final com.velronia.commons.util.regex.RegexMatch range = (com.velronia.commons.util.regex.RegexMatch) matchList.get(i);
            
            final String functionName = RegexMatcher.findFirst(range.getText(), "\\([^\\)]*\\)");
            if (functionName == null || functionName.length() <= 2) {
                continue;
            }

            final String args = functionName.substring(1, functionName.length() - 1);
            final TokenList tl = new TokenList(args, ",");
            if (tl.size() != 2) {
                continue;
            }
            
            // Attribute name, attribute value
            request.getSession().setAttribute(tl.getToken(0).trim(), tl.getToken(1).trim());
            
            sb.append(pageContents.substring(k, range.getStart())); // Up to the location we needed to replace
            k = range.getEnd();
        }
        
        sb.append(pageContents.substring(k)); // The rest of file is appended 'as is'
        
        pageContents = sb.toString();
        
        return pageContents;
    }

    /**
     * Deletes all but the four most recent backups of a file.
     * 
     * @param dir      The profile directory containing the 'backups' directory
     * 
     * @param baseName    The name of the file whose backups are pruned
     * @param dirHandle A file handle that refers to the 'backups' directory
     */
    private void pruneBackups(final String dir, final String baseName, final File dirHandle) {
        
        final int UNDO_MAX = 4;
        com.velronia.commons.util.FileNameFilter f = null;
        File[] list;
        final List flist; // Holds the time stamps of the backups

        f = new com.velronia.commons.util.FileNameFilter(true);
        f.addInclude("\\b" + baseName + "\\.[0-9]*");
        list = dirHandle.listFiles(f);
        
        // Four or fewer matching files means nothing to prune.
        if (list.length <= UNDO_MAX) {
            // At most four backups, nothing to prune
            return;
        }

        flist = new ArrayList();

        for (int ij = 0; ij < list.length; ij++) {
            String fn = list[ij].getName();
            try {
                // Get the attached timestamp to the end of filename
                flist.add(new Long(fn.substring(baseName.length() + 1)));
            }
            catch (NumberFormatException nfe) {
                LoggingFW.log(LoggingFW.ERROR, this, "Trying to extract time stamp from " + fn + ". Original file name = " + baseName + ". ERROR: " + nfe.getMessage(),
                        nfe);
            }
        }

        Collections.sort(flist);
        
        // Suffixes are currentTimeMillis values sorted ascending, so the lowest come first.
        // Example: six stamps give max = 2, and the two oldest are deleted.
        int max = flist.size() - 4;
        for (int i = 0; i < max; i++) {
            // Delete the oldest backups, keeping the four most recent ones
            final File oldBackup = new File(dir + "backups" + GenericUtils.FILE_SEPARATOR + baseName + "." + flist.get(i));
            oldBackup.delete();
        }
    }

    /**
     * Overwrites the current page file with the given backup copy
     */
    public final boolean restoreBackup(final int id, final String timestamp, final String username) {
        
        final String dir = profileDirectory(username);
        String fn = id + ".txt";
        final File f = new File(dir + fn);
        final File of;
        
        of = new File(dir + "backups" + GenericUtils.FILE_SEPARATOR + fn + "." + timestamp);

        try {
            // Same containment check as in loadBackup. The timestamp is part of the path.
            if (!isInsideDirectory(new File(dir + "backups"), of)) {
                LoggingFW.log(LoggingFW.ERROR, this, "Backup file name is outside the backups directory: " + timestamp);
                return false;
            }
        }
        catch (final IOException e) {
            LoggingFW.log(LoggingFW.ERROR, this, e.getMessage(), e);
            return false;
        }

        // Reached only after the containment check has passed.
        if (of.exists() == false) {
            LoggingFW.log(LoggingFW.ERROR, this, "Wanted to restore but either older or current file was NOT found.");
            return false;
        }

        try {
            // The current page text is overwritten with the backup. No backup of the text being
            // replaced is made here.
            GenericUtils.writeString(f, GenericUtils.readFile(of));
            return true;
        }
        catch (final IOException e) {
            LoggingFW.log(LoggingFW.ERROR, this, e.getMessage(), e);
        }

        return false;
    }

    /**
     * Tells whether the file lies inside the given directory
     */
    private static boolean isInsideDirectory(final File base, final File file) throws IOException {
        // The trailing separator keeps a sibling such as "backups2" from passing as inside
        // "backups". Canonical paths resolve ".." and links before the prefix test.
        final String basePath = base.getCanonicalPath() + File.separator;
        return file.getCanonicalPath().startsWith(basePath);
    }

    /**
     * Saves the page text, moving the previous version to the 'backups' directory
     */
    public final void saveWithBackup(final int id, String text, final String username) {
        
        // A null text is stored as a placeholder page rather than an empty file.
        if (text == null) {
            text = "Page under construction";
        }
        
        String dir = profileDirectory(username);
        String absfn = dir + id + ".txt";
        String fn = id + ".txt";

        // Check if directory 'backups' exists
        File backupDir = new File(dir + "backups" + GenericUtils.FILE_SEPARATOR);
        
        if (backupDir.exists() == false) {
            backupDir.mkdirs();
        }

        // Limit the number of backups
        pruneBackups(dir, fn, backupDir);

        // Move the current file to the backups, suffixed with the current time
        File f = new File(dir + fn);
        File backupFile = new File(dir + "backups" + GenericUtils.FILE_SEPARATOR + fn + '.' + System.currentTimeMillis());
        // On the first save there is no current file. The failed rename is ignored and only the
        // new text is written.
        f.renameTo(backupFile);

        GenericUtils.writeString(new File(absfn), text);
    }
}
