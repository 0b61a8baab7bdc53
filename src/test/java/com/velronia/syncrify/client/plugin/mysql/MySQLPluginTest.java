package com.velronia.syncrify.client.plugin.mysql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Properties;

import org.junit.Assume;
import org.junit.Test;

import com.velronia.syncrify.client.plugin.RestorePlugin;

import jdbc.DriverLoader;

/**
 * The MySQL plugin against a MariaDB on this machine (-DtestMariaDbPort, user root without a
 * password; .ci/run starts one): a backup dumps each table of the database, and a restore brings
 * back a table dropped since. Its driver is the mysql.jar that the build puts into client/extLibs,
 * named in ext.libs.path as the client's start names its config folder's extLibs.
 */
public class MySQLPluginTest {

	private static final String PORT = System.getProperty("testMariaDbPort");

	@Test
	public void dumpsTwoTablesAndRestoresADroppedOne() throws Exception {
		Assume.assumeTrue("no -DtestMariaDbPort", PORT != null);
		System.setProperty("ext.libs.path", new File("client/extLibs").getAbsolutePath());
		Driver driver = (Driver) DriverLoader.getInstance().loadClass("com.mysql.jdbc.Driver").newInstance();
		Properties login = new Properties();
		login.setProperty("user", "root");
		login.setProperty("password", "");
		Connection db = driver.connect("jdbc:mysql://127.0.0.1:" + PORT + "/", login);
		Statement st = db.createStatement();
		st.execute("DROP DATABASE IF EXISTS plugintest");
		st.execute("CREATE DATABASE plugintest");
		st.execute("CREATE TABLE plugintest.city (id INT PRIMARY KEY, name VARCHAR(40))");
		st.execute("CREATE TABLE plugintest.person (id INT PRIMARY KEY, name VARCHAR(40), city INT)");
		st.execute("INSERT INTO plugintest.city VALUES (1, 'Oslo'), (2, 'Lima')");
		st.execute("INSERT INTO plugintest.person VALUES (1, 'Ann', 2), (2, 'Bob', 1), (3, 'Cy', 1)");

		File work = Files.createTempDirectory("mysqlplugin").toFile();
		MySQLSettings config = new MySQLSettings();
		config.setHostName("127.0.0.1");
		config.setPort(Integer.parseInt(PORT));
		config.setUserId("root");
		config.setPassword("");
		config.setDatabaseName("plugintest");
		config.setFileLocation(work.getPath());
		config.setAutoRestore(true);
		config.setEnabled(true);
		MySQLPlugin plugin = new MySQLPlugin();
		plugin.setConfig(config);

		StringBuffer error = new StringBuffer();
		assertTrue(error.toString(), plugin.performBackup(null, 0, error, null, 0));
		assertTrue(new File(work, "plugintest/city.dat").exists());
		assertTrue(new File(work, "plugintest/person.dat").exists());
		assertTrue(new File(work, "plugintest/schema.sql").exists());

		st.execute("DROP TABLE plugintest.person");
		assertTrue(error.toString(), plugin.performRestore(2, RestorePlugin.ResultStatus.TDS_UNKNOW, error, null));

		ResultSet rs = st.executeQuery("SELECT name FROM plugintest.person ORDER BY id");
		StringBuilder names = new StringBuilder();
		while (rs.next()) {
			names.append(rs.getString(1)).append(' ');
		}
		assertEquals("Ann Bob Cy ", names.toString());
		rs = st.executeQuery("SELECT COUNT(*) FROM plugintest.city");
		rs.next();
		assertEquals(2, rs.getInt(1));
		db.close();
	}

	@Test
	public void backupFailsWhenItsSchemaScriptCannotBeWritten() throws Exception {
		Assume.assumeTrue("no -DtestMariaDbPort", PORT != null);
		System.setProperty("ext.libs.path", new File("client/extLibs").getAbsolutePath());
		Driver driver = (Driver) DriverLoader.getInstance().loadClass("com.mysql.jdbc.Driver").newInstance();
		Properties login = new Properties();
		login.setProperty("user", "root");
		login.setProperty("password", "");
		Connection db = driver.connect("jdbc:mysql://127.0.0.1:" + PORT + "/", login);
		Statement st = db.createStatement();
		st.execute("DROP DATABASE IF EXISTS plugintest2");
		st.execute("CREATE DATABASE plugintest2");
		st.execute("CREATE TABLE plugintest2.city (id INT PRIMARY KEY, name VARCHAR(40))");
		st.execute("INSERT INTO plugintest2.city VALUES (1, 'Oslo')");
		db.close();

		// A folder stands where the schema script goes, so writing the script fails.
		File work = Files.createTempDirectory("mysqlplugin").toFile();
		assertTrue(new File(work, "plugintest2/schema.sql").mkdirs());
		MySQLSettings config = new MySQLSettings();
		config.setHostName("127.0.0.1");
		config.setPort(Integer.parseInt(PORT));
		config.setUserId("root");
		config.setPassword("");
		config.setDatabaseName("plugintest2");
		config.setFileLocation(work.getPath());
		config.setEnabled(true);
		MySQLPlugin plugin = new MySQLPlugin();
		plugin.setConfig(config);

		StringBuffer error = new StringBuffer();
		assertFalse(plugin.performBackup(null, 0, error, null, 0));
		assertTrue(error.toString(), error.toString().contains("Unable to save DDL script"));
	}
}
