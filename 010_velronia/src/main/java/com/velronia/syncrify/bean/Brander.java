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
 * Browser branding data
 * 
 */
public final class Brander {
	/**
	 * Created on first getInstance call. Construction builds the brand HTML at once, which reads
	 * the branding file and may create it.
	 */
	private static Brander instance = null;

	private String aboutUrl;
	private String anchor;						// URL where the brand logo points to when it is clicked 
	private String brandString = null;			// HTML statement representing the logo
	private String browserTitle;
	private String companyHome;
	private String imageLogo;					// Brand image that goes on the top left corner of the page
	private String line1;			// First line of the brand string (a text that goes on the top left corner of the page; usually company name)
	private String line2;			// Second line of the brand string (another text block below the line 1; usually a tag line)
	private String rightImage;
	private String rightSideAnchorWithImage;
	private String searchUrl;
	private String supportUrl;
	private boolean hideFaq;
	
	/**
	 * Returns the shared instance, creating it on first use
	 * */
	public static Brander getInstance() {
		if (instance == null)
			instance = new Brander();
		return instance;
	}
	
	/**
	 * Instantiate
	 * */
	private Brander() {
		super();
		// Building the HTML loads the branding fields, so they are set when construction ends,
		// unless the file had to be created.
		brandString = buildBrandHtml();
	}
	
	private void clearBrandingFile() {
		// Writes every key with an empty value and HideFAQ false, so later loads find all keys
		// present.
		createBrandingFile("", "", "", "", "", "", "", "", "", "", false);
	}
	
	/**
	 * Create branding file based on the values passed
	 * */
	public final void createBrandingFile(String line1, String line2, 
		String logoImage, String logoAnchor, String rightImage, 
		String companyHome, String supportUrl, String aboutUrl, 
		String searchUrl, String title, boolean hideFaq) {
		
		File file = new File(getBrandingFolder(), "customBrand.txt");
		
		Properties props = new Properties();
		FileWriter fw;
		// Creates the branding folder so FileWriter can open the file on first run.
		file.getParentFile().mkdirs();
		
		// Properties rejects null values. The first five strings must therefore be non-null, while
		// the rest fall back to empty.
		props.setProperty("Line1", line1);
		props.setProperty("Line2", line2);
		props.setProperty("LogoImage", logoImage);
		props.setProperty("LogoAnchor", logoAnchor);
		props.setProperty("RightImage", rightImage);
		props.setProperty("HideFAQ", hideFaq ? "true" : "false");			
		props.setProperty("CompanyHome", companyHome == null ? "" : companyHome);
		props.setProperty("SupportUrl", supportUrl == null ? "" : supportUrl);
		props.setProperty("AboutUrl", aboutUrl == null ? "" : aboutUrl);
		props.setProperty("BrowserTitle", title == null ? "" : title);
		props.setProperty("SearchUrl", searchUrl == null ? "" : searchUrl);
		
		try {
			fw = new FileWriter(file);
			props.store(fw, "Use this file to customize the user interface of Syncrify. Refer to http://docs.example/Branding.htm for details on how to modify this file.");
			fw.close();
		} catch (IOException e) {
			// A write failure is only logged, and the method returns normally.
			LoggingFW.log(40000, Brander.class.getName(), e.getMessage());
		}
	}
	
	public final String getAboutUrl() {
		getBrandString();
		return aboutUrl;
	}
	
	public final String getAnchor() { return anchor; }
	/**
	 * The folder name is appended directly to the data folder path, so that path must end with a
	 * separator.
	 */
	public final File getBrandingFolder() { return new File(StaticConfig.getInstance().getDataFolder() + "branding"); }
	public final String getBrowserTitle() { return browserTitle; }
	
	/**
	 * returns the brand string based on the information provided
	 * */
	public final String getBrandString() { return brandString; }
	
	public final String getCompanyHome() {return companyHome; }

	/**
	 * Returns the HTML for a branded image
	 * 
	 * @param logofile
	 * @return
	 */
	private static String brandImage(String logofile) {
		return "<a href=\"http://product.example\" target=\"_blank\">" +
				"<img src='images/" + logofile + "' " +
				" border='0'></a>";
	}

	public final String getImageLogo() {return imageLogo;	}
	public final String getLine1() {return line1;}
	public final String getLine2() {return line2;}
	public final String getRightImage() {return rightImage;	}
	public final String getRightSideAnchorWithImage() { return rightSideAnchorWithImage; }
	public final String getSearchUrl() {return searchUrl; }
	public final String getSupportUrl() { return supportUrl; }
	
	/**
	 * Call this method after the branding file is modified
	 * */
	public final void init() {
		// Re-reads customBrand.txt, replacing every branding field loaded from it.
		brandString = null;
		brandString = buildBrandHtml();
	}
	
