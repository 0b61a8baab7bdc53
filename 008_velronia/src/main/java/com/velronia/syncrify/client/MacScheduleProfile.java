package com.velronia.syncrify.client;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import com.velronia.archive.CommonUtils;
import com.velronia.logging.ActivityLog;

/**
 * This class handles the storage and retrieval of a profile with launchctl in
 * Mac OS X
 * <p>
 * <b>Note</b>
 * <p>
 * If the location of this file is changed, then the Profile List window won't
 * identify this profile, as being intalled. Consider other cases in ScheduleDialog
 * where this profile shall be initialized
 * <p>
 */
public final class MacScheduleProfile extends LaunchAgentBase {

	/**
	 * hour and minute hold the time of day for schedType 1; for schedType 2, minute holds the
	 * interval in minutes and hour is ignored.
	 */
	private String		profileName;
	private int			hour,		minute,		schedType,	days;
	private File 		jarFile;
	private boolean 	installed 	= false;

	/**
	 * Constructs the framework for creating a scheduler/Mac plist for the given
	 * profile in Mac OS X
	 *
	 * @param profileName
	 *            The name of the profile for which we are going to create a
	 *            plist
	 */
	public MacScheduleProfile(String profileName) {
		this.profileName = profileName;
		// Whether the plist exists is captured once, here. It is not refreshed after saveSchedule
		// or removeSchedule, so isInstalled reflects the file at construction time.
		installed = getPlistFile().exists();
	}

	/**
	 * Builds one dict entry for the "StartCalendarInterval" key, with an
	 * optional weekday
	 */
	private String buildCalendarEntry (String weekDay) {

		final String crlf = "\n";

		// With a null weekDay no Weekday key is written, and the entry matches every day at
		// hour:minute.
		String weekDayEntry = "";
		if (weekDay != null)
			weekDayEntry = 	"            <key>Weekday</key>" + crlf
					+ 		"            <integer>" + weekDay + "</integer>" + crlf;

		return "        <dict>" 															+ crlf
				+ "            <key>Hour</key>"												+ crlf
				+ "            <integer>" + hour + "</integer>"								+ crlf
				+ "            <key>Minute</key>"											+ crlf
				+ "            <integer>" + minute + "</integer>"							+ crlf
				+ weekDayEntry
				+ "        </dict>" 														+ crlf;
	}

	/**
	 * Creates a label that may be used in various places in the code
	 */
	@Override
	protected final String getLabel() {

		// Spaces become underscores so the label, which is also the plist file name, holds no
		// spaces. For example, "My Backup" gives com.syncrify.profile.My_Backup.
		String sName = CommonUtils.replaceAll(profileName, " ", "_");
		return "com.syncrify.profile." + sName;
	}

	/**
	 * This method attempts to remove the scheduler. To delete the scheduled
	 * task, it uses launchctl unload option. upon successful completion, it
	 * also deletes the plist file
	 *
	 * @return The return value confirms whether the plist was deleted or not.
	 */
	public final boolean removeSchedule() {

		File plistFile;

		// Unload is attempted only for an existing plist. The file is then deleted even when
		// launchctl printed an error, and the result of delete is not checked.
		if (!(plistFile = getPlistFile()).exists())
			return false; // Nothing to delete, since this schedule profile
							// doesn't exist

		// Unload the profile through launchctl
		runLaunchctl("unload");
		plistFile.delete();
		return true;
	}

	/**
	 * Checks whether this profile has been installed
	 */
	public final boolean isInstalled() {
		return installed;
	}

	/**
	 * Reads the Syncrify XML section embedded in the Plist file currently
	 * saved to disk.
	 *
	 * @return The text between the start and end markers, or an empty string
	 */
	private String readXmlData() {

		try {

			// The markers come from the SYNCRIFY_XML_DATA block written by saveSchedule, so both
			// methods must agree on these names.
			String fileData = CommonUtils.readFileWithCharset(getPlistFile(), "UTF-8"), startTag = "SYNCRIFY_XML_START", endTag = "SYNCRIFY_XML_END";
			// indexOf is offset by the tag length before the check below. The end marker is
			// searched only after the start marker.
			int start = fileData.indexOf(startTag) + startTag.length();
			int end = fileData.indexOf(endTag, start);

			if (start < 0 || end < 0)
				return "";

			return fileData.substring(start, end);

		} catch (IOException e) {
			return "";
		}
	}

