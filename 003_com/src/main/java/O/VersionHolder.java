package O;

import c.ClientException;

import com.velronia.syncrify.client.Messages;

import java.io.File;

import com.velronia.ajaxfe.netutil.RegexUtil;

import app.util.FileUtils2;
import util.Tokenizer;

/**
 * This is a holder class for one version of a file. The version number is
 * read from the name of the version file.
 */
public class VersionHolder implements Comparable
{
	/** Last modification time of the version */
    protected long lastModified;

    /** Version number */
    protected int versionNumber;

    /** Length of the file considered in versioning */
    protected long fileLength;

    /** Block size of the version file */
    private int    blockSize;

    /** Suffix appended to versioned files */
    public static String versionSuffix = "_synver";


    /*
     * Name of the version file for the given file, version number and block size
     */
    public static File versionFileFor( File f, int verNum, int blockSize )
    {
        // Records the file's length at the time of the call. For example, file1.txt with 26 bytes,
        // version 1 and block size 25 gives "file1.txt.1_26_25_synver".
        return new File( f.getParentFile(), f.getName() + "." + verNum + "_" + f.length() + "_" + blockSize + versionSuffix );
    }


    /*
     * Pattern for the version part of a file name: .VERSION_LENGTH_BLOCKSIZE
     * followed by the suffix
     */
    public static String versionRegex()
    {
        // The suffix is appended unescaped, so it must stay free of regex metacharacters. Changing
        // versionSuffix changes both the generated names and this pattern.
        return "\\.[\\d]+_[\\d]+_[\\d]+" + versionSuffix;
    }


    /**
     * A version number of -1 marks the current file rather than a stored version (see
     * displayName). -1 for length and block size means unknown.
     */
    public VersionHolder()
    {
        versionNumber = -1;
        fileLength = -1;
        blockSize = -1;
    }

    /**
     * The purpose of this method is to break down a given file name. It should
     * be a valid version file. For a given file: c:\MyFolder\file1.txt, the
     * file names can be file1.txt.1_26_25_synver. There should be a valid
     * version number for the version file to be valid. If not valid, a
     * ClientException is thrown
     */
    public VersionHolder( String verFileName ) throws ClientException
    {
        /* Match the file name with the syntax */
        if ( !RegexUtil.matches( verFileName, VersionHolder.versionRegex(), false ) )
        {
            throw new ClientException( verFileName + " does not appear to be a valid version file." );
        }

        /* As the file name matches the pattern, break it down to tokens */
        int pos = verFileName.lastIndexOf( '.' );
        // The version part contains no dot, so the last dot is the one before VERSION.
        // "file1.txt.1_26_25_synver" leaves "1_26_25_synver". Only the first three tokens are
        // read, and "synver" is ignored.
        if ( pos == -1 )
        {
            throw new ClientException( verFileName + " does not appear to be a valid version file. Ending dot not found" );
        }
        String allNums = verFileName.substring( pos + 1 );
        Tokenizer st = new Tokenizer( allNums, "_" );

        /* Now convert the tokens to their respective values and return */
        try
        {
            // lastModified is not part of the name. Callers set it through setLastModified.
            versionNumber = Integer.parseInt( st.getToken( 0 ) );
            fileLength = Long.parseLong( st.getToken( 1 ) );
            blockSize = Integer.parseInt( st.getToken( 2 ) );
        }
        catch ( Exception e )
        {
            throw new ClientException( verFileName + " does not appear to be a valid version file." + e.getMessage() );
        }
    }


    public final File versionFileFor( File f )
    {
        return new File( f.getParentFile(), f.getName() + "." + versionNumber + "_" + fileLength + "_" + blockSize + versionSuffix );
    }


    public final int getVersionNumber()
    {
        return versionNumber;
    }


    public final long getFileLength()
    {
        return fileLength;
    }


    public final long getLocalLastModified( int offset )
    {
        return lastModified + offset;
    }


    public final void setLastModified( long l )
    {
        lastModified = l;
    }


    public final String displayName()
    {
        // -1 comes from the default constructor and means the current file.
        if ( versionNumber == -1 )
        {
            return FileUtils2.formatDate( lastModified ) + " - " + Messages.getInstance().getString( "VDLG_CURRENT" );
        }
        else
        {
            return FileUtils2.formatDate( lastModified ) + " - " + Messages.getInstance().getString( "VDLG_VERSION" ) + " " + versionNumber;
        }
    }


    /**
     * Uses the same VERSION_LENGTH_LASTMODIFIED order as the server line read by
     * RemoteVersionHolder.
     */
    public String toString()
    {
        return versionNumber + "_" + fileLength + "_" + lastModified;
    }


    /**
     * Sorts in descending order. Equal version numbers compare as 0. The argument must be a
     * VersionHolder, or the cast throws ClassCastException.
     */
    public int compareTo( Object o )
    {
        VersionHolder other = (VersionHolder) o;
        if ( other.versionNumber < versionNumber )
        {
            return -1;
        }
        else if ( other.versionNumber > versionNumber )
        {
            return 1;
        }
        else
        {
            return 0;
        }
    }

}
