package com.velronia.syncrify.bean;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * All JSP pages are internal and should be hidden
 * from any external access. This filter helps control that
 */
public class WebFilter implements Filter {

	@SuppressWarnings("rawtypes")
	private List allowedPaths = new ArrayList();

	private boolean blockJsp = true;

	public WebFilter() {}

	@Override
	public void destroy() {}

	/**
	 * Hides any .jsp path not in allowedPaths behind a 404, unless JSP blocking is turned off.
	 */
	@Override
	public void doFilter(final ServletRequest request, final ServletResponse response, final FilterChain chain) throws IOException, ServletException {

		// If manual override is specified on an internal dispatch then disregard any restrictions
		boolean manualOverride = request.getDispatcherType() != DispatcherType.REQUEST
				&& request.getParameter("manualOverride") != null;

		// The override counts only on forwards and includes, since a direct client request always
		// has type REQUEST.
		if (blockJsp && !manualOverride) {

			if (request instanceof HttpServletRequest) {
				HttpServletRequest hr = (HttpServletRequest) request;
				String ss;
				if ((ss =hr.getServletPath()) != null)
				{
					if (ss.endsWith(".jsp")) {
						// If not expliclity allowed
						if (!allowedPaths.contains(ss))
						{
							if (response instanceof HttpServletResponse) 
								((HttpServletResponse)response).sendError(HttpServletResponse.SC_NOT_FOUND);
							// The chain is not called, so a blocked request stops here even when
							// the response is not an HTTP response.
							return;
						}
					}
				}
			}
		}
		chain.doFilter(request, response);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void init(final FilterConfig config) {

		if (config.getInitParameter("encoding") != null)
			config.getInitParameter("encoding");

		// Any value other than exactly "true" keeps JSP blocking on.
		if (config.getInitParameter("allowJsp") != null)
			blockJsp = !(config.getInitParameter("allowJsp").equals("true"));

		// Allow access to some JSP pages
		allowedPaths.add("/DownloadStatus.jsp");
	}
}