	/**
	 * Retrieves the schedule type
	 */
	public final int getSchedType() {
		return schedType;
	}

	/**
	 * Retrieves days bitmask
	 */
	public final int getDays() {
		return days;
	}

	/**
	 * Retrieves hour
	 */
	public final int getHour() {
		return hour;
	}

	/**
	 * Retrieves minute
	 */
	public final int getMinute() {
		return minute;
	}

	/**
	 * Returns location of the plist file for this profile. Example
	 * ~/Library/LaunchAgents/com.syncrify.profile.demo.plist
	 *
	 * @return The plist file (may or may not exist)
	 */
	@Override
	protected final File getPlistFile() {

		// The path is built from getLabel, so renaming a profile points to a different file, and
		// the old plist is not found under the new name.
		String filePath = 	System.getProperty("user.home")
									+ "/Library/LaunchAgents/" 
									+ getLabel() + ".plist";
		
		return new File(filePath);
	}

	/**
	 * Based on the content of hour, minute and days, this method constructs an
	 * "information tag" to be used as part of plist file
	 *
	 * @return This method could return on of the following. <li>Invalid value
	 *         for schedType
	 *
	 *         - StartInterval - StartCalendarInterval
	 *
	 *         See Apple documentation for a reference on the XML format
	 */
	private String buildSchedulerKey() {

		String crlf = "\n";

		// launchd's StartInterval is in seconds. For example, a 15-minute interval is written as
		// 900.
		if (schedType == 2) { // Recurring

			return  "<key>StartInterval</key>" 					+ crlf
					+ "<integer>" + (minute * 60) + "</integer>";

		} else if (schedType == 1) {

			// 127 is all seven bits set, so a single dict with no Weekday key covers every day.
			if (days == 127)	// Every day
				return 	"<key>StartCalendarInterval</key>" 	+ crlf
				+		buildCalendarEntry(null); // Every day
			
			// Build the list for only those days that represent bit masks. For example "13" represents Sunday, Tuesday and Wednesday
			String results = "<key>StartCalendarInterval</key>" + crlf + "        <array>" + crlf;
			// Bit x maps to launchd weekday x, with 0 for Sunday. For example, days = 13 (1+4+8)
			// emits entries for weekdays 0, 2 and 3.
			int weekDays[] = {1, 2, 4, 8, 16, 32, 64};
			
			for (int x = 0; x < 7; x++)
				if ((days & weekDays[x]) == weekDays[x])
					results += buildCalendarEntry(String.valueOf(x));
			
			return results + crlf + "        </array>";
		}

		// Any schedType other than 1 or 2 places the literal "Error" into the plist.
		return "Error";
	}

