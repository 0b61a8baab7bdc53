/*
 * Implements ScheduleHandler for local backup profiles, keying each schedule on the profile name
 * through ProfileSchedule. No state is held: every method builds a fresh ProfileSchedule, and a
 * schedule counts as present exactly when its plist exists. Editing a schedule is handed to
 * ScheduleDialog.
 */
package com.velronia.syncrify.client;

import app.crypt.ClientUtils;
import com.velronia.crypto.FileUtils;

/**
 * This class is responsible for managing schedule for 
 * local backup profile
 */
public final class ScheduleProfileManager implements ScheduleHandler {

   @Override
   public final boolean validateSchedule(final String profileName) {
      // Every profile is reported as valid; no check is made.
      return true;
   }

   @Override
   public final void removeSchedule(final String profileName) {
      ProfileSchedule settings = new ProfileSchedule(profileName);
      settings.removePlist();
   }

	@Override
	public final String getSchedule(final String profileName) {
		ProfileSchedule settings = new ProfileSchedule(profileName);
		settings.loadSettings();
		// The report is built only when a plist exists; otherwise the handler's default message is
		// returned.
		if (settings.hasPlist()) {
			StringBuffer answer = new StringBuffer();
			String NL = "\r\n";
			// Labels are right-padded with spaces to 10 characters so the values line up in a
			// column.
			answer.append(ClientUtils.padRight(Messages.getInstance().getString("LBL_USER_ID"),10, ' ')).append(System.getProperty("user.name")).append(NL);
			answer.append(ClientUtils.padRight(Messages.getInstance().getString("LBL_STATUS"),10, ' ')).append("Schedule exists").append(NL);
			// Type 2 shows only the hour through a formatted message, type 1 uses the schedule's
			// own description, and any other type adds an error line with no trailing newline.
			if (settings.getScheduleType() == 2) {
				answer.append(ClientUtils.padRight(Messages.getInstance().getString("LBL_SCHEDULE"),10, ' ')).append(Messages.getInstance().getFormatted("LBL_SCHEDULE_EXISTS", settings.getHour())).append(NL);
			} else if (settings.getScheduleType() == 1) {
				answer.append(ClientUtils.padRight(Messages.getInstance().getString("LBL_SCHEDULE"),10, ' ')).append(settings.describeSchedule()).append(NL);
			} else {
				answer.append("Type:     Error");
			}
			
			return answer.toString();
		}
		
		return defaultScheduleMessage;
	}

	@Override
	public final boolean isScheduleEnabled() {
		return true;
	}

   @Override
   public final void setSchedule(final String profileName) {
      ScheduleDialog aDlg = new ScheduleDialog(SyncrifyClient.getInstance(), profileName);
      aDlg.setLocationRelativeTo(SyncrifyClient.getInstance());
      aDlg.setVisible(true);
   }

	@Override
	public final boolean isScheduleRunning(final String profileName) {
		ProfileSchedule settings = new ProfileSchedule(profileName);		
		// Only checks that the plist exists; it does not check whether a job is currently running.
		return settings.hasPlist();
	}

	
	public final long getScheduleTime(final String profileName) {
		// -1 is returned for every profile; no time is looked up.
		return -1; 
	}
}
