/*
 * Reads schedule settings from the XML text of a plist and copies them into a ProfileSchedule.
 */
package com.velronia.syncrify.client;

import com.velronia.archive.CommonUtils;
import com.velronia.logging.Logger2;
import com.velronia.xml.XmlConfigReader;

/**
 * 
 * Loads ProfileSchedule from a Plist file
 * 
 */
public final class PlistScheduleLoader extends XmlConfigReader {

	private boolean loaded = false;

	PlistScheduleLoader( String content) {
		super();
		// Null or empty content leaves the loader unloaded without logging.
		if ( content == null || content.length() == 0 ) {
			return;
		}
		if ( loadFromStream(CommonUtils.toInputStream(content))) {
			loaded = true;
		} else {
			Logger2.log(Logger2.ERROR, this, "Unable to read Syncrify specific XML from plist file");
		}
	}

	final boolean isLoaded() {
		return loaded;
	}

	public final void applySchedule( ProfileSchedule schedule ) {
		// Runs whether or not the content loaded; isLoaded tells callers which case they have.
		schedule.setScheduleType(getDocElementInt("sync_schedType", 0));
		schedule.setHour(getDocElementInt("sync_hour", 0));
		schedule.setMinute(getDocElementInt("sync_minute", 0));
		schedule.setDays(getDocElementInt("sync_days", 0));
	}
}
