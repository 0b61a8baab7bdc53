package com.velronia.sradef.util;

import com.velronia.commons.util.GenericUtils;
import com.velronia.commons.util.database.ConnectionPool;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.sradef.db.DomainList;
import com.velronia.sradef.db.ExDOMAINS;
import com.velronia.sradef.db.ExSITE;
import com.velronia.sradef.template.Template;
import com.velronia.sradef.template.TemplateRegistry;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Hashtable;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

public final class SiteProfileManager {

	private static SiteProfileManager instance = null;

	private Hashtable hostNameCache = new Hashtable(101);

	private SiteProfileManager() {}

	/**
	 * Returns false only for a missing profile name or unknown template; failures while copying
	 * resources are logged and still return true.
	 */
	public final boolean createSite( String profileName, String hostName,
			                           String templateId, List tokens )
	{
		// Can't create a profile without knowing the profile name
		if( profileName == null || profileName.trim().length() == 0) return false;

		// Look up the template
		Template template = TemplateRegistry.getInstance().findTemplate( templateId );
		if( template == null ) {
			return false;
		}

		// The profile name is appended as given, so it needs no leading slash; for ExampleSite the
		// root is htdocs/webapps/ROOT/profiles/ExampleSite.
		String profileRoot = "htdocs/webapps/ROOT" + getProfileRoot(profileName);

		// Step 2. Does the resources folder exits?
		File resources = new File( profileRoot + "/resources/" );
		if( !resources.exists() ) {
			resources.mkdirs();
		}

		// Step 3. Let's write the Header.jsp, CenterBody.jsp, and Footer.jsp
		writeTemplateFiles( profileName, hostName, template, tokens, true );

		// Step 4. Copy the resources from the source template
		try {
			LoggingFW.log(LoggingFW.DEBUG, this, "Copying images from " + template.getResourcesFolder().toString() + " to " + resources.toString() );
			// The folder created in step 2 must exist before this copy.
			int totalCopied = GenericUtils.copyFiles( template.getResourcesFolder(), resources, null, false );
			LoggingFW.log(LoggingFW.DEBUG, this, "Copied " + totalCopied + " files successfully." );

			// Write the list of the template's resource files into the profile folder
			copyResourceList( template, profileRoot );

		} catch (IOException e) {
			LoggingFW.log(LoggingFW.ERROR, this, "Unable to copy images from " + templateId + " for a new site. " + e.getMessage() );
		}

		return true;
	}

	/**
	 * Writes the header, center body, and footer files.
	 * @param profileName
	 * @param hostName
	 * @param tmpl
	 * @param tokens
	 * @param backup - If true, copies the template files as .bak files in the profile folder
	 */
	public final boolean writeTemplateFiles( String profileName, String hostName, Template tmpl, List tokens, boolean backup ) {

		String profileRoot = "htdocs/webapps/ROOT" + getProfileRoot(profileName);

		// Step 3. Let' write the Header.jsp, CenterBody.jsp, and Footer.jsp
		String renderedHeader = tmpl.render( tmpl.getHeaderFile(), tokens, hostName );
		GenericUtils.writeString( new File( profileRoot + GenericUtils.FILE_SEPARATOR + "Header.jsp"), renderedHeader );

		String centerTmpl = tmpl.render( tmpl.getCenterBodyFile(), tokens, hostName );
		GenericUtils.writeString( new File( profileRoot + GenericUtils.FILE_SEPARATOR + "CenterBody.jsp"), centerTmpl );

		String footerTmpl = tmpl.render( tmpl.getFooterFile(), tokens, hostName );

		// Write the Footer.jsp to disk with the include file if it doesn't exists ...
		// If the footer doesn't contain the FooterInclude, we will
		// take it and add the include to it
		String footerCopy = footerTmpl;
		if( footerCopy == null || footerCopy.isEmpty() ) {
			footerCopy = footerTmpl;
		} else {
			// Ok, we have a footer, does it contain the include still
			if( footerCopy.indexOf("FooterInclude.jsp") <= 0 ) {
				// There is no include, let's add it back
				int tagPosition = footerCopy.toLowerCase().indexOf("</body>");
				if( tagPosition >= 0 ) {
					String footerText1 = footerCopy.substring( 0, tagPosition );
					String footerText2 = "\r\n" + "<%@ include file=\"FooterInclude.jsp\" %>";
					String footerText3 = footerCopy.substring(tagPosition);
			    footerCopy = footerText1 + footerText2 + footerText3;
				}
			}
		}
    GenericUtils.writeString( new File( profileRoot + GenericUtils.FILE_SEPARATOR + "Footer.jsp"),  footerCopy );

		// Step 5. Copy the Template.meta file from the template to the resources folder
		try {
			String metaContent = GenericUtils.readFileUtf8( tmpl.getTemplateMetaFile() );
			GenericUtils.writeString( new File( profileRoot + GenericUtils.FILE_SEPARATOR + "resources/Template.meta"),  metaContent );
		} catch (IOException e) {
			// A missing Template.meta is ignored
		}

		// Step 6. Back up the Header, CenterBody, and Footer templates files in the profile folder
		try {
			if( backup ) {
				GenericUtils.copyFile( tmpl.getHeaderFile(), new File( profileRoot + GenericUtils.FILE_SEPARATOR + "Header.bak" ) );
				GenericUtils.copyFile( tmpl.getFooterFile(), new File( profileRoot + GenericUtils.FILE_SEPARATOR + "Footer.bak" ) );
				GenericUtils.copyFile( tmpl.getCenterBodyFile(), new File( profileRoot + GenericUtils.FILE_SEPARATOR + "CenterBody.bak" ) );
			}
		} catch (IOException e) {
			LoggingFW.log(LoggingFW.ERROR, this, e.getMessage(), e);
		}
		return true;
	}

