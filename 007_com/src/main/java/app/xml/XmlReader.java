package app.xml;

import app.crypt.ClientUtils;
import logging.Logger;

import java.io.InputStream;

import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Provides the functionality to read XML strings.
 */
public class XmlReader extends XmlDocument {
    
    public XmlReader(String xmlData) {
        this(xmlData, false);
    }
    
    public XmlReader(String xmlData, boolean strict) {
        // Null or blank input leaves document null, so isParsed() reports false.
        if (xmlData == null || xmlData.trim().length() == 0) {
            return;
        }
        xmlData = xmlData.trim();
        
        if (strict) {
            // In strict mode, a leading comment is stripped so that the prolog check sees the real
            // start of the data.
            if (xmlData.startsWith("<!--")) {
                // Process out the comments
                xmlData = ClientUtils.stripComments(xmlData, false, false);
            }
            
            if (!xmlData.startsWith("<?xml")) {
                Logger.log(Logger.ERROR, this, "XML prolog not found");
                return;
            }
        }
        
        if (!this.parseStream(ClientUtils.toInputStream(xmlData))) {
            Logger.log(Logger.ERROR, this, "Unable to read the following XML data. \r\n\r\n" + xmlData);
        }
    }

    public XmlReader(String xmlData, String encoding) {
        if (xmlData == null) {
            return;
        }
        // Requires the prolog "<?xml " with a trailing space. Data that fails the check is dropped
        // without a log entry.
        if (xmlData.trim().isEmpty() || !xmlData.trim().startsWith("<?xml ")) {
            return;
        }
        // Parses the untrimmed text, unlike the other constructor.
        if (!this.parseStream(ClientUtils.toEncodedInputStream(xmlData, encoding))) {
            Logger.log(Logger.ERROR, this, "Unable to read the following XML data. \r\n\r\n" + xmlData);
        }
    }
    
    /** Reads the XML of the stream; isParsed tells whether that worked. */
    public XmlReader(InputStream xmlStream) {
        this.parseStream(xmlStream);
    }

    /** Text of the element at the XPath, e.g. "/SyncriBox/StatCode"; "" when there is none. */
    public final String readPath(String xpath) {
        if (document == null) {
            return "";
        }
        try {
            return (String) XPathFactory.newInstance().newXPath().evaluate(xpath, document, XPathConstants.STRING);
        } catch (XPathExpressionException e) {
            Logger.log(Logger.ERROR, this, "Invalid XPath " + xpath + ". " + e.getMessage());
            return "";
        }
    }

    /** The elements at the XPath; an empty list when there are none. */
    public final NodeList selectNodes(String xpath) {
        try {
            if (document != null) {
                return (NodeList) XPathFactory.newInstance().newXPath().evaluate(xpath, document, XPathConstants.NODESET);
            }
        } catch (XPathExpressionException e) {
            Logger.log(Logger.ERROR, this, "Invalid XPath " + xpath + ". " + e.getMessage());
        }
        return EMPTY;
    }

    /** Text of the first element of the given name below the node. */
    public final String readChildText(Node node, String childName) {
        return this.getNodeText(node, childName);
    }

    private static final NodeList EMPTY = new NodeList() {
        public Node item(int index) {
            return null;
        }

        public int getLength() {
            return 0;
        }
    };

    public final String readElement(String elementName) {
        if (document == null) {
            return "";
        }
        return this.getElementText(elementName);
    }
    
    public final boolean isParsed() {
        if (document != null) {
            return true;
        }
        return false;
    }
}
