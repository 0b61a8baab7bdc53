package com.velronia.sradef.template;

import com.velronia.commons.util.GenericUtils;
import com.velronia.commons.util.TokenList;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.sradef.handler.css.TemplateSync;
import com.velronia.sradef.util.SiteProfileManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

/**
 * Registry of all known templates and their categories.
 */
public final class TemplateRegistry {
    
    /**
     * Instance 
     */
    private static TemplateRegistry instance = null;
	
    /**
     * All templates are stored in this list.
     */
    private List templates = new ArrayList(100);
    
    /**
     * Categories to templates map
     */
    private Hashtable categories = new Hashtable(53);
                                    
    /**
     * Loads the templates either from the local folder or from the remote site.
     */
    private TemplateRegistry() {
        // Templates load only in host-based mode; otherwise the registry stays empty.
        if (StaticConfig.getInstance().isHostBased()) {
            // Make sure the site profile manager is initialized
            SiteProfileManager.getInstance();
            // A standalone site reads the local templates folder; any other site pulls the list
            // from the remote site.
            if (SiteProfileManager.isStandalone()) {
                loadTemplates();
            } else {
                LoggingFW.log(LoggingFW.INFO, this, "Will load templates from remote site.");
                final TemplateSync ts = new TemplateSync();
                final List loaded = new ArrayList(100);
                ts.loadTemplateList(loaded);
                for (int i = 0; i < loaded.size(); i++) {
                    addTemplate((Template) loaded.get(i));
                }
            }
        } 
    }
                                                    
    /**
     * Returns the single instance, creating it on first use.
     */
    public static TemplateRegistry getInstance() {
        if (instance == null) {
            instance = new TemplateRegistry();
        }
        
        return instance;        
    }
    
    /**
     * Add the template to various data structures in order to help add more flexible 
     * lookups.
     * @param t
     */
    public final void addTemplate(final Template t) {
        // The category string is '|' separated and each part is trimmed, so "News | Blog" files
        // the template under both "News" and "Blog".
        templates.add(t);
    
    	final String cats = t.getMainCategory();
        final TokenList tokens = new TokenList(cats, "|");
        String tkn;
        
        for (int i = 0; i < tokens.size(); i++) {
            tkn = tokens.getToken(i).trim();

            List myCats = (List) categories.get(tkn);
            if (myCats == null) {
                myCats = new ArrayList(10);
                categories.put(tkn, myCats);
            }
            myCats.add(t);
        }
    }
                                                    
    /**
     * Build HTML option tags for all categories sorted alphabetically
     * 
     * @param cat Current category
     */
    public final String buildCategoryOptions(final String cat) {
        final StringBuffer sb = new StringBuffer(2048);
        
        String tmp;
        final List cats = new ArrayList(20);
        // Category keys are sorted so the options list is alphabetical regardless of hash table
        // order.
        final Enumeration e = categories.keys();
        while (e.hasMoreElements()) {
            tmp = (String) e.nextElement();
            cats.add(tmp);
        }
        
        Collections.sort(cats);
        
        // The "all" option always comes first; the category equal to cat, if any, is marked
        // selected.
        sb.append("<option value='ALL_CATEGORIES'>All categories</option>");
        for (int i = 0; i < cats.size(); i++) {
            if (cats.get(i).equals(cat)) {
                sb.append("<option value='").append(GenericUtils.escapeHtml((String) cats.get(i))).append("' selected >")
                        .append(GenericUtils.escapeHtml((String) cats.get(i))).append("</option>");
            } else {
                sb.append("<option value='").append(GenericUtils.escapeHtml((String) cats.get(i))).append("'>")
                        .append(GenericUtils.escapeHtml((String) cats.get(i))).append("</option>");
            }
        }
        return sb.toString();           
    }
                                                    
