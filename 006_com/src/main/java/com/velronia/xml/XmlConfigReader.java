package com.velronia.xml;

import app.xml.XmlWriter;
import com.velronia.archive.CommonUtils;
import com.velronia.logging.Logger2;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * <p>
 * Base class for XML based configuration readers. It reads, searches and 
 * saves a DOM document.
 * </p>
 */
public class XmlConfigReader {
	protected Document document;

	protected XmlConfigReader() {
		super();
	}

	/**
	 * Creates an empty document, or returns null if no builder is available.
	 */
	protected static Document createEmptyDocument() {
		final DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();

		Document doc = null;
		try {
			final DocumentBuilder db = dbf.newDocumentBuilder();
			doc = db.newDocument();
		} catch (ParserConfigurationException pce) {
			// Callers must handle a null result.
			return null;
		}
		return doc;
	}

	/**
	 * Creates an indent that moves owner tag nIndent deeper.
	 */
	protected final Node createIndent(final int nIndent) {
		// With no document loaded there is nothing to create the node in, so null is returned.
		if (document == null)
			return null;
		final StringBuffer sb = new StringBuffer(512);
		// For example, nIndent 2 gives a line separator followed by two tab characters.
		sb.append(CommonUtils.LINE_SEPARATOR);
		for (int k = 0; k < nIndent; k++) {
			sb.append("\t");
		}
		return document.createTextNode(sb.toString());
	}

	/**
	 * Appends the value of the named attribute from the supplied node to the
	 * StringBuffer. This method is used to programmatically populate the fields
	 * of an object from its XML representation.
	 * 
	 * @param nPath
	 *            - The node to read the attribute from.
	 * @param attrName
	 *            - The name of the attribute whose value should be used to
	 *            populate the value.
	 * @param sb
	 *            - The buffer to which the value of the found attribute should
	 *            be attached.
	 * @return True if the attribute is found, False otherwise.
	 */
	public static boolean appendAttribute(final Node nPath,
			final String attrName, final StringBuffer sb) {
		if (nPath == null)
			return false;
		// A non-Element node makes this cast throw ClassCastException. Only null is screened out
		// above.
		final Element e = (Element) nPath;
		if (e.hasAttribute(attrName)) {
			sb.append(e.getAttribute(attrName));
			return true;
		}
		return false;
	}

	/**
	 * <p>
	 * Returns the text of the first element named sName found by a depth first 
	 * search below nRoot. Maximum depth of the search is 10. An empty string is 
	 * returned if no such element or no text is found.
	 * </p>
	 */
	protected final String getElementText(final Node nRoot, final String sName) {
		// The direct children of nRoot count as depth 1, so elements nested more than 10 levels
		// below nRoot are never found.
		final Node found = findElement(nRoot, sName, 10);

		if (found == null) {
			return "";
		}

		// This element is the first element named sName below nRoot.
		final NodeList nt = found.getChildNodes();
		for (int m = 0; m < nt.getLength(); m++) {
			final Node n = nt.item(m);
			if (n.getNodeType() == Node.TEXT_NODE
					|| n.getNodeType() == Node.CDATA_SECTION_NODE) {
				// Only the first text or CDATA child is returned. Text split across several nodes
				// comes back partial.
				return n.getNodeValue();
			}
		}
		return "";
	}

	/**
	 * <p> Returns the text of an element below the supplied nRoot, or 
	 * defaultValue if it is missing or blank.</p>
	 */
	protected final String getElementTextOrDefault(final Node nRoot,
			final String elementToRead, final String defaultValue) {
		final String rc = getElementText(nRoot, elementToRead);
		if (rc == null || rc.trim().length() == 0)
			return defaultValue;
		return rc;
	}

	/**
	 * <p>
	 * Same as <i>getElementText</i>, but searches from the document element.
	 * </p>
	 */
	protected final String getDocElementText(final String sName) {
		final Node found = findDocElement(sName, 10);

		if (found == null) {
			return "";
		}

		// This element is the first element named sName in the document.
		final NodeList nt = found.getChildNodes();
		for (int m = 0; m < nt.getLength(); m++) {
			final Node n = nt.item(m);
			if (n.getNodeType() == Node.TEXT_NODE
					|| n.getNodeType() == Node.CDATA_SECTION_NODE) {
				return n.getNodeValue();
			}
		}
		return "";
	}

