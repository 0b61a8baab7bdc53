package com.velronia.syncrify.cache;

import java.io.File;

/**
 * Development-machine switch. Dev mode is on when a file named 'devmac.txt'
 * exists in the working directory. Currently every feature check returns
 * false, also in dev mode.
 */
public final class DevMachineCheck {

	private static DevMachineCheck instance = null;
	private boolean devMode = false;

	private DevMachineCheck() {
		// Read once when the instance is first created. Adding or removing devmac.txt later has no
		// effect.
		devMode = (new File("devmac.txt")).exists();
	}

	public static DevMachineCheck getInstance() {
		if (instance == null) {
			instance = new DevMachineCheck();
		}
		return instance;
	}

	/**
	 * Every path returns false, whatever the type or mode.
	 */
	public final boolean isEnabled(final int type) {
		if (!devMode) {
			return false;
		}
		if (type == 2) {
			return false;
		} else if (type == 1) {
			return false;
		} else if (type == 3) {
			return false;
		} else if (type == 4) {
			return false;
		}
		return false;
	}
}
