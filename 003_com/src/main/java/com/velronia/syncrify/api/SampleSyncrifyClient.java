/*
 * Command-line demo of the sync API that also serves as its status viewer, printing every callback
 * to the console. main picks a mode by argument count. One argument runs a named profile. Three
 * arguments (user, password, start path) print file differences. Any other count runs a
 * synchronization from parameters fixed in code. Each SyncrifyAPI is built with this instance, so
 * progress, errors and completion come back through the methods below.
 */
package com.velronia.syncrify.api;

import java.io.File;
import java.util.List;

public class SampleSyncrifyClient implements StatusViewer
{

    public static void main( String args[] )
    {
        if ( args.length == 1 )
        {
            SampleSyncrifyClient demo = new SampleSyncrifyClient();
            String profileName = args[ 0 ];
            SyncrifyAPI api = new SyncrifyAPI( demo );
            api.executeProfile( profileName );
        }
        else if ( args.length == 3 )
        {
            SampleSyncrifyClient demo = new SampleSyncrifyClient();
            String userId = args[ 0 ];
            String pwd = args[ 1 ];
            String startPath = args[ 2 ];
            File startPathFile = new File( startPath );
            // The path is checked before any API object is built, and a missing path ends the run
            // with a message.
            if ( !startPathFile.exists() )
            {
                System.out.println( "Invalid starting point specified." );
                return;
            }

            SyncrifyAPI api = new SyncrifyAPI( demo );
            List<FileStatusHolder> output = api.computeFileDiff( userId, pwd, startPathFile, false );
            // A null result skips both the listing and the pass over subfolders.
            if ( output != null )
            {
                for ( int i = 0; i < output.size(); i++ )
                {
                    FileStatusHolder oneFile = output.get( i );
                    System.out.println( oneFile.toString() );
                }

                // Each top-level subfolder gets its own diff call. This loop goes only one level
                // down, so deeper folders get no separate call here.
                File topLevelDir[] = startPathFile.listFiles();
                for ( int i = 0; i < topLevelDir.length; i++ )
                {
                    if ( topLevelDir[ i ].isDirectory() )
                    {
                        output = api.computeFileDiff( userId, pwd, topLevelDir[ i ], false );
                        if ( output != null )
                        {
                            for ( int j = 0; j < output.size(); j++ )
                            {
                                FileStatusHolder oneFile = output.get( j );
                                System.out.println( oneFile.toString() );
                            }
                        }
                    }
                }
            }
        }
        else
        {
            SampleSyncrifyClient demo = new SampleSyncrifyClient();
            // Fallback for any argument count other than one or three, with every setting fixed in
            // code.
            ParameterHolder ph = new ParameterHolder();
            
            ph.setCompressionEnabled( true );
            ph.setDeleteFilesFromServer( false );
    
            ph.setPassword( "secret" );
            ph.setServerPath( "files" );
            ph.setServerUrl( "http://localhost:5800" );
            ph.setStartingFile( new File( "c:\\FolderToSync" ) );
            ph.setDirection( 0 );
            ph.setUserId( "demo.user@mail.example" );
            SyncrifyAPI api = new SyncrifyAPI( demo );
            api.synchronizeFiles( ph );
        }
    }


    /**
     * Each known status constant maps to a label, and any other code prints as Error.
     */
    public void fileProcessed( String filePath, int status, long fileLength )
    {
        // Publish the info here and then decide how to notify the user
    	System.out.println( filePath + " [" + (
                status == ACTION_NO_CHANGE ? "No change" :
                    status == ACTION_MODIFIED ? "Partial file" : 
                        status == ACTION_DOES_NOT_EXIST_ON_SERVER ? "Entire file" :
                            status == ACTION_DELETED_FROM_SERVER ? "Deleted from server" : 
                                status == ACTION_DOWNLOAD_TO_CLIENT ? "Restored" :
                                    "Error" ) + "] - " + fileLength + " bytes." );
        
    }


    @Override
    public void backupCompleted( int exitCode, long timeToCompleteInMillis )
    {
         // -1 means failure and 0 means success. Any other code, positive or below -1, means the
         // backup finished with errors.
         if ( exitCode == -1 )
         {
        	 System.out.println( "Backup completed. It failed." );
        	 
         }
         else if ( exitCode == 0 )
         {
        	 System.out.println("Backup completed successfully.");
         }
         else
         {
        	 System.out.println( "Backup completed with one or more errors." );
         }
         
    }


	/**
	 * Errors go to standard error so they can be told apart from the status lines on standard
	 * output.
	 */
	@Override
	public void displayError( String error ) {
		System.err.println( error ); 
	}


	@Override
	public void displayInfoMessage( String msg ) { 
		System.out.println( msg );
	}


	@Override
	public void displayStatus( String msg ) {
		System.out.println( msg );
	}


	@Override
	public boolean aborted() {
		// Always false, so the API is never told to stop early.
		return false;
	}
	
}
