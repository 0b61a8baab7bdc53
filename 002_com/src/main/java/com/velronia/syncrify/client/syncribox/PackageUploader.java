package com.velronia.syncrify.client.syncribox;

import app.crypt.AesFileCrypter;

import com.velronia.syncrify.api.SyncriBoxCredentials;
import com.velronia.syncrify.client.BackupJob;
import com.velronia.syncrify.client.ClientProfile;

import model.SharePackage;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import com.velronia.logging.Logger2;
import network.FileNameUtil;
import progress.FileStatusViewer;
import com.velronia.crypto.FileUtils;
import app.util.FileUtils2;
import app.crypt.TempFileManager;
import com.velronia.archive.ZipArchiver;
import xmlconfig.XmlBuilder;

/**
 * This class uploads a package to the server. <p>
 * 
 * First it creates a new package over HTTP. Server replies with a session ID.
 * Session ID is used to upload package file and actual files to the server.   
 * <p>
 * 
 * After creation session ID is used to stream package file to the server. <p> 
 * 
 */
public final class PackageUploader {
	/**
	 * Stays null until the first postForm; after that every request, including each chunk upload,
	 * reuses the session ID.
	 */
	private String sessionId = null;

	/** Package Holder */
	private SharePackage packageHolder;
	
	/** Local copy of the package file */
	private File packageFile;
	
	/** Receives the progress and the public link */ 
	private PublicLinkListener viewer;
	
	/** Number of files already processed */
	private int processedCount;

	/** These are credentials used to upload files to the server */
	private SyncriBoxCredentials credentials;
	
	// =========================================================================
	public PackageUploader(SharePackage packageHolder, PublicLinkListener viewer, SyncriBoxCredentials credentials) {
		this.packageHolder = packageHolder;
		this.viewer = viewer;
		this.credentials = credentials;
	}
	
	// =========================================================================
	/**
	 * Creates a new package on the server and uploads all files 
	 * @throws IOException 
	 */
	public final void sendPackage() throws IOException {
		// Write the package description to a temporary XML file
		XmlBuilder builder = new XmlBuilder("PackageHolder");
		builder.addValue("RecipientName", packageHolder.getRecipientName());
		builder.addValue("RecipientEmail", packageHolder.getRecipientEmail());
		builder.addValue("Password", packageHolder.getPassword());
		builder.addBoolean("SendEmail", packageHolder.isSendEmail());
		builder.addBoolean("DirectionReceive", packageHolder.isDirectionReceive());
		builder.addValue("ServerUrl", packageHolder.getServerUrl());
		builder.addBoolean("UploadToHomeDir", packageHolder.isUploadToHomeDir());
		builder.addList("Files", "OneFile", packageHolder.getFiles());
		File xmlFile = TempFileManager.getInstance().createTempFile("PBPkg");
		builder.save(xmlFile);
		packageFile = xmlFile;
		
		viewer.updatePercentDone(1);

		/*
		 * Send request to create a new package
		 */
		FileNameUtil request = new FileNameUtil(sessionId);
		String response = null;
		// Create request to create package
		Map<String, String> postData = new HashMap<String, String>();
		postData.put("u", credentials.getUid());
		postData.put("p", credentials.getPwd());
		response = request.postForm(buildPbUrl(), postData, "UTF-8");
		// All later requests in this package must reuse this session ID, so it is read right after
		// the first post.
		sessionId = request.getSessionId();
		
		// Retrieve folder name for the package files
		ServerResponse parser = new ServerResponse(response);
		String folderName = parser.getResponsePayload();
		Logger2.log(Logger2.INFO, this, "Server folder name: " + folderName);

		/*
		 * Upload the package file
		 */
		StringBuffer sb = new StringBuffer();
		FileStatusViewer flv = new FileStatusViewer() {
			@Override
			public boolean onFileProgress(File file, long bytesRead) {
				if (bytesRead > 0) {
					// The package file is scaled onto 0..85 percent. For example, 500 of 1000
					// bytes reports 42.
					viewer.updatePercentDone((int)(((double)(bytesRead) / (double)file.length())*85));
				}
				return true;
			}
		};

		// The package file is uploaded before any content files, and encryptIfNeeded always leaves
		// it unencrypted.
		uploadFileInChunks(packageFile, sb, flv, "PublicLink.package");		
		
		// We do not upload any files if this is a request
		if (!packageHolder.isDirectionReceive()) {
			int filesNotUploaded = uploadFiles();
			if (filesNotUploaded > 0) {
				Logger2.log(Logger2.ERROR, this, "Ran into " + filesNotUploaded + " errors while upload files.");
			}
		}
		
		// Finish the package on the server
		request = new FileNameUtil(sessionId);
		postData = new HashMap<String, String>();
		postData.put("st", "f");
		postData.put("ed", "" + packageHolder.getEndDate());
		// Distinguish between snd and rcv
		postData.put("dr", packageHolder.isDirectionReceive() ? "r" : "s");
		response = request.postForm(buildPbUrl(), postData, "UTF-8");
		
		// Retrieve public link
		parser = new ServerResponse(response);
		String publicLink = parser.getResponseMessage();
		Logger2.log(Logger2.INFO, this, "Public link: " + publicLink);

		// Report the public link
		if (parser.getResponseCode() == 2) {
			viewer.publicLinkCreated(publicLink);
		}
		
		// The XML temp file is only deleted after every request has finished without throwing.
		xmlFile.delete();
		viewer.updatePercentDone(100);
		viewer.updatePercentDone(1000);
	}
	
