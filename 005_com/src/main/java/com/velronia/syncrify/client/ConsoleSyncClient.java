/*
 * Synchronizes a file from the command line, either locally or by backing it up to a server.
 * runFromArgs parses the options into the fields, validates them, then branches on the target: an
 * http or https URL starts a BackupEngine session, and any other target goes to syncFile. syncFile
 * signs the target's blocks, matches the source against them, writes a delta, rebuilds the target
 * into a temp file and swaps it in only after an MD5 check. Because syncFile and the backup branch
 * read the fields, arguments must be parsed first. The SyncCallbacks methods let the engine report
 * to the console.
 */
package com.velronia.syncrify.client;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;

import com.velronia.circular.BlockSignature;
import com.velronia.sync.delta.DeltaSync;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.crypto.FileUtils;
import com.velronia.archive.DigestUtils;
import logging.Logger;

/**
 * Synchronizes or backs up files from a console using command line parameters
 */
public final class ConsoleSyncClient implements SyncCallbacks {

    /**
     * Set by -v; it turns on the echo of settings in runFromArgs and the timing line in syncFile.
     */
    private boolean verbose = false;
    /**
     * Set by -debug; syncFile then writes extra files under fixed paths on the C: drive.
     */
    private boolean debug   = false;

    /**
     * Optional file to which the block map is written after a synchronization
     */
    private String hashMapPath = null;

    /** Variables for Syncrify */
    private String userId      = null;
    private String password    = null;
    private String profileName = null;
    /**
     * Set by -sp; runFromArgs requires it even for a local sync, which never reads it.
     */
    private String serverPath;

    /**
     * Performs the file synchronization
     * @param path source file
     * @param filePath target file
     * @param message receives the error messages
     * @return true if the target was synchronized
     * @throws IOException
     */
    private boolean syncFile(String path, String filePath, StringBuffer message) throws IOException {
        DeltaSync deltaSync = new DeltaSync ();
        File file = new File(path);
        File target = new File(filePath);

        // Target missing: a plain copy is enough
        if (target.exists() == false) {
            // With no target there is nothing to diff against, so the copy counts as a successful
            // sync.
            FileUtils.copyFile(file, target);
            System.out.println("Target file was not available. A simple file copy was performed.");
            return true;
        }

        // Temporary file where we will save the synchronized target file
        File tempFile =  new File(target.getParent(), String.valueOf(System.currentTimeMillis()) +  ".tmp");
        // Holds the delta between createDelta and applyDelta; it is deleted when the JVM exits.
        File deltaFile = File.createTempFile("deltaf_", null);
        deltaFile.deleteOnExit();

        long start = System.currentTimeMillis();

        // The block size depends on both file lengths, and the same size must be used for signing,
        // matching, delta creation and applying.
        int blockSize = DeltaSync.chooseBlockSize(file.length(), target.length());
        // Counted over the source length; it is only printed.
        int totalBlocks = DeltaSync.blockCount(file.length(), blockSize);
        System.out.println ("Block size: " + blockSize + ", total blocks: " + totalBlocks);

        // Signatures of the target blocks, indexed in a map
        BlockSignature [] sigs = deltaSync.writeSignatures(new ByteArrayOutputStream(20 * DeltaSync.blockCount(target.length(), blockSize)), target, blockSize);
        // The index of target block signatures that findMatches fills with matches and that
        // createDelta and writeMatchReport read.
        Map chunkMap = deltaSync.indexByChecksum(sigs);
        List duplicateList = DeltaSync.flattenMatches(chunkMap, (byte) 3);

        // Find new matches and duplicates
        deltaSync.findMatches(file, chunkMap, blockSize, null);
        
        // Stays null unless debug is on, so createDelta then receives no debug stream.
        OutputStream os = null;
        if (debug) {
            os = new BufferedOutputStream(new FileOutputStream("c:\\temp\\debug.txt"));
        }

        // Generate the delta file
        deltaSync.createDelta(file, deltaFile, chunkMap, duplicateList, blockSize, os);

        // Save debug output
        if (debug) {
            deltaSync.writeMatchReport(chunkMap, new File("C:\\temp\\hashMap.txt"));
            FileUtils.copyFile(deltaFile, new File("C:\\temp\\delta.txt"));
            // Closed only after createDelta has finished writing to it.
            os.close();
        }

        // Apply the delta
        deltaSync.applyDelta(sigs, blockSize, deltaFile, target, tempFile);

        // Written after applyDelta, so the report reflects the completed run.
        if (hashMapPath != null) {
            deltaSync.writeMatchReport(chunkMap, new File(hashMapPath));
        }

        /* Ensure that the md5 signature of the file and temp file match */
        try {
            // The rebuilt temp file must hash the same as the source; on a mismatch the target
            // stays untouched and the method returns false.
            if (DigestUtils.computeMd5(file).equals(DigestUtils.computeMd5(tempFile))) {
                // The target is deleted before renameTo, because renaming onto an existing file
                // can fail depending on the platform.
                if (target.delete() == false) {
                    message.append("Unable to delete target file " + target.getAbsolutePath());
                    return false;
                }
                if (tempFile.renameTo(target)) {
                    // Log only if verbose
                    if (verbose) System.out.println("Successfully synchronized file in " + FileUtils.formatDuration(System.currentTimeMillis() - start));
                    return true;
                }
                else {
                    // When the rename fails, the temp content is copied instead; control then
                    // falls through to the final return false with this note in message.
                    message.append("Unable to rename " + tempFile.getAbsolutePath() + " to " + target.getAbsolutePath() + ", will copy it.");
                    FileUtils.copyFile(tempFile, target);
                    // The temp file is only removed at JVM exit, since it was just copied and may
                    // still be needed.
                    tempFile.deleteOnExit();
                }
            } else {
                message.append("MD5 signatures do not match.");
            }
        } catch (VelroniaException ex) {
            // A failure while computing the digest is logged, and the method returns false,
            // possibly with an empty message.
            Logger.log(Logger.ERROR, this, ex.getMessage());
        }


        return false;
    }

