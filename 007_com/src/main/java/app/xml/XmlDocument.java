/*
 * Wraps one DOM Document held in the protected document field, which stays null until parseStream,
 * loadFile or a subclass sets it. Loading runs from loadFileByName through loadFile to
 * parseStream, which refuses DOCTYPE declarations unless a system property allows them. Read
 * helpers find elements depth-first within a depth limit and return their first text child,
 * falling back to "" or a caller default. saveFile writes through a JAXP Transformer with this
 * object as its ErrorListener; saveFileSafely and toXmlString write through XmlWriter, and
 * saveFileKeepOwner adds owner handling on top of the safe save.
 */
package app.xml;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.ErrorListener;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXParseException;

import network.FileNameUtil;
import app.crypt.ClientUtils;
import fileops.FileOperations;
import logging.Logger;

/**
 * Provides functionality to read, modify and save XML documents.
 */
public class XmlDocument implements ErrorListener {
    private boolean _failed = false;
    /**
     * The DOM that every helper reads and writes; XmlReader.isParsed tests it for null to tell
     * whether parsing succeeded.
     */
    protected Document document;

    /**
     * Subclasses that use this constructor must set document before calling helpers that
     * dereference it, such as appendTextElement and findElement.
     */
    protected XmlDocument() {
        // empty constructor to allow for construction of the object w/ no guarantees of a document being set
    }
    
    /**
     * A null value is stored as an empty text node. The child is created by document, so
     * parentElement must belong to that same document; it is appended after any existing children
     * and returned so the caller can add more to it.
     */
    protected final Element appendTextElement(Element parentElement, String elementName, String value) {
        if (value == null) {
            value = "";
        }
        Element childElement = document.createElement(elementName);
        childElement.appendChild(document.createTextNode(value));
        parentElement.appendChild(childElement);
        return childElement;
    }

    /**
     * Returns a new empty Document without assigning it to the field; a
     * ParserConfigurationException yields null, so callers must check the result before using it.
     */
    protected static Document createDocument() {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        try {
            DocumentBuilder builder = factory.newDocumentBuilder();
            return builder.newDocument() ;
        } catch (ParserConfigurationException e) {
            return null;
        }
    }

    /**
     * The node is a line separator followed by one tab per level, so level 2 gives the separator
     * plus two tabs. It is created but not inserted, so the caller places it before the element it
     * indents; without a document the result is null.
     */
    protected final Node createIndent(final int level) {
        if (document == null) {
            return null;
        }
        StringBuffer sb = new StringBuffer(512);
        sb.append(ClientUtils.LINE_SEPARATOR);
        for (int i = 0; i < level; i++) {
            sb.append("\t");
        }
        return document.createTextNode(sb.toString());
    }

	/**
	 * Copies the attribute's value into the caller's buffer rather than setting it, and returns
	 * true only when the attribute is present; a null node returns false, and any other node is
	 * treated as an Element.
	 */
	public static boolean appendAttribute(Node node, final String attributeName, StringBuffer attributeValue) {
    	if (node == null) {
    		return false;
    	}
    	Element element = (Element) node;
    	if (element.hasAttribute(attributeName)) {
    		attributeValue.append(element.getAttribute(attributeName));
    		return true;
    	}
    	return false;
    }

    /**
     * Searches at most 10 levels below parentNode and returns only the first text or CDATA child,
     * so for <a>x<b/>y</a> the result is "x"; a missing element, or one with only element
     * children, gives "".
     */
    protected final String getNodeText(Node parentNode, String childNodeName) {
    	Node node = findChildNode(parentNode, childNodeName, 10);
    	if (node == null) {
    		return "";
    	}
    	Node tmp;
    	NodeList list = node.getChildNodes();
    	for (int i = 0; i < list.getLength(); i++) {
    		tmp = list.item(i);
    		if (tmp.getNodeType() == Node.TEXT_NODE || tmp.getNodeType() == Node.CDATA_SECTION_NODE) {
    			return tmp.getNodeValue();
    		}
    	}
    	return "";
    }

    /**
     * The default applies when the text is empty or whitespace only; any other text is returned
     * untrimmed.
     */
    protected final String getNodeTextOrDefault(Node parent, String nodeName, String defaultValue) {
    	String cData = null;
    	if ((cData = this.getNodeText(parent, nodeName)) == null || cData.trim().length() == 0) {
    		return defaultValue;
    	}
    	return cData;
    }

