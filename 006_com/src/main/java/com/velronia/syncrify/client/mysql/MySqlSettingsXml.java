/*
 * Writes a MySqlSettings object as child elements of a given XML node and reads it back from such
 * a node, using helpers inherited from XmlConfigReader. Writing appends each value as a text
 * element after an indent node; reading looks up each element by the same name and applies
 * defaults for the three flags. The password is the only value that is transformed: it is written
 * through CommonUtils.wrapWithNoise and tagged encrypted="true", and on read that tag decides
 * whether CommonUtils.trimAndMirror is applied.
 */
package com.velronia.syncrify.client.mysql;

import com.velronia.archive.CommonUtils;
import com.velronia.xml.XmlConfigReader;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public final class MySqlSettingsXml extends XmlConfigReader {
	
	/**
	 * Appends ten elements to root in a fixed order, each preceded by an indent of 6, then a
	 * closing indent of 5; each element is created from doc, so doc should own root.
	 */
	public final void writeSettings( Document doc, Node root, MySqlSettings settings ) {
		
		this.document = doc;
		
		Element elem = doc.createElement("friendlyName");
		elem.appendChild( doc.createTextNode( settings.getFriendlyName()));
		root.appendChild( this.createIndent(6));
		root.appendChild( elem );
		
		elem = doc.createElement("databaseName");
		elem.appendChild( doc.createTextNode( settings.getDatabaseName()));
		root.appendChild( this.createIndent(6));
		root.appendChild( elem );
		

		elem = doc.createElement("fileLocation");
		elem.appendChild( doc.createTextNode( settings.getFileLocation()));
		root.appendChild( this.createIndent(6));
		root.appendChild( elem );

		elem = doc.createElement("sqlserverHost");
		elem.appendChild( doc.createTextNode( settings.getHost()));
		root.appendChild( this.createIndent(6));
		root.appendChild( elem );

		elem = doc.createElement("sqlserverPort");
		// String concatenation turns the int port into decimal text, so 3306 becomes "3306".
		elem.appendChild( doc.createTextNode( "" + settings.getPort()));
		root.appendChild( this.createIndent(6));
		root.appendChild( elem );

		elem = doc.createElement("dbUser");
		elem.appendChild( doc.createTextNode( settings.getUser()));
		root.appendChild( this.createIndent(6));
		root.appendChild( elem );

		elem = doc.createElement("dbPwd");
		elem.appendChild( doc.createTextNode( CommonUtils.wrapWithNoise( settings.getPassword(), 10 )));
		// This marker is what lets readSettings tell a transformed password from a plain one.
		this.setAttribute2(elem, "encrypted", "true");
		root.appendChild( this.createIndent(6));
		root.appendChild( elem );

		elem = doc.createElement("autoRestore");
		elem.appendChild( doc.createTextNode("" + settings.isAutoRestore()));
		root.appendChild( this.createIndent(6));
		root.appendChild( elem );

		elem = doc.createElement("enabled");
		elem.appendChild( doc.createTextNode("" + settings.isEnabled()));
		root.appendChild( this.createIndent(6));
		root.appendChild( elem );

		elem = doc.createElement("retainWorkFiles");
		elem.appendChild( doc.createTextNode("" + settings.isRetainWorkFiles()));
		root.appendChild( this.createIndent(6));
		root.appendChild( elem );
		
		
		// Add newline at the end
		root.appendChild( this.createIndent(5));
	
	}
	
	
	/**
	 * The password is first stored as the raw element text and is replaced afterwards only if the
	 * encrypted marker is found.
	 */
	public final void readSettings( Document doc, Node root, MySqlSettings settings ) {
		
		this.document = doc;
		settings.setDatabaseName(getElementText( root, "databaseName" ));
		settings.setFileLocation(getElementText( root, "fileLocation" ));
		
		settings.setFriendlyName(getElementText( root, "friendlyName" ));
		settings.setHost(getElementText( root, "sqlserverHost" ));
		settings.setPort(getElementInt( root,  "sqlserverPort", 1433 ));
		settings.setPassword(getElementText( root, "dbPwd" ));
		settings.setUser(getElementText( root, "dbUser" ));
		// Only the exact lowercase text "true" sets a flag, so "TRUE" or "yes" give false; a
		// missing element uses the given default.
		settings.setAutoRestore(getElementTextOrDefault ( root, "autoRestore", "false" ).equals("true") );
		settings.setEnabled( getElementTextOrDefault( root, "enabled", "true" ).equals("true"));
		settings.setRetainWorkFiles( getElementTextOrDefault( root, "retainWorkFiles", "true" ).equals("true"));
		
		// Decode the password if it was stored encrypted
		Node elemPwd = findElement( root, "dbPwd", 3 );
		if ( elemPwd != null ) {
			StringBuffer sb = new StringBuffer();
			// Without the attribute, or with any value other than "true" after trimming, the raw
			// text stays as the password.
			if ( appendAttribute( elemPwd, "encrypted", sb )) {
				if (sb.toString().trim().equals("true")) {
					// Uses the same 10 that was passed to wrapWithNoise when writing.
					settings.setPassword( CommonUtils.trimAndMirror( settings.getPassword(), 10 ));
				}
			}
		}

	}

	
}
