/*
 * Command-line entry that syncs a file either to another local file or to a remote server,
 * printing progress as it goes. run parses options and two positional arguments, then picks a
 * path. A destination starting with http: or https: goes through SyncClient, with this object as
 * the listener; anything else goes through syncLocalFile. The local path rebuilds the target from
 * a block-checksum delta and replaces the target only when the rebuilt file's MD5 equals the
 * source's. The listener callbacks print messages to standard output and status text to standard
 * error.
 */
package com.velronia.syncrify.client;

import com.velronia.circular.BlockSignature;
import com.velronia.core.delta.DataReader;
import com.velronia.common.exceptions.ProtocolException;
import com.velronia.crypto.FileUtils;
import com.velronia.core.util.Md5Hasher;
import com.velronia.common.util.log.ErrorLogger;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;

public final class ConsoleSync implements SyncProgressListener {

	/**
	 * Set by -v; makes syncLocalFile print the elapsed time after a successful replace.
	 */
	private boolean verbose = false;
	/**
	 * Set by -debug; makes syncLocalFile write a debug stream, the hash map and a copy of the
	 * delta to fixed paths.
	 */
	private boolean debug = false;
	/**
	 * Set by -h; when non-null, the hash map is dumped to this path after the delta is applied.
	 */
	private String mapDumpFile = null;
	
	private String userId = null;
	private String password = null;
	private String profileName = null;
	private String serverPath;
	
   public static void printUsage() {
      System.out.println("java -jar synasync.jar -console [OPTIONS] [SourceFile] [TargetFile|RomoteURL]\r\n" +
				"java -jar synasync.jar -console [OPTIONS] [SourceDirectory] [TargetDirectory|RemoteURL]\r\n\r\n" +
            "Available Options:\r\n" +
				"\t-p:  Password\r\n" +
				"\t-pr: Profile name\r\n" +
				"\t-sp: Server path\r\n" +
				"\t-u:  User Id\r\n" +
				"\t-v:  Verbose\r\n");
   }

	/**
	 * Returns true in two cases: the target was missing and got a plain copy, or the rebuilt file
	 * matched the source by MD5 and was renamed over the target. Every other outcome returns false
	 * with the reason appended to pErrorNote, which run prints.
	 */
	private boolean syncLocalFile(String pSourceFile, String pTargetFile, StringBuffer pErrorNote) throws IOException {
		DataReader dataReader = new DataReader();
		File sourceFile = new File(pSourceFile);
		File targetFile = new File(pTargetFile);
		if (!targetFile.exists()) {
			FileUtils.copyFile(sourceFile, targetFile);
			System.out.println("Target file was not available. A simple file copy was performed.");
			return true;
		}

		// The rebuilt file is written beside the target, named after the current time in
		// milliseconds, so the final rename stays within one directory.
		File newFileBeforeComparing = new File(targetFile.getParent(), System.currentTimeMillis() + ".tmp");

		// deleteOnExit removes the delta file only when the JVM exits normally.
		File tmpDelta = File.createTempFile("deltaf_", null);
		tmpDelta.deleteOnExit();
		long timeStarted = System.currentTimeMillis();

		// Block size is derived from both file lengths, and the same size is passed to every later
		// step: checksums, scan, delta and apply.
		int size = DataReader.computeBlockSize(sourceFile.length(), targetFile.length());
		System.out.println("Block size: " + size + ", total blocks: " + DataReader.countBlocks(sourceFile.length(), size));

		// Read checksums of the target file
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(20 * (DataReader.countBlocks(targetFile.length(), size)));
		// The buffer above is pre-sized at 20 bytes per target block. The target's checksums are
		// read first, because the source is then scanned against them.
		BlockSignature[] checksums;
		checksums = dataReader.readChecksums(byteArrayOutputStream, targetFile, size);

		Map hashMap = dataReader.buildHashMap(checksums);

		// Entries carrying marker 0x03 are collected before the scan and handed to createDelta.
		List filesToDelete = DataReader.collectEntries(hashMap, (byte) 0x03);
				
		dataReader.scanFile(sourceFile, hashMap, size, null);

		// Create delta file
		OutputStream debugStream = null;
		if (debug) {
			FileOutputStream fos = new FileOutputStream("c:\\temp\\debug.txt");
			debugStream = new BufferedOutputStream(fos);
		}
		dataReader.createDelta(sourceFile, tmpDelta, hashMap, filesToDelete, size, debugStream);
		if (debug) {
			dataReader.dumpMap(hashMap, new File("C:\\temp\\hashMap.txt"));
			FileUtils.copyFile(tmpDelta, new File("C:\\temp\\delta.txt"));
			debugStream.close();
		}
		// applyDelta combines the target with the delta into newFileBeforeComparing. The target
		// itself is untouched until the MD5 check below passes.
		dataReader.applyDelta(checksums, size, tmpDelta, targetFile, newFileBeforeComparing);
		if (mapDumpFile != null) {
			dataReader.dumpMap(hashMap, new File(mapDumpFile));
		}
				
		// Compare files by their MD5 signatures
		try {
				// Both files are hashed in full. On a match the target is deleted before the
				// rename, since File.renameTo is platform-dependent when the destination exists.
				if (Md5Hasher.compute(sourceFile).equals(Md5Hasher.compute(newFileBeforeComparing))) {
					if (targetFile.delete()) {
						if (newFileBeforeComparing.renameTo(targetFile)) {
							if (verbose) {
								System.out.println("Successfully synchronized file in " + FileUtils.formatDuration(System.currentTimeMillis() - timeStarted));
							}
							return true;
						}
						else {
							// If the rename fails, the content is copied instead; the method still
							// returns false, so run prints this note.
							pErrorNote.append("Unable to rename " + newFileBeforeComparing.getAbsolutePath() + " to " + 
									targetFile.getAbsolutePath() + ", will copy it.");
							FileUtils.copyFile(newFileBeforeComparing, targetFile);
							newFileBeforeComparing.deleteOnExit();	// Try deleting this one again while VM exits
						}
					}
					else {
						pErrorNote.append("Unable to delete target file " + targetFile.getAbsolutePath());
					}
				}
				else {
					pErrorNote.append("MD5 signatures do not match.");
				}
		}
		catch (ProtocolException pe) {
			ErrorLogger.log(40000, this, pe.getMessage());
		}
		return false;
	}

