/*
 * Finds client applications under the data folder's clientApps directory and registers their
 * request mappings in a caller-supplied map. loadClientApps first unpacks any zip archives there
 * with extractClientApps, then visits each subdirectory whose name matches an existing site. For
 * each one, loadClientApp builds a class loader over the jar, reads ClientMappings.xml into the
 * inherited XML document, instantiates each mapped class and stores its RequestMap under the
 * operation name. The single shared instance is created lazily by getInstance, and its directory
 * path is fixed at that moment.
 */
package com.velronia.sradef.apps;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.FileNameFilter;
import com.velronia.commons.util.GenericUtils;
import com.velronia.archive.ZipArchiver;
import com.velronia.commons.util.classloading.ResourceClassLoader;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.WebServer;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.sradef.upload.RequestMap;
import com.velronia.sradef.util.SiteProfileManager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This class loads applications from the clientApps folder under the data folder.
 *
 */

public final class ClientAppLoader extends com.velronia.commons.util.xml.XmlConfig {

        /**
         * Built by plain concatenation with no separator inserted, so it points inside the data
         * folder only if that folder path already ends with a separator.
         */
        private String clientAppsDir;
        private static ClientAppLoader instance = null;
        /**
         * One ClientAppEntry is added for each mapped class that loads and instantiates without
         * throwing.
         */
        private List handles;

        private ClientAppLoader()
        {
            handles = new ArrayList(10);
            clientAppsDir = StaticConfig.getInstance().getDataFolder() + "clientApps";
        }


        /**
         * The first call creates the instance and fixes clientAppsDir from the current
         * StaticConfig; every later call returns that same object.
         */
        public static ClientAppLoader getInstance()
        {
            if (instance == null) {
                instance = new ClientAppLoader();
            }
            return instance;
        }

    /**
     * Load client application.
     */
    public final void loadClientApps(HashMap map)
    {		
        File appDir, subDir[];

        // Without a clientApps directory nothing is extracted and the map is left unchanged.
        if ((appDir = new File(clientAppsDir)).exists() == false) {
            return;
        } else {
            // Extraction runs before the listing so that directories just created from zips are
            // loaded in this same pass.
            extractClientApps(appDir); // extract any zip files into directories named after them
            subDir = appDir.listFiles();
            for (int i = 0; i < subDir.length; i++) {
                if (subDir[i].isDirectory()) {
                    // The directory name must equal a site name; for example, clientApps/shop is
                    // loaded only when a site called shop exists, and otherwise it is skipped with
                    // an info log.
                    if (SiteProfileManager.getInstance().siteExists(subDir[i].getName())) {
                        loadClientApp(map, subDir[i]);
                    } else {
                        LoggingFW.log(LoggingFW.INFO, this, "Skipping " + subDir[i].getName() +
                                							". No site by that name exists on the server");
                    }
                }
            }
        }
    }
    
    /**
     * @param map
     * @param appDir
     */
    private void loadClientApp(HashMap map, File appDir)
    {
        String jarFile, configFile;
        ResourceClassLoader loader;
        Node node;
        Element element;
        RequestMap requestMap;			
        ClientAppEntry handle;
        Class application;


        // jar has to be in clientApps/<clientAppName>/<clientAppName>.jar
        jarFile = appDir.getAbsolutePath() + GenericUtils.FILE_SEPARATOR + appDir.getName() + ".jar";
        // A missing jar is logged as an error and the whole directory is skipped, for example
        // clientApps/shop/shop.jar for a directory named shop.
        if ( (new File(jarFile)).exists() == false) {
            LoggingFW.log(LoggingFW.ERROR, this, "Wanted to load a client application from "
                    + appDir.getAbsolutePath() + ", but " + jarFile + " was NOT found. "
                    + "Will skip loading the application. ");
            return;
        }

        // One loader per application directory, with the web server's class loader as parent;
        // every requestMap entry of this app shares it through setLoader.
        loader = new ResourceClassLoader(jarFile, WebServer.class.getClassLoader());

        // The mappings are read from ClientMappings.xml in the application directory
        configFile = appDir.getAbsolutePath() + GenericUtils.FILE_SEPARATOR + "ClientMappings.xml";
        // Unlike a missing jar, a missing ClientMappings.xml ends loading for this app silently,
        // with no log.
        if ( (new File(configFile)).exists() == false) {
            return;
        }
        // readConfigFile parses the file into the inherited document that the loop below walks;
        // false means it could not be read, and the app is skipped.
        if (readConfigFile(configFile) == false) {
            return;
        }

        try {
                NodeList list = document.getDocumentElement().getChildNodes();
                // Only direct children of the root element are examined, and only those named
                // requestMap; text and comment nodes are passed over.
                for (int p = 0; p < list.getLength(); p++) {
                        node = list.item(p);
                        if (node.getNodeType() != Node.ELEMENT_NODE) {
                                continue;
                        } else {
                                element = (Element) node;
                                if (node.getNodeName().equals("requestMap")) {
                                        requestMap = new RequestMap();
                                        requestMap.setClassName(element.getAttribute("class"));
                                        requestMap.setOperation(element.getAttribute("operation"));
                                        // A missing or non-numeric secLevel attribute is stored as
                                        // 0, because setSecLevelText falls back to 0 on
                                        // NumberFormatException.
                                        requestMap.setSecLevelText(element.getAttribute("secLevel"));
                                        requestMap.setLoader(loader);

                                        handle = new ClientAppEntry();
                                        try {
                                            // here the important part starts. We're now going to invoke the Class
                                            application = loader.loadClass(requestMap.getClassName(), true);
                                            // If the class cannot be found or has no accessible
                                            // no-argument constructor, the exception is caught
                                            // below and no mapping for this entry is added.
                                            application.newInstance();

                                            LoggingFW.log(LoggingFW.INFO, this, "Just called serverStarting for " + appDir.getName());

                                            // HashMap.put replaces any earlier mapping stored
                                            // under the same operation name, whichever app or
                                            // registry put it there.
                                            map.put(requestMap.getOperation(), requestMap);
                                            appDir.getName().toLowerCase();
                                            requestMap.getOperation();
                                            requestMap.getSecLevel();

                                            handles.add(handle);
                                        }catch(Exception e) {
                                            // A failure is logged for this entry only, and the
                                            // loop moves on to the next requestMap.
                                            LoggingFW.log(LoggingFW.ERROR, this, "Unable to load a custom application. " +	e.getMessage(), e);
                                        }
                                }
                        }
                }
        } catch (Exception e) {
                // An unexpected failure while walking the document abandons any remaining entries
                // of this app only; other directories are still processed by the caller's loop.
                LoggingFW.log(LoggingFW.ERROR, this, e.getMessage());
        }
    }

