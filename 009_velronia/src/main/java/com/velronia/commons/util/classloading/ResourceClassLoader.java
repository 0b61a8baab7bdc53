/*
 * Loads classes from an archive by handing ClassLoaderBase the bytes that ClassBytesSource reads
 * for each requested class.
 */
package com.velronia.commons.util.classloading;

import com.velronia.commons.util.ClassBytesSource;

public final class ResourceClassLoader extends ClassLoaderBase
{
    private ClassBytesSource source;

    // Constructor

    public ResourceClassLoader(String archiveName, ClassLoader parentClassLoader)
    {
        super(parentClassLoader);
        source = new ClassBytesSource(archiveName);
    }

    // Implementations of ClassLoaderBase methods

    @Override
    protected final byte[] readClassBytes(String className)
    {
        // A binary name such as a.b.C becomes the entry path a/b/C.class, the form that class
        // entries take inside an archive.
        className = className.replace('.', '/');
        className += ".class";
        return source.readEntry(className);
    }
}
