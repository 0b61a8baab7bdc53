/*
 * Lazily created singleton that keeps AuditSource instances loaded from config/CustomMappings.xml,
 * each wrapped in an AppHolder. loadCustomMappings must run first. For each requestMap element it
 * instantiates the named class, puts a SiteEntry in the caller's map under the operation name and
 * appends the holder to the list. The other methods walk that list and act only on apps whose
 * isEnabled reports true at the time of the call.
 */
package com.velronia.sradef.c;

import com.velronia.ajaxfe.audit.AuditSource;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.database.ConnectionPool;
import com.velronia.commons.util.xml.XmlConfig;
import com.velronia.sradef.site.SiteEntry;

import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class CustomAppRegistry extends XmlConfig {
	private static CustomAppRegistry instance = null;
	/**
	 * Holds AppHolder entries in load order; loading again appends to the list rather than
	 * replacing it.
	 */
	private List apps = new ArrayList(10);


	private CustomAppRegistry() {
	}

	/**
	 * Each app's exception is caught inside the loop, so the pooled connection is still released
	 * after the loop ends.
	 */
	public final void destroyApps(String sessionVar) {
		Connection conn = null;
		try {
			conn = ConnectionPool.getInstance().getConnection();

			for (int i = 0; i < apps.size(); i++) {
				try {
					if (((AppHolder) apps.get(i)).getApp().isEnabled()) {
							((AppHolder) apps.get(i)).getApp();
					}
				} catch(Exception e){
					LoggingFW.log(LoggingFW.ERROR, this, e.getMessage(), e);
				}
			}
			ConnectionPool.getInstance().releaseConnection(conn);
		} catch (SQLException sqle) {
			LoggingFW.log(LoggingFW.ERROR, this, "Unable to get connection from the pool. " + sqle.getMessage(), sqle);
		}
	}

	public static CustomAppRegistry getInstance() {
		if(instance == null)
			instance = new CustomAppRegistry();
		return instance;
	}

	/**
	 * Builds a new list on each call, but the AppHolder objects in it are the shared ones.
	 */
	public final List getActiveApps() {
		List l = new ArrayList(10);
		for (int i = 0; i < apps.size(); i++) {
			if (((AppHolder) apps.get(i)).getApp().isEnabled())
				l.add(((AppHolder) apps.get(i)));
		}
		return l;
	}

	/**
	 * Returns false only when the file is missing or unreadable, or when the walk itself fails. A
	 * class that cannot be loaded is logged, and the result is still true.
	 */
	public final boolean loadCustomMappings(HashMap map) {
		String configFileName = "config/CustomMappings.xml";

		if (!new File(configFileName).exists())
			return false;
		if (!readConfigFile(configFileName))
			return false;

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
					if (node.getNodeName().equals("requestMap")) {
						e = new SiteEntry();

						e.setValue(element.getAttribute("class"));
						e.setName(element.getAttribute("operation"));
						e.parseOrder(element.getAttribute("secLevel"));

						AppHolder aHolder = new AppHolder();

						try {
							// The class must implement AuditSource and have a no-argument
							// constructor. If either check fails, neither the map nor the app list
							// gets this entry.
							AuditSource app = (AuditSource)Class.forName(e.getValue()).newInstance();

							// Put in hash
							map.put(e.getName(), e);

							aHolder.setApp(app);
							apps.add(aHolder);

						} catch (Exception instanceOfEx) {
							LoggingFW.log(LoggingFW.ERROR, this, "Unable to load a custom application. " + instanceOfEx.getMessage(), instanceOfEx);
						}
					}
				}
			}
		} catch (Exception excep) {
			LoggingFW.log(LoggingFW.ERROR, this, excep.getMessage());
			return false;
		}

		return true;
	}

	public final String transform(Connection session, int ifid, int detailid, long tabnum, long tstamp, String rid, String defaultValue, HttpServletRequest request) {
		String result = defaultValue;

		// The last enabled app that returns a value wins
		int size = apps.size();

		for (int i = 0; i < size; i++) {
			try {
				if (((AppHolder) apps.get(i)).getApp().isEnabled()) {
						result = ((AppHolder) apps.get(i)).getApp().getUserName();

						// A null answer keeps the previous value. For example, answers "a", null,
						// "b" give "b", and answers that are all null give the caller's default.
						if(result != null)
							defaultValue = result;
				}
			} catch(Exception e){
				LoggingFW.log(LoggingFW.ERROR, this, e.getMessage(), e);
			}
		}

		return defaultValue;
	}
}
