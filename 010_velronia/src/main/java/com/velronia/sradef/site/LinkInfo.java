package com.velronia.sradef.site;

/**
 * Holds on the link information captured from the template or external.
 *
 */
public final class LinkInfo
{
    private String url;
    private String title;
    private String key;
    private String target;
    private boolean visible;
    public final String getUrl()
    {
        return url;
    }
    public final String getTitle()
    {
        return title;
    }
    public final String getKey()
    {
        return key;
    }
    public final boolean isVisible()
    {
        return visible;
    }
    /**
     * @param visible the visible to set
     */
    public final void setVisible(boolean visible)
    {
        this.visible = visible;
    }
    /**
     * @param url the url to set
     */
    public final void setUrl(String url)
    {
        this.url = url;
    }
    /**
     * @param title the title to set
     */
    public final void setTitle(String title)
    {
        this.title = title;
    }
    /**
     * @param key the key to set
     */
    public final void setKey(String key)
    {
        this.key = key;
    }
    /**
     * @param target the target to set
     */
    public final void setTarget(String target)
    {
        this.target = target;
    }
    public final String getTarget()
    {
        return target;
    }
}
