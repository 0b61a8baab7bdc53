/*
 * Loads the branded 256-pixel icon and hands it to the macOS Dock through reflection. The icon
 * comes from a web address if one answers, and otherwise from the class path. Any failure along
 * the way is only logged.
 */
package com.velronia.syncrify.client;

import logging.Logger;
import com.velronia.syncrify.support2.Branding;
import java.awt.Image;
import java.lang.reflect.Method;
import java.net.URL;

import javax.swing.ImageIcon;

public final class DockIconSetter {

	public final void setDockIcon() {
	
        try {
        	
        	String logoLocation = Branding.getInstance().getIconPath(256);
        	
        	URL iconURL;
        	// Any location beginning with "http", https included, is treated as remote; if it
        	// cannot be opened, the bundled logo256.png is used instead.
        	if (logoLocation.startsWith("http")) {
        		iconURL = new URL(logoLocation);
        		if (!isUrlReachable(logoLocation)) {
        			iconURL = getClass().getResource("/images/logo256.png");
        		}
        	} else {
        		iconURL = getClass().getResource(logoLocation);
        	}
        	
        	ImageIcon icon = new ImageIcon(iconURL);
        	Image img = icon.getImage();

            // Reached through reflection so the Apple classes are needed only at run time; where
            // they are absent, Class.forName throws and the catch below logs it.
            Class application = Class.forName("com.apple.eawt.Application");
            Method getApplication = application.getMethod("getApplication");
            Object app = getApplication.invoke(null);
            Class applicationClass = app.getClass();
            Method setDockIconImage = applicationClass.getMethod("setDockIconImage", Image.class);
            setDockIconImage.invoke(app, img);
        } catch (Throwable t) {
        	Logger.log(
        			Logger.ERROR,
        			this,
        			"Unable to set icon in Dock. " + t.getMessage());
        }
	}
	
	private static boolean isUrlReachable(String url) {
		URL checkUrl = null;
		try {
			checkUrl = new URL (url);
			// Reachable means opening a stream succeeds; a malformed URL or any I/O failure gives
			// false.
			checkUrl.openStream();
			return true;
		} catch (Throwable e) {
			return false;
		}

	}	
}
