/*
 * Loads branding key/value pairs from a skin.dat properties file in the configured config folder
 * when the single, lazily created instance is first built, and serves them by key. The host domain
 * name is copied into its own field at load time. Every other lookup goes through getSkinProperty,
 * which returns an empty string for absent keys. When the file is missing, an error is logged and
 * the properties stay empty.
 */
package com.velronia.sradef.util;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.StaticConfig;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Properties;

/**
 * This class will read the skin.dat file that contains all the branding info used on the site
 */
public final class SkinConfig {

    /**
     * Stays null when skin.dat does not exist, because it is only assigned inside the file-exists
     * branch; it is an empty string when the file exists but lacks a hostDomainName key.
     */
    private String hostDomainName;
	private static SkinConfig instance = null;
	
	/**
	 * Builds the instance on first call without locking, so the file is read at that moment and is
	 * not read again afterwards.
	 */
	public static SkinConfig getInstance() {
		if ( instance == null) instance = new SkinConfig();
		return instance;
	}
	
    private Properties skinProperties;
	
	private SkinConfig() {
		String skinFileName = StaticConfig.getInstance().getConfigFolder() + "skin.dat";
        File skinFile = new File( skinFileName);
        // Created before the existence check so getSkinProperty still works, returning empty
        // strings, when the file is absent or fails to load.
        skinProperties = new Properties();
        if ( skinFile.exists()) {
	        try {
	            FileReader fileInput = new FileReader( skinFile);
	            skinProperties.load( fileInput);
	        } catch ( IOException e) {
	        	LoggingFW.log(	LoggingFW.ERROR, this, e.getMessage(), e);
	        }

			String address1 = skinProperties.getProperty( "address1", "");
			String address2 = skinProperties.getProperty( "address2", "");
			String city = skinProperties.getProperty( "city", "");
			String companyCopyright = skinProperties.getProperty( "companyCopyright", "");
			String companyName = skinProperties.getProperty( "companyName", "");
			String companyUrl = skinProperties.getProperty( "companyUrl", "");
			String country = skinProperties.getProperty( "country", "");
			String emailSales = skinProperties.getProperty( "emailSales", "");
			String emailSupport = skinProperties.getProperty( "emailSupport", "");
			String fax = skinProperties.getProperty( "fax", "");
			hostDomainName = skinProperties.getProperty( "hostDomainName", "");
			String hostSiteName = skinProperties.getProperty( "hostSiteName", "");
			String hostSiteSlogan = skinProperties.getProperty( "hostSiteSlogan", "");
			String phoneGeneral = skinProperties.getProperty( "phoneGeneral", "");
			String phoneSales = skinProperties.getProperty( "phoneSales", "");
			String phoneSupport = skinProperties.getProperty( "phoneSupport", "");
			String state = skinProperties.getProperty( "state", "");
			String webUrl = skinProperties.getProperty( "webUrl", "");
			String zip = skinProperties.getProperty( "zip", "");

        } else {
        	LoggingFW.log(	LoggingFW.ERROR, this, "Skin.dat file NOT found.");
        }
	}
	
	public final String getHostDomainName() { return hostDomainName; }
	
	/**
	 * Returns skin property which is stored in the file skin.dat
	 * @param key
	 * @return value of skin property
	 */
	public final String getSkinProperty( String key) { return skinProperties.getProperty( key, ""); }
}
