package com.velronia.syncrify.protocol;

import com.velronia.archive.CommonUtils;
import com.velronia.logging.Logger2;
import com.velronia.syncrify.backupsupport.FileSignatureCache;

import java.io.File;

/**
 * Base class for messages that describe a file's metadata.
 */
public abstract class FileMetadataMessage extends ProtocolMessage{
	
	/**
	 * Shared across all instances and guarded by lockName in initialize.
	 */
	private static long		nextSequence		= 0;
	private static String	lockName			= "mutex";
	protected String 		userId; 
	protected String 		password; 
	protected String 		relativePath; 
	protected long 			lastModified; 
	protected String 		md5Signature; 
	protected long 			fileSize; 
	protected String 		profileName;
	protected String		key;
	
	/**
	 * Fills in the metadata: the relative path, key and date come from the version
	 * file, the size and MD5 signature from the actual file.
	 */
	public final void initialize( String key, File root, File versionFile, File actualFile, boolean computeMd5 ){
		
		if( root == null ){
			// Without a root, only the file name is used as the relative path.
			relativePath = versionFile.getName();			
		}else if( CommonUtils.isRootDirectory( root )){
			/**
			 * The full length of the root's path is stripped, without an extra separator.
			 */
			relativePath = versionFile.getAbsolutePath().substring( root.getAbsolutePath().length() );
		}else{

			if( root.equals( versionFile ) ){
				relativePath = versionFile.getName();
			}else{
				boolean useName = false;
				
				/**
				 * If the file is a version file of the root (e.g. ver001_file.ext next to
				 * file.ext), only its name is used.
				 */
				if( ( ! root.isDirectory() ) ){
					String s = versionFile.getName();
					// Needs a "ver" prefix and an underscore after the first character, e.g.
					// "ver001_file.ext" maps back to "file.ext" in the same folder.
					if( s.startsWith( "ver" ) && s.indexOf( '_' ) > 0 ){
						File f3 = new File( versionFile.getParent(), s.substring( s.indexOf( '_' )+1 ) );
						useName = f3.equals( root );
					}
				}
				
				if( useName ){
					relativePath = versionFile.getName();
				}else{
					// Skips the separator after the root, e.g. root "/data" and "/data/x/y.txt"
					// give "x/y.txt".
					relativePath = versionFile.getAbsolutePath().substring( root.getAbsolutePath().length() + 1 );				
				}
			}
		}
		
		if( key == null ){
			this.key 		= this.getDisplayName( root, versionFile );
		}else{
			this.key 		= key;
		}

		if( versionFile.exists() ){
			this.lastModified = versionFile.lastModified();  
		}else{
			this.lastModified = System.currentTimeMillis();			
		}
		
		// A zero or negative date, including one from a missing file, is replaced by the current
		// time and written back to the file.
		if( lastModified <= 0 ){
			this.lastModified = System.currentTimeMillis();
			versionFile.setLastModified( lastModified );
			Logger2.log( Logger2.WARN, this, "File: " + versionFile.getAbsolutePath() + " had an invalid date. Will assign the current date to the file." );
		}
		
		this.fileSize	= actualFile.length();
		if( computeMd5 ){
			FileSignatureCache cache	= new FileSignatureCache();
			md5Signature 	= cache.getSignature( actualFile );  
		}else{
			this.md5Signature 	= "NO_MD5_REQUIRED"; 
		}
		
		// A cache miss leaves the signature empty rather than null.
		if( md5Signature == null ){
			md5Signature = "";
		}
		
		// lockName refers to an interned literal, so this lock is shared with any other code that
		// locks on the same literal.
		synchronized( lockName ){
			// Assign a timestamp that differs for each message
			this.syncToken	= System.currentTimeMillis() + FileMetadataMessage.nextSequence;
			FileMetadataMessage.nextSequence++;
		}
	}	
	
	/**
	 * Sets the MD5 signature of the file.
	 */
	public final void setMd5Signature( String signature ){
		this.md5Signature = signature;
	}
	
	public final void setPassword( String password ){
		this.password 	= password;
	}
	
	public final void setProfileName( String profileName ){
		this.profileName 	= profileName;
	}
	
	public final void setUserId( String userId ){
		this.userId = userId;
	}
	
}
