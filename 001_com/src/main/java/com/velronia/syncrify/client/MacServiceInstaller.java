package com.velronia.syncrify.client;

import com.velronia.crypto.FileUtils;
import logging.Logger;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

public class MacServiceInstaller extends LaunchdJob {

	@Override
	protected String getLabel() {
		return "com.velronia.syncrify.service";
	}

	
	/**
	 * Checks the generated contents of the file involved in the service
	 * control. We want to make sure that the some essential keywords are
	 * not empty. These can be easily checked by looking for keywords ala
	 * '##JVM_PATH##'. So, if we find any keyword in the output, it means
	 * we have missed something.
	 * @param content
	 * @return false if an essential keyword was left unreplaced
	 */
	protected boolean isFullyReplaced(String content) {
		// A keyword at index 0 is not detected, since the test is greater than zero rather than
		// not equal to -1.
		if ( content.indexOf("##JVM_PATH##") > 0 ||
			 content.indexOf("##_LOADER_JAR##") > 0	) {
			return false;
		}
		return true;
	}


	/**
	 * Given the path to a file or a folder in which the file resides, this method
	 * will return the path to the app bundle that encloses it
	 * @param p
	 * @return the bundle path, or null if none is found
	 */
	protected static String findAppBundle(String p) {
		File f = new File(p);
		// The walk up the tree is capped at 500 levels; reaching the root first returns null.
		for(int i = 0; i < 500; i++) {
			if ( f.getName().endsWith(".app") && f.isDirectory() ) {
				return f.getAbsolutePath();
			}
			f = f.getParentFile();
			if ( f == null ) {
				return null;
			}
		}
		return null;
	}
	
	/**
	 * Based on the current location, return the absolute path to the executable
	 * for Syncrify client. We need this value to execute the client as 
	 * a system service
	 * @return the executable path, or an empty string if not found
	 */
	public final String getExePath() {

		String s = findAppBundle(System.getProperty("user.dir") );
		/* If searching in the user.dir does not help, let's search in Java Home */
		if ( s == null ) {
			s = findAppBundle(System.getProperty("java.home") );
		}
		
		if (s == null ) {
			return "";
		}
		File f = new File(s);
		if ( !f.isDirectory()) {
			Logger.log(Logger.WARN, this, f.getName() + " is not a folder");
		}
		String fname = FileUtils.removeExtension(f.getName());
		
		f = new File(f, "Contents/MacOS/" + getExeName(fname));
		// An empty string means no bundle was found or the executable is missing inside
		// Contents/MacOS.
		return f.exists() ? f.getAbsolutePath() : "";
	}
	
	/**
	 * Returns the name of the executable to run the intended program
	 * @param appFileName
	 */
	protected String getExeName(String appFileName) {
		return appFileName;
	}

	/**
	 * Returns the path to the loader JAR file
	 */
	private String getLoaderJarPath() {
		File jarFile = new File(System.getProperty("user.dir"), "Loader.jar");
		if ( jarFile.exists() ) {
			return jarFile.getAbsolutePath();
		}
		
		/* Otherwise try Java/Loader.jar two folders up */
		
		if ( jarFile.getParentFile() != null && jarFile.getParentFile().getParentFile() != null ) {
			File f = jarFile.getParentFile().getParentFile();
			f = new File(f, "Java/Loader.jar");
			if ( f.exists() ) {
				return f.getAbsolutePath();
			}
		}
		Logger.log(Logger.WARN, this, "Cannot locate Loader.jar during service registration.");
		// The bare name is returned so the template still gets a value, but it is relative and may
		// not resolve under launchd.
		return "Loader.jar" ;
	}
	
	@Override
	public final File getPlistFile() {
		String fname;
		// Root installs go to the system-wide LaunchDaemons folder; other users get a per-user
		// LaunchAgent.
		if ( isRunningAsRoot() ) {
			fname = "/Library/LaunchDaemons/" + getLabel() + ".plist";
		} else {
			fname = System.getProperty("user.home") + "/Library/LaunchAgents/" + getLabel() + ".plist";
		}
		return new File(fname);
	}


