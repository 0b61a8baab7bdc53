/*
 * Keeps the running version and build number, compares them with a build number read from the
 * version check URL, and fetches the patch step files into the patches folder. setBuildNumber must
 * be called before checkForNewVersion, which stores any newer number it finds. downloadNewVersion
 * saves step1.xml and runs it on a Step1Runner thread, which reports back through the listener and
 * DownloadProgressManager.
 */
package com.velronia.sradef.util;

import com.velronia.commons.ant.task.DownloadProgressManager;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.FormatUtil;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.sradef.update.UpdateListener;

import java.io.File;

public class VersionManager {


    
	private String majorVersion, minorVersion;		// For example, Enterprise 4.0
	/**
	 * -1 means versioning is disabled; checkForNewVersion refuses to run while it stays at -1.
	 */
	private int buildNumber = -1;					// For example, 5000
	/**
	 * -2 is below any valid build, so isNewBuildAvailable is false until a check finds a newer
	 * one.
	 */
	private int newBuildNumber = -2;	
	public static final String STEPONE_FILE = "step1.xml";
	public static final String STEPTWO_FILE = "step2.xml";
	/**
	 * Package-private; Step1Runner reads it through getListener after step 1 completes.
	 */
	UpdateListener listener;

	private VersionManager(){

	}

	
	private static VersionManager instance = null;
	public static VersionManager getInstance(){
		if (instance == null)
			instance = new VersionManager();
		return instance;
	}

	/**
	 * @return true if the build number returned from the version check URL is newer
	 * @throws VelroniaException
	 */
	public boolean checkForNewVersion() throws VelroniaException{

		if (buildNumber == -1)
			throw new VelroniaException("Versioning is not enabled in the software. Refer to the manual to enable versioning");

		boolean anyNew = false;


		String url = StaticConfig.getInstance().getVersionCheckUrl();
		String s = FormatUtil.readUrl(url);
		
		try{

			// Example: buildNumber 5000 and a response of "5001\n" trims to 5001, so the method
			// returns true and newBuildNumber becomes 5001. A response of 5000 returns false and
			// leaves newBuildNumber unchanged.
			int number = Integer.parseInt(s.trim());			

			if (number > this.buildNumber){
				anyNew = true;
				newBuildNumber = number;
			}
		}catch(NumberFormatException e1){
			throw new VelroniaException("Build number returned from the URL is not a valid integer. Date returned is \r\n" + s);
		}

		return anyNew;

	}

	public boolean downloadNewVersion() throws VelroniaException{
		// First check if a folder is present where the patches are
		File patchesFolder;
		// An empty data folder gives a "patches" folder relative to the current directory;
		// otherwise the folder sits inside the data folder.
		if (StaticConfig.getInstance().getDataFolder().isEmpty())
			patchesFolder = new File("patches");
		else
			patchesFolder = new File(StaticConfig.getInstance().getDataFolder(), "patches");

		// mkdir creates only the last level, so the data folder itself must already exist.
		if (!patchesFolder.exists())
			if(!patchesFolder.mkdir())
				throw new VelroniaException("Unable to create patches directory");
	
		
		File step1 = downloadStep1Xml(patchesFolder);
		if (!step1.exists()) throw new VelroniaException("Step1.xml file is not found in the patches folder. Cannot continue");
		LoggingFW.log(20000, this , "Step1.xml file has been downloaded successfully.");

		// Counters are reset before the runner thread starts, so its errors and completion are
		// counted from zero.
		DownloadProgressManager.getInstance().resetCounters();

		Step1Runner runner = new Step1Runner(this, patchesFolder);
		new Thread(runner).start();
		
		// Returns as soon as the thread starts, before step 1 has run; the outcome comes from the
		// listener and DownloadProgressManager.
		return true;

	}
	

	
	public File downloadStep1Xml(File patchesFolder) throws VelroniaException{
		File step1 = new File(patchesFolder, VersionManager.STEPONE_FILE);
		// Overwrites any step1.xml already in the folder with whatever the step-one URL returns.
		FormatUtil.saveToFile(step1, FormatUtil.readUrl(StaticConfig.getInstance().getPatchOneUrl()));
		return step1;
	}
	
	public File downloadStep2Xml() throws VelroniaException{
		// First check if a folder is present where the patches are
		File patchesFolder;
		// Resolves the patches folder the same way downloadNewVersion does, but does not create
		// it.
		if (StaticConfig.getInstance().getDataFolder().isEmpty())
			patchesFolder = new File("patches");
		else
			patchesFolder = new File(StaticConfig.getInstance().getDataFolder(), "patches");


		File step2 = new File(patchesFolder, VersionManager.STEPTWO_FILE);
		FormatUtil.saveToFile(step2, FormatUtil.readUrl(StaticConfig.getInstance().getPatchTwoUrl()));

		return step2;
	}


	
	public int getBuildNumber() {
		return buildNumber;
	}


	public String getFullVersion(){
		// Example: major "4", minor "0" and build 5000 give "4.0 - build 5000".
		return this.majorVersion + "." + this.minorVersion + " - build " + buildNumber;
	}

	public String getMajorVersion() {
		return majorVersion;
	}


	public String getMinorVersion() {
		return minorVersion;
	}


	public boolean isNewBuildAvailable(){

		// Example: newBuildNumber 5001 against build 5000 gives true, while the initial -2 always
		// gives false.
		if (this.newBuildNumber > 0 && this.newBuildNumber > this.buildNumber)
			return true;
		else
			return false;
	}


	public void setBuildNumber(int buildNum) {
		this.buildNumber = buildNum;
	}


	public void setMajorVersion(String majorVer) {
		this.majorVersion = majorVer;
	}


	public void setMinorVersion(String minorVer) {
		this.minorVersion = minorVer;
	}


	public UpdateListener getListener() {
		return listener;
	}


	public void setListener(UpdateListener listener) {
		this.listener = listener;
	}


	public int getNewBuildNumber() {
		return newBuildNumber;
	}


	public void setNewBuildNumber(int newBuildNumber) {
		// Sets the value directly, without the comparison that checkForNewVersion makes.
		this.newBuildNumber = newBuildNumber;
	}


}
