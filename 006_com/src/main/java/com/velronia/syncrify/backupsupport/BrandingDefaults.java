package com.velronia.syncrify.backupsupport;

import com.velronia.logging.Logger2;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Locale;
import java.util.Properties;

/**
 * This class enables customizing Syncrify Client. Values are loaded from a text file called defaults.dat in the
 * current directory or, if it does not exist, from the resource /resources/defaults.dat.
 *
 * These text files hold keys and values such as:
 * allow.profile.creation = false
 * hide.advanced.options = false
 * server.url.readonly = false
 * site.root.url = http://www.vendor.example/
 * site.help.url = http://www.vendor.example/client-help.htm
 * site.about.url = http://www.vendor.example/about.htm
 *
 */
public final class BrandingDefaults {

	private Properties properties = null;
	private static BrandingDefaults instance = null;

	/**
	 * Created lazily without synchronization, so two first calls at the same time may each build
	 * and load an instance.
	 */
	public static BrandingDefaults getInstance() {
		if (instance == null) {
			instance = new BrandingDefaults();
		}
		return instance;
	}

	private BrandingDefaults() {
		super();

		// Resolved against the working directory. If this file exists, the bundled resource is
		// never read, even when loading the file fails.
		File defaultFile = new File("defaults.dat");
		properties = new Properties();

		// ---------------------------------------------------------------------------
		// Values may come from the
		// 1. new File("defaults.dat")
		// 2. resource://defaults.dat
		// ---------------------------------------------------------------------------
		if (defaultFile.exists()) {
			try {
				InputStream i = new FileInputStream(defaultFile);
				properties.load(i);
				i.close();

				Logger2.log(Logger2.INFO, this, "Inflating default values.");

			} catch (IOException ioe) {
				Logger2.log(Logger2.ERROR, this, "Unable to read defaults.");
			}

		} else {
			// A missing resource leaves properties empty. Some getters below then fall back to
			// system properties, but only when the set is empty.
			URL defaults = this.getClass().getResource("/resources/defaults.dat");
			if (defaults != null) {
				try {
					InputStream i = defaults.openStream();
					properties.load(i);
					i.close();

					Logger2.log(Logger2.INFO, this, "Inflating default values from resources.");

				} catch (IOException ioe) {
					Logger2.log(Logger2.ERROR, this, "Unable to read defaults.");
				}
			}

		}
	}

	/**
	 * Returns true if the profiles can be created, false otherwise.
	 *
	 * @return true if profile can be created, false otherwise
	 */
	public final boolean isProfileCreationAllowed() {
		// properties is set once in the constructor and never reset, so only the key matters. A
		// missing key allows creation, and any value other than "true" (in any case) forbids it.
		return (properties == null)
				? true
				: properties.getProperty("allow.profile.creation", "true").equalsIgnoreCase("true");
	}

	/**
	 * Returns true if advanced options are visible, false otherwise.
	 *
	 * @return true if advanced options are visible, false otherwise
	 */
	public final boolean isAdvancedOptionsVisible() {
		// Visible only when the value is "false" in any case. Any other value, such as "yes",
		// hides the options.
		return (properties == null)
				? true
				: properties.getProperty("hide.advanced.options", "false").equalsIgnoreCase("false");
	}

	/**
	 * Returns true if encryption options are visible, false otherwise.
	 *
	 * @return true if encryption options are visible, false otherwise
	 */
	public final boolean isEncryptionOptionsVisible() {
		return (properties == null)
				? true
				: properties.getProperty("hide.encryption.options", "false").equalsIgnoreCase("false");
	}

	/**
	 * Returns if the server URL is editable or not.
	 *
	 * @return true if URL is editable, false otherwise
	 */
	public final boolean isServerUrlEditable() {
		// Compared case-sensitively, unlike the other flags: "False" makes the URL read-only.
		return (properties == null)
				? true
				: properties.getProperty("server.url.readonly", "false").equals("false");
	}

	/**
	 * Returns true if scheduler options are visible, false otherwise.
	 *
	 * @return true if scheduler options are visible, false otherwise
	 */
	public final boolean isSchedulerOptionsVisible() {
		return (properties == null)
				? true
				: properties.getProperty("hide.scheduler.options", "false").equalsIgnoreCase("false");
	}

	/**
	 * Returns the URL for about section.
	 *
	 * @return URL for about section.
	 */
	public final String getAboutUrl() {
		// The system property is read only when no key at all was loaded. Once any key is loaded,
		// a missing site.about.url falls back to the built-in default.
		return (properties == null || properties.size() == 0)
				? System.getProperty("syncrify.brand.aboutUrl", "http://www.vendor.example/about.htm")
				: properties.getProperty("site.about.url", "http://www.vendor.example/about.htm");
	}

	/**
	 * Returns the name of the application to display in various places in UI.
	 *
	 * @return display name of the application
	 */
	public final String getAppName() {
		return (properties == null || properties.size() == 0)
				? System.getProperty("syncrify.brand.appName", "Syncrify Client")
				: properties.getProperty("client.branding.appName", "Syncrify Client");
	}

	/**
	 * Returns a string containing a ISO 3166, 2-letter country code.
	 *
	 * @return ISO 3166, 2-letter country code
	 */
	public final String getCountry2() {
		// The default locale may have no country, for example a language-only locale. "US" is used
		// then.
		String country = Locale.getDefault().getCountry();
		if (country == null || country.trim().length() == 0) {
			country = "US";
		}

		return (properties == null || properties.size() == 0)
				? System.getProperty("syncrify.country", country)
				: properties.getProperty("client.branding.country", country);
	}

	/**
	 * Returns the properties.
	 *
	 * @return the properties
	 */
	public final Properties getProperties() {
		return properties;
	}

	/**
	 * Returns the help URL.
	 *
	 * @return help URL
	 */
	public final String getHelpUrl() {
		// Checks only for null, so an empty property set gives the built-in default and never
		// reads the system property.
		return (properties == null)
				? System.getProperty("syncrify.brand.helpUrl", "http://www.vendor.example/client-help.htm")
				: properties.getProperty("site.help.url", "http://www.vendor.example/client-help.htm");
	}

	/**
	 * Returns a string containing a ISO 639, language code.
	 *
	 * @return ISO 639, language code
	 */
	public final String getLanguage2() {
		String language = Locale.getDefault().getLanguage();
		if (language == null || language.trim().length() == 0) {
			language = "en";
		}

		// Look for language code in defaults.dat, else in the syncrify.default.language system property
		return properties == null || properties.size() == 0
				? System.getProperty("syncrify.default.language", language)
				: properties.getProperty("client.branding.language", language);
	}

	/**
	 * Returns the site root URL.
	 *
	 * @return Site root URL
	 */
	public final String getLinksUrl() {
		if (properties == null) {
			return System.getProperty("syncrify.brand.linksUrl", "http://www.vendor.example/");
		}

		String url = properties.getProperty("site.root.url", "http://www.vendor.example/");
		if (url.endsWith("/")) {
			return url;
		}
		return url + "/";
	}
}
