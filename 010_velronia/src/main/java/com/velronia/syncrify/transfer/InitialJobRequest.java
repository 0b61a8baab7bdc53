/*
 * Handles the first request of a job. readBody takes the client's credentials, profile and
 * settings in a fixed order, and setPayload parses the status code. handle then validates the
 * user, checks disk space and quota, assigns a job number, records the encryption setting and
 * registers the job before answering. writeBody sends the same fields in the same order, so the
 * two methods must change together. A refused login, a space or quota failure, or a job already
 * running from another host is answered with a status or poll message instead of a job. Job
 * numbers come from a static seed that all instances share, advanced under a static lock.
 */
package com.velronia.syncrify.transfer;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.GenericUtils;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.util.LoginAttemptTracker;
import com.velronia.sradef.util.VersionManager;
import com.velronia.syncrify.core.ActiveFileHolders;
import com.velronia.syncrify.cache.DiskUsageCalculator;
import com.velronia.syncrify.core.Job;
import com.velronia.syncrify.cache.LicenseChecker;
import com.velronia.syncrify.core.ProfileMeta;
import com.velronia.syncrify.core.SessionRegistry;
import com.velronia.syncrify.core.TrialPeriod;
import com.velronia.syncrify.users.DefaultUserHolder;
import com.velronia.syncrify.users.UserManager;
import com.velronia.syncrify.users.UserManagerFactory;
import com.velronia.ajaxfe.netutil.RegexUtil;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.util.Properties;
import java.util.TimeZone;

import javax.servlet.http.HttpServletRequest;

/**
 * Note: This class does not support partial data in 'writeResponse'. 
 *
 */
public final class InitialJobRequest extends ProtocolMessage {

	private String userId;
	private String password;
	private String clientVersion;
	private String timeZoneId;
	private int timeZoneOffset;
	private int backupType;
	private String profileName;
	
	/**
	 * Interned string literal used as the lock around jobIdSeed, so any other code synchronizing
	 * on the same literal shares this lock.
	 */
	private static String lock = "mutex";
	/**
	 * Starts at the value returned by randomInRange(200, 2000) and grows by one per accepted job,
	 * so numbers do not repeat within one server run.
	 */
	private static int jobIdSeed = GenericUtils.randomInRange(200, 2000);
	private String clientHost;
	
	/**
	 * Encryption flag sent by the client. 0 means no encryption.
	 */
	private int encryptionFlag;
	
	/**
	 * Number of versions to retain. This information sent by the client.  
	 */
	private int versionsToKeep;
	
	/**
	 * Value sent by the client in the payload. 423 when missing or not a valid integer.
	 */
	private int statusCode;

	/**
	 * Backup option to use - on client request
	 */
	private String backupOptions = "0000000000000000";
	

	/**
	 * Defaults the time zone fields to the server's own zone and its current offset in
	 * milliseconds; readBody overwrites them with the client's values.
	 */
	public InitialJobRequest() { 
		clientVersion = GenericUtils.NONE;
		timeZoneOffset = TimeZone.getDefault().getOffset(System.currentTimeMillis());
		if (LoggingFW.isDebugEnabled("InitialJobRequestFromClient"))
			LoggingFW.log(10000, "InitialJobRequestFromClient", "Timezone in InitialJobRequestFromClient's constructor: "+ timeZoneOffset);
		timeZoneId = java.util.TimeZone.getDefault().getID();
	}
	
	
	/**
	 * @param uh 
	 * @return Returns the user's disk usage.
	 * @throws VelroniaException this exception is also thrown when the user exceeded their disk quota
	 */
	private long checkDiskQuota( DefaultUserHolder uh ) throws VelroniaException {
		DiskUsageCalculator calculator = new DiskUsageCalculator();
		long result = calculator.computeDiskUsage(uh);
		// A quota of zero or less means no limit. Otherwise usage above the quota throws error
		// code 2, which handle uses to drop the user's session. Example: a 10 GB quota with 12 GB
		// used throws, while exactly 10 GB used passes.
		if ( uh.getDiskQuotaAsFileSize() > 0) {
			if ( uh.getDiskQuotaAsFileSize() < result) {
				throw new VelroniaException(getQuotaMessage(), 2);
			}
		}
		return result;
	}
	

	@Override
	protected final String getPayload() {
		// Sends the status code back as text, so 425 becomes "425".
		return ""+statusCode;
	}
	

	@Override
	public final int getProtocolId() {
		return 11;
	}

