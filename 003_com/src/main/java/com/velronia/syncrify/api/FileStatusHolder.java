package com.velronia.syncrify.api;

import com.velronia.syncrify.client.Messages;

import java.io.File;

import app.util.FileUtils2;

/**
 * Pairs a local file with the server's size and time. equals and compareTo both go by the absolute
 * path, so sorting and equality agree.
 */
public class FileStatusHolder implements Comparable<FileStatusHolder> 
{

    /**
     * getStatus returns only these values, and both string methods switch on them. Each value must
     * stay distinct.
     */
    public static final int FS_INVALID          = 0;

    public static final int FS_NEW_ON_CLIENT    = 1;

    public static final int FS_NOT_FOUND_ON_CLIENT    = 2;

    public static final int FS_NEWER_ON_SERVER  = 3;

    public static final int FS_NEWER_ON_CLIENT  = 4;

    public static final int FS_SIZE_MISMATCHED   = 5;

    public static final int FS_FILE_MATCHED     = 6;

    // Allowed difference between file dates, in milliseconds
    private static long dateCompPadding = Integer.parseInt( System.getProperty( "syncrify.fileDateCompPadding", "4000" ) );

	private long lastModifiedOnServer;
	/**
	 * -1 means the server has no copy. getStatus and both getRemoteFile methods rely on this
	 * value.
	 */
	private long sizeOnServer = -1;
    private File localFile;


    public boolean equals( Object o )
    {
        if ( o instanceof FileStatusHolder )
        {
            return localFile.getAbsolutePath().equals( ( (FileStatusHolder) o ).localFile.getAbsolutePath() );
        }
        else
        {
            return false;
        }
    }


    public long getLastModifiedOnServer()
    {
        return lastModifiedOnServer;
    }


    public File getLocalFile()
    {
        return localFile;
    }


    /**
     * Returns the local file date if the file exists; "N/A" otherwise
     * <p>
     * 
     * @return Returns the local file date if the file exists; "N/A" otherwise
     */
    public String getLocalFileLMD()
    {
        if ( !localFile.exists() )
        {
            return "N/A";
        }
        else
        {
            return FileUtils2.formatDate( localFile.lastModified() );
        }
    }


    /**
     * Returns the local file size if the file exists; "N/A" otherwise
     * <p>
     * 
     * @return Returns the local file size if the file exists; "N/A" otherwise
     */
    public String getLocalFileSize()
    {
        if ( !localFile.exists() )
        {
            return "N/A";
        }
        else
        {
            return FileUtils2.formatSize( localFile.length() );
        }
    }
    
    
    /**
     * Returns the remote file date
     * <p>
     * 
     * @return Returns the remote file date; "N/A" if the server size is unknown
     */
    public String getRemoteFileLMD()
    {
        // The time is shown only when the size is known, since lastModifiedOnServer stays 0 until
        // it is set.
        if ( sizeOnServer == -1 )
        {
            return "N/A";
        }
        else
        {
            return FileUtils2.formatDate( lastModifiedOnServer );
        }
    }


    /**
     * Returns the remote file size
     * <p>
     * 
     * @return Returns the remote file size; "N/A" if unknown
     */
    public String getRemoteFileSize()
    {
        if ( sizeOnServer == -1 )
        {
            return "N/A";
        }
        else
        {
            return FileUtils2.formatSize( sizeOnServer );
        }
    }


    public long getSizeOnServer()
    {
        return sizeOnServer;
    }