    /**
     * Same lookup as getNodeText, but it starts under the document's root element, so document
     * must be set.
     */
    protected final String getElementText(final String elementName) {
        Node node = findElement(elementName, 10);
        if (node == null)
            return "";
        Node tmp;
        NodeList list = node.getChildNodes();
        for (int i = 0; i < list.getLength(); i++) {
            tmp = list.item(i);
	        if (tmp.getNodeType() == Node.TEXT_NODE || tmp.getNodeType() == Node.CDATA_SECTION_NODE) {
	            return tmp.getNodeValue();
	        }
	    }
        return "";
    }

    protected final String getElementTextOrDefault(final String elementName, String defaultValue) {
    	String cData = null;
    	if ((cData = this.getElementText(elementName)) == null || cData.trim().length() == 0) {
    		return defaultValue;
    	}
    	return cData;
    }

    /**
     * instanceof is false for null as well as for non-element nodes, so both cases return false
     * and change nothing.
     */
    protected static boolean setAttributeValue(Node node, String attributeName, String attributeValue) {
        if (node instanceof Element) {
            Element element = (Element) node;
            element.setAttribute(attributeName, attributeValue);
            return true;
        }
        return false;
    }
    
    /**
     * Integer.parseInt neither trims nor accepts "", so a missing element and a padded value such
     * as " 5" both give defaultValue.
     */
    protected final int getNodeInt(Node parent, final String childNodeName, final int defaultValue) {
        int retValue;
        try {
            retValue = Integer.parseInt(this.getNodeText(parent, childNodeName));
        } catch (NumberFormatException e) {
            retValue = defaultValue;
        }
        return retValue;
    }
    
    protected final int getElementInt(String elementName, final int defaultValue) {
        int retValue;
        try {
            retValue = Integer.parseInt(this.getElementText(elementName));
        } catch (NumberFormatException e) {
            retValue = defaultValue;
        }
        return retValue;
    }

    /**
     * The int default is widened to long; as with the int readers, text that is not a plain number
     * yields the default.
     */
    protected final long getElementLong(String elementName, final int defaultValue) {
        long retValue;
        try {
            retValue = Long.parseLong(this.getElementText(elementName));
        } catch (NumberFormatException e) {
            retValue = defaultValue;
        }
        return retValue;
    }

