/*
 * Starts an embedded Tomcat and deploys one root web application into it. startServer builds the
 * server: a fallback HTTP connector bound to localhost, then up to three configured connectors
 * through startConnector, then the webapps/ROOT context with its default descriptor, method
 * constraints, an optional CSRF filter, an optional AJP connector and an optional external valve,
 * and finally starts Tomcat. Call setBaseDir before startServer, because the context and
 * conf/web.xml are resolved against it. stopServer works only after startServer, since that is
 * where the tomcat field is created.
 */
package com.velronia.sradef;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.GenericUtils;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.sradef.filter.SynCsrfPreventionFilter;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;

import javax.servlet.HttpConstraintElement;
import javax.servlet.HttpMethodConstraintElement;
import javax.servlet.ServletException;
import javax.servlet.ServletSecurityElement;
import javax.servlet.annotation.ServletSecurity;

import org.apache.catalina.Context;
import org.apache.catalina.LifecycleException;
import org.apache.catalina.Valve;
import org.apache.catalina.connector.Connector;
import org.apache.catalina.core.StandardContext;
import org.apache.catalina.deploy.FilterDef;
import org.apache.catalina.deploy.FilterMap;
import org.apache.catalina.deploy.SecurityConstraint;

public class WebServer {

	/**
	 * Tomcat home directory, set through setBaseDir; startServer resolves webapps/ROOT and
	 * conf/web.xml against it.
	 */
	private String baseDir 				= null; 	
	/**
	 * Created fresh by each startServer call; startConnector and stopServer use it, so both need
	 * startServer to have run first.
	 */
	private ConfiguredTomcat tomcat 	= null;

    /**
     * @param host Host of target machine. Can be null - In this case it means localhost
     * @param port HTTP port to check
     * @return true if port is in use; false if port is available
     */
    private static boolean isPortInUse(String host, int port)  {
         // Probes the port by attempting a TCP connect with a 500 ms timeout: a successful connect
         // means something is listening, and any IOException (refused, timed out, unresolvable
         // host) counts as the port being free.
         try {
	         Socket socket = new Socket();	         
	         InetSocketAddress address;
	         if ( host != null && host.trim().length() != 0 ){
	        	 address = new InetSocketAddress(host, port);
	         } else {
	        	 // For a null or blank host the probe targets the machine's own address; an
	        	 // UnknownHostException here is an IOException, so the result is false.
	        	 address = new InetSocketAddress(InetAddress.getLocalHost(), port); 
	         }
	         socket.connect(address, 500);
	         socket.close();
	         return true;
	     }catch(IOException ioe){
	    	// No one is listening. 
	     }
         
         return false;
    }

    
    /**
     * Directory where to Tomcat home is located
     * @param s Tomcat base directory
     */
    public final void setBaseDir(String s){
    	baseDir = s;
    }


