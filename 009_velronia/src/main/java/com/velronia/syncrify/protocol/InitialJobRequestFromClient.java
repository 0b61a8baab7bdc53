package com.velronia.syncrify.protocol;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.GenericUtils;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.util.LoginAttemptTracker;
import com.velronia.sradef.util.VersionManager;
import com.velronia.syncrify.cache.DiskUsageCalculator;
import com.velronia.syncrify.cache.DiskUsageStats;
import com.velronia.syncrify.cache.EmailAlerter;
import com.velronia.syncrify.cache.JobDataHolder;
import com.velronia.syncrify.cache.JobRegistry;
import com.velronia.syncrify.cache.JobTerminationManager;
import com.velronia.syncrify.cache.LicenseChecker;
import com.velronia.syncrify.cache.ProfileReadOnlyFlag;
import com.velronia.syncrify.cache.TimestampGuard;
import com.velronia.syncrify.common.ClientProfile;
import com.velronia.syncrify.dr.DrBackupManager;
import com.velronia.syncrify.users.DefaultUserHolder;
import com.velronia.syncrify.users.UserManager;
import com.velronia.syncrify.users.UserManagerFactory;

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
 * This class represents the first leg of protocols that the client application
 * initiates with the server.
 * 
 */
public final class InitialJobRequestFromClient extends ProtocolMessage {

	/*
	 * Integer available range: -2147483648 to +2147483647
	 */
	private final static int	lowerLimit	= 200;
	private final static int	upperLimit	= 40000;

	private static int			jobCounter	= GenericUtils.randomInt(lowerLimit, upperLimit);

	private static String		jobCounterLock;

	private String				fileSeparator;
	private String				timeZoneId;
	private int					timeZoneOffset;
	private String				userId;												// user
																					// id
	private int					totalTopLevelFolders;
	private String				clientHostName;
	private String				password;												// password
	private int					encryptionKeyHash;
	private String				profile;
	private int					versionsToKeep;
	private int					clientBuild;

	// Backup Options
	private String				backupOptions	= "0000000000000000";

	static {
		jobCounterLock = "mutex";
	}

	/**
	 * Constructor
	 */
	public InitialJobRequestFromClient() {

		this.fileSeparator = GenericUtils.FILE_SEPARATOR;
		this.timeZoneOffset = TimeZone.getDefault().getOffset(System.currentTimeMillis());

		if (LoggingFW.isDebugEnabled("InitialJobRequestFromClient")) {
			LoggingFW.log(LoggingFW.DEBUG, "InitialJobRequestFromClient", "Timezone in InitialJobRequestFromClient's constructor: " + this.timeZoneOffset);
		}

		this.timeZoneId = TimeZone.getDefault().getID();
	}

	/**
	 * Computes and returns disk usage for this user. If quota is enabled and if
	 * it is exceeded, an exception is thrown.
	 * 
	 * @param userHolder
	 *            User's data
	 * @return Usage in bytes
	 * @throws VelroniaException
	 *             Indicating that quota is exceeded
	 */
	private long checkDiskQuota(final DefaultUserHolder userHolder) throws VelroniaException {

		long size = new DiskUsageCalculator().computeDiskUsage(userHolder);

		// Verify quota
		if (userHolder.getDiskQuotaAsFileSize() > 0 && userHolder.getDiskQuotaAsFileSize() < size) {
			throw new VelroniaException(getQuotaMessage(), 2);
		}

		return size;
	}

	/**
	 * Returns the client's build number as extra info
	 */
	@Override
	protected final String getExtraInfo() {
		return clientBuild + "";
	}

	/**
	 * Returns the operation code
	 */
	@Override
	public final int getOperationCode() {
		return 11;
	}

	/**
	 * Throws an exception if this method is called because it does not send
	 * partial response to the client
	 */
	@Override
	public final void writeStatus(OutputStream out, int pStatus, String pMessage) {
		throw new RuntimeException("This class does not expect partial data");
	}

