/*
 * Installs client applications from the clientApps folder under the data folder. loadApplications
 * first unpacks each zip archive into a folder named after it and moves the archive's CC_ JSP
 * pages into the matching site's folder. It then treats each subfolder named after a registered
 * site as one application. For such a folder it opens the JAR of the same name with its own class
 * loader and reads ClientMappings.xml. For each requestMap element it instantiates the named class
 * and stores a SiteEntry in the caller's map under the operation name. Extraction has to run
 * before the folder listing so that freshly unpacked folders are picked up.
 */
package com.velronia.sradef.c;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.FileNameFilter;
import com.velronia.commons.util.GenericUtils;
import com.velronia.archive.ZipArchiver;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.classloading.ResourceClassLoader;
import com.velronia.commons.util.xml.XmlConfig;
import com.velronia.sradef.EmbeddedWebServer;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.sradef.site.SiteEntry;
import com.velronia.sradef.util.SiteRegistry;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class ClientAppLoader extends XmlConfig {
	/**
	 * Built by plain concatenation, so any trailing separator has to come from the data folder
	 * value.
	 */
	private String appDirectory = StaticConfig.getInstance().getDataFolder() + "clientApps";
	private static ClientAppLoader instance = null;
	private List loadedApps = new ArrayList(10);


	private ClientAppLoader() {

	}

	/** Return reference to singleton */
	public static ClientAppLoader getInstance() {
		if(instance == null)
			instance = new ClientAppLoader();
		return instance;
	}

	/**
	 * Entries are keyed by operation name, so a later mapping with the same operation replaces an
	 * earlier one, including one already in the map.
	 */
	public final void loadApplications(HashMap map) {
		File file = new File(appDirectory);
		if(!file.exists())
			return;

		// Extract every .zip archive into a folder named after the archive
		extractArchives(file);

		// Each sub folder holds one client application
		File[] files = file.listFiles();

		// Loose files, such as the zip archives themselves, are skipped; only folders count as
		// applications.
		for (int i = 0; i < files.length; i++)
		{
			File file2 = files[i];
			if(!file2.isDirectory())
				continue;

			if(!SiteRegistry.getInstance().hasSite(file2.getName()))
				LoggingFW.log(20000, this, "Skipping " + file2.getName() + ". No site by that name exists on the server");
			else
				loadApplication(map, files[i]);
		}
	}


	private void loadApplication(HashMap map, File file) {
		// For a folder /data/clientApps/shop the JAR must be /data/clientApps/shop/shop.jar.
		String jarFile = file.getAbsolutePath() + GenericUtils.FILE_SEPARATOR + file.getName() + ".jar";
		if(!new File(jarFile).exists())
		{
			LoggingFW.log(40000, this, "Wanted to load a client application from " + file.getAbsolutePath() + ", but " + jarFile + " was NOT found. Will skip loading the application. ");
			return;
		}

		// Class loader for the application's JAR, with the server's class loader as parent
		ResourceClassLoader loader = new ResourceClassLoader(jarFile, EmbeddedWebServer.class.getClassLoader());

		// A missing mapping file ends loading silently, while a missing JAR is logged.
		String configFileName = file.getAbsolutePath() + GenericUtils.FILE_SEPARATOR + "ClientMappings.xml";
		if(! new File(configFileName).exists()) {
			return;
		}
		// readConfigFile fills the inherited document field that the loop below walks, so each
		// application's file replaces the previous one's document.
		if(!readConfigFile(configFileName))
			return;
		try {
			Node rootNode = document.getDocumentElement();
			NodeList rootNodes = rootNode.getChildNodes();
			int nodeIndex = 0;
			int nodeCount = rootNodes.getLength();
			SiteEntry e = null;
			while (nodeIndex < nodeCount) {
				// Get next node
				Node node = rootNodes.item(nodeIndex++);
				// If element node
				if (node.getNodeType() == Node.ELEMENT_NODE) {
					Element element = (Element) node;
					// Register each request mapping together with its class
					if(node.getNodeName().equals("requestMap")) {
						e = new SiteEntry();

						e.setValue(element.getAttribute("class"));
						e.setName(element.getAttribute("operation"));
						e.parseOrder(element.getAttribute("secLevel"));
						// Set the class handle on the entry
						e.setHandle(loader);
						Marker marker = new Marker();

						try {
							Class tmp = loader.loadClass(e.getValue(), true);
							// The class needs a constructor that newInstance can call. Any failure
							// here skips only this mapping, so it is neither put in the map nor
							// counted in loadedApps.
							tmp.newInstance();
							LoggingFW.log(20000, this, "Just called serverStarting for " + file.getName());
							// Put in hash
							map.put(e.getName(), e);

							file.getName().toLowerCase();
							e.getName();
							e.getOrder();

							loadedApps.add(marker);
						} catch(Exception instanceOfEx) {
							LoggingFW.log(40000, this, "Unable to load a custom application. " + instanceOfEx.getMessage(), instanceOfEx);
						}
					}
				}
			}
		} catch (Exception excep) {
			LoggingFW.log(40000, this, excep.getMessage());
		}
	}

	private void extractArchives(File directory) {
		FileNameFilter filter = new FileNameFilter();
		filter.addInclude(".zip");
		File[] files = directory.listFiles(filter);

		FileNameFilter jspFilter = new FileNameFilter();
		jspFilter.addInclude(".jsp");

		for (int index = 0; index < files.length; index++)
		{
			// Get file name without extension
			String dirName = files[index].getName().substring(0, files[index].getName().length() - 4);
			String completePath = directory.getAbsolutePath() + GenericUtils.FILE_SEPARATOR + dirName + GenericUtils.FILE_SEPARATOR;
			File dir = new File(completePath);
			if(!dir.exists())
				dir.mkdirs();

			// Extract archive to this directory
			try {
				LoggingFW.log(20000, this, "Extracting client application: " + files[index].getName());
				// Archives are unpacked on every call, over whatever the folder already holds.
				ZipArchiver.unzip(files[index].getAbsolutePath(), completePath);

				// Transfer JSP files to the required folder.
				// There can be more than one JSP file
				File jspDir = new File(completePath);
				// Only JSP files at the top of the unpacked folder are looked at.
				File[] jspFiles = jspDir.listFiles(jspFilter);
				for (int i = 0; i < jspFiles.length; i++) {
					// The path is relative to the working directory; for site folder /shop, the
					// page CC_a.jsp goes to htdocs/webapps/ROOT/shop/CC_a.jsp.
					String newName = "htdocs/webapps/ROOT" + SiteRegistry.getInstance().getSiteFolder(dirName) + GenericUtils.FILE_SEPARATOR + jspFiles[i].getName();
					File newFile = new File(newName);
					if(jspFiles[i].getName().startsWith("CC_")) {
						// Any existing copy is deleted first so that the rename can put the new
						// page in its place.
						newFile.delete();
						jspFiles[i].renameTo(newFile);
					}
					else {
						LoggingFW.log(30000, this, "The name for " + jspFiles[i] + " does not start with CC_. It will be removed.");
						jspFiles[i].delete();
					}
				}
			} catch (VelroniaException se) {
				LoggingFW.log(40000, this, se.getMessage(), se);
			}
		}
	}
}