	public static SiteProfileManager getInstance() {
		if( instance == null ) {
			instance = new SiteProfileManager();
		}
		return instance;
	}

	/**
	 * Returns the lower-cased host name of the request without the port.
	 * @param request
	 * @return
	 */
	private static String getHostName( HttpServletRequest request ) {
		// We need to parse the HOST name and these are valid forms:
		// [www.]examplesite.example:8080
		// [www.]examplesite.example
		// www1.examplesite.example
		String host = request.getHeader("Host");
		if( host == null ) return null;

		// Only a colon after the first character is taken as a port separator.
		int pos = host.indexOf(':');
		if( pos > 0 ) {
			host = host.substring(0, pos);
		}
		host = host.toLowerCase();
		return host;
	}

	/**
	 * Returns the site associated with the current host name from the database or the
	 * session. Site information is used to serve the pages corresponding
	 * to the host name
	 *
	 * @param request
	 * @return
	 *
	 */
	public final ExSITE getSite( HttpServletRequest request ) {

		// First check if we already have a site in the session
		ExSITE site = (ExSITE) request.getSession().getAttribute("sessionsite");
		if( site != null ) {
			return site;
		}

		Connection conn = null;
		try {
			conn = ConnectionPool.getInstance().getConnection();
		} catch (SQLException e1) {

			LoggingFW.log(LoggingFW.ERROR, this, "Unable to synchronize initial files. " + e1.getMessage(), e1);
			// Without a connection the request is served as the standalone default site.
			return defaultSite();
		}

		try {
			site = lookupSite( request, conn );
			site.load();
		} catch (Exception e) {
			LoggingFW.log(LoggingFW.ERROR, this, e.getMessage(), e);
			site = defaultSite();
		} finally {
			// The connection is returned to the pool on every path, including a failed lookup.
			ConnectionPool.getInstance().releaseConnection(conn);
		}

		return site;
	}

	private ExSITE lookupSite( HttpServletRequest request, Connection conn ) {
		String hostName = getHostName( request );

		// Check if we were able to determine the host name
		if( hostName == null || hostName.trim().length() == 0 ) {
			return defaultSite();
		}

		// Look up the domain by its host name
		DomainList dq = new DomainList(conn);
		try {
			// Single quotes are doubled because the host name comes from the request header and is
			// placed into the SQL text.
			int count = dq.load( "HOSTNAME = '" + hostName.replace("'", "''") + "'" );

			// Check if we got one matching domain
			if( count > 0 ) {
				ExDOMAINS domain = dq.current();
				String domainName = domain.getHostname();

				// We got a matching domain, now what's the site?
				ExSITE site = new ExSITE( conn );
				boolean status = site.loadByDomain(domainName);
				if( status == true ) {
					site.load();
					request.getSession().setAttribute("sessionsite", site);

					// Remember the host name mapping
					hostNameCache.put(hostName, site.getSitename().toLowerCase());
					return site;
				}
			}

			// The domain does not exist in the database; use the default site
			ExSITE site = defaultSite();
			// The default site is also kept in the session, so an unknown host is not looked up
			// again in that session.
			request.getSession().setAttribute("sessionsite", site);
			return site;
		} catch (SQLException e) {
			LoggingFW.log(LoggingFW.ERROR, this, e.getMessage(), e);
			return defaultSite();
		}
	}