	/**
	 * Processes a client's initialization request. This method extracts
	 * necessary information from request data, validates the request and inits
	 * processing.
	 */
	@Override
	public final void process(HttpServletRequest request, InputStream data, OutputStream out) throws IOException {

		UserManager um = UserManagerFactory.getInstance().createUserManager();
		if (um == null) {
			LoggingFW.log(LoggingFW.ERROR, this, "User manager is NULL. Inside InitialJobRequestFromClient.");
		}

		DefaultUserHolder userHolder = um.fetchUserHolder(this.userId, this.password);

		if ((userHolder == null) || !um.isUserValid(userId, password, request.getRemoteAddr())) {
			// Collect login failure information
			LoginAttemptTracker.getInstance().recordAttempt(request, userId, password, false);
			ErrorResponse response = new ErrorResponse(0, 0L);
			response.setCodeAndMessage(3, "Invalid user id or password specified");
			response.send(out);
			return;
		}

		if (this.clientBuild > VersionManager.getInstance().getBuildNumber()) {
			StringBuffer mssg = new StringBuffer();
			mssg.append("A newer build of the client is attempting to run a backup with an older server. Consider upgrading the server to avoid errors. ");
			mssg.append(GenericUtils.LINE_SEPARATOR).append("\tDetails: ");
			mssg.append(GenericUtils.LINE_SEPARATOR).append("\t--------");
			mssg.append(GenericUtils.LINE_SEPARATOR).append("\tClient IP: ").append(request.getRemoteAddr());
			mssg.append(GenericUtils.LINE_SEPARATOR).append("\tUser ID: ").append(this.userId);
			mssg.append(GenericUtils.LINE_SEPARATOR).append("\tProfile: ").append(profile);
			mssg.append(GenericUtils.LINE_SEPARATOR).append("\tClient's Build: ").append(this.clientBuild);
			mssg.append(GenericUtils.LINE_SEPARATOR).append("\tServer's Build: ").append(VersionManager.getInstance().getBuildNumber());
			LoggingFW.log(LoggingFW.WARN, this, mssg.toString());
		}

		boolean ignoreDrMode = this.hasOption(3);

		if (!ignoreDrMode) {
			DrBackupManager.getInstance();
			if (DrBackupManager.getDrType() == 1) {
				ErrorResponse err = new ErrorResponse(0, 0L);
				err.setCodeAndMessage(3, "Cannot run a backup when DR-role is set to backup in Syncrify server");
				err.send(out);
				return;
			}
		}

		// Check to see if profile is in read-only mode
		boolean isReadOnly = new ProfileReadOnlyFlag(userHolder, this.profile).isReadOnlyFor(request);
		if (isReadOnly && !ignoreDrMode) {
			if (clientBuild >= 740) {
				ErrorResponse err = new ErrorResponse(0, 0L);
				err.setCodeAndMessage(3, "Profile is set to read-only mode");
				err.send(out);
				return;
			}
		}

		// Put the client on hold if another client is running a job for this
		// profile
		JobDataHolder holder = JobRegistry.getInstance().findJob(userId, this.profile);

		LoggingFW.log(LoggingFW.DEBUG, this, "Backup option: " + this.backupOptions);

		if (clientBuild >= 425) {
			if (holder != null && holder.getClientIp() != null && !holder.getClientIp().equals(request.getRemoteAddr())) {
				if (!holder.isIdle() && !ignoreDrMode) {
					LoggingFW.log(LoggingFW.INFO, this, "Putting client from " + request.getRemoteAddr() + " on hold. Another job is running from "
							+ holder.getClientIp());
					AsyncPollingResponse response = new AsyncPollingResponse(0, 0L);
					response.setProtocol(11);
					response.setFileName("Job put on hold. Another backup is being run from " + holder.getClientIp());
					response.resetDone(false);
					response.send(out);
					return;
				}
			}
		}

		// Collect successful login information
		LoginAttemptTracker.getInstance().recordAttempt(request, this.userId, this.password, true);

		long size = -1;
		try {
			LoggingFW.log(LoggingFW.DEBUG, "InitialJobRequestFromClient", "Checking diskspace for: " + userHolder.getFullRepositoryPath().getAbsolutePath());
			checkDiskSpace(userHolder.getFullRepositoryPath(), false);

			LoggingFW.log(LoggingFW.DEBUG, "InitialJobRequestFromClient", "Checking disk quota");
			size = checkDiskQuota(userHolder);
		}
		catch (VelroniaException e) {
			ErrorResponse err = new ErrorResponse(0, 0L);
			err.setCodeAndMessage(3, e.getMessage());
			err.send(out);
			// If an email needs to be sent because usage has exceeded quota
			if (e.getCode() == 2) {
				EmailAlerter.getInstance().sendQuotaWarning(userId);
			}
			return;
		}

		allocateJobNumber();

		DiskUsageStats meta = null;
		long diskSize = 0;
		DiskUsageCalculator du = new DiskUsageCalculator();
		meta = du.readMetaFile(userHolder, profile);

		/*
		 * If no meta data is available, fill it with defaults.
		 */
		if (meta == null) {
			meta = new DiskUsageStats();
			meta.setDiskSize(diskSize);
			meta.setEncrypted(false);
			meta.setLastAccess(System.currentTimeMillis());
			meta.setLoaded(true);
			LoggingFW.log(LoggingFW.DEBUG, "InitialJobRequestFromClient", "Meta holder was null. Created a new one.");
		}

		boolean forceBackup = meta.isEncrypted() && encryptionKeyHash == 0
				|| !meta.isEncrypted() && encryptionKeyHash > 0; // true, if
																												// server
																												// and
																												// client
																												// encryption
																												// mode
																												// do
																												// not
																												// match

		String pr = profile;
		int p_encryptionMode = encryptionKeyHash;
		final String fileName = pr;
		File metaFilePath = userHolder.getFullRepositoryPath();
		if (!metaFilePath.exists()) {
			metaFilePath.mkdirs();
		}
		File metaFile = new File(metaFilePath, fileName + ".meta");
		Properties meta_p = new Properties();
		boolean doSave = false;
		try {
			if (!isInsideFolder(metaFilePath, metaFile)) {
				throw new IOException("Profile name resolves to a location outside the repository folder");
			}
			if (metaFile.exists()) {
				Reader r = new FileReader(metaFile);
				meta_p.load(r);
				r.close();

				boolean encrypted = meta_p.getProperty("encrypted", "false").equals("true");
				if (encrypted && p_encryptionMode == 0) { // Downgrade
					meta_p.setProperty("encrypted", "false");
					doSave = true;
				}
				else if (!encrypted && p_encryptionMode != 0) { // Upgrade
					meta_p.setProperty("encrypted", "true");
					doSave = true;
				}
			}
			else { // If meta data does not exist, things should be saved
				meta_p.setProperty("encrypted", p_encryptionMode == 0 ? "false" : "true");
				doSave = true;
			}
			if (doSave) {
				Writer w = new FileWriter(metaFile);
				meta_p.store(w, "Meta data for profile: " + fileName);
				w.close();
			}
		}
		catch (IOException e) {
			LoggingFW.log(LoggingFW.ERROR, du, "Unable to read meta file: " + metaFile.getAbsolutePath() + ". " + e.getMessage());
		}

		if (userHolder.getNumVersionsToKeep() < versionsToKeep) {
			versionsToKeep = userHolder.getNumVersionsToKeep();

			/*
			 * If versions are not enabled at all, make a note of it and forget
			 * it.
			 */
			if (versionsToKeep == 0) {
				LoggingFW.log(LoggingFW.WARN, this,
						"Syncrify client wanted to use versioning. However, it is disabled for this user on the server. Versions won't be maintained.");
			}
		}

		LoggingFW.log(LoggingFW.DEBUG, "InitialJobRequestFromClient", "Backup options: " + this.backupOptions);

		int transferMode = 0;

		// Transfer mode from the backup options
		if (this.hasOption(1)) {
			transferMode = 2;
		}
		else {
			if (this.hasOption(2)) {
				transferMode = 3;
			}
		}

		JobDataHolder clientHolder = JobRegistry.getInstance().startJob(
						this.jobNumber, this.totalTopLevelFolders, this.fileSeparator, this.timeZoneId, this.timeZoneOffset, request.getRemoteAddr(), this.userId, this.profile,
						clientHostName, this.encryptionKeyHash, versionsToKeep, size, userHolder.getDiskQuotaAsFileSize(), forceBackup, this.clientBuild, userHolder
										.getRequiredBandwidthInKBPS(), transferMode, this.backupOptions);

		// Progress mode is supported from build 779
		if (this.clientBuild >= 779) {
			clientHolder.setProgressMode(this.hasOption(6) ? 1 : 0);
		}
		else {
			clientHolder.setProgressMode(-1);
		}

		// Cap the versions to keep at the global maximum, if one is configured
		int globalMaxVersions = AppConfig.getInstance().getIntValue("globalMaxVersions", -1);
		if (globalMaxVersions >= 0) {
			if (userHolder.getNumVersionsToKeep() > globalMaxVersions) {
				userHolder.setNumVersionsToKeep(globalMaxVersions);
			}
		}

		StringResponse response = new StringResponse(this.jobNumber, 0L);
		LicenseChecker licenseChecker = new LicenseChecker();
		new TimestampGuard();
		
		String devMode = AppConfig.getInstance().getStringValue("cd");
		if (devMode == null || devMode.trim().length() == 0) {
			devMode = System.currentTimeMillis() + "";
		}

		int saveClientLog = AppConfig.getInstance().getBooleanValue("saveClientBackupLog") ? 1 : 0;
		int forceFolderCache = AppConfig.getInstance().getBooleanValue("forceClientToUseFolderCache") ? 1 : 0;
		String cliniasData = userHolder.getSelFilterWithGlobalValue(true);
		if (cliniasData.trim().length() == 0) {
			cliniasData = " ";
		}

		JobTerminationManager.getInstance();
		int terminate = JobTerminationManager.getTerminationTime(userHolder, profile);
		// Single thread command
		int singleThread = JobRegistry.getInstance().getJobs() != null
				&& JobRegistry.getInstance().getJobs().size() >= AppConfig.getInstance().getIntValue(
						"SingleThreadForceThreshold", 10) ? 1 : 0;

		response.setMessage(
				"OK|" + devMode + "|" + licenseChecker.getStatus() + "|" + userHolder.getNumVersionsToKeep() + '|' + VersionManager.getInstance().getBuildNumber() + '|' + 
				saveClientLog + '|' + forceFolderCache + "|" + cliniasData + '|' + terminate + '|' + singleThread);
		response.send(out);

	}

