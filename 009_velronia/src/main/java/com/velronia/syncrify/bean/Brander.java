/*
 * Builds and caches the HTML used to brand the web interface from a properties file,
 * customBrand.txt, kept in the branding folder under the data folder. The one shared instance runs
 * loadBranding when it is first built and again on each init(). loadBranding reads the file
 * through readBrandingFile, which fills the setting fields. It then copies any named logo and
 * right-side images into htdocs/webapps/ROOT/images and returns the logo markup kept in
 * brandString. If the file is missing, createBrandingFile first writes it with empty values.
 * Writing the file leaves the loaded fields alone, so init() has to run after createBrandingFile
 * before new settings show.
 */
package com.velronia.syncrify.bean;

import com.velronia.commons.util.GenericUtils;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.StaticConfig;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Properties;

/**
 * This class helps us in branding the look and feel. This class is a singleton
 */
public final class Brander {

	/**
	 * Created lazily on the first getInstance call, and that construction loads the branding.
	 */
	private static Brander instance = null;
	private String aboutUrl;
	private String anchor;
	/**
	 * Logo-area HTML returned by loadBranding; it is null only until the first load finishes.
	 */
	private String brandString = null;
	private String browserTitle;
	private String companyHome;
	private boolean hideFaq;               // Indicates whether to show or hide FAQ
	private String imageLogo;
	private String line1;
	private String line2;
	private String rightImage;             // Name of the right side image in the branding folder
	/**
	 * Right-side image markup. It is left unset when the branding file did not exist at load time,
	 * and it holds the default banner tag when RightImage is blank.
	 */
	private String rightSideAnchorWithImage;
	private String searchUrl;
	private String supportUrl;

	public static Brander getInstance() {

		if (instance == null) {
			instance = new Brander();
		}
		return instance;
	}

	/*
	 * Private Constructor ensures the existence of the object and initializes it
	 */
	private Brander() {

		brandString = loadBranding();
	}

	/**
	 * Writes all eleven settings to customBrand.txt, creating the branding folder first.
	 * Properties.setProperty rejects null values, so the first five strings must not be null,
	 * while the last five are stored as empty strings when null. The loaded fields and brandString
	 * are untouched until init() runs.
	 */
	public final void createBrandingFile(final String line1, final String line2, final String logoImage,
			final String anchor, final String rightImage, final String companyHome,
			final String supportUrl, final String aboutUrl, final String searchUrl, final String browserTitle, final boolean hideFaq) {

		File brandingFile = new File(getBrandingFolder(), "customBrand.txt");
		Properties prop = new Properties();
		brandingFile.getParentFile().mkdirs();

		prop.setProperty("Line1", line1);
		prop.setProperty("Line2", line2);
		prop.setProperty("LogoImage", logoImage);
		prop.setProperty("LogoAnchor", anchor);
		prop.setProperty("RightImage", rightImage);
		prop.setProperty("HideFAQ", hideFaq ? "true" : "false");        // Setting to true causes the FAQ section to be hidden

		prop.setProperty("CompanyHome", companyHome == null ? "" : companyHome);
		prop.setProperty("SupportUrl",  supportUrl == null ? "" : supportUrl);
		prop.setProperty("AboutUrl",    aboutUrl   == null ? "" : aboutUrl);
		prop.setProperty("BrowserTitle",browserTitle == null ? "" : browserTitle);
		prop.setProperty("SearchUrl",   searchUrl  == null ? "" : searchUrl);

		try {
			FileWriter fw = new FileWriter(brandingFile);
			prop.store(fw, "Use this file to customize the user interface of Syncrify. Refer to http://web.vendor.example/SyncrifyBranding.htm for details on how to modify this file.");
			fw.close();
		} catch (IOException e) {
			// Write failures are logged and not rethrown.
			LoggingFW.log(LoggingFW.ERROR, "com.velronia.syncrify.bean.Brander", e.getMessage());
		}
	}

	public final String getAboutUrl() {

		/* Ensure we read active Branding */
		getBrandString();

		return aboutUrl;
	}

	/**
	 * Falls back to the built-in about page when no AboutUrl is set. That covers null, as on a
	 * fresh instance whose file was just created, and blank values such as "  ".
	 */
	public final String getAboutUrlNeverNull() {

		String s;
		if ((s=getAboutUrl())==null || s.trim().length()==0) {
			return "app?operation=about";
		}
		return s;
	}

	public final String getAnchor() {

		return anchor;
	}

	public final File getBrandingFolder() {

		// Appends "branding" directly onto the data folder string, so that string has to end with
		// a path separator; the paths built in loadBranding assume the same.
		return new File(StaticConfig.getInstance().getDataFolder() + "branding");
	}

	public final String getBrowserTitle() {

		return browserTitle;
	}

	public final String getBrandString() {

		return brandString;
	}

	public final String getCompanyHome() {

		return companyHome;
	}

	private static String createLogoTag(final String filename) {

		// Default logo markup linking to the product site, with the image expected under images/.
		return "<a href=\"http://product.example\" target=\"_blank\"><img src='images/" + filename + "'  border='0'></a>";
	}

	public final String getImageLogo() {

		return imageLogo;
	}

	public final String getLine1() {

		return line1;
	}

	public final String getLine2() {

		return line2;
	}

	public final String getRightImage() {

		return rightImage;
	}

	public final String getRightSideAnchorWithImage() {

		return rightSideAnchorWithImage;
	}

	public final String getSearchUrl() {

		return searchUrl;
	}

	public final String getSupportUrl() {

		return supportUrl;
	}

