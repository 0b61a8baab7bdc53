/*
 * Loads the 256-pixel branding logo and sets it as the Dock image through reflection on the Apple
 * application class, so the code needs no compile-time link to that class. Any failure along the
 * way is logged instead of thrown.
 */
package com.velronia.syncrify.client;

import java.awt.Image;
import java.lang.reflect.Method;
import java.net.URL;

import javax.swing.ImageIcon;

import com.velronia.syncrify.support2.Branding;
import com.velronia.logging.Logger2;

/**
 * Updates "Dock" icon in Mac OS
 */
public final class DockIconSetter {

	public final void setDockIcon() {

		try {
			URL dockIconUrlObj = null;
			String dockIconUrl = Branding.getInstance().getLogo(256);
			
			// A remote logo is first probed by opening it; if it cannot be opened, the bundled
			// logo256.png is used instead. Any other value is looked up on the class path.
			if (dockIconUrl.startsWith("http")) {
				dockIconUrlObj = new URL(dockIconUrl);
				if (! isUrlReachable(dockIconUrl)) {
					dockIconUrlObj = this.getClass().getResource("/images/logo256.png") ;
				}
			} else {
				dockIconUrlObj = this.getClass().getResource(dockIconUrl);
			}

			Image image = new ImageIcon(dockIconUrlObj).getImage();

			Class<?> appClass = Class.forName("com.apple.eawt.Application");
			Method getAppMethod = appClass.getMethod("getApplication");
			Object anApplication = getAppMethod.invoke(null);
			Method setDockIconImageMethod = anApplication.getClass().getMethod("setDockIconImage", Image.class);
			setDockIconImageMethod.invoke(anApplication, image);
			
		} catch (Throwable cause) {
			Logger2.log(40000, this, "Unable to set icon in Dock. " + cause.getMessage());
		}
	}
	
	
	private static boolean isUrlReachable(String someUrl) {
		try {
			URL aUrl = new URL(someUrl);
			aUrl.openStream().close();
			return true;
			
		} catch (Throwable ignore) {
			return false;
		}
	}

}
