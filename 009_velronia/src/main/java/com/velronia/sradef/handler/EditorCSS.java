package com.velronia.sradef.handler;

import com.velronia.ajaxfe.netutil.RegexUtil;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.GenericUtils;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.regex.RegexMatch;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.sradef.servlet.base.AbstractPageHandler;
import com.velronia.sradef.util.SiteProfileManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

public class EditorCSS extends AbstractPageHandler {
	
	public static final String EDITOR_STYLE_FILENAME = "EditorStyles.css";


	/**
	 * Returns the editor style sheet. If a site is selected and it has no EditorStyles.css yet,
	 * one is created from the site's styles.css.
	 */
	public File getCssFileName(HttpServletRequest request) {
		// Get current site name, if available
		String siteName = SiteProfileManager.getInstance().getSiteDirectory(request);

		// Create file object for EditorStyles.css
		String staticPath = new StringBuilder("htdocs/webapps/ROOT/")
			.append(SiteProfileManager.getInstance().getImagesPath(request))
			.append(GenericUtils.FILE_SEPARATOR)
			.toString();
		
		String strFileName = new StringBuilder(staticPath)
			.append (EDITOR_STYLE_FILENAME)
			.toString();
		File fileName = new File (strFileName);

		// An existing file is returned as is, so later edits to styles.css are not picked up once
		// EditorStyles.css has been written.
		if (fileName.exists()) {
			return fileName;
		}

		try {
			if (siteName != null && siteName.length() > 0) {
				strFileName = new StringBuilder(staticPath)
					.append ("styles.css")
					.toString();
				String str = GenericUtils.readTextFile (strFileName);
				String css = modifyStyleSheet (str);
				GenericUtils.writeString (fileName, css);
				return fileName;
			}
		} catch (IOException ex) {
			// A read or write failure is only logged; control then falls through to the
			// configuration-folder file.
			LoggingFW.log (LoggingFW.ERROR, this, ex.getMessage (), ex);
		}

		fileName = new File (new StringBuilder(String.valueOf(StaticConfig.getInstance().getConfigFolder()))
			.append (EDITOR_STYLE_FILENAME)
			.toString());
		return fileName;
	}

	/* (non-Javadoc)
	 * @see com.velronia.sradef.servlet.base.AbstractPageHandler#handle()
	 */
	@Override
	public boolean handle() {
		File fileName = getCssFileName (request);

		try {
			String str = GenericUtils.readFileUtf8 (fileName);
			displayText (str);
		} catch (FileNotFoundException e) {
			// A missing or unreadable file yields a minimal h1 rule, so the editor still receives
			// CSS.
			LoggingFW.log (LoggingFW.ERROR, this, e.getMessage ());
			displayText ("h1{ color:Black;}");
		} catch (IOException e) {
			LoggingFW.log (LoggingFW.ERROR, this, e.getMessage ());
			displayText ("h1{ color:Black;}");
		}
		
		return true;
	}
	
