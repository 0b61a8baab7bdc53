package app.dr;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.config.StaticConfig;

import config.ArchiveLocation;

import db.DatabasePaths;

import util.Tokenizer;
import app.util.FileUtils2;

/**
 * Used to intercept a DR request and translate the path to the path on the primary server
 *
 */
public final class DrPathMapper {
	
	private static DrPathMapper instance = null;
	
	public static DrPathMapper getInstance() {
		if (instance == null) {
			instance = new DrPathMapper();
		}
		return instance;
	}

	private long lastExceptionsModified;
	private List<Tokenizer> pathExceptions;
	
	private DrPathMapper() {
		super();
		lastExceptionsModified = 0;
		pathExceptions = null;
	}
	
	public final String mapPath(String path, int opts) {
		StringBuffer buff;
		String 		lowerPath;
		String		pathOnPrimary;
		String		pathOnBackup;
		int 		i;

		// Hard coded path for AppConfig.xml
		if ( (opts & 4) == 4 ) {
			buff = new StringBuffer();
			buff.append(StaticConfig.getInstance().getConfigPath());
			// getConfigPath already ends with a separator, so the result contains a doubled one.
			buff.append(FileUtils2.separator);
			buff.append("AppConfig.xml");
			
			return buff.toString();
		}
		
		// Hard coded path for the database
		if ( (opts & 8) == 8 ) {
			DatabasePaths.load();
			return DatabasePaths.getDbPath();
		}
				
		// Hard coded path for umap.dat
		if ( (opts & 0x20) == 32 ) {
			buff = new StringBuffer();
			buff.append(StaticConfig.getInstance().getConfigPath());
			buff.append(FileUtils2.separator);
			buff.append("umap.dat");
			
			return buff.toString();
		}
		
		// Hard coded path for the archive
		if ( (opts & 0x40) == 64 ) {
			ArchiveLocation.init();
			return ArchiveLocation.getLocation().getPath();
		}
		
		// If the user wants to define path overrides, need to look at files under config directory
		loadPathExceptions();
		if ( pathExceptions == null ) {
			return path;
		}
		
		// Prefix matching is case-insensitive but the remainder keeps the original case; the first
		// matching line wins, so order in the file matters.
		lowerPath = path.toLowerCase();
		for ( i=0;i<pathExceptions.size();i++) {
			pathOnPrimary = pathExceptions.get(i).getToken(0).trim().toLowerCase();
			if ( lowerPath.startsWith(pathOnPrimary) == true) {
				// Start with the path on backup
				pathOnBackup = pathExceptions.get(i).getToken(1).trim();
				
				// Now append to it whatever portion of the original path is not matched by the path on primary
				pathOnBackup += path.substring(pathOnPrimary.length());
				
				return pathOnBackup;				
			}
		}
		
		// Otherwise path on primary == path on backup
		return path;		
	}
		
	/**
	 * Reloads DRPathExceptions.txt when it has changed since the last load.
	 */
	private void loadPathExceptions() {
		File file;
		List<String> lines;
		Tokenizer oneLine;
		int i;

		file = new File(StaticConfig.getInstance().getConfigPath(), "DRPathExceptions.txt");
		// A missing file has lastModified 0, so it never loads and any earlier list is kept.
		if ( file.lastModified() <= lastExceptionsModified) {
			return;
		}
		
		lines = new ArrayList<String>();
		lastExceptionsModified = file.lastModified();
		
		FileUtils2.readLines(lines, file);
		pathExceptions = new ArrayList<Tokenizer>();

		for ( i=0;i<lines.size();i++) {
			oneLine = new Tokenizer(lines.get(i), "|");
			// Lines with fewer than two "|" separated tokens are dropped.
			if ( oneLine.countTokens() > 1) {
				pathExceptions.add(oneLine);
			}
		}
	}

}
