package com.velronia.syncrify.cache;

import com.velronia.commons.util.FileCipher;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.AppConfig;
import com.velronia.syncrify.users.DefaultUserHolder;
import com.velronia.syncrify.users.UserManager;
import com.velronia.syncrify.users.UserManagerFactory;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.List;
import java.util.Properties;

/**
 * This class reads the meta files on the server and calculates the disk space
 * occupied by the user's profiles. It creates a meta file for each profile
 * sub-folder and updates it by recalculating the disk usage of the profile
 * folder.
 */
public final class DiskUsageCalculator {
    // =================================================
    // Meta file calculation
    // =================================================
    /**
     * Computes the disk usage based on the meta cache file.
     * 
     * @return Sum of the cached disk sizes of all profile folders
     */
    public final long computeDiskUsage(DefaultUserHolder holder) {
        long diskUsageSoFar = 0;
        File repository = holder.getFullRepositoryPath();

        // A missing repository counts as zero usage, not as an error.
        if (repository == null || repository.exists() == false) {
            return 0;
        }

        File[] folders = repository.listFiles();
        if (folders == null) {
            return 0;
        }
        for (int i = 0; i < folders.length; i++) {
            if (folders[i].isDirectory()) {
                // Any subfolder without a meta file, or with an unreadable one, adds nothing. The
                // total can therefore understate real usage until the meta files are written.
                DiskUsageStats s = readMetaFile(holder, folders[i].getName());
                if (s == null || s.isLoaded()==false ){
                	continue;
                }
				diskUsageSoFar += s.getDiskSize();
            }
        }
        return diskUsageSoFar;
    }

    /**
     * Updates the disk usage for all users. This update is done in a separate
     * thread.
     */
    public final void startAllUsersUpdate() {
        // Runs on a new unmanaged thread and returns at once. Nothing waits for or tracks the
        // thread.
        AllUsersUpdateTask updater = new AllUsersUpdateTask(this);
        (new Thread(updater)).start();
    }

    /**
     * Start a new thread that performs the disk usage update. This method
     * returns immediately.
     * 
     * @param skipIfCached
     *            - Not used; the update always recalculates the disk usage.
     */
    public final void updateDiskUsageAsync(DefaultUserHolder holder, boolean skipIfCached) {
        // Always passes false, so the user's repository folders are recalculated in full.
        UserUpdateTask userProfileUpdater = new UserUpdateTask(this, holder, false);
        (new Thread(userProfileUpdater)).start();
    }

    /**
     * Updates the meta files for all folders in the user's repository and for
     * the user's exception folders.
     * @param holder
     * @param skipIfCached
     */
    final void updateDiskUsage(DefaultUserHolder holder, boolean skipIfCached) {
        // Unlike computeDiskUsage, a null repository path here throws NullPointerException.
        File[] folders = holder.getFullRepositoryPath().listFiles();
        if (folders != null) {
            // Update folders in repository
            for (int i = 0; i < folders.length; i++) {
                if (folders[i].isDirectory()) {
                    LoggingFW.log(LoggingFW.DEBUG, "MetaFileUpdater", "Update disk usage for: " + holder.getLogin() + ", Folder: " + folders[i].getName());
                    updateMetaFile(holder, folders[i].getName(), false, skipIfCached);
                }
            }
        }
        // Update exceptions
        List exceptionFolders = RepositoryExceptions.getInstance().getExceptionKeys(holder.getLogin());
        for (int k = 0; k < exceptionFolders.size(); k++) {
            LoggingFW.log(LoggingFW.DEBUG, "MetaFileUpdater", "Update disk usage for: " + holder.getLogin() + ", Folder: " + (String) exceptionFolders.get(k));
            // Exception folders always use the cached value when a diskSize entry exists.
            updateMetaFile(holder, (String) exceptionFolders.get(k), false, true);
        }
        // Result is only logged here. The stored usage is updated inside updateMetaFile when a
        // size is actually calculated.
        long diskUseage = computeDiskUsage(holder);
        LoggingFW.log(LoggingFW.DEBUG, "MetaFileUpdater", "Total disk usage: " + diskUseage);
    }

