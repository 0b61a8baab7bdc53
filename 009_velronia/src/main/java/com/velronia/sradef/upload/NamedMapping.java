package com.velronia.sradef.upload;

/**
 * A configured entry naming the Java class that serves it.
 */
public class NamedMapping {
    protected String className;

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }
}
