package com.velronia.sradef.handler.css;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.GenericUtils;
import com.velronia.commons.util.xml.XmlConfig;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.template.Template;

import java.io.File;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reads template data from the XML replies of the sync server.
 */
public final class TemplateSync extends XmlConfig {

	/**
	 * Parses the layout of a template from the given XML and appends its header,
	 * footer, center body, meta data and resources to the given buffers and list.
	 */
	public final void loadRemoteLayout(	String xml, 
										StringBuffer header, 
										StringBuffer footer, 
										StringBuffer centerBody, 
										StringBuffer metaData, 
										List resources) {
        // Unlike loadTemplateList, a failed read is only logged, and the values are still read and
        // appended.
        if ( !readConfig( GenericUtils.toInputStream( xml ) ) )
        {
			LoggingFW.log(LoggingFW.ERROR, this, "Unable to read categories from the primary server.");
        }

		header.append( getEmbeddedNodeValue("header" ));
		footer.append( getEmbeddedNodeValue("footer" ));
		centerBody.append( getEmbeddedNodeValue("centerBody" ));
		metaData.append( getEmbeddedNodeValue("metaData" ));
		Node resNode = goDeepAndGetElementNode("resources", 3);
		// Each element child of resources adds its value in document order; text and whitespace
		// nodes are skipped.
		NodeList children = resNode.getChildNodes();
		
		for (int i = 0; i < children.getLength(); i++) {
			Node resourcesItem = children.item(i);
			if ( resourcesItem.getNodeType() == Node.ELEMENT_NODE)
				resources.add(getEmbeddedNodeValue( resourcesItem ));
				
        }
	}

	/**
	 * Returns the URL of the sync server, or null if no sync server is configured.
	 * @return the URL of the sync server, or null if no sync server is configured
	 */
    public static String getSyncServerUrl()
    {
        String serverName = AppConfig.getInstance().getStringValue( "syncServer", "" );
        if ( serverName.length() == 0 ) return null;
        String serverPort = AppConfig.getInstance().getStringValue( "syncServerPort", "" );
        if ( serverPort.length() > 0 )
            serverName += (":"+serverPort);
        return "http://"+serverName+"/";
    }
    
    /**
     * Downloads the list of templates from the sync server. Only the list of
     * templates is loaded, not their layout. To load the latter, call
     * <i>loadRemoteLayout</i> method.
     * 
     * @param templates the List that gets a Template object for each template
     * @return true if, and only if, the download of list of templates was successful
     */
	public final boolean loadTemplateList( List templates ) {
		
		String xml;
		
		// Relative to the sync server URL, which ends in "/".
		String url = "app?operation=wsSiteSync&st=templatelist";
		try {
			xml = GenericUtils.fetchUrlContent( getSyncServerUrl() + url );
		} catch (VelroniaException e) {
			LoggingFW.log( LoggingFW.ERROR, this, e.getMessage(), e );
			return false;
		}
        if ( !readConfig( GenericUtils.toInputStream( xml ) ) )
        {
			LoggingFW.log(LoggingFW.ERROR, this, "Unable to read categories from the primary server.");
            return false;
        }

       	Template tb;
        Element root = document.getDocumentElement();
        NodeList children = root.getChildNodes();
        Node node1;
        String nodeType;
        
        // Only direct template children of the root are read.
        for (int i = 0; i < children.getLength(); i++) {
        	node1 = children.item(i);
        	
        	//
        	// Skip nodes that are not elements
        	//
        	if ( node1.getNodeType() !=  Node.ELEMENT_NODE) continue;
				
        	//
        	// Skip elements that are not a <template>
        	//
        	nodeType = node1.getNodeName();
        	if (!nodeType.equals("template")) continue;
        	tb = new Template();
        	// Only category, subcategory, name and directory are set here; the layout comes from
        	// loadRemoteLayout.
        	tb.setRemoteMode(false);
        	tb.setMainCategory(getEmbeddedNodeValue(node1, "category"));
        	tb.setSubCategory(getEmbeddedNodeValue(node1, "subcat"));
        	tb.setTemplateName(getEmbeddedNodeValue(node1, "name"));
        	tb.setDirectory( new File ( getEmbeddedNodeValue( node1, "dirName" )));
        	// The caller's list is never cleared, so repeated calls add to it.
        	templates.add(tb);
			LoggingFW.log(LoggingFW.DEBUG, this, 
					"Loading " + tb.getTemplateName() + 
					" from remote server." );
        }
        return true;
	}

}