    private boolean startConnector( String host, int portNumber, boolean useSecureConnector ){
    	
    	// The port is checked before any connector is built; returning false lets startServer set
    	// this port's bit in its occupied mask.
    	if( isPortInUse(host, portNumber) ) {
        	LoggingFW.log(LoggingFW.ERROR, this, "Could not start HTTP server on port " + portNumber + ". Another process is already listening on this port." );
        	return false;
    	}
    	
    	
    	File sslCertificateFile = null;
    	// The keystore file name can be overridden by system property and is looked up under the
    	// web root's sslCert directory.
    	String sslCertFileName = System.getProperty("SSLCertificateFileName", "TenMinWebKeystore");
    	if( useSecureConnector  ){
	        sslCertificateFile = new File(StaticConfig.getInstance().getWebRootDir(true) + "/sslCert/" + sslCertFileName);
	        if ( !sslCertificateFile.exists() ) {
        		LoggingFW.log(LoggingFW.ERROR, this, "No SSL certificate is found. Cannot start the web server in SSL mode." );
    			return true;
	        }
        }
    	   	
        Connector httpsConnector = new Connector("HTTP/1.1");
        
    	InetAddress localhost = null;
    	try {
			localhost = InetAddress.getLocalHost();
		} catch (UnknownHostException e) {
	    	LoggingFW.log(LoggingFW.ERROR, this, "Unable to get the address for localhost. Won't be able to bind to an IP. Error: " + e.getMessage());
	    }
	    // The address property is set only when a host is given and passes
	    // GenericUtils.isValidHost; otherwise the connector gets no address property.
	    if(  localhost != null ){
	    	if( host != null && GenericUtils.isValidHost(host) ){
	            httpsConnector.setProperty("address", host );	    		
	    	} else { 
	            String.valueOf(localhost);
	    	}
		}
        httpsConnector.setPort(portNumber);
    	// 10485760 bytes is 10 × 1024 × 1024, so POST bodies up to 10 MiB are accepted.
    	httpsConnector.setMaxPostSize(10485760);
        httpsConnector.setSecure(useSecureConnector);
        // With lookups disabled, Tomcat reports client IP addresses instead of doing reverse DNS
        // lookups.
        httpsConnector.setEnableLookups(false);
    	// This value is sent as the Server response header.
    	httpsConnector.setAttribute("server", "Velronia Web Server v7");
    	
    	// Secure mode ?
        if (useSecureConnector) {

            // Set SSL parameters  
	        String sslProtocols = System.getProperty("velronia.https.sslProtocol", "TLSv1.2" );
	        String sslCertPwd = System.getProperty("SSLCertificatePassword", "password");
	        String keystoreType = System.getProperty("KeystoreTypeForTC", "JKS");	 

	        httpsConnector.setProperty("sslProtocol", "TLS");
	        // The value NO_SETTING leaves sslEnabledProtocols unset, so Tomcat's own protocol
	        // defaults apply.
	        if( !sslProtocols.equals( "NO_SETTING")){
	            httpsConnector.setProperty("sslEnabledProtocols", sslProtocols );
	        }
	        
	        httpsConnector.setProperty("keystoreFile", sslCertificateFile.getAbsolutePath());
	        httpsConnector.setProperty("keystorePass", sslCertPwd);
	        httpsConnector.setProperty("keystoreType", keystoreType);           
	        httpsConnector.setProperty("clientAuth", "false");
	        httpsConnector.setProperty("SSLEnabled", "true");	        
	    	LoggingFW.log(LoggingFW.INFO, this, "SSLProtocols: " + sslProtocols );
	        
	        // Each javax.net.ssl property is written only when it is not already set, so values
	        // given at JVM launch take precedence; these properties are JVM-wide and are read by
	        // the default JSSE context.
	        if( System.getProperty("javax.net.ssl.keyStore") == null && sslCertificateFile != null  ){
	        	System.setProperty( "javax.net.ssl.keyStore", sslCertificateFile.getPath() );
	        	LoggingFW.log(LoggingFW.INFO, this, "Certificate keystore: " + sslCertificateFile.getPath() );
	        } else {
	        	LoggingFW.log(LoggingFW.DEBUG, this, "KeyStore: " + System.getProperty("javax.net.ssl.keyStore") );
	        }
	        
	        if( System.getProperty("javax.net.ssl.keyStorePassword") == null ){
	        	System.setProperty( "javax.net.ssl.keyStorePassword", sslCertPwd );
	        } else { 
	        	LoggingFW.log(LoggingFW.DEBUG, this, "KeyStorePassword: (already set)" );
	        }
	        
	        if( System.getProperty("javax.net.ssl.keyStoreType") == null ){
	        	System.setProperty("javax.net.ssl.keyStoreType", keystoreType);
	    	   	LoggingFW.log(LoggingFW.INFO, this, "Keystore type: " + keystoreType );
	        }else{
	        	LoggingFW.log(LoggingFW.DEBUG, this, "KeyStoreType: " + System.getProperty("javax.net.ssl.keyStoreType") );
	        }
	    	
	         
            String ciphers = System.getProperty("ssl.cipher.list", "");
            if ( ciphers == null ){
            	ciphers = "";
            }
            // An empty ssl.cipher.list falls back to the two listed suites, while the value
            // SkipCiphers (any case) sets no ciphers property at all, so Tomcat's defaults apply.
            if ( ciphers.length() ==0){
            	ciphers = "TLS_RSA_WITH_AES_128_CBC_SHA, TLS_DHE_DSS_WITH_AES_128_CBC_SHA";
            }
            if( !ciphers.equalsIgnoreCase("SkipCiphers") ){
            	httpsConnector.setProperty("ciphers", ciphers );
            }
            
	    	String sProperty;
	    	// keyAlias is set only for a non-empty SSLCertificateAlias; otherwise Tomcat chooses
	    	// the key from the keystore.
	    	if ( (sProperty = System.getProperty("SSLCertificateAlias","") ).length() > 0){
	        	httpsConnector.setProperty("keyAlias",  sProperty );
	        }
            
        	httpsConnector.setScheme("https");

        }
        // The connector joins the service of the current tomcat instance, so it will listen once
        // tomcat.start() runs.
        tomcat.getService().addConnector(httpsConnector);
    	return true;
    }
        