	/**
	 * <p>
	 * Same as <i>getElementTextOrDefault</i>, but searches from the document 
	 * element. Element names should be unique throughout the document, else 
	 * the wrong value may be returned.
	 * </p>
	 */
	protected final String getDocElementTextOrDefault(
			final String elementToRead, final String defaultValue) {
		final String rc = getDocElementText(elementToRead);
		if (rc == null || rc.trim().length() == 0)
			return defaultValue;
		return rc;
	}

	protected final int getElementInt(final Node nRoot, final String sName,
			final int nDefault) {
		int rc = nDefault;
		try {
			final String s = getElementText(nRoot, sName);
			// An empty or padded string fails to parse, so a missing element yields nDefault.
			rc = Integer.parseInt(s);
		} catch (NumberFormatException e) {
		}
		return rc;
	}

	protected final int getDocElementInt(final String sName, final int nDefault) {
		int rc = nDefault;
		try {
			final String s = getDocElementText(sName);
			rc = Integer.parseInt(s);
		} catch (NumberFormatException e) {
		}
		return rc;
	}

	protected final Node findElement(final Node nRoot, final String sName,
			final int maxDepth) {
		if (nRoot == null) {
			return null;
		}
		if (maxDepth <= 0)
			return null;
		int m;

		NodeList nt;
		Node n;
		nt = nRoot.getChildNodes();

		for (m = 0; m < nt.getLength(); m++) {
			n = nt.item(m);
			if (n.getNodeType() != Node.ELEMENT_NODE)
				continue;

			// Search is depth first in document order. An element is checked before its subtree,
			// and earlier siblings' subtrees win over later siblings.
			if (n.getNodeName().equals(sName)) {
				return n;
			}

			// This element is not what we were looking for.
			// Let's search its sub tree.
			final Node nFound = findElement(n, sName, maxDepth - 1);
			if (nFound != null) {
				return nFound;
			}
		}
		return null;
	}

	protected final Node findDocElement(final String sName, final int maxDepth) {
		// The document must be loaded first, or this call dereferences null.
		return findElement(document.getDocumentElement(), sName, maxDepth);
	}

