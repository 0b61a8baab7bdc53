package com.velronia.syncrify.common;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.util.GenericUtils;
import com.velronia.commons.util.OsDetector;
import com.velronia.commons.util.TokenList;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.xml.XmlConfig;
import app.xml.XmlWriter;
import com.velronia.syncrify.core.xml.XmlNodeHandler;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Backup profile stored as an XML file in the data directory, named profileName plus
 * profileExtension. It also works out when the profile runs next from its schedule settings.
 */
public final class FileSuffixes extends XmlConfig {

	public static final String profileExtension;
	static {
		// Read once when the class loads, so later changes to the system property do not change
		// profile file names.
		profileExtension = System.getProperty("profile.name.ext", ".syncrify");
	}
	/** Suffix of a profile file, and of the file kept beside a profile's folder on the server */
	public static final String PROFILE_SUFFIX = profileExtension;
	public static final String SUFFIX = profileExtension;
	/** Name of the MD5 cache file */
	public static final String md5Cache = profileExtension;
	/** Folder under the user's home that holds the data when no other folder is set */
	public static final String HOME_DIR_NAME = ".syncrify";
	private int backupType;
	private boolean compressFiles;
	private String creator; // username
	private boolean deleteFilesAfterBackup;
	private boolean deleteFromServer;
	private int direction;
	private int emailFlag;
	private String emailRecipients;
	private String encryptionKey;
	private List excludedObjects;
	private List includedObjects;

	private long lastRanAt;
	private String localPath;
	private String password;
	private List plugins = new ArrayList();
	private String profileName; // Internal profile name
	private int schedulerDays; // Bit mask of scheduled days, bit 0=Sunday ... bit 6=Saturday. Only used for daily scheduling.
	/**
	 * For daily runs this is minutes after local midnight, and for interval runs the interval
	 * length: 90 means 01:30, or every 90 minutes.
	 */
	private int schedulerMinutes; // used for DAILY and INTERVAL
	private int schedulingType; // Daily (1), Interval (2); other values are not run by the scheduler
	private boolean sendEmail;
	private String serverUrl;

	private int timeZoneOffset; // Offset from GMT in milliseconds.
	/**
	 * -1 means not yet recorded; saveProfile fills in the local offset on the first save.
	 */
	private int timeZoneOffsetAtCreateTime = -1;
	private boolean useClientCache;
	private String userEmail;
	private boolean useVss;
	private int versionsToKeep;

	/**
	 * A missing file or a failed delete is only logged, and no exception reaches the caller.
	 */
	public static void deleteProfile(String profileName) {
		File dataFolder = new File(DataDirectory.getInstance().getDataDirectory());

		File profileFile = new File(dataFolder, profileName + profileExtension);
		if (profileFile.exists()) {
			boolean success = profileFile.delete();
			if (!success) {
				LoggingFW.log(LoggingFW.WARN, "ClientProfile",
						"Unable to delete profile: " + profileName);
			}
		} else {
			LoggingFW.log(LoggingFW.WARN, "ClientProfile", "Wanted to delete profile: " + profileName + ", but file was not found");
		}
	}

	/**
	 * aProfileName is stored as the internal profile name; setProfileName can change it later.
	 */
	public FileSuffixes(String aProfileName) {
		UserRoleMapping.refresh();
		profileName = aProfileName;
		excludedObjects = new ArrayList();
		includedObjects = new ArrayList();

		// Only the exact value "true", the default, keeps the offset at 0 (GMT). Any other value
		// uses the local offset at construction time.
		if (System.getProperty("timezoneOffset.default.sync", "true").equals("true")) {
			timeZoneOffset = 0;
		} else {
			// Use the offset of the local time zone.
			timeZoneOffset = TimeZone.getDefault().getOffset(System.currentTimeMillis());
		}
	}

	/**
	 * @return The included objects list, which represents the backup profile.
	 */
	public final List getIncludedObjects() {
		return includedObjects;
	}

	/**
	 * @return The last time this profile was run.<br>
	 *         The value is milliseconds since epoch.
	 */
	public final long getLastRanAt() {
		return lastRanAt;
	}

