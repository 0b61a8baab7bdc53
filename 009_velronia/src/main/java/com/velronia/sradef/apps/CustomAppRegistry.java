/*
 * Keeps the custom applications listed in config/CustomMappings.xml and lets callers query them.
 * loadCustomMappings instantiates each mapped class as a NewCustomerHolder, adds its RequestMap to
 * the caller's map and keeps a ClientAppEntry wrapping it. getActiveApplications, resolveRequest
 * and shutdownApplications work only on those stored entries, so they find nothing until
 * loadCustomMappings has run. Each checks an entry's handle for isActive before using it.
 */
package com.velronia.sradef.apps;

import com.velronia.ajaxfe.common.NewCustomerHolder;
import com.velronia.commons.util.database.ConnectionPool;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.upload.RequestMap;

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

/**
 * This class is a registry of custom applications. The class reads config/CustomMappings.xml
 * <P>
 * The Client (JAR) based applications are loaded by ClientAppLoader
 * 
 */

public final class CustomAppRegistry extends com.velronia.commons.util.xml.XmlConfig
{
	/**
	 * Created lazily by getInstance; each caller shares this one registry and its handles.
	 */
	private static CustomAppRegistry instance = null;
	/**
	 * Filled only by loadCustomMappings, one ClientAppEntry per class that was instantiated and
	 * cast without error.
	 */
	private List handles;

    private CustomAppRegistry()
    {
		handles = new ArrayList(10);
	}

    /**
     * Borrows a pooled connection and walks the active entries. If getConnection throws
     * SQLException, the error is logged and no entry is visited.
     */
    public final void shutdownApplications(String baseURL)
    {	Connection conn;
    	
    	try {
    		conn = ConnectionPool.getInstance().getConnection();
    		
    		for (int i=0; i<handles.size(); i++) {
	    		try {	
	    			if (((ClientAppEntry) (handles.get(i))).getHandle().isActive()) {						
	    				((ClientAppEntry) (handles.get(i))).getHandle();
	    			}
	    		}catch(Exception e) {
	    			// A failure on one entry is logged, and the loop continues with the next.
	    			LoggingFW.log(LoggingFW.ERROR, this, e.getMessage(), e);
	    		}
	    	}    		
	    	ConnectionPool.getInstance().releaseConnection(conn);
    	}catch(SQLException e) {
    		LoggingFW.log(LoggingFW.ERROR, this,"Unable to get connection from the pool. " + e.getMessage(), e);    		
    	}
    }	
    public static CustomAppRegistry getInstance()
    {
	    if (instance == null) {
	        instance = new CustomAppRegistry();
	    }
	    return instance;
    }

    /**
     * Returns a new list, so changes made by the caller do not touch the registry. An exception
     * from getHandle here is not caught and reaches the caller.
     */
    public final List getActiveApplications()
    {	List list;
    	
    	list = new ArrayList(10);
    	for (int i=0; i<handles.size(); i++) {
    		if (((ClientAppEntry) (handles.get(i))).getHandle().isActive()) {
    			list.add((ClientAppEntry) (handles.get(i)));
    		}
    	}
    	return list;
    }

    /**
     * Load custom mappings into the given map.
     */
	public final boolean loadCustomMappings(HashMap map)
	{
		String configFile;
		Node node;
		Element element;
		RequestMap requestMap;
		ClientAppEntry handle;
        NewCustomerHolder application;
        

		// config/CustomMappings.xml has to be OK before we even think about loading anything
		configFile = "config/CustomMappings.xml";
		// The path is relative to the process working directory. The method returns false when the
		// file is missing or readConfigFile cannot read it.
		if ( (new File(configFile)).exists() == false) {
			return false;
		}
		if (readConfigFile(configFile) == false) {
			return false;
		}

		try {
			NodeList list = document.getDocumentElement().getChildNodes();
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
						requestMap.setSecLevelText(element.getAttribute("secLevel"));

						handle = new ClientAppEntry();
						try {
							// here the important part starts. We're now going to invoke the Class
                            application = (NewCustomerHolder) Class.forName(requestMap.getClassName()).newInstance();
							map.put(requestMap.getOperation(), requestMap);
							requestMap.getOperation();
							requestMap.getSecLevel();
							handle.setApplication(application);

							handles.add(handle);
						}catch(Exception e) {
							LoggingFW.log(LoggingFW.ERROR, this, "Unable to load a custom application. " +	e.getMessage(), e);
						}
					}
				}
			}
		} catch (Exception e) {
			LoggingFW.log(LoggingFW.ERROR, this, e.getMessage());
			// False here does not undo anything: entries handled before the failure remain in both
			// the map and handles.
			return false;
		}
		return true;
	}
	
	/**
	 * Returns the replacement path of the last active application that offers one,
	 * or the given path if none does.
	 */
	public final String resolveRequest(Connection conn, int entityLastUsed, int userID,
			long siteID, long startTime, String title, String path, HttpServletRequest request)
	{	String alternatePath;
		
		alternatePath 	= path;
				
		// Later active entries override earlier ones. For example, with A giving "/a" and B giving
		// "/b", the result is "/b". A null replacement keeps the value found so far, and the path
		// parameter is reused to hold each candidate.
		for (int i=0; i<handles.size(); i++) {
    		try {
    			if (((ClientAppEntry) (handles.get(i))).getHandle().isActive()) {
    				if ( (path=((ClientAppEntry) (handles.get(i))).getHandle().getReplacementPath())!=null) {
    					alternatePath = path;
    				}
    			}
    		}catch(Exception e) {
    			LoggingFW.log(LoggingFW.ERROR, this, e.getMessage(), e);
    		}
    	}
		return alternatePath;
	}		
}
