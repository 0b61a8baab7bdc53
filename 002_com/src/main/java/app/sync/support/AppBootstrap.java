package app.sync.support;

import java.io.File;
import app.lifecycle.VersionInfo;
import com.velronia.logging.Logger2;
import app.util.FileUtils2;

/**
 * Sets the version information.
 */
public final class AppBootstrap {
	

	public final static void applyForcedBuildNumber(){
		
		// The defaults (4.4, build 968) are applied first, so they stand when the override file is
		// absent or invalid.
		VersionInfo.getInstance().setMajorVersion( "4" );
		VersionInfo.getInstance().setMinorVersion( "4" );
		VersionInfo.getInstance().setBuildNumber( 968 );
		
		// If the build number is overridden by an external file, then use that.
		// The external file is called "forceVersion.txt" and is looked up in the working directory.
		// The file is deleted after its contents are applied; if parsing fails, a warning is logged.
		File aForceVersionFile = new File( "forceVersion.txt" );
		if ( aForceVersionFile.exists() ) {
			try {
				String content = FileUtils2.readFile( aForceVersionFile );
				// Surrounding whitespace and the trailing newline are trimmed. Non-numeric content
				// keeps build 968 and leaves the file in place.
				int newBuild = Integer.parseInt( content.trim() );	// Throws exception if not valid
				VersionInfo.getInstance().setBuildNumber( newBuild );	
				// Deleted only after the build number is applied, so the override takes effect
				// once.
				aForceVersionFile.delete();
				
			} catch ( Throwable t ) {
				Logger2.log( Logger2.INFO, "SyncrifyVersion", "Unable to set the build number from forceVersion.txt file. " + t.getMessage() );
			}
		}
		
	}

}