	/**
	 * The default site has no connection and serves from the root path with status A.
	 */
	private static ExSITE defaultSite() {
		ExSITE site = new ExSITE( null );
		site.setDefaultSite(true);
		site.setDirname("/");
		site.load();
		site.setStatus("A");
		return site;
	}

	/**
	 * Returns the contents of the center body file from the profile path
	 */
	public final String getCenterBody( String profilePath ) {
		String centerBody = "htdocs/webapps/ROOT" + getProfileRoot(profilePath) +  GenericUtils.FILE_SEPARATOR + "CenterBody.jsp";
		File centerBodyFile = new File(centerBody);
		if( !centerBodyFile.exists() ) return "";

		try {
			return GenericUtils.readFileUtf8(centerBodyFile);
		} catch (IOException e) {
			LoggingFW.log(LoggingFW.ERROR, this, e.getMessage(), e);
			return "";
		}
	}

	public final String getDefaultBody( String profilePath ) {
		String defaultBody = "htdocs/webapps/ROOT" + getProfileRoot(profilePath) +  GenericUtils.FILE_SEPARATOR + "DefaultBody.jsp";
		File defaultBodyFile = new File(defaultBody);

		// If a default body file for the site does not exist then send the center body
		// page as the result.
		if( !defaultBodyFile.exists() ) return getCenterBody(profilePath);

		try {
			return GenericUtils.readFileUtf8(defaultBodyFile);
		} catch (IOException e) {
			LoggingFW.log(LoggingFW.ERROR, this, e.getMessage(), e);
			return "";
		}
	}

	public final String getHeader( String profilePath ) {
		String file = "htdocs/webapps/ROOT" + getProfileRoot(profilePath) +  GenericUtils.FILE_SEPARATOR + "Header.jsp";
		File arg = new File(file);
		if( !arg.exists() ) return "";

		try {
			return GenericUtils.readFileUtf8(arg);
		} catch (IOException e) {
			LoggingFW.log(LoggingFW.ERROR, this, e.getMessage(), e);
			return "";
		}
	}

	public final String getFooter( String profilePath ) {
		String file = "htdocs/webapps/ROOT" + getProfileRoot(profilePath) +  GenericUtils.FILE_SEPARATOR + "Footer.jsp";
		File arg = new File(file);
		if( !arg.exists() ) return "";

		try {
			return GenericUtils.readFileUtf8(arg);
		} catch (IOException e) {
			LoggingFW.log(LoggingFW.ERROR, this, e.getMessage(), e);
			return "";
		}
	}

	public final String getTemplateMeta( String profilePath ) {
		String file = "htdocs/webapps/ROOT" + getProfileRoot(profilePath) +  GenericUtils.FILE_SEPARATOR +
		              "resources" + GenericUtils.FILE_SEPARATOR + "Template.meta";
		File arg = new File(file);
		if( !arg.exists() ) return null;

		try {
			return GenericUtils.readFileUtf8(arg);
		} catch (IOException e) {
			LoggingFW.log(LoggingFW.ERROR, this, e.getMessage(), e);
			return null;
		}
	}

	private String getProfileName( HttpServletRequest request ) {

		String hostName = getHostName( request );

		// Check if we were able to determine the host name
		if( hostName == null || hostName.trim().length() == 0 ) {

			// Without a host name, use the standalone default site
			ExSITE site = defaultSite();
			return site.getDirname();
		}

		// getSite may return a site from the session, so the directory follows that site rather
		// than this host.
		String dirName = getSite(request).getDirname();

		if( dirName == null ) {
			LoggingFW.log(LoggingFW.ERROR, this, "Directory name is null in the database for host name " + hostName );
			return "";
		}

		if( dirName.endsWith("/") ) {
			return dirName;
		} else {
			return dirName + "/";
		}
	}

	/**
	 * Returns the profile path of the site of the request. For the root profile
	 * (directory /) an empty string is returned, otherwise "profiles/" followed by
	 * the directory name, for example profiles/ExampleSite/
	 *
	 * @param request
	 * @return
	 */
	public final String getProfilePath( HttpServletRequest request ) {
		String profile = getProfileName(request);
		// The root profile is stored as /, which maps to the web root itself.
		if( profile.equals("/") ) {
			return "";
		} else {
			return "profiles/" + getProfileName(request);
		}
	}