    /**
     * Return a list of templates with given prefix
     * 
     * @param prefix 
     */
    public final List getTemplatesWithPrefix(final String prefix) {
        // A blank prefix returns the registry's own list rather than a copy, so changes to the
        // result change the registry.
        if (prefix == null || prefix.trim().length() == 0) {
        	return templates;
        }
        
        
        final List returnList = new ArrayList();
        File templateDir;
        String directoryName;
        for (int i = 0; i < templates.size(); i++) {
        	templateDir = ((Template) templates.get(i)).getDirectory();
        	directoryName = templateDir.getName();
        	// The prefix must be followed by an underscore: "blue" matches folder "blue_dark" but
        	// not "bluedark".
        	if (directoryName.startsWith(prefix + "_")) {
        		returnList.add(templates.get(i));
        	}
        }
        
        // Sorting relies on Template ordering, as in loadTemplates().
        Collections.sort(returnList);
        return returnList;
    }
                                                    
    /**
     * Return a list of all templates in a specific category. If the prefix
     * is null or an empty string, all templates of the category are returned
     * 
     * @param prefix 
     * @param category 
     */
    public final List getCategoryTemplates(final String prefix, final String category) {
    	final List ret;
    	// An unknown category yields a new empty list rather than null.
    	if ((ret = (List) categories.get(category)) == null) {
    		return new ArrayList();
    	}
    	
        if (prefix == null || prefix.trim().length() == 0) {
        	// As with getTemplatesWithPrefix, a blank prefix returns the stored category list
        	// itself.
        	return ret;
        }
        
        final List returnList = new ArrayList();
        
        File templateDir;
        String directoryName;
        for (int i = 0; i < ret.size(); i++) {
        	templateDir = ((Template) ret.get(i)).getDirectory();
        	directoryName = templateDir.getName();
        	if (directoryName.startsWith(prefix + "_")) {
        		returnList.add(ret.get(i));
        	}
        }
        
        Collections.sort(returnList);
        
        return returnList;
    }
                                                    
    /**
     * Return a reference to the template whose folder name matches the given string
     * 
     * @param name folder name of the template
     */
    public final Template findTemplate(final String name) {
        Template t;
        for (int i = 0; i < templates.size(); i++) {
            t = (Template) templates.get(i);
            // Matches on folder name only and returns the first hit, or null if none matches.
            if (t.getDirectory().getName().equals(name)) {
                return t;
            }
        }
        return null;
    }
                                                    
    /**
     * Load all the template objects
     */
    private void loadTemplates() {
        // The relative path resolves against the process working directory.
        final File templateDirs = new File("templates");
        if (!templateDirs.exists()) {
            return;
        }
        
        File[] dirs = templateDirs.listFiles();
        // listFiles() returns null when the folder cannot be read, so loading simply stops.
        if (dirs == null) {
        	return;
        }
        
        Template t;
        for (int i = 0; i < dirs.length; i++) {
        	if (dirs[i].isDirectory()){
        		t = new Template();
        		// Only subfolders that load successfully are registered; plain files are ignored.
        		if (t.load(dirs[i], true)) {
        			addTemplate(t);
        		}
        	}
        }
        
        Collections.sort(templates);
    }
                                                    
    /**
     * This will remove the template 
     * 
     * @param t Template to be removed
     */
    public final void removeTemplate(final Template t) {
        // Categories are looked up from the template's current main category, so it must match
        // what was used in addTemplate() for the category lists to be cleaned.
        templates.remove(t);        
        
        // Now remove references to this template in all the categories
        final String cats = t.getMainCategory();
        TokenList tokens = new TokenList(cats, "|");
        String tkn;
        
        for (int i = 0; i < tokens.size(); i++) {
            tkn = tokens.getToken(i).trim();
            
            List myCats = (List) categories.get(tkn);
            if (myCats != null) {
                myCats.remove(t);
            } else {
                // A missing category list is logged and skipped; the removal carries on for the
                // remaining categories.
                LoggingFW.log(LoggingFW.WARN, this, 
                        "Wanted to remove a template, but apparently it was NEVER " +
                        "added to the templateCategory hash table. Template name: " + t.getDirectory().getPath());
            }
        }
    }

}
