/*
 * Servlet filter that answers 404 for a request whose servlet path ends in .jsp and is not on the
 * allow list, and passes every other request down the chain. init reads allowJsp to turn the check
 * off and adds the one allowed page.
 */
package com.velronia.syncrify.bean;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class WebFilter implements Filter{
	private boolean filterJsp = true;
	private List allowedPages = new ArrayList();
	
	public void destroy() {
	}

	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
		if ( this.filterJsp && request instanceof HttpServletRequest){	
			String servletPath = ((HttpServletRequest)request).getServletPath();
			// A null servlet path passes through, and only exact matches in allowedPages are
			// exempt.
			if ( servletPath != null && servletPath.endsWith(".jsp") && !allowedPages.contains( servletPath)){
				if ( response instanceof HttpServletResponse)
					((HttpServletResponse)response).sendError( HttpServletResponse.SC_NOT_FOUND);
				// The chain is not called, so the blocked page never runs; a response that is not
				// HTTP gets no error code from this filter.
				return;
			}
		}
		chain.doFilter(request, response);
	}
	public void init(FilterConfig filterConfig) {
		String encoding = filterConfig.getInitParameter("encoding"); 
		if ( encoding != null){
			String s = filterConfig.getInitParameter("encoding");				
		}
		String s = filterConfig.getInitParameter("allowJsp"); 
		if ( s != null){
			// Only the exact value true turns filtering off; any other value leaves it on.
			this.filterJsp = !( filterConfig.getInitParameter("allowJsp").equals("true"));
		}
		// Allow exclusions here
		this.allowedPages.add( "/DownloadStatus.jsp");
	}
}
