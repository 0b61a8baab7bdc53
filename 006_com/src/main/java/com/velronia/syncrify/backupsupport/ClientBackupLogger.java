package com.velronia.syncrify.backupsupport;

import com.velronia.archive.CommonUtils;
import com.velronia.sradef.config.AppConfig;
import app.config.StaticConfig;

import java.io.File;

public final class ClientBackupLogger {

	private static ClientBackupLogger instance = null;

	private ClientBackupLogger() {
		super();
	}

	/**
	 * Created lazily without synchronization, like the other singletons here.
	 */
	public static ClientBackupLogger getInstance() {
		if (instance == null) {
			instance = new ClientBackupLogger();
		}
		return instance;
	}

	/**
	 * Archives the specified source file and returns the name of the final archived file
	 * @param sourceFile - the file to be archived
	 * @param username - name of the user to whom this client belongs
	 * @param profileName - is the name of the profile which backed up this client
	 * @param archiveTime - value appended to the archived file name
	 * @return name of the final archived file or null if no archiving took place
	 */
	public final String archiveLog(File sourceFile, String username, String profileName, long archiveTime) {
		// ---------------------------------------------------------------------------
		// Do not save the client logs? If yes, return null right away
		// ---------------------------------------------------------------------------
		if (AppConfig.getInstance().getStringValue("saveClientBackupLog", "false").equals("false")) {
			// Only the exact string "false" turns saving off. "False" or "no" turns it on.
			return null;
		}

		// ---------------------------------------------------------------------------
		// Create client log path: dataPath\ClientBackupLogs
		// ---------------------------------------------------------------------------
		String clientBackupLogPath;
		String dataPath = StaticConfig.getInstance().getDataPath();
		// With an empty data path the folder is relative to the working directory.
		if (dataPath.length() == 0) {
			clientBackupLogPath = "ClientBackupLogs";
		} else {
			clientBackupLogPath = dataPath + CommonUtils.FILE_SEPARATOR + "ClientBackupLogs";
		}

		// A non-empty system property replaces the computed folder entirely.
		File clientBackupLogPath2 = new File(System.getProperty("syncrify.client.backup.log", clientBackupLogPath));
		if (!clientBackupLogPath2.exists()) {
			clientBackupLogPath2.mkdirs();
		}

		// ---------------------------------------------------------------------------
		// Archive the file
		// ---------------------------------------------------------------------------
		File destinationFile = new File(clientBackupLogPath2.getAbsolutePath() + CommonUtils.FILE_SEPARATOR + username
				+ CommonUtils.FILE_SEPARATOR + profileName,
				System.currentTimeMillis() + "_" + archiveTime);
		// The layout is <folder>/<username>/<profileName>/<currentMillis>_<archiveTime>. The user
		// and profile folders are created here.
		destinationFile.getParentFile().mkdirs();
		CommonUtils.moveFile(sourceFile, destinationFile);

		// ---------------------------------------------------------------------------
		// Convert the file to CSV in a separate thread, deleting the original file in the process
		// ---------------------------------------------------------------------------
		CsvExportTask convertTask = new CsvExportTask(this, destinationFile);
		// Conversion runs on its own thread, so the .csv named below may not exist yet. If
		// conversion fails, it never will.
		new Thread(convertTask).start();

		// Returns only the file name, without its directory.
		return destinationFile.getName() + ".csv";
	}
}
