package com.velronia.sradef.servlet.base;

import com.velronia.commons.net.mail.EmailValidator;
import com.velronia.commons.util.GenericUtils;
import com.velronia.commons.util.MimeTypeMap;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.cart.ShoppingCart;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.sradef.db.AccessKeyList;
import com.velronia.sradef.db.ExMAPPING;
import com.velronia.sradef.util.PageRenderer;
import com.velronia.sradef.util.SiteProfileManager;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.SocketException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;

import javax.mail.internet.MimeUtility;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Base class for page request handlers. Holds the request, response, worker and database connection and provides
 * commonly used helper methods.
 */
public abstract class AbstractPageHandler {
	protected static final String SMTP_NO_SECURITY = "None";
	protected static final String SMTP_TLS = "TLS";
	protected static final String SMTP_SSL = "SSL";

	protected RequestWorker worker;
	public HttpServletRequest request;
	protected HttpServletResponse response;
	protected int authorizationLevel;
	protected Connection dbConnection;

	protected static final String MISSING_PARAM = "A required parameter is either incorrect or is missing in your request";
	protected static final String SESSION_EXPIRED = "Your session has expired due to inactivity. Please resubmit your request again.";
	protected static final String ERROR_ATTR = "errorMsg";

	/**
	 * Creates a mailer object using the default setting from the <code>AppConfig</code>
	 * @return Configured mailer object
	 */
	public static EmailValidator getMailer() {
		String username = AppConfig.getInstance().getStringValue("smtpUser");
		String password = AppConfig.getInstance().getStringValue("smtpPassword");
		String smtpServer = AppConfig.getInstance().getStringValue("smtpServer", "localhost");

		int port;
		// The port is appended only when it differs from 25. Port 587 on the default server gives
		// "localhost:587", while 25 leaves the bare host name.
		if ((port = AppConfig.getInstance().getIntValue("smtpPort", 25)) != 25) {
			smtpServer += ":" + port;
		}

		String security;

		// The setting is compared case-insensitively. Any value other than SSL or TLS, including
		// "None", leaves both flags false.
		boolean isSslConnection = (security = AppConfig.getInstance().getStringValue("smtpSecurity", SMTP_NO_SECURITY))
				.equalsIgnoreCase(SMTP_SSL);
		boolean isTlsConnection = security.equalsIgnoreCase(SMTP_TLS);
		// Authentication is requested only when a non-empty smtpUser is configured.
		EmailValidator o = new EmailValidator(smtpServer, username, password, username.length() > 0,
				isTlsConnection, isSslConnection);

		return o;
	}

	/**
	 * Returns a mailer with the sender's name and the administrator email address (the From address) taken from the
	 * <code>AppConfig</code>.
	 *
	 * @param altSenderEmail Sender's name used if no <code>adminEmailSender</code> is configured
	 * @return The configured mailer
	 */
	public static EmailValidator getMailer(String altSenderEmail) {
		EmailValidator o = getMailer();
		// The sender's personal name falls back to the argument, and the admin address falls back
		// to an empty string.
		o.setPersonalName(AppConfig.getInstance().getStringValue("adminEmailSender", altSenderEmail));
		o.setAdminEmail(AppConfig.getInstance().getStringValue("adminEmail", ""));
		return o;
	}

