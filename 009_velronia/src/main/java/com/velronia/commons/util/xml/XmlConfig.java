package com.velronia.commons.util.xml;
import app.xml.XmlWriter;

import com.velronia.ajaxfe.netutil.RegexUtil;
import com.velronia.commons.util.GenericUtils;
import com.velronia.commons.util.file.FileMover;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Method;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Base class for reading and writing XML configuration files.
 */
public class XmlConfig {
	
	/**
	 * System property naming the encoding used by XmlWriter when saving documents.
	 */
	public static final String GLOBAL_XML_ENCODING		= "velronia.xml.encoding";	
	
	public static void main(String[] args) {
		
	}
	
	/**
	 * Debugging helper: invokes every setAge* method with "40" and prints the
	 * values returned by every getter of the given object.
	 */
	static protected void objectToXml(Document dom, Object u) {
		
		Method m[] = u.getClass().getMethods();
		for( int i = 0; i < m.length; i++ ) {
			String methodName = m[i].getName();			
			if( methodName.startsWith( "setAge")) {
				try {
					// Arguments are always the single String "40"; setters taking another type
					// throw and are reported by the catch.
					m[i].getParameterTypes();
					Object v[] = { "40" };
					String propertyName = methodName.substring(3);
					m[i].invoke(u, v);
					System.out.println( "New value set for " + propertyName );
				} catch (Exception e) {
					System.out.println(  "Error: " + e.getMessage() );
				}
			}
		}
		
		for( int i = 0; i < m.length; i++ ) {
			String methodName = m[i].getName();			
			if( methodName.startsWith( "get")) {
				try {
					String propertyName = methodName.substring(3);
					// A getter that returns null throws here and is printed as an error; getClass
					// also matches the "get" prefix.
					String propertyValue = m[i].invoke(u, null).toString();
					System.out.println( propertyName + " = " + propertyValue );
				} catch (Exception e) {
					System.out.println(  "Error: " + e.getMessage() );
				}
			}
		}		
		
	}
	
	/**
	 * The parsed XML document.
	 */
	protected Document document;
	
	/**
	 * @see #readConfig(InputStream)
	 */
	protected XmlConfig() {
	}
	
    /**
     * Helper method - adds an element containing a CDATA section to the given node.
     * @param nodeToIntegrate		The node to add the element.
     * @param elementName			The name of the element to add.
     * @param elementValue			The value of the element to add.
     * @param depth					Number of tabs written before the element.
     */
	protected void addCDATAElementWithValue(Element nodeToIntegrate,
											String elementName,
											String elementValue,
											int depth) {
			
		Element v = document.createElement(elementName);
		v.appendChild( document.createCDATASection(elementValue) );
		// Padding goes in before the element so the written file is indented to the given depth.
		nodeToIntegrate.appendChild(extraPadding(depth));
		nodeToIntegrate.appendChild(v);
	}
    
	/**
	 * Builds an element holding a String value.
	 */
	protected void addElementWithValue(Element valueEl, String key, String value,
			int depth) {
		
		Element v = document.createElement(key);
		v.appendChild( document.createTextNode(value) );
		valueEl.appendChild(extraPadding(depth));
		valueEl.appendChild(v);
	}

	
	/**
	 * Simply backup the original UserConfig and attempt to restore it if something were to
	 * go wrong during the write/save process
	 */
	protected  File backupOriginal( String fileName ) {
		File f = new File( fileName);
		// The "_TempBackup" suffix must match the name restoreLastBackup looks for; here it is
		// built from the absolute path, there from the name as given.
		File backup = new File( f.getAbsolutePath() + "_TempBackup");
		if( backup.exists() ) backup.delete();
		// A failed rename only counts as an error when the original still exists; a missing
		// original still returns the backup File, which does not exist.
		if( !f.renameTo( backup ) ) {
			if( new File( fileName ).exists() ) {
				LoggingFW.log(LoggingFW.ERROR, this, "Could not backup the original UserConfig file " + f.getAbsolutePath() + "." );
				return null;	
			}
		}
		return backup;
	}
	
	 
	/**
	 * Creates an empty Dom Document
	 */
	protected Document createNewDocument() {
		DocumentBuilder db = null;
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		try {
			db = dbf.newDocumentBuilder();
		} catch (ParserConfigurationException e) {
			return null;
		}
		return db.newDocument();
		
	}
	/**
	 * Creates a text node with a line separator followed by tabs.
	 * @param depth  The number of tabs to add.
	 */
	protected Node extraPadding(int depth) {
		//
		// need this check because of scenario where the document doesn't exist
		// yet, thus, the document element is not present yet.
		//
		if (document == null) return null;
		
		StringBuffer tabs = new StringBuffer(512);
		tabs.append(GenericUtils.LINE_SEPARATOR);
		// depth 2 yields a line separator followed by two tabs.
		for (int i = 0; i < depth; i++) {
			tabs.append("\t");
		}
		return document.createTextNode(tabs.toString());
	}

