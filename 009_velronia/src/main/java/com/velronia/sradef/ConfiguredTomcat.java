package com.velronia.sradef;

import java.io.File;

import org.apache.catalina.Context;
import org.apache.catalina.Host;
import org.apache.catalina.core.StandardContext;
import org.apache.catalina.startup.ContextConfig;
import org.apache.catalina.startup.Tomcat;

/**
 * Tomcat whose addWebapp uses a configured default web.xml when that file exists, and Tomcat's
 * built-in defaults otherwise.
 */
public final class ConfiguredTomcat extends Tomcat {

	/**
	 * Must be set before addWebapp; a null value makes the File constructor throw
	 * NullPointerException.
	 */
	private String defaultWebXml; 
	/**
     * Same as super.addWebapp(Host, contextPath, name, docBase), except that the
     * configured default web.xml is used when that file exists.
     * 
     * @param host
     * @param contextPath
     * @param name
     * @param docBase
     * @return context
     */
    @Override
    public final Context addWebapp(Host host, String contextPath, String name, String docBase) {
    	Context ctx = new StandardContext();
        ctx.setName(name);
        ctx.setPath(contextPath);
        ctx.setDocBase(docBase);
        
        // Checked on every addWebapp call, so the file only has to exist when the context is
        // built.
        boolean removeDefaultWebXmlListener = new File( defaultWebXml ).exists();
        if( !removeDefaultWebXmlListener ){
        	// No file, so the listener supplies the built-in defaults instead.
        	ctx.addLifecycleListener(new DefaultWebXmlListener());	// load defaults.
        }
        ctx.setConfigFile(getWebappConfigFile(docBase, contextPath));

        ContextConfig cfgr = new ContextConfig();
        // All listeners are registered before addChild so they are in place when the host starts
        // the context.
        ctx.addLifecycleListener(cfgr);
        if( removeDefaultWebXmlListener ){
        	cfgr.setDefaultWebXml( defaultWebXml );
        } else {
        	cfgr.setDefaultWebXml( noDefaultWebXmlPath());	// intentionally invalid path so that xmls are not loaded.
        }
        // A null host means the server's default host.
        if (host == null) {
            getHost().addChild(ctx);
        } else {
            host.addChild(ctx);
        }
        return ctx;
    }
    
    /**
     * Set location of default web.xml . To avoid loading default web.xml, set this to a invalid location, such as conf/defaultWeb.xml
     * @param s Location of default web.xml
     */
    public final void setDefaultWebXml(String s){
    	defaultWebXml = s;
    }
    
}
