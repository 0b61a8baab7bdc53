package com.velronia.sradef.handler;

import com.velronia.ajaxfe.netutil.RegexUtil;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.db.DomainList;
import com.velronia.sradef.db.ExDOMAINS;
import com.velronia.sradef.servlet.base.AbstractPageHandler;
import com.velronia.sradef.util.SkinConfig;
import com.velronia.sradef.util.SiteProfileManager;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;

/**
 * This class provides the implementation of operations related to 
 * host mapping. 
 * 
 *
 */
public class HostNameManagement extends AbstractPageHandler {
	
	/**
	 * Upper bound on the host names a site may map itself. Built-in host names under the skin's
	 * host domain do not count toward it.
	 */
	private static int totalLimit = 3;

	/**
	 * Displays the mapped host names and shows requisite user interface
	 * for user to either remove that host name or add a new one. 
	 * 
	 * Doesn't return anything, does everything internally. 
	 * 
	 */
	private void showHostNames(){
		
		ArrayList hostNames;
		
		String siteName = SiteProfileManager.getInstance().getSite( request ).getSitename();
		
		// Get the valid host names mapped for this domain
		DomainList q = new DomainList( dbConnection );
		int count = 0;
		
		if( siteName == null )
			siteName = "";
		
		hostNames = new ArrayList();
		try {
			if( siteName.isEmpty() )
				count = q.load( "" );
			else
			count = q.load( "SITENAME = '" +  siteName + "'" );
		} catch (SQLException e) {
			LoggingFW.log(LoggingFW.ERROR, this, e.getMessage(), e );
			displayInternalServerError();
			return;
		}

		// The do-while calls current() before next(), so it runs only when load() reported at
		// least one row.
		if( count > 0 ){
			// A continue inside this do-while still goes to the q.next() test, so skipping a row
			// does not end the loop.
			do{
				ExDOMAINS exd = q.current();
				// With no site, every mapping of every site is listed, built-in ones included.
				if( siteName.isEmpty() ){
					hostNames.add( exd.getHostname().toLowerCase() );
				}else {
					
					// Make sure you don't show the built in host names
					if( exd.getHostname() == null || exd.getHostname().toLowerCase().endsWith(SkinConfig.getInstance().getHostDomainName().toLowerCase()) )
						continue;
					hostNames.add( exd.getHostname().toLowerCase() );
				}
			}while( q.next() );
		}
		
		Collections.sort( hostNames );

		boolean bReadOnly = false; 
		if( !siteName.isEmpty() ){
			// Built-in names were skipped above, so only the site's own names count here. At
			// totalLimit (3) the add form is hidden.
			if( hostNames.size() >= totalLimit ){
				bReadOnly = true; 
			}
		}
		
		request.setAttribute( "domainNames", hostNames );
		request.setAttribute( "showSiteName", siteName.isEmpty() );
		request.setAttribute( "allowAddition", !bReadOnly );
		request.setAttribute( "totalLimit", totalLimit );
		
		// siteName will be appended to the built in host name of the system

		String builtInHostName;
		
		// For siteName "shop" and host domain "example.net" this gives "shop.example.net". With no
		// site it starts with a bare dot.
		builtInHostName = siteName + "." + SkinConfig.getInstance().getHostDomainName(); 
			
		request.setAttribute( "builtinHostName", builtInHostName ); 
			
		if( siteName == null || siteName.isEmpty()  )
			request.setAttribute( "siteName", "abc.com" );
		else
			request.setAttribute( "siteName", siteName );
		
		dispatchToJsp( "HostNamesForSite.jsp" );
		
	}
	
