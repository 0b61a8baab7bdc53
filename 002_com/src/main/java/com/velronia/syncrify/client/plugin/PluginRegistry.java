package com.velronia.syncrify.client.plugin;

import java.util.HashMap;
import java.util.Map;

import com.velronia.logging.Logger2;

/**
 * Makes the plugin of a profile from the id stored in the profile's "pid" attribute (the
 * plugin's sort order): 1 SQL Server, 2 pre/post scripts, 3 MySQL, 4 Exchange, 5 bare metal.
 * Each call makes a new plugin, which then reads its own settings from the profile.
 */
public final class PluginRegistry {

	private static final PluginRegistry instance = new PluginRegistry();

	private static final Map<Integer, String> classes = new HashMap<Integer, String>();

	private PluginRegistry() {
	}

	public static PluginRegistry getInstance() {
		initialize();
		return instance;
	}

	/**
	 * Fills the table of plugins; calling it again does nothing.
	 */
	public static synchronized void initialize() {
		if (!classes.isEmpty())
			return;
		classes.put(1, "com.velronia.syncrify.client.plugin.sqlserver.SqlServerPlugin");
		classes.put(2, "com.velronia.syncrify.client.plugin.prepost.PrePostPlugin");
		classes.put(3, "com.velronia.syncrify.client.plugin.mysql.MySQLPlugin");
		classes.put(4, "com.velronia.syncrify.client.plugin.exchange.ExchangePlugin");
		classes.put(5, "com.velronia.syncrify.client.plugin.baremetal.BareMetalPlugin");
	}

	/**
	 * @param id	The plugin id
	 * @return		A new plugin of that id, or null when the id is unknown
	 */
	public static RestorePlugin getPlugin(int id) {
		initialize();
		String name = classes.get(id);
		if (name == null)
			return null;
		try {
			return (RestorePlugin) Class.forName(name).getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException | LinkageError e) {
			Logger2.log(Logger2.ERROR, "PluginRegistry", "Unable to create plugin " + id + ": " + e);
			return null;
		}
	}

	/** Same as {@link #getPlugin(int)}. */
	public static RestorePlugin createPlugin(int id) {
		return getPlugin(id);
	}

	/** Same as {@link #getPlugin(int)}. */
	public static RestorePlugin find(int id) {
		return getPlugin(id);
	}
}
