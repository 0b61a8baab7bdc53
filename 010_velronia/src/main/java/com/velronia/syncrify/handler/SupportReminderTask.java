/*
 * Sleeps twenty minutes, then resets the UpdateChecker's last check and asks it for the expiry
 * time; an interrupt skips both calls.
 */
package com.velronia.syncrify.handler;

import com.velronia.syncrify.cache.UpdateChecker;

final class SupportReminderTask implements Runnable {

	SupportReminderTask(SupportExpReminder ecb) {
	}
	
	@Override
	public final void run() {
		try {
			Thread.sleep(1200000);
			UpdateChecker.getInstance().resetLastCheck();
			UpdateChecker.getInstance().getExpiryTime();
		} catch (InterruptedException v) {
		}
	}
}