	// =========================================================================
	/** Uses {@link SyncriBoxWatcher#loadProfile(String)} to get profile for the currently logged 
	 * on user and checks if encryption key was set. If so uses 
	 * {@link AesFileCrypter#crypt(File, File, String, boolean)} to encrypt 
	 * this file. Returns a file after encryption, or the original file if 
	 * there are no credentials, if it is the package file, if we were unable
	 * to locate the profile or its encryption key, or if encryption fails. 
	 * 
	 * @param inputFile - File to encrypt
	 * @return Encrypted file if everything went ok, and original file if not 
	 */ 
	private File encryptIfNeeded(File inputFile) {
		if (this.credentials == null) return inputFile; 
		// The package description is never encrypted, whatever the profile's key.
		if (inputFile.equals(packageFile)) return inputFile;
		
		String encryptionKey = null;
		ClientProfile cp = null;

		// Locate the profile of the current user
		if ((cp = SyncriBoxWatcher.loadProfile(this.credentials.getUid())) == null) return inputFile;
		
		// Check if we have encryption key available
		if ((encryptionKey = cp.getEncryptionKey()) == null || encryptionKey.isEmpty()) return inputFile;

		// If we have encryption key and we want to encrypt, let's start. 
		AesFileCrypter utils = new AesFileCrypter(null);
		try {
			File encrFile = TempFileManager.getInstance().createTempFile("encr");
			// The encrypted copy goes to a new temp file, and the input file is left as it is.
			utils.crypt(inputFile, encrFile, encryptionKey, true);
			inputFile = encrFile;
		} catch (Throwable t) {
			// Don't do anyting but log an error. If encryption failed we will still try to upload
			// a plain text file 
			Logger2.log(Logger2.ERROR, this, "Unable to encrypt file before uploading for PB. File name: " + inputFile.getName() + ". " + t.getMessage());
		}
		return inputFile;
	}
	
	// =========================================================================
	private String buildPbUrl() {
		return credentials.getServerUrl() + "/app?operation=pb";
	}
	
