/*
 * Singleton that holds the running version and fetches and applies updates. checkForNewVersion
 * compares an integer read from the version-check URL with buildNumber, which setBuildNumber must
 * set first, and stores a larger value in newBuildNumber. downloadNewVersion makes sure a patches
 * folder exists, writes step1.xml fetched from the patch-one URL, resets the
 * DownloadProgressManager counters and runs Step1Runner on a new thread, which runs that Ant file
 * and then the PostUpdateTask listener. downloadStep2Xml writes step2.xml into the same folder.
 */
package com.velronia.sradef.util;

import com.velronia.commons.ant.task.DownloadProgressManager;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.GenericUtils;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.services.PostUpdateTask;
import com.velronia.sradef.config.StaticConfig;

import java.io.File;

public class VersionManager {

    public static final String STEPONE_FILE = "step1.xml";
    public static final String STEPTWO_FILE = "step2.xml";

    private String majorVersion;
    private String minorVersion;
    /**
     * -1 means versioning is off; checkForNewVersion refuses to run until a real build number is
     * set.
     */
    private int buildNumber = -1;
    /**
     * Starts at -2 so isNewBuildAvailable reports false until a check finds a higher build.
     */
    private int newBuildNumber = -2;
    
    /**
     * This is a reference to the class that will execute after update is complete.
     * It is a class that implements the following interface:
     *      {@link com.velronia.sradef.services.PostUpdateTask }
     */
    PostUpdateTask listener;
    
    private static VersionManager instance = null;
    private VersionManager(){ };

    public static VersionManager getInstance(){
        if ( instance == null ) instance = new VersionManager();
        return instance;
    }

    public boolean checkForNewVersion() throws VelroniaException{

        if ( this.buildNumber == -1 ) throw new VelroniaException("Versioning is not enabled in the software. Refer to the manual to enable versioning");
        
        String url = StaticConfig.getInstance().getVersionCheckUrl();
        String val = GenericUtils.fetchUrlContent(url);

        try{
            // With buildNumber 1040, a reply of "1042\n" trims to 1042 and returns true with
            // newBuildNumber 1042; a reply of "1040" returns false and leaves newBuildNumber as it
            // was.
            int number = Integer.parseInt(val.trim());
            boolean running = number > this.buildNumber;
            
            if ( running ) this.newBuildNumber = number;
            return running;
        }
        catch (NumberFormatException e) {
            // Any non-integer reply is raised as VelroniaException carrying the raw text.
            throw new VelroniaException( "Build number returned from the URL is not a valid integer. Date returned is \r\n" + val );
        }

    }

    public boolean downloadNewVersion() throws VelroniaException{
        
    	File dir;
		// With no data folder, patches is resolved against the working directory.
		if ( StaticConfig.getInstance().getDataFolder().isEmpty() ) dir = new File( "patches" );
    	else dir = new File(StaticConfig.getInstance().getDataFolder(),"patches" );
    	
		if ( !dir.exists() ) {
			// mkdir creates only the last level, so the data folder must already exist.
			if (!dir.mkdir()) throw new VelroniaException("Unable to create patches directory");
		}

        File fileStepOneXml = downloadStep1Xml( dir );
        if ( !fileStepOneXml.exists() ) throw new VelroniaException("Step1.xml file is not found in the patches folder. Cannot continue");
        LoggingFW.log(LoggingFW.INFO, this, "Step1.xml file has been downloaded successfully.");

        // Resetting before the runner starts makes the progress counters reflect this run only.
        DownloadProgressManager.getInstance().resetCounters();
        Step1Runner step1Runner = new Step1Runner(this, dir);
        new Thread(step1Runner).start();
        // True only means the runner thread started; the Ant result is reported through
        // DownloadProgressManager.
        return true;
    }
    
    public File downloadStep1Xml( File destDirectory ) throws VelroniaException{
        File file = new File( destDirectory, STEPONE_FILE );
        String content = GenericUtils.fetchUrlContent(StaticConfig.getInstance().getPatchOneUrl());

        // Any earlier step1.xml in the folder is overwritten.
        GenericUtils.writeString(file, content);
        return file;
    }

    public File downloadStep2Xml() throws VelroniaException{
    	
    	File dir;
    	// Uses the same folder rule as downloadNewVersion but does not create the folder, so that
    	// folder must already exist.
    	if ( StaticConfig.getInstance().getDataFolder().isEmpty() ) dir = new File( "patches" );
    	else dir = new File(StaticConfig.getInstance().getDataFolder(),"patches" );
    	File file = new File( dir, STEPTWO_FILE );
    	
        String content = GenericUtils.fetchUrlContent(StaticConfig.getInstance().getPatchTwoUrl());
        GenericUtils.writeString(file, content);
        return file;
    }
    
    public int getBuildNumber() {
        return buildNumber;
    }

    public String getFullVersion(){
        // Major "2", minor "5" and build 1040 give "2.5 - build 1040".
        return this.majorVersion + "." + this.minorVersion + " - build " + buildNumber;
    }

    public String getMajorVersion() {
        return majorVersion;
    }
    public String getMinorVersion() {
        return minorVersion;
    }

    public boolean isNewBuildAvailable(){
        // A number of zero or less, or one not above buildNumber, means no new build.
        if ( this.newBuildNumber <= 0 ) return false;
        if ( this.newBuildNumber > this.buildNumber ) return true;
        return false;
    }
    
    public void setBuildNumber(int i) {
        buildNumber = i;
    }
    public void setMajorVersion(String i) {
        majorVersion = i;
    }
    public void setMinorVersion(String i) {
        minorVersion = i;
    }

	/**
	 * @return the listener
	 */
	public PostUpdateTask getListener() {
		return listener;
	}

	/**
	 * @param listener the listener to set
	 */
	public void setListener(PostUpdateTask listener) {
		// Step1Runner calls this listener only after the Ant run succeeds; null skips the
		// post-update step.
		this.listener = listener;
	}

	public int getNewBuildNumber() {
		return this.newBuildNumber;
	}

    public void setNewBuildNumber(int i) {
        this.newBuildNumber = i;
    }
}