    /**
     * Works depth-first in document order: each element child is checked by name and, if it does
     * not match, searched before its later siblings are checked. A match nested under an earlier
     * sibling therefore wins over a later direct child. maxDepth 1 checks only direct children,
     * and parent itself is never matched.
     */
    protected final Node findChildNode(Node parent, String nodeName, int maxDepth) {
        if (parent == null) {
            return null;
        }
    
        if (maxDepth <=0) {
            return null;
        }
    
        Node retValue = null;
        NodeList children = parent.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node child = children.item(i);
            if (child.getNodeType() == Node.ELEMENT_NODE) {
                if (child.getNodeName().equals(nodeName)) {
                    retValue = child;
                    break;
                } else {
                    retValue = findChildNode(child, nodeName, maxDepth-1);
                    if (retValue != null) {
                        break;
                    }
                }
            }
        }
        return retValue;
    }

    protected final Node findElement(String elementName, int maxDepth) {
        // Needs document to be set; the search starts below the root, so the root element itself
        // is never found by name.
        return findChildNode(document.getDocumentElement(), elementName, maxDepth);
    }
    
    /**
     * The stream is not closed here; loadFile closes its own. By default the disallow-doctype-decl
     * feature makes any DOCTYPE a parse error, and setting prevent.external.dtd to anything other
     * than "true" (case-insensitive) switches to the entity-only setup below.
     */
    protected final boolean parseStream(final InputStream fis) {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        try {
            boolean preventExternal = System.getProperty("prevent.external.dtd", "true").equalsIgnoreCase("true"); // Turn prevention on by default unless overridden
            if (preventExternal) {
                String FEATURE = "http://apache.org/xml/features/disallow-doctype-decl";
                factory.setFeature(FEATURE, true);
            } else {
                // DOCTYPE declarations are allowed, but external entities are still not resolved
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            }
            
            DocumentBuilder builder = factory.newDocumentBuilder();
            // On failure document is not assigned, so any document already loaded stays in place.
            document = builder.parse(fis);
            return true;
        } catch (SAXParseException eSP) {
            final String key = "doctype";
            String msg = eSP.getMessage();
            String SOLUTION = "";
            if (msg != null && msg.toLowerCase().contains(key)) {
                SOLUTION = "Consider setting prevent.external.dtd to true if necessary.";
            }
            Logger.logException(Logger.ERROR, this, "Error reading XML input. " + SOLUTION + msg, eSP);
            eSP.getMessage();
        } catch (Throwable eSP) {
            Logger.logException(Logger.ERROR, this, "Error reading XML input. " + eSP.getMessage(), eSP);
            eSP.getMessage();
        }
        return false;
    }

    /**
     * parseStream catches every Throwable, so the close below is always reached; a close failure
     * is logged but does not change the returned result. A missing file is logged as a warning and
     * gives false.
     */
    protected final boolean loadFile(File fileObj) {
        if (fileObj == null) {
            Logger.log(Logger.WARN, this, "Config file name is null. Cannot continue reading.");
            return false;
        }
    
        boolean retValue = false;
        FileInputStream fis;
        
        try {
            fis = new FileInputStream(fileObj);
            retValue = parseStream(fis);
            try {
                fis.close();
            } catch (IOException e) {
                Logger.logException(Logger.ERROR, this, e.getMessage(), e);
            }
            return retValue;
        } catch (FileNotFoundException e) {
            Logger.log(Logger.WARN, this, "Config file " + fileObj.getPath() + " not found. Cannot continue reading.");
        }
        return false;
    }

    /**
     * Wraps the name in a File and delegates; a null name logs a warning and returns false before
     * any File is made.
     */
    protected final boolean loadFileByName(String fileName) {
        if (fileName == null) {
            Logger.log(Logger.WARN, this, "Config file name is null. Cannot continue reading.");
            return false;
        }
    
        File fileObj = new File(fileName);
        return this.loadFile(fileObj);
    }
    
    /**
     * The three ErrorListener callbacks only log at ERROR level and do not rethrow, so after a
     * warning or error the transformer itself decides whether to go on.
     */
    public void warning(TransformerException e) throws TransformerException {
        Logger.log(Logger.ERROR, this, "WARNING - " + e.getMessageAndLocation());
    }

    public void fatalError(TransformerException e) throws TransformerException {
        Logger.log(Logger.ERROR, this, "FATAL ERROR - " + e.getMessageAndLocation());
    }

    public void error(TransformerException e) throws TransformerException {
        Logger.log(Logger.ERROR, this, "ERROR - " + e.getMessageAndLocation());
    }

    /**
     * Writes the DOM with indentation and standalone="yes" in the XML declaration; any
     * TransformerException, including a configuration failure, is logged and gives false.
     */
    public final boolean saveFile(File xmlFile) {
        TransformerFactory transformerFactory = TransformerFactory.newInstance();
        Transformer transformer;
        try {
            transformer = transformerFactory.newTransformer();
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            transformer.setOutputProperty(OutputKeys.STANDALONE, "yes");
            transformer.setErrorListener(this);
    
            // Some transformers reject indent-amount, so a failure to set it is only logged.
            try {
                transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4");
            } catch (IllegalArgumentException e) {
                Logger.log(Logger.WARN, this, "Unable to set indent-amount for saving XML. " + e.getMessage());
            }
            
            DOMSource source = new DOMSource(document);
            StreamResult result = new StreamResult(xmlFile);
            transformer.transform(source, result);
            return true;
        } catch (TransformerConfigurationException e) {
            Logger.log(Logger.ERROR, this, "Unable to transform configuration XML. " + e.getMessage());
        } catch (TransformerException e) {
            Logger.log(Logger.ERROR, this, "Unable to transform XML. " + e.getMessage());
        }
        return false;
    }    
    
    /**
     * This is a safer way to save your XML config file. Before saving the file, takes the existing
     * file out of the way and tries to create a new one. If it is able to successfully create a
     * new XML document, removes the backup file. If it is not able to create a new file, puts back
     * the backup file.
     * @return true if the save file was successful
     */
    public final boolean saveFileSafely(String destination) {
        File lastGoodFile = new File(destination);
        // The backup name is the destination plus "_B" and a number from
        // ClientUtils.randomNumber(1000, 10000), for example "config.xml_B4821".
        File backupFile = new File(destination + "_B" + ClientUtils.randomNumber(1000, 10000));
        boolean error = false;
        if (lastGoodFile.exists()) {
            lastGoodFile.renameTo(backupFile);
        }
        try {
            File destinationFile = null;
            PrintWriter fis;
            try {
                destinationFile = new File(destination);
                // When the system property is set, the encoding changes through XmlWriter's static
                // setter before the writer is opened, so the change is not limited to this call.
                if (System.getProperty("velronia.xml.encoding") != null) {
                    XmlWriter.setEncoding(System.getProperty("velronia.xml.encoding"));
                }
                fis = new PrintWriter(destinationFile, XmlWriter.getEncoding());
                // A failure inside XmlWriter.write only sets error; the file is still closed and
                // its permissions set before false is returned, and the finally block then swaps
                // the backup back.
                try {
                    XmlWriter writer = new XmlWriter(fis);
                    writer.write(document);
                } catch (Exception e) {
                    Logger.logException(Logger.ERROR, this, e.getMessage(), e);
                    error = true;
                }
                // Set the permissions of newly created file
                fis.close();
                destinationFile.setReadable(true, true); // Readable and writable by the owner
                destinationFile.setWritable(true, true);
                
                return !error;
            } catch (FileNotFoundException e) {
                Logger.logException(Logger.ERROR, this, e.getMessage(), e);
                error = true;
                return false;
            } catch (IOException e) {
                Logger.logException(Logger.ERROR, this, e.getMessage(), e);
                error = true;
                return false;
            } catch (Exception e) {
                Logger.logException(Logger.ERROR, this, e.getMessage(), e);
                error = true;
                return false;
            }
        } finally {
            // finally runs after every return above. On error the newly written destination is
            // deleted and the backup renamed back, so if no earlier file existed the destination
            // ends up absent; on success the backup is deleted.
            if (error) {
                lastGoodFile.delete();
                backupFile.renameTo(lastGoodFile);
            } else {
                backupFile.delete();
            }
        }
    }
    
    /**
     * Uses the same XmlWriter path as saveFileSafely but writes into memory. A write failure is
     * logged and whatever text was produced up to that point is still returned, while an exception
     * outside that inner block gives "".
     */
    public final String toXmlString() {
        try {
            StringWriter fis = new StringWriter();
            PrintWriter printWriter = new PrintWriter(fis);
            try {
                XmlWriter writer = new XmlWriter(printWriter);
                writer.write(document);
            } catch (Exception e) {
                Logger.logException(Logger.ERROR, this, e.getMessage(), e);
            }
            printWriter.close();
            fis.close();
            return fis.toString();
        } catch (FileNotFoundException e) {
            Logger.logException(Logger.ERROR, this, e.getMessage(), e);
            return "";
        } catch (IOException e) {
            Logger.logException(Logger.ERROR, this, e.getMessage(), e);
            return "";
        } catch (Exception e) {
            Logger.logException(Logger.ERROR, this, e.getMessage(), e);
            return "";
        }
    }
    
    /**
     * Saves the file and restores the owner to whom the file belonged to before saving.
     */
    public final boolean saveFileKeepOwner(final String xmlFileName) {
        final File fileToSave = new File(xmlFileName);
        FileOperations fio = FileNameUtil.getFileOperations();
        boolean needToRestoreOwner = false;
        
        try {
            // Owner details are remembered only when the file already exists and rememberOwner
            // returns true; a failure to read them is logged and the save still goes ahead.
            if (fileToSave.exists()) {
                needToRestoreOwner = fio.rememberOwner(fileToSave);
            }
        } catch (IOException e) {
            Logger.log(Logger.ERROR, this, "Unable to read owner information for " + xmlFileName + ". Error: " + e.getMessage());
        }
        
        boolean answer;
        
        // The owner is restored only after a successful safe save; a restore failure is logged but
        // does not change the returned result.
        if ((answer = saveFileSafely(xmlFileName)) && needToRestoreOwner) {
            try {
                fio.restoreOwner(fileToSave);
            } catch (IOException e) {
                Logger.log(Logger.ERROR, this, "Unable to save owner information for " + xmlFileName + ". Error: " + e.getMessage());
            }
        }
        
        return answer;
    }

}