	/**
	 * We don't expect a partial response sent back to client from this class.  
	 */
	@Override
    public final void writeResponse(OutputStream out, int statusCode, String statusMessage) {
    	throw new RuntimeException("This class does not expect partial data");
    }
	
	/**
	 * First step in login process.
	 */
	@Override
	public final void handle(HttpServletRequest req, InputStream in, OutputStream out) {
		
		UserManager userManager = UserManagerFactory.getInstance().createUserManager();
		if ( userManager == null) { 
			LoggingFW.log( 40000, this, "User manager is NULL. Inside InitialJobRequestFromClient." );
		}
		// The holder is fetched with the supplied password, and handle goes on only if it is
		// non-null and isUserValid, which also receives the remote address, passes as well.
		DefaultUserHolder holder = userManager.fetchUserHolder(userId, password);

		// Continue only if the user exists and the credentials are valid.
		if ( holder != null && userManager.isUserValid(userId, password, req.getRemoteAddr())) {	
			Job backupJob = ActiveFileHolders.getInstance().findJobByUserAndProfile( userId, profileName );
			// When option 3 is set, the hold check below never applies, so a second machine may
			// start a job for the same user and profile.
			boolean hasHotStandBy = hasOption(3);
			LoggingFW.log( 10000, this, "Backup option: "+ backupOptions);
			// Only clients with a status code of 425 or higher can be held. Such a client gets a
			// poll message with state 11 and no job number when a job for the same user and
			// profile is running from another address and is not on hold. A client whose payload
			// was missing or invalid has code 423 and is never held.
			if (statusCode >= 425 &&
				backupJob != null && 
				backupJob.getClientHost() != null && !backupJob.getClientHost().equals(req.getRemoteAddr()) && !backupJob.isOnHold() &&
				!hasHotStandBy	// Job that has started on a different machine. Don't allow the new job to kick in until the first one either completes or it dies. 
			) {	
				
				LoggingFW.log( 20000, this, "Putting client on host: My IP: "+ req.getRemoteAddr()+", older IP: "+ backupJob.getClientHost());
				AsyncPollHandler h = new AsyncPollHandler(0, 0L);
				h.setState(11);
				h.parseFileNumber("Job put on hold. Another backup is being run from "+ backupJob.getClientHost() );

				h.setCompressed(false);
				h.send(out);
			} else {
				
				LoginAttemptTracker loginThrottle = LoginAttemptTracker.getInstance();
				// Recorded as a successful attempt before the space and quota checks, so a later
				// quota failure still counts as a good login.
				loginThrottle.recordAttempt(req, userId, password, true);
				
				long diskUsage;					
				try {
					LoggingFW.log( 10000, "InitialJobRequestFromClient",  "Checking diskspace for: "+holder.getFullRepositoryPath().getAbsolutePath());
					// Either check can throw VelroniaException. The client then gets status 3 with
					// the exception's message, and code 2, which checkDiskQuota uses for an
					// exceeded quota, also removes the user's session.
					checkDiskSpace(holder.getFullRepositoryPath(), false);			
					
					LoggingFW.log( 10000, "InitialJobRequestFromClient",  "Checking disk quota");
					diskUsage = checkDiskQuota(holder);
						
				} catch (VelroniaException e) {
					StatusResponse response = new StatusResponse(0, 0L);
					response.setStatus(3, e.getMessage());
					response.send(out);
					if (e.getErrorCode() == 2)
						SessionRegistry.getInstance().removeSession(userId);
					
					return;
				}

				// Generate job number
				synchronized (lock) {
					jobIdSeed++;
					jobNumber = jobIdSeed;
				}
				
				DiskUsageCalculator diskUsageCalculator = new DiskUsageCalculator();
				boolean encryptionSettingChanged;
				ProfileMeta profileMeta = diskUsageCalculator.loadMeta(holder, profileName);
				if ( profileMeta == null) {
					// this is the first backup for this user and profile. 
					profileMeta = new ProfileMeta();
					profileMeta.setLastSync(0L);
					profileMeta.setEncrypted(false);
					profileMeta.setLastAccess(System.currentTimeMillis());
					profileMeta.setValid(true);
					LoggingFW.log( 10000, "InitialJobRequestFromClient",  "Meta holder was null. Created a new one.");
					// A new meta holder counts as unencrypted, so the setting counts as changed
					// exactly when the client asks for encryption. Example: no meta with
					// encryptionFlag 1 gives true, and stored encrypted with flag 0 also gives
					// true.
					encryptionSettingChanged = ((profileMeta.isEncrypted() && encryptionFlag == 0) || (!profileMeta.isEncrypted() && encryptionFlag > 0)); 
				} else {
					encryptionSettingChanged = ((profileMeta.isEncrypted() && encryptionFlag == 0) || (!profileMeta.isEncrypted() && encryptionFlag > 0));
				}

				// Record the client's encryption setting in the profile's meta data file.
				String profileName = this.profileName;
				int encryptionFlag = this.encryptionFlag;
				DiskUsageCalculator diskUtil = diskUsageCalculator;
		    	DefaultUserHolder userHolder = holder;
		    	
		    	/* As part of the first time backup, the backup folder should be created */
		    	File fullRepositoryPath = userHolder.getFullRepositoryPath();
		    	// The repository folder is created on the first backup so that the meta file can
		    	// be written into it.
		    	if (!fullRepositoryPath.exists())
		    		fullRepositoryPath.mkdirs();
		    	
		    	File metaFile = new File( fullRepositoryPath, profileName +".meta" );
		    	boolean modified = false;
		    	Properties properties = new Properties();
		    	try {
		    		// The profile name comes from the client, so the canonical meta path must lie
		    		// under the repository folder. Otherwise the IOException is only logged, and
		    		// the file is neither read nor written.
		    		if ( !isInsideFolder(fullRepositoryPath, metaFile) )
		    			throw new IOException("Meta file is not located in the repository folder: " + fullRepositoryPath.getAbsolutePath());
		    		if ( metaFile.exists() ) {
		    			Reader reader = new FileReader( metaFile );
		    			properties.load(reader);
		    			reader.close();
		    		
		    			// Only a change in the encrypted flag marks the properties as modified, so
		    			// an unchanged file is not rewritten.
		    			boolean oldValue = properties.getProperty("encrypted", "false").equals("true");
		    			if ( oldValue && encryptionFlag == 0) {
		    				properties.setProperty("encrypted","false");
		    				modified = true;
		    			} else if (!oldValue && encryptionFlag != 0) {
		    				properties.setProperty("encrypted","true");
		    				modified = true;
		    			}
		    		} else {
		    			properties.setProperty("encrypted", encryptionFlag == 0 ? "false" : "true");
		    			modified = true;
		    		}
		    		if (modified) {
		    			Writer writer = new FileWriter( metaFile );
		    			properties.store( writer, "Meta data for profile: "+ profileName );
						writer.close();
		    		}				
					
				} catch (IOException e) {
					LoggingFW.log(40000, diskUtil, "Unable to read meta file: "+ metaFile.getAbsolutePath()+". "+ e.getMessage());
				}
		    	
		    	// The user's value on the server is the upper limit.
		    	if ( holder.getNumVersionsToKeep() < versionsToKeep) {
		    		versionsToKeep = holder.getNumVersionsToKeep();
		    		if ( versionsToKeep == 0)
		    			LoggingFW.log(30000, this, "Syncrify client wanted to use versioning. However, it is disabled for this user on the server. Versions won't be maintained.");
		    	}
		    	LoggingFW.log( 10000, this, "Backup options: "+ backupOptions);
		    	// Option 1 maps to 2 and option 2 maps to 3; option 1 wins when both are set, and
		    	// the mask stays 0 when neither is.
		    	int optionsAsBitMask = 0;
		    	if ( hasOption(1)) {
		    		optionsAsBitMask = 2;
		    	} else if (hasOption(2)) {
		    		optionsAsBitMask = 3;
		    	}
		    	
		    	ActiveFileHolders.getInstance().startJob( 
		    			jobNumber, backupType, clientVersion, timeZoneId, timeZoneOffset, req.getRemoteAddr(), 
		    			userId, profileName, encryptionFlag, versionsToKeep, diskUsage, holder.getDiskQuotaAsFileSize(), encryptionSettingChanged, statusCode, 
		    			holder.getRequiredBandwidthInKBPS(), optionsAsBitMask, backupOptions);
	            StringResponse response = new StringResponse(jobNumber, 0L);
				
				LicenseChecker license = new LicenseChecker();
				TrialPeriod trialPeriod = new TrialPeriod();
				// When the "cd" setting is empty, the current time in milliseconds is sent as the
				// start date.
				String startDate = AppConfig.getInstance().getStringValue("cd");
				if ( startDate == null || startDate.trim().length() == 0) {
					startDate = ""+System.currentTimeMillis();
				}
				
				int isSaveBackupLogActive = AppConfig.getInstance().getBooleanValue("saveClientBackupLog") ? 1 : 0;
				int isForceClientToUseFolderCacheActive = AppConfig.getInstance().getBooleanValue("forceClientToUseFolderCache") ? 1 : 0;

				String filters = holder.getSelFilterWithGlobalValue(true);
	    		// A blank filter list is sent as one space, so the last field of the reply is
	    		// never empty.
	    		if ( filters.trim().length() == 0)
	    			filters = " ";
	    		
	    		// Reply fields, separated by '|': OK, start date, license status, the user's
	    		// server version limit (not the capped value), build number, the two 0/1 flags and
	    		// the filters.
	    		response.parseFileNumber("OK|"+ startDate + "|"+ license.getStatus() + "|"+ holder.getNumVersionsToKeep() + "|" + VersionManager.getInstance().getBuildNumber()+"|"+ isSaveBackupLogActive +"|"+isForceClientToUseFolderCacheActive+"|"+filters);
				    response.send(out);
				} 
			} else {
				
				StringBuilder builder = new StringBuilder();
				LoginAttemptTracker loginThrottle = LoginAttemptTracker.getInstance();
				// Failed logins go to the same tracker as good ones, and the reply does not tell
				// an unknown user from a wrong password.
				loginThrottle.recordAttempt(req, userId, password, false);
				builder.append("Invalid user id or password specified");
				
				StatusResponse statusResponse = new StatusResponse(0, 0L);
				statusResponse.setStatus(3, builder.toString());
				statusResponse.send(out);
		}	
	}

