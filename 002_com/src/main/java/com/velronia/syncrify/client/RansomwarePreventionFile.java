package com.velronia.syncrify.client;

import com.velronia.commons.exception.VelroniaException;

import com.velronia.archive.DigestUtils;

import app.crypt.ClientUtils;
import java.io.File;
import java.io.IOException;

import errors.SyncException;
import com.velronia.logging.Logger2;
import com.velronia.commons.util.Md5Util;
import com.velronia.crypto.FileUtils;
import util.Tokenizer;

public final class RansomwarePreventionFile {

	/**
	 * States of ransomware prevention
	 */
	static final class StateType {
		public static final int STATE_1 = 1;
		public static final int STATE_2 = 2;
		public static final int STATE_3 = 3;
		public static final int STATE_4 = 4;
		public static final int STATE_5 = 5;
	}
	
	/**
	 * -2 marks a time not read from a line; -4 below marks a field present but not a number.
	 */
	long modifiedTime = -2;
	
	long checkTime = -2;
	
	String expectedMd5 = "";
	
	String fileName = "RWIsDisabledOnServer.jpg"; //default
	
	int state = StateType.STATE_1;
	
	int failureCount = 0;
	int successCount = 0;
	
	private File downloadedFile = null;
	
	RansomwarePreventionFile() {
	}
	
	
	/**
	 * Parses a line of the form checkTime|modifiedTime|md5|fileName.
	 * Lines with fewer than four fields leave the defaults in place.
	 * 
	 * @param line
	 */
	RansomwarePreventionFile(String line) {
		if (line != null) {
			// FileUtils.toLong returns the given fallback when a field does not parse, so a
			// malformed number becomes -4 rather than throwing.
			Tokenizer st = new Tokenizer(line, '|', true);
			if (st.countTokens() >= 4) {
				checkTime = ClientUtils.toLong(st.getToken(0), -4);
				modifiedTime = ClientUtils.toLong(st.getToken(1), -4);
				expectedMd5 = st.getToken(2);
				fileName = st.getToken(3);
			}
		}
	}


	/**
	 * Returns the file name; "RWIsDisabledOnServer.jpg" if none was given.
	 * 
	 * @return file name
	 */
	public final String getFileName() {
		return fileName;
	}


	/**
	 * Method to set state of ransomware prevention.
	 * @param reportedState
	 */
	
	public final void setState(int reportedState) {
		// Each report advances the state by one: 1 to 2, 2 to 3 and 3 to 4. Anything else,
		// including 4, resets it to 1.
		if (reportedState == StateType.STATE_3) {
			state = StateType.STATE_4;
		} else if (reportedState == StateType.STATE_1) {
			state = StateType.STATE_2;
		} else if (reportedState == StateType.STATE_2) {
			state = StateType.STATE_3;
		} else {
			state = StateType.STATE_1;
		}
	}


	/**
	 * Method to get state of ransomware prevention.
	 * @return 0, 1 or 3
	 */
	public final int getState() {
		// Maps the internal state to the reported value: 1 gives 0, 4 gives 3, and 2 or 3 give 1.
		if (state == StateType.STATE_1) {
			return 0;
		} else if (state == StateType.STATE_4) {
			return 3;
		} else {
			return 1;
		}
	}

	
	/**
	 * Downloads the ransomware prevention file from the backup server and
	 * compares its MD5 digest with the expected one. Returns the file if they
	 * match, otherwise null. A verified file is cached.
	 * 
	 * @param serverUrl address of the backup server
	 */
	public final File fetchFile(String serverUrl) {
		// A file is kept only after its digest matched, so later calls return it without
		// downloading again.
		if(downloadedFile == null) {
			ServerClient serverClient = new ServerClient();
			try {
				downloadedFile = serverClient.downloadRwFile(serverUrl);
				String tmpDigest = DigestUtils.computeMd5(downloadedFile); 
				// The comparison ignores case, so upper- and lower-case hex digests match.
				if(!tmpDigest.equalsIgnoreCase(expectedMd5)) {
					//invalid sig
					Logger2.log(Logger2.WARN, this, "MD5 signature for downloaded ransomware prevention file does not match. Actual: " + tmpDigest + ", expected: " + expectedMd5);
					// The mismatched file is dropped so the next call downloads it again.
					downloadedFile = null;
					return null;
				}
				else {
					return downloadedFile;
				}
			} 
			catch (IOException e) {
				Logger2.log(Logger2.ERROR, this, "Unable to fetch ransomware prevention file. " + e.getMessage());
			} 			
			catch (VelroniaException e) {
				Logger2.log(Logger2.ERROR, this, "Unable to create MD5 signature for ransomware prevention file. " + e.getMessage());
			}
		}
		else {
			//cached
			return downloadedFile;
		}
		
		return null;
	}

}
