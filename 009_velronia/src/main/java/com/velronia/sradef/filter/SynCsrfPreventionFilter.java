package com.velronia.sradef.filter;

import com.velronia.commons.util.GenericUtils;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;
import java.util.StringTokenizer;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * CSRF prevention filter: a request to a path other than the entry points must carry the
 * session's token; each response's links get the token through CsrfResponseWrapper.
 */
public final class SynCsrfPreventionFilter implements Filter {
    private static final String TOKEN_NAME = "velronia.csrf.token";
    private final Set entryPoints = new HashSet();

    public void init(FilterConfig config) throws ServletException {
        String s = config.getInitParameter("entryPoints");
        if (s != null) {
            StringTokenizer st = new StringTokenizer(s, ",");
            while (st.hasMoreTokens())
                entryPoints.add(st.nextToken().trim());
        }
    }

    public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws IOException, ServletException {
        HttpServletRequest request = (HttpServletRequest) req;
        HttpServletResponse response = (HttpServletResponse) res;
        HttpSession session = request.getSession(true);
        String token = (String) session.getAttribute(TOKEN_NAME);
        String path = request.getServletPath() + (request.getPathInfo() == null ? "" : request.getPathInfo());
        if (token != null && !entryPoints.contains(path) && !token.equals(request.getParameter(TOKEN_NAME))) {
            response.sendError(HttpServletResponse.SC_FORBIDDEN);
            return;
        }
        if (token == null) {
            token = GenericUtils.generateToken();
            session.setAttribute(TOKEN_NAME, token);
        }
        chain.doFilter(request, new CsrfResponseWrapper(response, token));
    }

    public void destroy() {
    }
}