	/**
	 * Most of the processing is performed here.... 
	 * 
	 */
	public boolean handle(){

		String t = request.getParameter( "st" );
		
		RegexUtil.setTip( request, "TipHostNameManagment.tip" );
		
		// Make sense out of the request
		if( t != null && !t.isEmpty() ){
			if( t.equals( "addnew" ) ){
				
				String newHostName;
				String siteName;
				
				siteName = SiteProfileManager.getInstance().getSite( request ).getSitename();
				
				newHostName = request.getParameter( "newHostName" );
				if( newHostName != null && !newHostName.isEmpty() ) {

					ExDOMAINS exd;
					
					// Without a site in the profile, the site name comes from the form and no
					// limit is checked.
					if( siteName == null || siteName.isEmpty() )
						siteName = request.getParameter( "newSiteName" );
					else {
						// A site has at most totalLimit host names of its own
						try {
							// Hiding the add form on the list page does not stop a posted request,
							// so the limit is checked again before inserting.
							if( countSiteHostNames( siteName ) >= totalLimit ){
								showHostNames();
								return true;
							}
						} catch (SQLException e) {
							LoggingFW.log( LoggingFW.ERROR, this, e.getMessage(), e );
							displayInternalServerError();
							return true;
						}
					}
					
					exd = new ExDOMAINS( dbConnection );
					exd.setCreatedon( new Timestamp( System.currentTimeMillis() ) );
					exd.setHostname( newHostName );
					exd.setSitename( siteName );
					exd.insertRow();
					
					showHostNames();
				}else {
					// Hmm.. invalid parameters supplied. 
					
					showHostNames();
					
				}
				
			}else if( t.equals( "removeHost" ) ){
				
				removeHostName();
				
			}else{
				displayError( "Error", "Invalid sub-type specified for the operation" );
			}
		}else{
			showHostNames();
		}
		
		return true;
	}
	
	/**
	 * Counts the host names of a site, leaving out the built in ones
	 */
	private int countSiteHostNames( String siteName ) throws SQLException {
		int hosts = 0;
		// Same rule as the listing: host names ending with the host domain (case-insensitive) and
		// null host names are not counted.
		PreparedStatement ps = dbConnection.prepareStatement( "select HOSTNAME from DOMAINS where SITENAME = ?" );
		try {
			ps.setString( 1, siteName );
			ResultSet rs = ps.executeQuery();
			while( rs.next() ){
				String hostName = rs.getString( 1 );
				if( hostName != null && !hostName.toLowerCase().endsWith(SkinConfig.getInstance().getHostDomainName().toLowerCase()) )
					hosts++;
			}
		} finally {
			// Closing the statement in finally also releases its ResultSet, even when the query
			// throws.
			ps.close();
		}
		return hosts;
	}
	
	/**
	 * Removes the mapped host name....
	 * 
	 */
	private void removeHostName(){
		
		String siteName = SiteProfileManager.getInstance().getSite( request ).getSitename();
		String hname;
		
		hname = request.getParameter( "hname" );
		
		if( hname == null || hname.isEmpty() ){
			
			showHostNames();
			
			return;
		
		}
		
		try {

			// A site may delete only the row matching both its site and the host. Without a site,
			// every row with that host name is deleted, whatever its site.
			if( siteName != null && !siteName.isEmpty() ){
				
				//Remove the entry....
				
				ExDOMAINS d;
				
				d = new ExDOMAINS( dbConnection );
				if( d.loadByHostAndSite( siteName, hname ) ){
					d.deleteRow();
				}
				
			}else{
				
				DomainList q; 
				q = new DomainList( dbConnection );
				
				// Single quotes are doubled for the SQL literal, so o'h is sent as 'o''h'.
				int count = q.load( "HOSTNAME = '" + hname.replace( "'", "''" ) + "'" );
				
				if( count > 0 ){
					
					do{
						
						ExDOMAINS d;
						
						d = q.current();
						d.deleteRow(); // Delete...
						
					}while( q.next() );
					
				}
				
			}
			
		} catch (SQLException e) {
			// A failed delete is only logged, and the list is shown again either way.
			LoggingFW.log( LoggingFW.ERROR, this, e.getMessage(), e );
		}
		
		showHostNames();
		
		return;
				
	}
	
}
