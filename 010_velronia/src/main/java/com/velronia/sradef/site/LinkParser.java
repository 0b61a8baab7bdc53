/*
 * Holds the href, inner text and position of one anchor link, either set directly or pulled out of
 * the anchor's HTML. The parsing constructor runs two regex searches. A field is filled only when
 * its search finds exactly one match; otherwise it stays null.
 */
package com.velronia.sradef.site;

import java.util.ArrayList;
import java.util.List;

import com.velronia.ajaxfe.netutil.RegexUtil;
import com.velronia.commons.util.regex.RegexMatchResult;

/**
 * Extracts the href attribute and the text contained in an <a> anchor tag.
 *
 */
public final class LinkParser
{
    private String text;
    private String href;
    private int    position;
    public LinkParser(String text, String href, int position)
    {
        this.text = text;
        this.href = href;
        this.position = position;
    }
    public LinkParser(int position, String linkHtml)
    {
        this.position = position;
        List hrefMatches = new ArrayList();
        // Matches href with optional spaces around '=' and either single or double quotes; group 1
        // is the quoted value, so href = 'a.html' gives a.html.
        RegexUtil.findAllMatches(linkHtml, "href[\\s]*=[\\s]*['\"](([^'\"]*))['\"]{1}?", hrefMatches);
        if (hrefMatches.size() == 1)
        {
            if (((RegexMatchResult)hrefMatches.get(0)).getGroupCount() > 1)
                this.href = ((RegexMatchResult)hrefMatches.get(0)).getGroup(1);
        }
        
        List textMatches = new ArrayList();
        // The lazy body stops at the first </a>, and [\s\S] lets the text span lines; if linkHtml
        // holds two anchors there are two matches, so text stays null.
        RegexUtil.findAllMatches(linkHtml, "<a[^>]*>(([\\s\\S]*?))</a>", textMatches);
        if (textMatches.size() == 1)
        {
            if (((RegexMatchResult)textMatches.get(0)).getGroupCount() > 1)
                this.text = ((RegexMatchResult)textMatches.get(0)).getGroup(1);
        }
    }
    public final String getText()
    {
        return text;
    }
    public final String getHref()
    {
        return href;
    }
    public final int getPosition()
    {
        return position;
    }
    /**
     * @param text the text to set
     */
    public final void setText(String text)
    {
        this.text = text;
    }
    /**
     * @param href the href to set
     */
    public final void setHref(String href)
    {
        this.href = href;
    }
}
