package app.build;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.helpers.DefaultHandler;

/**
 * The configuration a SyncriBox server hands an authenticated user (operation "authConf"):
 * <pre>
 * &lt;AuthConfig&gt;
 *   &lt;EncPass&gt;base64 of the encryption key, empty when files are not encrypted&lt;/EncPass&gt;
 *   &lt;VersioningEnabled&gt;true|false&lt;/VersioningEnabled&gt;
 *   &lt;AppFolderName&gt;name of the SyncriBox folder&lt;/AppFolderName&gt;
 * &lt;/AuthConfig&gt;
 * </pre>
 */
public final class ServerConfig {

	private boolean valid;
	private String encryptionKey = "";
	private boolean versioningEnabled;
	private String folderName = "";

	/**
	 * @param xml	The server's reply; an invalid reply gives a configuration that is not valid
	 */
	public ServerConfig(String xml) {
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			DocumentBuilder db = dbf.newDocumentBuilder();
			db.setErrorHandler(new DefaultHandler()); // a reply that is no XML is an invalid reply, not printed
			Document doc = db.parse(new ByteArrayInputStream(xml.trim().getBytes(StandardCharsets.UTF_8)));
			Element root = doc.getDocumentElement();
			if (!"AuthConfig".equals(root.getTagName()))
				return;
			String enc = text(root, "EncPass");
			encryptionKey = enc.isEmpty() ? "" : new String(Base64.getDecoder().decode(enc), StandardCharsets.UTF_8);
			versioningEnabled = Boolean.parseBoolean(text(root, "VersioningEnabled"));
			folderName = text(root, "AppFolderName");
			valid = true;
		} catch (Exception e) {
			valid = false;
		}
	}

	private static String text(Element root, String tag) {
		NodeList nl = root.getElementsByTagName(tag);
		return nl.getLength() == 0 ? "" : nl.item(0).getTextContent().trim();
	}

	/** @return true when the server's reply was a configuration */
	public final boolean isValid() {
		return valid;
	}

	/** @return The key files are encrypted with, empty when they are not encrypted */
	public final String getEncryptionKey() {
		return encryptionKey;
	}

	/** @return true when the server keeps versions of the user's files */
	public final boolean isVersioningEnabled() {
		return versioningEnabled;
	}

	/** @return Name of the SyncriBox folder */
	public final String getFolderName() {
		return folderName;
	}
}
