package app.sync.support;

import app.crypt.HostInfo;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Properties;
import app.config.StaticConfig;
import com.velronia.logging.Logger2;
import com.velronia.crypto.FileUtils;
import app.util.FileUtils2;

/**
 * This class is responsible for retreiving/creating the encryption key from the encryption.key
 * file. It is a purely singleton - there should be only one instance of this class.
 */
public final class EncryptionKeyStore {
	
	/**
	 * Created lazily by getInstance. The constructor reads the key file, or creates it on first
	 * use.
	 */
	private static EncryptionKeyStore instance = null;
	private String encryptionKey;
	private static final String keyFilePassphrase = FileUtils2.decode("cqnvr`OsdqbdRons");
	
	/**
	 * Singleton class - make sure to get an instance, rather than instantiating it
	 */
	public static EncryptionKeyStore getInstance(){
		if ( instance == null ) {
			instance = new EncryptionKeyStore();
		}
		return instance;
	}
	
	/**
	 * Failures are logged and never thrown, so getInstance always returns an instance. If the key
	 * file content is empty, encryptionKey stays null and WatchedFolder is initialised instead.
	 */
	private EncryptionKeyStore(){
		
		// Try to read the key. If key file does not exists, create one
		try {
			String aKeyFileContent = readOrCreateKeyFile();
			if ( aKeyFileContent == null || aKeyFileContent.isEmpty() ){
				WatchedFolder.getInstance().init();
				return;
			}
			
			// Set the key
			Properties keyProperties = new Properties();
			keyProperties.loadFromXML(FileUtils2.toInputStream(aKeyFileContent));
			encryptionKey = keyProperties.getProperty("encryptionKey");
			// creationDate must parse as a long. If it does not, the catch below logs it, but
			// encryptionKey has already been set by then.
			Long.parseLong( keyProperties.getProperty("creationDate"));
			keyProperties.getProperty("hostName");
			
		} catch ( Exception e){
			Logger2.log(50000, this, "Unable to read/write or create encryption key. Error: " + e.getMessage() );
		}
	}
	
	/**
	 * Generates a random key string in which every '1' is replaced with '2'.
	 */
	private static String generateKey(){
		
		// The loop below keeps the length, so the key is always 16 characters.
		int DESIRED_STRENGTH = 16;
		String answer = FileUtils2.randomString(DESIRED_STRENGTH);
		
		StringBuffer qualifiedString = new StringBuffer();
		for ( int i = 0; i < answer.length(); i++ ){
			if ( answer.charAt(i) == '1' ){
				qualifiedString.append('2');
			}else{
				qualifiedString.append(answer.charAt(i));
			}
		}
		
		return qualifiedString.toString();
	}
	
	public final String getEncryptionKey(){
		// A null or empty key is only logged. Callers still receive that value.
		if ( encryptionKey == null || encryptionKey.isEmpty() ) 
			Logger2.log( 40000, this, "Encryption key is either null or empty. Try restarting Syncrify and contact support if problem is not fixed.");
		return encryptionKey;
		
	}
	
	/**
	 * Reads the current key file (stored under the configuration directory) and returns it as a string. If the key file
	 * does not exist, then creates it first.
	 * 
	 * @return the decrypted key file content, or an empty string on failure
	 */
	private String readOrCreateKeyFile(){
		
		File keyFile = new File( StaticConfig.getInstance().getConfigPath(), "encryption.key");
		// The file is written only when it is missing. An existing file is never regenerated, even
		// if it fails to decrypt.
		if ( ! keyFile.exists() ){
			
			// No key file to read from. Generate a new encryption key and store it in the default file
			Properties keyProperties = new Properties();
			keyProperties.put( "encryptionKey", generateKey() );
			keyProperties.put( "creationDate", "" + System.currentTimeMillis());
			
			String hostName = HostInfo.lookupHostName(false);
			// A missing or empty host name is stored as "Error", so the property is always
			// present.
			hostName = hostName == null || hostName.isEmpty() ? "Error" : hostName;
			keyProperties.put( "hostName", "" + hostName);
			
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			try {
				keyProperties.storeToXML(baos, "Encryption key", "UTF-8");
				String contentInClearText = baos.toString( "UTF-8");
				
				// The content is encrypted with the fixed passphrase, and the read below must use
				// that same passphrase.
				FileUtils2.writeFile( keyFile, FileUtils.encrypt(contentInClearText, keyFilePassphrase) );
			
			} catch (Exception e) {
				Logger2.log( 40000, this, "Unable to store encryption key. " + e.getMessage() );
			}
			
		}
		
		// Checked again because the write above may have failed and only been logged.
		if ( ! keyFile.exists() ){
			Logger2.log( 50000, this, "Unable to read/write or create encryption key.");
			return "";
		}
		
		
		try {
			String encryptedContent = FileUtils2.readFile( keyFile, "UTF-8" );
			return FileUtils.decrypt( encryptedContent, keyFilePassphrase );
		} catch (Exception e) {
			Logger2.log( 40000, this, "Unable to read/write or create encryption key. Error: " + e.getMessage() );
		}
		
		return "";
	}
}
