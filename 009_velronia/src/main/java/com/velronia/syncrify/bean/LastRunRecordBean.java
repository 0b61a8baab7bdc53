package com.velronia.syncrify.bean;

import com.velronia.commons.util.GenericUtils;

/**
* This bean holds the last run settings of a profile for display. This is a dumb class with getters and setters.
*/
public class LastRunRecordBean {

   protected boolean alive; // Indicates whether the profile is running (alive)
   protected String hostName;
   protected String ipAddressAsString;
   protected long lastRunEndTime;
   protected String login; // Login ID of the user
   protected long nextRun;
   protected String profileName;

   public String getHostName() {
	   return hostName;
   }
   
	public String getIpAddressAsString() {
		return ipAddressAsString;
	}

	/**
	 * The key identifies a row as host-login-profile and is also the source of hashCode; equals is
	 * not overridden.
	 */
	public String getKey() {
		return new StringBuilder(String.valueOf(hostName)).append("-").append(login).append("-").append(profileName).toString();
	}
   
   public long getLastRunEndTime() {
	   return lastRunEndTime;
   }
   
   public String getLogin() {
	  return login;
   }

   public long getNextRun() {
	   return nextRun;
   }
   
   // Returns the next run, or 0 if no next run is set
   public long getNextRunAbsolute() {
	   if (nextRun <= 0)
		   return 0;
	   return nextRun;
   }
   
   public String getNextRunAbsoluteAsString() {
	   return GenericUtils.formatDateTime(getNextRunAbsolute());
   }
   
   public String getProfileName() {
	  return profileName;
   }
   
   /**
    * Overdue colors: grey for up to 10 minutes past the scheduled run, blue for up to 2 days, red
    * beyond that; a run still in the future is black.
    */
   public String getRowColor() {

		long duration = nextRun - System.currentTimeMillis();

		// Just scheduled
		if (duration >= 0)
			return "black";

		// Expired recently
		if (duration > (0L - 10 * 60 * 1000))
			return "grey";

		// ~ Yesterday
		if (duration > (0L - 2 * 24 * 60 * 60 * 1000))
			return "blue";

		// Long ago
		return "red";
	   
   }

	// Returns the time until next scheduled run; Negative if the profile has
	// missed a run
	public long getTimeDiff() {

		return nextRun - System.currentTimeMillis();
	}

	@Override
	public int hashCode() {

		return getKey().hashCode();
	}

   public boolean isAlive() {
	   return alive;
   }
   
   public void setAlive(boolean b) {
	   alive = b;
   }
   
   public void setHostName(String s) {
	   hostName = s;
   }
   
	/**
	 * A null address is ignored, so an address set earlier is kept.
	 */
	public void setIpAddress(String string) {
		if (string==null) return;
		ipAddressAsString = string;
	}

	public void setLastRunEndTime(long end) {
	   lastRunEndTime = end;
   }
   
   public void setLogin(String s) {
	   this.login = s;
   }

	public void setNextRun(long l) {    	   
	   nextRun = l;
   }
	
	public void setProfileName(String s) {
	   this.profileName = s;
   }
}