	/**
	 * Manual check that downloads a public style sheet and prints what modifyStyleSheet makes of
	 * it; fetch errors are only printed.
	 */
	public static void main (String [] s) {
		EditorCSS o = new EditorCSS();
		try {
			String str = GenericUtils.fetchUrlContent ("http://tomcat.apache.org/tomcat-5.5-doc/catalina/docs/api/stylesheet.css");
			System.out.println (o.modifyStyleSheet (str));
		} catch (VelroniaException e) {
			e.printStackTrace ();
		}
	}
	
	
	/**
	 * Emits selector, brace, body and closing brace on CRLF lines. When the selector holds body as
	 * a whole word, the body is rebuilt from DeclarationParser's declarations, with any
	 * background-color value replaced by White; none is added if absent. Otherwise the body text
	 * is kept verbatim.
	 */
	private String buildRule (String name, String body) {
		// Parse body to replace background-color property for body element so that it is white
		String attrAndValue = "\\bbody\\b"; 
		String bodyAtBeginning = name;
		List results = new ArrayList(5);

		int count = RegexUtil.findMatches (bodyAtBeginning, attrAndValue, results);
		int position = -1;
		if (count > 0 && results.size() != 0) {
		   RegexMatch m = (RegexMatch) results.get(0);
		   position = m == null ? -1 : m.getPosition();
		}
		if (position >= 0) {
			StringBuffer b = new StringBuffer ();
			DeclarationParser dp = new DeclarationParser (this, body);
			for (int i = 0; i < dp.declarations.size (); i++) {
				if (((CssProperty)dp.declarations.get (i)).name.equalsIgnoreCase ("background-color")) {
					b.append ("background-color: White;\r\n");
				} else {
					CssProperty p = ((CssProperty) dp.declarations.get (i));
					b.append (new StringBuilder(p.name).append (": ")
							.append (p.value)
							.append (";")
							.toString ()
							)
					.append ("\r\n");
				}
			}
			return new StringBuilder(name).append (" {\r\n")
				.append (b.toString ())
				.append ("\r\n}\r\n")
				.toString ();
		}
		return new StringBuilder(name).append (" {\r\n")
			.append (body)
			.append ("\r\n}\r\n")
			.toString ();

	}
	
	/**
	 * Rebuilds the style sheet rule by rule after removing comments. Rules whose selector
	 * mentions body get a white background color.
	 */
	public String modifyStyleSheet (String str) {
		if (str == null) return "";

		StringBuffer out = new StringBuffer (str.length());  

		char [] buf = str.toCharArray ();
		// Comments are blanked before parsing so braces inside them neither open nor close a rule.
		stripComments (buf);

		final int TEXT=0;
		final int IN_BODY=1;
		
		int state = TEXT;
		
		StringBuffer rule = new StringBuffer();
		StringBuffer body = new StringBuffer();
		
		// Example: 'a { x } body{background-color:#000}' yields rule a with body x, then rule
		// body, whose background-color buildRule replaces. A '{' met inside a body is dropped, the
		// first '}' ends the rule, and text after the last '}' is not output.
		for (int i = 0; i < buf.length; i++) {
			switch (buf [i]) {
				case '{':
					if (state == TEXT) state = IN_BODY;
					break;
					
				case '}':
					if (state == IN_BODY) {
						state = TEXT;
						out.append (buildRule (rule.toString ().trim (), body.toString ().trim ()));
						rule.setLength (0);
						body.setLength (0);
					} 
					break;
					
				default:
					if (state == TEXT) {
						rule.append (buf [i]);
					} else if (state == IN_BODY) {
						body.append (buf [i]);
					}
			} 
		}

		return out.toString ();
	}
	

	// Replaces every character of /* ... */ comments with a blank, in place
	private static String stripComments (char [] b) {
		// A '/' then '*' enters COMMENT and blanks both, a '*' inside moves to EXITCMT, and a
		// following '/' blanks that pair and returns to TEXT. Spaces keep the array length and
		// character offsets unchanged.
		final int TEXT=0;
		final int BEGCMT = 1;
		final int COMMENT = 2;
		final int EXITCMT = 3;
		
		int state = TEXT;
		
		for (int i = 0; i < b.length; i++) {
			switch (b[i]) {
				case '/':
					if (state == TEXT) {
						state = BEGCMT;
					} else if (state == BEGCMT) {
						state = TEXT;
					} else if (state == EXITCMT) {
						state = TEXT;
						b [i-1] = ' ';
						b [i] = ' ';
					}
					break;
				case '*':
					if (state == BEGCMT) {
						state = COMMENT;
						b [i-1] = ' ';
						b [i] = ' ';
					} else if (state == COMMENT) {
						state = EXITCMT;
					}
					break;
				default:
					if (state == COMMENT) {
						b [i] = ' ';
					} else if (state == EXITCMT) {
						state = COMMENT;
						b [i-1] = ' ';
						b [i] = ' ';
					}
			}
		}
		return new String (b);
	}
}
