/*
 * Lists the saved backup versions of a page, or restores one of them. With "st" set to "restore"
 * it restores the chosen version; any other non-empty "st" does nothing but return true. Without
 * "st" it collects the page's numbered backup files from the profile's backups folder, sorts them
 * as BuildVersion values, looks up the page's mapping and passes the details to PageBackups.jsp.
 */
package com.velronia.sradef.handler;

import com.velronia.commons.util.FileNameFilter;
import com.velronia.sradef.db.ExMAPPING;
import com.velronia.sradef.servlet.base.AbstractPageHandler;
import com.velronia.sradef.util.BuildVersion;
import com.velronia.sradef.util.PageRenderer;
import com.velronia.sradef.util.SiteProfileManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PageBackup extends AbstractPageHandler {

	@Override
	public boolean handle() {

        String operation = request.getParameter("st");

        if  (null != operation && operation.isEmpty() == false) {
            if (operation.equals("restore")) {
                this.restorePage();
            }
		} else {
			String      pageIdText     = request.getParameter ("pageId");
			String      siteName       = SiteProfileManager.getInstance().getSiteDirectory (request);
			PageRenderer render         = new PageRenderer ();			
			// A missing or non-numeric pageId throws before any file is read.
			int         pageId         = Integer.parseInt(pageIdText);
			List<BuildVersion> backups   = new ArrayList<BuildVersion>();
			String      bkupDirName    = render.profileDirectory (siteName) + "backups";
			File        backupDir      = new File (bkupDirName);
			
			if  (backupDir.exists()) {
				String fileName = pageId + ".txt";
				FileNameFilter ff   = new FileNameFilter (true);
				// For page 42 the include becomes 42.txt\.[0-9]*, which covers numbered copies
				// such as 42.txt.3.
				ff.addInclude (fileName + "\\.[0-9]*");
				File[] files = backupDir.listFiles (ff);
				for  (int i=0; i<files.length; i++) {
					String           fName   = files[i].getName();
					BuildVersion     bv      = new BuildVersion (fName);
					backups.add (bv);
				}
			}
			
			@SuppressWarnings("unchecked")
			ArrayList<BuildVersion> backupHolders =  (ArrayList<BuildVersion>) backups;
			// With no backups the error is shown before the mapping is looked up.
			if (backups.size() == 0) {
				this.displayError("Error", "No backup exists for the selected page.");
				return true;
			} else {
				// The order is BuildVersion's natural ordering, which Collections.sort requires to
				// be Comparable.
				Collections.sort (backupHolders);
			}
			
			// A page without a mapping row gets an error even when backup files exist.
			ExMAPPING map = render.findMapping (dbConnection, pageIdText , siteName);
			if (null == map) {
				this.displayError("Error", "Invalid page ID. Cannot display the history for the given page.");
				return true;
			}
			request.setAttribute ("pageBackupTip", getPageContents (dbConnection, "pageBackups", siteName, true));
			request.setAttribute("backupHolders", backupHolders);
			request.setAttribute("shortName"    , map.getShortname());
			request.setAttribute("subject"      , map.getSubject());
			request.setAttribute("lastModified" , map.getLastModifiedText());
	
			this.dispatchToJsp("PageBackups.jsp");
		}
		
		return true;
	}
	
    /**
     * Restores the version named by "lastversion". On success it exposes pageId and forwards to
     * "viewPage"; otherwise it shows an error. A non-numeric pageId throws before the restore.
     */
    public void restorePage() {
        
        String  pageId      = request.getParameter("pageId");
        String  siteName    = SiteProfileManager.getInstance().getSiteDirectory(request);        
        String  versionName = request.getParameter("lastversion");
        PageRenderer    render    = new PageRenderer();
        boolean            result    = render.restoreBackup(Integer.parseInt(pageId), versionName, siteName);

        if (result) {
            request.setAttribute ("pageId", pageId);
            worker.forward("viewPage", request, response);            
        } else {
            this.displayError("Error", "Unable to restore the previous file. Contact support if the problem persist");
        }

    }	
}
