/*
 * Resolves a user's requested file path inside that user's repository directory and checks user
 * credentials, both through a SampleUserManager created per call. getAbsoluteFile looks up the
 * user, makes sure the base directory exists, joins the path pieces onto it and rejects any result
 * whose canonical form lies outside the base, using isWithin for that test.
 */
package com.velronia.syncrify.api;

import com.velronia.crypto.FileUtils;
import logging.Logger;
import com.velronia.syncrify.users.DefaultUserHolder;

import java.io.File;
import java.io.IOException;

public class SampleSyncManager {
   
	public File getAbsoluteFile(String userName, String repository, String serverPath, String filePath) {
        SampleUserManager usermgr = new SampleUserManager();
        DefaultUserHolder userholder = usermgr.fetchUserHolder(userName, null);
        if (userholder == null) {
            return null;
        }
        
        File basedir = userholder.getFullRepositoryPath();
        // mkdirs can fail without throwing, so existence is checked again below before the
        // directory is used.
        if (!basedir.exists()) {
            basedir.mkdirs();
        }
        
        // If the base directory still cannot be found, the request yields null.
        if (!basedir.exists()) {
            Logger.log(Logger.ERROR, this, "Unable to access " + basedir.getAbsolutePath() + ". Path not found.");
            return null;
        }

        // Segments such as .. in any of the pieces stay in this path and are only resolved by the
        // canonical check below, so a filePath of ../../x is rejected.
        File completePath  = new File(basedir, FileUtils.fileSeparator + repository + FileUtils.fileSeparator + serverPath + FileUtils.fileSeparator + filePath);
        try {
            if (!isWithin(basedir, completePath)) {
                Logger.log(Logger.ERROR, this, "Requested path is outside of " + basedir.getAbsolutePath());
                return null;
            }
        } catch (IOException e) {
            Logger.log(Logger.ERROR, this, "Unable to resolve " + completePath.getAbsolutePath() + ". " + e.getMessage());
            return null;
        }
        return completePath;
    }

    private static boolean isWithin(File base, File target) throws IOException {
        String basePath = base.getCanonicalPath();
        String targetPath = target.getCanonicalPath();
        if (targetPath.equals(basePath)) {
            return true;
        }
        // The trailing separator stops a sibling such as /data/base2 from matching the base
        // /data/base.
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        return targetPath.startsWith(prefix);
    }

    public boolean isAcceptable(String userName, String passwd, String repository, String serverPath, String token, StringBuffer methodName) {
        SampleUserManager usermgr = new SampleUserManager();
        DefaultUserHolder userholder = usermgr.fetchUserHolder(userName, passwd);

        boolean accepted = false;
        // Acceptance depends only on the lookup with the given password returning a holder.
        if (userholder != null) {
            accepted = true;
        }
        return accepted;
    }
}