	/**
	 * <p>
	 * Counts the days from the given day of the week until the next scheduled day.
	 * </p>
	 * @param dayOfWeek
	 * @throws InvalidInputException
	 */
	private int calculateDaysToAdd(int dayOfWeek) throws InvalidInputException {
		// Starts at 1 because the first day checked counts as one day away. Example: called with 6
		// (Friday) with only Sunday set, Friday and Saturday fail, step 2 wraps to 1, and the
		// result is 3.
		int daysToAdd = 1;
		int step = 0;
		int wrapOffset = 0; // Day of the week reached after wrapping past Saturday.
		// At most six days are checked, and if none is scheduled the result is 7.
		while (step<6) { // Handles next six days
			if ((dayOfWeek+step) > GregorianCalendar.SATURDAY) { // Past Saturday, continue from Sunday.
				// Counting from 0 makes the first wrapped day 1 (Sunday), so a start value of 8
				// wraps at once.
				wrapOffset++;
				boolean isScheduled = isDayScheduled(wrapOffset);
				if (isScheduled) {
					break;
				}
			} else {
				boolean isScheduled = isDayScheduled(dayOfWeek + step);
				if (isScheduled) {
					break;
				}
			}
			daysToAdd++;
			step++;
		}
		if (daysToAdd > 7) {
			LoggingFW.log(LoggingFW.WARN, this, "Possible bug in calculating daysToAdd. It is " + daysToAdd);
		} 
		return daysToAdd;
	}

	/**
	 * Picks one of the comma separated server URLs, using the index chosen by the {@link ServerSelector}.
	 * @param initialIndex
	 */
	public final String selectServerUrl(int initialIndex) {
		// initialIndex is not used; the index comes only from ServerSelector.
		int index = ServerSelector.getInstance().selectServer(this);

		String serverUrls = serverUrl;
		TokenList serverUrlsTokens = new TokenList(serverUrls, ",");
		// With a single URL the index is ignored. Example: "a, b" with index 1 gives "b".
		if (serverUrlsTokens.size() == 1) {
			return serverUrls.trim();
		} else {
			return serverUrlsTokens.getToken(index).trim();
		}
	}

	/**
	 * @return The internal profile name
	 */
	public final String getProfileName() {
		return profileName;
	}

	/**
	 * Gets the user profile file
	 * 
	 * @return User's profile file in the data directory.
	 */
	private File getProfileFile() {
		// The data directory string is joined without a separator, unlike in deleteProfile, so it
		// must already end with one.
		return new File(DataDirectory.getInstance().getDataDirectory() + profileName + profileExtension);
	}

	public final String readProfileData() {
		String data = "";
		// A read failure is logged and gives an empty string, the same as an empty file.
		try {
			data = GenericUtils.readFile(getProfileFile(), "UTF-8");
		} catch (IOException ex) {
			LoggingFW.log(LoggingFW.ERROR, this, "Unable to read profile data for profile: " + profileName);
		}
		return data;
	}
	
	public final String getServerUrl() {
		return serverUrl;
	}
	
	/**
	 * Milliseconds until the next run, negative when the run is overdue. The argument is replaced
	 * by the stored last-run time, and a stored 0 falls back to the last sync time from
	 * UserRoleMapping.
	 */
	public final long getMillisUntilNextRun(long lastRanAt) {
		// Negative sentinel values mark profiles that are not scheduled by time.
		if (schedulingType == 0) return -9223372036854775708L;
		if (schedulingType == 3) return -9223372036854775707L;
		lastRanAt = getLastRanAt();
		if (lastRanAt == 0) {
			UserRoleMapping.refresh();
			lastRanAt = UserRoleMapping.getLastSyncTime();
		}
		// Example: a 90-minute interval after a run at T gives T + 5,400,000 minus now. The
		// multiplication is done in long, so large minute counts do not overflow int.
		if (schedulingType == 2) {
			if (lastRanAt == 0) {
				UserRoleMapping.refresh();
				lastRanAt = UserRoleMapping.getLastSyncTime();
				return (lastRanAt + ((long) schedulerMinutes) * 60000L) - System.currentTimeMillis();
			} else {
				return (lastRanAt + ((long) schedulerMinutes) * 60000L) - System.currentTimeMillis();
			}
		}
		if (schedulingType == 1) {
			return getMillisUntilDailyRun(lastRanAt);
		} else {
			// Reached for any scheduling type other than 0 to 3.
			return -9223372036854775705L;
		}
	}
	

