/*
 * Maps each profile's schedule onto a launchd plist in the user's LaunchAgents folder through
 * ProfileSchedule; every call builds a fresh ProfileSchedule, so no state is kept between calls.
 */
package com.velronia.syncrify.client;

import com.velronia.archive.CommonUtils;

/*
 * Schedule handler for Mac OS X. Schedules are kept as launchd plist
 * files under the user's LaunchAgents folder.
 */
public final class MacScheduleHandler implements ScheduleHandler {

	/**
	 * No schedule time is kept, so every profile gets -1.
	 */
	public long getScheduleTime(String profileName) {
		return -1L;
	}

	@Override
	public void setSchedule(String profileName) {
		ScheduleDialog dpd = new ScheduleDialog(SyncrifyClient.getInstance(), profileName );
		dpd.setLocationRelativeTo(SyncrifyClient.getInstance());
		dpd.setVisible(true);
	}

	@Override
	public void removeSchedule(String profileName) {
		// removePlist unloads the job through launchctl before deleting the file, and does nothing
		// if no file exists.
		ProfileSchedule ms = new ProfileSchedule(profileName);
		ms.removePlist();
	}

	@Override
	public boolean isScheduleRunning(String profileName) {
		// This reports only whether the plist file existed when the object was built; launchd
		// itself is not asked.
		ProfileSchedule ms = new ProfileSchedule(profileName);
		return ms.hasPlist();
	}

	@Override
	public String getSchedule(String profileName) {

		ProfileSchedule ms = new ProfileSchedule(profileName);
		// A failed load is ignored; the type then stays 0 and the Error line is written.
		ms.loadSettings();
		
		String NL = "\r\n";
		StringBuffer sb = new StringBuffer();
		if ( ms.hasPlist() ) {
			sb.append(CommonUtils.padRight(Messages.getInstance().getString("LBL_USER_ID"), 10, ' ')).append(System.getProperty("user.name")).append(NL);
			sb.append(CommonUtils.padRight(Messages.getInstance().getString("LBL_STATUS"), 10, ' ')).append("Schedule exists").append(NL);
			// Type 2 repeats every given number of minutes; type 1 runs at a clock time on the
			// chosen days.
			if (ms.getScheduleType() == 2) {
				sb.append(CommonUtils.padRight(Messages.getInstance().getString("LBL_SCHEDULE"), 10, ' ')).append(Messages.getInstance().getString("LBL_SCHEDULE_EXISTS", ms.getMinute())).append(NL);
			} else if (ms.getScheduleType() == 1){
				sb.append(CommonUtils.padRight(Messages.getInstance().getString("LBL_SCHEDULE"), 10, ' ')).append(ms.describeSchedule()).append(NL);
			} else {
				sb.append("Type:     Error");
			}
			return sb.toString();
		}
		return defaultScheduleMessage;
	}

	@Override
	public boolean isScheduleEnabled() {
		return true;
	}

	@Override
	public boolean validateSchedule(String name) {
		return true;
	}
}