	private final boolean hasOption(int flag) {
		return isFlagSet(backupOptions, flag);
	}

	/**
	 * Appending the separator keeps a sibling folder such as repo2 from matching a base of repo.
	 * Canonical paths resolve "..", so a name such as ../x.meta falls outside the base.
	 */
	private static boolean isInsideFolder(File base, File file) throws IOException {
		String basePath = base.getCanonicalPath();
		if (!basePath.endsWith(File.separator))
			basePath += File.separator;
		return file.getCanonicalPath().startsWith(basePath);
	}

	/**
	 * The first value to be read is the user ID.
	 */
	@Override
	protected final void readBody(InputStream in) throws VelroniaException, IOException {
		// The stream carries no field names, so these reads must match the order writeBody writes
		// in. A change on one side alone shifts every later field.
		userId = readString(in);
		password = readString(in);
		clientVersion = readString(in);
		timeZoneId = readString(in);
		timeZoneOffset = readInt(in);
		backupType = readInt(in);
		encryptionFlag = readInt(in);
		clientHost = readString(in);
		backupOptions = readString(in);
		profileName = readString(in);
		versionsToKeep = readInt(in);
		if (LoggingFW.isDebugEnabled("InitialJobRequestFromClient"))
			LoggingFW.log(10000, "InitialJobRequestFromClient", "Timezone on server in readData: "+ timeZoneOffset);
	}
	
