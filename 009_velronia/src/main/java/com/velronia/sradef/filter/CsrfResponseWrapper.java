package com.velronia.sradef.filter;

import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

/**
 * CSRF response wrapper that adds the token to the URL.
 */
public final class CsrfResponseWrapper extends HttpServletResponseWrapper {
    /** CSRF token. */
    private final String csrfToken;

    /**
     * Create a new instance.
     *
     * @param httpResponse  parent response
     * @param token         CSRF token
     */
    public CsrfResponseWrapper(final HttpServletResponse httpResponse, final String token) {
        super(httpResponse);
        this.csrfToken = token;
    }

    /**
     * Append the CSRF token to the URL parameters in the destination link.
     *
     * @param destUrl   destination URL
     *
     * @return re-written URL that contains the CSRF token in its parameters
     */
    private String appendCsrfToken(final String destUrl) {
        if (destUrl == null || csrfToken == null) {
            return destUrl;
        }

        // Split the URL into three parts: the base, the query parameters, and the
        // fragment. Later, we will reconstruct the re-written URL with the token.
        String base = destUrl;
        String query = "";
        String hash = "";
        int mark;

        // Split out the fragment.
        if ((mark = base.indexOf('#')) >= 0) {
            // The fragment is split off first so a '?' inside it is not taken as the query start.
            hash = base.substring(mark);
            base = base.substring(0, mark);
        }

        // Split out the query parameters.
        if ((mark = base.indexOf('?')) >= 0) {
            query = base.substring(mark);
            base = base.substring(0, mark);
        }

        // Rebuild the URL.
        final StringBuilder buffer = new StringBuilder(base);
        if (query.length() > 0) {
            // "/a?x=1#top" with token T becomes "/a?x=1&velronia.csrf.token=T#top"; "/a"
            // becomes "/a?velronia.csrf.token=T".
            buffer.append(query).append('&');
        } else {
            buffer.append('?');
        }
        // The fragment is appended last so the token stays inside the query part.
        buffer.append("velronia.csrf.token").append('=').append(csrfToken).append(hash);

        return buffer.toString();
    }

    @Override
    public final String encodeRedirectUrl(final String url) {
    	// The old-style name delegates so both spellings add the token.
    	return encodeRedirectURL(url);
    }
    
    @Override
    public final String encodeRedirectURL(final String url) {
        // The container encodes first, so any session id it adds sits before the token.
        return appendCsrfToken(super.encodeRedirectURL(url));
    }

    @Override
    public final String encodeUrl(final String url) {
    	// The old-style name delegates so both spellings add the token.
    	return encodeURL(url);
    }
    
    @Override
    public final String encodeURL(final String url) {
        return appendCsrfToken(super.encodeURL(url));
    }
}
