package com.velronia.syncrify.client;

import java.io.File;

/**
 * The client's data folder, where profiles, logs, caches, scripts and extra libraries are kept, and
 * the Java runtime used to start the client's own processes.
 */
public final class AppDirectories {

	private static AppDirectories instance = null;

	private final String dataDirectory;

	private AppDirectories() {
		// syncrify.custom.home takes priority; else the folder under the user's home named like the
		// profile files' extension
		String dir = System.getProperty("syncrify.custom.home", "");
		if (dir == null || dir.length() == 0) {
			dir = System.getProperty("user.home", "") + File.separator + ClientProfile.profileNameExt;
		}
		File folder = new File(dir);
		if (!folder.exists()) folder.mkdirs();
		dataDirectory = folder.getAbsolutePath() + File.separator;
	}

	public static synchronized AppDirectories getInstance() {
		if (instance == null) instance = new AppDirectories();
		return instance;
	}

	/**
	 * @return the data folder, ending with a file separator
	 */
	public final String getDataDirectory() {
		return dataDirectory;
	}

	/**
	 * @return the Java runtime: custom.jvm.path, else the one in the local jre folder, else the one
	 *         running this client
	 */
	public final String getJvmPath() {
		String custom = System.getProperty("custom.jvm.path");
		if (custom != null) return custom;
		String exe = System.getProperty("os.name", "").toLowerCase().startsWith("windows") ? "java.exe" : "java";
		File local = new File("jre" + File.separator + "bin", exe);
		if (local.exists()) return local.getPath();
		File running = new File(System.getProperty("java.home", ""), "bin" + File.separator + exe);
		return running.exists() ? running.getAbsolutePath() : exe;
	}

	/**
	 * @return the file whose presence turns strict SSL certificate checks on
	 */
	public final File getStrictSslFile() {
		return new File(dataDirectory, "strictSSL.dat");
	}

	/**
	 * Opens a file written to the data folder to every user of the machine, since the client may
	 * run as a service under another account.
	 */
	public final void register(File file) {
		if (file.exists()) {
			file.setReadable(true, false);
			file.setWritable(true, false);
		}
	}
}
