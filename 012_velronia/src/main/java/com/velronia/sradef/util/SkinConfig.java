/*
 * Loads key=value pairs from skin.dat once, on the first getInstance call, and serves them
 * afterwards. Lookups through getSkinProperty fall back to an empty string, while the host domain
 * name is read once and cached in a field.
 */
package com.velronia.sradef.util;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.StaticConfig;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Properties;

final public class SkinConfig{

	private String hostDomainName;
	private Properties properties;
	private static SkinConfig instance = null;

	// Singleton
	public static SkinConfig getInstance(){
		if(instance == null) 
			instance = new SkinConfig();
		return instance;
	}


	private SkinConfig(){
		// The path is built by string concatenation, so the config folder value must end with a
		// separator. For example, "conf/" + "skin.dat" gives "conf/skin.dat".
		File file = new File(StaticConfig.getInstance().getConfigFolder() + "skin.dat");
		properties = new Properties();
		// When the file is missing, properties stays empty and hostDomainName stays null, while
		// getSkinProperty still returns "".
		if(file.exists()){
			try{
				FileReader fr = new FileReader(file);
				// On an IOException the error is logged and construction continues with whatever
				// pairs had already loaded.
				properties.load(fr);
			}catch(IOException io){
				LoggingFW.log(40000, this, io.getMessage(), io);
			}
			properties.getProperty("address1", "");
			properties.getProperty("address2", "");
			properties.getProperty("city", "");
			properties.getProperty("companyCopyright", "");
			properties.getProperty("companyName", "");
			properties.getProperty("companyUrl", "");
			properties.getProperty("country", "");
			properties.getProperty("emailSales", "");
			properties.getProperty("emailSupport", "");
			properties.getProperty("fax", "");
			// An absent key gives "" here rather than null.
			hostDomainName = properties.getProperty("hostDomainName", "");
			properties.getProperty("hostSiteName", "");
			properties.getProperty("hostSiteSlogan", "");
			properties.getProperty("phoneGeneral", "");
			properties.getProperty("phoneSales", "");
			properties.getProperty("phoneSupport", "");
			properties.getProperty("state", "");
			properties.getProperty("webUrl", "");
			properties.getProperty("zip", "");
			
		}else
			LoggingFW.log(40000, this, "Skin.dat file NOT found.");
	}

	final public String getHostDomainName() {
		return hostDomainName;
	}

	final public String getSkinProperty(String key) {
		return properties.getProperty(key, "");
	}
}