	/**
	 *  Returns the value of a given attribute of a given node. DOM's 
	 *  getAttribute method returns an empty string if the attribute
	 *  does not exist. So, it is impossible to distinguish between an
	 *  attribute with null value and those that do not exist.
	 *  
	 *  @param value For returning the value of the given attribute, if any.
	 *  @return Boolean Whether the attribute exists or not.
	 */
	public boolean getAttributeValue( Node node, String attributeName, StringBuffer value) {
		if( node == null ) return false;
		// Precondition: a non-null node must be an Element, otherwise the cast throws
		// ClassCastException.
		Element e = (Element) node;
		if( e.hasAttribute( attributeName) ) {
			value.append( e.getAttribute(attributeName) );
			return true;			
		}				
		return false;
	}

	/**
	 * Returns the first non-blank text or CDATA child value of the given node, or an empty string.
	 */
	public String getEmbeddedNodeValue(Node n) {
		NodeList nl = n.getChildNodes();
		
		for(int i=0; i<nl.getLength() ; i++ ) { 
			Node child = nl.item(i);
			if( child.getNodeType() == Node.TEXT_NODE || child.getNodeType() == Node.CDATA_SECTION_NODE) {
				// Skips whitespace-only text such as the indentation added by extraPadding.
				if( child.getNodeValue() == null || child.getNodeValue().trim().length() == 0 ) continue;
				return child.getNodeValue();
			}
		}
		return "";
	}	

	
	/**
	 * Gets the value embedded in a node. For instance <code>&lt;port&gt;2311&lt;/port&gt;</code>
	 * returns the value between &lt;port&gt; and &lt;/port&gt; if the given node is &lt;port&gt;.
	 */
	protected String getEmbeddedNodeValue(Node n, String embeddedName) {
		// Searches at most 10 levels deep; unlike the one-argument overload, the first text or
		// CDATA child is returned even when blank.
		Node embeddedNode = goDeepAndGetElementNode( n, embeddedName, 10 )	; 
		if( embeddedNode == null ) return "";
		
		NodeList nl = embeddedNode.getChildNodes();
		for(int i=0; i<nl.getLength() ; i++ ) { 
			Node child = nl.item(i);
			if( child.getNodeType() == Node.TEXT_NODE || child.getNodeType() == Node.CDATA_SECTION_NODE) {
				return child.getNodeValue();
			}
		}
		return "";
	}

	/**
	 *  Just a wrapper around calling getEmbeddedNodeValue. In addition
	 *  it checks to make sure that result is not an empty string or a null. 
	 */
	protected String getEmbeddedNodeValue( Node node, String elementName, String defaultEmbeddedValue) {
		String value = getEmbeddedNodeValue( node, elementName);
		if( value == null || value.trim().length() == 0 ) {
			return defaultEmbeddedValue;
		}
		return value;
	}	

	/**
	 *  Returns the value of an element with a given name.
	 */
	protected String getEmbeddedNodeValue( String elementName) {
		Node embeddedNode = goDeepAndGetElementNode( elementName, 10)	; 
		if( embeddedNode == null ) return "";
		
		NodeList nl = embeddedNode.getChildNodes();
		for(int i=0; i<nl.getLength() ; i++ ) { 
			Node child = nl.item(i);
			if( child.getNodeType() == Node.TEXT_NODE || child.getNodeType() == Node.CDATA_SECTION_NODE) {
				return child.getNodeValue();
			}
		}
		return "";
	}
	
