package app.sync.support;

import java.io.File;
import java.io.FileReader;
import java.util.Properties;
import app.config.StaticConfig;
import com.velronia.logging.Logger2;

/**
 * Loads the repository exceptions from the configuration directory.
 */
public final class ArchiveLocation {
	
	/**
	 * Created lazily by getInstance. The exceptions are read once, in the constructor.
	 */
	private static ArchiveLocation instance = null;
	
	/**
	 * Singleton class - make sure to get an instance, rather than instantiating it
	 */
	public static ArchiveLocation getInstance(){
		if ( instance == null ){
			instance = new ArchiveLocation();
		}
		return instance;
	}
	

	/**
	 * The loaded exceptions.
	 */
	private Properties exceptions = null;

	/**
	 * The constructor will initialize the class
	 */
	private ArchiveLocation(){
		super();
		
		// See if the exceptions file exists. If it does, then read it.
		exceptions = new Properties();
		// A missing file leaves the exceptions empty. A read error is only logged.
		final File exceptionsFile = getExceptionsFile();
		if ( exceptionsFile.exists() ) {
			
			try {
				FileReader fr = new FileReader( exceptionsFile );
				exceptions.load( fr );
				Logger2.log( Logger2.INFO, "DefaultSyncManager", "Exceptions loaded: " + exceptions.toString() );
				
			} catch ( Exception e ){
				Logger2.log( Logger2.ERROR, "DefaultSyncManager", "Unable to read " + exceptionsFile.getAbsolutePath() );
			}
		}
		
	}
	
	public final static File getExceptionsFile(){
		// No separator is added, so the config path must end with one. Example: "conf/" gives
		// "conf/RepositoryExceptions.txt".
		return new File( StaticConfig.getInstance().getConfigPath() + "RepositoryExceptions.txt" );
	}

}