	/**
	 * Allocates a new job number. Job numbers are used to uniquely identify
	 * multiple simultaneous jobs on the server within the same JVM instance.
	 * This number is generated by simply incrementing the last counter.
	 */
	private void allocateJobNumber() {

		// The loop below ensures that no two backup jobs use the same number.
		// It makes up to 500 attempts to find an available number.
		for (int i = 0; i < 500; i++) {
			synchronized (jobCounterLock) {
				jobCounter++;
				jobNumber = jobCounter;
			}

			if (JobRegistry.getInstance().getJobIfNotExpired(jobNumber) == null) {
				return;
			}

			// Try another time, looking for available job numbers.
			LoggingFW.log(LoggingFW.ERROR, this, "Job number: " + jobNumber + " already exists. Will increase the number until an unused number is found.");
			allocateJobNumber();
		}
	}

	private boolean hasOption(final int bitIndex) {
		return isFlagSet(this.backupOptions, bitIndex);
	}

	private static boolean isInsideFolder(final File base, final File candidate) throws IOException {
		String basePath = base.getCanonicalPath();
		if (!basePath.endsWith(File.separator)) {
			basePath = basePath + File.separator;
		}
		return candidate.getCanonicalPath().startsWith(basePath);
	}

	/**
	 * Reads client initialization request payload from data.
	 * 
	 * @param data
	 *            Data from the client
	 */
	@Override
	protected final void readPayload(InputStream data) throws VelroniaException, IOException {

		// Always read in the following order.
		this.userId = readString(data, 1024 * 1024);
		this.password = readString(data, 1024 * 1024);
		this.fileSeparator = readString(data, 1024 * 1024);
		this.timeZoneId = readString(data, 1024 * 1024);
		this.timeZoneOffset = readInt(data);
		this.totalTopLevelFolders = readInt(data);
		this.encryptionKeyHash = readInt(data);
		this.clientHostName = readString(data, 1024 * 1024);
		this.backupOptions = readString(data, 1024 * 1024);

		// This is a profile name
		this.profile = readString(data, 1024 * 1024);
		this.versionsToKeep = readInt(data);

		if (LoggingFW.isDebugEnabled("InitialJobRequestFromClient")) {
			LoggingFW.log(LoggingFW.DEBUG, "InitialJobRequestFromClient", "Timezone on server in readData: " + this.timeZoneOffset);
		}
	}

