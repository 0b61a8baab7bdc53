/*
 * Forwards requests from a wrapped HttpServlet to JSP pages through the servlet context's
 * RequestDispatcher. sendError and the XML senders put their payload in a request attribute
 * ("errorMsg" or "MsgString") and then forward to a fixed page. dispatchToJSP logs failures
 * instead of throwing them. readOperation fills the shared operation field for subclasses, using a
 * filter loaded by reflection if one is configured, otherwise the "operation" request parameter.
 */
package com.velronia.sradef.servlet.base;

import com.velronia.ajaxfe.netutil.NewCustomerHolder;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.config.StaticConfig;

import java.io.IOException;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ServletResponder {

	private HttpServlet servlet;
	protected String operation;
	private String errorPage;
	/**
	 * Stays null unless the constructor loads the configured class, in which case readOperation
	 * asks it for the operation instead of the request.
	 */
	private NewCustomerHolder operationFilter = null;

	public ServletResponder(HttpServlet servlet) {
		this.servlet = servlet;
		servlet.getInitParameter("DtdPath");
		this.errorPage = "/GenericError.jsp";
		String temp = "";
		temp = StaticConfig.getInstance().getOperationFilterClass();
		// A null or blank class name means no filter. A load failure is logged and leaves the
		// field null, so a bad class name never stops construction.
		if (temp != null && temp.trim().length() > 0) {
			try {
				this.operationFilter = (NewCustomerHolder) Class.forName(temp).newInstance();
			} catch (Exception e) {
				LoggingFW.log(LoggingFW.ERROR, this, "Unable to load operation filter class. " + e.getMessage(), e);
				this.operationFilter = null;
			}
		}
	}

	/**
	 * Dispatch processing to the page specified in fileName.
	 */
	protected void dispatchToJSP( String fileName, HttpServletRequest request, HttpServletResponse response) {

		// These guards log and return, so the caller gets no sign that nothing was forwarded.
		if (request == null || response == null) {
			LoggingFW.log(LoggingFW.ERROR, this, "Inside dispatchToJSP: Either request or response is null");
			return;
		}

		if (servlet == null) {
			LoggingFW.log(LoggingFW.ERROR, this, "Inside dispatchToJSP: servlet object is null");
			return;
		}

		try {
			LoggingFW.log(LoggingFW.DEBUG, this, "Dispatching to " + fileName);
			ServletContext context = servlet.getServletConfig().getServletContext();
			RequestDispatcher view = context.getRequestDispatcher(fileName);
			// getRequestDispatcher gives null when the path cannot be resolved, such as a name
			// without a leading slash.
			if (view == null) {
				LoggingFW.log(LoggingFW.DEBUG, this, "Inside dispatchToJSP: RequestDispatcher is null. Check if the file name begin with a slash in the calling function.");
				return;
			}

			String charToUse = "";
			charToUse = AppConfig.getInstance().getStringValue("default.charset.for.html", "");
			// The configured value is applied only when no content type is set yet, so the
			// text/xml type chosen by sendXmlMessageWithCharset is kept.
			if (charToUse.length() > 0 && response.getContentType() == null) {
				response.setContentType(charToUse);
			}
			view.forward(request, response);

		} catch (IOException e) {
			LoggingFW.log(LoggingFW.ERROR, this, "Inside dispatchToJSP. File name = " + fileName + ". Message = " + e.getMessage(), e);
		} catch (ServletException e) {
			LoggingFW.log(LoggingFW.ERROR, this, "Inside dispatchToJSP. File name = " + fileName + ". Message = " + e.getMessage(), e);
		}
	}
	/**
	 * Send out an error message using the generic error page.
	 */
	protected final void sendError(String errorMsg, HttpServletRequest request, HttpServletResponse response) {
		request.setAttribute("errorMsg", errorMsg);
		dispatchToJSP(errorPage, request, response);
	}
	/**
	 * Send an XML message without a specific character set.
	 */
	protected final void sendXmlMessage(String xmlMsg, HttpServletRequest request, HttpServletResponse response) {
		sendXmlMessageWithCharset(xmlMsg, request, response, null);
	}
	/**
	 * Send XML message with the specified character set
	 */
	protected final void sendXmlMessageWithCharset(String xmlMsg, HttpServletRequest request, HttpServletResponse response, String charSet) {
		request.setAttribute("MsgString", xmlMsg);
		// For example, "UTF-8" gives "text/xml;charset=UTF-8", while null or blank gives plain
		// "text/xml".
		if (charSet == null || charSet.trim().length() == 0) {
			response.setContentType("text/xml");
		} else {
			response.setContentType("text/xml;charset=" + charSet );
		}
		dispatchToJSP("/XMLMessage.jsp", request, response);
	}

	/**
	 * Read in the operation to perform. The operation parameter is populated too.
	 */
	public void readOperation(HttpServletRequest request, HttpServletResponse response) {
		String t;
		if (this.operationFilter != null) {
			// If OperationFilter is specified, then use that to read the operation.
			this.operation = this.operationFilter.getOperation();
		} else {
			this.operation = request.getParameter("operation");
		}
		// When the "overwriteOperator" request attribute is set, it replaces the operation from
		// either source.
		if ((t = (String) request.getAttribute("overwriteOperator")) != null) {
			this.operation = t;
		}
		LoggingFW.log(LoggingFW.DEBUG, this, "New request received. Operation = " + this.operation);
	}
}
