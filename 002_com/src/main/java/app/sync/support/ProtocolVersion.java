package app.sync.support;

/**
 * Holds the protocol version number.
 */
public final class ProtocolVersion {
	private static ProtocolVersion instance = null;
	private int version;
	

	private ProtocolVersion(){
		// Fixed at 2. There is no setter, so every caller sees 2.
		version = 2;
	}
	
	/**
	 * Singleton class - make sure to get an instance, rather than instantiating it
	 */
	public final static ProtocolVersion getInstance(){
		if ( instance == null ){
			instance = new ProtocolVersion();
		}
		return instance;
	}
	
	public final int getVersion(){
		return version;
	}
	
}
