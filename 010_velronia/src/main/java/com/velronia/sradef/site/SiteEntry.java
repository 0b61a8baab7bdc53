/*
 * A named ValueHolder that also carries a numeric sort order and a ResourceClassLoader handle;
 * toString returns the name.
 */
package com.velronia.sradef.site;

import com.velronia.commons.util.classloading.ResourceClassLoader;

public final class SiteEntry extends ValueHolder
{
    private String                      name;
    private int                         order;
    /**
     * Stays null until setHandle is called.
     */
    private ResourceClassLoader handle    = null;
    @Override
    public final void setValue(String value)
    {
        this.value = value;
    }
    public final void setName(String name)
    {
        this.name = name;
    }
    public final void resetOrder(int order)
    {
        this.order = 0;
    }
    public final void parseOrder(String order)
    {
        try
        {
            // Text that is not an integer, or null, throws NumberFormatException and the order
            // falls back to 0; for example, "7" gives 7 and "x" gives 0.
            this.order = Integer.parseInt(order);
            return;
        }
        catch (NumberFormatException e)
        {
            this.order = 0;
        }
    }
    @Override
    public final String getValue()
    {
        // Returns the protected value field inherited from ValueHolder.
        return value;
    }
    public final String getName()
    {
        return name;
    }
    public final int getOrder()
    {
        return order;
    }
    @Override
    public final String toString()
    {
        return name;
    }
    public final ResourceClassLoader getHandle()
    {
        return handle;
    }
    public final void setHandle(ResourceClassLoader handle)
    {
        this.handle = handle;
    }
}