	public static String getProfileRoot( String directoryName ) {
		return "/profiles/" + directoryName;
	}

	public final String getImagesPath( HttpServletRequest request ) {
		if( isImageSite(request) ) {
			return getProfilePath(request) + "images/";
		} else {
			return getProfilePath(request) + "resources/";
		}
	}

	public final String getSiteDirectory( HttpServletRequest request ) {
		// Without host based mode every request shares the empty directory.
		if( !StaticConfig.getInstance().isHostBased() ) return "";
		return getSite(request).getSitename();
	}

	public static String getBaseUrl( HttpServletRequest request ) {
		String protocol = request.getScheme().toLowerCase();
		protocol = protocol.startsWith("https") ? "https" : "http";
		// The Host header is used as sent, including any port.
		String host = "://" + request.getHeader("host") + "/";
		return protocol + host;
	}

	/**
	 * Detects if the site of the request is an image site or not. We are relying
	 * on the value stored in the database
	 * @param request
	 * @return
	 */
	public final boolean isImageSite( HttpServletRequest request ) {
		ExSITE site = getSite( request );
		return site.isImage();
	}


	/**
	 * With no syncServer value set, the server runs standalone.
	 */
	public static boolean isStandalone() {
		String rps = AppConfig.getInstance().getStringValue("syncServer");
		if( rps == null || rps.trim().length() == 0 ) {
			return true;
		} else {
			return false;
		}
	}

	public final boolean isSameSite(HttpServletRequest httpRequest, Connection conn) {

		// lookupSite always queries the database and stores its result in the session, so the
		// session site is read with getSite before the lookup replaces it.
		ExSITE site1 = getSite(httpRequest);
		ExSITE site2 = lookupSite( httpRequest, conn );
		return site2.equals(site1);
	}

	public final boolean siteExists( String hostName ) {

		Connection conn = null;
		try {
			conn = ConnectionPool.getInstance().getConnection();
		} catch (SQLException e1) {
			LoggingFW.log(LoggingFW.ERROR, this, "Unable to synchronize initial files. " + e1.getMessage(), e1);
			return false; // Something is wrong, we can't really say it exists
		}

		try {
			ExSITE site = new ExSITE( conn );
			boolean siteExists = site.loadByDomain( hostName.toLowerCase() );
			site.load();
			return siteExists;
		} catch (Exception e) {
			LoggingFW.log(LoggingFW.ERROR, this, e.getMessage(), e);
		} finally {
			ConnectionPool.getInstance().releaseConnection(conn);
		}
		return false;
	}

	/**
	 * The site being replaced is kept as originalSessionSite so it can be restored later.
	 */
	public static void setSessionSite( HttpServletRequest httpRequest, ExSITE site ) {
		ExSITE existingSiteInTheSession = (ExSITE)httpRequest.getSession().getAttribute("sessionsite");
		if( existingSiteInTheSession != null ) {
			httpRequest.getSession().setAttribute("originalSessionSite", existingSiteInTheSession);
		}
		httpRequest.getSession().setAttribute("sessionsite", site);
	}

	public final void writeHeader(String text, String profilePath ) {
		String profileRoot = "htdocs/webapps/ROOT" + getProfileRoot(profilePath);
		GenericUtils.writeString( new File( profileRoot + GenericUtils.FILE_SEPARATOR + "Header.jsp"), text );
	}

	public final void writeFooter( String text, String profilePath ) {
		String profileRoot = "htdocs/webapps/ROOT" + getProfileRoot(profilePath);
		GenericUtils.writeString( new File( profileRoot + GenericUtils.FILE_SEPARATOR + "Footer.jsp"), text );
	}

	private static void copyResourceList( Template tmpl, String profileRoot ) {
		// Writes the names of the template's resource files, one per line
		StringBuffer moreContent = new StringBuffer(512);
		File[] files = tmpl.getResourcesFolder().listFiles();
		// listFiles returns null when the folder is missing or unreadable; then no list is
		// written.
		if( files == null ) return;

		for( int i=0; i<files.length; i++ ) {
			moreContent.append( files[i].getName() ).append("\r\n");
		}
		GenericUtils.writeString( new File( profileRoot + GenericUtils.FILE_SEPARATOR + "TemplateResources.txt"), moreContent.toString() );
	}

}
