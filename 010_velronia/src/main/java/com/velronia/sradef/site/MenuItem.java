/*
 * Parses one menu definition line into its fields and records in valid whether the line was well
 * formed. Callers should check isValid before using the other getters, because a rejected line
 * leaves later fields null or false. suffix and children are not taken from the line; they are
 * filled only through their setters.
 */
package com.velronia.sradef.site;

import com.velronia.commons.util.logging.LoggingFW;

import java.util.List;

public final class MenuItem
{
    private boolean valid = false;
    private String  name;
    private String  template;
    private String  path;
    private String  style;
    private boolean editable;
    private String suffix;
    private String  footer;
    /**
     * setChildren stores the caller's list reference as given, and the list is untyped.
     */
    private List children;
    
    @SuppressWarnings("unused")
    public MenuItem(String item)
    {
        // After the first five characters the line holds six parts separated by _SEPERATOR_:
        //   0. name
        //   1. path
        //   2. template (must contain <!--ACTUAL_MENU--> unless blank)
        //   3. style
        //   4. footer
        //   5. editable flag
        if (item.length()>5)
        {
            // The first five characters are dropped before splitting, so a line of five characters
            // or fewer is rejected as too short.
            String line = item.substring(5);
            // split drops trailing empty strings, so a line whose last fields are empty yields
            // fewer than six parts and is rejected.
            String[] parts = line.split("_SEPERATOR_");
            if (parts.length == 6)
            {
                String part;
                for (int i=0; i<parts.length; i++)
                {
                    part = parts[i];
                    // Each failure path returns before valid is set to true, so valid stays false
                    // and the remaining fields stay unset.
                    if (i==0)
                    {
	                    name = part;
	                    if (name== null || name=="")
	                    {
	                        LoggingFW.log(LoggingFW.ERROR,this,"Menu Name was found blank");
	                        valid = false;
	                        return;
	                    }
                    }
                    else if (i==1)
                        path = part;
                    else if (i==2)
                    {
                        template = part;
                        // A blank template is accepted, but a non-blank one without the
                        // placeholder invalidates the whole item.
                        if (!template.trim().equals("") && template.indexOf("<!--ACTUAL_MENU-->") == -1)
                        {
                            LoggingFW.log(LoggingFW.ERROR,this,"Menu String was found but it did not contain the <!--ACTUAL_MENU--> keyword");
                            valid = false;
                            return;
                        }
                    }
                    else if (i==3)
                        style = part;
                    else if (i==4)
                        footer = part;
                    else if (i==5)
                    {
                        try
                        {
                            // parseBoolean gives true only for "true" in any letter case; any
                            // other text, such as "yes", gives false.
                            editable = Boolean.parseBoolean(part);
                        }
                        catch (Exception e)
                        {
                            LoggingFW.log(LoggingFW.ERROR, this, "Unable to parse menuEditable String to boolean. Original String:" +part, e);
                            valid = false;
                            return;
                        }
                    }
                }
                // Reached only after all six parts pass their checks.
                valid = true;
            }
            else
            {
                LoggingFW.log(LoggingFW.ERROR,this,"Menu String in template meta is incorrect. Actual menu line:"+item);
                valid = false;
            }
        }
        else
        {
            LoggingFW.log(LoggingFW.ERROR,this,"Menu String too short:"+item);
            valid = false;
        }
    }
    public final boolean isValid()
    {
        return valid;
    }
    public final String getName()
    {
        return name;
    }
    public final String getTemplate()
    {
        return template;
    }
    public final String getPath()
    {
        return path;
    }
    public final String getStyle()
    {
        return style;
    }
    public final boolean isEditable()
    {
        return editable;
    }
    public final String getSuffix()
    {
        return suffix;
    }
    public final String getFooter()
    {
        return footer;
    }
    public final List getChildren()
    {
        return children;
    }
    /**
     * @param suffix the suffix to set
     */
    public final void setSuffix(String suffix)
    {
        this.suffix = suffix;
    }
    /**
     * @param children the children to set
     */
    public final void setChildren(List children)
    {
        this.children = children;
    }
}
