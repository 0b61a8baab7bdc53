/*
 * Records a client's reported backup schedule in UpcomingBackupRegistry and replies "Ok", or
 * replies "Error: " plus the message if anything throws.
 */
package com.velronia.syncrify.handler;

import com.velronia.syncrify.backupschedule.UpcomingBackupRegistry;
import com.velronia.syncrify.bean.LastRunRecordBean;

public class NextRunInfo extends SyncrifyHandler {

	@Override
	protected void dealWithIt() {
		LastRunRecordBean b = new LastRunRecordBean ();
		try {
			String hostName = request.getParameter("hn");
			// A missing lret or nr parameter makes Long.parseLong throw, which lands in the catch
			// below.
			long lastRunEndTime =  Long.parseLong(request.getParameter("lret"));
			long nextRun = Long.parseLong(request.getParameter("nr"));
			String profileName = request.getParameter("pn");
			String login = request.getParameter("u");
			
			b.setHostName(hostName);
			b.setIpAddress(request.getRemoteAddr());
			b.setLastRunEndTime(lastRunEndTime);
			b.setLogin(login);
			// nr is an offset from now, not a timestamp: nr=60000 stores a next run one minute
			// after this request.
			b.setNextRun(System.currentTimeMillis() + nextRun);
			b.setProfileName(profileName); 
			UpcomingBackupRegistry.getInstance().storeRecord(b); 
			displayText("Ok");
		} catch ( Throwable t ) {
			displayText("Error: " + t.getMessage()); 
		}
	}
}
