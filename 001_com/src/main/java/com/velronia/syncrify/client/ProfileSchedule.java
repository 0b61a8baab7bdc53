package com.velronia.syncrify.client;

import com.velronia.crypto.FileUtils;
import com.velronia.archive.CommonUtils;
import com.velronia.commons.util.FormatUtil;
import logging.Logger;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

/**
 * Class to create a launchd plist file. Schedules are stored
 * in files such as
 * 
 * ~/Library/LaunchAgents/com.syncrify.profile.profileName.plist
 *
 * A StartCalendarInterval for this schedule looks like this. Please note,
 * this snippet can occur multiple times.
 * 
 *     <key>StartCalendarInterval</key>
 *      <dict>
 *			<key>Hour</key>
 *			<integer>17</integer>
 *			<key>Minute</key>
 *			<integer>0</integer>
 *			<key>Weekday</key>
 *			<integer>0</integer>
 *		</dict>
 *
 * A Weekday of zero means Sunday. Values from 0 to 6 are used. If no day
 * is specified, the job will run every day.
 */
public final class ProfileSchedule extends LaunchdJob {

	private int days;
	private int hour;
	private int minute;
	private int scheduleType;
	private File jarFile;

	/** Name of the profile, whose schedule it is */
	private String profileName;

	/** True if the schedule file exists and related to the current profile */
	private boolean plistExists = false;

	public ProfileSchedule(String profileName) {
		this.profileName = profileName;
		// Existence is captured once at construction; later creation or removal of the file does
		// not change hasPlist.
		plistExists = getPlistFile().exists();
	}
	
	/** Returns the label of the plist file for the given profile using the 
	 * described convention */
	@Override
	protected String getLabel() {
		// Spaces are replaced so the label and file name contain none, e.g. "My Docs" gives
		// com.syncrify.profile.My_Docs.
		String pName = FormatUtil.replaceText(profileName, " ", "_");
		return "com.syncrify.profile." + pName;
	}
	
	/** Removes the plist file of the currently loaded profile */
	public final boolean removePlist() {
		File f = getPlistFile();
		if ( f.exists() ) {
			runLaunchctl("unload");
			f.delete();
			return true;
		}
		return false;
	}

	public final boolean hasPlist() {
		return plistExists;
	}
	
	/**
	 * Returns the schedule elements XML of the profile
	 */
	private String extractXmlData() {
		try {
			File xmlFile = getPlistFile();
			String fileContents = FileUtils.readFileText(xmlFile);
			// 18 is the length of SYNCRIFY_XML_START; if it is missing, indexOf gives -1 and start
			// becomes 17, so the start < 0 test cannot catch it and only the end check guards the
			// substring.
			int start = fileContents.indexOf("SYNCRIFY_XML_START") + 18; /* Length of the key word */
			int end = fileContents.indexOf("SYNCRIFY_XML_END", start);
			if ( start < 0 || end < 0 ) {
				return "";
			}
			return fileContents.substring(start, end);
		} catch (IOException e) {
			return "";
		}
	}

	public final int getScheduleType() {
		return scheduleType;
	}

	public final int getDays() {
		return days;
	}

	public final int getHour() {
		return hour;
	}

	public final int getMinute() {
		return minute;
	}
		
	/**
	 * Returns the plist file for the given profile using the described convention
	 */
	@Override
	protected final File getPlistFile() {
		String fileName = System.getProperty("user.home") + "/Library/LaunchAgents/" + getLabel() + ".plist";
		return new File(fileName);
	}
	
	/**
	 * The day of the week and time will be embedded as follows for every day in the week
	 * specified in the settings for the profile. Schedule key is the phrase in plist file 
	 * such as StartCalendarInterval or StartInterval 
	 */
	private String buildScheduleKey() {
		String NL = "\n";
		
		if ( scheduleType == 2 ) {
			// Type 2 stores the interval in minute, converted to seconds for launchd, e.g. 30
			// becomes 1800.
			return "<key>StartInterval</key>" + NL + "<integer>" + (minute * 60 ) +"</integer>";
		}
		
		if ( scheduleType == 1 ) {
			
			// 127 sets all seven day bits, so a single dictionary without Weekday runs the job
			// every day.
			if ( days == 127 ) {
				return "<key>StartCalendarInterval</key>" + NL +
						buildIntervalDict( null );
			}
			
			String s = "<key>StartCalendarInterval</key>" + NL +
						     "        <array>" + NL;
			int[] dayBits = {1, 2, 4, 8, 16, 32, 64};
			for(int i = 0; i < 7; i++ ) {
				// Bit i maps to launchd Weekday i, e.g. days 5 (Sunday and Tuesday) produces
				// dictionaries for 0 and 2.
				if ( (days & dayBits[i]) == dayBits[i] ) {
					s += this.buildIntervalDict( String.valueOf(i) );
				}
			}
			s+= NL + "        </array>";
			return s;
		}
		return "Error";
	}
	
