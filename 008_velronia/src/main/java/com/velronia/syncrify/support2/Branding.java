package com.velronia.syncrify.support2;

import com.velronia.logging.ActivityLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Locale;
import java.util.Properties;

/**
 * Provides the branding settings of the client, read from defaults.dat
 */

public final class Branding {

	private Properties settings;
	private static Branding instance = null;

	public static Branding getInstance() {
		if (instance == null)
			instance = new Branding();
		return instance;
	}

	private Branding() {
		settings = null;
		File defaultsFile = new File( "defaults.dat" );
		// Settings are never null after this point, so the null checks in getters never fire here.
		settings = new Properties();
		// A defaults.dat in the working directory wins over the bundled resource.
		if ( !defaultsFile.exists() ) {

			URL url = null;

			/*
			 * The skip.defaults.dat system property keeps the bundled defaults.dat from being loaded
			 */
			if ( System.getProperty( "skip.defaults.dat", "false" ).equals( "true" ) ) {
				url = null;
			} else {
				/*
				 * The defaults.dat does not exist in the working directory, so it is read from /resources/defaults.dat
				 */
				try {
					ActivityLog.log(ActivityLog.DEBUG, "ClientBranding", "Class name: " + this.getClass().getName() );
					url = this.getClass().getResource( "/resources/defaults.dat" );
				} catch (Throwable t) {
					ActivityLog.log(ActivityLog.ERROR, this, t.getMessage(), t );
				}

				if ( url != null ) {
					ActivityLog.log(ActivityLog.DEBUG, "ClientBranding", "Defaults.dat found" );
					InputStream is;
					try {
						is = url.openStream();
						settings.load( is );
						// The stream is not closed if load throws.
						is.close();
						ActivityLog.log(ActivityLog.INFO, this, "Inflating default values from resources." );
					} catch (IOException e) {
						ActivityLog.log(ActivityLog.ERROR, this, "Unable to read defaults." );
					}
				} else {
					ActivityLog.log(ActivityLog.DEBUG, "ClientBranding", "No defaults.dat found." );
				}
			}
		} else {
			InputStream is;
			try {
				is = new FileInputStream( defaultsFile );
				settings.load( is );
				is.close();
				ActivityLog.log(ActivityLog.INFO, this, "Inflating default values." );
			} catch (IOException e) {
				ActivityLog.log(ActivityLog.ERROR, this, "Unable to read defaults." );
			}

		}

		/* If the current time has passed the expiration time, only the expiration time is kept in the settings */
		Properties settingsTemp = this.settings;
		// Read before any reset, so an expired file still reports its own time.
		long expTime = this.getExpiryTime();
		if ( settingsTemp == null ) {
			// Do not do anything for null settings
		} else {
			// If we have an expiration time
			if ( expTime > 0 ) {
				// If we are passed the expiration time
				if ( expTime < System.currentTimeMillis() ) {
					// Past expiry, all branding is dropped and only the expiry value is kept, so
					// getters fall back to defaults.
					this.settings = new Properties();
					this.settings.put( "texp.tareekh", String.valueOf( expTime ) );
				}
			}
		}
	}

	/* Returns the loaded branding settings */
	public final Properties getProperties() {
		return settings;
	}

	/* Indicates whether or not the owner of this server is allowed to create more profiles */
	public final boolean isProfileCreationAllowed() {
		if (settings == null)
			return true;
		else
			return settings.getProperty( "allow.profile.creation", "true" ).equalsIgnoreCase( "true" );
	}

	public final boolean showAdvancedOptions() {
		if (settings == null)
			return true;
		else
			return settings.getProperty( "hide.advanced.options", "false" ).equalsIgnoreCase( "false" );
	}

	public final boolean showEncryptionOptions() {
		if (settings == null)
			return true;
		else
			return settings.getProperty( "hide.encryption.options", "false" ).equalsIgnoreCase( "false" );
	}

	/* Indicates if the shared profile feature shall be enabled */
	public final boolean allowSharedProfiles() {
		if (settings == null)
			return true;
		else
			return settings.getProperty( "allow.shared.profiles", "true" ).equalsIgnoreCase( "true" );
	}

	/*
	 * Indicates if the server URL may be edited
	 */
	public final boolean isServerUrlEditable() {
		if (settings == null)
			return true;
		else
			return settings.getProperty( "server.url.readonly", "false" ).equals( "false" );
	}

