/*
 * Stores one string value that subclasses read and replace.
 */
package com.velronia.sradef.site;

public class ValueHolder
{
    protected String value;
    public String getValue()
    {
        return value;
    }
    public void setValue(String value)
    {
        this.value = value;
    }
}