	/**
	 * Builds brand string based on the values read from customBrand.txt file
	 * */
	private String buildBrandHtml() {
		
		File customBrandFile = new File(getBrandingFolder()
				, "customBrand.txt");
		
		// No file yet: write an empty one and use the default logo. The fields stay unset until a
		// later init reads the new file.
		if (!customBrandFile.exists()) {
			clearBrandingFile();
			hideFaq = false;
			return brandImage("logo.png");
		}
		loadBrandingProperties();
		
		// An empty right image falls back to the default banner.
		if (rightImage == null || rightImage.trim().length() == 0) {
			rightSideAnchorWithImage = "<img src=\"images/468x60.gif\" />";
		} else {
			rightSideAnchorWithImage = rightImage;

			// Copy the image supplied by the user to where Syncrify can be found
			File image = new File(StaticConfig.getInstance().getDataFolder() + "branding/" + rightImage );
			File newImage = new File("htdocs/webapps/ROOT/images/" + rightImage);
			
			// Only an image that exists and copies is wrapped in an img tag. Otherwise the raw
			// name stays in rightSideAnchorWithImage.
			if (image.exists()) {
				try {
					GenericUtils.copyFile(image, newImage);
					rightSideAnchorWithImage = "<img src=\"images/" + rightSideAnchorWithImage + "\">";
				} catch (IOException e) {
					LoggingFW.log(40000, Brander.class.getName(), 
						"Unable to copy " + image.getAbsolutePath() + " to " 
						+ newImage.getAbsolutePath() + " - " + e.getMessage());
				}
			} else {
				LoggingFW.log(30000, this, "Right image does not exist. File name: " + image.getAbsolutePath());
			}
		}
		
		// loadBrandingProperties defaults every key to empty, so null here means the file could
		// not be read.
		if (imageLogo == null) {
			// Nothing could be read from the file
			return brandImage("logo.png");
		}
		// No logo image: the two text lines become headings, or the default logo is used when both
		// are blank.
		if (imageLogo.trim().length() == 0) {
			if (line1.trim().length() == 0 && line2.trim().length() == 0)
				return brandImage("logo.png");
			return		"<h1>" + line1 + "</h1>" + 
						"<h2>" + line2 + "</h2>";							
		}
		
		// Copy logo image file supplied by the user
		File image = new File(StaticConfig.getInstance().getDataFolder() + "branding/" + imageLogo );
		// The logo is copied under the web root so the page can serve it as images/ plus the file
		// name.
		File newImage = new File("htdocs/webapps/ROOT/images/" + imageLogo);
		
		if (!image.exists()) {
			LoggingFW.log(40000, Brander.class.getName(), 
				"Branding logo file ' "+image.getAbsolutePath()+"' not found. Cannot apply branding.");
			return brandImage("logo.png");
		}
		
		try {
			GenericUtils.copyFile(image, newImage);
			// A non-blank anchor wraps the logo in a link.
			if (anchor.trim().length() > 0) {
				return "<a href=\"" + anchor + "\">" +
				"<img src=\"images/" + imageLogo + "\" border=\"0\" /></a>";
			} else {
				return "<img src=\"images/" + imageLogo + "\" />";
			}
		} catch (IOException e) {
			LoggingFW.log(40000, Brander.class.getName(), 
			"Unable to copy branding logo. "+e.getMessage());
		}
		// Reached only when copying the logo fails.
		return brandImage("logo.png");
	}
	
	/**
	 * Reads customBrand.txt into the branding fields
	 * 
	 * @return the loaded properties
	 */
	private Properties loadBrandingProperties() {
		// Missing keys default to empty. Only the exact text "true" for HideFAQ hides the FAQ.
		File file = new File(getBrandingFolder(), "customBrand.txt");
		Properties props = new Properties();
		FileReader fr;
		
		try {
			fr = new FileReader(file);
			props.load(fr);
			fr.close();
			
			imageLogo = props.getProperty("LogoImage", "");
			line1 = props.getProperty("Line1", "");
			line2 = props.getProperty("Line2", "");
			anchor = props.getProperty("LogoAnchor", "");
			rightImage = props.getProperty("RightImage", "");
			companyHome = props.getProperty("CompanyHome", "");
			supportUrl = props.getProperty("SupportUrl", "");
			aboutUrl = props.getProperty("AboutUrl", "");
			hideFaq = props.getProperty("HideFAQ", "false").equals("true");
			browserTitle = props.getProperty("BrowserTitle", "");
			searchUrl = props.getProperty("SearchUrl", "");
		} catch (IOException e) {
			// A read failure leaves every branding field unchanged.
			LoggingFW.log(40000, Brander.class.getName(), e.getMessage());
		}
		return props;
	}

	/**
	 * Returns true if FAQ option should be shown in the navigation bar
	 * */
	public final boolean showFaq() {
		if (hideFaq)
			return false;
		else
			return true;
	}
	
}
