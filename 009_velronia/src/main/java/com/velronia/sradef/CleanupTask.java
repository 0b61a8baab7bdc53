/*
 * Shutdown-hook task that runs each configured cleanup object in list order, then stops logging,
 * and relaunches the application when AppLauncher.shuttingDown is set.
 */
package com.velronia.sradef;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.sradef.util.AppLauncher;

import java.util.List;

final class CleanupTask implements Runnable {
	CleanupTask(BootLoader me) {
	}

	public final void run() {
		List cleanupObjects = StaticConfig.getInstance().getAllCleanupObjects();
		Runnable r;
		for (int i = 0; i < cleanupObjects.size(); i++) {
			r = (Runnable) cleanupObjects.get(i);
			r.run();
		}
		// Runs after the loop, so cleanup objects can still log.
		LoggingFW.terminate();

		if (AppLauncher.shuttingDown)
			AppLauncher.launchApplication();
	}
}
