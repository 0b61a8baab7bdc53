/*
 * Carries a profile's last and next run times along with its server host, name and uid, filled
 * from a ClientProfile by inflate or set one by one. Both run-time getters go through
 * formatRunTime, which turns the sentinel values into labels and any other time into relative
 * text. toString joins the raw fields with commas.
 */
package com.velronia.syncrify.bean;

import com.velronia.commons.util.GenericUtils;
import com.velronia.syncrify.client.ClientProfile;

public class PingDataForProfile {
	private String uid;
	private long lastRun;
	private long nextRun;
	private String serverHost;
	private String profileName;

	public String getLastRanAsString(){
		return formatRunTime(lastRun, false);
	}
	public long getLastRun() {
		return lastRun;
	}
	/**
	 * Each of the four sentinel values gets its own label before any time formatting; next picks
	 * future-time text for the next run and past-time text for the last run.
	 */
	private static String formatRunTime( long runTime, boolean next){
		if ( runTime == -9223372036854775707L)
			return "Disabled";
		else
			if ( runTime == -9223372036854775705L)
				return "Error";
			else
				if ( runTime == -9223372036854775706L)
					return "Never";
				else
					if ( runTime == -9223372036854775708L) 
						return "N/A";
					else{
				 		// Zero also reads as Never, so an unset field shows the same label as the
				 		// Never sentinel.
				 		return runTime == 0
				 			? "Never"
				 			: (next ? GenericUtils.formatFutureTime( runTime) : GenericUtils.formatPastTime( runTime));
					}
	}
	public long getNextRun() {
		return nextRun;
	}
	public String getNextRunAsString(){
		return formatRunTime(nextRun, true);
	}
	public String getProfileName() {
		return profileName;
	}
	public String getServerHost() {
		return serverHost;
	}
	public String getUid() {
		return uid;
	}
	public void inflate( ClientProfile prof){
		this.lastRun = prof.getLastRun();
		this.nextRun = prof.getNextRun();
		this.serverHost = prof.getServerHost(-1);
		this.uid = prof.getUid();
		this.profileName = prof.getProfileName();
	}
	/*
	 * For long values, the following values represents:			
			DISABLED	= -9223372036854775707L;
			ERROR		= -9223372036854775705L;
			NEVER		= -9223372036854775706L;
			NONE		= -9223372036854775708L;
	 */
	public void setLastRun(long lastRun) {
		this.lastRun = lastRun;
	}

	public void setNextRun(long nextRun) {
		this.nextRun = nextRun;
	}

	public void setProfileName(String profileName) {
		this.profileName = profileName;
	}

	public void setServerHost(String serverHost) {
		this.serverHost = serverHost;
	}
	public void setUid(String uid) {
		this.uid = uid;
	}
	public String toString(){
		return this.lastRun + "," + this.nextRun	+ "," + this.profileName + "," + this.serverHost + "," + this.uid;
	}
}
