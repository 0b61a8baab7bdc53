package com.velronia.sradef.handler;

import com.velronia.ajaxfe.netutil.RegexUtil;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.DelimitedString;
import com.velronia.commons.util.FormatUtil;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.regex.RegexMatch;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.sradef.servlet.base.AbstractPageHandler;
import com.velronia.sradef.util.DefaultHolder;
import com.velronia.sradef.util.SiteProfileManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * This class provides HTML FORM based text area so that the user able
 * to edit the text file.
 * 
 * Each block of code within <% %> is replaced with a comment <!-- DO NOT REMOVE THIS COMMENT --> to make
 * it easy for users to modify the text files. 
 * 
 *
 */
public class ModifyRawFile extends AbstractPageHandler {

	private static boolean isWithinFolder( File base, File f ){
		try {
			String b = base.getCanonicalPath();
			String c = f.getCanonicalPath();
			return c.equals( b ) || c.startsWith( b.endsWith( File.separator ) ? b : b + File.separator );
		} catch (IOException e) {
			return false;
		}
	}

	private static String readFileContent( String fn ){
		try {
			return FormatUtil.readTextFile( fn );			
		} catch (FileNotFoundException e) {
			return null;
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * The action begins here....
	 * 
	 */
	public boolean handle(){
		
		String fn, pt, s;
		
		boolean bAbsolutePath = true;
		
		fn = request.getParameter( "fn" );
		
		DefaultHolder.getInstance(); 
		
		pt = request.getParameter( "pt" );
		
		if( fn == null || pt == null || fn.trim().length() == 0 || pt.trim().length() == 0 ){
			displayError( "Invalid input", "Incomplete input. Make sure all required parameters are provided in your request." );
			return true;
		}
		
		s = request.getParameter( "modifiedText" ); // Modified text from the edit field
		
		// ======================= Identify the file path and read contents ================================
		// Look at the type and build complete path accordingly
		
		String srcPath = null;
		
		File f;
		if( pt.equals( "ap" ) || pt.equals( "rp" ) ){
			f = new File( fn );
			srcPath = f.exists() && isWithinFolder( new File( System.getProperty( "user.dir" ) ), f ) ? f.getAbsolutePath() : null ;
		}else if( pt.equals( "wp" ) ){
			String p;
			p = StaticConfig.getInstance().getWebRootDir( bAbsolutePath ) + "/webapps/ROOT/";
			
			if( StaticConfig.getInstance().isHostBased() ){
				if( SiteProfileManager.getInstance().getSiteDirectory( request ).length() != 0 ){
					p += SiteProfileManager.getInstance().getSiteDirectory( request );
				}
			}			
			
			f = new File( p + fn );
			srcPath = f.exists() && isWithinFolder( new File( p ), f ) ? f.getAbsolutePath() : null ;
		}
		
		// ================= Try to load the content from the file ===================================
		
		// At this point, the file name and file type has been validated. 
		
		if( srcPath == null ){
			displayError( "Internal error", "Unable to read source file. File not found." );
			return true;
		}
		
		if( s != null ){
			try {
				s = restoreJspTags( s );
			} catch (VelroniaException e) {
				LoggingFW.log( LoggingFW.ERROR, this, e.getMessage() + ", fileName = " + srcPath + ", IP = " + request.getRemoteAddr() + ", site = " + SiteProfileManager.getInstance().getSite( request ).getSitename() );
				displayError( "Internal error", "Unable to save file." );
				return true;
			}
		}
		
		if( s != null ){
			if( !this.validateMandatoryLines( fn, s ) ){
				request.setAttribute( "ft", s );
				dispatchToJsp( "ModifyRawFile.jsp" );
				
				return true;
			}
		}
		
		if( s == null ){
			
			// Read the text from the file...
			s = readFileContent( srcPath );				
			if( s == null ){				
				displayError( "Internal error", "Unable to read source file." );
				return true;
			}
			
			s = hideJspTags( s );
			s = FormatUtil.escapeHtml( s );
			
			// ===================== Got the contents into "s"; populate the text area and display the form =======
			
			request.setAttribute( "ft", s );				
			dispatchToJsp( "ModifyRawFile.jsp" );
			
			return true;			
		}else{				
			// ===================== Perform the modification =======
			
			FormatUtil.writeFile( new File( srcPath ), s );
			
			displayError( "Success", "File saved successfully" );
			return true;				
		}

	}

	private String hideJspTags( String s ){

		String patterDot = "<%[\\s\\S]*?%>",  patternStr; 

		patternStr = patterDot;
		
		int cnt; 
		ArrayList<RegexMatch> list = new ArrayList<RegexMatch>(); 
		cnt = RegexUtil.findAllMatches( s, patternStr, list );
		
		Hashtable<String,String> tags;
		tags = new Hashtable<String,String>(); 
		
		for( int i=cnt-1; i>=0; i-- ){
			String comment = "<!-- DO NOT REMOVE THIS COMMENT [" + FormatUtil.padLeft( String.valueOf( i ), 5, '0' ) + "] -->";
			tags.put( comment, list.get( i ).getText() );
			s = FormatUtil.replaceRange( s, list.get( i ).getStart(), list.get( i ).getEnd(), comment ); 
		}
		
		request.getSession().setAttribute( "JSPReplacementComments", tags );
		
		return s;
		
	}
	
	private String restoreJspTags( String s )throws VelroniaException{

		// Re-validate the string against the tags, as we don't want people to
		// BLINDLY put jsp tags in file. 
		
		String pattern = "<%[\\s\\S]*?%>"; 
		ArrayList<RegexMatch> matches = new ArrayList<RegexMatch>();
		int cnt = RegexUtil.findAllMatches( s, pattern, matches );
		if( cnt > 0 ){

			throw new VelroniaException( "Someone tried putting JSP tags in a file. " + s );

		}else{

			Hashtable htReplacement = (Hashtable) request.getSession().getAttribute( "JSPReplacementComments" );

			if( htReplacement == null ){
				throw new VelroniaException( "Unable to get JSP replacement tags from the session." );
			}
			
			Enumeration en = htReplacement.keys();
			while( en.hasMoreElements() ){

				String k = (String) en.nextElement();

				s = FormatUtil.replaceText( s, k, (String) htReplacement.get( k ) );

			}

		}

		return s;

	}
	
	private boolean validateMandatoryLines( String fn, String cnt ){

		String tmp;
		
		// Configuration folder has to be used...
		
		tmp = StaticConfig.getInstance().getConfigFolder() + fn + ".validator";
		
		File f = new File( tmp );
		
		if( !f.exists() )
			return true;
		
		try {

			String txt = FormatUtil.readFile( f );
			
			LineNumberReader lnr; 
			
			lnr = new LineNumberReader( new StringReader( txt ) );
			
			String s; 
			StringBuffer sb = new StringBuffer( 1042 );
			
			while( ( s = lnr.readLine() ) != null ){
				
				DelimitedString dl = new DelimitedString( s, "^^^^^" );
				if( dl.getTokenCount() >= 2 ){
					
					String pat = dl.getToken( 0 );
					
					if( !RegexUtil.matches( cnt, pat, false ) ){
						sb.append( "<li>" + FormatUtil.escapeHtml( dl.getToken( 1 ) ) + "</li>" );
					}
				}
			}

			if( sb.length() > 0 ){
				request.setAttribute( "errorMsg", "Following line(s) are mandatory and must exist in this file." +
						" The order in which these line appear is also important. " +
						"Therefore, if you are not sure where these line go, do not save the file. <ul>" + sb.toString() + "</ul>" );
				return false;
			}

		} catch (IOException e) {

			LoggingFW.log( LoggingFW.ERROR, this, e.getMessage(), e );
		}
		

		return true; // Default to true....
	}
	
}
