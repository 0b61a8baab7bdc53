/*
 * Holds one site's name, description, domain, subdomain, email and a list of ItemRecord entries,
 * and builds HTML links to the site and to its admin page. Both link builders take the domain from
 * the session attribute DomainNameForNewSites, fall back to a fixed default, and put the subdomain
 * in front of it. The item helpers scan the list in order and cast each entry to ItemRecord.
 */
package com.velronia.sradef.site;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import com.velronia.sradef.template.ItemRecord;

/**
 * Encapsulates site information.
 *
 */
public final class SiteInfo
{
    private String         name;
    private String         description;
    private String         subdomain;
    private String         domain;
    private String         email;
    private List           items = new ArrayList(10);


    public final String getName()
    {
        return name;
    }
    public final String adminLinkHtml(HttpServletRequest httpRequest)
    {
        // getSession() creates a session if the request has none, so the session here is never
        // null; if the attribute is missing, the default domain is used.
        String sDomain = (String) httpRequest.getSession().getAttribute("DomainNameForNewSites");
        if (sDomain == null)
            sDomain = "sites.example";
        return "<a href='http://" +subdomain +"." +sDomain +"/admin'>http://"+subdomain +"." +sDomain +"/admin</a>";
    }
    public final String getDescription()
    {
        return description;
    }
    public final String siteLinkHtml(HttpServletRequest httpRequest)
    {
        String sDomain = (String) httpRequest.getSession().getAttribute("DomainNameForNewSites");
        if (sDomain == null)
            sDomain = "sites.example";
        return "<a href='http://" +subdomain +"." +sDomain +"'>http://"+subdomain +"." +sDomain +"</a>";
    }
    public final String getDomain()
    {
        return domain;
    }
    public final String getSubdomain()
    {
        return subdomain;
    }
    public final String getEmail()
    {
        return email;
    }
    public final ItemRecord findItem(String name)
    {
        // Returns the first item whose name equals the argument, or null when none matches.
        for (int i = 0; i < items.size(); i++)
            if (((ItemRecord)items.get(i)).getName().equals(name))
                return (ItemRecord) items.get(i);
        return null;
    }
    public final List getItems()
    {
        // Returns the list itself, so any change the caller makes changes this site's items.
        return items;
    }
    public final int countItems(String type)
    {
        int ans = 0;    
        for (int i = 0; i < items.size(); i++)
            if (((ItemRecord)items.get(i)).getType().equals(type))
                ans++;
        return ans;
    }
    /**
     * @param name the name to set
     */
    public final void setName(String name)
    {
        this.name = name;
    }
    /**
     * @param description the description to set
     */
    public final void setDescription(String description)
    {
        this.description = description;
    }
    /**
     * @param domain the domain to set
     */
    public final void setDomain(String domain)
    {
        this.domain = domain;
    }
    /**
     * @param subdomain the subdomain to set
     */
    public final void setSubdomain(String subdomain)
    {
        this.subdomain = subdomain;
    }
    /**
     * @param email the email to set
     */
    public final void setEmail(String email)
    {
        this.email = email;
    }
    /**
     * @param items the items to set
     */
    public final void setItems(List items)
    {
        // Replaces the list reference; after a null is set, findItem and countItems throw.
        this.items = items;
    }
}
