/*
 * Holds one backup profile's settings in memory, writes them as an XML file named after the
 * profile in the application home, and works out how long until the profile's next scheduled run.
 * save rebuilds the inherited document from the fields on each call, prunes exclusions that no
 * inclusion covers, appends one element per plugin, then writes the file with a temporarily
 * switched XML encoding. getTimeUntilNextRun dispatches on schedulingType: fixed negative values
 * for untimed types, interval arithmetic for timed profiles, and a weekday bit-mask search through
 * computeDailyPathDelay, countDaysToAdd, isScheduledOn and isDayFlagSet for daily ones. lastRanAt
 * is shared by both paths: the scheduling code may fill it from the schedule clock's start time,
 * and save then persists that value. getActiveServerUrl picks one entry of the comma-separated
 * serverUrl using the index ActiveServerResolver caches per profile name.
 */
package com.velronia.syncrify.client;

import com.velronia.ajaxfe.audit.IpAddressValidator;
import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.util.DelimitedString;
import com.velronia.commons.util.GenericUtils;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.xml.XmlDocumentBase;
import com.velronia.commons.util.xml.XmlEncoding;
import com.velronia.syncrify.client.plugin.SyncrifyPlugin;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public final class ClientProfile
extends XmlDocumentBase  {
	/**
	 * Read once when the class loads, so later changes to the profile.name.ext property have no
	 * effect; both delete and getProfileFile append it to the profile name.
	 */
	public final static String profileExtension = System.getProperty("profile.name.ext", ".syncrify");	

	private String profileName = null;
	/**
	 * Holds IncludedObject entries; save and pruneExcludedObjects cast every element to that type.
	 */
	private List includedObjects;
	/**
	 * Holds plain String paths; entries that do not start with some included path are dropped by
	 * pruneExcludedObjects when the profile is saved.
	 */
	private List excludedObjects; 
	/**
	 * Epoch milliseconds of the last run; 0 means none yet, which getTimeUntilNextRun replaces
	 * with the schedule clock's start time.
	 */
	private long lastRanAt;
	
	private String localPath;
	private String serverUrl;
	private String userEmail;
	private String password;
	private String encryptionKey;
	
	private String emailRecipients;
	
	private int direction;
	private int versionsToKeep;
	
	private boolean sendEmail;
	private boolean compressFiles;
	private boolean deleteFromServer;
	private boolean useVss;
	
	/**
	 * Milliseconds, as returned by TimeZone.getOffset.
	 */
	private int timeZoneOffset;
	/**
	 * -1 marks not yet recorded; the first save fills it with the default zone's current offset
	 * and later saves keep that value.
	 */
	private int timeZoneOffsetAtCreateTime = -1;
	
	private int backupType; 
	private int emailFlag;
	private boolean useClientCache;
	
	/* 0 = once, 1 = daily, 2 = timed, 3 = manually */
	private int schedulingType;
	/**
	 * Holds SyncrifyPlugin objects, each written by appendPlugins as a plugin element carrying its
	 * priority.
	 */
	private List plugins = new ArrayList();
		
	/* For daily scheduling (type 1), bit mask of the days on which the task is run */
	private int schedulerDays;
	/* For daily scheduling (type 1), the minute of the day to run the task at
	 * For timed scheduling (type 2), the interval in minutes to run the task again */
	private int schedulerMinutes;

	
	///////////////////////////////////////////////////////////////////////////
	public static void delete(String profileName) {
		// The file is looked up in the home directory as profile name plus extension; a missing
		// file or a failed delete is only logged, never thrown.
		File appHome = new File(AppHome.getInstance().getHomeDirectory());
		String fileName = profileName + ClientProfile.profileExtension;
		File profileFile = new File(appHome, fileName);
		
		if (profileFile.exists()) {
			boolean b = profileFile.delete();
			if (!b) {
				LoggingFW.log(30000, "ClientProfile", "Unable to delete profile: " + profileName);
			}
		} else {
			LoggingFW.log(30000, "ClientProfile", "Wanted to delete profile: " + profileName + ", but file was not found");
		}		
	}
	
	/**
	 * The argument is not used.
	 */
	public ClientProfile(String meaningless) {
		
		// The returned clock is not kept; only the call itself matters here, as in
		// getTimeUntilNextRun.
		ProfileScheduleClock.getInstance();
		
		profileName = null; 
		excludedObjects = new ArrayList(); 
		includedObjects = new ArrayList();  
		
		// Defaults to UTC unless the system property says otherwise, in which case
		// the local time zone offset is used
		if (System.getProperty("timezoneOffset.default.sync", "true").equals("true")) {
			// The property is absent or exactly true: offsets are kept at UTC.
			timeZoneOffset = 0;
		} else {		
			// Any other property value uses the default zone's offset at this instant, daylight
			// saving included, e.g. 7,200,000 for a zone two hours ahead of UTC.
			timeZoneOffset = TimeZone.getDefault().getOffset(System.currentTimeMillis());
		}
	}
	
	///////////////////////////////////////////////////////////////////////////
	public List getIncludedObjects() {return includedObjects;}
	public long getLastRanAt() {return lastRanAt;}
	
	
	///////////////////////////////////////////////////////////////////////////
	private int countDaysToAdd(int day) throws InvalidInputException {
		
		// day is a Calendar weekday, 1 for Sunday to 7 for Saturday, or 8 when the caller passes
		// Saturday plus one; the result is 1 when day itself is scheduled and grows by one for
		// each unscheduled day passed.
		int daysToAdd = 1;
		
		// Days past Saturday wrap around to the start of the week
		int weeks = 0;
		// Checks at most six days; past 7 the weeks counter restarts at 1 so Sunday, Monday and so
		// on are tested. Example: today Friday, only Monday set (mask 2), called with 7: Saturday
		// fails (2), Sunday fails (3), Monday matches, returning 3. If none of the six match, the
		// result is 7, the same weekday a week later.
		for (int i=0; i < 6; i++) {
			
			if (day + i > 7) {
			  	++weeks;
			  	if (isScheduledOn(weeks)) break;
		  	} else if (isScheduledOn(day + i)) {
		  		break;
		  	}
		  	
		  	++daysToAdd;
		  
		}
		
		if (daysToAdd > 7) {
			LoggingFW.log(30000, this, "Possible bug in calculating daysToAdd. It is " + daysToAdd);	
		}
		
		return daysToAdd;
		
	}
	
	///////////////////////////////////////////////////////////////////////////
	/**
	 * In a multi server configuration, the first server in the list, specified in 
	 * server address may not be available. This method returns the one that is. 
	 */
	public String getActiveServerUrl(int side) {
		
		// The resolver probes each comma-separated server's version URL and caches the first index
		// that answers, or 0 if none does, keyed by profile name, so only the first call for a
		// name makes network requests.
		int activeServerIndex = ActiveServerResolver.getInstance().findActiveServerIndex(this);
		
		String serverUrl  = getServerUrl();
		DelimitedString str = new DelimitedString(serverUrl, ",") ;
		
		if (str.countTokens() == 1) return serverUrl.trim();
		
		return str.getToken(activeServerIndex).trim();
		
	}
	///////////////////////////////////////////////////////////////////////////
	
	public String getProfileName() {return profileName;}
	
	///////////////////////////////////////////////////////////////////////////
	private File getProfileFile() {
		// Path built by joining the home directory string, the profile name and the extension.
		File f = new File(AppHome.getInstance().getHomeDirectory() +  
						profileName + profileExtension);
		return f;
	}
	
	
	///////////////////////////////////////////////////////////////////////////
	/**
	 * Reads the file data and returns in String format
	 */
	public String readProfileData()  {
		File f = getProfileFile();
		String s = "";
		try {
			// Read as UTF-8; on an IOException the failure is logged and the empty string set
			// above is returned, so callers cannot tell a read error from an empty file.
			s = GenericUtils.readFile(f, "UTF-8");
		} catch (IOException ioe) {
			LoggingFW.log (40000, this, "Unable to read profile data for profile: " + profileName);			
		}
		return s;
	}
	
	public String getServerUrl() {return serverUrl;}
	
	
	////////////////////////////////////////////////////////////////////////
	/** Ask scheduler when this task should be run. Negative sentinel values
	 * are returned for profiles that are not scheduled by time.
	 */
	public long getTimeUntilNextRun() {

		// Types 0 (once) and 3 (manual) are not timed and get fixed negative values; the type 3
		// value is also what a daily profile with no days selected gets.
		if (schedulingType == 0) {			
			return -9223372036854775708L;
		}
		if (schedulingType == 3) {			
			return -9223372036854775707L;
		}
				
		///////////////////////////////////////////////////////////////////////////		
		if (lastRanAt == 0) {
			// Never ran yet: start from the scheduler clock
			ProfileScheduleClock.getInstance();	
			// Mutates the profile: the clock's start time becomes lastRanAt and is written out by
			// the next save.
			lastRanAt = ProfileScheduleClock.getStartTime();
		}
		///////////////////////////////////////////////////////////////////////////
		
		if (schedulingType == 2) {
			// Interval is counted from the last run, or from the scheduler clock if there is none
			if (lastRanAt == 0) {
				ProfileScheduleClock.getInstance();
				long timeUntilNextRun = ProfileScheduleClock.getStartTime() + (schedulerMinutes * 60000L) - System.currentTimeMillis();
				return timeUntilNextRun;
			} else { 
				// Next run is the interval after lastRanAt; e.g. schedulerMinutes 30 adds
				// 1,800,000 ms, and a result at or below zero means the run is already due.
				long timeUntilNextRun = lastRanAt + (schedulerMinutes * 60000L) - System.currentTimeMillis();
				return timeUntilNextRun;
			}
		}
		
		// Daily profiles search the weekday mask; any other schedulingType value falls through to
		// another fixed negative value.
		if (schedulingType == 1) return computeDailyPathDelay();
		return -9223372036854775705L;
	}
	
	//////////////////////////////////////////////////////////////////////////
	private long computeDailyPathDelay() {
		
		// No day bits set means no day can ever match, so the same value as a manual profile is
		// returned.
		if (schedulerDays == 0) {
			return -9223372036854775707L;
		}
		
		// schedulerMinutes is the minute of the day here; e.g. 90 becomes 5,400,000 ms, 1:30 after
		// today's midnight from getStartOfToday.
		long scheduleTime = schedulerMinutes * 60000L;
		long dayAt12am = GenericUtils.getStartOfToday();
		GregorianCalendar c = new GregorianCalendar();
		// Calendar weekday of today, 1 for Sunday to 7 for Saturday, matching the cases in
		// isScheduledOn.
		int day = c.get(Calendar.DAY_OF_WEEK);
				
		try {
			
			long daysToAdd = 0;
			// A run after today's scheduled time means today is done: the target is the scheduled
			// time on the first selected day from tomorrow, countDaysToAdd(day + 1) days ahead. In
			// this branch daysToAdd holds an absolute time in milliseconds, not a day count.
			if (lastRanAt > dayAt12am + scheduleTime) { 
				// already ran after today's scheduled time, look from tomorrow on
				daysToAdd = dayAt12am + scheduleTime + 24 * 60 * 60 * 1000 * countDaysToAdd(day + 1);
			} else {
				// Today counts only if it is a scheduled day; otherwise the next scheduled day is
				// searched from tomorrow.
				daysToAdd = isScheduledOn(day) ? 0 : countDaysToAdd(day + 1);
				// The day offset becomes an absolute time; if today is selected but its time has
				// passed without a run, the offset stays 0 and the result below is negative,
				// meaning the run is overdue.
				daysToAdd = dayAt12am + scheduleTime + daysToAdd * 24 * 60 * 60 * 1000;	
			}

			// Example: scheduled at 1:30, today Friday not selected, Monday selected:
			// countDaysToAdd(7) gives 3, so the target is Monday 1:30 and the return is the
			// milliseconds from now until then.
			return  daysToAdd - System.currentTimeMillis();
	
		} catch (InvalidInputException e) {
			
			LoggingFW.log(40000, this, e.getMessage());
			// isDayFlagSet throws when schedulingType is not daily; the message is logged and a
			// fixed negative value is returned instead of a delay.
			return -9223372036854775706L;
			
		}
	}
	
	public String getUserEmail() {return userEmail;}
	
	/////////////////////////////////////////////////////////////////////////
	private boolean isScheduledOn (int day) throws InvalidInputException {
		// Maps Calendar weekdays to bits 1 through 64, Sunday lowest; e.g. schedulerDays 42 (2 + 8
		// + 32) selects Monday, Wednesday and Friday. Any other day value, such as 8, counts as
		// not scheduled.
		if (day == Calendar.SUNDAY)    return isDayFlagSet(1);
		if (day == Calendar.MONDAY)    return isDayFlagSet(2);
		if (day == Calendar.TUESDAY)   return isDayFlagSet(4);
		if (day == Calendar.WEDNESDAY) return isDayFlagSet(8);
		if (day == Calendar.THURSDAY)  return isDayFlagSet(16);
		if (day == Calendar.FRIDAY)    return isDayFlagSet(32);
		if (day == Calendar.SATURDAY)  return isDayFlagSet(64);
		
		return false;
	}

	/////////////////////////////////////////////////////////////////////////
	private boolean isDayFlagSet(int dayMask) throws InvalidInputException {
		if (schedulingType != 1)
			throw new InvalidInputException("Scheduling type is not set to DAILY.");
		// Every bit of dayMask must be set; with the single-bit masks passed by isScheduledOn this
		// is a plain bit test.
		if ((schedulerDays & dayMask) == dayMask) return true;
		return false;	
	}
	
	///////////////////////////////////////////////////////////////////////////

	private void pruneExcludedObjects() {

		// Excluded objects that have no parent (in the include objects list), are not needed and
		// should be removed.
		
		for (int i=excludedObjects.size()-1; i >= 0; i--) {
			// The loop walks from the end so removing index i does not shift entries still to be
			// visited. An exclusion survives only if it starts with the path of at least one
			// inclusion, a plain string prefix test; with no inclusions every exclusion is
			// removed.
			String value = (String) excludedObjects.get(i);
			boolean found = false;
			for (int j=0; j < includedObjects.size(); j++) {
				if (value.startsWith(((IncludedObject)includedObjects.get(j)).getPath())) {
					found = true;
				}
			}
			if (found == false) excludedObjects.remove(i);
		}
	}

	///////////////////////////////////////////////////////////////////////////
	private void appendPlugins(Node node) {
		Element e;		
	
		// Builds a plugins element holding one plugin element with a pid attribute per plugin, in
		// list order, each wrapping an element named by the plugin's getName that the plugin fills
		// through apply.
		Element plugins = document.createElement("plugins");	
		plugins.appendChild(extraPadding(4));
		
		for (int i=0; i < this.plugins.size(); i++) {
			Element nodePlugins = document.createElement("plugin");
			
			setAttributeValue(nodePlugins, "pid", ((SyncrifyPlugin)this.plugins.get(i)).getPriority() + "");
			
			e = document.createElement(((SyncrifyPlugin)this.plugins.get(i)).getName());
			((SyncrifyPlugin)this.plugins.get(i)).apply(document, e);
			
			// Padding levels rise with nesting depth: 3 before the plugins element, 4 inside it, 5
			// inside each plugin.
			nodePlugins.appendChild(extraPadding(5));
			nodePlugins.appendChild(e);
			nodePlugins.appendChild(extraPadding(4));

			plugins.appendChild(nodePlugins);
			plugins.appendChild(extraPadding(3));
		}
		
		node.appendChild(extraPadding(3));
		// Appended to whatever node is passed; save passes the root element, after the exclusions.
		node.appendChild(plugins);		
	}
	
	///////////////////////////////////////////////////////////////////////////
	public void save(boolean debugModeOn) {
		Element nodeProfileName , nodeLocalPath, nodeServerUrl, nodeUserEmail;
   	 	Element nodePassword, nodeSendEmail;
   	 	Element nodeDirection, nodeVersionsToKeep;  
   	 	Element e;
   	 	
   	 	// Path from getProfileFile, so the profile name in effect when save is called decides both
   	 	// the file name and the profileName element.
   	 	String fileName = getProfileFile().getAbsolutePath();
		
		LoggingFW.log(10000, "ClientProfile", "About to a save user config file. File name is " + fileName);
		
		// Replaces any document previously built or loaded by the base class with an empty one, so
		// every save writes all fields from the current object state.
		document = createNewDocument();
    	 	
    	 	Element rootElement = document.createElement("BackupProfile");
		    	document.appendChild(rootElement);
		    	
		    	nodeProfileName = document.createElement("profileName");
			nodeProfileName.appendChild(document.createTextNode(this.profileName));
				
			rootElement.appendChild(extraPadding(3));
			rootElement.appendChild(nodeProfileName);
			    		    	
		    	nodeLocalPath = document.createElement("localPath");
			nodeLocalPath.appendChild(document.createTextNode(localPath));	
			
			rootElement.appendChild(extraPadding(3));
			rootElement.appendChild(nodeLocalPath);
			    		    	
		    	nodeServerUrl = document.createElement("serverUrl");
			nodeServerUrl.appendChild(document.createTextNode(serverUrl));	
			
			rootElement.appendChild(extraPadding(3));
			rootElement.appendChild(nodeServerUrl);
			    		    	
		    	nodeUserEmail = document.createElement("userEmail");
			nodeUserEmail.appendChild(document.createTextNode(userEmail));	
			
			rootElement.appendChild(extraPadding(3));
			rootElement.appendChild(nodeUserEmail);
						
			nodePassword = document.createElement("password");
			
			
			// A null or empty password is written as empty text; otherwise the result of
			// GenericUtils.encode(password, 8) is stored.
			if (password == null || password.length() == 0){
				nodePassword.appendChild(document.createTextNode(""));	
			} else {
				nodePassword.appendChild(document.createTextNode(GenericUtils.encode(password, 8)));
			}
			
			
			rootElement.appendChild(extraPadding(3));
			rootElement.appendChild(nodePassword);
			
			
			Element nodeEncKey = document.createElement("encryptionKey");
			// Uses trim, so a key of only spaces counts as empty here, unlike the password check
			// above.
			if (encryptionKey == null || encryptionKey.trim().length() == 0){
				nodeEncKey.appendChild(document.createTextNode(""));	
			} else if (encryptionKey.startsWith("Hidden ")) {
				nodeEncKey.appendChild(document.createTextNode(encryptionKey));
			} else {	    	 			
				nodeEncKey.appendChild(document.createTextNode(GenericUtils.encode(encryptionKey, 16)));
			}
			rootElement.appendChild(extraPadding(3));
			rootElement.appendChild(nodeEncKey);
			
			nodeSendEmail = document.createElement("sendEmail");
			nodeSendEmail.appendChild(document.createTextNode("" + sendEmail));
			
			rootElement.appendChild(extraPadding(3));
			rootElement.appendChild(nodeSendEmail);
			
			// Adding compressFile key
			Element nodeCompressFiles = document.createElement("compressFiles");
			nodeCompressFiles.appendChild(document.createTextNode("" + compressFiles));
			
			rootElement.appendChild(extraPadding(3));
			rootElement.appendChild(nodeCompressFiles);
			
			// Adding deleteFromServer key
			Element nodeDeleteFromServer = document.createElement("deleteFromServer");			
			nodeDeleteFromServer.appendChild(document.createTextNode("" + deleteFromServer));			
			rootElement.appendChild(extraPadding(3));
			rootElement.appendChild(nodeDeleteFromServer);
			
			// Adding versionsToKeep key
			nodeVersionsToKeep = document.createElement("versionsToKeep");   	 			
			nodeVersionsToKeep.appendChild(document.createTextNode("" + (versionsToKeep)));	   	 			
			rootElement.appendChild(extraPadding(3));
			rootElement.appendChild(nodeVersionsToKeep);
			
			nodeDirection = document.createElement("direction");
			nodeDirection.appendChild(document.createTextNode("" + direction));
			
			rootElement.appendChild(extraPadding(3));
			rootElement.appendChild(nodeDirection);
			
			/////////////////////////////////////////////////////////////////////////////////////////////////////
			//  Email recipients
			Element nodeEmailRecipients = document.createElement("emailRecipients");
			nodeEmailRecipients.appendChild(document.createTextNode(emailRecipients));

			rootElement.appendChild(extraPadding(3));
			rootElement.appendChild(nodeEmailRecipients);
			
			/////////////////////////////////////////////////////////////////////////////////////////////////////
			// Time zone offset
			Element nodeTimeZoneOffset = document.createElement("timeZoneOffset");
			nodeTimeZoneOffset.appendChild(document.createTextNode("" + timeZoneOffset));

			rootElement.appendChild(extraPadding(3));
			rootElement.appendChild(nodeTimeZoneOffset);
			
			
			/////////////////////////////////////////////////////////////////////////////////////////////////////
			// The time zone offset at creation time is set the first time the profile is saved
			
			if (timeZoneOffsetAtCreateTime == -1) {
				// Recorded only on the first save, while the field still holds -1; the value then
				// stays fixed across later saves even if the zone or daylight saving changes.
				timeZoneOffsetAtCreateTime = 
					TimeZone.getDefault().getOffset(System.currentTimeMillis());					
			}
			
			Element nodeTimeZoneOffsetAtCreateTime = 
				document.createElement("timeZoneOffsetAtCreateTime");
			
			nodeTimeZoneOffsetAtCreateTime.appendChild(
						document.createTextNode("" + timeZoneOffsetAtCreateTime));

			rootElement.appendChild(extraPadding(3));
			rootElement.appendChild(nodeTimeZoneOffsetAtCreateTime);					
			
			/////////////////////////////////////////////////////////////////////////////////////////////////////
			
			Element nodeBackupType = document.createElement("backupType");
			nodeBackupType.appendChild(document.createTextNode("" + backupType));

			rootElement.appendChild(extraPadding(3));
			rootElement.appendChild(nodeBackupType);
			
			/////////////////////////////////////////////////////////////////////////////////////////////////////
			// Email flag 
			Element nodeEmailFlag = document.createElement("emailFlag");
			nodeEmailFlag.appendChild(document.createTextNode("" + emailFlag));

			rootElement.appendChild(extraPadding(3));
			rootElement.appendChild(nodeEmailFlag);
			
			/////////////////////////////////////////////////////////////////////////////////////////////////////
			
			Element nodeUseClientCache = document.createElement("useClientCache");
			nodeUseClientCache.appendChild(document.createTextNode("" + useClientCache));

			rootElement.appendChild(extraPadding(3));
			rootElement.appendChild(nodeUseClientCache);
			
			/////////////////////////////////////////////////////////////////////////////////////////////////////
			// Scheduling a profile job
			
			Element nodeSchedulingType = document.createElement("schedulingType");
			nodeSchedulingType.appendChild(document.createTextNode("" + schedulingType));
			
			rootElement.appendChild(extraPadding(3));
			rootElement.appendChild(nodeSchedulingType);										
			
			// schedulerDays is only written for daily profiles and schedulerMinutes for daily and
			// timed ones; other types omit these elements.
			if (schedulingType == 1) {
				Element nodeSchedulerDays = document.createElement("schedulerDays");
				nodeSchedulerDays.appendChild(document.createTextNode("" + schedulerDays));
				
				rootElement.appendChild(extraPadding(3));
				rootElement.appendChild(nodeSchedulerDays);				
			}
			
			if (schedulingType == 1  || schedulingType == 2) {
				Element nodeSchedulerMinutes = document.createElement("schedulerMinutes");
				nodeSchedulerMinutes.appendChild(document.createTextNode("" + schedulerMinutes));
				
				rootElement.appendChild(extraPadding(3));
				rootElement.appendChild(nodeSchedulerMinutes);				
			}
			
			/////////////////////////////////////////////////////////////////////////////////////////////////////	
			// Shadow copy (VSS) setting, only saved where supported

			if (IpAddressValidator.isShadowCopySupported()) {
			
				// useVss is only written when IpAddressValidator reports shadow copy support;
				// otherwise the element is absent.
				Element nodeUseVss = document.createElement("useVss");			
				nodeUseVss.appendChild(document.createTextNode("" + useVss));			
				
				rootElement.appendChild(extraPadding(3));
				rootElement.appendChild(nodeUseVss);
			
			}

			
			/////////////////////////////////////////////////////////////////////////////////////////////////////
			// Timed and daily path
			/////////////////////////////////////////////////////////////////////////////////////////////////////
			Element nodeLastRanAt = document.createElement("lastRanAt");
			// May hold the schedule clock's start time stored by getTimeUntilNextRun rather than a
			// real run time.
			nodeLastRanAt.appendChild(document.createTextNode("" + lastRanAt));
			
			rootElement.appendChild(extraPadding(3));
			rootElement.appendChild(nodeLastRanAt);

			/////////////////////////////////////////////////////////////////////////////////////////////////////
				    		    	
			Element includedObjects = document.createElement("includedObjects");				
			includedObjects.appendChild(extraPadding(4));
				
			// Each inclusion becomes an includedObject element with the local path as text and
			// serverPath and selectionFilter as attributes.
			for (int i=0; i < this.includedObjects.size(); i++) {
				String includedPath = ((IncludedObject)this.includedObjects.get(i)).getPath();	
				
				LoggingFW.log ( 10000, this, "Adding included file: "  + includedPath );
					    				    			
				e = document.createElement("includedObject");
				e.appendChild(document.createTextNode(((IncludedObject)this.includedObjects.get(i)).getPath()));	   		
				e.setAttribute("serverPath", ((IncludedObject)this.includedObjects.get(i)).getServerPath());
				e.setAttribute("selectionFilter", ((IncludedObject)this.includedObjects.get(i)).getSelectionFilter());
				includedObjects.appendChild(e);
				// Level 3 padding follows the last child, the same level that precedes the list
				// element, and level 4 separates the others; an empty list gets only the opening
				// level 4 padding.
				includedObjects.appendChild(extraPadding(i == this.includedObjects.size() - 1 ? 3 : 4));
			}
			       
			rootElement.appendChild(extraPadding(3));
			rootElement.appendChild(includedObjects);
		    		
				
			// Prunes the in-memory list itself, not just the output, so the dropped exclusions are
			// gone from this object after save.
			pruneExcludedObjects();
			Element excludedObjects = document.createElement("excludedObjects");
			excludedObjects.appendChild(extraPadding(4));
			for (int i=0; i < this.excludedObjects.size(); i++) {
				e = document.createElement("excludedObject");					
				LoggingFW.log ( 10000, this, "Adding excluded file: "  + (String)this.excludedObjects.get(i));	  						    				    			
				e.appendChild(document.createTextNode((String)this.excludedObjects.get(i)));					
				excludedObjects.appendChild(e);		
				excludedObjects.appendChild(extraPadding(i == this.excludedObjects.size() - 1 ? 3 : 4));
			}
			
			rootElement.appendChild(extraPadding(3));
			rootElement.appendChild(excludedObjects);
			
			// Plugins are the last child before the closing level 0 padding.
			appendPlugins(rootElement);		
							
		    	rootElement.appendChild(extraPadding(0));
			
			// The encoding from the profile.encoding property, ISO-8859-1 by default, is set
			// through XmlEncoding's static setter just before this write.
			String prevEncoding = XmlEncoding.getEncoding();
			String encoding = System.getProperty("profile.encoding", "ISO-8859-1");	
			XmlEncoding.setEncoding(encoding);
			// Written through the base class's saveDocumentWithBackup using the full path resolved
			// at the start of save.
			saveDocumentWithBackup(fileName);
			// Afterwards the encoding is set to DEFAULT, and only when a non-empty encoding was in
			// place before; otherwise it stays as set above.
			if (prevEncoding != null && prevEncoding.length() > 0) XmlEncoding.setEncoding("DEFAULT");			
	}

	public void setProfileName(String newProfileName) {
		this.profileName = newProfileName;
	}

    
}