	/**
	 * @param lastRanAt
	 */
	private long getMillisUntilDailyRun(long lastRanAt) {
		// With no day selected this returns the same value as scheduling type 3.
		if (schedulerDays == 0) return -9223372036854775707L;
		if (lastRanAt == 0) 	lastRanAt = getLastRanAt();
		// Example: 120 minutes gives 7,200,000 ms, which is 02:00 after todayStartMillis.
		long millisAtScheduledRun = schedulerMinutes * 60000L;
		// todayStartMillis is milliseconds since epoch at 12:00AM on today
		long todayStartMillis = GenericUtils.getTodayStartMillis();
		GregorianCalendar gc = new GregorianCalendar();
		int dayOfWeek = gc.get(GregorianCalendar.DAY_OF_WEEK); // 1=Sunday, 2=Monday, ... 7=Saturday.
		try {
			// A run finished after today's slot means today is done, so the search starts at
			// tomorrow. dayOfWeek + 1 can be 8, which calculateDaysToAdd wraps to Sunday. Example:
			// a Monday 02:00 slot, a run at 02:05, and Tuesday set give 1 day.
			if (lastRanAt > (todayStartMillis + millisAtScheduledRun)) {
				// If last run was completed after today's scheduled run, then
				// figure out when the next schedule run is and add that
				// amount of time.
				int daysToAdd = calculateDaysToAdd(dayOfWeek + 1);
				return (todayStartMillis + (millisAtScheduledRun + (daysToAdd * 24L * 60L * 60L * 1000L))) - System.currentTimeMillis();
			} else {
				int daysToAdd = 0;
				// When today is scheduled and no run has finished after the slot, the result turns
				// negative once the slot has passed, so the run counts as overdue.
				if (isDayScheduled(dayOfWeek)) {
					daysToAdd = 0;
				} else {
					daysToAdd = calculateDaysToAdd(dayOfWeek + 1);
				}
				return (todayStartMillis + (millisAtScheduledRun) + (daysToAdd * 86400000L)) - System.currentTimeMillis();
			}
		} catch (InvalidInputException e) {
			// Thrown by isDayBitSet when the type is not daily, and mapped to its own negative
			// value.
			LoggingFW.log(LoggingFW.ERROR, this, e.getMessage());
			return -9223372036854775706L;
		}
	}

	public final String getUserEmail() {
		return userEmail;
	}

	/**
	 * Day selected for scheduling in the {@link #schedulerDays}
	 * @param day 1-7<br>
	 *            1=Sunday, 7=Saturday<br>
	 *            This is how java.util.Calendar.get(Calendar.DAY_OF_WEEK) returns.
	 * @throws InvalidInputException
	 */
	private boolean isDayScheduled(int day) throws InvalidInputException {
		// Days:
		// 1=Sunday, 2=Monday,... 7=Saturday
		if (day == GregorianCalendar.SUNDAY) {
			// Day d maps to bit d-1: Monday and Wednesday together are 0x002 | 0x008 = 10. Values
			// outside 1 to 7 return false without the scheduling-type check.
			return isDayBitSet(0x001);
		} else if (day == GregorianCalendar.MONDAY) {
			return isDayBitSet(0x002);
		} else if (day == GregorianCalendar.TUESDAY) {
			return isDayBitSet(0x004);
		} else if (day == GregorianCalendar.WEDNESDAY) {
			return isDayBitSet(0x008);
		} else if (day == GregorianCalendar.THURSDAY) {
			return isDayBitSet(0x010);
		} else if (day == GregorianCalendar.FRIDAY) {
			return isDayBitSet(0x020);
		} else if (day == GregorianCalendar.SATURDAY) {
			return isDayBitSet(0x040);
		}
		return false;
	}

	/**
	 * @param check What is checked
	 * @throws InvalidInputException
	 */
	private boolean isDayBitSet(int check) throws InvalidInputException {
		// This check throws for every other scheduling type, so callers may only ask while
		// schedulingType is 1.
		if (schedulingType != 1) {
			throw new InvalidInputException("Scheduling type is not set to DAILY.");
		}
		// True only if all bits of check are set in schedulerDays.
        if ((schedulerDays & check) == check) {
        	return true;
        } else {
        	return false;
        }
	}

	/**
	 * Drops exclusions that do not start with any included path. The test is a plain string
	 * prefix, so "/data2/x" is kept under an included "/data". With no included entries every
	 * exclusion is removed.
	 */
	private void pruneExcludedObjects() {
		// Walks backwards so that removing index i does not shift entries still to be checked.
		for (int i = excludedObjects.size() - 1; i >= 0; i--) {
			String entryToValidate = (String) excludedObjects.get(i);
			boolean startsWithAnotherEntry = false;
			for (int j = 0; j < includedObjects.size(); j++) {
				// Walk through included entries and see if there are any entries that match with any of the
				// included ones. Only if the included folder contains the excluded file, it is relevant.
				if (entryToValidate.startsWith(((FolderProfileEntry) includedObjects.get(j)).getPath())) {
					startsWithAnotherEntry = true;
				}
			}
			if (!startsWithAnotherEntry) {
				excludedObjects.remove(i);
			}
		}
	}