	protected final boolean loadFromStream(final InputStream ins) {
		final DocumentBuilderFactory dbf = DocumentBuilderFactory
				.newInstance();

		// Keep external entities and DTDs out of the parsed configuration.
		try {
			// All three features share one try block, so the first unsupported feature skips the
			// ones after it.
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (ParserConfigurationException e) {
			// The parser does not support these features; go on with its defaults.
		}

		// Use document builder factory
		DocumentBuilder builder;

		try {
			builder = dbf.newDocumentBuilder();
			// The document field is replaced only when parsing succeeds. On failure the previous
			// document stays.
			document = builder.parse(ins);
			return true;
		} catch (ParserConfigurationException e) {
			Logger2.log(
					Logger2.ERROR,
					this,
					"Error reading XML input. "
							+ e.getMessage());
		} catch (IOException e) {
			Logger2.log(
					Logger2.ERROR,
					this,
					"Error reading XML input. "
							+ e.getMessage());
		} catch (SAXException e) {
			Logger2.log(
					Logger2.ERROR,
					this,
					"Error reading XML input. "
							+ e.getMessage());
		}
		return false;
	}
	protected final boolean loadFromFile(final File file) {
		if (file == null){
			Logger2.log(Logger2.WARN, this, "Config file name is null. Cannot continue reading.");
			return false;
		}

		try {
			final InputStream ins = new FileInputStream(file);
			boolean rc = loadFromStream(ins);
			// The stream is closed after parsing whatever its result. A close failure is logged
			// and does not change the return value.
			try { ins.close(); } 
			catch (final IOException e) { Logger2.log(Logger2.ERROR, this, e.getMessage(), e); }
			return rc;
		} catch (final FileNotFoundException fnf) {
			Logger2.log(Logger2.WARN, this, "Config file " + file.getPath() + " not found. Cannot continue reading.");
			return false;
		}
	}
			
	protected final boolean loadFromPath(final String configFile) {
		if (configFile == null){
			Logger2.log(Logger2.WARN, this, "Config file name is null. Cannot continue reading.");
			return false;
		}

		return loadFromFile(new File(configFile));
	}

	/**
	 * Writes the document to the given file. An existing file is first renamed 
	 * to a temporary backup, which is put back in place if writing fails and 
	 * deleted otherwise.
	 */
	public final boolean saveWithBackup(final String sUserConfigFile) {
		final File ucr = new File(sUserConfigFile);
		// A random numeric suffix keeps the temporary backup name apart from existing files.
		final File tempBackup = new File(sUserConfigFile + "_B" + CommonUtils.randomInRange(1000, 10000));

		if (ucr.exists()) {
			// The rename result is not checked.
			ucr.renameTo(tempBackup);
		}

		boolean rc = true; // Assume the best.
		try {
			if (System.getProperty("velronia.xml.encoding") != null)
				XmlWriter.setEncoding(System.getProperty("velronia.xml.encoding"));
			final PrintWriter pw = new PrintWriter(new File(sUserConfigFile),XmlWriter.getEncoding());

			try {
				final XmlWriter ser = new XmlWriter(pw);
				ser.write(document);
			} catch (final Exception ee) {
				Logger2.log(
						Logger2.ERROR,
						this,
						ee.getMessage(),
						ee);
				rc = false;
			}
			pw.close();
		} catch (final FileNotFoundException fnf) {
			Logger2.log(Logger2.ERROR, this, fnf.getMessage(), fnf);
			rc = false;
		} catch (final IOException ioe) {
			Logger2.log(Logger2.ERROR, this, ioe.getMessage(), ioe);
			rc = false;
		} catch (final Exception e) {
			Logger2.log(Logger2.ERROR, this, e.getMessage(), e);
			rc = false;
		} finally {

			// In case of a failure, return the User Config file to previous
			// state.
			if (!rc) {
				// On failure the partly written file is removed and the previous content is
				// renamed back.
				ucr.delete();
				tempBackup.renameTo(ucr);
			} else {
				// Successfully put the current content into userConfig file.
				tempBackup.delete();
			}
		}

		return rc;
	}

	/**
	 * <p> Safely saves the User Configuration File. This method backs up the 
	 * existing file by renaming it, then saves the document. The backup is 
	 * deleted after a successful save.</p>
 	 * 
	 * @return true is successful in creating and saving the file.
	 */
	public final boolean saveSafely(final String sSafePath) {
		final File f = new File(sSafePath);

		// Create the backup.
		File backup = new File(f.getAbsolutePath() + "_TempBackup");

		// In case it already exists.
		if (backup.exists())
			backup.delete();

		// After this rename the target usually no longer exists, so saveWithBackup makes no second
		// backup.
		if (!f.renameTo(backup)) {
			// If we couldn't rename it! 
			if (new File(sSafePath).exists()) {
				Logger2.log(Logger2.ERROR, this, "Could not back"
						+ "up the original UserConfig file "
						+ f.getAbsolutePath() + ".");			
				// A null backup means there is nothing to clean up after saving, and the original
				// stays in place.
				backup = null;
			}
		}

		// Save the current configuration (The object tree in memory!)
		if (saveWithBackup(sSafePath)) {

			// If successful. Delete old file as it is not needed.
			if (backup != null)
				backup.delete();
			// This message is logged after any successful save, even when no backup existed.
			Logger2.log(
					Logger2.DEBUG,
					this,
					"Successfully deleted the backup of "
							+ sSafePath);
			return true;
		}

		// Put the original file back in place after a failed save.
		if (backup != null && backup.exists()) {
			f.delete();
			backup.renameTo(f);
		}
		Logger2.log(Logger2.DEBUG, this,
				"Could not save a UserConfig.");
		return false;
	}

	/**
	 * Returns the document as XML text, written as saveWithBackup writes it; null if it cannot
	 * be written.
	 */
	protected final String writeToString() {
		final java.io.StringWriter sw = new java.io.StringWriter();
		try {
			final PrintWriter pw = new PrintWriter(sw);
			new XmlWriter(pw).write(document);
			pw.flush();
		} catch (final Exception e) {
			Logger2.log(Logger2.ERROR, this, e.getMessage(), e);
			return null;
		}
		return sw.toString();
	}

	/**
	 * Sets the named property of a DOM Node object to the value provided.
	 */
	protected static boolean setAttribute2(final Node nPath,
			final String attrName, final String value) {
		// Non-Element nodes, including null, are left unchanged and report false.
		if (nPath instanceof Element) {
			((Element) nPath).setAttribute(attrName, value);
			return true;
		}
		return false;
	}

}