	/**
	 * Starts the HTTP(S) server that will serve JSP pages from the given directory
	 * @param host Host name or IP address to bind these connectors (Null is acceptable --- in which case, it will bind to all IP address - that includes aliases)
	 * @param httpPort HTTP (unsecure communication) port number. Supply -1 if you do not want to create an HTTP connector
	 * @param httpNetworkPort HTTP (unsecure communication - network IP) port number. Supply -1 if you do not want to create an HTTP (network scope) connector   
	 * @param httpsPort HTTPS (secure communication) port number. Supply -1 if you do not want to create an HTTPS connector
	 * @throws com.velronia.commons.exception.VelroniaException
	 */
    public final void startServer(String host, int httpPort, int httpNetworkPort, int httpsPort ) throws VelroniaException  {

        tomcat = new ConfiguredTomcat();
        // Example of the port search: with the default 53222, if 53222 and 53223 are busy the loop
        // settles on 53224. If all 20 ports are busy, port stays 0.
        final int c_defaultPort = AppConfig.getInstance().getIntValue("failureOverHttpPort", 53222);

        // Try up to 20 consecutive ports for the default connector; 0 if none is free.
        int port = 0;
        for( int i=0; i<20; i++ ){
	        if( !isPortInUse(null, (c_defaultPort + i)) ){
	        	port = (c_defaultPort + i);
	        	break;
	        }
	    	LoggingFW.log(LoggingFW.WARN, this, "Unable to start default HTTP server on " + (c_defaultPort + i) + ". Will attempt listening on: " + (c_defaultPort + i +1) );
        }
    	tomcat.setPort(port);
        // The fallback connector binds to localhost only, so it is reachable just from this
        // machine, and it does not count toward the occupied mask below.
        tomcat.getConnector().setProperty("address", "localhost");

        // CHOICE OF PORTS 
        // If all 3 ports are <= 0 then a random port is assigned.	    
        if( httpPort <= 0 && httpNetworkPort <= 0 && httpsPort <= 0 ){
        	// All 3 ports are disabled.
        	int newRandomPort = GenericUtils.randomInt(1025, 60000);
        	// A random port is used only when all three arguments are 0 or negative, so the server
        	// still gets a primary HTTP connector.
        	LoggingFW.log(LoggingFW.ERROR, this, "All 3 HTTP ports are disabled. Assigning a random value . HTTP server will listen on " + newRandomPort );        
        	httpPort = newRandomPort;
        }

        // Bitmask of unusable ports: 1 is HTTP, 2 is network HTTP and 4 is HTTPS. A slot's bit is
        // set when its port was not requested or its connector failed, and 7 means none was added.
        // For example, httpPort=8080 started with the other two at -1 gives 6.
        int allPortsOccupied = 0; 
        
        // HTTP server
    	if( httpPort <= 1 || !startConnector(host, httpPort, false) ){
    		// HTTP is skipped for httpPort values of 1 or less.
    		allPortsOccupied |= 1;
    	}
        
        // Second HTTP server
        if(  httpNetworkPort <= 0 || !startConnector(host, httpNetworkPort, false) ){
    		allPortsOccupied |= 2;
    	}
        
    	// HTTPS server
    	if( httpsPort <= 0 || !startConnector(host, httpsPort, true ) ){
    		allPortsOccupied |= 4;
    	}
        
        // Validate that at least one of the 3 ports was able to listen.
        if( allPortsOccupied == 7 ){
        	LoggingFW.log(LoggingFW.WARN, this, "Every configured HTTP port is busy." );        
        	throw new VelroniaException( "Every configured HTTP is busy. Will attempt again. " );
        }
        
        // Bind HTTP Server to JSP directory
        File webappsSynDir = new File(baseDir, "webapps/ROOT");

        try {
	        // Must set the default web.xml file.
            File deploymentDescriptor = new File( baseDir, "conf/web.xml" );
            // The path must be set before addWebapp. ConfiguredTomcat.addWebapp reads this field
            // and uses the file when it exists, or falls back to DefaultWebXmlListener's built-in
            // defaults.
            tomcat.setDefaultWebXml(deploymentDescriptor.getAbsolutePath());
            Context root = tomcat.addWebapp("/", webappsSynDir.getAbsolutePath());                        
            // HttpOnly cookies are turned off by default; only a value other than exactly "true"
            // keeps Tomcat's HttpOnly setting.
            String allow = System.getProperty( "disable.httponly.cookies", "true" );
            if( allow.equals("true")){
	            root.setUseHttpOnly(false);
            }
            
    	    allow = System.getProperty("allow.put.delete.options.http", "false");
	        if( allow.equals("false")) {
	        	ArrayList list = new ArrayList();
	            list.add(new HttpMethodConstraintElement( "PUT", new HttpConstraintElement(ServletSecurity.EmptyRoleSemantic.DENY)));
	            list.add(new HttpMethodConstraintElement( "DELETE", new HttpConstraintElement(ServletSecurity.EmptyRoleSemantic.DENY)));
	            list.add(new HttpMethodConstraintElement( "OPTIONS", new HttpConstraintElement(ServletSecurity.EmptyRoleSemantic.DENY)));
	            ServletSecurityElement sse = new ServletSecurityElement( list );
	            SecurityConstraint [] constraint = SecurityConstraint.createConstraints( sse, "/*" );
	            for( int i=0; i<constraint.length; i++ ){
	                root.addConstraint( constraint[i] );
	            }
            }

            
            // CSRF filter, mapped to /app only
            if( System.currentTimeMillis() > 1 && root instanceof StandardContext  && System.getProperty("enable.CSRF.prevention", "false").equalsIgnoreCase("true")) {
                // The filter is registered through StandardContext's filter API, so it is added
                // only when the root context is that type and enable.CSRF.prevention is "true" in
                // any case.
                StandardContext standardContext = (StandardContext) root;
                
                FilterDef filterDef = new FilterDef();
                SynCsrfPreventionFilter filter = new SynCsrfPreventionFilter();
                filterDef.setFilter( filter );
                filterDef.setDescription("Velronia CSRF prevention filter");                
                filterDef.setDisplayName("CSRF Filter");
                filterDef.setFilterName("SynCSRFFilter");
                filterDef.setFilterClass( filter.getClass().getName() );
                String supportedPaths = "/app";
                filterDef.addInitParameter( "entryPoints", supportedPaths );
                standardContext.addFilterDef( filterDef );
                
                FilterMap filterMap = new FilterMap();
                filterMap.setFilterName("SynCSRFFilter");
                // A URL pattern without a wildcard matches only the exact path /app, not paths
                // beneath it.
                filterMap.addURLPattern("/app");
                standardContext.addFilterMap( filterMap );
            }
            
            if( AppConfig.getInstance().getBooleanValue( "ajpEnabled"  ) ) {
                // The AJP port comes from configuration, defaulting to 6061, and the connector is
                // added only when ajpEnabled is set.
                int ajpPort = AppConfig.getInstance().getIntValue("ajpPort", 6061);
	            Connector ajpConnector = null;
            	try {
	            	ajpConnector = new Connector("AJP/1.3");
				} catch (Exception e) {
				   	LoggingFW.log(LoggingFW.ERROR, this, e.getMessage() );
				}
            	ajpConnector.setPort(ajpPort);
            	tomcat.getService().addConnector(ajpConnector);
            }
            

            // External Valve ?
            if( StaticConfig.getInstance().getValveClassName() != null && StaticConfig.getInstance().getValveClassName().length() > 0 ){
            	try {
                	// The valve class is loaded by name and built with its no-argument
                	// constructor. Added to the engine pipeline, it sees requests for every host,
                	// and a failure to load it is logged without stopping startup.
                	Valve valve = (Valve) Class.forName(StaticConfig.getInstance().getValveClassName()).newInstance();
                	tomcat.getEngine().getPipeline().addValve( valve );
                }catch( Exception ex ){
                	// ClassNotFound, IllegalAccess
                	LoggingFW.log(LoggingFW.ERROR, this, ex.getMessage(), ex );
                }
            }
            
	        // Tomcat starts only after every connector, the context, its constraints, the filter
	        // and the valve are in place. ServletException and LifecycleException are both
	        // rethrown as VelroniaException.
	        tomcat.start();
        } catch (ServletException servletException) {
        	throw new VelroniaException(servletException.getMessage(), servletException );
        } catch (LifecycleException lifecycleException) {
        	throw new VelroniaException(lifecycleException.getMessage(), lifecycleException );
		}
        
        if( httpsPort > 0 ){        
	    	// This flag is set from the httpsPort argument alone, whenever a positive HTTPS port
	    	// was requested.
	    	System.setProperty("https.server.is.using.ssl", "true" );
	    }
	    
    }


    
    public final void stopServer() throws VelroniaException{
        try {
			// A LifecycleException from stopping is rethrown as VelroniaException, keeping the
			// original as its cause.
			tomcat.stop();
		} catch (LifecycleException e) {
			throw new VelroniaException( e.getMessage(), e );
		}
    }
    
}
