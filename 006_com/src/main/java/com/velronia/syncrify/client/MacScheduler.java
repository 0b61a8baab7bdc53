/*
 * Implements ScheduleHandler by building a fresh ProfileSchedule from the given profile or account
 * name on each call, and treats the presence of its plist as an active schedule. getSchedule loads
 * the settings before it reads the type and minute, while isScheduleRunning and removeSchedule
 * work on the plist without loading settings.
 */
package com.velronia.syncrify.client;

import com.velronia.archive.CommonUtils;

/**
 * Scheduling through a ProfileSchedule for each profile or account.
 */
public final class MacScheduler implements ScheduleHandler
{
	public final boolean validateSchedule(String profileName)
	{
		// No validation required
		return true;
	}
	
	/**
	 * This opens the ScheduleDialog for the profile.
	 */
	public final void setSchedule(String profileName)
	{
		ScheduleDialog schedDlg;
		// Owner and position both come from the SyncrifyClient singleton, so the dialog opens over
		// the client window.
		schedDlg = new ScheduleDialog(SyncrifyClient.getInstance(), profileName );
		schedDlg.setLocationRelativeTo(SyncrifyClient.getInstance());
		schedDlg.setVisible(true);
	}

	public final String getSchedule(String account)
	{
		ProfileSchedule schedule = new ProfileSchedule(account);
		schedule.loadSettings();
		
		if( ! schedule.hasPlist()) {
			return ScheduleHandler.defaultScheduleMessage;
		}

		StringBuffer buff = new StringBuffer();
		// Lines end in CR LF. Labels go through padRight with 10 and a space, the same width as
		// the "Type:     " prefix in the error line.
		String nl = "\r\n";
	
		buff.append(CommonUtils.padRight(Messages.getInstance().getString("LBL_USER_ID"), 10, ' ')).append(System.getProperty("user.name")).append(nl);
		buff.append(CommonUtils.padRight(Messages.getInstance().getString("LBL_STATUS"), 10, ' ')).append("Schedule exists").append(nl);

		// Type 2 shows a formatted message with the minute, type 1 shows describeSchedule, and any
		// other type adds an error line with no trailing line break.
		if(schedule.getScheduleType() == 2) {
			buff.append(CommonUtils.padRight(Messages.getInstance().getString("LBL_SCHEDULE"), 10, ' ')).append(
					Messages.getInstance().getFormatted("LBL_SCHEDULE_EXISTS", Integer.valueOf(schedule.getMinute()) ) ).append(nl);
		} else if(schedule.getScheduleType() == 1){
			buff.append(CommonUtils.padRight(Messages.getInstance().getString("LBL_SCHEDULE"), 10, ' ')).append(schedule.describeSchedule()).append(nl);
		} else {
			buff.append("Type:     Error");
		}
		return buff.toString();
		
	}
	
	public final boolean isScheduleEnabled()
	{
		return true;
	}

	/**
	 * This only unloads the existing agent.
	 */
	public final void removeSchedule(String profile)
	{
		ProfileSchedule schedule = new ProfileSchedule(profile);
		schedule.removePlist();
		
	}
	
	public final boolean isScheduleRunning(String profile)
	{
		ProfileSchedule schedule = new ProfileSchedule(profile);
		return schedule.hasPlist();
	}

	/** No next run time is computed for launchd schedules. */
	public final long getScheduleTime(String profile)
	{
		return -1;
	}
}