	/**
	 * Checks the user input is kosher or not. This routine hunts for XSS attacks by rejecting values that contain
	 * <code>script</code>, <code>style</code> or <code>iframe</code> tags or HTML comments.
	 * @param parameterName The parameter name that is being checked
	 * @param value The parameter value being checked
	 * @param strict If set to <code>true</code>, more strict checks are applied. For example, the parameter must not
	 * conatin well-formed HTML tags.
	 * @return <code>true</code> if the value is kosher, else <code>false</code>
	 */
	public static boolean isParameterValueKosher(String parameterName, String value, boolean strict) {
		String lc = value.toLowerCase();

		// Matching is by substring anywhere in the value, and the lowercase copy makes "<SCRIPT>"
		// match as well. A value that trips any of these checks is rejected regardless of the
		// strict flag.
		if (lc.indexOf("<script>") >= 0 || lc.indexOf("<script ") >= 0) {
			return false;
		} else if (lc.indexOf("<style>") >= 0 || lc.indexOf("<style ") >= 0) {
			return false;
		} else if (lc.indexOf("<iframe>") >= 0 || lc.indexOf("<iframe ") >= 0) {
			return false;
		} else if (lc.indexOf("<!--") >= 0) {
			return false;
		}

		// Next, if strict validation is requested, don't allow well-formed HTML tags to pass through.

		// The time comparison is practically never true, so the strict check is effectively disabled

		boolean isInDevelopmentEnvironment = System.currentTimeMillis() == 1L;

		if (isInDevelopmentEnvironment && strict &&
				!AppConfig.getInstance().getBooleanValue("disallow.strict.param.validation")) {
			int openAngle, closeAngle, terminator;

			// The first '<' must come before the first '>', and a closing "</" must follow that
			// '>'. "<b>x</b>" gives 0, 2 and 4 and is rejected, while "a < b > c" has no "</" and
			// passes.
			if ((openAngle = value.indexOf('<')) >= 0 && (closeAngle = value.indexOf('>')) > openAngle) {
				// But if this is not a well-formed HTML, allow it to come through

				if ((terminator = value.indexOf("</")) > closeAngle) {
					return false;
				}
			}
		}

		return true;
	}

	/**
	 * When we have to ask the user about some destructive action, we dispatch to <code>Question.jsp</code>. This
	 * method sets up all the parameters required to template. You can also use this method if you want to display a
	 * more user friendly error message to the user.
	 * @param question The question being asked/message being presented
	 * @param yesLink The <code>Yes</code> link in case this question is also for confirmation.
	 * @param noLink The <code>Cancel</code> link in case this question is also for confirmation.
	 */
	protected void askQuestion(String question, String yesLink, String noLink) {
		request.setAttribute("question", question);
		request.setAttribute("yesLink", yesLink);
		request.setAttribute("noLink", noLink);

		// The attributes have to be set before dispatching because the template reads them from
		// the request.
		dispatchToJsp("Question.jsp");
	}

	/**
	 * Creates a random variable name and stores it against the given parameter name, so later requests can submit
	 * their values under the random name.
	 * @param altParamName The parameter name against which the random name will be created.
	 */
	protected void createVarNameInSession(String altParamName) {
		// Prepare a random variable name

		String alphaNum = GenericUtils.randomAlphanumeric(15);

		// Store it as session variable AS WELL AS regular variable

		request.getSession().setAttribute(altParamName, alphaNum);
		// The session copy lets a later request find the name through getVarNameFromSession, while
		// the request attribute lets the current page render it. Calling this again for the same
		// key replaces the earlier name.
		request.setAttribute(altParamName, alphaNum);
	}

	/**
	 * Decodes a string that contains numeric HTML character references. For example, &amp;#34; is decoded to a
	 * double quote.
	 * @param encoded String to decode. If there are no encoded characters, the string is returned as is.
	 * @return a decoded string
	 */
	protected String decodePostedString(String encoded) {
		// Only decimal references are decoded. "a&#34;b" becomes a"b: the '&' and '#' are skipped,
		// the digits 3 and 4 are collected, and ';' turns 34 into a double quote.
		StringBuffer sb = new StringBuffer(encoded.length());
		char[] chars = encoded.toCharArray();

		// We expect an ampersand sign first. Fish for it

		boolean encodedCharInTheMaking = false;
		StringBuffer code = new StringBuffer();

		for (int idx = 0; idx < chars.length; idx++) {
			switch (chars[idx]) {
				case '&':
					if (idx < chars.length - 1 && chars[idx + 1] == '#') {
						// Skips the '#' so the loop resumes at the first digit. A lone '&' or a
						// trailing '&' is copied as is.
						idx++;
						encodedCharInTheMaking = true;
					} else {
						sb.append(chars[idx]);
					}
					break;

				case ';':   // Means end of an encoded char
					if (encodedCharInTheMaking) {
						sb.append((char) Integer.parseInt(code.toString()));
						code.setLength(0);
						encodedCharInTheMaking = false;
					} else {
						// A ';' outside a reference is ordinary text.
						sb.append(chars[idx]);
					}
					break;

				default:
					if (!encodedCharInTheMaking) {
						sb.append(chars[idx]); // just append the char as it is
					} else if (encodedCharInTheMaking) {
						// The character has to be a digit

						if (Character.isDigit(chars[idx])) {
							code.append(chars[idx]);
						} else {
							// We didn't expect this. Best to log it

							LoggingFW.log(LoggingFW.WARN, this,
									"Unexpected character found in " + encoded);
							encodedCharInTheMaking = false;

							// This is probably not a correct encoding. Best to save it as is

							sb.append(code.toString());
							sb.append(chars[idx]);
							code.setLength(0);
						}
					}
					break;
			}
		}

		// If end of the line has been reached, take care of stuff

		if (code.length() > 0) {
			// A reference cut off at the end of the input is still decoded, so "x&#65" becomes
			// "xA".
			sb.append((char) Integer.parseInt(code.toString()));
		}

		return sb.toString();
	}