	/** Returns the interval dictionary for a given day of the week where 0=Sunday, 1=Monday, 
	 * and so on. Please use null for signifying the day-independent job
	 */
	private String buildIntervalDict( String dayOfWeek ) {
		
		String NL = "\n";
		String s = "";

		if ( dayOfWeek != null ) {
			s = "            <key>Weekday</key>" + NL +
				"            <integer>" + dayOfWeek +"</integer>" + NL;
		}
		
		/* Concatenate the day of week now */
		return 
					"        <dict>" + NL +
					"            <key>Hour</key>" + NL +
					"            <integer>" + hour + "</integer>" + NL +
					"            <key>Minute</key>" + NL +
					"            <integer>" + minute + "</integer>" + NL + 
				s+
					"        </dict>" + NL;
	}
	
	/**
	 * Returns the location of the jar file for the client
	 */
	private String findJarDirectory() {
		
		/* If jar file is already determined, return its parent directory and get moving */
		if ( jarFile != null && jarFile.exists() ) {
			return jarFile.getParentFile().getAbsolutePath();
		}
		
		String path = System.getProperty("user.dir");
		File parent = new File(path);
		
		/* Check if it is launched from application bundle */
		if ( (new File(parent, "SyncrifyClient.app")).exists() ) {
			
			/* Resources/Java is the folder that contains the jar files */
			jarFile = new File(parent.getAbsolutePath() + "/SyncrifyClient.app/Contents/Resources/Java", "SyncrifyClient.jar");
			if ( !jarFile.exists()) {
				Logger.log(Logger.ERROR, this, "Unable to locate Jar file in app bundle");
			}
			// The bundle's Java folder is returned even when the jar is missing there; the failure
			// is only logged.
			return jarFile.getParentFile().getAbsolutePath();
		}
		
		/* Check if it is launched from application bundle */
		if ( (new File(parent, "BackupClient.app")).exists() ) {
			
			/* Resources/Java is the folder that contains the jar files */
			jarFile = new File(parent.getAbsolutePath() + "/BackupClient.app/Contents/Resources/Java", "SyncrifyClient.jar");
			if ( !jarFile.exists()) {
				Logger.log(Logger.ERROR, this, "Unable to locate Jar file in app bundle");
			}
			return jarFile.getParentFile().getAbsolutePath();
		}

		/* At this point we weren't able to locate the Jar file. Let's ask what its location is, or fail. */
		jarFile = new File(path, "SyncrifyClient.jar");
		if ( !jarFile.exists() ) {
			String s = "Unable to locate SyncrifyClient.jar. Would you like to select the location of this file"; 
			if ( FileUtils.confirm(SyncrifyClient.getInstance(), s) ) {
				jarFile = FileUtils.chooseFile(SyncrifyClient.getInstance(), path, ".jar|Syncrify Jar File" , true, 1 );
			} else {
				jarFile = null;
			}
		}
		
		// The directory of the jar that was found or picked is returned; with none, the working
		// directory.
		if ( jarFile == null ) {
			return path;
		}
		return jarFile.getParentFile().getAbsolutePath();
	}
		
	/**
	 * Reads the settings from existing schedule file. If no file exists, no action is taken.
	 */
	public boolean loadSettings() {

		if ( plistExists ) {
			String xml = extractXmlData();
			PlistScheduleLoader msr = new PlistScheduleLoader(xml);
			if (msr.isLoaded()) {
				// Only a valid embedded block updates the fields; otherwise they keep their
				// previous values.
				msr.applySchedule(this);
			} else {
				return false;
			}
		} else {
			return false;
		}
		return true;
	}

