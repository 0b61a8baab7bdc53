/*
 * Builds the HTML for the branded logo area from the customBrand.txt properties file in the
 * branding folder, and exposes the values read from that file. The single instance runs
 * buildBranding when it is constructed, and again on each init(). buildBranding writes a blank
 * file and uses the default logo if the file is missing. Otherwise loadBrandingFile fills the
 * fields, both images are copied into htdocs/webapps/ROOT/images, and the HTML to cache is chosen.
 * When the file was missing, every getter except getBrandString returns null until init() runs.
 */
package com.velronia.syncrify.bean;

import com.velronia.commons.util.FormatUtil;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.StaticConfig;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Properties;

public final class Brander {
	
	/**
	 * Built on the first getInstance call, so the file is read once; later edits to the file take
	 * effect only through init().
	 */
	private static Brander instance = null;
	private String aboutUrl;
	private String anchor;
	private String brandHtml = null;
	private String browserTitle;
	private String companyHome;
	private boolean hideFaq;
	private String logoImage;
	private String line1;
	private String line2;
	private String rightImage;
	/**
	 * Holds a placeholder image tag when RightImage is blank, the bare file name when that image
	 * is missing or cannot be copied, and otherwise an img tag pointing at the copied file.
	 */
	private String rightSideAnchorWithImage;
	private String searchUrl;
	private String supportUrl;
	
	/**
	 * The first call constructs the instance, which reads or creates the branding file; every
	 * later call returns that same object.
	 */
	public static Brander getInstance() {
		if ( null == instance ) {
			instance = new Brander(); 
		}
		return instance;
	}
	
	private Brander() {
		brandHtml = buildBranding();		
	}

	/**
	 * Overwrites customBrand.txt with all eleven values and leaves the fields and cached HTML
	 * unchanged until init() runs. A null companyHomeDir, supportUrl, aboutUrl, browserTitle or
	 * searchUrl is stored as an empty string, while the first five strings go straight to
	 * setProperty. Write failures are logged, not thrown.
	 */
	public final void createBrandingFile( String l1, String l2, String logoImageFile, String anchorForLogo, String sloganImageFile, String companyHomeDir, String supportUrl, String aboutUrl, String searchUrl, String browserTitle, boolean removeFAQ ) {
		File file = new File( getBrandingFolder(), "customBrand.txt" );
		Properties prop = new Properties();
		file.getParentFile().mkdirs();
		prop.setProperty("Line1", l1);
		prop.setProperty("Line2", l2);
		prop.setProperty("LogoImage", logoImageFile);
		prop.setProperty("LogoAnchor", anchorForLogo);
		prop.setProperty("RightImage", sloganImageFile);
		prop.setProperty("HideFAQ", removeFAQ ? "true" : "false" );
		prop.setProperty("CompanyHome", companyHomeDir == null ? "" : companyHomeDir );
		prop.setProperty("SupportUrl", supportUrl == null ? "" : supportUrl );
		prop.setProperty("AboutUrl", aboutUrl == null ? "" : aboutUrl );
		prop.setProperty("BrowserTitle", browserTitle == null ? "" : browserTitle );
		prop.setProperty("SearchUrl", searchUrl == null ? "" : searchUrl );
		try {
			FileWriter fw = new FileWriter(file);
			String header = "Use this file to customize the user interface of Syncrify. Refer to http://vendor.example/SyncrifyBranding.htm for details on how to modify this file.";
			prop.store(fw, header);
			fw.close();
		} catch ( IOException e ) {
			LoggingFW.log( 40000, "com.velronia.syncrify.bean.Brander", e.getMessage());
		}
	}

	public final String getAboutUrl() {
		getBrandString();
		return aboutUrl;
	}
	
	/**
	 * A null, empty or whitespace-only URL falls back to the built-in about page, so "  " returns
	 * "app?operation=about".
	 */
	public final String getAboutUrlNeverNull() {
		String s = getAboutUrl();
		if ( s != null && s.trim().length() != 0 ) {
			return s;
		} else {
			return "app?operation=about";
		}
	}

	public final String getAnchor() {
		return anchor;
	}
	
	/**
	 * The name is appended with no separator added: a data folder of "/var/data/" gives
	 * "/var/data/branding".
	 */
	public final File getBrandingFolder() {
		return new File( StaticConfig.getInstance().getDataFolder() + "branding" );
	}
	
	public final String getBrowserTitle() {
		return browserTitle;
	}
	
	public final String getBrandString() {
		return brandHtml;
	}
	
	public final String getCompanyHome() {
		return companyHome;
	}
	
	private static String defaultLogoHtml( String defaultImage ) {
		return "<a href=\"http://product.example\" target=\"_blank\"><img src='images/" + defaultImage + "'  border='0'></a>";
	}