	/**
	 *  Just a wrapper around getEmbeddedNodeValue. In addition it checks to make sure that 
	 *  result is not an empty string or a null. 
	 */	
		public String getEmbeddedNodeValue( String elementName, String defaultEmbeddedValue) {
		String value = getEmbeddedNodeValue( elementName);
		if( value == null || value.trim().length() == 0 ) {
			return defaultEmbeddedValue;
		}
		return value;
	}

	/**
	 *  Just a wrapper around getEmbeddedNodeValue. In addition it converts the result to 
	 *  Integer and returns it. 
	 */		
	protected int getEmbeddedNodeValueInt( Node n, String embeddedName, int defaultValue) {
		try {
			return Integer.parseInt( getEmbeddedNodeValue( n, embeddedName) );
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}
	
	/**
	 *  Just a wrapper around getEmbeddedNodeValue. In addition it converts the result to 
	 *  Integer and returns it. 
	 */			
		protected int getEmbeddedNodeValueInt(String embeddedName, int defaultValue) { 
		try { 
			return Integer.parseInt( getEmbeddedNodeValue(embeddedName) );
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}


	/**
	 *  Just a wrapper around getEmbeddedNodeValue(). In this case the result is 
	 *  converted to long and returned. 
	 */	
	protected long getEmbeddedNodeValueLong( Node n, String embeddedName, int defaultLongValue) {
		try {
			return Long.parseLong( getEmbeddedNodeValue( n, embeddedName) );
		} catch (NumberFormatException e) {
			return defaultLongValue;
		}
	}

	/**
	 *  Just a wrapper around getEmbeddedNodeValue(). In this case the result is 
	 *  converted to long and returned. 
	 */	
	protected long getEmbeddedNodeValueLong(String embeddedName, int defaultLongValue) {
		try {
			return Long.parseLong( getEmbeddedNodeValue( embeddedName) );
		} catch (NumberFormatException e) {
			return defaultLongValue;
		}
	}



	/**
	 * Searches the descendants of the given node, up to the given depth, for the
	 * first element with the given name.
	 */
	protected Node goDeepAndGetElementNode( Node node, String tag, int depth ) {
		if( node == null ) return null;	
		int ownDepth = depth;
		
		// depth counts levels: 1 inspects only direct children, 0 or less finds nothing.
		if( ownDepth <= 0 ) return null;
		
		NodeList nl = node.getChildNodes();
		for(int i=0; i<nl.getLength() ; i++ ) {
			Node child = nl.item(i);
			if( child.getNodeType() != Node.ELEMENT_NODE ) continue;
			// Depth-first: a match inside an earlier child's subtree wins over a later sibling
			// that matches directly.
			if( child.getNodeName().equals( tag) ) return child;
			Node r = goDeepAndGetElementNode(child, tag, ownDepth - 1 );
			if( r != null ) return r;
		}
		return null; 
	}

	/**
	 * Searches below the document element for the first element with the given name.
	 */
	public Node goDeepAndGetElementNode( String tag, int depth ) {
		// document must be set first, otherwise this throws NullPointerException.
		return goDeepAndGetElementNode( document.getDocumentElement(), tag, depth );		
	} 
	
	/**
	 * Writes the document and returns it as text.
	 * @return  Current contents of the document.
	 */
	public String printDocument() {
		StringWriter sw = new StringWriter();

		PrintWriter pw = new PrintWriter(sw);
		XmlWriter xw = new XmlWriter(pw);
		try {
			xw.write(document);
		} catch (Exception e) {
			LoggingFW.log(LoggingFW.ERROR, this, e.getMessage(), e);
		}
		pw.close();
		return sw.toString();
	}

	
	
	/**
	 * Parses the given stream into the document.
	 * 
	 * @param in the XML input
	 * @return boolean
	 */
	public boolean readConfig(InputStream in) {
		DocumentBuilder db = null;
		//
		// obtain a factory object, this creates document builders.
		//
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		try {
			// do not resolve external entities or DTDs
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			dbf.setExpandEntityReferences(false);
			db = dbf.newDocumentBuilder(); // create document builder
			document = db.parse(in);
			return true;
		} catch (ParserConfigurationException ex) {
			LoggingFW.log(LoggingFW.ERROR, this, "Error reading XML input. " + ex.getMessage() );
		} catch (IOException ex) {
			LoggingFW.log(LoggingFW.ERROR, this, "Error reading XML input. " + ex.getMessage() );
		} catch (SAXException ex) {
			LoggingFW.log(LoggingFW.ERROR, this, "Error reading XML input. " + ex.getMessage() );
		}
		return false;
	}

	
	/**
	 * Reads contents of UserConfig based on the config file name. All readConfig methods
	 * eventually call readConfig(InputStream i)
	 * @param file
	 * @see #readConfig( InputStream)
	 */
	protected boolean readConfigFile( File file ) {
		if( file == null ) {
			LoggingFW.log(LoggingFW.WARN, this,  "Config file name is null. Cannot continue reading." );
			return false;
		}
		
		try {
			// The stream is closed whether parsing succeeded or not; a close failure is only
			// logged and does not change the result.
			FileInputStream fis = new FileInputStream( file );
			boolean value = readConfig( fis );
			try { fis.close(); } catch (IOException ioe) { LoggingFW.log(LoggingFW.ERROR, this, ioe.getMessage(), ioe); }
			return value;
			
		} catch (FileNotFoundException e) {
			LoggingFW.log(LoggingFW.WARN, this, "Config file " + file.getPath() + " not found. Cannot continue reading." );
		}	
		
		return false;
	}
	
	/**
	 * 
	 * @param fileName
	 * @see #readConfig( InputStream)
	 * @see #readConfigFile( File)
	 */
	protected boolean readConfigFile( String fileName ) {
		if( fileName == null ) {
			LoggingFW.log(LoggingFW.WARN, this,  "Config file name is null. Cannot continue reading." );
			return false;
		}
		
		File f = new File( fileName);
		return readConfigFile( f );
	}
	
	/**
	 * Restores the temporary backup made while writing to the
	 * config file. 
	 * @param fileName
	 */
	protected void restoreLastBackup( String fileName ) {
		
		File backup = new File( fileName + "_TempBackup");
		File f = new File( fileName);		
		if( backup.exists() ) {
			LoggingFW.log( LoggingFW.DEBUG, this, "Backup file exists for User Config " + fileName );
			if( f.exists() && !f.delete() ) {
				LoggingFW.log(LoggingFW.ERROR, this, "Unable to delete the corrupted UserConfig file. Cannot recover from a previous crash" );
				return;
			}
			if( backup.renameTo( f )) 
				LoggingFW.log(LoggingFW.INFO, this, "Successfully recovered from a previous UserConfig crash" );
			else 
				LoggingFW.log(LoggingFW.ERROR, this, "Unable to rename the backup to corrupted UserConfig file. Cannot recover from a previous crash" );
		}
	}

	
	/**
	 * Writes the new (modified) parameters to the disk.
	 *
	 */
	public boolean saveDocument(String fileName) {
		
		File f = new File( fileName);
		// A random suffix keeps this backup apart from the "_TempBackup" file used by
		// backupOriginal.
		File backup = new File( fileName + "_B" + GenericUtils.randomInt(1000, 10000 ) );
		
		if( f.exists() ) {
			f.renameTo( backup );
		}

		boolean restoreFromBackup = false;
		try {
			File newFile = new File( fileName);
			if( System.getProperty( XmlConfig.GLOBAL_XML_ENCODING) != null ) {
				XmlWriter.setEncoding( System.getProperty( XmlConfig.GLOBAL_XML_ENCODING)); 
			}
			// The writer's charset is fixed here, after the system property above updates
			// XmlWriter's encoding.
			PrintWriter pw = new PrintWriter(newFile, XmlWriter.getEncoding() );
			try {
				XmlWriter xw = new XmlWriter(pw);		
				xw.write(document);
			} catch (Exception e) {
				LoggingFW.log(LoggingFW.ERROR, this, e.getMessage(), e);
				restoreFromBackup = true;
			}
			pw.close();
			// Permissions are applied after close, on the newly written file.
			setFilePermissions( newFile );
		} catch (FileNotFoundException e) {
			LoggingFW.log(LoggingFW.ERROR, this, e.getMessage(), e);
			restoreFromBackup = true;
			// The finally block still runs before this return and puts the backup back.
			return false;
		} catch (IOException e) {
			LoggingFW.log(LoggingFW.ERROR, this, e.getMessage(), e);
			restoreFromBackup = true;
			return false;
		} catch (Exception e) {
			LoggingFW.log(LoggingFW.ERROR, this, e.getMessage(), e);
			restoreFromBackup = true;
			return false;
		} finally {
			if( restoreFromBackup ) {
				// Removes the partly written file so the backup can be renamed into its place.
				f.delete();
				backup.renameTo( f );
			} else {
				backup.delete();
			}
		}
		return !restoreFromBackup;		
	}

	public String saveDocumentToString() {
		try {			
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			try {
				XmlWriter xw = new XmlWriter(pw);		
				xw.write(document);
			} catch (Exception e) {
				LoggingFW.log(LoggingFW.ERROR, this, e.getMessage(), e);
			}			
			pw.close();	
			sw.close();
			return sw.toString();
		} catch (FileNotFoundException e) {
			LoggingFW.log(LoggingFW.ERROR, this, e.getMessage(), e);
			return "";
		} catch (IOException e) {
			LoggingFW.log(LoggingFW.ERROR, this, e.getMessage(), e);
			return "";
		} catch (Exception e) {
			LoggingFW.log(LoggingFW.ERROR, this, e.getMessage(), e);
			return "";
		} 
	}	
	
	/**
	 * A wrapper around saveDocument that first stores the owner of the original
	 * file and then assigns it to the modified (new) file
	 * 
	 * @param fileName
	 * @param forceSaveFile
	 */
	public boolean saveDocumentWithBackup( String fileName, boolean forceSaveFile ) {
		File f = new File( fileName );
		boolean ownerRestored = false;
		FileMover fileMover = RegexUtil.createPlatformAdapter(); 
		try {
			if( f.exists() ) {
				// The owner is recorded before saveDocument replaces the file, so it can be
				// reapplied to the new one.
				ownerRestored = fileMover.saveOwner(f);
			}
		} catch (IOException ioe) { 
			LoggingFW.log(LoggingFW.ERROR, this, "Unable to read owner information for " + fileName + ". Error: " + ioe.getMessage()  );
		}
		
		boolean success = saveDocument( fileName );
		if( success && ownerRestored ) {
			try {
				fileMover.restoreOwner(f);
			} catch (IOException e) {
				LoggingFW.log(LoggingFW.ERROR, this, "Unable to save owner information for " + fileName + ". Error: " + e.getMessage()  );
			}
		}
		return success;
	}	
	
	/**
	 * Saves the UserConfig file and deletes the backup of the original file
	 */
	public boolean saveDocumentWithBackup( String fileName  ) {
		// After this rename the original no longer exists, so saveDocument writes a fresh file
		// without making its own backup.
		File backup = backupOriginal( fileName );
		if( saveDocument( fileName ) == true ) {
			if( backup != null ) backup.delete();
			LoggingFW.log(LoggingFW.DEBUG, this, "Successfully deleted the backup of " + fileName );
			return true;
		}
		LoggingFW.log(LoggingFW.DEBUG, this, "Could not save a UserConfig." );
		return false;
	}
	
	
	/**
	 * Assigns the attribute value to this node
	 * @param node
	 * @param attributeName
	 * @param attributeValue
	 */
	protected boolean setAttributeValue( Node node, String attributeName, String attributeValue) {
		if( node instanceof Element) {
			Element e = (Element) node;
			e.setAttribute(attributeName, attributeValue );
			return true;
		}
		return false;
	}
	
	/**
	 * Ensure that everyone can read this file and its owner can write to it
	 */
	protected void setFilePermissions( File file ) {		
		// ownerOnly false grants read to everyone; ownerOnly true below limits write to the owner.
		file.setReadable( true, false );	// Everyone can read this file
		file.setWritable( true, true );		// Only the owner can write to this file
	}	
	
}