	/**
	 * Sets the client's build number from the extra data sent by the peer
	 * 
	 * @param pData
	 *            The extra data send by the peer
	 */
	@Override
	protected final void setPayload(String pData) {

		if (pData != null && pData.length() > 0) {
			try {
				clientBuild = Integer.parseInt(pData);
				return;
			}
			catch (NumberFormatException e) {
				LoggingFW.log(LoggingFW.ERROR, this, "Future data returned from client, but it is not a valid integer. Data: " + pData);
			}

		}

		/*
		 * If client build number is unavailable, assume build 423.
		 */
		clientBuild = 423;
	}

	/**
	 * Writes protocol initialization request payload
	 * 
	 * @param duplex
	 *            The output stream to write initialization request to
	 */
	@Override
	protected final void writePayload(OutputStream duplex) throws IOException {

		// Always write in the following order.
		writeString(duplex, this.userId);
		writeString(duplex, this.password);
		writeString(duplex, this.fileSeparator);
		writeString(duplex, this.timeZoneId);
		writeInt(duplex, this.timeZoneOffset);
		writeInt(duplex, this.totalTopLevelFolders);
		writeInt(duplex, this.encryptionKeyHash);
		writeString(duplex, ClientProfile.getInstance().getHostName());
		writeString(duplex, this.backupOptions);

		// This is a profile name
		writeString(duplex, this.profile);
		writeInt(duplex, this.versionsToKeep);

		// The build number is not written here; it is sent as extra info

		if (LoggingFW.isDebugEnabled("InitialJobRequestFromClient")) {
			LoggingFW.log(LoggingFW.DEBUG, "InitialJobRequestFromClient", "Timezone on client after writing: " + this.timeZoneOffset);
		}

	}
}