    /**
     * Unpacks every zip directly under appDir into a sibling directory named after it, then moves
     * or deletes the top-level .jsp files it contained. Zips stay in place, so each call extracts
     * them again into the same directory.
     */
    private void extractClientApps(File appDir)
    {
        File scripts[];
        FileNameFilter filter;
        String newDirToCreate, baseName;

        //	File filter for zip files
        filter = new FileNameFilter();
        filter.addInclude(".zip");
        scripts = appDir.listFiles(filter);

        FileNameFilter jspFilter = new FileNameFilter(); // jsp files that we'll look for, move to webapps/ROOT or delete
        jspFilter.addInclude(".jsp");

        for (int i = 0; i < scripts.length; i++) {
            //	each zip is extracted into a directory named after it, without the extension
            baseName = scripts[i].getName().substring(0, scripts[i].getName().length() - 4);
            newDirToCreate = appDir.getAbsolutePath() + GenericUtils.FILE_SEPARATOR + baseName + GenericUtils.FILE_SEPARATOR;
            // An existing directory is reused, and the extracted files are written into it.
            if ((new File(newDirToCreate)).exists() == false) {
                (new File(newDirToCreate)).mkdirs();
            }
            try {
                LoggingFW.log(LoggingFW.INFO, this, "Extracting client application: " + scripts[i].getName());
                // If extraction throws VelroniaException, the error is logged and the .jsp step is
                // skipped for this zip only.
                ZipArchiver.extractAll(scripts[i].getAbsolutePath(), newDirToCreate);

                // See if there are any .jsp files. If there are, then they have to go to appserver
                File jspFiles[];
                String jspPath;
                File jspName;
                // Only the top level of the extracted directory is scanned; .jsp files in
                // subdirectories are left where they are.
                jspFiles = new File(newDirToCreate).listFiles(jspFilter);
                for (int j = 0; j < jspFiles.length; j++) {
                    // The target path is relative to the working directory: htdocs/webapps/ROOT,
                    // then the profile root of the site named baseName, then the file name.
                    jspPath = "htdocs/webapps/ROOT" + SiteProfileManager.getInstance().getProfileRoot(baseName) + GenericUtils.FILE_SEPARATOR + jspFiles[j].getName();
                    jspName = new File(jspPath);
                    // Files named CC_ are moved into place, and any file already at the target is
                    // deleted first so the rename can take its name. Every other .jsp is deleted
                    // from the extracted directory.
                    if (jspFiles[j].getName().startsWith("CC_")) {
                        jspName.delete();
                        jspFiles[j].renameTo(jspName);
                    } else {
                        LoggingFW.log(LoggingFW.WARN, this, "The name for " + jspFiles[j] + " does not start with CC_. It will be removed.");
                        jspFiles[j].delete();
                    }
                }
            } catch (VelroniaException e) {
                LoggingFW.log(LoggingFW.ERROR, this, e.getMessage(), e);
            }
        }
    }

	}