	/**
	 * Locates SyncrifyClient.jar and returns the directory to work from
	 *
	 * @return Directory that holds the jar, or the current directory
	 */
	private String resolveWorkingDirectory() {

		// A jar found on an earlier call is reused, so the lookup below runs only once per
		// instance when it succeeds.
		if (jarFile != null && jarFile.exists())
			return jarFile.getParentFile().getAbsolutePath();
		
		final String currentDirectory = System.getProperty("user.dir"); 		// Absolute path to where this code is running
		final File baseDirectory = new File (currentDirectory);
		
		// App bundles are checked before a bare jar next to the working directory.
		// SyncrifyClient.app takes precedence over BackupClient.app.
		if (new File(baseDirectory, "SyncrifyClient.app").exists()) { 			// Check for SyncrifyClient.app
			
			jarFile = new File (baseDirectory.getAbsolutePath()
					+ "/SyncrifyClient.app/Contents/Resources/Java", "SyncrifyClient.jar");
			
			if (!jarFile.exists())
				ActivityLog.log(40000, this, "Unable to locate Jar file in app bundle");
			
			// The bundle's Java directory is returned even when the jar is missing there; that
			// case is only logged.
			return jarFile.getParentFile().getAbsolutePath();
		
		} else if (new File(baseDirectory, "BackupClient.app").exists()) { 		// Check for BackupClient.app

			jarFile = new File (baseDirectory.getAbsolutePath()
					+ "/BackupClient.app/Contents/Resources/Java", "SyncrifyClient.jar");
			
			if (!jarFile.exists())
				ActivityLog.log(40000, this, "Unable to locate Jar file in app bundle");
			
			return jarFile.getParentFile().getAbsolutePath();
		}

		jarFile = new File(currentDirectory, "SyncrifyClient.jar");

		if (jarFile.exists())
			return currentDirectory;

		// This may show a modal prompt. Because saveSchedule calls this method twice, a user may
		// be asked twice.
		if (CommonUtils.showConfirm(SyncrifyClient.getInstance(), "Unable to locate SyncrifyClient.jar. Would you like to select the location of this file"))
			jarFile = CommonUtils.chooseFile(SyncrifyClient.getInstance(), currentDirectory, ".jar|Syncrify Jar File", true, 1);
		else
			jarFile = null;

		// The directory of the file picked in the chooser is returned, or the current directory
		// when nothing was picked.
		if (jarFile != null)
			return jarFile.getParentFile().getAbsolutePath();

		return currentDirectory;
	}

	/**
	 * This method reads the existing XML from the Plist file, and calls
	 * ScheduleXmlParser to parse this xml
	 *
	 * @return true if everything went well and a profile was setup
	 * @see ScheduleXmlParser
	 */
	public final boolean importExisting() {

		// This relies on the existence check done in the constructor.
		if (!installed) return false;
		
		String xml = readXmlData();
		final ScheduleXmlParser parser  = new ScheduleXmlParser(xml);
		
		if (parser.isValid()) {
			// The parser fills this profile's fields. When the parse is invalid, the fields keep
			// their defaults of 0, which the dialog treats as no stored schedule.
			parser.applyTo(this);
			return true;
		} 

		return false; // Schedule type may be invalid
	}

	/**
	 * Creates an Plist file (located inside the HOME directory), in the xml
	 * format that will instruct Mac OS X to run this profile at time determined
	 * by various fields from the scheduling dialog box
	 */
	public final void saveSchedule() {

		try {

			InputStream is;
			if ((is = this.getClass().getResourceAsStream("/resources/mac.plist")) == null) {

				ActivityLog.log(40000, this, "mac.plist file not found. Cannot continue.");
				return;
			}

			String fileData = CommonUtils.readStream(is);
			
			final String crlf = "\n";
			Hashtable<String,String> hash = new Hashtable<String,String>();
			// Each value replaces a ##NAME## placeholder in the bundled mac.plist template.
			hash.put  ("JAR_FILE_LOCATION",	resolveWorkingDirectory() + "/SyncrifyClient.jar");
			hash.put  ("PROFILE_LABEL",		getLabel());
			hash.put  ("PROFILE_NAME", 		profileName);
			hash.put  ("WORKING_DIRECTORY", resolveWorkingDirectory());
			hash.put  ("SCHEDULER_KEY", 	buildSchedulerKey());
			// This block is wrapped by the start and end markers in the template and is what
			// readXmlData later extracts.
			hash.put  ("SYNCRIFY_XML_DATA", "  <syncrify>" 								+ crlf +
											"      <sync_schedType>" + schedType + "</sync_schedType>" + crlf +
											"      <sync_hour>" + hour + "</sync_hour>" + crlf +
											"      <sync_minute>" + minute + "</sync_minute>" + crlf +
											"      <sync_days>" + days + "</sync_days>" + crlf +
											"  </syncrify>");
			
			String result = CommonUtils.expandTokens(fileData, hash, "##");
			File saveTo;
			
			// launchd keeps the loaded job, so an existing agent is unloaded before its file is
			// overwritten and then loaded again afterwards.
			if (getPlistFile().exists()) 			// Make sure we unload prior plist saving to disk
				unloadAgent();
				
			if (!(saveTo = getPlistFile()).getParentFile().exists()) // Create folders if necessary
				saveTo.getParentFile().mkdirs();
				
			CommonUtils.writeText(saveTo, result); // Save contents to disk
			loadAgent(); // Load it up after saving the file

		} catch (Exception e) {
			// Failures are only logged, and the caller is not told that the save failed.
			ActivityLog.log(40000, this, "Unable to save schedule " + e.getMessage(), e);
		}
	}

