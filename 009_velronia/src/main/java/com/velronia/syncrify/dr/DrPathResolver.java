/*
 * Maps a file path to the path used for DR transfers. The mode bits 4, 8, 0x20 and 0x40 select
 * fixed configuration files. Any other path has its leading prefix replaced by the first matching
 * rule from DRPathExceptions.txt in the config folder. The lazily created singleton caches those
 * rules and reads the file again only when its modification time is later than the last one
 * loaded.
 */
package com.velronia.syncrify.dr;

import com.velronia.commons.util.GenericUtils;
import com.velronia.commons.util.TokenList;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.syncrify.cache.RepositoryExceptions;
import com.velronia.syncrify.users.DefaultUserManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

//==========================================================
public final class DrPathResolver {
//==========================================================

	private static DrPathResolver instance 		= null;

	/**
	 * Starts at 0, so the first call loads the rules if the file exists. A missing file reports 0
	 * from File.lastModified, so it is never loaded.
	 */
	private long lastModified 					= 0;
	
	/**
	 * Holds only lines that split into at least two "|" tokens, as prefix then replacement. It
	 * stays null until the first load, and resolvePath then returns the name unchanged.
	 */
	private List exceptions						= null;

//----------------------------------------------------------
	public static DrPathResolver getInstance() {
//----------------------------------------------------------
		if (instance == null) {
			instance = new DrPathResolver();
		}
		return instance;
	}


//----------------------------------------------------------
	private DrPathResolver() {
//----------------------------------------------------------
	}

//----------------------------------------------------------
	public final String resolvePath(final String fileName, final int mode) {
//----------------------------------------------------------

		if ((mode & 4) == 4) {
			// The bits are tested in this order and the first set bit wins, so mode 0x24 returns
			// the AppConfig.xml path.
			return StaticConfig.getInstance().getConfigFolder() + GenericUtils.FILE_SEPARATOR + "AppConfig.xml";
		}
		
		if ((mode & 8) == 8) {
			return DefaultUserManager.getInstance().getUserConfigFileName();
		}
		
		if ((mode & 0x20) == 0x20) {
			return StaticConfig.getInstance().getConfigFolder() + 	GenericUtils.FILE_SEPARATOR + "umap.dat";
		}
		
		if ((mode & 0x40) == 0x40) {
			return RepositoryExceptions.getInstance().getFile().getPath();
		}
		
		// Runs before matching, so an edited rule file takes effect on the next call.
		reloadExceptions();
		
		if (exceptions == null) {
			return fileName;
		}
		
		final String lowerCaseFileName = fileName.toLowerCase();

		// Replace the first matching prefix (case-insensitive) with its mapped path
		for (int i = 0 ; i < exceptions.size(); i++) {
			// Only the prefix comparison ignores case; the tail comes from the original name. For
			// example, rule "C:\Data|D:\Mirror" on "c:\data\x.txt" yields "D:\Mirror\x.txt".
			final String token = ((TokenList)exceptions.get(i)).getToken(0).trim().toLowerCase();
			if (lowerCaseFileName.startsWith(token)) {
				
				return  ((TokenList)exceptions.get(i)).getToken(1).trim() +
						fileName.substring(token.length());
			}
		}
		return fileName;
	}
	
//----------------------------------------------------------
	private void reloadExceptions () {
//----------------------------------------------------------

		// See if it needs to be re-loaded
		final File f = new File(StaticConfig.getInstance().getConfigFolder(), "DRPathExceptions.txt");
		
		// Reloads only when the file is newer than the last load. If the file is deleted after a
		// load, the cached rules stay in use.
		if (f.lastModified() <= lastModified) {
			return;
		}
		final List entries = new ArrayList();
		lastModified = f.lastModified();
		
		GenericUtils.loadLinesFromFile(entries, f);
		// Replaces the whole list rather than merging, so removed lines disappear after a reload.
		exceptions = new ArrayList();
		for (int i = 0 ; i < entries.size(); i++) {
			final TokenList tl = new TokenList((String)entries.get(i), "|");
			if (tl.size() > 1) {
				exceptions.add(tl);
			}
		}
	}
}