	/**
	 * @param rootElement
	 */
	private void appendPlugins(Node rootElement) {
		Element backupProfilePlugins = document.createElement("plugins");
		backupProfilePlugins.appendChild(extraPadding(4));
		for (int i = 0; i < plugins.size(); i++) {
			Element pluginElement = document.createElement("plugin");
			setAttributeValue(pluginElement, "pid", ((XmlNodeHandler) plugins.get(i)).getPriority() + "");
			Element pluginNameElement = document.createElement(((XmlNodeHandler) plugins.get(i)).getName());

			((XmlNodeHandler) plugins.get(i)).matches(document, pluginNameElement);

			pluginElement.appendChild(extraPadding(5));
			pluginElement.appendChild(pluginNameElement);
			pluginElement.appendChild(extraPadding(4));
			backupProfilePlugins.appendChild(pluginElement);
			backupProfilePlugins.appendChild(extraPadding(3));
		}
		rootElement.appendChild(extraPadding(3));
		rootElement.appendChild(backupProfilePlugins);
	}

	/**
	 * Rebuilds the whole document from the fields and writes it to the profile file. Side effects:
	 * exclusions outside the included paths are dropped, and creator and
	 * timeZoneOffsetAtCreateTime may be filled in.
	 */
	public final void saveProfile(boolean askServerForExtendedInformation) {
		String profileFileName = getProfileFile().getAbsolutePath();
		LoggingFW.log(LoggingFW.DEBUG, "ClientProfile", "About to a save user config file. File name is " + profileFileName);
		document = createNewDocument();
		Element backupProfileElement = document.createElement("BackupProfile");
		document.appendChild(backupProfileElement);

		Element profileNameElement = document.createElement("profileName");
		profileNameElement.appendChild(document.createTextNode(profileName));
		backupProfileElement.appendChild(extraPadding(3));
		backupProfileElement.appendChild(profileNameElement);

		Element localPathElement = document.createElement("localPath");
		localPathElement.appendChild(document.createTextNode(localPath));
		backupProfileElement.appendChild(extraPadding(3));
		backupProfileElement.appendChild(localPathElement);

		Element serverUrlElement = document.createElement("serverUrl");
		serverUrlElement.appendChild(document.createTextNode(serverUrl));
		backupProfileElement.appendChild(extraPadding(3));
		backupProfileElement.appendChild(serverUrlElement);

		Element userEmailElement = document.createElement("userEmail");
		userEmailElement.appendChild(document.createTextNode(userEmail));
		backupProfileElement.appendChild(extraPadding(3));
		backupProfileElement.appendChild(userEmailElement);

		// Display empty value as opposed to null if not value has been entered.
		Node passwordElement = document.createElement("password");
		if (password == null || password.length() == 0) {
			passwordElement.appendChild(document.createTextNode(""));
		} else {
			passwordElement.appendChild(document.createTextNode(GenericUtils.padWithRandomChars(password, 8)));
		}
		backupProfileElement.appendChild(extraPadding(3));
		backupProfileElement.appendChild(passwordElement);

		// Display empty value as opposed to null if not value has been entered.
		Node encryptionKeyElement = document.createElement("encryptionKey");
		// Unlike the password, a key made only of whitespace counts as empty.
		if (encryptionKey == null || encryptionKey.trim().length() == 0) {
			encryptionKeyElement.appendChild(document.createTextNode(""));
		} else {
			// Keys marked with "Hidden " are stored as they are.
			if (encryptionKey.startsWith("Hidden ")) {
				encryptionKeyElement.appendChild(document.createTextNode(encryptionKey));
			} else {
				encryptionKeyElement.appendChild(document.createTextNode(GenericUtils.padWithRandomChars(encryptionKey, 16)));
			}
		}
		backupProfileElement.appendChild(extraPadding(3));
		backupProfileElement.appendChild(encryptionKeyElement);

		Element sendEmailElement = document.createElement("sendEmail");
		sendEmailElement.appendChild(document.createTextNode(sendEmail + ""));
		backupProfileElement.appendChild(extraPadding(3));
		backupProfileElement.appendChild(sendEmailElement);

		// Add compress files to profiles
		Element compressFilesElement = document.createElement("compressFiles");
		compressFilesElement.appendChild(document.createTextNode(compressFiles + ""));
		backupProfileElement.appendChild(extraPadding(3));
		backupProfileElement.appendChild(compressFilesElement);

		// Add delete from server and keep previous versions to profiles
		Element deleteFromServerElement = document.createElement("deleteFromServer");
		deleteFromServerElement.appendChild(document.createTextNode(deleteFromServer + ""));
		backupProfileElement.appendChild(extraPadding(3));
		backupProfileElement.appendChild(deleteFromServerElement);
		
		Element versionsToKeepElement = document.createElement("versionsToKeep");
		versionsToKeepElement.appendChild(document.createTextNode(versionsToKeep + ""));
		backupProfileElement.appendChild(extraPadding(3));
		backupProfileElement.appendChild(versionsToKeepElement);

		// Add option to delete original files after a backup
		Element deleteFilesAfterBackupEl = document.createElement("deleteFilesAfterBackup");
		deleteFilesAfterBackupEl.appendChild(document.createTextNode(deleteFilesAfterBackup + ""));
		backupProfileElement.appendChild(extraPadding(3));
		backupProfileElement.appendChild(deleteFilesAfterBackupEl);

		// Add direction of sync to profiles
		Element directionEl = document.createElement("direction");
		directionEl.appendChild(document.createTextNode(direction + ""));
		backupProfileElement.appendChild(extraPadding(3));
		backupProfileElement.appendChild(directionEl);

		// add list of email recipients to profile
		Element emailRecipientsElement = document.createElement("emailRecipients");
		emailRecipientsElement.appendChild(document.createTextNode(emailRecipients));
		backupProfileElement.appendChild(extraPadding(3));
		backupProfileElement.appendChild(emailRecipientsElement);

		Element timeZoneOffsetElement = document.createElement("timeZoneOffset");
		timeZoneOffsetElement.appendChild(document.createTextNode(timeZoneOffset + ""));
		backupProfileElement.appendChild(extraPadding(3));
		backupProfileElement.appendChild(timeZoneOffsetElement);

		// Record the local offset the first time the profile is saved.
		if (timeZoneOffsetAtCreateTime == -1) {
			// Set before its element is written, so the first save already carries the value.
			timeZoneOffsetAtCreateTime = TimeZone.getDefault().getOffset(System.currentTimeMillis());
		}

		Element timeZoneOffsetAtCreateTimeElement = document.createElement("timeZoneOffsetAtCreateTime");
		timeZoneOffsetAtCreateTimeElement.appendChild(document.createTextNode(timeZoneOffsetAtCreateTime + ""));
		backupProfileElement.appendChild(extraPadding(3));
		backupProfileElement.appendChild(timeZoneOffsetAtCreateTimeElement);

		Element backupTypeElement = document.createElement("backupType");
		backupTypeElement.appendChild(document.createTextNode(backupType + ""));
		backupProfileElement.appendChild(extraPadding(3));
		backupProfileElement.appendChild(backupTypeElement);

		Element emailFlagElement = document.createElement("emailFlag");
		emailFlagElement.appendChild(document.createTextNode(emailFlag + ""));
		backupProfileElement.appendChild(extraPadding(3));
		backupProfileElement.appendChild(emailFlagElement);

		Element useClientCacheElement = document.createElement("useClientCache");
		useClientCacheElement.appendChild(document.createTextNode(useClientCache + ""));
		backupProfileElement.appendChild(extraPadding(3));
		backupProfileElement.appendChild(useClientCacheElement);
		
		Element creatorElement = document.createElement("creator");
		String temp = "";
		// A blank creator is replaced by the OS user name and remembered. When running as SYSTEM
		// on Windows an empty value is written and the field stays blank, so a later save under
		// another account fills it in.
		if (creator != null && creator.trim().length() != 0) {
			temp = creator;
		} else {
			String osUserName = System.getProperty("user.name");
			if (OsDetector.isWindows() && osUserName.equalsIgnoreCase("system")) {
				temp = "";
			} else {
				temp = creator = osUserName;
			}
		}
		creatorElement.appendChild(document.createTextNode(temp));
		backupProfileElement.appendChild(extraPadding(3));
		backupProfileElement.appendChild(creatorElement);

		Element schedulingTypeElement = document.createElement("schedulingType");
		schedulingTypeElement.appendChild(document.createTextNode(schedulingType + ""));
		backupProfileElement.appendChild(extraPadding(3));
		backupProfileElement.appendChild(schedulingTypeElement);

		// schedulerDays is written only for daily scheduling, schedulerMinutes for daily and
		// interval, and useVss only on Windows.
		if (schedulingType == 1) {
			Element schedulerDaysElement = document.createElement("schedulerDays");
			schedulerDaysElement.appendChild(document.createTextNode(schedulerDays+ ""));
			backupProfileElement.appendChild(extraPadding(3));
			backupProfileElement.appendChild(schedulerDaysElement);
		}
		
		if ((schedulingType == 1) || (schedulingType == 2)) {
			Element schedulerMinutesElement = document.createElement("schedulerMinutes");
			schedulerMinutesElement.appendChild(document.createTextNode(schedulerMinutes + ""));
			backupProfileElement.appendChild(extraPadding(3));
			backupProfileElement.appendChild(schedulerMinutesElement);
		}
		
		if (OsDetector.isWindows()) {
			Element useVssElement = document.createElement("useVss");
			useVssElement.appendChild(document.createTextNode(useVss + ""));
			backupProfileElement.appendChild(extraPadding(3));
			backupProfileElement.appendChild(useVssElement);
		}

		Element lastRanAtElement = document.createElement("lastRanAt");
		lastRanAtElement.appendChild(document.createTextNode(lastRanAt + ""));
		backupProfileElement.appendChild(extraPadding(3));
		backupProfileElement.appendChild(lastRanAtElement);

		Element includedObjectsElement = document.createElement("includedObjects");
		includedObjectsElement.appendChild(extraPadding(4));
		for (int i = 0; i < includedObjects.size(); i++) {
			String fileName = ((FolderProfileEntry) includedObjects.get(i)).getPath();
			LoggingFW.log(LoggingFW.DEBUG, this, "Adding included file: " + fileName);
			Element folderElement = document.createElement("includedObject");
			folderElement.appendChild(document.createTextNode(((FolderProfileEntry) includedObjects.get(i)).getPath()));
			folderElement.setAttribute("serverPath", ((FolderProfileEntry) includedObjects.get(i)).getServerPath());
			folderElement.setAttribute("selectionFilter", ((FolderProfileEntry) includedObjects.get(i)).getSelectionFilter());
			includedObjectsElement.appendChild(folderElement);
			// The last entry is followed by level-3 padding, the depth of the enclosing element,
			// instead of 4.
			includedObjectsElement.appendChild(extraPadding(i == (includedObjects.size() - 1) ? 3 : 4 ));
		}
		backupProfileElement.appendChild(extraPadding(3));
		backupProfileElement.appendChild(includedObjectsElement);

		// Prunes the field itself, not only the output, so dropped exclusions are gone from memory
		// as well.
		pruneExcludedObjects();
		Element excludedObjectsElement = document.createElement("excludedObjects");
		excludedObjectsElement.appendChild(extraPadding(4));
		for (int i = 0; i < excludedObjects.size(); i++) {
			Element excludedelement = document.createElement("excludedObject");
			LoggingFW.log(LoggingFW.DEBUG, this, "Adding excluded file: " + (String) excludedObjects.get(i));
			excludedelement.appendChild(document.createTextNode((String) excludedObjects.get(i)));
			excludedObjectsElement.appendChild(excludedelement);
			excludedObjectsElement.appendChild(extraPadding(i == (excludedObjects.size() - 1) ? 3 : 4));
		}
		backupProfileElement.appendChild(extraPadding(3));
		backupProfileElement.appendChild(excludedObjectsElement);

		appendPlugins(backupProfileElement);

		backupProfileElement.appendChild(extraPadding(0));

		// Save with the profile encoding, UTF-8 unless configured otherwise.
		String prevEncoding = XmlWriter.getEncoding();
		XmlWriter.setEncoding(System.getProperty("profile.encoding", "UTF-8"));
		// A failed save is written to a ".saved_attempt" file beside the profile. The result of
		// that attempt is not checked, and makeAccessible runs either way.
		boolean success = saveDocumentWithBackup(profileFileName, true);
		if (!success) {
			saveDocumentWithBackup(profileFileName + ".saved_attempt", true);
		}
		DataDirectory.getInstance().makeAccessible(new File(profileFileName));

		// The writer encoding is set to "DEFAULT" only when an encoding was set before the save;
		// otherwise the profile encoding stays in effect.
		if (prevEncoding != null && prevEncoding.length() > 0) {
			XmlWriter.setEncoding("DEFAULT");
		}
	}

	public final void setProfileName(String profileName) {
		this.profileName = profileName;
	}
}
