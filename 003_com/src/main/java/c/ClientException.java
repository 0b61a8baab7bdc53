/*
 * Checked exception that carries only a message, used for example for parse failures.
 */
package c;

public final class ClientException extends Exception
{

	public ClientException( String message )
	{
		super( message );
	}

}
