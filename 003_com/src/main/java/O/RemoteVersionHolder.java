package O;

import c.ClientException;

import com.velronia.syncrify.client.fx.FileVersionRecord;

import v.t_2;
import v.x_2;

/**
 * One version of a file, read from a line returned by the server in the form
 * VERSION_LENGTH_LASTMODIFIED.
 */
public final class RemoteVersionHolder extends VersionHolder
{
    public RemoteVersionHolder( String line ) throws ClientException
    {
        if ( line == null || line.trim().length() == 0 )
        {
            throw new ClientException( "Invalid line encountered." );
        }

        x_2 st = new x_2( line, "_" );
        try
        {
            versionNumber = Integer.parseInt( st.b( 0 ) );
            fileLength = Long.parseLong( st.b( 1 ) );
            lastModified = Long.parseLong( st.b( 2 ) );
        }
        catch ( Exception e )
        {
            throw new ClientException( "Server did not return data as expected." );
        }
    }


    public static String versionLabel( int ver )
    {
        return t_2.a( "ver###_", "###", String.valueOf( ver ) );
    }


    public final FileVersionRecord toFileVersionRecord()
    {
        return new FileVersionRecord( versionNumber, lastModified, fileLength );
    }
}
