package com.velronia.syncrify.dr;

import com.velronia.archive.ArgumentList;
import com.velronia.archive.CommonUtils;
import com.velronia.archive.LicenseChecker;
import com.velronia.logging.ActivityLog;
import listeners.ConfigListener;
import com.velronia.a.error.ConfigException;
import com.velronia.config.ConfigManager;
import com.velronia.config.StaticConfig;
import com.velronia.syncrify.support2.EditionDetector;

import java.io.File;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;

/*
 * Class to backup the configuration file when it changes. This class will also check if this server
 * qualifies for DR and if it does not, then it disallows DR by setting drType to 0.
 */
public final class DRBackupJob implements ConfigListener {

	private static DRBackupJob	instance	= null;

	/**
	 * Lazily creates the single instance on first call; the check is not synchronized.
	 */
	public static DRBackupJob getInstance() {
		if (instance == null) {
			instance = new DRBackupJob();
		}
		return instance;
	}

	private long				lastRunTime;

	private DRBackupJob() {
		new Hashtable();
		new Hashtable();
		new ArgumentList();
		lastRunTime = 0;
	}

	/*
	 * Demotes a DR primary server (drType 2) to drType 0 when its edition level is below 2.
	 * The check runs at most once an hour.
	 */
	private boolean checkAndDemote() {
		if (getDrType() != 2) {
			return false; // No need to bother. It is not even configured as a DR primary
		}
		// Skips the check until an hour (3,600,000 ms) has passed since the last one; lastRunTime
		// starts at 0, so the first call always checks.
		if (lastRunTime + 3600000 > System.currentTimeMillis()) { // 1 hour
			return false;
		}

		// Remember when was the last check
		lastRunTime = System.currentTimeMillis();

		EditionDetector detector = new EditionDetector();
		int edition = detector.detectEdition();
		String lic = ConfigManager.getInstance().getString(CommonUtils.shiftCharsUp("mr"));
		if (edition >= 2) {
			LicenseChecker lc = new LicenseChecker();
			Date exp = lc.getExpiryDate(lic);
			// An unexpired license that is not perpetual keeps the drType as is; a perpetual or
			// expired one falls through to the edition check.
			if (!exp.equals(LicenseChecker.getPerpetualDate()) && exp.after(new Date())) { // License not expired yet
				return false;
			}
		}

		// The edition is read again here rather than reusing the earlier value.
		if (detector.detectEdition() < 2) {
			try {
				ConfigManager.getInstance().setParameter("drType", "0");
				// Saving notifies listeners, which can call handleEvent on this object again;
				// drType is already 0 by then, so that call ends at the drType check.
				ConfigManager.getInstance().saveAndNotify();
				return true;
			} catch (ConfigException e) {
				return false;
			}
		}
		return false;
	}

	@Override
	public final void configChanged(int event, Object o) {
		// Only event 2 coming from the ConfigManager singleton starts a backup; other events and
		// sources are ignored.
		if (event != 2) {
			return;
		}

		if (o != ConfigManager.getInstance()) {
			return;
		}

		// The demotion runs first so that a server that just lost its DR status sends nothing.
		checkAndDemote(); // See if this server qualifies for DR. If not, demote it

		if (getDrType() != 2) {
			ActivityLog.log(ActivityLog.DEBUG, "DRJobs", "DR backup aborted. This machine is not a DR primary server.");
			return;
		}

		// Send the configuration file to every configured slave server
		List slaves = CommonUtils.splitCommaList(ConfigManager.getInstance().getString("slaveServers"));
		// No configured slave list means there is nothing to send.
		if (slaves == null) {
			return;
		}

		for (int i = 0; i < slaves.size(); i++) {
			String slave = (String) slaves.get(i);
			// Each slave gets its own DRRunner and a full, sequential upload of the same file.
			File file = new File(StaticConfig.getInstance().getDataDirectory(), "AppConfig.xml");
			// Flag 4 marks the configuration file
			new DRRunner(
					ConfigManager.getInstance().getInt("maxDRThreads", 5)).backupFile(
							file, slave, 4);
		}
	}

	/*
	 * Get the DR type. 2 marks a DR primary server; 0 is the default.
	 */
	public static int getDrType() {
		return ConfigManager.getInstance().getInt("drType", 0);
	}

	public static File getPatchesDir() {
		return new File("patchesDR");
	}
}
