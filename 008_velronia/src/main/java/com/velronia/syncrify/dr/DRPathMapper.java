package com.velronia.syncrify.dr;

import com.velronia.archive.CommonUtils;
import com.velronia.archive.TokenList;
import com.velronia.config.StaticConfig;
import com.velronia.syncrify.support2.RepositoryExceptions;
import com.velronia.syncrify.usermanager.UserConfigManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/*
 * This singleton class will re-map the incoming path to wherever you want it. One use could be for Disaster Recovery.
 * If you are backing up "f:/" and wish it to be backed up into "g:/", this is the code for you
 */
public final class DRPathMapper {

	private static DRPathMapper	instance	= null;

	/**
	 * Lazily creates the single instance on first call; the check is not synchronized.
	 */
	public static DRPathMapper getInstance() {
		if (instance == null) {
			instance = new DRPathMapper();
		}
		return instance;
	}

	private long						lastModified	= 0;
	private List						exceptions		= null;
	private DRPathMapper() {
	}

	public final String mapPath(String path, int flag) {
		// These flag bits send fixed configuration files to fixed local paths and ignore the
		// incoming path; when several bits are set, the first match in this order wins.
		if ((flag & 4) == 4) {
			return StaticConfig.getInstance().getDataDirectory() + CommonUtils.FILE_SEPARATOR + "AppConfig.xml";
		} else if ((flag & 8) == 8) { 
			return UserConfigManager.getInstance().getConfigFilePath();
		} else if ((flag & 0x20) == 0x20) { 
			return StaticConfig.getInstance().getDataDirectory() + CommonUtils.FILE_SEPARATOR + "umap.dat";
		} else if ((flag & 0x40) == 0x40) {
			return RepositoryExceptions.getInstance().getExceptionsFile().getPath();
		}

		loadExceptions(); // Does nothing if there is no change

		// With no exceptions file loaded, the path passes through unchanged.
		if (exceptions == null) {
			return path;
		}

		// Each exception maps a source path prefix (compared case-insensitively) to a target path
		String lowerPath = path.toLowerCase();
		for (int i = 0; i < exceptions.size(); i++) {
			String srcp = ((TokenList) exceptions.get(i)).getValue(0).trim().toLowerCase();
			// The first matching rule wins, so rule order in the file matters. Only the prefix is
			// replaced and the rest keeps its case: "F:/Data/x" with rule "f:/|g:/" becomes
			// "g:/Data/x".
			if (lowerPath.startsWith(srcp)) {
				return ((TokenList) exceptions.get(i)).getValue(1).trim() + path.substring(srcp.length());
			}
		}

		return path;
	}

	private void loadExceptions() {
		File src = new File(StaticConfig.getInstance().getDataDirectory(), "DRPathExceptions.txt");
		// A missing file reports 0, which never passes this check, so earlier rules stay in
		// effect.
		if (src.lastModified() <= lastModified) { // No changes
			return;
		}

		List l = new ArrayList();
		// The timestamp is recorded before the read, so a failed read is not retried until the
		// file changes again.
		lastModified = src.lastModified();
		CommonUtils.loadLines(l, src);

		// Each line is: source-path|target-path
		exceptions = new ArrayList();
		for (int i = 0; i < l.size(); i++) {
			TokenList tl = new TokenList((String) l.get(i), "|");
			// Lines without a '|' separator are skipped.
			if (tl.size() <= 1) {
				continue;
			}
			exceptions.add(tl);
		}
	}
}