	public final String getImageLogo() {
		return logoImage;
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
	 * Call this after createBrandingFile or a manual edit so that the new values and images are
	 * used.
	 */
	public final void init() {
		brandHtml = null;
		brandHtml = buildBranding();				
	}
	
	/**
	 * Chooses, in this order: default logo if the file is missing or LogoImage is null; text
	 * headings or the default when LogoImage is blank; default if the logo file is missing or its
	 * copy fails; otherwise an img tag, linked when LogoAnchor is non-blank.
	 */
	private String buildBranding() {
		File file = new File( getBrandingFolder(), "customBrand.txt" );
		if ( ! file.exists() ) {
			Brander br = this;
			// An empty template is written for an administrator to fill in; the fields are not
			// loaded, so they stay null.
			br.createBrandingFile("", "", "", "", "", "", "", "", "", "", false );
			hideFaq = false;
			return defaultLogoHtml( "logo.png" );
		}	

		// Must run before the checks below, because logoImage, line1, line2 and anchor are null
		// until it fills them. If the read fails, they stay null and the default logo is shown.
		loadBrandingFile();
		File actualImgFile = null, destImgFile = null;

		// See if there is a right side image
		if ( rightImage == null || rightImage.trim().length() == 0 ) {
			rightSideAnchorWithImage = "<img src=\"images/468x60.gif\" />";
		} else {
			rightSideAnchorWithImage = rightImage;
			actualImgFile = new File( StaticConfig.getInstance().getDataFolder() + "branding/" + rightImage );
			destImgFile = new File( "htdocs/webapps/ROOT/images/" + rightImage );
			if ( actualImgFile.exists() == false ) {
				LoggingFW.log( 30000, this, "Right image does not exist. File name: " + actualImgFile.getAbsolutePath() );
			} else {
				try {
					FormatUtil.copyFile( actualImgFile, destImgFile);
					// The bare name is wrapped in an img tag only after a successful copy.
					rightSideAnchorWithImage = "<img src=\"images/" + rightSideAnchorWithImage + "\">";
				} catch (IOException e) {
					LoggingFW.log( 40000, "com.velronia.syncrify.bean.Brander", "Unable to copy " + actualImgFile.getAbsolutePath() + " to " + destImgFile.getAbsolutePath() + " - " + e.getMessage() );
				} 
			}
		}
		
		if ( logoImage == null ) {
			return defaultLogoHtml( "logo.png" );
		}
		if ( logoImage.trim().length() == 0 ) {
			// With LogoImage blank, Line1 "Backups" and Line2 blank, this returns
			// "<h1>Backups</h1><h2></h2>".
			if ( line1.trim().length() == 0 && line2.trim().length() == 0 ) {
				return defaultLogoHtml( "logo.png" );
			} else {
				return "<h1>" + line1 + "</h1><h2>" + line2 + "</h2>";
			}
		}

		actualImgFile = new File( StaticConfig.getInstance().getDataFolder() + "branding/" + logoImage );
		destImgFile = new File( "htdocs/webapps/ROOT/images/" + logoImage );

		if ( actualImgFile.exists() == false ) {
			LoggingFW.log( 40000, "com.velronia.syncrify.bean.Brander", "Branding logo file ' " + actualImgFile.getAbsolutePath() + "' not found. Cannot apply branding." );
			return defaultLogoHtml( "logo.png" );
		} else {
			try {
				FormatUtil.copyFile( actualImgFile, destImgFile);
				// Once the load has succeeded, anchor is never null, because a missing key reads
				// as "".
				if ( anchor.trim().length() > 0 ) {
					return "<a href=\"" + anchor + "\"><img src=\"images/" + logoImage + "\" border=\"0\" /></a>";
				}
				return "<img src=\"images/" + logoImage + "\" />";
			} catch (IOException e) {
				LoggingFW.log( 40000, "com.velronia.syncrify.bean.Brander", "Unable to copy branding logo. " + e.getMessage() );
			}
		}
		// Reached only when the logo copy threw IOException.
		return defaultLogoHtml( "logo.png" );
	}
	
	/**
	 * All fields are assigned together after a successful load, each missing key reading as "". On
	 * IOException no field changes.
	 */
	private Properties loadBrandingFile() {
		File file = new File( getBrandingFolder(), "customBrand.txt" );
		Properties prop = new Properties();
		try {
			FileReader fr = new FileReader(file);
			prop.load(fr);
			fr.close();
			logoImage 	= prop.getProperty("LogoImage", "");
			line1 		= prop.getProperty("Line1", "");
			line2 		= prop.getProperty("Line2", "");
			anchor		= prop.getProperty("LogoAnchor", "");
			rightImage	= prop.getProperty("RightImage", "");
			companyHome = prop.getProperty("CompanyHome", "");
			supportUrl 	= prop.getProperty("SupportUrl", "");
			aboutUrl 	= prop.getProperty("AboutUrl", "");
			// Only the exact text "true" hides the FAQ; "TRUE" or "yes" keeps it shown.
			hideFaq 	= prop.getProperty("HideFAQ", "false").equals("true") ? true : false;
			browserTitle= prop.getProperty("BrowserTitle", "");
			searchUrl	= prop.getProperty("SearchUrl", "");
		} catch (IOException e) {
			LoggingFW.log( 40000, "com.velronia.syncrify.bean.Brander", e.getMessage() );
		}
		return prop;
	}
	
	public final boolean showFaq() {
		if ( hideFaq ) {
			return false;
		}
		return true;
	}
}
