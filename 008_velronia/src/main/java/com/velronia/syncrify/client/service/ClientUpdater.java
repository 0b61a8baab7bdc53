package com.velronia.syncrify.client.service;

import com.velronia.archive.DigestUtils;
import com.velronia.logging.ActivityLog;
import com.velronia.cache.BuildInfo;
import com.velronia.syncrify.client.ClientHome;
import com.velronia.syncrify.client.ClientProfile;
import com.velronia.syncrify.client.ServerRequestClient;
import com.velronia.syncrify.client.SyncrifyHttpClient;

import java.io.File;

/**
 * Helps the client update itself. It checks the server for the newer version of the client binary. If the
 * client is older than the verion on the server, then it downloads the updated binary to the patches 
 * folder. The time of the check is saved in the helper.
 *
 */
final class ClientUpdater implements Runnable {
	/** The service helper */ 
	private ServiceHelper helper;
	
	/** File name of the client binary to update. For example SyncrifyClient.jar */
	private final String profileName ;
	
	/**
	 * Constructor
	 * 
	 * @param helper
	 * @param profileName
	 */
	ClientUpdater (ServiceHelper helper, String profileName) {
		// The name is resolved inside the patches folder, so a bare jar name such as
		// SyncrifyClient.jar is expected, not a path.
		this.helper   = helper; 
		this.profileName = profileName; 
	}
	
	@Override
	public final void run () {
		// lastUpdateCheck is stamped only after the attempt returns, so the ten minute gap in
		// PatchRestarter is counted from the end of the last check.
		updateClient();
		helper.lastUpdateCheck = System.currentTimeMillis();
	}
	
	/**
	 * Downloads a newer client binary from the server into the patches folder
	 */
	private void updateClient() {
		// Get the server URL
		 String server = ClientProfile.getPingServerHostname();
		 // A missing or blank ping server host means there is nothing to compare against, so the
		 // check ends quietly.
		 if (server != null && server.trim().length() != 0) {
			 
			 // Server url exists. Call the server to find out the build number of the server
			 ServerRequestClient client = new ServerRequestClient();
			 // Servers older than build 655 are not asked for the client jar at all.
			 int serverBuild = client.fetchBuildNumber(server);
			 
			 // We will only work with build 655 or later
			 if (serverBuild < 655)  {
				 ActivityLog.log (ActivityLog.DEBUG, helper, "Server is using an older build. Cannot update the client.");
				 return;
			 }
			 
			 // Now compare the server's build with the build number of this client
			 if (serverBuild > BuildInfo.getInstance().getBuildNumber()) {
				    // Server build number is higher. We will attempt download. 

					String jarFileUrl    = server + "/app?operation=dnci&type=jar";
					// Same operation as the jar download, with md5=true, so the server returns the
					// checksum of the jar it would send.
					String jarMd5Url     = server + "/app?operation=dnci&type=jar&md5=true";
					
					SyncrifyHttpClient httpClient = new SyncrifyHttpClient();
					
					// Create the patches folder if it does not exist
					File tempFile    = null;
					File targetFile  = null;			
					// The fallback name carries the server build, e.g. build 700 gives
					// patches/tempJar.jar.700, so a leftover from an older build is not mistaken
					// for this one.
					File toFileName  = null;
					String homeDir = ClientHome.getInstance().getHomeDir();
					File patches = new File (homeDir, "patches");
					tempFile   = new File (patches, "tempJar.jar");
					targetFile = new File (patches, this.profileName);
					toFileName = new File(tempFile.getAbsolutePath() + "." + serverBuild);
					// The folder must exist before the download writes tempJar.jar into it.
					if (!patches.exists()) patches.mkdirs();
					try {					
						// Maybe we already checked the server and downloaded a newer jar
						if (toFileName.exists()) {
							// A file saved under the fallback name on an earlier cycle is only
							// renamed again; nothing is downloaded while it exists.
							if (toFileName.renameTo(targetFile)) {
								ActivityLog.log(ActivityLog.INFO, helper, "New client binary renamed successfully from " + toFileName.getName() + " to " + this.profileName);							
							} else {
								ActivityLog.log(ActivityLog.ERROR, helper, "Unable to rename " + toFileName.getAbsolutePath() + " to " + targetFile.getAbsolutePath());
							}
							return;
						}
						
						// First get the expected MD5 from the server
						String expectedMd5 = httpClient.fetchString(jarMd5Url);
						
						// Now download the actual file into the temp file
						boolean downloadSuccess = httpClient.downloadToFile (tempFile, jarFileUrl);
						// The expected MD5 is fetched first, so a download without a reachable
						// checksum is rejected below.
						if (downloadSuccess) {
							// We successfully downloaded the new client jar binary. Now compute the md5 of what we downloaded
							String md5 = DigestUtils.computeMd5 (tempFile).trim();
							
							// Compare the expected and actual MD5
							if (expectedMd5 == null || !expectedMd5.trim().equalsIgnoreCase(md5)) {
								// A null checksum counts as a mismatch. The comparison is trimmed
								// and ignores case, so "ABC1" and "abc1 " match.
								ActivityLog.log (ActivityLog.WARN, helper, "MD5 signature of downloaded client binary does not match. Will remove the temp file." + " Expected: " + expectedMd5 + ", actual:" + md5);
								tempFile.delete();								
								return;
							}
						
							
							// ..temp file renamed to the target file
							if (tempFile.renameTo(targetFile)) {
								ActivityLog.log(ActivityLog.INFO, helper, "New client binary found and downloaded successfully.");
							}
							// ..now unable to rename and preserve the name, so change name to *.buildNumber
							else if (tempFile.renameTo(toFileName)) {
								// Keeping the file under the build numbered name lets the next
								// check retry the rename without downloading again.
								ActivityLog.log(ActivityLog.ERROR, helper, "Could not rename " + tempFile.getName() + " to " + targetFile.getName() + ". Renaming it to " + toFileName.getName());
							}
							
							// ..unable to rename to destination file or the backup file
							else {
								ActivityLog.log(ActivityLog.ERROR, helper, "Unable to rename " + tempFile.getAbsolutePath() + " to " + targetFile.getAbsolutePath());
							}
						} else {
							ActivityLog.log (ActivityLog.ERROR, helper, "Unable to download " + jarFileUrl);
						}
					} catch (Throwable it) {
						// Any failure here is only logged; the caller still records the time of
						// the check.
						ActivityLog.log (ActivityLog.ERROR, helper, "Unable to download " + jarFileUrl + ". ERROR - " + it.getMessage());
					}

			 }
			 
		 }
	}
}
