package com.velronia.syncrify.client.plugin;

import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.IntConsumer;
import java.util.function.IntSupplier;
import java.util.function.Supplier;

import com.velronia.archive.CommonUtils;
import com.velronia.xml.XmlConfigReader;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Reads and writes a plug-in's settings as child elements of its node in the profile, one to a
 * line. The database plug-ins (MySQL, SQL Server) store the same elements, the password wrapped in
 * noise and marked encrypted; instanceName and fullRecoveryMode are SQL Server's alone.
 */
public class PluginSettingsXml extends XmlConfigReader {

	/** Appends an element for each name and the value after it (an empty text for null). */
	protected final void add(Node root, Object... namesAndValues) {
		for (int i = 0; i < namesAndValues.length; i += 2) {
			Element elem = document.createElement((String) namesAndValues[i]);
			Object value = namesAndValues[i + 1];
			elem.appendChild(document.createTextNode(value == null ? "" : value.toString()));
			root.appendChild(createIndent(6));
			root.appendChild(elem);
		}
	}

	/** Writes a database plug-in's settings; a null getter is an element the plug-in has not. */
	protected final void saveDatabase(Document doc, Node root, ClientSettingsBase settings, Supplier<String> databaseName,
			Supplier<String> fileLocation, Supplier<String> host, Supplier<String> instanceName, IntSupplier port,
			Supplier<String> userId, Supplier<String> password, BooleanSupplier autoRestore,
			BooleanSupplier fullRecoveryMode, BooleanSupplier retainWorkFiles) {
		this.document = doc;
		add(root, "friendlyName", settings.getFriendlyName(), "databaseName", databaseName.get(), "fileLocation",
				fileLocation.get(), "sqlserverHost", host.get());
		if (instanceName != null)
			add(root, "instanceName", instanceName.get());
		add(root, "sqlserverPort", port.getAsInt(), "dbUser", userId.get(), "dbPwd", CommonUtils.wrapWithNoise(password.get(), 10));
		setAttribute2(root.getLastChild(), "encrypted", "true");
		add(root, "autoRestore", autoRestore.getAsBoolean());
		if (fullRecoveryMode != null)
			add(root, "fullRecoveryMode", fullRecoveryMode.getAsBoolean());
		add(root, "enabled", settings.isEnabled(), "retainWorkFiles", retainWorkFiles.getAsBoolean());
		root.appendChild(createIndent(5));
	}

	/** Reads a database plug-in's settings; a null setter is an element the plug-in has not. */
	protected final void loadDatabase(Document doc, Node root, ClientSettingsBase settings, int defaultPort,
			Consumer<String> databaseName, Consumer<String> fileLocation, Consumer<String> host, Consumer<String> instanceName,
			IntConsumer port, Consumer<String> userId, Consumer<String> password, Consumer<Boolean> autoRestore,
			Consumer<Boolean> fullRecoveryMode, Consumer<Boolean> retainWorkFiles) {
		this.document = doc;
		settings.setFriendlyName(getElementText(root, "friendlyName"));
		databaseName.accept(getElementText(root, "databaseName"));
		fileLocation.accept(getElementText(root, "fileLocation"));
		host.accept(getElementText(root, "sqlserverHost"));
		if (instanceName != null)
			instanceName.accept(getElementText(root, "instanceName"));
		port.accept(getElementInt(root, "sqlserverPort", defaultPort));
		userId.accept(getElementText(root, "dbUser"));
		String pwd = getElementText(root, "dbPwd");
		password.accept(pwd);
		autoRestore.accept(getElementTextOrDefault(root, "autoRestore", "false").equals("true"));
		if (fullRecoveryMode != null)
			fullRecoveryMode.accept(getElementTextOrDefault(root, "fullRecoveryMode", "false").equals("true"));
		settings.setEnabled(getElementTextOrDefault(root, "enabled", "true").equals("true"));
		retainWorkFiles.accept(getElementTextOrDefault(root, "retainWorkFiles", "true").equals("true"));

		Node elemPwd = findElement(root, "dbPwd", 3);
		StringBuffer sb = new StringBuffer();
		if (elemPwd != null && appendAttribute(elemPwd, "encrypted", sb) && sb.toString().trim().equals("true")) {
			password.accept(CommonUtils.trimAndMirror(pwd, 10));
		}
	}
}
