/*
 * Checked exception holding a message and optionally either an error code or a cause. getErrorCode
 * returns 0 unless the message-and-code constructor set a value.
 */
package c;

public final class CodedException extends Exception 
{

    private int errorCode;


    public CodedException( String message )
    {
        super( message );
    }


    public CodedException( String message, int errorCode )
    {
        super( message );
        this.errorCode = errorCode;
    }


    public CodedException( String message, Throwable cause )
    {
        super( message, cause );
    }


    public final int getErrorCode()
    {
        return errorCode;
    }

}
