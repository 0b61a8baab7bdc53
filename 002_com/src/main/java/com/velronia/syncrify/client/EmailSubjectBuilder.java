package com.velronia.syncrify.client;

import app.util.FileUtils2;
import network.FileNameUtil;
import app.crypt.HostInfo;
import com.velronia.logging.Logger2;
import com.velronia.crypto.FileUtils;

/**
 * 
 * Builds the email subjects for backup reports. A subject from the client settings wins,
 * then one set on this object, then the default message.
 * 
 */
public final class EmailSubjectBuilder{

    /**
     * Subject to use in case of failure. 
     */
    private String failureSubject      = "";
    
    /**
     * Subject to use in case of success.
     */
    private String successSubject     = "";
    
    /**
     * Subject to use in case of success with errors
     */
    private String successWithErrorsSubject = "";
    
    /**
     * Replaces the placeholders ##PROFILE_NAME##, ##IP_ADDRESS##, ##ALL_IP_ADDRESS##,
     * ##HOST_NAME## and ##LOGIN##.
     * 
     * @param originalSubject String containing email subject with placeholders
     * @return replaced email subject, or the original one if replacing fails
     */
    private String replacePlaceholders( String originalSubject, String profileName, String email ){
        String retval = originalSubject;
        
        try{
    
            // Replace profile names. 
            retval = FileUtils2.replace( retval, "##PROFILE_NAME##", profileName );
            
            // Replace primary IP
            String primaryIpAddress = HostInfo.getPrimaryIpv4Address();
            // Replacement runs in a fixed order on the growing result. Text substituted for an
            // earlier placeholder is therefore scanned again for the later ones.
            retval = FileUtils2.replace( retval, "##IP_ADDRESS##", primaryIpAddress );
            
            // Replace all IP Address 
            String[] ipAddresses = FileNameUtil.getIpAddresses( false, false, false,0 );
            // Addresses are joined with a comma and a space, e.g. two addresses give "a, b"; an
            // empty array gives an empty string.
            retval = FileUtils2.replace( retval, "##ALL_IP_ADDRESS##", String.join(", ", ipAddresses) );
            
            // Replace host name 
            retval = FileUtils2.replace( retval, "##HOST_NAME##", HostInfo.lookupHostName(false));
            
            // Replace login name 
            retval = FileUtils2.replace( retval, "##LOGIN##", email );            
            
        }catch( Throwable t ){
            // Any Throwable, including an Error, is caught. The caller gets the untouched subject,
            // never one replaced only partway.
            Logger2.log( Logger2.ERROR, this, "Unable to replace report subject. " +  t.getMessage() );
            return originalSubject;
        }
        
        return retval;
    }
    
    /**
     * Returns email subject for reporting backup failure. Email subject is formed as follows
     * <ul>
     *   <li>Looks for a custom subject in the client settings, if present
     *       that value is used.</li>
     *   <li>Otherwise uses the subject set on this object, if any.</li>
     *   <li>Otherwise uses the default message along with profile name.</li>
     * </ul>
     * 
     * @param profile {@link ClientProfile}
     * @return String containing email subject
     */
    public final String getFailureSubject( ClientProfile profile ){
        String retval = null;
        // The assignment sits inside the condition and the branch body is empty, so a non-blank
        // config value stays in retval. A null, empty or whitespace-only config value falls
        // through to the field.
        if( (retval = ClientConfig.getInstance().getFailureEmailSubject()) != null && retval.trim().length() > 0 ) {
        } else if( !failureSubject.isEmpty() ){
            // Unlike the config value, the field is not trimmed, so a field holding only spaces
            // still counts as set and wins over the default message.
            retval = failureSubject;
        } else {
            retval = Messages.getInstance().getFormatted( "LM_BACKUP_EMAIL_SUBJECT_FAILURE", 
                profile.getProfileName());
        }           
        // Placeholders are replaced whichever source supplied the subject, the default message
        // included.
        return replacePlaceholders( retval, profile.getProfileName(), profile.getUserEmail() );
    }
    
    /**
     * Returns email subject for reporting backup success. Email subject is formed as follows
     * <ul>
     *   <li>Looks for a custom subject in the client settings, if present
     *       that value is used.</li>
     *   <li>Otherwise uses the subject set on this object, if any.</li>
     *   <li>Otherwise uses the default message along with profile name.</li>
     * </ul>
     * 
     * @param profile {@link ClientProfile}
     * @return String containing email subject
     */    
    public final String getSuccessSubject( ClientProfile profile ){
        String retval = null;
        if( (retval = ClientConfig.getInstance().getSuccessEmailSubject()) != null && retval.trim().length() > 0 ){
        } else if( !successSubject.isEmpty() ){
            retval = successSubject;
        } else  {
            retval = Messages.getInstance().getFormatted( 
                "LM_BACKUP_EMAIL_SUBJECT_SUCCESS", profile.getProfileName());
        }
        return replacePlaceholders( retval, profile.getProfileName(), profile.getUserEmail() );
    }
    
    public final String getSuccessWithErrorsSubject( ClientProfile profile ){
        String retval = null;
        // Same order as the other subjects: config value, then field, then the message with key
        // LOG_BACKUP_FINISH_SUCCESS_WITH_ERRORS.
        if( (retval = ClientConfig.getInstance().getSuccessWithErrorsEmailSubject()) != null && retval.trim().length() > 0 ) {   
        } else if( !successWithErrorsSubject.isEmpty() ){
            retval = successWithErrorsSubject;
        } else 
            retval = Messages.getInstance().getFormatted( 
                "LOG_BACKUP_FINISH_SUCCESS_WITH_ERRORS", profile.getProfileName() );
        
        return replacePlaceholders( retval, profile.getProfileName(), profile.getUserEmail() );
    }
    
    /**
     * Setter for FailureSubject
     * 
     * @param failureSubject subject to use in case of backup failure
     */
    public final void setFailureSubject( String failureSubject ) {
        // Must not be null. The getter calls isEmpty on this field whenever the config subject is
        // blank.
        this.failureSubject = failureSubject;
    }

    /**
     * Setter for successSubject.
     * @param successSubject String that may contain placeholders. They are
     * replaced when the subject is built
     */
    public final void setSuccessSubject( String successSubject ) {
        // Must not be null, for the same reason as the failure subject.
        this.successSubject = successSubject;
    }
    
    /**
     * Setter for successWithErrorsSubject.
     * @param successWithErrorsSubject String that may contain placeholders. They are
     * replaced when the subject is built
     */
    public final void setSuccessWithErrorsSubject( String successWithErrorsSubject ) {
        // Must not be null, for the same reason as the failure subject.
        this.successWithErrorsSubject = successWithErrorsSubject;
    }    
}