    /**
     * Compares the local file with the server values.
     * 
     * @return One of the FS_ constants; FS_INVALID if no local file is set.
     */
    public int getStatus()
    {
        // The order of these checks matters. A file missing on both sides is reported as
        // FS_NOT_FOUND_ON_CLIENT, not as new on the client.
        if ( localFile == null )
        {
            return FS_INVALID;
        }
        else if ( !localFile.exists() )
        {
            return FS_NOT_FOUND_ON_CLIENT;
        }
        else if ( sizeOnServer == -1 )
        {
            // The local file exists but the server has no size for it, so the file is new on the
            // client.
            return FS_NEW_ON_CLIENT;
        }
        else
        {
            // File dates match if they are within the padding
            boolean bLMDMatches = Math.abs( localFile.lastModified() - lastModifiedOnServer ) < dateCompPadding ? true : false;

            // The comparison is strictly less than the padding, 4000 ms by default. Local 10000
            // and server 13500 differ by 3500, so the dates match. Server 15000 differs by 5000,
            // and since the local time is lower the result is FS_NEWER_ON_SERVER.
            if ( bLMDMatches == false )
            {
                if ( localFile.lastModified() < lastModifiedOnServer )
                {
                    return FS_NEWER_ON_SERVER;
                }
                else
                {
                    return FS_NEWER_ON_CLIENT;
                }
            }
            else
            {
                // Sizes are compared only when the dates match, so a date difference hides any
                // size difference.
                if ( localFile.length() == sizeOnServer )
                {
                    return FS_FILE_MATCHED;
                }
                else
                {
                    return FS_SIZE_MISMATCHED;
                }
            }
        }
    }
    
    
    /**
     * Each status is wrapped in a span with its own CSS class. » marks an upload direction and «
     * marks a restore.
     */
    public String getStatusString4Html()
    {
        int status = getStatus();
        switch( status )
        {
            case FS_INVALID:
                return "<span class='stError'>&nbsp;&nbsp;" + Messages.getInstance().getString( "FDS_INVALID_ERROR" ) + "</span>";
            case FS_FILE_MATCHED:
                return "<span class='stMatched'>&nbsp;&nbsp;" + Messages.getInstance().getString( "FDS_MATCHED" ) + "</span>";
            case FS_NEW_ON_CLIENT:
                return "<span class='stUpload'>&raquo; " + Messages.getInstance().getString( "FDS_NOT_ON_SERVER" ) + "</span>";
            case FS_NOT_FOUND_ON_CLIENT:
                return "<span class='stRestore'>&laquo; " + Messages.getInstance().getString( "FDS_NOT_FOUND_ON_CLIENT" ) + "</span>";
            case FS_NEWER_ON_SERVER:
                return "<span class='stNewOnServer'>&laquo; " + Messages.getInstance().getString( "FDS_SERVER_HAS_NEWER_COPY" ) + "</span>";
            case FS_NEWER_ON_CLIENT:
                return "<span class='stNewOnClient'>&raquo; " + Messages.getInstance().getString( "FDS_CLIENT_HAS_NEW_COPY" ) + "</span>";
            case FS_SIZE_MISMATCHED:
                return "<span class='stSizeMismatch'>&nbsp;&nbsp;" + Messages.getInstance().getString( "FDS_SIZE_NO_MATCH" ) + "</span>";
            default:
                return "<span class='stError'>&nbsp;&nbsp;" + Messages.getInstance().getString( "FDS_INVALID_ERROR" ) + "</span>";
        }
    }


    /**
     * Returns a text describing the status.
     * 
     * @return Text for the value of {@link #getStatus()}
     */
    public String getStatusString()
    {
        int status = getStatus();
        switch ( status )
        {
            case FS_INVALID:
                return "Invalid and/or error";
            case FS_FILE_MATCHED:
                return "Matched";
            case FS_NEW_ON_CLIENT:
                return "File not found on server";
            case FS_NOT_FOUND_ON_CLIENT:
                return "File not found on client";
            case FS_NEWER_ON_SERVER:
                return "Server has a newer copy";
            case FS_NEWER_ON_CLIENT:
                return "Client has a newer copy";
            case FS_SIZE_MISMATCHED:
                return "Size does not match";
            default:
                return "Invalid and/or error";
        }
    }


    public void setLastModifiedOnServer( long lastModifiedOnServer )
    {
        this.lastModifiedOnServer = lastModifiedOnServer;
    }


    public void setLocalFile( File localFile )
    {
        this.localFile = localFile;
    }


    public void setSizeOnServer( long sizeOnServer )
    {
        // Pass -1 to mark the file as absent on the server.
        this.sizeOnServer = sizeOnServer;
    }


    public String toString()
    {
        return localFile.getAbsolutePath() + " - " + getStatusString();
    }


	@Override
	public int compareTo( FileStatusHolder another ) 
	{
		return localFile.getAbsolutePath().compareTo( another.localFile.getAbsolutePath() ); 
	}

}