	/**
	 * Saves the schedule for the profile to an XML file under ~/Library/LaunchAgents
	 * and loads it through launchctl. It can be removed by calling removePlist method.
	 */
	public final void savePlist() {
		try {
			InputStream inputS = getClass().getResourceAsStream("/resources/mac.plist" );
			if ( inputS == null ) {
				Logger.log(Logger.ERROR, this, "mac.plist file not found. Cannot continue.");
				return;
			}
			String data = FileUtils.readStream(inputS);

			Hashtable<String, String> table = new Hashtable<String, String>();
			// findJarDirectory is called once so the user is prompted at most once if the jar cannot
			// be found.
			String jarDir = findJarDirectory();
			table.put("JAR_FILE_LOCATION", jarFile != null ? jarFile.getAbsolutePath() : jarDir + "/SyncrifyClient.jar" );
			table.put("PROFILE_LABEL", getLabel() );
			table.put("PROFILE_NAME", profileName );
			table.put("WORKING_DIRECTORY", jarDir );
			table.put("SCHEDULER_KEY", buildScheduleKey()  );
			
			ProfileSchedule ms = this;
			String NL = "\n";
			// The schedule values are embedded in the plist so loadSettings can read them back
			// without parsing launchd keys.
			String syncrifyData = "" +
					"  <syncrify>" + NL + 
					"      <sync_schedType>" + ms.scheduleType +"</sync_schedType>" + NL +
					"      <sync_hour>" + ms.hour + "</sync_hour>" + NL +
					"      <sync_minute>" + ms.minute + "</sync_minute>" + NL +
					"      <sync_days>" + ms.days + "</sync_days>" + NL +
					"  </syncrify>";
			
			table.put("SYNCRIFY_XML_DATA", syncrifyData);
		
			data = FileUtils.replaceKeywords(data, table, "##");
			// The old job is unloaded before the file is overwritten so launchd picks up the new
			// schedule on load.
			if ( getPlistFile().exists() ) {
				unload();
			}
			
			File plist = getPlistFile();
			if ( !plist.getParentFile().exists() ) {
				plist.getParentFile().mkdirs();
			}
			FileUtils.writeText(plist, data); 
			load();

		} catch (Exception e) {
			Logger.log(Logger.ERROR, this, "Unable to save schedule " + e.getMessage(), e);
		}
	}

	/** Sets the schedule type */
	public final void setScheduleType(int scheduleType) {
		this.scheduleType = scheduleType;
	}

	/** Sets the days of the week as a bit mask starting with Sunday:
	 * Sunday is 1, Monday is 2, Tuesday is 4, and so on. 
	 * The number 127 represents every day of the week.
	 * */
	public final void setDays(int days) {
		this.days = days;
	}

	/**
	 * Sets the days of the week based on the passed string, a bit mask starting
	 * with Sunday (Sunday is 1, Monday is 2, Tuesday is 4, and so on; 127 is every day).
	 * Any string that is not a number is ignored.
	 * */
	public final void setDays(String days) {
		if ( days != null && FileUtils.isNumber(days) ) {
				this.days = Integer.parseInt(days);
		}
	}

	/** Sets the hour of day to run the job in 24-hour clock,
	 * 		   0 (midnight), 1 (1 am), ..., 23 (11 pm)
	 */
	public final void setHour(int hour) {
		this.hour = hour;
	}

	/** Sets the hour of day to run the job in 24-hour clock,
	 * 		   0 (midnight), 1 (1 am), ..., 23 (11 pm)
	 */
	public final void setHour(String hour) {
		// A non-numeric string throws NumberFormatException, unlike setDays(String) which ignores
		// it.
		this.hour = Integer.parseInt(hour);
	}

	/**
	 * Sets the minute of hour to run the job, 0 through 59 
	 * @param minute
	 */
	public final void setMinute(int minute) {
		this.minute = minute;
	}

	/**
	 * Sets the minute of hour to run the job, 0 through 59 
	 * @param minute
	 */
	public final void setMinute(String minute) {
		this.minute = Integer.parseInt(minute);
	}
	
	/** Generates a description of the schedule */
	public final String describeSchedule() {
		
		boolean am = hour < 12;
		
		String humanDays = "every day";
		// Day names are joined with a leading comma, so a mask without Sunday starts with ", ",
		// e.g. days 2 gives ", Monday".
		if ( days < 127) {
			StringBuffer sb = new StringBuffer();
			if ( (days & 1 ) == 1) sb.append("Sunday");
			if ( (days & 2 ) == 2) sb.append(", Monday");
			if ( (days & 4 ) == 4) sb.append(", Tuesday");
			if ( (days & 8 ) == 8) sb.append(", Wednesday");
			if ( (days & 16) == 16) sb.append(", Thursday");
			if ( (days & 32) == 32) sb.append(", Friday");
			if ( (days & 64) == 64) sb.append(", Saturday");
			humanDays = sb.toString();
		}
			
		if (am) {
			int nHour = hour;
			// Midnight is shown as 12 AM and hour 12 as 12 PM, e.g. hour 13 minute 5 gives 1:05
			// PM.
			if ( hour == 0 ) {
				nHour = 12;
			}
			return nHour + ":" + CommonUtils.padLeft(minute + "", 2, '0' ) +" AM " + humanDays; 
		}
		return (hour == 12 ? 12 : hour - 12) + ":" + CommonUtils.padLeft(minute + "", 2, '0' ) +" PM " + humanDays;
	}	
}
