package com.velronia.syncrify.protocol;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.archive.CommonUtils;
import com.velronia.archive.TempFileManager;
import com.velronia.logging.ActivityLog;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Carries changed data of a file.
 * 
 * This instances of this class are bi-directional i.e. sent both ways between
 * the client and the server.
 *  
 */
public final class ChangeDataRequest extends ProtocolMessage
{

   /**
    * Constructor
    * 
    * @param jobId
    */
   public ChangeDataRequest( int jobId, long syncToken )
   {
      super( jobId, syncToken );
   }

   /**
    * Change data file
    */
   public final File getChangeFile()
   {
      return changeFile;
   }

   /**
    * Returns the size in bytes of the incrementals file (followed by the file
    * itself). If this value is zero then no file has been sent and hence no
    * difference changes to be expected.
    */
   public final long getChangeLength()
   {
      return changeLength;
   }

   /**
    * Used for logging purposes
    */
   @Override
   protected final String getExtraInfo()
   {
      return "";
   }

   /**
    * Revision that will be used for the changed data
    */
   public final long getRevision()
   {
      return revision;
   }

   @Override
   public final int getOperationCode()
   {
      return 14;
   }

   /**
    * Number of changes that need to be processed
    */
   public final int getChangeCount()
   {
      return changeCount;
   }

   @Override
   protected final void readPayload( InputStream in ) throws VelroniaException,
         IOException
   {
      // The wire order is count, revision, length, then exactly length bytes of file data.
      // writePayload must keep the same order.
      changeCount = readInt( in );
      revision = readLong( in );
      changeLength = readLong( in );
      // A length of zero means no file follows, and changeFile ends up null.
      if ( changeLength > 0 )
      {
         changeFile = TempFileManager.getInstance().newTempFile( "sync" );
         // On a failed or short copy the temp file is deleted and changeFile becomes null. Callers
         // then see the same state as when no changes were sent.
         if ( !CommonUtils.writeLimitedStream( changeFile, changeLength, in ) )
         {
            ActivityLog
                  .log( ActivityLog.ERROR, this,
                      "Unable to download file changes from the server to the local machine." );
            changeFile.delete();
         }
         else if ( changeFile.length() != changeLength )
         {
            ActivityLog.log( ActivityLog.ERROR, this, "Restoration ended prematurely." );
            changeFile.delete();
         }
         else
            return;
      }
      changeFile = null;
   }

   @Override
   protected final void setPayload( String source )
   {
      // Not implemented yet
   }

   @Override
   protected final void writePayload( OutputStream out ) throws IOException
   {
      writeInt( out, changeCount );
      writeLong( out, revision );
      // A missing file is sent as length 0 with no bytes, which readPayload treats as no changes.
      if ( changeFile != null && changeFile.exists() )
      {
         writeLong( out, changeFile.length() );
         CommonUtils.copyFileToStream( changeFile, out );
      }
      else
         writeLong( out, 0L );
   }

   // Count of changes. Could be zero.
   private int changeCount = 0;

   // Revision that will be used for the changed data
   private long revision;

   // Length of the records of changes
   private long changeLength;

   // Temporary file where the incremental data will be written
   private File changeFile;

}