	@Override
	protected final void setPayload(String payload) {
		// A missing or non-numeric payload falls back to 423, which stays below the 425 threshold
		// that handle uses for holding a job.
		if ( payload != null && payload.length() > 0) {
			try { statusCode = Integer.parseInt(payload); }
			catch (NumberFormatException e) {
				LoggingFW.log( 40000, this, "Future data returned from client, but it is not a valid integer. Data: "+ payload );
				statusCode = 423;
			}
		} else
			statusCode = 423;
	}

	/**
	 * Writes the request fields in the order in which readBody reads them.
	 */
	@Override
	protected final void writeBody(OutputStream out) {
		writeString(out, userId);
		writeString(out, password);
		writeString(out, clientVersion);
		writeString(out, timeZoneId);
		writeInt(out, timeZoneOffset);
		writeInt(out, backupType);
		writeInt(out, encryptionFlag);
		// The host sent is the sender's own local IP address, not the clientHost field.
		String host = RegexUtil.getLocalIpAddress();
		writeString(out, host);
		writeString(out, backupOptions);
		writeString(out, profileName);
		writeInt(out, versionsToKeep);

		if (LoggingFW.isDebugEnabled("InitialJobRequestFromClient"))
			LoggingFW.log(10000, "InitialJobRequestFromClient", "Timezone on client after writing: "+ timeZoneOffset);
	}
}
