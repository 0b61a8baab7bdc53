package com.velronia.syncrify.support2;

import com.velronia.archive.CommonUtils;
import com.velronia.config.ConfigManager;
import com.velronia.config.StaticConfig;
import com.velronia.logging.ActivityLog;

import java.io.File;
import java.io.IOException;

public final class ClientBackupLog {

	private static ClientBackupLog instance = null;	

	private   ClientBackupLog() {		
	}
	
	public static ClientBackupLog getInstance() {
		if (instance == null )
			instance = new ClientBackupLog();
		return instance;
	}	
	
	/*
	 * Moves the given client log into the backup log folder and exports it as CSV in the background.
	 * 
	 * @return the name of the CSV file, or null if client backup logs are not saved
	 */
	public final String writeBackupLog( File sessionLogFile, String dirCode, String sourcePath, long jobID ) {
		
		// Anything other than the exact string "false" enables saving.
		if (ConfigManager.getInstance().getString( "saveClientBackupLog", "false" ).equals( "false" ) )
			return null;
		
		String logDirPath;
		StaticConfig.getInstance();
		String dataPath = StaticConfig.getDataPath();
		// An empty data path puts the log folder relative to the working directory.
		if (dataPath.length() == 0 ) {
			logDirPath = "ClientBackupLogs";
		} else {
			logDirPath = dataPath + CommonUtils.FILE_SEPARATOR + "ClientBackupLogs";
		}
		
		// The system property overrides the computed folder entirely.
		String logPath = System.getProperty( "syncrify.client.backup.log", logDirPath );
		File logDir = new File( logPath );
		if ( !logDir.exists() ) {
			logDir.mkdirs();
		}

		/* 
		 * The log is saved as <log folder>/<dirCode>/<sourcePath>/<current time>_<jobID>
		 */
		File saveFile = new File( logDir, dirCode + CommonUtils.FILE_SEPARATOR + sourcePath );
		saveFile = new File( saveFile, System.currentTimeMillis() + "_" + jobID );		
		// dirCode and sourcePath come from the caller and may contain "..", so the canonical path
		// is checked before moving.
		if ( !isWithin( logDir, saveFile ) ) {
			ActivityLog.log(ActivityLog.ERROR, this, "Client backup log path is outside of the log folder: " + saveFile.getPath() );
			return null;
		}
		// Parents are made only after the containment check, so no folders are created outside the
		// log folder.
		saveFile.getParentFile().mkdirs();
		CommonUtils.moveFile( sessionLogFile, saveFile );

		// Export the saveFile as CSV in the background
		ClientLogExporter cle = new ClientLogExporter( saveFile );
		Thread masterThread = new Thread( cle );
		masterThread.start();
		
		// Returned name refers to the CSV the background thread writes, which may not exist yet.
		return saveFile.getName() + ".csv";
	}

	/* Indicates whether the given file lies below the given base folder */
	private static boolean isWithin( File base, File file ) {
		try {
			String basePath = base.getCanonicalPath();
			// The trailing separator stops a sibling such as "logs2" from matching base "logs".
			if ( !basePath.endsWith( File.separator ) ) {
				basePath += File.separator;
			}
			return file.getCanonicalPath().startsWith( basePath );
		} catch ( IOException e ) {
			return false;
		}
	}
}
