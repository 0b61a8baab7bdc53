/*
 * Client-side record of one file version, built from a line the server sends rather than from a
 * version file name. The constructor parses and checks the line. toFileVersionRecord hands the
 * parsed values on as a FileVersionRecord.
 */
package O;

import c.ClientException;

import com.velronia.syncrify.client.fx.FileVersionRecord;

import app.util.FileUtils2;
import util.Tokenizer;

/**
 * One version of a file, read from a line returned by the server in the form
 * VERSION_LENGTH_LASTMODIFIED.
 */
public final class RemoteVersionHolder extends VersionHolder
{
    /**
     * The implicit super() call runs first and sets blockSize to -1. It stays -1 because the
     * server line carries no block size.
     */
    public RemoteVersionHolder( String line ) throws ClientException
    {
        if ( line == null || line.trim().length() == 0 )
        {
            throw new ClientException( "Invalid line encountered." );
        }

        Tokenizer st = new Tokenizer( line, "_" );
        try
        {
            versionNumber = Integer.parseInt( st.getToken( 0 ) );
            fileLength = Long.parseLong( st.getToken( 1 ) );
            lastModified = Long.parseLong( st.getToken( 2 ) );
        }
        catch ( Exception e )
        {
            // A missing token or a non-numeric part ends here, and the cause's message is dropped.
            throw new ClientException( "Server did not return data as expected." );
        }
    }


    /**
     * Builds a label from the ver###_ template, so version 7 gives ver7_.
     */
    public static String versionLabel( int ver )
    {
        return FileUtils2.replace( "ver###_", "###", String.valueOf( ver ) );
    }


    public final FileVersionRecord toFileVersionRecord()
    {
        // The arguments go in the order version, time, length, which differs from the order in the
        // server line.
        return new FileVersionRecord( versionNumber, lastModified, fileLength );
    }
}
