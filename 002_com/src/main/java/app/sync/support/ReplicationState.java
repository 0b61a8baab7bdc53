/*
 * Reads a company name, a license string and a license number from the application configuration.
 * It then tries the license string against three keys in turn and returns a status code for the
 * first key that verifies.
 */
package app.sync.support;

import app.config.AppConfig;
import app.util.DateFormatter;
import app.util.FileUtils2;

/**
 * Checks the license stored in the configuration.
 */
public final class ReplicationState {
	
	public final int getLicenseStatus(){
		
		// Verify the license
		final String companyName = AppConfig.getInstance().getValue( FileUtils2.decode( "xm`olnb" ) );
		final String licenseNoStr = AppConfig.getInstance().getValue( FileUtils2.decode( "mr" ) );
		int licenseNumber = ReplicationState.getLicenseNumber();
		// Zero-pads the license number to five digits and appends it to the company name, so
		// number 1 adds "00001".
		StringBuffer qualifiedCompanyName = new StringBuffer( String.valueOf( companyName ) ).append( FileUtils2.padLeft( String.valueOf( licenseNumber ), 5, '0' ) );
		
		final String licenseNo = licenseNoStr;
		final String companyNameToCheck = qualifiedCompanyName.toString();
		DateFormatter df = new DateFormatter();
		if ( licenseNo != null && df.verifyLicense( licenseNo, FileUtils2.decode( "qoqbxr" ), companyNameToCheck, 4 ) == true ) {
			return 2;
		
		} else {
			if ( licenseNo != null && df.verifyLicense( licenseNo, FileUtils2.decode( "klqbxr" ), companyNameToCheck, 4 ) == true ) {
				return 3;
			} else if ( licenseNo != null && df.verifyLicense( licenseNo, FileUtils2.decode( "qeqbxr" ), companyNameToCheck, 4 ) == true ) {
				return 1;
			
			} else {
				// Also reached when the license string is missing from the configuration.
				return 0;	// No match
				
			}
		}
	}
	
	public final static int getLicenseNumber(){
		
		// Falls back to 1 when the key is not set.
		return AppConfig.getInstance().getInt( FileUtils2.decode( "drmdbhKqdrt" ), 1 );
		
	}

}