	/**
	 * Mutator method that sets schedule type
	 * @param schedType use <li> 1 for one-run a day
	 * 						<li> 2 for recurring
	 */
	public final void setSchedType(int schedType) {
		this.schedType = schedType;
	}

	/**
	 * Mutator method for days (bitmask to represent Sunday through Saturday)
	 * @param days Value that represents the weekdays as follows
	 * 		<li>1: Sunday
	 * 		<li>2: Monday
	 * 		<li>4: Tuesday
	 * 		<li>8: Wednesday
	 * 		<li>16: Thursday
	 * 		<li>32: Friday
	 * 		<li>64: Saturday
	 */
	public final void setDays(int days) {
		this.days = days;
	}

	/**
	 * Setter for days
	 * @param sDays A numeric string holding the bitmask described in {@link #setDays(int)}
	 */
	public final void setDays(String sDays) {
		// A null or non-numeric string leaves days unchanged instead of throwing.
		if (sDays != null && CommonUtils.isInteger(sDays))
			this.days = Integer.parseInt(sDays); // Copy value from the string
	}

	/**
	 * Mutator for hour
	 * @param hour Value from 0 to 23
	 */
	public final void setHour(int hour) {
		this.hour = hour;
	}

	/**
	 * For setting hour from string value. Only one disadvantage is that there's
	 * no validation for value.
	 */
	public final void setHour(String sHour) {
		// This throws NumberFormatException on non-numeric text.
		this.hour = Integer.parseInt(sHour);
	}

	/**
	 * Sets the minutes
	 * @param minute Minute of the hour, or the interval in minutes for recurring schedules
	 */
	public final void setMinute(int minute) {
		this.minute = minute;
	}

	/**
	 * Sets minute from string
	 */
	public final void setMinute(String sMinute) {
		// This throws NumberFormatException on non-numeric text. For schedType 2 the value is the
		// interval.
		this.minute = Integer.parseInt(sMinute);
	}

	/**
	 * Returns a human readable string such as "11:01 AM Monday, Tuesday,
	 * Wednesday"
	 */
	public final String describeSchedule() {

		boolean isAm = (hour < 12);
		String sDays = "every day";

		// List the selected weekdays
		if (days < 127) {

			StringBuffer stringBuffer = new StringBuffer();

			if ((days & 1) == 1)
				stringBuffer.append("Sunday");
			
			if ((days & 2) == 2)
				stringBuffer.append(", Monday"); // Days after Sunday start with a separator
			
			if ((days & 4) == 4)
				stringBuffer.append(", Tuesday");
			
			if ((days & 8) == 8)
				stringBuffer.append(", Wednesday");
			
			if ((days & 16) == 16)
				stringBuffer.append(", Thursday");
			
			if ((days & 32) == 32)
				stringBuffer.append(", Friday");

			if ((days & 64) == 64)
				stringBuffer.append(", Saturday");

			sDays = stringBuffer.toString();
			// The leading separator appears when Sunday is not set. For example, days = 6 gives
			// "Monday, Tuesday".
			if (sDays.startsWith(", "))
				sDays = sDays.substring(2);
		}

		// This converts to a 12-hour clock. For example, 13 shows as 1 PM and 12 stays 12 PM.
		if (!isAm) // Pick the right string to build "AM" and PM"
			return (hour == 12 ? 12 : hour - 12) + ":" + CommonUtils.padLeft(minute + "", 2, '0') + " PM " + sDays;

		// Midnight (0) shows as 12 AM.
		int displayHour = (hour == 0 ? 12 : hour);
		return displayHour + ":" + CommonUtils.padLeft(minute + "", 2, '0') + " AM " + sDays;
	}
}
