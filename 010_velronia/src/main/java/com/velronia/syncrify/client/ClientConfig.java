package com.velronia.syncrify.client;

import com.velronia.commons.util.GenericUtils;
import com.velronia.commons.util.xml.XmlConfig;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.File;

/**
 * Reads client settings from a file named ClientConfig.xml located in the
 * application home directory.
 * <p>
 * This class is available as a singleton.
 */
public final class ClientConfig extends XmlConfig{
	/**
	 * Singleton settings loaded once from ClientConfig.xml in the home directory; without the file
	 * all fields keep their defaults.
	 */
	private String commandLine=null;
	private static int counter=0;
	private static ClientConfig singleton=null;
	private boolean useFolderCache;
	private String proxyHost			= "";
	private String proxyPassword		= "";
	private String proxyUser			= "";

	/**
	 * Returns the singleton instance of ClientConfig
	 */
	public final static ClientConfig getInstance(){
		if ( singleton == null){
			singleton = new ClientConfig();
		}
		return singleton;
	}
	/**
	 * Instantiates <code>ClientConfig</code>. Looks for the configuration file
	 * <code>ClientConfig.xml</code> in the application home directory.
	 */
	private ClientConfig(){
		String defaultPath = 				AppHome.getInstance().getHomeDirectory();
		
		File f = new File( defaultPath + "ClientConfig.xml");
		if ( f.exists()){
			if ( !readConfigFile( f)){
				// A read failure leaves the proxy fields empty and the command line null.
				LoggingFW.log( 40000, this, "Unable to read profile. Cannot continue.");
				return;
			}

			// Many values below are read but not kept; only proxy settings, folder cache and
			// command line are stored.
			this.proxyHost			= this.getEmbeddedNodeValue( "proxyHost");
			this.getEmbeddedNodeValue( "proxyPort");
			this.proxyUser			= this.getEmbeddedNodeValue( "proxyUser");
			this.proxyPassword		= this.getEmbeddedNodeValue( "proxyPassword");
			this.getEmbeddedNodeValue( "clientId");
			this.getEmbeddedNodeValue( "lockFilesBeforeBackup", "false").equals( "true");
			this.getEmbeddedNodeValue( "emailSubject4Failure");
			this.getEmbeddedNodeValue( "emailSubject4Success");
			this.getEmbeddedNodeValue( "emailSubject4SuccessWithAtLeastOneError");
			this.getEmbeddedNodeValueInt( "maxClientThreads", 5);
			this.useFolderCache = this.getEmbeddedNodeValue( "useFolderCacheInParentFolder", "false").equals( "true");
			this.getEmbeddedNodeValue( "showServerPath", "false").equals( "true");
			this.getEmbeddedNodeValueInt( "cacheStaleDays", 30);
			this.getEmbeddedNodeValueInt( "buildNumberInConfig", 0);
			this.getEmbeddedNodeValueInt( "serviceMonitoringPort", 51110);
			this.getEmbeddedNodeValue( "preferredServerUrl", "");
			this.getEmbeddedNodeValue( "macHN", "");
			this.getEmbeddedNodeValue( "macNIC", "1234567890FF");
			this.getEmbeddedNodeValue( "tempFolderPath", "");
			this.getEmbeddedNodeValue( "sendSummaryReport", "false").equals( "true");
			this.getEmbeddedNodeValue( "serverToClientDisabled", "false").equals( "true");
			this.getEmbeddedNodeValue( "sendEmailAlways", "false").equals( "true");
			this.commandLine = this.getEmbeddedNodeValue( "commandLineForClient", "");
			this.getEmbeddedNodeValue( "enableMonitoring", "false").equals( "true");
			this.getEmbeddedNodeValueInt( "remoteControlEnabled", 0);
			this.getEmbeddedNodeValue( "smartThreadingAllowed", "true").equals( "true");

			// A long stored password is in encoded form
			if ( this.proxyPassword != null && this.proxyPassword.length()> 16)
				this.proxyPassword = GenericUtils.decrypt( this.proxyPassword, 8);
			// An empty or blank command line is stored as null, so callers test for null rather
			// than empty.
			if ( this.commandLine.trim().length() ==0)
				this.commandLine = null;
		}
	}
	/**
	 * @return Returns the proxyHost.
	 */
	public final String getProxyHost() {
		return this.proxyHost;
	}
	/**
	 * @return Returns the proxyPass.
	 */
	public final String getProxyPassword() {
		return this.proxyPassword;
	}
	/**
	 * @return Returns the proxyUser.
	 */
	public final String getProxyUser() {
		return this.proxyUser;
	}
}
