/*
 * Loads branding key and value pairs once from skin.dat in the config folder and serves them by
 * key. Any absent key reads as an empty string. When the file is missing or cannot be read, the
 * properties stay empty or partly loaded, and the failure is only logged.
 */
package com.velronia.sradef.util;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.StaticConfig;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Properties;

/**
 * This is a singleton class. Within the current class loader, there is ONLY
 * one instance of this class.
 * 
 * @see java.lang.ClassLoader
 */
public final class SkinConfig {
	
	private static SkinConfig instance = null;

	private String hostDomainName;
	
	private Properties properties;
	
	private SkinConfig(){
		
		// The folder string is joined directly to the file name, so it must end with a separator.
		File f = new File( StaticConfig.getInstance().getConfigFolder() + "skin.dat");
		this.properties = new Properties();
		if ( f.exists()){
			
			try {
				FileReader in = new FileReader( f );
				// A Reader makes Properties decode the file with the platform default charset.
				this.properties.load( in );
			}
			catch (IOException e) {
				LoggingFW.log(40000, this, e.getMessage(), e );
			}
			
			this.properties.getProperty("address1", "");
			this.properties.getProperty("address2", "");
			this.properties.getProperty("city", "");
			this.properties.getProperty("companyCopyright", "");
			this.properties.getProperty("companyName", "");
			this.properties.getProperty("companyUrl", "");
			this.properties.getProperty("country", "");
			this.properties.getProperty("emailSales", "");
			this.properties.getProperty("emailSupport", "");
			this.properties.getProperty("fax", "");
			// Becomes an empty string when the key is absent.
			this.hostDomainName = this.properties.getProperty("hostDomainName", "");
			this.properties.getProperty("hostSiteName", "");
			this.properties.getProperty("hostSiteSlogan", "");
			this.properties.getProperty("phoneGeneral", "");
			this.properties.getProperty("phoneSales", "");
			this.properties.getProperty("phoneSupport", "");
			this.properties.getProperty("state", "");
			this.properties.getProperty("webUrl", "");
			this.properties.getProperty("zip", "");
			
		}
		else LoggingFW.log(40000, this, "Skin.dat file NOT found." );
	}

	public static SkinConfig getInstance(){
		if ( instance == null ) instance = new SkinConfig();
		return instance;
		
	}

	/**
	 * @return the hostDomainName
	 */
	public final String getHostDomainName() {
		// Returns null when skin.dat was not found, because the field is only set after a load.
		return hostDomainName;
	}
	
	/**
	 * Any key not in the file, or null properties from a failed load, yields an empty string.
	 */
	public final String getProperty( String s ){
		return this.properties.getProperty(s, "");
	}
}