    /**
     * Runs from command line arguments. Checks for backup and client side synchronization options
     * @param args command line arguments
     */
    public final void runFromArgs (String args []) {
        // Positional arguments are counted by pos: the first is the source and the second the
        // target.
        String source = null, target = null;
int pos = 0;
        boolean compression = true;
        for (int i=0; i < args.length; i++) {
            String cmd = args [i];
            if (cmd.startsWith ("-")) {
                // An option that takes a value needs a following argument. Otherwise no branch
                // matches; for example, a trailing "-u" ends with "ERROR: Invalid parameter: -u".
                if (cmd.equals ("-h") && i + 1 < args.length) {
                    // Pre-incrementing i consumes the value so it is not read as a positional
                    // argument.
                    hashMapPath = args[++i];
                }
                else if (cmd.equals ("-u") && i + 1 < args.length) {
                    userId = args[++i];
                }
                else if (cmd.equals ("-p") && i + 1 < args.length) {
                    password = args[++i];
                }
                else if (cmd.equals ("-pr") && i + 1 < args.length) {
                    profileName = args[++i];
                }
                else if (cmd.equals ("-sp") && i + 1 < args.length) {
                    serverPath = args[++i];
                }
                else if (cmd.equals("-v")) {
                    verbose = true;
                }
                else if (cmd.equals ("-debug")) {
                    debug = true;
                }
                else if (cmd.equals("-nocompression")) {
                    compression = false;
                }
                else if (cmd.equals("-console")) {
                // Ignore
                }
                else {
                	// Any unrecognized dash option stops the run before validation.
                	System.out.println ("ERROR: Invalid parameter: " + cmd);
                	return;
                }
            } else {
            	// For "a b c", source is a and target is b; c only advances pos and is ignored.
            	if (pos == 0) source = cmd;
            	else if (pos == 1) target = cmd;
            	pos++;
            }
        }

        // Validate source
        if (source == null) {
        	System.err.println ("ERROR: Source file/folder name is missing");
        	printUsage();
        	return;
        }

        // Validate target
        if (target == null) {
        	System.err.println ("ERROR: Target server name is missing");
        	printUsage();
        	return;
        }

        // This checks only for null; a blank server path is caught later, and only for URL
        // targets.
        if (serverPath == null) {
        	System.err.println ("ERROR: Server path is missing");
        	printUsage();
        	return;
        }

        // Check if the source file exists
        File sourceFile = new File (source);
        // An existing folder passes too; the URL branch hands it to backupPath, while syncFile
        // treats it as a file.
        if (sourceFile.exists () == false) {
        	System.out.println ("ERROR: Source file: " + source + " not found. Cannot continue.");
        	printUsage();
        	return;
        }

        // These lines print only with -v, after every required value has been validated.
        if (verbose) {
        	System.out.println ("Source File: " + source);
        	System.out.println ("Target File: " + target);
            System.out.println ("Server path: " + serverPath);
        }

        long startTime = System.currentTimeMillis();

        // Start the synchronization
        if (target.toLowerCase().startsWith("http:") || target.toLowerCase().startsWith("https:")) {
        	// Only the first missing or blank credential is reported; the timing line at the end
        	// is still printed.
        	if (userId == null || userId.trim ().length () == 0) {
        		System.err.println ("User ID is missing. Cannot continue.\r\n");
        		printUsage();
        	}
        	else if (password == null || password.trim ().length () == 0) {
        		System.err.println ("Password is missing. Cannot continue.\r\n");
        		printUsage();
        	}
        	else if (profileName == null || profileName.trim ().length () == 0) {
        		System.err.println ("Profile name is missing. Cannot continue.\r\n");
        		printUsage();
        	}
        	else if (serverPath == null || serverPath.trim ().length () == 0) {
        		System.err.println ("Server path is missing. Cannot continue.\r\n");
        		printUsage();
        	}
        	else {
        		if (sourceFile.exists() == false) {
    	       	 	System.err.println ("Source file/folder " + source + " not found. Cannot continue.");
    				printUsage ();
        		}
        		else {
            	    BackupEngine synchronizer = new BackupEngine(this);
            		// A positive session id means the server accepted the session; otherwise the
            		// backup is skipped without a message here.
            		int sessionId = synchronizer.startBackup(target, userId, password, 1, "", profileName);
        			if (sessionId > 0) {
        				synchronizer.backupPath(sessionId, compression, userId, password, profileName,
        						sourceFile, target, serverPath, null, null, "", "");
        				// The final message carries the byte count gathered by backupPath during
        				// this session.
        				synchronizer.sendMessage(1, sessionId, target, synchronizer.getBytesSent(), userId, profileName);
        			}
        		}
        	}
        }
        else {
        	try {
        		// This is source to target synchronization.
        		StringBuffer error = new StringBuffer();
	    		// syncFile fills the buffer; it is printed only when syncFile returns false.
	    		if (syncFile(source, target, error) == false) {
	   	            System.out.println (error.toString());
	   	        }
            } catch (IOException ex) {
                // An I/O failure during the sync prints only its message, and the timing line
                // still follows.
                System.out.println(ex.getMessage());
            }
        }

        long endTime = System.currentTimeMillis();

        // Printed after either branch once the initial checks have passed.
        System.out.println ("Processing completed in " + FileUtils.formatDuration (endTime - startTime));
    }

