package jdbc;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;

import com.velronia.syncrify.client.ClientEnvironment;

/**
 * Loads JDBC driver classes from the jars the plugins download to the extLibs folder. The
 * drivers come from their own class loader, so they are registered through a DriverWrapper.
 */
public final class DriverLoader {

	private static final DriverLoader instance = new DriverLoader();

	private URLClassLoader loader;
	private List<URL> loaderJars = new ArrayList<URL>();

	private DriverLoader() {
	}

	public static DriverLoader getInstance() {
		return instance;
	}

	/**
	 * Loads a class from the program's class path or, failing that, from the jars in extLibs.
	 */
	public final synchronized Class<?> loadClass(String className) throws ClassNotFoundException {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			return Class.forName(className, true, getLoader());
		}
	}

	/** Same as {@link #loadClass(String)}. */
	public final Class<?> loadDriverClass(String className) throws ClassNotFoundException {
		return loadClass(className);
	}

	/*
	 * A jar may have been downloaded since the loader was made: it is then made again.
	 */
	private URLClassLoader getLoader() {
		List<URL> jars = new ArrayList<URL>();
		// The folder the client's start names in ext.libs.path, else the config folder's extLibs,
		// where the plugins download their driver jars.
		File libFolder = new File(System.getProperty("ext.libs.path",
				new File(ClientEnvironment.getInstance().getConfigFolder(), "extLibs").getPath()));
		File[] files = libFolder.listFiles();
		if (files != null) {
			for (File f : files) {
				if (f.getName().toLowerCase().endsWith(".jar")) {
					try {
						jars.add(f.toURI().toURL());
					} catch (MalformedURLException e) {
						// A file name that makes no URL is skipped.
					}
				}
			}
		}
		if (loader == null || !jars.equals(loaderJars)) {
			loaderJars = jars;
			loader = new URLClassLoader(jars.toArray(new URL[0]), DriverLoader.class.getClassLoader());
		}
		return loader;
	}
}
