/*
 * Loads optional settings from config/service.properties and uses them to supply the values
 * ServiceInstaller needs to install or uninstall a service that runs ServerService. main picks the
 * action from its first argument: install, uninstall, or a dry run that prints the built install
 * or uninstall command. Every overridden getter reads the properties field with a default value,
 * so that field must be set before any ServiceInstaller call; main sets it right after
 * construction.
 */
package com.velronia.syncrify.server;

import com.velronia.commons.util.ServiceInstaller;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Properties;

public class ServerServiceInstaller extends ServiceInstaller {

	private Properties properties;

	public static void main(String srg[]) {

		// With no arguments only the usage line is printed; an unrecognized first argument matches
		// none of the branches below and does nothing.
		if (srg.length == 0) {
			System.out.println("Usage: ServerServiceInstaller [-installService] [-uninstallService]");
			return;
		}
		
		ServerServiceInstaller me = new ServerServiceInstaller();

		// Set before the config file is read, so when the file is missing or fails to load, the
		// empty set leaves every getter on its default value instead of failing on a null field.
		me.properties = new Properties();

		File configFile = new File("config", "service.properties");
		if (configFile.exists()) {
			try {
				FileReader fileReader = new FileReader(configFile);
				me.properties.load(fileReader);
				fileReader.close();
			} catch (IOException e) {
				LoggingFW.log(40000, me, e.getMessage());
			}
		}

		try {
			
			if (srg[0].equalsIgnoreCase("-installService")) {
				me.installService(true);
			} else if (srg[0].equalsIgnoreCase("-uninstallService")) {
				me.uninstallService();
			} else if (srg[0].equalsIgnoreCase("-dri")) {
				// Dry run install service
				StringBuffer srBuf = new StringBuffer();
				me.buildInstallCommand(srBuf, " ");
				System.out.println(srBuf.toString());
			} else if (srg[0].equalsIgnoreCase("-dru")) {
				// Dry run uninstall service
				StringBuffer srBuf = new StringBuffer();
				me.buildUninstallCommand(srBuf, " ");
				System.out.println(srBuf.toString());
			}
		} catch (Throwable e) {
			// Any failure, including an Error, is only logged, and main then returns normally.
			LoggingFW.log(40000, "ServerServiceInstaller", e.getMessage(), e);
		}
	}

	/***********************************************************************************
	 * @see com.velronia.commons.util.ServiceInstaller#buildJvmOptions(String)
	 ***********************************************************************************/
	@Override
	protected final String buildJvmOptions(String lineSeparator) {

		String s = lineSeparator;

		Properties props = properties;

		// Build JVM options from "additional.options.n=" values
		StringBuffer optBuf = new StringBuffer();
		// Properties is a Hashtable, so keys come back in hash order, not sorted by the numeric
		// suffix n; options may appear in the command in any order.
		Enumeration enu = props.keys();
		while (enu.hasMoreElements()) {

			String key = enu.nextElement().toString();
			if (key.startsWith("additional.options.")) {
				String option = props.getProperty(key);
				// The first option is written as --JvmOptions= and each later one as
				// ++JvmOptions=; e.g. options -Xmx512m and -Dx=1 with separator " " give "
				// --JvmOptions=-Xmx512m ++JvmOptions=-Dx=1".
				if (optBuf.length() == 0) {
					optBuf.append(s).append("--JvmOptions=").append(option);
				} else {
					optBuf.append(s).append("++JvmOptions=").append(option);
				}
			}
		}

		// Empty when no additional.options. keys exist.
		return optBuf.toString();
	}

	/***********************************************************************************
	 * Builds a semicolon separated classpath from the jar files in the lib folder.
	 ***********************************************************************************/
	@Override
	protected final String buildClasspath() {

		// A relative lib.folder.path, including the default "lib", is resolved against the working
		// directory.
		File libFolder = new File(properties.getProperty("lib.folder.path", "lib"));

		if (libFolder.exists() == false) {
			LoggingFW.log(40000, this, "Unable to locate " + libFolder.getAbsolutePath() + ". Cannot assign classpath.");
			return "";
		}

		// listFiles returns null when the path is not a directory or cannot be read, which the
		// next check handles.
		File[] files = libFolder.listFiles();

		if (files == null) {
			LoggingFW.log(40000, this, "Lib folder did not return any children. Cannot assign classpath.");
			return "";
		}

		StringBuffer srBuf = new StringBuffer();
		// Only names ending in .jar, in any case, are joined with semicolons; e.g. a.jar, b.JAR
		// and notes.txt give "<abs>/a.jar;<abs>/b.JAR". The order is whatever listFiles returns,
		// which is not sorted.
		for (int i = 0; i < files.length; i++) {
			if (files[i].getName().toLowerCase().endsWith(".jar")) {
				String path = files[i].getAbsolutePath();
				if (srBuf.length() == 0) {
					srBuf.append(path);
				} else {
					srBuf.append(";").append(path);
				}
			}
		}

		return srBuf.toString();
	}

	/***********************************************************************************
	 * @see com.velronia.commons.util.ServiceInstaller#getLogFolderPath()
	 ***********************************************************************************/
	@Override
	protected final String getLogFolderPath() {
		// A relative path is made absolute against the working directory at the time of the call.
		File logFolder = new File(properties.getProperty("log.folder.path", "logs"));
		return logFolder.getAbsolutePath();
	}

	/***********************************************************************************
	 * @see com.velronia.commons.util.ServiceInstaller#getServiceDescription()
	 ***********************************************************************************/
	@Override
	protected final String getServiceDescription() {
		return properties.getProperty("service.description", "Syncrify Server");
	}

	/***********************************************************************************
	 * @see com.velronia.commons.util.ServiceInstaller#getServiceExeName()
	 ***********************************************************************************/
	@Override
	protected final String getServiceExeName() {
		return properties.getProperty("service.exe.name", "Syncrify.exe");
	}

	/***********************************************************************************
	 * @see com.velronia.commons.util.ServiceInstaller#getServiceName()
	 ***********************************************************************************/
	@Override
	protected final String getServiceName() {
		return properties.getProperty("service.name", "Syncrify");
	}

	/***********************************************************************************
	 * @see com.velronia.commons.util.ServiceInstaller#getStartClass()
	 ***********************************************************************************/
	@Override
	protected final String getStartClass() {
		// Start and stop both point at ServerService, whose start and stop methods each take the
		// String[] arguments.
		return "com.velronia.syncrify.server.ServerService";
	}

	/***********************************************************************************
	 * @see com.velronia.commons.util.ServiceInstaller#getStopClass()
	 ***********************************************************************************/
	@Override
	protected final String getStopClass() {
		return "com.velronia.syncrify.server.ServerService";
	}
}
