/*
 * Installs the system look and feel, or Nimbus when the property use.nimbus.lf is "true", and
 * records a matching base size of 20 or 24. Any failure is only printed to standard error.
 */
package com.velronia.syncrify.client;

import javax.swing.UIManager;

public final class LookAndFeelInstaller {

	private static final String NO_NAME = null;
	public static int baseSize = 20;
	
	public static void install() {
		try {
			String lookAndFeelClassName = null;
			boolean disableNimbus = !System.getProperty("use.nimbus.lf", "false").equals("true");
			// Reset on each call so the size matches the chosen look and feel.
			baseSize = 20;
			if (disableNimbus) {
				lookAndFeelClassName = UIManager.getSystemLookAndFeelClassName();
			} else {
				try {
					for (UIManager.LookAndFeelInfo laf : UIManager.getInstalledLookAndFeels()) {
						if ("Nimbus".equals(laf.getName())) {
							lookAndFeelClassName = laf.getClassName();
							// Nimbus uses the larger base size of 24.
							baseSize = 24;
							break;
						}
					}
				} catch (Exception tryDefault) {
					lookAndFeelClassName = UIManager.getSystemLookAndFeelClassName();
				}
			}
			UIManager.setLookAndFeel(lookAndFeelClassName);
		} catch (Throwable failed) {
			System.err.println("Cannot install " + NO_NAME + " on this platform:"+ failed.getMessage());
		}
	}
}
