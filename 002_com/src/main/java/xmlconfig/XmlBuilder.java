package xmlconfig;

import java.io.File;
import java.io.IOException;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Builds a flat XML document, one element a value under the root, and saves it in UTF-8.
 */
public final class XmlBuilder {

	private final Document document;
	private final Element root;

	public XmlBuilder(String rootName) {
		try {
			document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		} catch (ParserConfigurationException e) {
			throw new IllegalStateException(e);
		}
		root = document.createElement(rootName);
		document.appendChild(root);
	}

	private Element add(Element parent, String name, String value) {
		Element e = document.createElement(name);
		e.appendChild(document.createTextNode(value == null ? "" : value));
		parent.appendChild(e);
		return e;
	}

	public final void addValue(String name, String value) {
		add(root, name, value);
	}

	public final void addBoolean(String name, boolean value) {
		add(root, name, String.valueOf(value));
	}

	/**
	 * Adds an element holding one child element for each value.
	 */
	public final void addList(String name, String itemName, List<String> values) {
		Element list = document.createElement(name);
		root.appendChild(list);
		for (String value : values) add(list, itemName, value);
	}

	public final void save(File file) throws IOException {
		try {
			Transformer t = TransformerFactory.newInstance().newTransformer();
			t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			t.setOutputProperty(OutputKeys.INDENT, "yes");
			t.transform(new DOMSource(document), new StreamResult(file));
		} catch (TransformerException e) {
			throw new IOException(e.getMessage());
		}
	}
}
