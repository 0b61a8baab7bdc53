package com.velronia.sradef;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.GenericUtils;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.config.StaticConfig;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;

import org.apache.catalina.Context;
import org.apache.catalina.Engine;
import org.apache.catalina.Host;
import org.apache.catalina.LifecycleException;
import org.apache.catalina.Valve;
import org.apache.catalina.connector.Connector;
import org.apache.catalina.startup.Embedded;
import org.apache.tomcat.util.IntrospectionUtils;

/**
 * This class embeds Tomcat. It starts the tomcat server.
 * 
 */
public class EmbeddedWebServer {

	private String catalinaHome = null;
	private Embedded embedded = null;
	private Host host = null;
	private Context context = null;
	
	
	/**
	 * Checks to see if any process is already listening on this port
	 * @param addr the address to check
	 * @param port the port to check
	 * @return true if some process is already listening on this port for this address
	 */
	private static boolean isPortListening (String addr, int port) {
		// Probes with a connect that times out after 500 ms. A blank address probes the local
		// host's address. Any IOException, including a timeout or an unknown host, is read as
		// "free".
		try {
			Socket socket = new Socket();
			InetSocketAddress socketAddr;
			if (addr==null || addr.trim().length()==0) {
				socketAddr = new InetSocketAddress(InetAddress.getLocalHost(), port);
			} else {
				socketAddr = new InetSocketAddress(addr, port);
			}
			socket.connect(socketAddr, 500);
			return true;
		} catch (IOException io) {
			// This is good news: since no one is listening on this socket,
			// the socket creation will throw an IOException. This should be
			// completely ignored; this trap can be used for nothing else.
		}
		
		return false;
	}
	
	
	public final void setCatalinaHome(String dir) {
		catalinaHome = dir;
	}
	
	/**
	 * Adds a connector to the Embedded object
	 * @param addr the address where the connector needs to listen on
	 * @param port the port for the connector
	 * @param secure true if this a SSL connector
	 */
	private void addConnector (String addr, int port, boolean secure) {
		
		// First check to see if the port is already in use. 
		boolean isPortInUse = isPortListening(addr, port);
		// A busy port skips only this connector; the server still starts with the others.
		if (isPortInUse) {
			LoggingFW.log(LoggingFW.WARN, this, "Could not start HTTP server on port " + port + ". Another process is already listening on this port.");
			return;
		}
		// The file is looked for in the web root's sslCert folder. A missing file skips only the
		// SSL connector.
		String sslCertFileName = System.getProperty("SSLCertificateFileName", "TenMinWebKeystore");
		// If this is a secure connection, and if no SSL certificate was found, do not start
		// a SSL connector
		if (secure) {
			File sslFile = new File (StaticConfig.getInstance().getWebRootDir(true) + "/sslCert/" + sslCertFileName);
			if (!sslFile.exists()) {
				LoggingFW.log(LoggingFW.ERROR, this, "No SSL certificate is found. Cannot start the web server in SSL mode.");
				return;
			}
		}
		
		Connector connector = null;
		try {
			connector = new Connector();
			connector.setSecure(secure);
			InetAddress localhost = null;
			try { localhost = InetAddress.getLocalHost(); } catch (UnknownHostException uhe) {
				LoggingFW.log(LoggingFW.ERROR, this, "Unable to get the address for localhost. Won't be able to bind to an IP. Error: " + uhe.getMessage());
			}
		
			if ( localhost !=null) {
				if ( addr !=null  && GenericUtils.isNotBlank(addr)) {
					IntrospectionUtils.setProperty(connector, "address", addr);
				} else {
					String.valueOf(localhost);
				}
			}
			IntrospectionUtils.setProperty(connector, "port", String.valueOf(port));
			
			IntrospectionUtils.setProperty(connector, "server", "Example Web Server");
			connector.setEnableLookups(false);
			// 1024 * 1024 * 10 = 10,485,760 bytes (10 MiB).
			connector.setMaxPostSize(1024 * 1024 * 10);
			if (secure) {
				String sslCertFilePassword = System.getProperty("SSLCertificatePassword", "password");
				IntrospectionUtils.setProperty(connector, "sslProtocol", "TLS");
				IntrospectionUtils.setProperty(connector, "keystoreFile", "sslCert/" + sslCertFileName);
				IntrospectionUtils.setProperty(connector, "keystorePass", sslCertFilePassword);
				IntrospectionUtils.setProperty(connector, "keystoreType", System.getProperty("KeystoreTypeForTC", "JKS"));
				IntrospectionUtils.setProperty(connector, "clientAuth", "false");
				// An empty or unset value falls back to the three AES-128 CBC suites.
				// "SkipCiphers", in any case, leaves the ciphers property unset.
				String ciphers = System.getProperty("ssl.cipher.list", "");
				if (ciphers == null ) ciphers = "";
			
				if (ciphers.length()==0 ) ciphers = 
					"TLS_RSA_WITH_AES_128_CBC_SHA, " +
					"TLS_DHE_RSA_WITH_AES_128_CBC_SHA, " +
					"TLS_DHE_DSS_WITH_AES_128_CBC_SHA";
			
				if ( !ciphers.equalsIgnoreCase("SkipCiphers")) {
					IntrospectionUtils.setProperty(connector, "ciphers", ciphers);
				}
				String keyAlias = System.getProperty("SSLCertificateAlias", "");
				// An empty alias leaves keyAlias unset.
				if (keyAlias.length()>0) {
					IntrospectionUtils.setProperty(connector, "keyAlias", keyAlias);
				}
				connector.setProtocol("SSL");
				connector.setScheme("https");
			}
		} catch (Exception e) {
			// The error is logged and the connector is still added with whatever properties were
			// set before the failure.
			LoggingFW.log(LoggingFW.ERROR, this, e.getMessage(), e);
		}
		
		embedded.addConnector(connector);
	}