	/**
	 * @return the path to the template resource file used for 
	 * this implementation
	 */
	protected String getTemplateResource() {
		return "/resources/macService.plist";
	}
	
	/**
	 * Returns true when running as root; the plist file then goes to
	 * /Library/LaunchDaemons instead of the user's LaunchAgents folder.
	 */
	protected boolean isRunningAsRoot() {
		if ( System.getProperty("user.name") != null && System.getProperty("user.name").equalsIgnoreCase("root") ) {
			return true;
		}
		return false;
	}
	
	/** Generates the plist file and loads it into the system if required. */
	public final boolean install(boolean doRegister) {
		try {
			InputStream inputS = getClass().getResourceAsStream(getTemplateResource() );
			if ( inputS == null ) {
				Logger.log(Logger.ERROR, this, "mac.plist file not found. Cannot continue.");
				lastError = getTemplateResource() + " not found.";
				return false;
			}
			String data = FileUtils.readStream(inputS);

			Hashtable<String, String> table = new Hashtable<String, String>();
			table.put("JVM_PATH", ClientHome.getInstance().getJvmPath() );
			table.put("LOADER_JAR", getLoaderJarPath());
			table.put("EXE_PATH", getExePath() );
		
			data = FileUtils.replaceKeywords(data, table, "##");
			File plist = getPlistFile();
			
			// Any loaded copy is unloaded first so launchd does not keep running the old
			// definition while the file is replaced or deleted.
			if ( plist.exists() ) {
				unload();
			}
			
			// Unregistering ends here: the old job is unloaded and its plist removed before any
			// template check.
			if ( !doRegister ) {
				plist.delete();
				return true;
			}
			
			// Unreplaced keywords mean a path lookup failed; the broken text goes to a temp file
			// for inspection and nothing is installed.
			if ( !isFullyReplaced(data) ) {
				File tempFile = File.createTempFile("error", "tmp");
				Logger.log(Logger.ERROR, this, "Unable to replace every variable in plist file. A modified version is saved in " + tempFile);
				FileUtils.writeText(tempFile, data);
				return false;
			}
			
			if ( !plist.getParentFile().exists() ) {
				plist.getParentFile().mkdirs();
			}

			FileUtils.writeText(plist, data);
			if ( load() ) {
				Logger.log(Logger.INFO, this, "Registered client service successfully as " + (isRunningAsRoot() ? "root" : "normal user"));
			}
			// True is returned even when launchctl load reports output, since only the write is
			// treated as success.
			return true;
		} catch (Exception e) {
			Logger.log(Logger.ERROR, this, "Unable to save schedule " + e.getMessage(), e);
		}
		return false;
	}
	
	/** Returns false if the existing plist file lacks any required phrase */
	public final boolean verifyPlist() {
		File f = getPlistFile();
		if ( ! f.exists() ) {
			lastError = "Plist file " + f.getAbsolutePath() + " not found.";
			// A missing plist counts as valid; only the error message is set.
			return true;
		}
		
		try {
			String content = FileUtils.readFileText(f);
			List<String> keywords = getRequiredPhrases();
			
			for ( String k : keywords ) {
				if ( content.indexOf( k ) == -1 ) {
					lastError = "Unable to locate the phrase [" + k + "] in existing plist file";
					return false;
				}
			}
			
			return true;
		} catch (IOException e) {
			lastError = e.getMessage();
		}
		// A read failure also counts as valid, with the exception message kept in lastError.
		return true;
	}

	/** Returns the phrases to locate in the service plist file */
	protected List<String> getRequiredPhrases() {
		List<String> keywords = new ArrayList<String>();
		// The current JVM and loader paths must appear in the installed plist, so moving either
		// makes verification fail.
		keywords.add(ClientHome.getInstance().getJvmPath());
		keywords.add(getLoaderJarPath());
		return keywords;
	}
}
