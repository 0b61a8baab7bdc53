/*
 * Runnable that waits 20 minutes, then clears UpdateChecker's last check and asks it for the
 * expiry time; an interrupt skips both.
 */
package com.velronia.syncrify.handler;

import com.velronia.syncrify.cache.UpdateChecker;

final class PeriodicLicenseRefresh implements Runnable {

	PeriodicLicenseRefresh(final SupportExpReminder supportExpReminder) {
	}

	@Override
	public final void run() {
		try {

			Thread.sleep(20 * 60 * 1000);
			UpdateChecker.getInstance().resetLastCheck();
			UpdateChecker.getInstance().getExpiryTime();
		} catch (InterruptedException _iex) {
		}
	}
}