	/**
	 * Creates a Tomcat server. This method is meant to be called while creating this object
	 * or right after;
	 * @param host The address we need to link the server to. For all addresses, leave it blank
	 * @param httpPort 
	 * @throws VelroniaException
	 */
	public final void startServer(String host, int httpPort, int httpPort2, int httpsPort) throws VelroniaException {

		// Builds a new Embedded on every call, with one host "localhost" and a root context ""
		// served from webapps/ROOT. catalinaHome must be set first because it is concatenated into
		// these paths.
		this.embedded = new Embedded();
		
		embedded.setCatalinaHome(this.catalinaHome);

		Engine engine = embedded.createEngine();
		
		engine.setDefaultHost("localhost"); // Don't confuse this with the Context. engine.getDefaultHost() does return a Host object
		this.host = embedded.createHost("localhost", this.catalinaHome + "/webapps");

		engine.addChild(this.host);
		
		this.context = embedded.createContext("", this.catalinaHome + "/webapps/ROOT");

		context.setReloadable(false);
		context.addWelcomeFile("index.jsp");
		
		this.host.addChild(context);
		
		embedded.addEngine(engine);
		
		// Ports of 0 or below are skipped. The SSL connector also needs SSL to be enabled in
		// StaticConfig.
		if (httpPort>0) {
			addConnector (host, httpPort, false);
		}
		
		if (httpPort2>0) {
			addConnector (host, httpPort2, false);
		}
		
		if (StaticConfig.getInstance().isSslEnabled()) {
			if (httpsPort>0) {
				addConnector(host, httpsPort, true);
			}
		}
		
		boolean ajpEnabled = AppConfig.getInstance().getBooleanValue("ajpEnabled");
		if (ajpEnabled) {
			// Uses port 6061 when ajpPort is not configured.
			int ajpPort = AppConfig.getInstance().getIntValue("ajpPort", 6061);
			Connector ajpConnector = null;
			try {
				ajpConnector = new Connector("AJP/1.3");
			} catch (Exception e) {
				LoggingFW.log(LoggingFW.ERROR, this, e.getMessage());
			}
			ajpConnector.setPort(ajpPort);
			embedded.addConnector(ajpConnector);
		}
		
		// Add the custom valve, if one is configured
		if (StaticConfig.getInstance().getValveClassName()!=null 
		&& StaticConfig.getInstance().getValveClassName().length()>0) {
			// The class needs a public no-argument constructor and must implement Valve. Any
			// failure is logged and the server starts without the valve.
			try {
			    String className = StaticConfig.getInstance().getValveClassName();

				Object o = Class.forName(className).newInstance();

			    Valve customValve = (Valve) o;
				engine.getPipeline().addValve(customValve);
			} catch (Exception e) {
				LoggingFW.log(LoggingFW.ERROR, this, e.getMessage(), e);
			}
		}

		// Only a LifecycleException reaches the caller, which makes BootLoader retry. Any other
		// exception is logged and counts as a successful start.
		try {
			embedded.start();
		} catch (LifecycleException e) {
			throw new VelroniaException (e.getMessage(), e);
		} catch (Exception e2) {
			LoggingFW.log(LoggingFW.ERROR, this, "Binding error occurred. " + e2.getMessage());
		}
	}
}
