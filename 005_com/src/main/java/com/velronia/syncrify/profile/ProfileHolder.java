package com.velronia.syncrify.profile;

import com.velronia.crypto.FileUtils;

import java.io.File;

/**
 * Holds a name and the base directory it lives in
 */
public final class ProfileHolder {
	private String name;
	private String baseDir;
	
	/**
	 * Return the name under the base directory as file
	 * @return
	 */
	public File toFile() { return new File(baseDir + FileUtils.fileSeparator + name); }
	
	
	/**
	 * Names are stored in lower case, so names differing only in case map to the same file.
	 */
	public void setName(String name)    { this.name = name.toLowerCase(); }
	public void setBaseDir(String path) { baseDir   = path;               } 	
}