	/**
	 * Or refresh all settings
	 */
	public final void init() {

		// Rereads customBrand.txt and recomputes every field plus brandString. Call it after
		// createBrandingFile or after the file is edited by hand.
		brandString = null;
		brandString = loadBranding();
	}

	private String loadBranding() {

		File sourceFile = new File(getBrandingFolder(), "customBrand.txt");
		// First run: write an empty file and use the default logo. The text and URL fields keep
		// their current values, which are null on a fresh instance.
		if (!sourceFile.exists()) {
			createBrandingFile("", "", "", "", "", "", "", "", "", "", false);
			hideFaq = false;
			return createLogoTag("logo.png");
		}
		readBrandingFile();

		// A blank or null right image gives the default 468x60 banner. A named image is copied
		// from the branding folder into the web images folder and wrapped in an img tag. If the
		// file is absent or the copy fails, the bare name is kept as the value.
		if (rightImage==null || rightImage.trim().length()==0) {
			rightSideAnchorWithImage = "<img src=\"images/468x60.gif\" />";
		} else {
			rightSideAnchorWithImage = rightImage;
			File rightSourceFile = new File(StaticConfig.getInstance().getDataFolder() + "branding/" + rightImage);
			File rightTargetFile = new File("htdocs/webapps/ROOT/images/" + rightImage);
			if (rightSourceFile.exists()) {
				try {
					GenericUtils.copyFile(rightSourceFile, rightTargetFile);
					rightSideAnchorWithImage = "<img src=\"images/" + rightSideAnchorWithImage + "\">";
				} catch (IOException e) {
					LoggingFW.log(LoggingFW.ERROR, "com.velronia.syncrify.bean.Brander", "Unable to copy " + rightSourceFile.getAbsolutePath() + " to " +
							     rightTargetFile.getAbsolutePath() + " - " + e.getMessage());
				}
			} else {
				LoggingFW.log(LoggingFW.WARN, this, "Right image does not exist. File name: " + rightSourceFile.getAbsolutePath());
			}
		}
		if (imageLogo == null) {
			// Nothing could be read from the file, so just show the default logo
			return createLogoTag("logo.png");
		}
		// The fields read from the file are never null here, because readBrandingFile defaults
		// each one to "" and a read that loaded nothing has returned above.
		if (imageLogo.trim().length()==0) {
			// When no logo is named, a text heading is shown instead of an image. For example,
			// Line1 "Backup" with a blank Line2 gives <h1>Backup</h1><h2></h2>.
			if (line1.trim().length()==0 && line2.trim().length()==0) {
				// Just show the default logo
				return createLogoTag("logo.png");
			}
			return "<h1>" + line1 + "</h1><h2>" + line2 + "</h2>";
		} else {
			// The logo is copied into the web images folder before the returned tag references it;
			// the target path is relative to the working directory.
			File sourceLogoFile = new File(StaticConfig.getInstance().getDataFolder() + "branding/" + imageLogo);
			File targetLogoFile = new File("htdocs/webapps/ROOT/images/" + imageLogo);
			if (!sourceLogoFile.exists()) {
				LoggingFW.log(LoggingFW.ERROR, "com.velronia.syncrify.bean.Brander", "Branding logo file ' " + sourceLogoFile.getAbsolutePath() + "' not found. Cannot apply branding.");
				return createLogoTag("logo.png");
			}
			try {
				GenericUtils.copyFile(sourceLogoFile, targetLogoFile);
				// A non-blank LogoAnchor wraps the logo in a link to that address.
				if (anchor.trim().length()>0)
					return "<a href=\"" + anchor + "\"><img src=\"images/" + imageLogo + "\" border=\"0\" /></a>";
				else
					return "<img src=\"images/" + imageLogo + "\" />";
			} catch (IOException e) {
				LoggingFW.log(LoggingFW.ERROR, "com.velronia.syncrify.bean.Brander", "Unable to copy branding logo. " + e.getMessage());
				return createLogoTag("logo.png");
			}
		}
	}

	/**
	 * Loads the properties and sets each field, defaulting missing keys to "". On a read error the
	 * error is logged and the fields keep their previous values.
	 */
	private Properties readBrandingFile() {

		File brandingFile = new File(getBrandingFolder(), "customBrand.txt");
		Properties prop = new Properties();
		try {
			FileReader fr = new FileReader(brandingFile);
			prop.load(fr);
			fr.close();
			imageLogo    = prop.getProperty("LogoImage", "");
			line1        = prop.getProperty("Line1", "");
			line2        = prop.getProperty("Line2", "");
			anchor       = prop.getProperty("LogoAnchor", "");
			rightImage   = prop.getProperty("RightImage", "");
			companyHome  = prop.getProperty("CompanyHome", "");
			supportUrl   = prop.getProperty("SupportUrl", "");
			aboutUrl     = prop.getProperty("AboutUrl", "");
			// Only the exact lowercase text "true" hides the FAQ; "TRUE" or "yes" leave it shown.
			hideFaq      = prop.getProperty("HideFAQ", "false").equals("true");
			browserTitle = prop.getProperty("BrowserTitle", "");
			searchUrl    = prop.getProperty("SearchUrl", "");
		} catch (IOException e) {
			LoggingFW.log(LoggingFW.ERROR, "com.velronia.syncrify.bean.Brander", e.getMessage());
		}

		return prop;
	}

	/** Returns true if the FAQ section should be shown (default) and returns false if it has been set by the admin to be hidden */
	public final boolean showFaq() {

		// Inverse of hideFaq, which stays false unless the file set HideFAQ to true.
		if (hideFaq) return false;
		return true;
	}
}