	// =========================================================================
	/**
	 * Uploads files to the server. Folders are zipped and uploaded as one
	 * archive named after the folder. Files that the server accepts from a
	 * backup profile are skipped.  
	 * @return number of files that could not be uploaded
	 */
	private int uploadFiles() {
		int filesNotUploadedCount = 0;
		
		// List all folders included to the package 
		List<String> searchPathList = packageHolder.getFiles();

		StringBuffer sb = new StringBuffer();
		FileStatusViewer flv = new FileStatusViewer() {
			@Override
			public boolean onFileProgress(File file, long bytesRead) {
				if (bytesRead > 0) {
					int count = packageHolder.getFiles().size();
					if (count == 0) return true;
					
					// Each entry gets an equal integer share of 100. For example, 3 files give 33
					// each, so the second file half sent reports 33 + 16 = 49. processedCount is a
					// field, so it keeps counting across calls.
					int perFile = 100 / count;
					int percent = (int)((processedCount * perFile) + ((double)bytesRead / (double)file.length() * 100.0) * perFile / 100.0);
					viewer.updatePercentDone(percent);
				}
				return true;
			}
		};

		for (Iterator<String> it = searchPathList.iterator(); it.hasNext();) {
			String fileName = it.next();
			File file = new File(fileName);
						
			// Skip files that the server takes from a backup profile
			if (isInHolderPath(file)) continue;
			
			if (file.isDirectory()) {
				// Only the name of this file is used, as the name the server stores the zipped
				// folder under.
				File fileName2Server = SharePackage.zipDirectory(file);
				
				File zippedFile;
				try {
					zippedFile = TempFileManager.getInstance().createTempFile("zipdir");
					Logger2.log(Logger2.INFO, this, "Zipped file for the folder: " + zippedFile.getAbsolutePath());
					ZipArchiver.zipDirectory(file.getAbsolutePath(), zippedFile.getAbsolutePath(), null);
					// Set path to a zipped file, so we can upload it. File name we sent to the server should remain
					// the same as folder path / name.
					if (!uploadFileInChunks(zippedFile, sb, flv, fileName2Server.getName())){
						filesNotUploadedCount++;
					}
					zippedFile.delete();
				} catch (Exception e) {
					Logger2.log(Logger2.ERROR, this, "Unable to zip " + file + ". Error: " + e.getMessage());
					filesNotUploadedCount++;
				}
				
			} else {
				if (!uploadFileInChunks(file, sb, flv, null)){
					filesNotUploadedCount++;
				}
			}
			// Failed entries still advance the progress count.
			processedCount++;
		}
		
		return filesNotUploadedCount;
	}
	
	// =========================================================================
	private boolean isInHolderPath(File file) {
		if (this.credentials == null) return false; 
	
		// Locate the profile of the current user
		ClientProfile cp = SyncriBoxWatcher.loadProfile(this.credentials.getUid());
		if (cp == null) return false;
		
		for (Iterator<BackupJob> it = cp.getIncludedObjects().iterator(); it.hasNext();) {
			BackupJob bj = it.next();
			if (bj.getRelativeFileName(file) != null) {
				// The file lies in this job's folder. Ask the server about it
				if (requestFileMove(file, cp, bj)) {
					return true;
				}
			}
		}
		return false;
	}
	
	// =========================================================================
	/** Based on the file and a profile creates a request and asks the server what to do with the file. 
	 * Parameters sent to the server are:
	 * <br> st - "cip" 
	 * <br> pn - profile name
	 * <br> sp - server path
	 * <br> rfn - relative file name
	 * <br> fs - file size
	 * <br> enc - hash code of the encryption key, empty if there is none
	 * <br>
	 * @param file
	 * @param profile
	 * @param bj
	 * @return true if the server takes the file, so it does not need to be uploaded
	 */
	private boolean requestFileMove(File file, ClientProfile profile, BackupJob bj) {
		FileNameUtil request = new FileNameUtil(sessionId);
		// Create request about this file
		Map<String, String> postData = new HashMap<String, String>();
		postData.put("st", "cip");
		postData.put("pn", "" + profile.getProfileName());
		postData.put("sp", bj.getServerPath());
		postData.put("rfn", bj.getRelativeFileName(file));
		postData.put("fs", "" + file.length());
		// Only the key's hashCode is sent, never the key itself. An empty value means the profile
		// has no key.
		if (profile.getEncryptionKey() == null || profile.getEncryptionKey().isEmpty()) {
			postData.put("enc", "");
		} else {
			postData.put("enc", "" + profile.getEncryptionKey().hashCode());
		}
		
		String url = buildPbUrl();
		
		try {
			String response = request.postForm(url, postData, "UTF-8");

			// Retrieve public link
			ServerResponse parser = new ServerResponse(response);
			String publicLink = parser.getResponseMessage();
			Logger2.log(Logger2.INFO, this, "Public link: " + publicLink);

			// Only response code 3 means the server takes the file. Any other code, or an
			// IOException, leads to a normal upload.
			if (parser.getResponseCode() == 3) {
				return true;
			}
		} catch (IOException e) {
			Logger2.log(Logger2.ERROR, this, "Unable to send move request to server. " + e.getMessage());
		}
		return false;
	}

	// =========================================================================
	private static void closeQuietly(Closeable c) {
		if (c == null) return;
		try {
			c.close();
		} catch (IOException e) {
			// ignore
		}
	}

