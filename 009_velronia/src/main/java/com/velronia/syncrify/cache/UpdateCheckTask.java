package com.velronia.syncrify.cache;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.GenericUtils;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.sradef.util.VersionManager;

import java.io.File;
import java.util.Hashtable;

final class UpdateCheckTask implements Runnable {

	private UpdateChecker uc = null;

	UpdateCheckTask(UpdateChecker uc) {
		this.uc = uc;
	}

	public final void run() {
		// Runs first so that latestBuild reflects a fresh server response.
		uc.getExpiryTime();

		try{
			// Notify administrator of the availability of a newer version
			boolean trueOrNew = VersionManager.getInstance().checkForNewVersion();
			// The stored build defaults to 0; mail goes out only when the new build exceeds the
			// last one notified, so each build is announced once.
			if(trueOrNew && AppConfig.getInstance().getIntValue("notifyAdminForNewVer", 0) >= 0  && AppConfig.getInstance().getIntValue("notifyAdminForNewVer", 0) < VersionManager.getInstance().getNewBuildNumber()) {
				uc.notifyAdminNewVersion();
			}

			// Whether or not to send out email alerts
			if(uc.latestBuild < 400 || uc.latestBuild >= VersionManager.getInstance().getBuildNumber()){
				return;
			}

			// Send out the reminder at most every 11 hours.
			if(uc.lastReminderTime <= System.currentTimeMillis() - 39600000L){
				// The path is relative to the working directory.
				if(new File("SDLC.do").exists())
					return;

				// Stamped before sending, so a failed mail is not retried for another 11 hours.
				uc.lastReminderTime = System.currentTimeMillis();

				// Get the deadline. If the deadline file exists, then the deadline is 10 days from the last 
				// modification of that file, otherwise it's ten days from now.
				File file = new File(StaticConfig.getInstance().getConfigFolder() + "dl_" + uc.latestBuild +  ".txt" );
				long deadline;
				if(file.exists()) {
					// 864000000 ms is 10 days. The file is written on the first reminder, so the
					// deadline survives restarts.
					deadline = file.lastModified() + 864000000L;
				} else {
					deadline = System.currentTimeMillis() + 864000000L;
					GenericUtils.writeString(file, deadline + "");			
				}

				if(deadline < System.currentTimeMillis()){
					LoggingFW.log(LoggingFW.ERROR, uc, GenericUtils.shiftCharsForward(".drmdbhk chk`umh mnr`dq - xehqbmxR fmhs`mhlqdS"));
					// Ends the whole process with exit code 10.
					System.exit(10);
					return;
				}

				String sub = GenericUtils.shiftCharsForward("CDQHTPDQ MNHSB@ - xehqbmxR mh ldkanqo fmhrmdbhK"); 
				StringBuffer msg = new StringBuffer();
				String newLine = "\r\n";

				UpdateChecker.appendEmailHeader(msg, newLine);

				String content;
				try{					
					content = GenericUtils.fetchUrlContent(GenericUtils.shiftCharsForward("sws.anqobhk/rdkhe/lnb.rbhqsdl`mxr.adv//9ossg"));
				}catch(VelroniaException se){
					// Fallback body used when the template cannot be fetched.
					content = "Please contact Vendor Support. Error number: 420-550";
				}

				Hashtable ht = new Hashtable();
				ht.put("SUPPORT_EXP", GenericUtils.formatDate(uc.expiryTime));
				ht.put("LAST_BUILD", uc.latestBuild + "");
				ht.put("CURRENT_BUILD", VersionManager.getInstance().getBuildNumber() + ""); 
				ht.put("DEADLINE", GenericUtils.formatDate(deadline)); 

				// Placeholders in the content are delimited by "##".
				msg.append(GenericUtils.substituteVariables(content, ht, "##"));
				EmailAlerter.getInstance().sendEmail(sub, msg.toString());

			}
		}catch(Throwable mte){
			// Any failure here is ignored
		}

	}
}
