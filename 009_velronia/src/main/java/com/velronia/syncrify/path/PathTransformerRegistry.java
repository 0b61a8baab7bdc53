package com.velronia.syncrify.path;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.AppConfig;

import java.io.File;

/**
 * This global registry helps to access the path transformation classes
 */
public final class PathTransformerRegistry {
	private static PathTransformerRegistry instance = null;
	private PathTransformer transformer=null; 
	
	/**
	 * Reads the class name once, when the registry is first built. Later configuration changes are
	 * not picked up.
	 */
	private PathTransformerRegistry() {
		String clazz = AppConfig.getInstance().getStringValue("transformer.class.name");
		if ( clazz==null || clazz.trim().length()==0 ){
			transformer = new PathTransformer();
			return;
		}
		//----------------------------
		// Transformer has been configured. Try to load it
		//----------------------------
		try {
			// The configured class must have a public no-argument constructor and must extend
			// PathTransformer. A wrong type raises ClassCastException, which the Throwable handler
			// catches.
			transformer = (PathTransformer) Class.forName(clazz).newInstance();
			return;
		}catch( InstantiationException ien ){
			LoggingFW.log(LoggingFW.ERROR, this, "Unable to instantiate path transformer. " + ien.getMessage());
		}catch ( IllegalAccessException ieaex){
			LoggingFW.log(LoggingFW.ERROR, this, "IllegalAccessException occurred when creating a path transformer. " + ieaex.getMessage());
		}catch ( ClassNotFoundException cnfexp){
			LoggingFW.log(LoggingFW.ERROR, this, "Class not found for path transformer. " + cnfexp.getMessage());

		}catch ( Throwable t ){
			LoggingFW.log(LoggingFW.ERROR, this, "Unknow error occurred when instantiating path transformer. " + t.getMessage());			
		}
		// Every failed load falls back to the no-op transformer, so transform never sees a null
		// delegate.
		transformer = new PathTransformer();
	}
	
	public static PathTransformerRegistry getInstance() {
		// Lazy creation without synchronization.
		if ( instance == null ){
			instance = new PathTransformerRegistry();
		}
		return instance;
	}
		
    /**
     * Converts a file to the right format. Has no effect in the default implementation.
     * @param file File object
     * @return File object with transformed path
     */
    public final File transform(File file){
    	return transformer.transform(file);
    }
}