    public final DiskUsageStats readMetaFile(DefaultUserHolder holder, String profileName) {
    	if ( holder == null ){
    		return null;
    	}
    	DiskUsageStats s = new DiskUsageStats();
        // The meta file sits beside the profile folder: profile "docs" uses "docs.meta".
        File metaFile = new File(holder.getFullRepositoryPath(), profileName + ".meta");
        if (metaFile.exists() == false) {
            return null;
        }
        Properties props = new Properties();
        try {
            // If load throws, the reader is not closed by this code.
            Reader r = new FileReader(metaFile);
            props.load(r);
            r.close();
            s.setDiskSize(Long.parseLong(props.getProperty("diskSize", "0")));
            s.setLastAccess(Long.parseLong(props.getProperty("lastAccess", "0")));
            s.setEncrypted(props.getProperty("encrypted", "false").equals("true"));
            s.setLoaded(true);
        } catch (IOException e) {
            LoggingFW.log(LoggingFW.ERROR, this, e.getMessage());
        } catch (NumberFormatException nfe) {
            s.setDiskSize(0);
            s.setEncrypted(false);
            s.setLastAccess(0);
            s.setLoaded(false);
        }
        return s;
    }

    /**
     * Writes information related to the given profile into the meta file.
     * 
     * @param updateAccess
     *            True means the last access time is updated as well
     * @param skipIfCached
     *            - If this is true, then just read the cached values, updating
     *            them only if they do not exist. To forcibly update the disk
     *            usage, pass in false.
     * @return boolean True on success
     */
    public final boolean updateMetaFile(DefaultUserHolder holder, String profileName, boolean updateAccess, boolean skipIfCached) {
        File rep = holder.getFullRepositoryPath();
        if (rep.exists() == false) {
            // Creates the repository so that writing the meta file can succeed.
            rep.mkdirs();
        }
        File metaFile = new File(rep, profileName + ".meta");
        File folderToExamine;
        // An exception folder replaces the default repository subfolder as the folder to measure.
        File ex = RepositoryExceptions.getInstance().getExceptionFolder(holder.getLogin(), profileName);
        if (ex == null) {
            folderToExamine = new File(rep, profileName);
        } else {
            folderToExamine = ex;
        }
        Properties props = new Properties();
        try {
            if (metaFile.exists()) {
                Reader r = new FileReader(metaFile);
                props.load(r);
                r.close();
            }
            // If the file exists and we wish to skip cached value
            if (skipIfCached && props.getProperty("diskSize", "NotThereBuddy").equalsIgnoreCase("NotThereBuddy") == false) {
                return true;
            }

            boolean calculated = false;
            
            //-----------------------------
            // Should we calculate disk usage? It may take a while
            //-----------------------------
            if ( AppConfig.getInstance().getBooleanValue("DontCalculateDiskUsage") ){
            	// With calculation disabled, 0 is stored and calculated stays false, so the user's
            	// total is not pushed to the user manager.
            	props.setProperty("diskSize", "0");
            }else {
                props.setProperty("diskSize", String.valueOf(FileCipher.directorySize(folderToExamine, null)));
                calculated = true;
            }
            if (updateAccess) {
                props.setProperty("lastAccess", System.currentTimeMillis() + "");
            }

            // Write to the disk
            Writer w = new FileWriter(metaFile);
            // Properties are loaded and stored whole, so keys such as lastAccess and encrypted
            // survive a size update.
            props.store(w, "Meta data for profile: " + profileName);
            w.close();
            
            //--------------------------
            // Update the overall disk usage
            //--------------------------
            if ( calculated ){
                // The total is recomputed only after the meta file has been written, so the new
                // size is included.
                long ds = computeDiskUsage(holder);
                UserManager um = UserManagerFactory.getInstance().createUserManager();
                um.setDiskUsage(holder.getLogin(), ds);
            }
        } catch (IOException e) {
            LoggingFW.log(LoggingFW.ERROR, this, "Unable to read meta file: " + metaFile.getAbsolutePath() + ". " + e.getMessage());
        }
        // Returns true even after an IO error. The failure is only logged.
        return true;
    }
}
