package com.velronia.commons.util.classloading;

/**
 * Class loader that defines the classes its parent does not have from the bytes a subclass reads.
 */
public abstract class ClassLoaderBase extends ClassLoader {

	protected ClassLoaderBase(ClassLoader parent) {
		super(parent);
	}

	/**
	 * Returns the bytes of the class, or null when this loader does not have it.
	 */
	protected abstract byte[] readClassBytes(String className);

	@Override
	public synchronized Class loadClass(String name, boolean resolve) throws ClassNotFoundException {
		return super.loadClass(name, resolve);
	}

	@Override
	protected Class findClass(String name) throws ClassNotFoundException {
		byte[] b = readClassBytes(name);
		if (b == null)
			throw new ClassNotFoundException(name);
		return defineClass(name, b, 0, b.length);
	}
}