    // --------------------------------------------------------------------- OVERRIDES FROM SYNCCALLBACKS

	public final void setTotal(final int numFiles) {
	}

	/**
	 * Progress counts are not shown on the console.
	 */
	public final void setProgress(final int numFiles) {
	}

	public final void setLogFile(final File logFile) {
	}

	public final void onFileBackedUp(final File file) {
	}

	public final void onProgress(final boolean end, final long start) {
		// The start value is passed directly to formatDuration, so it is printed as a duration.
		System.out.println ("Backup completed in " + FileUtils.formatDuration (start));
	}

	public final void onFileError(final String text) {
		// File errors go to standard error so they stay apart from normal output.
		System.err.println (text);
	}

	public final void onFileSkipped(final String filePath) {
		System.out.println (filePath);
	}

	public final boolean isExcluded(final String filePath) {
		// The user is asked once per file, with "n" as the default answer.
		String ans = FileUtils.promptWithDefault(filePath + " (y/n)", "n");
		// Only a "y" answer in any case excludes the file; a null answer keeps it.
		return (ans != null && ans.equalsIgnoreCase ("y"));
	}

	public final boolean isCancelled() {
		// The console offers no way to cancel, so a running backup always continues.
		return false;
	}

	/**
	 * Prints usage information
	 */
	public static void printUsage () {
	    // Printed after each failed check of a required argument.
	    System.out.println ("java -jar syncrifyClient.jar -console [OPTIONS] [SourceFile] [TargetFile|RomoteURL]\r\n" +
	    					"java -jar syncrifyClient.jar -console [OPTIONS] [SourceDirectory] [TargetDirectory|RemoteURL]\r\n\r\n" +
	    					"Available Options:\r\n" +
	    					"\t-p:  Password\r\n"+
	    					"\t-pr: Profile name\r\n"+
	    					"\t-sp: Server path\r\n"+
	    					"\t-u:  User Id\r\n"+
	    					"\t-nocompression: When present compression is NOT used \r\n"+
	    					"\t-v:  Verbose\r\n");
	}
}
