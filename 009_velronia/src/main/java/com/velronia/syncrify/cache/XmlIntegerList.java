package com.velronia.syncrify.cache;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.util.GenericUtils;
import com.velronia.commons.util.xml.XmlConfig;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reads an XML document to return a list of integers contained in it.
 */
public final class XmlIntegerList extends XmlConfig {

    /**
     * The constructor reads the values from the XML string.
     * 
     * @param xmlString
     *            XML string containing integers
     * @throws InvalidInputException
     */
    public XmlIntegerList(String xmlString) throws InvalidInputException {
        // Invalid XML fails construction, so getIntegers always has a parsed document.
        if (readConfig(GenericUtils.toInputStream(xmlString)) == false) {
            throw new InvalidInputException("Input does not appear to be a valid XML data.");
        }
    }

    /**
     * Returns a list of integers contained in the XML string. Each integer is
     * encoded in the XML string in the "value" attribute; it is negated unless
     * the "open" attribute is "true".
     * 
     * @return A list of integers contained in the XML
     */
    public final List getIntegers() {
        List toReturn = new ArrayList();
        // Reads only direct children of the document's first node. Nested elements are ignored.
        NodeList nl2 = document.getFirstChild().getChildNodes();
        for (int j = 0; j < nl2.getLength(); j++) {
            Node child = nl2.item(j);
            if (child.getNodeType() == Node.ELEMENT_NODE) {
                String value = ((Element) child).getAttribute("value").trim();
                String open = ((Element) child).getAttribute("open");
                // Elements with no value or a blank value are skipped.
                if ( value.trim().length()==0 ) {
                    continue;
                }
                if ( open.equals("true") ){
                    // A non-numeric value throws NumberFormatException out of this method.
                    toReturn.add(new Integer(value));
                }else {
                    // A value "5" with open missing or not "true" gives -5. A value that is
                    // already "-5" becomes "--5", which fails to parse.
                    toReturn.add(new Integer("-" + value));
                }
            }
        }
        return toReturn;
    }
}