	// =========================================================================
	private boolean uploadFileInChunks(File fileIn, StringBuffer sb, FileStatusViewer flv, String uploadedFileName) {
		final int CHUNK = 1024 * 1024;
		
		// Check if this file needs to be encrypted
		File file = encryptIfNeeded(fileIn);
		
		// Note that sometime we upload archives with different name. However on the server we use original
		// file name. 
		if (uploadedFileName == null) uploadedFileName = fileIn.getName();   
		
		// This is the size of the file actually sent, which may be the encrypted copy rather than
		// fileIn.
		long fileSize = file.length();
		InputStream is = null;
		
		long bytesRead = file.length();
		long numOfChunks = 0;
		
		// Ceiling division by 1 MiB. A 2.5 MiB file gives 3 chunks. A 0-byte file gives 0 chunks,
		// so no request is sent and true is returned.
		numOfChunks = bytesRead / CHUNK;
		if ((bytesRead % CHUNK) > 0) numOfChunks++;
		
		int numberOfChunks = -1;
		// Sizes beyond Integer.MAX_VALUE chunks leave numberOfChunks at -1, and the file is
		// rejected below.
		if (numOfChunks > Integer.MAX_VALUE) {
			Logger2.log(Logger2.WARN, this, "File is too big to handle.");
		} else {
			numberOfChunks = (int)numOfChunks;
		}
		int chunkNumber = -1;
		
		if (numberOfChunks < 0) {
			Logger2.log(Logger2.ERROR, this, "Number of chunks is less then 0");
			return false;
		}
		
		chunkNumber = 0;
		while (chunkNumber < numberOfChunks) {
			FileNameUtil request = new FileNameUtil(sessionId);
			OutputStream os = null;

			try {
				int chunkSize = CHUNK;
				// If this is last chunk adjust size
				if (chunkNumber == (numberOfChunks-1)) {
					// The last chunk carries the remainder. For 2.5 MiB that is 2621440 - 2 *
					// 1048576 = 524288 bytes. The long cast keeps offsets past 2 GiB from
					// overflowing.
					chunkSize = (int) (fileSize - ((long) chunkNumber * CHUNK));
				}
	
				String url = buildPbUrl() + "&st=u";
				
				HttpURLConnection connection = request.openConnection(url, 1);
	
				// Create request body
				os = connection.getOutputStream();
				
				// Body layout is four ints (1, the 1-based chunk number, the chunk count, the
				// chunk size), then the name length, the UTF-8 name bytes and the chunk data.
				FileNameUtil.writeInt(os, 1);
				FileNameUtil.writeInt(os, (chunkNumber+1));
				FileNameUtil.writeInt(os, numberOfChunks);
				FileNameUtil.writeInt(os, chunkSize);
				
				// Send file name
				byte[] fileNameBytes = uploadedFileName.getBytes("UTF-8");
				FileNameUtil.writeInt(os, fileNameBytes.length);
				os.write(fileNameBytes);
				
				long startPosition = (long) chunkNumber * CHUNK;
				long bytesWrote = FileUtils2.copyFileRange(file, os, startPosition, startPosition + chunkSize, null);
				Logger2.log(Logger2.DEBUG, this, "Sent " + bytesWrote + " bytes");
				
				is = connection.getInputStream();
				String body = FileUtils2.readStream(is);
	
				// Check if there are any errors
				ServerResponse parser = new ServerResponse(body);
				if (parser.getResponseCode() == -4) {
					String errorText = parser.getResponseMessage(); 
					Logger2.log(Logger2.ERROR, this, "Unable to upload " + fileIn.getAbsolutePath() + ", " + errorText);
					// A message starting with "300-" is recorded in sb with its 4-character prefix
					// removed. The file then counts as handled even though its remaining chunks
					// are not sent.
					if (errorText.startsWith("300-")) {
						// Record the message and stop with this file
						sb.append(fileIn.getAbsolutePath()).append(". ").append(errorText.substring(4)).append("\r\n");
						return true;
					}
					return false;
				}

				os.flush();
				os.close();
	
			} catch (IOException e) {
				Logger2.log(Logger2.ERROR, this, e.getMessage());
				return false;
			} finally {
				// The finally block closes both streams even after an early return. Resetting is
				// to null stops the next chunk from closing a stream twice.
				closeQuietly(os);
				closeQuietly(is);
				is = null;
			}
			
			chunkNumber++;
			// Report how many bytes were uploaded so far
			flv.onFileProgress(fileIn, chunkNumber * (long) CHUNK);
		}
		return true;
	}
}
