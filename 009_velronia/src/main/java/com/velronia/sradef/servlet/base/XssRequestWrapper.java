/*
 * Wraps a request so that every value read through getParameter or getParameterValues has its
 * angle brackets replaced by HTML entities, leaving all other characters as they are; each change
 * is logged as a warning.
 */
package com.velronia.sradef.servlet.base;

import com.velronia.commons.util.logging.LoggingFW;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/**
 * Cross Site Scripting (XSS) prevention.
 */
public final class XssRequestWrapper extends HttpServletRequestWrapper {

    public XssRequestWrapper(HttpServletRequest servletRequest) {
        super(servletRequest);
    }
 
    /**
     * Returns null for null and the same string when it holds neither < nor >; otherwise it builds
     * a copy with "<" as "&lt;" and ">" as "&gt;", so "a<b>" becomes "a&lt;b&gt;".
     */
    private String encodeHtmlTags(String value)
    {
        if (value == null)   return null;
 
        // Check if this value needs a modification
        boolean needsModification = (value != null) && 
                               (value.indexOf('<')  != -1 || 
                               value.indexOf('>')  != -1);
 
        // This contains the original value. No modification required.
        if (!needsModification) return value;
       
        // The extra 20 characters leave room for growth, since each replacement adds three
        // characters.
        StringBuffer filtered = new StringBuffer(value.length()+20);
        char content[] = value.toCharArray(); // Each individual character
 
        for (int i=0; i<content.length; i++) {
           switch (content[i]) {
           case '<':
              filtered.append("&lt;");
              break;
           case  '>':
              filtered.append("&gt;");
              break;
           default:
              filtered.append(content[i]);
           }
        }
        
        LoggingFW.log( LoggingFW.WARN, this, 
                "HTML tags have been encoded to prevent XSS attack. " +
                "Original: " + value + ", Modified: " + filtered.toString() );
        return filtered.toString();
    }
 
    @Override
    public final String getParameter(String paramName)
    {
        return encodeHtmlTags(super.getParameter(paramName));
    }
 
    @Override
    public final String[] getParameterValues(String paramName)
    {
        String[] values = super.getParameterValues(paramName);
        if (values == null) return null;
        // Elements are replaced in the array returned by the wrapped request, and that same array
        // is returned.
        for (int i = 0; i < values.length; i++)
            values[i] = encodeHtmlTags(values[i]);
        
        return values;
    }
}