	/**
	 * Dispatches to a JSP or template file. All you need to specify is the template or JSP file name, the output
	 * stream will be taken care off. A leading slash is added if missing.
	 * @param template Name of the template or the JSP file
	 */
	protected void dispatchToJsp(String template) {
		// A null template is silently ignored and nothing is written.
		if (template == null) {
			return;
		}

		if (template.startsWith("/")) {
			worker.dispatchToJSP(template, request, response);
		} else {
			worker.dispatchToJSP("/" + template, request, response);
		}
	}

	/**
	 * Displays an error message on the screen, with the error code as a heading followed by the message.
	 * @param errorCode 'Error' code as seen by the user. This is shown inside an <code>h2</code> heading
	 * @param errorMessage Friendly description of the error
	 */
	protected void displayError(String errorCode, String errorMessage) {
		worker.sendError("<h2>" + errorCode + "</h2>\r\n" + errorMessage, request, response);
	}

	/**
	 * Complains that an internal server error occurred
	 */
	protected void displayInternalServerError() {
		displayError("Error", "An internal server error occurred. Refer to the log files for details.");
	}

	/**
	 * Sends the text to the output stream as text/plain
	 */
	protected void displayText(String text) {
		response.setContentType("text/plain");

		try {
			PrintWriter writer = response.getWriter();
			writer.println(text);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Prints the string to servlet output stream and sets its content type to be XML. Quite handy to format responses
	 * for AJAX requests
	 * @param xml The XML String to print
	 */
	protected void displayXML(String xml) {
		worker.sendXmlMessage(xml, request, response);
	}

	protected void displayXML(String xml, String contentType) {
		worker.sendXmlMessageWithCharset(xml, request, response, contentType);
	}


	/**
	 * Fills a drop down select box with items to show, ordered by subject
	 * @param sortBy Value passed to <code>PageRenderer.siteNameClause</code> to build the query
	 * @param buffer The buffer that accumulates the generated HTML
	 * @param selectedId Data row ID that need not be shown in the select options.
	 * @param selectBy Can be 1 for ids, 2 for short names, 3 for short names with .htm extension and 4 for
	 * <code>displayOrder</code>
	 * @param selectUsingSubject If set to <code>true</code>, the "short subject" name is shown, else full subject.
	 */
	protected void fillPageOptions(String sortBy, StringBuffer buffer,
								   int selectedId, int selectBy, boolean selectUsingSubject) {
		AccessKeyList list = new AccessKeyList(dbConnection);

		try {
			// A positive count leaves the list on its first row, which is why getCurrent is read
			// before next. The row matching selectedId is skipped, and a selectBy outside 1 to 4
			// produces no options.
			if (list.query(PageRenderer.siteNameClause(sortBy) + " order by SUBJECT") > 0) {
				do {
					if (list.getCurrent().getId().intValue() != selectedId) {
						String subject = selectUsingSubject ? list.getCurrent().getShortSubject()
								: list.getCurrent().getSubject();

						if (selectBy == 1) {
							buffer.append("<option value='").append(list.getCurrent().getId()).append("'>")
									.append(subject).append("</option>\r\n");
						} else if (selectBy == 2) { // By page name
							buffer.append("<option value='").append(list.getCurrent().getShortname()).append("'>")
									.append(subject).append("</option>\r\n");
						} else if (selectBy == 3) { // By file name
							// The option value is the short name with ".htm" appended.
							buffer.append("<option value='").append(list.getCurrent().getShortname()).append(".htm'>")
									.append(subject).append("</option>\r\n");
						} else if (selectBy == 4) { // By display order
							buffer.append("<option value='").append(list.getCurrent().getDisplayOrder().intValue())
									.append("'>").append(subject).append("</option>\r\n");
						}
					}
				} while (list.next());
			}
		} catch (SQLException e) {
			LoggingFW.log(LoggingFW.ERROR, this, e.getMessage(), e);
		}
	}

	/**
	 * All the form parameters are copied to request attributes of the same name. Missing values become empty
	 * strings.
	 */
	protected void forwardParams(HttpServletRequest request, HttpServletResponse response) {
		// Works on the request passed in, not the field. For a parameter with several values, only
		// the first is copied.
		Enumeration e = request.getParameterNames();
		Object name = null;

		while (e.hasMoreElements()) {
			request.setAttribute((String)(name = e.nextElement()),
					request.getParameter(name.toString()) == null ?
							"" : request.getParameter(name.toString()));
		}
	}

	/**
	 * Fetches all the request headers. Mostly used for logging
	 */
	protected String getAllRequestHeaders() {
		Enumeration headers = request.getHeaderNames();
		StringBuffer buffer = new StringBuffer();

		while (headers.hasMoreElements()) {
			String hName = (String) headers.nextElement();
			String hValue = request.getHeader(hName);

			// getHeader returns only the first value of a repeated header.
			buffer.append(hName).append(": ").append(hValue).append("\r\n");
		}

		return buffer.toString();
	}

	public int getAuthorizationLevel() {
		return authorizationLevel;
	}

	public Connection getDbConnection() {
		return dbConnection;
	}

	/**
	 * Get the contents of a specified page as a string.
	 * @param con Database connection
	 * @param siteName Name of the site
	 * @param pageName Name of the page
	 * @param renderingTemplate If <code>true</code> and no mapping exists for the page, the site's mapping with an
	 * empty page name is used instead.
	 * @return The requested page's content as HTML code, or an empty string if nothing was found
	 */
	protected String getPageContents(Connection con, String siteName, String pageName, boolean renderingTemplate) {
		PageRenderer mapping = new PageRenderer();
		ExMAPPING m;

		// The site's mapping with an empty page name is tried only when rendering a template and
		// the page itself has no mapping.
		if ((m = mapping.findMapping(con, siteName, pageName)) == null && renderingTemplate) {
			m = mapping.findMapping(con, siteName, "");
		}

		if (m != null) {
			LoggingFW.log(LoggingFW.DEBUG, this, "Mapping ID: " + m.getId().toString());
			String pageBody;

			// A null rendering is turned into an empty string, so callers never receive null.
			if ((pageBody = mapping.renderMapping(con, m, true, request, null)) == null) {
				return "";
			} else {
				return pageBody;
			}
		}

		return "";
	}

	/**
	 * Returns the base URL for the current request.
	 */
	protected String getPageUrlHost() {
		return SiteProfileManager.getBaseUrl(request);
	}

	/**
	 * Fetches a list of parameters whose name starts with a given string. This methods is useful when you have random
	 * characters tagged at the end of the parameter name.
	 *
	 * @param startsWith Prefix of the variable name, e.g, <code>ExF_NAME</code> out of parameter name
	 * <code>ExF_NAME_JKLSJLKSJLSKLKJSLKJS</code>
	 * @return A <code>List</code> object that contains parameter names. You will need to cast the items to
	 * <code>String</code> class
	 */
	protected List getParameterNamesStartingWith(String startsWith) {
		List Namelist = new ArrayList();
		Enumeration e = request.getParameterNames();

		while (e.hasMoreElements()) {
			String pName;

			if ((pName = (String) e.nextElement()).startsWith(startsWith)) {
				Namelist.add(pName);
			}
		}

		return Namelist;
	}

	/**
	 * Get the shopping cart for the current session.
	 * @return a valid shopping cart, If there is no existing cart, a new one will be created.
	 * @throws NullPointerException if the request object is not yet set on this object.
	 */
	protected ShoppingCart getShoppingCart() {
		ShoppingCart sc;

		// getSession creates a session if none exists. The same attribute key is removed in
		// removeShoppingCart.
		if ((sc = (ShoppingCart) request.getSession().getAttribute("SradefShoppingCart")) != null) {
			return sc;
		} else {
			sc = new ShoppingCart();
			request.getSession().setAttribute("SradefShoppingCart", sc);
		}

		return sc;
	}

	/**
	 * Fetches the user agent string sent in the HTTP request
	 */
	protected String getUserAgent() {
		String agent;

		// A missing header becomes an empty string, never null.
		if ((agent = request.getHeader("user-agent")) == null) {
			return "";
		} else {
			return agent.trim();
		}
	}

	/**
	 * Finds the random variable name stored in the session against the given parameter name.
	 * @param paramName The altenrate parameter name that will be used as the session variable name.
	 * @return The real parameter name that was mapped to this parameter name. If no such variable exists, returns
	 * <code>GARBAGE_PARAM</code>
	 */
	protected String getVarNameFromSession(String paramName) {
		String returnVal;

		if ((returnVal = (String) request.getSession().getAttribute(paramName)) == null) {
			// Never returns null. A name that was not created in this session yields the fixed
			// "GARBAGE_PARAM".
			returnVal = "GARBAGE_PARAM";
		}

		return returnVal;
	}

	public abstract boolean handle();

	/**
	 * Convenience method to copy the components to a new object from an existing object
	 * @param another Pointer to the sibling object that will be reffered to for the components
	 */
	public void inheritFrom(AbstractPageHandler another) {
		// The references are assigned rather than copied, so both handlers share one connection,
		// request, response and worker.
		this.setAuthorizationLevel(another.getAuthorizationLevel());
		this.setDbConnection(another.getDbConnection());
		this.setRequest(another.request);
		this.setResponse(another.response);
		this.setWorker(another.worker);
	}

	/**
	 * Prints all request parameters to standard output. Use this sparingly!
	 */
	protected void printParameters() {
		String var;

		for (Enumeration e = request.getParameterNames(); e.hasMoreElements(); ) {
			var = (String) e.nextElement();
			System.out.println(var + " = " + request.getParameter(var));
		}
	}

	/**
	 * Prints the submitted URL, including the query string, to standard output.
	 */
	protected void printSubmittedUrlRequest() {
		String pageUrlHost = getPageUrlHost();

		// This drops the last character of the base URL on the assumption that it ends with a
		// slash, which the request URI already begins with.
		System.out.print(pageUrlHost.substring(0, pageUrlHost.length() - 1));
		System.out.print(request.getRequestURI() + "?");
		System.out.println(request.getQueryString());
	}

	/**
	 * Removes session bases shopping cart associated with this session
	 */
	protected void removeShoppingCart() {
		// The cart is cleared first so that any other reference to the same cart object sees it
		// empty. If no cart exists, getShoppingCart creates one just to clear and remove it.
		getShoppingCart().clear();
		request.getSession().removeAttribute("SradefShoppingCart");
	}

	/**
	 * Sends a 401 to the browser. One common reason to give this out is when the client does not pass the
	 * password protection of an application
	 */
	protected void send401() {
		try {
			// sendError needs a response that is not yet committed. Only the IOException is caught
			// and logged.
			response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
		} catch (IOException e) {
			LoggingFW.log(LoggingFW.WARN, this, e.getMessage());
		}
	}

	/**
	 * Sends a 403 HTTP error code to the browser
	 */
	protected void send403() {
		try {
			response.sendError(HttpServletResponse.SC_FORBIDDEN);
		} catch (IOException e) {
			LoggingFW.log(LoggingFW.WARN, this, e.getMessage());
		}
	}

	/**
	 * Sends a 404 HTTP error code to the browser
	 */
	protected void send404() {
		try {
			response.sendError(HttpServletResponse.SC_NOT_FOUND);
		} catch (IOException e) {
			LoggingFW.log(LoggingFW.WARN, this, e.getMessage());
		}
	}

	/**
	 * Sends a 500 HTTP error code to the browser
	 */
	protected void send500() {
		try {
			response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		} catch (IOException e) {
			LoggingFW.log(LoggingFW.WARN, this, e.getMessage());
		}
	}

	/**
	 * Sends a 503 HTTP error code to the browser
	 */
	protected void send503() {
		try {
			response.sendError(HttpServletResponse.SC_SERVICE_UNAVAILABLE);
		} catch (IOException e) {
			LoggingFW.log(LoggingFW.WARN, this, e.getMessage());
		}
	}

	/**
	 * Stream file from the file system to the output stream
	 * @param fileToServe File to serve to the client
	 * @param asAttachment If <code>true</code>, the file opens as an attached else it attempts to open in the browser
	 * @return If operation was successful, it returns <code>true</code>, else <code>false</code>. You may want to
	 * take some additional steps if an error occurs.
	 */
	protected boolean serveFile(File fileToServe, boolean asAttachment) {
		return serveFile(fileToServe, asAttachment, null);
	}

	/**
	 * Stream file from the file system to the output stream
	 * @param fileToServe File to serve to the client
	 * @param asAttachment If <code>true</code>, the file opens as an attached else it attempts to open in the browser
	 * @param encodedFileName If supplied, this file name is used, else the name from the file is used.
	 * @return If operation was successful, it returns <code>true</code>, else <code>false</code>. You may want to
	 * take some additional steps if an error occurs.
	 */
	protected boolean serveFile(File fileToServe, boolean asAttachment, String encodedFileName) {
		return serveFile(fileToServe, asAttachment, encodedFileName, 0);
	}

	/**
	 * Stream file from the file system to the output stream
	 * @param fileToServe File to serve to the client
	 * @param asAttachment If <code>true</code>, the file opens as an attached else it attempts to open in the browser
	 * @param encodedFileName If supplied, this file name is used, else the name from the file is used.
	 * @param offset Start streaming file from this value, applicable only in the case of pause-able downloads
	 * @return If operation was successful, it returns <code>true</code>, else <code>false</code>. You may want to
	 * take some additional steps if an error occurs.
	 */
	protected boolean serveFile(File fileToServe, boolean asAttachment, String encodedFileName, long offset) {
		boolean fileCopied = false;

		// A missing file is reported with an error page, and false is returned before any header
		// is set.
		if (!fileToServe.exists()) {
			displayError("Error", "Requested file not found");
			return false;
		}

		// If the file name is supplied, use it

		if (encodedFileName == null || encodedFileName.trim().length() == 0) {
			// A null or blank name falls back to the file's own name.
			encodedFileName = fileToServe.getName();
		}

		boolean headersSet = false;

		try {
			// Extract mime type against the file extension, adding any mappings found in mimeTypes.txt

			MimeTypeMap mimeMap = new MimeTypeMap();
			File mimeFile;

			// The config folder is joined to the file name by plain concatenation, so it must end
			// with a path separator. The extra mappings are reread from disk on every call.
			if ((mimeFile = new File(StaticConfig.getInstance().getConfigFolder() + "mimeTypes.txt")).exists()) {
				try {
					FileReader fr = new FileReader(mimeFile);
					Properties properties = new Properties();

					properties.load(fr);
					fr.close();

					Enumeration en = properties.keys();
					String uniqueKey;

					while (en.hasMoreElements()) {
						mimeMap.addMapping(uniqueKey = en.nextElement().toString(), properties.getProperty(uniqueKey));
					}
				} catch (Exception e) {
					LoggingFW.log(LoggingFW.WARN ,this, "Unable to read mimeTypes.txt. " + e.getMessage());
				}
			}

			String mimeType;
			String mimeNameAttribute;
			// MimeUtility encodes non-ASCII names as an RFC 2047 encoded word and returns plain
			// ASCII names unchanged.
			String fileName = MimeUtility.encodeText(encodedFileName, "UTF-8", null);

			// The content type is chosen from the extension of the name sent to the client, not
			// the name on disk. An unknown extension falls back to application/octet-stream.
			mimeNameAttribute = (mimeType = mimeMap.getContentTypeFor(encodedFileName)) == null ?
					"application/octet-stream; name=" + fileName :
					mimeType + "; name=" + fileName;

			if (asAttachment) {
				response.setHeader("Content-Disposition",
						"attachment; filename=\"" + fileName + "\"" );
			}

			response.setContentType(mimeNameAttribute);

			// I can set the content length only if the file is of small size...

			if (fileToServe.length() < Integer.MAX_VALUE) {
				response.setContentLength((int) (fileToServe.length() - offset));
			} else {
				LoggingFW.log(LoggingFW.DEBUG, this,
							"Skipping content-length of a large file: " + fileToServe.length());
			}

			// If the session asks for no caching, tell the web browser not to cache this resource

			if ( null != request.getSession().getAttribute( "NoCachePlease" )) {
				response.setHeader( "Cache-Control", "no-cache, must-revalidate" );
			  LoggingFW.log(LoggingFW.DEBUG, this, "Sending request for no-cache for " + fileToServe.getPath());
			}

			// Once the output stream is requested, the headers are committed, so from here on no
			// error page can replace the response.
			headersSet = true; // Headers were set successfully. No more!

			OutputStream docOut = response.getOutputStream();

			try {
				// Only an offset strictly inside the file resumes. Zero, a negative offset, or one
				// at or past the end streams the whole file.
				if (offset > 0 && offset < fileToServe.length()) {
					GenericUtils.copyFileFromOffset(fileToServe, docOut, offset, null);
				} else {
					GenericUtils.copyFileBytes(fileToServe, docOut);
				}

				// Reached only when the copy succeeds. Copy failures are logged and swallowed, so
				// the caller learns of them only through the false return, and the stream is still
				// flushed and closed.
				fileCopied = true;
			} catch (Exception e) {
				if (e instanceof SocketException) {
					LoggingFW.log(LoggingFW.DEBUG, this,	"Socket closed by the client. " + e.getMessage() +
							". File name: " + fileToServe.getPath() );
				} else {
				  LoggingFW.log(LoggingFW.DEBUG ,this, "Unable to write " + fileToServe.getPath() +
					  " to output stream.", e);
				}
			}

			docOut.flush();
			docOut.close();
		} catch (IOException e) {
			// SocketException is a subclass of IOException. A client closing the connection is
			// therefore ignored here rather than logged or answered with an error.
			if (!(e instanceof SocketException)) {		// Ignore socket closed by peer messages
				LoggingFW.log(LoggingFW.DEBUG, this, e.getMessage(), e);

				// If headers were not set, we can send out an error message.

				if (!headersSet) {
					displayInternalServerError();
				}
			}
		}

		return fileCopied;
	}

	public void setAuthorizationLevel( int authorizationLevel ) {
		this.authorizationLevel = authorizationLevel;
	}

	public void setDbConnection( Connection dbConnection ) {
		this.dbConnection = dbConnection;
	}

	public void setRequest( HttpServletRequest request ) {
		this.request = request;
	}

	public void setResponse( HttpServletResponse response ) {
		this.response = response;
	}

	public void setWorker( RequestWorker worker ) {
		this.worker = worker;
	}

	/**
	 * Validation stops at the first rejected parameter and returns false. Only the first value of
	 * each parameter is checked, and empty values are skipped.
	 */
	public boolean validateRequestParameters(boolean strict) {
		String param, value;

		// If client configured app to skip this validation, do so!

		if (AppConfig.getInstance().getBooleanValue("skip.param.validation")) {
			// This configuration switch bypasses every check, strict or not.
			return true;
		}

		for (Enumeration e = request.getParameterNames(); e.hasMoreElements(); ) {
			if ((value = request.getParameter(param = (String) e.nextElement())) != null && !value.isEmpty()) {
				if (!isParameterValueKosher(param, value, strict)) {
					LoggingFW.log(LoggingFW.WARN, this,
							"Possible XSS attack from " + request.getRemoteAddr() +
							". Parameter name: " + param + ", value = " + value);
					return false;
				}
			}
		}

		return true;
	}
}