	/**
	 * Parses args, then dispatches. Options taking a value skip it with the extra i++. -v and
	 * -debug undo that skip with i--, so they consume nothing, and both take effect only when
	 * another argument follows them. Any other token starting with - also skips the next argument.
	 * Example: -u a -v src dst -sp files sets userId to a, sets verbose, and takes source src,
	 * destination dst and serverPath files. Positional arguments beyond the second are counted but
	 * ignored.
	 */
	public final void run(String[] args) {
		String sourceFileOrFolder = null;
		String destinationFolderOrURL = null;
		
		int paramCount = 0;
		for (int i = 0; i < args.length; i++) {
			String parameter = args[i];
			if (parameter.startsWith("-")) {
				if (parameter.equals("-h") && (i + 1 < args.length)) {
					mapDumpFile = args[i+1];	// [-h mapfileDump.txt] UNDOCUMENTED
				}
				if (parameter.equals("-u") && (i + 1 < args.length)) {
					userId = args[i+1];			// [-u username]
				}
				if (parameter.equals("-p") && (i + 1 < args.length)) {
					password = args[i+1];		// [-p password]
				}
				if (parameter.equals("-pr") && (i + 1 < args.length)) {
					profileName = args[i+1];	// [-pr profile_name]
				}
				if (parameter.equals("-sp") && (i + 1 < args.length)) {
					serverPath = args[i+1];		// [-sp serverPath] Required
				}
				if (parameter.equals("-v") && (i + 1 < args.length)) {	// [-v ] Verbose messages
					verbose = true;
					i--;
				}
				if (parameter.equals("-debug") && (i + 1 < args.length)) {	// [-debug ] Debug output
					debug = true;
					i--;
				}
				i++;
			}
			else {
				if (paramCount == 0) {
					sourceFileOrFolder = parameter;
				}
				else if (paramCount == 1) {
					destinationFolderOrURL = parameter;
				}
				paramCount++;
			}
		}
		
		// serverPath is required even for a local file-to-file sync.
		if (sourceFileOrFolder == null || destinationFolderOrURL == null || serverPath == null) {
			printUsage();
			return;
		}

		
		// The scheme test is case-insensitive; anything else is treated as a local target path.
		if (destinationFolderOrURL.toLowerCase().startsWith("http:") || destinationFolderOrURL.toLowerCase().startsWith("https:")) {
			SyncClient sc = new SyncClient(this);
			// A connection id of zero or less skips the transfer, and nothing is printed here.
			int connectionId = sc.setConfig(destinationFolderOrURL, userId, password, 1);
	
			if (connectionId > 0) {
				boolean isFile = true;
				String profile = profileName;
				File localFile = new File(sourceFileOrFolder);
				SyncProfile syncProfile = null;
				// The source is sent as a single file, with a null SyncProfile.
				sc.syncEntry(connectionId, isFile, userId, password, profile, localFile, destinationFolderOrURL, serverPath, syncProfile);
				// sendRequest is called with the byte count read from the client after syncEntry.
				sc.sendRequest(1, connectionId, destinationFolderOrURL, sc.getBytesTransferred(), userId, profile);
			}
		}
		else {
			try {
				StringBuffer sb = new StringBuffer();
				if (!this.syncLocalFile(sourceFileOrFolder, destinationFolderOrURL, sb)) {
					System.out.println(sb.toString());
				}
			}
			catch(IOException ioe) {
				System.out.println(ioe.getMessage());
			}
		}
	}

	@Override
	public final void onCountChanged(int count) {
	}

	@Override
	public final void onItemsLoaded(List entries) {
	}

	@Override
	public final void onMessage(String pMessage) {
		System.out.println(pMessage);
	}

	@Override
	public final void onProgress(boolean pSuccess, long pTimeTaken) {
		// Prints the elapsed time whatever pSuccess holds.
		System.out.println("Backup completed in " + FileUtils.formatDuration(pTimeTaken));
	}

	@Override
	public final void onStateChanged(int state) {
	}

	@Override
	public final void onStatusChanged(String pStatus) {
		System.err.println(pStatus);
	}
}
