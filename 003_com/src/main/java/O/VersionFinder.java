package O;

import c.ClientException;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.velronia.crypto.WildcardFilenameFilter;
import com.velronia.logging.Logger2;

/**
 * This class determines all the available versions of a file.
 */
public final class VersionFinder 
{
	
    /*
     * Generate a filter that will return all the versions of a file.
     */
    public static FilenameFilter versionFilter( String orgFileName )
    {
        /*
         * Escape the characters '.', '[', ']' etc. which are used in REGEX
         * syntax
         */
        String fixedFileName = null;
        // Escapes these regex metacharacters so the original name matches literally. All other
        // characters are copied unchanged.
        if ( orgFileName == null )
        {
            fixedFileName = null;
        }
        else if ( orgFileName.length() == 0 )
        {
            // An empty name gives a pattern made only of the version part.
            fixedFileName = "";
        }
        else
        {
            // The extra capacity leaves room for the backslashes added while escaping.
            StringBuffer temp = new StringBuffer( orgFileName.length() + 20 );
            char chars[] = orgFileName.toCharArray();

            for ( int i = 0; i < chars.length; i++ )
            {
                switch ( chars[ i ] )
                {
                    case '.':
                    case '?':
                    case '+':
                    case '(':
                    case '{':
                    case '|':
                    case ')':
                    case '}':
                    case '[':
                    case ']':
                    case '$':
                        temp.append( '\\' ).append( chars[ i ] );
                        break;
                    default:
                        temp.append( chars[ i ] );
                        break;
                }
            }
            fixedFileName = temp.toString();
        }

        WildcardFilenameFilter filter = new WildcardFilenameFilter();
        filter.enableRegex( true );
        filter.setMode( 3 );

        // The file name must be followed by the version part, see
        // VersionHolder.versionRegex()
        filter.addInclude( fixedFileName + VersionHolder.versionRegex() );
        return filter;
    }


    /**
     * Returns the sorted list of versions of a file, if it exists. A valid
     * version file looks like: originalfile.VERSION_LENGTH_BLOCKSIZE_synver
     * 
     * @param orgFile
     *        The original file.
     * @param sortByDate
     *        Not used.
     * @return List of versions; <code>null</code> if the file does not exist
     *         or its folder cannot be listed.
     */
    public final List<VersionHolder> findVersions( File orgFile, boolean sortByDate )
    {
        // Returns null rather than an empty list when the original file is missing.
        if ( !orgFile.exists() )
        {
            return null;
        }

        List<VersionHolder> versions = new ArrayList<VersionHolder>();

        // getAbsoluteFile() gives a relative name a parent folder to list. listFiles() returns
        // null when the folder cannot be read.
        File files[] = orgFile.getAbsoluteFile().getParentFile().listFiles( versionFilter( orgFile.getName() ) );
        if ( files == null )
        {
            return null;
        }

        for ( int i = 0; i < files.length; i++ )
        {
            try
            {
                // The constructor checks the name against the version pattern again. A name that
                // fails is logged and skipped, so one bad file does not stop the search.
                VersionHolder holder = new VersionHolder( files[ i ].getName() );
                // The version file name holds no time, so the file's own timestamp is used.
                holder.setLastModified( files[ i ].lastModified() );
                // Keeps only files whose name begins with the original name, beyond what the
                // filter matched.
                if ( files[ i ].getName().startsWith( orgFile.getName() ) )
                {
                    versions.add( holder );
                }
            }
            catch ( ClientException e )
            {
                Logger2.log( Logger2.ERROR, this, e.getMessage() );
            }
        }
        // compareTo orders by descending version number, so the newest version comes first.
        Collections.sort( versions );
        return versions;
    }

}
