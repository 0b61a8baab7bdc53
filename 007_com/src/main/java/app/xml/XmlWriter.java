package app.xml;

import java.io.PrintWriter;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

/**
 * Writes a DOM document as XML text, with the declaration naming the encoding set for all XML
 * files (UTF-8 unless set otherwise). The document is written as it is: the indents are
 * text nodes its builder put in.
 */
public final class XmlWriter {

	private static final String DEFAULT_ENCODING = "UTF-8";

	private static String encoding = DEFAULT_ENCODING;

	private final PrintWriter out;

	public XmlWriter(PrintWriter out) {
		this.out = out;
	}

	/**
	 * @return	The Java name of the encoding XML files are written in
	 */
	public static String getEncoding() {
		return encoding;
	}

	/**
	 * @param name	An encoding name, or "DEFAULT" (or null) for UTF-8
	 */
	public static void setEncoding(String name) {
		encoding = name == null || name.equalsIgnoreCase("DEFAULT") ? DEFAULT_ENCODING : name;
	}

	/**
	 * Writes the document and flushes the writer.
	 */
	public final void write(Document document) throws TransformerException {
		Transformer t = TransformerFactory.newInstance().newTransformer();
		t.setOutputProperty(OutputKeys.ENCODING, encoding);
		t.setOutputProperty(OutputKeys.INDENT, "no");
		t.transform(new DOMSource(document), new StreamResult(out));
		out.flush();
	}
}
