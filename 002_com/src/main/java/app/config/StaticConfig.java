/*
 * Loads StaticConfig.xml once, when getInstance first builds the single instance and the
 * constructor calls loadConfig. The file is found by joining the sradef.data.path system property,
 * a "config" folder and the file name, then parsed with the inherited XML helpers. Only
 * rdbmsEnabled and the startup and cleanup lists are filled from it. loadConfig reports failure by
 * returning false, but the constructor ignores that, so a missing or unreadable file leaves
 * rdbmsEnabled false and both lists empty.
 */
package app.config;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import com.velronia.commons.util.xml.XmlConfig;

import app.util.FileUtils2;

import com.velronia.sradef.upload.NamedMapping;

import com.velronia.logging.Logger2;

/**
 * Reads the configuration data stored locally in StaticConfig.xml.
 *
 */
final public class StaticConfig extends XmlConfig {

	private static StaticConfig instance=null;
		
	/**
	 * Stays false unless loadConfig gets as far as reading the rdbmsEnabled element.
	 */
	private boolean rdbmsEnabled;
	
	/**
	 * Gets one entry per element child of the startups element; cleanupClasses below does the same
	 * for cleanups.
	 */
	private List<NamedMapping> startupClasses = new ArrayList<NamedMapping>(10);
	private List<NamedMapping> cleanupClasses = new ArrayList<NamedMapping>(10);
		
	public static StaticConfig getInstance() {
		if (instance == null) {
			instance = new StaticConfig();
		}
		return instance;
	}
			
	private StaticConfig() {
		loadConfig();
		
	}	
	
	/**
	 * With sradef.data.path set to /opt/data this gives "/opt/data" + separator + "config" +
	 * separator; with the property unset it gives "config" + separator, relative to the working
	 * directory.
	 */
	public final String getConfigPath() {
		return getDataPath() + "config" + FileUtils2.separator;
	}
	
	/**
	 * The separator is added only for a non-empty property, so an unset property gives a relative
	 * path rather than one starting at the file system root.
	 */
	public static String getDataPath() {
		String path = System.getProperty("sradef.data.path", "");
		if ( path.isEmpty() == false) {
			path += FileUtils2.separator;
		}
		return path;
	}

	public final boolean isRdbmsEnabled() {
		return rdbmsEnabled;
	}
	
	/**
	 * Returns false when the file is missing, fails to parse or any read throws, and true once
	 * both lists are built.
	 */
	private boolean loadConfig() {
		Element  		innerElement;
		NamedMapping 	lt;
		NodeList 		nl;
		int				j;
		boolean			b;
		StringBuffer    buff;
		Node			node;
		int 			i;
		
		buff = new StringBuffer();
		buff.append(getConfigPath());
		buff.append("StaticConfig.xml");
	
		if ( new File(buff.toString()).exists() == false) {
			return false;
		}
		
		b = readConfigFile(buff.toString());
		if ( b == false) {
			return false;
		}
		
		try {
			// Most values below are read but not kept
			getEmbeddedNodeValue("applicationTitle");
			getEmbeddedNodeValue("controllerPath", "FrontController");

			// Enabled unless explicitly set to false
			rdbmsEnabled = ( getEmbeddedNodeValue("rdbmsEnabled") .equals("false") == false);
						
			getEmbeddedNodeValue("vmParams");
			
			getEmbeddedNodeValue("dbDriver");
			getEmbeddedNodeValue("dbPassword");
			getEmbeddedNodeValueInt("dbPort", 4401);
			getEmbeddedNodeValue("dbName");
			getEmbeddedNodeValue("dbShutdownUrl");
			getEmbeddedNodeValue("dbUrl");
			getEmbeddedNodeValue("dbUser");				
			getEmbeddedNodeValueInt("dbType", 2);
			getEmbeddedNodeValue("dynamicPages").equals("true");		
			getEmbeddedNodeValue("dynamicPath", "dynamicFiles");
			getEmbeddedNodeValue("versionCheckUrl");		
			getEmbeddedNodeValue("patchOneUrl");
			getEmbeddedNodeValue("patchTwoUrl");
			getEmbeddedNodeValue("operationFilter");
			getEmbeddedNodeValue("hostBased").equals("true");		
			getEmbeddedNodeValue("sslEnabled").equals("true");		
			getEmbeddedNodeValue("ajpEnabled").equals("true");		
			getEmbeddedNodeValue("initializeDbAtStartup").equals("true");		
			getEmbeddedNodeValue("valveClassName");
			getEmbeddedNodeValue("perlPath");
			// Each startup child element adds one NamedMapping; text and comment nodes are
			// skipped.
			node = goDeepAndGetElementNode("startups", 3);
			// If the startups element is absent and the lookup yields null, this throws, the catch
			// below logs it and returns false, and the cleanups are never read.
			nl = node.getChildNodes();
	        for (j = 0; j < nl.getLength(); j++) {
	        	node = nl.item(j);
	        	if (node.getNodeType() != Node.ELEMENT_NODE) {
					continue;
				}
	        	innerElement = (Element)node;
	        	lt = new NamedMapping();
	        	innerElement.getAttribute("class");
	        	if ( innerElement.hasAttribute("threaded") == true) {
		        	innerElement.getAttribute("threaded").equalsIgnoreCase("true");
	        	}
	        	startupClasses.add(lt);        	
	        }	
	        // Reached only after every startups child has been handled.
	        node = goDeepAndGetElementNode("cleanups", 3);
			nl = node.getChildNodes();
	        for (i = 0; i < nl.getLength(); i++) {
	        	node = nl.item(i);
	        	if (node.getNodeType() != Node.ELEMENT_NODE) {
					continue;													
				}
	        	innerElement = (Element)node;
	        	lt = new NamedMapping();
	        	innerElement.getAttribute("class");
	        	cleanupClasses.add(lt);        	
	        }
		} catch (Exception e) {
			Logger2.log(Logger2.ERROR, this, e.getMessage());
			return false;
		}

		return true;
	}
}