	/*
	 * Indicates if the status viewer is available on the client side.
	 */
	public final boolean isStatusViewerDisabled() {
		if (settings == null)
			return false;
		else
			return settings.getProperty( "disable.status.viewer", "false" ).equals( "true" );
	}

	/**
	 * Indicates whether or not the scheduler options shall be shown
	 */
	public final boolean showSchedulerOptions() {
		if (settings == null)
			return true;
		else
			return settings.getProperty( "hide.scheduler.options", "false" ).equalsIgnoreCase( "false" );
	}

	/*
	 * The password that guards the start of a branded client; null when none is set
	 */
	public final String getMasterPassword() {
		if (settings == null)
			return null;
		else
			return settings.getProperty( "client.branding.masterpwd" );
	}

	public final String getLinksUrl() {
		if (settings == null) {
			return System.getProperty( "syncrify.brand.linksUrl", "http://www.vendor.example/" );
		} else {
			String rootUrl = settings.getProperty( "site.root.url", "http://www.vendor.example/" );
			if ( rootUrl.endsWith( "/" ) ) {
				return rootUrl;
			} else {
				return rootUrl + "/";
			}
		}
	}

	public final String getAboutUrl() {
		// Empty settings also fall back to the system property, unlike getLinksUrl and getHelpUrl.
		if (settings == null || settings.size() == 0) {
			return System.getProperty( "syncrify.brand.aboutUrl", "http://www.vendor.example/Syncrify.htm" );
		} else {
			return settings.getProperty( "site.about.url", "http://www.vendor.example/Syncrify.htm" );
		}
	}

	public final String getHelpUrl() {
		if (settings == null) {
			return System.getProperty( "syncrify.brand.helpUrl", "http://www.vendor.example/SyncrifyClient.htm" );
		} else {
			return settings.getProperty( "site.help.url", "http://www.vendor.example/SyncrifyClient.htm" );
		}
	}

	public final String getAppName() {
		if (settings == null || settings.size() == 0) {
			return System.getProperty( "syncrify.brand.appName", "Syncrify Client" );
		} else {
			return settings.getProperty( "client.branding.appName", "Syncrify Client" );
		}
	}

	/*
	 * Location of the application icon of the given size in pixels: the branded one (a URL or a
	 * path) when set, else the bundled image, e.g. /images/logo256.png
	 */
	public final String getIconPath(int size) {
		String bundled = "/images/logo" + size + ".png";
		if (settings == null) {
			return bundled;
		}
		return settings.getProperty( "client.branding.icon" + size, bundled );
	}

	/*
	 * @return A valid country code. Never returns a null since we load a default value if a valid values can't be found
	 */
	public final String getCountry2() {
		// Locale country may be empty; "US" guarantees a non-empty default.
		String defaultCountry = Locale.getDefault().getCountry();
		if ( defaultCountry == null || defaultCountry.trim().length() == 0 ) {
			defaultCountry = "US";
		}

		if (settings == null || settings.size() == 0) {
			return System.getProperty( "syncrify.country", defaultCountry );
		} else {
			return settings.getProperty( "client.branding.country", defaultCountry );
		}
	}

	/*
	 * @return A valid language code. Never returns a null since we load a default value if a valid values can't be found
	 */
	public final String getLanguage2() {
		String defaultLanguage = Locale.getDefault().getLanguage();
		if ( defaultLanguage == null || defaultLanguage.trim().length() == 0 ) {
			defaultLanguage = "en";
		}

		boolean useSystemDefault = true;

		if ( settings != null && settings.size() != 0 ) {
			String aTry = settings.getProperty( "client.branding.language", "NOTFOUND" );
			// The sentinel detects whether the key exists, since a present value must win over the
			// system property.
			if ( aTry.equals( "NOTFOUND" ) == false ) {
				useSystemDefault = false;
			}
		}

		if ( useSystemDefault ) {
			return System.getProperty( "syncrify.default.language", defaultLanguage );
		} else {
			return settings.getProperty( "client.branding.language", defaultLanguage );
		}
	}

	public final long getExpiryTime() {

		if ( settings == null ) {
			return -1;
		} else {
			try {
				// No key gives 0, meaning no expiry; a malformed value also gives 0, while null
				// settings give -1.
				return Long.parseLong( settings.getProperty( "texp.tareekh", "0" ) );
			} catch ( Exception e ) {
				return 0L;
			}
		}
	}

}
